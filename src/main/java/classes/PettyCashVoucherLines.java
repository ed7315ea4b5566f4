package classes;

import com.google.gson.Gson;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * One line of a petty cash voucher. Gson fills it from the server's JSON, and it also serves as a
 * table row that builds its own amount field and delete button.
 */
public class PettyCashVoucherLines 
{
    private User user;
    ChargeItem item;
    String pcvNo;
    double amount;
    double kilometres;
    private int code;
    private String description;
    private User salesRep;
    private Region region;
    private FixedAssets vehicle;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }
    

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }
    /**
     * @return the item
     */
    public ChargeItem getItem() {
        return item;
    }

    /**
     * @param item the item to set
     */
    public void setItem(ChargeItem item) {
        this.item = item;
    }

    /**
     * @return the pcvNo
     */
    public String getPcvNo() {
        return pcvNo;
    }

    /**
     * @param pcvNo the pcvNo to set
     */
    public void setPcvNo(String pcvNo) {
        this.pcvNo = pcvNo;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }
    
    /**
     * @return the amount in a formatted text
     */
    public String getAmountString() {
        return Config.formatNumber(amount);
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * @return the kilometres
     */
    public double getKilometres() {
        return kilometres;
    }

    /**
     * @param kilometres the kilometres to set
     */
    public void setKilometres(double kilometres) {
        this.kilometres = kilometres;
    }

    /**
     * @return the salesRep
     */
    public User getSalesRep() {
        return salesRep;
    }

    /**
     * @param salesRep the salesRep to set
     */
    public void setSalesRep(User salesRep) {
        this.salesRep = salesRep;
    }

    /**
     * @return the region
     */
    public Region getRegion() {
        return region;
    }

    /**
     * @param region the region to set
     */
    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * @return the vehicle
     */
    public FixedAssets getVehicle() {
        return vehicle;
    }

    /**
     * @param vehicle the vehicle to set
     */
    public void setVehicle(FixedAssets vehicle) {
        this.vehicle = vehicle;
    }
    /**
     * Fetches every line of the voucher numbered pcvNo. Any exception from the request or from
     * parsing makes it return an empty list.
     */
    public ObservableList<PettyCashVoucherLines> getLines(String pcvNo,User user)
    {
        try
        {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("pcvNo",pcvNo);
            String response = Config.loadDataFromPhp("masterfetch?type=pcvlines",params, user);
            ObservableList<PettyCashVoucherLines> allLines = FXCollections.observableArrayList(new Gson().fromJson(response,PettyCashVoucherLines[].class));
            ObservableList<PettyCashVoucherLines> toReturn = FXCollections.observableArrayList();
            for(PettyCashVoucherLines myLine : allLines)
            {
                // Each line gets the caller's user so the field and button handlers below can pass
                // getUser() with their requests.
                myLine.setUser(user);
                toReturn.add(myLine);
            }
            return toReturn;
        }
        catch(Exception e)
        {
            return FXCollections.observableArrayList();
        }
    }
    
    /**
     * Builds an editable amount cell. The value is sent only when the field loses focus; pressing
     * Enter alone sends nothing.
     */
    public TextField getAmountTextfield()
    {
        TextField textField = new TextField();
        textField.setPromptText("Inactive Days");
        // Shows Double's default text, e.g. 1500.0 for 1500, not the formatted form from
        // getAmountString().
        textField.setText(getAmount()+"");
        // Drops typed characters other than digits and '.'. Text such as "1.2.3" can still be
        // typed; it fails parsing below and the field is reset.
        textField.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }
            }
        });
        textField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if(!isFocused)
            {
                try
                {
                    // Empty or unparsable text throws NumberFormatException and restores the
                    // amount held by this object. An update the server accepts also sets that stored amount.
                    double tAmount = Double.parseDouble(textField.getText().trim());
                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    // The line is addressed by its code together with its voucher number. Delete
                    // sends the same pair.
                    params.put("code",getCode());
                    params.put("amount",tAmount);
                    params.put("pcvNo",getPcvNo());

                    String response = Config.loadDataFromPhp("masterupdate?type=pcvlines",params, getUser());
                    JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
                    if(jr.isStatus())
                    {
                        setAmount(tAmount);
                        ObservableList<PettyCashVoucherLines> lines = new PettyCashVoucherLines().getLines(getPcvNo(),getUser());
                        double tTotal = 0.00;
                        for (PettyCashVoucherLines line : lines) 
                        {
                            tTotal = tTotal+line.getAmount();
                        }
                    }
                }catch(NumberFormatException y)
                {
                    textField.setText(getAmount()+"");
                }
            }
        });
        return textField;
    }
    
    /**
     * Builds a red trash-icon button that asks the server to delete this line by code and voucher
     * number.
     */
    public Button getDelete()
    {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);
        deleteButton.setOnAction(event-> 
        {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("code",getCode());
            params.put("pcvNo",getPcvNo());

            String response = Config.loadDataFromPhp("masterdelete?type=pcvlines",params, getUser());
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response,JsonResponses.class);
            if(jr.isStatus())
            {
                ObservableList<PettyCashVoucherLines> pvcLines = getLines(getPcvNo(),getUser());
                Double tTotal = 0.00;
                for (PettyCashVoucherLines line : pvcLines) 
                {
                    tTotal = tTotal+line.getAmount();
                }
            }
        });
        return deleteButton;
    }
}
