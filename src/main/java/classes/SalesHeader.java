/*
 * Holds one sales document header as read from the server, and carries the calls that fetch,
 * delete, post, send for approval or reject such documents. Each call builds an ordered map of
 * request parameters and passes it, with a path, a query type and the acting User, to
 * Config.loadDataFromPhp. Gson then turns the returned JSON into SalesHeader objects or a
 * JsonResponses. These calls read no fields of the instance they run on, so any instance, even an
 * empty one, can make them. Amount getters ending in String format the numeric totals through
 * Config.formatNumber on each call.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SalesHeader {

    /**
     * Gson sets these by exact field name, so pairs such as doc_no and docNo, or docType and
     * document_type, are separate values. A JSON key fills one of them only when it matches that
     * spelling, and toString reads doc_no.
     */
    private String doc_no, sales_date, userFullName, totalExclVATString, totalVATString,
            totalAmountString, purpose, fromDate, toDate, activity, target, externalRef, docType, approvedBy,
            docNo, vsmName, createdOn, postedOn,
            document_type, payments, discounts, variance, status, serialNo, internalData, qrCode,
            receiptSignature, cuInvoiceNo, comment, reference, invoice, customerName, customerPin, paymentStatus;
    /**
     * These flags stay false unless the JSON or a setter supplies true.
     */
    private boolean posted, confirmedBySuperUser, confirmedByAccounts;
    /**
     * Numeric amounts behind the formatted getters; they default to 0.0 when the JSON omits them.
     */
    private double totalExclVAT, totalVAT, totalAmount, balance;
    /**
     * Nested objects that Gson builds from JSON sub-objects under the same key; each is left null
     * when the key is absent.
     */
    private Project project;
    private Customer customer;
    private Bank bank;
    private ShopLocation location;
    private User salesRep;
    /**
     * Line items; the fetch calls here leave them null unless the JSON carries a lines array, so
     * callers set or load them separately.
     */
    private ObservableList<SalesLines> lines;

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    public void setTotalExclVAT(double totalExclVAT) {
        this.totalExclVAT = totalExclVAT;
    }

    public double getTotalVAT() {
        return totalVAT;
    }

    public void setTotalVAT(double totalVAT) {
        this.totalVAT = totalVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Derived from totalExclVAT at call time, not read from the totalExclVATString field.
     */
    public String getTotalExclVATString() {
        return
                Config.formatNumber(totalExclVAT);
    }

    public String getTotalVATString() {
        return Config.formatNumber(totalVAT);
    }

    public ObservableList<SalesLines> getLines() {
        return lines;
    }

    public void setLines(ObservableList<SalesLines> lines) {
        this.lines = lines;
    }

    /**
     * Derived from totalAmount on each call, like the other String totals.
     */
    public String getTotalAmountString() {
        return Config.formatNumber(totalAmount);
    }


    public String getDoc_no() {
        return doc_no;
    }

    public void setDoc_no(String doc_no) {
        this.doc_no = doc_no;
    }

    public String getSales_date() {
        return sales_date;
    }

    public void setSales_date(String sales_date) {
        this.sales_date = sales_date;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getDocNo() {
        return docNo;
    }

    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    public String getVsmName() {
        return vsmName;
    }

    public void setVsmName(String vsmName) {
        this.vsmName = vsmName;
    }

    /**
     * Stores only the string field; the matching getter formats totalExclVAT instead, so change
     * the number to change the displayed total.
     */
    public void setTotalExclVATString(String totalExclVATString) {
        this.totalExclVATString = totalExclVATString;
    }

    public void setTotalVATString(String totalVATString) {
        this.totalVATString = totalVATString;
    }

    public void setTotalAmountString(String totalAmountString) {
        this.totalAmountString = totalAmountString;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Formatted from balance; there is no balance string field.
     */
    public String getBalanceString() {
        return
                Config.formatNumber(balance);
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isConfirmedBySuperUser() {
        return confirmedBySuperUser;
    }

    public void setConfirmedBySuperUser(boolean confirmedBySuperUser) {
        this.confirmedBySuperUser = confirmedBySuperUser;
    }

    public boolean isConfirmedByAccounts() {
        return confirmedByAccounts;
    }

    public void setConfirmedByAccounts(boolean confirmedByAccounts) {
        this.confirmedByAccounts = confirmedByAccounts;
    }

    public String getPayments() {
        return payments;
    }

    public void setPayments(String payments) {
        this.payments = payments;
    }

    public String getDiscounts() {
        return discounts;
    }

    public void setDiscounts(String discounts) {
        this.discounts = discounts;
    }

    public String getVariance() {
        return variance;
    }

    public void setVariance(String variance) {
        this.variance = variance;
    }

    public ShopLocation getLocation() {
        return location;
    }

    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    public User getSalesRep() {
        return salesRep;
    }

    public void setSalesRep(User salesRep) {
        this.salesRep = salesRep;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInternalData() {
        return internalData;
    }

    public void setInternalData(String internalData) {
        this.internalData = internalData;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getReceiptSignature() {
        return receiptSignature;
    }

    public void setReceiptSignature(String receiptSignature) {
        this.receiptSignature = receiptSignature;
    }

    public String getCuInvoiceNo() {
        return cuInvoiceNo;
    }

    public void setCuInvoiceNo(String cuInvoiceNo) {
        this.cuInvoiceNo = cuInvoiceNo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPin() {
        return customerPin;
    }

    public void setCustomerPin(String customerPin) {
        this.customerPin = customerPin;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * Fetches headers filtered by posted state and returns them in server order. The flag is sent
     * as 1 or 0 rather than a boolean. The raw response is printed to standard output before
     * parsing, and malformed JSON makes Gson throw a JsonSyntaxException.
     */
    public ObservableList<SalesHeader> getAllInvoices(boolean posted, User user) {
        // LinkedHashMap keeps insertion order, so parameters reach loadDataFromPhp with posted
        // first and any further keys after it.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted ? 1 : 0);
        String response = Config.loadDataFromPhp("masterfetch?type=salesheader", params, user);
        System.out.println(response);
        Gson g = new Gson();
        // observableArrayList copies the parsed array into a new list that can be modified.
        return FXCollections.observableArrayList(g.fromJson(response, SalesHeader[].class));
    }

    /**
     * Uses the same endpoint and query type as getAllInvoices, narrowed to one customer by adding
     * customerNo after posted; a null customerNo is still put into the map.
     */
    public ObservableList<SalesHeader> getCustomerPendingInvoices(boolean posted, User user, String customerNo) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted ? 1 : 0);
        params.put("customerNo", customerNo);
        String response = Config.loadDataFromPhp("masterfetch?type=salesheader", params, user);
        System.out.println(response);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response, SalesHeader[].class));
    }

    /**
     * Adds a third filter under the key document_type, while the posting and approval calls below
     * send a document type under the key docType.
     */
    public ObservableList<SalesHeader> getCustomerPendingInvoices(boolean posted, User user, String customerNo,
                                                                  String documentType) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted", posted ? 1 : 0);
        params.put("customerNo", customerNo);
        params.put("document_type", documentType);
        String response = Config.loadDataFromPhp("masterfetch?type=salesheader", params, user);
        System.out.println(response);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response, SalesHeader[].class));
    }

    /**
     * Sends the invoice number as invoiceNo to the delete endpoint and returns the server's reply
     * as JsonResponses; unlike the other calls here, it does not print the reply.
     */
    public JsonResponses deleteInvoice(String invoiceNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", invoiceNo);
        String response = Config.loadDataFromPhp("masterdelete?type=salesheader", params, user);
        Gson g = new Gson();
        return g.fromJson(response, JsonResponses.class);
    }

    /**
     * Posts one document identified by number and type; the reply is printed with a "Posting Sales
     * Header:" prefix and parsed into JsonResponses for the caller to check.
     */
    public JsonResponses postDocument(String docNo, String documentType, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", docNo);
        params.put("docType", documentType);
        String response = Config.loadDataFromPhp("masterpost?type=salesheader", params, user);
        System.out.println("Posting Sales Header: " + response);
        Gson g = new Gson();
        return g.fromJson(response, JsonResponses.class);
    }

    /**
     * Uses the masterupdate endpoint with type send_approval and the same docNo and docType pair
     * as postDocument.
     */
    public JsonResponses sendDocumentForApproval(String docNo, String documentType, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", docNo);
        params.put("docType", documentType);
        String response = Config.loadDataFromPhp("masterupdate?type=send_approval", params, user);
        System.out.println(response);
        Gson g = new Gson();
        return g.fromJson(response, JsonResponses.class);
    }

    /**
     * Same as sendDocumentForApproval except for the query type reject_document.
     */
    public JsonResponses rejectDocument(String docNo, String documentType, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", docNo);
        params.put("docType", documentType);
        String response = Config.loadDataFromPhp("masterupdate?type=reject_document", params, user);
        System.out.println(response);
        Gson g = new Gson();
        return g.fromJson(response, JsonResponses.class);
    }

    /**
     * Builds a one-line summary from doc_no (not docNo), passing both amounts through
     * Config.formatNumber. For doc_no INV1 it yields Doc No : 'INV1', then Invoice Amount: with
     * the formatted total, then Balance : with the formatted balance.
     */
    @Override
    public String toString() {
        return "Doc No : '" + doc_no + '\''
                + ", Invoice Amount: " + Config.formatNumber(totalAmount)
                + ", Balance : " + Config.formatNumber(balance)
                ;
    }
}
