/*
 * Drives a JavaFX screen that lists, searches and adds rental units for one chosen property. The
 * caller passes the user to setUser, which fills the property and unit type pickers, and may
 * preselect a property with setMyProperty. Each property change reloads the floor picker and the
 * unit table on background threads, which hand their results back through Platform.runLater. The
 * search field filters a freshly fetched unit list, and the add button checks the form, posts it
 * through Config.loadDataFromPhp and shows the JSON reply in the notification pane; on success it
 * reloads the units and clears the form.
 */
package controllers;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.UnitTypes;
import classes.Units;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.Comparator;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class UnitsController implements Initializable {

    /**
     * Passed to every data fetch and to the create request, so setUser must run before any load or
     * search.
     */
    private User user;
    private Property myProperty;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private ComboBox<Property> property;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane holder;
    @FXML
    private TableView<Units> allUnits;
    @FXML
    private TableColumn colUnitCode;
    @FXML
    private TableColumn colFloor;
    @FXML
    private TableColumn colUnitType;
    @FXML
    private TableColumn colMonthlyRent;
    @FXML
    private TableColumn colSize;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colMonthlyCharges;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDelete;
    @FXML
    private MaskerPane masker;
    @FXML
    private TextField unitCode;
    @FXML
    private ComboBox<Floor> floor;
    @FXML
    private ComboBox<UnitTypes> unitType;
    @FXML
    private TextField monthlyRent;
    @FXML
    private TextField searchBar;
    @FXML
    private TextField size;
    @FXML
    private Button addUnit;

    public User getUser() {
        return user;
    }

    /**
     * Needs the FXML fields injected first because it writes into the property and unitType
     * pickers; both lists are sorted by name, so properties named "Beta" and "Alpha" appear as
     * Alpha, Beta.
     */
    public void setUser(User user) {
        this.user = user;

        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        allProperties.sort(Comparator.comparing(Property::getName));
        property.setItems(allProperties);

        new UnitTypes();
        ObservableList<UnitTypes> allTypes = UnitTypes.getAllUnitType(user);
        allTypes.sort(Comparator.comparing(UnitTypes::getName));
        unitType.setItems(allTypes);
    }

    public Property getMyProperty() {
        return myProperty;
    }

    /**
     * The loads read the picker's value, not this field, so the picker must be set before
     * loadFloors and loadUnits run.
     */
    public void setMyProperty(Property myProperty) {
        this.myProperty = myProperty;
        property.setValue(myProperty);
        loadFloors();
        loadUnits();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Later messages go through the pane returned here, which is set up around holder.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        property.setOnAction(event -> {
            loadFloors();
            loadUnits();
        });


        // This only marks the field visually; the add handler's own length check is what blocks an
        // empty unit code.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(unitCode, Validator.createEmptyValidator("Required"));

        // Each factory finds the getter by name, so "monthlyRentString" reads getMonthlyRentString
        // (or monthlyRentStringProperty) on each Units row.
        colUnitCode.setCellValueFactory(new PropertyValueFactory("unitCode"));
        colFloor.setCellValueFactory(new PropertyValueFactory("floor"));
        colUnitType.setCellValueFactory(new PropertyValueFactory("unitType"));
        colMonthlyRent.setCellValueFactory(new PropertyValueFactory("monthlyRentString"));
        colSize.setCellValueFactory(new PropertyValueFactory("size"));
        colStatus.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colMonthlyCharges.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colEdit.setCellValueFactory(new PropertyValueFactory("floorNo"));
        colDelete.setCellValueFactory(new PropertyValueFactory("floorNo"));

        // Filter the units by unit code, floor name or monthly rent
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each text change fetches the full unit list again for the selected property, so
            // every filter starts from all units rather than from the rows already shown.
            ObservableList<Units> beforeSearch = new Units().getAllUnits(property.getValue().getPropertyCode(), getUser());
            ObservableList<Units> afterSearch = FXCollections.observableArrayList();
            for (int b = 0; b < beforeSearch.size(); b++) {
                try {
                    Units current = beforeSearch.get(b);
                    // Each field falls back to "" when its getter throws; a unit with no floor is
                    // then matched only on its code and rent.
                    String unitcode = "";
                    try {
                        unitcode = current.getUnitCode().toLowerCase();
                    } catch (Exception c) {
                    }
                    String floor = "";
                    try {
                        floor = current.getFloor().getFloorName().toLowerCase();
                    } catch (Exception c) {
                    }
                    String monthlyrent = "";
                    try {
                        monthlyrent = current.getMonthlyRentString() + "";
                    } catch (Exception c) {
                    }
                    // A null search text becomes "", and every string contains "", so an empty
                    // search keeps all units; "b2" matches a unit code "B2-01" after lowercasing.
                    String searched = "";
                    try {
                        searched = newValue.toLowerCase();
                    } catch (Exception c) {
                    }
                    if (unitcode.contains(searched) || floor.contains(searched) || monthlyrent.contains(searched)) {
                        afterSearch.add(current);
                    }
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }
            allUnits.getItems().removeAll(beforeSearch);
            allUnits.setItems(afterSearch);
        });

        // Setting the text fires the search listener, which refills the table with every unit.
        clearFilter.setOnAction(event -> searchBar.setText(""));

        addUnit.setOnAction(event -> {
            try {
                // Floor and unit type stay 0 when nothing is picked, because getValue returns null
                // and the call on it throws into the catch.
                String tUnitCode = "";
                int tFloorNo = 0;
                int tUnitType = 0;
                double tMonthlyRent = 0;
                String tSize = size.getText().trim();

                boolean error = false;
                String message = "";

                tUnitCode = unitCode.getText().trim();

                try {
                    tFloorNo = floor.getValue().getFloorId();
                } catch (Exception y) {
                    tFloorNo = 0;
                }
                try {
                    tUnitType = unitType.getValue().getId();
                } catch (Exception y) {
                    tUnitType = 0;
                }

                // Only one message is shown: a blank unit code plus rent "abc" sets this message,
                // but the rent check runs later and replaces it.
                if (tUnitCode.length() < 1) {
                    error = true;
                    message = "Please enter the unit code";
                }


                // An empty rent is sent as 0; rent that does not parse, such as "12,000", blocks the request.
                try {
                    tMonthlyRent = Double.parseDouble(monthlyRent.getText().trim());
                } catch (Exception y) {
                    tMonthlyRent = 0;
                    if (!monthlyRent.getText().trim().isEmpty()) {
                        error = true;
                        message = "Please enter a valid monthly rent";
                    }
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    // LinkedHashMap keeps the parameters in the order they are put.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("unitCode", tUnitCode);
                    params.put("floorNo", tFloorNo);
                    params.put("unitType", tUnitType);
                    params.put("size", tSize);
                    params.put("monthlyRent", tMonthlyRent);
                    params.put("size", tSize);
                    // With no property selected this throws, and the outer catch shows the generic
                    // error instead of sending anything.
                    params.put("propertyCode", property.getValue().getPropertyCode());
                    String response = Config.loadDataFromPhp("mastercreate?type=unit", params, getUser());
                    // The reply's message and status icon are shown whether the server accepted
                    // the unit or not.
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // Only a successful create reloads the table and clears the form, so rejected
                    // input stays for correction.
                    if (jr.isStatus()) {
                        loadUnits();
                        clearFields();
                    }

                }
            } catch (Exception y) {
                // Covers failures in the request, in JSON parsing and a null property; none of
                // them change the table.
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * The daemon thread does not keep the JVM alive on exit. The fetch runs on the background
     * thread and setItems runs inside runLater on the FX thread. Exceptions thrown inside the task never reach this catch,
     * which covers only creating and starting the thread.
     */
    public void loadFloors() {
        try {
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    // The selected property is read when the task runs on the background thread,
                    // not when loadFloors is called.
                    final ObservableList<Floor> floors = new Floor().getAllFloors(property.getValue().getPropertyCode(), getUser());
                    Platform.runLater(() -> {
                        floor.setItems(floors);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        } catch (Exception y) {
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * Shows the masker and fetches the property's units off the FX thread. Replacing the rows and
     * hiding the masker happen in one runLater, so the overlay stays until the new rows are in
     * place. Unlike loadFloors, a failed fetch is caught inside the task, which hides the masker
     * and shows an error.
     */
    public void loadUnits() {
        try {
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    try {
                        final ObservableList<Units> units = new Units().getAllUnits(property.getValue().getPropertyCode(), getUser());
                        Platform.runLater(() -> {
                            allUnits.setItems(units);
                            masker.setVisible(false);
                        });
                    } catch (Exception y) {
                        Platform.runLater(() -> {
                            masker.setVisible(false);
                            notificationPane.setText("We experienced an error while loading the data");
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        });
                    }
                    return null;
                }
            };
            // A daemon thread so a slow fetch does not keep the JVM running on exit.
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        } catch (Exception y) {
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }

    /**
     * The pickers are reset to their first entry rather than emptied, so the next unit defaults to
     * the first floor and type; on an empty list nothing is selected.
     */
    public void clearFields(){
        unitCode.setText("");
        monthlyRent.setText("");
        size.setText("");
        floor.getSelectionModel().select(0);
        unitType.getSelectionModel().select(0);
    }
}
