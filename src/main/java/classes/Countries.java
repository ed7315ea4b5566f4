/*
 * Holds one country's code and name as the server sends them. getAllCountries sends a countries
 * masterfetch for the given user and turns the returned JSON array into an observable list that
 * list controls can bind to.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A country, for an item's country of origin. toString returns the name for list controls.
 */
public class Countries {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<Countries> getAllCountries(User user) {
        ObservableList<Countries> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=countries", new LinkedHashMap<String, Object>(), user);
            // Gson fills each element by matching JSON keys to the field names code and name, so a
            // key missing from an object leaves that field null and toString then returns null.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, Countries[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
