/*
 * Models a loan product and loads the catalogue from the server. getAllLoanProducts sends an empty
 * parameter map to the loanproducts fetch and lets Gson fill each product by field name; it uses
 * none of the instance's fields. A Loan holds its product as one of these objects, and controls
 * show it by name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A loan product with its rate and limits. toString returns the product name for list controls.
 */
public class LoanProduct {
    private String loanProductCode;
    private String loanProductName;
    private double loanInterestRate;
    /**
     * Stored as text, as sent; this class applies no calculation with it.
     */
    private String loanCalculationMethod;
    /**
     * The allowed range of installments, stored as sent; nothing here checks a loan against it or
     * that the minimum is not above the maximum.
     */
    private int loanMinimumInstallments;
    private int loanMaximumInstallments;
    /**
     * Stored as sent; no limit is computed from it here.
     */
    private double loanShareMultiplicationFactor;

    public String getLoanProductCode() {
        return loanProductCode;
    }

    public void setLoanProductCode(String loanProductCode) {
        this.loanProductCode = loanProductCode;
    }

    public String getLoanProductName() {
        return loanProductName;
    }

    public void setLoanProductName(String loanProductName) {
        this.loanProductName = loanProductName;
    }

    /**
     * A whole percentage, such as 12 for 12%.
     */
    public double getLoanInterestRate() {
        // Divide by 100 to get a fraction; for example, 12 gives 0.12.
        return loanInterestRate;
    }

    public void setLoanInterestRate(double loanInterestRate) {
        this.loanInterestRate = loanInterestRate;
    }

    public String getLoanCalculationMethod() {
        return loanCalculationMethod;
    }

    public void setLoanCalculationMethod(String loanCalculationMethod) {
        this.loanCalculationMethod = loanCalculationMethod;
    }

    public int getLoanMinimumInstallments() {
        return loanMinimumInstallments;
    }

    public void setLoanMinimumInstallments(int loanMinimumInstallments) {
        this.loanMinimumInstallments = loanMinimumInstallments;
    }

    public int getLoanMaximumInstallments() {
        return loanMaximumInstallments;
    }

    public void setLoanMaximumInstallments(int loanMaximumInstallments) {
        this.loanMaximumInstallments = loanMaximumInstallments;
    }

    public double getLoanShareMultiplicationFactor() {
        return loanShareMultiplicationFactor;
    }

    public void setLoanShareMultiplicationFactor(double loanShareMultiplicationFactor) {
        this.loanShareMultiplicationFactor = loanShareMultiplicationFactor;
    }

    @Override
    public String toString() {
        // Returns null when the server sent no name.
        return loanProductName;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<LoanProduct> getAllLoanProducts(User user) {
        // Created before the request so that any failure returns an empty list.
        ObservableList<LoanProduct> allProducts = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=loanproducts", new LinkedHashMap<String, Object>(), user);
            allProducts = FXCollections.observableArrayList(new Gson().fromJson(response, LoanProduct[].class));
        } catch (Exception e) {
        }
        return allProducts;
    }
}
