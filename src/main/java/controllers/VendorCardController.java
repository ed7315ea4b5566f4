/*
 * Drives a vendor card form that creates or updates a vendor, investor, sales rep or landlord on
 * the server. After FXML loading, setUser fills the posting group and region lists. setVendorType
 * sets the labels and the number series code. setVendor fills the form for an existing record.
 * Whether the number label holds text is the shared state that decides every later action. With no
 * number, saving draws a number from the series, sends a create request with the photo, and shows
 * the number once the server succeeds. With a number, saving sends an update, and choosing a photo
 * uploads it at once.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PostingGroup;
import classes.Region;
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

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class VendorCardController implements Initializable {
  /**
   * Set by setVendorType and handed to NumberSeries when a new number is needed; stays 0 when no
   * recognised type has been set.
   */
  private int numberSeriesCode;
  private Vendor vendor;
  private User user;
  /**
   * Sent unchanged as the vendorType request parameter; the four recognised values are matched
   * ignoring case.
   */
  private String vendorType;
  /**
   * File whose bytes are sent as the photo on a create; initialize points it at holder.png in the
   * working directory, and openFile replaces it only while the card has no number yet.
   */
  String imagePath = "";

  @FXML
  private VBox root;
  @FXML
  private NotificationPane notificationPane;
  @FXML
  private TabPane holder;

  public int getNumberSeriesCode() {
      return numberSeriesCode;
  }

  public void setNumberSeriesCode(int numberSeriesCode) {
      this.numberSeriesCode = numberSeriesCode;
  }

  public Vendor getVendor() {
      return vendor;
  }

  /**
   * Needs the FXML fields injected, so it runs after loading; once the number label is filled,
   * later saves go to the update endpoint and photo changes upload immediately.
   */
  public void setVendor(Vendor vendor) {
      this.vendor = vendor;
     
      investorNo.setText(vendor.getVendorNumber());
      vendorName.setText(vendor.getName());
      idNumber.setText(vendor.getVendorId());
      phoneNumber.setText(vendor.getVendorPhone());
      emailAddress.setText(vendor.getVendorEmail());
      address.setText(vendor.getVendorAddress());
      kraPin.setText(vendor.getKraPin());
      bankName.setText(vendor.getBankName());
      bankBranch.setText(vendor.getBankBranch());
      branchCode.setText(vendor.getBranchCode());
      bankAccountNo.setText(vendor.getBankAccountNo());
      postingGroup.setValue(vendor.getVendorPostingGroup());
      contactPerson.setText(vendor.getContactPersonName());
      contactPhone.setText(vendor.getContactPersonPhone());
      contactEmailAddress.setText(vendor.getContactPersonEmail());
      contactPosition.setText(vendor.getContactPersonJobPosition());
      remarks.setText(vendor.getRemarks());
      
      // Region and date of birth each have their own try, so a missing or unparseable value leaves
      // that control empty and the remaining steps still run.
      try{
        region.setValue(vendor.getRegion());
      }catch(Exception e){}
      
      try{
        dateOfBirth.setValue(Config.stringToLocalDate(vendor.getDateOfBirth()));
      }catch(Exception e){}
      
      // The stored photo is Base64 text decoded to bytes and read as an Image; on any failure the
      // current image stays and the trace is printed.
      try{
        byte[] imageByte;
        imageByte = Base64.decodeBase64(vendor.getVendorImage());
        ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
        Image image = new Image(bis);
        profilePhoto.setImage(image);
        bis.close();
      } catch (Exception e) {
          e.printStackTrace();
      }
     
      // setVendorType also writes this button's text, so whichever of the two runs last decides
      // the label.
      addVendor.setText("Save Changes");
  }

  public User getUser() {
      return user;
  }

  /**
   * The user is kept for every later server call, including number series lookups and saves.
   */
  public void setUser(User user) {
      this.user = user;
      postingGroup.setItems(new PostingGroup().getAllPostingGroups(2, user));
      region.setItems(new Region().getAllRegions(user));
  }

  public String getVendorType() {
      return vendorType;
  }

  /**
   * Each recognised type sets the button, tab and number label text and its own series code, e.g.
   * "sales rep" in any case selects 52; any other string leaves everything unchanged.
   */
  public void setVendorType(String vendorType) {
    
    this.vendorType = vendorType;
    if(vendorType.equalsIgnoreCase("Investor")){
      addVendor.setText("Add Investor");
      generalDetailsTab.setText("Investor Details");
      vendorNoLabel.setText("Investor No:");
      setNumberSeriesCode(51);
    }
    else if(vendorType.equalsIgnoreCase("Sales Rep")){
      addVendor.setText("Add Sales Rep");
      generalDetailsTab.setText("Sales Rep Details");
      vendorNoLabel.setText("Sales Rep No:");
      setNumberSeriesCode(52);
    }
    else if(vendorType.equalsIgnoreCase("General Vendor")){
       addVendor.setText("Add Vendor");
      generalDetailsTab.setText("Vendor Details");
      vendorNoLabel.setText("Vendor No:");
      setNumberSeriesCode(10);
    }else if(vendorType.equalsIgnoreCase("landlord")){
       addVendor.setText("Add Landlord");
      generalDetailsTab.setText("Landlord Details");
      vendorNoLabel.setText("Landlord No:");
      setNumberSeriesCode(53);
    }
  }

  @FXML
  private Label vendorNoLabel;
  @FXML
  private Label investorNo;
  @FXML
  private TextField vendorName;
  @FXML
  private TextField idNumber;
  @FXML
  private TextField phoneNumber;
  @FXML
  private TextField emailAddress;
  @FXML
  private TextField address;
  @FXML
  private ComboBox<PostingGroup> postingGroup;
  @FXML
  private TextField kraPin;
  @FXML
  private DatePicker dateOfBirth;
  @FXML
  private ImageView profilePhoto;
  @FXML
  private TextField bankName;
  @FXML
  private TextField bankBranch;
  @FXML
  private TextField branchCode;
  @FXML
  private TextField bankAccountNo;
  @FXML
  private JFXButton addVendor;
  @FXML
  private JFXButton reset;
  @FXML
  private Tab generalDetailsTab;
  @FXML
  private ComboBox<Region> region;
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
  /**
   * Initializes the controller class.
   */
  @Override
  public void initialize(URL location, ResourceBundle rb) {
     // Saving is only enabled in ERP mode; openFile applies the same rule again after a photo
     // upload.
     addVendor.setDisable(!Config.ERP_MODE);
     // Backslashes become forward slashes so the "/holder.png" suffix joins a Windows path the
     // same way.
     String path = System.getProperty("user.dir");
     path = path.replace("\\", "/");
     imagePath = path + "/holder.png";
     
     // The reset button closes the window rather than clearing the form.
     reset.setOnAction(e -> {
         Stage stage = (Stage) reset.getScene().getWindow();
         stage.close();
     });

      final ContextMenu imageOptions = new ContextMenu();
      MenuItem upload = new MenuItem("Upload");
      upload.setOnAction(e -> {
          FileChooser chooser = new FileChooser();
          chooser.setTitle("Select Item Picture");
          chooser.getExtensionFilters().addAll(
                  new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                  new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                  new FileChooser.ExtensionFilter("PNG", "*.png")
          );
          File file = chooser.showOpenDialog(new Stage());
          if (file != null) {
              openFile(file);
          }
      });
      // This local menu item shares the reset button's name for the rest of initialize; it reloads
      // holder.png through openFile, so on a saved vendor the default picture is uploaded too.
      MenuItem reset = new MenuItem("Reset to Default");
      String myPath = path;
      reset.setOnAction(e -> {
          String fileLocation = myPath + "/holder.png";
          File imgFile = new File(fileLocation);
          openFile(imgFile);
      });
      
      imageOptions.getItems().addAll(upload, reset);
      
      // A right-click on the photo opens the Upload/Reset menu at the pointer's screen position.
      profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
          @Override
          public void handle(ContextMenuEvent event) {
              imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
          }
      });
      
      // These validators only decorate the controls; the save handler below runs its own
      // required-field check and does not consult them.
      ValidationSupport validationSupport = new ValidationSupport();
      validationSupport.registerValidator(vendorName, Validator.createEmptyValidator("Company name is required"));
      validationSupport.registerValidator(postingGroup, Validator.createEmptyValidator(" required"));
      // The returned pane replaces the injected one, so all later messages go to whatever
      // setUpNotificationPane gives back.
      this.notificationPane = new Config().setUpNotificationPane(this.notificationPane, holder);
      
      addVendor.setOnAction(e-> {
          // The button stays disabled during the request and is re-enabled on each exit path
          // below.
          addVendor.setDisable(true);
          String tVendorName ="";
          String idNo="";
          String phoneNo = "";
          String email = "";
          String tAddress = "";
          String pin = "";
          String tPostingGroup = "";
          String tBankName = "";
          String tBankBranch = "";
          String tBranchCode = "";
          String tBankAccountNo = "";
          String tRemarks = "";
          String tContactPerson = "";
          String tContactPhone = "";
          String tContactPosition = "";
          String tContactEmailAddress = "";
          int regionCode = 0;
          
          // Each field is read in its own try, so null text or an empty selection becomes "" (or
          // region 0) instead of aborting the save.
          try{
            tVendorName = vendorName.getText().trim();
          }catch(Exception u){tVendorName ="";}
          try{
              idNo = idNumber.getText().trim();
          }catch(Exception y){idNo ="";}
          try{
              phoneNo = phoneNumber.getText().trim();
          }catch(Exception y){phoneNo ="";}
          try{
              email = emailAddress.getText().trim();
          }catch(Exception y){email ="";}
          try{
              tAddress = address.getText().trim();
          }catch(Exception y){tAddress ="";}
          try{
              pin = kraPin.getText().trim();
          }catch(Exception y){pin ="";}
          
          // The posting group code is turned into a string so it can sit in the required-field
          // list with the other values.
          try{
              tPostingGroup = postingGroup.getValue().getCode()+"";
          }catch(Exception y){tPostingGroup ="";}
          
          try{
              tBankName = bankName.getText().trim();
          }catch(Exception y){tBankName ="";}
          try{
              tBankBranch = bankBranch.getText().trim();
          }catch(Exception y){tBankBranch ="";}
          try{
              tBranchCode = branchCode.getText().trim();
          }catch(Exception y){tBranchCode ="";}
          try{
              tBankAccountNo = bankAccountNo.getText().trim();
          }catch(Exception y){tBankAccountNo ="";}
          try{
              tRemarks = remarks.getText().trim();
          }catch(Exception y){tRemarks ="";}
          try{
              tContactPerson = contactPerson.getText().trim();
          }catch(Exception y){tContactPerson ="";}
          try{
              tContactPhone = contactPhone.getText().trim();
          }catch(Exception y){tContactPhone ="";}
          try{
              tContactPosition = contactPosition.getText().trim();
          }catch(Exception y){tContactPosition ="";}
          try{
              tContactEmailAddress = contactEmailAddress.getText().trim();
          }catch(Exception y){tContactEmailAddress ="";}
          
          try{
              regionCode = region.getValue().getId();
          }catch(Exception y){regionCode = 0;}
          
          String date = "";
          
          try {
              LocalDate dob =  dateOfBirth.getValue();
              date = Config.localDateToString(dob);
          } catch (Exception t) {
              date = "";
          }
          
          // The three lists line up by index (value, header for the message, length).
          // checkRequiredFields reports status true when the check fails, so the save proceeds
          // only on !isStatus. For example, an empty phone number sends the flow to the else
          // branch with the check's message.
          ObservableList<String> requiredFields = FXCollections.observableArrayList(tVendorName,phoneNo,tPostingGroup,date);
          ObservableList<String> requiredHeaders = FXCollections.observableArrayList("Company Name","Phone No","Vendor Posting Group","Reg. Date");
          int[] lengths = new int[]{3,0,1,6}; 
          JsonResponses jr = new Config().checkRequiredFields(requiredFields, requiredHeaders, lengths);
          if(!jr.isStatus()){
          
            try{
          
              notificationPane.setGraphic(new ProgressIndicator());
              notificationPane.setText("Adding Vendor. Please wait...");
              notificationPane.show();
              String vendorNumber = "";
              boolean newVendor = false;
              //get vendor number
              System.out.println("Series Code "+getNumberSeriesCode());
              NumberSeries nb = new NumberSeries(getNumberSeriesCode(),getUser());
              // An empty number label means the record was never saved: the exception path marks
              // this as a create and takes the next number from the series.
              try{
                //check if its saved
                if(investorNo.getText().trim().length() <1){
                    throw new Exception();
                }
                vendorNumber = investorNo.getText().trim();
              }catch(Exception u){
                  newVendor = true;
                  vendorNumber = nb.getNextNumber();
              }
              
              //get photo
              ByteArrayOutputStream ba = Config.readFileBytes(imagePath);
              String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
      
              Map <String,Object> params = new LinkedHashMap<>();
              
              params.put("vendorNumber", vendorNumber);
              params.put("name", tVendorName);
              params.put("idNo", idNo);
              params.put("phoneNo", phoneNo);
              params.put("email", email);
              params.put("address", tAddress);
              params.put("pin", pin);
              params.put("dob", date);
              params.put("bankName", tBankName);
              params.put("bankBranch", tBankBranch);
              params.put("branchCode", tBranchCode);
              params.put("bankAccountNo", tBankAccountNo);
              params.put("postingGroup", tPostingGroup);
              params.put("vendorType",getVendorType());
              params.put("region", regionCode);
              params.put("remarks", tRemarks);
              
              params.put("contactPerson", tContactPerson);
              params.put("contactPhone", tContactPhone);
              params.put("contactPosition", tContactPosition);
              params.put("contactEmailAddress", tContactEmailAddress);
              
              Gson g = new Gson();
              //save vendor
              String url = "mastercreate?type=vendor";
              // Creates and updates go to different endpoints with the same parameters, plus the
              // photo on a create.
              if(!newVendor){
                  //update
                  url = "masterupdate?type=vendor";
              }else{
                  //include photo
                  params.put("photo", photoJson);
              }
              String response = Config.loadDataFromPhp(url,params, getUser());
              System.out.println(response);
              JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
      
              notificationPane.setText(myResponse.getMessage());
              notificationPane.setGraphic(myResponse.getIconFromStatus());
              notificationPane.show();
              // The number is committed to the series and shown only after a successful create,
              // which turns the next save into an update.
              if(myResponse.isStatus()){
                if(newVendor){
                  nb.updateLastUsed(vendorNumber); 
                  investorNo.setText(vendorNumber);
                }
              }
              addVendor.setDisable(false);
        
            }catch(Exception t){
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                addVendor.setDisable(false);
            }
          }else{
            addVendor.setDisable(false);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
      });
       
  }
  
  /**
   * Emptying the number label means the next save creates a new record with a fresh number.
   */
  public void clear(){
    investorNo.setText(null);
    vendorName.setText(null);
    idNumber.setText(null);
    phoneNumber.setText(null);
    emailAddress.setText(null);
    dateOfBirth.setValue(null);
    kraPin.setText(null);
    bankName.setText(null);
    bankBranch.setText(null);
    branchCode.setText(null);
    bankAccountNo.setText(null);
    postingGroup.setValue(null);
    region.setValue(null);
  }
  
  /**
   * With no number yet, the chosen image is only shown and remembered in imagePath for the create.
   * With a number, the image is uploaded to the profile photo endpoint and shown after the server
   * replies.
   */
  private void openFile(File file) {
      boolean newVendor = false;
      String vendorNo = "";
      try {
          vendorNo =  investorNo.getText().trim();
          if(vendorNo.length() <= 0){throw new Exception();}
          newVendor = false;
      } catch (Exception y) {
          newVendor = true;
      }
      if(newVendor){
          try {
              // An image that cannot be loaded is ignored, and the previous photo and imagePath
              // stay.
              Image image = new Image(file.toURI().toString());
              profilePhoto.setImage(image);
              imagePath = file.getPath();
          } catch (Exception e) {
            
          }
      }else{
          try {
              Image image = new Image(file.toURI().toString());
              try{
                // The chosen image also appears, scaled to 30x30, as the pane's graphic while the
                // upload runs.
                Image loaderImage = new Image(file.toURI().toString());
                ImageView loader = new ImageView(loaderImage);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                notificationPane.setGraphic(loader);
                notificationPane.getStyleClass().add("dark");
                notificationPane.setText("Updating investor photo. Please wait...");
                notificationPane.show();

                // The file is encoded the same way as on create: raw bytes to Base64, then to a
                // UTF-8 string.
                ByteArrayOutputStream ba = Config.readFileBytes(file.getPath());
                     String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                     Map <String,Object> params = new LinkedHashMap<>();

                     params.put("vendorNumber", vendorNo);
                     params.put("photo", photoJson);


                     Gson g = new Gson();
                     String response = Config.loadDataFromPhp("masterupdate?type=vendorprofilephoto",params, getUser());
                     JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                     if(myResponse.isStatus()){
                         notificationPane.setText(myResponse.getMessage());
                         notificationPane.setGraphic(Config.getCheckIcon());

                     }else{
                       //pass error
                       notificationPane.setText(myResponse.getMessage());
                       notificationPane.setGraphic(Config.getTimesIcon());
                     }
                     // The button returns to the ERP mode rule, and the new image is shown whether
                     // the server accepted it or not.
                     addVendor.setDisable(!Config.ERP_MODE);
                     profilePhoto.setImage(image);

              }catch(Exception t){
                  t.printStackTrace();
                  notificationPane.setText("We encountered an error while processing your request. Please try again later");
                  notificationPane.setGraphic(Config.getBanIcon());
                  addVendor.setDisable(!Config.ERP_MODE);
                 }
          } catch (Exception e) {
            
          }
          
      }
  }
}
