/*
 * Drives a form that converts stock of one product into a paired product between two warehouses.
 * setStockConversion fills the fields from a stored record and, unless that record is posted,
 * calls loadValues, which fetches warehouses and items on a background thread and hands them to
 * the combo boxes on the FX thread. Choosing a source warehouse splits the items into zero-price
 * and priced lists, choosing a source product selects its counterpart by code, and computeValue
 * keeps the value field in step. Save sends the form to the server, while post saves first and
 * then posts by the returned code, closing the window on success.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ShopItem;
import classes.ShopLocation;
import classes.StockConversion;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class StockConversionController implements Initializable {

    /**
     * Passed to every server call, so it must be set before loadValues, save or post runs.
     */
    private User user;
    /**
     * Replaced as a whole by loadValues on its background thread and read by the warehouse and
     * product handlers, which therefore see an empty list until loading finishes.
     */
    ObservableList<ShopItem> allItems = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label code;
    @FXML
    private DatePicker conversionDate;
    @FXML
    private ComboBox<ShopLocation> sourceWarehouse;
    @FXML
    private ComboBox<ShopLocation> destinationWarehouse;
    @FXML
    private ComboBox<ShopItem> sourceProduct;
    @FXML
    private Button searchProduct;
    @FXML
    private ComboBox<ShopItem> convertedProduct;
    @FXML
    private TextField quantity;
    @FXML
    private TextField productValue;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;

    /**
     * Copies every field from a stored record. A posted record gets save, post, search and date
     * disabled and quantity made read-only, and no lists are loaded for it. An unposted record
     * triggers loadValues, so its combo boxes get their full lists.
     */
    public void setStockConversion(StockConversion stockConversion) {
        code.setText(stockConversion.getCode());
        conversionDate.setValue(Config.stringToLocalDate(stockConversion.getConversionDate()));
        sourceWarehouse.setValue(stockConversion.getSourceWarehouse());
        destinationWarehouse.setValue(stockConversion.getDestinationWarehouse());
        sourceProduct.setValue(stockConversion.getSourceProduct());
        convertedProduct.setValue(stockConversion.getConvertedProduct());
        quantity.setText(stockConversion.getQuantity() + "");
        productValue.setText(stockConversion.getValue() + "");
        if (stockConversion.isPosted()) {
            post.setDisable(true);
            save.setDisable(true);
            searchProduct.setDisable(true);
            conversionDate.setDisable(true);
            quantity.setEditable(false);
        } else {
            loadValues();
        }

    }

    /**
     * Server fetches run off the FX thread, and every change to a control is wrapped in
     * Platform.runLater, because JavaFX controls may only be touched on the application thread.
     */
    public void loadValues() {
        Task<Void> task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                // Drops locations whose isVsm() is true, so of five locations with two flagged,
                // three reach the boxes; both warehouse boxes share this one list.
                ObservableList<ShopLocation> allWarehouses = FXCollections.observableArrayList(new ShopLocation().getAllLocations(getUser()).stream().filter(v -> !v.isVsm()).collect(Collectors.toList()));
                // Assigned before the runLater block below is queued, so the handler re-run there
                // filters the newly loaded items.
                allItems = new ShopItem().getAllItems(getUser());

                Platform.runLater(() -> {
                    sourceWarehouse.setItems(allWarehouses);
                    destinationWarehouse.setItems(allWarehouses);
                    // A warehouse chosen before the items arrived gets its product lists now.
                    if (sourceWarehouse.getValue() != null) {
                        sourceWarehouse.getOnAction().handle(new ActionEvent());
                    }
                    notificationPane.hide();
                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        // Set the thread as daemon so it will not prevent JVM from exiting
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, and every later message on this form goes
        // through it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // Only marks each registered control as Required while it is empty; save still checks
        // every field itself.
        ValidationSupport vs = new ValidationSupport();

        vs.registerValidator(conversionDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(sourceWarehouse, Validator.createEmptyValidator("Required"));
        vs.registerValidator(destinationWarehouse, Validator.createEmptyValidator("Required"));
        vs.registerValidator(sourceProduct, Validator.createEmptyValidator("Required"));
        vs.registerValidator(convertedProduct, Validator.createEmptyValidator("Required"));
        vs.registerValidator(quantity, Validator.createEmptyValidator("Required"));

        cancel.setOnAction(event -> {
            Stage currentStage = (Stage) cancel.getScene().getWindow();
            currentStage.close();
        });

        // New forms start at today's date; setStockConversion overwrites it when a stored record
        // is opened.
        conversionDate.setValue(Config.getCurrentLocaldate());
        // Warehouse id 0 takes items priced 0 as the source and priced items as the target. Any
        // other warehouse takes the reverse. This list runs over allItems, which is empty until
        // loadValues has finished; loadValues then runs this handler again.
        sourceWarehouse.setOnAction(event -> {
            // With items priced 0, 0 and 120, freeProducts holds the first two and nonFreeProducts
            // the third, so at warehouse id 0 the two zero-price items become the sources and the
            // priced one the target.
            ObservableList<ShopItem> freeProducts = FXCollections.observableArrayList(allItems.stream().filter(v -> v.getPrice() == 0).collect(Collectors.toList()));
            ObservableList<ShopItem> nonFreeProducts = FXCollections.observableArrayList(allItems.stream().filter(v -> v.getPrice() != 0).collect(Collectors.toList()));
            int warehouseCode = sourceWarehouse.getValue().getId();
            if (warehouseCode == 0) {
                sourceProduct.setItems(freeProducts);
                convertedProduct.setItems(nonFreeProducts);
            } else {
                sourceProduct.setItems(nonFreeProducts);
                convertedProduct.setItems(freeProducts);
            }
            // The value formula depends on the warehouse, so it is recomputed on every change.
            computeValue();
        });

        searchProduct.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                // Sends the current source list as JSON to a selection dialog and parses the
                // chosen item from the reply; if either step throws, the current selection stays
                // as it was.
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(sourceProduct.getItems()), getUser());
                sourceProduct.setValue(gson.fromJson(response, ShopItem.class));
                computeValue();
            } catch (Exception ex) {

            }
        });

        save.setOnAction(event -> {
            save();
        });

        post.setOnAction(event -> {
            // Post runs only after a successful save, so the server holds the latest fields and
            // the code label holds the server's code before posting.
            if (save()) {
                post();
            }
        });

        // Derives the counterpart's code from the selected one. At warehouse 0, two codes map to
        // fixed partners and any other code loses its first character, so "F123" becomes "123". At
        // other warehouses the two partners map back and any other code gets an "F" prefix, so
        // "123" becomes "F123".
        sourceProduct.setOnAction(event -> {
            String convertedCode;
            int warehouseCode = sourceWarehouse.getValue().getId();
            String selectedProductCode = sourceProduct.getValue().getCode();
            if (warehouseCode == 0) {
                if (selectedProductCode.equalsIgnoreCase("F616838")) {
                    convertedCode = "696894";
                } else if (selectedProductCode.equalsIgnoreCase("F661314")) {
                    convertedCode = "730510";
                } else {
                    convertedCode = selectedProductCode.substring(1);
                }
            } else {
                if (selectedProductCode.equalsIgnoreCase("696894")) {
                    convertedCode = "F616838";
                } else if (selectedProductCode.equalsIgnoreCase("730510")) {
                    convertedCode = "F661314";
                } else {
                    convertedCode = "F" + selectedProductCode;
                }
            }
            // Searches all items, not just the target list, ignoring case. With no match the
            // previous converted product stays selected; with several matches the first one wins.
            ObservableList<ShopItem> myConvertedProduct = FXCollections.observableArrayList(allItems.stream().filter(v -> v.getCode().equalsIgnoreCase(convertedCode)).collect(Collectors.toList()));
            if (myConvertedProduct.size() > 0) {
                convertedProduct.setValue(myConvertedProduct.get(0));
            }
            computeValue();

        });

        quantity.textProperty().addListener((observable, oldValue, newValue) -> {
            computeValue();
        });

    }

    /**
     * At warehouse 0 the value is quantity times the converted product's buying price; elsewhere
     * it is quantity times the source product's buying price, negated. Quantity 4 at buying price
     * 25 gives 100 at warehouse 0 and -100 at any other. A missing selection or an unparsable
     * quantity throws, leaving the field unchanged.
     */
    private void computeValue() {
        try {
            double mQuantity = Double.parseDouble(quantity.getText().trim());
            int warehouseCode = sourceWarehouse.getValue().getId();
            double tValue;

            if (warehouseCode == 0) {
                tValue = mQuantity * convertedProduct.getValue().getBuyingPrice();
            } else {
                tValue = mQuantity * sourceProduct.getValue().getBuyingPrice() * -1d;
            }
            productValue.setText(Config.formatNumber(tValue));

        } catch (Exception ex) {

        }
    }

    /**
     * Checks every field before stopping, adding one message line per missing or invalid field, so
     * the user sees every problem at once. Returns true only when the server reports success.
     */
    public boolean save() {
        String tCode;
        int tSourceWarehouse = 0;
        int tDestinationWarehouse = 0;
        String tSourceProduct = "";
        String tConvertedProduct = "";
        String tConversionDate = "";
        double tQuantity = 0;
        double tValue = 0;

        boolean error = false;
        String message = "";

        try {
            // Whatever the label holds is sent as the code. After a successful save it holds the
            // server's code, which later saves and post send.
            tCode = code.getText().trim();
        } catch (Exception ex) {
            tCode = "";
        }
        try {
            tSourceWarehouse = sourceWarehouse.getValue().getId();
        } catch (Exception ex) {
            error = true;
            message = "Please select the source warehouse";
        }
        try {
            tConversionDate = Config.localDateToString(conversionDate.getValue());
        } catch (Exception ex) {
            error = true;
            // A newline is added only when an earlier message exists, so the text never starts
            // with a blank line.
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the conversion date";
        }
        try {
            tDestinationWarehouse = destinationWarehouse.getValue().getId();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the destination warehouse";
        }
        try {
            tSourceProduct = sourceProduct.getValue().getCode();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the source product";
        }
        try {
            tConvertedProduct = convertedProduct.getValue().getCode();
        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the converted product";
        }

        try {
            tQuantity = Double.parseDouble(quantity.getText().trim());
            // Throwing here routes zero and negative quantities into the same error as unparsable
            // text.
            if (tQuantity <= 0) {
                throw new Exception();
            }

        } catch (Exception ex) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid quantity";
        }

        try {
            // Commas are stripped so a grouped value such as "1,250.00" parses as 1250.0; if
            // parsing fails, 0 is sent.
            tValue = Double.parseDouble(productValue.getText().trim().replace(",", ""));

        } catch (Exception ex) {

        }

        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        } else {
            // LinkedHashMap keeps the parameters in the order they are put.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", tCode);
            params.put("conversionDate", tConversionDate);
            params.put("sourceWarehouse", tSourceWarehouse);
            params.put("destinationWarehouse", tDestinationWarehouse);
            params.put("sourceProduct", tSourceProduct);
            params.put("convertedProduct", tConvertedProduct);
            params.put("quantity", tQuantity);
            params.put("value", tValue);

            String response = Config.loadDataFromPhp("mastercreate?type=stock_conversion", params, getUser());
            Gson gson = new Gson();
            JsonResponses jr = gson.fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if (jr.isStatus()) {
                code.setText(jr.getOverLoad1());
            }
            return jr.isStatus();
        }
    }

    /**
     * Posts the record named by the code label. On success the message goes to the shared pane in
     * GeneralListController, because this window then closes; on failure it stays on this form's
     * own pane.
     */
    public void post() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("code", code.getText().trim());

        String response = Config.loadDataFromPhp("masterpost?type=stock_conversion", params, getUser());
        System.out.println(response);
        Gson gson = new Gson();
        JsonResponses jr = gson.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            Stage currentStage = (Stage) post.getScene().getWindow();
            currentStage.close();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        }

    }
}
