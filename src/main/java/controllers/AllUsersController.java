/*
 * Lists the application's users in a table and lets the session user add, edit, block and activate
 * them. setUser stores the session user and starts loadUsers, which fetches users on a daemon
 * thread and puts them into the table on the FX thread. loadUsers also refills toSearch, the
 * separate list that the search filter reads. The add and edit windows are modal and get the
 * session user, and closing either one reloads the list. Block and activate show the server's
 * reply in the notification pane and reload only when it reports success.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class AllUsersController implements Initializable {

    /**
     * Session user, passed to every server call and to the add and edit windows. Until setUser
     * runs it is null.
     */
    private User user;
    /**
     * Unfiltered list from the last fetch. The search listener filters this list rather than the
     * table items, so the filter always searches the full set. loadUsers replaces the whole list
     * from its worker thread.
     */
    ObservableList<User> toSearch = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    /**
     * Setting the session user starts a load at once, so the table fills as soon as the caller
     * hands over the user.
     */
    public void setUser(User user) {
        this.user = user;
        loadUsers();
    }

    @FXML
    private VBox root;

    @FXML
    private JFXButton addUser, editUser, blockUser, activateUser, refresh;

    @FXML
    private TextField search;

    @FXML
    private JFXButton clearFilter;

    @FXML
    StackPane stackPane;

    @FXML
    NotificationPane notificationPane;

    @FXML
    private TableView<User> allUsers;

    @FXML
    private TableColumn userName, fullName, email, phone, lastLogin, userRole, status;

    @FXML
    private MaskerPane maskerPane;

    public void initialize(URL location, ResourceBundle resources
    ) {
        // Refresh fetches from the server again and puts the unfiltered result in the table,
        // whatever text the search field still holds.
        refresh.setOnAction((e) -> {
            loadUsers();
        });

        // The stack pane goes inside the notification pane so that messages slide over the table
        // area.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        addUser.setOnAction((e) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // Try-with-resources closes the FXML stream once the scene graph is built. The
                // controller can be read only from this same loader after load.
                try (InputStream in = getClass().getResource("/fxml/adduser.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                AddUserController controller = loader.getController();
                // Gives the add window the session user so its server calls run as this user.
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                // Escape closes the window, which also fires the hiding handler set below and so
                // reloads the list.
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
                stage.setResizable(false);
                // Application-modal blocks the other windows of the app while the dialog is open.
                // show returns at once, unlike the showAndWait call in editUser.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add User");
                stage.show();
                // Reloads when the add window goes away. runLater defers the reload until the
                // window event has finished.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadUsers();
                            }
                        });
                    }
                });
            } catch (Exception j) {
                // A failure to load or open the window is only printed, so the click has no
                // visible effect.
                j.printStackTrace();
            }
        });

        //Set properties for the users table
        userName.setCellValueFactory(new PropertyValueFactory<>("userName"));
        fullName.setCellValueFactory(new PropertyValueFactory<>("fullName"));
        email.setCellValueFactory(new PropertyValueFactory<>("email"));
        phone.setCellValueFactory(new PropertyValueFactory<>("phone"));
        // The lastLogin column reads the User property lastSeen. PropertyValueFactory finds the
        // value by name, so a misspelt name leaves the column blank.
        lastLogin.setCellValueFactory(new PropertyValueFactory<>("lastSeen"));
        status.setCellValueFactory(new PropertyValueFactory<>("status"));
        userRole.setCellValueFactory(new PropertyValueFactory<>("userRole"));
        // Each row opens the edit window on a double-click. The isEmpty check skips the filler
        // rows below the last user.
        allUsers.setRowFactory(tv -> {
            TableRow<User> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    // Reads the table selection rather than the row item; the first click of the
                    // double-click has already selected this row.
                    User user = allUsers.getSelectionModel().getSelectedItem();
                    if (!user.equals(null)) {
                        editUser(user);
                    }
                }
            });
            return row;
        });

        editUser.setOnAction((e) -> {
            try {
                // With nothing selected selected is null, the call throws, and the empty catch turns the
                // click into a no-op. A user with a blank name is also skipped.
                User selected = allUsers.getSelectionModel().getSelectedItem();
                if (!selected.equals(null) && !selected.getUserName().equals("")) {
                    editUser(selected);
                }
            } catch (NullPointerException e1) {
            }
        });

        //set up the search textfield
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Emptying the field shows a copy of the whole search source again.
            if (!newValue.equals("")) {
                // Matching is a case-insensitive substring test on user name, full name, email and
                // status. For example, "ACT " becomes "act" and matches a status of "Active".
                // Phone and role are not searched.
                String searchString = search.getText().trim().toLowerCase();

                ObservableList<User> afterSearch = FXCollections.observableArrayList();

                for (User current : toSearch) {
                    String tUserName = current.getUserName().trim().toLowerCase();
                    String tFullName = current.getFullName().trim().toLowerCase();
                    String tEmail = current.getEmail().trim().toLowerCase();
                    String tStatus = current.getStatus().trim().toLowerCase();
                    if (tUserName.contains(searchString)
                            || tFullName.contains(searchString)
                            || tEmail.contains(searchString)
                            || tStatus.contains(searchString)) {
                        afterSearch.add(current);
                    }
                }
                allUsers.getItems().clear();
                // Matches go into a new list, so toSearch itself is never narrowed by a filter.
                allUsers.setItems(afterSearch);
            } else {
                // Puts a copy of toSearch in the table so that later changes to the table items
                // leave toSearch unchanged.
                allUsers.setItems(FXCollections.observableArrayList(toSearch));
            }
        });

        clearFilter.setOnAction((e) -> {
            // Setting "" shows the whole search source (see the listener), and the reload then
            // refreshes the full list from the server.
            search.setText("");
            loadUsers();
        });

        activateUser.setOnAction((e) -> {
            try {
                User selectedUser = allUsers.getSelectionModel().getSelectedItem();
                // throws when nothing is selected
                selectedUser.getUserName();
                // The new User only gives access to the call. The selected user is the one changed
                // and the session user is the one acting. The returned JsonResponses supplies the
                // text and icon shown.
                JsonResponses jr = new User().activateUser(selectedUser, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Only a successful reply reloads, so a refused request leaves the table as it
                // was.
                if (jr.isStatus()) {
                    loadUsers();
                }

            } catch (NullPointerException e1) {
            } catch (Exception t) {
                // Any failure other than a missing selection, such as one from the server call,
                // shows this generic message with the ban icon.
                notificationPane.setText("We experienced an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        blockUser.setOnAction((e) -> {
            try {
                User selectedUser = allUsers.getSelectionModel().getSelectedItem();
                // throws when nothing is selected
                selectedUser.getUserName();
                // Same flow as activation, with blockUser as the server call.
                JsonResponses jr = new User().blockUser(selectedUser, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                if (jr.isStatus()) {
                    loadUsers();
                }

            } catch (NullPointerException e1) {
            } catch (Exception t) {
                notificationPane.setText("We experienced an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Fetches off the FX thread while the masker covers the table. Every change to the scene graph
     * goes through runLater, because the worker thread must not touch live nodes.
     */
    public void loadUsers() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> maskerPane.setVisible(true));
                // Two separate fetches, so the table items and the search source are distinct
                // lists. toSearch is assigned here on the worker thread, while the search listener
                // reads it on the FX thread.
                toSearch = new User().getAllUsers(getUser());
                ObservableList<User> myUsers = new User().getAllUsers(getUser());
                Platform.runLater(() -> {
                    allUsers.setItems(myUsers);
                    maskerPane.setVisible(false);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        // Daemon, so an unfinished fetch does not keep the JVM running at exit.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Opens the modal edit window for the given user and returns only after it closes. Closing the
     * window reloads the list.
     */
    public void editUser(User user) {
        try {
            FXMLLoader loader = new FXMLLoader();

            VBox itemPane;
            try (InputStream in = getClass().getResource("/fxml/edituser.fxml")
                    .openStream()) {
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
            EditUserController controller = loader.getController();
            controller.setUser(getUser());
            // The edit controller receives both the session user and the record to edit before the
            // window is shown.
            controller.setToEdit(user);
            stage.setTitle("Edit User");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadUsers();
                        }
                    });
                }
            });
            // showAndWait blocks until the window closes, so a double-click or button handler
            // stays inside this call until then.
            stage.showAndWait();

        } catch (Exception p) {
            p.printStackTrace();
            // Failures are both printed and shown in an error dialog, unlike the add window, which
            // only prints them.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit user screen. Please contact support");
            alert.showAndWait();
        }
    }
}
