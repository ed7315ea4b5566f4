/*
 * Edits a rental property in a dialog. setUser loads the landlord vendors and the employees
 * fetched with exited and caretaker set to 0, one list backing both the sales agent and property
 * manager boxes. initialize wires the picture's context menu, the search buttons, Save and Cancel.
 * The picture is tracked by two shared fields: imagePath names the file to read, and storedPhoto
 * holds an edited property's Base64 photo, which wins until another picture is opened. save
 * validates, takes a new code from a number series for a new property, posts everything to one
 * endpoint and on success records the used number and closes.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Property;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;

public class AddProperty implements Initializable {

    private User user;

    @FXML
    private VBox root;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private HBox holder;

    @FXML
    private Label labelId;

    @FXML
    private TextField propertyName;

    @FXML
    private ComboBox<Vendor> landlord;

    @FXML
    private Button searchLandlord;

    @FXML
    private TextField propertyLRNo;

    @FXML
    private TextField propertyLocation;

    @FXML
    private ComboBox<Employee> salesAgent;

    @FXML
    private Button searchSalesAgent;

    @FXML
    private ComboBox<Employee> propertyManager;

    @FXML
    private Button searchPropertyManager;

    @FXML
    private TextField agencyPercentage;

    @FXML
    private TextField disbursementDate;

    @FXML
    private TextField waterRate;

    @FXML
    private ImageView propertyImage;

    @FXML
    private TextField bankName;

    @FXML
    private TextField bankBranch;

    @FXML
    private TextField bankAccountNo;

    @FXML
    private TextField bankAccountName;

    @FXML
    private Button save;

    @FXML
    private Button cancel;

    String imagePath = "";

    /** The edited property's stored photo, sent again on save until another picture is opened. */
    private String storedPhoto;

    public User getUser() {
        return user;
    }

    /**
     * Must run before the search buttons or Save are used, since both send this user; the same
     * employee list instance is given to both boxes.
     */
    public void setUser(User user) {
        this.user = user;
        landlord.setItems(new Vendor().getAllVendors("landlord",user));
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("exited",0);
        params.put("caretaker",0);
        ObservableList<Employee> allEmployees = new Employee().getAllEmployees(params,user);
        salesAgent.setItems(allEmployees);
        propertyManager.setItems(allEmployees);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The default picture is house.png in the working directory; backslashes become forward
        // slashes so the path uses one separator style on Windows too.
        String path = System.getProperty("user.dir");
        path = path.replace("\\","/");
        imagePath = path + "/house.png";
        // Deferred until after initialize returns; the returned pane is the one save reports to.
        Platform.runLater(() ->
                notificationPane = new Config().setUpNotificationPane(notificationPane,holder)
        );

        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images","*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );

            // Cancelling the chooser returns null, which leaves the picture unchanged.
            File file = chooser.showOpenDialog(new Stage());
            if(file != null){
                openFile(file);
            }
        });

        MenuItem reset = new MenuItem("Reset to Default");
        // A copy is needed because path is reassigned above and a lambda can capture only
        // effectively final locals.
        String myPath = path;
        // Resetting goes through openFile like an upload, so it also clears storedPhoto and the
        // default file becomes what save sends.
        reset.setOnAction(event -> {
            String fileLocation = myPath + "/house.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });

        imageOptions.getItems().addAll(
                upload,reset
        );

        propertyImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(propertyImage, event.getScreenX(), event.getScreenY());
            }
        });

        // Each search opens a selection through Config and parses the returned JSON; only a result
        // with a non-empty number is taken, and any failure is swallowed, leaving the box as it
        // was.
        searchLandlord.setOnAction(event -> {
            try {
                String response = new Config().getObjectFromSelection("landlord",getUser());
                Vendor vendor = new Gson().fromJson(response,Vendor.class);
                if(vendor.getVendorNumber().length() > 0){
                    landlord.setValue(vendor);
                }
            }catch (Exception e){

            }
        });

        searchSalesAgent.setOnAction(event -> {
            try {
                String response = new Config().getObjectFromSelection("employee",getUser());
                Employee employee = new Gson().fromJson(response,Employee.class);
                if(employee.getEmployeeNumber().length() > 0){
                    salesAgent.setValue(employee);
                }
            }catch (Exception e){

            }
        });

        searchPropertyManager.setOnAction(event -> {
            try {
                String response = new Config().getObjectFromSelection("employee",getUser());
                Employee employee = new Gson().fromJson(response,Employee.class);
                if(employee.getEmployeeNumber().length() > 0){
                    propertyManager.setValue(employee);
                }
            }catch (Exception e){

            }
        });

        cancel.setOnAction(event -> cancel());

        save.setOnAction(event -> save());


    }

    /**
     * Checks every field before reporting, gathering each problem into one newline-separated
     * message; for example an empty name and a water rate of "abc" give "Please enter the property
     * name\nPlease enter the property water". Sales agent and property manager are optional and
     * stay empty strings when unset.
     */
    private void save(){
        String id = labelId.getText().trim();
        String name = propertyName.getText().trim();
        String tLrNo = propertyLRNo.getText().trim();
        String tLocation = propertyLocation.getText().trim();
        String tBankName = bankName.getText().trim();
        String tBankBranch = bankBranch.getText().trim();
        String tBankAccountNo = bankAccountNo.getText().trim();
        String tBankAccountName = bankAccountName.getText().trim();
        double tAgencyPercentage = 0;
        int tDisbursementDate = 0;
        double tWaterRate = 0;

        String tSalesAgent = "";
        String tPropertyManager = "";
        String tLandlord = "";

        String message = "";
        boolean error = false;

        if(name.length() < 1){
            message = "Please enter the property name";
            error = true;
        }

        try{
            // With no landlord chosen getValue is null and the call throws, which lands in the
            // same message as an empty vendor number.
            tLandlord = landlord.getValue().getVendorNumber();
            if(tLandlord.length() < 1){
                throw new Exception();
            }
        }catch (Exception t){
            message += (message.length() > 0 ? "\n" :"");
            message += "Please select the property's landlord";
            error = true;
        }

        try{
            // Percentage and water rate must parse as doubles and the disbursement date as an int,
            // e.g. "2.5" passes but "" or "5%" fails.
            tAgencyPercentage = Double.parseDouble(agencyPercentage.getText().trim());
        }catch (Exception t){
            message += (message.length() > 0 ? "\n" :"");
            message += "Please enter the agency's percentage";
            error = true;
        }

        try{
            tWaterRate = Double.parseDouble(waterRate.getText().trim());
        }catch (Exception t){
            message += (message.length() > 0 ? "\n" :"");
            message += "Please enter the property water";
            error = true;
        }

        try{
            tDisbursementDate = Integer.parseInt(disbursementDate.getText().trim());
        }catch (Exception t){
            message += (message.length() > 0 ? "\n" :"");
            message += "Please enter the disbursement date";
            error = true;
        }

        // Left empty on any failure, including no selection, since these two fields are optional.
        try{
            tSalesAgent = salesAgent.getValue().getEmployeeNumber();
        }catch (Exception e){

        }

        try{
            tPropertyManager = propertyManager.getValue().getEmployeeNumber();
        }catch (Exception e){

        }

        if(error){
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }else{
            // The series is built before the new-or-edit decision, but its next number is taken
            // only for a new property, one with an empty id label.
            NumberSeries nb = new NumberSeries(49,getUser());
            boolean newProperty = false;
            String propertyCode = "";
            // the property picture is sent as a Base64 string
            ByteArrayOutputStream ba = Config.readFileBytes(imagePath);
            // The file at imagePath is read on each save that passes validation, but its bytes are
            // sent only when storedPhoto is null, that is when no property photo was loaded or
            // after a picture was opened.
            String photoJson = storedPhoto != null ? storedPhoto : StringUtils.newStringUtf8(
                    Base64.encodeBase64(ba.toByteArray())
            );
            HashMap<String,Object> params = new LinkedHashMap<>();

            if(id.length() > 0){
                propertyCode = id ;
            }else{
                propertyCode = nb.getNextNumber();
                newProperty = true;
            }

            params.put("propertyCode",propertyCode);
            params.put("propertyName",name);
            params.put("lrNo",tLrNo);
            params.put("location",tLocation);
            params.put("bankName",tBankName);
            params.put("bankBranch",tBankBranch);
            params.put("bankAccountNo",tBankAccountNo);
            params.put("bankAccountName",tBankAccountName);
            params.put("agencyPercentage",tAgencyPercentage);
            params.put("disbursementDate",tDisbursementDate);
            params.put("waterRate",tWaterRate);
            params.put("salesAgent",tSalesAgent);
            params.put("propertyManager",tPropertyManager);
            params.put("landlord",tLandlord);
            params.put("photo",photoJson);

            // New and edited properties go to the same mastercreate endpoint; they differ only in
            // where propertyCode comes from.
            String response = Config.loadDataFromPhp(
                    "mastercreate?type=property",
                    params,
                    getUser()
            );

            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

            // The number is recorded as used only after the server reports success, and only for a
            // new property; the message is shown on this pane and on GeneralListController's
            // shared pane before the dialog closes.
            if(jr.isStatus()){
                if(newProperty) {
                    nb.updateLastUsed(propertyCode);
                }
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                cancel();
            }
        }
    }

    /**
     * Closes the stage directly, so unlike firing a close request no close-request handler runs.
     */
    private void cancel(){
        Stage stage = (Stage) root.getScene().getWindow();
        stage.close();
    }

    /**
     * Fills the form from an existing property; the filled id label makes save reuse its code. The
     * photo is kept in storedPhoto even if decoding it into an image fails, so it is still sent
     * back on save.
     */
    public void setProperty(Property property) {
        labelId.setText(property.getPropertyCode());
        propertyName.setText(property.getName());
        landlord.setValue(property.getLandlord());
        propertyLRNo.setText(property.getLrNumber());
        propertyLocation.setText(property.getPropertyLocation());
        salesAgent.setValue(property.getSalesAgent());
        propertyManager.setValue(property.getPropertyManager());
        agencyPercentage.setText(property.getAgencyPercentage() + "");
        bankName.setText(property.getBankName());
        bankBranch.setText(property.getBankBranch());
        bankAccountNo.setText(property.getBankAccountNo());
        bankAccountName.setText(property.getBankAccountName());
        waterRate.setText(property.getWaterRate() + "");
        disbursementDate.setText(property.getRemittanceDate() + "");
        storedPhoto = property.getPropertyImage();
        try {
            propertyImage.setImage(new Image(new ByteArrayInputStream(Base64.decodeBase64(storedPhoto))));
        } catch (Exception e) {
        }
    }

    /**
     * imagePath and storedPhoto change only when building the Image does not throw; clearing
     * storedPhoto makes save send this file's bytes instead of the stored photo.
     */
    private void openFile(File file){
        try {
            Image image = new Image(file.toURI().toString());
            propertyImage.setImage(image);
            imagePath = file.getPath();
            storedPhoto = null;
        }catch (Exception e){

        }
    }
}
