/*
 * Describes an allowance or deduction code as parsed from the server's payroll fetches. It holds a
 * name, taxable, disabled, statutory and loan-advance flags, and either a vendor or a GL Account.
 * getAllAllowances and getAllDeductions run the same empty-parameter request against different
 * fetch types and wrap the parsed array in an ObservableList. The other getters feed table columns
 * with read-only check boxes and a vendor-or-account text chosen by the loan-advance flag.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class AllowancesDeductions {
    private String code;
    private String name;
    private Vendor vendor;
    private Account glAccount;
    private boolean taxable;
    private boolean disabled;
    private String type;
    private boolean loanAdvance;
    private boolean statutory;
    private String addedOn;
    private String addedBy;
    private String vendorGlAccount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatutory() {
        return statutory;
    }

    public void setStatutory(boolean statutory) {
        this.statutory = statutory;
    }

    public String getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(String addedOn) {
        this.addedOn = addedOn;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public boolean isLoanAdvance() {
        return loanAdvance;
    }

    public void setLoanAdvance(boolean loanAdvance) {
        this.loanAdvance = loanAdvance;
    }
    
    /**
     * Chosen by loanAdvance: when true it returns the name of glAccount, otherwise the full name
     * of vendor. The chosen object must be non-null or this throws.
     */
    public String getVendorGlAccount() {
        if(this.isLoanAdvance() == true) {
            return getGlAccount().getAccountName();
        }else {
           return getVendor().getFullName();
        }
        
    }

    public void setVendorGlAccount(String vendorGlAccount) {
        this.vendorGlAccount = vendorGlAccount;
    }
    
    /**
     * Returns a new disabled check box on each call, showing taxable without letting the user
     * change it. getDisabledCheckbox does the same for the disabled flag.
     */
    public CheckBox getTaxableCheckbox() {
        CheckBox checkbox = new CheckBox();
        checkbox.setSelected(this.isTaxable());
        checkbox.setDisable(true);
        return checkbox;
    }
    
    public CheckBox getDisabledCheckbox() {
        CheckBox checkbox = new CheckBox();
        checkbox.setSelected(this.isDisabled());
        checkbox.setDisable(true);
        return checkbox;
    }
    
    /**Gets all allowances.*/
    public ObservableList<AllowancesDeductions> getAllAllowances(User user) {
        // The initial empty list is replaced by the parsed result. There is no try/catch, so
        // request or parse exceptions propagate to the caller.
        ObservableList<AllowancesDeductions> allEntries = FXCollections.observableArrayList(); 
        
        Map<String, Object> params = new LinkedHashMap<>();

        String response = Config.loadDataFromPhp("masterfetch?type=payrollallowances", params, user);
        System.out.println(response);
        allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowancesDeductions[].class));  
        
            return allEntries;
    }
    
    /**
     * Same as getAllAllowances except that it uses the "payrolldeductions" fetch type.
     */
    public ObservableList<AllowancesDeductions> getAllDeductions(User user) {
        ObservableList<AllowancesDeductions> allEntries = FXCollections.observableArrayList(); 
        
        Map<String, Object> params = new LinkedHashMap<>();

        String response = Config.loadDataFromPhp("masterfetch?type=payrolldeductions", params, user);
        System.out.println(response);
        allEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowancesDeductions[].class)); 
        
            return allEntries;
    }

    @Override
    public String toString() {
        // Gives the name to JavaFX controls that display items as text.
        return name;
    }
    
    
}
