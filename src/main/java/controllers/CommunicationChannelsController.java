/*
 * Loads and saves one set of SMTP email and SMS sending settings. setUser fetches the saved
 * record, fills each text field from the JSON key equal to its fx:id, and enables Save only if the
 * load succeeded. Save sends every text field under its fx:id, plus the two checkboxes, as record
 * id 1 and shows the server's reply or an error.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;

public class CommunicationChannelsController implements Initializable {
   
    private User user;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox holder;

    @FXML
    private TextField emailSenderAddress;

    @FXML
    private TextField emailSenderUsername;

    @FXML
    private PasswordField emailSenderPassword;

    @FXML
    private TextField smtpHost;

    @FXML
    private TextField smtpPort;

    @FXML
    private CheckBox enableAuth;

    @FXML
    private CheckBox enableStartTls;

    @FXML
    private TextField smsUsername;

    @FXML
    private PasswordField smsApiKey;

    @FXML
    private TextField smsSenderName;

    @FXML
    private Button testEmail;

    @FXML
    private Button textTextMessage;

    @FXML
    private Button saveChanges;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        try {
            // The reply is read as an array and only its first element is used. An empty array
            // throws an index exception, which is caught and leaves Save disabled.
            JsonObject saved = new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=communicationchannels", new LinkedHashMap<>(), user), JsonObject[].class)[0];
            for (TextField f : textFields()) {
                // A key that is absent or JSON null clears the field to "".
                f.setText(saved.has(f.getId()) && !saved.get(f.getId()).isJsonNull() ? saved.get(f.getId()).getAsString() : "");
            }
            // The box is ticked only when the key is present, not null and true.
            enableAuth.setSelected(saved.has("enableAuth") && !saved.get("enableAuth").isJsonNull() && saved.get("enableAuth").getAsBoolean());
            enableStartTls.setSelected(saved.has("enableStartTls") && !saved.get("enableStartTls").isJsonNull() && saved.get("enableStartTls").getAsBoolean());
            saveChanges.setDisable(false);
        } catch (Exception e) {
            saveChanges.setDisable(true);
            notificationPane.setText("We experienced an error while loading the saved settings. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Each field's fx:id doubles as its JSON key for both loading and saving, so renaming an fx:id
     * changes the stored key. PasswordField is a subclass of TextField, so the two secret fields
     * are included here.
     */
    private TextField[] textFields() {
        return new TextField[]{emailSenderAddress, emailSenderUsername, emailSenderPassword, smtpHost, smtpPort, smsUsername, smsApiKey, smsSenderName};
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane=new Config().setUpNotificationPane(notificationPane, holder);
        saveChanges.setOnAction(e->{
            // One settings record (id 1), stored as the fields' ids name them.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("id", 1);
            for (TextField f : textFields()) {
                // The text is trimmed, and a field left empty is sent as "".
                params.put(f.getId(), f.getText().trim());
            }
            params.put("enableAuth", enableAuth.isSelected());
            params.put("enableStartTls", enableStartTls.isSelected());
            try {
                // Any exception, whether from the request or from parsing, gives the generic
                // message. The show() call after the try runs in both cases.
                JsonResponses jr = new Gson().fromJson(Config.loadDataFromPhp("masterupdate?type=communicationchannels", params, getUser()), JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
            } catch (Exception ex) {
                notificationPane.setText("We experienced an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
            }
            notificationPane.show();
        });
    }
    
}
