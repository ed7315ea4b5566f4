/*
 * Lists, adds and deletes the floors of a property chosen in a combo box, sending changes to a
 * server endpoint and showing the JSON reply in a notification pane. setUser fills the combo box.
 * Choosing a property, or calling setMyProperty, triggers loadFloors, which fetches floors on a
 * background thread and posts the table update to the FX thread. Adding a floor and deleting one
 * through the table's context menu both call the server synchronously, and reload the table only
 * when the reply's status is true. initialize also publishes the table and notification pane
 * through static fields.
 */
package controllers;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class FloorController implements Initializable {

    private User user;
    /**
     * Stored for callers only. loadFloors reads the combo box value, not this field.
     */
    private Property myProperty;

    @FXML
    private ComboBox<Property> property;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private StackPane holder;

    @FXML
    private TableView<Floor> allFloors;

    @FXML
    private TableColumn colFloorNo, colFloorName, colDelete;

    @FXML
    private MaskerPane masker;

    @FXML
    private TextField floorNo, floorName;

    @FXML
    private Button addFloor;

    /**
     * Replaced by initialize with the injected controls, so after any screen loads these point at
     * the most recently initialized controller's table and pane.
     */
    public static TableView<Floor> publicFloors = new TableView();
    public static NotificationPane publicNotificationPane = new NotificationPane();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Runs on the calling thread and needs the FXML fields injected first. The list is sorted
        // by name in place before it is shown.
        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        allProperties.sort(Comparator.comparing(Property::getName));

        property.setItems(allProperties);
    }

    public Property getMyProperty() {
        return myProperty;
    }

    public void setMyProperty(Property myProperty) {
        this.myProperty = myProperty;
        // Selecting the property here means loadFloors, which reads the combo box, fetches floors
        // for exactly this property.
        property.setValue(myProperty);
        loadFloors();
    }

    public void initialize(URL location, ResourceBundle resources) {
        publicFloors = allFloors;
        publicNotificationPane = notificationPane;
        // publicNotificationPane keeps the reference taken above. From here on, the handlers use
        // whatever setUpNotificationPane returns.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        ValidationSupport vs = new ValidationSupport();
        // Only decorates the empty field. It does not disable the button, so the add handler
        // repeats the empty check itself.
        vs.registerValidator(floorNo, Validator.createEmptyValidator("Required"));

        property.setOnAction(e -> {
            loadFloors();
        });

        // PropertyValueFactory looks up the floorNo and floorName properties or getters on each
        // Floor by name.
        colFloorNo.setCellValueFactory(new PropertyValueFactory<String, String>("floorNo"));
        colFloorName.setCellValueFactory(new PropertyValueFactory<String, String>("floorName"));

        addFloor.setOnAction(e -> {
            try {
                // Trimming makes whitespace-only input count as empty. For example, "  " becomes
                // "", whose length 0 takes the "required" branch.
                String tFloorNo = floorNo.getText().trim();
                String tFloorName = floorName.getText().trim();

                if (tFloorNo.length() < 1) {
                    notificationPane.setText("Floor No is required");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    // LinkedHashMap sends the parameters in insertion order: floorNo, floorName,
                    // property.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("floorNo", tFloorNo);
                    params.put("floorName", tFloorName);
                    // With no property selected, getValue returns null. The resulting
                    // NullPointerException lands in the catch below and shows the generic error.
                    params.put("property", property.getValue().getPropertyCode());

                    String response = new Config().loadDataFromPhp("mastercreate?type=floor", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // The server's message is shown whether the status is true or false.
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();

                    // Fields are cleared only on success, so rejected input stays in place for
                    // correction.
                    if (jr.isStatus()) {
                        loadFloors();
                        floorName.setText("");
                        floorNo.setText("");
                    }
                }
            } catch (Exception y) {
                notificationPane.setText("We experienced an error while performing this action");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });

        ContextMenu menu = new ContextMenu();
        MenuItem delFloor = new MenuItem("Delete Floor");
        delFloor.setGraphic(Config.getDeleteIcon());
        menu.getItems().add(delFloor);
        allFloors.setContextMenu(menu);

        delFloor.setOnAction(e -> {
            try {
                // Null when no row is selected. getFloorId then throws, and the catch shows the
                // delete error with the ban icon.
                Floor entry = allFloors.getSelectionModel().getSelectedItem();

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("floorId", entry.getFloorId());

                String response = Config.loadDataFromPhp("masterdelete?type=floor", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // The reload starts asynchronously, so the message below appears before the table
                // refreshes.
                if (jr.isStatus()) {
                    loadFloors();
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            } catch (Exception u) {
                notificationPane.setText("We encountered an error while deleting the floor");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Fetches on a daemon thread so the UI thread is not blocked and the thread does not keep the
     * JVM alive. The masker toggles and the table update are posted back through runLater. The
     * catch covers only creating and starting the thread. Anything thrown inside call() is
     * handled by the task's failed handler instead.
     */
    public void loadFloors() {
        try {
            // The selected property is read when loadFloors is called, on the UI thread.
            Property selected = property.getValue();
            Task<Void> task1 = new Task<Void>() {
                @Override
                public Void call() {
                    // call() runs off the FX thread, so every control change inside it goes
                    // through runLater.
                    Platform.runLater(() -> masker.setVisible(true));
                    // A null selection throws here. The runLater from the previous line was posted
                    // first, so the failed handler that follows still leaves the masker hidden.
                    ObservableList<Floor> floors = new Floor().getAllFloors(selected.getPropertyCode(), getUser());
                    Platform.runLater(() -> {
                        allFloors.setItems(floors);
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            // Task state handlers run on the FX thread, so the controls are changed directly here.
            task1.setOnFailed(ev -> {
                masker.setVisible(false);
                notificationPane.setText("We experienced an error while loading the data");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            });

            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        } catch (Exception y) {
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }
}
