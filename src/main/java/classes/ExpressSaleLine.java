/*
 * Represents one item line of an express sale and can build its own remove button for a table row.
 * getAllLines fetches the lines for a sale code and attaches the caller's User to each one. This
 * matters because the button's click handler later sends its delete request with getUser(), and a
 * line that was never given a user passes null. getTotal derives quantity times unitPrice,
 * separately from the stored totals that come from the server.
 */
package classes;

import com.google.gson.Gson;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class ExpressSaleLine {
    /**
     * Not part of the sale data itself; getAllLines sets it so that getRemove has a user to pass
     * to its delete call.
     */
    private User user;
    private int id;
    private int quantity;
    private ShopItem item;
    private String saleCode;
    private double unitPrice;
    private double totalExclVAT;
    private double totalVAT;
    private double totalAmount;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the item's name rather than the ShopItem, and throws NullPointerException when item
     * is null.
     */
    public String getItem() {
        return this.item.getName();
    }

    public void setItem(ShopItem item) {
        this.item = item;
    }

    public String getSaleCode() {
        return saleCode;
    }

    public void setSaleCode(String saleCode) {
        this.saleCode = saleCode;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public String getUnitPriceString() {
        return Config.formatNumber(unitPrice);
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getTotalExclVAT() {
        return totalExclVAT;
    }

    public void setTotalExclVAT(double totalExclVAT) {
        this.totalExclVAT = totalExclVAT;
    }

    public double getTotalVAT() {
        return totalVAT;
    }

    public void setTotalVAT(double totalVAT) {
        this.totalVAT = totalVAT;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }
    /**
     * Computed from unitPrice times quantity rather than read from totalAmount, so totalVAT plays
     * no part. For example, quantity 3 at 250.0 formats 750.0.
     */
    public String getTotal(){
        return new Config().formatNumber(unitPrice*quantity);
    }

    /**
     * Builds a new button on every call. Its handler captures this line and, when clicked, sends
     * its id and saleCode to the masterdelete endpoint.
     */
    public Button getRemove() {
        Button deleteBtn=new Button();

        FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        deleteBtn.setGraphic(icon);
        deleteBtn.setOnAction(event -> {
            HashMap<String,Object> params=new LinkedHashMap<>();
            params.put("id",this.id);
            params.put("saleCode",this.saleCode);
            String response =new Config().loadDataFromPhp("masterdelete?type=expresssaleline",params,getUser());
            JsonResponses jr=new Gson().fromJson(response,JsonResponses.class);
            if(jr.isStatus()){

            }
        });

        return deleteBtn;
    }

    /**
     * Concatenating item uses ShopItem's toString and prints "null" when item is null, so unlike
     * getItem this never throws for a missing item.
     */
    @Override
    public String toString() {
        return "ExpressSaleLine{" +
                "id=" + id +
                ", quantity=" + quantity +
                ", item='" + item + '\'' +
                ", saleCode='" + saleCode + '\'' +
                ", unitPrice=" + unitPrice +
                '}';
    }

    /**
     * A fetch or parse failure is printed and yields an empty result. Otherwise each parsed line
     * is given the user and copied into a second list, which is the one returned.
     */
    public ObservableList<ExpressSaleLine> getAllLines(String saleCode,User user){

        ObservableList<ExpressSaleLine> allLines=FXCollections.observableArrayList();
        ObservableList<ExpressSaleLine> toReturn=FXCollections.observableArrayList();
        try {
            Map<String, Object> params=new LinkedHashMap<>();
            params.put("saleCode",saleCode);
            String response= Config.loadDataFromPhp("masterfetch?type=expresssaleline",params,user);
            Gson g=new Gson();
            allLines=FXCollections.observableArrayList(g.fromJson(response,ExpressSaleLine[].class));

        }catch (Exception e){
            e.printStackTrace();
        }
        for (ExpressSaleLine line:allLines) {
            line.setUser(user);
            toReturn.add(line);
        }
        return toReturn;
    }
}
