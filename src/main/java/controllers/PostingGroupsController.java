/*
 * Shows the posting groups of one category in a table and lets the user create, edit and delete
 * them through a server endpoint, with a text filter over the loaded rows. setCategory drives the
 * screen: it stores the category, starts getPostingGroups and relabels the count column, so
 * setUser must come first because the background load reads the user when it runs.
 * getPostingGroups keeps the full server list in toSearch and gives the table only a filtered copy
 * from filterPostingGroups, which the search field and clear button rebuild. Each create, edit or
 * delete posts parameters with Config.loadDataFromPhp, parses the reply into JsonResponses,
 * reloads on success and reports the reply in notificationPane.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.util.Pair;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class PostingGroupsController implements Initializable {
    
     private User user;
    /**
     * Category code sent with every load, create and edit; setCategory labels category 1 as
     * customers and 2 as vendors in the count column.
     */
    private int category;
    /**
     * Full list from the last completed load; the table is only ever given filtered copies of it,
     * so clearing the table's items leaves this list intact.
     */
    ObservableList<PostingGroup> toSearch = FXCollections.observableArrayList();
    @FXML
    private StackPane holder;
    @FXML
    private JFXButton addPostingGroup;
    @FXML
    private JFXButton editPostingGroup;
    @FXML
    private JFXButton deletePostingGroup;
    @FXML
    private JFXButton refresh;
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<PostingGroup> allPostingGroups;
    @FXML
    private TableColumn code;
    @FXML
    private TableColumn name;
    @FXML
    private TableColumn glAccount;
    @FXML
    private TableColumn count;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private org.controlsfx.control.NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getCategory() {
        return category;
    }

    /**
     * The field is set before the load starts because the background thread reads it through
     * getCategory. Any category other than 1 or 2 keeps the column's current header.
     */
    public void setCategory(int category) {
        this.category = category;
        getPostingGroups();
        if (category == 1) {
            count.setText("No. of Customers");
        } else if (category == 2) {
            count.setText("No. of Vendors");
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Wraps the holder pane so notifications appear over the table content.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // Each column reads the named property of PostingGroup; the count column shows
        // recordsCount, whose header setCategory chooses.
        code.setCellValueFactory(new PropertyValueFactory("code"));
        name.setCellValueFactory(new PropertyValueFactory("name"));
        glAccount.setCellValueFactory(new PropertyValueFactory("account"));
        count.setCellValueFactory(new PropertyValueFactory("recordsCount"));

        refresh.setOnAction((event) -> {
            getPostingGroups();
        });

        // Builds a fresh dialog on every click; the entered values are read only inside the Create
        // button's event filter below, not returned by the dialog.
        addPostingGroup.setOnAction((event) -> {
            // Create the custom dialog.
            Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.setTitle("Posting Group");
            dialog.setHeaderText("Create a New Posting Group");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
            icon.setStyle("-fx-fill:  #4CAF50;");
            icon.setSize("40.0");
            dialog.setGraphic(icon);

// Set the button types.
            ButtonType loginButtonType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

// Create the group name and G/L account labels and fields.
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 150, 10, 10));

            TextField groupName = new TextField();
            groupName.setPromptText("Posting Group Name");
            ComboBox<Account> cGlAccount = new ComboBox<>();
            cGlAccount.setPromptText("G/L Account");
            // The account list is requested anew with the current user each time the dialog opens.
            cGlAccount.setItems(Account.getAccounts(getUser()));

            grid.add(new Label("Posting Group Name:"), 0, 0);
            grid.add(groupName, 1, 0);
            grid.add(new Label("G/L Account:"), 0, 1);
            grid.add(cGlAccount, 1, 1);

// Enable/Disable the create button depending on whether a group name was entered.
            Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
            // Starts disabled because the name field starts empty; the listener below keeps it in
            // step, so a name of only spaces also keeps Create disabled.
            loginButton.setDisable(true);

// Do some validation (using the Java 8 lambda syntax).
            groupName.textProperty().addListener((observable, oldValue, newValue) -> {
                loginButton.setDisable(newValue.trim().isEmpty());
            });

            dialog.getDialogPane().setContent(grid);

// Request focus on the group name field by default.
            Platform.runLater(() -> groupName.requestFocus());

// The dialog produces no result; saving is done by the button's event filter.
            dialog.setResultConverter(dialogButton -> {
                return null;
            });

            // The filter runs before the button's default action and consumes the event only when
            // no account is chosen, so the dialog stays open then. Otherwise it closes after the
            // Create click, whether or not the save succeeded.
            final EventHandler<ActionEvent> filter = (ActionEvent filterEvent) -> {
                String tGroupName = groupName.getText().trim();
                String tAccountNumber = "";
                boolean error = false;
                try {
                    // With no account chosen getValue returns null and this call throws, which is
                    // how the missing selection is detected.
                    tAccountNumber = cGlAccount.getValue().getAccountNumber();
                } catch (Exception t) {
                    notificationPane.setText("Please select the G/L Account");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    error = true;
                    filterEvent.consume();
                }
                if (!error) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        // Example: category 2, name "Freight" and an account numbered 4000 send
                        // category=2, name=Freight, glAccount=4000, in this insertion order.
                        params.put("category", getCategory());
                        params.put("name", tGroupName);
                        params.put("glAccount", tAccountNumber);

                        String response = Config.loadDataFromPhp("mastercreate?type=postinggroup", params, getUser());
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        if (jr.isStatus()) {
                            // The reload runs in the background, so the notification below shows
                            // before the table refreshes.
                            getPostingGroups();
                        }
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while adding the posting group. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }

                }

            };
            loginButton.addEventFilter(ActionEvent.ACTION, filter);
            dialog.showAndWait();
        });

        // With no row selected, pg is null, getCode throws and the empty outer catch ends the
        // action without any message; server or parse failures are caught by the inner catch
        // instead.
        deletePostingGroup.setOnAction((event) -> {
            try {
                PostingGroup pg = allPostingGroups.getSelectionModel().getSelectedItem();
                int code = pg.getCode();
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("code", code);
                    String response = Config.loadDataFromPhp("masterdelete?type=postinggroup", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    // Only a successful delete reloads; a refused one leaves the table as it was
                    // while its message is shown.
                    if(jr.isStatus()){
                        getPostingGroups();
                    }
                } catch (Exception y) {
                    notificationPane.setText("We encountered an error while deleting the posting group. Please try again later.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            } catch (Exception e) {

            }
        });

        editPostingGroup.setOnAction((event) -> {
            try {
                PostingGroup pg = allPostingGroups.getSelectionModel().getSelectedItem();
                int code = pg.getCode();
                // The edit dialog blocks here until it closes; any reload happens inside it after
                // a successful save.
                editPostingGroup(pg);
            } catch (Exception e) {

            }
        });

        search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Empties the table's current filtered copy before swapping in a new one; toSearch is
            // untouched, so each keystroke refilters the full loaded list.
            allPostingGroups.getItems().removeAll(allPostingGroups.getItems());
            allPostingGroups.setItems(filterPostingGroups(newValue));
        });
        clearFilter.setOnAction((event) -> {
            // Clearing the text fires the search listener, which already shows every loaded row;
            // the call after it also reloads from the server.
            search.setText("");
            getPostingGroups();
        });

    }

    /**
     * The server call runs on a background thread and the results are applied later on the JavaFX
     * thread, so callers on any thread may use it. The table gets its own list, filtered by the
     * current search text.
     */
    public void getPostingGroups() {
        // The masker is shown before the thread starts and hidden in the same runLater that
        // applies the data, so it stays up for the whole request.
        Platform.runLater(() -> masker.setVisible(true));
        Thread loader = new Thread(() -> {
            // Category and user are read here on the background thread when it runs, not when
            // getPostingGroups was called.
            ObservableList<PostingGroup> groups = new PostingGroup().getAllPostingGroups(getCategory(), getUser());
            Platform.runLater(() -> {
                masker.setVisible(false);
                toSearch = groups;
                // Reapplies the current search text so a refresh keeps the filter the user typed.
                allPostingGroups.setItems(filterPostingGroups(search.getText()));
            });
        });
        // Daemon, so a load still in progress does not keep the JVM running after the
        // application's other threads end.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Keeps rows whose code, name or account name contains the text, ignoring case for name and
     * account; an empty text keeps every row. Example: text "12" keeps codes 12 and 120, and text
     * "Ban" becomes "ban" and keeps a name such as "Bank Charges".
     */
    private ObservableList<PostingGroup> filterPostingGroups(String text) {
        ObservableList<PostingGroup> afterSearch = FXCollections.observableArrayList();
        for (int b = 0; b < toSearch.size(); b++) {
            PostingGroup current = toSearch.get(b);
            // The code is compared as its decimal digits, so lowercasing only affects the search
            // text on this side.
            String tCode = current.getCode() + "";
            if (tCode.contains(text.toLowerCase())
                    || current.getName().toLowerCase().contains(text.toLowerCase())
                    || current.getAccount().getAccountName().toLowerCase().contains(text.toLowerCase())) {
                afterSearch.add(current);
            }
        }
        return afterSearch;
    }

    /**
     * Same dialog layout as the create dialog, prefilled with pg's name and account; the save
     * sends pg's code along with the edited name and account.
     */
    public void editPostingGroup(PostingGroup pg) {
        // Create the custom dialog.
            Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.setTitle("Posting Group");
            dialog.setHeaderText("Edit Posting Group");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
            icon.setStyle("-fx-fill:  #4CAF50;");
            icon.setSize("40.0");
            dialog.setGraphic(icon);

// Set the button types.
            ButtonType loginButtonType = new ButtonType("Edit", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

// Create the group name and G/L account labels and fields.
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 150, 10, 10));

            TextField groupName = new TextField();
            groupName.setPromptText("Posting Group Name");
            groupName.setText(pg.getName());
            ComboBox<Account> cGlAccount = new ComboBox<>();
            cGlAccount.setPromptText("G/L Account");
            cGlAccount.setItems(Account.getAccounts(getUser()));
            // Preselects the group's current account so Edit can be pressed without choosing
            // again; if that value is null the filter reports a missing account.
            cGlAccount.setValue(pg.getAccount());

            grid.add(new Label("Posting Group Name:"), 0, 0);
            grid.add(groupName, 1, 0);
            grid.add(new Label("G/L Account:"), 0, 1);
            grid.add(cGlAccount, 1, 1);

// Enable/Disable the edit button depending on whether a group name was entered.
            Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
            // Unlike the create dialog the name is prefilled, so the initial state follows it: a
            // group with a blank name opens with Edit disabled.
            loginButton.setDisable(groupName.getText().trim().isEmpty());

// Do some validation (using the Java 8 lambda syntax).
            groupName.textProperty().addListener((observable, oldValue, newValue) -> {
                loginButton.setDisable(newValue.trim().isEmpty());
            });

            dialog.getDialogPane().setContent(grid);

// Request focus on the group name field by default.
            Platform.runLater(() -> groupName.requestFocus());

// The dialog produces no result; saving is done by the button's event filter.
            dialog.setResultConverter(dialogButton -> {
                return null;
            });

            // Like the create filter, it consumes the click only when no account is selected;
            // otherwise the dialog closes after the request whatever its outcome.
            final EventHandler<ActionEvent> filter = (ActionEvent filterEvent) -> {
                String tGroupName = groupName.getText().trim();
                String tAccountNumber = "";
                boolean error = false;
                try {
                    tAccountNumber = cGlAccount.getValue().getAccountNumber();
                } catch (Exception t) {
                    notificationPane.setText("Please select the G/L Account");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    error = true;
                    filterEvent.consume();
                }
                if (!error) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("category", getCategory());
                        params.put("name", tGroupName);
                        params.put("glAccount", tAccountNumber);
                        // The request uses the same endpoint and fields as creation and differs
                        // only by this code field.
                        params.put("code", pg.getCode());
                        
                        String response = Config.loadDataFromPhp("mastercreate?type=postinggroup", params, getUser());
                        System.out.println(response);
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        if (jr.isStatus()) {
                            getPostingGroups();
                        }
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while adding the posting group. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        t.printStackTrace();
                    }

                }

            };
            loginButton.addEventFilter(ActionEvent.ACTION, filter);
            dialog.showAndWait();
    }
    
}
