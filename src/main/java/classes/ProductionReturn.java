package classes;

import javafx.collections.ObservableList;

/**
 * Holds one production record. Only accessors are defined, so no value here is derived. unitCost,
 * totalProductionCost and valueOfSpoiltItems are stored as given, and nothing keeps them
 * consistent with quantity, inputs or spoiltItems.
 */
public class ProductionReturn
{
    private String voucherNo;
    /**
     * productionDate and expiryDate are plain strings, and no date format is checked here.
     */
    private String productionDate;
    private ShopItem product;
    private double quantity;
    private String batchNo;
    private String expiryDate;
    private double totalProductionCost;
    private double unitCost;
    private double valueOfSpoiltItems;
    /**
     * The setters store the list passed in, not a copy. A change made through either reference
     * shows in both.
     */
    private ObservableList<BillOfMaterial> inputs;
    private ObservableList<BillOfMaterial> spoiltItems;
    /**
     * Starts false until set, so a new instance reads as not posted.
     */
    private boolean posted;

    /**
     * @return the voucherNo
     */
    public String getVoucherNo() {
        return voucherNo;
    }

    /**
     * @param voucherNo the voucherNo to set
     */
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * @return the productionDate
     */
    public String getProductionDate() {
        return productionDate;
    }

    /**
     * @param productionDate the productionDate to set
     */
    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    /**
     * @return the product
     */
    public ShopItem getProduct() {
        return product;
    }

    /**
     * @param product the product to set
     */
    public void setProduct(ShopItem product) {
        this.product = product;
    }

    /**
     * @return the quantity
     */
    public double getQuantity() {
        return quantity;
    }

    /**
     * @param quantity the quantity to set
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * @return the batchNo
     */
    public String getBatchNo() {
        return batchNo;
    }

    /**
     * @param batchNo the batchNo to set
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * @return the expiryDate
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param expiryDate the expiryDate to set
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return the totalProductionCost
     */
    public double getTotalProductionCost() {
        return totalProductionCost;
    }

    /**
     * @param totalProductionCost the totalProductionCost to set
     */
    public void setTotalProductionCost(double totalProductionCost) {
        this.totalProductionCost = totalProductionCost;
    }

    /**
     * @return the unitCost
     */
    public double getUnitCost() {
        return unitCost;
    }

    /**
     * @param unitCost the unitCost to set
     */
    public void setUnitCost(double unitCost) {
        this.unitCost = unitCost;
    }

    /**
     * @return the valueOfSpoiltItems
     */
    public double getValueOfSpoiltItems() {
        return valueOfSpoiltItems;
    }

    /**
     * @param valueOfSpoiltItems the valueOfSpoiltItems to set
     */
    public void setValueOfSpoiltItems(double valueOfSpoiltItems) {
        this.valueOfSpoiltItems = valueOfSpoiltItems;
    }

    /**
     * @return the inputs
     */
    public ObservableList<BillOfMaterial> getInputs() {
        return inputs;
    }

    /**
     * @param inputs the inputs to set
     */
    public void setInputs(ObservableList<BillOfMaterial> inputs) {
        this.inputs = inputs;
    }

    /**
     * @return the spoiltItems
     */
    public ObservableList<BillOfMaterial> getSpoiltItems() {
        return spoiltItems;
    }

    /**
     * @param spoiltItems the spoiltItems to set
     */
    public void setSpoiltItems(ObservableList<BillOfMaterial> spoiltItems) {
        this.spoiltItems = spoiltItems;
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
    
}
