/*
 * Holds one payroll year parsed from the server's year list, and fetches that list for a user. It
 * is the only class here besides the tree entry that can be built and set locally.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A payroll year. toString returns the year as text for combo boxes.
 */
public class Year {

    private int year;

    public int getYear() {
        return year;
    }

    /**
     * Lets a Year be made in code without a server fetch.
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Sends no filter, reads no field of its instance, and returns the empty list after printing
     * any exception.
     */
    public ObservableList<Year> getAllYears(User user) {
        ObservableList<Year> allYears = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=year", new LinkedHashMap<String, Object>(), user);
            allYears = FXCollections.observableArrayList(new Gson().fromJson(response, Year[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allYears;
    }

    @Override
    public String toString() {
        // Concatenation turns the int into plain decimal text with no grouping separators.
        return year + "";
    }
}
