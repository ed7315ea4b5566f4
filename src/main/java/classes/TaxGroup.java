/*
 * Holds one tax group parsed from the server's taxgroup list, and fetches that list for a user.
 * code and name are read-only once parsed.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A tax group of shop items. toString returns the name for combo boxes.
 */
public class TaxGroup {

    /**
     * code is the key, and name is the text that combo boxes show through toString.
     */
    private String code, name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Sends no filter, reads no field of its instance, and returns the empty list after printing
     * any exception.
     */
    public ObservableList<TaxGroup> getAllTaxGroups(User user) {
        ObservableList<TaxGroup> allGroups = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=taxgroup", new LinkedHashMap<String, Object>(), user);
            allGroups = FXCollections.observableArrayList(new Gson().fromJson(response, TaxGroup[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allGroups;
    }

    @Override
    public String toString() {
        return name;
    }
}
