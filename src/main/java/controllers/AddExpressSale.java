/*
 * Runs a point-of-sale window that builds, pays and posts one express sale at a time. setUser
 * starts background loads of items, banks and customers, plus pricing groups and price entries
 * when Config.multiplePricesOnPOS is on. It must be called after initialize, because those loads
 * write into injected controls. Adding a line or a payment first calls save, which sends the
 * header and puts the returned document number into labelCode; line, payment, delete and post
 * requests all send that number. Each change reloads lines or payments and recomputes totals,
 * balance and change. postSale saves, adds any pending payment, posts, prints a receipt and clears
 * the form.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.ExpressSale;
import classes.ExpressSale.ExpressSalePayments;
import classes.JsonResponses;
import classes.LineNumbersCellFactory;
import classes.NumberSeries;
import classes.PricingGroup;
import classes.SalesHeader;
import classes.SalesLines;
import classes.ShopItem;
import classes.User;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddExpressSale implements Initializable {

    /**
     * Sent as the document type with header, line, delete and post requests, and used to fetch
     * lines. It is public, static and not final, so changing it affects every open instance of
     * this window.
     */
    public static String DOCUMENT_TYPE = "ExpressSale";
    /**
     * Maps keys of the form productCode + "group" + pricingGroupId to prices. loadPrices replaces
     * the whole map from a background thread. Until that finishes, getSellingPrice finds nothing
     * here and falls back to the item's own price.
     */
    HashMap<String, Double> pricingEntries = new HashMap<>();
    /**
     * Set to true only by setSale when an existing posted sale is opened. The delete buttons and
     * editEntry check it and refuse changes.
     */
    boolean salePosted = false;
    private User user;
    /**
     * Cache of shop items. loadItems replaces it on a background thread, and getAllItems fills it
     * on demand if it is still empty when a product search runs.
     */
    ObservableList<ShopItem> allItems = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    /**
     * Starts each load on its own daemon thread, so the order in which they finish is not fixed.
     * The price entries and pricing groups are fetched only when multiple prices are enabled.
     */
    public void setUser(User user) {
        this.user = user;
        loadItems();
        loadBanks();
        loadCustomers();
        if (Config.multiplePricesOnPOS) {
            loadPrices();
            loadPricingGroups();
        }
    }
    @FXML
    private VBox vbAddSale;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private TextField buyerKraPin;
    @FXML
    private TextField amount;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelCode;
    @FXML
    private TextField productCode;
    @FXML
    private ComboBox<Bank> cbBank;
    @FXML
    private TextField tfExtDoc;
    @FXML
    private Button searchCustomer;
    @FXML
    private TextField customerName;
    @FXML
    private HBox priceLevelHBox;
    @FXML
    private ComboBox<PricingGroup> pricingGroup;
    @FXML
    private ComboBox<ShopItem> item;
    @FXML
    private TextField quantity;
    @FXML
    private TextField sellingPrice;
    @FXML
    private Button addLine;
    @FXML
    private Button searchProduct;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private HBox addItemHBox;
    @FXML
    private HBox addPaymentHBox;
    @FXML
    private Button btnPost;
    @FXML
    private Button btnReverse;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private Label totalLabel;
    @FXML
    private Label totalQuantity;
    @FXML
    private Label receiptTotal;
    @FXML
    private TableView<SalesLines> tvLines;
    @FXML
    private TableColumn rowCount;
    @FXML
    private TableColumn tcItem;
    @FXML
    private TableColumn tcPrice;
    @FXML
    private TableColumn tcQuantity;
    @FXML
    private TableColumn tcTotal;
    @FXML
    private TableColumn tcRemove;
    @FXML
    private NotificationPane notificationPane;
    private SalesHeader sale;
    /**
     * Created in initialize and used by save, postSale and reverseSale. It is null until
     * FXMLLoader has called initialize.
     */
    private Gson g;
    @FXML
    private Button addPayment;
    @FXML
    private TableView<ExpressSalePayments> allPayments;
    @FXML
    private TableColumn colPaymentMethod;
    @FXML
    private TableColumn colPaymentAmount;
    @FXML
    private TableColumn colTransactionCode;
    @FXML
    private TableColumn colRemovePayment;
    @FXML
    private Hyperlink balance;
    @FXML
    private Hyperlink change;

    /**
     * Builds the customer list with a placeholder entry named "Cash Customer" whose customer
     * number is empty. save sends that empty number, which is the same value it sends when no
     * customer is selected. While the fetch runs, the search button shows the loader graphic, and
     * the original graphic is restored afterwards.
     */
    private void loadCustomers() {
        Node original = searchCustomer.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {

                // Work on this background thread must reach controls through Platform.runLater,
                // which queues it on the JavaFX application thread.
                Platform.runLater(() -> searchCustomer.setGraphic(Config.getLoader()));
                ObservableList<Customer> allCustomers = FXCollections.observableArrayList();
                // The placeholder is added before its fields are set. This still works because the
                // list holds the same object, but the name has to be set before the sort, which
                // compares names.
                Customer newCust = new Customer();
                allCustomers.add(newCust);
                allCustomers.addAll(new Customer().getAllCustomers(user));
                newCust.setCustomerNumber("");
                newCust.setCustomerName("Cash Customer");
                // Sorting by name places "Cash Customer" alphabetically among the real customers,
                // not first.
                allCustomers.sort(Comparator.comparing(Customer::getCustomerName));
                Platform.runLater(() -> {
                    customer.setItems(allCustomers);
                    searchCustomer.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        // Daemon threads do not keep the JVM running after the window is closed.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private void loadBanks() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                });
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
                // Banks are shown in descending code order, so the entry with the highest code
                // comes first. For example, codes 1, 5 and 3 appear as 5, 3, 1.
                allBanks.sort(Comparator.comparing(Bank::getCode).reversed());
                Platform.runLater(() -> {
                    cbBank.setItems(allBanks);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private void loadItems() {
        Node original = searchProduct.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> searchProduct.setGraphic(Config.getLoader()));
                // Runs on the background thread. getUser() must already be set, which setUser
                // guarantees because it calls this method.
                ObservableList<ShopItem> myItems = new ShopItem().getAllItems(getUser());
                myItems.sort(Comparator.comparing(ShopItem::getName));
                // The field is replaced before the combo box is updated. A product search that
                // runs before this point finds the list empty and fetches the items itself in
                // getAllItems.
                allItems = myItems;
                Platform.runLater(() -> {
                    item.setItems(allItems);
                    searchProduct.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Adds a synthetic "Retail" group with id 0 ahead of the server's groups. getSellingPrice
     * treats any id of 0 or less as "use the item's default price", so Retail never looks up
     * pricingEntries. After sorting by name, Retail's position depends on the other names. It is
     * selected as the default.
     */
    private void loadPricingGroups() {
        PricingGroup walk_in = new PricingGroup();
        walk_in.setId(0);
        walk_in.setName("Retail");
        ObservableList<PricingGroup> groups = FXCollections.observableArrayList();
        groups.add(walk_in);
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                // This list is not attached to any control yet, so filling and sorting it off the
                // JavaFX thread is fine. It is handed to the combo box only inside runLater.
                groups.addAll(new PricingGroup().getPricingGroups(getUser()));
                groups.sort(Comparator.comparing(PricingGroup::getName));
                Platform.runLater(() -> {
                    pricingGroup.setItems(groups);
                    pricingGroup.setValue(walk_in);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Fetches all pricing-group price entries. The response is expected to be a JSON array whose
     * first element is an object of key to price.
     */
    private void loadPrices() {

        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                });
                String response = Config.loadDataFromPhp("masterfetch?type=pricing_group_entries", new HashMap<>(), getUser());
                System.out.println(response);
                // An exception thrown in call, for example from an empty array, is captured by the
                // Task. pricingEntries then keeps its previous contents. Gson decodes numbers in a
                // raw HashMap as Double and strings as String, and getSellingPrice converts either
                // form through a string.
                pricingEntries = new Gson().fromJson(response, HashMap[].class)[0];
                Platform.runLater(() -> {
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Wires up visibility, validation, button and combo handlers, and all table cell factories.
     * User-dependent data is not loaded here; that waits for setUser.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        maskerPane.setVisible(false);
        // Binding managed to visible makes a hidden box take no layout space. When setSale hides
        // the add boxes for a posted sale, the layout collapses around them.
        addItemHBox.managedProperty().bind(addItemHBox.visibleProperty());
        addPaymentHBox.managedProperty().bind(addPaymentHBox.visibleProperty());
        priceLevelHBox.managedProperty().bind(priceLevelHBox.visibleProperty());
        if (Config.multiplePricesOnPOS) {
            priceLevelHBox.setVisible(true);
        }
        // The price field is locked unless Config.editPrices is set. The item handler still writes
        // the looked-up price into it either way.
        sellingPrice.setDisable(!Config.editPrices);
        balance.setText("0.00");
        change.setText("0.00");
        // The field is replaced by the pane that Config returns. Every later notification in this
        // class goes through that returned instance.
        notificationPane = new Config().setUpNotificationPane(this.notificationPane, this.vbHolder);
        g = new Gson();
        ValidationSupport vs = new ValidationSupport();
        // Only marks the bank combo visually when it is empty. addPayment makes its own check and
        // refuses to add a payment without a bank.
        vs.registerValidator(cbBank, Validator.createEmptyValidator("Bank Required"));
        addPayment.setOnAction(event -> {
            addPayment();
        });
        // Copies the chosen customer's name, pin and pricing group into the form. When the value
        // is set to null, as postSale does while resetting, getCustomerName throws, and the
        // exception is swallowed here, leaving the fields as they were.
        customer.setOnAction(event -> {
            try {
                Customer selectedCustomer = customer.getValue();
                customerName.setText(selectedCustomer.getCustomerName());
                buyerKraPin.setText(selectedCustomer.getKraPin());
                pricingGroup.setValue(selectedCustomer.getPricingGroup());
            } catch (Exception n) {
            }
        });
        // Validates item, quantity and selling price all at once and shows every problem together.
        // Only when all three pass is the line sent.
        addLine.setOnAction(event -> {
            boolean error = false;
            // An empty labelCode means no header exists yet, so one is created first to give the
            // line a document number. addLineToDatabase calls save again before inserting the
            // line.
            if (this.labelCode.getText().equals("")) {
                if (!save()) {
                    return;
                }
            }
            String code = this.labelCode.getText();
            String itemCode = "";
            double myQuantity = 0;
            double mySellingPrice = 0;
            String message = "";
            try {
                itemCode = item.getValue().getCode();
            } catch (Exception ignored) {
                error = true;
                message = "Please select an item";
            }
            try {
                myQuantity = Double.parseDouble(quantity.getText().trim());
                // Negative values are rejected, but zero passes. A non-numeric value fails in
                // parseDouble and reaches the same catch block.
                if (myQuantity < 0) {
                    throw new Exception();
                }
            } catch (Exception ignored) {
                error = true;
                // A newline is added only when a message already exists. With no item, quantity
                // "abc" and price "-5", the result is three messages on three lines.
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid quantity";
            }
            try {
                mySellingPrice = Double.parseDouble(sellingPrice.getText().trim());
                if (mySellingPrice < 0) {
                    throw new Exception();
                }
            } catch (Exception ignored) {
                error = true;
                message = message + (message.length() > 0 ? "\n" : "");
                message = message + "Please enter a valid selling price";
            }
            if (error) {
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText(message);
                notificationPane.show();
                return;
            }
            // item.getValue() is non-null at this point, because a missing item would have set
            // error and returned above.
            addLineToDatabase(itemCode, item.getValue().getUpcCode(), myQuantity, mySellingPrice);
        });
        // Lets typing in these combo boxes jump to entries that start with the typed text.
        PrefixSelectionCustomizer.customize(customer);
        PrefixSelectionCustomizer.customize(item);
        rowCount.setCellFactory(new LineNumbersCellFactory());
        // PropertyValueFactory finds each value by reflection on the row class, through a getter
        // such as getPaymentMethod or a property method. If such a method is renamed, the column
        // shows empty cells and no error is raised.
        colPaymentMethod.setCellValueFactory(new PropertyValueFactory("paymentMethod"));
        colPaymentAmount.setCellValueFactory(new PropertyValueFactory("amountString"));
        colTransactionCode.setCellValueFactory(new PropertyValueFactory("transactionRef"));
        tcItem.setCellValueFactory(new PropertyValueFactory("description"));

        // Builds the remove cells for the payments table. Each cell holds one button for its whole
        // life, and JavaFX reuses cells across rows, so the row is looked up at click time.
        Callback<TableColumn<ExpressSalePayments, ExpressSalePayments>, TableCell<ExpressSalePayments, ExpressSalePayments>> deleteCellFactory = (final TableColumn<ExpressSalePayments, ExpressSalePayments> param) -> {
            final TableCell<ExpressSalePayments, ExpressSalePayments> cell = new TableCell<ExpressSalePayments, ExpressSalePayments>() {
                private final Button btn = new Button();

                {
                    btn.setOnAction((ActionEvent event) -> {
                        if (salePosted) {
                            showDocumentAlreadyPosted();
                        } else {
                            // getIndex gives the row this cell is currently showing, which is why
                            // the payment is fetched inside the click handler and not captured
                            // when the cell is created.
                            ExpressSalePayments data = getTableView().getItems().get(getIndex());
                            if (Config.showConfirmDialog("Delete Payment Line", "The Payment line will be permanently deleted", "Are you sure you want to remove the payment  " + data.getPaymentMethod().toString() + " from this sale?")) {
                                // The header number, payment line id and document type together
                                // identify the payment to delete. On success the payments are
                                // reloaded, which also recomputes the balance. The server's
                                // message is shown whether or not the delete succeeded.
                                HashMap<String, Object> params = new LinkedHashMap<>();
                                params.put("headerNo", labelCode.getText());
                                params.put("lineId", data.getId());
                                params.put("documentType", DOCUMENT_TYPE);
                                String response = Config.loadDataFromPhp("masterdelete?type=expresssalepayment", params, getUser());
                                System.out.println(response);
                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                if (jr.isStatus()) {
                                    loadPayments();
                                }
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }
                        }
                    });
                }

                @Override
                public void updateItem(ExpressSalePayments item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty rows show no button, so the delete icon appears only on rows that hold
                    // a payment.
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
        };
        colRemovePayment.setCellFactory(deleteCellFactory);
        // The value of each cell is the whole row object, not a single property, so updateItem
        // receives the payment itself. The quantity, price and remove columns below use the same
        // pattern.
        colRemovePayment.setCellValueFactory((features) -> {
            return new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue());
        });

        // Shows each line's quantity as a link; clicking it opens the line editor through
        // editEntry. setVisited(false) clears the visited style, so the link looks the same on the
        // next click.
        Callback<TableColumn<Object, Object>, TableCell<Object, Object>> cellFactory
                = (final TableColumn<Object, Object> param) -> {
                    final TableCell<Object, Object> cell = new TableCell<Object, Object>() {

                        private final Hyperlink btn = new Hyperlink();

                        {
                            btn.setOnAction((ActionEvent event) -> {
                                btn.setVisited(false);
                                SalesLines data = (SalesLines) getTableView().getItems().get(getIndex());
                                editEntry(data);
                            });
                        }

                        @Override
                        public void updateItem(Object item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                            } else {
                                try {
                                    // The cell receives the whole SalesLines row. If the value
                                    // turns out to be some other type, the cast fails and the cell
                                    // falls back to showing its toString text.
                                    SalesLines data = (SalesLines) item;
                                    btn.setText(data.getQuantity() + "");
                                    setGraphic(btn);
                                } catch (Exception u) {
                                    btn.setText(item.toString());
                                    setGraphic(btn);
                                    u.printStackTrace();
                                }

                            }
                        }
                    };
                    return cell;
                };

        // Same as the quantity cell, but the link shows the unit price as formatted by
        // getUnitPriceString. Clicking it opens the same editor.
        Callback<TableColumn<Object, Object>, TableCell<Object, Object>> priceCellFactory
                = (final TableColumn<Object, Object> param) -> {
                    final TableCell<Object, Object> cell = new TableCell<Object, Object>() {

                        private final Hyperlink btn = new Hyperlink();

                        {
                            btn.setOnAction((ActionEvent event) -> {
                                btn.setVisited(false);
                                SalesLines data = (SalesLines) getTableView().getItems().get(getIndex());
                                editEntry(data);
                            });
                        }

                        @Override
                        public void updateItem(Object item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                            } else {
                                try {
                                    SalesLines data = (SalesLines) item;
                                    btn.setText(data.getUnitPriceString());
                                    setGraphic(btn);
                                } catch (Exception u) {
                                    btn.setText(item.toString());
                                    setGraphic(btn);
                                    u.printStackTrace();
                                }

                            }
                        }
                    };
                    return cell;
                };

        tcQuantity.setCellFactory(cellFactory);
        tcQuantity.setCellValueFactory((features) -> {
            return new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue());
        });

        tcPrice.setCellFactory(priceCellFactory);
        tcPrice.setCellValueFactory((features) -> {
            return new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue());
        });

        // Builds the remove cells for the sales-lines table. The delete request sends the header
        // number, item type, line id and document type.
        Callback<TableColumn<SalesLines, SalesLines>, TableCell<SalesLines, SalesLines>> deletePaymentCellFactory = (final TableColumn<SalesLines, SalesLines> param) -> {
            final TableCell<SalesLines, SalesLines> cell = new TableCell<SalesLines, SalesLines>() {
                private final Button btn = new Button();

                {
                    btn.setOnAction((ActionEvent event) -> {
                        if (salePosted) {
                            showDocumentAlreadyPosted();
                        } else {
                            SalesLines data = getTableView().getItems().get(getIndex());
                            if (Config.showConfirmDialog("Delete Sales Line", "The Sales line will be permanently deleted", "Are you sure you want to remove the item " + data.getDescription() + " from this sale?")) {
                                HashMap<String, Object> params = new LinkedHashMap<>();
                                params.put("headerNo", labelCode.getText());
                                params.put("itemType", data.getItemType());
                                params.put("lineId", data.getLineId());
                                params.put("documentType", DOCUMENT_TYPE);
                                String response = Config.loadDataFromPhp("masterdelete?type=salesline", params, getUser());
                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                if (jr.isStatus()) {
                                    // loadLines also unlocks the customer controls once the last
                                    // line has been removed, and it recomputes the totals.
                                    loadLines();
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
        };
        tcRemove.setCellFactory(deletePaymentCellFactory);
        tcRemove.setCellValueFactory((features) -> {
            return new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue());
        });
        tcTotal.setCellValueFactory(new PropertyValueFactory("totalAmountString"));
        // The footer labels are sized to match the columns above them, so totals line up.
        // totalLabel spans the row-number, item and price columns, and the quantity and total
        // labels sit under their own columns.
        totalLabel.prefWidthProperty().bind(rowCount.widthProperty().add(tcItem.widthProperty()).add(tcPrice.widthProperty()));
        totalQuantity.prefWidthProperty().bind(tcQuantity.widthProperty());
        receiptTotal.prefWidthProperty().bind(tcTotal.widthProperty());
        // Sends the current customer list as JSON to Config.getObjectFromSelection and parses the
        // returned JSON as a Customer. Setting that customer as the value fires the customer
        // handler, which fills the name, pin and pricing group.
        searchCustomer.setOnAction(event -> {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("customer", gson.toJson(customer.getItems()), getUser());
            Customer myCustomer = gson.fromJson(response, Customer.class);
            customer.setValue(myCustomer);
        });
        item.setOnAction(event -> {
            ShopItem selectedItem = item.getValue();
            // The price is chosen for the current pricing group. It is written as a raw double, so
            // a price of 150 shows as "150.0".
            double mSelling = getSellingPrice(selectedItem.getCode(), selectedItem.getPrice());
            sellingPrice.setText(mSelling + "");
        });
        // Adds the selected product directly as one unit at its pricing-group price, with no
        // separate confirmation. If the selection returns nothing, itemSelection is null and the
        // NullPointerException from getCode is caught and ignored, so nothing is added.
        searchProduct.setOnAction(event -> {
            Gson gson = new Gson();
            // getAllItems may fetch synchronously on the calling thread if the background load has
            // not filled the cache yet.
            String response = new Config().getObjectFromSelection("shopitem", gson.toJson(getAllItems()), getUser());
            ShopItem itemSelection = gson.fromJson(response, ShopItem.class);
            boolean error = false;
            String errorMessage = "";
            double unitPrice = 0;
            // The header is created before the line is added, just as in the add-line handler.
            if (this.labelCode.getText().equals("")) {
                if (!save()) {
                    return;
                }
            }
            String code = this.labelCode.getText();

            try {
                if (!error) {
                    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
                    String itemCode = itemSelection.getCode();
                    double mSelling = getSellingPrice(itemCode, itemSelection.getPrice());
                    addLineToDatabase(itemCode, itemSelection.getUpcCode(), 1, mSelling);
                } else {
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.setText(errorMessage);
                    notificationPane.show();
                }
            } catch (NullPointerException n) {

            } catch (Exception u) {
                u.printStackTrace();
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.show();
            }

        });
    }

    /**
     * Shared refusal message, used by the delete buttons and by editEntry when salePosted is true.
     */
    private void showDocumentAlreadyPosted() {
        notificationPane.setText("You cannot make any changes as the document has already been posted");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();
    }

    /**
     * Saves the header, then adds one payment from the amount, bank and reference fields. It
     * returns true without adding anything when the amount is blank or zero, which lets postSale
     * go on when the amount is blank or zero. It returns false on bad input or on a failed
     * request.
     */
    private boolean addPayment() {
        if (save()) {
            int bankCode = 0;
            double tAmount = 0;
            String tTransactionRef = "";
            boolean error = false;
            String message = "";
            try {
                String mAmount = this.amount.getText().trim();
                if (mAmount.length() < 1) {
                    // A blank amount counts as "nothing to pay", not as an error.
                    return true;
                }
                tAmount = Double.parseDouble(mAmount);
                // After the sale is fully paid, computeBalances writes "0.0" into the amount
                // field, which parses to exactly 0 and ends up here.
                if (tAmount == 0) {
                    return true;
                }
            } catch (Exception u) {
                error = true;
                message = "Please enter a valid amount";
            }
            try {
                bankCode = this.cbBank.getValue().getCode();
            } catch (Exception u) {
                error = true;
                // This message replaces the amount message rather than adding to it. When both
                // checks fail, only the bank message is shown.
                message = "Please select a payment method";
            }
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return false;
            } else {
                try {
                    tTransactionRef = tfExtDoc.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    // saleCode is the document number that save has just written into labelCode.
                    params.put("saleCode", this.labelCode.getText());
                    params.put("amount", tAmount);
                    params.put("bankCode", bankCode);
                    params.put("transactionRef", tTransactionRef);
                    String response = Config.loadDataFromPhp("mastercreate?type=expresssalepayment", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // On success the bank and reference are cleared and the payments reloaded.
                    // computeBalances then refills the amount field with whatever balance is still
                    // due.
                    if (jr.isStatus()) {
                        cbBank.setValue(null);
                        tfExtDoc.setText("");
                        loadPayments();
                    }
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    return jr.isStatus();
                } catch (Exception o) {
                    o.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Fetches payments on the calling thread, unlike loadLines, so the table and balances are
     * current as soon as this returns.
     */
    private void loadPayments() {
        ObservableList<ExpressSalePayments> myLines = new ExpressSale().getPayments(labelCode.getText().trim(), getUser());
        allPayments.setItems(myLines);
        computeBalances();
    }

    /**
     * Sums line totals, line quantities and payment amounts, then splits the difference into
     * balance due and change. For example, sales of 1000 and payments of 1200 give a difference of
     * -200, so change becomes 200 and balance 0. Each sum is wrapped on its own, so one that fails
     * stays 0 without stopping the others.
     */
    private void computeBalances() {
        try {
            double totalSales = 0;
            double totalPayments = 0;
            double tTotalQuantity = 0;
            double tDiff;
            double tChange = 0;
            try {
                totalSales = tvLines.getItems().stream().mapToDouble(SalesLines::getTotalAmount).sum();
            } catch (Exception e) {
            }
            try {
                tTotalQuantity = tvLines.getItems().stream().mapToDouble(SalesLines::getQuantity).sum();
            } catch (Exception e) {
            }
            try {
                totalPayments = allPayments.getItems().stream().mapToDouble(ExpressSalePayments::getAmount).sum();
            } catch (Exception e) {
            }
            tDiff = totalSales - totalPayments;
            if (tDiff < 0) {
                // Only an overpayment produces change. Adding the change back brings the
                // difference to exactly zero, so balance is never shown as negative.
                tChange = tDiff * -1;
                tDiff += tChange;
            }
            receiptTotal.setText(Config.formatNumber(totalSales));
            totalQuantity.setText(Config.formatNumber(tTotalQuantity));
            balance.setText(Config.formatNumber(tDiff));
            change.setText(Config.formatNumber(tChange));
            // The remaining balance is written unformatted so addPayment can parse it back as the
            // default next payment. With sales of 1000 and payments of 400, the field becomes
            // "600.0".
            amount.setText(tDiff + "");
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    /**
     * Delegates to the private addLine, which adds one unit of whatever UPC is typed in
     * productCode.
     */
    @FXML
    void addLine(ActionEvent event) {
        this.addLine();
    }

    @FXML
    void cancel(ActionEvent event) {
        // Firing a close request, rather than calling close on the stage, runs any close-request
        // handler on the stage just as if the user had closed the window.
        Stage stage = (Stage) vbAddSale.getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Saves the header, adds any pending payment from the amount field, then posts the document.
     * If save or addPayment fails, posting is skipped and only their own notifications appear.
     * After a post request the server's message is shown whether it succeeded or not.
     */
    @FXML
    void postSale(ActionEvent event) {
        if (this.save()) {
            if (this.addPayment()) {
                HashMap<String, Object> params;
                params = new LinkedHashMap<>();
                params.put("docNo", this.labelCode.getText().trim());
                params.put("docType", DOCUMENT_TYPE);
                String response = new Config().loadDataFromPhp("masterpost?type=salesheader", params, getUser());
                System.out.println(response);
                JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
                if (jsonResponses.isStatus()) {
                    // Locks customer selection while the receipt is built. The reset below unlocks
                    // it again.
                    customer.setDisable(true);
                    searchCustomer.setDisable(true);
                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("servedBy", this.user.getUserName());
                    reportVariables.put("printedOn", "Printed on " + Config.getSystemTime());
                    reportVariables.put("kraPIN", Config.getKRAPin());
                    // The buyer pin is printed behind the prefix from Config, while customerPin
                    // carries the bare value.
                    reportVariables.put("buyerKraPin", Config.getBuyerKRAPinPrefix() + buyerKraPin.getText());
                    reportVariables.put("address", Config.companyAddress);
                    reportVariables.put("receiptNo", labelCode.getText());
                    reportVariables.put("receiptDate", Config.localDateToString(Config.getCurrentLocaldate()));
                    reportVariables.put("saleDate", Config.localDateToString(Config.getCurrentLocaldate()));
                    reportVariables.put("customerName", customerName.getText());
                    reportVariables.put("customerPin", buyerKraPin.getText());
                    reportVariables.put("address", Config.companyAddress);
                    reportVariables.put("change", change.getText());
                    // The sales lines, serialized as JSON, are the report's data source, and
                    // reportVariables fill its fixed fields.
                    String data = new Gson().toJson(this.tvLines.getItems());
                    if (Config.torvaRixIntegration) {
                        try {
                            // The posting response carries the torvaRix signature. qrCode and invcNo
                            // sit directly under "signature", and the device fields sit under
                            // "signature.data". The control unit invoice number joins sdcId and
                            // invcNo with a slash, so "S1" and "42" give "S1/42". If any part is
                            // missing, the cast or lookup fails and the receipt is produced
                            // without these fields.
                            HashMap<String, Object> signature = g.fromJson(response, HashMap.class);
                            LinkedTreeMap signature1 = (LinkedTreeMap) signature.get("signature");
                            LinkedTreeMap signature2 = (LinkedTreeMap) signature1.get("data");
                            String qrCode = (String) signature1.getOrDefault("qrCode", "");
                            String invcNo = (String) signature1.getOrDefault("invcNo", "");
                            String cuSerialNo = (String) signature2.getOrDefault("sdcId", "");
                            String cuInvoiceNo = cuSerialNo + "/" + invcNo;
                            String internalData = (String) signature2.getOrDefault("intrlData", "");
                            String receiptSignature = (String) signature2.getOrDefault("rcptSign", "");
                            reportVariables.put("qrCode", qrCode);
                            reportVariables.put("cuSerialNo", cuSerialNo);
                            reportVariables.put("cuInvoiceNo", cuInvoiceNo);
                            reportVariables.put("internalData", internalData);
                            reportVariables.put("receiptSignature", receiptSignature);
                        } catch (Exception u) {

                        }
                    }
                    // The receipt is saved as a PDF only when the response's overLoad2 equals
                    // "saveToFile", ignoring case. Any other value, a null overLoad2, or a failure
                    // while saving falls through to the catch and prints the receipt instead. The
                    // thrown Exception sends the no-match case down the same path.
                    try {
                        if (jsonResponses.getOverLoad2().equalsIgnoreCase("saveToFile")) {
                            // The file is named after the document number, so sale "ES12" is saved
                            // as receiptES12.pdf.
                            new Config().saveJsonReportAsPDF("Express Sale", data, "expresssale58mm.jasper", reportVariables, getUser(), "receipt" + this.labelCode.getText() + ".pdf");
                        } else {
                            throw new Exception();
                        }
                    } catch (Exception ignored) {
                        new Config().printReportWithJson("Express Sale", data, "expresssale58mm.jasper", reportVariables);
                    }
                    // Clears the form for the next sale. Emptying labelCode makes the next line or
                    // payment create a new header through save. The pricing group selection is
                    // kept.
                    labelCode.setText("");
                    tvLines.setItems(FXCollections.observableArrayList());
                    receiptTotal.setText("0");
                    totalQuantity.setText("0");
                    balance.setText("0");
                    change.setText("0");
                    allPayments.setItems(FXCollections.observableArrayList());
                    cbBank.setValue(null);
                    tfExtDoc.setText("");
                    buyerKraPin.setText("");
                    customerName.setText("");
                    // Setting the customer to null fires the customer handler. That handler fails
                    // on the null value and swallows the error, and the text fields it would have
                    // changed are already cleared.
                    customer.setValue(null);
                    customer.setDisable(false);
                    searchCustomer.setDisable(false);
                    customerName.setDisable(false);
                    buyerKraPin.setDisable(false);
                }
                notificationPane.setGraphic(jsonResponses.getIconFromStatus());
                notificationPane.setText(jsonResponses.getMessage());
                notificationPane.show();
            }
        }

    }

    @FXML
    void reverseSale(ActionEvent event) {
        // Asks the server to reverse the sale identified by the document number. On success the
        // window closes through a close request; on failure the message is shown without an icon.
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("code", this.labelCode.getText().trim());
        String response = new Config().loadDataFromPhp("masterpost?type=reverseexpressSale", params, getUser());
        System.out.println(response);
        JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
        if (jsonResponses.isStatus()) {
            Stage stage = (Stage) vbAddSale.getScene().getWindow();
            stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
        } else {
            notificationPane.setText((jsonResponses.getMessage()));
            notificationPane.show();

        }
    }

    @FXML
    void saveSale(ActionEvent event) {
        // Closes the window only if the header was saved; otherwise save's error notification
        // stays on screen.
        if (this.save()) {
            Stage stage = (Stage) vbAddSale.getScene().getWindow();
            stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
        }
    }

    /**
     * Sends the header each time it is called, with the current labelCode as docNo, so the first
     * call goes out with an empty docNo. Because lines and payments call it first, edits to the
     * customer name and pin reach the server before each of them. On success labelCode is set from
     * overLoad1, which becomes the number for everything that follows.
     */
    private boolean save() {
        boolean error = false;
        String errorMessage = "";
        String docNo = this.labelCode.getText();
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
            return false;
        }
        String tCustomerCode = "";
        try {
            // With no customer selected the call throws and the code stays empty. That is the same
            // value sent for the "Cash Customer" placeholder.
            tCustomerCode = this.customer.getValue().getCustomerNumber();
        } catch (Exception e) {
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("docNo", docNo);
        params.put("customer", tCustomerCode);
        // The header date is always today's local date.
        params.put("date", Config.getCurrentLocaldate());
        // getUser() must be non-null here, which is why setUser has to run before any line or
        // payment is added.
        params.put("sourceLocation", this.getUser().getStore_location());
        params.put("invoice", "");
        params.put("region", "");
        params.put("salesRep", "");
        params.put("document_type", DOCUMENT_TYPE);
        params.put("projectCode", "");
        params.put("comment", "");
        params.put("reference", "");
        String myCustomerName;
        try {
            myCustomerName = this.customerName.getText().trim();
        } catch (Exception ignored) {
            myCustomerName = "";
        }
        String myCustomerPin;
        try {
            myCustomerPin = this.buyerKraPin.getText().trim();
        } catch (Exception ignored) {
            myCustomerPin = "";
        }
        params.put("customerName", myCustomerName);
        params.put("customerPin", myCustomerPin);
        String response = Config.loadDataFromPhp("mastercreate?type=salesheader", params, getUser());
        System.out.println(response);
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            this.labelCode.setText(jr.getOverLoad1());
            notificationPane.setText(jr.getMessage());
            // A successful save shows a check notification. addLineToDatabase shows nothing
            // further on success, so after adding a line this save message is the one left on
            // screen.
            notificationPane.setGraphic(Config.getCheckIcon());
            notificationPane.show();
            return true;
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    private boolean save2() {
        boolean error = false;
        String errorMessage = "";
        NumberSeries ns = new NumberSeries(41, getUser());
        String code = this.labelCode.getText().length() < 1 ? ns.getNextNumber() : this.labelCode.getText();
        String docNo = "";
        int selectedBank = 0;
        try {
            docNo = tfExtDoc.getText();
        } catch (Exception e) {
            docNo = "";
        }
        try {
            selectedBank = this.cbBank.getValue().getCode();
        } catch (Exception e) {
            selectedBank = 0;
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
            return false;
        }
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("code", code);
        params.put("docNo", docNo);
        params.put("bank", selectedBank);
        String response = new Config().loadDataFromPhp("mastercreate?type=expresssale", params, getUser());
        System.out.println(response);
        JsonResponses jr = g.fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            if (this.labelCode.getText().length() < 1) {
                ns.updateLastUsed(ns.getNextNumber());
            }
            this.labelCode.setText(code);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getCheckIcon());
            notificationPane.show();
            return true;
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Adds one unit of the product typed in productCode. It sends null for the item number and the
     * unit price, so the UPC alone identifies the item.
     */
    private boolean addLine() {
        boolean error = false;
        String errorMessage = "";
        if (this.labelCode.getText().equals("")) {
            if (!save()) {
                return false;
            }
        }
        String code = this.labelCode.getText();
        if (!error) {
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            String upcCode = productCode.getText().trim();
            addLineToDatabase(null, upcCode, 1, null);
            return false;
        }
        notificationPane.setText(errorMessage);
        notificationPane.show();
        return false;
    }

    /**
     * Loads an existing header into the form. Lines load on a background thread and payments on
     * the calling thread. The customer combo is not set; only the name and pin text fields are
     * filled. Both loads use getUser(), so setUser must be called first.
     */
    public void setSale(SalesHeader sale) {
        this.sale = sale;
        labelCode.setText(sale.getDoc_no());
        customerName.setText(sale.getCustomerName());
        buyerKraPin.setText(sale.getCustomerPin());
        loadLines();
        loadPayments();
        // For a posted sale, saving and posting are disabled, the add boxes are hidden and
        // collapse through the managed binding, the delete columns are removed, and salePosted is
        // set so the edit and delete handlers refuse any change.
        if (sale.isPosted()) {
            btnSave.setDisable(true);
            btnPost.setDisable(true);
            addItemHBox.setVisible(false);
            addPaymentHBox.setVisible(false);
            tvLines.getColumns().remove(tcRemove);
            allPayments.getColumns().remove(colRemovePayment);
            salePosted = true;
        }
    }

    /**
     * Returns the cached items. When the cache is empty it fetches them synchronously on the
     * calling thread and stores them.
     */
    public ObservableList<ShopItem> getAllItems() {
        if (allItems.size() == 0) {
            ObservableList<ShopItem> myItems = new ShopItem().getAllItems(getUser());
            allItems = myItems;
        }
        return allItems;
    }

    /**
     * Reloads the lines for the current document number while the masker covers the form. A
     * non-empty result locks the customer controls so the buyer cannot change once items exist; an
     * empty result unlocks them.
     */
    public void loadLines() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    maskerPane.setVisible(true);
                });
                ObservableList<SalesLines> myLines = new SalesLines().getAllLines(labelCode.getText().trim(), DOCUMENT_TYPE, getUser());
                Platform.runLater(() -> {
                    tvLines.setItems(myLines);
                    if (myLines.size() > 0) {
                        customer.setDisable(true);
                        searchCustomer.setDisable(true);
                        customerName.setDisable(true);
                        buyerKraPin.setDisable(true);
                    } else {
                        customer.setDisable(false);
                        searchCustomer.setDisable(false);
                        customerName.setDisable(false);
                        buyerKraPin.setDisable(false);
                    }
                    // computeBalances runs after the new list is set, so the totals, balance and
                    // amount field reflect these lines.
                    computeBalances();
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
     * The quantity string goes through parseDouble before the request, so a non-numeric value
     * throws NumberFormatException to the caller and nothing is sent. Only the line id and the new
     * quantity are sent; on success the lines are reloaded.
     */
    public void editQuantity(int lineId, String quantity) {
        System.out.println("Editing Quantity");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("lineId", lineId);
        params.put("quantity", Double.parseDouble(quantity));
        String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());
        System.out.println(response);
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            loadLines();
        }
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
    }

    /**
     * Same flow as editQuantity, but the parsed value is sent as unitPrice.
     */
    public void editPrice(int lineId, String editedUnitPrice) {
        System.out.println("Editing Selling Price");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("lineId", lineId);
        params.put("unitPrice", Double.parseDouble(editedUnitPrice));
        String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());
        System.out.println(response);
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            loadLines();
        }
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
    }

    /**
     * Saves the header first, so the line has a document number, then sends the line with the
     * selected pricing group id. With no group selected the id stays 0, the same as Retail.
     * mySellingPrice is a boxed Double so addLine can send null.
     */
    public void addLineToDatabase(String itemCode, String upcCode, double myQuantity, Double mySellingPrice) {
        if (this.save()) {
            int tPricingGroup = 0;
            try {
                tPricingGroup = pricingGroup.getValue().getId();
            } catch (Exception g) {

            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("headerNo", this.labelCode.getText().trim());
            params.put("documentType", DOCUMENT_TYPE);
            params.put("itemType", "Items");
            params.put("itemNo", itemCode);
            params.put("upcCode", upcCode);
            params.put("description", "");
            params.put("unitPrice", mySellingPrice);
            params.put("quantity", myQuantity);
            params.put("discount", 0);
            params.put("kilometres", 0);
            params.put("vehicle", "");
            params.put("pricingGroup", tPricingGroup);
            String response = Config.loadDataFromPhp("mastercreate?type=salesline", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // On success the product code is cleared, quantity resets to 1 and the price is
            // emptied, ready for the next entry. The lines are reloaded, which recomputes the
            // totals.
            if (jr.isStatus()) {
                productCode.setText("");
                loadLines();
                quantity.setText("1");
                sellingPrice.setText("");
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        }

    }

    /**
     * Opens the line editor from /fxml/edit_sales_line.fxml in a modal window. It passes the user,
     * the current item list, the document type and the line. showAndWait blocks until the editor
     * closes. Any failure while building the window shows the support message instead.
     */
    public void editEntry(SalesLines details) {
        if (salePosted) {
            showDocumentAlreadyPosted();
        } else {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // Try-with-resources closes the FXML stream once the loader has read it.
                try (InputStream fxmlStream = getClass().getResource("/fxml/edit_sales_line.fxml").openStream()) {
                    itemPane = loader.load(fxmlStream);
                }
                Scene editMember = new Scene(itemPane);
                // Pressing Escape closes the editor without going through its own buttons.
                editMember.setOnKeyPressed((KeyEvent t) -> {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(editMember);
                EditSalesLineController controller = loader.getController();
                controller.setUser(getUser());
                controller.setItems(item.getItems());
                controller.setDocumentType(DOCUMENT_TYPE);
                controller.setLine(details);
                stage.setTitle("Edit Sale Line");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                // The lines are reloaded whenever the editor hides, whether or not anything
                // changed, so edits made there show up in the table and totals.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadLines();
                            }
                        });
                    }
                });
                stage.showAndWait();
            } catch (Exception p) {
                notificationPane.setText("An error occurred while loading your edit record screen. Please contact support");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Returns the pricing-group price for a product, or the given default. For group 3 and product
     * "A1" the key is "A1group3"; a stored value of 120 is returned as 120.0. A missing key yields
     * 0, which throws and falls back to the default, as does a null group or any other error.
     * Retail, with id 0, and single-price mode always return the default.
     */
    public double getSellingPrice(String productCode, double defaultSellingPrice) {
        if (Config.multiplePricesOnPOS) {
            try {
                int pricingGroupId = pricingGroup.getValue().getId();
                if (pricingGroupId <= 0) {
                    return defaultSellingPrice;
                } else {
                    String key = productCode + "group" + pricingGroupId;
                    System.out.println("Key: " + key);
                    // Going through a string and parseDouble accepts both a Double and a numeric
                    // String value from the Gson-decoded map.
                    double price = Double.parseDouble(pricingEntries.getOrDefault(key, 0d) + "");
                    System.out.println("Price: " + price);
                    if (price > 0) {
                        return price;
                    } else {
                        throw new Exception();
                    }
                }
            } catch (Exception u) {
                u.printStackTrace();
                return defaultSellingPrice;
            }
        } else {
            return defaultSellingPrice;
        }

    }

}
