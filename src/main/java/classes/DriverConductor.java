/*
 * Holds a driver's or conductor's staff details and two money figures, and fetches the full list
 * through allEmployees. Each figure has a raw double getter for calculations and a String getter
 * that passes it through Config.formatNumber for table columns. allEmployees sends a
 * driverconductor masterfetch for the given user and parses the JSON array into beans.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A driver or conductor on the staff, with the NHIF/NSSF contribution and driver kitty held for
 * them.
 */
public class DriverConductor {
    private String employeeNo;
    private String name;
    private String idNo;
    private String phoneNo;
    private String position;
    /**
     * Kept as a raw number. Only getNhifNssfContString formats it, so sums and comparisons should
     * use getNhifNssfCont.
     */
    private double nhifNssfCont;
    private double drKitty;

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public double getNhifNssfCont() {
        return nhifNssfCont;
    }

    public void setNhifNssfCont(double nhifNssfCont) {
        this.nhifNssfCont = nhifNssfCont;
    }

    /**
     * Gives the display form for a table cell. It reads the current field value on each call, so a
     * later setNhifNssfCont changes what a redrawn cell shows.
     */
    public String getNhifNssfContString() {
        return Config.formatNumber(nhifNssfCont);
    }

    public double getDrKitty() {
        return drKitty;
    }

    public void setDrKitty(double drKitty) {
        this.drKitty = drKitty;
    }

    /**
     * Works the same way as getNhifNssfContString, but for the kitty.
     */
    public String getDrKittyString() {
        return Config.formatNumber(drKitty);
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<DriverConductor> allEmployees(User user) {
        ObservableList<DriverConductor> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=driverconductor", new LinkedHashMap<String, Object>(), user);
            // Gson fills all seven fields by their names. The two doubles become 0 when their keys
            // are absent.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, DriverConductor[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
