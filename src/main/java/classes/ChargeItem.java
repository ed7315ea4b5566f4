/*
 * Holds a charge item as parsed from the server's "chargeitems" fetch: an int code and category, a
 * name, a GL Account, tax settings, an amount and several boolean flags. The two getChargeItems
 * overloads send the same request, one with a "category" parameter and one without. Each parses
 * the JSON array with Gson and returns an ObservableList that stays empty if anything fails.
 * getAmountString and getTaxableString give display text from the numeric and boolean fields, and
 * toString gives the name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ChargeItem {
    /**
     * An int, so Gson fails the parse if the JSON value is not numeric, which ends in the logged
     * failure path of getChargeItems.
     */
    private int code;
    private int category;
    private String name;
    private Account account;
    private boolean taxable;
    private double taxRate;
    private String taxableString;
    private double amount;
    private boolean deposit;
    private boolean deductManagementFee;
    private boolean requireVSM;
    private boolean requireFixedAsset;
    private boolean requireRegion;
    private String postTo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
    
    /**
     * Formats amount through Config.formatNumber on each call, so the text follows setAmount.
     */
    public String getAmountString() {
        return Config.formatNumber(amount);
    }

    public boolean isDeposit() {
        return deposit;
    }

    public void setDeposit(boolean deposit) {
        this.deposit = deposit;
    }

    public boolean isDeductManagementFee() {
        return deductManagementFee;
    }

    public void setDeductManagementFee(boolean deductManagementFee) {
        this.deductManagementFee = deductManagementFee;
    }

    public boolean isRequireVSM() {
        return requireVSM;
    }

    public void setRequireVSM(boolean requireVSM) {
        this.requireVSM = requireVSM;
    }

    public boolean isRequireFixedAsset() {
        return requireFixedAsset;
    }

    public void setRequireFixedAsset(boolean requireFixedAsset) {
        this.requireFixedAsset = requireFixedAsset;
    }

    public boolean isRequireRegion() {
        return requireRegion;
    }

    public void setRequireRegion(boolean requireRegion) {
        this.requireRegion = requireRegion;
    }

    public String getPostTo() {
        return postTo;
    }

    public void setPostTo(String postTo) {
        this.postTo = postTo;
    }
    
    /**gets the charge items of a category
     * @param category the category to fetch
     * @param user the current user logged in 
     * @return Observable list of Charge items*/
    public ObservableList<ChargeItem> getChargeItems(int category, User user) {
        // Any exception is logged and the empty list is returned, so to the caller a failure looks
        // like a category with no items.
        ObservableList<ChargeItem> chargeItems = FXCollections.observableArrayList();;
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            // The int is autoboxed to Integer for the Object-valued map; this "category" key is
            // what narrows the server's result to one category.
            params.put("category", category);

            String response = Config.loadDataFromPhp("masterfetch?type=chargeitems", params, user);
            
            Gson g = new Gson();
            // Gson maps each JSON object to a ChargeItem by field name, building the nested
            // account object as well.
            chargeItems = FXCollections.observableArrayList(g.fromJson(response, ChargeItem[].class));
        } catch (Exception t) {
            Logger.getLogger(ChargeItem.class.getName()).log(Level.SEVERE, "Failed to load charge items for category " + category, t);
        }
        return chargeItems;
    }
    
    /**gets all charge items for all categories
     * @param user the current user logged in 
     * @return Observable list of Charge items*/
    public ObservableList<ChargeItem> getChargeItems(User user) {
        // The same request without the category param, so every category is returned. Failures are
        // logged in the same way.
        ObservableList<ChargeItem> chargeItems = FXCollections.observableArrayList();;
        try {
            Map<String, Object> params = new LinkedHashMap<>();

            String response = Config.loadDataFromPhp("masterfetch?type=chargeitems", params, user);
            
            Gson g = new Gson();
            chargeItems = FXCollections.observableArrayList(g.fromJson(response, ChargeItem[].class));
        } catch (Exception t) {
            Logger.getLogger(ChargeItem.class.getName()).log(Level.SEVERE, "Failed to load charge items", t);
        }
        return chargeItems;
    }

    /**
     * Derived from taxable on each call: true gives "Yes" and false gives "No".
     */
    public String getTaxableString() {
        return this.isTaxable() == true ? "Yes" : "No";
    }

    public void setTaxableString(String taxableString) {
        this.taxableString = taxableString;
    }

    @Override
    public String toString() {
        // Gives the name to JavaFX controls that display items as text.
        return name;
    }
}
