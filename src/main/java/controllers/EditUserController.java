/*
 * Edits an existing user account in a JavaFX form and sends the changes to the server. setUser
 * stores the session user and starts background threads that fill the customer, role, employee,
 * location, pricing-group and bank combo boxes, while setToEdit copies the chosen record into the
 * fields. The save button checks the inputs on the FX thread, turns each combo selection into a
 * number or account code, and posts everything to "masterupdate?type=updateuser" under the session
 * user. When the reply reports success, the window closes. Both setters touch injected controls,
 * so they must run after FXML loading has called initialize.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.Employee;
import classes.JsonResponses;
import classes.PricingGroup;
import classes.ShopLocation;
import classes.User;
import classes.UserRoles;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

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
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class EditUserController implements Initializable {
    
    /**
     * Session user. The lookups in setUser and loadCustomers and the save request are all made on
     * its behalf, so setUser has to be called before the save button can send anything.
     */
    private User user;
    
    @FXML
    private VBox holder;
    
    @FXML
    private TextField userName;
    
    @FXML
    private TextField fullName;
    
    @FXML
    private TextField emailAddress;
    
    @FXML
    private JFXButton addUser;
    
    @FXML
    private JFXButton reset;
    
    @FXML
    private TextField phoneNumber;
    
    @FXML
    private PasswordField password;
    
    @FXML
    private NotificationPane notificationPane;
    
    @FXML
    private ComboBox<UserRoles> userRole;
    
    /**
     * Record shown in the form; at save time only its id is read again, to name the row being
     * updated.
     */
    private User toEdit;
    
    @FXML
    private ComboBox<ShopLocation> warehouse;
    
    @FXML
    private ComboBox<PricingGroup> pricingGroup;
    
    @FXML
    private ComboBox<Customer> receivablesAccount;
    
    @FXML
    private Button searchCustomer;
    
    @FXML
    private ComboBox<Bank> defaultBank;
    
    @FXML
    private ComboBox<Employee> employeeAccount;

    public User getUser() {
        return user;
    } 

    /**
     * Stores the session user and starts two daemon threads, one for customers and one for the
     * other five lookup lists, so the two groups load side by side.
     */
    public void setUser(User user) {
        this.user = user;
        
        loadCustomers();
        
        // call() runs off the FX thread, so every control change inside it is wrapped in
        // Platform.runLater, while the five lookups themselves run here one after another.
        Task task1= new Task<Void>(){

            @Override
            public Void call(){
                Platform.runLater(()->{
                    notificationPane.setText("Loading Values. Please wait");
                    Node n = new ProgressIndicator();
                    notificationPane.setGraphic(n);
                    notificationPane.show();
                });
              
                ObservableList<UserRoles> allRoles = new UserRoles().getAllRoles(user);
                ObservableList<Employee> allEmployee = new Employee().getAllEmployees(user);
                ObservableList<ShopLocation> allLocations= new ShopLocation().getAllLocations(user);
                ObservableList<PricingGroup> allGroups = new PricingGroup().getPricingGroups(user);
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
             
                // All five lists are applied in one FX-thread pass, and the "Loading" notice is
                // hidden in that same pass, so the notice stays up until every box has its items.
                Platform.runLater(()->{
                    warehouse.setItems(allLocations);
                    userRole.setItems(allRoles);
                    employeeAccount.setItems(allEmployee);
                    pricingGroup.setItems(allGroups);
                    defaultBank.setItems(allBanks);
                    notificationPane.hide();
                });
                return null;
            }
        };
        
        Thread backgroundThread = new Thread(task1);
        // Daemon threads do not keep the JVM alive, so closing the application while a lookup is
        // still pending does not hang it.
        backgroundThread.setDaemon(true);
        
        backgroundThread.start();
    }
    
    public User getToEdit() {
        return toEdit;
    }

    /**
     * Copies the record into the form. The password field is not touched, so whatever is typed
     * there at save time is what gets sent.
     */
    public void setToEdit(User toEdit) {
        this.toEdit = toEdit;
        
        userName.setText(toEdit.getUserName());
        fullName.setText(toEdit.getFullName());
        phoneNumber.setText(toEdit.getPhone());
        emailAddress.setText(toEdit.getEmail());
        userRole.setValue(toEdit.getUserRole());
        employeeAccount.setValue(toEdit.getEmployee());
        receivablesAccount.setValue(toEdit.getReceivablesAccount());
        warehouse.setValue(toEdit.getWarehouse());
        pricingGroup.setValue(toEdit.getPricingGroup());
        defaultBank.setValue(toEdit.getDefaultBank());
        
    }
    
    /**
     * Fetches all customers for the receivables box in the background, sorted by name, and shows
     * the loader graphic on the search button while that runs.
     */
    private void loadCustomers(){
         // The current graphic is taken on the calling thread before the task swaps in the loader,
         // so it can be put back once the list arrives.
         Node original = searchCustomer.getGraphic();
        
        Task task1 = new Task<Void>(){
            @Override
            public Void call(){
                
                Platform.runLater(()->searchCustomer.setGraphic(Config.getLoader()));
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(user);
                
                // Sorting happens on the background thread before the list is handed to the
                // control, so the FX thread only receives an already ordered list.
                allCustomers.sort(Comparator.comparing(Customer::getCustomerName));
                Platform.runLater(()-> {
                    receivablesAccount.setItems(allCustomers);
                    searchCustomer.setGraphic(original);
                });
                
                return null;
            }
        };
        
        Thread backgroundThread= new Thread(task1);
        backgroundThread.setDaemon(true);
        
        backgroundThread.start();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        // The reset button closes the window instead of clearing the fields, which discards any
        // unsaved edits.
        reset.setOnAction((e)->{
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });
        
        // The injected field is replaced by what setUpNotificationPane returns for the holder box,
        // and every later message goes to that returned pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane,holder);
        // These validators only decorate the two empty fields. The save handler below repeats the
        // checks itself and adds the four-character username minimum.
        ValidationSupport vs = new ValidationSupport();
        
        vs.registerValidator(userName,
                Validator.createEmptyValidator("Username is required"));
        
        vs.registerValidator(fullName,
                Validator.createEmptyValidator("Full Name is required"));
        
        // Collects all problems into one message before deciding, and each entry after the first
        // starts on a new line. For example, an empty username with no role selected gives
        // "Username is mandatory. " followed by a line break and "Please select the user role ".
        addUser.setOnAction((e)->{
            
            String message= "";
            boolean error = false;
            
            String tUserName= userName.getText().trim();
            
            try{
                if(tUserName.equals("")){
                    error=true;
                    message += "Username is mandatory. ";
                }else if(tUserName.length() < 4){
                    error=true;
                    message += "Username must be a minimum of 4 characters. ";
                }
            }catch(NullPointerException t){
                error = true;
                message = "Username is mandatory. ";
            }
            
            String tFullName = fullName.getText().trim();
            
            try{
                if(tFullName.equals("")){
                    error=true;
                    message+=((message.length() > 0)?"\n":"");
                    message += "Full Name is mandatory. ";
                }
            }catch(NullPointerException t){
                error=true;
                message+=((message.length() > 0)?"\n" : "");
                message += "Full Name is mandatory. ";
            }
            
            // Optional selections: when a box has no value, getValue() returns null and the call
            // on it throws. The catch then sends an empty code or 0 in its place.
            String tReceivablesAccount;
            
            try{
                tReceivablesAccount = receivablesAccount.getValue().getCustomerNumber();
            }catch(Exception t){
                tReceivablesAccount = "";
            }
            
            int tWarehouse;
            
            try {
                tWarehouse = warehouse.getValue().getId();
            } catch (Exception ex) {
                tWarehouse = 0;
            }
            
            int tPricingGroup;
            
            try{
                tPricingGroup = pricingGroup.getValue().getId();
            }catch(Exception t){
                tPricingGroup = 0;
            }
            
            int tBank;
            
            try{
                tBank = defaultBank.getValue().getCode();
            }catch(Exception t){
                tBank = 0;
            }
            
            // The role is the only combo box whose missing value blocks the save.
            int roleId;
            
            try{
                roleId = userRole.getValue().getId();
            }catch(Exception t){
                roleId  = 0;
                error=true;
                
                message+=((message.length() > 0 ) ? "\n":"");
                message+="Please select the user role ";
            }
            
            String tPassword = password.getText().trim();

            String tEmployeeAccount;
            
            try{
                tEmployeeAccount = employeeAccount.getValue().getEmployeeNumber();
            }catch(Exception o){
                tEmployeeAccount = "";
            }
            
            // Any recorded problem is shown with the times icon, and no request is made.
            if(error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }else{
            
            try{
                
                String tPhoneNumber = phoneNumber.getText().trim();
                String tEmailAddress = emailAddress.getText().trim();
                
                // LinkedHashMap keeps the parameters in the order they are put.
                Map<String,Object> params = new LinkedHashMap<>();
                // The id finds the edited user's record, so the username can change too.
                params.put("id", toEdit.getId());
                params.put("userName", tUserName);
                params.put("fullName", tFullName);
                params.put("emailAddress", tEmailAddress);
                params.put("phoneNumber",tPhoneNumber);
                params.put("roleId", roleId);
                params.put("employeeAccount", tEmployeeAccount);
                params.put("receivablesAccount",tReceivablesAccount);
                params.put("warehouse",tWarehouse);
                params.put("pricingGroup",tPricingGroup);
                params.put("defaultBank",tBank);
                params.put("password", tPassword);
                
                // Posts the form under the session user. The raw reply is printed to standard
                // output before it is parsed.
                String response = Config.loadDataFromPhp("masterupdate?type=updateuser", params,getUser());
                
                System.out.println(response);
                
                JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
                
                // On success the text fields are cleared and the window is closed; the reply
                // message is still set on the pane afterwards.
                if(jr.isStatus()){
                    userName.setText("");
                    fullName.setText("");
                    phoneNumber.setText("");
                    emailAddress.setText("");
                    password.setText("");
                    Stage newStage = (Stage)addUser.getScene().getWindow();
                    newStage.close();
                }  
                
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                
            }catch(Exception t){
                // Any failure in sending or parsing ends here with a generic message and the ban
                // icon. This includes a null reply, which makes jr null.
                notificationPane.setText("We experienced an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
            }
        });
 
        // Sends the current customer list as JSON to getObjectFromSelection. The returned JSON is
        // read as a Customer and set as the receivables value. Any exception is ignored, so the
        // earlier selection stays in place.
        searchCustomer.setOnAction((e)->{
            try{
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("customer", gson.toJson(receivablesAccount.getItems()), getUser());
                ((ComboBox)receivablesAccount).setValue(gson.fromJson(response,Customer.class));
            }catch(Exception t){
            
            }
        });
        
    }   
    
}
