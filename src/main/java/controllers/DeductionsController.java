/*
 * Edit form for one payroll deduction: setUser and setDeduction fill the fields, and save checks
 * them and sends a create or update request for the payrolldeductions type. The vendor combo box
 * holds vendors or GL accounts, switched by the loan-advance check box, and save casts its value
 * to whichever type that box selects. A blank code marks a new deduction, which takes the next
 * number from a NumberSeries and marks it used only after the server reports success. On success
 * the message goes to GeneralListController's shared notification pane and the window closes;
 * otherwise messages stay in this form's own pane.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;
import classes.Vendor;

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

public class DeductionsController implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Fills the combo with vendors and enables saving; setDeduction uses the user for its own
     * lookups, so this must be called first.
     */
    public void setUser(User user) {
        this.user = user;
        vendor.setItems(new Vendor().getAllVendors(user));
        save.setDisable(false);
    }
    private AllowancesDeductions deduction;

    public AllowancesDeductions getDeduction() {
        return deduction;
    }

    /**
     * For a loan advance the combo gets GL accounts and preselects the stored account; otherwise
     * it gets vendors and the stored vendor. The code label set here is what save later reads to
     * choose update over create.
     */
    public void setDeduction(AllowancesDeductions deduction) {
        this.deduction = deduction;
        deductionCode.setText(deduction.getCode());
        deductionName.setText(deduction.getName());
        taxable.setSelected(deduction.isTaxable());
        disabled.setSelected(deduction.isDisabled());
        loanAdvance.setSelected(deduction.isLoanAdvance());
        if(deduction.isLoanAdvance()){
            vendor.setItems(Account.getAccounts(getUser()));
            vendor.setValue(deduction.getGlAccount());
        }else{
            vendor.setItems(new Vendor().getAllVendors(getUser()));
            vendor.setValue(deduction.getVendor());
        }

        save.setDisable(false);
    }

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label deductionCode;

    @FXML
    private TextField deductionName;

    /**
     * Raw type because it holds Account or Vendor objects depending on loanAdvance.
     */
    @FXML
    private ComboBox vendor;
    @FXML
    private Button search;

    @FXML
    private CheckBox taxable;

    @FXML
    private CheckBox disabled;

    @FXML
    private CheckBox loanAdvance;

    @FXML
    private Button cancel;
    @FXML
    private Button save;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected field, so later messages go to whatever pane the
        // helper set up.
        notificationPane=new Config().setUpNotificationPane(notificationPane, notificationHolder);
        cancel.setOnAction(e ->{
            Stage stage=(Stage) cancel.getScene().getWindow();
            stage.close();
        });

        save.setOnAction(e ->{
            save();
        });

        // The value is cleared before the list is swapped, so a Vendor cannot stay selected while
        // accounts are listed; save's cast would reject it as no vendor.
        loanAdvance.setOnAction(e ->{
            vendor.setValue(null);
            if(loanAdvance.isSelected()){
                vendor.setItems(Account.getAccounts(getUser()));
            }else{
                vendor.setItems(new Vendor().getAllVendors(getUser()));
            }
        });
        // The selection result is JSON parsed as Account or Vendor to match the list currently
        // shown; any failure shows a generic error.
        search.setOnAction(e ->{

            try{
                if(loanAdvance.isSelected()){
                    String response=new Config().getObjectFromSelection("glaccount",getUser());
                    vendor.setValue(new Gson().fromJson(response, Account.class));
                }else{
                    String response=new Config().getObjectFromSelection("vendor",getUser());
                    vendor.setValue(new Gson().fromJson(response, Vendor.class));
                }

            }catch(Exception t){
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }
    /**
     * Gathers every validation message before showing any, joined with newlines; for example no
     * name and no vendor give two lines in one notification.
     */
    public void save(){
        String tCode="";
        String tName="";
        String tVendorCode="";
        int tTaxable=0;
        int tDisabled=0;
        boolean newDeduction=false;
        boolean error=false;
        String message="";
        // Created up front because a blank code needs its next number before the rest of the
        // checks run.
        NumberSeries nb=new NumberSeries(25,getUser());
        try{
            tCode=deductionCode.getText().trim();
            // An empty code, or a null label text that throws on trim, marks the deduction as new.
            if(tCode.length()<1){
                throw new Exception();
            }
        }catch(Exception y){
            newDeduction=true;
            tCode=nb.getNextNumber();
        }
        try{
            tName=deductionName.getText().trim();
            if(tName.length()<1){
                throw new Exception();
            }
        }catch(Exception t){
            error=true;
            message="Please specify a name ";
        }
        if(loanAdvance.isSelected()){
            //vendor
            try{
                // A value of the wrong type or null throws here and is reported as a missing
                // vendor.
                Account tAccount= (Account) vendor.getValue();
                tVendorCode=tAccount.getAccountNumber().trim();
                if(tVendorCode.length()<1){
                    throw new Exception();
                }
            }catch(Exception t){
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please select a vendor ";
            }
        }else{
            try{
                Vendor tVendor= (Vendor) vendor.getValue();
                tVendorCode=tVendor.getVendorNumber().trim();
                if(tVendorCode.length()<1){
                    throw new Exception();
                }
            }catch(Exception t){
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please select a vendor ";
            }
        }
        tTaxable=taxable.isSelected()?1:0;
        tDisabled=disabled.isSelected()?1:0;
        if(error){
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }else{
            try{
                Map<String,Object> params=new LinkedHashMap<>();
                params.put("deductionCode",tCode);
                params.put("deductionName",tName);
                params.put("deductionVendor",tVendorCode);
                params.put("taxable",tTaxable);
                params.put("disabled",tDisabled);
                params.put("loanAdvance",loanAdvance.isSelected()?1:0);
                // mastercreate for a newly numbered deduction, masterupdate otherwise; the check
                // boxes are sent as 1 or 0.
                String url=newDeduction?"mastercreate":"masterupdate";
                String response= Config.loadDataFromPhp(url+"?type=payrolldeductions",params,getUser());
                System.out.println(response);
                JsonResponses jr=new Gson().fromJson(response, JsonResponses.class);
                if(jr.isStatus()){
                    // The number is marked used only after a successful create, so a rejected save
                    // does not mark it.
                    if(newDeduction){
                      deductionCode.setText(tCode);
                      nb.updateLastUsed(tCode);
                    }
                    // Success is reported in the list screen's shared static pane because this
                    // window closes right after.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage= (Stage) save.getScene().getWindow();
                    stage.close();
                }else{
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }catch(Exception t){
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }

    }
}
