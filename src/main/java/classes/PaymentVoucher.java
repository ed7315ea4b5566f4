/*
 * Holds a payment voucher's header as exchanged with the server, with vendor, method, bank and
 * region as nested objects. Its instance methods act on their arguments, not on this object. They
 * list vouchers, or delete, post or void one by number, and each parses the server reply with
 * Gson. They also render or print a given voucher through one report template.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentVoucher {

    private String pvNo;
    private Vendor vendor;
    private String paymentDate;
    private PaymentMethod paymentMethod;
    private double amount;
    private Bank bank;
    private String externalRef;
    /**
     * These are plain booleans, so JSON without these keys leaves both false.
     */
    private boolean posted, reversed;
    private String paymentDescription;
    private String createdOn;
    private Region region;

    public String getPvNo() {
        return pvNo;
    }

    public void setPvNo(String pvNo) {
        this.pvNo = pvNo;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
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
     * Display form of the amount through Config.formatNumber; getAmount keeps the raw value.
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

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Serializes the whole voucher, nested objects included, as the report's JSON data, with the
     * sacco name as its only parameter. Any failure is swallowed, so nothing appears and the
     * caller is not told.
     */
    public void showPaymentVoucher(
            PaymentVoucher pv
    ) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(pv);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);
            new Config().getReportWithJson("Payment Voucher", json, "paymentvoucher.jasper", parameters);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same data, template and parameter as showPaymentVoucher but passes them to
     * printReportWithJson; failures are swallowed here too.
     */
    public void printPaymentVoucher(
            PaymentVoucher pv
    ) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(pv);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);
            new Config().printReportWithJson("Payment Voucher", json, "paymentvoucher.jasper", parameters);
        } catch (Exception ignored) {
        }
    }

    public ObservableList<PaymentVoucher> getAllPaymentVouchers(
            boolean posted,
            User user
    ) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The flag is sent as a number: true sends posted=1 and false sends posted=0.
        params.put("posted", posted ? 1 : 0);
        String response = Config.loadDataFromPhp("masterfetch?type=paymentvouchers", params, user);
        // The raw response is echoed to standard output before parsing.
        System.out.println(response);
        Gson gson = new Gson();
        return FXCollections.observableArrayList(
                gson.fromJson(response, PaymentVoucher[].class)
        );
    }

    public JsonResponses deletePV(
            String pvNo,
            User user
    ) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The number goes under the key "pvNo" here but "PVNo" for posting and voiding; keep each
        // key as it is for its endpoint.
        params.put("pvNo", pvNo);

        String response = Config.loadDataFromPhp("masterdelete?type=paymentVoucher", params, user);
        Gson gson = new Gson();
        // Gson returns null for a null or empty response, so callers then get null rather than a
        // JsonResponses.
        return gson.fromJson(response, JsonResponses.class);
    }

    public JsonResponses postPV(
            String PVNo,
            User user
    ) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("PVNo", PVNo);

        String response = Config.loadDataFromPhp("masterpost?type=paymentvoucher", params, user);
        System.out.println(response);
        Gson gson = new Gson();
        return gson.fromJson(response, JsonResponses.class);
    }

    public JsonResponses voidPV(
            String PVNo,
            User user,
            int bouncedCheque
    ) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("PVNo", PVNo);
        // The int is passed through unchanged; no range is checked here.
        params.put("bouncedCheque", bouncedCheque);

        String response = Config.loadDataFromPhp("masterpost?type=void_payment_voucher", params, user);
        System.out.println(response);
        Gson gson = new Gson();
        return gson.fromJson(response, JsonResponses.class);
    }
}
