/*
 * Holds one general ledger account as Gson builds it from the server's "glaccounts" fetch. Each
 * account carries its type, category, subcategory and group objects, its balance, entry count and
 * currency. Both getAccounts methods send the request through Config.loadDataFromPhp, print the
 * raw response, parse it as a JSON array of Account and wrap it in a JavaFX ObservableList. The
 * two string getters build display text from the numeric fields, and toString gives the name for
 * controls that show items as text.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Account { 
    private String accountNumber;
    private ChartOfAccountTypes type;
    private ChartOfAccountCategories category;
    private ChartOfAccountsSubCategories subCategory;
    private ChartOfAccountsGroups group;
    private String accountName;
    private double accountBalance;
    private int noOfGlEntries;
    private String lastTransactionDate;
    private boolean postingAllowed;
    private String accountBalanceString;
    private String noOfTransactionString;
    private Currency currency;

    /**
     * Builds an account known only by its number; every other field keeps its default of null, 0
     * or false.
     */
    public Account(String accountNumber) {
        this.accountNumber = accountNumber;
    }
    
    /**
     * No-argument constructor; Gson uses it for each element of the parsed Account array and then
     * fills fields by their JSON names.
     */
    public Account(){
        
    }

    public Account(String accountNumber, String accountName) {
        this.accountNumber = accountNumber;
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public ChartOfAccountTypes getType() {
        return type;
    }

    public void setType(ChartOfAccountTypes type) {
        this.type = type;
    }

    public ChartOfAccountCategories getCategory() {
        return category;
    }

    public void setCategory(ChartOfAccountCategories category) {
        this.category = category;
    }

    public ChartOfAccountsSubCategories getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(ChartOfAccountsSubCategories subCategory) {
        this.subCategory = subCategory;
    }

    public ChartOfAccountsGroups getGroup() {
        return group;
    }

    public void setGroup(ChartOfAccountsGroups group) {
        this.group = group;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public double getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public int getNoOfGlEntries() {
        return noOfGlEntries;
    }

    public void setNoOfGlEntries(int noOfGlEntries) {
        this.noOfGlEntries = noOfGlEntries;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    public boolean isPostingAllowed() {
        return postingAllowed;
    }

    public void setPostingAllowed(boolean postingAllowed) {
        this.postingAllowed = postingAllowed;
    }

    /**
     * Built from accountBalance through Config.formatNumber on each call, so the text always
     * follows the latest setAccountBalance.
     */
    public String getAccountBalanceString() {
        return Config.formatNumber(accountBalance);
    }

    public void setAccountBalanceString(String accountBalanceString) {
        this.accountBalanceString = accountBalanceString;
    }

    /**
     * Likewise built from noOfGlEntries on each call, so it follows setNoOfGlEntries.
     */
    public String getNoOfTransactionString() {
        return Config.formatNumber(noOfGlEntries);
    }

    public void setNoOfTransactionString(String noOfTransactionString) {
        this.noOfTransactionString = noOfTransactionString;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
    
    //gets - staticly
    public static ObservableList<Account> getAccounts(User user) {
        ObservableList<Account> allAccounts = FXCollections.observableArrayList();
        // Every exception, whether from the request or the JSON parse, is caught and logged. A
        // failed fetch looks the same to the caller as a result with no accounts.
        try {
            Map<String , Object> params = new LinkedHashMap<>();
            // Sends an empty parameter map, so nothing narrows the fetch beyond the type in the
            // path.
            String response2 = Config.loadDataFromPhp("masterfetch?type=glaccounts", params, user);
            System.out.println(response2);
            Gson g = new Gson();
            // Gson maps each JSON object to an Account by field name, building the nested type,
            // category, subcategory, group and currency objects from nested JSON.
            Account[] accountFromJson = g.fromJson(response2, Account[].class);
            allAccounts = FXCollections.observableArrayList(accountFromJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allAccounts;
    }
    
    //get -dynamically
    public ObservableList<Account> getAccounts(User user, Map<String, Object> params) {
        // Sends the same request as the static version but with the caller's params, so the server
        // can narrow the accounts returned. It reads no instance state, so any Account can make
        // the call, even one from the no-argument constructor. Failures are printed and leave the
        // empty list, as in the static version.
        ObservableList<Account> allAccounts = FXCollections.observableArrayList();
        try {
            String response2 = Config.loadDataFromPhp("masterfetch?type=glaccounts", params, user);
            System.out.println(response2);
            Gson g = new Gson();
            Account[] accountFromJson = g.fromJson(response2, Account[].class);
            allAccounts = FXCollections.observableArrayList(accountFromJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allAccounts;
    }

    @Override
    public String toString() {
        // JavaFX list controls with default cells display items through toString, so accounts
        // appear there by their name.
        return accountName; 
    }
}
