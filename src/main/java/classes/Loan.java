/*
 * Models a member's loan with its charges and banks, and loads loans from the server. The two
 * getAllLoans overloads chain: the one that takes an issued flag and a member number builds a
 * parameter map and calls the map form. The map form posts the map to the loan fetch and lets Gson
 * fill the nested Member, LoanProduct, Bank and LoanDisbursementMethods objects by field name. The
 * String getters format amounts for display through Config.formatNumber.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A member's loan, from application to issue. toString returns the loan number for list controls.
 */
public class Loan {
    private String loanNumber;
    private Member member;
    private LoanProduct loanProduct;
    /**
     * loanAmount is the amount lent and loanBalance what remains; neither is updated here from
     * repayments.
     */
    private double loanAmount;
    private double loanBalance;
    private int loanInstallments;
    /**
     * Gson maps this field by the name checkNumber, so that key must match what the server sends.
     */
    private String checkNumber;
    private Bank payingBank;
    private LoanDisbursementMethods loanDisbursementMode;
    private String issuedOn;
    /**
     * The four charges are plain amounts; this class neither derives them nor adds them up.
     */
    private double crbCharge;
    private double chequeCommission;
    private double insurance;
    private double loanForm;
    /**
     * Kept apart from payingBank, so the charges and the payout can go through different banks.
     */
    private Bank chargesReceivingBank;
    private String chargesExternalDocNo;
    /**
     * loanTopUpNo is set on its own; nothing here keeps it empty when loanTopUp is false.
     */
    private boolean loanTopUp;
    private String loanTopUpNo;

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public LoanProduct getLoanProduct() {
        return loanProduct;
    }

    public void setLoanProduct(LoanProduct loanProduct) {
        this.loanProduct = loanProduct;
    }

    public double getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(double loanAmount) {
        this.loanAmount = loanAmount;
    }

    public double getLoanBalance() {
        return loanBalance;
    }

    public void setLoanBalance(double loanBalance) {
        this.loanBalance = loanBalance;
    }

    public int getLoanInstallments() {
        return loanInstallments;
    }

    public void setLoanInstallments(int loanInstallments) {
        this.loanInstallments = loanInstallments;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public Bank getPayingBank() {
        return payingBank;
    }

    public void setPayingBank(Bank payingBank) {
        this.payingBank = payingBank;
    }

    public LoanDisbursementMethods getLoanDisbursementMode() {
        return loanDisbursementMode;
    }

    public void setLoanDisbursementMode(LoanDisbursementMethods loanDisbursementMode) {
        this.loanDisbursementMode = loanDisbursementMode;
    }

    public String getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(String issuedOn) {
        this.issuedOn = issuedOn;
    }

    public double getCrbCharge() {
        return crbCharge;
    }

    public void setCrbCharge(double crbCharge) {
        this.crbCharge = crbCharge;
    }

    public double getChequeCommission() {
        return chequeCommission;
    }

    public void setChequeCommission(double chequeCommission) {
        this.chequeCommission = chequeCommission;
    }

    public double getInsurance() {
        return insurance;
    }

    public void setInsurance(double insurance) {
        this.insurance = insurance;
    }

    public double getLoanForm() {
        return loanForm;
    }

    public void setLoanForm(double loanForm) {
        this.loanForm = loanForm;
    }

    public Bank getChargesReceivingBank() {
        return chargesReceivingBank;
    }

    public void setChargesReceivingBank(Bank chargesReceivingBank) {
        this.chargesReceivingBank = chargesReceivingBank;
    }

    public String getChargesExternalDocNo() {
        return chargesExternalDocNo;
    }

    public void setChargesExternalDocNo(String chargesExternalDocNo) {
        this.chargesExternalDocNo = chargesExternalDocNo;
    }

    public boolean isLoanTopUp() {
        return loanTopUp;
    }

    public void setLoanTopUp(boolean loanTopUp) {
        this.loanTopUp = loanTopUp;
    }

    public String getLoanTopUpNo() {
        return loanTopUpNo;
    }

    public void setLoanTopUpNo(String loanTopUpNo) {
        this.loanTopUpNo = loanTopUpNo;
    }

    public String getLoanAmountString() {
        // Formatted text of the amount for table columns; the raw double stays in loanAmount.
        return Config.formatNumber(loanAmount);
    }

    public String getLoanBalanceString() {
        return Config.formatNumber(loanBalance);
    }

    @Override
    public String toString() {
        // The loan number is what a combo box or list shows for this loan; it is null if the
        // server sent none.
        return loanNumber;
    }

    /**
     * The loans matching the params, such as issued = 1. Any failure gives an empty list.
     */
    public ObservableList<Loan> getAllLoans(Map<String, Object> params, User user) {
        // Created before the request so that any exception leaves the caller with an empty list
        // instead of null.
        ObservableList<Loan> allLoans = FXCollections.observableArrayList();
        try {
            // params go to the server as given, so the caller chooses the filters.
            String response = Config.loadDataFromPhp("masterfetch?type=loan", params, user);
            allLoans = FXCollections.observableArrayList(new Gson().fromJson(response, Loan[].class));
        } catch (Exception e) {
        }
        return allLoans;
    }

    /**
     * One member's issued (or not yet issued) loans.
     */
    public ObservableList<Loan> getAllLoans(boolean issued, String memberNumber, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The flag is sent as 1 or 0 rather than as a boolean; for example, issued true sends
        // issued=1.
        params.put("issued", issued ? 1 : 0);
        // The LinkedHashMap keeps the keys in the order issued, then member.
        params.put("member", memberNumber);
        // Delegates to the map form, so the same empty-list result on failure applies here.
        return getAllLoans(params, user);
    }
}
