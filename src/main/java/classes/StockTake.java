/*
 * Models a stock-take header (document number, dates, creator, warehouse, closed flag and total
 * discrepancy) whose fields Gson fills from server JSON. The nested StockTakeLines type holds
 * per-item figures: physical count, available stock, variance, unit price and total value.
 * getLines fetches those lines from the server for a given document number. The total discrepancy
 * is exposed both as a raw double and as formatted text.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class StockTake {

    private String docNo;
    private String date;
    private String createdOn;
    private String createdBy;
    private ShopLocation warehouse;
    private boolean closed;
    /**
     * Kept as a double for calculations; getTotalDiscrepancyString is the display form of the same
     * value.
     */
    private double totalDiscrepancy;

    public StockTake() {
    }

    public String getDocNo() {
        return docNo;
    }

    public void setDocNo(String docNo) {
        this.docNo = docNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public ShopLocation getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(ShopLocation warehouse) {
        this.warehouse = warehouse;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public double getTotalDiscrepancy() {
        return totalDiscrepancy;
    }

    /**
     * Display form through Config.formatNumber, while getTotalDiscrepancy keeps the unformatted
     * value for arithmetic.
     */
    public String getTotalDiscrepancyString() {
        return Config.formatNumber(totalDiscrepancy);
    }

    public void setTotalDiscrepancy(double totalDiscrepancy) {
        this.totalDiscrepancy = totalDiscrepancy;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing StockTake instance,
     * written as outer.new StockTakeLines().
     */
    public class StockTakeLines {

        private int lineId;
        private String headerNo;
        private String itemCode;
        private ShopItem item;
        private double physicalCount;
        private double availableStock;
        /**
         * Stored as received: nothing here derives it from physicalCount and availableStock, so
         * code that sets one of them must keep all three consistent itself.
         */
        private double variance;
        private double unitPrice;
        /**
         * Also set independently; it is not computed here from unitPrice and variance.
         */
        private double totalValue;

        public int getLineId() {
            return lineId;
        }

        public void setLineId(int lineId) {
            this.lineId = lineId;
        }

        public String getHeaderNo() {
            return headerNo;
        }

        public void setHeaderNo(String headerNo) {
            this.headerNo = headerNo;
        }

        public ShopItem getItem() {
            return item;
        }

        public void setItem(ShopItem item) {
            this.item = item;
        }

        public double getPhysicalCount() {
            return physicalCount;
        }

        public void setPhysicalCount(double physicalCount) {
            this.physicalCount = physicalCount;
        }

        public double getAvailableStock() {
            return availableStock;
        }

        public void setAvailableStock(double availableStock) {
            this.availableStock = availableStock;
        }

        public double getVariance() {
            return variance;
        }

        public void setVariance(double variance) {
            this.variance = variance;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice = unitPrice;
        }

        public double getTotalValue() {
            return totalValue;
        }

        public void setTotalValue(double totalValue) {
            this.totalValue = totalValue;
        }

        public String getItemCode() {
            return itemCode;
        }

        public void setItemCode(String itemCode) {
            this.itemCode = itemCode;
        }
    }

    /**
     * Sends the docNo argument rather than this object's docNo field, so any StockTake instance
     * can load the lines of any document.
     */
    public ObservableList<StockTakeLines> getLines(String docNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", docNo);
        String response = Config.loadDataFromPhp("masterfetch?type=stock_take_lines", params, user);
        // observableArrayList copies the parsed array into a resizable list, so rows can be added
        // or removed afterwards. A malformed reply makes Gson throw straight to the caller.
        return FXCollections.observableArrayList(new Gson().fromJson(response, StockTakeLines[].class));
    }

}
