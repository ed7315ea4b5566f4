/*
 * Holds one payment type as Gson fills it from the server's paymenttypes list, and fetches that
 * list for a user. There are no setters, so every value comes from JSON keys matching these field
 * names.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A withholding-tax payment type with its VAT and income-tax withholding percentages. toString
 * returns the name for combo boxes.
 */
public class PaymentTypes {

    private int id;
    private String name;
    /**
     * Percentages are kept exactly as the server sends them; nothing here scales or applies them.
     */
    private double withholdingVatPercentage, withholdingTaxPercentage;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getWithholdingVatPercentage() {
        return withholdingVatPercentage;
    }

    public double getWithholdingTaxPercentage() {
        return withholdingTaxPercentage;
    }

    /**
     * Reads no field of the instance it is called on. Any failure in the request or the parse is
     * printed and the empty list comes back, so a failed fetch looks the same as having no payment
     * types.
     */
    public ObservableList<PaymentTypes> getAllPaymentTypes(User user) {
        ObservableList<PaymentTypes> allTypes = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=paymenttypes", new LinkedHashMap<String, Object>(), user);
            allTypes = FXCollections.observableArrayList(new Gson().fromJson(response, PaymentTypes[].class));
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
