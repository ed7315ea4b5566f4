/*
 * Holds one line of a customer receipt, linking the receipt to an invoice line and carrying
 * amounts such as gross, withholding, paid, balance and the amount to apply. getLines fetches
 * every line for a receipt number and parses them with Gson. Most amount getters return text
 * formatted by Config.formatNumber while their setters take doubles, so raw numbers can only be
 * read through getTotalAmount, getBalanceDouble and getAmountToApplyDouble. Gson works on the
 * fields, not these accessors, so the JSON keeps numeric values.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@SuppressWarnings("ALL")
public class CustomerReceiptLines {

    private int id;

    private String receiptNo;

    private String invoiceNo;

    private String invoiceLineNo;

    private String description;

    private double grossAmount;

    private double withHoldingTax;

    private double withHoldingVAT;

    private double totalAmount;

    private String invoiceDate;

    private double invoiceAmount;

    private double paidAmount;

    private double balance;

    /**
     * Both the formatted getAmountToApply and the raw getAmountToApplyDouble read this value;
     * manualApplication beside it is a separate flag with no logic in this class.
     */
    private double amountToApply;

    private boolean manualApplication;

    public CustomerReceiptLines() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns text from Config.formatNumber rather than the double, so code that adds these
     * amounts must keep its own numbers. The same holds for the withholding, invoice and paid
     * amounts.
     */
    public String getGrossAmount() {
        return Config.formatNumber(grossAmount);
    }

    public void setGrossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    public String getWithHoldingTax() {
        return Config.formatNumber(withHoldingTax);
    }

    public void setWithHoldingTax(double withHoldingTax) {
        this.withHoldingTax = withHoldingTax;
    }

    public String getWithHoldingVAT() {
        return Config.formatNumber(withHoldingVAT);
    }

    public void setWithHoldingVAT(double withHoldingVAT) {
        this.withHoldingVAT = withHoldingVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getTotalAmountString(){
        return Config.formatNumber(totalAmount);
    }

    public String getInvoiceLineNo() {
        return invoiceLineNo;
    }

    public void setInvoiceLineNo(String invoiceLineNo) {
        this.invoiceLineNo = invoiceLineNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceAmount() {
        return Config.formatNumber(invoiceAmount);
    }

    public void setInvoiceAmount(double invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getPaidAmount() {
        return Config.formatNumber(paidAmount);
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getBalance() {
        return Config.formatNumber(balance);
    }

    /**
     * Raw balance for calculations, alongside the formatted getBalance above.
     */
    public double getBalanceDouble() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getAmountToApply() {
        return Config.formatNumber(amountToApply);
    }

    public double getAmountToApplyDouble() {
        return amountToApply;
    }

    public void setAmountToApply(double amountToApply) {
        this.amountToApply = amountToApply;
    }

    public boolean isManualApplication() {
        return manualApplication;
    }

    public void setManualApplication(boolean manualApplication) {
        this.manualApplication = manualApplication;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Fetches by the receiptNo argument, not this instance's field. The raw reply is printed to
     * standard output, and parse errors propagate because nothing is caught.
     */
    public ObservableList<CustomerReceiptLines> getLines(String receiptNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);

        String response = Config.loadDataFromPhp("masterfetch?type=customerreceiptlines", params, user);

        System.out.println(response);
        Gson g = new Gson();

        // Each JSON element becomes a new CustomerReceiptLines, and keys missing from an element
        // leave the matching field at its default, such as 0.0 or false.
        CustomerReceiptLines[] cArray = g.fromJson(response, CustomerReceiptLines[].class);
        return FXCollections.observableArrayList(cArray);
    }

    @Override
    public String toString() {
        // Shows only the invoice number, so lines for the same invoice print alike.
        return "CustomerReceiptLines{" +
                "invoiceNo='" + invoiceNo + '\'' +
                '}';
    }
}
