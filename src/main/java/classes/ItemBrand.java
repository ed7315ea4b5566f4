/*
 * Holds one item brand's id and name. getAllBrands sends an itembrand masterfetch for the given
 * user and turns the JSON array into an observable list whose items display by name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A brand of shop items. toString returns the name for list controls.
 */
public class ItemBrand {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
    public ObservableList<ItemBrand> getAllBrands(User user) {
        ObservableList<ItemBrand> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=itembrand", new LinkedHashMap<String, Object>(), user);
            // Each element is built by Gson from the keys id and name; a missing id reads as 0.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, ItemBrand[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
