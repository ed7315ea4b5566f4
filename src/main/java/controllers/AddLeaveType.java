/*
 * Edits a leave type in a dialog. The caller sets the user and, for an existing type, the type
 * itself, which fills the fields and the number label. save gathers every field and collects all
 * validation failures into one newline-separated message. When nothing fails it posts the values
 * as a create or, when the number label is filled, an update. On success the dialog closes and the
 * server's message appears on the list window's shared notification pane; on failure it stays on
 * this dialog's pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LeaveType;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddLeaveType implements Initializable {

    private User user;

    @FXML
    private VBox vbLeaveType;

    @FXML
    private VBox vbHolder;

    @FXML
    private Label labelNo;

    @FXML
    private TextField tfDescription;

    @FXML
    private ComboBox<String> cbGender;

    @FXML
    private CheckBox cbAnnual;

    @FXML
    private CheckBox cbHolidays;

    @FXML
    private CheckBox cbWeekends;

    @FXML
    private TextField tfMin;

    @FXML
    private TextField tfMax;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private NotificationPane notificationPane;
    private LeaveType leaveType;

    public User getUser() {
        return user;
    }

    /**
     * Enables Save; this user is sent with the request save makes.
     */
    public void setUser(User user) {
        this.user = user;
        btnSave.setDisable(false);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs after initialize returns: sets up the pane save reports to, marks the four required
        // fields and fills the gender choices with Male, Female and Both, the chosen string being
        // sent as is.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane,vbHolder);
            ValidationSupport vs = new ValidationSupport();
            vs.registerValidator(tfDescription, Validator.createEmptyValidator("Required"));
            vs.registerValidator(tfMax, Validator.createEmptyValidator("Required"));
            vs.registerValidator(tfMin, Validator.createEmptyValidator("Required"));
            vs.registerValidator(cbGender, Validator.createEmptyValidator("Required"));
            Config.setInputTypeNum(new TextField[]{tfMax, tfMin});
            String[] genders = {"Male","Female","Both"};
            cbGender.setItems(FXCollections.observableArrayList(genders));
        });
    }

    @FXML
    void cancel(ActionEvent event){
        Stage stage = (Stage) vbLeaveType.getScene().getWindow();
        stage.fireEvent(
                new Event(WindowEvent.WINDOW_CLOSE_REQUEST)
        );
    }

    @FXML
    void save(ActionEvent event){
        String description = "";
        String min = "";
        String max = "";
        String gender = "";
        String errorMessage = "";
        boolean error = false;

        boolean annual = cbAnnual.isSelected();
        boolean weekends = cbWeekends.isSelected();
        boolean holidays = cbHolidays.isSelected();

        // Each check records its failure and carries on, so one save reports all problems at once;
        // for example an empty description and no gender give "Enter a valid description\nselect a
        // valid gender".
        try{
            description = tfDescription.getText().trim();
            if(description.equals("")){
                throw new Exception();
            }
        }catch (Exception e){
            error = true;
            errorMessage += "Enter a valid description";
        }

        // Minimum and maximum are only required to be non-empty; they are sent as the trimmed
        // text, not parsed as numbers.
        try{
            min = tfMin.getText().trim();
            if(min.equals("")){
                throw new Exception();
            }
        }catch (Exception e){
            error = true;
            // A newline is added only when an earlier message exists, so the text never starts
            // with a blank line.
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid number for minimum days" : "\nEnter a valid number for minimum days");
        }

        try{
            max = tfMax.getText().trim();
            if(max.equals("")){
                throw new Exception();
            }
        }catch (Exception e){
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Enter a valid number for maximum days" : "\nEnter a valid number for maximum days");
        }

        try{
            // getValue is null when nothing has been chosen, which counts as a missing gender.
            gender = cbGender.getValue();
            if(gender == null){
                throw new Exception();
            }
        }catch (Exception e){
            error = true;
            errorMessage = errorMessage.concat(errorMessage.equals("") ? "Select a valid gender" : "\nselect a valid gender");
        }

        if(error){
            notificationPane.setText(errorMessage);
            notificationPane.show();
        }else {
            // Any exception while building the request, calling the server or reading the reply,
            // including a reply Gson reads as null, ends in the generic error message with the ban
            // icon.
            try {
                HashMap<String,Object> params = new LinkedHashMap<>();
                // An empty number label means a new type, so no "no" key is sent.
                if(!labelNo.getText().equals("")){
                    params.put("no",labelNo.getText());
                }
                params.put("description",description);
                params.put("gender",gender);
                params.put("annual",annual ? 1 : 0);
                // The three check boxes go to the server as 1 or 0.
                params.put("includePublicHolidays",holidays ? 1 :0 );
                params.put("includeWeekends",weekends ? 1 : 0);
                params.put("minDays",min);
                params.put("maxDays",max);

                // an empty number means a new leave type, otherwise the existing one is updated
                String url = labelNo.getText().equals("") ? "mastercreate" : "masterupdate";

                String response = Config.loadDataFromPhp(
                        url + "?type=leavetypes",
                        params,
                        getUser()
                );

                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
                if(jr.isStatus()){
                    // The close request is fired first, and the message goes to
                    // GeneralListController's static pane because this dialog is closing.
                    Stage stage = (Stage) vbLeaveType.getScene().getWindow();
                    stage.fireEvent(
                            new Event(WindowEvent.WINDOW_CLOSE_REQUEST)
                    );
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                }else{
                    // On a false status the dialog stays open with the server's message so the
                    // user can correct the fields.
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }catch (Exception u){
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        }
    }

    /**
     * Loads an existing type; setting labelNo makes save send it as "no" and use the update path,
     * e.g. number 3 gives "3". The gender is selected by its string.
     */
    public void setLeaveType(LeaveType leaveType){
        this.leaveType = leaveType;
        tfDescription.setText(leaveType.getDescription());
        tfMin.setText(leaveType.getMinDays() + "");
        tfMax.setText(leaveType.getMaxDays() + "");
        labelNo.setText(leaveType.getNo() + "");
        cbAnnual.setSelected(leaveType.isAnnual());
        cbHolidays.setSelected(leaveType.isIncludePublicHolidays());
        cbWeekends.setSelected(leaveType.isIncludeWeekends());
        cbGender.getSelectionModel().select(leaveType.getGender());
        btnSave.setDisable(false);
    }
}
