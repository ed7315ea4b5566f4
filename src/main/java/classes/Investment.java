/*
 * Holds one company investment's number, name, description, start date and value.
 * getAllInvestments sends an investment masterfetch for the given user and parses the JSON array
 * into an observable list. toString returns the name so combo boxes display it, and getValueString
 * supplies the formatted value for tables.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An investment held by the company. toString returns the investment name for list controls.
 */
public class Investment {
    private String investmentNo;
    private String investmentName;
    private String description;
    private String startDate;
    /**
     * The raw amount is kept for arithmetic; getValueString gives the Config.formatNumber form for
     * display.
     */
    private double value;

    public String getInvestmentNo() {
        return investmentNo;
    }

    public void setInvestmentNo(String investmentNo) {
        this.investmentNo = investmentNo;
    }

    public String getInvestmentName() {
        return investmentName;
    }

    public void setInvestmentName(String investmentName) {
        this.investmentName = investmentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * startDate is kept as whatever string the server sent; nothing here parses or checks it as a
     * date.
     */
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getValueString() {
        return Config.formatNumber(value);
    }

    @Override
    public String toString() {
        return investmentName;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<Investment> getAllInvestments(User user) {
        ObservableList<Investment> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=investment", new LinkedHashMap<String, Object>(), user);
            // Gson maps the five keys by field name; a missing value key leaves the value at 0.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, Investment[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
