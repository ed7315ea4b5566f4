package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A vendor invoice header with its lines. The totals are stored as the server sends them and are
 * never recomputed here from the lines.
 */
public class PurchaseHeader 
{
    private String documentType;
    private String documentNo;
    private Vendor vendor;
    private String createdOn;
    private String invoiceDate;
    private boolean posted;
    private String postedOn;
    /**
     * totalExclVAT, totalVAT and totalAmount are independent fields. Nothing checks that the first
     * two add up to the third.
     */
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;
    private ShopLocation location;
    private ObservableList<PurchaseLines> lines;
    private Project project;
    private String lpoNo;
    private String externalDocNo;
    private String entryNo;
    private String comment;
    private String status;

    /**
     * @return the documentType
     */
    public String getDocumentType() {
        return documentType;
    }

    /**
     * @param documentType the documentType to set
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * @return the documentNo
     */
    public String getDocumentNo() {
        return documentNo;
    }

    /**
     * @param documentNo the documentNo to set
     */
    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    /**
     * @return the vendor
     */
    public Vendor getVendor() {
        return vendor;
    }

    /**
     * @param vendor the vendor to set
     */
    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    /**
     * @return the createdOn
     */
    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * @param createdOn the createdOn to set
     */
    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * @return the posted
     */
    public boolean isPosted() {
        return posted;
    }

    /**
     * @param posted the posted to set
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    /**
     * @return the postedOn
     */
    public String getPostedOn() {
        return postedOn;
    }

    /**
     * @param postedOn the postedOn to set
     */
    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    /**
     * @return the totalExclVAT
     */
    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    /**
     * @param totalExclVAT the totalExclVAT to set
     */
    public void setTotalExclVAT(double totalExclVAT) {
        this.totalExclVAT = totalExclVAT;
    }

    /**
     * @return the totalVAT
     */
    public double getTotalVAT() {
        return totalVAT;
    }

    /**
     * @param totalVAT the totalVAT to set
     */
    public void setTotalVAT(double totalVAT) {
        this.totalVAT = totalVAT;
    }

    /**
     * @return the totalAmount
     */
    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * @param totalAmount the totalAmount to set
     */
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }
    
    /**
     * @return the totalExclVAT Formatted String
     */
    public String getTotalExclVATString() {
        return Config.formatNumber(totalExclVAT);
    }

    /**
     * @return the totalVAT Formatted String
     */
    public String getTotalVATString() {
        return Config.formatNumber(totalVAT);
    }

    /**
     * @return the lines
     */
    public ObservableList<PurchaseLines> getLines() {
        return lines;
    }

    /**
     * @param lines the lines to set
     */
    public void setLines(ObservableList<PurchaseLines> lines) {
        this.lines = lines;
    }
    
    /**
     * @return the total Amount String
     */
    public String getTotalAmountString() {
        return Config.formatNumber(totalAmount);
    }

    /**
     * @return the invoiceDate
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * @param invoiceDate the invoiceDate to set
     */
    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * @return the location
     */
    public ShopLocation getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    /**
     * @return the project
     */
    public Project getProject() {
        return project;
    }

    /**
     * @param project the project to set
     */
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * @return the entryNo
     */
    public String getEntryNo() {
        return entryNo;
    }

    /**
     * @param entryNo the entryNo to set
     */
    public void setEntryNo(String entryNo) {
        this.entryNo = entryNo;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the lpoNo
     */
    public String getLpoNo() {
        return lpoNo;
    }

    /**
     * @param lpoNo the lpoNo to set
     */
    public void setLpoNo(String lpoNo) {
        this.lpoNo = lpoNo;
    }

    /**
     * @return the externalDocNo
     */
    public String getExternalDocNo() {
        return externalDocNo;
    }

    /**
     * @param externalDocNo the externalDocNo to set
     */
    public void setExternalDocNo(String externalDocNo) {
        this.externalDocNo = externalDocNo;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * @param posted Whether to get posted or unposted invoices
     * @return All Invoices
     */
    public ObservableList<PurchaseHeader> getAllInvoices(boolean posted,User user)
    {
        // Fetches all vendor invoices, posted or unposted according to the flag. getVendorInvoices
        // calls the same endpoint and adds the vendor number.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("posted",posted);
        String response = Config.loadDataFromPhp("masterfetch?type=vendorinvoices",params,user);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response,PurchaseHeader[].class));
    }
    /**
     * @param vendor the vendor whose invoices to get
     * @param posted Whether to get posted or unposted invoices
     * @return All Vendor Invoices
     */
    public ObservableList<PurchaseHeader> getVendorInvoices(Vendor vendor,boolean posted,User user)
    {
        Map<String, Object> params = new LinkedHashMap<>();
        // vendor must not be null. getVendorNumber() runs before any request is made.
        params.put("vendor",vendor.getVendorNumber());
        params.put("posted",posted);
        String response = Config.loadDataFromPhp("masterfetch?type=vendorinvoices",params,user);
        Gson g = new Gson();
        return FXCollections.observableArrayList(g.fromJson(response,PurchaseHeader[].class));
    }
    public JsonResponses deleteInvoice(String invoiceNo,User user)
    {
        // Deletes by document number and returns the parsed reply for the caller to check
        // isStatus(). Nothing here catches exceptions. If Gson reads the reply as null, null is
        // returned.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo",invoiceNo);
        String response = Config.loadDataFromPhp("masterdelete?type=vendorinvoice",params,user);
        
        Gson g = new Gson();
        return g.fromJson(response,JsonResponses.class);
    }
    public JsonResponses postInvoice(String invoiceNo,User user)
    {
        // Posts by document number and returns the parsed reply, as deleteInvoice does. The raw
        // reply is printed to standard output first.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo",invoiceNo);
        String response = Config.loadDataFromPhp("masterpost?type=vendorinvoice",params,user);
        
        System.out.println(response);
        Gson g = new Gson();
        return g.fromJson(response,JsonResponses.class);
    }
    public void showInvoice(PurchaseHeader invoice,User user)
    {
        try
        {
            // Values for the report header. The query that fetches the invoice lines goes in a
            // separate map below, and both use the same document number.
            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put("saccoName", Config.saccoName);
            reportParams.put("companyAddress", Config.companyAddress);
            reportParams.put("invoiceNo", invoice.getDocumentNo());
            reportParams.put("invoiceDate", invoice.getInvoiceDate());
            // A null vendor throws here. The catch below swallows it, so no report appears and no
            // error is shown.
            Vendor vendor = invoice.getVendor();
            reportParams.put("vendorPhone", vendor.getVendorPhone());
            reportParams.put("vendorEmail", vendor.getVendorEmail());
            reportParams.put("vendorName", vendor.getFullName());
            

            // The line query sends only invoiceNo. The report must receive the header values above
            // separately.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invoiceNo",invoice.getDocumentNo());

            new Config().getReport("Vendor Invoice","masterfetch?type=vendorinvoicelines",params,"vendorinvoice.jasper",reportParams,user);
        }
        catch(Exception e){}
    }    
    public void printInvoice(PurchaseHeader invoice,User user)
    {
        try
        {
            // Same parameters as showInvoice but sent to printReport. Keep the two methods in step
            // when adding report fields.
            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put("saccoName", Config.saccoName);
            reportParams.put("companyAddress", Config.companyAddress);
            reportParams.put("invoiceNo", invoice.getDocumentNo());
            reportParams.put("invoiceDate", invoice.getInvoiceDate());
            Vendor vendor = invoice.getVendor();
            reportParams.put("vendorPhone", vendor.getVendorPhone());
            reportParams.put("vendorEmail", vendor.getVendorEmail());
            reportParams.put("vendorName", vendor.getFullName());
            

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invoiceNo",invoice.getDocumentNo());

            new Config().printReport("Vendor Invoice","masterfetch?type=vendorinvoicelines",params,"vendorinvoice.jasper",reportParams,user);
        }
        catch(Exception e){}
    }
    
}
