/*
 * Assigns allowances or deductions to an employee and lists that employee's existing entries for
 * the current type. setType and setCaretaker must run before setUser: setUser sends the caretaker
 * flag when loading employees, and loadAllowancesDeductions reads the type to pick its catalogue.
 * setEmployee then labels the view and loads that employee's entries with the session user. The
 * save button checks the form, collects every problem into one message and posts the entry to
 * mastercreate. On success it clears the form and reloads the table. initialize copies the
 * injected notification pane and table into static fields so other classes can reach them.
 */
package controllers;

import classes.AllowanceDeductionMatrix;
import classes.AllowancesDeductions;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AllocateAllowanceDeduction implements Initializable {

    /**
     * Sent as 1 or 0 in the employee query built by setUser, so it has to be set before setUser.
     */
    private boolean caretaker;

    public boolean isCaretaker() {
        return caretaker;
    }

    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    private User user;
    /**
     * "Earning", in any case, gives the allowance wording, and any other value gives the deduction
     * wording. The catalogue fetch switches to deductions only for "Deduction". The value is also
     * sent with every saved entry and used in the messages.
     */
    private String type;
    private Employee employee;

    @FXML
    private NotificationPane notificationPane;
    
    /**
     * Start as new empty controls and are replaced by the injected ones in initialize. Being
     * static, they point at the controls of whichever instance was initialized last.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    public static TableView<AllowanceDeductionMatrix> publicTable = new TableView<>();

    @FXML
    private VBox notificationHolder;

    @FXML
    private Label employeeName;
    
    @FXML
    private ComboBox<Employee> employees;
    

    @FXML
    private Label addAllowancesDeductionLabel;

    @FXML
    private Label allowanceDeductionLabel;

    @FXML
    private ComboBox<AllowancesDeductions> allowanceDeduction;

    @FXML
    private ComboBox<String> calculationMethod;

    @FXML
    private TextField amountRate;

    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private CheckBox disabled;

    @FXML
    private Button reset;

    @FXML
    private Button addAllowance;

    @FXML
    private TableView<AllowanceDeductionMatrix> allEntries;

    @FXML
    private TableColumn ColAllowanceDeduction;

    @FXML
    private TableColumn colCalculationMethod;

    @FXML
    private TableColumn colAmountRate;

    @FXML
    private TableColumn colStartDate;

    @FXML
    private TableColumn colEndDate;

    @FXML
    private TableColumn colDisabled;

    @FXML
    private TableColumn colDelete;

    @FXML
    private MaskerPane masker;

    @FXML
    private Button close;

    /**
     * Returns user in session
     *
     * @return the current user in session
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets user in session
     *
     * @param user Current user in session
     */
    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<>();
        // Asks only for employees whose exited flag is 0, filtered further by the caretaker flag.
        // The list loads on the calling thread, not in a background task.
        params.put("exited", 0);
        params.put("caretaker", isCaretaker() ? 1 : 0);
        employees.setItems(new Employee().getAllEmployees(params, getUser()));
        // Needs the type already set, because the catalogue URL is chosen from it.
        loadAllowancesDeductions();
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
        String myType = getType();
        // For example, type "Earning" and employee number "E12" give "Earning for Employee No: E12
        // Name: " followed by the full name.
        employeeName.setText(myType + " for Employee No: " + employee.getEmployeeNumber() + " Name: " + employee.getFullName());
        employees.setValue(employee);
        
        // Entries load for the employee now selected in the combo, which the previous line has
        // just set.
        generateEntries(getUser());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // The check ignores case, so "earning" also gets the allowance wording.
        if (type.equalsIgnoreCase("Earning")) {
            addAllowancesDeductionLabel.setText("Allowance");
            allowanceDeduction.setPromptText("Select Allowance");
            addAllowancesDeductionLabel.setText("Add Allowances");
            addAllowance.setText("Save Allowance");
            ColAllowanceDeduction.setText("Allowance");
            allowanceDeductionLabel.setText("Allowance");
        } else {
            addAllowancesDeductionLabel.setText("Deduction");
            allowanceDeduction.setPromptText("Select Deduction");
            addAllowancesDeductionLabel.setText("Add Deductions");
            addAllowance.setText("Save Deduction");
            ColAllowanceDeduction.setText("Deduction");
            allowanceDeductionLabel.setText("Deduction");
        }
    }

    public void initialize(URL location, ResourceBundle resources) {
        //expose this notification pane and table through the static fields
        publicNotificationPane = notificationPane;
        publicTable = allEntries;

        // The start date defaults to today, and clear sets it back to today.
        startDate.setValue(Config.getCurrentLocaldate());

        // The field that Config returns replaces the injected reference, and every later read of
        // amountRate uses it.
        amountRate = new Config().setDoubleTextField(amountRate);

        // These strings must match the save check, where only "Percentage of Basic Salary" has the
        // cap of 100.
        ObservableList<String> allMethods = FXCollections.observableArrayList();
        allMethods.add("Fixed Amount");
        allMethods.add("Percentage of Basic Salary");
        calculationMethod.setItems(allMethods);

        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        
        // Choosing another employee reloads the entries and rewrites the heading through
        // setEmployee.
        employees.setOnAction((e) -> {
            generateEntries(getUser());
            setEmployee(employees.getValue());
        
        });

        //set on action for close
        close.setOnAction((e) -> {
            Stage stage = (Stage) close.getScene().getWindow();
            stage.close();
        });

        //set up validation
        ValidationSupport vs = new ValidationSupport();
        // These validators only mark the fields in the form. The save handler makes its own checks
        // and never reads vs.
        vs.registerValidator(allowanceDeduction, Validator.createEmptyValidator("Required"));
        vs.registerValidator(calculationMethod, Validator.createEmptyValidator("Required"));
        vs.registerValidator(amountRate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(startDate, Validator.createEmptyValidator("Required"));

        reset.setOnAction((e) -> {
            clear();
        });

        ColAllowanceDeduction.setCellValueFactory(new PropertyValueFactory<>("allowanceDeduction"));
        colCalculationMethod.setCellValueFactory(new PropertyValueFactory<>("calculationMethod"));
        // The amount column shows amountRateString rather than the raw number. The disabled and
        // delete columns show the disabledCheck and delete properties of each entry.
        colAmountRate.setCellValueFactory(new PropertyValueFactory<>("amountRateString"));
        colStartDate.setCellValueFactory(new PropertyValueFactory<>("startDate"));
        colEndDate.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        colDisabled.setCellValueFactory(new PropertyValueFactory<>("disabledCheck"));
        colDelete.setCellValueFactory(new PropertyValueFactory<>("delete"));

        addAllowance.setOnAction((e) -> {
            // Every check below runs even after an earlier one fails, each adding its message on a
            // new line. For example, with no employee and no method the message has two lines, one
            // asking for the employee and one for the calculation method.
            String tEmployeeNo = "", tCode = "", tCalculationMethod = "", tStartDate = "", tEndDate = "";
            double tAmountRate = 0.0;
            int tDisabled = disabled.isSelected() ? 1 : 0;
            boolean error = false;
            String message = "";
            String myType = getType();

            try {
                // A null combo value throws a NullPointerException and a blank number throws on
                // purpose. Both end in the same catch.
                tEmployeeNo = employees.getValue().getEmployeeNumber().trim();
                if (tEmployeeNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception t) {
                error = true;
                message = "Please select the employee being assigned the " + myType;
            }

            try {
                tCode = allowanceDeduction.getValue().getCode().trim();
                if (tCode.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the " + myType;
            }

            try {
                tCalculationMethod = calculationMethod.getValue().trim();
                if (tCalculationMethod.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the calculation method of the " + myType;
            }

            try {
                tAmountRate = Double.parseDouble(amountRate.getText().trim());
                // The cap compares against tCalculationMethod, which stays "" if the method check
                // failed, and then no cap applies. For example, 150 is refused under "Percentage
                // of Basic Salary" and accepted under "Fixed Amount". Empty or non-numeric text
                // fails the parse.
                if (tCalculationMethod.equalsIgnoreCase("Percentage of Basic Salary") && tAmountRate > 100) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Percentage rate cannot be greater than 100 ";
                }
            } catch (Exception y) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid amount/Rate of the " + myType;
            }

            try {
                // Any exception while converting the start date counts as a missing start date.
                tStartDate = Config.localDateToString(startDate.getValue());

            } catch (Exception u) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the start date of the " + myType;
            }

            try {
                // The end date is optional. A failed conversion or an empty result leaves it null,
                // and null is what goes into the request.
                tEndDate = Config.localDateToString(endDate.getValue());
                if (tEndDate.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception u) {
                tEndDate = null;
            }

            // When any check fails, all the messages are shown together with the times icon and
            // nothing is sent.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("employeeNo", tEmployeeNo);
                    params.put("code", tCode);
                    params.put("calculationMethod", tCalculationMethod);
                    params.put("amountRate", tAmountRate);
                    params.put("startDate", tStartDate);
                    params.put("endDate", tEndDate);
                    params.put("disabled", tDisabled);
                    params.put("type", myType);

                    // The reply is parsed into JsonResponses, whose message and icon are shown.
                    // Its status decides whether the form resets.
                    String response = Config.loadDataFromPhp("mastercreate?type=allowancedeductionmatrix", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    if (jr.isStatus()) {
                        // The form is cleared but the employee stays selected, so the reload shows
                        // the new entry next to the old ones.
                        clear();
                        generateEntries(getUser());
                    }

                } catch (Exception y) {
                    // Any failure while sending the request or parsing the reply ends here with a
                    // generic message.
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

    }

    /**
     * Loads the allowance or deduction entries of the selected employee in the background
     *
     * @param user the current user object
     */
    public void generateEntries(User user) {
        // The type and the selected employee are captured now, before the task runs.
        String myType = getType();
        Employee selected = employees.getValue();
        try {
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> masker.setVisible(true));
                    try {
                        // If no employee is selected, selected is null and this line throws inside
                        // the try, so the error message appears. In both outcomes the masker is
                        // hidden afterwards.
                        ObservableList<AllowanceDeductionMatrix> myEntries = new AllowanceDeductionMatrix().getMatrix(myType, selected.getEmployeeNumber(), user);
                        Platform.runLater(() -> allEntries.setItems(myEntries));
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            notificationPane.setText("We encountered an error while loading the "+ myType + ". Please try again later.");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        });
                    }
                    Platform.runLater(() -> masker.setVisible(false));
                    return null;
                }
            };

            Thread backgroundThread = new Thread(task1);
            // Daemon, so an unfinished load does not keep the JVM running at exit.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
            Thread thread1 = new Thread(task1);
            thread1.setDaemon(true);
            thread1.start();
        } catch (Exception y) {
            // This catch only covers building or starting the task. Load failures are handled
            // inside call.
            notificationPane.setText("We encountered an error while loading the "+ myType + ". Please try again later.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
         }

    }

    /**
     * Clears all the fields and resets the start date to today
     */
    public void clear() {
        // The employee is kept and only the entry fields reset, so the next entry can go to the
        // same person.
        allowanceDeduction.setValue(null);
        calculationMethod.setValue(null);
        amountRate.setText(null);
        startDate.setValue(Config.getCurrentLocaldate());
        endDate.setValue(null);
        disabled.setSelected(false);
    }

    /**
     * Sets up the list of allowances and deductions
     */
    public void loadAllowancesDeductions() {
        // Runs on the calling thread. If the type is null, the equalsIgnoreCase call throws, the
        // error is only printed, and the combo stays unfilled.
        System.out.println("Loading allowances and deductions");
        try {
            String url = "masterfetch?type=payrollallowance";

            // Every type other than "Deduction", including "Earning", fetches the allowance
            // catalogue.
            if (getType().equalsIgnoreCase("Deduction")) {
                //set the url for deductions
                url = "masterfetch?type=payrolldeduction";
            }

            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp(url, params, getUser());

            System.out.println(response);

            // The reply must be a JSON array of AllowancesDeductions. Any other shape throws and
            // is only printed.
            ObservableList<AllowancesDeductions> allDed = FXCollections.observableArrayList(new Gson()
                    .fromJson(response, AllowancesDeductions[].class));
            allowanceDeduction.setItems(allDed);
        } catch (Exception y) {
            y.printStackTrace();
        }
    }

}
