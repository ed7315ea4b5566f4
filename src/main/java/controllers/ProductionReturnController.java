/*
 * Drives a window for creating and then posting one production return through the backend calls in
 * Config. A caller either opens a blank form, fills the product list with loadItems and saves, or
 * passes an existing record to setProductionReturn, which fills the fields and reloads both
 * material tables. Save checks the form, sends it to "mastercreate", shows the returned voucher
 * number and costs, and then enables Post. Post sends that voucher number to "masterpost" and, on
 * success, closes the window. Both material tables read the voucher number from its label, so they
 * are reloaded each time that label changes.
 */
package controllers;

import classes.BillOfMaterial;
import classes.Config;
import classes.FormattingCell;
import classes.JsonResponses;
import classes.ProductionReturn;
import classes.ShopItem;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ProductionReturnController implements Initializable {

    /**
     * Set only by setProductionReturn; the save handler shows the server's new record in the
     * labels but does not store it here.
     */
    private ProductionReturn productionReturn;
    /**
     * Read through getUser at the moment of each backend call, so it must be set before any button
     * is used or any load starts.
     */
    private User user;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker productionDate;
    @FXML
    private ComboBox<ShopItem> product;
    @FXML
    private Button searchProduct;
    @FXML
    private TextField quantity;
    @FXML
    private TextField batchNo;
    @FXML
    private DatePicker expiryDate;

    @FXML
    private TableView<BillOfMaterial> allInputs;
    @FXML
    private TableColumn colInputItemCode;
    @FXML
    private TableColumn colInputItemType;
    @FXML
    private TableColumn colInputItemName;
    @FXML
    private TableColumn colInputQuantity;
    @FXML
    private TableColumn colInputUnitPrice;
    @FXML
    private TableColumn colInputTotalAmount;

    @FXML
    private TableView<BillOfMaterial> allSpoilt;
    @FXML
    private TableColumn colSpoiltItemName;
    @FXML
    private TableColumn colSpoiltQuantity;
    @FXML
    private TableColumn colSpoiltUnitPrice;
    @FXML
    private TableColumn colSpoiltTotalAmount;

    @FXML
    private Label totalProductionCost;
    @FXML
    private Label unitCost;
    @FXML
    private Label valueOfSpoilt;

    @FXML
    private Button save;
    @FXML
    private Button post;

    @FXML
    private MaskerPane inputsMasker;
    @FXML
    private MaskerPane spoiltMasker;

    public ProductionReturn getProductionReturn() {
        return productionReturn;
    }

    /**
     * Writes straight into the injected controls, so it must be called after the FXML load. Save
     * stays disabled because the record already exists, while Post and product search stay enabled
     * only while the record is unposted.
     */
    public void setProductionReturn(ProductionReturn productionReturn) {
        this.productionReturn = productionReturn;
        save.setDisable(true);
        post.setDisable(productionReturn.isPosted());
        searchProduct.setDisable(productionReturn.isPosted());
        // update interface
        voucherNo.setText(productionReturn.getVoucherNo());
        productionDate.setValue(Config.stringToLocalDate(productionReturn.getProductionDate()));
        expiryDate.setValue(Config.stringToLocalDate(productionReturn.getExpiryDate()));
        product.setValue(productionReturn.getProduct());
        quantity.setText(productionReturn.getQuantity() + "");
        batchNo.setText(productionReturn.getBatchNo());
        totalProductionCost.setText(Config.formatNumber(productionReturn.getTotalProductionCost()));
        unitCost.setText(Config.formatNumber(productionReturn.getUnitCost()));
        valueOfSpoilt.setText(Config.formatNumber(productionReturn.getValueOfSpoiltItems()));
        // load inputs and spoilt
        loadInputs();
        loadSpoilt();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Post starts disabled, so a new form must be saved before it can be posted; the production
     * date defaults to today.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // set up stuff
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        productionDate.setValue(Config.getCurrentLocaldate());
        post.setDisable(true);
        inputsMasker.setVisible(false);
        spoiltMasker.setVisible(false);

        // set up validations
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(product, Validator.createEmptyValidator("Required"));
        vs.registerValidator(productionDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(quantity, Validator.createEmptyValidator("Required"));
        vs.registerValidator(batchNo, Validator.createEmptyValidator("Required"));
        vs.registerValidator(expiryDate, Validator.createEmptyValidator("Required"));

        // set up cells
        colInputItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colInputItemType.setCellValueFactory(new PropertyValueFactory<>("itemType"));
        colInputItemName.setCellValueFactory(new PropertyValueFactory<>("description"));
        colInputQuantity.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colInputQuantity.setCellFactory(col -> new FormattingCell());

        colSpoiltItemName.setCellValueFactory(new PropertyValueFactory<>("description"));
        colSpoiltQuantity.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colSpoiltQuantity.setCellFactory(col -> new FormattingCell());
        colSpoiltUnitPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        colSpoiltUnitPrice.setCellFactory(col -> new FormattingCell());
        colSpoiltTotalAmount.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        colSpoiltTotalAmount.setCellFactory(col -> new FormattingCell());

        colInputUnitPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        colInputTotalAmount.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        colInputUnitPrice.setCellFactory(col -> new FormattingCell());
        colInputTotalAmount.setCellFactory(col -> new FormattingCell());

        // search
        searchProduct.setOnAction(e -> {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("shopitem", gson.toJson(product.getItems()), getUser());
            product.setValue(gson.fromJson(response, ShopItem.class));
        });

        // save
        save.setOnAction(e -> {
            // Each field is checked on its own, so every problem is reported in one go; for
            // example a blank batch number and quantity "abc" give "Please enter a valid batch no"
            // and "Please enter a valid quantity" on two lines.
            boolean error = false;
            String message = "";
            String tProductionDate = null, tProductCode = null, tBatchNo = null, tExpiryDate = null;
            double tQuantity = 0;
            try {
                // Any exception from the conversion is taken to mean no date was chosen.
                tProductionDate = Config.localDateToString(productionDate.getValue());
            } catch (Exception g) {
                error = true;
                message = "Please select a production date";
            }
            try {
                // A null selection fails here with an exception, and a blank code is turned into
                // one, so both reach the same message.
                tProductCode = product.getValue().getCode().trim();
                if (tProductCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception g) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please select a product";
            }
            try {
                tBatchNo = batchNo.getText().trim();
                if (tBatchNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception g) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid batch no";
            }
            try {
                tExpiryDate = Config.localDateToString(expiryDate.getValue());
            } catch (Exception g) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please select an expiry date";
            }
            try {
                // Accepts any text Double.parseDouble reads, such as "12.5"; zero and negative
                // values pass this check.
                tQuantity = Double.parseDouble(quantity.getText().trim());
            } catch (Exception g) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid quantity";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {
                    // LinkedHashMap keeps the parameters in insertion order when they are sent.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("productionDate", tProductionDate);
                    params.put("productCode", tProductCode);
                    params.put("batchNo", tBatchNo);
                    params.put("expiryDate", tExpiryDate);
                    params.put("quantity", tQuantity);
                    String response = Config.loadDataFromPhp("mastercreate?type=production_return", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // The fields update only on success, where overLoad1 holds the created record
                    // as JSON. The voucher label is set before loadInputs and loadSpoilt because
                    // they read it. Save is then disabled so the same form cannot create a second
                    // return, and Post is enabled.
                    if (jr.isStatus()) {
                        ProductionReturn prod = new Gson().fromJson(jr.getOverLoad1(), ProductionReturn.class);
                        voucherNo.setText(prod.getVoucherNo());
                        totalProductionCost.setText(Config.formatNumber(prod.getTotalProductionCost()));
                        unitCost.setText(Config.formatNumber(prod.getUnitCost()));
                        valueOfSpoilt.setText(Config.formatNumber(prod.getValueOfSpoiltItems()));
                        // load data
                        loadInputs();
                        loadSpoilt();
                        // allow / disable buttons
                        save.setDisable(true);
                        post.setDisable(false);
                    }
                    // The server's message is shown on success and failure alike, with an icon
                    // chosen from its status.
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                } catch (Exception y) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

        // post
        post.setOnAction(e -> {
            // Nothing is sent if the user declines the confirmation.
            if (Config.showConfirmDialog("Post Production Return",
                    "Posting the return result to a change in financial position",
                    "Are you sure you want to post production return number " + voucherNo.getText() + "?")) {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", voucherNo.getText().trim());
                // Only the parsing below is guarded; the request itself sits outside the try.
                String response = Config.loadDataFromPhp("masterpost?type=production_return", params, getUser());
                JsonResponses jr = null;
                try {
                    jr = new Gson().fromJson(response, JsonResponses.class);
                } catch (Exception y) {
                    jr = null;
                }
                // A null result covers both a parse exception and a null response, since Gson
                // returns null for null input.
                if (jr == null) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } else if (jr.isStatus()) {
                    // The success message goes to GeneralListController's shared static pane,
                    // because this window closes right after and its own pane would vanish.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    ((Stage) post.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
    }

    /**
     * Fetches the "spoilt" materials for the current voucher on a daemon thread, so the fetch
     * never keeps the application alive. Masker and table changes go through Platform.runLater
     * because call() runs off the FX thread.
     */
    private void loadSpoilt() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    spoiltMasker.setVisible(true);
                });
                ObservableList<BillOfMaterial> spoilt = new BillOfMaterial().getProductionReturnMaterials(voucherNo.getText().trim(),
                        "spoilt", getUser());
                Platform.runLater(() -> {
                    allSpoilt.setItems(spoilt);
                    spoiltMasker.setVisible(false);
                });
                return null;
            }

        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Same pattern as loadSpoilt, but for the "inputs" materials and masker. When both are started
     * they run at the same time on separate threads.
     */
    private void loadInputs() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    inputsMasker.setVisible(true);
                });
                ObservableList<BillOfMaterial> inputs = new BillOfMaterial().getProductionReturnMaterials(voucherNo.getText().trim(),
                        "inputs", getUser());
                Platform.runLater(() -> {
                    allInputs.setItems(inputs);
                    inputsMasker.setVisible(false);
                });
                return null;
            }

        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Public so the caller can fill the product combo; until it finishes, the product list and the
     * search dialog have nothing to offer. The button's own graphic is saved first, replaced by a
     * loader during the fetch, and put back afterwards.
     */
    public void loadItems() {
        Node original = searchProduct.getGraphic();
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    searchProduct.setGraphic(Config.getLoader());
                });
                HashMap<String, Object> params = new LinkedHashMap<>();
                // Asks only for finished products, which are the only ones a production return can
                // name.
                params.put("finishedProduct", 1);
                ObservableList<ShopItem> myItems = new ShopItem().getAllItems(params, getUser());
                // Sorting happens on the background thread before the list is handed to the FX
                // thread, so the combo shows names in alphabetical order.
                myItems.sort(Comparator.comparing(ShopItem::getName));
                Platform.runLater(() -> {
                    product.setItems(myItems);
                    searchProduct.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

}
