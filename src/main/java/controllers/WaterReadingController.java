/*
 * Drives a water meter reading form. Choosing a property loads its units, floors and water rate.
 * Choosing a unit fetches that unit's last reading from the server. Text listeners recompute
 * consumption and amount whenever a reading or the rate changes. Save sends the reading and keeps
 * the returned id, so a later save updates that reading. Post saves first and then posts by that
 * id, closing the window only when both succeed.
 */
package controllers;

import classes.Config;
import classes.Floor;
import classes.JsonResponses;
import classes.Property;
import classes.Units;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class WaterReadingController implements Initializable {
  /**
   * setUser must run before the form is used, since it fills the property list and every server
   * call passes this user.
   */
  private User user;
  @FXML
  private DatePicker date;
  @FXML
  private ComboBox<Property> property;
  @FXML
  private ComboBox<Floor> floor;
  @FXML
  private ComboBox<Units> unit;
  @FXML
  private TextField lastReading;
  @FXML
  private TextField currentReading;
  @FXML
  private TextField consumption;
  @FXML
  private TextField costPerUnit;
  @FXML
  private TextField totalAmount;
  @FXML
  private Button post;
  @FXML
  private Button cancel;
  @FXML
  private Button save;

  public User getUser() {
      return user;
  }

  public void setUser(User user) {
      this.user = user;
      property.setItems(new Property().getAllProperties(user));
  }
  
  
  @Override
  public void initialize(URL url, ResourceBundle rb) {
     ValidationSupport vs = new ValidationSupport();
     vs.registerValidator(currentReading, Validator.createEmptyValidator("Required"));
     date.setValue(Config.getCurrentLocaldate());
     // The water rate is copied into costPerUnit, and its text listener then recomputes the
     // totals.
     property.setOnAction(e-> {
         String propertyCode = property.getValue().getPropertyCode();
         unit.setItems(new Units().getAllUnits(propertyCode, getUser()));
         floor.setItems(new Floor().getAllFloors(propertyCode, getUser()));
         costPerUnit.setText(property.getValue().getWaterRate() + "");
     });
     // Only the first element of the returned array is used; any failure, such as no unit, an
     // empty array or a bad response, shows 0.
     unit.setOnAction(e -> {
         try{
            String tUnitCode = unit.getValue().getUnitCode();
            //get last meter reading
            Map <String,Object> params = new LinkedHashMap<>();
            params.put("unitCode", tUnitCode);

            String response = Config.loadDataFromPhp("masterfetch?type=lastmeterreading",params, getUser());
            Gson g = new Gson();
            Double[] mReadings = g.fromJson(response, Double[].class);
            lastReading.setText(mReadings[0]+"");
         }catch(Exception p){
             lastReading.setText("0");
         }
     });
     // Both fields are computed, so they are disabled for typing.
     consumption.setDisable(true);
     totalAmount.setDisable(true);
     //calculations
     lastReading.textProperty().addListener((observable,oldValue,newValue)->calculateWaterUsage());
     currentReading.textProperty().addListener((observable,oldValue,newValue)->calculateWaterUsage());
     costPerUnit.textProperty().addListener((observable,oldValue,newValue)->calculateWaterUsage());
     
     //actions
     cancel.setOnAction(e-> {
         Stage stage = (Stage) cancel.getScene().getWindow();
         stage.close();
     });
     
     save.setOnAction(e->{
         saveReading();
     });
     
     // The && skips posting when the save fails, and the window closes only after both requests
     // report success.
     post.setOnAction(e-> {
         if(saveReading() && postReading()){
             Stage stage = (Stage) cancel.getScene().getWindow();
             stage.close();
         }
     });
  }
  
  /**
   * Unparseable text counts as 0. For example, last 120, current 150 and rate 2.5 give consumption
   * 30 and total 75.
   */
  public void calculateWaterUsage(){
      double tLastReading = 0.0;
      double tCurrentReading = 0.0;
      double tConsumption = 0.0;
      double tCostPerUnit = 0.0;
      try{
          tLastReading = Double.parseDouble(lastReading.getText().trim());
      }catch(Exception i){tLastReading = 0.0;}
      try{
          tCurrentReading = Double.parseDouble(currentReading.getText().trim());
      }catch(Exception i){tCurrentReading = 0.0;}
      try{
          tCostPerUnit = Double.parseDouble(costPerUnit.getText().trim());
      }catch(Exception i){tCostPerUnit = 0.0;}
      
      tConsumption = tCurrentReading - tLastReading;
      consumption.setText(Config.formatNumber(tConsumption));
      totalAmount.setText(Config.formatNumber(tConsumption * tCostPerUnit));
  }
  
  /**
   * Sends the reading as the form holds it; once saved, its id makes a later save update it and
   * lets Post find it.
   */
  public boolean saveReading(){
      try{
          Map<String,Object> params = new LinkedHashMap<>();
          params.put("id", readingId);
          params.put("date", Config.localDateToString(date.getValue()));
          params.put("propertyCode", property.getValue().getPropertyCode());
          params.put("unitCode", unit.getValue().getUnitCode());
          // No selected property or unit, or a reading that does not parse, throws and ends in the
          // generic message below.
          params.put("lastReading", Double.parseDouble(lastReading.getText().trim()));
          params.put("currentReading", Double.parseDouble(currentReading.getText().trim()));
          // Commas are stripped because these two fields are filled by formatNumber rather than
          // typed.
          params.put("consumption", Double.parseDouble(consumption.getText().replace(",", "")));
          params.put("costPerUnit", Double.parseDouble(costPerUnit.getText().trim()));
          params.put("totalAmount", Double.parseDouble(totalAmount.getText().replace(",", "")));
          JsonResponses jr = new Gson().fromJson(Config.loadDataFromPhp("mastercreate?type=waterreading", params, getUser()), JsonResponses.class);
          if(jr.isStatus()){
              // The server returns the saved reading's id in overLoad1; sending it on the next
              // save targets the same record.
              readingId = jr.getOverLoad1();
          }
          return report(jr.getMessage(), jr.isStatus());
      }catch(Exception e){
          return report("Please select the property and unit and enter valid readings", false);
      }
  }
  
  /**
   * Posts the reading saved under readingId; before any successful save that id is still empty.
   */
  public boolean postReading(){
      try{
          Map<String,Object> params = new LinkedHashMap<>();
          params.put("id", readingId);
          JsonResponses jr = new Gson().fromJson(Config.loadDataFromPhp("masterpost?type=waterreading", params, getUser()), JsonResponses.class);
          return report(jr.getMessage(), jr.isStatus());
      }catch(Exception e){
          return report("We encountered an error while posting the reading", false);
      }
  }

  /**
   * Empty until the first successful save sets it from the server's reply.
   */
  private String readingId = "";
  /**
   * Created on the first report and reused for every later message.
   */
  private Alert reply;

  /** The form has no notification pane, so the server's reply shows in one dialog that stays open. */
  private boolean report(String message, boolean status){
      if(reply == null){
          reply = new Alert(Alert.AlertType.INFORMATION);
          reply.setTitle("Water Reading");
          reply.setHeaderText(null);
      }
      // The icon switches between information and error on each call; show() does not block, so
      // the form stays usable and the next message reuses the same dialog.
      reply.setAlertType(status ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
      reply.setContentText(message);
      reply.show();
      return status;
  }
}
