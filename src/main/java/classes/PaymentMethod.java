/*
 * Describes a payment method by code and name, with the flags requiresRef and pdc.
 * getAllPaymentMethods loads the list from the server, and toString gives the name, so list
 * controls show it.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentMethod {

    private int code;
    private String paymentMethod;
    private boolean requiresRef, pdc;

    /**
     * Leaves pdc false.
     */
    public PaymentMethod(int code, String paymentMethod, boolean requiresRef) {
        this.code = code;
        this.paymentMethod = paymentMethod;
        this.requiresRef = requiresRef;
    }

    /**
     * Gson builds instances through this constructor and then fills the fields from the JSON.
     */
    public PaymentMethod() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isRequiresRef() {
        return requiresRef;
    }

    public boolean isPdc() {
        return pdc;
    }

    public void setPdc(boolean pdc) {
        this.pdc = pdc;
    }

    public void setRequiresRef(boolean requiresRef) {
        this.requiresRef = requiresRef;
    }

    /**
     * Any exception during the fetch or parsing is swallowed, and the empty list is returned
     * instead.
     */
    public ObservableList<PaymentMethod> getAllPaymentMethods(
            User user
    ) {
        ObservableList<PaymentMethod> allPaymentMethods = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();

            String response = Config.loadDataFromPhp("masterfetch?type=paymentmethod", params, user);

            Gson gson = new Gson();
            PaymentMethod[] myMethods = gson.fromJson(response, PaymentMethod[].class);
            allPaymentMethods = FXCollections.observableArrayList(myMethods);
        } catch (Exception ignored) {
        }
        return allPaymentMethods;
    }

    /**
     * Returns null when no name was set.
     */
    @Override
    public String toString() {
        return getPaymentMethod();
    }
}
