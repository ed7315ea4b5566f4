/*
 * Form for entering a payment voucher to a landlord, saving it, deleting it and posting it.
 * setUser loads properties, landlord vendors, banks and payment methods on a background thread,
 * and choosing a property copies its landlord into the vendor field. setPaymentVoucher fills the
 * form from an existing voucher and disables every action button once it is posted. save collects
 * the fields, takes a number from number series 11 when the voucher label is empty, sends
 * everything to the server and shows the reply. Post and post-and-new both run save first and only
 * then ask for confirmation and post the saved number.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.PaymentVoucher;
import classes.Property;
import classes.Units;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 *
 */
public class LandlordDisbursementVoucher implements Initializable {

    ObservableList<Vendor> allVendors = FXCollections.observableArrayList();
    private User user;
    /**
     * Stays null until setPaymentVoucher is called.
     */
    PaymentVoucher paymentVoucher;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    
    @FXML
    private Label voucherNumber;
    
    @FXML
    private ComboBox<Vendor> myVendor;
    
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private TextField externalRefNo;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private TextArea beingPaymentFor;
    
    @FXML
    private ComboBox<Property> property;
    @FXML
    private ComboBox<Units> unit;
    @FXML
    private TextField amount;
    
    @FXML
    private Hyperlink userName;
    
    @FXML
    private JFXButton deleteVoucher;
    @FXML
    private JFXButton save;
    
    @FXML
    private JFXButton postVoucher;
    @FXML
    private JFXButton postAndNew;

    public ObservableList<Vendor> getAllVendors() {
        return allVendors;
    }

    public void setAllVendors(ObservableList<Vendor> allVendors) {
        this.allVendors = allVendors;
    }

    public User getUser() {
        return user;
    }

    /**
     * The background task reads the user argument directly; only properties are sorted by name,
     * and the other lists keep the server's order.
     */
    public void setUser(User user) {
        this.user = user;
        Task task = new Task<Void>() {
            @Override public Void call() {
                Platform.runLater(()->{
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<Property> allProperties = new Property().getAllProperties(user);
                allProperties.sort(Comparator.comparing(Property::getName));
                ObservableList<Vendor> landlords = new Vendor().getAllVendors("landlord", user);
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
                ObservableList<PaymentMethod> allMethods = new PaymentMethod().getAllPaymentMethods(user);
                // The lists are handed to the controls on the FX thread, where the window is laid out.
                Platform.runLater(()->{
                    property.setItems(allProperties);
                    myVendor.setItems(landlords);
                    bank.setItems(allBanks);
                    paymentMethod.setItems(allMethods);
                    notificationPane.hide();
                });
                return null;
            }
        };
        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }

    public PaymentVoucher getPaymentVoucher() {
        return paymentVoucher;
    }

    /**
     * Each field sits in its own try so a missing or bad value leaves only that control unset. The
     * voucher itself must not be null, because the isPosted check at the end is not guarded.
     */
    public void setPaymentVoucher(PaymentVoucher paymentVoucher) {
        this.paymentVoucher = paymentVoucher;
        
        // set the values
        try{
            voucherNumber.setText(paymentVoucher.getPvNo());
        }catch(Exception e){
            
        }
        try{
            myVendor.setValue(paymentVoucher.getVendor());
        }catch(Exception r){
            
        }
        try{
            bank.setValue(paymentVoucher.getBank());
        }catch(Exception e){
            
        }
        try{
            paymentMethod.setValue(paymentVoucher.getPaymentMethod());
        }catch(Exception e){
            
        }
        try{
            externalRefNo.setText(paymentVoucher.getExternalRef());
        }catch(Exception e){
            
        }
        try{
            // LocalDate.parse accepts only ISO form such as 2024-01-31, which is the form save
            // sends; any other text leaves the picker empty.
            LocalDate localDate = LocalDate.parse(paymentVoucher.getPaymentDate());
            paymentDate.setValue(localDate);
        }catch(Exception r){
            
        }
        try{
            beingPaymentFor.setText(paymentVoucher.getPaymentDescription());
        }catch(Exception e){
            
        }
        try{
            amount.setText(paymentVoucher.getAmount()+"");
        }catch(Exception e){
            
        }
        // Disabling all four buttons leaves a posted voucher viewable only; the fields stay
        // editable but nothing can be saved or posted.
        if(paymentVoucher.isPosted()){
            deleteVoucher.setDisable(true);
            postVoucher.setDisable(true);
            postAndNew.setDisable(true);
            save.setDisable(true);
        }
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Only a non-null property updates the vendor; clearing the property leaves the chosen
        // vendor as it is.
        property.setOnAction(e->{
            if(property.getValue() != null){
                myVendor.setValue(property.getValue().getLandlord());
            }
        });
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        
        // These validators only mark empty controls; save does not consult them and sends blanks
        // as empty strings or zero codes.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(myVendor, Validator.createEmptyValidator("Please select the vendor"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select the bank"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Please select the payment method"));
        vs.registerValidator(paymentDate, Validator.createEmptyValidator("Please select the payment date"));
        vs.registerValidator(beingPaymentFor, Validator.createEmptyValidator("Please enter payment description"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter the amount"));
        
        // the button actions
        save.setOnAction(e->{
            save();
        });
        deleteVoucher.setOnAction(e->{
            // A blank number means the voucher was never saved, so the window just closes;
            // otherwise the server deletes it and the window closes only on success.
            String tVoucherNo = voucherNumber.getText().trim();
            if(tVoucherNo.equals(null) || tVoucherNo.equals("")){
                Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                stage.close();
            }
            else{
                JsonResponses jr = new PaymentVoucher().deletePV(tVoucherNo, getUser());
                if(jr.isStatus()){
                    Stage stage = (Stage) deleteVoucher.getScene().getWindow();
                    stage.close();
                }
                else{
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
        postVoucher.setOnAction(e->{
            // save runs first, so unsaved edits are stored and a new voucher gets its number; the
            // label read next then holds the number save wrote.
            if(save()){
                try{
                    String tVoucherNo = voucherNumber.getText().trim();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post payment voucher number "+tVoucherNo+"?");
                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK posts; Cancel or closing the dialog leaves the saved voucher
                    // unposted.
                    if (result.get() == ButtonType.OK){
                        try{
                            JsonResponses jr = new PaymentVoucher().postPV(tVoucherNo, getUser());
                            if(jr.isStatus()){
                                Stage stage = (Stage) postVoucher.getScene().getWindow();
                                stage.close();
                            }
                            else{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }
                        }
                        catch(Exception t){
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            t.printStackTrace();
                        }
                    }
                }
                catch(Exception r){
                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
        // Same flow as post. After a successful post the window stays open and every input is
        // cleared, so a new voucher can be entered.
        postAndNew.setOnAction(e->{
            if(save()){
                try{
                    String tVoucherNo = voucherNumber.getText().trim();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post payment voucher number "+tVoucherNo+"?");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK){
                        try{
                            JsonResponses jr = new PaymentVoucher().postPV(tVoucherNo, getUser());
                            if(jr.isStatus()){
                                // Clearing the voucher number makes the next save treat the form
                                // as a new voucher and draw a fresh number.
                                voucherNumber.setText("");
                                property.setValue(null);
                                myVendor.setValue(null);
                                unit.setValue(null);
                                paymentMethod.setValue(null);
                                paymentDate.setValue(null);
                                bank.setValue(null);
                                amount.setText("");
                                beingPaymentFor.setText("");
                                externalRefNo.setText("");
                            }
                            else{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }
                        }
                        catch(Exception t){
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            t.printStackTrace();
                        }
                    }
                }
                catch(Exception r){
                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
            
        });
        
        amount.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Checks each typed character only, so pasted text or a second dot still gets
                // through and save's parse can reject it, for example 1.2.3.
                if (!event.getCharacter().matches("[0123456789.]")) {
                    // not a digit or a dot, so consume the event and do nothing
                    event.consume();
                }
            }
        });
    }    

    /**
     * Returns true only when the server reply reports success. An empty voucher label means a new
     * voucher; otherwise the label's number is sent again, so the same voucher is updated.
     */
    public boolean save(){
        String tVoucherNo = "";
        // Series 11 is read here on every call, but a number is drawn from it only for a new
        // voucher.
        NumberSeries nb = new NumberSeries(11, getUser());
        try{
            tVoucherNo = voucherNumber.getText().trim();
        }
        catch(Exception e){
            tVoucherNo = "";
        }
        boolean newVoucher = false;
        if(tVoucherNo.equals("")){
            // For example, on the first save the label is empty, so the next series number is
            // used; later saves reuse the number shown in the label.
            tVoucherNo = nb.getNextNumber();
            newVoucher = true;
        }
        String tVendor = "";
        try{
            tVendor = myVendor.getValue().getVendorNumber();
            if(tVendor.equals(null) || tVendor.trim().equals("")){
                tVendor = "";
            }
        }
        catch(Exception p){
            tVendor = "";
        }
        
        
        // A missing bank or payment method is sent as code 0, and a missing vendor or date as an
        // empty string.
        int tBank = 0;
        try{
            tBank = bank.getValue().getCode();
        }
        catch(Exception e){
            tBank = 0;
        }
        
        int tPaymentMethod = 0;
        try{
            tPaymentMethod = paymentMethod.getValue().getCode();
        }
        catch(Exception e){
            tPaymentMethod = 0;
        }
        
        String tPaymentRef = externalRefNo.getText().trim();
        
        String tPaymentDate = "";
        try{
            // LocalDate.toString gives the same ISO form that setPaymentVoucher parses back.
            tPaymentDate = paymentDate.getValue().toString();
        }
        catch(Exception r){
            tPaymentDate = "";
        }
        
        String tPaymentDescription = beingPaymentFor.getText().trim();
        
        String tAmount = amount.getText().trim();
        double mAmount = 0;
        try{
            // An empty or malformed amount stops here with a message, before any request is sent.
            mAmount = Double.parseDouble(tAmount);
        }
        catch(Exception r){
            notificationPane.setText("Please enter a valid value for amount");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
        
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("voucherNo", tVoucherNo);
            params.put("vendorNo", tVendor);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            params.put("paymentDescription", tPaymentDescription);
            params.put("amount", mAmount);

            String response = Config.loadDataFromPhp("mastercreate?type=paymentvoucher", params, getUser());

            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if(newVoucher){
                // For a new voucher the drawn number is marked used, and the label then shows the
                // number the server returns in overLoad1.
                nb.updateLastUsed(tVoucherNo);
                voucherNumber.setText(jr.getOverLoad1());
            }
            // The server's message is shown on success and on failure, with an icon chosen from
            // the status.
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if(!jr.isStatus()){
                return false;
            }
            else{
                return true;
            }
        }
        catch(Exception e){
            // Network, server or parse errors end here and fall through to return false.
            notificationPane.setText("We encountered an error while saving the payment voucher. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        return false;
    }
    
}
