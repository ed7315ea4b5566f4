/*
 * Drives a JavaFX form for entering a customer receipt and spreading its amount across the
 * customer's outstanding invoices. After FXML injection runs initialize, the caller sets the user,
 * which loads customers, banks, payment methods and payment types on background threads, and may
 * also set a receipt, which fills the fields and shows its saved lines. Changes to the amount,
 * payment type or customer rerun autoApply, which grosses the amount up for withheld VAT,
 * allocates it over myLines in order and puts any remainder on an advance-payment row. Save sends
 * the form and table rows to the server, and post, void and delete call CustomerReceipt and close
 * the window on success.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.CustomerReceipt;
import classes.CustomerReceiptLines;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.PaymentTypes;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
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

/**
 * Controller behind the receipt form; myLines holds the invoice rows that autoApply allocates
 * over, while the table may show a rebuilt copy of them.
 */
public class CustomerReceiptController implements Initializable {

    private User user;
    /**
     * Working list of outstanding invoice lines; replaced with fresh objects by
     * loadCustomerInvoices, so manual edits and their flags are lost whenever the customer's
     * invoices are reloaded.
     */
    ObservableList<CustomerReceiptLines> myLines = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    /**
     * Must run after initialize, because it writes to the injected userName control and starts
     * loadCustomers, which reads chooseCustomer.
     */
    public void setUser(User user) {
        this.user = user;
        userName.setText(user.getUserName());
        loadCustomers();
        // The lookups run off the FX thread so the window stays responsive; every control change
        // is posted back with Platform.runLater because JavaFX nodes may only be touched on the FX
        // thread.
        Task task1 = new Task<Void>() {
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

                    paymentType.setItems(allTypes);
                    bank.setItems(allBanks);
                    paymentMethod.setItems(allPaymentMethods);
                    try {
                        // Unless an opened receipt has set its own, the first payment type is
                        // preselected. An empty list throws here and is ignored, leaving no selection.
                        if (paymentType.getValue() == null) {
                            // Setting a ComboBox value fires its onAction, so this preselection
                            // also triggers autoApply through the handler registered in
                            // initialize.
                            paymentType.setValue(paymentType.getItems().get(0));
                        }

                    } catch (Exception e) {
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

    /**
     * Receipt shown in the form when an existing one is opened; stays null for a new entry.
     */
    CustomerReceipt receipt;

    public CustomerReceipt getReceipt() {
        return receipt;
    }

    /**
     * Each field is copied in its own try block so a missing value leaves only that control
     * unchanged instead of aborting the rest of the fill.
     */
    public void setReceipt(CustomerReceipt receipt) {
        this.receipt = receipt;
        try {
            receiptNumber.setText(receipt.getReceiptNo());
        } catch (Exception e) {
        }
        try {
            // Setting the customer fires myCustomer's onAction, which updates the balance link and
            // loads the outstanding invoices before the explicit calls at the end.
            myCustomer.setValue(receipt.getCustomer());
        } catch (Exception e) {
        }
        try {
            bank.setValue(receipt.getBank());
        } catch (Exception e) {
        }
        try {
            paymentMethod.setValue(receipt.getPaymentMethod());
        } catch (Exception e) {
        }
        try {
            paymentType.setValue(receipt.getPaymentType());
        } catch (Exception e) {
        }
        try {
            externalRefNo.setText(receipt.getExternalRef());
        } catch (Exception e) {
        }

        try {
            // LocalDate.parse expects ISO form such as 2024-03-15; any other text or null leaves
            // the current date set in initialize.
            LocalDate localDate = LocalDate.parse(receipt.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception e) {
        }
        try {
            amount.setText(receipt.getAmount() + "");

        } catch (Exception e) {
        }
        // A posted receipt can only be voided: delete, post and save are disabled and the void
        // button, disabled in initialize, is enabled.
        if (receipt.isPosted()) {
            deleteReceipt.setDisable(true);
            postReceipt.setDisable(true);
            voidReceipt.setDisable(false);
            save.setDisable(true);
        }
        if (receipt.isReversed()) {
            voidReceipt.setDisable(true);
        }
        // Order matters: outstanding invoices fill myLines first, then loadReceiptLines replaces
        // the table with the receipt's stored lines, so the table shows what was saved until the
        // next autoApply rebuilds it from myLines.
        loadCustomerInvoices();
        loadReceiptLines();

    }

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
    private Hyperlink customerBalance;
    @FXML
    private Button chooseCustomer;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private Hyperlink incomeWithholding;
    @FXML
    private Hyperlink vatWitholding;
    @FXML
    private TextField externalRefNo;
    @FXML
    private ComboBox<PaymentTypes> paymentType;
    @FXML
    private TextField amount;
    @FXML
    private Hyperlink userName;
    @FXML
    private Hyperlink unUppliedAmount;
    @FXML
    private TableView<CustomerReceiptLines> allLines;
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
    private JFXButton deleteReceipt;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton voidReceipt;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        voidReceipt.setDisable(true);
        paymentDate.setValue(Config.getCurrentLocaldate());
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // Validators only decorate empty controls; save does its own checks and does not consult
        // this ValidationSupport.
        ValidationSupport vs = new ValidationSupport();

        vs.registerValidator(myCustomer, Validator.createEmptyValidator("Please select the customer"));
        vs.registerValidator(paymentType, Validator.createEmptyValidator("Required"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select the bank"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Please select the payment method"));
        vs.registerValidator(paymentDate, Validator.createEmptyValidator("Please select the payment date"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter the amount"));

        // Builds the paid-amount cells: each shows the line's applied amount as an Edit link that
        // opens a dialog to override it.
        Callback<TableColumn<CustomerReceiptLines, CustomerReceiptLines>, TableCell<CustomerReceiptLines, CustomerReceiptLines>> confirmCellFactory
                = new Callback<TableColumn<CustomerReceiptLines, CustomerReceiptLines>, TableCell<CustomerReceiptLines, CustomerReceiptLines>>() {
                    @Override
                    public TableCell<CustomerReceiptLines, CustomerReceiptLines> call(final TableColumn<CustomerReceiptLines, CustomerReceiptLines> param) {
                        final TableCell<CustomerReceiptLines, CustomerReceiptLines> cell = new TableCell<CustomerReceiptLines, CustomerReceiptLines>() {
                            private final Hyperlink btn = new Hyperlink("Edit");

                            {
                                btn.setOnAction(e -> {
                                    // The row object comes from the table's current items, which
                                    // autoApply fills with the same CustomerReceiptLines instances
                                    // held in myLines.
                                    CustomerReceiptLines data = getTableView().getItems().get(getIndex());
                                    String amountToApply = data.getAmountToApply();
                                    TextInputDialog alert = new TextInputDialog(amountToApply);
                                    alert.setHeaderText(null);

                                    alert.setTitle("Edit Paid Amount");
                                    alert.setContentText("Edit Paid Amount");

                                    Optional<String> result = alert.showAndWait();
                                    result.ifPresent(confirmedAmount -> {
                                        try {
                                            // The line's balance before any application is
                                            // restored first, so the new amount is taken from the
                                            // full balance; e.g. balance 50 with 150 applied
                                            // restores 200, and entering 120 leaves a balance of
                                            // 80.
                                            double balance = data.getBalanceDouble() + data.getAmountToApplyDouble();
                                            double apply = Double.parseDouble(confirmedAmount.replace(",", ""));
                                            data.setAmountToApply(apply);
                                            data.setBalance(balance - apply);
                                            // Marking the line manual makes autoApply keep this
                                            // amount and spread only what is left over the other
                                            // lines.
                                            data.setManualApplication(true);
                                            autoApply();

                                        } catch (Exception y) {
                                            notificationPane.setText("Please enter a valid amount");
                                            notificationPane.setGraphic(Config.getBanIcon());
                                            notificationPane.show();
                                        }
                                    }
                                    );

                                }
                                );
                            }

                            @Override
                            public void updateItem(CustomerReceiptLines item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    btn.setText(item.getAmountToApply());
                                    setGraphic(btn);
                                }
                            }
                        };
                        return cell;
                    }

                };

        colInvoice.setCellValueFactory(new PropertyValueFactory("invoiceNo"));
        colDate.setCellValueFactory(new PropertyValueFactory("invoiceDate"));
        colInvoiceAmount.setCellValueFactory(new PropertyValueFactory("invoiceAmount"));
        colNewOutstanding.setCellValueFactory(new PropertyValueFactory("balance"));
        colPaidAmount.setCellFactory(confirmCellFactory);
        // The whole row object is passed as the cell value so the Edit cell can read and change
        // its applied amount.
        colPaidAmount.setCellValueFactory((features)
                -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue()));

        // Each keystroke reallocates; while the text does not parse, autoApply treats the paid
        // amount as 0 and leaves the withholding labels unchanged.
        amount.textProperty().addListener((observable, oldValue, newValue) -> {
            autoApply();
        });
        // Changing the payment type changes the withholding percentages, so the gross-up and
        // allocation are recomputed.
        paymentType.setOnAction((e) -> {
            autoApply();
        });
        voidReceipt.setOnAction((e) -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Void Receipt");
            alert.setHeaderText("Voiding the receipt results in a change in financial position");
            alert.setContentText("Please select a reason for voiding the receipt");
            ButtonType buttonTypeOne = new ButtonType("Wrong Entry");
            ButtonType buttonTypeTwo = new ButtonType("Bounced Cheque");

            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));

            Optional<ButtonType> result = alert.showAndWait();
            // Wrong Entry passes 0 and Bounced Cheque passes 1 as voidReceipt's flag; Cancel calls
            // nothing.
            if (result.get() == buttonTypeOne) {
                voidReceipt(0);
            } else if (result.get() == buttonTypeTwo) {
                voidReceipt(1);
            }
        });
        myCustomer.setOnAction((e) -> {
            // Runs on every value change, including programmatic ones from setReceipt and the
            // chooser button, and reloading the invoices discards manual edits.
            customerBalance.setText("Bal: " + myCustomer.getValue().getBalanceString());
            loadCustomerInvoices();
        });
        customerBalance.setOnAction((e) -> {
            new Config().loadCustomerPNLFilter("customerstatement", new Gson().toJson(myCustomer.getValue()), "Customer Statement", user);
        });
        chooseCustomer.setOnAction((e) -> {
            try {
                Gson gson = new Gson();
                // The customer list is sent as JSON to a selection helper and its JSON reply is
                // read back as a Customer; any failure, such as no selection, leaves the current
                // customer unchanged.
                String response = new Config().getObjectFromSelection("customer", gson.toJson(myCustomer.getItems()), getUser());
                myCustomer.setValue(gson.fromJson(response, Customer.class));
            } catch (Exception ex) {
            }
        });
        save.setOnAction((e) -> {
            save();
        });
        deleteReceipt.setOnAction((e) -> {
            // A blank receipt number means the receipt was never saved, so the window is simply
            // closed without a server call.
            String rNumber = receiptNumber.getText().trim();
            if (rNumber.equals(null) || rNumber.equals("")) {
                Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                stage.close();
            } else {
                JsonResponses jr = new CustomerReceipt().deleteReceipt(receiptNumber.getText().trim(), getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }

            }

        });
        postReceipt.setOnAction((e) -> {
            // Posting always saves first, and the confirmation is only shown when that save
            // succeeds, so the server posts the current form contents.
            if (save()) {
                try {
                    String tReceiptNo = receiptNumber.getText().trim();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the customer receipt results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post customer receipt number " + tReceiptNo + "?");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {
                        try {
                            JsonResponses jr = new CustomerReceipt().postReceipt(tReceiptNo, getUser());
                            if (jr.isStatus()) {
                                // The result goes to the list window's shared notification pane
                                // because this window is closed right after.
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
        amount.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Only digits and a dot are accepted as typed characters; text that still fails to
                // parse, such as two dots, is caught later in save and autoApply.
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }

            }
        }
        );

    }

    /**
     * Sends the void request with the reason flag from the confirmation dialog; on success the
     * list window shows the message and this window closes, otherwise the error stays here.
     */
    private void voidReceipt(int bouncedCheque) {
        String tReceiptNo = receiptNumber.getText().trim();

        JsonResponses jr = new CustomerReceipt().voidReceipt(tReceiptNo, getUser(), bouncedCheque);
        if (jr.isStatus()) {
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

    /**
     * Returns true only when all local checks pass and the server reports success; every failure
     * path shows a message on this window's notification pane.
     */
    public boolean save() {
        boolean error = false;
        String message = "";
        String tReceiptNo = "";
        // The number series is only consulted when the receipt has no number yet.
        NumberSeries nb = new NumberSeries(8, getUser());
        try {
            tReceiptNo = receiptNumber.getText().trim();
        } catch (Exception e) {
            tReceiptNo = "";
        }
        boolean newReceipt = false;
        // A blank label marks a new receipt, which takes the next number from the series; after
        // the server call the label is replaced by the number in the server's reply.
        if (tReceiptNo.equals("")) {
            tReceiptNo = nb.getNextNumber();
            newReceipt = true;
        }

        String tCustomer = "";
        try {
            tCustomer = myCustomer.getValue().getCustomerNumber();
            // A customer with a blank number is sent as an empty string, the same as no selection.
            if (tCustomer.equals(null) || tCustomer.trim().equals("")) {
                tCustomer = "";
            }
        } catch (Exception p) {
            tCustomer = "";
        }
        // No bank or payment method selected is sent as code 0.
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
        double tAmount = 0;
        try {
            tAmount = Double.parseDouble(amount.getText().trim());
        } catch (Exception y) {
            tAmount = 0;
            error = true;
            message = "Please enter a valid amount";
        }
         // A payment type whose id is below 1 is rejected like a missing one; its message is
         // appended after any amount message on a new line.
         int tPaymentType = 0;
        try {
            tPaymentType = paymentType.getValue().getId();
            if (tPaymentType < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the withholding tax";
        }
        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
        try {
            Gson gson = new Gson();
            Map<String, Object> params = new LinkedHashMap<>();

            params.put("receiptNo", tReceiptNo);
            params.put("customerNo", tCustomer);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            params.put("amount", tAmount);
            params.put("paymentType", tPaymentType);
            // The withholding figures come from the labels autoApply fills, with thousands
            // separators removed, so they reflect the last allocation.
            params.put("withholdingVAT", vatWitholding.getText().replace(",", ""));
            params.put("withholdingIncome", incomeWithholding.getText().replace(",", ""));
            // The table rows, including any advance-payment row, are sent as one JSON string
            // inside the parameters.
            params.put("lines", gson.toJson(allLines.getItems()));

            String response = Config.loadDataFromPhp("mastercreate?type=customerreceipt", params, getUser());
            System.out.println(response);
            JsonResponses jr = gson.fromJson(response, JsonResponses.class);
            // The number series is marked used for a new receipt before the reply's status is
            // checked.
            if (newReceipt) {
                nb.updateLastUsed(tReceiptNo);
                receiptNumber.setText(jr.getOverLoad1());

            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            // The server's message is shown either way; only its status decides the return value.
            if (jr.isStatus() == false) {
                return false;
            }
            return true;

        } catch (Exception e) {
            notificationPane.setText("We encountered an error while saving the receipt. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Fetches the selected customer's outstanding invoices, keeps those with a balance above zero,
     * makes them the new myLines and reallocates; with no customer selected the call throws and
     * the table is left as it was.
     */
    public void loadCustomerInvoices() {
        try {
            String customerNo = myCustomer.getValue().getCustomerNumber();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("customerNo", customerNo);
            String response = Config.loadDataFromPhp("masterfetch?type=outstanding_invoices", params, getUser());
            System.out.println("Response" + response);
            ObservableList<CustomerReceiptLines> lines = FXCollections.observableArrayList(new Gson().fromJson(response, CustomerReceiptLines[].class));
            myLines = FXCollections.observableArrayList(lines.stream()
                    .filter((u) -> u.getBalanceDouble() > 0)
                    .collect(Collectors.toList()));

            allLines.setItems(myLines);
            autoApply();

        } catch (Exception e) {
        }

    }

    /**
     * Shows the lines stored for the receipt number in the label without changing myLines.
     */
    public void loadReceiptLines() {
        allLines.setItems(new CustomerReceiptLines().getLines(receiptNumber.getText().trim(), getUser()));
    }

    /**
     * Reallocates the paid amount over myLines in list order and rebuilds the table; called after
     * every amount, payment type, customer or manual line change.
     */
    public void autoApply() {
        try {

            double paidAmount = 0;
            try {
                paidAmount = Double.parseDouble(amount.getText().trim());
                try {
                    PaymentTypes selectedType = paymentType.getValue();
                    // The rate is used as a VAT percentage: the amount is multiplied by 100 plus
                    // the rate and divided by 100 plus the rate minus the withheld VAT percentage.
                    int taxRate = 16;
                    // Gross up the received amount by the VAT the customer withheld
                    if (selectedType.getWithholdingVatPercentage() > 0) {
                        // With 1000 received and 2% VAT withheld, the gross is 1000 × 116 / 114 =
                        // 1017.54.
                        paidAmount = (paidAmount * (100 + taxRate)) / (100 + (taxRate - selectedType.getWithholdingVatPercentage()));

                    }
                    // Continuing 1017.54 with 5% income withholding gives 50.88, and the VAT
                    // withholding is 2 × 1017.54 / 116 = 17.54, the amount added by the gross-up.
                    double whtIncome = (selectedType.getWithholdingTaxPercentage() * paidAmount) / 100;
                    double whtVAT = selectedType.getWithholdingVatPercentage() * (paidAmount / (100 + taxRate));

                    incomeWithholding.setText(Config.formatNumber(whtIncome));
                    vatWitholding.setText(Config.formatNumber(whtVAT));
                } catch (Exception e) {
                }

            } catch (Exception e) {
            }

            ObservableList<CustomerReceiptLines> returnedLines = FXCollections.observableArrayList();

            double amountToApply = 0;
            double mBalance = paidAmount;
            for (CustomerReceiptLines currentLine : myLines) {
                amountToApply = 0;
                // Each line's balance is restored before reallocation so repeated runs do not
                // subtract the same payment twice.
                double tBalance = currentLine.getBalanceDouble() + currentLine.getAmountToApplyDouble();
                if (currentLine.isManualApplication()== false) {
                    // An automatic line takes the smaller of its full balance and what remains,
                    // never below zero; paying 300 over balances 200 and 150 applies 200 then 100.
                    amountToApply = Math.min(tBalance, mBalance);
                    amountToApply = amountToApply < 0 ? 0 : amountToApply;
                } else {
                    // Manual amounts are kept and still reduce the remainder, which can go
                    // negative when they exceed the paid amount; later automatic lines then get 0.
                    amountToApply = currentLine.getAmountToApplyDouble();
                }

                mBalance = mBalance - amountToApply;

                currentLine.setAmountToApply(amountToApply);
                currentLine.setBalance(tBalance - amountToApply);
                returnedLines.add(currentLine);
            }
            unUppliedAmount.setText(Config.formatNumber(mBalance));
            // A positive remainder, such as 50 after paying 400 over 200 and 150, becomes an
            // advance-payment row dated with the payment date; it is added only to the table, not
            // to myLines.
            if (mBalance > 0) {
                CustomerReceiptLines entry = new CustomerReceiptLines();
                entry.setInvoiceDate(Config.localDateToString(paymentDate.getValue()));
                entry.setInvoiceNo("Advance Payment");
                entry.setInvoiceAmount(0);
                entry.setAmountToApply(mBalance);
                returnedLines.add(entry);
            }
            allLines.setItems(returnedLines);
            allLines.refresh();
        } catch (Exception u) {
            u.printStackTrace();
        }
    }

    /**
     * Loads all customers in the background, sorted by name, showing a loader on the chooser
     * button until the list is set on the FX thread.
     */
    private void loadCustomers() {
        // The button's graphic is captured before the swap so it can be restored once loading
        // finishes.
        Node original = chooseCustomer.getGraphic();
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    chooseCustomer.setGraphic(Config.getLoader());
                });
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(user);
                allCustomers.sort(Comparator.comparing(Customer::getCustomerName));
                Platform.runLater(() -> {
                    myCustomer.setItems(allCustomers);
                    chooseCustomer.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }
}
