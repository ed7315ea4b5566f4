/*
 * Holds one vehicle collateral record, with a formatted value and a Yes or No text for the log
 * book flag, for display in tables.
 */
package classes;

/**
 * A vehicle pledged as collateral for a loan.
 */
public class LoanCollateral {
    private int id;
    private String regNumber;
    private double vehicleValue;
    private boolean logBookReceived;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    public double getVehicleValue() {
        return vehicleValue;
    }

    public void setVehicleValue(double vehicleValue) {
        this.vehicleValue = vehicleValue;
    }

    public String getVehicleValueString() {
        // Formatted through Config.formatNumber for display; the raw value stays a double.
        return Config.formatNumber(vehicleValue);
    }

    public boolean isLogBookReceived() {
        return logBookReceived;
    }

    public void setLogBookReceived(boolean logBookReceived) {
        this.logBookReceived = logBookReceived;
    }

    public String getLogReceived() {
        // Turns the flag into text so a table column can show it; for example, true shows Yes.
        return logBookReceived ? "Yes" : "No";
    }
}
