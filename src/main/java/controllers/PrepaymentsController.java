/*
 * Form for entering a customer prepayment: a date, customer, payment method, amount and optional
 * external reference are checked and then posted to the server. initialize wires the form and
 * defaults the date to today; setUser then loads customers and banks on background threads and
 * fills the two combo boxes on the JavaFX thread. setReceipt fills the form from an existing
 * receipt and disables Post, for viewing. A successful post reports on GeneralListController's
 * shared notification pane and closes the window, while failures stay in this form's own pane.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.CustomerReceipt;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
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
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class PrepaymentsController implements Initializable {

    private User user;
    private CustomerReceipt receipt;

    @FXML
    private org.controlsfx.control.NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private Button searchCustomer;
    @FXML
    private ComboBox<Bank> paymentMethod;
    @FXML
    private TextField amount;
    @FXML
    private TextField transactionRef;
    @FXML
    private Button post;

    public CustomerReceipt getReceipt() {
        return receipt;
    }

    /**
     * Must run after initialize, since it writes to the injected controls. Post is disabled so a
     * displayed receipt cannot be submitted from this form.
     */
    public void setReceipt(CustomerReceipt receipt) {
        this.receipt = receipt;

        post.setDisable(true);
        voucherNo.setText(receipt.getReceiptNo());
        paymentDate.setValue(Config.stringToLocalDate(receipt.getPaymentDate()));
        customer.setValue(receipt.getCustomer());
        paymentMethod.setValue(receipt.getBank());
        amount.setText(receipt.getAmountString());
        transactionRef.setText(receipt.getExternalRef());

    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Customers and banks load on two separate threads, so either combo box may be filled
        // first.
        loadCustomers();

        Task<Void> task1 = new Task<Void>() {
            @Override
            public Void call() {
                // call runs on the background thread, so every change to controls goes through
                // runLater; this loading notice is hidden once the banks arrive, independent of
                // the customer load.
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                ObservableList<Bank> allBanks = Bank.getAllBanks(user);

                Platform.runLater(() -> {
                    paymentMethod.setItems(allBanks);
                    notificationPane.hide();
                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    private void loadCustomers() {
        // Saved so the button's own graphic returns after the loading spinner.
        Node original = searchCustomer.getGraphic();

        //LOAD Customers
        Task<Void> task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    searchCustomer.setGraphic(Config.getLoader());
                });

                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(user);
                // Sorted by name off the JavaFX thread, before the list is given to the combo box.
                allCustomers.sort(Comparator.comparing(Customer::getCustomerName));

                Platform.runLater(() -> {
                    customer.setItems(allCustomers);
                    searchCustomer.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The configured pane is assigned back to the field, so later calls use the pane
        // setUpNotificationPane returns.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        paymentDate.setValue(Config.getCurrentLocaldate());
        post.setOnAction((event) -> {
            String tPaymentDate = "";
            String tCustomer = "";
            String message = "";
            int tBank = 0;
            double tAmount = 0;
            // Each check below catches its own failure and appends a message instead of stopping,
            // so all problems show at once. Example: no date and amount "abc" give "Please select
            // the payment date", a newline, then "Please enter a valid amount".
            boolean error = false;

            try {
                tPaymentDate = Config.localDateToString(paymentDate.getValue());
            } catch (Exception e) {
                error = true;
                message = "Please select the payment date";
            }

            try {
                // A null selection throws here and is reported as a missing customer.
                tCustomer = customer.getValue().getCustomerNumber();
            } catch (Exception e) {
                error = true;
                // A newline is added only when an earlier message exists, so the text never starts
                // with a blank line.
                message += message.length() > 0 ? "\n" : "";
                message += "Please select a customer";
            }
            String tTransactionRef = "";
            try {
                tTransactionRef = transactionRef.getText().trim();
            } catch (Exception ex) {

            }

            try {
                tBank = paymentMethod.getValue().getCode();
            } catch (Exception e) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please select a payment method";
            }

            try {
                // Trimmed before parsing, so " 250.5 " gives 250.5, while "1,000" or an empty
                // field fails and is reported.
                tAmount = Double.parseDouble(amount.getText().trim());
            } catch (Exception e) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter a valid amount";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("paymentDate", tPaymentDate);
                    params.put("customer", tCustomer);
                    params.put("transactionRef", tTransactionRef);
                    params.put("bank", tBank);
                    params.put("amount", tAmount);

                    // Values are sent in insertion order; tBank is the bank's code, not its name.
                    String response = Config.loadDataFromPhp("mastercreate?type=prepayment", params, getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        // On success the message goes to GeneralListController's static pane
                        // because this window closes right after.
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.setText(jr.getMessage());
                        notificationPane.show();

                    }
                } catch (Exception e) {
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.show();
                }

            }

        });

        searchCustomer.setOnAction((event) -> {
            Gson gson = new Gson();
            // The current customer items go out as JSON, and the selection comes back as JSON
            // parsed into a Customer that becomes the combo box value.
            String response = new Config().getObjectFromSelection("customer", gson.toJson(customer.getItems()), getUser());
            customer.setValue(gson.fromJson(response, Customer.class));
        });
    }

}
