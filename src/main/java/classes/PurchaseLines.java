/*
 * Carries one purchase document line parsed from the vendorinvoicelines fetch. Raw double getters
 * serve arithmetic, and the String getters format values for display. After parsing, only
 * approvedQuantity can change, through setApprovedQuantity. getAllLines reads no field of its
 * instance.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A line of a purchase invoice, LPO or debit note. The *String getters format the numbers for
 * the line tables and follow later changes, such as setApprovedQuantity.
 */
public class PurchaseLines {

    private int lineId;
    private String documentNumber, documentType, itemType, itemNo, itemDescription, salesRep;
    /**
     * The totals come from the server, and nothing here recomputes totalAmount from quantity,
     * unitPrice and discount. Changing approvedQuantity therefore leaves every total as it was.
     */
    private double quantity, approvedQuantity, discount, unitPrice, totalExclVAT, totalVAT, totalAmount, kiloMetres;
    /**
     * A fixed asset parsed as a nested JSON object, kept beside kiloMetres on the same line.
     */
    private FixedAssets vehicle;

    public int getLineId() {
        return lineId;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getItemType() {
        return itemType;
    }

    public String getItemNo() {
        return itemNo;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getSalesRep() {
        return salesRep;
    }

    public FixedAssets getVehicle() {
        return vehicle;
    }

    public double getKiloMetres() {
        return kiloMetres;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getApprovedQuantity() {
        return approvedQuantity;
    }

    /**
     * Changes only this in-memory object and makes no server call, so the new value lasts only as
     * long as the object unless the caller sends it on.
     */
    public void setApprovedQuantity(double approvedQuantity) {
        this.approvedQuantity = approvedQuantity;
    }

    public double getDiscount() {
        return discount;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    public double getTotalVAT() {
        return totalVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getQuantityString() {
        return Config.formatNumber(quantity);
    }

    public String getApprovedQuantityString() {
        return Config.formatNumber(approvedQuantity);
    }

    public String getDiscountString() {
        return Config.formatNumber(discount);
    }

    public String getUnitPriceString() {
        return Config.formatNumber(unitPrice);
    }

    /**
     * totalExclVAT and totalVAT have no formatted counterpart, so a table that needs them must
     * format the raw doubles itself.
     */
    public String getTotalAmountString() {
        return Config.formatNumber(totalAmount);
    }

    /**
     * Sends the number under the key invoiceNo to the vendorinvoicelines fetch, whatever kind of
     * document it names. On any exception the empty list is returned.
     */
    public ObservableList<PurchaseLines> getAllLines(String invoiceNo, User user) {
        ObservableList<PurchaseLines> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invoiceNo", invoiceNo);
            String response = Config.loadDataFromPhp("masterfetch?type=vendorinvoicelines", params, user);
            allLines = FXCollections.observableArrayList(new Gson().fromJson(response, PurchaseLines[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allLines;
    }
}
