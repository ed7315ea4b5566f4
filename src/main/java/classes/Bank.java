package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A bank account of the company. toString returns the bank name for list controls.
 */
public class Bank {
    private int code;
    private String bankName;
    private String bankBranch;
    private String bankAccount;
    private double balance;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getBalanceString() {
        return Config.formatNumber(balance);
    }

    @Override
    public String toString() {
        return bankName;
    }

    /**
     * Any failure gives an empty, resizable list.
     */
    public static ObservableList<Bank> getAllBanks(User user) {
        ObservableList<Bank> allBanks = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bank", new LinkedHashMap<String, Object>(), user);
            allBanks = FXCollections.observableArrayList(new Gson().fromJson(response, Bank[].class));
        } catch (Exception e) {
        }
        return allBanks;
    }

    /**
     * A bank balance as confirmed on a date, listed under Bank Balances.
     */
    public static class BankBalance {
        private int id;
        private Bank bank;
        private String date;
        private double balance;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Bank getBank() {
            return bank;
        }

        public void setBank(Bank bank) {
            this.bank = bank;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }
    }
}
