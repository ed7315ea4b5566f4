/*
 * Holds one line of a stock transfer and fetches the lines of a transfer by its code. Only
 * quantity can change after parsing; id and item keep the server's values.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An item and quantity of a stock transfer.
 */
public class StockTransferLine {

    private int id;
    private ShopItem item;
    private double quantity;

    public int getId() {
        return id;
    }

    /**
     * The line id, which the quantity update sends to name the line.
     */
    public int getRemove() {
        return id;
    }

    public ShopItem getItem() {
        return item;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Updates only this in-memory line; no request is sent from here.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Sends the code under the key transferCode to the stocktransferlines fetch. Any exception is
     * printed and the empty list is returned.
     */
    public ObservableList<StockTransferLine> getAllLines(String transferCode, User user) {
        ObservableList<StockTransferLine> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("transferCode", transferCode);
            String response = Config.loadDataFromPhp("masterfetch?type=stocktransferlines", params, user);
            allLines = FXCollections.observableArrayList(new Gson().fromJson(response, StockTransferLine[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allLines;
    }
}
