/*
 * Shows one category's charge items in a table with a text filter. Add and edit open the charge
 * item dialog modally and reload the table whenever that dialog hides. Deletion posts the selected
 * item's code to the masterdelete endpoint. setUser must be called before setCategory, because
 * setCategory starts the first load and the load reads the user. The table's items and toSearch
 * are separate lists: loading fills both, and the search listener rebuilds the table from toSearch
 * without changing it.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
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

public class ChargeItemsController implements Initializable {

    private User user;

    private int category;

    /**
     * Unfiltered copy of the loaded items that the search listener filters from; each load
     * replaces it rather than editing it.
     */
    ObservableList<ChargeItem> toSearch = FXCollections.observableArrayList();

    @FXML
    private JFXButton addChargeItem;
    @FXML
    private JFXButton editChargeItem;
    @FXML
    private JFXButton deleteChargeItem;
    @FXML
    private JFXButton refresh;
    @FXML
    private MaskerPane masker;
    @FXML
    private TableView<ChargeItem> allChargeItems;
    /**
     * Raw column types; initialize binds each one to a ChargeItem property name through
     * PropertyValueFactory.
     */
    @FXML
    private TableColumn code;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn glAccount;
    @FXML
    private TableColumn taxable;
    @FXML
    private TableColumn taxRate;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TextField search;

    @FXML
    StackPane holder;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private NotificationPane notificationPane;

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
     * Starts a background load, so the user must already be set.
     */
    public void setCategory(int category) {
        this.category = category;
        loadChargeItems();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // PropertyValueFactory looks up a property method or getter by these names, so
        // "taxableString" reads getTaxableString(). A name with no match leaves the cell blank.
        code.setCellValueFactory(new PropertyValueFactory<>("code"));
        description.setCellValueFactory(new PropertyValueFactory<>("name"));
        glAccount.setCellValueFactory(new PropertyValueFactory<>("account"));
        taxable.setCellValueFactory(new PropertyValueFactory<>("taxableString"));
        taxRate.setCellValueFactory(new PropertyValueFactory<>("taxRate"));
        colAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        addChargeItem.setOnAction(e -> {

            try {

                // Loading the FXML runs ChargeItemController.initialize, so the setters below can
                // use its controls and validation support.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chargeItem.fxml"));
                VBox itemPane = loader.load();
                Scene scene = new Scene(itemPane, itemPane.getPrefWidth(), itemPane.getPrefHeight());

                Stage stage = new Stage();
                // Escape closes the dialog, which also triggers the reload below.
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
                ChargeItemController controller = loader.getController();
                // Order matters: setUser fills the account list, and setCategory then registers
                // validators and hides the rows that depend on the category.
                controller.setUser(getUser());
                controller.setCategory(getCategory());
                stage.setTitle("Add Charge Item");

                stage.setResizable(false);
                try {
                    // initModality must come before the stage is shown; any exception is ignored
                    // and the dialog still opens.
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception e1) {

                }

                // The reload runs on every close, whether or not the dialog saved; runLater defers
                // it until the hide event has finished.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadChargeItems();
                            }
                        });

                    }
                });
                stage.showAndWait();

            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your add charge item screen. Please contact support");
                alert.showAndWait();
            }

        });
        // Filters toSearch on each change of the text. Name and account name are compared without
        // regard to case. Code and tax rate are matched as text, so typing "15" keeps code 115 and
        // a tax rate of 15.0. Empty text keeps every item.
        search.textProperty().addListener((observable, oldValue, newValue) -> {

            ObservableList<ChargeItem> afterSearch = FXCollections.observableArrayList();

            for (int b = 0; b < toSearch.size(); b++) {

                ChargeItem current = toSearch.get(b);
                String tCode = current.getCode() + "";
                String tTaxRate = current.getTaxRate() + "";

                if (tCode.contains(newValue.toLowerCase()) || tTaxRate.contains(newValue.toLowerCase()) || current.getName().toLowerCase().contains(newValue.toLowerCase()) || current.getAccount().getAccountName().toLowerCase().contains(newValue.toLowerCase())) {

                    afterSearch.add(current);

                }

            }

            // Clears the list the table currently shows. After a load that list is separate from
            // toSearch, so the filter source stays intact.
            allChargeItems.getItems().removeAll(allChargeItems.getItems());
            allChargeItems.setItems(afterSearch);

        });
        clearFilter.setOnAction(e -> {
            search.setText("");
            // Reloading gives the table a fresh list instead of the filtered one.
            loadChargeItems();

        });

        editChargeItem.setOnAction(e -> {
            try {
                ChargeItem chargeItem = allChargeItems.getSelectionModel().getSelectedItem();
                // Called for its side effect: with no selection this throws, and the catch ignores
                // the click.
                chargeItem.getCode();
                editChargeItem(chargeItem);

            } catch (Exception o) {
            }

        });
        allChargeItems.setRowFactory(tv -> {
            TableRow<ChargeItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Needs a double click on a filled row; clicks on empty rows below the data are
                // ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    ChargeItem chargeItem = allChargeItems.getSelectionModel().getSelectedItem();

                    if (!chargeItem.equals(null)) {
                        editChargeItem(chargeItem);
                    }
                }
            });
            return row;
        });

        refresh.setOnAction(e -> {
            loadChargeItems();

        });
        deleteChargeItem.setOnAction(e -> {
            try {
                // With no selection cI is null, and the outer catch ignores the click.
                ChargeItem cI = allChargeItems.getSelectionModel().getSelectedItem();
                int code = cI.getCode();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("code", code);
                try {
                    String response = Config.loadDataFromPhp("masterdelete?type=chargeitem", params, getUser());
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // Only a successful delete reloads; the server's message and status icon are
                    // shown either way.
                    if (jr.isStatus()) {
                        loadChargeItems();
                    }
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                } catch (Exception y) {
                    notificationPane.setText("We experienced an error while deleting the charge item. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            } catch (Exception u) {
            }

        });

    }

    /**
     * Runs the fetch on a daemon thread so the UI stays responsive. Every control change goes
     * through Platform.runLater because call() runs off the JavaFX thread.
     */
    public void loadChargeItems() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                try {
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });

                    // Fetched twice so the table and toSearch hold separate lists. The search
                    // listener empties the table's list and would otherwise wipe its own source.
                    ObservableList<ChargeItem> items = new ChargeItem().getChargeItems(getCategory(), getUser());

                    ObservableList<ChargeItem> all = new ChargeItem().getChargeItems(getCategory(), getUser());
                    Platform.runLater(() -> {
                        allChargeItems.setItems(items);
                        // toSearch is reassigned on the JavaFX thread, the same thread the search
                        // listener reads it on.
                        toSearch = all;
                        masker.setVisible(false);
                    });

                } catch (Exception ty) {
                    ty.printStackTrace();
                    // Hides the masker on failure too, so the table is not left covered.
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                        notificationPane.setText("We experienced an error while loading the charge items. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }

                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * Opens the same dialog as the add button, filled in through setChargeItem. setChargeItem is
     * called last so the item's post-to value overrides the one setCategory sets.
     */
    public void editChargeItem(ChargeItem chargeItem) {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chargeItem.fxml"));
            VBox itemPane = loader.load();
            Scene scene = new Scene(itemPane, itemPane.getPrefWidth(), itemPane.getPrefHeight());
            Stage stage = new Stage();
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
            ChargeItemController controller = loader.getController();
            controller.setUser(getUser());
            controller.setCategory(getCategory());
            controller.setChargeItem(chargeItem);
            stage.setTitle("Edit Charge Item");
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
                            loadChargeItems();
                        }
                    });

                }
            });
            // Blocks until the dialog closes; by then the hiding handler above has queued the
            // reload.
            stage.showAndWait();

        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit charge item screen. Please contact support");
            alert.showAndWait();
        }

    }

}
