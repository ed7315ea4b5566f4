/*
 * Records a bank's balance on a chosen date through the server's bank_balance create request.
 * setUser fills the bank choices. setBalance can prefill the form from an existing
 * Bank.BankBalance, including its voucher number. The Save handler validates bank, date and amount
 * and then posts them. It either closes the window with the result on GeneralListController's
 * shared pane or shows the server's message on this form.
 */
package controllers;

import classes.Bank;
import classes.Config;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class BankDiscrepancyController implements Initializable {

    private User user;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker balanceDate;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private TextField bankBalance;
    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // The bank combo is empty until this runs, so a user can only pick a bank after setUser.
        bank.setItems(Bank.getAllBanks(user));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, and all later messages in this window use
        // it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        save.setOnAction((e) -> {
            int bankCode = 0;
            String myDate = "", message = "";
            double myBalance = 0;
            boolean error = false;
            // With no bank selected, getValue() is null and getCode() throws, which is read as no
            // selection.
            try {
                bankCode = bank.getValue().getCode();
            } catch (Exception i) {
                error = true;
                message = "Please select a bank";
            }
            try {
                // Any exception while converting the picked date is treated as no date chosen.
                myDate = Config.localDateToString(balanceDate.getValue());
            } catch (Exception i) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the balance date";
            }
            try {
                // Only plain numbers parse here. For example, "15000.75" is accepted, while
                // "15,000" or a blank field fails and adds the balance message.
                myBalance = Double.parseDouble(bankBalance.getText().trim());
            } catch (Exception i) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the bank balance";
            }
            // Problems are joined by newlines, so an empty form shows three lines: bank, date and
            // balance.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                // The voucher number is whatever setBalance put on the label; the request type
                // stays bank_balance create either way.
                params.put("voucherNo", voucherNo.getText().trim());
                params.put("bankCode", bankCode);
                params.put("balanceDate", myDate);
                params.put("bankBalance", myBalance);
                String response = Config.loadDataFromPhp("mastercreate?type=bank_balance", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) save.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
    }

    public void setBalance(Bank.BankBalance balance) {
        // The id and balance become text through string concatenation. The stored date string is
        // converted back to a LocalDate for the picker.
        voucherNo.setText(balance.getId() + "");
        bankBalance.setText(balance.getBalance() + "");
        balanceDate.setValue(Config.stringToLocalDate(balance.getDate()));
        bank.setValue(balance.getBank());
    }
}
