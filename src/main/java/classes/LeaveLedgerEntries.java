/*
 * Models one leave ledger entry and loads an employee's entries from the server.
 * getLeaveLedgerEntries sends the employee number to the leaveledgerentries fetch and lets Gson
 * fill a new object for each JSON array element by field name, so the field names must match the
 * server's keys. The method can be called on any instance and uses none of its fields.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One entry of an employee's leave ledger. Days taken are negative, so the entries add up to the
 * balance.
 */
public class LeaveLedgerEntries {
    private int id;
    private String documentNumber;
    private String leaveType;
    private String description;
    private String startDate;
    private String endDate;
    /**
     * A double, unlike the whole days of LeaveApplication, so part days can be recorded; with the
     * signs kept, +21 and -5 add up to a balance of 16.
     */
    private double noOfDays;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(String leaveType) {
        this.leaveType = leaveType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public double getNoOfDays() {
        return noOfDays;
    }

    public void setNoOfDays(double noOfDays) {
        this.noOfDays = noOfDays;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<LeaveLedgerEntries> getLeaveLedgerEntries(String employeeNo, User user) {
        // Made before the call so that a failed fetch or parse still returns a usable empty list
        // rather than null.
        ObservableList<LeaveLedgerEntries> allEntries = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("employeeNo", employeeNo);
            String response = Config.loadDataFromPhp("masterfetch?type=leaveledgerentries", params, user);
            // Gson maps the JSON array to an array of entries, which is wrapped in a new
            // observable list that a table can bind to.
            allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, LeaveLedgerEntries[].class));
        } catch (Exception e) {
        }
        return allEntries;
    }
}
