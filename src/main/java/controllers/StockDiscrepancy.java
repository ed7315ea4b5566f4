/*
 * Backs a stock discrepancy form. setUser stores the user and fills the warehouse box with every
 * location for that user, and initialize wraps the holder in the shared notification pane setup.
 */
package controllers;

import classes.Config;
import classes.ShopLocation;
import classes.User;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;

public class StockDiscrepancy implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Unlike the conversion form, locations are fetched at once on the calling thread and isVsm
     * locations are kept. Because warehouse is used here, this must be called after FXML
     * injection.
     */
    public void setUser(User user) {
        this.user = user;
        this.warehouse.setItems(new ShopLocation().getAllLocations(user));
    }

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker stockDate;
    @FXML
    private ComboBox<ShopLocation> warehouse;
    @FXML
    private TextField searchProduct;
    @FXML
    private TableView<?> allProducts;
    @FXML
    private TableColumn<?, ?> colProductCode;
    @FXML
    private TableColumn<?, ?> colProductName;
    @FXML
    private TableColumn<?, ?> colPhysicalCount;
    @FXML
    private TableColumn<?, ?> colSystemBalance;
    @FXML
    private TableColumn<?, ?> colVariance;
    @FXML
    private Button save;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, so later messages reach the wrapped pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
    }

}
