/*
 * Collects an optional G/L account and a date range, then asks Config to produce one of three
 * reports, chosen by the report name. The caller sets the user first and then the report name.
 * setReportName uses the user to load the account list for account statements, and hides the
 * account row for the other two reports. On Generate, the handler turns the dates into strings and
 * builds the data parameters for the fetch endpoint and the display parameters for the template.
 * It then calls getReport and closes the window unless an exception was caught.
 */
package sollevia;

import classes.Account;
import classes.Config;
import classes.User;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class GLAccountFilter implements Initializable {
    private User user;
    Account account;
    private String reportName;
    @FXML
    private HBox glHbox;
    @FXML
    private ComboBox<Account>glAccount;
    @FXML
    private DatePicker from,to;
    @FXML
    private Button generate;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;

    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
        this.account = account;
        glAccount.setValue(account);
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * A null name throws here. The match ignores case, so "TrialBalance" also hides the account
     * row.
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
        if (reportName.equalsIgnoreCase("trialbalance")){
            glHbox.setVisible(false);
        }
        if (reportName.equalsIgnoreCase("generalledger")){
            glHbox.setVisible(false);
        }
        if (reportName.equalsIgnoreCase("accountstatement")) {
            glAccount.setItems(Account.getAccounts(getUser()));
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Binding managed to visible makes the hidden account row give up its layout space instead
        // of leaving a gap.
        glHbox.managedProperty().bind(glHbox.visibleProperty());
        generate.setOnAction(e->{
            try{
                Account myAccount=null;
                try{
                    myAccount = glAccount.getValue();
                }catch (Exception ex){

                }
                // A date whose conversion throws is sent as an empty string, which the period text
                // below treats as not given.
                String tFrom="",tTo="";
                try {
                    tFrom = Config.localDateToString(from.getValue());
                }catch (Exception u){
                    tFrom="";
                }
                try {
                    tTo = Config.localDateToString(to.getValue());
                }catch (Exception u){
                    tTo = "";
                }
                // With no account chosen, getValue() is null and the call throws, so an empty
                // account number is sent; the trial balance and general ledger take this path.
                String accountNo = "";
                try {
                    accountNo = glAccount.getValue().getAccountNumber();
                }catch (Exception p){
                    accountNo = "";
                }
                Map<String,Object> dataParams = new LinkedHashMap<>();
                dataParams.put("accountNumber",accountNo);
                dataParams.put("from",tFrom);
                dataParams.put("to",tTo);
                //now lets add the report
                String period = tFrom.length()>0 ? " For the Period "+tFrom: "";
                if (period.length()>0){
                    period+=tTo.length()>0?" to "+tTo:" to "+Config.localDateToString(Config.getCurrentLocaldate());
                }else{
                    period+=tTo.length()>0?" For the Period to "+tTo: "";
                }
                // Any exception in these branches, such as no account chosen for a statement, is
                // shown to the user by the outer catch and the dialog stays open.
                if (getReportName().equalsIgnoreCase("accountstatement")) {
                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("glAccount", glAccount.getValue().getAccountName());
                    reportParams.put("period", period);

                    //now to get and return the pdf
                    new Config().getReport("G/L Account Statement", "masterfetch?type=glentries", dataParams, "accountstatement.jasper", reportParams, getUser());
                }else if(getReportName().equalsIgnoreCase("trialbalance")){
                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    // Upper-casing the period makes the whole title capitals, e.g. "TRIAL BALANCE
                    // FOR THE PERIOD A TO B".
                    reportParams.put("reportName", "TRIAL BALANCE"+period.toUpperCase());
                    reportParams.put("period", period);
                    //now to get and return the pdf
                    new Config().getReport("Trial Balance", "masterfetch?type=trialbalance", dataParams, "trialbalance.jasper", reportParams, getUser());
                }else if(getReportName().equalsIgnoreCase("generalledger") ){
                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "General Ledger "+period);
                    reportParams.put("period", period);
                    //now to get and return the pdf
                    new Config().getReport("General Ledger", "masterfetch?type=generalledger", dataParams, "generalledger.jasper", reportParams, getUser());
                }
            }catch(Exception es){
                new Alert(Alert.AlertType.ERROR, "The report could not be generated. Check the account and dates, then try again.").showAndWait();
                return;
            }
            //now here we close the stage
            Stage stage = (Stage) generate.getScene().getWindow();
            // Reached only when nothing was caught; a report name matching none of the three
            // branches generates nothing yet still closes the window.
            stage.close();
        });
    }
}
