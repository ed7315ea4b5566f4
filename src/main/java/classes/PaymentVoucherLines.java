/*
 * Represents one line of a payment voucher tied to an invoice line, with its tax, paid, balance
 * and amount-to-apply figures, and loads a voucher's lines from the server. Amounts are stored as
 * doubles. Most getters return them as display strings through Config.formatNumber, while
 * getTotalAmount and the two Double-suffixed getters give raw numbers for arithmetic. Gson fills
 * the fields directly, so the string-returning getters do not affect parsing.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentVoucherLines {

    private int id;
    private String voucherNo;
    private String invoiceNo;
    private String invoiceLineNo;
    private String description;
    /**
     * The gross amount, the two withholding amounts, the invoice amount and the paid amount have
     * no raw getter, so outside this class they can only be read as formatted text.
     */
    private double grossAmount;
    private double withHoldingTax;
    private double withHoldingVAT;
    private double totalAmount;
    private String invoiceDate;
    private double invoiceAmount;
    private double paidAmount;
    private double balance;
    private double amountToApply;
    /**
     * A plain boolean, false when the JSON omits it.
     */
    private boolean manualApplication;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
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
     * Returns text even though the setter takes a double, so a table or copy step reading this
     * property gets the formatted form.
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

    public String getTotalAmountString() {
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
     * The raw balance, for comparisons and sums; getBalance returns the same value as formatted
     * text.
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

    /**
     * The raw amount to apply, paired with the formatted getAmountToApply.
     */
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

    public ObservableList<PaymentVoucherLines> getLines(
            String receiptNo,
            User user
    ) {

        Map<String, Object> params = new LinkedHashMap<>();
        // The given number is sent under the key "receiptNo".
        params.put("receiptNo", receiptNo);
        String response = Config.loadDataFromPhp(
                "masterfetch?type=paymentvoucherlines",
                params,
                user
        );
        // The raw response is printed to standard output before Gson maps it to an array.
        System.out.println(response);
        return FXCollections.observableArrayList(
                new Gson().fromJson(
                        response,
                        PaymentVoucherLines[].class
                )
        );
    }
}
