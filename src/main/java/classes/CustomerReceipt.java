/*
 * Holds one customer receipt as exchanged with the server in JSON, and wraps the receipt endpoints
 * for listing, deleting, posting and reversing, along with rendering a receipt through the
 * customerreceipt.jasper template. Each server method builds an ordered parameter map, calls
 * Config.loadDataFromPhp with the User and parses the reply with Gson. None of these server
 * methods catch exceptions, so network or parse failures reach the caller. Delete, post and
 * reverse identify a receipt only by receiptNo.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CustomerReceipt {

    private String receiptNo;

    /**
     * Nested Customer object, filled by Gson from the receipt JSON.
     */
    private Customer customer;

    private String paymentDate;

    private PaymentMethod paymentMethod;

    /**
     * It has a getter but no setter, so in this class it is filled only by Gson, which writes
     * fields directly.
     */
    private PaymentTypes paymentType;

    private String receivedFrom;

    private double amount;

    private Bank bank;

    private String externalRef;

    /**
     * Set from server data; postReceipt and voidReceipt do not change these flags on the local
     * object, so a caller must fetch again to see the new state.
     */
    private boolean posted;

    private boolean reversed;

    private String paymentDescription;

    private String createdOn;

    private Property property;

    private Floor floor;

    /**
     * Exposed as getUnits and setUnits, but Gson reads and writes the field name, so the JSON key
     * stays unit.
     */
    private Units unit;

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public Floor getFloor() {
        return floor;
    }

    public void setFloor(Floor floor) {
        this.floor = floor;
    }

    public Units getUnits() {
        return unit;
    }

    public void setUnits(Units unit) {
        this.unit = unit;
    }

    public CustomerReceipt() {

    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getReceivedFrom() {
        return receivedFrom;
    }

    public void setReceivedFrom(String receivedFrom) {
        this.receivedFrom = receivedFrom;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public PaymentTypes getPaymentType() {
        return paymentType;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Display form of amount from Config.formatNumber; getAmount keeps the raw value.
     */
    public String getAmountString() {
        return Config.formatNumber(amount);
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Renders the receipt passed in, not this instance. Gson serializes the full object graph,
     * including the nested customer, bank and unit objects. Errors are logged, and no report
     * appears.
     */
    public void showReceipt(CustomerReceipt receipt) {
        try {
            Gson g = new Gson();
            String json = g.toJson(receipt);

            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put("saccoName", Config.saccoName);

            new Config().getReportWithJson("Customer Receipt", json, "customerreceipt.jasper", reportParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same JSON and parameters as showReceipt but passes them to
     * Config.printReportWithJson; errors are only printed as a stack trace.
     */
    public void printReceipt(CustomerReceipt receipt) {
        try {
            Gson g = new Gson();
            String json = g.toJson(receipt);

            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put("saccoName", Config.saccoName);

            new Config().printReportWithJson("Customer Receipt", json, "customerreceipt.jasper", reportParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ObservableList<CustomerReceipt> getAllReceipts(boolean posted, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The flag is sent as a number; true becomes 1 and false becomes 0.
        params.put("posted", posted ? 1 : 0);

        String response = Config.loadDataFromPhp("masterfetch?type=customerreceipts", params,user);
        Gson g = new Gson();

        // Gson builds each receipt and its nested objects from the array; with no try block, any
        // parse error propagates.
        CustomerReceipt[] allRecipts = g.fromJson(response, CustomerReceipt[].class);
        return FXCollections.observableArrayList(allRecipts);
    }

    public JsonResponses deleteReceipt(String receiptNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);

        String response = Config.loadDataFromPhp("masterdelete?type=customerreceipt", params,user);
        Gson g = new Gson();

        return g.fromJson(response, JsonResponses.class);
    }

    public JsonResponses postReceipt(String receiptNo,User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);

        // Posting uses the masterpost endpoint with the same receiptNo key as delete, and the raw
        // reply is printed to standard output before parsing.
        String response = Config.loadDataFromPhp("masterpost?type=customerreceipt", params,user);

        System.out.println(response);
        Gson g = new Gson();

        return g.fromJson(response, JsonResponses.class);
    }

    /**
     * Reversal goes to reverse_customer_receipt. bouncedCheque is sent unchanged as an integer, so
     * the caller decides the value the server sees.
     */
    public JsonResponses voidReceipt(String receiptNo,User user, int bouncedCheque) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo);
        params.put("bouncedCheque",bouncedCheque);

        String response = Config.loadDataFromPhp("masterpost?type=reverse_customer_receipt", params,user);

        System.out.println(response);
        Gson g = new Gson();

        return g.fromJson(response, JsonResponses.class);
    }
}
