package classes;

import java.time.format.TextStyle;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A payroll month: code 1 to 12 and its name. toString returns the name for combo boxes.
 */
public class Month {

    private int code;
    private String monthName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMonthName() {
        return monthName;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    /**
     * The twelve months, January (1) to December (12), built locally.
     */
    public ObservableList<Month> getAllMonths() {
        ObservableList<Month> allMonths = FXCollections.observableArrayList();
        for (int i = 1; i <= 12; i++) {
            Month month = new Month();
            month.setCode(i);
            month.setMonthName(java.time.Month.of(i).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            allMonths.add(month);
        }
        return allMonths;
    }

    @Override
    public String toString() {
        return monthName;
    }
}
