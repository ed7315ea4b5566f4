/*
 * Drives the form for creating, editing, posting, reversing and deleting one petty cash voucher
 * and its charge lines. setUser fills the bank, charge item, vehicle, sales rep and region pickers
 * on background threads, and setPcv copies an existing voucher onto the form and locks it once
 * posted. save sends the header fields and takes a new number from number series 9 when the
 * voucher label is blank. Adding a line, posting and deleting all act on the number in the voucher
 * label, so adding a line and posting both call save first. loadLines refetches the lines, then
 * updates the total and the optional columns.
 */
package controllers;

import classes.Bank;
import classes.ChargeItem;
import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PettyCashVoucher;
import classes.PettyCashVoucherLines;
import classes.Region;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PettyCashVoucherController implements Initializable{
    /**
     * Session user passed to every server and lookup call; it must be set through setUser before
     * any handler or loader runs.
     */
    private User user;
    /**
     * Voucher last passed to setPcv; save, post and reverse read the on-screen fields, not this
     * object.
     */
    private PettyCashVoucher pcv;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private MaskerPane masker;
    @FXML
    private VBox holder;
    @FXML
    private Label pcvNo;
    @FXML
    private DatePicker pcvDate;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Label pcvTotal;
    @FXML
    private ComboBox<ChargeItem> chargeItem;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton addLine;
    @FXML
    private TableView<PettyCashVoucherLines> allItems;
    @FXML
    private TableColumn itemCode;
    @FXML
    private TableColumn itemDescription;
    @FXML
    private TableColumn colKilometres;
    @FXML
    private TableColumn colVehicle;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn delete;
    @FXML
    private JFXButton postPCV;
    @FXML
    private JFXButton deletePCV;
    @FXML
    private JFXButton reverse;
    @FXML
    private JFXButton savePCV;
    @FXML
    private TextField externalRefNo;
    @FXML
    private ComboBox<Region> region;
    @FXML
    private ComboBox<User> salesRep;
    @FXML
    private TextField description;
    @FXML
    private TextField payee;
    @FXML
    private VBox kilometresVBox;
    @FXML
    private TextField kilometres;
    @FXML
    private VBox vehicleVBox;
    @FXML
    private Button searchBank;
    @FXML
    private Button searchItem;
    @FXML
    private VBox regionVBox;
    @FXML
    private VBox salesRepVBox;
    @FXML
    private Button searchVSM;
    @FXML
    private ComboBox<FixedAssets> vehicle;
    @FXML
    private Button searchFixedAsset;
    @FXML
    private TableColumn colRegion;
    @FXML
    private TableColumn colSalesRep;

    public User getUser() {
        return user;
    }
    /**
     * Captures the search button's normal graphic on the calling thread, shows a small spinner in
     * its place, fetches banks off the FX thread and then restores the graphic. UI changes go
     * through Platform.runLater because call() runs on the background thread.
     */
    private void loadBanks() {
        Node original = searchBank.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(()->{
                    ProgressIndicator loader = new ProgressIndicator();
                    loader.setPrefWidth(15.00);
                    loader.setPrefHeight(15.00);
                    searchBank.setGraphic(loader);
                });
                ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
                Platform.runLater(()->{
                    bank.setItems(allBanks);
                    searchBank.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        // Daemon thread so a slow lookup never keeps the JVM alive after the window is closed.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
    }
    /**
     * Same spinner-and-fetch pattern as loadBanks, filling the charge item picker with the items
     * returned for type 3.
     */
    private void loadItems(){
        Node original = searchItem.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(()->{
                    ProgressIndicator loader = new ProgressIndicator();
                    loader.setPrefWidth(15.00);
                    loader.setPrefHeight(15.00);
                    searchItem.setGraphic(Config.getLoader());
                });
                ObservableList<ChargeItem> allItems = new ChargeItem().getChargeItems(3, getUser());
                Platform.runLater(()->{
                    chargeItem.setItems(allItems);
                    searchItem.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
    }
    /**
     * Same pattern, filling the vehicle picker from getAllAssets(true, user) while
     * searchFixedAsset shows the loader.
     */
    private void loadAssets() {
        Node original = searchFixedAsset.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(()->{
                    ProgressIndicator loader = new ProgressIndicator();
                    loader.setPrefWidth(15.00);
                    loader.setPrefHeight(15.00);
                    searchFixedAsset.setGraphic(Config.getLoader());
                });
                ObservableList<FixedAssets> allAssets = new FixedAssets().getAllAssets(true, getUser());
                Platform.runLater(()->{
                    vehicle.setItems(allAssets);
                    searchFixedAsset.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
    }
    /**
     * Same pattern for the sales rep picker, using the searchVSM button for the spinner.
     */
    private void loadSalesReps() {
        Node original = searchVSM.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(()->{
                    searchVSM.setGraphic(Config.getLoader());
                });
                ObservableList<User> allPeps = new User().getAllUsers(true, user);
                Platform.runLater(()->{
                    salesRep.setItems(allPeps);
                    searchVSM.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
    /**
     * Fetches regions in the background and fills the region picker; no button graphic is swapped
     * here.
     */
    private void loadRegions() {
        Node original = searchVSM.getGraphic();
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                ObservableList<Region> allRegions = new Region().getAllRegions(user);
                Platform.runLater(()->{
                    region.setItems(allRegions);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
    /**
     * Stores the user and starts all five lookups; each runs on its own thread, so they finish in
     * no fixed order. It must be called after FXML injection because the loaders touch the
     * injected controls.
     */
    public void setUser(User user) {
        this.user = user;
        loadBanks();
        loadItems();
        loadAssets();
        loadSalesReps();
        loadRegions();
    }
    public PettyCashVoucher getPcv() {
        return pcv;
    }
    

    /**
     * Copies the voucher's fields onto the form. Each assignment has its own try, so one missing
     * or unparsable value, such as a bad date string, leaves that field unset without stopping the
     * rest. pcv must not be null, because isPosted is called outside any try.
     */
    public void setPcv(PettyCashVoucher pcv) {
        this.pcv = pcv;
        try {
            pcvNo.setText(pcv.getPcvNo());
        } catch (Exception r) {
        
        }
        
        try {
            externalRefNo.setText(pcv.getRefNo());
        } catch (Exception r) {
        
        }
        try {
            pcvDate.setValue(Config.stringToLocalDate(pcv.getPcvDate()));
        } catch (Exception r) {
        
        }
        try {
            bank.setValue(pcv.getBank());
        } catch (Exception r) {
        
        }
        try {
            payee.setText(pcv.getPayee());
        } catch (Exception r) {
        }
        // Fetches the lines for the number just placed in the label, so it has to run after
        // pcvNo.setText.
        loadLines();
        // A posted voucher becomes read-only: editing, adding, saving, posting and deleting are
        // disabled, and reversal is the only action left enabled.
        if (pcv.isPosted()) {
            bank.setDisable(true);
            chargeItem.setDisable(true);
            amount.setDisable(true);
            addLine.setDisable(true);
            delete.setVisible(false);
            postPCV.setDisable(true);
            deletePCV.setDisable(true);
            savePCV.setDisable(true);
            externalRefNo.setDisable(true);
            pcvDate.setDisable(true);
            reverse.setDisable(false);
        }
        // Runs after the posted block, so a voucher that is both posted and reversed ends up with
        // reverse disabled as well.
        if (pcv.isReversed()) {
            reverse.setDisable(true);
        }
        

        
    }
    

    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Lets the user jump to an entry in these pickers by typing its leading characters.
        PrefixSelectionCustomizer.customize(vehicle);
        PrefixSelectionCustomizer.customize(salesRep);
        PrefixSelectionCustomizer.customize(chargeItem);
        PrefixSelectionCustomizer.customize(region);
        
        // Binding managed to visible means a hidden box also gives up its layout space, so the
        // form closes up when chargeItem hides the optional inputs.
        regionVBox.managedProperty().bind(regionVBox.visibleProperty());
        salesRepVBox.managedProperty().bind(salesRepVBox.visibleProperty());
        vehicleVBox.managedProperty().bind(vehicleVBox.visibleProperty());
        kilometresVBox.managedProperty().bind(kilometresVBox.visibleProperty());
        
        
        masker.setVisible(false);
        // New vouchers default to today's date; setPcv overwrites this when an existing voucher is
        // opened.
        pcvDate.setValue(Config.getCurrentLocaldate());
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // Only marks these three controls as required; the addLine handler still does its own
        // checks before sending anything.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select bank"));
        vs.registerValidator(chargeItem, Validator.createEmptyValidator("Please select an item"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter an amount"));
        
        // Picking a charge item copies its name into the description and shows the
        // vehicle/kilometres, sales rep and region inputs that the item's flags require. When the
        // selection is cleared, getName throws on null and the exception is swallowed, leaving the
        // fields as they were.
        chargeItem.setOnAction(e -> {
            try {
                ChargeItem selection = chargeItem.getValue();
                description.setText(selection.getName());
                if (selection.isRequireFixedAsset()) {
                    vehicleVBox.setVisible(true);
                    kilometresVBox.setVisible(true);
                } else {
                    vehicleVBox.setVisible(false);
                    kilometresVBox.setVisible(false);
                }
                if (selection.isRequireVSM()) {
                    salesRepVBox.setVisible(true);
                } else {
                    salesRepVBox.setVisible(false);
                }
                if (selection.isRequireRegion()) {
                    regionVBox.setVisible(true);
                } else {
                    regionVBox.setVisible(false);
                }
            } catch (Exception r) {
        
            }
            
        });
        
        // A blank number means nothing was ever saved, so the window just closes. Otherwise the
        // server delete must succeed before the window closes; on failure the server's message is
        // shown and the form stays open.
        deletePCV.setOnAction(e -> {
            String tPCVNo = pcvNo.getText().trim();
            if (!tPCVNo.equals("")) {
                JsonResponses jr = new PettyCashVoucher().deleteVoucher(tPCVNo, getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deletePCV.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } else {
                Stage stage = (Stage) deletePCV.getScene().getWindow();
                stage.close();
            }
        });

        savePCV.setOnAction(e -> {
            this.save();
        });
        
        // The window closes only when post() reports success; a cancelled dialog or a failed save
        // keeps it open.
        postPCV.setOnAction(e -> {
            if(this.post()) {
                Stage stage = (Stage) postPCV.getScene().getWindow();
                stage.close();
            }
        });
        
        reverse.setOnAction(e -> {
            if(this.reverse()) {
                Stage stage = (Stage) reverse.getScene().getWindow();
                stage.close();
            }
        });
        
        
        
        // Binds each column to a row property by name, so these strings must match getters on
        // PettyCashVoucherLines.
        itemCode.setCellValueFactory(new PropertyValueFactory("code"));
        itemDescription.setCellValueFactory(new PropertyValueFactory("description"));
        colAmount.setCellValueFactory(new PropertyValueFactory("amountString"));
        colKilometres.setCellValueFactory(new PropertyValueFactory("kilometres"));
        colVehicle.setCellValueFactory(new PropertyValueFactory("vehicle"));
        colRegion.setCellValueFactory(new PropertyValueFactory("region"));
        colSalesRep.setCellValueFactory(new PropertyValueFactory("salesRep"));

        // Builds cells that each hold one reusable delete button; its handler looks up the row
        // from the cell's current index at click time, because cells are reused as the table
        // scrolls.
        Callback<TableColumn<PettyCashVoucherLines, PettyCashVoucherLines>, TableCell<PettyCashVoucherLines, PettyCashVoucherLines>> cellFactory =
                new Callback<TableColumn<PettyCashVoucherLines, PettyCashVoucherLines>, TableCell<PettyCashVoucherLines, PettyCashVoucherLines>>() {
                    @Override
                    public TableCell<PettyCashVoucherLines, PettyCashVoucherLines> call(final TableColumn<PettyCashVoucherLines, PettyCashVoucherLines> param) {
                        final TableCell<PettyCashVoucherLines, PettyCashVoucherLines> cell = new TableCell<PettyCashVoucherLines, PettyCashVoucherLines>() {
                            private final Button btn = new Button();
                            {
                                btn.setOnAction((ActionEvent event) -> {
                                    PettyCashVoucherLines data = getTableView().getItems().get(this.getIndex());
                                    // Deletion needs confirmation; the row is removed on the
                                    // server by its code and voucher number, and the table is
                                    // reloaded only if the server reports success.
                                    if (Config.showConfirmDialog("Delete PCV Line", "The PCV line will be permanently deleted", "Are you sure you want to remove the item " + data.getDescription() + " from this PCV?")) {
                                        Map<String, Object> params = new LinkedHashMap<>();
                                        params.put("code", data.getCode());
                                        params.put("pcvNo", data.getPcvNo());
                                        String response = Config.loadDataFromPhp("masterdelete?type=pcvlines", params, getUser());
                                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                        if (jr.isStatus()) {
                                            loadLines();
                                        }
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    }

                                });
                            }

                            @Override
                            public void updateItem(PettyCashVoucherLines item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty cells show no button, so rows below the last line stay
                                // blank.
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    btn.setGraphic(Config.getDeleteIcon());
                                    btn.getStyleClass().add("transparent_button");
                                    setGraphic(btn);
                                }
                            }
                        };
                        return cell;
                    }
                };
        delete.setCellFactory(cellFactory);
        // Passes the whole row object as the cell value instead of a single property, which is
        // what the delete cells are typed for.
        delete.setCellValueFactory((e) -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) e).getValue()));

        // Each search button serialises the picker's current items to JSON, hands them to
        // Config.getObjectFromSelection with a type key, and sets the picker to the object parsed
        // from the returned JSON. Any exception is swallowed and setValue is skipped, so the
        // picker keeps its previous value.
        searchBank.setOnAction(e -> {
           try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("bank", gson.toJson(bank.getItems()), getUser());
                bank.setValue(gson.fromJson(response, Bank.class));
           } catch (Exception y) {
               
           }
        });
        searchFixedAsset.setOnAction(e -> {
           try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("fixedasset", gson.toJson(vehicle.getItems()), getUser());
                vehicle.setValue(gson.fromJson(response, FixedAssets.class));
           } catch (Exception y) {
               
           }
        });
        
        searchItem.setOnAction(e -> {
           try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("charge_item", gson.toJson(chargeItem.getItems()), getUser());
                chargeItem.setValue(gson.fromJson(response, ChargeItem.class));
           } catch (Exception y) {
               
           }
        });
        
        searchVSM.setOnAction(e -> {
           try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("user", gson.toJson(salesRep.getItems()), getUser());
                salesRep.setValue(gson.fromJson(response, User.class));
           } catch (Exception y) {
               
           }
        });

        // Adds one charge line. Base checks collect every problem into one newline-separated
        // message, for example no item plus amount "abc" gives "Please select an item" and "Please
        // enter a valid amount" on two lines. Nothing is sent while any error remains.
        addLine.setOnAction(e -> {
            int chargeCode = 0;
            double mAmount = 0.00;
            String message = "";
            String tDescription = "";
            boolean error = false;

            int regionCode = 0;
            String tSalesRep = "";
            String tVehicle = "";
            double tKiloMetres = 0.00;
            ChargeItem selection = null;

            try {
                // A null selection throws here, which is how a missing item is detected.
                chargeCode = chargeItem.getValue().getCode();
                selection = chargeItem.getValue();

            } catch (Exception r) {
                message = "Please select an item";
                error = true;
            }
            try {
                mAmount = Double.parseDouble(amount.getText().trim());
            } catch (Exception r) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid amount";
            }
            try {
                tDescription = description.getText().trim();
                // Descriptions shorter than four characters after trimming, such as "Gas", are
                // rejected.
                if (tDescription.length() < 4) {
                    throw new Exception();
                }
            } catch (Exception u) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid description. Atleast 4 characters";
            }
            // The item-specific checks run only when the base checks pass, because selection is
            // null whenever no item was chosen.
            if (!error) {
                if (selection.isRequireRegion()) {
                    try {
                        // An empty region picker throws on getValue().getId(), and that produces
                        // the region message; a negative id is rejected too.
                        regionCode = region.getValue().getId();
                        if (regionCode < 0) {
                            throw new Exception();
                        }
                    } catch (Exception p) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select a region for the transaction";
                    }
                }
                if (selection.isRequireVSM()) {
                    try {
                        // As with region, a null sales rep throws here and produces the sales rep
                        // error.
                        tSalesRep = salesRep.getValue().getUserName();
                        if (tSalesRep.length() < 0) {
                            throw new Exception();
                        }
                    } catch (Exception p) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select a Sales rep for the Transaction";
                    }
                }
                if (selection.isRequireFixedAsset()) {
                    try {
                        tVehicle = vehicle.getValue().getAssetNo();
                        if (tVehicle.length() < 0) {
                            throw new Exception();
                        }
                    } catch (Exception p) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select a vehicle for the transaction";
                    }
                    // Kilometres are optional: blank or non-numeric text becomes 0.00 instead of
                    // an error.
                    try {
                        tKiloMetres = Double.parseDouble(kilometres.getText().trim());
                    } catch (Exception u) {
                        tKiloMetres = 0.00;
                    }
                }
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {

                // Saving first makes sure the header exists and that pcvNo holds the new number
                // before the line is sent with that number; if save fails, the line is not sent.
                if (this.save()) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("chargeItem", chargeCode);
                        params.put("pcvNo", pcvNo.getText().trim());
                        params.put("amount", mAmount);
                        params.put("description", tDescription);
                        params.put("regionCode", regionCode);
                        params.put("salesRep", tSalesRep);
                        params.put("vehicle", tVehicle);
                        params.put("kiloMetres", tKiloMetres);
                        String response = Config.loadDataFromPhp("mastercreate?type=pettycashvoucherlines", params, getUser());
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        if (jr.isStatus()) {
                            // On success the line inputs are cleared and all optional boxes are
                            // hidden, ready for the next line; the server message is shown whether
                            // or not the line was added.
                            this.loadLines();
                            amount.setText(null);
                            chargeItem.setValue(null);
                            description.setText(null);
                            region.setValue(null);
                            salesRep.setValue(null);
                            vehicle.setValue(null);
                            kilometres.setText(null);
                            vehicleVBox.setVisible(false);
                            kilometresVBox.setVisible(false);
                            salesRepVBox.setVisible(false);
                            regionVBox.setVisible(false);
                        }
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    } catch (Exception r) {
                        notificationPane.setText("We encountered an error while adding the P.C.V Line");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();

                    }
                }
                        
                
                
            }

        });
    }
    /**
     * Saves the header, asks for confirmation, then sends the voucher number to the post endpoint.
     * Returns true only when the server reports success, so callers can close the window.
     * Converting the date comes first, so if it throws, the user is told to pick a date before any
     * dialog appears.
     */
    public boolean post() {
        if (this.save()) {
            try {
                String tPCVDate = Config.localDateToString(pcvDate.getValue());
                String tPCVNo = pcvNo.getText().trim();
                
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Post");
                alert.setHeaderText("Posting the petty cash voucher results in a change in the financial position. ");
                alert.setContentText("Are you sure you want to post petty cash voucher number " + tPCVNo + "?");

                Optional<ButtonType> result = alert.showAndWait();
                // Closing the dialog without choosing OK counts as cancel and returns false with
                // no message.
                if (result.get() == ButtonType.OK) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("voucherNo", tPCVNo);
                        String response = Config.loadDataFromPhp("masterpost?type=pettycashvoucher", params, getUser());
                        System.out.println(response);
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        return jr.isStatus();

                    } catch (Exception y) {
                        notificationPane.setText("We encountered an error while processing your request. Please try again");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        return false;
                    }
                } else {
                    return false;
                }

            } catch (Exception y) {
                notificationPane.setText("Please select the date of the petty cash voucher");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return false;
            }
  
        }
        return false;
    }
    /**
     * Follows the same steps as post but sends the number to the reversal endpoint and does not
     * save first, so any unsaved edits on the form are not sent.
     */
    public boolean reverse() {
        try {
            String tPCVDate = Config.localDateToString(pcvDate.getValue());
            String tPCVNo = pcvNo.getText().trim();
                
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Reversal");
            alert.setHeaderText("Reversing the petty cash voucher results in a change in the financial position. ");
            alert.setContentText("Are you sure you want to reverse petty cash voucher number " + tPCVNo + "?");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tPCVNo);
                    String response = Config.loadDataFromPhp("masterpost?type=reversepettycashvoucher", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                    return jr.isStatus();

                } catch (Exception y) {
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    return false;
                }
            } else {
                return false;
            }

        } catch (Exception y) {
            notificationPane.setText("Please select the date of the petty cash voucher");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }

    }
    /**
     * Creates or updates the voucher header from the form and returns the server's status.
     * Controls that are empty or fail to read fall back to 0, an empty string, or null for the
     * date rather than aborting. Each call shows the server's message in the notification pane.
     */
    public boolean save() {
        
        String tPCVNo = "";
        String tPCVDate = "";
        int bankCode = 0;
        String tRefNo = "";
        int regionCode = 0;
        String salesRepCode = "";
        String tPayee = "";
        boolean newPCV = false;
        // Built on every call, even for existing vouchers, because the number is only known to be
        // needed after the label is read.
        NumberSeries nb = new NumberSeries(9, getUser());
        try {
            tPCVNo = pcvNo.getText().trim();
            if (tPCVNo.equals("")) {
                throw new Exception();
            }
            
        } catch (Exception e) {
            // A blank label means a new voucher, so the next number in series 9 is reserved as the
            // provisional number sent to the server.
            newPCV = true;
            tPCVNo = nb.getNextNumber();
        }

        try {
            tRefNo = externalRefNo.getText().trim();
        } catch (Exception e) {
            tRefNo = "";
        }
        
        try {
            bankCode = bank.getValue().getCode();
        } catch (Exception e) {
            bankCode = 0;
        }

        try {
            tPCVDate = Config.localDateToString(pcvDate.getValue());
        } catch (Exception t) {
            tPCVDate = null;
        }

        
        try {
            regionCode = region.getValue().getId();
        } catch (Exception y) {
            regionCode = 0;
        }
        try {
            salesRepCode = salesRep.getValue().getUserName();
        } catch (Exception u) {
            salesRepCode = "";
        }
        try {
            tPayee = payee.getText().trim();
        } catch (Exception u) {
            tPayee = "";
        }

        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("pcvNo", tPCVNo);
            params.put("bankCode", bankCode);
            params.put("refNo", tRefNo);
            params.put("pcvDate", tPCVDate);
            params.put("region", regionCode);
            params.put("salesRep", salesRepCode);
            params.put("payee", tPayee);
            String response = Config.loadDataFromPhp("masterupdate?type=pettycashvoucher", params, getUser());
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            // The series is advanced only when a new voucher was saved successfully, so a failed
            // save does not use up a number. The label then shows the number returned in
            // overLoad1, which later line and post calls read.
            if (jr.isStatus() && newPCV) {
                nb.updateLastUsed(tPCVNo);
                pcvNo.setText(jr.getOverLoad1());

            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();

        } catch (Exception e) {
            notificationPane.setText("We encountered an error while processing your request. Please try again.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Reloads the lines for the number in the label on a background thread, showing the masker
     * meanwhile. It sums the amounts, for example 100.50 and 49.50 give 150.00, and counts the
     * lines whose item needs a region, vehicle or sales rep. Each optional column is shown only
     * when at least one line needs it.
     */
    public void loadLines() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    masker.setVisible(true);
                });
                ObservableList<PettyCashVoucherLines> myLines = new PettyCashVoucherLines().getLines(pcvNo.getText().trim(), getUser());
                double mTotal = myLines.stream().mapToDouble(v -> v.getAmount()).sum();
                int withRegion = myLines.stream().filter(v -> v.getItem().isRequireRegion()).collect(Collectors.toList()).size();
                int withVehicle = myLines.stream().filter(v -> v.getItem().isRequireFixedAsset()).collect(Collectors.toList()).size();
                int withSalesRep = myLines.stream().filter(v -> v.getItem().isRequireVSM()).collect(Collectors.toList()).size();
                
                Platform.runLater(() -> {
                    allItems.setItems(myLines);
                    pcvTotal.setText(Config.formatNumber(mTotal));
                    if (withRegion > 0 ){
                        colRegion.setVisible(true);
                    } else{
                        colRegion.setVisible(false);
                    }
                    if (withSalesRep > 0 ){
                        colSalesRep.setVisible(true);
                    } else{
                        colSalesRep.setVisible(false);
                    }
                    // Vehicle and kilometres are captured together for fixed-asset items, so both
                    // columns are shown or hidden together.
                    if (withVehicle > 0 ){
                        colVehicle.setVisible(true);
                        colKilometres.setVisible(true);
                    } else{
                        colVehicle.setVisible(false);
                        colKilometres.setVisible(false);
                    }
                    masker.setVisible(false);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }
}
