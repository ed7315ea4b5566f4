/*
 * Edits a public holiday in a dialog. The caller sets the user and, for an existing holiday, the
 * holiday itself; save then checks the name and date and posts them to the server as a create or
 * an update. The id label carries the mode: empty means create and filled means update. On a
 * successful response the window is asked to close through a close-request event.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PublicHoliday;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddHoliday implements Initializable {
    private User user;
    private PublicHoliday publicHoliday;
    @FXML
    private VBox vbAddHoliday;

    @FXML
    private VBox vbHolder;

    @FXML
    private Label labelId;

    @FXML
    private TextField tfName;

    @FXML
    private CheckBox cbAnnual;

    @FXML
    private DatePicker dpDate;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Enables Save; the user set here is sent with the request save makes, so it must be set
     * before the dialog is used.
     */
    public void setUser(User user) {
        this.user = user;
        btnSave.setDisable(false);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Deferred with runLater so it runs after initialize returns; the pane returned by Config
        // replaces the injected one and is the pane save writes to.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane,vbHolder);
            ValidationSupport vs = new ValidationSupport();
            // The validator only marks the field; save checks the trimmed name itself.
            vs.registerValidator(tfName, Validator.createEmptyValidator("Name is required"));
        });
    }

    @FXML
    void cancel(ActionEvent event){
        Stage stage = (Stage) vbAddHoliday.getScene().getWindow();
        // Firing WINDOW_CLOSE_REQUEST, rather than calling close, lets any close-request handler
        // on the stage run.
        stage.fireEvent(
                new Event(WindowEvent.WINDOW_CLOSE_REQUEST)
        );
    }

    @FXML
    void save(ActionEvent event){
        // Trimmed, so a name of only spaces counts as empty.
        String name = tfName.getText().trim();
        String date = "";
        boolean error = false;
        String errorMessage = "";

        if(name.length() == 0 || name.equals("")){
            notificationPane.setText("Enter a valid name");
            notificationPane.show();
            return;
        }

        try{
            // If converting the picker's value throws, the user is asked to pick a date and
            // nothing is sent.
            date = Config.localDateToString(dpDate.getValue());
        }catch (Exception e){
            notificationPane.setText("Select a valid date");
            notificationPane.show();
            return;
        }

        boolean annual = cbAnnual.isSelected();

        // LinkedHashMap keeps insertion order, so the id, when present, goes first; annual is sent
        // as 1 or 0 rather than a boolean.
        HashMap<String,Object> params = new LinkedHashMap<>();
        if(!labelId.getText().trim().equals("")){
            params.put("id",labelId.getText().trim());
        }
        params.put("name",name);
        params.put("date",date);
        params.put("annual",annual ? 1 : 0);

        // an empty id means a new holiday, otherwise the existing one is updated
        String url = labelId.getText().trim().equals("") ? "mastercreate":"masterupdate";

        String response = Config.loadDataFromPhp(
                url + "?type=holidays",
                params,
                getUser()
        );

        System.out.println(response);
        JsonResponses jr;
        try{
            // Unparseable JSON and an empty response, which Gson reads as null, both end in the
            // generic failure message.
            jr = new Gson().fromJson(response,JsonResponses.class);
        }catch (Exception e){
            jr = null;
        }
        if(jr == null){
            notificationPane.setText("Could not save the holiday");
            notificationPane.show();
            return;
        }
        notificationPane.setText(jr.getMessage());
        notificationPane.show();
        // The server's message is shown either way; the window closes only when the status is
        // true.
        if(jr.isStatus()){
            Stage stage = (Stage) vbHolder.getScene().getWindow();
            stage.fireEvent(
                    new Event(WindowEvent.WINDOW_CLOSE_REQUEST)
            );
        }
    }

    public void setPublicHoliday(PublicHoliday publicHoliday){
        this.publicHoliday = publicHoliday;
        // Filling the id label switches save to the update path, e.g. id 7 becomes "7" and is sent
        // as id to masterupdate.
        labelId.setText(publicHoliday.getId() + "");
        tfName.setText(publicHoliday.getName());
        cbAnnual.setSelected(publicHoliday.isAnnual());
        dpDate.setValue(Config.stringToLocalDate(publicHoliday.getDate()));
        btnSave.setDisable(false);
    }
}
