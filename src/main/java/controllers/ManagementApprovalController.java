/*
 * Shows one management approval request and lets the user approve or reject it. setApproval fills
 * the labels and enables both buttons only for a Pending request. Both handlers post the request
 * id and the new status to the same update endpoint with the stored user. On success the reply is
 * shown on GeneralListController's shared pane and the window closes; otherwise the reply is shown
 * on this window's pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ManagementApproval;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class ManagementApprovalController implements Initializable {

    private User user;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;

    @FXML
    private Label requestId;

    @FXML
    private Label requestedBy;

    @FXML
    private Label requestType;

    @FXML
    private Label requestDate;

    @FXML
    private HTMLEditor reason;

    @FXML
    private Label status;

    @FXML
    private Button reject;

    @FXML
    private Button approve;

    /**
     * For any other status the buttons keep the disable state they were loaded with. It writes to
     * injected controls, so call it after initialize.
     */
    public void setApproval(ManagementApproval approval) {
        if (approval.getStatus().equalsIgnoreCase("Pending")) {
            approve.setDisable(false);
            reject.setDisable(false);
        }
        requestId.setText(approval.getId() + "");
        requestedBy.setText(approval.getUser());
        requestType.setText(approval.getRequestType());
        requestDate.setText(approval.getRequestDate());
        status.setText(approval.getStatus());
        reason.setHtmlText(approval.getRejectionReason());
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // setUpNotificationPane returns the pane to use, and that pane replaces the injected one
        // for all later messages.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        reject.setOnAction((e) -> {
            Map<String, Object> params = new LinkedHashMap<>();
            // The request id comes from the label text set by setApproval.
            params.put("requestId", requestId.getText().trim());
            params.put("type", "ManagementApproval");
            params.put("status", "Rejected");
            String response = Config.loadDataFromPhp("masterupdate?type=management_approval", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                // Success is reported on the list window's pane because this window closes right
                // after.
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) approve.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }
        });

        approve.setOnAction((e) -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("requestId", requestId.getText().trim());
            params.put("type", "ManagementApproval");
            params.put("status", "Approved");
            String response = Config.loadDataFromPhp("masterupdate?type=management_approval", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) approve.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }
        });
    }

}
