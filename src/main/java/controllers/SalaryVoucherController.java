/*
 * Runs the window that creates, recalculates and posts a payroll voucher for one month and year.
 * setUser fills the year list and builds one table column per allowance and per deduction, so each
 * table row is a list of strings read by position: employee number at 0, name at 1, allowances
 * from 2, then deductions, then net salary last. setVoucher loads an existing voucher into the
 * form and fetches its lines. save runs a background task that saves the voucher header, asks the
 * server to create a line for every employee, then reloads the lines; post confirms with the user
 * and sends a post request. The voucher number shown in the label is what ties these requests
 * together, and setUser is expected first because every request passes getUser() and the column
 * indexes are set there.
 */
package controllers;

import classes.AllowancesDeductions;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.Month;
import classes.NumberSeries;
import classes.SalaryVoucher;
import classes.User;
import classes.Year;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Column positions built in setUser must match the order of the values in each row returned by
 * loadLines.
 */
public class SalaryVoucherController implements Initializable{
    
    /**
     * Session passed to every server request and list lookup made by this controller.
     */
    private User user;
    /**
     * Kept from setVoucher and returned by the getter; the form itself reads the voucher number
     * from the label, not from this field.
     */
    private SalaryVoucher voucher;
    
    @FXML
    private VBox root;
    @FXML
    private Label voucherNo;
    @FXML
    private ComboBox<Year> payrollYear;
    @FXML
    private ComboBox<Month> payrollMonth;
    @FXML
    private Label totalNetPay;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane stackPane;
    @FXML
    private MaskerPane masker;
    
    /**
     * Each row is a plain list of strings, and every column reads its cell by a fixed index into
     * that list.
     */
    @FXML
    private TableView<ObservableList<String>> allEntries;
    @FXML
    private TableColumn<ObservableList<String>, String> employeeNo;
    @FXML
    private TableColumn<ObservableList<String>, String> employeeName;
    /**
     * Parent column with no values of its own; setUser adds one child column per allowance under
     * it.
     */
    @FXML
    private TableColumn earnings;
    /**
     * Parent column that receives one child column per deduction in setUser.
     */
    @FXML
    private TableColumn deductions;
    @FXML
    private TableColumn<ObservableList<String>, String> netSalary;
    
    @FXML
    private Button reset;
    @FXML
    private Button save;
    @FXML
    private Button post;
    
    
    public User getUser() {
        return user;
    }

    /**
     * Builds the dynamic columns from the user's allowance and deduction lists, assigning each a
     * row index in turn, then enables saving and posting.
     */
    public void setUser(User user) {
        this.user = user;
        payrollYear.setItems(new Year().getAllYears(user));
        ObservableList<AllowancesDeductions> allowances = new AllowancesDeductions().getAllAllowances(user);
        ObservableList<AllowancesDeductions> myDeductions = new AllowancesDeductions().getAllDeductions(user);
        
        // Starts at 1 and is incremented before each use, so the first allowance reads index 2.
        // With 3 allowances and 2 deductions the allowances read 2, 3 and 4, the deductions 5 and
        // 6, and net salary 7.
        int currentIndex = 1;
        for (AllowancesDeductions allowance : allowances) {
            try {
                currentIndex++;
                // Copied into a per-iteration local so the cell lambda keeps this column's index
                // instead of the counter's later value.
                int i = currentIndex;
                TableColumn<ObservableList<String>, String> myColumn = new TableColumn();
                myColumn.setText(allowance.getName());
                int noOfAllowances = allowances.size();
                double multiplier = 1;
                if (noOfAllowances > 0) {
                    // All allowance columns together take 29.5% of the table width, split evenly;
                    // with 4 allowances each gets 0.07375 of the width.
                    multiplier = 0.295 / noOfAllowances;
                }
                try {
                    myColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
                } catch (Exception r) {}
                // Binding, not a one-time set, keeps the width share as the table is resized.
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(multiplier));
                earnings.getColumns().add(myColumn);
            } catch (Exception d) {}
        }
        
        for (AllowancesDeductions myDeduction : myDeductions) {
            try {
                currentIndex++;
                int i = currentIndex;
                TableColumn<ObservableList<String>, String> myColumn = new TableColumn();
                myColumn.setText(myDeduction.getName());
                int noOfDeductions = myDeductions.size();
                double multiplier = 0;
                if (noOfDeductions > 0) {
                    // Deduction columns share another 29.5% of the table width the same way.
                    multiplier = 0.295 / noOfDeductions;
                }
                try {
                    myColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
                } catch (Exception r) {}
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(multiplier));
                deductions.getColumns().add(myColumn);
            } catch (Exception r) {}
        }
        // Net salary takes the index right after the last deduction column.
        currentIndex++;
        int i = currentIndex;
        netSalary.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue().get(i)));
        save.setDisable(false);
        post.setDisable(false);
    }

    public SalaryVoucher getVoucher() {
        return voucher;
    }

    /**
     * Fills the form from the voucher and loads its lines. If any step throws, the remaining
     * fields are left as they were, but loadLines still runs with whatever the label holds.
     */
    public void setVoucher(SalaryVoucher voucher) {
        this.voucher = voucher;
        try {
            voucherNo.setText(voucher.getVoucherNo());
            payrollMonth.setValue(voucher.getMonth());
            payrollYear.setValue(voucher.getYear());
            totalNetPay.setText(Config.formatNumber(voucher.getTotalNetPay()));
            // A posted voucher makes the form read-only; an unposted one keeps saving enabled.
            if (voucher.isPosted()) {
                disableFields();
            } else {
                save.setDisable(false);
            }
        } catch (Exception r) {}
        // Uses the voucher number just written to the label to fetch the lines.
        loadLines();
    }
    
    /**
     * Sets up the fixed name and number columns, button handlers and "Required" validation on
     * month and year, then defaults the selection to the current month and year.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        payrollMonth.setItems(new Month().getAllMonths());
        notificationPane = new Config().setUpNotificationPane(notificationPane, stackPane);
        employeeNo.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue().get(0)));
        employeeName.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue().get(1)));
        save.setOnAction(e -> save());
        post.setOnAction(e -> post());
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(payrollMonth, Validator.createEmptyValidator("Required"));
        vs.registerValidator(payrollYear, Validator.createEmptyValidator("Required"));
        
        LocalDate today = LocalDate.now();
        // The default year is a new Year built from today's date rather than an entry taken from
        // the combo box list.
        Year thisYear = new Year();
        thisYear.setYear(today.getYear());
        payrollYear.setValue(thisYear);
        Month thisMonth = new Month();
        thisMonth.setCode(today.getMonthValue());
        // Copies the name of the list entry whose code matches today's month onto the new Month,
        // so the default has a display name; if no entry matches, the name stays unset.
        for (Month myMonth : payrollMonth.getItems()) {
            if (myMonth.getCode() == today.getMonthValue()) {
                thisMonth.setMonthName(myMonth.getMonthName());
            }
        }
        payrollMonth.setValue(thisMonth);
        // Reset closes the window instead of clearing the form.
        reset.setOnAction(e -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });
    }
    
    /**
     * Runs the whole save on a daemon background thread so the UI stays responsive; every UI
     * change inside goes through Platform.runLater because call() runs off the JavaFX thread. The
     * method returns false at once, before any work is done.
     */
    public boolean save() {
        Task<Void> task = new Task<Void>() {
            @Override public Void call() throws InterruptedException {
                Platform.runLater(() -> {
                    masker.setText("Calculating Salary");
                    masker.setVisible(true);
                });
                try {
                    Platform.runLater(() -> {
                        save.setDisable(true);
                        post.setDisable(true);
                        reset.setDisable(true);
                    });
                    String tVoucherNo = "";
                    boolean newVoucher = false;
                    boolean error = false;
                    String message = "";
                    int monthCode = 0;
                    int yearCode = 0;
                    
                    // Supplies the next voucher number for a new voucher and records a number as
                    // used after the header is accepted.
                    NumberSeries ns = new NumberSeries(31, getUser());
                    
                    //get payroll no
                    try {
                        tVoucherNo = voucherNo.getText().trim();
                        // An empty label means no voucher exists yet, so the exception sends
                        // control to the catch, which takes the next series number and marks the
                        // voucher as new.
                        if (tVoucherNo.length() < 1) {
                            throw new Exception();
                        }
                    } catch (Exception y) {
                        newVoucher = true;
                        tVoucherNo = ns.getNextNumber();
                    }
                    
                    //check month
                    try {
                        // A missing selection throws on getCode(), which the catch turns into a
                        // validation message instead of a failure.
                        monthCode = payrollMonth.getValue().getCode();
                    } catch (Exception t) {
                        error = true;
                        // A newline goes in only between messages, so with both month and year
                        // missing the notice shows two lines.
                        message += message.length() > 0 ? "\n" : "";
                        message += "Please select the payroll month";
                    }
                    
                    //check year code
                    try {
                        yearCode = payrollYear.getValue().getYear();
                    } catch (Exception t) {
                        error = true;
                        message += message.length() > 0 ? "\n" : "";
                        message += "Please select the payroll year";
                    }
                    // When validation fails nothing is sent to the server.
                    if (error) {
                        String myErrorMessage = message;
                        Platform.runLater(() -> {
                            masker.setVisible(false);
                            notificationPane.setText(myErrorMessage);
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        });
                    } else {
                        //save the voucher
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("voucherNo", tVoucherNo);
                        params.put("month", monthCode);
                        params.put("year", yearCode);
                        
                        // New vouchers go to the create endpoint and existing ones to the update
                        // endpoint, with the same parameters.
                        String url = newVoucher ? "mastercreate" : "masterupdate";
                        
                        String response = Config.loadDataFromPhp(url + "?type=salaryvoucher", params, getUser());
                        
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        
                        //if failed to save voucher
                        if (!jr.isStatus()) {
                            Platform.runLater(() -> {
                                masker.setVisible(false);
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            });
                         
                        //if voucher saved correctly    
                        } else {
                            // tVoucherNo is reassigned above, so it cannot be captured by the
                            // lambda; this final copy can.
                            String myVoucher = tVoucherNo;
                            Platform.runLater(() -> {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                voucherNo.setText(myVoucher);
                            });
                            // Called for new and existing vouchers alike, and only after the
                            // server accepted the header.
                            ns.updateLastUsed(tVoucherNo);
                            String myVoucherNo = tVoucherNo;
                            //get employees and compute salary
                            ObservableList<Employee> allEmployees = new Employee().getAllEmployees(getUser());
                            int limit = allEmployees.size();
                            for (int i = 0; i < limit; i++) {
                                Employee employee = allEmployees.get(i);
                                // One-based count for the progress text and progress value; at
                                // employee 3 of 40 progress is 0.075. It is a new local each pass
                                // so the lambda can capture it.
                                int j = (i + 1);
                                updateProgress(j, limit);
                                Platform.runLater(() -> {
                                    String myProgressMessage = "Computing " + j + " of " + limit;
                                    myProgressMessage += "\n" + employee.getFullName();
                                    masker.setText(myProgressMessage);
                                });

                                try {
                                    //save the employees line
                                    String employeeNo = employee.getEmployeeNumber();
                                    Map<String, Object> employeeParams = new LinkedHashMap<>();
                                    employeeParams.put("employeeNo", employeeNo);
                                    employeeParams.put("voucherNo", myVoucherNo);
                                    String lineResponse =  Config.loadDataFromPhp("mastercreate?type=salaryvoucherline", employeeParams, getUser());
                                    System.out.println(lineResponse);
                                    JsonResponses lineJr = new Gson().fromJson(lineResponse, JsonResponses.class);
                                    // A rejected line shows the server's message and the loop goes
                                    // on to the next employee.
                                    if (!lineJr.isStatus()) {
                                        //if failed to save line
                                        Platform.runLater(() -> {
                                            notificationPane.setText(lineJr.getMessage());
                                            notificationPane.setGraphic(lineJr.getIconFromStatus());
                                            notificationPane.show();
                                        });
                                    }
                                } catch (Exception u) {
                                    Platform.runLater(() -> {
                                        save.setDisable(false);
                                        post.setDisable(false);
                                        reset.setDisable(false);
                                        notificationPane.setText("We encountered an error while processing your request. Please try again");
                                        notificationPane.setGraphic(Config.getBanIcon());
                                        notificationPane.show();
                                    });
                                }
                            }
                            // Refreshes the table with the lines just created; loadLines also
                            // hides the masker.
                            loadLines();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                        notificationPane.setText("We encountered an error while processing your request. Please try again");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                } finally {
                    Platform.runLater(() -> {
                        save.setDisable(false);
                        post.setDisable(false);
                        reset.setDisable(false);
                    });
                }
                return null;
            }
        };
        
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        // Bound before the thread starts so the bar and masker follow updateProgress from the
        // first employee.
        progressBar.progressProperty().bind(task.progressProperty());
        masker.progressProperty().bind(task.progressProperty());
        backgroundThread.start();
        return false;
    }
    
    /**
     * Asks for confirmation, then posts the voucher whose number is in the label. On success the
     * server's message goes to the list window's shared notification pane and this window closes;
     * on failure the message stays here.
     */
    public void post() {
        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Post");
            alert.setHeaderText("Posting the salary voucher results in a change in the financial position. Kindly confirm all entries before posting");
            alert.setContentText("Are you sure you want to post salary voucher " + voucherNo.getText() + "?");
            Optional<ButtonType> result = alert.showAndWait();
            // If the dialog returns no button, get() throws and the outer catch only prints the
            // stack trace.
            if (result.get() == ButtonType.OK) {
                try {
                    String tVoucherNo = voucherNo.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tVoucherNo);
                    String response = Config.loadDataFromPhp("masterpost?type=salaryvoucher", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }
                } catch (NullPointerException b) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        } catch (Exception y) {
            y.printStackTrace();
        }
    }
    
    /**
     * Fetches the lines of the voucher in the label as a JSON array of arrays and turns each inner
     * array into a table row whose positions match the column indexes. It is called from the
     * JavaFX thread by setVoucher and from the save task's background thread, so the table update
     * goes through Platform.runLater.
     */
    public void loadLines() {
        ObservableList<ObservableList<String>> myData = FXCollections.observableArrayList();
        String tVoucherNo = voucherNo.getText().trim();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", tVoucherNo);
        String response = Config.loadDataFromPhp("masterfetch?type=salaryvoucherlines", params, getUser());
        System.out.println(response);
        Gson g = new Gson();
        ArrayList<ArrayList<String>> myEntries = g.fromJson(response, ArrayList.class);
        FXCollections.observableArrayList();
        for (ArrayList<String> entry : myEntries) {
            ObservableList<String> row = FXCollections.observableArrayList(entry);
            myData.add(row);
        }
        // Hiding the masker here ends the busy overlay that save showed.
        Platform.runLater(() -> {
            allEntries.setItems(myData);
            masker.setVisible(false);
        });
    }
    
    /**
     * Locks the form for a posted voucher; reset stays enabled so the window can still be closed.
     */
    public void disableFields() {
        save.setDisable(true);
        post.setDisable(true);
        payrollYear.setDisable(true);
        payrollMonth.setDisable(true);
    }
}
