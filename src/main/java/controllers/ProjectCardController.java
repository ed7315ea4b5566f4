/*
 * Edits one project: an id shown as a hyperlink, a name, start and end dates, and an HTML
 * description. setProject fills the form from an existing project; an empty id means a new
 * project, which gets its id from a number series when saved and marks that id as used only after
 * the server accepts it. Saving checks the name and start date, then posts all the fields to the
 * "mastercreate?type=project" endpoint. On success the message goes to the list window's shared
 * pane and this window closes; errors stay in this window's pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Project;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ProjectCardController implements Initializable{
    private Project project;
    private User user;

    public Project getProject() {
        return project;
    }

    /**
     * Each optional field is set inside its own try, so a failed conversion leaves that control
     * unchanged and the other fields still fill.
     */
    public void setProject(Project project) {
        this.project = project;
        // The text of this hyperlink decides, at save time, whether the project is new or
        // existing.
        projectId.setText(project.getProjectId());
        projectName.setText(project.getProjectName());
        try{
            startDate.setValue(Config.stringToLocalDate(project.getStartDate()));
        }
        catch(Exception ex){}
        try{
            endDate.setValue(Config.stringToLocalDate(project.getEndDate()));
        }
        catch(Exception ex){}
        try{
            projectDescription.setHtmlText(project.getProjectDescription());
        }
        catch(Exception ex){}
    }

    public User getUser() {
        return user;
    }

    /**
     * Must be called before saving, because the number series and the server call both use this
     * user.
     */
    public void setUser(User user) {
        this.user = user;
    }    
    
    @FXML private NotificationPane notificationPane;
    @FXML private VBox holder;
    @FXML private Hyperlink projectId;
    @FXML private TextField projectName;
    @FXML private DatePicker startDate, endDate;
    @FXML private HTMLEditor projectDescription;
    @FXML private Button cancel, saveChanges;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        this.notificationPane = new Config().setUpNotificationPane(notificationPane, this.holder);
        // These validators only mark the fields; the save handler runs its own checks.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(this.projectName, Validator.createEmptyValidator("Required"));
        vs. registerValidator(this.startDate, Validator.createEmptyValidator("Required"));
        this.cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        this.saveChanges.setOnAction(event -> {
            String tProjectId = "", tProjectName = "", tStartDate = "", tEndDate = "";
            String tProjectDescription = "";
            String message = "";
            boolean error = false;
            boolean newProject= false;
            // The series is built with 60 and the user on every click, but it is only used when
            // the id is empty.
            NumberSeries ns = new NumberSeries(60, getUser());
            try
            {
                tProjectId = this.projectId.getText().trim();
                if(tProjectId.length() == 0)
                {
                    throw new Exception();
                }
            }
            catch(Exception ex)
            {
                // No id yet: take the next one from the number series
                newProject = true;
                // The drawn number is recorded as used only after the server accepts the project.
                tProjectId = ns.getNextNumber();
            }
            try
            {
                tProjectName = this.projectName.getText().trim();
                // Names shorter than four characters are rejected, so "Abcd" passes and "Abc"
                // fails.
                if(tProjectName.length() < 4)
                {
                    throw new Exception();
                }
            }
            catch(Exception ex)
            {
                error = true;
                message = "Please enter the project name. Atleast three characters";
            }
            try
            {
                // Any exception while reading or converting the start date marks an error.
                tStartDate = Config.localDateToString(this.startDate.getValue());
            }
            catch(Exception ex)
            {
                error = true;
                // Messages are joined with newlines, so when both checks fail the pane shows the
                // name message, then the date message on the next line.
                message += (message.length() > 0 ? "\n" : "") + "Please select the project start date";
            }
            try
            {
                tEndDate = Config.localDateToString(this.endDate.getValue());
            }
            catch(Exception ex)
            {
                // The end date is optional; if it cannot be read, an empty string is sent.
                tEndDate = "";
            }
            try
            {
                // The editor's full HTML markup is sent as the description.
                tProjectDescription = this.projectDescription.getHtmlText();
            }
            catch(Exception ex)
            {
                tProjectDescription = "";
            }
            // When a check fails, nothing is sent and the window stays open.
            if(error)
            {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
            else
            {
                try
                {
                    Map<String,Object> params = new LinkedHashMap<>();
                    params.put("projectId", tProjectId);
                    params.put("projectName", tProjectName);
                    params.put("startDate", tStartDate);
                    params.put("endDate", tEndDate);
                    params.put("projectDescription", tProjectDescription);
                    
                    String response = Config.loadDataFromPhp("mastercreate?type=project", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    
                    if(jr.isStatus())
                    {
                        if(newProject)
                        {
                            // Only a new project that the server accepted records its id in the
                            // number series.
                            ns.updateLastUsed(tProjectId);
                        }
                        // The list window's shared pane shows the result, because this stage
                        // closes right after.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage = (Stage) saveChanges.getScene().getWindow();
                        stage.close();
                    }
                    else
                    {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
                catch(Exception ex)
                {
                    // Any exception in sending or parsing the response shows this general message,
                    // and the window stays open.
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();                   
                }
            }
        });
    }
}
