/*
 * Lets the user edit one line of a sales document or a store requisition in a dialog. The document
 * type decides which rows show: store requisitions show kilometres and vehicle, and every other
 * type shows item type and discount. Hidden rows drop out of layout because initialize binds their
 * managed property to visibility. The caller supplies the user, items, assets, item types and then
 * the line, whose item and vehicle are matched by code in those lists. Save fills optional fields
 * with defaults, parses the required quantity and price, and posts everything to
 * "masterupdate?type=salesline".
 */
package controllers;

import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.SalesLines;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class EditSalesLineController implements Initializable {

    private String documentType;
    private User user;
    private SalesLines line;
    private ObservableList<ShopItem> items;
    private ObservableList<FixedAssets> assets;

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
    @FXML
    private ComboBox<String> itemType;
    @FXML
    private TextField discount;
    @FXML
    private TextField kilometres;
    @FXML
    private ComboBox<FixedAssets> vehicle;
    @FXML
    private HBox discountHBox;
    @FXML
    private HBox kilometresHBox;
    @FXML
    private HBox vehicleHBox;
    @FXML
    private HBox itemTypeHBox;

    public String getDocumentType() {
        return documentType;
    }

    /**
     * A "StoreRequisition" type (any case) hides item type and discount, and any other type hides
     * kilometres and vehicle; a null type throws NullPointerException.
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
        if (documentType.equalsIgnoreCase("StoreRequisition")) {
            itemTypeHBox.setVisible(false);
            discountHBox.setVisible(false);
        } else {
            kilometresHBox.setVisible(false);
            vehicleHBox.setVisible(false);
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public SalesLines getLine() {
        return line;
    }

    /**
     * Unlike the purchase dialog, both lookups sit inside try blocks, so a missing list or an
     * unmatched code just leaves that combo empty.
     */
    public void setLine(SalesLines line) {
        this.line = line;
        docNo.setText(line.getDocNo());
        lineId.setText(line.getLineId() + "");
        quantity.setText(line.getQuantity() + "");
        unitPrice.setText(line.getUnitPrice() + "");
        quantity.requestFocus();
        try {

            ObservableList<ShopItem> selectedItems = FXCollections.observableArrayList(items.stream()
                    .filter(item -> item.getCode().equalsIgnoreCase(line.getItemNo()))
                    .collect(Collectors.toList()));
            product.setValue(selectedItems.get(0));
        } catch (Exception e) {

        }
        // The item type is set straight from the line, independent of the list given to
        // setItemTypes.
        itemType.setValue(line.getItemType());
        discount.setText(line.getDiscount() + "");
        kilometres.setText(line.getKilometres() + "");
        try {

            // The match uses the asset number of the line's vehicle, ignoring case; if
            // getVehicle() returns null, the exception is swallowed and no vehicle is selected.
            ObservableList<FixedAssets> selectedFA = FXCollections.observableArrayList(assets.stream()
                    .filter(asset -> asset.getAssetNo().equalsIgnoreCase(line.getVehicle().getAssetNo()))
                    .collect(Collectors.toList()));
            vehicle.setValue(selectedFA.get(0));
        } catch (Exception e) {
            
        }

    }

    public ObservableList<ShopItem> getItems() {
        return items;
    }

    public void setItems(ObservableList<ShopItem> items) {
        this.items = items;
        this.product.setItems(items);
    }

    public ObservableList<FixedAssets> getAssets() {
        return assets;
    }

    public void setAssets(ObservableList<FixedAssets> assets) {
        this.assets = assets;
        vehicle.setItems(assets);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // Binding managed to visible makes setDocumentType's hidden rows take no space instead of
        // leaving gaps.
        discountHBox.managedProperty().bind(discountHBox.visibleProperty());
        kilometresHBox.managedProperty().bind(kilometresHBox.visibleProperty());
        vehicleHBox.managedProperty().bind(vehicleHBox.visibleProperty());
        itemTypeHBox.managedProperty().bind(itemTypeHBox.visibleProperty());
        // The static Config.editPrices flag is read once here, so price and discount stay locked
        // for this dialog unless it was set beforehand.
        unitPrice.setDisable(!Config.editPrices);
        discount.setDisable(!Config.editPrices);
        // Unlike the purchase dialog, choosing a product here leaves the unit price as it came
        // from the line.
        searchItem.setOnAction((event) -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(product.getItems()), getUser());
                product.setValue(gson.fromJson(response, ShopItem.class));
            } catch (Exception ex) {

            }
        });
        quantity.requestFocus();
        cancel.setOnAction((event) -> {
            ((Stage) cancel.getScene().getWindow()).close();
        });
        save.setOnAction((event) -> {
            try {
                // Optional values fall back to defaults when blank, unparseable or unselected:
                // blank kilometres sends 0, and no vehicle sends "". Fields in hidden rows are
                // still sent with their prefilled values.
                double tKilometres = 0;
                double tDiscount = 0;
                String tVehicle = "";
                try {
                    tKilometres = Double.parseDouble(kilometres.getText().trim());
                } catch (Exception ex) {

                }
                try {
                    tDiscount = Double.parseDouble(discount.getText().trim());
                } catch (Exception ex) {

                }

                try {
                    tVehicle = vehicle.getValue().getAssetNo();
                } catch (Exception ex) {

                }
                SalesLines line = getLine();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("headerNo", line.getDocNo());
                // The item type comes from the combo, so it can change here, unlike in the
                // purchase dialog.
                params.put("itemType", itemType.getValue());
                params.put("documentType", getDocumentType());
                params.put("lineId", line.getLineId());
                // Quantity and unit price have no fallback, so text that does not parse aborts the
                // whole save through the outer catch.
                params.put("quantity", Double.parseDouble(quantity.getText().trim()));
                params.put("unitPrice", Double.parseDouble(unitPrice.getText().trim()));
                params.put("discount", tDiscount);
                params.put("kilometres", tKilometres);
                params.put("vehicle", tVehicle);
                params.put("itemNo", product.getValue().getCode());
                String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());
                // Prints the raw server reply to standard output before it is parsed.
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    ((Stage) cancel.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception ex) {
                // The stack trace goes to standard error, and the user sees only the generic
                // message.
                ex.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Supplies the options offered in the item-type combo.
     */
    public void setItemTypes(ObservableList<String> items) {
        itemType.setItems(items);
    }
}
