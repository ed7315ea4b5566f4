/*
 * JavaFX controller for a dialog that creates or edits a shop location. setLocation fills the form
 * from an existing location, keeping its id in a label. saveShoplocation checks the name and posts
 * the name, the vsm flag and any id, with the user from setUser, through Config.loadDataFromPhp.
 * It then parses the JSON reply with Gson. On success it shows the message on
 * GeneralListController's shared pane and hides the window; on failure it shows the message in
 * this dialog's own pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddShopLocation implements Initializable {

    private User user;
    @FXML
    private VBox vbShopLocation;
    @FXML
    private VBox vbHolder;
    @FXML
    private CheckBox vsm;

    @FXML
    private Label labelId;

    @FXML
    private TextField tfName;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;
    @FXML
    private NotificationPane notificationPane;

    /**
     * Holds the location passed to setLocation; the form fields, not this object, are what get
     * saved.
     */
    private ShopLocation location;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Validator registration and notification pane setup are deferred to the FX thread's
        // queue; the field is then replaced by the pane that setUpNotificationPane returns.
        Platform.runLater(() -> {
            ValidationSupport vs =  new ValidationSupport();
            vs.registerValidator(tfName, Validator.createEmptyValidator("Required"));
            notificationPane = new Config().setUpNotificationPane(notificationPane,vbHolder);
        });

    }

    @FXML
    private void saveShoplocation(){
        String name = tfName.getText().trim();
        Gson g = new Gson();

        // The name is trimmed first, so a name of only spaces is rejected here.
        if(name.length() < 1){
            notificationPane.setText("Location name is required!");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }else{
            HashMap<String,Object> map = new LinkedHashMap<String, Object>();
            map.put("name",name);
            // The checkbox is sent as 1 or 0 rather than as a boolean.
            map.put("vsm",vsm.isSelected() ? 1 : 0);
            String id = labelId.getText().trim();
            // An id goes into the request only when the label holds text, as setLocation puts
            // there.
            if(id.length() != 0 || !id.equals("")){
                map.put("id",id);
            }
            String response = new Config().loadDataFromPhp("mastercreate?type=shoplocation",map,getUser());
            JsonResponses jr = g.fromJson(response,JsonResponses.class);
            if(jr.isStatus()){
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                // On success the window is hidden directly, without the close-request event that
                // cancel fires.
                vbShopLocation.getScene().getWindow().hide();
            }else{
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }

        }
    }

    @FXML
    private void cancel(ActionEvent actionEvent) {
        Stage stage = (Stage) vbShopLocation.getScene().getWindow();
        // Cancel fires a close-request event on the stage, so any handlers registered for that
        // event run.
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    public void setLocation(ShopLocation location) {
        this.location =location;
        // A null location leaves all fields as they are.
        if(location != null){
            labelId.setText(String.valueOf(location.getId()));
            tfName.setText(location.getName());
            vsm.setSelected(location.isVsm());
        }
    }
}
