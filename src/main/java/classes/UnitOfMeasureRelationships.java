/*
 * Holds one alternative selling unit of an item, and fetches every such unit for an item code. All
 * fields are read-only once parsed.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A unit of measure an item is also sold in: how many base units it holds and its selling price.
 */
public class UnitOfMeasureRelationships {

    private int id;
    private String itemCode;
    private UnitOfMeasure unitOfMeasure;
    /**
     * quantity is the number of base units in this unit, for example 12 for a unit that holds
     * twelve. sellingPrice is this unit's own price as sent and is not derived from the base price
     * here.
     */
    private double quantity, sellingPrice;

    public int getId() {
        return id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    /**
     * The item code is sent under the key itemCode. Any exception is printed and the empty list is
     * returned.
     */
    public ObservableList<UnitOfMeasureRelationships> getProductRelationships(String itemCode, User user) {
        ObservableList<UnitOfMeasureRelationships> allRelationships = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("itemCode", itemCode);
            String response = Config.loadDataFromPhp("masterfetch?type=unitofmeasurerelationships", params, user);
            allRelationships = FXCollections.observableArrayList(new Gson().fromJson(response, UnitOfMeasureRelationships[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allRelationships;
    }
}
