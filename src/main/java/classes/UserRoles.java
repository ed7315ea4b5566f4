/*
 * Holds one user role parsed from the server's userroles list, and fetches that list for a user.
 * id and name are read-only once parsed.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A user role. toString returns the name for combo boxes and table cells.
 */
public class UserRoles {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Sends no filter, reads no field of its instance, and returns the empty list after printing
     * any exception.
     */
    public ObservableList<UserRoles> getAllRoles(User user) {
        ObservableList<UserRoles> allRoles = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=userroles", new LinkedHashMap<String, Object>(), user);
            allRoles = FXCollections.observableArrayList(new Gson().fromJson(response, UserRoles[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allRoles;
    }

    @Override
    public String toString() {
        return name;
    }
}
