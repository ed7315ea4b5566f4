/*
 * Records a repayment against a bank loan, split into interest and principal, and posts it with
 * the server's loan_repayment create request. setUser loads the loan accounts, filtered by four
 * fixed account parameters, and the banks that can pay; setLoan can preselect a loan.
 * computeRepayment keeps the total and projected-balance links current whenever the loan or either
 * amount changes, through the handlers and listeners set in initialize. The Create button
 * validates the form and sends the values. It then either closes the window with the result on
 * GeneralListController's shared pane or shows the server's message here.
 */
package controllers;

import classes.Account;
import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class BankLoanRepaymentController implements Initializable {

    private User user;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private DatePicker repaymentDate;
    @FXML
    private ComboBox<Account> loan;
    @FXML
    private ComboBox<Bank> payingBank;
    @FXML
    private TextField transactionRef;
    @FXML
    private TextField interestAmount;
    @FXML
    private TextField principalAmount;
    @FXML
    private Hyperlink totalRepayment;
    @FXML
    private Hyperlink loanBalance;
    @FXML
    private Button createPayment;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("accountType", 1);
        params.put("accountCategory", 2);
        params.put("accountSubCategory", 4);
        params.put("accountGroup", 12);
        // The selected Account supplies two things: the account number sent to the server and the
        // balance that computeRepayment starts from.
        ObservableList<Account> allAccounts = new Account().getAccounts(user, params);
        loan.setItems(allAccounts);
        payingBank.setItems(Bank.getAllBanks(user));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, and later messages use it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // These validators only mark empty controls as required. The button handler does its own
        // checks and does not consult them.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(repaymentDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(loan, Validator.createEmptyValidator("Required"));
        vs.registerValidator(payingBank, Validator.createEmptyValidator("Required"));
        vs.registerValidator(interestAmount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(principalAmount, Validator.createEmptyValidator("Required"));
        // Picking another loan refreshes the projected balance, because that balance is derived
        // from the selected loan.
        loan.setOnAction((e) -> {
            computeRepayment();
        });
        createPayment.setOnAction((e) -> {
            String tRepaymentDate = "", tLoanNo = "", tTransactionRef;
            double tInterest = 0, tPrincipal = 0;
            int tBankCode = 0;
            boolean error = false;
            String message = "";
            try {
                tRepaymentDate = Config.localDateToString(repaymentDate.getValue());
            } catch (Exception ignored) {
                error = true;
                message = "Please select the repayment date";
            }
            try {
                // A null selection throws here, and an account with an empty number is rejected
                // explicitly; both cases give the loan message.
                tLoanNo = loan.getValue().getAccountNumber();
                if (tLoanNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception ignored) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please select the loan account";
            }
            // The reference is optional. It never sets the error flag, and if reading it fails an
            // empty string is sent.
            try {
                tTransactionRef = transactionRef.getText().trim();
            } catch (Exception ignored) {
                tTransactionRef = "";
            }
            try {
                // Interest and principal only need to parse as numbers, so zero is accepted. For
                // example, interest "0" with principal "1000" records a principal-only payment.
                tInterest = Double.parseDouble(interestAmount.getText().trim());
            } catch (Exception ignored) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid value for interest amount";
            }
            try {
                tPrincipal = Double.parseDouble(principalAmount.getText().trim());
            } catch (Exception ignored) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid value for principal amount";
            }
            try {
                tBankCode = payingBank.getValue().getCode();
            } catch (Exception ignored) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid value for paying bank";
            }
            // Problems are joined by newlines, so an empty form shows five lines: date, loan,
            // interest, principal and paying bank.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("repaymentDate", tRepaymentDate);
                params.put("accountNo", tLoanNo);
                params.put("transactionRef", tTransactionRef);
                params.put("interest", tInterest);
                params.put("principal", tPrincipal);
                params.put("bankCode", tBankCode);
                String response = Config.loadDataFromPhp("mastercreate?type=loan_repayment", params, getUser());
                // The raw reply is printed to standard output before it is parsed.
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    ((Stage) createPayment.getScene().getWindow()).close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
        // Each text change in either amount recomputes the links, so they follow the user while
        // typing.
        interestAmount.textProperty().addListener((observable, oldValue, newValue) -> {
            computeRepayment();
        });
        principalAmount.textProperty().addListener((observable, oldValue, newValue) -> {
            computeRepayment();
        });
    }

    /**
     * Without a selected loan the balance label is cleared and only the total is shown.
     * Total = interest + principal, and only principal reduces the balance. For
     * example, balance 10,000, interest 150 and principal 1,000 show 1,150 and 9,000.
     */
    private void computeRepayment() {
        double mOpeningBalance, tInterest, tPrincipal;
        // Without a loan the opening balance is 0, but it is never displayed because the balance
        // link is cleared below.
        mOpeningBalance = loan.getValue() == null ? 0 : loan.getValue().getAccountBalance();
        try {
            // Blank or half-typed input counts as 0 instead of failing. For example, "-" or ""
            // leaves only the other amount in the total, while "12." already parses as 12.
            tInterest = Double.parseDouble(interestAmount.getText().trim());
        } catch (Exception u) {
            tInterest = 0;
        }
        try {
            tPrincipal = Double.parseDouble(principalAmount.getText().trim());
        } catch (Exception u) {
            tPrincipal = 0;
        }
        totalRepayment.setText(Config.formatNumber(tInterest + tPrincipal));
        loanBalance.setText(loan.getValue() == null ? "" : Config.formatNumber(mOpeningBalance - tPrincipal));
    }

    public void setLoan(Account tLoan) {
        // Recomputing right after setting the value makes the total and balance links reflect the
        // preselected loan at once.
        loan.setValue(tLoan);
        computeRepayment();
    }
}
