/*
 * Drives a dialog for entering or editing a cheque register entry, either received from a customer
 * or paid to a vendor. setType must be called before setUser, setRegister or any button press,
 * because each of them reads the type. setUser loads the customers, or the vendors and banks, on a
 * daemon thread and fills the combo boxes on the FX thread. Saving checks every field and gathers
 * all problems into one notification; otherwise it posts the values to the server, closes the
 * window and reports success on GeneralListController's shared pane.
 */
package controllers;

import classes.Bank;
import classes.ChequeRegister;
import classes.Config;
import classes.Customer;
import classes.JsonResponses;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class ChequeRegisterController implements Initializable {
    
    /**
     * Chooses customer or vendor behaviour. It is null until setType runs, and the
     * getType().equals calls throw NullPointerException until then.
     */
    private Type type;
    private User user;
    /**
     * The entry being edited; it is set only through setRegister, so it stays null for a new
     * entry.
     */
    private ChequeRegister register;
    
     @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox holder;

    @FXML
    private HBox entryHBox;

    @FXML
    private Label entryId;

    @FXML
    private Label drawerDraweeLabel;

    /**
     * Left untyped because it holds Customer objects for CUSTOMER and Vendor objects for VENDOR;
     * the save handler casts its value to match.
     */
    @FXML
    private ComboBox drawerDrawee;

    @FXML
    private Button searchDrawerDrawee;

    @FXML
    private TextField amount;

    @FXML
    private TextField chequeNo;

    @FXML
    private DatePicker issueDate;

    @FXML
    private DatePicker maturityDate;

    @FXML
    private HBox issuingBankHBox;

    @FXML
    private ComboBox<Bank> issuingBank;

    @FXML
    private Button bank;

    @FXML
    private Button saveChanges;

    public Type getType() {
        return type;
    }

    /**
     * For VENDOR the label reads "VENDOR:" and the issuing bank row stays visible. For CUSTOMER
     * the row is hidden, and because initialize binds managed to visible, it also takes no layout
     * space.
     */
    public void setType(Type type) {
        this.type = type;
        drawerDraweeLabel.setText(type.name()+":");
        drawerDrawee.setPromptText(type.name());
        issuingBankHBox.setVisible(!getType().equals(Type.CUSTOMER));
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // The button's own graphic is kept so it can be put back once the loader graphic shown
        // during loading is no longer needed.
        Node original=searchDrawerDrawee.getGraphic();
        // Lists are loaded in the background while the search button shows a loader
        if(getType().equals(Type.CUSTOMER)){
            // Fetching and sorting by name run off the FX thread. Every control change goes
            // through Platform.runLater, and the combo box is enabled only after its items have
            // been set.
            Task<Void> task=new Task<>(){
                @Override
                public Void call() {
                    Platform.runLater(()->searchDrawerDrawee.setGraphic(Config.getLoader()));
                    ObservableList<Customer> allCustomers=new Customer().getAllCustomers(getUser());
                    allCustomers.sort(Comparator.comparing(Customer::getCustomerName));
                    Platform.runLater(()->{
                        drawerDrawee.setItems(allCustomers);
                        searchDrawerDrawee.setGraphic(original);
                        drawerDrawee.setDisable(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread= new Thread(task);
            // Daemon, so a load that has not finished does not keep the JVM running after the
            // application exits.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }else{
            // Only the vendor branch loads banks, because only vendor entries show and validate an
            // issuing bank.
            Task task=new Task<Void>(){
                @Override
                public Void call() {
                    Platform.runLater(()->searchDrawerDrawee.setGraphic(Config.getLoader()));
                    ObservableList<Vendor> allVendors=new Vendor().getAllVendors(getUser());
                    allVendors.sort(Comparator.comparing(Vendor::getName));
                    ObservableList<Bank> allBanks=Bank.getAllBanks(getUser());
                    Platform.runLater(()->{
                        drawerDrawee.setItems(allVendors);
                        issuingBank.setItems(allBanks);
                        searchDrawerDrawee.setGraphic(original);
                        drawerDrawee.setDisable(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread= new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
    }

    public ChequeRegister getRegister() {
        return register;
    }

    /**
     * Puts the form into edit mode. It shows the id row, whose text the save handler later parses
     * as the id to send. For a banked entry, Save and Bank are disabled so it cannot be changed
     * here.
     */
    public void setRegister(ChequeRegister register) {
        this.register = register;
        entryHBox.setVisible(true);
        entryId.setText(register.getId()+"");
        if(getType().equals(Type.CUSTOMER)){
            // The value is set without checking the item list, which setUser fills asynchronously.
            drawerDrawee.setValue(register.getCustomer());
        }else{
            drawerDrawee.setValue(register.getVendor());
            issuingBank.setValue(register.getIssuingBank());
        }
        amount.setText(register.getAmount()+"");
        chequeNo.setText(register.getChequeNo());
        issueDate.setValue(Config.stringToLocalDate(register.getIssueDate()));
        maturityDate.setValue(Config.stringToLocalDate(register.getMaturityDate()));
        if(register.isBanked()){
            saveChanges.setDisable(true);
            bank.setDisable(true);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane replaces the injected one, and every later notification goes through
        // it.
        notificationPane= new Config().setUpNotificationPane(notificationPane, holder);
        entryHBox.managedProperty().bind(entryHBox.visibleProperty());
        issuingBankHBox.managedProperty().bind(issuingBankHBox.visibleProperty());
        // The issue date defaults to today. The maturity date starts empty and must be picked.
        issueDate.setValue(Config.getCurrentLocaldate());
        PrefixSelectionCustomizer.customize(drawerDrawee);
        saveChanges.setOnAction(e->{
            int myId;
            // If the id label does not hold an integer, id 0 is sent.
            try{
                myId=Integer.parseInt(entryId.getText().trim());
            }catch(Exception ex){
                myId=0;
            }
            int myIssuingBank=0;
            String drawerDraweeCode=null;
            String myChequeNo=null;
            String myIssueDate=null;
            String myMaturityDate=null;
            double myAmount=0;
            // Each check below adds its message on a new line instead of stopping. For example,
            // cheque number "12" with an empty amount produces two lines in one notification.
            boolean error=false;
            String message="";
            try{
                myChequeNo=chequeNo.getText().trim();
                // Fewer than 4 characters after trimming fails, so "123" is rejected and "1234"
                // passes.
                if(myChequeNo.length()<4)throw new Exception();
            }catch(Exception ex){
                error=true;
                message="Please enter a valid cheque no. At least 4 characters";
            }
            try{
                // Any exception while converting the chosen date is reported as a missing issue
                // date.
                myIssueDate=Config.localDateToString(issueDate.getValue());
            }catch(Exception ex){
                error=true;
                message+=(message.length()>0?"\n":"");
                message+="Please select the issue date";
            }
            try{
                myMaturityDate=Config.localDateToString(maturityDate.getValue());
                // Today is accepted and yesterday is rejected. With no date chosen, getValue() is
                // null, and the resulting NullPointerException falls through to the "select the
                // maturity date" message.
                if(maturityDate.getValue().isBefore(Config.getCurrentLocaldate())){
                    error=true;
                    message+=(message.length()>0?"\n":"");
                    message+="Please select a valid maturity date. not before today";
                }
            }catch(Exception ex){
                error=true;
                message+=(message.length()>0?"\n":"");
                message+="Please select the maturity date";
            }
            if(getType().equals(Type.CUSTOMER)){
                try{
                    System.out.println("Drawe Values: "+drawerDrawee.getValue());
                    // A null value throws NullPointerException, and an empty customer number
                    // throws explicitly. Both produce the same message.
                    drawerDraweeCode=((Customer)(drawerDrawee.getValue())).getCustomerNumber();
                    if(drawerDraweeCode.length()<1)throw new Exception();
                }catch(Exception ex){
                    error=true;
                    message+=(message.length()>0?"\n":"");
                    message+="Please select the customer issuing the cheque";
                }
            }else{
                try{
                    drawerDraweeCode=((Vendor)(drawerDrawee.getValue())).getVendorNumber();
                    if(drawerDraweeCode.length()<1)throw new Exception();
                }catch(Exception ex){
                    error=true;
                    message+=(message.length()>0?"\n":"");
                    message+="Please select the vendor receiving the cheque";
                }
                try{
                    // Codes below 1 are rejected. Customer entries skip this check and send
                    // issuingBank 0.
                    myIssuingBank=issuingBank.getValue().getCode();
                    if(myIssuingBank<1)throw new Exception();
                }catch(Exception ex){
                    error=true;
                    message+=(message.length()>0?"\n":"");
                    message+="Please select the bank issuing the cheque";
                }
            }
            try{
                // Any text that Double.parseDouble accepts is used, so " 1500.50 " becomes 1500.5
                // after trimming.
                myAmount=Double.parseDouble(amount.getText().trim());
            }catch(Exception ex){
                error=true;
                message+=(message.length()>0?"\n":"");
                message+="Please enter a valid amount";
            }
            
            if(error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }else{
                // A LinkedHashMap keeps the parameters in insertion order.
                Map<String,Object> params=new LinkedHashMap<>();
                params.put("id", myId);
                params.put("drawerDraweeCode", drawerDraweeCode);
                params.put("chequeNo", myChequeNo);
                params.put("issueDate", myIssueDate);
                params.put("maturityDate", myMaturityDate);
                params.put("amount", myAmount);
                params.put("issuingBank", myIssuingBank);
                params.put("type", getType());
                // The server's reply is read as a JsonResponses. On success the message goes to
                // GeneralListController's static pane, because this window closes right away. On
                // failure the message stays here and the dialog remains open.
                String response=Config.loadDataFromPhp("mastercreate?type=cheque_register",params,getUser());
                JsonResponses jr=new Gson().fromJson(response,JsonResponses.class);
                if(jr.isStatus()){
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    ((Stage)(saveChanges.getScene().getWindow())).close();
                }else{
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
        // Sends the current items as JSON to Config's selection helper and sets the returned
        // object as the value, typed to match the current Type.
        searchDrawerDrawee.setOnAction(e->{
            Gson gson=new Gson();
            if(getType().equals(Type.CUSTOMER)){
                String response=new Config().getObjectFromSelection("customer",gson.toJson(drawerDrawee.getItems()),getUser());
                Customer customer=gson.fromJson(response, Customer.class);
                drawerDrawee.setValue(customer);
            }else{
                String response=new Config().getObjectFromSelection("vendor",gson.toJson(drawerDrawee.getItems()),getUser());
                Vendor vendor=gson.fromJson(response, Vendor.class);
                drawerDrawee.setValue(vendor);
            }
        });
        bank.setOnAction(e->{
            if(getType().equals(Type.CUSTOMER)){
                
            }
        });
    }

    /**
     * Each constant's name is shown verbatim as the drawer/drawee label and prompt.
     */
    public static enum Type{
        CUSTOMER,
        VENDOR
    }
}
