/*
 * Edits the closing stock figures of one sales line in a dialog. setDetails fills the labels and
 * fields from a string-keyed map and must run before Save, which reads the same map again. Save
 * recomputes the sales quantity from the stored opening, issued and confirmed figures minus the
 * entered closing stock and warehouse return. It then posts the result and closes the window on
 * success, or shows the server's message.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class ClosingStockController implements Initializable {
   
    private User user;
    /**
     * String-keyed values of one sales line. Every key that setDetails reads must be present,
     * since calling toString on a missing entry throws NullPointerException.
     */
    private HashMap details;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private VBox holder;

    @FXML
    private Label lineId;

    @FXML
    private Label productCode;

    @FXML
    private Label productName;

    @FXML
    private Label openingStock;

    @FXML
    private Label issuedStock;

    @FXML
    private Label confirmedSales;

    @FXML
    private Label sales;

    @FXML
    private TextField returnToWarehouse;

    @FXML
    private TextField closingStock;

    @FXML
    private TextField missingBottles;

    @FXML
    private Button cancel;

    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public HashMap getDetails() {
        return details;
    }

    public void setDetails(HashMap details) {
        this.details = details;
        // The keys mix camelCase ("lineId", "itemNo") and snake_case ("opening_stock"), and they
        // are read exactly as written.
        lineId.setText(details.get("lineId").toString());
        productCode.setText(details.get("itemNo").toString());
        productName.setText(details.get("description").toString());
        openingStock.setText(details.get("opening_stock").toString());
        issuedStock.setText(details.get("issued_stock").toString());
        confirmedSales.setText(details.get("confirmed_sales").toString());
        returnToWarehouse.setText(details.get("warehouse_return").toString());
        sales.setText(details.get("quantity").toString());
        closingStock.setText(details.get("closing_stock").toString());
        missingBottles.setText(details.get("missing_bottles").toString());
    }

    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        cancel.setOnAction(e->((Stage)(cancel.getScene().getWindow())).close());
        notificationPane=new Config().setUpNotificationPane(notificationPane, holder);
        save.setOnAction(e->{
            // These parses sit before the try block, so text that is not a number throws out of
            // the handler and no notification is shown.
            double closingQuantity=Double.parseDouble(closingStock.getText().trim());
            double tMissingBottles=Double.parseDouble(missingBottles.getText().trim());
            double wReturn=Double.parseDouble(returnToWarehouse.getText().trim());
            double tOpeningStock=Double.parseDouble(getDetails().get("opening_stock").toString());
            double tIssuedStock=Double.parseDouble(getDetails().get("issued_stock").toString());
            double tConfirmedSales=Double.parseDouble(getDetails().get("confirmed_sales").toString());
            // Sales are whatever stock is no longer accounted for
            double sales=tOpeningStock+tIssuedStock-tConfirmedSales-closingQuantity-wReturn;
            try{
                HashMap details=getDetails();
                Map<String,Object> params=new LinkedHashMap<>();
                params.put("headerNo", details.get("header_no").toString());
                params.put("documentType", details.get("document_type").toString());
                params.put("itemType", details.get("itemType").toString());
                params.put("itemNo", details.get("itemNo").toString());
                params.put("closingStock", closingQuantity);
                params.put("missingBottles", tMissingBottles);
                params.put("quantity", sales);
                // The line id comes from the label, which setDetails filled from the map's
                // "lineId".
                params.put("lineId", lineId.getText().trim());
                params.put("returnToWarehouse", wReturn);
                String response=Config.loadDataFromPhp("masterupdate?type=salesline", params,getUser());
                Gson g=new Gson();
                JsonResponses js=g.fromJson(response,JsonResponses.class);
                // On failure the dialog stays open with the server's message. Any exception in
                // this block, such as a missing map key or an unreadable response, shows the
                // generic message.
                if(js.isStatus()){
                    ((Stage)(cancel.getScene().getWindow())).close();
                }else{
                    notificationPane.setText(js.getMessage());
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
    }
    
}
