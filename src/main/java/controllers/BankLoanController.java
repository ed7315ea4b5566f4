/*
 * Collects the details of a new bank loan and submits them with the server's bank_loan create
 * request. setUser supplies the banks that can receive the funds. initialize marks the five inputs
 * as required and wires the Create button. The handler checks every field and gathers all problems
 * into one message. Only when none remain does it send the date, name, amount, monthly installment
 * and receiving bank code. A successful reply is shown on GeneralListController's shared pane and
 * the window closes; a rejected one stays on this form.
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
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class BankLoanController implements Initializable {

    private User user;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private DatePicker loanDate;
    @FXML
    private TextField loanName;
    @FXML
    private TextField loanAmount;
    @FXML
    private TextField monthlyInstallments;
    @FXML
    private ComboBox<Bank> bankReceivingFunds;
    @FXML
    private Button createLoan;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // The bank combo has no choices until this runs, so the form cannot pass validation before
        // setUser is called.
        bankReceivingFunds.setItems(Bank.getAllBanks(user));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, and later messages use it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // These validators only mark empty controls as required. Nothing here checks them before
        // the button runs, so the handler repeats its own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(loanDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(loanName, Validator.createEmptyValidator("Required"));
        vs.registerValidator(loanAmount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(monthlyInstallments, Validator.createEmptyValidator("Required"));
        vs.registerValidator(bankReceivingFunds, Validator.createEmptyValidator("Required"));

        createLoan.setOnAction((e) -> {
            String tDate = "", tLoanName = "", message = "";
            int bank = 0;
            double tLoanAmount = 0, tMonthlyInstallments = 0;
            boolean error = false;

            try {
                // Any exception while converting the picked date counts as no date chosen.
                tDate = Config.localDateToString(loanDate.getValue());
            } catch (Exception u) {
                message = "Please select the loan date";
                error = true;
            }
            try {
                tLoanName = loanName.getText().trim();
                // Names shorter than four characters after trimming are rejected. For example,
                // "Car" fails while "Car loan" passes, even though the message only asks for a
                // name.
                if (tLoanName.length() < 4) {
                    throw new Exception();
                }
            } catch (Exception u) {
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the loan name";
                error = true;
            }
            try {
                // The amount and the installment are only checked for being parseable. For
                // example, "2500.50" passes, while a blank field or "2,500" fails.
                tLoanAmount = Double.parseDouble(loanAmount.getText().trim());
            } catch (Exception u) {
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the loan amount";
                error = true;
            }
            try {
                tMonthlyInstallments = Double.parseDouble(monthlyInstallments.getText().trim());
            } catch (Exception u) {
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter the monthly installments";
                error = true;
            }
            try {
                // With no bank selected, getValue() is null and getCode() throws, which produces
                // the bank message.
                bank = bankReceivingFunds.getValue().getCode();
            } catch (Exception u) {
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the bank receiving funds";
                error = true;
            }
            // Messages are joined by newlines. A form with only a valid name filled in therefore
            // shows four lines: date, amount, installments and bank.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("date", tDate);
                params.put("loanName", tLoanName);
                params.put("loanAmount", tLoanAmount);
                params.put("monthlyInstallments", tMonthlyInstallments);
                params.put("bank", bank);
                String response = Config.loadDataFromPhp("mastercreate?type=bank_loan", params, getUser());
                // The reply is read as a JsonResponses, and its status alone decides whether the
                // window closes or the server's message stays on this form.
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    ((Stage) createLoan.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
    }
}
