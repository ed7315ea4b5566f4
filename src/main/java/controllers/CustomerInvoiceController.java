/*
 * Drives one sales document form, which may be an invoice, quote, order, credit note, tenant
 * invoice or store requisition; setDocumentType decides the form's layout and which lookups it
 * loads. The FXML loader injects the controls and calls initialize, which wires every handler, and
 * then the caller must call setUser before setDocumentType and, for an existing document,
 * setSalesHeader. saveInvoice sends the header and writes the server-assigned number back into
 * invoiceNo. Lines are added, edited, deleted or imported against that number, and each change
 * reloads the table through loadInvoiceLines. Lookups run on daemon threads and reach the controls
 * through Platform.runLater.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.Customer;
import classes.FixedAssets;
import classes.Floor;
import classes.JsonResponses;
import classes.LineNumbersCellFactory;
import classes.Project;
import classes.Property;
import classes.Region;
import classes.SalesHeader;
import classes.SalesLines;
import classes.ShopItem;
import classes.ShopLocation;
import classes.Units;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import edms.FilesController;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.io.File;
import java.io.InputStream;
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
import javafx.collections.FXCollections;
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
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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

public class CustomerInvoiceController implements Initializable {

    /**
     * Set to true only by setSalesHeader when the loaded header is posted, and never set back
     * within this controller. addLine and the edit and delete buttons in each row read it and
     * refuse changes.
     */
    boolean posted = false;
    /**
     * Compared case-insensitively throughout, with values such as SalesInvoice, SalesQuote,
     * SalesOrder, CreditNote, tenantInvoice and StoreRequisition. It is also sent with every
     * header, line, post and print request. It stays null until setDocumentType runs, so handlers
     * that read it need that call first.
     */
    private String documentType;
    /**
     * Shop items sorted by name, filled by loadItems on a worker thread. The item combo reuses
     * them when the line type is Items, and editEntry hands them to the line editor.
     */
    private ObservableList<ShopItem> allItems;
    /**
     * Every unit of the chosen property, kept whole so the floor handler can filter it by floor
     * without another server request.
     */
    ObservableList<Units> allUnits = FXCollections.observableArrayList();
    /**
     * Fixed assets offered as vehicles for store requisitions. setDocumentType replaces this list
     * on a worker thread, and editEntry passes whichever list is current when it opens, which is
     * the initial empty list if the load has not finished.
     */
    ObservableList<FixedAssets> myAssets = FXCollections.observableArrayList();
    /**
     * Price lookup filled by loadPrices and read by the item handler. Each key joins the item
     * code, the text "group" and a pricing group id; for example, code A17 with group 3 gives the
     * key "A17group3".
     */
    HashMap<String, Double> pricingEntries = new HashMap<String, Double>();
    /**
     * Category passed to ChargeItem.getChargeItems when the line type is Services. It is 1 by
     * default, and setDocumentType switches it to 5 for tenant invoices.
     */
    int chargeItemCategory = 1;

    public ObservableList<Units> getAllUnits() {
        return allUnits;
    }

    /**
     * The property handler replaces this whole list, so the floor filter and the unit combo always
     * work on the units of the latest property.
     */
    public void setAllUnits(ObservableList<Units> allUnits) {
        this.allUnits = allUnits;
    }

    public ObservableList<ShopItem> getAllItems() {
        return allItems;
    }

    public void setAllItems(ObservableList<ShopItem> allItems) {
        this.allItems = allItems;
    }

    public String getDocumentType() {
        return documentType;
    }

    /**
     * Shapes the form for one document kind and starts the lookups that kind needs, so it must
     * follow setUser, because every background load passes getUser to the server. The kinds are
     * checked one after another rather than as else-if. Only the StoreRequisition branch and its
     * else change the table's columns.
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
        // These four start hidden for every kind, and the branches below switch back on only the
        // ones they need. initialize binds managed to visible for all four, so a hidden box also
        // gives up its layout space.
        projectHbox.setVisible(false);
        regionHBox.setVisible(false);
        loadingSheet.setVisible(false);
        convertQuote.setVisible(false);
        // Sales invoices hide the earlier-invoice picker and are the only kind that shows the
        // loading sheet button here.
        if (documentType.equalsIgnoreCase("SalesInvoice")) {
            invoiceHbox.setVisible(false);
            loadingSheet.setVisible(true);
        }
        // Quotes cannot be posted and have no location. The convert button is shown so the quote
        // can become a standard invoice or an express sale.
        if (documentType.equalsIgnoreCase("SalesQuote")) {
            docNoLabel.setText("Quote No:");
            docDateLabel.setText("Quote Date:");
            postInvoice.setVisible(false);
            saveInvoice.setText("Save Quote");
            invoiceHbox.setVisible(false);
            shopLocationHbox.setVisible(false);
            convertQuote.setVisible(true);
        }
        // Orders reuse the convert button, relabelled as an approve button. Its handler in
        // initialize reads the document type to decide which action to run.
        if (documentType.equalsIgnoreCase("SalesOrder")) {
            docNoLabel.setText("Order No:");
            docDateLabel.setText("Order Date:");
            postInvoice.setVisible(false);
            saveInvoice.setText("Save order");
            invoiceHbox.setVisible(false);
            shopLocationHbox.setVisible(true);
            convertQuote.setText("Approve Order");
            convertQuote.setVisible(true);
        }
        // Credit notes start in the approval flow: post and reject stay hidden until
        // setSalesHeader finds a Pending status. invoiceHbox is not hidden here, so the picker for
        // the invoice whose lines are copied stays as the FXML left it.
        if (documentType.equalsIgnoreCase("CreditNote")) {
            docNoLabel.setText("Credit Note No:");
            docDateLabel.setText("Credit Note Date:");
            postInvoice.setText("Post Credit Note");
            saveInvoice.setText("Save Credit Note");
            postInvoice.setVisible(false);
            reject.setVisible(false);
            sendApproval.setVisible(true);
        }
        // Tenant invoices find the customer through property, floor and unit rather than through
        // sales rep, region or location, and relabel the customer field as Tenant.
        if (documentType.equalsIgnoreCase("tenantInvoice")) {
            regionHBox.setVisible(false);
            salesRepHbox.setVisible(false);
            shopLocationHbox.setVisible(false);
            projectHbox.setVisible(false);
            customerLabel.setText("Tenant: ");
            customer.setPromptText("Tenant");
            propertyHbox.setVisible(true);
            unitHbox.setVisible(true);
            floorHBox.setVisible(true);
        }
        // Requisitions record a vehicle and kilometres on each line instead of type, description
        // and discount, and have no customer, comment or reference. The removed columns are not
        // added back anywhere in this controller.
        if (documentType.equalsIgnoreCase("StoreRequisition")) {
            docNoLabel.setText("Doc No:");
            docDateLabel.setText("Doc Date:");
            postInvoice.setText("Post Requisition");
            saveInvoice.setText("Save Requisition");
            typeVBox.setVisible(false);
            descriptionVBox.setVisible(false);
            discountVBox.setVisible(false);
            invoiceLines.getColumns().remove(colType);
            invoiceLines.getColumns().remove(colDiscount);
            kilometresVBox.setVisible(true);
            vehicleVBox.setVisible(true);
            invoiceHbox.setVisible(false);
            commentHbox.setVisible(false);
            referenceHbox.setVisible(false);
            customerHBox.setVisible(false);
        } else {
            // Every other kind drops the vehicle and kilometres columns and hides their input
            // boxes.
            invoiceLines.getColumns().remove(colKilometres);
            invoiceLines.getColumns().remove(colVehicle);
            kilometresVBox.setVisible(false);
            vehicleVBox.setVisible(false);
        }

        // Tenant invoices load properties instead of items, prices and customers. Their customer
        // list comes later from the chosen unit through loadUnitTenants, so the plain customer
        // search button is hidden.
        if (this.getDocumentType().equalsIgnoreCase("tenantInvoice")) {
            chargeItemCategory = 5;
            try {
                // The property list is fetched on the calling thread, unlike the other lookups.
                // Any failure is swallowed and leaves the property combo empty.
                ObservableList<Property> allProperties = new Property().getAllProperties(this.getUser());
                allProperties.sort(Comparator.comparing(Property::getName));
                property.setItems(allProperties);
            } catch (Exception e2) {
            }
            search.setVisible(false);
        } else {
            // Items and pricing entries load on their own daemon threads in parallel, so the item
            // combo and the group prices become available independently of each other.
            loadItems();
            loadPrices();
            // Requisitions need vehicles rather than customers. The button's graphic is captured
            // before the task starts, so the restore puts back the real graphic and not the
            // spinner.
            if (this.getDocumentType().equalsIgnoreCase("StoreRequisition")) {
                Node original = searchVehicle.getGraphic();
                Task task1;
                task1 = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            ProgressIndicator loader = new ProgressIndicator();
                            loader.setPrefWidth(15);
                            loader.setPrefHeight(15);
                            searchVehicle.setGraphic(loader);
                        });
                        // Runs on the worker thread. The field is replaced rather than filled, so
                        // anything already holding the previous list keeps the previous contents.
                        myAssets = new FixedAssets().getAllAssets(true, getUser());
                        Platform.runLater(() -> {
                            vehicle.setItems(myAssets);
                            searchVehicle.setGraphic(original);
                        });
                        return null;
                    }
                };
                Thread backgroundThread = new Thread(task1);
                backgroundThread.setDaemon(true);
                backgroundThread.start();
            } else {
                this.loadCustomers();
            }
            // A second task loads projects, locations, regions and users behind a single
            // notification for every kind except tenant invoices. It shows the four lists together
            // once all of them have arrived.
            Task task1;
            task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        notificationPane.setText("Loading Values. Please wait");
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.show();
                    });
                    ObservableList<Project> allProjects = new Project().getAllProjects(getUser());
                    ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
                    ObservableList<Region> allRegions = new Region().getAllRegions(getUser());
                    ObservableList<User> allUsers = new User().getAllUsers(true, getUser());
                    allUsers.sort(Comparator.comparing(User::getFullName));

                    Platform.runLater(() -> {
                        project.setItems(allProjects);
                        shopLocation.setItems(allLocations);
                        // With exactly one location it is preselected; with none or several the
                        // user must choose. Choosing a sales rep later overrides this through the
                        // sales rep handler.
                        if (allLocations.size() == 1) {
                            shopLocation.setValue(shopLocation.getItems().get(0));
                        }
                        region.setItems(allRegions);
                        salesRep.setItems(allUsers);
                        notificationPane.hide();
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }

    }

    /**
     * Logged-in user passed to every server call. It must be set before setDocumentType or
     * setSalesHeader, since both start requests that read it.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Fetches every shop item on a daemon thread and sorts it by name. It stores the result
     * through setAllItems, then shows it in the item combo on the FX thread, with a loader graphic
     * on the search button in the meantime.
     */
    private void loadItems() {
        Node original = searchItem.getGraphic();
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> searchItem.setGraphic(Config.getLoader()));
                ObservableList<ShopItem> myItems = new ShopItem().getAllItems(getUser());
                myItems.sort(Comparator.comparing(ShopItem::getName));
                // Stored on the worker thread before the runLater below reads allItems, so the
                // combo receives this same sorted list.
                setAllItems(myItems);
                Platform.runLater(() -> {
                    item.setItems(allItems);
                    searchItem.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Fetches the pricing group entries and keeps the first object of the returned JSON array as
     * the lookup map. The map is raw, so the item handler turns each value into a string before
     * parsing it, which works for both numeric and text values.
     */
    private void loadPrices() {
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                });
                String response = Config.loadDataFromPhp("masterfetch?type=pricing_group_entries", new HashMap<>(), getUser());
                // Only element 0 is used. An empty array throws inside the task, and
                // pricingEntries keeps its previous contents.
                pricingEntries = new Gson().fromJson(response, HashMap[].class)[0];
                Platform.runLater(() -> {
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Loads all customers sorted by name. It reads the user field directly, so setUser must come
     * first.
     */
    private void loadCustomers() {
        // The button's current graphic is saved before the loader replaces it, then restored once
        // the sorted customers are in the combo.
        Node original = search.getGraphic();
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> search.setGraphic(Config.getLoader()));
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(user);
                allCustomers.sort(Comparator.comparing(Customer::getCustomerName));
                Platform.runLater(() -> {
                    customer.setItems(allCustomers);
                    search.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    public SalesHeader getInvoice() {
        return salesHeader;
    }

    /**
     * Fills the form from an existing header, locks it when the header is posted, then loads the
     * header's lines and attached files. Each field is set in its own try, so a missing value
     * leaves the others intact. It must follow setDocumentType, because the credit note check at
     * the end reads the document type.
     */
    public void setSalesHeader(SalesHeader header) {
        // Stored before anything else, so getInvoice returns it even if a later step fails. The
        // post, approval and reject handlers read it to close the window at once for a posted
        // document.
        this.salesHeader = header;
        try {
            try {
                customer.setValue(header.getCustomer());
            } catch (Exception ex) {
            }
            try {
                invoiceDate.setValue(Config.stringToLocalDate(header.getSales_date()));
            } catch (Exception u) {
            }
            try {
                shopLocation.setValue(header.getLocation());
            } catch (Exception u) {
            }
            try {
                System.out.println("The invoice no is " + header.getInvoice());
                // The invoice combo's handler is detached while its value is set, because that
                // handler copies credit note lines from the chosen invoice whenever the table is
                // empty. Reattaching it keeps later user choices working, and getCustomerInvoices
                // then fills the options for the current customer.
                EventHandler<ActionEvent> invoiceHandler = invoice.getOnAction();
                invoice.setOnAction(null);
                invoice.setValue(header.getInvoice());
                invoice.setOnAction(invoiceHandler);
                getCustomerInvoices();
            } catch (Exception u) {
            }
            try {
                salesRep.setValue(header.getSalesRep());
            } catch (Exception u) {
            }
            // A posted document is read only: save, post, add line and upload are disabled, the edit and delete
            // columns are removed, and the posted flag makes any remaining line buttons refuse
            // changes.
            if (header.isPosted()) {
                postInvoice.setDisable(true);
                saveInvoice.setDisable(true);
                addLine.setDisable(true);
                uploadLines.setDisable(true);
                loadingSheet.setVisible(false);
                convertQuote.setVisible(false);
                posted = true;
                invoiceLines.getColumns().remove(colDelete);
                invoiceLines.getColumns().remove(colEdit);
            }
        } catch (Exception ex) {
        }
        // Set outside the try blocks: loadInvoiceLines and loadFiles both query by the text of
        // invoiceNo, so it must be in place before the two calls below.
        invoiceNo.setText(header.getDoc_no());
        try {
            reference.setText(header.getReference());
        } catch (Exception u) {
        }
        try {
            comment.setText(header.getComment());
        } catch (Exception u) {
        }
        loadInvoiceLines();
        this.loadFiles(invoiceNo.getText().trim());
        // For credit notes, a Pending status means the note awaits a decision, so post and reject
        // are offered and send for approval is hidden. Any other status shows only send for
        // approval.
        if (this.getDocumentType().equalsIgnoreCase("CreditNote")) {
            if (header.getStatus().equalsIgnoreCase("Pending")) {
                postInvoice.setVisible(true);
                reject.setVisible(true);
                sendApproval.setVisible(false);
                shopLocationHbox.setVisible(false);
            } else {
                postInvoice.setVisible(false);
                reject.setVisible(false);
                sendApproval.setVisible(true);
            }
        }

    }

    /**
     * Header last passed to setSalesHeader, or null for a new document. In that case
     * getInvoice().isPosted() throws inside the handlers' try blocks, the exception is ignored and
     * the handler carries on.
     */
    SalesHeader salesHeader;

    /**
     * Reloads the lines for the number in invoiceNo on a daemon thread and recomputes the footer
     * totals from them. It is called after every successful add, delete, import, credit note copy
     * and edit, so the table follows the server. Example: lines with totals 100 and 50 and
     * quantities 2 and 1 show 150 and 3.
     */
    public void loadInvoiceLines() {
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    maskerPane.setVisible(true);
                });
                // Read when the task runs, so a number assigned by a save just before this call is
                // the one queried.
                String tInvoiceNo = invoiceNo.getText().trim();
                ObservableList<SalesLines> allLines = new SalesLines().getAllLines(tInvoiceNo, getDocumentType(), getUser());
                double tTotalExclVat = allLines.stream().mapToDouble(SalesLines::getTotalExclVAT).sum();
                double tTotalVAt = allLines.stream().mapToDouble(SalesLines::getTotalVAT).sum();
                // Only the amount and quantity sums reach the footer. initialize binds those
                // labels to the column widths, so each sum sits under its own column.
                double tTotal = allLines.stream().mapToDouble(SalesLines::getTotalAmount).sum();
                double tQuantity = allLines.stream().mapToDouble(SalesLines::getQuantity).sum();
                Platform.runLater(() -> {
                    invoiceLines.setItems(allLines);
                    maskerPane.setVisible(false);
                    totalAmount.setText(Config.formatNumber(tTotal));
                    totalQuantity.setText(Config.formatNumber(tQuantity));
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @FXML
    private HBox shopLocationHbox;
    @FXML
    private Label customerLabel;
    @FXML
    private HBox regionHBox;
    @FXML
    private VBox realEstateOptions;
    @FXML
    private HBox salesRepHbox;
    /**
     * initialize replaces this with the pane returned by Config.setUpNotificationPane, so every
     * message in this controller goes to that returned pane.
     */
    @FXML
    NotificationPane notificationPane;
    @FXML
    DatePicker invoiceDate;
    @FXML
    SplitPane holder;
    /**
     * Container whose content loadFiles swaps for a file view of the current document.
     */
    @FXML
    VBox edms;
    /**
     * Covers the table while loadInvoiceLines fetches, and is hidden again once the lines and
     * totals are set.
     */
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private Label totalLabel;
    @FXML
    private Label totalQuantity;
    @FXML
    private Label totalUnitPrice;
    @FXML
    private Label totalDiscount;
    @FXML
    private Label totalAmount;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private ComboBox<User> salesRep;
    @FXML
    private Button searchSalesRep;
    /**
     * Holds the server-assigned document number. It is empty for a new document until saveInvoice
     * succeeds, and every line, file, post and print request reads its text.
     */
    @FXML
    private Hyperlink invoiceNo;
    @FXML
    private Label docNoLabel;
    @FXML
    private Label docDateLabel;
    @FXML
    private HBox projectHbox;
    @FXML
    private ComboBox<Project> project;
    @FXML
    private HBox propertyHbox;
    @FXML
    private ComboBox<Property> property;
    @FXML
    private HBox floorHBox;
    @FXML
    private ComboBox<Floor> floor;
    @FXML
    private HBox unitHbox;
    @FXML
    private ComboBox<Units> unit;
    @FXML
    private ComboBox<String> type;
    /**
     * Raw type because it holds ShopItem values for Items and ChargeItem values for Services. The
     * handlers cast the value according to the current line type.
     */
    @FXML
    private ComboBox item;
    @FXML
    private TextField description;
    @FXML
    private TextField quantity;
    @FXML
    private TextField unitPrice;
    @FXML
    private TextField discount;
    @FXML
    private VBox unitPriceVBox;
    @FXML
    private JFXButton addLine;
    @FXML
    private JFXButton uploadLines;
    @FXML
    private TableView<SalesLines> invoiceLines;
    @FXML
    private Button searchItem;
    @FXML
    private Button searchVehicle;

    @FXML
    private TableColumn rowCount;
    @FXML
    private TableColumn colType;
    @FXML
    private TableColumn colUnitOfMeasure;
    @FXML
    private TableColumn colItemNo;
    /**
     * Removed from the table, together with colDelete, when setSalesHeader loads a posted header.
     */
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDelete;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colQuantity;
    @FXML
    private TableColumn colDiscount;
    @FXML
    private TableColumn colUnitPrice;
    @FXML
    private TableColumn colTotalAmount;
    @FXML
    private TableColumn colVehicle;
    @FXML
    private TableColumn colKilometres;
    @FXML
    private JFXButton loadingSheet;
    @FXML
    private JFXButton convertQuote;
    @FXML
    private JFXButton postInvoice;
    @FXML
    private JFXButton sendApproval;
    @FXML
    private JFXButton reject;
    @FXML
    private JFXButton saveInvoice;
    @FXML
    private ComboBox<ShopLocation> shopLocation;
    @FXML
    private HBox commentHbox;
    @FXML
    private TextField comment;
    @FXML
    private HBox invoiceHbox;
    /**
     * Earlier invoices of the customer, as "number - date" strings filled by getCustomerInvoices.
     * The chosen text, trimmed, is sent as the source invoice when saving and when copying credit
     * note lines.
     */
    @FXML
    private ComboBox<String> invoice;
    @FXML
    private HBox referenceHbox;
    @FXML
    private HBox customerHBox;
    @FXML
    private TextField reference;
    @FXML
    private VBox typeVBox;
    @FXML
    private VBox descriptionVBox;
    @FXML
    private VBox discountVBox;
    @FXML
    private VBox kilometresVBox;
    @FXML
    private TextField kilometres;
    @FXML
    private VBox vehicleVBox;
    @FXML
    private ComboBox<FixedAssets> vehicle;
    @FXML
    private Button search;

    /**
     * Runs once after FXML injection and before setUser and setDocumentType. It only wires layout
     * and handlers, and reads the user and document type inside each handler when its event fires.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        maskerPane.setVisible(false);
        // The total label spans the row number, type, item, description and unit columns, so the
        // figures to its right sit under quantity, unit price, discount and amount. The width
        // bindings keep that alignment when columns are resized.
        totalLabel.prefWidthProperty().bind(rowCount.widthProperty().add(colType.widthProperty()).add(colItemNo.widthProperty()).add(colDescription.widthProperty()).add(colUnitOfMeasure.widthProperty()));
        totalQuantity.prefWidthProperty().bind(colQuantity.widthProperty());
        totalUnitPrice.prefWidthProperty().bind(colUnitPrice.widthProperty());
        totalDiscount.prefWidthProperty().bind(colDiscount.widthProperty());
        totalAmount.prefWidthProperty().bind(colTotalAmount.widthProperty());
        searchItem.setOnAction(e -> {
            searchItem();
        });
        // Sends the current vehicle list to Config.getObjectFromSelection as JSON and decodes the
        // chosen asset from the JSON reply. Any exception is swallowed.
        searchVehicle.setOnAction(e -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("fixedasset", gson.toJson(vehicle.getItems()), getUser());
                vehicle.setValue(gson.fromJson(response, FixedAssets.class));
            } catch (Exception e2) {
            }
        });
        // For credit notes, a new customer refreshes the list of that customer's invoices that can
        // be credited.
        customer.setOnAction(e -> {
            if (documentType.equalsIgnoreCase("CreditNote")) {
                getCustomerInvoices();
            }
        });
        // Each of these combos jumps to the first entry whose text starts with the keys the user
        // types.
        PrefixSelectionCustomizer.customize(customer);
        PrefixSelectionCustomizer.customize(item);
        PrefixSelectionCustomizer.customize(invoice);
        PrefixSelectionCustomizer.customize(salesRep);
        PrefixSelectionCustomizer.customize(vehicle);
        // Binding managed to visible makes hidden controls give up their space, so the visibility
        // changes in setDocumentType and setSalesHeader collapse the form instead of leaving gaps.
        realEstateOptions.managedProperty().bind(realEstateOptions.visibleProperty());
        regionHBox.managedProperty().bind(regionHBox.visibleProperty());
        invoiceHbox.managedProperty().bind(invoiceHbox.visibleProperty());
        unitPriceVBox.managedProperty().bind(unitPriceVBox.visibleProperty());
        salesRepHbox.managedProperty().bind(salesRepHbox.visibleProperty());
        shopLocationHbox.managedProperty().bind(shopLocationHbox.visibleProperty());
        projectHbox.managedProperty().bind(projectHbox.visibleProperty());
        propertyHbox.managedProperty().bind(propertyHbox.visibleProperty());
        floorHBox.managedProperty().bind(floorHBox.visibleProperty());
        unitHbox.managedProperty().bind(unitHbox.visibleProperty());
        postInvoice.managedProperty().bind(postInvoice.visibleProperty());
        sendApproval.managedProperty().bind(sendApproval.visibleProperty());
        reject.managedProperty().bind(reject.visibleProperty());
        typeVBox.managedProperty().bind(typeVBox.visibleProperty());
        descriptionVBox.managedProperty().bind(descriptionVBox.visibleProperty());
        discountVBox.managedProperty().bind(discountVBox.visibleProperty());
        kilometresVBox.managedProperty().bind(kilometresVBox.visibleProperty());
        vehicleVBox.managedProperty().bind(vehicleVBox.visibleProperty());
        customerHBox.managedProperty().bind(customerHBox.visibleProperty());
        commentHbox.managedProperty().bind(commentHbox.visibleProperty());
        referenceHbox.managedProperty().bind(referenceHbox.visibleProperty());
        loadingSheet.managedProperty().bind(loadingSheet.visibleProperty());
        convertQuote.managedProperty().bind(convertQuote.visibleProperty());
        // Choosing a sales rep moves the location to that user's warehouse, overriding any single
        // location that setDocumentType preselected.
        salesRep.setOnAction(e -> {
            shopLocation.setValue(salesRep.getValue().getWarehouse());
        });
        // New documents default to today; setSalesHeader overwrites the date for an existing one.
        invoiceDate.setValue(Config.getCurrentLocaldate());
        // The injected pane is handed to Config together with holder, and the field then points at
        // the pane Config returns.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // The approval buttons start hidden. Only the credit note paths in setDocumentType and
        // setSalesHeader show them.
        sendApproval.setVisible(false);
        reject.setVisible(false);
        // Prints the loading sheet for the current document. Header values go in as report
        // parameters, and the masterfetch salesline query selects this document's lines. A missing
        // customer throws, and the error is only printed.
        loadingSheet.setOnAction(e -> {
            try {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("saccoName", Config.saccoName);
                parameters.put("servedBy", user.getUserName());
                parameters.put("receiptNo", invoiceNo.getText().trim());
                parameters.put("customerName", customer.getValue().getCustomerName());
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("invoiceNo", invoiceNo.getText());
                params.put("docNo", invoiceNo.getText());
                params.put("docType", this.getDocumentType());
                new Config().printReport("Customer Invoice", "masterfetch?type=salesline", params, "loading_sheet.jasper", parameters, user);
            } catch (Exception u) {
                u.printStackTrace();
            }
        });
        // The same button approves orders and converts quotes. For a quote, the chosen target kind
        // is passed to convertQuote, and Cancel leaves the quote unchanged.
        convertQuote.setOnAction(e -> {
            if (getDocumentType().equalsIgnoreCase("SalesOrder")) {
                if (Config.showConfirmDialog("Approve Sales Order", null, "Are you sure you want to approve the sales order?")) {
                    System.out.println("Approve sales order and create stock request");
                }
            } else {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Convert Quotation");
                alert.setHeaderText("Which document would you like to convert the quotation to?");
                ButtonType buttonTypeOne = new ButtonType("Standard Invoice");
                ButtonType buttonTypeTwo = new ButtonType("Express Sale");
                ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == buttonTypeOne) {
                    convertQuote("SalesInvoice");
                } else if (result.get() == buttonTypeTwo) {
                    convertQuote("ExpressSale");
                }
            }
        });
        // Choosing an earlier invoice copies its lines into this credit note, but only while the
        // table is empty, so a later choice adds nothing. The header is saved first so the server
        // has a credit note number to attach the lines to. The copy then runs on a daemon thread.
        invoice.setOnAction(
                e -> {
                    if (invoiceLines.getItems().size() == 0) {
                        if (saveInvoice()) {
                            Task task1;
                            task1 = new Task<Void>() {
                                @Override
                                public Void call() {
                                    Platform.runLater(() -> {
                                        notificationPane.setText("Creating Lines. Please wait");
                                        notificationPane.setGraphic(new ProgressIndicator());
                                        notificationPane.show();
                                    });
                                    // creditNoteNo is read after saveInvoice, so a brand-new
                                    // document sends its newly assigned number.
                                    Map params = new LinkedHashMap<>();
                                    params.put("creditNoteNo", invoiceNo.getText().trim());
                                    params.put("invoiceNo", invoice.getValue().trim());
                                    params.put("documentType", getDocumentType());
                                    String response = Config.loadDataFromPhp("masterupdate?type=credit_note_lines", params, getUser());
                                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                    // loadInvoiceLines starts its own task, so this worker only
                                    // triggers the reload. The server's message below is shown
                                    // whether or not the copy succeeded.
                                    if (jr.isStatus()) {
                                        loadInvoiceLines();
                                    }
                                    Platform.runLater(() -> {
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    });
                                    return null;

                                }
                            };

                            Thread backgroundThread = new Thread(task1);
                            backgroundThread
                                    .setDaemon(true);
                            backgroundThread.start();
                        }
                    }
                }
        );
        // Loads the floors and all units of the chosen property on a daemon thread and shows every
        // unit until a floor is picked. The property code is read from the combo on the worker
        // thread.
        property.setOnAction(
                e -> {
                    Task task1;
                    task1 = new Task<Void>() {
                        @Override
                        public Void call() {
                            Platform.runLater(() -> {
                                notificationPane.setText("Loading Values. Please wait");
                                notificationPane.setGraphic(new ProgressIndicator());
                                notificationPane.show();
                            });
                            ObservableList allFloors = new Floor().getAllFloors(property.getValue().getPropertyCode(), getUser());
                            ObservableList allUnits = new Units().getAllUnits(property.getValue().getPropertyCode(), getUser());
                            Platform.runLater(() -> {
                                floor.setItems(allFloors);
                                setAllUnits(allUnits);
                                unit.setItems(getAllUnits());
                                notificationPane.hide();
                            });
                            return null;
                        }
                    };
                    Thread backgroundThread = new Thread(task1);
                    backgroundThread.setDaemon(true);
                    backgroundThread.start();
                }
        );
        // Keeps only the units whose floor id equals the chosen floor's id, filtering the full
        // list kept by the property handler. Example: choosing floor 2 leaves only the units whose
        // floor id is 2.
        floor.setOnAction(
                e -> {
                    ObservableList<Units> floorUnits = FXCollections.observableArrayList(
                            getAllUnits().stream().filter(v -> v.getFloor().getFloorId() == floor.getValue().getFloorId())
                                    .collect(Collectors.toList()));
                    unit.setItems(floorUnits);
                }
        );
        unit.setOnAction(
                e -> {
                    // Setting the floor fires the floor handler, which narrows the unit list to
                    // that floor and clears the choice, so the unit is chosen again; that choice,
                    // on its floor, loads the unit's tenants.
                    Units chosen = unit.getValue();
                    if (chosen != null && floor.getValue() != chosen.getFloor()) {
                        floor.setValue(chosen.getFloor());
                        unit.setValue(chosen);
                    } else if (chosen != null) {
                        loadUnitTenants();
                    }
                }
        );
        // Tenant invoices pick from the server's tenant selection without sending a list; other
        // kinds send the current customer list so the picker offers the same entries. Setting the
        // customer fires the customer handler, which for credit notes refreshes the earlier
        // invoices.
        search.setOnAction(
                e -> {
                    try {
                        if (getDocumentType().equalsIgnoreCase("tenantInvoice")) {
                            String response = new Config().getObjectFromSelection("tenant", getUser());
                            customer.setValue(new Gson().fromJson(response, Customer.class));
                        } else {
                            Gson gson = new Gson();
                            String response = new Config().getObjectFromSelection("customer", gson.toJson(customer.getItems()), getUser());
                            customer.setValue(gson.fromJson(response, Customer.class));
                        }
                    } catch (Exception e2) {
                    }
                }
        );
        // The chosen user comes back as JSON. Setting it fires the sales rep handler, which moves
        // the location to that user's warehouse.
        searchSalesRep.setOnAction(
                e -> {
                    try {
                        String response = new Config().getObjectFromSelection("user", getUser());
                        salesRep.setValue(new Gson().fromJson(response, User.class));
                    } catch (Exception e2) {
                    }
                }
        );
        // Only these two line types exist. The first is selected at the end of initialize, which
        // fires the type handler.
        type.getItems().add("Items");
        type.getItems().add("Services");
        // Swaps the item combo between charge items and shop items. Services always allow price
        // entry, because the item handler sets no price for charge items, while Items follow
        // Config.editPrices. Charge items are fetched on the FX thread each time Services is
        // chosen.
        type.setOnAction(
                e -> {
                    String typeValue = type.getValue();
                    if (typeValue.equalsIgnoreCase("Services")) {
                        ObservableList<ChargeItem> allChargeItems = new ChargeItem().getChargeItems(chargeItemCategory, getUser());
                        allChargeItems.sort(Comparator.comparing(ChargeItem::getName));
                        item.setItems(allChargeItems);
                        unitPrice.setDisable(false);
                        unitPriceVBox.setVisible(true);
                    } else if (typeValue.equalsIgnoreCase("Items")) {
                        ObservableList<ShopItem> allItems = this.getAllItems();
                        item.setItems(allItems);
                        unitPrice.setDisable(!Config.editPrices);
                    }
                }
        );
        // Fills the description, and for shop items also the unit price. Requisitions use the
        // buying price. Other documents use the customer's group entry when it is above zero and
        // otherwise the item's own price. Example: an entry of 95.0 under the item's key gives
        // 95.0; a missing key yields 0, which throws to the fallback.
        item.setOnAction(
                e -> {
                    try {
                        String typeValue = type.getValue();
                        if (typeValue.equalsIgnoreCase("Services")) {
                            ChargeItem ci = (ChargeItem) item.getValue();
                            description.setText(ci.getName());
                        } else if (typeValue.equalsIgnoreCase("Items")) {
                            ShopItem ci = (ShopItem) item.getValue();
                            description.setText(ci.getName());
                            if (getDocumentType().equalsIgnoreCase("StoreRequisition")) {
                                unitPrice.setText(ci.getBuyingPrice() + "");
                            } else {
                                // Use the customer's pricing group price when one is set, otherwise the item's own price
                                try {
                                    // Having no customer or no pricing group also throws, and the
                                    // catch falls back to the item's own price.
                                    int pricingGroupId = customer.getValue().getPricingGroup().getId();
                                    if (pricingGroupId > 0) {
                                        String key = ci.getCode() + "group" + pricingGroupId;
                                        double price
                                                = Double.parseDouble(pricingEntries.getOrDefault(key, 0.00) + "");
                                        if (price > 0) {
                                            unitPrice.setText(price + "");
                                        } else {
                                            throw new Exception();
                                        }
                                    }
                                } catch (Exception u) {
                                    u.printStackTrace();
                                    unitPrice.setText(ci.getPrice() + "");
                                }
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
        );
        // Selecting the first type fires the type handler, so the item combo and the price field
        // start in the Items state.
        type.setValue(type.getItems().get(0));
        // For shop items, price edits are allowed only when Config.editPrices is on.
        unitPrice.setDisable(!Config.editPrices);
        // These validators only mark empty fields in the form. addLine runs its own checks and
        // never consults them.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(quantity, Validator.createEmptyValidator("Quantity is required"));
        vs.registerValidator(unitPrice, Validator.createEmptyValidator("Unit Price is required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Description is required"));
        vs.registerValidator(item, Validator.createEmptyValidator("Item is required"));
        // The boolean result is not needed here, because saveInvoice reports success or failure on
        // the notification pane itself.
        saveInvoice.setOnAction(
                e -> {
                    saveInvoice();
                }
        );
        // Row numbers come from LineNumbersCellFactory rather than from the line data.
        rowCount.setCellFactory(
                new LineNumbersCellFactory()
        );
        // PropertyValueFactory calls the getter of each SalesLines whose name matches the given
        // property, and many columns use the string forms such as quantityString. A property with
        // no matching getter leaves its column blank.
        colType.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("itemType"));
        colItemNo.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("itemNo"));
        colDescription.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("description"));
        colQuantity.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("quantityString"));
        colDiscount.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("discountString"));
        colUnitPrice.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("unitPriceString"));
        colTotalAmount.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("totalAmountString"));
        colUnitOfMeasure.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("unitOfMeasure"));
        colVehicle.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("vehicle"));
        colKilometres.setCellValueFactory(
                new PropertyValueFactory<SalesLines, String>("kilometres"));
        // In the quantity field, Enter adds the line and F1 opens the item picker, so lines can be
        // entered without the mouse.
        quantity.setOnKeyPressed(
                new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent ke
                    ) {
                        if (ke.getCode().equals(KeyCode.ENTER)) {
                            addLine();
                        } else if (ke.getCode().equals(KeyCode.F1)) {
                            searchItem();
                        }
                    }
                }
        );
        // Each delete cell builds its button once. The handler looks up the row by the cell's
        // index when clicked, because the table reuses cells for different rows as it scrolls.
        Callback<TableColumn<SalesLines, SalesLines>, TableCell<SalesLines, SalesLines>> cellFactory
                = new Callback<TableColumn<SalesLines, SalesLines>, TableCell<SalesLines, SalesLines>>() {
            @Override
            public TableCell<SalesLines, SalesLines> call(final TableColumn<SalesLines, SalesLines> param
            ) {
                final TableCell<SalesLines, SalesLines> cell = new TableCell<SalesLines, SalesLines>() {
                    private final Button btn = new Button();

                    {
                        btn.setOnAction((ActionEvent event) -> {
                            // Posted documents refuse deletion before any row is read.
                            if (posted) {
                                showDocumentAlreadyPosted();
                            } else {
                                SalesLines data = getTableView().getItems().get(getIndex());
                                // After confirmation, the server deletes the line identified by
                                // header number, item type and line id, and the table reloads on
                                // success. This request runs on the FX thread.
                                if (Config.showConfirmDialog("Delete Invoice Line", "The invoice line will be permanently deleted", "Are you sure you want to remove the item " + data.getDescription() + " from this invoice?")) {
                                    HashMap<String, Object> params = new LinkedHashMap<>();
                                    params.put("headerNo", invoiceNo.getText().trim());
                                    params.put("itemType", data.getItemType());
                                    params.put("lineId", data.getLineId());
                                    params.put("documentType", getDocumentType());
                                    String response = Config.loadDataFromPhp("masterdelete?type=salesline", params, getUser());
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
                    public void updateItem(SalesLines item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows show no button, so only real lines can be deleted.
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
        colDelete.setCellFactory(
                cellFactory);
        // The column's value is the whole SalesLines row, wrapped so that each cell's item is the
        // line itself.
        colDelete.setCellValueFactory((Callback<CellDataFeatures<SalesLines, SalesLines>, ObservableValue<SalesLines>>) (TableColumn.CellDataFeatures<SalesLines, SalesLines> features) -> new ReadOnlyObjectWrapper(features.getValue())
        );
        // Same reuse pattern as the delete cells. A click opens editEntry for the row at the
        // cell's current index unless the document is posted.
        Callback<TableColumn<SalesLines, SalesLines>, TableCell<SalesLines, SalesLines>> editCellfactory
                = new Callback<TableColumn<SalesLines, SalesLines>, TableCell<SalesLines, SalesLines>>() {
            @Override
            public TableCell<SalesLines, SalesLines> call(final TableColumn<SalesLines, SalesLines> param
            ) {
                final TableCell<SalesLines, SalesLines> cell = new TableCell<SalesLines, SalesLines>() {
                    private final Button btn = new Button();

                    {
                        btn.setOnAction((ActionEvent event) -> {
                            if (posted) {
                                showDocumentAlreadyPosted();
                            } else {
                                SalesLines data = getTableView().getItems().get(getIndex());
                                editEntry(data);
                            }
                        });
                    }

                    @Override
                    public void updateItem(SalesLines item, boolean empty) {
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
        colEdit.setCellFactory(
                editCellfactory);
        colEdit.setCellValueFactory((Callback<CellDataFeatures<SalesLines, SalesLines>, ObservableValue<SalesLines>>) (TableColumn.CellDataFeatures<SalesLines, SalesLines> features) -> new ReadOnlyObjectWrapper(features.getValue())
        );
        // Imports lines from the first sheet of an .xlsx file. The header is saved first so the
        // lines have a document number, and the rows are then sent one by one on a daemon thread.
        // Columns 0 to 4 are type, item number, description, unit price and quantity. Discount and
        // kilometres are always sent as 0, and vehicle as an empty string.
        uploadLines.setOnAction(
                e -> {
                    if (saveInvoice()) {
                        // The file dialog is deferred to a later FX pulse through runLater, after
                        // saveInvoice has returned true.
                        Platform.runLater(
                                new Runnable() {
                            public void run() {
                                FileChooser chooser = new FileChooser();
                                chooser.setTitle("Select Excel to Import Entries From");
                                chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
                                try {
                                    // A new Stage serves as the dialog's owner. A cancelled dialog
                                    // returns null, and nothing is imported.
                                    File file = chooser.showOpenDialog(new Stage());
                                    if (file != null) {
                                        // The workbook is opened on the FX thread, so a file that
                                        // cannot be read as .xlsx fails here and shows the read
                                        // error in the catch below.
                                        XSSFWorkbook wb = new XSSFWorkbook(file);
                                        XSSFSheet ws = wb.getSheetAt(0);
                                        Task task1;
                                        task1 = new Task<Void>() {
                                            @Override
                                            public Void call() {
                                                // The bound is one past the last row's index, and
                                                // blank rows are skipped. Example: 11 rows give ten
                                                // lines, with progress running from "2 of 11" to "11
                                                // of 11".
                                                int noOfRecords = ws.getLastRowNum() + 1;
                                                Platform.runLater(() -> {
                                                    notificationPane.setText("Importing Entries Please wait");
                                                    notificationPane.setGraphic(new ProgressIndicator());
                                                    notificationPane.show();
                                                });
                                                // Row 0 is the header row
                                                for (int b = 1; b < noOfRecords; b++) {
                                                    // Copied into an effectively final local so the
                                                    // runLater lambda below can use the row index.
                                                    int c = b;
                                                    updateProgress(c + 1, noOfRecords);
                                                    Platform.runLater(() -> {
                                                        notificationPane.setText("Uploading Records. Please wait... " + (c + 1) + " of " + noOfRecords);
                                                    });
                                                    Row myRow = ws.getRow(b);
                                                    if (myRow == null) continue;
                                                    try {
                                                        // Each cell has its own fallback. A missing text
                                                        // cell becomes an empty string, and a missing or
                                                        // non-numeric price or quantity becomes 0, so a
                                                        // partly filled row is still sent. A numeric cell's
                                                        // toString gives the decimal form, so an item number
                                                        // typed as 17 is sent as "17.0".
                                                        String tType = "";
                                                        String itemNo = "";
                                                        String tDescription = "";
                                                        double tUnitPrice = 0;
                                                        double tQuantity = 0;
                                                        try {
                                                            Cell myCell = myRow.getCell(0);
                                                            tType = myCell.toString();
                                                        } catch (Exception t) {
                                                            tType = "";
                                                        }
                                                        try {
                                                            Cell myCell = myRow.getCell(1);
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
                                                        // A failure on one row is swallowed so the remaining
                                                        // rows continue, and each response is printed
                                                        // without being checked.
                                                        Map params = new LinkedHashMap<>();
                                                        params.put("headerNo", invoiceNo.getText());
                                                        params.put("documentType", getDocumentType());
                                                        params.put("itemType", tType);
                                                        params.put("itemNo", itemNo);
                                                        params.put("description", tDescription);
                                                        params.put("unitPrice", tUnitPrice);
                                                        params.put("quantity", tQuantity);
                                                        params.put("discount", 0);
                                                        params.put("kilometres", 0);
                                                        params.put("vehicle", "");
                                                        String response = Config.loadDataFromPhp("mastercreate?type=salesline", params, getUser());
                                                        System.out.println(response);
                                                    } catch (Exception u) {
                                                    }
                                                }
                                                // The workbook is closed after the last row, and the
                                                // table then reloads once for the whole import.
                                                try {
                                                    wb.close();
                                                } catch (Exception x) {
                                                }
                                                loadInvoiceLines();
                                                Platform.runLater(() -> {
                                                    notificationPane.hide();
                                                });
                                                return null;
                                            }
                                        };
                                        Thread backgroundThread = new Thread(task1);
                                        backgroundThread.setDaemon(true);
                                        backgroundThread.start();
                                    }
                                } catch (Exception w) {
                                    notificationPane.setText("We encountered an error while reading the selected file. Please try again");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();
                                }

                            }
                        }
                        );
                    }
                }
        );
        addLine.setOnAction(
                e -> {
                    addLine();

                }
        );
        // Posting flow: a header that is already posted closes the window at once. Otherwise the
        // header is saved, the user confirms, and SalesHeader.postDocument posts it. On success,
        // an optional receipt PDF, a print choice and, for sales invoices, a delivery note prompt
        // follow before the window closes.
        postInvoice.setOnAction(
                e -> {
                    boolean error = false;
                    try {
                        // For a new document getInvoice() is null, so this call throws and the
                        // empty catch lets posting continue.
                        if (getInvoice().isPosted()) {
                            error = true;
                            Stage stage = (Stage) postInvoice.getScene().getWindow();
                            stage.close();
                            return;
                        }
                    } catch (Exception u) {
                    }

                    if (saveInvoice()) {
                        if (!error) {
                            String tInvoiceNo = invoiceNo.getText().trim();
                            // An empty number means no document exists on the server, so there is
                            // nothing to post.
                            if (!tInvoiceNo.isEmpty()) {
                                try {
                                    Alert alert = new Alert(AlertType.CONFIRMATION);
                                    alert.setTitle("Confirm Post");
                                    alert.setHeaderText("Posting the " + this.getDocumentType() + " results in a change in the financial position. ");
                                    alert.setContentText("Are you sure you want to post " + this.getDocumentType() + " number " + tInvoiceNo + "?");
                                    Optional<ButtonType> result = alert.showAndWait();
                                    if (result.get() == ButtonType.OK) {
                                        try {
                                            JsonResponses jr = new SalesHeader().postDocument(tInvoiceNo, getDocumentType(), getUser());
                                            if (jr.isStatus()) {
                                                try {
                                                    // Text in overLoad1 of the post response is receipt
                                                    // data. It is rendered with the expresssale58mm
                                                    // template and saved as receipt followed by the
                                                    // number and .pdf; for example, number SI5 gives
                                                    // receiptSI5.pdf.
                                                    String receiptInfo = jr.getOverLoad1();
                                                    if (receiptInfo.length() > 0) {
                                                        try {
                                                            Map<String, Object> reportVariables = new LinkedHashMap<>();
                                                            reportVariables.put("saccoName", Config.saccoName);
                                                            reportVariables.put("servedBy", user.getUserName());
                                                            reportVariables.put("printedOn", "Printed on " + Config.getSystemTime());
                                                            reportVariables.put("kraPIN", Config.getKRAPin());
                                                            reportVariables.put("buyerKraPin", Config.getBuyerKRAPinPrefix() + customer.getValue().getKraPin());
                                                            reportVariables.put("address", Config.companyAddress);
                                                            reportVariables.put("receiptNo", tInvoiceNo);
                                                            reportVariables.put("receiptDate", Config.localDateToString(Config.getCurrentLocaldate()));
                                                            new Config().saveJsonReportAsPDF("Express Sale", receiptInfo, "expresssale58mm.jasper", reportVariables, getUser(), "receipt" + tInvoiceNo + ".pdf");
                                                        } catch (Exception y) {
                                                            y.printStackTrace();
                                                        }
                                                    }
                                                } catch (Exception u) {
                                                }
                                                // The A4 and 80 MM choices each map to their own
                                                // template, and None prints nothing.
                                                Alert printAlert = new Alert(AlertType.CONFIRMATION);
                                                printAlert.setTitle("Would you like to print the " + this.getDocumentType() + "?");
                                                printAlert.setHeaderText(null);
                                                printAlert.setContentText("Please select the template you would like");
                                                ButtonType buttonTypeOne = new ButtonType("A4 Template");
                                                ButtonType buttonTypeTwo = new ButtonType("80 MM Template");
                                                printAlert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, new ButtonType("None", ButtonData.CANCEL_CLOSE));
                                                Optional<ButtonType> printResult = printAlert.showAndWait();
                                                if (printResult.get() == buttonTypeOne) {
                                                    printInvoice("customerinvoice.jasper");
                                                } else if (printResult.get() == buttonTypeTwo) {
                                                    printInvoice("80mm_customer_invoice.jasper");
                                                }
                                                // Only sales invoices, and only when
                                                // Config.DELIVERY_NOTE_PROMPT is set, offer to print
                                                // the delivery note.
                                                if (this.documentType.equalsIgnoreCase("SalesInvoice")) {
                                                    if (Config.DELIVERY_NOTE_PROMPT) {
                                                        if (Config.showConfirmDialog("Print delivery Note", "Would you like to print the delivery note?", "Click ok to print delivery note")) {
                                                            printDeliveryNote();
                                                        }
                                                    }
                                                }
                                                // The success message goes to
                                                // GeneralListController's shared pane, because this
                                                // window closes straight afterwards.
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
                                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                                            notificationPane.setGraphic(Config.getBanIcon());
                                            notificationPane.show();
                                            t.printStackTrace();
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
                }
        );
        // Same save, confirm and close pattern as posting, but it calls
        // SalesHeader.sendDocumentForApproval. The button shows only on the credit note paths.
        sendApproval.setOnAction
        (
                 e
                -> 
                {
                    boolean error = false;
                    try {
                        if (getInvoice().isPosted()) {
                            error = true;
                            Stage stage = (Stage) sendApproval.getScene().getWindow();
                            stage.close();
                            return;
                        }
                    } catch (Exception u) {
                    }

                    if (saveInvoice()) {
                        if (!error) {
                            String tInvoiceNo = invoiceNo.getText().trim();
                            if (!tInvoiceNo.isEmpty()) {
                                try {
                                    Alert alert = new Alert(AlertType.CONFIRMATION);
                                    alert.setTitle("Confirm Approval");
                                    alert.setContentText("Are you sure you want to send  document number " + tInvoiceNo + " for approval?");
                                    Optional<ButtonType> result = alert.showAndWait();
                                    if (result
                                    .get() == ButtonType.OK) {
                                    try {
                                        JsonResponses jr
                                                = new SalesHeader().sendDocumentForApproval(tInvoiceNo, getDocumentType(), getUser());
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
                                    } catch (Exception t) {
                                        notificationPane
                                                .setText("We encountered an error while sending the document for approval. Please try again later");
                                        notificationPane.setGraphic(Config.getBanIcon());
                                        notificationPane.show();
                                        t.printStackTrace();
                                    }
                                }
                            } catch (Exception r) {
                                notificationPane
                                        .setText("We encountered an error while sending the document for approval. Please try again later");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                            }
                        }
                    }
                }
                });
        // Same pattern with SalesHeader.rejectDocument. The button shows only for Pending credit
        // notes, and the header is still saved before the rejection is sent.
        reject.setOnAction
        (
                 e
                -> 
                {
                    boolean error = false;
                    try {
                        if (getInvoice().isPosted()) {
                            error = true;
                            Stage stage = (Stage) reject.getScene().getWindow();
                            stage.close();
                            return;
                        }
                    } catch (Exception u) {
                    }

                    if (saveInvoice()) {
                        if (!error) {
                            String tInvoiceNo = invoiceNo.getText().trim();
                            if (!tInvoiceNo.isEmpty()) {
                                try {
                                    Alert alert = new Alert(AlertType.CONFIRMATION);
                                    alert.setTitle("Confirm Rejection");
                                    alert.setContentText("Are you sure you want to reject  document number " + tInvoiceNo + " for approval?");
                                    Optional<ButtonType> result = alert.showAndWait();
                                    if (result
                                    .get() == ButtonType.OK) {
                                    try {
                                        JsonResponses jr
                                                = new SalesHeader().rejectDocument(tInvoiceNo, getDocumentType(), getUser());
                                        if (jr.isStatus()) {
                                            GeneralListController.publicNotificationPane.setText(jr.getMessage());
                                            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                                            GeneralListController.publicNotificationPane.show();
                                            Stage stage = (Stage) reject.getScene().getWindow();
                                            stage.close();
                                        } else {
                                            notificationPane.setText(jr.getMessage());
                                            notificationPane.setGraphic(jr.getIconFromStatus());
                                            notificationPane.show();
                                        }
                                    } catch (Exception t) {
                                        notificationPane
                                                .setText("We encountered an error while rejecting the document. Please try again later");
                                        notificationPane.setGraphic(Config.getBanIcon());
                                        notificationPane.show();
                                        t.printStackTrace();
                                    }
                                }
                            } catch (Exception r) {
                                notificationPane
                                        .setText("We encountered an error while rejecting the document. Please try again later");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                            }
                        }
                    }
                }
                });
    }

    /**
     * Opens the item picker with the current item list and then moves focus to quantity, so Enter
     * can add the line straight away.
     */
    private void searchItem() {
        try {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("shopitem", gson.toJson(item.getItems()), getUser());
            item.setValue(gson.fromJson(response, ShopItem.class));
            quantity.requestFocus();
        } catch (Exception e2) {
        }
    }

    /**
     * Creates or updates the header on the server and returns whether the server accepted it. An
     * empty invoiceNo sends an empty docNo, and on success the number in overLoad1 is written
     * back. Optional fields fall back to empty strings or 0, and only the customer is required,
     * except for requisitions. It runs on the calling thread.
     */
    public boolean saveInvoice() {
        String tInvoiceNo = invoiceNo.getText().trim();
        String tInvoiceDate = "";
        try {
            tInvoiceDate = Config.localDateToString(invoiceDate.getValue());
        } catch (Exception y) {
            tInvoiceDate = "";
        }
        String tRegion = "";
        String tSalesRep = "";
        try {
            // Example: a region with id 4 is sent as "4", and no region sends an empty string.
            tRegion = region.getValue().getId() + "";
        } catch (Exception u) {
            tRegion = "";
        }
        try {
            tSalesRep = salesRep.getValue().getUserName().trim();
        } catch (Exception y) {
            tSalesRep = "";
        }
        String tCustomerNo = "";
        String tProjectCode = "";
        String tReference = "";
        String tComment = "";
        String tInvoice = "";
        int shopLocationCode = 0;
        try {
            // An empty customer number is treated the same as having no customer.
            tCustomerNo = customer.getValue().getCustomerNumber();
            if (tCustomerNo.isEmpty()) {
                throw new Exception();
            }
        } catch (Exception y) {
            // Requisitions have no customer box, so they continue with an empty customer number.
            if (!this.getDocumentType().equalsIgnoreCase("StoreRequisition")) {
                notificationPane.setText("Please select the customer");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        }
        try {
            tProjectCode = project.getValue().getProjectId();
        } catch (Exception u) {
            tProjectCode = "";
        }

        try {
            shopLocationCode = shopLocation.getValue().getId();
        } catch (Exception y) {
            shopLocationCode = 0;
        }
        try {
            tInvoice = invoice.getValue().trim();
        } catch (Exception y) {
            tInvoice = "";
        }
        try {
            tComment = comment.getText().trim();
        } catch (Exception y) {
            tComment = "";
        }
        try {
            tReference = reference.getText().trim();
        } catch (Exception y) {
            tReference = "";
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", tInvoiceNo);
        params.put("customer", tCustomerNo);
        params.put("date", tInvoiceDate);
        // Sent as 0 when no location is chosen, for example on quotes, whose location box is
        // hidden.
        params.put("sourceLocation", shopLocationCode);
        params.put("invoice", tInvoice);
        params.put("region", tRegion);
        params.put("salesRep", tSalesRep);
        params.put("document_type", this.getDocumentType());
        params.put("projectCode", tProjectCode);
        params.put("comment", tComment);
        params.put("reference", tReference);
        String response = Config.loadDataFromPhp("mastercreate?type=salesheader", params, getUser());
        System.out.println(response);
        Gson g = new Gson();
        try {
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                invoiceNo.setText(jr.getOverLoad1());
                // tInvoiceNo holds the number from before the save, so the files panel is rebuilt
                // only when this save created the document and gave it a number.
                if (tInvoiceNo.length() < 1) {
                    this.loadFiles(invoiceNo.getText().trim());
                }
            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            // The message is shown on success as well, so every save gives feedback.
            return jr.isStatus();
        } catch (Exception ex) {
            // Reached when the response does not parse. A null response decodes to null, so
            // isStatus throws and lands here too.
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Fetches the tenants of the chosen unit and selects the first, so a customer is set as soon
     * as a unit is chosen. With no tenants, select(0) has nothing to select.
     */
    private void loadUnitTenants() {
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("customerType", "tenant");
                params.put("unit", unit.getValue().getUnitId());
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(params, getUser());

                Platform.runLater(() -> {
                    customer.setItems(allCustomers);
                    customer.getSelectionModel().select(0);
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Opens the line editor as an application-modal window and gives it this form's user, line
     * types, items, assets and document type. The call blocks until the window closes. Closing it
     * by any means, Escape included, reloads the lines, so changes saved there appear here.
     */
    public void editEntry(SalesLines details) {
        try {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            // The resource stream is closed by try-with-resources once the FXML has loaded.
            try (InputStream in = getClass().getResource("/fxml/edit_sales_line.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            Scene editMember = new Scene(itemPane);
            editMember.setOnKeyPressed(
                    new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t
                ) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            }
            );
            stage.setScene(editMember);
            EditSalesLineController controller = loader.getController();
            controller.setUser(getUser());
            controller.setItemTypes(type.getItems());
            controller.setItems(getAllItems());
            controller.setAssets(myAssets);
            controller.setDocumentType(getDocumentType());
            controller.setLine(details);
            stage.setTitle("Edit Sales");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception ex) {
            }
            stage.setOnHiding(
                    new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event
                ) {
                    Platform.runLater(
                            new Runnable() {
                        public void run() {
                            loadInvoiceLines();
                        }
                    }
                    );
                }
            }
            );
            stage.showAndWait();
        } catch (Exception p) {
            notificationPane.setText("An error occurred while loading your edit record screen. Please contact support");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Replaces the content of edms with a new file view for the given document number and ties its
     * height to edms. It is called from setSalesHeader and after a save that creates a document. A
     * failure only prints the stack trace.
     */
    public void loadFiles(String documentNo) {
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            try (InputStream in = getClass().getResource("/edmsfxml/files.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            FilesController controller = loader.getController();
            controller.setUser(getUser());
            controller.setDocumentType(getDocumentType());
            controller.setDocumentId(documentNo);
            itemPane.prefHeightProperty().bind(edms.heightProperty());
            edms.getChildren().clear();
            edms.getChildren().add(itemPane);
        } catch (Exception u) {
            u.printStackTrace();
        }
    }

    /**
     * Lists the invoices that match the posted, not-reversed and Approved filters for the chosen
     * customer, as strings for the credit note picker. The server is queried by customer number,
     * and the result is filtered again by that number, ignoring case. Example: header INV7 appears
     * as INV7 followed by " - " and its sales date.
     */
    public void getCustomerInvoices() {
        Task task1;
        task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                });
                // Read on the worker thread. With no customer chosen, this throws inside the task
                // and the invoice list is left as it was.
                String customerNo = customer.getValue().getCustomerNumber();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("posted", 1);
                params.put("reversed", 0);
                params.put("status", "Approved");
                params.put("documentType", "salesInvoice");
                params.put("customerNo", customerNo);
                String response = Config.loadDataFromPhp("masterfetch?type=salesheader", params, getUser());
                System.out.println("Response" + response);
                ObservableList<String> allInvoices = FXCollections.observableArrayList();
                ObservableList<SalesHeader> headers = FXCollections.observableArrayList(new Gson().fromJson(response, SalesHeader[].class));
                ObservableList<SalesHeader> customerHeaders = FXCollections.observableArrayList(
                        headers.stream().filter(v -> v.getCustomer().getCustomerNumber().equalsIgnoreCase(customer.getValue().getCustomerNumber()))
                                .collect(Collectors.toList()));
                for (SalesHeader header : customerHeaders) {
                    allInvoices.add(header.getDoc_no() + " - " + header.getSales_date());
                }
                Platform.runLater(() -> {
                    invoice.setItems(allInvoices);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Validates the line entry fields and collects every problem into one message, separated by
     * line breaks. Only when all checks pass does it save the header and send the line. Example:
     * with the other fields valid, an empty description and a quantity of 0 give two lines, the
     * description message followed by the quantity message.
     */
    public void addLine() {
        // Posted documents refuse new lines before any field is read.
        if (posted) {
            showDocumentAlreadyPosted();
            return;
        }
        notificationPane.hide();
        String tType = type.getValue();
        String itemNo = "";
        String typeValue = type.getValue();
        boolean error = false;
        String message = "";
        // The item is cast according to the line type. With no item chosen, this catch adds one
        // message and the empty itemNo check below adds a second.
        if (typeValue.equalsIgnoreCase("Services")) {
            try {
                ChargeItem cI = (ChargeItem) item.getValue();
                itemNo = cI.getCode() + "";
            } catch (Exception U) {
                error = true;
                message += "Please an item";
            }
        } else if (typeValue.equalsIgnoreCase("Items")) {
            try {
                ShopItem cI = (ShopItem) item.getValue();
                itemNo = cI.getCode() + "";
            } catch (Exception U) {
                error = true;
                message += "Please an item";
            }
        }
        String tDescription = description.getText().trim();
        String tUnitPrice = unitPrice.getText().trim();
        double mUnitPrice = 0;
        double mKilometres = 0;
        String tQuantity = quantity.getText().trim();
        double mQuantity = 0;
        double mDiscount = 0;
        String tVehicle = "";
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
                // A price of zero is allowed but a negative one is not, while quantity must be
                // strictly above zero.
                if (mUnitPrice < 0) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Unit price cannot be less than zero";
                }
            } catch (Exception k) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid unit price for the line";
            }
        }
        if (tQuantity.isEmpty()) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter quantity for the line";
        } else {
            try {
                mQuantity = Double.parseDouble(tQuantity);
                if (mQuantity <= 0) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Quantity cannot be less or equal to zero";
                }
            } catch (Exception k) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid quantity for the line";
            }
        }

        // Discount must parse, so an empty discount field is an error. After each successful add
        // the field is reset to "0".
        try {
            mDiscount = Double.parseDouble(discount.getText().trim());
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid discount for the line";
        }
        // Kilometres and vehicle are optional and default to 0 and an empty string, so documents
        // without those fields send the defaults.
        try {
            mKilometres = Double.parseDouble(kilometres.getText().trim());
        } catch (Exception y) {
            mKilometres = 0;
        }
        try {
            tVehicle = vehicle.getValue().getAssetNo();
        } catch (Exception u) {
            tVehicle = "";
        }
        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            // saveInvoice runs first so a new document has a number before its first line. If the
            // save fails, the line is not sent and the save's message stays on screen.
            if (this.saveInvoice()) {
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("headerNo", invoiceNo.getText());
                    params.put("documentType", getDocumentType());
                    params.put("itemType", tType);
                    params.put("itemNo", itemNo);
                    params.put("description", tDescription);
                    // Price and quantity are sent as the trimmed text that was typed, while
                    // discount and kilometres are sent as parsed numbers.
                    params.put("unitPrice", tUnitPrice);
                    params.put("quantity", tQuantity);
                    params.put("discount", mDiscount);
                    params.put("kilometres", mKilometres);
                    params.put("vehicle", tVehicle);
                    String response = Config.loadDataFromPhp("mastercreate?type=salesline", params, getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    // On success the entry fields reset, with no item, price 0, discount 0 and
                    // quantity 1, ready for the next line. On failure they keep their values so
                    // they can be corrected.
                    if (jr.isStatus()) {
                        loadInvoiceLines();
                        description.setText("");
                        item.setValue(null);
                        unitPrice.setText("0");
                        discount.setText("0");
                        quantity.setText("1");
                    }
                    try {
                        // overLoad1 text longer than one character becomes the header of a price
                        // mismatch dialog. A null overLoad1 throws here, and the exception is
                        // ignored.
                        String overload = jr.getOverLoad1().trim();
                        if (overload.length() > 1) {
                            Alert alert = new Alert(AlertType.CONFIRMATION);
                            alert.setTitle("Price Mismatch");
                            alert.setHeaderText(overload);
                            ButtonType buttonTypeTwo = new ButtonType("Match Price");
                            ButtonType buttonTypeThree = new ButtonType("View History");
                            ButtonType buttonTypeCancel = new ButtonType("Ignore", ButtonData.CANCEL_CLOSE);
                            alert.getButtonTypes().setAll(buttonTypeTwo, buttonTypeThree, buttonTypeCancel);
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.get() == buttonTypeThree) {

                            } else if (result.get() == buttonTypeTwo) {

                            }
                        }
                    } catch (Exception y) {
                    }
                } catch (Exception t) {
                    t.printStackTrace();
                    notificationPane.setText("We encountered an error while adding the invoice line. ");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }
        }
    }

    /**
     * Prints the document with the given template. Header and customer values go in as report
     * parameters, and the masterfetch salesline query selects the lines. The amount in words is
     * summed from the lines currently in the table. Having no customer throws, and the error is
     * only printed.
     */
    public void printInvoice(String invoiceTemplate) {
        try {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);
            parameters.put("companyAddress", Config.getShopAddress());
            parameters.put("invoiceNo", invoiceNo.getText());
            parameters.put("invoiceDate", Config.localDateToString(invoiceDate.getValue()));
            parameters.put("required", Config.localDateToString(invoiceDate.getValue()));
            parameters.put("serialNo", "");
            parameters.put("cu_invoiceNo", "");
            parameters.put("internalData", "");
            parameters.put("receiptSignature", "");
            parameters.put("qrCode", "");
            parameters.put("documentType", this.getDocumentType());
            parameters.put("reference", reference.getText());
            Customer customer1 = customer.getValue();
            parameters.put("customerNo", customer1.getCustomerNumber());
            // The credit period is cast to int before the text is built, so 30.7 gives "30 Days
            // From Invoice".
            parameters.put("paymentTerms", (int) customer1.getCreditPeriod() + " Days From Invoice");
            parameters.put("customerPhone", customer1.getCustomerPhone());
            parameters.put("customerEmail", customer1.getCustomerEmail());
            parameters.put("customerName", customer1.getCustomerName());
            String customerDetails = customer1.getCustomerName().toUpperCase();
            parameters.put("customerDetails", customerDetails);
            String shippingDetails = customer1.getCustomerName().toUpperCase();
            parameters.put("shippingDetails", shippingDetails);
            parameters.put("customerVat", customer1.getKraPin());
            parameters.put("amountInWords", new Config().amountInWords(invoiceLines.getItems().stream().mapToDouble(SalesLines::getTotalAmount).sum()));
            parameters.put("currentOutstandingBalance", customer1.getLatestBalance(user));
            try {
                parameters.put("salesPerson", salesRep.getValue().getFullName());
            } catch (Exception u) {
                parameters.put("salesPerson", "");
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invoiceNo", invoiceNo.getText());
            params.put("docNo", invoiceNo.getText());
            params.put("docType", this.getDocumentType());
            new Config().printReport("Customer Invoice", "masterfetch?type=salesline", params, invoiceTemplate, parameters, user);
        } catch (Exception u) {
            u.printStackTrace();
        }
    }
    /**
     * Uses the same parameters as printInvoice except amount in words and balance. The document
     * type is fixed to Delivery Note in both the report parameters and the line query, and the
     * delivery_note template is used.
     */
    public void printDeliveryNote(){
         try {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("saccoName", Config.saccoName);
            parameters.put("companyAddress", Config.getShopAddress());
            parameters.put("invoiceNo", invoiceNo.getText());
            parameters.put("invoiceDate", Config.localDateToString(invoiceDate.getValue()));
            parameters.put("required", Config.localDateToString(invoiceDate.getValue()));
            parameters.put("serialNo", "");
            parameters.put("cu_invoiceNo", "");
            parameters.put("internalData", "");
            parameters.put("receiptSignature", "");
            parameters.put("qrCode", "");
            parameters.put("documentType", "Delivery Note");
            parameters.put("reference", reference.getText());
            Customer customer1 = customer.getValue();
            parameters.put("customerNo", customer1.getCustomerNumber());
            parameters.put("paymentTerms", (int) customer1.getCreditPeriod() + " Days From Invoice");
            parameters.put("customerPhone", customer1.getCustomerPhone());
            parameters.put("customerEmail", customer1.getCustomerEmail());
            parameters.put("customerName", customer1.getCustomerName());
            String customerDetails = customer1.getCustomerName().toUpperCase();
            parameters.put("customerDetails", customerDetails);
            String shippingDetails = customer1.getCustomerName().toUpperCase();
            parameters.put("shippingDetails", shippingDetails);
            parameters.put("customerVat", customer1.getKraPin());
            try {
                parameters.put("salesPerson", salesRep.getValue().getFullName());
            } catch (Exception u) {
                parameters.put("salesPerson", "");
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invoiceNo", invoiceNo.getText());
            params.put("docNo", invoiceNo.getText());
            params.put("docType", "Delivery Note");
            new Config().printReport("Delivery Note", "masterfetch?type=salesline", params, "delivery_note.jasper", parameters, user);
        } catch (Exception u) {
                u.printStackTrace();
            }
    }
/**
 * Asks the server to turn this quote into the given kind, which the convert dialog supplies as
 * SalesInvoice or ExpressSale. On success the message goes to the shared list pane and the window
 * closes; on failure the message shows here. The number is taken from invoiceNo without a save
 * first.
 */
public void convertQuote(String desiredDocumentType) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("quoteNo", invoiceNo.getText().trim());
            params.put("documentType", getDocumentType());
            params.put("desiredDocumentType", desiredDocumentType);
            String response = Config.loadDataFromPhp("mastercreate?type=convert_quote", params, getUser());
            System.out.println(response);
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) convertQuote.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception u) {
            u.printStackTrace();
        }
    }

    /**
     * Shared refusal shown by add, edit and delete once posted is true.
     */
    private void showDocumentAlreadyPosted() {
        notificationPane.setText("You cannot make any changes as the document has already been posted");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();
    }

}
