/*
 * Backs the login form. signIn checks the two fields, sends them to the server's login endpoint,
 * and parses the reply as a User. On success it loads main.fxml into the same window and hands
 * that user to the main controller. Every failure ends in a message on the form instead of an
 * exception.
 */
package controllers;

import classes.Config;
import classes.User;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The login window: checks the user name and password with the server and opens the main window
 * for the user it returns.
 */
public class LoginController {

    @FXML
    private TextField userName;
    @FXML
    private PasswordField password;
    @FXML
    private Button login;
    @FXML
    private Label message;

    @FXML
    private void signIn() {
        // isBlank rejects a user name of only spaces, while the password check uses isEmpty, so a
        // password of spaces is still sent.
        if (userName.getText().isBlank() || password.getText().isEmpty()) {
            message.setText("Enter your user name and password");
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // The user name is trimmed before it is sent, but the password goes exactly as typed.
        params.put("userName", userName.getText().trim());
        params.put("password", password.getText());
        User user = null;
        try {
            // Passes null as the user because no one is logged in yet.
            user = new Gson().fromJson(Config.loadDataFromPhp("login", params, null), User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // user is null after an exception, or when the reply is empty and Gson returns null.
        if (user == null) {
            message.setText("Could not reach the server");
        } else if (!Boolean.TRUE.equals(user.getLoginStatus())) {
            message.setText(user.getLoginMessage());
        } else {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
                Parent root = loader.load();
                ((Controller) loader.getController()).setUser(user);
                // Reuses the login window's stage, so the login scene is replaced and no second
                // window opens.
                Stage stage = (Stage) login.getScene().getWindow();
                stage.setTitle(Config.saccoName);
                stage.setScene(new Scene(root));
                stage.centerOnScreen();
            } catch (Exception e) {
                e.printStackTrace();
                message.setText("Could not open the main window");
            }
        }
    }
}
