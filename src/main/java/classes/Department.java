/*
 * Holds one department's numeric code and name. getAllDepartments sends a departments masterfetch
 * for the given user and turns the JSON array into an observable list whose items display by name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A department of the company. toString returns the departmentName for list controls.
 */
public class Department {
    /**
     * Unlike the string code of Countries, this code is an int, so the server must send a number,
     * and a missing key reads as 0.
     */
    private int code;
    private String departmentName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    @Override
    public String toString() {
        return departmentName;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<Department> getAllDepartments(User user) {
        ObservableList<Department> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=departments", new LinkedHashMap<String, Object>(), user);
            // Gson maps the keys code and departmentName onto the fields by name.
            all = FXCollections.observableArrayList(new Gson().fromJson(response, Department[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
