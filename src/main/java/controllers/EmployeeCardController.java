/*
 * Drives a JavaFX card form for creating or updating one employee record and sending it to the
 * server. initialize wires the validators, the gender choices, the photo menu and the save
 * handler. setUser loads the department, region and employment-status lists, setPayroll reveals
 * the payment tab, and setEmployee fills the fields from an existing record. On save, the handler
 * checks and gathers every field into an ordered parameter map, picks a create or update endpoint,
 * and posts it through Config.loadDataFromPhp. Call setUser before saving, since the number series
 * and the request both use getUser(); call setPayroll before setEmployee so the payroll branch
 * there takes effect.
 */
package controllers;

import classes.Config;
import classes.Department;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Region;
import classes.User;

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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class EmployeeCardController implements Initializable {


    @FXML
    private VBox root;
    @FXML
    private VBox holder;
    @FXML
    private TextField firstName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField phoneNumber;
    @FXML
    private DatePicker dateOfBirth;
    @FXML
    private ComboBox<String> gender;
    @FXML
    private CheckBox entitledToLeave;
    @FXML
    private TextField middleName;
    @FXML
    private TextField payrollNumber;
    @FXML
    private TextField emailAddress;
    @FXML
    private TextField idNumber;
    @FXML
    private TextField goodConduct;
    @FXML
    private DatePicker employmentDate;
    @FXML
    private CheckBox disabled;
    @FXML
    private ImageView profilePhoto;
    @FXML
    private javafx.scene.layout.HBox disabilityDescriptionHbox;
    @FXML
    private javafx.scene.control.TextArea disabilityDescription;
    @FXML
    private TextField kraPin;
    @FXML
    private TextField nssfNumber;
    @FXML
    private TextField nhifNumber;
    @FXML
    private ComboBox<Department> department;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private CheckBox hod;
    @FXML
    private TextField jobTitle;
    @FXML
    private JFXButton addEmployee;
    @FXML
    private JFXButton reset;
    @FXML
    private TextField bank;
    @FXML
    private TextField bankBranch;
    @FXML
    private TextField bankAccountNo;
    @FXML
    private TextField basicSalary;
    @FXML
    private CheckBox paysPaye;
    @FXML
    private CheckBox paysNHIF;
    @FXML
    private CheckBox paysNSSF;
    @FXML
    private CheckBox suspendPay;
    @FXML
    private CheckBox paysNITA;
    @FXML
    private CheckBox deductHousingLevy;
    @FXML
    private org.controlsfx.control.NotificationPane notificationPane;
    @FXML
    private TextField employeeNo;
    @FXML
    private ComboBox<String> employmentStatus;
    @FXML
    private javafx.scene.control.Hyperlink previousYearBalance;
    @FXML
    private Hyperlink currentYearAllocated;
    @FXML
    private Hyperlink currentYearTaken;
    @FXML
    private Hyperlink totalLeaveBalance;
    @FXML
    private TabPane tabpane;
    @FXML
    private Tab bioDataTab;
    @FXML
    private Tab employmentDetailsTab;
    @FXML
    private Tab leaveDetailsTab;
    @FXML
    private Tab paymentDetailsTab;
    @FXML
    private Button searchRegion;

    /**
     * In payroll mode the payment tab is shown, a basic salary is required, updates go to the
     * payroll endpoint, and setEmployee re-enables the save button for employees who have not
     * exited.
     */
    private boolean payroll = false;

    public boolean isPayroll() {
        return payroll;
    }

    /**
     * initialize has already removed the payment tab, so this must run after FXML loading; passing
     * false only records the flag and leaves the tab hidden.
     */
    public void setPayroll(boolean payroll) {
        this.payroll = payroll;
        if(payroll){
            tabpane.getTabs().add(paymentDetailsTab);
        }
    }

    private User user;

    public User getUser() {
        return user;
    }

    /**
     * The combo lists are filled through Platform.runLater, so they arrive on a later FX pulse
     * rather than before this method returns; a value set by setEmployee in the meantime stays as
     * the combo's value.
     */
    public void setUser(User user) {
        this.user = user;
        Platform.runLater(()->{
            department.setItems(new Department().getAllDepartments(getUser()));
            region.setItems(new Region().getAllRegions(user));
            employmentStatus.setItems(new Config().getEnumText("employee","employment_terms", getUser()));
        });

    }

    /**
     * Set only by setEmployee; the save handler reads its stored photo whenever imagePath is
     * empty.
     */
    private Employee employee;

    public Employee getEmployee() {
        return employee;
    }

    /**
     * Fills the card from an existing record. A date of birth that fails to parse leaves the picker
     * as it was, while an employment date that fails to parse clears the picker.
     */
    public void setEmployee(Employee employee) {
        this.employee = employee;
        employeeNo.setText(employee.getEmployeeNumber());
        firstName.setText(employee.getFirstName());
        middleName.setText(employee.getMidddleName());
        lastName.setText(employee.getLastName());
        payrollNumber.setText(employee.getPayrollNumber());
        phoneNumber.setText(employee.getPhoneNumber());
        emailAddress.setText(employee.getEmail());
        employmentStatus.setValue(employee.getStatus());
        try{
            LocalDate localDate = Config.stringToLocalDate(employee.getDateOfBirth());
            dateOfBirth.setValue(localDate);
        }catch (Exception t){

        }

        try{
            LocalDate employDate = Config.stringToLocalDate(employee.getEmploymentDate());
            employmentDate.setValue(employDate);
        }catch(Exception r){
            employmentDate.setValue(null);
        }

        try{
            gender.setValue(employee.getGender());
        } catch (Exception e) {

        }
        goodConduct.setText(employee.getGoodConduct());
        // Concatenating with an empty string turns the stored value into text for the field,
        // whatever its type.
        idNumber.setText(employee.getIdNumber() + "");
        kraPin.setText(employee.getKraPin());
        disabilityDescription.setText(employee.getDisabilityDescription());
        disabled.setSelected(employee.isDisabled());
        // Keeps the description box in step with the checkbox, matching what the disabled checkbox
        // handler in initialize does on a click.
        disabilityDescriptionHbox.setDisable(!employee.isDisabled());
        nssfNumber.setText(employee.getNssfNo());
        nhifNumber.setText(employee.getNhifNo());
        jobTitle.setText(employee.getJobTitle());
        hod.setSelected(employee.isHod());
        department.setValue(employee.getDepartment());
        region.setValue(employee.getRegion());
        bank.setText(employee.getBank());
        bankBranch.setText(employee.getBankBranch());
        bankAccountNo.setText(employee.getBankAccountNumber());
        basicSalary.setText(employee.getBasicSalary() +"");

        // Each flag is read in its own try, so a failing getter leaves only that checkbox as it
        // was and the rest are still set.
        try{
            entitledToLeave.setSelected(employee.isEntitledToLeave());
        }catch(Exception r){

        }

        try{
            paysPaye.setSelected(employee.isPaysPAYE());
        }catch(Exception r){

        }

        try{
            paysNHIF.setSelected(employee.isPaysNHIF());
        }catch(Exception r){

        }

        try{
            paysNSSF.setSelected(employee.isPaysNSSF());
        }catch(Exception r){

        }

        try{
            paysNITA.setSelected(employee.isPaysNITA());
        }catch(Exception r){

        }

        try{
            deductHousingLevy.setSelected(employee.isDeductHousingLevy());
        }catch (Exception e){

        }

        try{
             suspendPay.setSelected(employee.isSuspendPay());
        }catch(Exception e){

        }

        // An exited employee's card cannot be saved. For other employees the button is only
        // re-enabled in payroll mode; otherwise it keeps whatever disabled state it already had.
        if(employee.isExited()){
            addEmployee.setDisable(employee.isExited());
        }else{
            if(isPayroll()){
                addEmployee.setDisable(false);
            }
        }

        // Only the label changes; whether save creates or updates is decided later from whether
        // employeeNo is empty, not from this text.
        addEmployee.setText("Update Details");

        // The stored photo is Base64 text. If decoding or loading fails, the current image stays.
        // An empty path keeps the stored photo on save until a new picture is chosen.
        imagePath = "";
        try {
            byte[] imageByte = Base64.decodeBase64(employee.getPhotoBlob());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            javafx.scene.image.Image image = new javafx.scene.image.Image(bis);
            profilePhoto.setImage(image);
            bis.close();
        }catch (Exception r){
        }
    }

    /**
     * This is the image file read and sent as the photo on save. initialize points it at
     * holder.png in the working directory, setEmployee empties it and openFile replaces it.
     */
    String imagePath = "";

    /**
     * Runs once after FXML injection, before setUser, setPayroll or setEmployee can be called, so
     * the lists and the photo it sets up are defaults those setters later replace.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Sends the current region list as JSON to Config.getObjectFromSelection and parses the
        // reply back into a Region; any failure along the way leaves the selected region
        // unchanged.
        searchRegion.setOnAction(event -> {
            try{
                String response = new Config().getObjectFromSelection("region", new Gson().toJson(region.getItems()),getUser());
                region.setValue(new Gson().fromJson(response, Region.class));
            }catch(Exception r){

            }
        });
        // Hidden by default; only setPayroll(true) adds it back.
        tabpane.getTabs().remove(paymentDetailsTab);
        String path = System.getProperty("user.dir");
        // Backslashes become forward slashes, so a working directory of C:\app gives the default
        // photo path C:/app/holder.png.
        path = path.replace("\\","/");
        imagePath = path + "/holder.png";
        disabilityDescriptionHbox.setDisable(true);
        // These validators only mark the fields in the form; the save handler repeats its own
        // checks and is what actually blocks a save.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required") );
        validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required") );
        validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required") );
        validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required") );
        validationSupport.registerValidator(gender, Validator.createEmptyValidator("Gender is required") );

        // The notification pane wraps the form content so that error and server messages slide
        // over it.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);

        // Closes the card's window without saving anything.
        this.reset.setOnAction((event1)->{
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        ObservableList<String> genderOptions = FXCollections.observableArrayList();
        genderOptions.add("Male");
        genderOptions.add("Female");
        gender.setItems(genderOptions);
        // Selecting the first option means gender is never empty on a fresh card.
        gender.getSelectionModel().select(0);

        // Every check runs even after an earlier one fails, so all problems are reported at once.
        // Each failure sets error and appends its message on a new line; an empty first name plus
        // a 9-character phone number gives two lines, the first-name message and then the phone
        // message.
        addEmployee.setOnAction((event -> {
            String fName = "";
            String lName = "";
            String mName = "";
            String tidNumber = "";
            String tphoneNumber = "";
            String tPayrollN = "";
            String email = "";
            String dob = "";
            String tEmploymentDate = "";
            String tGender = "";
            boolean tEntitledToLeave  = entitledToLeave.isSelected();
            String tdisabilityDescription = "";
            String tKra = "";
            String tNssf = "";
            String tNhif = "";
            int tDepartment = 0;
            int tRegionCode = 0;
            String tJobTitle = "";
            String tBank = "";
            String tBankBranch = "";
            String tBankAccountNo = "";
            String tgood = "";
            double tBasicSalary = 0;
            String employmentTerms = "";
            boolean tHod = hod.isSelected();
            boolean error = false;
            String message = "";


            try{
                fName = firstName.getText().trim();
                if(fName.equals("")){
                    throw new Exception();
                }
            }catch (Exception y){
                error = true;
                message = "Please input the employee first name. ";
            }

            try{
                lName = lastName.getText().trim();
                if(lName.equals("")){
                    throw new Exception();
                }
            }catch (Exception y){
                error = true;
                message = message + (message.length() == 0  ? "" : "\n");
                message = message + "Please input the employee last name. ";
            }

            // The ID must parse as an int: 12345678 passes, A123 fails, and anything above
            // 2147483647 fails as well. The inner catch handles the parse failure, so the message
            // is appended only once.
            try{
                tidNumber = idNumber.getText().trim();
                if(tidNumber.equals("")){
                    throw new Exception();
                }
                else{
                    try {
                        Integer.parseInt(tidNumber);
                    }catch (Exception t){
                        error = true;
                        message = message + (message.length() == 0  ? "" : "\n");
                        message = message + "Please input a valid id number. ";
                    }
                }
            }catch (Exception y){
                error = true;
                message = message + (message.length() == 0  ? "" : "\n");
                message = message + "Please input a valid id number. ";
            }

            // Only the trimmed length is checked, which must be 10 to 13 characters inclusive; the
            // characters themselves are not checked, so 9 or 14 characters fail while 10 letters
            // would pass.
            try{
                tphoneNumber= phoneNumber.getText().trim();
                if(tphoneNumber.equals("")){
                    throw new Exception();
                }
                if(tphoneNumber.length() < 10){
                    throw new Exception();
                }
                if(tphoneNumber.length() > 13){
                    throw new Exception();
                }
            }catch (Exception y){
                error = true;
                message = message + (message.length() == 0  ? "" : "\n");
                message = message + "Please input a valid phone number. ";
            }

            // The optional text fields below are trimmed and fall back to an empty string if
            // reading them throws.
            try{
                mName = middleName.getText().trim();
            }catch (Exception t){
                mName = "";
            }

            try{
                tPayrollN  = payrollNumber.getText().trim();
            }catch (Exception t){
                tPayrollN = "";
            }

            try{
                email = emailAddress.getText().trim();
            }catch (Exception t){
                email = "";
            }

            try{
                tgood = goodConduct.getText().trim();
            }catch (Exception t){
                tgood = "";
            }

            try{
                // With no status selected, getValue returns null, the call throws, and an empty
                // string is sent instead.
                employmentTerms = employmentStatus.getValue().trim();
            }catch (Exception e1){
                employmentTerms = "";
            }

            try{
                tdisabilityDescription = disabilityDescription.getText().trim();
            }catch (Exception t){
                tdisabilityDescription = "";
            }

            try{
                tKra = kraPin.getText().trim();
            }catch (Exception t){
                tKra = "";
            }

            try{
                tNhif = nhifNumber.getText().trim();
            }catch (Exception t){
                tNhif = "";
            }

            try{
                tNssf = nssfNumber.getText().trim();
            }catch (Exception t){
                tNssf = "";
            }

            try{
                tJobTitle = jobTitle.getText().trim();
            }catch (Exception t){
                tJobTitle = "";
            }

            try{
                // With no selection, code 0 is sent for the department, and likewise 0 for the
                // region below.
                tDepartment= department.getValue().getCode();
            }catch (Exception t){
                tDepartment = 0;
            }

            try{
                tRegionCode = region.getValue().getId();
            }catch (Exception t){
                tRegionCode = 0;
            }

            try{
                tGender  = gender.getValue().trim();
                if(tGender.equals("")){
                    throw new Exception();
                }
            }catch (Exception y){
                error = true;
                message = message + (message.length() == 0  ? "" : "\n");
                message = message + "Please select the employee gender. ";
            }

            // A null date makes ldate.equals throw a NullPointerException, which leads to the
            // fixed 0000-00-00 value; a set date is formatted by Config.localDateToString.
            try{
                try {
                    LocalDate ldate = dateOfBirth.getValue();
                    if(!ldate.equals(null)){
                        dob = Config.localDateToString(ldate);
                    }
                } catch (NullPointerException r){
                    dob = "0000-00-00";
                }
            }catch(Exception t){
                dob = "0000-00-00";
            }

            // A null date is passed straight to Config.localDateToString. Whatever that throws is
            // caught by one of the two handlers, and both send 0000-00-00.
            try{
                try {
                    LocalDate ldate = employmentDate.getValue();
                    tEmploymentDate = Config.localDateToString(ldate);
                } catch (NullPointerException r){
                    tEmploymentDate = "0000-00-00";
                }
            }catch(Exception t){
                tEmploymentDate = "0000-00-00";
            }

            // A read failure keeps the initial empty string for each bank field.
            try{
                tBank = bank.getText().trim();
            }catch(Exception e1){

            }

            try{
                tBankBranch = bankBranch.getText().trim();
            }catch(Exception e1){

            }

            try{
                tBankAccountNo = bankAccountNo.getText().trim();
            }catch(Exception e1){

            }

            // Parsed with Double.parseDouble, so 45000.50 gives 45000.5, while a blank value or
            // 45,000 throws. In payroll mode that is a validation error; otherwise the salary is
            // sent as 0.
            try{
               tBasicSalary = Double.parseDouble(basicSalary.getText().trim());
            }catch (Exception t){
                if(isPayroll()){
                    error = true;
                    message = message + (message.length() == 0  ? "" : "\n");
                    message = message + "Please enter the employee basic salary ";
                }else{
                    tBasicSalary = 0.00;
                }

            }


            // On any validation error the combined message is shown and nothing is sent to the
            // server.
            if(error){
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText(message);
                notificationPane.show();
            }else{
                try{
                    String photoJson = "";
                    try {
                        // photo is sent as a Base64 string of the image file's bytes
                        ByteArrayOutputStream ba = Config.readFileBytes(imagePath);
                        // If the file cannot be read, the photo string falls back to empty.
                        photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                    }catch(Exception y){
                        photoJson = "";
                    }

                    // LinkedHashMap keeps the keys in the order they are put below.
                    Map<String, Object> params = new LinkedHashMap<>();
                    String tEmployeeNo = "";
                    boolean newEmployee = false;
                    NumberSeries ns = new NumberSeries(5,getUser());
                    // An empty employee number marks a new record, which takes the series' next
                    // number. updateLastUsed is called only after the server reports success, so a
                    // rejected create does not record that number as used.
                    try{
                        tEmployeeNo = employeeNo.getText().trim();
                        if(tEmployeeNo.length() < 1){
                            throw  new Exception();
                        }

                    }catch(Exception y){
                        newEmployee = true;
                        tEmployeeNo = ns.getNextNumber();
                    }

                    params.put("employeeNumber",tEmployeeNo);
                    params.put("fName",fName);
                    params.put("lName",lName);
                    params.put("mName",mName);
                    params.put("idNumber",tidNumber);
                    params.put("phoneNumber",tphoneNumber);
                    params.put("payrollNumber",tPayrollN);
                    params.put("email",email);
                    params.put("goodConduct",tgood);
                    params.put("dob",dob);
                    params.put("gender",tGender);
                    // Checkbox states are sent as 1 or 0 here and for every flag below.
                    params.put("disabled",(disabled.isSelected() ?  1 : 0));
                    params.put("disabilityDescription",tdisabilityDescription);
                    params.put("kra",tKra);
                    params.put("nssf",tNssf);
                    params.put("nhif",tNhif);
                    params.put("department",tDepartment);
                    params.put("region",tRegionCode);
                    params.put("employmentTerms",employmentTerms);
                    params.put("jobTitle",tJobTitle);
                    params.put("hod",(tHod ? 1 : 0));
                    // An empty imagePath means a record loaded through setEmployee with no new
                    // picture chosen, so the stored photo is sent back unchanged; otherwise the
                    // encoded file bytes are sent, which may be empty if reading failed.
                    params.put("photo",imagePath.isEmpty() ? employee.getPhotoBlob() : photoJson);
                    params.put("employmentDate",tEmploymentDate);
                    params.put("entitledToLeave",(tEntitledToLeave ? 1 : 0));
                    params.put("bank",tBank);
                    params.put("bankBranch",tBankBranch);
                    params.put("bankAccount",tBankAccountNo);
                    params.put("basicSalary",tBasicSalary);
                    params.put("paysPAYE",(paysPaye.isSelected() ? 1 : 0));
                    params.put("paysNHIF",(paysNHIF.isSelected() ? 1 : 0));
                    params.put("paysNSSF",(paysNSSF.isSelected() ? 1 : 0));
                    params.put("paysNITA",(paysNITA.isSelected() ? 1 : 0));
                    params.put("deductHousingLevy",(deductHousingLevy.isSelected() ? 1 : 0));
                    params.put("suspendPay",( suspendPay.isSelected() ? 1 : 0));

                    // New records always use the create endpoint, even in payroll mode. Existing
                    // records use the employee update endpoint, or the payroll one when payroll is
                    // set.
                    String url = "mastercreate?type=employees";
                    if(!newEmployee){
                        url = "masterupdate?type=employees";
                        if(isPayroll()){
                            url = "masterupdate?type=payrollemployees";
                        }
                    }
                    System.out.println(url);
                    String response = Config.loadDataFromPhp(url, params, getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    // A reply that Gson cannot parse, or a null result, makes jr.isStatus() throw
                    // and ends in the generic error handler below.
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    if(jr.isStatus()){
                        if(newEmployee){
                            ns.updateLastUsed(tEmployeeNo);
                        }

                        // On success the card closes and the server message is shown on
                        // GeneralListController's static notification pane, not on this window's
                        // pane.
                        Stage stage = (Stage) addEmployee.getScene().getWindow();
                        stage.close();

                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                    }else{
                        // On a rejected save the window stays open with the server's message, so
                        // the user can correct the fields and save again.
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }

                }catch(Exception y){
                    // Any unexpected failure while building or sending the request shows a generic
                    // message with the ban icon and prints the stack trace.
                    notificationPane.setText("We encountered an error while trying to save the employee. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    y.printStackTrace();
                }
            }
        }));

        // Unchecking clears the description as well as locking its box, so text typed earlier is
        // not sent once the box is unchecked.
        disabled.setOnAction((event -> {
            if(disabled.isSelected()){
                disabilityDescriptionHbox.setDisable(false);
            }else{
                disabilityDescriptionHbox.setDisable(true);
                disabilityDescription.setText("");
            }
        }));


        // New cards default to today. setEmployee overwrites this with the stored date, or clears it
        // when the stored date doesn't parse.
        employmentDate.setValue(Config.getCurrentLocaldate());

        // The context menu on the photo offers choosing a new image or going back to holder.png in
        // the working directory.
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction((event)->{
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg","*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            // The chooser is parented to a new, separate Stage rather than to the card's own
            // window.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });

        // This local reset hides the reset button field for the rest of initialize.
        MenuItem reset=new MenuItem("Reset to Default");

        // path was reassigned above, so the lambda cannot capture it; this copy is effectively
        // final and can be captured.
        String myPath = path;
        reset.setOnAction(event -> {
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);

        });

        imageOptions.getItems().addAll(upload,reset);

        // The menu opens at the pointer's screen position.
        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });

    }

    /**
     * imagePath is assigned last, so if building or setting the Image throws, the shown photo and
     * the path sent on save both stay as they were.
     */
    private void openFile(File file){
        try{
            javafx.scene.image.Image image = new javafx.scene.image.Image(file.toURI().toString());
            profilePhoto.setImage(image);
            imagePath = file.getPath();
        }catch(Exception e){
        }
    }

}
