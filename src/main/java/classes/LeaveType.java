/*
 * Describes a leave type and loads the full list from the server. getAllTypes is static; it sends
 * an empty parameter map to the leavetypes fetch and lets Gson fill each LeaveType by field name.
 * List controls show each type through toString, and a LeaveApplication holds one of these
 * objects.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A type of leave with its day limits. toString returns the description for list controls.
 */
public class LeaveType {
    private int no;
    private String description;
    /**
     * Text as sent by the server; nothing here compares it with an employee's gender.
     */
    private String gender;
    private boolean annual;
    /**
     * These two flags say whether public holidays and weekends count as leave days; no days are
     * counted in this class.
     */
    private boolean includePublicHolidays;
    private boolean includeWeekends;
    /**
     * minDays and maxDays are stored as sent, and nothing here checks that minDays is not above
     * maxDays.
     */
    private int minDays;
    private int maxDays;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isAnnual() {
        return annual;
    }

    public void setAnnual(boolean annual) {
        this.annual = annual;
    }

    public boolean isIncludePublicHolidays() {
        return includePublicHolidays;
    }

    public void setIncludePublicHolidays(boolean includePublicHolidays) {
        this.includePublicHolidays = includePublicHolidays;
    }

    public boolean isIncludeWeekends() {
        return includeWeekends;
    }

    public void setIncludeWeekends(boolean includeWeekends) {
        this.includeWeekends = includeWeekends;
    }

    public int getMinDays() {
        return minDays;
    }

    public void setMinDays(int minDays) {
        this.minDays = minDays;
    }

    public int getMaxDays() {
        return maxDays;
    }

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    @Override
    public String toString() {
        // Returns null when the server sent no description.
        return description;
    }

    /**
     * Any failure gives an empty list.
     */
    public static ObservableList<LeaveType> getAllTypes(User user) {
        // Created first so that a failure returns an empty list, not null.
        ObservableList<LeaveType> allTypes = FXCollections.observableArrayList();
        try {
            // An empty LinkedHashMap is passed because this fetch takes no filter.
            String response = Config.loadDataFromPhp("masterfetch?type=leavetypes", new LinkedHashMap<String, Object>(), user);
            allTypes = FXCollections.observableArrayList(new Gson().fromJson(response, LeaveType[].class));
        } catch (Exception e) {
        }
        return allTypes;
    }
}
