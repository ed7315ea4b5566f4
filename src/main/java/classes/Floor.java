/*
 * Represents one floor of a property and offers a delete button for a table row. getAllFloors
 * fetches the floors for a property code. The delete handler posts the floor id and shows the
 * server's message in FloorController.publicNotificationPane. On success it refetches that
 * property's floors into FloorController.publicFloors. If either static field is null when
 * clicked, the handler fails inside its try and only a stack trace is printed.
 */
package classes;

import com.google.gson.Gson;

import controllers.FloorController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

/**
 * Floor of a property. getAllFloors attaches the given user to the floors it returns; the delete
 * button sends whatever getUser() holds at click time.
 */
public class Floor {
    private User user;
    private int floorId;
    private String floorNo;
    private String floorName;
    private String propertyCode;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getFloorId() {
        return floorId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }
    /**
     * Gives "floorNo - floorName"; for example, floor "2" named "East" shows "2 - East", and null
     * parts print as "null".
     */
    @Override
    public String toString() {
        return floorNo + " - " + floorName;
    }

    /**
     * Exceptions are swallowed without any output, so a failed request returns the empty list.
     */
    public ObservableList<Floor> getAllFloors(String propertyCode, User user){
        ObservableList<Floor> allFloors=FXCollections.observableArrayList();
        try {
            Map<String, Object> params=new LinkedHashMap<>();
            params.put("propertyCode",propertyCode);
            String response =new Config().loadDataFromPhp("masterfetch?type=floor",params, user);
            allFloors=FXCollections.observableArrayList(new Gson().fromJson(response,Floor[].class));
            for (Floor floor : allFloors) {
                floor.setUser(user);
            }
        }catch (Exception e){

        }
        return allFloors;
    }

    /**
     * The handler reads floorId, propertyCode and user at click time, not when the button is
     * built.
     */
    public Button getRemove() {
        FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        Button deleteButton=new Button();
        deleteButton.setGraphic(icon);
        deleteButton.setOnAction((event -> {
            try {

                Map<String, Object> params=new LinkedHashMap<>();
                params.put("floorId",this.getFloorId());
                String response = Config.loadDataFromPhp("masterdelete?type=floor",params,getUser());
                Gson g=new Gson();
                JsonResponses jr=g.fromJson(response,JsonResponses.class);
                // The message and icon are shown whatever the status, so a refused delete is
                // reported too.
                FloorController.publicNotificationPane.setText(jr.getMessage());
                FloorController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                FloorController.publicNotificationPane.show();

                if(jr.isStatus()){
                    // Refetches through a fresh Floor so the reloaded rows also get the user
                    // attached, which their own delete buttons need.
                    ObservableList<Floor> allFloors=new Floor().getAllFloors(getPropertyCode(),getUser());
                    FloorController.publicFloors.setItems(allFloors);
                }

            }catch ( Exception t){
                t.printStackTrace();
            }
        }));
        return deleteButton;
    }
}
