/*
 * Models a way of paying out a loan and loads all of them. getAllLoanDisbursementMethods sends an
 * empty parameter map to the loandisbursementmethods fetch and lets Gson fill each object by field
 * name. A Loan holds one as its disbursement mode.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A way of paying out a loan. toString returns the name for list controls.
 */
public class LoanDisbursementMethods {
    private int id;
    private String name;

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

    @Override
    public String toString() {
        // Returns null when the server sent no name.
        return name;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<LoanDisbursementMethods> getAllLoanDisbursementMethods(User user) {
        // Made first so that a failed fetch or parse returns an empty list.
        ObservableList<LoanDisbursementMethods> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=loandisbursementmethods", new LinkedHashMap<String, Object>(), user);
            all = FXCollections.observableArrayList(new Gson().fromJson(response, LoanDisbursementMethods[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
