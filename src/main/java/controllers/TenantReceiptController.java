/*
 * Drives a tenant receipt window: picking a property narrows floors and units, picking a unit
 * loads its tenants, and picking a tenant loads their pending invoices and invoice lines to build
 * receipt lines. setUser supplies the user that every server call passes on and fills the
 * property, payment method and bank lists; setReceipt fills the form from an existing receipt.
 * save() creates or updates the receipt header, and adding a line, posting and post-and-new all
 * call it first. The receipt number shown in the receiptNumber label is the shared key: save()
 * assigns it on a first save, and line loading, line creation and posting all read it back from
 * that label.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.CustomerReceipt;
import classes.CustomerReceiptLines;
import classes.Floor;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.Property;
import classes.SalesHeader;
import classes.SalesLines;
import classes.Units;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class TenantReceiptController implements Initializable {

    /**
     * User passed to every server call made by this controller; it is set only through setUser.
     */
    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Stores the user, then fetches properties (sorted by name), payment methods and banks on a
     * background thread. The fetch does not block the FX thread, so the notification pane shows a
     * spinner until the lists arrive.
     */
    public void setUser(User user) {
        this.user = user;
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<Property> allProperties = new Property().getAllProperties(user);
                allProperties.sort(Comparator.comparing(Property::getName));
                ObservableList<PaymentMethod> allMethods = new PaymentMethod().getAllPaymentMethods(user);
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
                // The lists are handed to the controls on the FX thread, where the window is laid out.
                Platform.runLater(() -> {
                    property.setItems(allProperties);
                    paymentMethod.setItems(allMethods);
                    bank.setItems(allBanks);
                    notificationPane.hide();
                });
                return null;
            }
        };
        // Daemon thread, so a load still running does not keep the JVM alive after the application
        // exits.
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public CustomerReceipt getReceipt() {
        return receipt;
    }

    /**
     * Each field is copied in its own try block, so a missing or bad value leaves only that
     * control unchanged and the rest still load. The receipt itself must not be null, because the
     * isPosted check below is not guarded.
     */
    public void setReceipt(CustomerReceipt receipt) {
        this.receipt = receipt;
        try {
            receiptNumber.setText(receipt.getReceiptNo());
        } catch (Exception l) {

        }
        try {
            myCustomer.setValue(receipt.getCustomer());
        } catch (Exception l) {

        }

        try {
            bank.setValue(receipt.getBank());
        } catch (Exception l) {

        }

        try {
            paymentMethod.setValue(receipt.getPaymentMethod());
        } catch (Exception l) {

        }

        try {
            externalRefNo.setText(receipt.getExternalRef());
        } catch (Exception l) {

        }

        try {
            // The payment date must be an ISO text such as 2024-03-31 for LocalDate.parse;
            // otherwise the picker keeps its default of today, which initialize sets.
            LocalDate localDate = LocalDate.parse(receipt.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception l) {

        }
        try {
            // Concatenating with an empty string turns the numeric amount into text for the field.
            amount.setText(receipt.getAmount() + "");
        } catch (Exception y) {

        }
        try {
            property.setValue(receipt.getProperty());
        } catch (Exception y) {

        }
        try {
            floor.setValue(receipt.getFloor());
        } catch (Exception y) {

        }
        try {
            unit.setValue(receipt.getUnits());
        } catch (Exception y) {

        }
        // A posted receipt can be viewed only: every control that adds, saves, posts or deletes is
        // disabled.
        if (receipt.isPosted()) {
            addLine.setDisable(true);
            deleteReceipt.setDisable(true);
            postReceipt.setDisable(true);
            save.setDisable(true);
            postAndNew.setDisable(true);
        }
        // Runs after the receipt number label is set, because loadReceiptLines reads the number
        // from that label. The call is a synchronous server request on the calling thread.
        loadReceiptLines();
    }
    /**
     * Kept by setReceipt and returned by getReceipt; no other shown code reads it.
     */
    CustomerReceipt receipt;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label receiptNumber;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private ComboBox<Customer> myCustomer;
    @FXML
    private Button chooseCustomer;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private CheckBox paidToLandlordsAccount;
    @FXML
    private TextField externalRefNo;
    @FXML
    private Hyperlink totalAmount;
    @FXML
    private ComboBox<SalesHeader> invoice;
    @FXML
    private ComboBox<SalesLines> invoiceLine;
    @FXML
    private TextField description;
    @FXML
    private TextField amount;
    @FXML
    private Button addLine;
    @FXML
    private TableView<CustomerReceiptLines> allLines;
    @FXML
    private TableColumn colInvoice;
    @FXML
    private TableColumn lineNo;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colTotalAmount;
    @FXML
    private JFXButton deleteReceipt;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton postAndNew;
    @FXML
    private ComboBox<Property> property;
    @FXML
    private ComboBox<Floor> floor;
    @FXML
    private ComboBox<Units> unit;

    /**
     * Wires table columns and event handlers; the data lists themselves arrive later through
     * setUser and setReceipt.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        chooseCustomer.setVisible(true);
        // PropertyValueFactory looks up the named property on each CustomerReceiptLines row, so
        // these strings must match that class's getter names.
        colInvoice.setCellValueFactory(new PropertyValueFactory("invoiceNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory("description"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory("totalAmountString"));
        lineNo.setCellValueFactory(new PropertyValueFactory("invoiceLineNo"));
        // A new property replaces the floor list with its floors and the unit list with all of its
        // units. Both fetches run in the background, and the lists are swapped on the FX thread.
        property.setOnAction((e) -> {
            Task task1 = new Task<Void>() {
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
                        unit.setItems(allUnits);
                        notificationPane.hide();

                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        });
        floor.setOnAction((e) -> {
            // postAndNew clears the floor to null, which fires this handler; returning here skips
            // a lookup with no floor.
            if (floor.getValue() == null) {
                return;
            }
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        notificationPane.setText("Loading Values. Please wait");
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.show();

                    });
                    // The floor id is sent as text; the result narrows the unit list to units on
                    // that floor.
                    ObservableList floorUnits = new Units().getFloorUnits(property.getValue().getPropertyCode(), floor.getValue().getFloorId() + "", getUser());
                    Platform.runLater(() -> {
                        unit.setItems(floorUnits);
                        notificationPane.hide();
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        });

        unit.setOnAction((e) -> {
            // A unit cleared to null, as postAndNew does, must not trigger a tenant load.
            if (unit.getValue() != null) {
                loadCustomers();
            }
        });

        //load the notification pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        //set the default date
        paymentDate.setValue(Config.getCurrentLocaldate());

        // Paying into the landlord's account clears and disables the bank, so save() sends
        // bankCode 0. Unchecking re-enables the bank but does not restore the earlier choice.
        paidToLandlordsAccount.setOnAction((e) -> {
            if (paidToLandlordsAccount.isSelected()) {
                bank.setValue(null);
                bank.setDisable(true);
            } else {
                bank.setDisable(false);
            }
        });

        myCustomer.setOnAction((t) -> {
            Customer tenant = myCustomer.getValue();
            if (tenant == null) {
                return;
            }
            // Pending invoices of type tenantInvoice for the chosen tenant are fetched
            // synchronously on the FX thread.
            invoice.setItems(new SalesHeader().getCustomerPendingInvoices(true, getUser(), tenant.getCustomerNumber(),"tenantInvoice"));
        });

        invoice.setOnAction((e) -> {
            SalesHeader selectedInvoice = invoice.getValue();
            // Loads the lines of the chosen invoice by document number and type, for the invoice
            // line combo.
            invoiceLine.setItems(new SalesLines().getAllLines(selectedInvoice.getDoc_no(), selectedInvoice.getDocType(), getUser()));

        });

        invoiceLine.setOnAction((e) -> {
            // Prefills the editable description from the chosen invoice line.
            description.setText(invoiceLine.getValue().getDescription());
        });

        addLine.setOnAction((e) -> {
            // Saving first makes sure the receipt header exists and, for a new receipt, puts the
            // assigned number in the label that the line request reads. If save() fails, no line
            // is added.
            if (save()) {

                // All checks run and their messages are joined by newlines. For example, with no
                // invoice line chosen and the description "abc", both messages are shown together.
                int tLineId = 0;
                String tInvoiceNo = "";
                String tDescription = "";
                double tAmount = 0;
                String message = "";
                boolean error = false;
                try {
                    tLineId = invoiceLine.getValue().getLineId();
                    // A line id below 1 is treated the same as having no line selected.
                    if (tLineId < 1) {
                        throw new Exception();
                    }
                } catch (Exception u) {
                    error = true;
                    message = "Please select the invoice line";
                }

                try {
                    // The invoice is optional here: with none chosen, the invoice number is sent
                    // as an empty string.
                    tInvoiceNo = invoice.getValue().getDoc_no().trim();
                } catch (Exception u) {
                    tInvoiceNo = "";
                }
                try {
                    tDescription = description.getText().trim();
                    // The length is measured after trimming, so "Rent" passes and "  abc " fails.
                    if (tDescription.length() < 4) {
                        throw new Exception();
                    }
                } catch (Exception y) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter a valid transaction description, atleast 4 characters";
                }

                try {
                    // Any text Double accepts passes, e.g. "1500.50"; an empty field fails, and no
                    // range check applies.
                    tAmount = Double.parseDouble(amount.getText().trim());
                } catch (Exception y) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter a valid amount";
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("receiptNo", receiptNumber.getText().trim());
                    params.put("paymentType", 0);
                    params.put("lineId", tLineId);
                    params.put("invoiceNo", tInvoiceNo);
                    params.put("description", tDescription);
                    params.put("amount", tAmount);
                    // The server reply is parsed into JsonResponses; its status decides whether
                    // the table is refreshed.
                    String response = Config.loadDataFromPhp("mastercreate?type=customerreceiptline", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    if (jr.isStatus()) {
                        // Reloading also recomputes the total shown in the totalAmount link.
                        loadReceiptLines();
                    }
                }
            }
        });

        chooseCustomer.setOnAction((t) -> {
            try {
                // The selection dialog returns the chosen tenant as JSON. Setting it as the combo
                // value fires the tenant handler, which loads that tenant's pending invoices.
                String response = new Config().getObjectFromSelection("tenant", getUser());
                Customer tenant = new Gson().fromJson(response, Customer.class);
                // fails on a null selection so nothing is set
                tenant.getCustomerNumber();
                myCustomer.setValue(tenant);
            } catch (Exception i) {

            }
        });

        postReceipt.setOnAction((t) -> {
            // Posting always saves first, so unsaved header edits are sent before the receipt is
            // posted.
            if (save()) {
                //post entire receipt
                JsonResponses jr = new CustomerReceipt().postReceipt(receiptNumber.getText().trim(), getUser());
                if (jr.isStatus()) {
                    // On success this window closes, so the message is shown on
                    // GeneralListController's shared pane instead of this one.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) postReceipt.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });

        postAndNew.setOnAction((t) -> {
            // Same save-then-post sequence as postReceipt, but the window stays open for the next
            // receipt.
            if (save()) {
                //post entire receipt
                JsonResponses jr = new CustomerReceipt().postReceipt(receiptNumber.getText().trim(), getUser());
                if (jr.isStatus()) {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    // An empty receipt number makes the next save() take a fresh number from the
                    // series. Clearing unit, floor and customer fires their handlers, which return
                    // early on null. Property, payment fields, date, amount and description keep
                    // their values.
                    this.receiptNumber.setText("");
                    this.unit.setValue(null);
                    this.floor.setValue(null);
                    this.myCustomer.setValue(null);
                    this.invoice.setItems(null);
                    this.invoiceLine.setItems(null);
                    this.allLines.setItems(null);
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                }

            }

        });

        save.setOnAction((e) -> {
            // Saves without posting; save() reports the outcome on the notification pane itself.
            save();
        });
    }

    /**
     * Sends the receipt header and returns true only when the server reports success. Missing
     * selections are sent as an empty string or 0 instead of failing. An empty receipt number
     * marks the receipt as new.
     */
    public boolean save() {
        String tReceiptNo = "";
        // Series 8 is consulted only when the label is empty, e.g. on a first save or after
        // postAndNew clears it.
        NumberSeries nb = new NumberSeries(8, getUser());
        try {
            tReceiptNo = receiptNumber.getText().trim();
        } catch (Exception e) {
            tReceiptNo = "";
        }
        boolean newReceipt = false;
        if (tReceiptNo.equals("")) {
            tReceiptNo = nb.getNextNumber();
            newReceipt = true;
        }
        String tCustomer = "";
        try {
            tCustomer = myCustomer.getValue().getCustomerNumber();
            // Blank customer numbers are sent as an empty string, the same as having no customer
            // selected.
            if (tCustomer.equals(null) || tCustomer.trim().equals("")) {
                tCustomer = "";
            }
        } catch (Exception p) {
            tCustomer = "";
        }
        int tBank = 0;
        try {
            tBank = bank.getValue().getCode();
        } catch (Exception e) {
            tBank = 0;
        }
        int tPaymentMethod = 0;

        try {
            tPaymentMethod = paymentMethod.getValue().getCode();
        } catch (Exception e) {
            tPaymentMethod = 0;
        }
        String tPaymentRef = externalRefNo.getText().trim();

        String tPaymentDate = "";
        try {
            // LocalDate.toString gives ISO yyyy-MM-dd, the same form that setReceipt parses back.
            tPaymentDate = paymentDate.getValue().toString();
        } catch (Exception r) {
            tPaymentDate = "";
        }
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("receiptNo", tReceiptNo);
            params.put("customerNo", tCustomer);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            // The checkbox is sent as 1 when checked, otherwise 0.
            params.put("landlordAccount", (paidToLandlordsAccount.isSelected()) ? 1 : 0);

            String response = Config.loadDataFromPhp("mastercreate?type=customerreceipt", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // For a new receipt, the taken number is marked used whether or not the save
            // succeeded. The label then shows the number returned in overLoad1, not the locally
            // taken one, so later calls use the server's number.
            if (newReceipt) {
                nb.updateLastUsed(tReceiptNo);
                receiptNumber.setText(jr.getOverLoad1());
            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if (!jr.isStatus()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            notificationPane.setText("We encountered an error while saving the receipt. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        return false;
    }

    /**
     * Fetches the lines for the number in the receipt label and shows them in the table. It then
     * sums each line's total into the totalAmount link; for example, lines of 1000 and 250.5
     * display 1250.5 as formatted by Config.formatNumber, and an empty receipt shows 0.
     */
    public void loadReceiptLines() {
        ObservableList<CustomerReceiptLines> addedLines = new CustomerReceiptLines().getLines(receiptNumber.getText().trim(), getUser());
        allLines.setItems(addedLines);
        double mTotalAmount = 0;
        for (int a = 0; a < addedLines.size(); a++) {
            mTotalAmount += addedLines.get(a).getTotalAmount();
        }
        totalAmount.setText(Config.formatNumber(mTotalAmount));
    }

    /**
     * Fetches, in the background, the tenants linked to the selected unit, then replaces the
     * tenant list on the FX thread. The unit is read inside the task, so it must still be selected
     * when the task runs.
     */
    private void loadCustomers() {
        Task task1 = new Task<Void>() {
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
                    Customer current = myCustomer.getValue();
                    myCustomer.setItems(allCustomers);
                    // When the current tenant is not in the list, selecting the first tenant sets the
                    // combo value, which fires its action and loads that tenant's pending invoices.
                    if (current == null || allCustomers.stream().noneMatch(c -> Objects.equals(c.getCustomerNumber(), current.getCustomerNumber()))) {
                        // When the server returns no tenants, select(0) is out of range and
                        // selects nothing.
                        myCustomer.getSelectionModel().select(0);
                    }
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
