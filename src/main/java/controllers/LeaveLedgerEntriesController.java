/*
 * Shows one employee's leave ledger entries in a table, with a total of their days and a free-text
 * filter. setUser fills the employee box. Choosing an employee in the box, through the search
 * button or through setMyEmployee leads to loadEntries. loadEntries fetches that employee's
 * entries on a background thread and replaces both the table rows and myEntries. The search field
 * filters myEntries, and total sums the days of whatever rows the table currently shows.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.LeaveLedgerEntries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.MaskerPane;

public class LeaveLedgerEntriesController implements Initializable {

    private User user;
    /**
     * Holds the full, unfiltered set from the last load; the search filter reads from it so that
     * narrowing and widening the query never loses entries.
     */
    List<LeaveLedgerEntries> myEntries = FXCollections.observableArrayList();
    @FXML
    private Label leaveBalance;
    @FXML
    private JFXButton clear;
    @FXML
    private ComboBox<Employee> employee;
    @FXML
    private TableView<LeaveLedgerEntries> leaveEntries;
    @FXML
    private TableColumn colId, colDocNo, colLeaveType, colDescription, colStartDate, colEndDate, colNoOfDays;
    @FXML
    private MaskerPane masker;
    @FXML
    private Button searchEmployee;
    @FXML
    private JFXTextField search;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        employee.setItems(new Employee().getAllEmployees(user));
    }

    public void setMyEmployee(Employee myEmployee) {
        // Setting the value of a ComboBox fires its action handler when the value changes;
        // loadEntries is also called directly here.
        employee.setValue(myEmployee);
        loadEntries();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        employee.setOnAction(e -> loadEntries());
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colDocNo.setCellValueFactory(new PropertyValueFactory<>("documentNumber"));
        colLeaveType.setCellValueFactory(new PropertyValueFactory<>("leaveType"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
        colStartDate.setCellValueFactory(new PropertyValueFactory<>("startDate"));
        colEndDate.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        colNoOfDays.setCellValueFactory(new PropertyValueFactory<>("noOfDays"));

        searchEmployee.setOnAction(e -> {
            try {
                String response = new Config().getObjectFromSelection("employee", getUser());
                // Setting the value triggers the box's action handler, which reloads the entries
                // for the chosen employee; a failed selection or parse is swallowed.
                employee.setValue(new Gson().fromJson(response, Employee.class));
            } catch (Exception ignored) {
            }
        });

        // Each entry is serialised to JSON and lower-cased, and kept if the lower-cased query
        // appears anywhere in it, field names included. An empty query matches every entry, which
        // is how the clear button restores the full list.
        search.textProperty().addListener((observable, oldValue, newValue) -> {

            ObservableList<LeaveLedgerEntries> afterSearch = FXCollections.observableArrayList();

            String searchString = newValue.toLowerCase();

            for (int b = 0; b < myEntries.size(); b++) {

                try {
                    Gson g = new Gson();
                    String current = g.toJson(myEntries.get(b));
                    current = current.toLowerCase();

                    if (current.contains(searchString)) {
                        afterSearch.add(myEntries.get(b));
                    }

                } catch (Exception ignored) {
                }
            }

            leaveEntries.setItems(afterSearch);
            // The total follows the filter, because total reads the table's current rows rather
            // than myEntries.
            leaveBalance.setText(total() + "");
        });

        clear.setOnAction(e -> search.setText(""));

    }

    private void loadEntries() {
        try {
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    // The fetch runs on this thread while the masker covers the table; the table
                    // updates are queued on the FX application thread.
                    Platform.runLater(() -> masker.setVisible(true));
                    // Reads the selected employee's number on this worker thread; the fetched list
                    // is then handed to the FX thread in the runLater below.
                    ObservableList<LeaveLedgerEntries> allEntries = new LeaveLedgerEntries().getLeaveLedgerEntries(employee.getValue().getEmployeeNumber(), getUser());
                    Platform.runLater(() -> {
                        myEntries = allEntries;
                        leaveEntries.setItems(allEntries);
                        leaveBalance.setText(total() + "");
                        masker.setVisible(false);
                    });
                    return null;
                }
            };

            Thread backgroundThread = new Thread(task1);
            // Daemon threads do not keep the application alive if the window closes mid-load.
            backgroundThread.setDaemon(true);
            backgroundThread.start();

            Thread backgroundThread1 = new Thread(task1);
            backgroundThread1.setDaemon(true);
            backgroundThread1.start();
        } catch (Exception e) {
        }
    }

    /**
     * Converts each visible row's noOfDays cell to text and parses it as a double. Rows of 2 and
     * 3.5 give 5.5, and an empty table gives 0.0. A non-numeric cell throws NumberFormatException
     * out to the caller.
     */
    private Double total() {
        double total = 0;
        for (int i = 0; i < leaveEntries.getItems().size(); i++) {
            total += Double.parseDouble(String.valueOf(colNoOfDays.getCellData(i)));
        }
        return total;
    }
}
