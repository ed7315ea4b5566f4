/*
 * Manages the monthly charges of a property: a property combo box, a table of its charges, and a
 * form that adds a charge item with an amount. setUser fills both combo boxes sorted by name, and
 * setMyProperty selects a property and loads its charges. Choosing a property, or adding a charge
 * that the server accepts, reloads the table through loadPropertyCharges. That method fetches the
 * "Property Monthly" charges on a daemon thread and hands the result and the masker state back to
 * the FX thread. New charges are posted with the same type label, so they show up in the reload.
 */
package controllers;

import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.Property;
import classes.PropertyCharges;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PropertyMonthlyChargesController implements Initializable{
    private User user;
    private Property myProperty;
    
    public User getUser()
    {
        return this.user;
    }
    
    /**
     * Must run before setMyProperty and before any add, because the lookups and posts use this
     * user.
     */
    public void setUser(User user)
    {
        this.user = user;
        ObservableList<Property> allProperties = new Property().getAllProperties(user);
        // Each list is sorted in place by its name getter; Comparator.comparing's natural order
        // throws if any name is null.
        allProperties.sort(Comparator.comparing(Property::getName));
        this.property.setItems(allProperties);
        // The charge items are requested with 5 and the user.
        ObservableList<ChargeItem> allItems = new ChargeItem().getChargeItems(5, getUser());
        allItems.sort(Comparator.comparing(ChargeItem::getName));
        this.chargeItem.setItems(allItems);
    }
    
    public Property getMyProperty()
    {
        return this.myProperty;
    }
    
    /**
     * Selects the given property in the combo box and then starts loading its charges.
     */
    public void setMyProperty(Property myProperty)
    {
        this.myProperty = myProperty;
        this.property.setValue(myProperty);
        this.loadPropertyCharges();
    }
            
    
    @FXML private ComboBox<Property> property;
    @FXML private NotificationPane notificationPane;
    @FXML private StackPane holder;
    @FXML private TableView<PropertyCharges> allCharges;
    @FXML private TableColumn colDescription, colAmount, colDelete;
    @FXML private MaskerPane masker;
    @FXML private ComboBox<ChargeItem> chargeItem;
    @FXML private TextField amount;
    @FXML private Button addCharge;
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.notificationPane = new Config().setUpNotificationPane(this.notificationPane, this.holder);
        // The field returned by Config replaces the injected amount field.
        this.amount = new Config().setDoubleTextField(this.amount);
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(this.amount, Validator.createEmptyValidator("Required"));
        this.colDescription.setCellValueFactory(new PropertyValueFactory("chargeItem"));
        this.colAmount.setCellValueFactory(new PropertyValueFactory("amountString"));
        // The delete column reads each row's floorNo value.
        this.colDelete.setCellValueFactory(new PropertyValueFactory("floorNo"));
        // Each selection in the property combo box starts a new background load.
        this.property.setOnAction(event -> {
            this.loadPropertyCharges();
        });
        this.addCharge.setOnAction(event -> {
            try
            {
                double tAmount = 0;
                boolean error = false;
                int tChargeId = 0;
                String message = "";
                try
                {
                    tAmount = Double.parseDouble(amount.getText().trim());
                    // Amounts below 1 are rejected, so 0.5 fails and 1 passes; non-numeric text
                    // also fails when parsed.
                    if(tAmount < 1)
                    {
                        throw new Exception();
                    }
                }
                catch(Exception ex)
                {
                    error =true;
                    message = "Please enter the charge amount";
                }
                try
                {
                    // With no item selected, getValue() is null, and the NullPointerException
                    // marks the error.
                    tChargeId = this.chargeItem.getValue().getCode();
                }
                catch(Exception ex)
                {
                    error = true;
                    message += (message.length() > 0 ? "\n" : "") + "Please select the charge item";
                }
                // Both messages can show at once, separated by a newline.
                if(error)
                {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }
                else
                {
                    Map<String, Object> params = new LinkedHashMap<>();
                    // If no property is selected, this throws, and the outer catch shows the
                    // general error.
                    params.put("propertyCode", this.property.getValue().getPropertyCode());
                    params.put("chargeItem", tChargeId);
                    params.put("amount", tAmount);
                    // loadPropertyCharges uses the same type label, so the new charge appears in
                    // the reloaded table.
                    params.put("type", "Property Monthly");
                    
                    String response = Config.loadDataFromPhp("mastercreate?type=propertycharge", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    if(jr.isStatus())
                    {
                        // After a success the table reloads, the item selection moves back to the
                        // first entry, and the amount is cleared.
                        this.loadPropertyCharges();
                        this.chargeItem.getSelectionModel().select(0);
                        this.amount.setText("");
                    }
                }
            }
            catch(Exception ex)
            {
                notificationPane.setText("We encountered an error processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }
    
    /**
     * Returns at once; the fetch runs on a new daemon thread, and the table changes later on the
     * FX thread.
     */
    public void loadPropertyCharges()
    {
        try
        {
            // Load the charges on a background thread while the masker is shown
            Task task1 = new Task<Void>()
            {
                @Override
                public Void call()
                {
                    // The masker is a UI control, so its visibility is changed through
                    // Platform.runLater even from this thread.
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    try
                    {
                        // The selected property is read from the background thread; if none is
                        // selected, the exception hides the masker and shows the error.
                        ObservableList<PropertyCharges> charges = new PropertyCharges().getCharges("Property Monthly", property.getValue().getPropertyCode(), 0, getUser());
                        // The list is built off the FX thread and given to the table only inside
                        // runLater.
                        Platform.runLater(() -> {
                            allCharges.setItems(charges);
                            masker.setVisible(false);
                        });
                    }
                    catch(Exception ex)
                    {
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
            Thread backgroundThread = new Thread(task1);
            // A daemon thread does not keep the JVM running when the application exits.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
        catch(Exception ex)
        {
            // This catch only covers building and starting the thread; errors during loading are
            // handled inside the task.
            notificationPane.setText("We experienced an error while loading the data");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
    }
}
