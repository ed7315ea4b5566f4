/*
 * Drives a form for creating and editing customers or tenants, posting the entered values to a
 * server through Config.loadDataFromPhp and showing each reply in a NotificationPane. After FXML
 * injection, initialize wires the handlers. Callers then call setUser, which loads the lookup
 * lists on a background thread, then setCustomerType, which hides or relabels tabs, and optionally
 * setCustomer, which fills the form from an existing record. Whether the customer-number label is
 * empty decides between the create and update endpoints, both in the save handler and in the photo
 * path. imagePath is shared state: it starts at a placeholder image, and openFile replaces it for
 * unsaved customers so that the create request can send the chosen picture.
 */
package controllers;

import classes.Config;
import classes.Customer;
import classes.Floor;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PostingGroup;
import classes.PricingGroup;
import classes.Property;
import classes.Region;
import classes.Units;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class CustomerCardController implements Initializable {
    
    /**
     * setCustomerType acts only on "generalCustomer" or "tenant". The save handler compares this
     * value with "tenant" to decide whether next-of-kin and unit fields are required.
     */
    private String customerType;
    /**
     * Returned by getCustomer. The form is filled from it once, and saves read the controls rather
     * than this object.
     */
    private Customer customer;
    private User user;
    /**
     * Path of the photo sent with a create request. initialize points it at holder.png in the
     * working directory, and openFile replaces it when an unsaved customer picks a picture.
     */
    String imagePath = "";
    @FXML
    private VBox root;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TabPane holder;
    @FXML
    private Label customerNoLabel;
    /**
     * The text of this label is the customer number. Empty means unsaved, which selects the create
     * endpoint and a fresh number from the series.
     */
    @FXML
    private Label customerNo;
    @FXML
    private TextField firstName;
    @FXML
    private Button searchKRAPin;
    @FXML
    private TextField idNumber;
    @FXML
    private TextField phoneNumber;
    @FXML
    private TextField emailAddress;
    @FXML
    private TextField creditLimit;
    @FXML
    private TextField creditPeriod;
    @FXML
    private TextField contactPerson;
    @FXML
    private TextField contactPhone;
    @FXML
    private TextField contactPosition;
    @FXML
    private TextField contactEmailAddress;
    @FXML
    private TextArea remarks;
    @FXML
    private ComboBox<PostingGroup> postingGroup;
    @FXML
    private TextField kraPin;
    @FXML
    private DatePicker dateOfBirth;
    @FXML
    private JFXButton addCustomer;
    @FXML
    private ComboBox<PricingGroup> pricingGroup;
    @FXML
    private ComboBox<String> customerStatus;
    @FXML
    private JFXButton reset;
    @FXML
    private Tab generalDetailsTab;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private ComboBox<Vendor> salesRep;
    @FXML
    private Tab nextOfKinTab;
    @FXML
    private TextField kinName;
    @FXML
    private TextField kinIdNo;
    @FXML
    private TextField kinPhoneNo;
    @FXML
    private ComboBox<String> kinRelationship;
    @FXML
    private Tab unitAllocationTab;
    @FXML
    private ComboBox<Property> property;
    @FXML
    private ComboBox<Floor> floor;
    @FXML
    private ComboBox<Units> unit;
    @FXML
    private DatePicker entryDate;
    /**
     * Row holding dmsNo. It is hidden when Config.showDMSNo is false.
     */
    @FXML
    private HBox dmsNoHBox;
    @FXML
    private TextField dmsNo;

    public String getCustomerType() {
        return customerType;
    }

    /**
     * Touches injected controls directly, so it must run after FXML loading. The tenant lookups
     * read getUser() at call time, so they receive whatever user was set before this call.
     */
    public void setCustomerType(String customerType) {
        this.customerType = customerType;
        // "generalCustomer" drops the next-of-kin and unit tabs, and "tenant" relabels the form.
        // Any other value leaves the tabs as loaded.
        if(customerType.equalsIgnoreCase("generalCustomer")){
            holder.getTabs().remove(nextOfKinTab);
            holder.getTabs().remove(unitAllocationTab);
        }else if(customerType.equalsIgnoreCase("tenant")){
            customerNoLabel.setText("Tenant No:");
            addCustomer.setText("Add Tenant");            
            // Relationship choices are loaded through Config.getEnumText with the keys "customers"
            // and "next_of_kin_relationship".
            kinRelationship.setItems(new Config().getEnumText("customers", "next_of_kin_relationship", getUser()));            
            generalDetailsTab.setText("Tenant Details");     
            // Picking a property fires the property handler in initialize, which fills the floor
            // and unit lists.
            property.setItems(new Property().getAllProperties(getUser()));  
        }        
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Copies the record into the controls. Required fields are set directly, while each optional
     * one has its own try, so a failing getter or date conversion leaves only that control
     * unfilled.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        // A non-empty number here makes the next save go to masterupdate, and makes a photo choice
        // upload immediately through openFile.
        customerNo.setText(customer.getCustomerNumber());
        firstName.setText(customer.getCustomerName());
        idNumber.setText(customer.getCustomerId());
        phoneNumber.setText(customer.getCustomerPhone());
        emailAddress.setText(customer.getCustomerEmail());
        kraPin.setText(customer.getKraPin());
        postingGroup.setValue(customer.getCustomerPostingGroup());
        try{region.setValue(customer.getRegion());}catch (Exception e) { }
        try{salesRep.setValue(customer.getSalesRep());}catch (Exception e) { }
        // On any exception during conversion, the picker keeps whatever value it already held.
        try{dateOfBirth.setValue(Config.stringToLocalDate(customer.getDateOfBirth()));}catch (Exception e) { }        
        try{dmsNo.setText(customer.getDmsNo());}catch (Exception e) { }
        try{kinName.setText(customer.getKinName());}catch (Exception e) { }
        try{kinIdNo.setText(customer.getKinIdNo());}catch (Exception e) { }
        try{kinPhoneNo.setText(customer.getKinPhoneNo());}catch (Exception e) { }
        try{kinRelationship.setValue(customer.getKinRelationship());}catch (Exception e) { }
        try{property.setValue(customer.getProperty());}catch (Exception e) { }
        try{floor.setValue(customer.getFloor());}catch (Exception e) { }
        try{unit.setValue(customer.getUnit());}catch (Exception e) { }
        try{entryDate.setValue(Config.stringToLocalDate(customer.getEntryDate()));}catch (Exception e) { }
        try {
            byte[] imageByte = Base64.decodeBase64(customer.getImage());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            bis.close();                
        } catch (Exception e) { }
        try{pricingGroup.setValue(customer.getPricingGroup());}catch (Exception e) { }
        contactPerson.setText(customer.getContactPersonName());
        contactPhone.setText(customer.getContactPersonPhone());
        contactPosition.setText(customer.getContactPersonJobPosition());
        contactEmailAddress.setText(customer.getContactPersonEmail());
        remarks.setText(customer.getRemarks());
        // The credit period is cast to int before display, so a stored 30.0 shows as "30" and
        // survives the Integer.parseInt in the save handler. The credit limit keeps its decimal
        // form, such as "5000.0".
        creditPeriod.setText((int) customer.getCreditPeriod()+"");
        creditLimit.setText(customer.getCreditLimit()+"");
        // Only relabels the button. The endpoint choice depends on customerNo, not on this text.
        addCustomer.setText("Save Changes");
    }

    public User getUser() {
        return user;
    }

    /**
     * Stores the user, then loads posting groups, regions, sales reps and pricing groups on a
     * daemon thread so the form opens without waiting. The combo boxes stay empty until the second
     * runLater runs.
     */
    public void setUser(User user) {
        this.user = user;
        Task<Void> task = new Task<Void>() {
            @Override public Void call() {
                // call() runs off the FX thread, so controls are touched only through
                // Platform.runLater.
                Platform.runLater(()->{                    
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // The argument 1 and the "Sales Rep" filter string are passed to the loaders as
                // given.
                ObservableList<PostingGroup> allGroups = new PostingGroup().getAllPostingGroups(1,user);        
                ObservableList<Region> allRegions = new Region().getAllRegions(user);
                ObservableList<Vendor> allReps = new Vendor().getAllVendors("Sales Rep",user);
                ObservableList<PricingGroup> allPrices = new PricingGroup().getPricingGroups(user);                
                // Status choices are fixed here rather than loaded, and the first one, "Active",
                // becomes the default.
                ObservableList<String> allStatus = FXCollections.observableArrayList();
                allStatus.add("Active");
                allStatus.add("Blocked - Sales");
                allStatus.add("Blocked - Payments");
                allStatus.add("Blocked");
                allStatus.add("Archived");                
                Platform.runLater(()->{  
                    postingGroup.setItems(allGroups);
                    region.setItems(allRegions);
                    salesRep.setItems(allReps);
                    pricingGroup.setItems(allPrices);                    
                    customerStatus.setItems(allStatus);      
                    customerStatus.setValue(allStatus.get(0));
                    // The loading notice is hidden only after every list has been installed.
                    notificationPane.hide();
                });
                return null;
            }
        };

        // Run the task in a background thread
        Thread backgroundThread = new Thread(task);
        // Terminate the running thread if the application exits
        backgroundThread.setDaemon(true);
        // Start the thread
        backgroundThread.start();
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible means hiding the row also frees its layout space, not just
        // its drawing.
        dmsNoHBox.managedProperty().bind(dmsNoHBox.visibleProperty());                 
        if(!Config.showDMSNo){dmsNoHBox.setVisible(false);}
        
        
        //setup image support
        String path = System.getProperty("user.dir");         
        // Backslashes become forward slashes, so a working directory of C:\app gives
        // C:/app/holder.png. The "Reset to Default" item reuses the same base path.
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";
        
        // This button closes the window. It does not clear the fields.
        reset.setOnAction(e->{
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });
        
        // Selecting a property fetches its floors and all of its units on a daemon thread, then
        // swaps both lists on the FX thread. If the selection is null, call() throws, the task
        // ends as failed, and both lists keep their old items.
        property.setOnAction(e->{
            Task<Void> task = new Task<Void>(){
                @Override
                public Void call() {                                            
                    final String propertyCode = property.getValue().getPropertyCode();                    
                    final ObservableList<Floor> floors = new Floor().getAllFloors(propertyCode,getUser());
                    final ObservableList<Units> units = new Units().getAllUnits(propertyCode, getUser());
                    Platform.runLater(()->{ floor.setItems(floors); unit.setItems(units); });
                    return null;
                }
            };            
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        });
        
        // Narrows the unit list to the chosen floor, replacing the property-wide list set by the
        // property handler. It needs both a property and a floor selected, or the task fails and
        // the list stays as it was.
        floor.setOnAction(e->{
            Task<Void> task = new Task<Void>(){
                @Override
                public Void call() {                                            
                    final String propertyCode = property.getValue().getPropertyCode();                    
                    // The floor id is turned into text by concatenation because getFloorUnits
                    // takes it as a string.
                    final String floorId = floor.getValue().getFloorId() + "";
                    final ObservableList<Units> units = new Units().getFloorUnits(propertyCode, floorId, getUser());
                    Platform.runLater(()->unit.setItems(units));
                    return null;
                }
            };            
            Thread backgroundThread = new Thread(task);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        });
                
        // Offers to upload a picture or revert to the placeholder. Both routes end in openFile.
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(e->{
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            // The first filter accepts both extensions, and the other two narrow the choice to
            // one.
            chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG", "*.png"));
            // Returns null when the dialog is cancelled, in which case nothing happens.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });
        
        MenuItem reset = new MenuItem("Reset to Default");
        final String myPath = path;
        // Reverting goes through openFile, so for a saved customer the placeholder is uploaded at
        // once as their new photo.
        reset.setOnAction(e->{
            String fileLocation = myPath + "/holder.png";                        
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });
        imageOptions.getItems().addAll(upload,reset);
        
        // Only marks the listed controls when they are empty. It does not stop a save, which
        // relies on the checks in the addCustomer handler.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));
        validationSupport.registerValidator(kraPin, Validator.createEmptyValidator("KRA PIN is required"));
        validationSupport.registerValidator(kinIdNo, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(kinName, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(kinPhoneNo, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(property, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(unit, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(entryDate, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(dateOfBirth, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(postingGroup, Validator.createEmptyValidator("Required"));
        
        //initialize notification pane
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // A PIN of fewer than 4 characters after trimming, such as "A12", shows an error without
        // contacting the server. Otherwise the raw response text is shown with the check icon,
        // whatever it says.
        searchKRAPin.setOnAction(e->{
            String myKra = kraPin.getText().trim();
            if(myKra.length() < 4) {
                notificationPane.setText("Please enter a valid kra pin");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }else{
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("kraPin", myKra);
                // Sends the trimmed PIN as the only parameter.
                String response = Config.loadDataFromPhp("masterfetch?type=krapinlookup", params, getUser());                        
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.setText(response);
                notificationPane.show();
            }
        });
        
        // The button is disabled first so a second click cannot start another save. Every exit
        // path below re-enables it.
        addCustomer.setOnAction(e->{
            addCustomer.setDisable(true);
            
            //get values
            String customerName; try{customerName = firstName.getText().trim();}catch(Exception u){customerName = "";}
            // Each read falls back to "" when the control returns null text, since trim() on null
            // throws.
            String idNo; try{idNo = idNumber.getText().trim();}catch(Exception y){idNo = "";}
            String phoneNo; try{phoneNo = phoneNumber.getText().trim();}catch(Exception y){phoneNo = "";}
            String email; try{email = emailAddress.getText().trim();}catch(Exception y){email = "";}
            String pin; try{pin = kraPin.getText().trim();}catch(Exception y){pin = "";}
            String tPostingGroup; try{tPostingGroup = postingGroup.getValue().getCode() + "";}catch(Exception y){tPostingGroup = "";}
            String tSalesRep; try{tSalesRep = salesRep.getValue().getVendorNumber();}catch(Exception y){tSalesRep = "";}
            // A region or pricing group that has not been selected is sent as 0.
            int regionCode = 0; try {regionCode = region.getValue().getId();} catch (Exception y) {regionCode = 0;}             
            int tPricingGroup = 0; try {tPricingGroup = pricingGroup.getValue().getId();} catch (Exception y) {tPricingGroup = 0;} 
            double tCreditLimit = 0; 
            int tCreditPeriod = 0;
            try {
                // Blank or unparsable input such as "abc" becomes 0. The credit period accepts
                // whole numbers only, so "12.5" also becomes 0.
                tCreditLimit = Double.parseDouble(creditLimit.getText().trim());  
            } catch (Exception y) {tCreditLimit = 0;}             
            try {
                tCreditPeriod = Integer.parseInt(creditPeriod.getText().trim());
            } catch (Exception y) {tCreditPeriod = 0;}             
            String tContactPerson = ""; try {tContactPerson = contactPerson.getText().trim();} catch (Exception y) {tContactPerson = "";}  
            String tContactPhone = ""; try {tContactPhone = contactPhone.getText().trim();} catch (Exception y) {tContactPhone = "";}  
            String tContactPosition = ""; try {tContactPosition = contactPosition.getText().trim();} catch (Exception y) {tContactPosition = "";}  
            String tContactEmail = ""; try {tContactEmail = contactEmailAddress.getText().trim();} catch (Exception y) {tContactEmail = "";}  
            String tRemarks = ""; try {tRemarks = remarks.getText().trim();} catch (Exception y) {tRemarks = "";}  
            String tDMSNo = ""; try {tDMSNo = dmsNo.getText().trim();} catch (Exception y) {tDMSNo = "";} 
             // If converting the picker value throws, the date is sent as "".
             String date;
            try{   
                LocalDate dob = dateOfBirth.getValue();
                date = Config.localDateToString(dob);
            }catch(Exception t){date = "";}   
            
            /**
             * Below are parameters for Next of Kin
             */
            String tKinName = ""; 
            // These stay "" for non-tenant customers, and are still sent as empty parameters.
            String tKinIdNo = "";
            String tKinPhoneNo = "";
            String tKinRelationship = "";
            String tProperty = "";
            String tFloor = "";
            String tUnit = "";
            String tEntryDate = "";
            
            //check for empty values
            ObservableList<String> requiredFields = FXCollections.observableArrayList(customerName,phoneNo,pin,tPostingGroup,date);
            ObservableList<String> requiredHeaders = FXCollections.observableArrayList("Customer Name","Phone No","KRA PIN","Customer Posting Group","Date of Incorporation");            
            // With MANDATORY_CUSTOMER_REG set, the ID number is appended as a sixth field labelled
            // "Reg No".
            if(Config.MANDATORY_CUSTOMER_REG){requiredFields.add(idNo);requiredHeaders.add("Reg No");}
            int[] lengths = {3,3,10,0,1,5};
            JsonResponses jr = new Config().checkRequiredFields(requiredFields, requiredHeaders, lengths);
            // The save continues only when the returned status is false. A true status takes the
            // else branch, which shows jr's message instead.
            if(!jr.isStatus()){
                boolean error = false; String message = "";
                // Every tenant field is checked even after one fails, so the message lists every
                // gap at once.
                if(getCustomerType().equalsIgnoreCase("tenant")) {
                    try { 
                        // An empty trimmed value is turned into an exception so it shares the
                        // catch with a null control.
                        tKinName = kinName.getText().trim(); if (tKinName.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        error = true; message = "Please enter the next of kin name";
                    }

                    try { 
                        tKinIdNo = kinIdNo.getText().trim(); if (tKinIdNo.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        // A newline goes in only when earlier text exists. For example, a missing
                        // name and ID give two lines with no leading blank line.
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please enter the next of kin ID No";
                    }

                    try { 
                        tKinPhoneNo = kinPhoneNo.getText().trim(); if (tKinPhoneNo.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please enter the next of kin Phone No";
                    }

                    try { 
                        tKinRelationship = kinRelationship.getValue().trim(); if (tKinRelationship.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please select the next of kin relationship";
                    }

                    try { 
                        tProperty = property.getValue().getPropertyCode().trim(); if (tProperty.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please select property to assign the tenant";
                    }

                    try { 
                        // A missing unit makes getValue() return null, so the call throws and
                        // lands in the catch.
                        tUnit = unit.getValue().getUnitId() + ""; if (tUnit.length()==0) throw new Exception(); 
                    } catch (Exception i) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please select unit to assign the tenant";
                    }
                    // The floor has no length check. Only a missing selection counts as an error.
                    try {
                        tFloor = floor.getValue().getFloorId() + ""; 
                    } catch (Exception p) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please select floor to assign the tenant";
                    }
                    try {
                        tEntryDate = Config.localDateToString(entryDate.getValue()); 
                    } catch (Exception u) {
                        error = true; message += (message.length() > 0 ? "\n" : ""); message += "Please eneter the tenant entry date";
                    }
                }
                
                // On any tenant error nothing is sent, and the button is re-enabled so the user
                // can correct the form.
                if(error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    addCustomer.setDisable(false);  
                }else{                    
                    try{
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.setText("Adding Customer. Please wait...");
                        notificationPane.show();
                        String customerNumber = "";
                        boolean newCustomer = false;
                        // The series object is built up front, but a number is taken from it only
                        // when the label is empty.
                        NumberSeries nb = new NumberSeries(6,getUser());
                        try{
                            // An empty or null label marks a new customer and draws the next
                            // number. After a successful create the label shows that number, so a
                            // second click updates instead of creating again.
                            if(customerNo.getText().trim().length()<1){throw new Exception();}
                            customerNumber = customerNo.getText().trim();                    
                        }catch(Exception u){newCustomer = true;customerNumber = nb.getNextNumber();}    

                        //convert image to json
                        ByteArrayOutputStream ba = Config.readFileBytes(imagePath);
                        // The whole file at imagePath is read and Base64-encoded as UTF-8 text.
                        // This happens even for updates, where the result is not sent.
                        String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));   

                        //prepare request
                        Map<String,Object> params = new LinkedHashMap<>();
                        // These keys are what the server receives. The name is sent twice, under
                        // "customerName" and "name".
                        params.put("customerNo", customerNumber);
                        params.put("customerName", customerName);
                        params.put("name", customerName);
                        params.put("idNo", idNo);
                        params.put("phoneNo", phoneNo);
                        params.put("email", email);
                        params.put("kraPin", pin);
                        params.put("dateOfBirth", date);
                        params.put("postingGroup", tPostingGroup);
                        params.put("salesAgent", tSalesRep);   
                        params.put("region", regionCode);
                        params.put("pricingGroup", tPricingGroup);
                        params.put("creditLimit", tCreditLimit);  
                        params.put("creditPeriod", tCreditPeriod); 
                        params.put("customerType", getCustomerType());
                        params.put("kinName", tKinName);
                        params.put("kinIdNo", tKinIdNo);
                        params.put("kinPhoneNo", tKinPhoneNo);
                        params.put("kinRelationship", tKinRelationship);
                        params.put("property", tProperty);
                        params.put("floor", tFloor);
                        params.put("unit", tUnit);
                        params.put("entryDate", tEntryDate);
                        params.put("contactPerson", tContactPerson);
                        params.put("contactPhone", tContactPhone);
                        params.put("contactPosition", tContactPosition);
                        params.put("contactEmail", tContactEmail);
                        params.put("remarks", tRemarks);
                        params.put("dmsNO", tDMSNo);
                        Gson g = new Gson();  
                        String url = "mastercreate?type=customer";
                        // The photo goes only with a create. Saved customers change their photo
                        // through openFile.
                        if(!newCustomer){url = "masterupdate?type=customer";}else{params.put("photo", photoJson);}
                        String response = Config.loadDataFromPhp(url, params, getUser());   
                        System.out.println(response);
                        // The reply is parsed as JsonResponses, and its message and status-driven
                        // icon are shown for both success and failure.
                        JsonResponses myResponse = g.fromJson(response,JsonResponses.class);
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(myResponse.getIconFromStatus());
                        notificationPane.show();
                        // The number is recorded as used only after the server accepts a new
                        // customer, so a failed create leaves the series unchanged.
                        if(myResponse.isStatus() && newCustomer){                    
                            nb.updateLastUsed(customerNumber); customerNo.setText(customerNumber);
                        }
                        addCustomer.setDisable(false);
                    }catch(Exception t){
                            notificationPane.setText("We encountered an error while processing your request. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            addCustomer.setDisable(false); 
                    }
                }
            }else{
                addCustomer.setDisable(false);                       
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });       
    }
    
    /**
     * Nulls the identity, next-of-kin and allocation controls, while contact details, credit,
     * remarks, pricing group and status are left as they are. A null customer number sends the
     * next save and photo choice down the new-customer branch, because trim() on null throws into
     * it.
     */
    private void clear(){
        customerNo.setText(null);
        firstName.setText(null);
        idNumber.setText(null);
        phoneNumber.setText(null);
        emailAddress.setText(null);
        dateOfBirth.setValue(null);
        kraPin.setText(null);
        region.setValue(null);
        postingGroup.setValue(null);
        salesRep.setValue(null);
        kinName.setText(null);
        kinIdNo.setText(null);
        kinPhoneNo.setText(null);
        kinRelationship.setValue(null);
        property.setValue(null);
        floor.setValue(null);
        unit.setValue(null);
        entryDate.setValue(null);
    }
    
    /**
     * Handling depends on whether the customer is saved. For an unsaved one the path is only
     * remembered for the create request. For a saved one the file is read, encoded and posted at
     * once to masterupdate?type=customerprofilephoto.
     */
    private void openFile(File file){
        boolean newCustomer = false; String tCustomerNo = "";        
        try{
            tCustomerNo = customerNo.getText().trim(); 
            // An empty or null number marks the customer as unsaved.
            if(tCustomerNo.length()<=0){throw new Exception();}
            newCustomer = false;
        }catch(Exception y){newCustomer = true;}
        if(newCustomer){
            try{
                // If building the Image throws, imagePath keeps its previous value.
                Image image = new Image(file.toURI().toString());  
                imagePath = file.getPath();
            }catch(Exception e){}
        }else{
            try{
                Image image = new Image(file.toURI().toString());                    
                try{                            
                    Image im = new Image(file.toURI().toString());                            
                    ImageView loader = new ImageView(im);
                    loader.setFitHeight(30);  loader.setFitWidth(30);                                                 
                    notificationPane.setGraphic(loader);
                    // The "dark" style class is added to the pane before the progress notice is
                    // shown.
                    notificationPane.getStyleClass().add("dark");
                    notificationPane.setText("Updating Customer photo. Please wait...");
                    notificationPane.show(); 

                    //convert image to json
                    ByteArrayOutputStream ba = Config.readFileBytes(file.getPath());
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));  

                    //prepare request
                    Map<String,Object> params = new LinkedHashMap<>();
                    // The key here is "customerNumber", unlike "customerNo" in the save request.
                    params.put("customerNumber", tCustomerNo);
                    params.put("photo", photoJson);
                    Gson g = new Gson();
                    String response = Config.loadDataFromPhp("masterupdate?type=customerprofilephoto", params, getUser());   
                    JsonResponses myResponse = g.fromJson(response,JsonResponses.class);
                    // The status picks the check or times icon, and the server's message is shown
                    // either way.
                    if(myResponse.isStatus()){
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getCheckIcon());
                    }else {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getTimesIcon());
                    }  
                    addCustomer.setDisable(false);
                }catch(Exception t){ t.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    addCustomer.setDisable(false);                           
                }
            }catch(Exception e){}
        }
    }
    
}
