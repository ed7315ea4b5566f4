/*
 * Models one line of a sales document and fetches all lines of a given header. getAllLines sends
 * the header number and document type to the salesline fetch, parses the JSON array with Gson, and
 * attaches the requesting User to each line so the line carries it afterwards. Getters ending in
 * String format numeric values through Config.formatNumber for display.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SalesLines {

    /**
     * Gson fills these from JSON keys of the same names; docNo and documentType match the header
     * values that getAllLines sends.
     */
    private String docNo, documentType, itemType, itemNo, description, unitOfMeasure, details;
    /**
     * Amounts and quantities arrive as the server sends them; nothing here derives totals from
     * unitPrice and quantity, so the three totals must arrive already computed.
     */
    private double unitPrice, quantity, totalExclVAT, totalVAT, totalAmount, discount, kilometres;

    /**
     * getAllLines sets this to the user who made the fetch.
     */
    private User user;
    private FixedAssets vehicle;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Numeric line identifier read from the JSON; it is 0 when absent.
     */
    private int lineId;

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public String getDocNo() {
        return docNo;
    }

    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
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

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public FixedAssets getVehicle() {
        return vehicle;
    }

    public void setVehicle(FixedAssets vehicle) {
        this.vehicle = vehicle;
    }

    public double getKilometres() {
        return kilometres;
    }

    public void setKilometres(double kilometres) {
        this.kilometres = kilometres;
    }

    /**
     * Parses the response into one list, then copies each line into a second list after setting
     * its user, so every returned line holds the user passed in. Order follows the JSON array, and
     * the raw response is printed first.
     */
    public ObservableList<SalesLines> getAllLines(String headerNo, String documentType, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", headerNo);
        params.put("docType", documentType);
        String response = Config.loadDataFromPhp("masterfetch?type=salesline", params, user);
        System.out.println(response);
        Gson g = new Gson();
        ObservableList<SalesLines> allLines = FXCollections.observableArrayList(g.fromJson(response, SalesLines[].class));
        ObservableList<SalesLines> toReturn = FXCollections.observableArrayList();
        for (SalesLines line : allLines) {
            line.setUser(user);
            toReturn.add(line);
        }
        return toReturn;
    }

    /**
     * Formatted on each call from unitPrice; the other String getters below do the same for their
     * own fields.
     */
    public String getUnitPriceString() {
        return
                Config.formatNumber(unitPrice);
    }

    public String getTotalAmountString() {
        return
                Config.formatNumber(totalAmount);
    }

    public String getQuantityString() {
        return
                Config.formatNumber(quantity);
    }

    public String getDiscountString() {
        return
                Config.formatNumber(discount);
    }

    /**
     * Unlike the String getters, this prints totalAmount unformatted: a line described as Fuel
     * with 1500 gives Description='Fuel', Amount=1500.0.
     */
    @Override
    public String toString() {
        return "Description='" + description + '\''
                + ", Amount=" + totalAmount
                ;
    }
}
