/*
 * Records a manual adjustment to one employee's leave-day balance. setUser fills the employee list
 * and enables Post, while setBalance shows an existing balance with Post disabled. The search
 * button takes an employee chosen through Config's selection call. On Post, the employee, a
 * description and a non-zero day count are checked and sent to the adjustleavedays endpoint; a
 * successful reply is announced on GeneralListController's shared notification pane before this
 * window closes.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.LeaveBalance;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AdjustLeaveDaysController implements Initializable {
    private User user;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox notificationHolder;

    @FXML
    private ComboBox<Employee> employee;

    @FXML
    private JFXButton searchEmployee;

    @FXML
    private TextField noOfDays;

    @FXML
    private TextField description;

    @FXML
    private Button post;

    public User getUser() {
        return user;
    }

    /**
     * The employee list is loaded inside runLater, so it arrives on the JavaFX thread after this
     * method returns; Post is enabled here, so calling setUser after setBalance makes the form
     * postable again.
     */
    public void setUser(User user) {
        this.user = user;

        Platform.runLater(()-> employee.setItems(new Employee().getAllEmployees(user)));

        post.setDisable(false);
    }

    /**
     * Fills the form from an existing balance for viewing and disables Post so nothing can be sent
     * from it.
     */
    public void setBalance(LeaveBalance leaveBalance) {
        employee.setValue(leaveBalance.getEmployee());
        noOfDays.setText(leaveBalance.getBalance()+"");
        description.setText(leaveBalance.getDescription());
        post.setDisable(true);

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(employee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Required"));
        vs.registerValidator(noOfDays, Validator.createEmptyValidator("Required"));

        // noOfDays is reassigned to the field Config returns, and every later read goes through
        // that returned reference.
        noOfDays = new Config().setDoubleTextField(noOfDays);

        searchEmployee.setOnAction(e->{
            try {
                // The chosen employee comes back as JSON text and is parsed with Gson.
                String response = new Config().getObjectFromSelection("employee", getUser());
                Gson g = new Gson();
                Employee selected = g.fromJson(response, Employee.class);
                // fails when nothing was selected, so the value is left unchanged
                selected.getEmployeeNumber();
                employee.setValue(selected);
            }catch (Exception e1){

            }
        });

        post.setOnAction(e->{
            try{
                String message = "";
                boolean error = false;
                String employeeNo = "";
                String tDescription = "";
                // Stays 0 unless parsing succeeds, and 0 is rejected below.
                double tDays = 0;

                try {

                    employeeNo = employee.getValue().getEmployeeNumber();
                }catch (Exception yu){
                    error = true;
                    message = "Please select the employee";
                }

                try {

                    tDescription = description.getText().trim();
                    if(tDescription.length() == 0)
                        throw new Exception();
                }catch (Exception u){
                    error = true;
                    message += (message.length()> 0 ? "\n" : "") + "Please enter the adjustment description";
                }

                try {

                    // Any parseable non-zero value passes, negatives included, so "-2.5" is
                    // accepted while "0" or "abc" reports an invalid number of days.
                    tDays = Double.parseDouble(noOfDays.getText().trim());
                    if(tDays == 0 )
                        throw new Exception();
                }catch (Exception u){
                    error = true;
                    message += (message.length()> 0 ? "\n" : "") + "Please enter a valid number of days";
                }

                if(error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }else {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("employeeNo", employeeNo);
                    params.put("description", tDescription);
                    params.put("days", tDays);


                    String response = Config.loadDataFromPhp("masterpost?type=adjustleavedays", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    // Success is reported on the list screen's static pane because this window
                    // closes straight away; a failure stays here so the user can correct the entry
                    // and retry.
                    if(jr.isStatus()){
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    }else{
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
            }catch (Exception y){
                notificationPane.setText("We experienced an error while processing your request.");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

    }
}
