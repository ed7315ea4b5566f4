/*
 * Drives a JavaFX form for a purchase document: an L.P.O., a debit note or another purchase kind,
 * chosen through setDocumentType. The user edits header fields, adds, edits, deletes or
 * spreadsheet-imports lines, then saves, sends for approval or posts. Header and line changes go
 * through Config.loadDataFromPhp with a parameter map, and each JSON reply is read as a
 * JsonResponses whose message appears in notificationPane. Lookup lists and invoice lines are
 * fetched on daemon threads and handed back to the controls with Platform.runLater. setUser's
 * location load, setInvoice and the item handler read the document type, so setDocumentType runs
 * before them; the posted and allowDeleteLine flags gate saving, adding, editing and deleting.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.LineNumbersCellFactory;
import classes.NoteReasons;
import classes.PurchaseHeader;
import classes.PurchaseLines;
import classes.ShopItem;
import classes.ShopLocation;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.io.InputStream;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PurchaseHeaderController implements Initializable {

    /**
     * Once true, saveInvoice, addLine and the edit and delete buttons refuse changes and show the
     * "no longer open" notice. setInvoice sets it for a posted document, for a non-Draft status
     * outside ERP mode, or when the status can't be read.
     */
    boolean posted = false;
    /**
     * Cleared by setDocumentType for non-L.P.O. documents outside ERP mode. When false, both the
     * delete button and addLine show the restricted notice, so it blocks adding lines as well as
     * deleting them.
     */
    boolean allowDeleteLine = true;
    private User user;
    private String documentType;
    /**
     * Stock levels keyed by item code, filled by loadFullStock for an L.P.O. The item handler
     * shows an available figure only when this map is non-empty. Gson parses the reply into a raw
     * HashMap, so JSON numbers arrive as Double values.
     */
    HashMap<String, Object> fullStock = new HashMap<>();
    /**
     * Document handed to setInvoice; the post handler reads its posted flag to close the window
     * instead of posting again. It stays null for a form that was never given a document.
     */
    PurchaseHeader invoice;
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
    private ObservableList<ShopItem> allItems;
    @FXML
    private Button searchItem;

    @FXML
    private TextField description;
    @FXML
    private TextField quantity;
    @FXML
    private TextField unitPrice;
    @FXML
    private TextField discount;
    @FXML
    private VBox kilometresVBox;
    @FXML
    private TextField kilometres;
    @FXML
    private VBox vehicleVBox;
    @FXML
    private VBox vsmVBox;
    @FXML
    private ComboBox<FixedAssets> vehicle;
    @FXML
    private Button searchFixedAsset;
    @FXML
    private Button addLine;
    @FXML
    private JFXButton uploadLines;
    @FXML
    private TableView<PurchaseLines> invoiceLines;
    @FXML
    private TableColumn colType;
    @FXML
    private TableColumn rowCount;
    @FXML
    private TableColumn colItemNo;
    @FXML
    private TableColumn colDelete;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colQuantity;
    @FXML
    private TableColumn colApprovedQuantity;
    @FXML
    private TableColumn colDiscount;
    @FXML
    private TableColumn colUnitPrice;
    @FXML
    private TableColumn colTotalAmount;
    @FXML
    private TableColumn colKms;
    @FXML
    private TableColumn colSalesRep;
    @FXML
    private TableColumn colVehicle;
    @FXML
    private ComboBox<User> salesRep;
    @FXML
    private Button searchSalesRep;
    @FXML
    private Button postInvoice;
    @FXML
    private Button sendApproval;
    @FXML
    private HBox addItemHBox;
    @FXML
    private JFXButton saveInvoice;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private Label totalsLabel;
    @FXML
    private Label totalQuantity;
    @FXML
    private Label totalUnitPrice;
    @FXML
    private Label totalDiscount;
    @FXML
    private Label totalAmount;
    @FXML
    private ComboBox<ShopLocation> shopLocation;
    @FXML
    private ComboBox<String> entryType;
    @FXML
    private TextField lpoNo;
    @FXML
    private TextField kraEntryNo;
    @FXML
    private TextField comment;
    @FXML
    private HBox supplierInvoiceNoHbox;
    @FXML
    private TextField supplierInvoiceNo;
    @FXML
    private Label docNoLabel;
    @FXML
    private Button search;
    @FXML
    private Label docDateLabel;
    @FXML
    private HBox lpoNoHbox;
    @FXML
    private HBox warehouseHbox;
    @FXML
    private HBox debitNoteBox;
    @FXML
    private ComboBox<NoteReasons> reason;
    @FXML
    private HBox salesRepHbox1;
    @FXML
    private ComboBox<PurchaseHeader> debitInvoice;
    @FXML
    private Button searchInvoice;
    @FXML
    private VBox fSVBox;
    @FXML
    private TextField fullStockText;

    public String getDocumentType() {
        return documentType;
    }

    /**
     * Configures the form for the document kind, compared case-insensitively. It must run after
     * FXML injection because it changes injected controls, and a null type throws at the first
     * comparison. "debitNote" falls into the non-L.P.O. branch first and then gets its own labels,
     * box and reasons below.
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;

        // An L.P.O. is not posted from this button at first. It goes through sendApproval, and the
        // approved-quantity column only returns for a pending L.P.O. in ERP mode, as set up in
        // setInvoice.
        if (documentType.equalsIgnoreCase("lpo")) {
            postInvoice.setVisible(false);
            docDateLabel.setText("Order Date:");
            docNoLabel.setText("Order No:");
            sendApproval.setVisible(true);
            colApprovedQuantity.setVisible(false);
        } else {
            // Outside ERP mode a non-L.P.O. document can only be received: the vendor can't
            // change, and clearing allowDeleteLine blocks both adding and deleting lines.
            if (!Config.ERP_MODE) {
                postInvoice.setText("Receive Goods");
                vendor.setDisable(true);
                search.setDisable(true);
                addLine.setDisable(true);
                allowDeleteLine = false;
            }
        }

        // A debit note outside ERP mode first gets the receive-only settings above; then its
        // "Receive Goods" label is replaced here with "Post Debit Note", while the vendor and
        // add-line restrictions stay.
        if (documentType.equalsIgnoreCase("debitNote")) {
            postInvoice.setText("Post Debit Note");
            docDateLabel.setText("Debit Note Date:");
            docNoLabel.setText("Debit Note No:");
            debitNoteBox.setVisible(true);
            loadNoteReasons();
        }
    }

    /**
     * Fetches stock per item code for the selected location on a daemon thread and replaces
     * fullStock with the parsed map. The location is read on the calling thread before the task
     * starts, so an unset location throws there and nothing is fetched. Nothing on screen changes
     * here; the map is read later when an item is picked.
     */
    private void loadFullStock() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("location", shopLocation.getValue().getId());

        Task task = new Task<Void>() {
            @Override
            public Void call() {
                String response = Config.loadDataFromPhp("masterfetch?type=all_full_stock", params, getUser());
                System.out.println(response);
                // Replaces the whole map rather than merging, so a later call for another location
                // discards the earlier figures.
                fullStock = new Gson().fromJson(response, HashMap.class);
                return null;
            }
        };
        // Daemon threads don't keep the JVM running at exit; every loader in this class starts its
        // task the same way.
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public User getUser() {
        return user;
    }

    /**
     * Stores the user and starts four loads, for items, vendors, fixed assets and sales reps, plus
     * the location load below. Each load reads the user, so it has to be set here before they run.
     * The loads finish in no fixed order, and each one fills only its own combo box.
     */
    public void setUser(User user) {
        this.user = user;
        loadItems();
        loadVendors();
        loadFixedAssets();
        loadSalesReps();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                // call runs off the FX application thread, so every control change inside it is
                // queued with Platform.runLater.
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
                allLocations.sort(Comparator.comparing(ShopLocation::getName));

                Platform.runLater(() -> {
                    shopLocation.setItems(allLocations);

                    // A location is picked automatically only when exactly one exists. Within this
                    // class, loadFullStock is called only from this single-location L.P.O. case.
                    // With several locations nothing is selected, and fullStock stays empty.
                    if (allLocations.size() == 1) {
                        shopLocation.setValue(shopLocation.getItems().get(0));
                        if (getDocumentType().equalsIgnoreCase("lpo")) {
                            loadFullStock();
                        }
                    }
                    // Only the location load uses the pane; the other four loads show progress on
                    // their search buttons instead.
                    notificationPane.hide();
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public PurchaseHeader getInvoice() {
        return invoice;
    }

    /**
     * Loads an existing document into the form and then fetches its lines. Each header field is
     * set inside its own try, so a missing value leaves that control unchanged instead of aborting
     * the rest. The invoice itself must not be null, because the document number further down is
     * read outside any try.
     */
    public void setInvoice(PurchaseHeader invoice) {
        this.invoice = invoice;
        try {
            try {
                vendor.setValue(invoice.getVendor());
            } catch (Exception ignored) {
            }
            try {
                invoiceDate.setValue(Config.stringToLocalDate(invoice.getInvoiceDate()));
            } catch (Exception ignored) {
            }
            try {
                shopLocation.setValue(invoice.getLocation());
            } catch (Exception ignored) {
            }
            // Removing the edit and delete columns, not just setting posted, takes their buttons
            // out of the table for a posted document; the add-line row is hidden as well.
            if (invoice.isPosted()) {
                postInvoice.setDisable(true);
                saveInvoice.setDisable(true);
                posted = true;
                invoiceLines.getColumns().remove(colEdit);
                invoiceLines.getColumns().remove(colDelete);
                addItemHBox.setVisible(false);
            }
            // Outside ERP mode any status other than Draft, such as Pending or Approved, locks the
            // form. A null status throws before the mode is checked, so it locks the form in
            // either mode.
            try {
                if (!invoice.getStatus().equalsIgnoreCase("Draft") && !Config.ERP_MODE) {
                    posted = true;
                }
            } catch (Exception r) {
                posted = true;
            }
            // For an L.P.O., send-for-approval stays visible only when the document is unposted
            // and its status is neither Approved nor Pending. A Pending L.P.O. in ERP mode turns
            // the post button into "Approve L.P.O." and makes approved quantities editable.
            try {
                if (getDocumentType().equalsIgnoreCase("lpo")) {
                    if (invoice.isPosted()) {
                        sendApproval.setVisible(false);
                    } else {
                        if (invoice.getStatus().equalsIgnoreCase("Approved")) {
                            sendApproval.setVisible(false);
                        }
                        if (invoice.getStatus().equalsIgnoreCase("Pending")) {
                            sendApproval.setVisible(false);
                            sendApproval.setDisable(true);
                            if (Config.ERP_MODE) {
                                colApprovedQuantity.setVisible(true);
                                postInvoice.setVisible(true);
                                postInvoice.setText("Approve L.P.O.");
                                // The totals label must also span the now-visible approved column,
                                // so the quantity, price, discount and amount totals stay under
                                // their columns. This replaces the binding made in initialize.
                                totalsLabel.prefWidthProperty().bind(rowCount.widthProperty().add(colType.widthProperty()).add(colItemNo.widthProperty()).add(colDescription.widthProperty()).add(colApprovedQuantity.widthProperty()));
                                // Swaps the approved-quantity cells for clickable links; this
                                // happens only in this pending ERP case.
                                editApprovedQuantity();
                            }
                        }
                    }
                }
            } catch (Exception ff) {
            }
        } catch (Exception ignored) {
        }
        // saveInvoice, loadInvoiceLines, the line handlers and posting all address the document
        // through this number.
        invoiceNo.setText(invoice.getDocumentNo());
        try {
            lpoNo.setText(invoice.getLpoNo());
        } catch (Exception r) {
        }
        try {
            kraEntryNo.setText(invoice.getEntryNo());
        } catch (Exception r) {
        }
        try {
            comment.setText(invoice.getComment());
        } catch (Exception r) {
        }
        try {
            supplierInvoiceNo.setText(invoice.getExternalDocNo());
        } catch (Exception r) {
        }
        // Runs after the number is set, because loadInvoiceLines reads the document number from
        // the invoiceNo link.
        loadInvoiceLines();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Lets typing select the first combo entry whose text starts with the typed keys.
        PrefixSelectionCustomizer.customize(vendor);
        PrefixSelectionCustomizer.customize(item);
        PrefixSelectionCustomizer.customize(shopLocation);
        PrefixSelectionCustomizer.customize(vehicle);

        // Default labels before the document type is known; setDocumentType may change them again.
        if (!Config.ERP_MODE) {
            postInvoice.setText("Receive Goods");
        } else {
            colApprovedQuantity.setVisible(false);
        }

        maskerPane.setVisible(false);
        debitNoteBox.setVisible(false);

        //Lets bind some boxes for later
        postInvoice.managedProperty().bind(postInvoice.visibleProperty());
        // Binding managed to visible makes a hidden box also give up its layout space, so hiding a
        // row collapses the form instead of leaving a gap.
        sendApproval.managedProperty().bind(sendApproval.visibleProperty());
        sendApproval.setVisible(false);
        supplierInvoiceNoHbox.managedProperty().bind(supplierInvoiceNoHbox.visibleProperty());
        lpoNoHbox.managedProperty().bind(lpoNoHbox.visibleProperty());
        debitNoteBox.managedProperty().bind(debitNoteBox.visibleProperty());
        kilometresVBox.managedProperty().bind(kilometresVBox.visibleProperty());
        vehicleVBox.managedProperty().bind(vehicleVBox.visibleProperty());
        vsmVBox.managedProperty().bind(vsmVBox.visibleProperty());
        addItemHBox.managedProperty().bind(addItemHBox.visibleProperty());
        fSVBox.managedProperty().bind(fSVBox.visibleProperty());

        //now lets bind the label for totals
        totalsLabel.prefWidthProperty().bind(rowCount.widthProperty().add(colType.widthProperty()).add(colItemNo.widthProperty()).add(colDescription.widthProperty()));
        // Each total label follows its column's width, so the totals stay aligned as columns are
        // resized. The leading label spans the row-number, type, item and description columns.
        totalQuantity.prefWidthProperty().bind(colQuantity.widthProperty());
        totalUnitPrice.prefWidthProperty().bind(colUnitPrice.widthProperty());
        totalDiscount.prefWidthProperty().bind(colDiscount.widthProperty());
        totalAmount.prefWidthProperty().bind(colTotalAmount.widthProperty());

        //notification pane
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // The line type decides which catalogue fills the item box: shop items for "Items", charge
        // items for "Services". The handlers below match these strings case-insensitively.
        type.getItems().add("Items");
        type.getItems().add("Services");
        type.setValue("Items");

        // saveInvoice sends the chosen text as entryType, and falls back to the first option when
        // nothing is selected.
        entryType.getItems().add("Purchase");
        entryType.getItems().add("Import");
        entryType.getItems().add("Opening Stock");
        entryType.setValue(entryType.getItems().get(0));

        invoiceDate.setValue(Config.getCurrentLocaldate());

        // Opens a selection over the vendors already loaded, passed as JSON, and turns the
        // returned JSON back into a Vendor. Exceptions are dropped silently. A value change here
        // also fires the vendor handler below.
        search.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("vendor", gson.toJson(vendor.getItems()), getUser());
                vendor.setValue(gson.fromJson(response, Vendor.class));
            } catch (Exception r) {
            }
        });

        searchSalesRep.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("user", gson.toJson(salesRep.getItems()), getUser());
                salesRep.setValue(gson.fromJson(response, User.class));
            } catch (Exception r) {
            }
        });
        // Picks the catalogue from the line type, then moves focus to unit price for a service or
        // to quantity for an item. Setting the item fires the item handler, which fills the
        // description and, for items, the price.
        searchItem.setOnAction(event -> {
            try {
                if (type.getValue().equalsIgnoreCase("Services")) {
                    Gson gson = new Gson();
                    String response = new Config().getObjectFromSelection("charge_item", gson.toJson(item.getItems()), getUser());
                    item.setValue(gson.fromJson(response, ChargeItem.class));
                    unitPrice.requestFocus();
                } else {
                    Gson gson = new Gson();
                    String response = new Config().getObjectFromSelection("shopitem", gson.toJson(item.getItems()), getUser());
                    item.setValue(gson.fromJson(response, ShopItem.class));
                    quantity.requestFocus();
                }
            } catch (Exception r) {
            }
        });

        // Any vendor change, including one made by the search button, reloads that vendor's
        // invoices into the debit-invoice box read by saveInvoice.
        vendor.setOnAction(event -> {
            loadVendorInvoices();
        });

        searchFixedAsset.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("fixedasset", gson.toJson(vehicle.getItems()), getUser());
                vehicle.setValue(gson.fromJson(response, FixedAssets.class));
            } catch (Exception r) {
            }
        });

        // Switching line type hides the sales-rep, kilometre and vehicle fields, then reloads the
        // item box from the matching catalogue on a daemon thread. Those fields reappear only when
        // a service that requires them is picked.
        type.setOnAction(event -> {
            vsmVBox.setVisible(false);
            kilometresVBox.setVisible(false);
            vehicleVBox.setVisible(false);

            String typeValue = type.getValue();
            //for charge item

            if (typeValue.equalsIgnoreCase("Services")) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            notificationPane.setText("Loading Services. Please wait");
                            notificationPane.setGraphic(new ProgressIndicator());
                            notificationPane.show();
                        });

                        ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(2, getUser());
                        allChargeItems.sort(Comparator.comparing(ChargeItem::getName));

                        Platform.runLater(() -> {
                            item.setItems(allChargeItems);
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

                        // This local shadows the allItems field, so the list handed to editEntry
                        // still comes from loadItems, not from this reload.
                        ObservableList<ShopItem> allItems = new ShopItem().getAllItems(getUser());
                        allItems.sort(Comparator.comparing(ShopItem::getName));

                        Platform.runLater(() -> {
                            item.setItems(allItems);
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

        // Fills the line inputs from the chosen entry, casting it according to the current line
        // type. An entry of the other kind still in the box throws ClassCastException, which is
        // printed. A cleared selection gives a NullPointerException, which is ignored. This is the
        // path taken when addLine resets the item to null.
        item.setOnAction(e -> {
            try {
                String typeValue = type.getValue();
                //for charge item

                if (typeValue.equalsIgnoreCase("Services")) {

                    ChargeItem ci = (ChargeItem) item.getValue();
                    description.setText(ci.getName());
                    // A service shows the sales-rep picker when it requires one, and the vehicle
                    // and kilometre fields when it requires a fixed asset; addLine checks the same
                    // two flags.
                    vsmVBox.setVisible(ci.isRequireVSM());
                    kilometresVBox.setVisible(ci.isRequireFixedAsset());
                    vehicleVBox.setVisible(ci.isRequireFixedAsset());
                } else if (typeValue.equalsIgnoreCase("Items")) {
                    ShopItem ci = (ShopItem) item.getValue();
                    try {
                        description.setText(ci.getName());
                    } catch (Exception r2) {
                    }

                    try {
                        // Prefills the item's buying price; the user can still change it before
                        // adding the line.
                        unitPrice.setText(ci.getBuyingPrice() + "");
                    } catch (Exception r2) {
                    }

                    // For an L.P.O. with stock loaded, shows the quantity available for the item
                    // code, or 0 when the code is not in the map. For example, a parsed value 12.0
                    // becomes "12.0" via toString and parses back to 12.0 before formatting.
                    if (getDocumentType().equalsIgnoreCase("lpo") && !fullStock.isEmpty()) {
                        double available = Double.parseDouble(fullStock.getOrDefault(ci.getCode(), 0.00).toString());
                        fSVBox.setVisible(true);
                        fullStockText.setText(Config.formatNumber(available));
                    }
                }
            } catch (NullPointerException r) {
            } catch (Exception r) {
                r.printStackTrace();
            }
        });

        // These validators only decorate empty fields on screen. addLine runs its own checks and
        // doesn't consult this support object.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(quantity, Validator.createEmptyValidator("Quantity is required"));
        vs.registerValidator(unitPrice, Validator.createEmptyValidator("Unit Price is required"));

        vs.registerValidator(description, Validator.createEmptyValidator("Description is required"));
        vs.registerValidator(item, Validator.createEmptyValidator("Item is required"));

        saveInvoice.setOnAction(event -> {
            saveInvoice();
        });

        // Saves first, so the server has the latest header and a document number. Then, after
        // confirmation, it asks the server to start approval for that number. On success the
        // message goes to GeneralListController's shared pane and this window closes; on failure
        // the message stays in this form.
        sendApproval.setOnAction(event -> {
            if (saveInvoice()) {
                if (Config.showConfirmDialog("Send L.P.O. for approval", null, "Are you sure you want to send this L.P.O. for approval?")) {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("recordType", getDocumentType());
                    params.put("docNo", invoiceNo.getText().trim());
                    // This call returns the server reply directly, so the form waits on the FX
                    // thread until it arrives.
                    String response = Config.loadDataFromPhp("masterupdate?type=sendapprovalentry", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage = (Stage) sendApproval.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
            }
        });

        // Row numbers come from LineNumbersCellFactory rather than from any line property.
        rowCount.setCellFactory(new LineNumbersCellFactory());

        // Each column reads the named property of PurchaseLines. The quantity, price, discount and
        // amount columns use the preformatted String variants, so they display text rather than
        // raw doubles.
        colType.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemType"));
        colSalesRep.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("salesRep"));
        colVehicle.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("vehicle"));
        colKms.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("kiloMetres"));
        colItemNo.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("itemDescription"));
        colQuantity.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("quantityString"));
        colApprovedQuantity.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("approvedQuantityString"));
        colDiscount.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("discountString"));
        colUnitPrice.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("unitPriceString"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory<PurchaseLines, String>("totalAmountString"));

        //Delete Button
        Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>> cellFactory
                = new Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>>() {
            @Override
            public TableCell<PurchaseLines, PurchaseLines> call(final TableColumn<PurchaseLines, PurchaseLines> param) {
                final TableCell<PurchaseLines, PurchaseLines> cell = new TableCell<PurchaseLines, PurchaseLines>() {

                    // Each cell owns one button. Its handler looks up the row through getIndex at
                    // click time, so a recycled cell acts on whichever line it currently shows.
                    private final Button btn = new Button();

                    {
                        // Checks run in order: posted first, then the restriction, then a
                        // confirmation before the server delete. The table reloads only when the
                        // server reports success, but the reply message is shown either way.
                        btn.setOnAction((ActionEvent event) -> {
                            if (posted) {
                                showDocumentAlreadyPosted();
                            } else if (!allowDeleteLine) {
                                showActionRestricted();
                            } else {
                                PurchaseLines data = getTableView().getItems().get(getIndex());
                                if (Config.showConfirmDialog("Delete Invoice Line", "The invoice line will be permanently deleted", "Are you sure you want to remove the item " + data.getItemDescription() + " from this invoice?")) {
                                    // The line id is sent twice, as lineId and as invoiceLine,
                                    // along with the header number and both the item and document
                                    // types.
                                    HashMap<String, Object> params = new LinkedHashMap<>();
                                    params.put("headerNo", invoiceNo.getText().trim());
                                    params.put("itemType", data.getItemType());
                                    params.put("lineId", data.getLineId());
                                    params.put("invoiceLine", data.getLineId());
                                    params.put("documentType", getDocumentType());
                                    String response = Config.loadDataFromPhp("masterdelete?type=vendorinvoiceline", params, getUser());
                                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                    if (jr.isStatus()) {
                                        loadInvoiceLines();
                                    }
                                    notificationPane.setText(jr.getMessage());
                                    notificationPane.setGraphic(jr.getIconFromStatus());
                                    notificationPane.show();
                                }
                            }

                        });
                    }

                    @Override
                    public void updateItem(PurchaseLines item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows get no button, so delete icons don't appear below the last
                        // line.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            btn.setGraphic(Config.getDeleteIcon());
                            btn.getStyleClass().add("transparent_button");
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };

        colDelete.setCellFactory(cellFactory);
        // The cell value is the row object itself in a read-only wrapper, so updateItem receives
        // the whole line rather than one field.
        colDelete.setCellValueFactory((Callback<TableColumn.CellDataFeatures<PurchaseLines, PurchaseLines>, ObservableValue<PurchaseLines>>) features -> new ReadOnlyObjectWrapper(features.getValue()));

        //Edit Button  
        Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>> editCellfactory
                = new Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>>() {
            @Override
            public TableCell<PurchaseLines, PurchaseLines> call(final TableColumn<PurchaseLines, PurchaseLines> param) {
                final TableCell<PurchaseLines, PurchaseLines> cell = new TableCell<PurchaseLines, PurchaseLines>() {

                    private final Button btn = new Button();

                    {
                        // Editing checks only posted, not allowDeleteLine, so a receive-only
                        // document can still open its lines in the editor.
                        btn.setOnAction((ActionEvent event) -> {
                            if (posted) {
                                showDocumentAlreadyPosted();
                            } else {
                                PurchaseLines data = getTableView().getItems().get(getIndex());
                                editEntry(data);
                            }

                        });
                    }

                    @Override
                    public void updateItem(PurchaseLines item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            btn.setGraphic(Config.getEditIcon());
                            btn.getStyleClass().add("transparent_button");
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };

        colEdit.setCellFactory(editCellfactory);
        colEdit.setCellValueFactory((Callback<TableColumn.CellDataFeatures<PurchaseLines, PurchaseLines>, ObservableValue<PurchaseLines>>) features -> new ReadOnlyObjectWrapper(features.getValue()));

        // Validates the line inputs, collecting every problem into one newline-separated message.
        // Only when there are none does it save the header and then create the line under the
        // resulting document number.
        addLine.setOnAction(event -> {
            if (posted) {
                showDocumentAlreadyPosted();
            } else if (!allowDeleteLine) {
                showActionRestricted();
            } else {
                notificationPane.hide();
                String tType = type.getValue();
                String itemNo = "";
                String typeValue = type.getValue();
                boolean error = false;
                String message = "";
                String tSalesRep = "";
                String tFixedAsset = "";
                double tKiloMetres = 0.00;
                //for charge item
                if (typeValue.equalsIgnoreCase("Services")) {
                    try {
                        ChargeItem cI = (ChargeItem) item.getValue();
                        itemNo = cI.getCode() + "";
                        if (cI.isRequireVSM()) {
                            try {
                                // An unset rep throws on getUserName, and an empty name is turned
                                // into an exception, so both cases give the same message.
                                tSalesRep = salesRep.getValue().getUserName();
                                if (tSalesRep.length() < 1) {
                                    throw new Exception();
                                }
                            } catch (Exception y) {
                                error = true;
                                message += "Please select a sales rep";
                            }
                        }
                        if (cI.isRequireFixedAsset()) {
                            try {
                                tFixedAsset = vehicle.getValue().getAssetNo();
                                if (tFixedAsset.length() < 1) {
                                    throw new Exception();
                                }
                            } catch (Exception y) {
                                error = true;
                                message += (message.length() > 0 ? "\n" : "");
                                message += "Please select a fixed asset";
                            }
                            try {
                                tKiloMetres = Double.parseDouble(kilometres.getText().trim());
                            } catch (Exception t) {
                            }
                        }
                    } catch (Exception t) {
                        // A null or wrong-kind selection lands here before any other message
                        // exists. The empty itemNo then adds a second one, so the result is
                        // "Please select an item\nPlease enter an item for the line".
                        error = true;
                        message += "Please select an item";
                    }
                } else if (typeValue.equalsIgnoreCase("Items")) {
                    try {
                        ShopItem cI = (ShopItem) item.getValue();
                        itemNo = cI.getCode() + "";
                    } catch (Exception t) {
                        error = true;
                        message += "Please select an item";
                    }
                }
                String tDescription = description.getText().trim();
                String tUnitPrice = unitPrice.getText().trim();
                double mUnitPrice = 0;
                String tQuantity = quantity.getText().trim();
                double mQuantity = 0;
                double tDiscount = 0;

                if (tType.isEmpty()) {
                    error = true;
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
                        mUnitPrice = Double.parseDouble(tUnitPrice);
                        // Only a negative price is rejected here; 0 passes.
                        if (mUnitPrice < 0) {
                            error = true;
                            message += (message.length() > 0 ? "\n" : "");
                            message += "Unit price cannot be less than or equal to 0";
                        }
                    } catch (Exception y) {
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
                        // Quantity must be strictly positive: "0" or "-2" is rejected, "0.5" is
                        // accepted.
                        if (mQuantity <= 0) {
                            error = true;
                            message += (message.length() > 0 ? "\n" : "");
                            message += "Quantity cannot be less or equal to zero";
                        }
                    } catch (Exception y) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please enter a valid quantity for the line";
                    }
                }
                // A blank discount fails to parse and counts as an error, so the field needs a
                // number such as 0. The reset after a successful add puts "0" back.
                try {
                    tDiscount = Double.parseDouble(discount.getText().trim());
                } catch (Exception y) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Please enter a valid discount for the line";
                }

                // The header is saved before the line is created. If that save fails, because the
                // document is posted or the server refuses, no line is sent, and saveInvoice has
                // already shown its own message.
                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else if (saveInvoice()) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        // Unit price and quantity are sent as the trimmed text, while discount and
                        // kilometres are sent as parsed numbers.
                        params.put("invoiceNo", invoiceNo.getText());
                        params.put("itemType", tType);
                        params.put("itemNo", itemNo);
                        params.put("description", tDescription);
                        params.put("unitPrice", tUnitPrice);
                        params.put("quantity", tQuantity);
                        params.put("discount", tDiscount);
                        params.put("salesRep", tSalesRep);
                        params.put("fixedAsset", tFixedAsset);
                        params.put("kiloMetres", tKiloMetres);
                        String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoicelines", params, getUser());
                        System.out.println(response);
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        // Clearing the item fires the item handler with null, whose exceptions are
                        // swallowed, so it doesn't overwrite the price, discount and quantity
                        // resets that follow.
                        if (jr.isStatus()) {
                            loadInvoiceLines();
                            description.setText("");
                            item.setValue(null);
                            unitPrice.setText("0");
                            discount.setText("0");
                            quantity.setText("1");
                            fullStockText.setText("0");
                            fSVBox.setVisible(false);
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

        // Saves the header first, then lets the user pick an .xlsx file and imports its first
        // sheet on a daemon thread. Each data row is sent as a new line to the same endpoint, with
        // the same fields as addLine.
        uploadLines.setOnAction(event -> {
            if (saveInvoice()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle("Select Excel to Import Entries From");
                        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
                        try {
                            // showOpenDialog returns null when the chooser is cancelled, and then
                            // nothing happens.
                            File file = chooser.showOpenDialog(new Stage());
                            if (file != null) {
                                // The workbook is opened on the FX thread; any exception opening
                                // it is caught below and dropped silently.
                                XSSFWorkbook wb = new XSSFWorkbook(file);
                                XSSFSheet ws = wb.getSheetAt(0);

                                Task<Void> task = new Task<Void>() {
                                    @Override
                                    public Void call() {
                                        // getLastRowNum is zero-based, so adding one gives the row
                                        // count, and the loop starts at 1 to skip the header row.
                                        // For example, a header plus 3 data rows gives last row 3,
                                        // count 4, and rows 1 to 3 are sent.
                                        int noOfRecords = ws.getLastRowNum() + 1;
                                        Platform.runLater(() -> {
                                            notificationPane.setText("Importing Entries Please wait");
                                            notificationPane.setGraphic(new ProgressIndicator());
                                            notificationPane.show();
                                        });
                                        for (int b = 1; b < noOfRecords; b++) {
                                            int c = b;
                                            // Progress is reported as c + 1 of the count, so in
                                            // the example above row 1 shows "2 of 4" and the last
                                            // row shows "4 of 4".
                                            updateProgress(c + 1, noOfRecords);
                                            Platform.runLater(() -> {
                                                notificationPane.setText("Uploading Records. Please wait... " + (c + 1) + " of " + noOfRecords);
                                            });
                                            // POI returns null for a row that was never written,
                                            // so blank rows are skipped. Within a row, a missing
                                            // or wrongly typed cell falls back to an empty string
                                            // or 0.
                                            Row myRow = ws.getRow(b);
                                            if (myRow == null) continue;
                                            try {
                                                // Upload columns: item type, item code, description, unit price,
                                                // quantity, discount, sales rep, fixed asset, kilometres

                                                String tType = "";
                                                String itemNo = "";
                                                String tDescription = "";
                                                String tSalesRep = "";
                                                String tFixedAsset = "";
                                                double tUnitPrice = 0;
                                                double tQuantity = 0;
                                                double tDiscount = 0;
                                                double tKiloMetres = 0;

                                                try {
                                                    Cell myCell = myRow.getCell(0);
                                                    tType = myCell.toString();
                                                } catch (Exception t) {
                                                    tType = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(1);
                                                    // Text columns use Cell.toString, so an item code
                                                    // stored as a number comes back in numeric form, for
                                                    // example 1001 as "1001.0".
                                                    itemNo = myCell.toString().trim();
                                                } catch (Exception t) {
                                                    itemNo = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(2);
                                                    tDescription = myCell.toString().trim();
                                                } catch (Exception t) {
                                                    tDescription = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(3);
                                                    // getNumericCellValue throws for a text cell, so a
                                                    // price typed as text is sent as 0.
                                                    tUnitPrice = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tUnitPrice = 0;
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(4);
                                                    tQuantity = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tQuantity = 0;
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(5);
                                                    tDiscount = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tDiscount = 0;
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(6);
                                                    tSalesRep = myCell.toString().trim();
                                                } catch (Exception t) {
                                                    tSalesRep = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(7);
                                                    tFixedAsset = myCell.toString().trim();
                                                } catch (Exception t) {
                                                    tFixedAsset = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(8);
                                                    tKiloMetres = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tKiloMetres = 0;
                                                }

                                                Map<String, Object> params = new LinkedHashMap();
                                                params.put("invoiceNo", invoiceNo.getText());
                                                params.put("itemType", tType);
                                                params.put("itemNo", itemNo);
                                                params.put("description", tDescription);
                                                params.put("unitPrice", tUnitPrice);
                                                params.put("quantity", tQuantity);
                                                params.put("discount", tDiscount);
                                                params.put("salesRep", tSalesRep);
                                                params.put("fixedAsset", tFixedAsset);
                                                params.put("kiloMetres", tKiloMetres);

                                                // The reply for each row is only printed. A row the
                                                // server rejects doesn't stop the loop and shows
                                                // nothing in the form.
                                                String response = Config.loadDataFromPhp("mastercreate?type=vendorinvoicelines", params, getUser());
                                                System.out.println(response);
                                            } catch (Exception o) {
                                            }
                                        }
                                        // The lines reload once after the whole sheet rather than
                                        // per row; loadInvoiceLines starts its own thread.
                                        loadInvoiceLines();
                                        Platform.runLater(() -> {
                                            notificationPane.hide();
                                        });
                                        return null;
                                    }
                                };

                                Thread backgroundThread = new Thread(task);
                                backgroundThread.setDaemon(true);
                                backgroundThread.start();
                            }
                        } catch (Exception t) {
                        }
                    }
                });
            }
        });

        // Closes the window instead of posting again when the loaded invoice is already posted.
        // Otherwise it saves, confirms with a dialog worded for posting or for approving an
        // L.P.O., and calls PurchaseHeader.postInvoice with the document number. Success closes
        // the window and reports on GeneralListController's shared pane; failure stays in this
        // form.
        postInvoice.setOnAction(event -> {
            boolean error = false;
            try {
                // Without a loaded invoice, getInvoice is null. The NullPointerException is
                // printed and posting continues as for an unposted document.
                if (getInvoice().isPosted() == true) {
                    error = true;
                    Stage stage = (Stage) postInvoice.getScene().getWindow();
                    stage.close();
                    return;
                }
            } catch (Exception t) {
                t.printStackTrace();
            }

            // Unsaved header edits go to the server before the post, and a failed save stops the
            // post here.
            if (saveInvoice()) {
                if (!error) {

                    String tInvoiceNo = invoiceNo.getText().trim();
                    // With no document number there is nothing to post, and the click does nothing
                    // more.
                    if (!tInvoiceNo.isEmpty()) {
                        try {
                            String title = "Confirm Post";
                            String headerText = "Posting the document results in a change in financial position. ";
                            String contentText = "Are you sure you want to post the document number " + tInvoiceNo + "?";

                            if (getDocumentType().equalsIgnoreCase("lpo")) {
                                title = "Approve L.P.O";
                                headerText = "Approving the L.P.O cannot be undone. ";
                                contentText = "Are you sure you want to approve L.P.O " + tInvoiceNo + "?";
                            }

                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle(title);
                            alert.setHeaderText(headerText);
                            alert.setContentText(contentText);

                            Optional<ButtonType> result = alert.showAndWait();
                            // Only OK posts; any other button leaves the document unchanged.
                            if (result.get() == ButtonType.OK) {
                                try {
                                    // The post call runs on the FX thread, so the window waits for
                                    // the server's answer.
                                    JsonResponses jr = new PurchaseHeader().postInvoice(tInvoiceNo, getUser());
                                    if (jr.isStatus()) {
                                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                                        GeneralListController.publicNotificationPane.show();
                                        Stage stage = (Stage) postInvoice.getScene().getWindow();
                                        stage.close();
                                    } else {
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    }
                                } catch (Exception t) {
                                    notificationPane.setText("We encountered an error while posting the vendor invoice. Please try again later");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();
                                }
                            }
                        } catch (Exception r) {
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates or updates the header on the server and reports whether the server accepted it; a
     * posted form returns false without any request. A new document sends an empty documentNo. On
     * success the number from getOverLoad1 goes into invoiceNo, which is how the line, approval
     * and posting calls find the document. Unset vendor, date, location, debit invoice or reason
     * are sent as "" or 0.
     */
    public boolean saveInvoice() {
        if (posted) {
            showDocumentAlreadyPosted();
            return false;
        } else {
            boolean isNew = false;
            String tInvoiceNo = invoiceNo.getText().trim();
            if (tInvoiceNo.isEmpty()) {
                tInvoiceNo = "";
                isNew = true;
            }
            String tvendorNo = "";
            String tInvoiceDate = "";

            int shopLocationCode = 0;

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
            String tLpoNo = "";
            String tExternalDocNo = "";
            String tEntryNo = "";
            String tComment = "";
            String tEntryType = "";
            String tDebitInvoiceNo = "";
            int debitReason = 0;

            try {
                tLpoNo = lpoNo.getText().trim();
            } catch (Exception r) {
            }
            try {
                tEntryNo = kraEntryNo.getText().trim();
            } catch (Exception r) {
            }
            try {
                tComment = comment.getText().trim();
            } catch (Exception r) {
            }
            try {
                tExternalDocNo = supplierInvoiceNo.getText().trim();
            } catch (Exception r) {
            }
            // An unset entry type throws on trim, and the first option is sent instead.
            try {
                tEntryType = entryType.getValue().trim();
            } catch (Exception i) {
                tEntryType = entryType.getItems().get(0);
            }
            try {
                tDebitInvoiceNo = debitInvoice.getValue().getDocumentNo();
            } catch (Exception u) {
                tDebitInvoiceNo = "";
            }
            try {
                debitReason = reason.getValue().getId();
            } catch (Exception u) {
                debitReason = 0;
            }

            String response = "";
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("documentType", getDocumentType());
                params.put("documentNo", tInvoiceNo);
                params.put("vendor", tvendorNo);
                params.put("purchaseDate", tInvoiceDate);
                params.put("shopLocationCode", shopLocationCode);
                params.put("lpoNo", tLpoNo);
                params.put("entryNo", tEntryNo);
                params.put("comment", tComment);
                params.put("externalDocNo", tExternalDocNo);
                params.put("entryType", tEntryType);
                // projectCode is sent as an empty string from this form.
                params.put("projectCode", "");
                params.put("debitReason", debitReason);
                params.put("debitInvoiceNo", tDebitInvoiceNo);
                response = Config.loadDataFromPhp("mastercreate?type=purchaseheader", params, getUser());
                System.out.println(response);
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);
                // Only a successful reply replaces the number; a refusal keeps the current one.
                // The reply message is shown in both cases, so callers that act after a save show
                // their own notice over it.
                if (jr.isStatus()) {
                    invoiceNo.setText(jr.getOverLoad1());
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                return jr.isStatus();
            } catch (Exception o) {
                notificationPane.setText(o.getMessage());
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        }
    }

    /**
     * Fetches the lines for the number currently in invoiceNo on a daemon thread, sums quantity,
     * discount and amount, and sets the table and totals on the FX thread. The masker covers the
     * table while this runs. The service-only columns are shown once any line is a service, and
     * this method doesn't hide them again.
     */
    public void loadInvoiceLines() {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> maskerPane.setVisible(true));
                String tInvoiceNo = invoiceNo.getText().trim();

                ObservableList<PurchaseLines> allLines = new PurchaseLines().getAllLines(tInvoiceNo, getUser());
                // For example, lines with amounts 100 and 250.5, quantities 2 and 3 and discounts
                // 0 and 10 give totals of 350.5, 5 and 10.
                double tTotalAmount = allLines.stream().mapToDouble(PurchaseLines::getTotalAmount).sum();
                double tTotalQuantity = allLines.stream().mapToDouble(PurchaseLines::getQuantity).sum();
                double tTotalDiscount = allLines.stream().mapToDouble(PurchaseLines::getDiscount).sum();
                int hasServices = allLines.stream().filter(v -> v.getItemType().equalsIgnoreCase("Services")).collect(Collectors.toList()).size();
                Platform.runLater(() -> {
                    invoiceLines.setItems(allLines);
                    totalQuantity.setText(Config.formatNumber(tTotalQuantity));
                    totalAmount.setText(Config.formatNumber(tTotalAmount));
                    totalDiscount.setText(Config.formatNumber(tTotalDiscount));

                    if (hasServices > 0) {
                        colSalesRep.setVisible(true);
                        colVehicle.setVisible(true);
                        colKms.setVisible(true);
                    }

                    maskerPane.setVisible(false);
                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Opens the line editor modally from /fxml/edit_purchase_line.fxml and waits until it closes;
     * Escape closes it. The editor receives the user, the item list, the line and the document
     * type. The lines reload when the window hides, whether or not anything changed.
     */
    public void editEntry(PurchaseLines details) {
        //Open the edit screen for the selected line
        try {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            // The stream is closed by try-with-resources once the FXML has loaded. A missing
            // resource makes getResource return null, and the outer catch then shows the support
            // message.
            try (InputStream in = getClass().getResource("/fxml/edit_purchase_line.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            Scene editMember = new Scene(itemPane);
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editMember);
            EditPurchaseLineController controller = loader.getController();
            controller.setUser(getUser());
            // Passes allItems as it stands, which is null until loadItems has finished.
            controller.setItems(allItems);
            controller.setLine(details);
            controller.setDocumentType(getDocumentType());
            stage.setTitle("Edit Sales");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // The reload is queued on the FX thread rather than run inside the hiding
                    // handler itself.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadInvoiceLines();
                        }
                    });
                }
            });
            stage.showAndWait();
        } catch (Exception p) {
            p.printStackTrace();
            notificationPane.setText("An error occurred while loading your edit record screen. Please contact support");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    private void showDocumentAlreadyPosted() {
        notificationPane.setText("You cannot make any changes as the document is no longer open");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();
    }

    private void showActionRestricted() {
        notificationPane.setText("This action has been restricted");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();
    }

    /**
     * Loads shop items on a daemon thread, sorts them by name, fills the item box and keeps the
     * list in allItems for editEntry. The search button shows Config.getLoader's graphic meanwhile
     * and gets back the graphic captured before the task started. The box gets shop items whatever
     * line type is currently selected.
     */
    private void loadItems() {
        Node original = searchItem.getGraphic();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    searchItem.setGraphic(Config.getLoader());
                });
                ObservableList<ShopItem> myItems = new ShopItem().getAllItems(getUser());
                myItems.sort(Comparator.comparing(ShopItem::getName));
                allItems = myItems;

                Platform.runLater(() -> {
                    item.setItems(myItems);
                    searchItem.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Same loader pattern as loadItems, for vendors sorted by vendor name. Filling the list
     * doesn't pick a vendor, so the invoice load waits for a selection.
     */
    private void loadVendors() {
        Node original = search.getGraphic();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    search.setGraphic(Config.getLoader());
                });
                ObservableList<Vendor> allVendors = new Vendor().getAllVendors(user);
                allVendors.sort(Comparator.comparing(Vendor::getVendorName));

                Platform.runLater(() -> {
                    vendor.setItems(allVendors);
                    search.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Fetches the selected vendor's invoices, sorted on getInvoiceDate, into the debit-invoice
     * box; saveInvoice sends the chosen one's document number as debitInvoiceNo. It runs on each
     * vendor change, and the vendor is read inside the task.
     */
    private void loadVendorInvoices() {
        Node original = searchInvoice.getGraphic();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> searchInvoice.setGraphic(Config.getLoader()));
                ObservableList<PurchaseHeader> allInvoices = new PurchaseHeader().getVendorInvoices(vendor.getValue(), true, user);
                allInvoices.sort(Comparator.comparing(PurchaseHeader::getInvoiceDate));

                Platform.runLater(() -> {
                    debitInvoice.setItems(allInvoices);
                    searchInvoice.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Loads the "DebitNote" reasons into the reason box; only setDocumentType starts it, for debit
     * notes. saveInvoice sends the chosen reason's id, or 0.
     */
    private void loadNoteReasons() {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                ObservableList<NoteReasons> allReasons = new NoteReasons().getAllReasons("DebitNote", user);
                Platform.runLater(() -> reason.setItems(allReasons));
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Fills the vehicle box with fixed assets, unsorted. addLine sends the chosen asset's number
     * for a service that requires a fixed asset.
     */
    private void loadFixedAssets() {
        Node original = searchFixedAsset.getGraphic();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    searchFixedAsset.setGraphic(Config.getLoader());
                });
                ObservableList<FixedAssets> allAssets = new FixedAssets().getAllAssets(true, getUser());

                Platform.runLater(() -> {
                    vehicle.setItems(allAssets);
                    searchFixedAsset.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Fills the sales-rep box with users, unsorted. addLine sends the chosen user's user name for
     * a service that requires a sales rep.
     */
    private void loadSalesReps() {
        Node original = searchSalesRep.getGraphic();

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> searchSalesRep.setGraphic(Config.getLoader()));
                ObservableList<User> allPeps = new User().getAllUsers(true, user);
                Platform.runLater(() -> {
                    salesRep.setItems(allPeps);
                    searchSalesRep.setGraphic(original);
                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Replaces the approved-quantity cells with links showing each line's approved quantity.
     * Clicking one opens a text dialog and passes the entered text to editApprovedAmount. It
     * replaces the column's value factory set in initialize with one that yields the whole line.
     */
    public void editApprovedQuantity() {
        //Approved quantity link that opens an edit dialog
        Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>> confirmCellFactory
                = new Callback<TableColumn<PurchaseLines, PurchaseLines>, TableCell<PurchaseLines, PurchaseLines>>() {
                    @Override
                    public TableCell<PurchaseLines, PurchaseLines> call(final TableColumn<PurchaseLines, PurchaseLines> param) {
                        final TableCell<PurchaseLines, PurchaseLines> cell = new TableCell<PurchaseLines, PurchaseLines>() {

                            private final Hyperlink btn = new Hyperlink("Edit");

                            {
                                btn.setOnAction((ActionEvent event) -> {
                                    PurchaseLines data = getTableView().getItems().get(getIndex());
                                    // The prefill uses the raw double, for example "5.0", not the
                                    // formatted string shown on the link.
                                    TextInputDialog alert = new TextInputDialog(data.getApprovedQuantity() + "");
                                    alert.setHeaderText("Approved Quantity");
                                    alert.setTitle("Edit Approved Quantity");
                                    alert.setContentText("Edit Approved Quantity");

                                    Optional<String> result = alert.showAndWait();
                                    // A cancelled dialog gives an empty Optional, so nothing is
                                    // sent.
                                    result.ifPresent((String approvedQuantity) -> {
                                        editApprovedAmount(approvedQuantity, data);
                                    });
                                });
                            }

                            @Override
                            public void updateItem(PurchaseLines item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    btn.setText(item.getApprovedQuantityString());
                                    setGraphic(btn);
                                }
                            }
                        };
                        return cell;
                    }
                };

        colApprovedQuantity.setCellFactory(confirmCellFactory);
        colApprovedQuantity.setCellValueFactory((Callback<TableColumn.CellDataFeatures<PurchaseLines, PurchaseLines>, ObservableValue<PurchaseLines>>) features -> new ReadOnlyObjectWrapper(features.getValue()));
    }

    /**
     * Parses the entered text and sends it with the line's id, item code, item and document types
     * and the header number. On success it updates the line in memory and refreshes the table
     * instead of fetching every line again. Text that is not a number, such as "abc", throws
     * NumberFormatException before any request and is only printed.
     */
    public void editApprovedAmount(String approvedAmount, PurchaseLines line) {
        try {
            double tApproved = Double.parseDouble(approvedAmount.trim());
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("lineId", line.getLineId());
            params.put("approvedQuantity", tApproved);
            params.put("itemCode", line.getItemNo());
            params.put("itemType", line.getItemType());
            params.put("documentType", line.getDocumentType());
            params.put("headerNo", invoiceNo.getText());

            String response = Config.loadDataFromPhp("masterupdate?type=edit_approved_quantity", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                line.setApprovedQuantity(tApproved);
                // Success hides the pane instead of showing the server's message; only a refusal
                // is shown.
                notificationPane.hide();
                invoiceLines.refresh();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

}
