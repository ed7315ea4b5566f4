/*
 * Drives a local purchase order form made of a header (vendor, date, shop location, document
 * number) and its lines, all kept on a server through Config.loadDataFromPhp. setUser fills the
 * vendor, item and location pickers on a daemon thread, and setInvoice loads an existing document;
 * both write to injected controls, so they must run after initialize. Each action that changes
 * data first calls saveInvoice, which creates the header and fills the number link when it is
 * still empty. The line, report, delete and post handlers then key on that number, and
 * loadInvoiceLines refetches the lines and recomputes the three totals after each change.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PurchaseHeader;
import classes.PurchaseLines;
import classes.ShopItem;
import classes.ShopLocation;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class LpoController implements Initializable {

    private User user;
    /**
     * Set only by setInvoice, so it stays null for a form opened for a new document; the delete
     * and post handlers allow for that null.
     */
    PurchaseHeader invoice;

    /**
     * Shared status area: loading messages, validation errors and every server reply from this
     * form are shown here.
     */
    @FXML
    NotificationPane notificationPane;
    @FXML
    VBox holder;

    @FXML
    DatePicker invoiceDate;

    @FXML
    private ComboBox<Vendor> vendor;

    @FXML
    private Hyperlink invoiceNo;

    @FXML
    private ComboBox<String> type;

    @FXML
    private ComboBox item;

    @FXML
    private Button searchItem;

    @FXML
    private TextField description;

    @FXML
    private TextField quantity;

    @FXML
    private TextField unitPrice;

    @FXML
    private JFXButton addLine;

    @FXML
    private TableView<PurchaseLines> invoiceLines;

    @FXML
    private TableColumn colType;

    @FXML
    private TableColumn colItemNo;

    @FXML
    private TableColumn colDelete;

    @FXML
    private TableColumn colDescription;

    @FXML
    private TableColumn colQuantity;

    @FXML
    private TableColumn colUnitPrice;

    @FXML
    private TableColumn colTotalAmount;

    @FXML
    private JFXButton postInvoice;

    @FXML
    private JFXButton generateReport;

    @FXML
    private JFXButton deleteInvoice;

    @FXML
    private JFXButton saveInvoice;

    @FXML
    private Hyperlink totalExVAT;

    @FXML
    private Hyperlink totalVAT;

    @FXML
    private Hyperlink totalAmount;
    @FXML
    private ComboBox<ShopLocation> shopLocation;
    @FXML
    private Button search;

    /**
     * Assigned this form's table and total links in initialize so code outside the controller can
     * reach them; each newly initialized form overwrites them, so they refer to the most recent
     * one.
     */
    public static TableView<PurchaseLines> publicLines = new TableView<>();

    public static Hyperlink pTotalExVAT = new Hyperlink();
    public static Hyperlink pTotalVAT = new Hyperlink();
    public static Hyperlink pTotalAmount = new Hyperlink();

    public User getUser() {
        return user;
    }

    /**
     * Stores the user, then loads the picker lists off the UI thread because each list is a server
     * fetch; every control update is posted back with Platform.runLater.
     */
    public void setUser(User user) {
        this.user = user;

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                ObservableList<Vendor> allVendors = new Vendor().getAllVendors(getUser());
                ObservableList<ShopItem> allChargeItems = new ShopItem().getAllItems(getUser());
                allChargeItems.sort(Comparator.comparing(ShopItem::getName));
                ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
                allLocations.sort(Comparator.comparing(ShopLocation::getName));
                // The shop item list is applied only if the type is still Items, so a switch to
                // Services during the load keeps the service list.
                Platform.runLater(() -> {
                    vendor.setItems(allVendors);
                    if ("Items".equalsIgnoreCase(type.getValue())) {
                        item.setItems(allChargeItems);
                    }
                    shopLocation.setItems(allLocations);
                    notificationPane.hide();
                });
                return null;
            }

        };
        // A daemon thread does not keep the application running if a load is still in progress
        // when the windows close.
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public PurchaseHeader getInvoice() {
        return invoice;
    }

    /**
     * Copies the header into the form, then loads its lines by document number.
     */
    public void setInvoice(PurchaseHeader invoice) {
        this.invoice = invoice;

        try {
            vendor.setValue(invoice.getVendor());
            try {
                // If the conversion throws, the picker keeps the current date set in initialize.
                invoiceDate.setValue(Config.stringToLocalDate(invoice.getInvoiceDate()));
            } catch (Exception e) {
            }
            try {
                shopLocation.setValue(invoice.getLocation());
            } catch (Exception e) {
            }
            // A posted document stays read-only: saving, posting and adding lines are disabled, and
            // the delete button is relabelled Cancel.
            if (invoice.isPosted()) {
                postInvoice.setDisable(true);
                addLine.setDisable(true);
                saveInvoice.setDisable(true);
                deleteInvoice.setText("Cancel");
            }
        } catch (Exception e) {
        }
        // The number link is the key that saveInvoice, the line handlers and the report use, so
        // setting it here makes later saves update this document instead of drawing a new number.
        invoiceNo.setText(invoice.getDocumentNo());
        loadInvoiceLines();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // These are plain references to the injected controls, so updates through either name
        // change the same nodes.
        publicLines = invoiceLines;

        pTotalExVAT = totalExVAT;
        pTotalVAT = totalVAT;
        pTotalAmount = totalAmount;

        // The pane wraps the form content so its messages appear over the form.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        type.getItems().add("Items");
        type.getItems().add("Services");
        // Items is the starting type; setUser checks this value before filling the item picker.
        type.setValue("Items");
        invoiceDate.setValue(Config.getCurrentLocaldate());

        // Opens the vendor lookup and parses its JSON reply into a Vendor; any exception leaves
        // the current vendor as it was.
        search.setOnAction((e) -> {
            try {
                String response = new Config().getObjectFromSelection("vendor", getUser());
                vendor.setValue(new Gson().fromJson(response, Vendor.class));
            } catch (Exception e1) {
            }
        });

        searchItem.setOnAction((e) -> {
            try {

                Gson gson = new Gson();
                // The current item list is sent as JSON so the lookup offers the same entries; the
                // reply is read back as a ShopItem.
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(item.getItems()), getUser());
                item.setValue(gson.fromJson(response, ShopItem.class));
            } catch (Exception e1) {
            }
        });

        // Switching type reloads the item picker in the background with ChargeItem or ShopItem
        // entries; the picker is raw because it holds either type.
        type.setOnAction((e) -> {
            String typeValue = type.getValue();
            if (typeValue.equalsIgnoreCase("Services")) {

                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            notificationPane.setText("Loading Services. Please wait");
                            notificationPane.setGraphic(new ProgressIndicator());
                            notificationPane.show();
                        });

                        ObservableList allChargeItems = new ChargeItem().getChargeItems(2, getUser());
                        allChargeItems.sort(Comparator.comparing(ChargeItem::getName));
                        Platform.runLater(() -> {
                            // As in setUser, the list is applied only if the type has not changed
                            // again while loading.
                            if ("Services".equalsIgnoreCase(type.getValue())) {
                                item.setItems(allChargeItems);
                            }
                            notificationPane.hide();
                        });
                        return null;
                    }
                };
                Thread backgroundThread = new Thread(task);
                backgroundThread.setDaemon(true);
                backgroundThread.start();
            } else if (typeValue.equalsIgnoreCase("Items")) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            notificationPane.setText("Loading Items. Please wait");
                            notificationPane.setGraphic(new ProgressIndicator());
                            notificationPane.show();
                        });

                        ObservableList allItems = new ShopItem().getAllItems(getUser());
                        allItems.sort(Comparator.comparing(ShopItem::getName));
                        Platform.runLater(() -> {
                            if ("Items".equalsIgnoreCase(type.getValue())) {
                                item.setItems(allItems);
                            }
                            notificationPane.hide();
                        });
                        return null;
                    }
                };
                Thread backgroundThread = new Thread(task);
                backgroundThread.setDaemon(true);
                backgroundThread.start();
            }
        });

        // Copies the chosen entry's name into the description, casting by the current type. A null
        // value, as after a line is added and the picker is cleared, throws inside the try and
        // leaves the description unchanged.
        item.setOnAction((e) -> {
            try {
                String typeValue = type.getValue();
                if (typeValue.equalsIgnoreCase("Services")) {
                    ChargeItem ci = (ChargeItem) item.getValue();
                    description.setText(ci.getName());
                } else if (typeValue.equalsIgnoreCase("Items")) {
                    ShopItem ci = (ShopItem) item.getValue();
                    description.setText(ci.getName());
                }
            } catch (Exception e1) {
            }

        });

        // These validators only decorate the fields; the add-line handler makes its own checks and
        // does not consult vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(quantity, Validator.createEmptyValidator("Quantity is required"));
        vs.registerValidator(unitPrice, Validator.createEmptyValidator("Unit Price is required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Description is required"));
        vs.registerValidator(item, Validator.createEmptyValidator("Item is required"));

        saveInvoice.setOnAction((e) -> {
            saveInvoice();
        });

        // PropertyValueFactory resolves each name to a property or getter on PurchaseLines, for
        // example quantityString to getQuantityString, so the table shows preformatted string
        // values.
        colType.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemType"));
        colItemNo.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemDescription"));
        colQuantity.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("quantityString"));
        colUnitPrice.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("unitPriceString"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("totalAmountString"));
        colDelete.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("delete"));

        // Checks the line fields and collects every failure into one message. It then saves the
        // header before sending the line, so a new document has its number before the line refers
        // to it.
        addLine.setOnAction((e) -> {
            notificationPane.hide();
            String tType = type.getValue();
            String itemNo = "";
            String typeValue = type.getValue();
            boolean error = false;
            String message = "";
            if (typeValue.equalsIgnoreCase("Services")) {
                try {
                    // A null item throws at getCode and is caught here, so itemNo stays empty and
                    // the later empty check adds a second item message.
                    ChargeItem cI = (ChargeItem) item.getValue();
                    itemNo = cI.getCode() + "";
                } catch (Exception t) {
                    error = true;
                    message += "Please an item";
                }
            } else if (typeValue.equalsIgnoreCase("Items")) {
                try {
                    ShopItem cI = (ShopItem) item.getValue();
                    itemNo = cI.getCode() + "";
                } catch (Exception t) {
                    error = true;
                    message += "Please an item";
                }
            }

            String tDescription = description.getText().trim();
            String tUnitPrice = unitPrice.getText().trim();
            double mUnitPrice = 0;
            String tQuantity = quantity.getText().trim();
            double mQuantity = 0;

            if (tType.isEmpty()) {
                error = true;
                // Each message after the first is preceded by a newline; for example, an empty
                // unit price and a quantity of 0 give the unit price message, then the quantity
                // message on the next line.
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select line type";
            }

            if (itemNo.isEmpty()) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter an item for the line";
            }

            if (tDescription.isEmpty()) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a description for the line";
            }

            if (tUnitPrice.isEmpty()) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a unit price for the line";
            } else {
                try {
                    // Zero and negatives are rejected after parsing; a non-numeric value such as
                    // 1,5 makes parseDouble throw and gives the valid-unit-price message instead.
                    mUnitPrice = Double.parseDouble(tUnitPrice);
                    if (mUnitPrice <= 0) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Unit price cannot be less than or equal to 0";
                    }
                } catch (Exception t) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please enter a valid unit price for the line";
                }
            }

            if (tQuantity.isEmpty()) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a quantity for the line";
            } else {
                try {
                    mQuantity = Double.parseDouble(tQuantity);
                    if (mQuantity <= 0) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Quantity cannot be less or equal to zero";
                    }
                } catch (Exception t) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please enter a valid quantity for the line";
                }
            }
            // Nothing is sent to the server while any check fails.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                // If the header save fails, saveInvoice has already shown the server's message and
                // the line is not sent.
                boolean status = saveInvoice();
                if (status) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("invoiceNo", invoiceNo.getText());
                        params.put("itemType", tType);
                        params.put("itemNo", itemNo);
                        params.put("description", tDescription);
                        // Price and quantity are sent as the trimmed text that passed parsing, not
                        // as the parsed doubles.
                        params.put("unitPrice", tUnitPrice);
                        params.put("quantity", tQuantity);

                        String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoicelines", params, getUser());

                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);

                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        // Lines and totals are reloaded whatever the reply, while the inputs are
                        // reset to defaults only on success, so a rejected line can be corrected
                        // and sent again.
                        loadInvoiceLines();
                        if (jr.isStatus()) {
                            description.setText("");
                            item.setValue(null);
                            unitPrice.setText("0.0");
                            quantity.setText("1");
                        }
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while adding the invoice line. ");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        t.printStackTrace();
                    }
                }
            }
        });

        // With no document number nothing exists on the server, and a posted document is kept,
        // so the window just closes.
        // Otherwise it closes only after the server confirms the delete, and a failure keeps the
        // form open with the message.
        deleteInvoice.setOnAction((e) -> {
            String tInvoiceNo = invoiceNo.getText().trim();
            // getInvoice is null for a form opened without setInvoice, and that case counts as not
            // posted.
            if (!tInvoiceNo.isEmpty() && (getInvoice() == null || !getInvoice().isPosted())) {
                JsonResponses jr = new PurchaseHeader().deleteInvoice(tInvoiceNo, getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } else {
                Stage stage = (Stage) deleteInvoice.getScene().getWindow();
                stage.close();
            }
        });
        
        // The report lines are fetched by document number, and reportParams fills the report
        // header. If no vendor is selected, the exception is caught and only printed, so no report
        // opens.
        generateReport.setOnAction((e) -> {
            try {
                Map<String, Object> reportParams = new HashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("companyAddress", Config.companyAddress);
                reportParams.put("invoiceNo", invoiceNo.getText().trim());
                reportParams.put("invoiceDate", Config.localDateToString(invoiceDate.getValue()));
                Vendor tVendor = vendor.getValue();
                reportParams.put("vendorPhone", tVendor.getVendorPhone());
                reportParams.put("vendorEmail", tVendor.getVendorEmail());
                reportParams.put("vendorName", tVendor.getFullName());
                reportParams.put("documentName", "LOCAL PURCHASE ORDER(L.P.O)");

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("invoiceNo", invoiceNo.getText().trim());
                new Config().getReport("Local Purchase Order", "masterfetch?type=vendorinvoicelines", params, "purchasedocuments.jasper", reportParams, user);
            } catch (Exception r) {
                r.printStackTrace();
            }
        });

        // A posted document just closes the window. With no invoice set, isPosted throws into the
        // empty catch and the handler carries on as for an unposted document.
        postInvoice.setOnAction((e) -> {
            boolean error = false;
            try {
                if (getInvoice().isPosted()) {
                    error = true;
                    Stage stage = (Stage) postInvoice.getScene().getWindow();
                    stage.close();
                    return;
                }
            } catch (Exception e1) {
            }
            // The header is saved before confirmation so a new order gets its number; the dialog
            // appears only when that save succeeded and a number is set.
            boolean status = saveInvoice();
            if (status && !error) {
                String tInvoiceNo = invoiceNo.getText().trim();
                if (!tInvoiceNo.isEmpty()) {
                    try {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("Confirm Post");
                        alert.setHeaderText("Posting the Order will results in a change in the financial position. ");
                        alert.setContentText("Are you sure you want to convert the L.P.O to purchase invoice ?");
                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.get() == ButtonType.OK) {
                        }
                    } catch (Exception r) {
                        notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }
            }
        });
    }

    /**
     * Creates or updates the header on the server and returns the server's status. An empty number
     * link marks a new document, and a number is drawn from the number series. The link and the
     * series' last-used value are updated only when the server accepts the header, so after a
     * rejected save the link stays empty and the next attempt draws again.
     */
    public boolean saveInvoice() {
        boolean isNew = false;
        String tInvoiceNo = invoiceNo.getText().trim();
        NumberSeries nb = new NumberSeries(32, getUser());

        if (tInvoiceNo.isEmpty()) {
            tInvoiceNo = nb.getNextNumber();
            isNew = true;
        }

        String tvendorNo = "";
        String tInvoiceDate = "";
        int shopLocationCode = 0;

        // A missing vendor, date or location is sent as an empty string or 0, and the server
        // decides whether to accept it.
        try {
            tvendorNo = vendor.getValue().getVendorNumber();
            if (tvendorNo.isEmpty()) {
                tvendorNo = "";
            }
        } catch (Exception t) {
            tvendorNo = "";
        }
        try {
            tInvoiceDate = Config.localDateToString(invoiceDate.getValue());
        } catch (Exception t) {
            tInvoiceDate = "";
        }
        try {
            shopLocationCode = shopLocation.getValue().getId();
        } catch (Exception t) {
            shopLocationCode = 0;
        }

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", tInvoiceNo);
        params.put("vendor", tvendorNo);
        params.put("invoiceDate", tInvoiceDate);
        params.put("shopLocationCode", shopLocationCode);
        params.put("projectCode", "");

        String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoice", params, getUser());

        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        if (jr.isStatus() && isNew) {
            invoiceNo.setText(tInvoiceNo);
            nb.updateLastUsed(tInvoiceNo);
        }
        // The reply is shown on every save, whether it succeeds or fails.
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();

        return jr.isStatus();
    }

    /**
     * Fetches the lines for the current number and sums their ex-VAT, VAT and total amounts for
     * the three links; for example, lines totalling 100 and 50 give a total of 150. An empty
     * number still sends the request, and whatever list comes back is shown.
     */
    public void loadInvoiceLines() {
        String tInvoiceNo = invoiceNo.getText().trim();
        ObservableList<PurchaseLines> allLines = new PurchaseLines().getAllLines(tInvoiceNo, getUser());
        invoiceLines.setItems(allLines);
        double tTotalExVAT = 0;
        double tTotalVAT = 0;
        double tTotal = 0;

        for (PurchaseLines vil : allLines) {
            tTotalExVAT += vil.getTotalExclVAT();
            tTotalVAT += vil.getTotalVAT();
            tTotal += vil.getTotalAmount();
        }
        totalVAT.setText(Config.formatNumber(tTotalVAT));
        totalExVAT.setText(Config.formatNumber(tTotalExVAT));
        totalAmount.setText(Config.formatNumber(tTotal));
    }

}
