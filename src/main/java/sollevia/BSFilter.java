/*
 * Runs a balance sheet dialog where the user picks one date and presses generate. The handler
 * sends that date as both the fetch parameter "date" and the template variable "endDate", calls
 * Config.getReport with the minimized or the full statement template depending on reportName, then
 * closes the window.
 */
package sollevia;

import classes.BalanceSheet;
import classes.Config;
import classes.User;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class BSFilter implements Initializable{
     @FXML
    private DatePicker date;
    @FXML
    private Button generate;
    private String reportName;
    private User user;
    private BalanceSheet balanceSheet;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
        
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BalanceSheet getBalanceSheet() {
        return balanceSheet;
    }

    public void setBalanceSheet(BalanceSheet balanceSheet) {
        this.balanceSheet = balanceSheet;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
       // Any exception inside is printed and the window stays open, since the close happens only
       // after getReport returns.
       generate.setOnAction((event)->{
           try{
               String dateFrom = "";
               try{
                   // A missing or unconvertible date becomes an empty string, which is then sent
                   // as both the date and the end date.
                   dateFrom = Config.localDateToString(date.getValue());
               }catch(Exception ex){
                   dateFrom="";
               }
               Map<String, Object>reportParams = new LinkedHashMap<>();
               reportParams.put("saccoName", Config.saccoName);
               reportParams.put("bsName", "");
               reportParams.put("endDate", dateFrom);
               Map<String, Object>params = new LinkedHashMap<>();
               params.put("date", dateFrom);
               // Only "balance_sheet_minimized", in any letter case, selects the minimized
               // template; every other name gets the full statement. A null name throws here and
               // ends in the outer catch.
               if(getReportName().equalsIgnoreCase("balance_sheet_minimized")){
               new Config().getReport("Balance Sheet","masterfetch?type=balancesheet", params, "balancesheetminimized.jasper", reportParams, getUser());
               }
               else{
                   new Config().getReport("Balance Sheet","masterfetch?type=balancesheet", params, "balancesheetstatement.jasper", reportParams, getUser());
               }
               Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
           }catch(Exception ex){
               ex.printStackTrace();
           }
       });
    }
    
}
