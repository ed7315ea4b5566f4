/*
 * Models a unit record that belongs to a property code and carries a Floor, a UnitTypes value, a
 * monthly rent and a size. It loads units from the server either for a whole property or for one
 * floor of it. Rent is kept as a double, with a separate formatted-text getter, and the display
 * text is the unit code.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Units {

    private int unitId;
    private String unitCode;
    private String propertyCode;
    private Floor floor;
    private UnitTypes unitType;
    private double monthlyRent;
    private String size;

    public Units() {
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public Floor getFloor() {
        return floor;
    }

    public void setFloor(Floor floor) {
        this.floor = floor;
    }

    public UnitTypes getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitTypes unitType) {
        this.unitType = unitType;
    }

    public double getMonthlyRent() {
        return monthlyRent;
    }

    /**
     * Display form of the rent through Config.formatNumber; getMonthlyRent returns the raw double.
     */
    public String getMonthlyRentString() {
        return Config.formatNumber(monthlyRent);
    }

    public void setMonthlyRent(double monthlyRent) {
        this.monthlyRent = monthlyRent;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Sends propertyCode to the unit endpoint and parses the reply as a JSON array of Units. The
     * result wraps Arrays.asList, so it is fixed-size and add or remove calls throw
     * UnsupportedOperationException.
     */
    public ObservableList<Units> getAllUnits(String propertyCode, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("propertyCode", propertyCode);
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=unit", params, user), Units[].class)));
    }

    /**
     * Like getAllUnits but adds floorId; the LinkedHashMap sends the parameters in insertion
     * order, propertyCode first and floorId second.
     */
    public ObservableList<Units> getFloorUnits(String propertyCode, String floorId, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("propertyCode", propertyCode);
        params.put("floorId", floorId);
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=floorunit", params, user), Units[].class)));
    }

    @Override
    public String toString() {
        // Display text is the unit code, which is null when unset.
        return this.unitCode;
    }

}
