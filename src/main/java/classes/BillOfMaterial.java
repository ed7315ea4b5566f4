package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One input of a product's bill of materials, also used for the inputs and spoilt items of a
 * production return.
 */
public class BillOfMaterial {
    private int id;
    private String itemCode;
    private String description;
    private String itemType;
    private String computationMethod;
    private double quantity;
    private double unitPrice;
    private double totalAmount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getComputationMethod() {
        return computationMethod;
    }

    public void setComputationMethod(String computationMethod) {
        this.computationMethod = computationMethod;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The composition of the item with this code. The list is resizable, because rows are removed
     * from it. Any failure gives an empty list.
     */
    public ObservableList<BillOfMaterial> getAllMaterials(String itemCode, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("parent", itemCode);
        return fetch("masterfetch?type=bill_of_materials", params, user);
    }

    /**
     * The "inputs" or "spoilt" materials of a production return.
     */
    public ObservableList<BillOfMaterial> getProductionReturnMaterials(String voucherNo, String kind, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", voucherNo);
        params.put("kind", kind);
        return fetch("masterfetch?type=production_return_materials", params, user);
    }

    private ObservableList<BillOfMaterial> fetch(String url, Map<String, Object> params, User user) {
        ObservableList<BillOfMaterial> allMaterials = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp(url, params, user);
            allMaterials = FXCollections.observableArrayList(new Gson().fromJson(response, BillOfMaterial[].class));
        } catch (Exception e) {
        }
        return allMaterials;
    }
}
