/*
 * Models a sellable item with prices, stock and linked lookups, and holds the calls that fetch
 * items, an item's price entries, item classifications and item types from the server. Each fetch
 * passes a query type and a parameter map to Config.loadDataFromPhp with the acting User and reads
 * the JSON reply with Gson. getBalanceHyperlink gives a clickable stock figure that opens an item
 * entries window bound to this item and its stored user. ItemType and ItemClassification are small
 * code and name pairs whose toString shows the name.
 */
package classes;

import com.google.gson.Gson;

import controllers.GeneralListController;
import controllers.ItemEntriesController;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ShopItem {

    /**
     * Read from JSON by field name; countryCode, itemTypeCode and packagingCode have getters but
     * no setters, so Gson is what fills them.
     */
    private String code, name, description, upcCode, photoBlob, classificationCode, dmsNo;
    private String countryCode, itemTypeCode, packagingCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getItemTypeCode() {
        return itemTypeCode;
    }

    public String getPackagingCode() {
        return packagingCode;
    }

    public String getClassificationCode() {
        return classificationCode;
    }

    public void setClassificationCode(String classificationCode) {
        this.classificationCode = classificationCode;
    }

    /**
     * Money values as sent by the server; getPriceString and getBuyingPriceString format price and
     * buyingPrice on each call.
     */
    private double discount, price, buyingPrice;
    private TaxGroup taxGroup;
    private ItemBrand brand;
    private UnitOfMeasure unitOfMeasure;
    private PostingGroup postingGroup;
    private ShopLocation location;
    /**
     * available is the figure shown as the balance link's text.
     */
    private double available, reOrderLevel;
    private String photoUrl;
    /**
     * Handed to the item entries controller when the balance link is clicked, so it must be set
     * before a click for that window to get a user.
     */
    private User user;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceString() {
        return
                Config.formatNumber(price);
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getUpcCode() {
        return upcCode;
    }

    public void setUpcCode(String upcCode) {
        this.upcCode = upcCode;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public ItemBrand getBrand() {
        return brand;
    }

    public void setBrand(ItemBrand brand) {
        this.brand = brand;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public PostingGroup getPostingGroup() {
        return postingGroup;
    }

    public void setPostingGroup(PostingGroup postingGroup) {
        this.postingGroup = postingGroup;
    }

    public void setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public String getPhotoBlob() {
        return photoBlob;
    }

    public void setPhotoBlob(String photoBlob) {
        this.photoBlob = photoBlob;
    }

    public ShopLocation getLocation() {
        return location;
    }

    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    public double getAvailable() {
        return available;
    }

    public void setAvailable(double available) {
        this.available = available;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public double getReOrderLevel() {
        return reOrderLevel;
    }

    public void setReOrderLevel(double reOrderLevel) {
        this.reOrderLevel = reOrderLevel;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public double getBuyingPrice() {
        return buyingPrice;
    }

    public String getBuyingPriceString() {
        return
                Config.formatNumber(buyingPrice);
    }

    public void setBuyingPrice(double buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    public String getDmsNo() {
        return dmsNo;
    }

    public void setDmsNo(String dmsNo) {
        this.dmsNo = dmsNo;
    }

    /**
     * Builds a new Hyperlink on every call, with its text fixed at the available quantity as
     * formatted at that moment; later changes to available do not update an existing link.
     */
    public Hyperlink getBalanceHyperlink() {
        Hyperlink link = new Hyperlink();
        link.setText(Config.formatNumber(getAvailable()));
        link.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                final Stage stage = new Stage();
                VBox itemPane;
                // try-with-resources closes the FXML stream once it is loaded. A missing resource
                // makes getResource return null, and the resulting exception lands in the catch
                // below.
                try (InputStream in = getClass().getResource("/fxml/itementries.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);
                // Escape closes only this window, since the handler captures this stage.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {

                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }

                });
                stage.setScene(scene);
                // The controller exists only after load has run, so it is fetched here and given
                // the user and this item before the window shows.
                ItemEntriesController controller = loader.getController();
                controller.setUser(user);
                controller.setSelectedItem(this);
                stage.setTitle("View Item Entries");
                // showAndWait blocks this click handler until the window closes.
                stage.showAndWait();
            } catch (Exception ex) {
                GeneralListController.publicNotificationPane.setText("We encountered an error while loading the item entries. Please try again");
                GeneralListController.publicNotificationPane.setGraphic(Config.getBanIcon());
                GeneralListController.publicNotificationPane.show();
            }
        });
        return link;
    }

    /**
     * Arrays.asList wraps the parsed array and observableList wraps that list without copying, so
     * the result is fixed size and add or remove throws UnsupportedOperationException. The empty
     * LinkedHashMap sends no filters.
     */
    public ObservableList<ShopItem> getAllItems(User user) {
        Gson gson = new Gson();
        Config c = new Config();

        return FXCollections.observableList(Arrays.asList(gson.fromJson(c.loadDataFromPhp("masterfetch?type=item", new LinkedHashMap<>(), user), ShopItem[].class)));

    }

    /**
     * Same as the no-filter version, but forwards the caller's parameters unchanged to the item
     * fetch.
     */
    public ObservableList<ShopItem> getAllItems(HashMap<String, Object> params, User user) {
        Gson gson = new Gson();
        Config c = new Config();

        return FXCollections.observableList(Arrays.asList(gson.fromJson(c.loadDataFromPhp("masterfetch?type=item", params, user), ShopItem[].class)));

    }

    /**
     * Sends productCode and returns the parsed price entries in a new modifiable list; params is
     * declared as HashMap but built as LinkedHashMap, which keeps key order.
     */
    public ObservableList<PricingGroup.PricingGroupEntries> getPrices(String productCode, User user) {
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("productCode", productCode);
        String response = Config.loadDataFromPhp("masterfetch?type=product_prices", params, user);
        Gson g = new Gson();
        ObservableList<PricingGroup.PricingGroupEntries> allPrices = FXCollections.observableArrayList(g.fromJson(response, PricingGroup.PricingGroupEntries[].class));
        return allPrices;
    }

    /**
     * Fetches classifications with no parameters and copies them into a new observable list.
     */
    public ObservableList<ItemClassification> getAllClassification(User user) {

        HashMap<String, Object> params = new HashMap<>();
        Config c = new Config();
        String response = c.loadDataFromPhp("masterfetch?type=item_classification", params, user);
        ItemClassification[] countries = new Gson().fromJson(response, ItemClassification[].class);


        return FXCollections.observableArrayList(countries);
    }

    /**
     * Follows the same pattern as getAllClassification, for the item_types query.
     */
    public ObservableList<ItemType> getItemTypes(User user) {

        HashMap<String, Object> params = new HashMap<>();
        Config c = new Config();
        String response = c.loadDataFromPhp("masterfetch?type=item_types", params, user);
        ItemType[] countries = new Gson().fromJson(response, ItemType[].class);


        return FXCollections.observableArrayList(countries);
    }

    /**
     * The string form is just name, which is null when the JSON carried none.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Static nested, so it can be created without a ShopItem instance; its fields are
     * package-private.
     */
    public static class ItemType {
        String code, name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * An inner class, not static, so each instance belongs to an enclosing ShopItem;
     * getAllClassification builds these from JSON through Gson.
     */
    public class ItemClassification {
        private String code;
        private String name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
