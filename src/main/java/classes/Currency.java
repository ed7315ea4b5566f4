/*
 * Holds one currency's id and name. getAllCurrencies sends a currency masterfetch for the given
 * user and turns the JSON array into an observable list for choice and combo boxes.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A currency of a G/L account. toString returns the currencyName for list controls.
 */
public class Currency {
    /**
     * This is a primitive, so an object without an id key leaves it 0 rather than null.
     */
    private int id;
    private String currencyName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    @Override
    public String toString() {
        return currencyName;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<Currency> getAllCurrencies(User user) {
        ObservableList<Currency> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=currency", new LinkedHashMap<String, Object>(), user);
            // Each array element becomes a Currency by field name, so the JSON must use the keys
            // id and currencyName.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, Currency[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
