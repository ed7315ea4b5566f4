/*
 * Lets the user rename a general-ledger account in a dialog. The caller injects the user and the
 * account through setters after the FXML has loaded, and the account setter prefills the locked
 * number field and the editable name field. On the button press, the trimmed values are checked
 * for emptiness and posted to the "masterupdate?type=glaccount" endpoint through
 * Config.loadDataFromPhp. The JSON reply then either reports success on the static notification
 * pane of ChartOfAccountsController and closes the window, or shows the server message in this
 * dialog's own pane.
 */
package controllers;

import classes.Account;
import classes.ChartOfAccountCategories;
import classes.ChartOfAccountTypes;
import classes.ChartOfAccountsGroups;
import classes.ChartOfAccountsSubCategories;
import classes.Config;
import classes.Currency;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class EditGLAccount implements Initializable {

    /**
     * Passed with the update request; the caller must set it before the button is pressed.
     */
    private User user;
    /**
     * Kept only for callers through getGlAccount; the save handler reads the text fields, not this
     * object.
     */
    public Account glAccount = null;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationPaneHolder;
    @FXML
    private TextField accountNumber;
    @FXML
    private ComboBox<ChartOfAccountTypes> accountType;
    @FXML
    private ComboBox<ChartOfAccountCategories> accountCategory;
    @FXML
    private ComboBox<ChartOfAccountsSubCategories> accountSubCategory;
    @FXML
    private ComboBox<ChartOfAccountsGroups> accountGroup;
    @FXML
    private TextField accountName;
    @FXML
    private ComboBox<Currency> accountCurrency;
    @FXML
    private Button addAccount;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Account getGlAccount() {
        return glAccount;
    }

    /**
     * Must run after initialize because it writes to injected fields; a null account throws
     * NullPointerException here.
     */
    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
        accountName.setText(glAccount.getAccountName());
        accountNumber.setText(glAccount.getAccountNumber());
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The number is shown but cannot be changed, so the update always targets the account it
        // was opened with.
        accountNumber.setEditable(false);
        accountNumber.setDisable(true);
        // The configured pane returned by Config replaces the injected one, and every later
        // message in this dialog goes to it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationPaneHolder);
        // These validators only mark the fields as required in the UI and do not block the button,
        // so the handler repeats the emptiness check itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(accountNumber, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountName, Validator.createEmptyValidator("required"));
        addAccount.setOnAction((event) -> {
            try {
                // Clears any message left from an earlier attempt before validating again.
                notificationPane.hide();
                String myAccountNumber = accountNumber.getText().trim();
                String myAccountName = accountName.getText().trim();
                // Both checks run so that both messages can be collected; with both fields blank,
                // the text becomes "Please indicate the account number." and "Please indicate the
                // account name" on two lines.
                Boolean error = false;
                String message = "";
                if (myAccountNumber.equals("") || myAccountNumber.equals(null)) {
                    error = true;
                    message = "Please indicate the account number.";
                }
                if (myAccountName.equals("") || myAccountName.equals(null)) {
                    error = true;
                    // separate from an earlier message with a line break
                    message = message + (message.length() > 0 ? "\n" : "") + "Please indicate the account name";
                }
                if (!error) {
                    // The LinkedHashMap keeps the parameters in insertion order when they are
                    // sent.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("accountNumber", myAccountNumber);
                    params.put("accountName", myAccountName);
                    String response = Config.loadDataFromPhp("masterupdate?type=glaccount", params, getUser());
                    Gson g = new Gson();
                    // A reply that is not JSON of this shape, or is null, ends in the catch below,
                    // which shows the generic message.
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        // Success is shown on the chart-of-accounts screen's shared pane because
                        // this window closes right after.
                        ChartOfAccountsController.publicNotificationPane.setGraphic(Config.getCheckIcon());
                        ChartOfAccountsController.publicNotificationPane.setText(jr.getMessage());
                        ChartOfAccountsController.publicNotificationPane.show();
                        accountName.setText("");
                        accountNumber.setText("");
                        Stage stage = (Stage) addAccount.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.setText(jr.getMessage());
                        notificationPane.show();
                    }
                } else {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            } catch (Exception ex) {
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We experienced an error while trying to add the chart of accounts. Please try again.");
                notificationPane.show();
            }

        });
    }

}
