/*
 * Controller for a payslip dialog. The host screen calls setCaretaker, then setUser, which fills
 * the year and employee lists from the server, and may call setMyEmployee to preselect someone.
 * initialize fills the months and wires the generate button. Generate refuses to run until both a
 * month and a year are chosen; it then passes month, year, employee number and the caretaker flag
 * to Config.getReport and closes the dialog. The caretaker flag is read both when the employees
 * are loaded and when the report is requested, so both calls see the same value.
 */
package sollevia;

import classes.Config;
import classes.Employee;
import classes.Month;
import classes.User;
import classes.Year;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

/**
 * Month and year dialog that runs the payslips of one employee, or of all the employees listed
 * when none is chosen. Call setCaretaker before setUser, which loads the employees.
 */
public class PayslipFilter implements Initializable {
    /**
     * Session user, set by setUser and passed on to both the list queries and the report request.
     */
    private User user;
    /**
     * Sent as 1 or 0 in the employee query and in the report parameters; it has to be set before
     * setUser for the employee list to reflect it.
     */
    private boolean caretaker;
    @FXML
    private ComboBox<Employee> employee;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Button generate;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;

    public void setCaretaker(boolean caretaker) {
        this.caretaker = caretaker;
    }

    public void setUser(User user) {
        this.user = user;
        year.setItems(new Year().getAllYears(user));
        // Only employees with exited 0 are asked for. LinkedHashMap keeps the parameters in the
        // order they are put.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("exited", 0);
        params.put("caretaker", caretaker ? 1 : 0);
        employee.setItems(new Employee().getAllEmployees(params, user));
    }

    /**
     * Preselects an employee. Leaving the combo empty makes generate send an empty employee
     * number.
     */
    public void setMyEmployee(Employee myEmployee) {
        employee.setValue(myEmployee);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The pane returned by Config replaces the injected one, so later messages go through the
        // returned instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        month.setItems(new Month().getAllMonths());
        generate.setOnAction(e -> {
            // Without both values no report is requested and the dialog stays open for another
            // try.
            if (month.getValue() == null || year.getValue() == null) {
                notificationPane.setText("Please select the month and the year");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("month", month.getValue().getCode());
            params.put("year", year.getValue().getYear());
            // A null employee becomes an empty string, which the payslip query receives in place
            // of a number.
            params.put("employeeNumber", employee.getValue() == null ? "" : employee.getValue().getEmployeeNumber());
            params.put("caretaker", caretaker ? 1 : 0);
            Map<String, Object> reportVariables = new LinkedHashMap<>();
            reportVariables.put("saccoName", Config.saccoName);
            reportVariables.put("reportName", "Payslip For The Period " + month.getValue().getMonthName() + " " + year.getValue().getYear());
            new Config().getReport("Payslip", "masterfetch?type=payslip", params, "payslip.jasper", reportVariables, user);
            ((Stage) generate.getScene().getWindow()).close();
        });
    }
}
