/*
 * Drives a product form for creating or editing an item. initialize wires the FXML controls and
 * their handlers, setUser fills every lookup combo box and preselects values, and setItem switches
 * the form to edit mode and loads the item's fields, photo, group prices, stock per location, unit
 * relationships and bill of materials. Most changes are sent as a parameter map to a server
 * endpoint through Config.loadDataFromPhp, and the reply is parsed into JsonResponses, whose
 * message and icon go to notificationPane. The text of labelCode is the shared key: the
 * relationship, price, composition and send actions need it non-empty, so they only work once an
 * existing item is loaded. Slow lookups run on daemon threads and hand their results back to the
 * UI with Platform.runLater, and setUser must run before setItem because setItem's loaders call
 * getUser().
 */
package controllers;

import classes.BillOfMaterial;
import classes.ChargeItem;
import classes.Config;
import classes.Countries;
import classes.ItemBrand;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.PricingGroup;
import classes.ShopItem;
import classes.TaxGroup;
import classes.UnitOfMeasure;
import classes.UnitOfMeasureRelationships;
import classes.User;

import com.google.gson.Gson;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class AddShopItem implements Initializable {

    /**
     * Chooses the endpoint in save: true sends to the create endpoint, and setItem flips it to
     * false so the same form updates instead. Nothing in this class sets it back to true.
     */
    boolean newProduct = true;

    /**
     * Session user passed to every lookup and server call; it must be set through setUser before
     * any loader that calls getUser() runs.
     */
    private User user;

    /**
     * Item being edited, null for a new product. setUser's preselection reads it to pick the
     * item's own codes instead of the defaults, and loadFullStock and the availableQuantity link
     * read it through getItem().
     */
    private ShopItem item;

    @FXML
    private VBox apAddItem;

    /**
     * Shows the item code. Only setItem fills it, so an empty label marks a product that has not
     * been saved yet, and the relationship, group price, composition and send actions all check or
     * send this text.
     */
    @FXML
    private Label labelCode;

    @FXML
    private TextField tfName;

    @FXML
    private TextField tfDescription;

    @FXML
    private TextField tfPrice;

    @FXML
    private TextField tfDiscount;

    @FXML
    private ComboBox<ItemBrand> cbBrand;

    @FXML
    private ComboBox<UnitOfMeasure> cbUOM;

    @FXML
    private ComboBox<TaxGroup> cbTaxGroup;

    @FXML
    private ComboBox<PostingGroup> cbPostingGroup;

    @FXML
    private ComboBox<Countries> countryOfOrigin;

    @FXML
    private TextField dmsNo;

    @FXML
    private ComboBox<ShopItem.ItemClassification> itemClassification;

    @FXML
    private ComboBox<ShopItem.ItemType> itemType;

    @FXML
    private ComboBox<UnitOfMeasure> packagingUnit;

    @FXML
    private TextField tfUPC;

    @FXML
    private ImageView ivImage;

    @FXML
    private Button btnSave;

    @FXML
    private Button sendToTorvarix;

    @FXML
    private Button btnCancel;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private ComboBox<UnitOfMeasure> relationshipUnitOfMeasure;

    @FXML
    private TextField relationshipQuantity;

    @FXML
    private TextField relationshipSellingPrice;

    @FXML
    private Button addRelationShip;

    @FXML
    private TableView<UnitOfMeasureRelationships> allRelationships;

    @FXML
    private TableColumn colUnitOfMeasure;

    @FXML
    private TableColumn colQuantity;

    @FXML
    private TableColumn colSellingPrice;

    @FXML
    private TextField reOrderLevel;

    @FXML
    private TabPane holder;

    /**
     * Path and file name of a picture picked through the Upload menu. save reads the file at
     * imagePath only when it is non-null, and the Reset menu clears both.
     */
    private String imagePath, imageName;
    /**
     * Base64 text of the picture, sent as the photo parameter. It starts empty and is only filled
     * inside save from imagePath, so saving an edit without a new upload sends whatever it holds,
     * which is an empty string unless an earlier save in this form encoded a file.
     */
    private String photoJson = "";
    private final String userDir = System.getProperty("user.dir");
    /**
     * Placeholder picture URL built from the process working directory; shown after Reset and when
     * a loaded item has an empty photo URL.
     */
    private final String holderImage = "file:///" + userDir + "\\kuzalogo.png";

    @FXML
    private TableView<PricingGroup.PricingGroupEntries> allPricingGroups;

    @FXML
    private TableColumn colGroup;

    @FXML
    private TableColumn colGroupSellingPrice;

    @FXML
    private TextField buyingPrice;

    @FXML
    private ComboBox<PricingGroup> pricingGroup;

    @FXML
    private TextField groupSellingPrice;

    @FXML
    private Button addGroupSellingPrice;

    @FXML
    private Hyperlink availableQuantity;

    /**
     * Left as a raw ComboBox because its items switch between ShopItem and ChargeItem objects
     * depending on compositionItemType; addComposition and the search button cast or parse the
     * value to match the selected type.
     */
    @FXML
    private ComboBox compositionItem;

    @FXML
    private TextField compositionQuantity;

    @FXML
    private Button addComposition;

    @FXML
    private MaskerPane materialsMasker;

    @FXML
    private TableView<BillOfMaterial> allComposition;

    @FXML
    private TableColumn colCompositionItemType;

    @FXML
    private TableColumn colCompositionItemCode;

    @FXML
    private TableColumn colCompositionItemName;

    @FXML
    private TableColumn colCompositionQuantity;

    @FXML
    private TableColumn colCompositionRemove;

    @FXML
    private TableColumn colCompositionCompositionMethod;

    @FXML
    private ComboBox<String> compositionItemType;

    @FXML
    private ComboBox<String> computationMethod;

    @FXML
    private Button compositionSearchItem;

    /**
     * Each row is a map parsed from the full_stock reply; the cells and editFullStock read its
     * location, quantity, itemNo and locationId keys.
     */
    @FXML
    private TableView<HashMap> fullStock;

    @FXML
    private TableColumn colLocation;

    @FXML
    private TableColumn colFullStock;

    @FXML
    private MaskerPane fullStockMasker;


    public User getUser() {
        return user;
    }

    /**
     * Stores the user and then, deferred onto the FX thread with runLater, loads each lookup list
     * and preselects values. Because the block runs later, an item passed to setItem in the same
     * FX-thread pass right after this call is already in place when the preselection below reads
     * item.
     */
    public void setUser(User user) {
        this.user = user;

        Platform.runLater(() -> {
            cbBrand.setItems(FXCollections.observableArrayList(new ItemBrand().getAllBrands(getUser())));
            cbTaxGroup.setItems(FXCollections.observableArrayList(new TaxGroup().getAllTaxGroups(getUser())));

            // One unit-of-measure fetch feeds three combo boxes: the list is split by getType(),
            // ignoring case, into Quantity units for cbUOM and relationshipUnitOfMeasure and
            // Packaging units for packagingUnit.
            ObservableList<UnitOfMeasure> unitsOfMeasure = FXCollections.observableArrayList(new UnitOfMeasure().getAllUOMs(getUser()));
            ObservableList<Countries> countries = FXCollections.observableArrayList(new Countries().getAllCountries(getUser()));

            ObservableList<ShopItem.ItemClassification> classifications = new ShopItem().getAllClassification(getUser());

            ObservableList<ShopItem.ItemType> itemTypes = new ShopItem().getItemTypes(getUser());

            ObservableList<UnitOfMeasure> measureUnits = null;

            ObservableList<UnitOfMeasure> packagingUnits = null;

            // If a filter throws, for example on a unit whose getType() is null, the swallowed
            // exception leaves measureUnits or packagingUnits null, and the combos fed from it are
            // given null items.
            try {
                measureUnits = FXCollections.observableArrayList(unitsOfMeasure.stream().filter(v -> v.getType().equalsIgnoreCase("Quantity")).collect(Collectors.toList()));
            } catch (Exception ignored) {

            }

            try {
                packagingUnits = FXCollections.observableArrayList(unitsOfMeasure.stream().filter(v -> v.getType().equalsIgnoreCase("Packaging")).collect(Collectors.toList()));
            } catch (Exception ignored) {

            }

            cbUOM.setItems(measureUnits);
            relationshipUnitOfMeasure.setItems(measureUnits);
            packagingUnit.setItems(packagingUnits);
            pricingGroup.setItems(new PricingGroup().getPricingGroups(user));
            countryOfOrigin.setItems(countries);
            itemClassification.setItems(classifications);
            itemType.setItems(itemTypes);
            cbPostingGroup.setItems(FXCollections.observableArrayList(new PostingGroup().getAllPostingGroups(3, getUser())));

            // Preselect the edited item's values, or the defaults for a new item
            try {
                // Each preselection filters the loaded list by code, ignoring case, and takes the
                // first match. With no item the hard-coded default code is used; with an item its
                // own code is matched, so an item whose getItemTypeCode() returns "1" selects the
                // type whose getCode() is "1". No match makes get(0) throw, which is swallowed and
                // leaves the combo without a value.
                ObservableList<ShopItem.ItemType> myTypes = FXCollections.observableArrayList(itemTypes.stream().filter(v -> v.getCode().equalsIgnoreCase(item == null ? "2" : item.getItemTypeCode())).collect(Collectors.toList()));
                itemType.setValue(myTypes.get(0));
            } catch (Exception ignored) {

            }


            try {
                ObservableList<ShopItem.ItemClassification> myClasses = FXCollections.observableArrayList(classifications.stream().filter(v -> v.getCode().equalsIgnoreCase(item == null ? "5020220050" : item.getClassificationCode())).collect(Collectors.toList()));
                itemClassification.setValue(myClasses.get(0));
            } catch (Exception ignored) {

            }

            try {
                ObservableList<Countries> myCountries = FXCollections.observableArrayList(countries.stream().filter(v -> v.getCode().equalsIgnoreCase(item == null ? "AE" : item.getCountryCode())).collect(Collectors.toList()));
                countryOfOrigin.setValue(myCountries.get(0));
            } catch (Exception ignored) {

            }


            try {
                // Units are matched on getId() rather than a code. When this block runs after
                // setItem, it replaces whatever setItem selected in cbUOM with the list element
                // having the same id.
                ObservableList<UnitOfMeasure> myUnits = FXCollections.observableArrayList(measureUnits.stream().filter(v -> v.getId().equalsIgnoreCase(item == null ? "U" : item.getUnitOfMeasure().getId())).collect(Collectors.toList()));
                cbUOM.setValue(myUnits.get(0));
            } catch (Exception ignored) {

            }

            try {
                ObservableList<UnitOfMeasure> myUnits = FXCollections.observableArrayList(packagingUnits.stream().filter(v -> v.getId().equalsIgnoreCase(item == null ? "BQ" : item.getPackagingCode())).collect(Collectors.toList()));
                packagingUnit.setValue(myUnits.get(0));
            } catch (Exception ignored) {

            }

            // Fills compositionItem with the list offered for the default Items composition type;
            // it must run after the user is stored above, since the loader passes getUser().
            loadItemCompositionProducts();
        });


    }

    public ShopItem getItem() {
        return item;
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Config prepares the pane together with the holder tab pane, and the returned instance is
        // stored back because every handler below writes its messages to this field.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        materialsMasker.setVisible(false);

        // Saving, adding group prices and sending to torvaRix are only possible in ERP mode.
        // Everything else on the form stays usable.
        btnSave.setDisable(!Config.ERP_MODE);
        addGroupSellingPrice.setDisable(!Config.ERP_MODE);
        sendToTorvarix.setDisable(!Config.ERP_MODE);

        // The two composition types. The handlers below compare the selected value against exactly
        // these strings, ignoring case, so renaming one here changes which branch runs.
        compositionItemType.getItems().add("Items");
        compositionItemType.getItems().add("Services");

        // This selection is made before compositionItemType's action handler is attached further
        // down, so it triggers no item load; the first list comes from loadItemCompositionProducts
        // via setUser.
        compositionItemType.setValue(compositionItemType.getItems().get(0));

        computationMethod.getItems().add("Fixed");
        computationMethod.getItems().add("Percentage of Costs");

        computationMethod.setValue(computationMethod.getItems().get(0));

        // The computation method only applies to Services, so it starts locked on Fixed while
        // Items is the selected type; the type handler unlocks it.
        computationMethod.setDisable(true);


        // ControlsFX prefix selection lets the user type the start of an entry's text to jump to
        // that entry in these combo boxes.
        PrefixSelectionCustomizer.customize(countryOfOrigin);
        PrefixSelectionCustomizer.customize(cbBrand);
        PrefixSelectionCustomizer.customize(cbUOM);
        PrefixSelectionCustomizer.customize(packagingUnit);
        PrefixSelectionCustomizer.customize(cbTaxGroup);
        PrefixSelectionCustomizer.customize(itemClassification);
        PrefixSelectionCustomizer.customize(itemType);
        PrefixSelectionCustomizer.customize(cbPostingGroup);

        fullStockMasker.setVisible(false);

        // The send button is only shown when Config.torvaRixIntegration is set; its enabled state
        // was already tied to Config.ERP_MODE above.
        sendToTorvarix.setVisible(Config.torvaRixIntegration);

        // The text fields are replaced with what Config.setDoubleTextField returns. These
        // assignments come before the validators below, so the validators register against the
        // returned fields.
        tfPrice = new Config().setDoubleTextField(tfPrice);
        tfDiscount = new Config().setDoubleTextField(tfDiscount);

        relationshipQuantity = new Config().setDoubleTextField(relationshipQuantity);
        relationshipSellingPrice = new Config().setDoubleTextField(relationshipSellingPrice);

        // These validators only mark empty controls with a Required decoration; save and the add
        // handlers run their own checks and never consult vs.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(tfName, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfDescription, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfPrice, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbBrand, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbTaxGroup, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbUOM, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cbPostingGroup, Validator.createEmptyValidator("Required"));
        vs.registerValidator(tfUPC, Validator.createEmptyValidator("Required"));

        vs.registerValidator(relationshipQuantity, Validator.createEmptyValidator("Required"));
        vs.registerValidator(relationshipUnitOfMeasure, Validator.createEmptyValidator("Required"));
        vs.registerValidator(relationshipSellingPrice, Validator.createEmptyValidator("Required"));

        // PropertyValueFactory looks up getters by name, so these strings must match properties on
        // UnitOfMeasureRelationships, PricingGroup.PricingGroupEntries and BillOfMaterial, or the
        // column stays blank.
        colUnitOfMeasure.setCellValueFactory(new PropertyValueFactory("unitOfMeasure"));
        colQuantity.setCellValueFactory(new PropertyValueFactory("quantity"));
        colSellingPrice.setCellValueFactory(new PropertyValueFactory("sellingPrice"));

        colGroup.setCellValueFactory(new PropertyValueFactory("group"));
        colGroupSellingPrice.setCellValueFactory(new PropertyValueFactory("sellingPriceString"));


        colCompositionItemType.setCellValueFactory(new PropertyValueFactory("itemType"));
        colCompositionCompositionMethod.setCellValueFactory(new PropertyValueFactory("computationMethod"));

        colCompositionItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colCompositionItemName.setCellValueFactory(new PropertyValueFactory("description"));

        // Reads the location key from each row map rather than a getter.
        colLocation.setCellValueFactory(new MapValueFactory("location"));


        // Full-stock quantity cells. The cell value is the whole row map, set by colFullStock's
        // value factory below, and is shown as a hyperlink whose text is the formatted quantity;
        // clicking it opens editEntry for that row.
        Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> cellFactory
                = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
            @Override
            public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
                final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                    private final Hyperlink btn = new Hyperlink("Edit");


                    {
                        btn.setOnAction(event -> {
                            // The row is looked up by the cell's current index at click time,
                            // since cells are reused for different rows as the table scrolls.
                            HashMap data = getTableView().getItems().get(getIndex());

                            editEntry(data);

                        });
                    }

                    @Override
                    public void updateItem(HashMap item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // A missing or non-numeric quantity falls back to 0.0, so a row whose
                            // quantity is "12.5" shows 12.5 through Config.formatNumber, while a
                            // row without the key shows the formatted 0.
                            double requestedAmount = 0.0;

                            try {
                                requestedAmount = Double.parseDouble(item.get("quantity").toString());
                            } catch (Exception y) {

                            }
                            btn.setText(Config.formatNumber(requestedAmount));


                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }


        };

        colFullStock.setCellFactory(cellFactory);
        // Passes the entire row object as the cell value, so updateItem receives the map instead
        // of a single field.
        colFullStock.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) cellData).getValue()));


        // Bill-of-materials quantity cells: each shows the row's formatted quantity as a link, and
        // clicking it opens a dialog prefilled with the current quantity whose confirmed text is
        // handed to editConfirmedQty with that row.
        Callback<TableColumn<BillOfMaterial, BillOfMaterial>, TableCell<BillOfMaterial, BillOfMaterial>> confirmCellFactory =
                (final TableColumn<BillOfMaterial, BillOfMaterial> param) -> {
                    final TableCell<BillOfMaterial, BillOfMaterial> cell = new TableCell<BillOfMaterial, BillOfMaterial>() {

                        private final Hyperlink editLink = new Hyperlink();

                        {
                            editLink.setOnAction(event -> handleEditAction());
                        }

                        @Override
                        protected void updateItem(BillOfMaterial item, boolean empty) {
                            super.updateItem(item, empty);

                            if (!empty && item != null) {
                                editLink.setText(Config.formatNumber(item.getQuantity()));
                                setGraphic(editLink);
                            } else {
                                setGraphic(null);
                            }
                        }

                        private void handleEditAction() {
                            BillOfMaterial data = getTableView().getItems().get(getIndex());
                            if (data != null) {
                                TextInputDialog dialog = new TextInputDialog(data.getQuantity() + "");
                                dialog.setHeaderText(null);
                                dialog.setTitle("Edit Quantity");
                                dialog.setContentText("Enter new quantity:");

                                Optional<String> result = dialog.showAndWait();
                                // Only OK with text reaches editConfirmedQty; Cancel yields an
                                // empty Optional and nothing is sent.
                                result.ifPresent(confirmedQty -> editConfirmedQty(confirmedQty, data));
                            }
                        }
                    };
                    return cell;
                };

        colCompositionQuantity.setCellFactory(confirmCellFactory);
        colCompositionQuantity.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) cellData).getValue()));

        // Delete-button cells for the bill of materials. After the user confirms, the row's id and
        // itemCode go to the bill_of_materials delete endpoint, and the row is removed from the
        // table only when the reply's status is true.
        Callback<TableColumn<BillOfMaterial, BillOfMaterial>, TableCell<BillOfMaterial, BillOfMaterial>> deleteCellFactory
                = (final TableColumn<BillOfMaterial, BillOfMaterial> param) -> {
            final TableCell<BillOfMaterial, BillOfMaterial> cell = new TableCell<BillOfMaterial, BillOfMaterial>() {

                Button button = new Button();

                {
                    button.setOnAction(event -> handleDeleteAction());
                }

                @Override
                protected void updateItem(BillOfMaterial item, boolean empty) {
                    super.updateItem(item, empty);

                    if (!empty && item != null) {
                        button.setGraphic(Config.getDeleteIcon());
                        button.getStyleClass().add("transparent_button");
                        setGraphic(button);
                    } else {
                        setGraphic(null);
                    }
                }

                private void handleDeleteAction() {
                    BillOfMaterial data = getTableView().getItems().get(getIndex());
                    if (data != null) {
                        boolean confirm = Config.showConfirmDialog("Remove Item", null, "Are you sure you want to remove " + data.getDescription() + " from the bill of materials?");

                        if (confirm) {

                            try {
                                Map params = new LinkedHashMap();
                                params.put("id", data.getId());
                                params.put("itemCode", data.getItemCode());

                                String response = Config.loadDataFromPhp("masterdelete?type=bill_of_materials", params, getUser());
                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                                if (jr.isStatus()) {
                                    allComposition.getItems().remove(data);
                                    allComposition.refresh();
                                }

                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                // Returning here skips the generic error below, which is reached
                                // only when a step in the try throws, such as a reply that does
                                // not parse into JsonResponses.
                                return;

                            } catch (Exception ignored) {

                            }


                            notificationPane.setText("We encountered an error while processing your request");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();

                        }
                    }
                }
            };
            return cell;
        };

        colCompositionRemove.setCellFactory(deleteCellFactory);
        colCompositionRemove.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) cellData).getValue()));


        // Opens a picker through Config.getObjectFromSelection, handing it the current
        // compositionItem list as JSON. The returned JSON is turned back into a ChargeItem for
        // Services or a ShopItem otherwise, set as the value, and focus moves to the quantity
        // field. Any exception is swallowed without a message.
        compositionSearchItem.setOnAction(event -> {
            try {
                if (compositionItemType.getValue().equalsIgnoreCase("Services")) {
                    Gson gson = new Gson();
                    String response = new Config().getObjectFromSelection("charge_item", gson.toJson(compositionItem.getItems()), getUser());
                    compositionItem.setValue(gson.fromJson(response, ChargeItem.class));
                    compositionQuantity.requestFocus();
                } else {

                    Gson gson = new Gson();
                    String response = new Config().getObjectFromSelection("shopitem", gson.toJson(compositionItem.getItems()), getUser());
                    compositionItem.setValue(gson.fromJson(response, ShopItem.class));
                    compositionQuantity.requestFocus();
                }
            } catch (Exception ignored) {

            }
        });

        // Right-click menu for the picture: Upload picks a jpg or png file and passes it to
        // openFile, Reset restores the placeholder.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction((ActionEvent event) -> {

            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");

            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images", "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            // A null file means the chooser was dismissed, so nothing changes.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }

        });

        MenuItem reset = new MenuItem("Reset");
        reset.setOnAction((ActionEvent event) -> {
            // Reset clears the encoded photo and the picked path together, so the next save sends
            // an empty photo and a null imageName unless a new file is uploaded first.
            photoJson = "";

            ivImage.setImage(new Image(holderImage));
            imagePath = null;
            imageName = null;
        });

        contextMenu.getItems().addAll(upload, reset);


        ContextMenu relationshipsMenu = new ContextMenu();

        MenuItem deleteRelationship = new MenuItem("Delete Relationship");
        deleteRelationship.setGraphic(Config.getDeleteIcon());
        // Deletes the selected relationship using its id, item code and unit id. With no row
        // selected, getSelectedItem() returns null, the resulting NullPointerException is caught
        // on its own and nothing is shown; other failures show an error. The table reloads only on
        // a true status.
        deleteRelationship.setOnAction(event -> {


            try {

                UnitOfMeasureRelationships relationship = allRelationships.getSelectionModel().getSelectedItem();
                int tId = relationship.getId();
                String tProductCode = relationship.getItemCode();
                // Appending "" turns the unit id into a String whatever type getId() returns.
                String tUomCode = relationship.getUnitOfMeasure().getId() + "";


                Map<String, Object> params = new LinkedHashMap<>();
                params.put("id", tId);
                params.put("productCode", tProductCode);
                params.put("unitOfMeasureCode", tUomCode);

                String response = Config.loadDataFromPhp("masterdelete?type=unitofmeasurerelationship", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    loadUnitOfMeasureRelationships();
                }

            } catch (NullPointerException y) {

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the relationship. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }


        });

        relationshipsMenu.getItems().add(deleteRelationship);

        allRelationships.setContextMenu(relationshipsMenu);


        ivImage.setOnContextMenuRequested(event -> {
            contextMenu.show(ivImage, event.getScreenX(), event.getScreenY());
        });


        // Changing the composition type reloads compositionItem off the FX thread. The UI changes
        // before and after each fetch are posted with runLater because Task.call runs on the
        // background thread.
        compositionItemType.setOnAction(event -> {
            String typeValue = compositionItemType.getValue();

            if (typeValue.equalsIgnoreCase("Services")) {
                // Services branch: unlocks the computation method and loads charge items, sorted
                // by name before they reach the combo.
                Task task1 = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            computationMethod.setDisable(false);
                            notificationPane.setText("Loading Services. Please wait");
                            notificationPane.setGraphic(new ProgressIndicator());
                            notificationPane.show();

                        });
                        ObservableList allChargeItems = new ChargeItem().getChargeItems(2, getUser());

                        allChargeItems.sort(Comparator.comparing(ChargeItem::getName));

                        Platform.runLater(() -> {

                            compositionItem.setItems(allChargeItems);

                            notificationPane.hide();
                        });

                        return null;
                    }
                };
                // Daemon threads do not keep the JVM running if the window closes while a load is
                // still in progress.
                Thread backgroundThread = new Thread(task1);
                backgroundThread.setDaemon(true);
                backgroundThread.start();
            } else if (typeValue.equalsIgnoreCase("Items")) {
                // Items branch: forces the computation method back to Fixed and locks it, then
                // loads items sorted by name. It calls the getAllItems overload without the
                // rawMaterials parameter that loadItemCompositionProducts passes. A failed load
                // just hides the loading notice.
                Task task1 = new Task<Void>() {
                    @Override
                    public Void call() {
                        Platform.runLater(() -> {
                            notificationPane.setText("Loading Items. Please wait");
                            notificationPane.setGraphic(new ProgressIndicator());
                            notificationPane.show();

                            computationMethod.setValue(computationMethod.getItems().get(0));
                            computationMethod.setDisable(true);
                        });
                        try {
                        ObservableList allItems = new ShopItem().getAllItems(getUser());

                        allItems.sort(Comparator.comparing(ShopItem::getName));

                        Platform.runLater(() -> {

                            compositionItem.setItems(allItems);

                            notificationPane.hide();
                        });
                        } catch (Exception e) {
                            Platform.runLater(() -> notificationPane.hide());
                        }

                        return null;
                    }
                };
                Thread backgroundThread = new Thread(task1);
                backgroundThread.setDaemon(true);
                backgroundThread.start();
            }
        });

        // Adds a unit-of-measure relationship for the current item. Every input is checked first
        // and all problems are reported together; the request is sent only when none failed.
        addRelationShip.setOnAction(event -> {

            try {

                String message = "";
                boolean error = false;
                String tUnitOfMeasureCode = "";
                double tQuantity = 0.0;
                double tSellingPrice = 0.0;
                String tItemCode = "";

                try {
                    tUnitOfMeasureCode = relationshipUnitOfMeasure.getValue().getId();
                } catch (Exception y) {
                    error = true;
                    message = "Please select the unit of measure";
                }

                try {
                    tQuantity = Double.parseDouble(relationshipQuantity.getText().trim());
                } catch (Exception u) {
                    error = true;
                    // Messages are joined with a newline only once one already exists, so a
                    // missing unit plus an empty quantity show "Please select the unit of measure"
                    // with "Please enter the relationship quantity" on the next line.
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter the relationship quantity";
                }

                try {
                    tSellingPrice = Double.parseDouble(relationshipSellingPrice.getText().trim());
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter the relationship selling price";
                }

                try {
                    // An empty code means no item was loaded through setItem; the throw routes
                    // that case into the same catch as a read failure.
                    tItemCode = labelCode.getText().trim();
                    if (tItemCode.length() < 1) {
                        throw new Exception();
                    }
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Seems the item has not yet been created. Please create the item before creating the relationships";
                }


                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("unitOfMeasureCode", tUnitOfMeasureCode);
                    params.put("quantity", tQuantity);
                    params.put("sellingPrice", tSellingPrice);
                    params.put("itemCode", tItemCode);

                    String response = Config.loadDataFromPhp("mastercreate?type=unitofmeasurerelationships", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {
                        loadUnitOfMeasureRelationships();

                        // On success the inputs reset for another entry; select(0) picks the first
                        // unit in the list.
                        relationshipUnitOfMeasure.getSelectionModel().select(0);
                        relationshipQuantity.setText("");
                        relationshipSellingPrice.setText("");
                    }

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }


            } catch (Exception y) {
                notificationPane.setText("We experienced an error while processing your request. Please try again ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Adds a component to the bill of materials, with labelCode as the parent code. If no
        // component is picked the value is null, getCode() throws and the generic error below is
        // shown. The quantity is sent as the typed text, without parsing.
        addComposition.setOnAction(event -> {
            try {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("parent", labelCode.getText().trim());

            String itemType = compositionItemType.getValue().trim();

            String compositionItemCode = "";

            if (itemType.equalsIgnoreCase("Services")) {
                compositionItemCode = ((ChargeItem) compositionItem.getValue()).getCode() + "";
            } else {
                compositionItemCode = (((ShopItem) compositionItem.getValue()).getCode()).trim();
            }

            String tComputationMethod = "";

            // A null computation method falls back to an empty string instead of aborting the
            // request.
            try {
                tComputationMethod = computationMethod.getValue().trim();
            } catch (Exception ignored) {
                tComputationMethod = "";
            }

            params.put("compositionItem", compositionItemCode);
            params.put("compositionQuantity", compositionQuantity.getText().trim());
            params.put("itemType", itemType);
            params.put("computationMethod", tComputationMethod);


            String response = Config.loadDataFromPhp("mastercreate?type=add_product_composition", params, getUser());
            System.out.println(response);

            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

            // On success the picked component and quantity are cleared and the table is reloaded
            // from the server rather than patched locally.
            if (jr.isStatus()) {
                compositionItem.setValue(null);
                compositionQuantity.setText("");
                loadItemComposition();
            }
            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

        // Opens the item entries window for the current item. showAndWait blocks this handler
        // until that window closes, and Escape closes it through the scene's key handler. The
        // controller gets the user and getItem(), which is null for a new product.
        availableQuantity.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                Stage stage = new Stage();

                VBox itemPane;
                // try-with-resources closes the FXML stream once the loader has built the node
                // tree.
                try (InputStream fxmlStream = getClass().getResource("/fxml/itementries.fxml").openStream()) {
                    itemPane = loader.load(fxmlStream);
                }
                Scene scene = new Scene(itemPane);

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

                ItemEntriesController controller = loader.getController();
                controller.setUser(user);
                controller.setSelectedItem(getItem());

                stage.setTitle("View Item Entries");
                stage.showAndWait();

            } catch (Exception p) {
                notificationPane.setText("We encountered an error while loading the item entries. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Adds a selling price for one pricing group. The item code, price and group are all
        // checked, their messages collected, and the request is sent only when none failed.
        addGroupSellingPrice.setOnAction(event -> {

            try {

                String message = "";
                boolean error = false;
                int tPricingGroup = 0;
                double tSellingPrice = 0.0;
                String tItemCode = "";


                try {
                    tItemCode = labelCode.getText().trim();
                    if (tItemCode.length() < 1) {
                        throw new Exception();
                    }
                } catch (Exception y) {
                    error = true;
                    message = "Please save the product first";
                }

                try {
                    tSellingPrice = Double.parseDouble(groupSellingPrice.getText().trim());
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter the selling price";
                }

                try {
                    tPricingGroup = pricingGroup.getValue().getId();
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please select the pricing group";
                }


                if (error) {
                    
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("pricingGroup", tPricingGroup);
                    params.put("sellingPrice", tSellingPrice);
                    params.put("itemCode", tItemCode);

                    String response = Config.loadDataFromPhp("mastercreate?type=product_price", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {
                        loadPrices();

                        // After a successful add, the group combo returns to its first entry and
                        // the price is cleared, and loadPrices above has refreshed the table from
                        // the server.
                        pricingGroup.getSelectionModel().select(0);
                        groupSellingPrice.setText("");
                    }

                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }


            } catch (Exception y) {
                notificationPane.setText("We experienced an error while processing your request. Please try again ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();            }
        });

        // Sends only the product code. The raw reply text is shown as the notification with a
        // check icon, since this reply is not parsed into JsonResponses; an empty code stops the
        // request and asks for the product to be updated first.
        sendToTorvarix.setOnAction(event -> {
            String tProductCode = labelCode.getText().trim();

            if (tProductCode.length() > 0) {

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("productCode", tProductCode);

                String response = Config.loadDataFromPhp("mastercreate?type=send_item_to_torvarix", params, getUser());
                System.out.println(response);

                notificationPane.setText(response);
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
            } else {

                notificationPane.setText("Kindly update the product first");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        });
    }

    /**
     * Opens a dialog prefilled with the row's current quantity text and the location in its
     * header; OK passes the entered string, unparsed, to editFullStock.
     */
    private void editEntry(HashMap data) {
        TextInputDialog alert = new TextInputDialog(data.get("quantity").toString());
        alert.setHeaderText("Edit Full Stock at " + data.get("location"));
        alert.setTitle("Edit Full Stock");

        Optional<String> result = alert.showAndWait();

        result.ifPresent(quantity -> {
            editFullStock(quantity, data);
        });
    }


    /**
     * Sends the new quantity as the raw dialog text together with the row's itemNo and locationId.
     * On a true status the same map gets the new string under quantity and refresh makes the cell
     * re-read it, so the stock list is not fetched again.
     */
    private void editFullStock(String quantity, HashMap data) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("quantity", quantity);
        params.put("itemNo", data.get("itemNo").toString());
        params.put("locationId", data.get("locationId").toString());

        try {
        String response = Config.loadDataFromPhp("masterupdate?type=full_stock", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

        if (jr.isStatus()) {
            data.put("quantity", quantity);
            fullStock.refresh();
        }

        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Parses the dialog text and updates one bill-of-materials line. "2.5" is sent as 2.5 with
     * type quantity, and on a true status the BillOfMaterial is updated in place and the table
     * refreshed; "abc" throws NumberFormatException and shows the invalid-value message without
     * any request. The returns keep the generic error below for other failures only.
     */
    private void editConfirmedQty(String confirmedQty, BillOfMaterial data) {
        try {
            double quantity = Double.parseDouble(confirmedQty);

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("id", data.getId());
            params.put("itemCode", data.getItemCode());
            params.put("quantity", quantity);
            params.put("type", "quantity");

            String response = Config.loadDataFromPhp("masterupdate?type=bill_of_materials", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            if (jr.isStatus()) {
                data.setQuantity(quantity);
                allComposition.refresh();
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return;

        } catch (NumberFormatException nfe) {
            notificationPane.setText("Invalid Quantity/Amount/percentage");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        } catch (Exception ignored) {

        }

        notificationPane.setText("We encountered an error while processing your request");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();

    }

    @FXML
    void cancel(ActionEvent event) {
        // Firing WINDOW_CLOSE_REQUEST instead of closing directly lets any onCloseRequest handler
        // on the stage run, and consume the event, before the window closes.
        Stage stage = (Stage) apAddItem.getScene().getWindow();
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    private void saveItem(ActionEvent event) {
        save();
    }

    /**
     * Validates the form, builds the parameter map and sends it to the create or update endpoint
     * chosen by newProduct. On success it reports through the list screen's shared pane and hides
     * this window; on failure the form stays open.
     */
    private void save() {
        HashMap<String, Object> params = new LinkedHashMap<>();

        // labelCode is empty for a new product, so code goes out as an empty string on create; on
        // edit it carries the existing code.
        String code = labelCode.getText().trim();
        if (code == null || code.equals("") || code.length() < 1) {
            code = "";
        }

        boolean error = false;
        String errorMessage = "";
        String name = "";
        String description = "";
        String taxGroup = "";
        String tDmsNo = "";

        double tBuyingPrice = 0.0;
        double sellingPrice = 0.0;
        double discount = 0.0;
        int brand = 0;
        String uom = "";
        int tReOrderLevel = 0;
        int postingGroup = 0;
        // Each required field is checked in turn and every failure is added to errorMessage, so
        // one save attempt reports all problems together.
        try {
            name += tfName.getText().trim();

            if (name.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Item name can not be empty!";
        }

        try {
            tBuyingPrice = Double.parseDouble(buyingPrice.getText().trim());
        } catch (Exception e) {
            error = true;
            // The length > 1 test only decides whether a newline separates messages; every message
            // is longer than one character, so after the first failure each later message starts
            // on a new line.
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Buying Item price can not be empty!";
        }

        try {
            sellingPrice = Double.parseDouble(tfPrice.getText().trim());
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Item price can not be empty!";
        }

        // Discount is optional: blank or non-numeric text becomes 0.
        try {
            discount = Double.parseDouble(tfDiscount.getText().trim());
        } catch (Exception e) {
            discount = 0;
        }

        try {
            description += tfDescription.getText().trim();

            if (description.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Item description can not be empty!";
        }

        try {
            // A missing selection makes getCode() throw and is reported; appending to an empty
            // string turns the code into text whatever its type.
            taxGroup += cbTaxGroup.getSelectionModel().getSelectedItem().getCode();
            if (taxGroup.length() < 1) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Select a valid tax group!";
        }

        try {
            brand = cbBrand.getSelectionModel().getSelectedItem().getId();

        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Select a valid brand!";
        }

        try {
            uom = cbUOM.getValue().getId();
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Unit of Measure cannot be empty!";
        }

        try {
            postingGroup = cbPostingGroup.getValue().getCode();
        } catch (Exception e) {
            error = true;
            errorMessage += (errorMessage.length() > 1) ? "\n" : "";
            errorMessage += "Select a valid posting group!";
        }

        // The re-order level accepts decimals but is truncated to an int, so "7.9" is sent as 7;
        // anything unparseable becomes 0.
        try {
            tReOrderLevel = (int) Double.parseDouble(reOrderLevel.getText().trim());
        } catch (Exception u) {
            tReOrderLevel = 0;
        }

        try {
            tDmsNo = dmsNo.getText().trim();
        } catch (Exception e) {

        }

        // Stops before any file read or request when validation failed.
        if (error) {

            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }

        String upc = tfUPC.getText().trim();


        // The picture file is read and Base64-encoded only at save time, so a file picked via
        // Upload can still be replaced or reset before saving. Without a new pick, photoJson keeps
        // its current value.
        if (imagePath != null) {
            ByteArrayOutputStream ba = Config.readFileBytes(imagePath);
            photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
        }

        // Country, classification, item type and packaging are optional: a missing selection sends
        // an empty string.
        String country = "";

        try {
            country = countryOfOrigin.getValue().getCode();
        } catch (Exception ignored) {

        }

        String itemClass = "";
        try {
            itemClass = itemClassification.getValue().getCode();
        } catch (Exception ignored) {

        }

        String myItemType = "";
        try {
            myItemType = itemType.getValue().getCode();
        } catch (Exception ignored) {

        }

        String myPackaging = "";

        try {
            myPackaging = packagingUnit.getValue().getId();
        } catch (Exception ignored) {

        }


        try {

            params.put("code", code);
            params.put("name", name);
            params.put("buyingPrice", tBuyingPrice);
            params.put("price", sellingPrice);
            params.put("discount", discount);
            params.put("description", description);
            params.put("taxGroup", taxGroup);
            params.put("brand", brand);
            params.put("postingGroup", postingGroup);
            params.put("uom", uom);
            params.put("photo", photoJson);
            params.put("imageName", imageName);
            params.put("upc", upc);
            params.put("reOrderLevel", tReOrderLevel);
            params.put("country", country);
            params.put("itemClass", itemClass);
            params.put("myItemType", myItemType);
            params.put("myPackaging", myPackaging);
            params.put("dmsNo", tDmsNo);


            // Both endpoints receive the same parameter map; only newProduct decides between
            // create and update.
            String url = (newProduct) ? "mastercreate?type=item" : "masterupdate?type=item";

            String response = new Config().loadDataFromPhp(url, params, getUser());
            System.out.println(response);

            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            // On success the message goes to GeneralListController's static pane because this
            // window is hidden right after; on failure the message is shown here and the form
            // stays open for corrections.
            if (jr.isStatus()) {

                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();

                apAddItem.getScene().getWindow().hide();

            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }


        } catch (Exception u) {
            notificationPane.setText("We encountered an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

    /**
     * Switches the form to edit mode and fills it from item. Call setUser first: every loader
     * started here passes getUser(), loadPrices, loadUnitOfMeasureRelationships and
     * loadItemComposition read labelCode, which is set at the top of the try, and loadFullStock
     * reads getItem(). A null item makes the first call throw, which is printed, but
     * loadItemComposition still runs because it sits outside the try.
     */
    public void setItem(ShopItem item) {
        this.item = item;
        newProduct = false;

        try {

            labelCode.setText(item.getCode());
            tfName.setText(item.getName());
            // Numbers become text by string concatenation, so a price of 12.5 shows as "12.5".
            tfPrice.setText("" + item.getPrice());
            buyingPrice.setText("" + item.getBuyingPrice());
            tfDescription.setText(item.getDescription());
            tfDiscount.setText("" + item.getDiscount());
            // These select by object; setUser's deferred block later reselects cbUOM by unit id.
            cbBrand.getSelectionModel().select(item.getBrand());
            cbTaxGroup.getSelectionModel().select(item.getTaxGroup());
            cbUOM.getSelectionModel().select(item.getUnitOfMeasure());
            cbPostingGroup.getSelectionModel().select(item.getPostingGroup());
            tfUPC.setText(item.getUpcCode());
            reOrderLevel.setText(item.getReOrderLevel() + "");

            availableQuantity.setText(Config.formatNumber(item.getAvailable()));

            try {
                dmsNo.setText(item.getDmsNo());
            } catch (Exception e) {

            }
            loadPrices();

            loadFullStock();

            Task task1 = new Task<Void>() {
                @Override
                public Void call() {

                    try {
                        // The photo loads on a daemon thread; an empty photo URL falls back to the
                        // placeholder, and the image is handed to the view with runLater, which
                        // also hides the notification.
                        String url = item.getPhotoUrl().length() < 1 ? holderImage : item.getPhotoUrl();

                        Image image = new Image(url);

                        Platform.runLater(() -> {
                            ivImage.setImage(image);
                            notificationPane.hide();
                        });
                    } catch (Exception u) {
                        u.printStackTrace();
                    }
                    return null;

                }
            };

            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();


            loadUnitOfMeasureRelationships();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadItemComposition();


    }

    /**
     * Shows the chosen picture right away and remembers its path and name; the bytes are read and
     * encoded only in save. If building the image throws, the exception is swallowed before
     * imagePath is assigned, so the earlier path is kept.
     */
    private void openFile(File file) {

        try {

            Image image = new Image(file.toURI().toString());
            ivImage.setImage(image);
            imagePath = file.getPath();
            imageName = file.getName();


        } catch (Exception u) {
        }
    }

    /**
     * Runs synchronously on the calling thread, keyed by the code in labelCode; any failure is
     * swallowed and leaves the table's current rows in place.
     */
    public void loadUnitOfMeasureRelationships() {
        try {
            String tItemCode = labelCode.getText().trim();
            allRelationships.setItems(new UnitOfMeasureRelationships().getProductRelationships(tItemCode, getUser()));

        } catch (Exception e) {

        }
    }

    /**
     * Runs synchronously, keyed by the code in labelCode; a failure is swallowed and the price
     * table keeps its rows.
     */
    public void loadPrices() {
        try {
            allPricingGroups.setItems(new ShopItem().getPrices(labelCode.getText().trim(), getUser()));
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the bill of materials for the code in labelCode on a daemon thread, showing
     * materialsMasker while the fetch runs and hiding it once the rows are set on the FX thread.
     */
    public void loadItemComposition() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    materialsMasker.setVisible(true);
                });

                ObservableList<BillOfMaterial> allItems = new BillOfMaterial().getAllMaterials(labelCode.getText().trim(), getUser());
                Platform.runLater(() -> {

                    allComposition.setItems(allItems);

                    materialsMasker.setVisible(false);
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Fetches stock per location for getItem()'s code on a daemon thread. The reply is parsed by
     * Gson as an array of maps, one table row each. Any failure, including having no item set,
     * just hides the masker and leaves the table unchanged.
     */
    public void loadFullStock() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    fullStockMasker.setVisible(true);
                });

                try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("itemNo", getItem().getCode());

                String response = new Config().loadDataFromPhp("masterfetch?type=full_stock", params, getUser());
                System.out.println(response);

                ObservableList<HashMap> myFullStock = FXCollections.observableArrayList(new Gson().fromJson(response, HashMap[].class));
                Platform.runLater(() -> {
                    fullStock.setItems(myFullStock);
                    fullStockMasker.setVisible(false);
                });
                } catch (Exception e) {
                    Platform.runLater(() -> fullStockMasker.setVisible(false));
                }

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Loads the items offered in compositionItem on a daemon thread, passing rawMaterials set to 1
     * to getAllItems, and posts the list to the combo on the FX thread.
     */
    public void loadItemCompositionProducts() {
        System.out.println("Loading composition");
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                HashMap<String, Object> params = new LinkedHashMap();
                params.put("rawMaterials", 1);

                ObservableList<ShopItem> allItems = new ShopItem().getAllItems(params, getUser());
                Platform.runLater(() -> {
                    compositionItem.setItems(allItems);
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
}
