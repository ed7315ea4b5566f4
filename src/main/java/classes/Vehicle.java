/*
 * Holds one fleet vehicle parsed from the server's vehicle list, and fetches that list for a user.
 * The registration number is the display text, and the arrears are exposed only as formatted text.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A member's fleet vehicle, a journal account. toString returns the registration number.
 */
public class Vehicle {

    private String regNo, make, model, owner;
    /**
     * No raw getter exists, so callers wanting to do arithmetic with the arrears cannot get the
     * double from this class.
     */
    private double serviceArrears;

    public String getRegNo() {
        return regNo;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getOwner() {
        return owner;
    }

    public String getServiceArrearsString() {
        return Config.formatNumber(serviceArrears);
    }

    /**
     * Sends no filter, reads no field of its instance, and returns the empty list after printing
     * any exception.
     */
    public ObservableList<Vehicle> getAllVehicles(User user) {
        ObservableList<Vehicle> allVehicles = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=vehicle", new LinkedHashMap<String, Object>(), user);
            allVehicles = FXCollections.observableArrayList(new Gson().fromJson(response, Vehicle[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allVehicles;
    }

    @Override
    public String toString() {
        return regNo;
    }
}
