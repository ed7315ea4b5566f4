/*
 * Drives a form window that creates a general-ledger account or edits an existing one and submits
 * it to the server. setUser has to come first: it stores the user that every later server call
 * passes, and it loads the account-type and currency lists on a daemon thread. Choosing a type,
 * then a category, then a sub category refills the next combo box through loadCategories,
 * loadSubCategories and loadAccountGroups. These fetch off the FX thread and apply their results
 * with Platform.runLater, and when an account was given through setGlAccount, each level also
 * preselects that account's own value. The button handler validates the selections, posts them,
 * and closes the window on success.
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

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 */
public class CreateGLAccount implements Initializable {

    /**
     * Relative request path handed to Config.loadDataFromPhp on submit; the setter lets the opener
     * replace it before the button is pressed.
     */
    private String serverUrl = "mastercreate?type=glaccount";
    /**
     * Account being edited; it stays null in create mode, which makes the preselect checks in the
     * load methods throw and fall into their empty catch blocks.
     */
    private Account glAccount;
    /**
     * Passed to every list fetch and to the submit request, so it must be set before any load or
     * submit runs.
     */
    private User user;

    public Account getGlAccount() {
        return glAccount;
    }

    /**
     * Fills the form from an existing account and relabels the button for saving changes. The
     * number field becomes read-only, so the number sent back is the one loaded. A ComboBox fires
     * its action whenever its value changes, so setting accountType also triggers loadCategories
     * through the handler registered in initialize, alongside the queued chain below.
     */
    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
        accountName.requestFocus();
        accountNumber.setEditable(false);
        accountNumber.setText(glAccount.getAccountNumber());
        accountName.setText(glAccount.getAccountName());
        accountType.setValue(glAccount.getType());
        // Each level is loaded after the previous one has been queued, so the selections cascade
        Platform.runLater(()-> {
            loadCategories();
            Platform.runLater(()-> {
                loadSubCategories();
                Platform.runLater(()-> {
                    loadAccountGroups();
                });
            }); 
        }); 
        
        accountCurrency.setValue(glAccount.getCurrency());
        addAccount.setText("Save Changes");
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public User getUser() {
        return user;
    }

    /**
     * Stores the user, then fetches types and currencies on a worker thread; only the controls are
     * touched inside Platform.runLater, because they belong to the FX thread.
     */
    public void setUser(User user) {
        this.user = user;
        //Load the Account Types
        Task task = new Task<Void>() {

            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Account Types. Please wait..");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // Both fetches run one after the other on this worker thread, and the progress
                // message stays up until both lists are back.
                ObservableList<ChartOfAccountTypes> allTypes = new ChartOfAccountTypes().getAllTypes(getUser());
                ObservableList<Currency> allCurrencies = new Currency().getAllCurrencies(getUser());
                Platform.runLater(() -> {
                    accountType.setItems(allTypes);
                    accountCurrency.setItems(allCurrencies);
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        // A daemon thread does not keep the application alive if a fetch is still pending when the
        // windows close.
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    @FXML
    private TextField accountNumber;
    @FXML
    private TextField accountName;
    @FXML
    private ComboBox<ChartOfAccountTypes> accountType;
    @FXML
    private ComboBox<ChartOfAccountCategories> accountCategory;
    @FXML
    private ComboBox<ChartOfAccountsSubCategories> accountSubCategory;
    @FXML
    private ComboBox<ChartOfAccountsGroups> accountGroup;
    @FXML
    private Button addAccount;
    /**
     * Replaced in initialize by the pane Config builds around notificationPaneHolder; every
     * message this form shows goes through it.
     */
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationPaneHolder;
    @FXML
    private ComboBox<Currency> accountCurrency;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs before the handlers are registered, so every message they show lands in the
        // configured pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationPaneHolder);
        // These validators only mark fields visually, and the button handler repeats the checks
        // itself. Account group and currency are not registered, which matches their being
        // optional on submit.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(accountNumber, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountName, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountType, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountCategory, Validator.createEmptyValidator("required"));
        vs.registerValidator(accountSubCategory, Validator.createEmptyValidator("required"));

        // Each selection refills only the next level down; lower levels keep their current lists
        // until their own parent changes.
        accountType.setOnAction(e -> {
            loadCategories();
        });
        accountCategory.setOnAction(e -> {
            loadSubCategories();
        });
        accountSubCategory.setOnAction(e -> {
            loadAccountGroups();
        });

        // Collects every validation problem before showing any, so all missing fields are reported
        // at once. Example: a blank name with no type selected shows "Please indicate the account
        // name" and "Please select the account type" on two lines with the ban icon, and nothing
        // is sent.
        addAccount.setOnAction(e -> {
            try {
                notificationPane.hide();
                String myAccountNumber = accountNumber.getText().trim();
                String myAccountName = accountName.getText().trim();
                int tAccountType = 0;
                int tAccountCategory = 0;
                int tAccountSubCategory = 0;
                int tAccountGroup = 0;
                Boolean error = false;
                String message = "";
                // A blank account number is allowed and is sent as an empty string.
                if (myAccountNumber.equals("") || myAccountNumber.equals(null)) {
                    myAccountNumber = "";
                }
                if (myAccountName.equals("") || myAccountName.equals(null)) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please indicate the account name";
                }
                // With nothing selected, getValue() returns null, so getId() throws and lands in
                // the catch. A negative id is routed to the same message by throwing on purpose.
                try {
                    tAccountType = accountType.getValue().getId();
                    if (tAccountType < 0) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please select the account type";
                }
                try {
                    tAccountCategory = accountCategory.getValue().getId();
                    if (tAccountCategory < 0) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please select the account category";
                }
                try {
                    tAccountSubCategory = accountSubCategory.getValue().getId();
                    if (tAccountSubCategory < 0) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please select the account sub category";
                }
                // The group is optional: no selection or a negative id sends 0 instead of an
                // error.
                try {
                    tAccountGroup = accountGroup.getValue().getId();
                    if (tAccountGroup < 0) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    tAccountGroup = 0;
                }

                // Currency is optional as well and is sent as 0 when nothing is selected.
                int tCurrency = 0;
                try {
                    tCurrency = accountCurrency.getValue().getId();
                } catch (Exception ex) {
                    tCurrency = 0;
                }

                if (!error) {
                    // LinkedHashMap keeps the parameters in the order they are put.
                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    params.put("accountNumber", myAccountNumber);
                    params.put("accountName", myAccountName);
                    params.put("accountType", tAccountType);
                    params.put("accountCategory", tAccountCategory);
                    params.put("accountSubCategory", tAccountSubCategory);
                    params.put("accountGroup", tAccountGroup);
                    params.put("accountCurrency", tCurrency);

                    // Called on the FX thread, so the window does not respond until this returns
                    // the server's answer.
                    String response = Config.loadDataFromPhp(getServerUrl(), params, getUser());

                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // On success, the message goes to the chart-of-accounts window's shared static
                    // pane, because this window closes right after. On failure, the server's
                    // message is shown here and the form keeps its values.
                    if (jr.isStatus()) {
                        ChartOfAccountsController.publicNotificationPane.setGraphic(Config.getCheckIcon());
                        ChartOfAccountsController.publicNotificationPane.setText(jr.getMessage());
                        ChartOfAccountsController.publicNotificationPane.show();
                        accountName.setText("");
                        accountNumber.setText("");
                        Stage stage = (Stage) addAccount.getScene().getWindow();

                        // and then close it:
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
                // Any exception ends here with a generic message, including a response Gson cannot
                // map or a null response that leaves jr null.
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.setText("We experienced an error while trying to add the chart of accounts. Please try again.");
                notificationPane.show();
                ex.printStackTrace();
            }

        });

    }

    /**
     * Fetches the categories of the selected type, reading accountType's value on the worker
     * thread at the moment the task runs.
     */
    public void loadCategories() {

        //Load the Account Categories of the selected type
        Task task = new Task<Void>() {

            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Account Categories. Please wait..");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<ChartOfAccountCategories> allCategories = new ChartOfAccountCategories().getAllCategories(getUser(), accountType.getValue().getId());
                Platform.runLater(() -> {
                    accountCategory.setItems(allCategories);
                    try {
                        // Preselects the edited account's category only when the chosen type's id
                        // equals the account's type id. In create mode getGlAccount() is null and
                        // the catch ignores it, so only the list changes. Setting the value fires
                        // accountCategory's action handler, which loads the sub categories in
                        // turn.
                        if (accountType.getValue().getId() == getGlAccount().getType().getId()) {

                            accountCategory.setValue(getGlAccount().getCategory());
                        }
                    } catch (Exception e) {

                    }
                    notificationPane.hide();
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Same pattern one level down, keyed by the id of the category selected when the task runs.
     */
    public void loadSubCategories() {
        //Load the Account Sub Categories of the selected category
        Task task = new Task<Void>() {

            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Account Sub Categories. Please wait..");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<ChartOfAccountsSubCategories> allSubCategories = new ChartOfAccountsSubCategories().getAllSubCategories(getUser(), accountCategory.getValue().getId());
                Platform.runLater(() -> {
                    accountSubCategory.setItems(allSubCategories);
                    try {
                        // Preselects the account's sub category only under its own category.
                        // Setting it fires the handler that loads the groups.
                        if (accountCategory.getValue().getId() == getGlAccount().getCategory().getId()) {

                            accountSubCategory.setValue(getGlAccount().getSubCategory());
                        }
                    } catch (Exception e) {

                    }
                    notificationPane.hide();
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Last level of the cascade; nothing is registered on accountGroup's action, so filling it
     * ends the chain.
     */
    public void loadAccountGroups() {

        //Load the Account Groups of the selected sub category
        Task task = new Task<Void>() {

            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Account Groups. Please wait..");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<ChartOfAccountsGroups> allGroups = new ChartOfAccountsGroups().getAllGroups(getUser(), accountSubCategory.getValue().getId());
                Platform.runLater(() -> {
                    accountGroup.setItems(allGroups);
                    try {
                        // Picks the edited account's group only when the selected sub category's
                        // id equals the account's; otherwise the list is filled with no value
                        // chosen.
                        if (accountSubCategory.getValue().getId() == getGlAccount().getSubCategory().getId()) {

                            accountGroup.setValue(getGlAccount().getGroup());
                        }
                    } catch (Exception e) {

                    }
                    notificationPane.hide();
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }
}
