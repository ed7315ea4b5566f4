/*
 * Drives a form that creates, updates, posts and reverses one leave application. setUser stores
 * the user, fills the employee, reliever and leave-type lists on a background thread, and defaults
 * both dates to today for a new form; setLeaveApplication fills the fields from an existing record
 * and locks them once it is posted. save checks every input, gathers all problems into one
 * message, and sends a create or an update depending on whether the id label is still empty. post
 * saves first and then posts; reverse posts a reversal directly. On success, both report on
 * GeneralListController's shared pane and close the window.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.LeaveApplication;
import classes.LeaveType;
import classes.NumberSeries;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class LeaveApplicationForm implements Initializable {
    private User user;
    @FXML
    private Button searchEmployee, searchReliever;
    @FXML
    private Label labelId;
    @FXML
    private ComboBox<Employee> cbEmployee, cbReliever;
    @FXML
    private ComboBox<LeaveType> cbLeaveType;
    @FXML
    private TextField tfPhoneNo;
    @FXML
    private DatePicker dpStartDate, dpReturnDate;
    @FXML
    private TextField tfNoOfDays;
    @FXML
    private Button btnCancel, btnSave, btnPost, btnReverse;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox vbLeaveApplication;
    @FXML
    private HBox hbHolder;
    /**
     * Set only by setLeaveApplication; setUser reads it so that the dates are reset to today only
     * when no existing application has been loaded.
     */
    private LeaveApplication leaveApplication;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;


        // The two list queries run on this worker thread, and every control change is queued with
        // Platform.runLater because JavaFX controls may only be touched on the FX application
        // thread.
        Task task = new Task() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading data, Please wait...");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                // Passes exited=0 as the query filter for the employee list.
                Map<String, Object> params = new LinkedHashMap();
                params.put("exited", 0);
                ObservableList<Employee> allEmployees = new Employee().getAllEmployees(params, user);
                ObservableList<LeaveType> allTypes = FXCollections.observableArrayList(LeaveType.getAllTypes(user));
                Platform.runLater(() -> {
                    // The same list backs both the employee and the reliever boxes, so both offer
                    // identical choices.
                    cbEmployee.setItems(allEmployees);
                    cbReliever.setItems(allEmployees);
                    cbLeaveType.setItems(allTypes);
                    notificationPane.hide();
                });
                return null;
            }
        };
        // A new non-daemon thread is started on each setUser call.
        Thread thread = new Thread(task);
        thread.start();


        if (leaveApplication == null) {
            dpStartDate.setValue(LocalDate.now());
            dpReturnDate.setValue(LocalDate.now());
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Config returns the pane that every later notificationPane call in this form uses, placed
        // relative to hbHolder.
        notificationPane = new Config().setUpNotificationPane(notificationPane, hbHolder);

        // These validators only mark empty controls; save never reads vs and runs its own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(tfNoOfDays, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbEmployee, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbLeaveType, Validator.createEmptyValidator("Required"));

        Config.setInputTypeNum(new TextField[]{tfPhoneNo, tfNoOfDays});
        // The return date is only ever written by code, as start date plus the number of days.
        dpReturnDate.setDisable(true);

        searchEmployee.setOnAction(e -> {
            try {
                // The chosen employee comes back as a JSON string and is parsed into an Employee;
                // any exception on the way is swallowed.
                String tEmployee = new Config().getObjectFromSelection("employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                // fails when nothing was selected, leaving the combo box unchanged
                selectedEmployee.getEmployeeNumber();
                cbEmployee.setValue(selectedEmployee);
            } catch (Exception ignored) {
            }
        });

        searchReliever.setOnAction(e -> {
            try {
                String tEmployee = new Config().getObjectFromSelection("employee", getUser());
                Employee selectedEmployee = new Gson().fromJson(tEmployee, Employee.class);
                // fails when nothing was selected, leaving the combo box unchanged
                selectedEmployee.getEmployeeNumber();
                cbReliever.setValue(selectedEmployee);
            } catch (Exception ignored) {
            }
        });

        btnSave.setOnAction(event -> save());

        // Recomputes the return date from the new start date. With 3 days, a start on the 10th
        // gives a return on the 13th. Empty or non-numeric days text throws NumberFormatException,
        // which is swallowed, so the return date stays as it was.
        dpStartDate.setOnAction(e -> {
            try {
                LocalDate selectedDate = dpStartDate.getValue();
                int days = Integer.parseInt(tfNoOfDays.getText().trim());
                LocalDate returnDate = selectedDate.plusDays(days);
                dpReturnDate.setValue(returnDate);
            } catch (Exception ignored) {
            }
        });

        // Empty text is skipped. With assertions disabled, a missing leave type or start date
        // makes getMaxDays or plusDays throw NullPointerException, which the catch absorbs, so
        // days typed before a leave type is chosen leave the return date alone.
        tfNoOfDays.textProperty().addListener((observable, oldValue, newValue) -> {

            if (!newValue.equals("")) {

                try {
                    LeaveType leaveType = cbLeaveType.getValue();
                    assert leaveType != null;
                    int days = Integer.parseInt(newValue);
                    if (days > leaveType.getMaxDays()) {
                        // Typing past the maximum reverts the text. With a maximum of 21, typing
                        // "25" after "2" puts "2" back. That setText fires this listener again
                        // with the old value, which passed the check before; an empty old value is
                        // skipped by the test above.
                        tfNoOfDays.setText(oldValue == null ? "" : oldValue);
                        return;
                    }
                    LocalDate localDate = dpStartDate.getValue();
                    assert localDate != null;
                    LocalDate returnDate = localDate.plusDays(days);
                    dpReturnDate.setValue(returnDate);
                } catch (Exception e) {

                }
            }
        });
    }

    @FXML
    void cancel(ActionEvent event) {
        close();
    }

    /**
     * Fires a close request on the window rather than calling close, so any close-request handlers
     * run first; if none consumes the event, JavaFX closes the window.
     */
    private void close() {
        Stage stage = (Stage) vbLeaveApplication.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void post(ActionEvent event) {
        // Posting only goes ahead if save succeeds; a successful save writes the id into labelId,
        // so a new application has an id before it is posted.
        if (save()) {


            String id = labelId.getText();

            Employee e = cbEmployee.getValue();
            String leaveDays = tfNoOfDays.getText();

            HashMap<String, Object> params = new LinkedHashMap();
            params.put("id", id);
            params.put("employee", e.getEmployeeNumber());
            params.put("leaveDays", leaveDays);

            // Sends the id, employee number and day count as-is to the post endpoint; the response
            // is parsed as JsonResponses for its status and message.
            String response = Config.loadDataFromPhp("masterpost?type=leaveapplications", params, getUser());

            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.setText(jr.getMessage());
            notificationPane.show();

            // The shared list pane gets the message too, because this form's own pane disappears
            // once close runs.
            if (jr.isStatus()) {
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                close();
            }
        }

    }

    @FXML
    void reverse(ActionEvent event) {
        String id = labelId.getText();

        Employee e = cbEmployee.getValue();
        String leaveDays = tfNoOfDays.getText();

        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("id", id);
        params.put("employee", e.getEmployeeNumber());
        params.put("leaveDays", leaveDays);

        String response = Config.loadDataFromPhp("masterpost?type=reverseleaveapplications", params, getUser());

        System.out.println(response);


        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            close();
        }
    }

    /**
     * Each check runs even after an earlier one fails, so the message lists every problem, one per
     * line. For example, no employee and empty days yields "Select a valid employee", then "Enter
     * valid no of days", then "Minimum number of days not reached", because parseInt("") fails in
     * the second days check. Returns true only when the server reports success.
     */
    private boolean save() {

        String days = "";
        String phoneNo = "";
        String errorMessage = "";
        String startDate = "", returnDate = "";
        String id = "";
        Employee employee = null;
        Employee reliever = null;
        LeaveType leaveType = null;
        // Created up front but only consulted for a new id, and advanced by updateLastUsed only
        // after the server accepts a create.
        NumberSeries ns = new NumberSeries(48, getUser());
        boolean error = false;


        try {
            employee = cbEmployee.getValue();
            if (employee == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Select a valid employee";
        }
        try {
            reliever = cbReliever.getValue();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Select a valid reliever" : "\nSelect a valid reliever");
        }


        try {
            leaveType = cbLeaveType.getValue();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Select a valid leave type" : "\nSelect a valid leave type");
        }

        try {

            days = tfNoOfDays.getText().trim();
            if (days.equals("")) {
                throw new Exception();
            }

        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Enter valid no of days" : "\nEnter valid no of days");
        }

        // Re-reads the days text and compares it with the leave type's minimum. Unparseable text
        // lands here too, as does a missing leave type once getMinDays throws with assertions
        // disabled, so each of those also reports the minimum-days message.
        try {
            days = tfNoOfDays.getText().trim();
            int d = Integer.parseInt(days);
            assert leaveType != null;
            if (d < leaveType.getMinDays()) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Minimum number of days not reached" : "\nMinimum number of days not reached");
        }


        try {
            phoneNo += tfPhoneNo.getText().trim();
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Enter a valid phone number" : "\nEnter a valid phone number");
        }

        try {
            startDate = Config.localDateToString(dpStartDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Select a valid start date" : "\nSelect a valid start date");
        }

        try {
            returnDate = Config.localDateToString(dpReturnDate.getValue());
        } catch (Exception e) {
            error = true;
            errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Select a valid return date" : "\nSelect a return start date");
        }


        // The reliever is optional: with assertions disabled, a null reliever throws
        // NullPointerException here, which is ignored. Only a reliever with the same employee
        // number as the applicant is rejected.
        try {
            assert employee != null;
            assert reliever != null;
            if (employee.getEmployeeNumber().equals(reliever.getEmployeeNumber())) {
                error = true;
                errorMessage = errorMessage.concat((errorMessage.equals("")) ? "Select a different reliever" : "\nSelect a different reliever");
            }
        } catch (NullPointerException e) {

        }
        try {

            assert leaveType != null;
            assert employee != null;
            leaveType.getGender();

        } catch (NullPointerException e) {
        }


        if (!error) {

            try {

                HashMap<String, Object> params = new LinkedHashMap();
                // An id already shown is reused; otherwise the next number from the series becomes
                // the id.
                if (!labelId.getText().trim().equals("")) {
                    id = labelId.getText().trim();
                } else {
                    id = ns.getNextNumber();
                }

                params.put("id", id);
                params.put("employee", employee.getEmployeeNumber());
                params.put("leaveType", leaveType.getNo());
                params.put("startDate", startDate);
                params.put("noOfDays", days);
                params.put("returnDate", returnDate);
                params.put("leavePhone", phoneNo);
                params.put("reliever", (reliever == null) ? "" : reliever.getEmployeeNumber());

                // The same empty-label test chooses create or update, and the label is only filled
                // after a successful create, so retrying a failed create tries a create again.
                String url = (labelId.getText().trim().equals("")) ? "mastercreate" : "masterupdate";
                String response = Config.loadDataFromPhp(url + "?type=leaveapplications", params, getUser());

                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Only a new id is marked as used in the series, and only after success. Writing
                // it into labelId turns later saves into updates.
                if (jr.isStatus()) {
                    if (labelId.getText().trim().equals("")) {
                        ns.updateLastUsed(id);
                    }
                    labelId.setText(id);
                }
                return jr.isStatus();
            } catch (Exception ex) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Expects the form's controls to be injected already. The employee, leave type and reliever
     * are selected by object against whatever items the boxes hold at call time.
     */
    public void setLeaveApplication(LeaveApplication leaveApplication) {
        this.leaveApplication = leaveApplication;
        labelId.setText(leaveApplication.getId());
        cbEmployee.getSelectionModel().select(leaveApplication.getEmployee());
        new Employee().getAllEmployees(getUser());
        cbLeaveType.getSelectionModel().select(leaveApplication.getLeaveType());
        cbReliever.getSelectionModel().select(leaveApplication.getReliever());
        tfPhoneNo.setText(leaveApplication.getLeavePhone());
        // Once posted, editing and saving are locked.
        btnPost.setDisable(leaveApplication.isPosted());
        btnSave.setDisable(leaveApplication.isPosted());
        tfNoOfDays.setDisable(leaveApplication.isPosted());
        tfPhoneNo.setDisable(leaveApplication.isPosted());
        cbLeaveType.setDisable(leaveApplication.isPosted());
        cbEmployee.setDisable(leaveApplication.isPosted());
        cbReliever.setDisable(leaveApplication.isPosted());
        dpStartDate.setDisable(leaveApplication.isPosted());
        // The start date is set before the day count, so the days listener can compute a return
        // date from the loaded start. The stored return date is then set explicitly, replacing any
        // computed value.
        dpStartDate.setValue(Config.stringToLocalDate(leaveApplication.getStartDate()));
        tfNoOfDays.setText(leaveApplication.getNoOfDays() + "");
        dpReturnDate.setValue(Config.stringToLocalDate(leaveApplication.getReturnDate()));
        // Reversal is enabled only for an application that is posted and not yet reversed.
        if (leaveApplication.isPosted() && !leaveApplication.isReversed()) {
            btnReverse.setDisable(false);
        }
    }
}
