/*
 * Runs a payroll employee screen: it loads employees on a background task into a table, filters
 * that table in memory as the user types, and opens modal child windows to edit an employee,
 * allocate earnings or deductions, and generate payslips, master rolls and bank, PAYE, NHIF and
 * NSSF exports. The caretaker flag and the user feed the employee query and are passed on to the
 * child controllers. Calling setUser starts the first load, so setCareteker must be called before
 * it if the flag is to reach that query. The table and myEmployees hold two separately fetched
 * lists, and each search rebuilds the table from myEmployees.
 */
package controllers;

import classes.Employee;
import classes.User;

import com.jfoenix.controls.JFXButton;

import sollevia.MasterRollFilter;
import sollevia.PayslipFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;

public class PayrollEmployeesController implements Initializable {

    /**
     * Caretaker mode flag. A load sends it to the query as 1 or 0, and the allocation and payslip
     * screens receive a copy when they open.
     */
    private boolean careteker;
    /**
     * Current user, passed to the employee query and to each child screen.
     */
    private User user;
    /**
     * Search source for the filter. The search listener always reads from this list and never from
     * the table, so narrowing a search and then widening it brings rows back. Each load replaces
     * it on the FX thread.
     */
    ObservableList<Employee> myEmployees = FXCollections.observableArrayList();
    @FXML
    private JFXButton earnings;
    @FXML
    private JFXButton deductions;
    @FXML
    private JFXButton processPayroll;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton edit;
    @FXML
    private JFXButton sendPayslips;
    @FXML
    private JFXButton masterRoll;
    @FXML
    private JFXButton bankExport;
    @FXML
    private JFXButton payeExport;
    @FXML
    private JFXButton nhifExport;
    @FXML
    private JFXButton nssfExport;
    @FXML
    private JFXButton payslip;
    @FXML
    private JFXButton p9;
    @FXML
    private TableView<Employee> allEmployees;
    @FXML
    private TableColumn employeeNumber;
    @FXML
    private TableColumn employeeName;
    @FXML
    private TableColumn basicSalary;
    @FXML
    private TableColumn employeePhone;
    @FXML
    private TableColumn employeeProperty;
    @FXML
    private TableColumn employeeEmail;
    @FXML
    private TableColumn jobTitle;
    @FXML
    private MaskerPane masker;
    @FXML
    private TextField searchBar;
    @FXML
    private JFXButton clearFilter;

    public boolean isCareteker() {
        return careteker;
    }

    public void setCareteker(boolean careteker) {
        this.careteker = careteker;
    }

    public User getUser() {
        return user;
    }

    /**
     * Storing the user also starts a background load. The task reads isCareteker when it runs, so
     * set the flag before calling this.
     */
    public void setUser(User user) {
        this.user = user;
        loadEmployees();
    }

    @FXML
    void onEnter(ActionEvent event) {
    }

    /**
     * Only wires handlers and column bindings and loads no data. Loading starts from setUser,
     * refresh, clear filter, or the editor closing.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // With no selection, employee is null and calling equals on it throws
        // NullPointerException. The empty catch swallows it, so the button does nothing. An
        // employee whose number is an empty string is skipped as well.
        edit.setOnAction((t) -> {
            try {
                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                if (employee.equals(null) || employee.getEmployeeNumber().equals("")) {
                } else {
                    editEmployee(employee);
                }
            } catch (NullPointerException ex) {
            }
        });

        // Opens the allocation screen in deduction mode for the selected employee and blocks until
        // that screen closes. Any NullPointerException, including one raised while the screen is
        // being set up, ends the handler silently.
        deductions.setOnAction((t) -> {
            try {
                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                // fails early when nothing is selected
                employee.getEmployeeNumber();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // try-with-resources closes the stream once the loader has built the node tree.
                try (InputStream fxmlStream = this.getClass().getResource("/fxml/allocateAllowanceDeduction.fxml").openStream()) {
                    itemPane = loader.load(fxmlStream);
                }
                // The scene takes the pane's preferred size, while the earnings scene below fixes
                // it at 1167 by 432.
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                // Escape closes this window. Every child window opened by this controller attaches
                // the same handler.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                // The child controller exists only after load returns, so it can be configured
                // only from this point on. The type string switches that shared screen between
                // deduction and earning mode.
                AllocateAllowanceDeduction controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setType("Deduction");
                controller.setUser(getUser());
                controller.setEmployee(employee);

                stage.setTitle("Allocate Deductions");
                stage.setResizable(false);
                // If initModality throws, the window still opens but does not block input to other
                // windows.
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                // Blocks this handler until the window closes. The employee list is not reloaded
                // afterwards.
                stage.showAndWait();
            } catch (NullPointerException ex) {
            } catch (Exception ex) {
                // Any other failure, such as an FXML load error, is printed and reported in an
                // error dialog.
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your allocate deductions screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Follows the same flow as deductions on the same FXML, but sets the type to Earning and
        // uses a fixed scene size.
        earnings.setOnAction((t) -> {
            try {
                Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                // fails early when nothing is selected
                employee.getEmployeeNumber();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = this.getClass().getResource("/fxml/allocateAllowanceDeduction.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane, 1167, 432);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                AllocateAllowanceDeduction controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setType("Earning");
                controller.setUser(getUser());
                controller.setEmployee(employee);

                stage.setTitle("Allocate Allowances");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (NullPointerException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your allocate deductions screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Opens the payslip filter, which does not require a selected employee.
        payslip.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/payslipfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                PayslipFilter controller = loader.getController();
                controller.setCaretaker(isCareteker());
                controller.setUser(getUser());
                // Passes the selected employee, or null when nothing is selected. Any exception
                // from this call is ignored so the filter still opens.
                try {
                    Employee emp = allEmployees.getSelectionModel().getSelectedItem();
                    controller.setMyEmployee(emp);
                } catch (Exception ee) {
                }

                stage.setTitle("Generate Payslip");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your payslip filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Opens the shared filter screen without calling setReportName. The four export buttons
        // below reuse this same screen and pick their report through that call.
        masterRoll.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                // Here the controller is configured before the scene is built, which works because
                // load has already created it.
                MasterRollFilter controller = loader.getController();
                controller.setUser(getUser());
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);

                stage.setTitle("Generate Master Roll");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your master roll filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Reuses the master roll filter FXML and controller. Only the report name and window title
        // differ among the bank, PAYE, NHIF and NSSF buttons.
        bankExport.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                MasterRollFilter controller = loader.getController();
                controller.setUser(getUser());
                controller.setReportName("bank_export");
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);

                stage.setTitle("Generate Master Roll");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your master roll filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Same filter screen with report name paye_export.
        payeExport.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                MasterRollFilter controller = loader.getController();
                controller.setUser(getUser());
                controller.setReportName("paye_export");
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);

                stage.setTitle("Generate PAYE Export");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your paye filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Same filter screen with report name nhif_export.
        nhifExport.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                MasterRollFilter controller = loader.getController();
                controller.setUser(getUser());
                controller.setReportName("nhif_export");
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);

                stage.setTitle("Generate NHIF Export");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your nhif filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        // Same filter screen with report name nssf_export.
        nssfExport.setOnAction((t) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/masterrollfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                MasterRollFilter controller = loader.getController();
                controller.setUser(getUser());
                controller.setReportName("nssf_export");
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();

                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);

                stage.setTitle("Generate NSSF Export");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.showAndWait();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your nssf filter screen. Please contact support");
                alert.showAndWait();
            }
        });

        allEmployees.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Employee> observable, Employee oldSelection, Employee newSelection) -> {
                });
        // PropertyValueFactory finds each name by reflection on Employee, looking for a
        // nameProperty method or a getName getter. If the name is misspelt, the column stays blank
        // and nothing is thrown.
        employeeName.setCellValueFactory(
                new PropertyValueFactory<>("fullName"));
        basicSalary.setCellValueFactory(
                new PropertyValueFactory<>("basicSalaryString"));
        employeeNumber.setCellValueFactory(
                new PropertyValueFactory<>("employeeNumber"));
        employeePhone.setCellValueFactory(
                new PropertyValueFactory<>("phoneNumber"));
        employeeProperty.setCellValueFactory(
                new PropertyValueFactory<>("property"));
        employeeEmail.setCellValueFactory(
                new PropertyValueFactory<>("email"));
        jobTitle.setCellValueFactory(
                new PropertyValueFactory<>("jobTitle"));

        // Reloads both lists from the query. The table then shows every loaded row even if the
        // search bar still holds text.
        refresh.setOnAction((t) -> {
            loadEmployees();
        });
        // Clearing the text fires the search listener with an empty string, which shows the whole
        // cached list. loadEmployees then fetches fresh data.
        clearFilter.setOnAction(event -> {
            searchBar.setText("");
            loadEmployees();
        });
        // Filters myEmployees in memory on every change to the text, on the FX thread.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // Example: typing "  Ann " gives "ann", which matches the full name "Joanne Smith"
            // once that is lowercased. An empty search is contained in every string, so every row
            // shows.
            String searchString = newValue.trim().toLowerCase();
            ObservableList<Employee> allEmployeesList = FXCollections.observableArrayList();
            for (int i = 0; i < myEmployees.size(); i++) {
                Employee current = myEmployees.get(i);

                // Each field defaults to empty. A null value throws on toLowerCase, that exception
                // is caught, and the field keeps its empty string, so it matches only an empty
                // search.
                String tEmployeeNo = "";
                String tEmployeeName = "";
                String tEmployeePhone = "";
                String tEmailAddress = "";
                String tJobTitle = "";

                try {
                    tEmployeeNo = current.getEmployeeNumber().toLowerCase();
                } catch (Exception ee) {
                }

                try {
                    tEmployeeName = current.getFullName().toLowerCase();
                } catch (Exception ee) {
                }

                try {
                    tEmployeePhone = current.getPhoneNumber().toLowerCase();
                } catch (Exception ee) {
                }

                try {
                    tEmailAddress = current.getEmail().toLowerCase();
                } catch (Exception ee) {
                }

                try {
                    tJobTitle = current.getJobTitle().toLowerCase();
                } catch (Exception ee) {
                }

                // The ID is turned into text by string concatenation and is not lowercased.
                String myId = current.getIdNumber() + "";

                // A row matches when any of the six fields contains the search text as a
                // substring.
                if (tEmployeeNo.contains(searchString) || tEmployeeName.contains(searchString)
                        || tEmployeePhone.contains(searchString) || tEmailAddress.contains(searchString)
                        || tJobTitle.contains(searchString) || myId.contains(searchString)) {
                    allEmployeesList.add(current);
                }
            }
            // Empties the list the table currently holds. That list is never myEmployees, because
            // a load gives the table a separately fetched list and every later search builds a new
            // one, so the cache survives.
            allEmployees.getItems().removeAll(allEmployees.getItems());
            // The table takes the newly built list. The next search starts again from myEmployees,
            // not from this list.
            allEmployees.setItems(allEmployeesList);
        });
        // Every row created for the table gets its own double-click handler.
        allEmployees.setRowFactory((tableView) -> {
            TableRow<Employee> row = new TableRow<>();
            row.setOnMouseClicked((event) -> {
                // A double click on a filled row opens the editor. Clicks on the empty filler rows
                // below the data are ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Employee employee = allEmployees.getSelectionModel().getSelectedItem();
                    if (employee.equals(null)) {
                    } else {
                        editEmployee(employee);
                    }
                }
            });
            return row;
        });
    }

    /**
     * Called from setUser, refresh, clear filter and the editor's hiding handler. Each call builds
     * a new task, and whichever task posts its results last decides what the table shows.
     */
    public void loadEmployees() {
        Task<Void> task1 = new Task<Void>() {
            @Override
            public Void call() {
                // These posts run on the FX thread in the order given, so the masker is
                // shown before the results are set and hidden after them.
                Platform.runLater(() -> {
                    masker.setVisible(true);
                });
                // The query runs on this background thread; only setting the table's items is
                // posted to the FX application thread.
                Map<String, Object> params = new LinkedHashMap<>();
                // The query receives exited as 0 and caretaker as 1 when caretaker mode is on,
                // else 0. LinkedHashMap keeps the keys in this insertion order.
                params.put("exited", 0);
                params.put("caretaker", isCareteker() ? 1 : 0);
                // The query runs twice to get two distinct lists. The first backs the table and is
                // emptied by the first search, and the second stays intact as the search source.
                ObservableList<Employee> tableEmployees = new Employee().getAllEmployees(params, getUser());
                ObservableList<Employee> loadedEmployees = new Employee().getAllEmployees(params, getUser());
                Platform.runLater(() -> {
                    allEmployees.setItems(tableEmployees);
                    // myEmployees is assigned on the FX thread, so it cannot change while the
                    // search listener, which also runs there, is looping over it.
                    myEmployees = loadedEmployees;
                });
                Platform.runLater(() -> {
                    masker.setVisible(false);
                });
                return null;
            }
        };
        // Daemon threads do not keep the JVM running once the windows have closed.
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
    }

    /**
     * Opens the employee card in payroll mode for the given employee, blocks until it closes, then
     * reloads the list.
     */
    public void editEmployee(Employee employee) {
        try {
            //load the edit member screen    
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            // try-with-resources closes the FXML stream once the loader has read it.
            try (InputStream in = this.getClass().getResource("/fxml/employeeCard.fxml").openStream()) {
                itemPane = loader.load(in);
            }

            EmployeeCardController controller = loader.getController();
            controller.setPayroll(true);
            controller.setUser(getUser());

            //pass the employee to the controller
            controller.setEmployee(employee);
            // The window size is taken from the loaded pane's preferred width and height.
            Scene scene = new Scene(itemPane, itemPane.getPrefWidth(), itemPane.getPrefHeight());

            Stage stage = new Stage();
            // Escape closes the editor, which also fires the hiding handler below and so triggers
            // the reload.
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(scene);

            stage.setTitle("Edit Employee");
            stage.setResizable(false);
            try {
                // If initModality throws, the editor opens without blocking other windows.
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception ex) {
            }

            // reload the list once the editor closes
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // The reload is posted so it runs after the hiding event has finished. Because
                    // a load resets the table to the full list, any search text left in the bar is
                    // no longer applied.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadEmployees();
                        }
                    });
                }
            });
            // Blocks until the editor closes. By then the hiding handler has already queued the
            // reload.
            stage.showAndWait();
        } catch (Exception ex) {
            // Any failure while loading or opening the editor is printed and shown in an error
            // dialog. No reload follows in that case.
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit employee screen. Please contact support");
            alert.showAndWait();
        }
    }
}
