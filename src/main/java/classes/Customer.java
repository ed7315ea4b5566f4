/*
 * Holds one customer record as Gson maps it from the server's JSON, and fetches, deletes and
 * reports on customers through Config.loadDataFromPhp. Each server call sends an endpoint string,
 * an ordered parameter map and the signed-in User, and Gson maps the JSON reply onto these fields
 * by name, so renaming a field changes which JSON key it reads and writes. The two report methods
 * defer their work with Platform.runLater, fetch the customer list inside that task, turn it back
 * into JSON and pass it to Config with the allcustomers.jasper template. getLatestBalance reads
 * the number stored on this instance, so customerNumber must be set before calling it.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Customer {

    private String customerNumber;

    private String customerName;

    private String customerId;

    private String customerPhone;

    private String customerEmail;

    /**
     * Raw balance as a double; Gson fills it from the JSON key balance, and getBalanceString gives
     * the display form.
     */
    private double balance;

    private String kraPin;

    /**
     * Dates in this class are kept as the strings received, so nothing here parses or checks their
     * format.
     */
    private String dateOfBirth;

    private PostingGroup customerPostingGroup;

    private String contactPersonName;

    private String contactPersonPhone;

    private String contactPersonJobPosition;

    private String contactPersonEmail;

    private String gender;

    private String image;

    private Region region;

    /**
     * Typed as Vendor, so the JSON under salesRep is mapped onto Vendor's fields.
     */
    private Vendor salesRep;

    private Property property;

    private Floor floor;

    private Units unit;

    private String kinName;

    private String kinIdNo;

    private String kinPhoneNo;

    private String kinRelationship;

    private String entryDate;

    private PricingGroup pricingGroup;

    private double creditLimit;

    private double creditPeriod;

    private String remarks;

    private String dmsNo;

    public Customer() {

    }

    public String getKraPin() {
        return kraPin;
    }

    public void setKraPin(String kraPin) {
        this.kraPin = kraPin;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public PostingGroup getCustomerPostingGroup() {
        return customerPostingGroup;
    }

    public void setCustomerPostingGroup(PostingGroup customerPostingGroup) {
        this.customerPostingGroup = customerPostingGroup;
    }

    /**
     * Sets only the number and leaves every other field null or zero, which is enough for
     * getLatestBalance.
     */
    public Customer(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * Display text from Config.formatNumber; getBalance still returns the raw double.
     */
    public String getBalanceString() {
        return Config.formatNumber(balance);
    }

    public void setBalanceString(String t) {
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public String getContactPersonJobPosition() {
        return contactPersonJobPosition;
    }

    public void setContactPersonJobPosition(String contactPersonJobPosition) {
        this.contactPersonJobPosition = contactPersonJobPosition;
    }

    public String getContactPersonEmail() {
        return contactPersonEmail;
    }

    public void setContactPersonEmail(String contactPersonEmail) {
        this.contactPersonEmail = contactPersonEmail;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Vendor getSalesRep() {
        return salesRep;
    }

    public void setSalesRep(Vendor salesRep) {
        this.salesRep = salesRep;
    }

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

    public Units getUnit() {
        return unit;
    }

    public void setUnit(Units unit) {
        this.unit = unit;
    }

    public String getKinName() {
        return kinName;
    }

    public void setKinName(String kinName) {
        this.kinName = kinName;
    }

    public String getKinIdNo() {
        return kinIdNo;
    }

    public void setKinIdNo(String kinIdNo) {
        this.kinIdNo = kinIdNo;
    }

    public String getKinPhoneNo() {
        return kinPhoneNo;
    }

    public void setKinPhoneNo(String kinPhoneNo) {
        this.kinPhoneNo = kinPhoneNo;
    }

    public String getKinRelationship() {
        return kinRelationship;
    }

    public void setKinRelationship(String kinRelationship) {
        this.kinRelationship = kinRelationship;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public double getCreditPeriod() {
        return creditPeriod;
    }

    public void setCreditPeriod(double creditPeriod) {
        this.creditPeriod = creditPeriod;
    }

    public PricingGroup getPricingGroup() {
        return pricingGroup;
    }

    public void setPricingGroup(PricingGroup pricingGroup) {
        this.pricingGroup = pricingGroup;
    }

    public String getDmsNo() {
        return dmsNo;
    }

    public void setDmsNo(String dmsNo) {
        this.dmsNo = dmsNo;
    }

    /**
     * Sends an empty parameter map, so no filter values go with the request. Any exception from
     * the call or the parsing is printed, and the empty list created above is returned.
     */
    public ObservableList<Customer> getAllCustomers(User user) {
        ObservableList<Customer> allCustomers = FXCollections.observableArrayList();

        try {
            Map<String, Object> params = new LinkedHashMap<>();

            String response = Config.loadDataFromPhp("masterfetch?type=customer", params, user);
            Gson g = new Gson();
            // Gson builds a new Customer per array element by field name, and nested objects such
            // as region and pricingGroup are built the same way.
            Customer[] response2 = g.fromJson(response, Customer[].class);

            allCustomers = FXCollections.observableArrayList(response2);
        } catch (Exception y) {
            y.printStackTrace();
        }
        return allCustomers;
    }

    /**
     * Same fetch as the overload above, but the caller supplies the filters, as
     * getCustomersWithBalanceReport does with balance set to 1. Failures are swallowed without
     * logging, so the caller cannot tell an error from an empty customer list.
     */
    public ObservableList<Customer> getAllCustomers(Map<String,Object> params, User user) {
        ObservableList<Customer> allCustomers = FXCollections.observableArrayList();

        try {
            String response = Config.loadDataFromPhp("masterfetch?type=customer", params, user);
            Gson g = new Gson();
            Customer[] response2 = g.fromJson(response, Customer[].class);

            allCustomers = FXCollections.observableArrayList(response2);
        } catch (Exception e) {}
        return allCustomers;
    }

    @Override
    public String toString() {
        // Returns the name alone, so an unset name gives null and two customers with the same name
        // read alike wherever toString is used.
        return getCustomerName();
    }

    /**
     * Deletes by the number passed in, not by this instance's field. An exception inside the try
     * becomes a status-false JsonResponses with a generic message instead of propagating.
     */
    public JsonResponses deleteCustomer(String customerNumber, User user){
        try{
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("customerNumber",customerNumber);

            String response = Config.loadDataFromPhp("masterdelete?type=customer",params,user);
            Gson g = new Gson();
            return g.fromJson(response,JsonResponses.class);
        }catch(Exception e){
            JsonResponses jr = new JsonResponses();
            jr.setStatus(false);
            jr.setMessage("We encountered an error while processing your request. Please try again later");
            return jr;
        }
    }

    public void getAllCustomersReport(User user) {
        // The task runs later on the JavaFX application thread, so the fetch and the report
        // building happen there. This method returns at once and reports nothing back.
        Platform.runLater(() -> {
            try {
                Gson g = new Gson();
                // getAllCustomers catches its own errors, so a failed fetch gives an empty list
                // and the report is built from "[]".
                String response3 = g.toJson(getAllCustomers(user));

                Map<String, Object> reportParams = new HashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("reportTitle", "All Customers");

                // Any exception from building or showing the report is dropped by the empty catch
                // below.
                new Config().getReportWithJson("All Customers List", response3, "allcustomers.jasper", reportParams);
            } catch (Exception e) {

            }
        });
    }

    public void getCustomersWithBalanceReport(User user){
        Platform.runLater(() -> {
            try {
                Gson g = new Gson();
                Map<String,Object> params = new LinkedHashMap<>();
                // Filter value sent to the same customer endpoint. The report reuses
                // allcustomers.jasper and differs only by this filter and its title.
                params.put("balance",1);
                String response3 = g.toJson(getAllCustomers(params,user));

                Map<String, Object> reportParams = new HashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("reportTitle", "Customers With Balances");

                new Config().getReportWithJson("Customers With Balances", response3, "allcustomers.jasper", reportParams);
            } catch (Exception e) {

            }
        });
    }

    /**
     * Fetches the current balance of this customer by its own customerNumber, so that number must
     * be set first. The server is expected to return a JSON array whose first element is the
     * balance. A failed lookup returns null, so it is not shown as a zero balance.
     */
    public Double getLatestBalance(User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            // The key is customerNo here, while deleteCustomer sends customerNumber.
            params.put("customerNo", getCustomerNumber());
            String response = Config.loadDataFromPhp("masterfetch?type=customer_balance", params, user);
            Gson g = new Gson();
            // Parses the reply as an array of numbers; for a reply of [1500.5] the method returns
            // 1500.5.
            Double[] balances = g.fromJson(response, Double[].class);
            // An empty array or a bad response ends in the catch; a null first element is returned
            // as it is.
            return balances[0];
        } catch (Exception ignored) {

        }
        return null;
    }

}
