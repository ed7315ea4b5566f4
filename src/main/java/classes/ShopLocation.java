/*
 * Plain data bean for a shop location, filled field by field from server JSON by Gson, plus a
 * fetch that loads every location for a given user. Its display text is the location name.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ShopLocation {

    private int id;
    private String name;
    private boolean vsm;
    private String torvarixBranchCode;
    private String torvarixDeviceSerial;

    public ShopLocation() {
    }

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

    public boolean isVsm() {
        return vsm;
    }

    public void setVsm(boolean vsm) {
        this.vsm = vsm;
    }

    public String getTorvarixBranchCode() {
        return torvarixBranchCode;
    }

    public void setTorvarixBranchCode(String torvarixBranchCode) {
        this.torvarixBranchCode = torvarixBranchCode;
    }

    public String getTorvarixDeviceSerial() {
        return torvarixDeviceSerial;
    }

    public void setTorvarixDeviceSerial(String torvarixDeviceSerial) {
        this.torvarixDeviceSerial = torvarixDeviceSerial;
    }


    @Override
    public String toString() {
        // Display text is the name alone, so a location with no name yields null here.
        return this.name;
    }

    /**
     * Requests the shoplocation list through Config.loadDataFromPhp with an empty parameter map
     * and parses the reply as a JSON array. A malformed reply makes Gson throw, and nothing here
     * catches it, so the exception reaches the caller.
     */
    public ObservableList<ShopLocation> getAllLocations(User user) {
        new Config();
        String response = Config.loadDataFromPhp("masterfetch?type=shoplocation", new LinkedHashMap<>(), user);
        System.out.println(response);
        // Arrays.asList gives a fixed-size list, so add or remove calls on the returned
        // ObservableList throw UnsupportedOperationException; copy it into a new list if it must
        // change.
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(response, ShopLocation[].class)));
    }

}
