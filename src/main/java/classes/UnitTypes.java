/*
 * Holds one rental unit type parsed from the server's unittypes list, and fetches that list for a
 * user. id and name are read-only once parsed.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A type of rental unit. toString returns the name for the combo box and the units table.
 */
public class UnitTypes {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the other list fetchers here, it is static, so callers need no instance. On any
     * exception the list comes back empty.
     */
    public static ObservableList<UnitTypes> getAllUnitType(User user) {
        ObservableList<UnitTypes> allTypes = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=unittypes", new LinkedHashMap<String, Object>(), user);
            allTypes = FXCollections.observableArrayList(new Gson().fromJson(response, UnitTypes[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTypes;
    }

    @Override
    public String toString() {
        return name;
    }
}
