/*
 * Lets the user edit one line of a purchase document in a dialog. The caller sets the user and
 * then the item list, which also fills the product combo. Next it sets the line, which looks up
 * the line's item in that list, and then the document type, which can lock product selection. Save
 * parses quantity and price, posts them with the line's keys to "masterupdate?type=purchaseline",
 * then closes on success or shows the server's message and icon.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PurchaseLines;
import classes.ShopItem;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class EditPurchaseLineController implements Initializable {

    /**
     * Sent with the save request and used by setDocumentType to decide whether the product can
     * change.
     */
    private String documentType;
    private User user;
    private PurchaseLines line;
    /**
     * Source for the product combo and for matching the line's item in setLine.
     */
    private ObservableList<ShopItem> items;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label docNo;
    @FXML
    private Label lineId;
    @FXML
    private ComboBox<ShopItem> product;
    @FXML
    private Button searchItem;
    @FXML
    private TextField unitPrice;
    @FXML
    private TextField quantity;
    @FXML
    private Button cancel;
    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PurchaseLines getLine() {
        return line;
    }

    /**
     * setItems must be called first: the stream over items sits outside the try, so a null list
     * throws NullPointerException here.
     */
    public void setLine(PurchaseLines line) {
        this.line = line;
        docNo.setText(line.getDocumentNumber());
        lineId.setText(line.getLineId() + "");
        quantity.setText(line.getQuantity() + "");
        unitPrice.setText(line.getUnitPrice() + "");
        // Matches codes without regard to case, so an item coded "abc12" matches a line item
        // "ABC12".
        ObservableList<ShopItem> selectedItems = FXCollections.observableArrayList(items.stream()
                .filter(item -> item.getCode().equalsIgnoreCase(line.getItemNo()))
                .collect(Collectors.toList()));
        // When nothing matches, get(0) throws and the exception is swallowed, leaving the product
        // combo empty.
        try {
            product.setValue(selectedItems.get(0));
        } catch (Exception e) {

        }

    }

    /**
     * Only when Config.ERP_MODE is false does a "purchaseInvoice" type (any case) disable the
     * product and search controls, so only quantity and price stay editable.
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
        if (!Config.ERP_MODE) {
            if (documentType.equalsIgnoreCase("purchaseInvoice")) {
                searchItem.setDisable(true);
                product.setDisable(true);
            }
        }
    }

    public ObservableList<ShopItem> getItems() {
        return items;
    }

    public void setItems(ObservableList<ShopItem> items) {
        this.items = items;
        this.product.setItems(items);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // The current combo items are sent as JSON to the selection helper, and its JSON reply
        // becomes the chosen product. Its buying price then overwrites the unit price; any
        // exception is ignored.
        searchItem.setOnAction((event) -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(product.getItems()), getUser());
                product.setValue(gson.fromJson(response, ShopItem.class));
                unitPrice.setText(product.getValue().getBuyingPrice() + "");
            } catch (Exception ex) {

            }
        });
        quantity.requestFocus();
        cancel.setOnAction((event) -> {
            ((Stage) cancel.getScene().getWindow()).close();
        });
        // The handler needs setLine to have run; otherwise the null line throws and the generic
        // error is shown.
        save.setOnAction((event) -> {
            try {
                PurchaseLines line = getLine();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("headerNo", line.getDocumentNumber());
                // The item type is copied from the original line because this dialog does not let
                // it change.
                params.put("itemType", line.getItemType());
                params.put("documentType", documentType);
                params.put("lineId", line.getLineId());
                // Text that does not parse, such as "12,5" or a blank field, throws
                // NumberFormatException and falls to the generic message below.
                params.put("quantity", Double.parseDouble(quantity.getText().trim()));
                params.put("unitPrice", Double.parseDouble(unitPrice.getText().trim()));
                // With no product selected, getValue() is null and the save fails into the catch.
                params.put("itemNo", product.getValue().getCode());
                String response = Config.loadDataFromPhp("masterupdate?type=purchaseline", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    ((Stage) cancel.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    // JsonResponses picks the icon from the reply's status.
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception ex) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

}
