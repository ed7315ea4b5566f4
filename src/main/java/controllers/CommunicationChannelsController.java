package controllers;

import classes.Config;
import classes.User;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;

/**
 * Form for SMTP email sender settings and SMS sender credentials.
 */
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
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected one and wraps the holder, so messages appear
        // above the form.
        notificationPane=new Config().setUpNotificationPane(notificationPane, holder);
        saveChanges.setOnAction(e->{
            
        });
    }
    
}
