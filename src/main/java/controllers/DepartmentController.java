/*
 * Form to create or rename a department: a numeric code above zero in the label means update,
 * anything else means create. save checks the name, sends a departments request with the user, and
 * on success reports through GeneralListController's shared notification pane and closes the
 * window; other outcomes stay in this form's pane.
 */
package controllers;

import classes.Config;
import classes.Department;
import classes.JsonResponses;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class DepartmentController implements Initializable {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    private HBox holder;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private Label code;

    @FXML
    private TextField name;

    @FXML
    private Button save;

    private Department department;

    public Department getDepartment() {
        return department;
    }

    /**
     * The code is shown as text so save can parse it back, which makes an existing department
     * update rather than create.
     */
    public void setDepartment(Department department) {
        this.department = department;
        code.setText(department.getCode()+"");
        name.setText(department.getDepartmentName());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane = new Config().setUpNotificationPane(notificationPane,holder);
        save.setOnAction(e ->{
            boolean error=false;
            int tCode=0;
            String tName="";
            String message="";
            try{
                try{
                    // Empty or non-numeric text becomes 0, which selects create.
                    tCode=Integer.valueOf(code.getText().trim());
                }catch(Exception x){
                    tCode=0;
                }
                try{
                    tName=name.getText().trim();
                    // Names shorter than four characters after trimming, such as "HR", are
                    // rejected.
                    if(tName.length()<4){
                        throw new Exception();
                    }
                }catch(Exception n){
                    error=true;
                    message="Please enter a valid name at least 4 characters";
                }
                if(error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }else{
                    String url="mastercreate";
                    Map<String,Object> params=new LinkedHashMap<>();
                    // Only an update sends the code; a create sends just the name.
                    if(tCode>0){
                        url="masterupdate";
                        params.put("code",tCode);
                    }
                    params.put("departmentName",tName);
                    String response= Config.loadDataFromPhp(url+"?type=departments",params,getUser());
                    JsonResponses jr=new Gson().fromJson(response, JsonResponses.class);
                    if(jr.isStatus()){
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        Stage stage= (Stage) save.getScene().getWindow();
                       stage.close();
                    }else{
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
            }catch(Exception y){
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }

}
