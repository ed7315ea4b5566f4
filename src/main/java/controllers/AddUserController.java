/*
 * Builds the form for adding a user. Once a user is supplied, a background daemon thread fetches
 * roles, employees, locations, pricing groups, customers and banks, then hands them to the combo
 * boxes on the JavaFX thread. On Add, the handler checks username, full name, password and role,
 * and joins every failure into one message; optional selections fall back to an empty string or 0.
 * A valid form is sent as an ordered parameter map to the server's adduser endpoint, and the JSON
 * reply decides whether the text fields are cleared and what the notification pane shows. setUser
 * relies on the controls that initialize prepares, so it is called after the FXML has loaded.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.Employee;
import classes.JsonResponses;
import classes.PricingGroup;
import classes.ShopLocation;
import classes.User;
import classes.UserRoles;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddUserController implements Initializable {

    /**
     * Session user passed to every lookup in setUser and to the submit call through getUser().
     */
    private User user;

    @FXML
    private VBox holder;

    public User getUser() {
        return user;
    }

    /**
     * Stores the user and loads the lookup lists on a worker thread so the window stays
     * responsive; each list is fetched in turn, then all are applied together.
     */
    public void setUser(User user) {
        this.user = user;

        Task<Void> task1 = new Task<Void>() {
            @Override
            public Void call() {
                // Controls may only be changed on the JavaFX application thread, so the loading
                // notice is posted there rather than set from this worker.
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // These six lookups run one after another on the worker thread, and all of them
                // finish before any combo box is filled.
                ObservableList<UserRoles> allRoles = new UserRoles().getAllRoles(user);
                ObservableList<Employee> allEmployee = new Employee().getAllEmployees(user);
                ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(user);
                ObservableList<PricingGroup> allGroups = new PricingGroup().getPricingGroups(user);
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(user);
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);

                Platform.runLater(() -> {
                    warehouse.setItems(allLocations);
                    userRole.setItems(allRoles);
                    employeeAccount.setItems(allEmployee);
                    pricingGroup.setItems(allGroups);
                    // Preselects the first pricing group; with an empty list get(0) throws, the
                    // exception is swallowed, and the box keeps no value, which later submits 0.
                    try {
                        pricingGroup.setValue(pricingGroup.getItems().get(0));
                    } catch (Exception e) {
                    }
                    receivablesAccount.setItems(allCustomers);
                    defaultBank.setItems(allBanks);
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        // Daemon, so a load still in progress does not keep the JVM running after the windows
        // close.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @FXML
    private TextField userName;

    @FXML
    private TextField fullName;

    @FXML
    private TextField emailAddress;

    @FXML
    private JFXButton addUser;

    @FXML
    private JFXButton reset;

    @FXML
    private TextField phoneNumber;

    @FXML
    private PasswordField password;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private ComboBox<UserRoles> userRole;

    @FXML
    private ComboBox<Employee> employeeAccount;

    @FXML
    private ComboBox<ShopLocation> warehouse;

    @FXML
    private ComboBox<PricingGroup> pricingGroup;

    @FXML
    private ComboBox<Customer> receivablesAccount;

    @FXML
    private ComboBox<Bank> defaultBank;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Reset closes the window; it does not clear the fields.
        reset.setOnAction((event) -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        // Replaces the injected pane with the one Config sets up inside holder; every later
        // notification, including the loader's, goes through this returned instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // These validators only mark the controls; the Add handler below runs its own checks and
        // does not consult vs.
        ValidationSupport vs = new ValidationSupport();

        vs.registerValidator(userName, Validator.createEmptyValidator("Username is required"));
        vs.registerValidator(fullName, Validator.createEmptyValidator("Full Name is required"));
        vs.registerValidator(userRole, Validator.createEmptyValidator("User role is required"));
        vs.registerValidator(password, Validator.createEmptyValidator("Password is required"));


        // Every failed check is added to message before anything is shown, so one click reports
        // all problems at once.
        addUser.setOnAction((e) -> {
            String message = "";
            boolean error = false;

            String tUserName = userName.getText().trim();
            int tRoleId = 0;

            //check whether the username is entered
            try {

                // Empty input reports the mandatory rule; 1 to 3 characters after trimming, e.g.
                // "bob", report the minimum-length rule instead.
                if (tUserName.equals("")) {
                    error = true;
                    message = "Username is mandatory. ";
                } else if (tUserName.length() < 4) {
                    error = true;
                    message += "Username must be a minimum of 4 characters. ";
                }
            }catch (NullPointerException t){
                error = true;
                message  = "Username is mandatory. ";
            }

            String tFullName = fullName.getText().trim();
            try {

                if (tFullName.equals("")) {
                    error = true;
                    // A newline is added only when an earlier error exists, so the first message
                    // never starts with a blank line.
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Full Name is mandatory. ";
                }
            }catch (NullPointerException t){
                error = true;
                message  += "Full Name is mandatory. ";
            }

            // The password is trimmed too, so leading or trailing spaces neither count towards the
            // 4-character minimum nor get sent.
            String tPassword = password.getText().trim();
            try {

                if (tPassword.equals("")) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Password is mandatory. ";
                } else if (tPassword.length() < 4) {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "");
                    message += "Password must be a minimum of 4 characters. ";
                }
            }catch (NullPointerException t){
                error = true;
                message  += "Password is mandatory. ";
            }

            try {

                // A role is required: with no selection getValue() is null, and the resulting
                // exception marks the form invalid.
                tRoleId = userRole.getValue().getId();
            }catch (Exception t){
                error = true;
                message  += "User role is mandatory. ";
            }

            String tEmployeeCode;
            try {

                // The remaining selections are optional; an empty choice becomes "" for codes or 0
                // for ids, and those placeholders are what the server receives.
                tEmployeeCode = employeeAccount.getValue().getEmployeeNumber();
            }catch (Exception u){
                tEmployeeCode = "";
            }

            int tWarehouse;
            try {

                tWarehouse = warehouse.getValue().getId();
            }catch (Exception u){
                tWarehouse = 0;
            }

            int tPricingGroup;
            try{
                tPricingGroup = pricingGroup.getValue().getId();
            }catch (Exception u){
                tPricingGroup = 0;
            }

            String tCustomerAccount;
            try {

                tCustomerAccount = receivablesAccount.getValue().getCustomerNumber();
            }catch (Exception u){
                tCustomerAccount = "";
            }

            int tBank;
            try {

                tBank = defaultBank.getValue().getCode();
            }catch (Exception ignored){
                tBank = 0;
            }

            // Nothing is sent while any check has failed.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {
                    //dispatch to the server for verification and submission
                    String tPhoneNumber = phoneNumber.getText().trim();
                    String tEmailAddress = emailAddress.getText().trim();

                    // LinkedHashMap keeps insertion order, so the parameters reach
                    // Config.loadDataFromPhp in the order listed.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("userName", tUserName);
                    params.put("fullName", tFullName);
                    params.put("emailAddress", tEmailAddress);
                    params.put("phoneNumber", tPhoneNumber);
                    params.put("roleId", tRoleId);
                    params.put("employeeCode", tEmployeeCode);
                    params.put("warehouse", tWarehouse);
                    params.put("customerAccount", tCustomerAccount);
                    params.put("pricingGroup", tPricingGroup);
                    params.put("bank", tBank);
                    params.put("password",tPassword);

                    String response = Config.loadDataFromPhp("mastercreate?type=adduser", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // Only a successful reply clears the text fields; combo box choices stay as
                    // they are, and on failure everything stays for correction.
                    if(jr.isStatus()){
                        userName.setText("");
                        fullName.setText("");
                        phoneNumber.setText("");
                        emailAddress.setText("");
                        password.setText("");
                    }

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }catch (Exception t){
                    notificationPane.setText("We experienced an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }
        });
    }
}
