/*
 * Drives a JavaFX form for creating, posting and reversing one staff loan, exchanging data with
 * the server through Config.loadDataFromPhp and showing each outcome in a notification pane.
 * initialize wires the live monthly-payment calculation, the required-field markers and the Save
 * button. setUser stores the user that every server call and the number series use, then fills the
 * employee and bank lists on a worker thread. setStaffLoan loads an existing loan and locks the
 * form once it is posted. The loan number in labelId is the state that save, post and reverse
 * share: save assigns it, post and reverse send it.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.StaffLoan;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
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
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class StaffLoanForm implements Initializable {

    /**
     * Passed to every server request and to the number series; it stays null until setUser runs.
     */
    private User user;
    @FXML
    private VBox vbStaffLoan;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelId;
    @FXML
    private ComboBox<Employee> cbEmployee;
    @FXML
    private TextField tfAmount;
    @FXML
    private TextField monthlyPayments;
    @FXML
    private TextField tfInstallments;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnPost;
    @FXML
    private Button btnReverse;
    @FXML
    private ComboBox<Bank> cbBank;
    @FXML
    private TextField tfDocNo;
    @FXML
    private DatePicker dpDate;
    @FXML
    private NotificationPane notificationPane;
    private StaffLoan staffLoan;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Save and Post start enabled here; setStaffLoan disables both again for a posted loan.
        btnSave.setDisable(false);
        btnPost.setDisable(false);
        // The employee and bank lookups run off the FX thread so the window stays responsive. Each
        // UI change is queued with Platform.runLater in call order, so the pane shows, the combo
        // boxes get their items, and then the pane hides.
        Task task = new Task() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait...");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // Runs on the worker thread, so the lists are built here and only handed to the
                // controls inside runLater.
                ObservableList<Employee> employees = FXCollections.observableArrayList(new Employee().getAllEmployees(user));
                ObservableList<Bank> banks = FXCollections.observableArrayList(Bank.getAllBanks(user));
                Platform.runLater(() -> {
                    cbEmployee.setItems(employees);
                    cbBank.setItems(banks);
                });
                Platform.runLater(() -> {
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Recomputes on every text change, including text that setStaffLoan sets, so the monthly
        // figure tracks both typing and loaded values.
        tfAmount.textProperty().addListener((observable, oldValue, newValue) -> {
            computeMonthlyInstallments();
        });
        tfInstallments.textProperty().addListener((observable, oldValue, newValue) -> {
            computeMonthlyInstallments();
        });
        // The configured pane is assigned back to the field so that all later messages go to the
        // returned instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        // These validators only decorate the controls. save() runs its own checks and does not
        // consult this ValidationSupport.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfAmount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfInstallments, Validator.createEmptyValidator("Required"));
        vs.registerValidator(dpDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbBank, Validator.createEmptyValidator("Required"));
        // The boolean that save returns is ignored here; only post acts on it.
        btnSave.setOnAction(event -> {
            save();
        });
    }

    @FXML
    void cancel(ActionEvent event) {
        // Firing a close request, rather than calling close(), lets any close-request handlers on
        // the stage run.
        Stage stage = (Stage) vbStaffLoan.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void post(ActionEvent event) {
        // Posting only follows a successful save, so the server holds the current field values and
        // labelId already holds the assigned loan number.
        if (save()) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                String loanNo = labelId.getText().trim();
                params.put("loanNo", loanNo);
                String response = Config.loadDataFromPhp("masterpost?type=staffloan", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // On success this window closes, so the message goes to GeneralListController's
                // shared pane. On failure the window stays open and shows the server's message
                // itself.
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) btnPost.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }

    @FXML
    void reverse(ActionEvent event) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String loanNo = labelId.getText().trim();
            params.put("loanNo", loanNo);
            String response = Config.loadDataFromPhp("masterpost?type=reversestaffloan", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) btnPost.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Returns true only when the server reports success. Every field is checked before anything is
     * sent, so the user sees all problems in one message.
     */
    private boolean save() {
        String installments = "";
        String errorMessage = "";
        String extDocNo = "";
        String date = "";
        Employee employee = null;
        double amount = 0;
        Bank bank = null;
        // number series used for staff loan numbers
        NumberSeries ns = new NumberSeries(47, getUser());
        String id = "";
        boolean error = false;
        try {
            employee = cbEmployee.getValue();
            if (employee == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            // The first message can use += because errorMessage is still empty. Each later check
            // adds a newline only when text is already there, so a missing employee and a missing
            // bank give "Select a valid employee\nSelect a valid Bank".
            errorMessage += "Select a valid employee";
        }
        try {
            // Thousands separators are stripped, so "1,250.50" parses as 1250.5. Zero and negative
            // amounts pass this check.
            amount = Double.parseDouble(tfAmount.getText().trim().replaceAll(",", ""));
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid amount" : "\nEnter a valid amount");
        }
        try {
            installments = tfInstallments.getText().trim();
            if (installments.equals("")) {
                throw new Exception();
            }
            // The count is parsed only to reject zero, negatives and non-numbers; the trimmed
            // string is what gets sent. "2.5" passes, while "0" and "-3" fail.
            double am = Double.parseDouble(installments);
            if (am <= 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid number of installments" : "\nEnter a valid number of installments");
        }
        try {
            bank = cbBank.getValue();
            if (bank == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid Bank" : "\nSelect a valid Bank");
        }
        try {
            // Any exception from converting the picker value counts as an invalid date.
            date = Config.localDateToString(dpDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid date" : "\nSelect a valid date");
        }
        if (!error) {
            // A LinkedHashMap keeps the parameters in insertion order.
            HashMap<String, Object> params = new LinkedHashMap<>();
            // A loan that already has a number keeps it, so a second save updates the same loan.
            // Only a new loan draws the next number from the series.
            if (!labelId.getText().trim().equals("")) {
                id = labelId.getText().trim();
            } else {
                id = ns.getNextNumber();
            }
            extDocNo += tfDocNo.getText().trim();

            try {
                params.put("id", id);
                params.put("employee", employee.getEmployeeNumber());
                params.put("amount", amount);
                params.put("installments", installments);
                params.put("extDocNo", extDocNo);
                params.put("date", date);
                params.put("bank", bank.getCode());
                String response = Config.loadDataFromPhp("mastercreate?type=staffloan", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
                if (jr.isStatus()) {
                    // An empty label means the number was freshly drawn. It is marked as used only
                    // after the server accepts the loan, so a failed save does not use it up.
                    if (labelId.getText().trim().equals("")) {
                        ns.updateLastUsed(id);
                    }
                    labelId.setText(id);
                }
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.show();
            }
        } else {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
        return false;
    }

    /**
     * Setting the text fields triggers the listeners from initialize, so the monthly figure may be
     * computed several times with partly loaded values before the final recompute.
     */
    public void setStaffLoan(StaffLoan loan) {
        staffLoan = loan;
        labelId.setText(loan.getId());
        cbEmployee.getSelectionModel().select(loan.getEmployee());
        tfAmount.setText(loan.getAmount() + "");
        tfInstallments.setText(loan.getInstallments() + "");
        // For a posted loan this is overridden below, where the whole form is locked.
        btnPost.setDisable(loan.isPosted());
        tfDocNo.setText(loan.getExtDocNo());
        cbBank.getSelectionModel().select(loan.getBank());
        dpDate.setValue(Config.stringToLocalDate(loan.getDate()));
        // A posted loan is read-only: Reverse is the only action left enabled.
        if (loan.isPosted()) {
            btnPost.setDisable(true);
            btnSave.setDisable(true);
            btnReverse.setDisable(false);
            cbEmployee.setDisable(true);
            dpDate.setDisable(true);
            tfAmount.setDisable(true);
            tfInstallments.setDisable(true);
            cbBank.setDisable(true);
            tfDocNo.setDisable(true);
        } else {
            btnSave.setDisable(false);
        }
        // Once a loan is reversed, Reverse is disabled as well, which leaves no action enabled for
        // a posted, reversed loan.
        if (loan.isReversed()) {
            btnReverse.setDisable(true);
        }
        // Recomputes once every field is set, so the figure reflects the complete loan.
        computeMonthlyInstallments();
    }

    /**
     * Leaves the field blank when either input is blank, cannot be parsed, or is zero. Otherwise
     * it divides the amount by the count: "12,000" over "12" gives 1000.0, formatted by
     * Config.formatNumber.
     */
    public void computeMonthlyInstallments() {
        double amount = 0;
        double installments = 0;

        try {
            amount = Double.parseDouble(tfAmount.getText().trim().replaceAll(",", ""));
            if (amount == 0) {
                monthlyPayments.setText("");
                return;
            }
        } catch (Exception y) {
            monthlyPayments.setText("");
            return;
        }

        try {
            // Commas are not stripped here as they are for the amount, so a count such as "1,2"
            // fails to parse and blanks the result.
            installments = Double.parseDouble(tfInstallments.getText().trim());
            if (installments == 0) {
                monthlyPayments.setText("");
                return;
            }
        } catch (Exception y) {
            monthlyPayments.setText("");
            return;
        }

        double mMonthly = amount / installments;
        monthlyPayments.setText(Config.formatNumber(mMonthly));
    }
}
