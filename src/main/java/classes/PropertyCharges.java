package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A charge item with its amount, assigned to a property (or a unit of it) for one charge type.
 */
public class PropertyCharges {

    private int id;
    private ChargeItem chargeItem;
    private double amount;

    public int getId() {
        return id;
    }

    public ChargeItem getChargeItem() {
        return chargeItem;
    }

    public double getAmount() {
        return amount;
    }

    public String getAmountString() {
        return Config.formatNumber(amount);
    }

    /**
     * The charges of one type, for example "Property Monthly", on a property; unit 0 means the
     * property itself.
     */
    public ObservableList<PropertyCharges> getCharges(String type, String propertyCode, int unit, User user) {
        ObservableList<PropertyCharges> allCharges = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("type", type);
            params.put("propertyCode", propertyCode);
            params.put("unit", unit);
            String response = Config.loadDataFromPhp("masterfetch?type=propertycharge", params, user);
            allCharges = FXCollections.observableArrayList(new Gson().fromJson(response, PropertyCharges[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allCharges;
    }
}
