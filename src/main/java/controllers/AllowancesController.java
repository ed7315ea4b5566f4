/*
 * Creates or edits a payroll allowance in a dialog and saves it through the server's
 * payrollallowances request. The caller supplies the user with setUser, which loads the G/L
 * account choices and enables Save. The caller may also pass an existing record with setAllowance
 * to prefill the form. save() validates the fields, then calls mastercreate when the code label is
 * blank and masterupdate otherwise. On success it reports on GeneralListController's shared pane
 * and closes the window. setUser must run before saving, because the number series and the server
 * call both read the stored user.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class AllowancesController implements Initializable {

    private User user;
    private AllowancesDeductions allowance;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label allowanceCode;
    @FXML
    private TextField allowanceName;
    @FXML
    private ComboBox<Account> glAccount;
    @FXML
    private Button searchAccount;
    @FXML
    private CheckBox taxable;
    @FXML
    private CheckBox disabled;
    @FXML
    private Button cancel;
    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("category", 4);
        glAccount.setItems(new Account().getAccounts(user, params));
        // Save is enabled here together with storing the user, because save() needs that user for
        // the number series and for the request.
        save.setDisable(false);
    }

    public AllowancesDeductions getAllowance() {
        return allowance;
    }

    public void setAllowance(AllowancesDeductions allowance) {
        this.allowance = allowance;
        // Filling the code label is what makes save() treat the record as an update rather than a
        // create.
        allowanceCode.setText(allowance.getCode());
        glAccount.setValue(allowance.getGlAccount());
        allowanceName.setText(allowance.getName());
        taxable.setSelected(allowance.isTaxable());
        disabled.setSelected(allowance.isDisabled());
        save.setDisable(false);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The pane returned by Config replaces the injected field, so every later message goes
        // through this returned pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);
        cancel.setOnAction(e -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        save.setOnAction(e -> save());
        // The picker gets the combo's current items as JSON under the "glaccount" key and returns
        // the chosen account as JSON. The value set is a new Account built by Gson, not one of the
        // list's own instances.
        searchAccount.setOnAction(e -> {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("glaccount", gson.toJson(glAccount.getItems()), getUser());
            Account selected = gson.fromJson(response, Account.class);
            glAccount.setValue(selected);
        });
    }

    public void save() {
        String tCode = "", tName = "", tGlAccount = "", message = "";
        int tTaxable = 0, tDisabled = 0;
        boolean newAllowance = false, error = false;
        // A new series object is built on every save. A number is only taken for a new allowance,
        // and updateLastUsed is only called after the server accepts it.
        NumberSeries nb = new NumberSeries(26, getUser());
        // A blank code means a new allowance; take the next number from the series
        try {
            tCode = allowanceCode.getText().trim();
            // A trimmed length of zero, or a null label text that makes trim() throw, both land in
            // the catch and mark the record as new.
            if (tCode.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newAllowance = true;
            tCode = nb.getNextNumber();
        }
        // Each check records its problem and moves on, so the user sees all missing fields at
        // once. For example, no name and no account gives two lines joined by a newline.
        try {
            tName = allowanceName.getText().trim();
            if (tName.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message = "Please specify a name ";
        }
        try {
            // With no selection, getValue() is null and this line throws. The catch turns that
            // into the same message as a blank account number.
            tGlAccount = glAccount.getValue().getAccountNumber().trim();
            if (tGlAccount.length() < 1) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select a G/L Account ";
        }
        // Both checkboxes are sent to the server as 1 or 0 rather than as booleans.
        tTaxable = taxable.isSelected() ? 1 : 0;
        tDisabled = disabled.isSelected() ? 1 : 0;
        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        } else {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("allowanceCode", tCode);
                params.put("allowanceName", tName);
                params.put("allowanceGLAccount", tGlAccount);
                params.put("taxable", tTaxable);
                params.put("disabled", tDisabled);
                String url = newAllowance ? "mastercreate" : "masterupdate";
                String response = Config.loadDataFromPhp(url + "?type=payrollallowances", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // The code is shown and the series advanced only when the reply status is true, so
                // a rejected create never calls updateLastUsed.
                if (jr.isStatus()) {
                    if (newAllowance) {
                        allowanceCode.setText(tCode);
                        nb.updateLastUsed(tCode);
                    }
                    // Success is reported on GeneralListController's static pane rather than this
                    // one, because this dialog closes straight after.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    ((Stage) save.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }
}
