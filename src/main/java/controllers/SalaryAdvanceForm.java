/*
 * Runs a JavaFX form for creating, updating, posting and reversing a salary advance through remote
 * PHP endpoints. setUser must be called after FXML injection: it stores the user that every server
 * call relies on and loads the employee and bank choices on a background thread. setSalaryAdvance
 * fills the fields from an existing record and turns buttons and inputs on or off by its posted
 * and reversed flags. save validates the inputs, then creates or updates depending on whether
 * labelId is empty; post runs save first. Failures show in this form's notification pane, while a
 * successful post or reverse reports on GeneralListController's shared pane and closes the window.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.SalaryAdvance;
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

public class SalaryAdvanceForm implements Initializable{

    
    private User user;
    @FXML
    private VBox vbSalaryAdvance;
    @FXML
    private VBox vbHolder;
    @FXML
    private Label labelId;
    @FXML
    private ComboBox<Employee> cbEmployee;
    @FXML
    private TextField tfAmount;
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
    private SalaryAdvance salaryAdvance;
    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        // Save and post are enabled here, so a later setSalaryAdvance call for a posted record
        // must come after this to keep them disabled.
        this.user = user;
        btnSave.setDisable(false);
        btnPost.setDisable(false);
        // Server lookups run off the JavaFX application thread, and every control change is
        // wrapped in Platform.runLater because controls may only be touched on that thread.
        Task task = new Task(){
            @Override
            public Void call(){
                Platform.runLater(()->{
                    notificationPane.setText("Loading Values. Please wait...");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                try{
                    // Both lists are fetched before either is applied, so if loading banks throws,
                    // neither combo box changes and only the error message appears.
                    ObservableList<Employee> employees = FXCollections.observableArrayList(new Employee().getAllEmployees(user));
                    ObservableList<Bank> banks = FXCollections.observableArrayList(Bank.getAllBanks(user));
                    Platform.runLater(()->{
                        cbEmployee.setItems(employees);
                        cbBank.setItems(banks);
                        notificationPane.hide();
                    });
                }
                catch(Exception e){
                    e.printStackTrace();
                    Platform.runLater(()->{
                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }
                return null;
            }
        };
        Thread thread = new Thread(task);
        thread.start();
      
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected one, and every later notification in this class
        // goes to that instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);

        // The validators only mark the four fields as required on screen; save repeats its own
        // checks and never reads vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfAmount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(dpDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbBank, Validator.createEmptyValidator("Required"));

        // Both the Save button and post run this same save, so validation and numbering behave
        // alike on both paths.
        btnSave.setOnAction(event->{
                save();
            });
    }
    @FXML
    void cancel(ActionEvent event) {
        // Firing a close request, rather than calling close, lets close-request handlers on the
        // stage run; the window closes unless one of them consumes the event.
        Stage stage = (Stage) vbSalaryAdvance.getScene().getWindow();
        stage.fireEvent(
        new Event(
            WindowEvent.WINDOW_CLOSE_REQUEST
        )
        );
    }

    @FXML
    void post(ActionEvent event) {
        // Posting happens only after a successful save, so the server holds the current field
        // values and labelId already carries the id, new or existing, that is sent as loanNo.
        if (save()){
            try{
                
                Map<String, Object> params = new LinkedHashMap<>();
                String loanNo = labelId.getText().trim();
                params.put("loanNo", loanNo);
                String response = Config.loadDataFromPhp("masterpost?type=salaryadvances", params, user);
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()){
                    // The message goes to the list screen's static pane because this window closes
                    // on the next lines.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) btnPost.getScene().getWindow();
                    stage.close();
                }
                else{
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
            catch(Exception y){
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                y.printStackTrace();
            }
        }
    }

    @FXML
    void reverse(ActionEvent event) {
        // Unlike post, reverse does not save first; it sends whatever id labelId holds. The only
        // place this class enables btnReverse is setSalaryAdvance.
        try{
            
            Map<String, Object> params = new LinkedHashMap<>();
            String loanNo = labelId.getText().trim();
            params.put("loanNo", loanNo);
            String response = Config.loadDataFromPhp("masterpost?type=reversesalaryadvances", params, user);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()){
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) btnPost.getScene().getWindow();
                stage.close();
            }
            else{
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        }
        catch(Exception y){
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Validates all four inputs before deciding, collecting one message per failure so the user
     * sees every problem at once, and returns true only when the server reports a true status.
     */
    private boolean save(){

        String installments = "";
        String errorMessage = "";
        String extDocNo = "";
        String date= "";
        Employee employee = null;
        double amount = 0;
        Bank bank = null;
        
        // The series object is built on every call, but a number is drawn from it only when
        // labelId is empty.
        NumberSeries ns = new NumberSeries(46, getUser());
        String id = "";
        boolean error = false;

        // Check for valid employee
        try{
            employee = cbEmployee.getValue();
            if (employee == null) throw new Exception();
        }
        catch(Exception e){
            error = true;
            errorMessage = errorMessage + "Select a valid employee";
        }

        // Check for valid amount
        try{
            // Commas are stripped, so "1,500.50" parses as 1500.5; empty or non-numeric text
            // throws and is recorded as an error. There is no range check, so 0 or -50 is
            // accepted.
            amount = Double.parseDouble(tfAmount.getText().trim().replaceAll(",", ""));
        }
        catch(Exception e){
            error = true;
            // The first message has no prefix and each later one starts with a newline; a missing
            // amount and date give "Enter a valid amount\nSelect a valid date".
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid amount" : "\nEnter a valid amount");
        }

        // Check for valid bank
        try{
            bank = cbBank.getValue();
            if (bank == null) throw new Exception();
        }
        catch(Exception e){
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid Bank" : "\nSelect a valid Bank");
        }

        // Check for valid date
        
        try{
            // Any exception from this conversion, whatever its cause, counts as an invalid date.
            date = Config.localDateToString(dpDate.getValue());
        }
        catch (Exception e){
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid date" : "\nSelect a valid date");
        }
        
        
        //all inputs have been entered correctly
        if (!error){
            // A LinkedHashMap keeps the parameters in the order they are put.
            HashMap<String, Object> params = new LinkedHashMap<>();

            // A non-empty labelId means the record already exists on the server, so its id is
            // reused; otherwise the next number from the series becomes the id.
            if (!labelId.getText().trim().equals("")){
                id = labelId.getText().trim();
            }
            else{
                id = ns.getNextNumber();
            }
            // The external document number is optional and may be sent as an empty string;
            // installments is always sent empty.
            extDocNo += tfDocNo.getText().trim();
        try{
            
            params.put("id", id);
            params.put("employee", employee.getEmployeeNumber());
            params.put("amount", amount);
            params.put("installments", installments);
            params.put("extDocNo", extDocNo);
            params.put("date", date);
            params.put("bank", bank.getCode());

            
            // The same empty-label test picks create or update; labelId has not been changed yet
            // at this point, so it still reflects the state before this save.
            String url = labelId.getText().trim().equals("") ? "mastercreate" : "masterupdate";
            String response = Config.loadDataFromPhp(url + "?type=salaryadvances", params, user);
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.setText(jr.getMessage());
            notificationPane.show();
            // Only after a successful create is the number marked as used, and labelId then gets
            // the id, so a second save from this form updates instead of creating, and post can
            // use the id.
            if (jr.isStatus()){
                if (labelId.getText().trim().equals("")){
                    ns.updateLastUsed(id);
                }
                labelId.setText(id);
            }
            return jr.isStatus();
            
        } catch (Exception t) {
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.show();
                return false;
            }
            
        }
        // Reached only when validation failed, since the block above returns on both success and
        // exception.
        notificationPane.setText(errorMessage);
        notificationPane.setGraphic(Config.getTimesIcon());
        notificationPane.show();
        return false;
    }

    /**
     * @param salaryAdvance the salaryAdvance to set
     */
    public void setSalaryAdvance(SalaryAdvance salaryAdvance) {
        this.salaryAdvance = salaryAdvance;
        // The combo box selections use the record's own employee and bank objects; the item lists
        // may still be loading in the background at this point.
        labelId.setText(salaryAdvance.getId());
        cbEmployee.getSelectionModel().select(salaryAdvance.getEmployee());
        tfAmount.setText(salaryAdvance.getAmount() + "");
        // A posted record disables post here; the branch below then also locks every input and
        // leaves reverse as the only action.
        btnPost.setDisable(salaryAdvance.isPosted());
        tfDocNo.setText(salaryAdvance.getExtDocNo());
        cbBank.getSelectionModel().select(salaryAdvance.getBank());
        dpDate.setValue(Config.stringToLocalDate(salaryAdvance.getDate()));
        if (salaryAdvance.isPosted()){
            btnReverse.setDisable(false);
            btnSave.setDisable(true);
            btnPost.setDisable(true);
            cbEmployee.setDisable(true);
            dpDate.setDisable(true);
            tfAmount.setDisable(true);
            cbBank.setDisable(true);
            tfDocNo.setDisable(true);
        }
        else{
            btnSave.setDisable(false);
        }

        // This check runs after the posted branch on purpose: a posted and reversed record ends
        // with reverse disabled too, leaving no action button enabled.
        if (salaryAdvance.isReversed()){
            btnReverse.setDisable(true);
        }
    }
}
