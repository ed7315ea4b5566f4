/*
 * Plain data holder for a stock conversion record: two ShopLocation ends, two ShopItem products, a
 * quantity, a value, a posted flag and audit strings. Only the quantity and value getters do any
 * work, turning their stored doubles into display text through Config.formatNumber.
 */
package classes;

public class StockConversion {
    private String code;
    private String addedOn;
    private String addedBy;
    private String conversionDate;
    private ShopLocation  sourceWarehouse;
    private ShopLocation  destinationWarehouse;
    private ShopItem sourceProduct;
    private ShopItem convertedProduct;
    /**
     * Stored as a raw double, but outside this class it can be read only as formatted text through
     * getQuantity.
     */
    private double quantity;
    private double value;
    private boolean posted;

    public StockConversion() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getConversionDate() {
        return conversionDate;
    }

    public void setConversionDate(String conversionDate) {
        this.conversionDate = conversionDate;
    }

    public ShopLocation getSourceWarehouse() {
        return sourceWarehouse;
    }

    public void setSourceWarehouse(ShopLocation sourceWarehouse) {
        this.sourceWarehouse = sourceWarehouse;
    }

    public ShopLocation getDestinationWarehouse() {
        return destinationWarehouse;
    }

    public void setDestinationWarehouse(ShopLocation destinationWarehouse) {
        this.destinationWarehouse = destinationWarehouse;
    }

    public ShopItem getSourceProduct() {
        return sourceProduct;
    }

    public void setSourceProduct(ShopItem sourceProduct) {
        this.sourceProduct = sourceProduct;
    }

    public ShopItem getConvertedProduct() {
        return convertedProduct;
    }

    public void setConvertedProduct(ShopItem convertedProduct) {
        this.convertedProduct = convertedProduct;
    }

    /**
     * Returns Config.formatNumber text rather than the double, so the getter and setter types
     * differ and this is not a single-typed read-write bean property; code needing arithmetic must
     * keep its own number.
     */
    public String getQuantity() {
        return Config.formatNumber(quantity);
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Same pattern as getQuantity: value is set as a double but exposed only as formatted text.
     */
    public String getValue() {
        return Config.formatNumber(value);
    }

    public void setValue(double value) {
        this.value = value;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(String addedOn) {
        this.addedOn = addedOn;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }
    
}
