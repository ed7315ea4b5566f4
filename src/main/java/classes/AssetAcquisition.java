package classes;

/**
 * The purchase of a fixed asset from a vendor.
 */
public class AssetAcquisition {
    private String acquisitionNo;
    private FixedAssets asset;
    private Vendor vendor;
    private String purchaseDate;
    private double buyingPrice;
    private String narration;
    private boolean posted;

    public String getAcquisitionNo() {
        return acquisitionNo;
    }

    public void setAcquisitionNo(String acquisitionNo) {
        this.acquisitionNo = acquisitionNo;
    }

    public FixedAssets getAsset() {
        return asset;
    }

    public void setAsset(FixedAssets asset) {
        this.asset = asset;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public double getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(double buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
