/*
 * JavaFX controller for a payment voucher form that pays a vendor, spreads the entered amount over
 * the vendor's outstanding invoices and sends save, post, delete and void requests to the server.
 * setUser starts background loads of the lookup lists, and setPaymentVoucher fills the form from
 * an existing voucher. Edits to the amount, the withholding type, the vendor or a line's paid
 * amount all rerun autoApply. autoApply recomputes the withholding figures, allocates the gross
 * amount over myLines and rebuilds the table, adding an advance payment row for any remainder.
 * Posting first calls save and only asks the server to post when that save succeeds.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.PaymentTypes;
import classes.PaymentVoucher;
import classes.PaymentVoucherLines;
import classes.Region;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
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
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PaymentVoucherController implements Initializable {

    /**
     * Passed to every lookup and server call; setUser assigns it before starting the background
     * loads that read it.
     */
    private User user;
    /**
     * Outstanding invoices that autoApply allocates over. loadVendorInvoices replaces this list
     * rather than changing it, while the table shows a separate list built from the same line
     * objects.
     */
    ObservableList<PaymentVoucherLines> myLines = FXCollections.observableArrayList();
    /**
     * Voucher given to setPaymentVoucher; in the code shown it is only read back through the
     * getter.
     */
    PaymentVoucher paymentVoucher;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label voucherNumber;
    @FXML
    private ComboBox<Vendor> myVendor;
    @FXML
    private Button chooseVendor;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private TextField externalRefNo;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private ComboBox<PaymentTypes> withholdingTax;
    @FXML
    private TextField amount;
    /**
     * The text autoApply writes here is read back by save with commas stripped, so the displayed
     * figure is the income withholding value that gets sent.
     */
    @FXML
    private Hyperlink incomeWHT;
    /**
     * As with incomeWHT, the formatted VAT withholding shown here is what save sends.
     */
    @FXML
    private Hyperlink vatWHT;
    /**
     * Shows the amount left after allocation; it can be negative when manual line amounts exceed
     * the payment.
     */
    @FXML
    private Hyperlink unUppliedAmount;
    @FXML
    private TableView<PaymentVoucherLines> allLines;
    @FXML
    private TableColumn colDate;
    @FXML
    private TableColumn colInvoice;
    @FXML
    private TableColumn colInvoiceAmount;
    @FXML
    private TableColumn colPaidAmount;
    @FXML
    private TableColumn colNewOutstanding;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private JFXButton deleteVoucher;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton postVoucher;
    @FXML
    private JFXButton voidPayment;

    public User getUser() {
        return user;
    }

    /**
     * Assigns the user first because loadData, loadVendors and loadRegions each start a thread
     * that reads it.
     */
    public void setUser(User user) {
        this.user = user;
        loadData();
        loadVendors();
        loadRegions();
    }

    public PaymentVoucher getPaymentVoucher() {
        return paymentVoucher;
    }

    /**
     * Each field is filled inside its own try block, so a failure on one value leaves the rest of
     * the form to be filled.
     */
    public void setPaymentVoucher(PaymentVoucher paymentVoucher) {
        this.paymentVoucher = paymentVoucher;
        try {
            voucherNumber.setText(paymentVoucher.getPvNo());
        } catch (Exception e) {

        }
        try {
            // Changing the vendor combo fires the action handler set in initialize, which also
            // loads that vendor's invoices.
            myVendor.setValue(paymentVoucher.getVendor());
        } catch (Exception e) {

        }
        try {
            bank.setValue(paymentVoucher.getBank());
        } catch (Exception e) {

        }
        try {
            paymentMethod.setValue(paymentVoucher.getPaymentMethod());
        } catch (Exception e) {

        }
        try {
            region.setValue(paymentVoucher.getRegion());
        } catch (Exception e) {

        }
        try {
            externalRefNo.setText(paymentVoucher.getExternalRef());
        } catch (Exception e) {

        }
        try {
            // Expects an ISO date string such as 2020-01-31; a null or unparseable value leaves
            // the picker empty.
            LocalDate localDate = LocalDate.parse(paymentVoucher.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception u) {

        }
        try {
            // Setting this text fires the amount listener, which reruns autoApply against whatever
            // myLines currently holds.
            amount.setText(paymentVoucher.getAmount() + "");
        } catch (Exception e) {

        }

        // A posted voucher locks editing and becomes voidable; this is the only place in the code
        // shown that enables the void button after initialize disables it.
        if (paymentVoucher.isPosted()) {
            deleteVoucher.setDisable(true);
            chooseVendor.setDisable(true);
            postVoucher.setDisable(true);
            voidPayment.setDisable(false);
            save.setDisable(true);
        }
        // Runs after the posted check, so a voucher that is both posted and reversed ends with
        // void disabled as well.
        if (paymentVoucher.isReversed()) {
            voidPayment.setDisable(true);
        }
        // Both loads run on the calling thread. loadVoucherLines replaces the table items last, so
        // the table shows the saved lines while myLines still holds the outstanding invoices.
        loadVendorInvoices();
        loadVoucherLines();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Disabled until setPaymentVoucher finds a posted voucher.
        voidPayment.setDisable(true);
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // These validators only mark empty controls on screen; save performs its own checks and
        // does not consult them.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(myVendor, Validator.createEmptyValidator("Required"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Required"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Required"));
        // Region is marked as required only when region reports are switched on, matching the
        // check in save.
        if (Config.showRegionReports) {
            vs.registerValidator(region, Validator.createEmptyValidator("Required"));
        }
        vs.registerValidator(paymentDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(withholdingTax, Validator.createEmptyValidator("Required"));

        myVendor.setOnAction(e -> {
            loadVendorInvoices();
        });
        voidPayment.setOnAction(e -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Void Receipt");
            alert.setHeaderText("Voiding the payment results in a change in financial position");
            alert.setContentText("Please select a reason for voiding the payment");

            ButtonType buttonTypeOne = new ButtonType("Wrong Entry");
            ButtonType buttonTypeTwo = new ButtonType("Bounced Cheque");

            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));
            Optional<ButtonType> result = alert.showAndWait();
            // Cancel or closing the dialog matches neither button, so nothing is voided. Wrong
            // Entry passes 0 and Bounced Cheque passes 1.
            if (result.get() == buttonTypeOne) {
                voidPayment(0);
            } else if (result.get() == buttonTypeTwo) {
                voidPayment(1);
            }
        });        
        // Each paid amount cell shows the row's amount to apply as a hyperlink that opens an
        // editor for that amount.
        Callback<TableColumn<PaymentVoucherLines, PaymentVoucherLines>, TableCell<PaymentVoucherLines, PaymentVoucherLines>> confirmCellFactory
                =
                new Callback<TableColumn<PaymentVoucherLines, PaymentVoucherLines>, TableCell<PaymentVoucherLines, PaymentVoucherLines>>() {
            @Override
            public TableCell<PaymentVoucherLines, PaymentVoucherLines> call(final TableColumn<PaymentVoucherLines, PaymentVoucherLines> param) {
                final TableCell<PaymentVoucherLines, PaymentVoucherLines> cell = new TableCell<PaymentVoucherLines, PaymentVoucherLines>() {
                    private final Hyperlink btn = new Hyperlink("Edit");

                    {
                        btn.setOnAction(e -> {
                            // The index refers to the table's current items, which autoApply
                            // rebuilds from the same line objects held in myLines.
                            PaymentVoucherLines data = getTableView().getItems().get(getIndex());
                            String amountToApply = data.getAmountToApply();
                            TextInputDialog alert = new TextInputDialog(amountToApply);
                            alert.setHeaderText(null);
                            alert.setTitle("Edit Paid Amount");
                            alert.setContentText("Edit Paid Amount");
                            Optional<String> result = alert.showAndWait();
                            result.ifPresent(confirmedAmount -> {
                                try {
                                    // Adds back the amount already applied to recover the balance
                                    // before this payment. For example, balance 600 with 400
                                    // applied gives 1000, and entering 700 leaves a balance of
                                    // 300.
                                    double balance = data.getBalanceDouble() + data.getAmountToApplyDouble();
                                    // The parse runs before any setter, so invalid input leaves
                                    // the line unchanged and only shows the message.
                                    double apply = Double.parseDouble(confirmedAmount.replace(",", ""));
                                    data.setAmountToApply(apply);
                                    data.setBalance(balance - apply);
                                    // A manual line keeps this amount on every later autoApply,
                                    // and the remaining payment is spread over the other lines.
                                    data.setManualApplication(true);
                                    autoApply();
                                } catch (Exception y) {
                                    notificationPane.setText("Please enter a valid amount");
                                    notificationPane.setGraphic(Config.getBanIcon());
                                    notificationPane.show();
                                }

                            });

                        });
                    }

                    @Override
                    public void updateItem(PaymentVoucherLines item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // The link text is the row's current amount to apply, so it changes
                            // whenever autoApply updates the row and refreshes the table.
                            btn.setText(item.getAmountToApply());
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };

        colInvoice.setCellValueFactory(new PropertyValueFactory<>("invoiceNo"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("invoiceDate"));
        colInvoiceAmount.setCellValueFactory(new PropertyValueFactory<>("invoiceAmount"));
        colNewOutstanding.setCellValueFactory(new PropertyValueFactory<>("balance"));
        colPaidAmount.setCellFactory(confirmCellFactory);
        // The whole row object becomes the cell value so the Edit cell receives the line itself in
        // updateItem.
        colPaidAmount.setCellValueFactory(features -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue()));

        amount.textProperty().addListener((observable, oldValue, newValue) -> {
            autoApply();
        });
        withholdingTax.setOnAction(e -> {
            autoApply();
        });
        // Serialises the current vendor list for the selection helper and parses the returned JSON
        // as the chosen vendor. Any failure, such as no selection being made, leaves the combo
        // unchanged.
        chooseVendor.setOnAction(e -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("vendor", gson.toJson(myVendor.getItems()), getUser());
                ((ComboBox) myVendor).setValue(gson.fromJson(response, Vendor.class));
            } catch (Exception u) {

            }
        });
        save.setOnAction(e -> {
            save();
        });
        deleteVoucher.setOnAction(e -> {
            // An empty number means the voucher was never saved, so the window just closes without
            // a server call.
            String tVoucherNo = voucherNumber.getText().trim();
            if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                stage.close();
            } else {
                JsonResponses jr = new PaymentVoucher().deletePV(tVoucherNo, getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
        postVoucher.setOnAction(e -> {
            // Saving first makes the server post what is on screen. The number is read afterwards
            // because save writes a newly assigned number into the label.
            if (save()) {
                try {
                    String tVoucherNo = voucherNumber.getText().trim();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post payment voucher number " + tVoucherNo + "?");
                    Optional<ButtonType> result = alert.showAndWait();

                    if (result.get() == ButtonType.OK) {
                        try {
                            JsonResponses jr = new PaymentVoucher().postPV(tVoucherNo, getUser());
                            if (jr.isStatus()) {
                                // On success the message is shown on the list screen's shared
                                // pane, because this window closes straight away.
                                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                                GeneralListController.publicNotificationPane.show();
                                Stage stage = (Stage) postVoucher.getScene().getWindow();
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
        });

        // Only typed characters are filtered, so a second dot can still get through; save then
        // rejects the amount and autoApply treats it as 0.
        amount.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            if (!event.getCharacter().matches("[0123456789.]")) {
                event.consume();
            }
        });
    }

    /**
     * Fetches vendors off the FX thread and swaps in a spinner on the picker button meanwhile. All
     * control changes go through Platform.runLater, and the daemon thread does not keep the
     * application running.
     */
    private void loadVendors() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                // The original graphic is captured before the spinner is queued, so it can be put
                // back once the list arrives.
                Node original = chooseVendor.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    chooseVendor.setGraphic(progressIndicator);
                });

                ObservableList<Vendor> allVendors = new Vendor().getAllVendors(user);
                Platform.runLater(() -> {
                    myVendor.setItems(allVendors);
                    chooseVendor.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Loads banks, payment methods and withholding types one after another on a daemon thread,
     * showing a loading notice until all three lists are set on the FX thread.
     */
    public void loadData() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values, Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
                ObservableList<PaymentMethod> allPaymentMethods = new PaymentMethod().getAllPaymentMethods(user);
                ObservableList<PaymentTypes> allTypes = new PaymentTypes().getAllPaymentTypes(user);

                Platform.runLater(() -> {
                    withholdingTax.setItems(allTypes);
                    bank.setItems(allBanks);
                    paymentMethod.setItems(allPaymentMethods);
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Returns true only when the server accepts the voucher. Only a missing withholding type, an
     * unparseable amount, and a missing region when region reports are on stop the request before
     * it is sent.
     */
    public boolean save() {
        String tVoucherNo = "";
        // The number series is only used to draw a new number when the label is empty and to
        // advance the series after a successful save.
        NumberSeries nb = new NumberSeries(11, getUser());
        try {
            tVoucherNo = voucherNumber.getText().trim();
        } catch (Exception e) {
            tVoucherNo = "";
        }
        boolean newVoucher = false;
        if (tVoucherNo.equals("")) {
            tVoucherNo = nb.getNextNumber();
            newVoucher = true;

        }
        // Vendor, bank, payment method and date fall back to an empty string or 0 when unset and
        // are sent that way.
        String tVendor = "";
        try {
            tVendor = myVendor.getValue().getVendorNumber();
            if (tVendor.equals(null) || tVendor.trim().equals("")) {
                tVendor = "";
            }
        } catch (Exception p) {
            tVendor = "";
        }
        int tPaymentType = 0;
        try {
            tPaymentType = withholdingTax.getValue().getId();
            // An id below 1 is treated the same as no selection.
            if (tPaymentType < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            notificationPane.setText("Please select the withholding tax");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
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
            tPaymentDate = paymentDate.getValue().toString();
        } catch (Exception r) {
            tPaymentDate = "";
        }
        String tAmount = amount.getText().trim();
        double mAmount = 0;
        try {
            mAmount = Double.parseDouble(tAmount);
        } catch (Exception r) {
            notificationPane.setText("Please enter a valid value for amount");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

        // With region reports off, a failure here is ignored and the code is sent as it stands,
        // which is 0 when no region is chosen.
        int regionCode = 0;
        try {
            regionCode = region.getValue().getId();
            if (regionCode < 1) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            if (Config.showRegionReports) {
                notificationPane.setText("Please select a region for the payment");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }

        }

        try {
            Gson gson = new Gson();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("voucherNo", tVoucherNo);
            params.put("vendorNo", tVendor);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("regionCode", regionCode);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            params.put("amount", mAmount);
            params.put("paymentType", tPaymentType);
            // Withholding figures come from the hyperlinks autoApply filled, not recomputed here.
            params.put("withholdingVAT", vatWHT.getText().replace(",", ""));
            params.put("withholdingIncome", incomeWHT.getText().replace(",", ""));
            // Sends the table's displayed rows, which include any advance payment row autoApply
            // added.
            params.put("lines", gson.toJson(allLines.getItems()));
            String response = Config.loadDataFromPhp("mastercreate?type=paymentvoucher", params, getUser());
            System.out.println(response);
            JsonResponses jr = gson.fromJson(response, JsonResponses.class);
            // Only when the server accepted a voucher with a newly drawn number is the series
            // advanced and the label given the number returned by the server.
            if (newVoucher && jr.isStatus()) {
                nb.updateLastUsed(tVoucherNo);
                voucherNumber.setText(jr.getOverLoad1());
            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            // The server's message is shown for both outcomes; only a false status makes save
            // return false.
            if (!jr.isStatus()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            notificationPane.setText("We encountered an error while saving the receipt. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
        return true;
    }

    /**
     * Fetches the selected vendor's outstanding invoices, keeps only those with a balance above 0,
     * replaces myLines and the table, then reallocates the amount.
     */
    public void loadVendorInvoices() {
        try {
            String vendorNo = myVendor.getValue().getVendorNumber();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("vendorNo", vendorNo);
            String response = Config.loadDataFromPhp("masterfetch?type=vendor_outstanding_invoices", params, getUser());
            ObservableList<PaymentVoucherLines> lines = FXCollections.observableArrayList(new Gson().fromJson(response, PaymentVoucherLines[].class));
            myLines = FXCollections.observableArrayList(lines.stream().filter(v -> v.getBalanceDouble() > 0).collect(Collectors.toList()));
            allLines.setItems(myLines);
            autoApply();
        } catch (Exception e) {
            // With no vendor selected the lookup throws, which clears the lines. The error notice
            // appears only when a vendor is actually selected.
            myLines = FXCollections.observableArrayList();
            allLines.setItems(myLines);
            autoApply();
            if (myVendor.getValue() != null) {
                notificationPane.setText("We encountered an error while loading the vendor's invoices. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Shows the saved lines for the number in the label. myLines is left untouched, so any later
     * autoApply replaces these rows with a fresh allocation over the outstanding invoices.
     */
    public void loadVoucherLines() {
        allLines.setItems(new PaymentVoucherLines().getLines(voucherNumber.getText().trim(), getUser()));
    }

    /**
     * Recomputes the withholding figures and allocation from the current amount and withholding
     * type, then replaces the table with the result.
     */
    public void autoApply() {
        try {
            double paidAmount = 0;
            try {
                // An empty or unparseable amount leaves paidAmount at 0, so automatic lines get 0
                // and only manual amounts remain.
                paidAmount = Double.parseDouble(amount.getText().trim());
                try {
                    PaymentTypes selectedType = withholdingTax.getValue();
                    // The VAT rate is fixed at 16 here and is not taken from the selected type.
                    int taxRate = 16;
                    // Gross up the paid amount by the VAT portion that is withheld
                    if (selectedType.getWithholdingVatPercentage() > 0) {
                        // For example, a paid amount of 1000 with 2% VAT withheld becomes 1000 ×
                        // 116 / 114, about 1017.54, before Config.roundNumber is applied.
                        paidAmount = (paidAmount * (100 + taxRate)) / (100.0 + (taxRate - selectedType.getWithholdingVatPercentage()));
                    }
                    paidAmount = Config.roundNumber(paidAmount);
                    // Income withholding is a percentage of the grossed-up amount; continuing the
                    // example, 5% gives about 50.88.
                    double whtIncome = (selectedType.getWithholdingTaxPercentage() * paidAmount) / 100;
                    // Takes the withheld VAT share of the VAT-inclusive amount; in the example, 2
                    // × 1017.54 / 116 gives about 17.54.
                    double whtVAT = (selectedType.getWithholdingVatPercentage()) * (paidAmount / (100 + taxRate));
                    whtIncome = Config.roundNumber(whtIncome);
                    whtVAT = Config.roundNumber(whtVAT);

                    incomeWHT.setText(Config.formatNumber(whtIncome));
                    vatWHT.setText(Config.formatNumber(whtVAT));
                } catch (Exception e) {

                }
            } catch (Exception e) {

            }

            ObservableList<PaymentVoucherLines> returnedLines = FXCollections.observableArrayList();
            // The running remainder starts from the grossed-up amount, not the typed one.
            double mBalance = paidAmount;
            for (PaymentVoucherLines currentLine : myLines) {
                double amountToApply = 0.0;
                // Restores the invoice's outstanding balance before this payment, so repeated runs
                // do not shrink it further.
                double tBalance = currentLine.getBalanceDouble() + currentLine.getAmountToApplyDouble();
                if (!currentLine.isManualApplication()) {
                    // Automatic lines take whatever covers the invoice, up to the remainder, in
                    // list order. For example, 1500 over invoices of 1000 and 800 gives 1000 and
                    // 500.
                    amountToApply = Math.min(tBalance, mBalance);
                    amountToApply = (amountToApply < 0) ? 0 : amountToApply;
                } else {
                    // Manual amounts are kept even when they exceed the remainder, which can drive
                    // mBalance below 0.
                    amountToApply = currentLine.getAmountToApplyDouble();
                }
                // Rounds to two decimals before the remainder is reduced, so the remainder matches
                // the amounts shown.
                amountToApply = Math.round(amountToApply * 100.0) / 100.0;
                mBalance = mBalance - amountToApply;
                currentLine.setAmountToApply(amountToApply);
                currentLine.setBalance(tBalance-amountToApply);
                returnedLines.add(currentLine);
            }
            unUppliedAmount.setText(Config.formatNumber(mBalance));
            // Any remainder becomes an advance payment row dated with the payment date. For
            // example, 2000 over invoices of 1000 and 800 leaves an advance of 200. The row is
            // built fresh on each run because it is never added to myLines.
            if (mBalance > 0) {
                PaymentVoucherLines entry = new PaymentVoucherLines();
                entry.setInvoiceDate(Config.localDateToString(paymentDate.getValue()));
                entry.setInvoiceNo("Advance Payment");
                entry.setInvoiceAmount(0.0);
                entry.setAmountToApply(mBalance);
                returnedLines.add(entry);
            }
            allLines.setItems(returnedLines);
            // refresh redraws the cells because the line objects were changed in place.
            allLines.refresh();
        } catch (Exception u) {

            u.printStackTrace();
        }
    }

    /**
     * The flag is 0 for a wrong entry and 1 for a bounced cheque. It follows the same pattern as
     * posting: on success the message goes to the list screen and the window closes, otherwise the
     * error is shown here.
     */
    private void voidPayment(int bouncedCheque) {
        String tVoucherNo = voucherNumber.getText().trim();
        JsonResponses jr = new PaymentVoucher().voidPV(tVoucherNo, getUser(), bouncedCheque);
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            Stage stage = (Stage) voidPayment.getScene().getWindow();
            stage.close();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        }
    }
    /**
     * Regions are fetched only when region reports are on; otherwise the combo stays empty, which
     * save accepts in that mode.
     */
    private void loadRegions(){
        if (Config.showRegionReports){
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    ObservableList<Region> allRegions = new Region().getAllRegions(getUser());
                    Platform.runLater(()->{
                        // Wraps the result in a new observable list before handing it to the combo
                        // on the FX thread.
                        region.setItems(FXCollections.observableArrayList(allRegions));
                    });
                    
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
    }
}
