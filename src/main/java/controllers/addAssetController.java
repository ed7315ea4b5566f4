/*
 * Drives a dialog that creates or edits a fixed asset record and sends it to the server. setUser
 * fills the account and employee lists on the FX thread. When editing, setAsset copies an existing
 * asset into the fields and shows its decoded photo. initialize wires the buttons, the image
 * context menu and the field validators; the add button gathers the fields, collects every
 * validation message, takes a new number from a number series when the asset number label is
 * empty, and posts the data. imagePath and imageChosen are shared between the image menu and the
 * save handler and decide which picture file is read and whether it is sent.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.Employee;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class addAssetController implements Initializable {

    /**
     * Set through setUser and passed to every server call, including the number series, the list
     * loading and the photo lookup.
     */
    private User user;
    FixedAssets asset;
    /**
     * File whose bytes are uploaded as the asset photo; initialize points it at holder.png in the
     * working directory and openFile replaces it with whatever picture is loaded.
     */
    String imagePath = "";
    /**
     * Becomes true once openFile loads any picture, including the default one; when editing, an
     * image is only sent while this is set.
     */
    boolean imageChosen;
    @FXML
    private HBox holder;
    @FXML
    private TextField assetSerialNumber;
    @FXML
    private DatePicker dateAcquired;
    @FXML
    private TextArea assetDescription;
    @FXML
    private ImageView assetImage;
    @FXML
    private JFXButton addAsset;
    @FXML
    private JFXButton reset;
    @FXML
    private ComboBox<Employee> assignedTo;
    @FXML
    private ComboBox<Account> acquisitionGlAccount;
    @FXML
    private ComboBox<Account> apprDeprGlAccount;
    @FXML
    private TextField assetlocation;
    /**
     * Empty for a new asset and filled by setAsset; both the reset button and the save handler
     * treat an empty label as creating rather than editing.
     */
    @FXML
    private Label fixedAssetNo;
    @FXML
    private TextField faName;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Stores the user and queues the list loading with Platform.runLater, so the controls are
     * filled later on the FX application thread. Both account boxes share one list of accounts. A
     * placeholder employee with an empty number goes first, so choosing it sends an empty string
     * as assignedTo, whereas choosing nothing sends null.
     */
    public void setUser(User user) {
        this.user = user;
        Employee employee = new Employee();
        employee.setEmployeeNumber("");

        Platform.runLater(() -> {
            ObservableList<Account> allAccounts = Account.getAccounts(user);
            apprDeprGlAccount.setItems(allAccounts);
            acquisitionGlAccount.setItems(allAccounts);
            assignedTo.getItems().add(employee);
            assignedTo.getItems().addAll(new Employee().getAllEmployees(getUser()));
        });

    }

    public FixedAssets getAsset() {
        return asset;
    }

    /**
     * Copies an existing asset into the form and needs the FXML fields to be injected already. A
     * photo that cannot be decoded or loaded only prints a stack trace and leaves the previous
     * image in place. imageChosen is left as it is, so saving without picking a new picture does
     * not resend the photo.
     */
    public void setAsset(FixedAssets asset) {
        this.asset = asset;
        //set data to fields
        fixedAssetNo.setText(asset.getAssetNo());
        faName.setText(asset.getAssetName());
        assetSerialNumber.setText(asset.getAssetSerial());
        assetDescription.setText(asset.getDescription());
        dateAcquired.setValue(Config.stringToLocalDate(asset.getDateAcquired()));
        acquisitionGlAccount.setValue(asset.getAcquisitionGLAccount());
        apprDeprGlAccount.setValue(asset.getAppreciationGLAccount());
        assignedTo.setValue(asset.getAssignedTo());
        assetlocation.setText(asset.getLocation());
        try {
            try {
                // The stored photo is a Base64 string; it is decoded to bytes and read into an
                // Image through an in-memory stream.
                byte[] imageByte = Base64.decodeBase64(asset.getAssetPhoto(getUser()));
                ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
                Image image = new Image(bis);
                assetImage.setImage(image);
                bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {

        }

    }

    @Override
    public void initialize(URL url, ResourceBundle resources) {
        dateAcquired.setValue(Config.getCurrentLocaldate());
        String path = System.getProperty("user.dir");
        // Backslashes become forward slashes, so a Windows working directory yields a path like
        // C:/app/holder.png.
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";

        // Closes the dialog when an asset number is shown (editing) and otherwise clears the form;
        // an empty number is turned into an exception so that case lands in the catch. Here reset
        // still names the button field, because the local menu item with the same name is declared
        // further down.
        reset.setOnAction((eh) -> {
            try {
                String tFa = fixedAssetNo.getText().trim();
                if (tFa.length() <= 0) {
                    throw new Exception();
                }
                //close dialog
                Stage stage = (Stage) reset.getScene().getWindow();
                stage.close();
            } catch (Exception y) {
                clear();
            }
        });

        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        // Lets the user pick a JPG or PNG file; cancelling returns null and keeps the current
        // image.
        upload.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();

            //Set title and extension filters
            fileChooser.setTitle("Select Asset Image");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png"));
            //Show open file dialog
            File file = fileChooser.showOpenDialog(new Stage());

            if (file != null) {
                openFile(file);
            }
        });

        // This local MenuItem shadows the reset button field for the rest of initialize.
        MenuItem reset = new MenuItem("Reset to default");
        // path is reassigned above, so it is not effectively final and cannot be captured by the
        // lambda; this copy can.
        String myPath = path;
        // Restores holder.png through openFile, which also sets imageChosen, so the default
        // picture is then uploaded on save.
        reset.setOnAction((e) -> {
            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);
        });

        imageOptions.getItems().addAll(upload, reset);
        // Right-clicking the image shows the Upload / Reset menu at the cursor position.
        assetImage.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent e) {
                imageOptions.show(assetImage, e.getScreenX(), e.getScreenY());
            }
        });

        // These validators only decorate empty controls; the add handler runs its own checks,
        // which do not include the serial number.
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(assetSerialNumber, Validator.createEmptyValidator("Please insert asset serial"));
        validationSupport.registerValidator(dateAcquired, Validator.createEmptyValidator("Please insert acquired date"));
        validationSupport.registerValidator(faName, Validator.createEmptyValidator("Please enter the fixed asset name"));
        validationSupport.registerValidator(assetlocation, Validator.createEmptyValidator("Where's the item located?"));
        validationSupport.registerValidator(acquisitionGlAccount, Validator.createEmptyValidator("Required"));
        validationSupport.registerValidator(apprDeprGlAccount, Validator.createEmptyValidator("Required"));

        //notifications
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // Collects and trims the inputs, builds one message that lists every problem, and only
        // contacts the server when none were found.
        addAsset.setOnAction(event -> {
            String tAssetName = faName.getText().trim();
            String description = assetDescription.getText().trim();
            String serialNumber = assetSerialNumber.getText().trim();
            String date = "";
            String faNo = "";
            NumberSeries nb = new NumberSeries(27, getUser());
            String location = assetlocation.getText().trim();
            String tAcquisitionGlAccount = "";
            String tApprDeprGlAccount = "";
            String assignedEployee = null;

            boolean error = false;
            boolean newAsset = false;
            String message = "";
            // With no selection getValue() is null, so the call throws and the asset is left
            // unassigned (null); this is not treated as an error.
            try {
                assignedEployee = assignedTo.getValue().getEmployeeNumber();
            } catch (Exception er) {
                assignedEployee = null;
            }
            try {
                date = Config.localDateToString(dateAcquired.getValue());
            } catch (Exception e) {
                error = true;
                message = "Please select a valid date acquired";
            }
            if (tAssetName.length() < 1) {
                error = true;
                // Messages are joined with newlines: with no date and no name the text becomes
                // "Please select a valid date acquired", a line break, then "Please enter the
                // asset name".
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter the asset name";
            }
            if (location.length() < 1) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please enter the asset location";
            }

            try {
                tAcquisitionGlAccount = acquisitionGlAccount.getValue().getAccountNumber();

            } catch (Exception y) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the asset's Acquisition G/L Account";
            }

            try {
                tApprDeprGlAccount = apprDeprGlAccount.getValue().getAccountNumber();

            } catch (Exception y) {
                error = true;
                message += message.length() > 0 ? "\n" : "";
                message += "Please select the asset's Appreciation or Depreciation  G/L Account";
            }
            // An empty number label means a new asset, so the next number of series 27 is drawn
            // and newAsset is set.
            try {
                faNo = fixedAssetNo.getText().trim();
                if (faNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception y) {
                faNo = nb.getNextNumber();
                newAsset = true;
            }

            //check if all variables are valid
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                //all fields are valid save to db
                try {
                    // The loaded file, or holder.png by default, is read and Base64-encoded into
                    // UTF-8 text.
                    ByteArrayOutputStream ba = Config.readFileBytes(imagePath);//returns a stream
                    String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    //create the parameters to send to server.
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("faNo", faNo);
                    params.put("faName", tAssetName);
                    params.put("description", description);
                    params.put("serialNumber", serialNumber);
                    params.put("acquireDdate", date);
                    params.put("location", location);
                    params.put("assignedTo", assignedEployee);
                    params.put("acquisitionGlAccount", tAcquisitionGlAccount);
                    params.put("apprDeprGlAccount", tApprDeprGlAccount);
                    // The photo is sent for every new asset, but when editing only after a picture
                    // has been loaded, so an untouched existing photo is not sent again.
                    if (newAsset || imageChosen) {
                        params.put("image", photoJson);
                    }

                    //send to server and wait for server response
                    Gson g = new Gson();
                    // A failure while reading the file, contacting the server or parsing the JSON
                    // reply lands in the generic error message below.
                    String response = Config.loadDataFromPhp("mastercreate?type=fixedasset", params, getUser());
                    System.out.println(response);
                    //check the server response
                    JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
                    //show the server message

                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                    // Only a successful new asset marks its number as used and closes the dialog;
                    // an edited asset stays open and shows the server message.
                    if (myResponse.isStatus() && newAsset) {
                        //close this dialog.
                        nb.updateLastUsed(faNo);

                        Stage stage = (Stage) addAsset.getScene().getWindow();
                        stage.close();
                    }
                    addAsset.setDisable(false);
                } catch (Exception e) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    addAsset.setDisable(false);
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Blanks only the serial, date, description and location; the name, accounts, assignee, number
     * and image keep their values.
     */
    public void clear() {
        assetSerialNumber.setText("");
        dateAcquired.setValue(null);
        assetDescription.setText("");
        assetlocation.setText("");

    }

    /**
     * Loads the picture from the file's URI, then records its path and sets imageChosen; if the
     * Image constructor throws, the exception is ignored and neither field changes.
     */
    private void openFile(File file) {
        try {
            Image image = new Image(file.toURI().toString());
            assetImage.setImage(image);
            imagePath = file.getPath();
            imageChosen = true;
        } catch (Exception e) {

        }
    }

    /**
     * Hides the notification pane two seconds after the call, using a PauseTransition so the FX
     * thread is not blocked while waiting.
     */
    public void removenotif() {
        PauseTransition pauseTransition = new PauseTransition(Duration.seconds(2));
        pauseTransition.setOnFinished((event) -> {
            notificationPane.hide();
        });
        pauseTransition.play();

    }
}
