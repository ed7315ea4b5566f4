/*
 * Holds one town parsed from the server's town list, and fetches that list for a user. townId and
 * name are read-only once parsed.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A town (office) that reports can be filtered by. toString returns the name.
 */
public class Town {

    /**
     * The numeric id, separate from the name that toString shows.
     */
    private int townId;
    private String name;

    public int getTownId() {
        return townId;
    }

    public String getName() {
        return name;
    }

    /**
     * Sends no filter, reads no field of its instance, and returns the empty list after printing
     * any exception.
     */
    public ObservableList<Town> getAllTowns(User user) {
        ObservableList<Town> allTowns = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=town", new LinkedHashMap<String, Object>(), user);
            allTowns = FXCollections.observableArrayList(new Gson().fromJson(response, Town[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTowns;
    }

    @Override
    public String toString() {
        return name;
    }
}
