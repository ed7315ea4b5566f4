package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One line of a bank reconciliation: the system amount against the statement amount.
 */
public class BankReconciliationEntries {
    private String transactionDate;
    private String narrative;
    private double systemNetAmount;
    private double statementNetAmount;
    private boolean matched;

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public double getSystemNetAmount() {
        return systemNetAmount;
    }

    public void setSystemNetAmount(double systemNetAmount) {
        this.systemNetAmount = systemNetAmount;
    }

    public double getStatementNetAmount() {
        return statementNetAmount;
    }

    public void setStatementNetAmount(double statementNetAmount) {
        this.statementNetAmount = statementNetAmount;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    /**
     * The statement lines of one reconciliation. Any failure gives an empty list.
     */
    public ObservableList<BankReconciliationEntries> getAllEntries(String reconNumber, User user) {
        ObservableList<BankReconciliationEntries> allEntries = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("reconNumber", reconNumber);
            String response = Config.loadDataFromPhp("masterfetch?type=bankrecstatement", params, user);
            allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, BankReconciliationEntries[].class));
        } catch (Exception e) {
        }
        return allEntries;
    }
}
