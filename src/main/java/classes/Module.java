/*
 * Models a system module and loads all of them from the module fetch, with Gson filling id and
 * name by field name; toString lets lists show the name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A module of the system, for user-role rights. toString returns the name for list controls.
 */
public class Module {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ObservableList<Module> getAllModules(User user) {
        ObservableList<Module> allModules = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=module", new LinkedHashMap<String, Object>(), user);
            // The class has no setters, so only Gson fills these objects.
            allModules = FXCollections.observableArrayList(new Gson().fromJson(response, Module[].class));
        } catch (Exception e) {
            // The failure is printed, and an empty list is returned.
            e.printStackTrace();
        }
        return allModules;
    }

    @Override
    public String toString() {
        return name;
    }
}
