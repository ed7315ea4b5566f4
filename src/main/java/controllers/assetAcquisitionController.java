/*
 * Drives a dialog that records the purchase of a fixed asset from a vendor and can post that
 * record on the server. setUser loads the asset and vendor lists on the FX thread, setAcquisition
 * fills the form from an existing record and locks it once posted, and showImage displays the
 * selected asset's photo. save validates the fields, draws a number from series 28 for a new
 * record and sends it; post runs save first and only posts when the server accepted the save. The
 * acquisition number label is the shared state that tells save whether it is creating or updating.
 */
package controllers;

import classes.AssetAcquisition;
import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

import org.apache.commons.codec.binary.Base64;

public class assetAcquisitionController implements Initializable {

    private User user;
    /**
     * Record shown when editing; set by setAcquisition, while save and post work only from the
     * form fields.
     */
    private AssetAcquisition acquisition;
    @FXML
    private VBox root;
    @FXML
    private VBox holdervbox;
    @FXML
    private TextField narration;
    @FXML
    private ImageView assetImage;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton reset;
    @FXML
    private ComboBox<FixedAssets> asset;
    @FXML
    private ComboBox<Vendor> vendor;
    @FXML
    private DatePicker purchaseDate;
    @FXML
    private TextField buyingPrice;
    /**
     * Empty until a record is loaded or first saved; save fills it after creating, so later saves
     * and the post use the same number.
     */
    @FXML
    private Label acquisitionNo;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Queues the list loading on the FX application thread; both lists are fetched with the given
     * user.
     */
    public void setUser(User user) {
        this.user = user;
        Platform.runLater(() -> {
            asset.setItems(new FixedAssets().getAllAssets(getUser()));
            vendor.setItems(new Vendor().getAllVendors(getUser()));

        });

    }

    public AssetAcquisition getAcquisition() {
        return acquisition;
    }

    /**
     * Everything runs in one try with an empty catch, so a failure part-way leaves the remaining
     * fields unset and shows no message. The narration has its own try so that a failing narration
     * does not skip the posted check and the image.
     */
    public void setAcquisition(AssetAcquisition acquisition) {
        this.acquisition = acquisition;
        try {
            acquisitionNo.setText(acquisition.getAcquisitionNo());
            asset.setValue(acquisition.getAsset());
            vendor.setValue(acquisition.getVendor());
            purchaseDate.setValue(Config.stringToLocalDate(acquisition.getPurchaseDate()));
            buyingPrice.setText(Config.doubleToString(acquisition.getBuyingPrice()));
            try {
                narration.setText(acquisition.getNarration());
            } catch (Exception ferr) {
            }

            // A posted acquisition is read-only: buttons and inputs are disabled and the price is
            // shown through formatNumber instead of the plain doubleToString text.
            if (acquisition.isPosted()) {
                disableFields();
                buyingPrice.setText(Config.formatNumber(acquisition.getBuyingPrice()));
            }

            //show image
            showImage();
        } catch (Exception t) {
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both Config helpers return the control to use, so the fields are reassigned from their
        // results.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holdervbox);
        buyingPrice = new Config().setDoubleTextField(buyingPrice);

        purchaseDate.setValue(Config.getCurrentLocaldate());
        // Each change of the selected asset refreshes the picture.
        asset.setOnAction((event) -> {
            showImage();
        });

        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(asset, Validator.createEmptyValidator("Please select the asset"));
        vs.registerValidator(vendor, Validator.createEmptyValidator("Please select the vendor"));
        vs.registerValidator(purchaseDate, Validator.createEmptyValidator("Please select the purchase date"));
        vs.registerValidator(buyingPrice, Validator.createEmptyValidator("Buying Price is required"));
        vs.registerValidator(narration, Validator.createEmptyValidator("Required"));

        // Here reset always closes the dialog; it does not clear any field.
        reset.setOnAction((event) -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        save.setOnAction((event) -> {
            save();
        });

        // Posting first calls save, so unsaved edits reach the server and a new acquisition gets
        // its number; if save reports failure, nothing is posted.
        post.setOnAction((event) -> {
            if (save()) {
                //post this acquisition to the database server
                try {
                    // Reads the number that save has just written into the label.
                    String tAcquisitionNo = acquisitionNo.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("acquisitionNo", tAcquisitionNo);

                    String response = Config.loadDataFromPhp("masterpost?type=assetacquisition", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        // On success the message goes to the list window's static notification
                        // pane, since this dialog closes straight away; on failure it stays in
                        // this dialog.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        //close dialog
                        Stage stage = (Stage) post.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception y) {
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
    }

    /**
     * Returns true only when every field is valid and the server reports success; all other paths
     * show a message and return false. Each problem found adds one line to the message, so all
     * errors show at once.
     */
    public boolean save() {
        String tAcquisitionNo = "";
        String tAssetNo = "";
        String tVendorNo = "";
        String tPurchaseDate = "";
        String tNarration = "";
        double mBuyingPrice = 0;
        boolean error = false;
        String message = "";
        boolean newAcquisition = false;

        NumberSeries ns = new NumberSeries(28, getUser());
        try {
            tAcquisitionNo = acquisitionNo.getText().trim();
            // An empty label means a new acquisition: the next number of series 28 is drawn, but
            // it is only written to the label and marked used after a successful save.
            if (tAcquisitionNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newAcquisition = true;
            tAcquisitionNo = ns.getNextNumber();
        }

        try {
            tAssetNo = asset.getValue().getAssetNo();
        } catch (Exception t) {
            error = true;
            message = "Please select the asset";
        }

        try {
            tVendorNo = vendor.getValue().getVendorNumber();
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the vendor selling the asset";
        }

        try {
            tPurchaseDate = Config.localDateToString(purchaseDate.getValue());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please select the purchase date of the asset";
        }

        try {
            // parseDouble accepts text such as 1500 or 1500.75 but rejects 1,500 or an empty
            // field, and either of those becomes a validation error.
            mBuyingPrice = Double.parseDouble(buyingPrice.getText().trim());
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid buying price";
        }

        try {
            tNarration = narration.getText().trim();
            // The narration needs at least four characters after trimming: "abc" fails and "abcd"
            // passes.
            if (tNarration.length() < 4) {
                throw new Exception();
            }
        } catch (Exception t) {
            error = true;
            message += message.length() > 0 ? "\n" : "";
            message += "Please enter a valid narration. Atleast 4 Characters";
        }

        if (error == false) {
            //save to db
            try {
                //save this acquisition to database
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("acquisitionNo", tAcquisitionNo);
                params.put("assetNo", tAssetNo);
                params.put("vendorNo", tVendorNo);
                params.put("purchaseDate", tPurchaseDate);
                params.put("buyingPrice", mBuyingPrice);
                params.put("narration", tNarration);

                //send to server
                String response = Config.loadDataFromPhp("mastercreate?type=assetacquisition", params, getUser());
                //check the response from server
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Because the number is shown and marked used only after success, a rejected save
                // leaves the label empty and the next attempt draws a number again.
                if (jr.isStatus() && newAcquisition) {
                    acquisitionNo.setText(tAcquisitionNo);
                    ns.updateLastUsed(tAcquisitionNo);
                }
                return jr.isStatus();
            } catch (Exception y) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            //show error to screen
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Decodes the selected asset's Base64 photo into the image view; with no asset selected or an
     * unreadable photo, the exception is ignored and the previous image stays.
     */
    public void showImage() {
        try {
            FixedAssets myAsset = asset.getValue();
            byte[] imageByte = Base64.decodeBase64(myAsset.getAssetPhoto(getUser()));
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            assetImage.setImage(image);
            bis.close();
        } catch (Exception r) {
        }

    }

    /**
     * Locks a posted record: save, post and the inputs are disabled, while narration and the reset
     * button stay enabled.
     */
    public void disableFields() {
        save.setDisable(true);
        post.setDisable(true);
        asset.setDisable(true);
        vendor.setDisable(true);
        purchaseDate.setDisable(true);
        buyingPrice.setDisable(true);
        acquisitionNo.setDisable(true);
    }
}
