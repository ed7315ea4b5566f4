/*
 * Drives a JavaFX form that reads and submits records to a server through Config.loadDataFromPhp,
 * with one pane or table per menu entry. After loading, setUser fetches the saved details, fills
 * every branch combo box from the returned branch list and loads the customer and item pickers.
 * Choosing a menu entry runs showContent. That shows one pane and, for table entries, rebuilds
 * allItems' columns and starts reloadData, which fetches on a daemon thread and sets the rows on
 * the FX thread. Most form buttons send a LinkedHashMap of trimmed field values, parse the reply
 * as JsonResponses and report its message in notificationPane. importsData carries a row picked in
 * the imported-items table over to the update-imports form until that update succeeds.
 */
package torvarix;

import classes.Config;
import classes.Customer;
import classes.JsonResponses;
import classes.ShopItem;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * Controller for the torvaRix screen. A menu on the left chooses which pane is visible, and setUser
 * must be called after loading so the server calls carry a user.
 */
public class TorvaRixController implements Initializable {

    /**
     * Holds the last value given to setT_kraPin. Requests read the kraPin text box instead, so
     * typing in the box does not change this field.
     */
    private String t_kraPin;
    /**
     * Raw row map of the imported-items table whose update link was last clicked. Null means no
     * row is chosen, and the updateImports button then refuses to submit.
     */
    private HashMap importsData = null;
    /**
     * Branch list from the last loadTorvarixDetails. The same list instance backs all six branch
     * combo boxes, so a change to it shows in each of them.
     */
    private ObservableList<ShopLocation> allBranches;
    /**
     * Passed to every server call and lookup in this controller. It is null until setUser runs.
     */
    private User user;
    /**
     * The selected entry's text, lower-cased, is the key that showContent switches on and that
     * reloadData sends to the server as selectedItem.
     */
    @FXML
    private ListView<String> torvarixItems;
    @FXML
    private VBox contentPane;
    /**
     * Replaced in initialize by the pane that Config.setUpNotificationPane returns, so later show,
     * hide and setText calls all act on that returned instance.
     */
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private VBox initializeVBox;
    @FXML
    private TextField jarFile;
    @FXML
    private Button selectJarFile;
    @FXML
    private TextField torvarixServer;
    @FXML
    private TextField kraPin;
    /**
     * Branch chosen on the initialize pane. Choosing one copies its device serial into serialNo,
     * and its branch code goes into the save and initialize requests.
     */
    @FXML
    private ComboBox<ShopLocation> branchId;
    /**
     * Branch whose code reloadData sends with every table fetch. Changing it refetches the table
     * of the selected menu entry.
     */
    @FXML
    private ComboBox<ShopLocation> branch;
    @FXML
    private TextField serialNo;
    @FXML
    private Button initializeTorvarix;
    @FXML
    private Button startServer;
    @FXML
    private Button saveChanges;
    @FXML
    private VBox tableVbox;
    @FXML
    private TextField search;
    @FXML
    private Button refresh;
    @FXML
    private Button addRecord;
    /**
     * One table shared by every table menu entry. Rows are the raw maps parsed from the server's
     * JSON, and addColumns replaces the columns for each entry, keyed by the map keys.
     */
    @FXML
    private TableView<HashMap> allItems;
    @FXML
    private VBox branchUserVBox;
    @FXML
    private ComboBox<ShopLocation> branchUserBranchId;
    @FXML
    private TextField branchUserUserId;
    @FXML
    private TextField branchUserUserName;
    @FXML
    private TextField branchUserPassword;
    @FXML
    private TextField branchUserAddress;
    @FXML
    private TextField branchUserContact;
    @FXML
    private TextField branchUserAuthCd;
    @FXML
    private TextField branchUserRemark;
    @FXML
    private TextField branchUserUseYN;
    @FXML
    private TextField branchUserRegrNm;
    @FXML
    private TextField branchUserRegrId;
    @FXML
    private TextField branchUserModrNm;
    @FXML
    private TextField branchUserModrId;
    @FXML
    private Button branchUserAddUser;

    @FXML
    private VBox branchInsurance;
    @FXML
    private ComboBox<ShopLocation> branchInsuranceBranchId;
    @FXML
    private TextField branchInsuranceInsuranceCode;
    @FXML
    private TextField branchInsuranceInsuranceName;
    @FXML
    private TextField branchInsuranceIsrcRt;
    @FXML
    private TextField branchInsuranceUseYN;
    @FXML
    private TextField branchInsuranceRegrNm;
    @FXML
    private TextField branchInsuranceRegrId;
    @FXML
    private TextField branchInsuranceModrNm;
    @FXML
    private TextField branchInsuranceModrId;
    @FXML
    private Button branchUserAddInsurance;

    @FXML
    private VBox updateImportsVBox;

    @FXML
    private Button searchItem;
    @FXML
    private ComboBox<ShopLocation> importsBranchId;
    @FXML
    private TextField importsTaskCd;
    @FXML
    private TextField importsDclDe;
    @FXML
    private TextField importsItemSeq;
    @FXML
    private TextField importsHsCd;
    @FXML
    private TextField importsItemCd;
    @FXML
    private TextField importsItemClsCd;
    @FXML
    private TextField importsImptItemSttlsCd;
    @FXML
    private TextField importsRemark;
    @FXML
    private TextField importsModrNm;
    @FXML
    private TextField importsModrId;
    @FXML
    private Button updateImports;

    @FXML
    private VBox stockInOutVBox;
    @FXML
    private ComboBox<ShopLocation> stockInOutBranchId;
    @FXML
    private TextField stockInOutRegType;
    @FXML
    private ComboBox<Customer> stockInOutCustomer;
    @FXML
    private Button searchCustomer;
    @FXML
    private TextField stockInOutCustomerBHFId;
    @FXML
    private TextField stockInOutSarType;
    @FXML
    private DatePicker stockInOutOccurenceDate;
    @FXML
    private ComboBox<ShopItem> stockInOutItem;
    @FXML
    private DatePicker stockInOutExpiryDate;
    @FXML
    private TextField stockInOutQuantity;
    @FXML
    private TextField stockInOutPrice;
    @FXML
    private Button stockInOutAddItem;
    /**
     * Stock lines gathered by stockInOutAddItem before they are sent. Each row is a map with the
     * five keys that the col fields below read.
     */
    @FXML
    private TableView<HashMap> allStockInOut;
    
    /**
     * These five columns belong to allStockInOut. initialize binds each one to a key of the row
     * maps that stockInOutAddItem builds.
     */
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colItemName;
    @FXML
    private TableColumn colExpiryDate;
    @FXML
    private TableColumn colQuantity;
    @FXML
    private TableColumn colPrice;
    @FXML
    private Button updateStockInOut;
    /**
     * Made visible when a reloadData fetch starts and hidden when its result, or null, is put into
     * the table.
     */
    @FXML
    private MaskerPane loader;

    public String getT_kraPin() {
        return t_kraPin;
    }

    /**
     * Keeps the field and the kraPin text box in step. The box is an injected control, so this
     * works only after FXML loading has finished.
     */
    public void setT_kraPin(String t_kraPin) {
        this.t_kraPin = t_kraPin;
        kraPin.setText(t_kraPin);
    }

    public ObservableList<ShopLocation> getAllBranches() {
        return allBranches;
    }

    /**
     * Shares one list among the six branch combo boxes, selects the first entry in each, and then
     * copies that branch's device serial into serialNo. An empty list makes get(0) throw
     * IndexOutOfBoundsException before any selection is made. When called from
     * loadTorvarixDetails, that exception is caught and printed.
     */
    public void setAllBranches(ObservableList<ShopLocation> allBranches) {
        this.allBranches = allBranches;
        stockInOutBranchId.setItems(allBranches);
        branchId.setItems(allBranches);
        branch.setItems(allBranches);
        branchUserBranchId.setItems(allBranches);
        branchInsuranceBranchId.setItems(allBranches);
        importsBranchId.setItems(allBranches);
        branchId.setValue(branchId.getItems().get(0));
        stockInOutBranchId.setValue(stockInOutBranchId.getItems().get(0));
        branch.setValue(branch.getItems().get(0));
        branchUserBranchId.setValue(branchUserBranchId.getItems().get(0));
        branchInsuranceBranchId.setValue(branchInsuranceBranchId.getItems().get(0));
        importsBranchId.setValue(importsBranchId.getItems().get(0));
        // Filled explicitly here, because branchId now holds the first branch and serialNo has to
        // match it.
        serialNo.setText(branchId.getValue().getTorvarixDeviceSerial());
    }

    public User getUser() {
        return user;
    }

    /**
     * The user has to be assigned before loadTorvarixDetails, because that method and the two lookups
     * below all pass getUser() to the server.
     */
    public void setUser(User user) {
        this.user = user;
        loadTorvarixDetails();
        stockInOutCustomer.setItems(new Customer().getAllCustomers(user));
        stockInOutItem.setItems(new ShopItem().getAllItems(user));
    }
    
    /**
     * Opens the update-imports form for one imported-items row. It stores the row in importsData
     * and copies five of its values into the form. The form is shown while the table stays
     * visible. The item code, class code, remark and modifier fields keep whatever they held
     * before.
     */
    private void updateImports(HashMap data){
        importsData = data;
        updateImportsVBox.setVisible(true);
        importsBranchId.requestFocus();
        // Each copy has its own try. A key missing from the row gives null, and null.toString()
        // throws NullPointerException. That leaves only this field unchanged, and the others still
        // fill.
        try{
            importsTaskCd.setText(data.get("taskCd").toString());
        }catch(Exception ex){}
        try{
            importsDclDe.setText(data.get("dclDe").toString());
        }catch(Exception ex){}
        try{
            importsItemSeq.setText(data.get("itemSeq").toString());
        }catch(Exception ex){}
        try{
            importsHsCd.setText(data.get("hsCd").toString());
        }catch(Exception ex){}
        try{
            // The row key is imptItemsttsCd, while the request later sends this text box's value
            // as ImptItemSttlsCd. The value moves between the two names only through the text box.
            importsImptItemSttlsCd.setText(data.get("imptItemsttsCd").toString());
        }catch(Exception ex){}
    }
    
    /**
     * FXMLLoader calls this after injecting the fields and before setUser, so the handlers added
     * here read getUser() only when they fire, not when they are registered.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps serialNo equal to the device serial of the branch chosen for initializing. It also
        // runs when setAllBranches selects the first branch.
        branchId.setOnAction(e->{
            serialNo.setText(branchId.getValue().getTorvarixDeviceSerial());
        });
        // Refetches the table for the selected menu entry with the newly chosen branch code. The
        // columns are not rebuilt.
        branch.setOnAction(e->{
            reloadData(torvarixItems.getSelectionModel().getSelectedItem().toLowerCase());
        });
        // Binding managed to visible takes hidden panes out of layout, so each one leaves no empty
        // gap when it is hidden.
        initializeVBox.managedProperty().bind(initializeVBox.visibleProperty());
        tableVbox.managedProperty().bind(tableVbox.visibleProperty());
        branchUserVBox.managedProperty().bind(branchUserVBox.visibleProperty());
        branchInsurance.managedProperty().bind(branchInsurance.visibleProperty());
        stockInOutVBox.managedProperty().bind(stockInOutVBox.visibleProperty());
        updateImportsVBox.managedProperty().bind(updateImportsVBox.visibleProperty());
        
        // Also receives holder. From here on, the returned pane is the one every handler writes
        // messages to.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        
        // Menu text is lower-cased before matching, so each entry here matches one showContent
        // case apart from letter case. For example, "Stock In/Out Save Request" becomes "stock
        // in/out save request".
        ObservableList<String> allMenus = FXCollections.observableArrayList();
        allMenus.add("Initialize");
        allMenus.add("Select Codes");
        allMenus.add("Item Classes");
        allMenus.add("Branches");
        allMenus.add("Items");
        allMenus.add("Fetch Imported Items");
        allMenus.add("Get Purchases");
        allMenus.add("Get Stock");
        allMenus.add("Get Notices");
        allMenus.add("Stock Move Request");
        allMenus.add("Branch Users");
        allMenus.add("Branch Insurance");
        allMenus.add("Stock In/Out Save Request");
        allMenus.add("Update Imported Products");
        torvarixItems.setItems(allMenus);
        // Any click, including one on the entry already selected, runs showContent again. That
        // rebuilds the columns and starts a new fetch.
        torvarixItems.setOnMouseClicked(event -> {
            showContent(torvarixItems.getSelectionModel().getSelectedItem().toLowerCase());
        });
        // Binds the stock in/out columns to the keys that stockInOutAddItem puts in each row map.
        colItemCode.setCellValueFactory(new MapValueFactory("itemCode"));
        colItemName.setCellValueFactory(new MapValueFactory("itemName"));
        colExpiryDate.setCellValueFactory(new MapValueFactory("expiryDate"));
        colQuantity.setCellValueFactory(new MapValueFactory("quantity"));
        colPrice.setCellValueFactory(new MapValueFactory("price"));
        
        // All panes start hidden, so nothing shows beside the menu until an entry is chosen.
        initializeVBox.setVisible(false);
        branchUserVBox.setVisible(false);
        branchInsurance.setVisible(false);
        stockInOutVBox.setVisible(false);
        updateImportsVBox.setVisible(false);
        tableVbox.setVisible(false);
        
        // Refetches the selected entry's table with the current branch choice, keeping the current
        // columns.
        refresh.setOnAction(e -> {
            reloadData(torvarixItems.getSelectionModel().getSelectedItem().toLowerCase());
        });
        
        // Saves the details only. The boolean that updateDetails returns is not used here.
        saveChanges.setOnAction(e->{
            updateDetails();
        });
        
        // The initialize request is sent only when updateDetails returns true, that is, after the
        // same details were accepted by the save request. The same five values are sent again,
        // with the branch code trimmed in this call.
        initializeTorvarix.setOnAction(e->{
            if(updateDetails()){
                try{
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("jarFile", jarFile.getText().trim());
                    params.put("torvarixServer", torvarixServer.getText().trim());
                    params.put("kraPin", kraPin.getText().trim());
                    params.put("branchId", branchId.getValue().getTorvarixBranchCode().trim());
                    params.put("serialNo", serialNo.getText().trim());
                    // Any exception in this block, such as a reply that Gson cannot parse, goes to
                    // the catch, which shows the exception's message with the ban icon.
                    String response = Config.loadDataFromPhp("mastercreate?type=initializeetims", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }catch(Exception ex){
                    ex.printStackTrace();
                    notificationPane.setText(ex.getMessage());
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
        
        // The chooser opens on a new Stage with no owner and lists only .jar files. Cancelling
        // returns null and leaves the current path unchanged.
        selectJarFile.setOnAction(e->{
            Platform.runLater(()->{
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Select jar file");
                chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Jar File", "*.jar"));
                try{
                    File file = chooser.showOpenDialog(new Stage());
                    if(file!=null){
                        jarFile.setText(file.getPath());
                    }
                }catch(Exception ex){}
            });
        });
        
        // Launching the jar runs in a Task on its own daemon thread, so reading the child's output
        // does not block the FX thread. Every UI change from that thread goes through
        // Platform.runLater. The daemon flag lets the JVM exit without waiting for this thread.
        startServer.setOnAction(e->{
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    // The progress indicator stays as the graphic while output lines are appended
                    // below the "Starting E-tims Server" text.
                    Platform.runLater(()->{
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.setText("Starting E-tims Server");
                        notificationPane.show();
                    });
                    try{
                        // The array form passes the jar path as a single argument, so a path
                        // containing spaces is not split. Standard error goes to this program's
                        // own error output, and standard output is read line by line while the
                        // server runs, so each line is shown as it arrives.
                        Process proc = new ProcessBuilder("java", "-jar", jarFile.getText().trim())
                                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                        InputStream in = proc.getInputStream();
                        InputStream err = proc.getErrorStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        // Year of today's date. It is compared as text with the first four
                        // characters of each trimmed output line.
                        int year = Config.getCurrentLocaldate().getYear();
                        String line;
                        while((line = reader.readLine()) != null){
                            System.out.println(line);
                            // outPut is assigned once, so it is effectively final and the runLater
                            // lambdas below can capture it.
                            String outPut = line.trim();
                            try{
                               // lines starting with the current year are log lines and are not shown
                               String subString = outPut.substring(0, 4);
                               if(!subString.equals(year+"")){
                                   System.out.println("tracer"+outPut+"substring"+subString);
                                   Platform.runLater(()->{
                                        notificationPane.setText(notificationPane.getText()+"\n"+outPut);
                                    }); 
                               }
                            }catch(Exception ex){
                                Platform.runLater(()->{
                                   notificationPane.setText(notificationPane.getText()+"\n"+outPut);
                               });
                            }
                            
                        }
                        
                        // Reached once the child closes its standard output, normally when it
                        // exits. The exit code that waitFor returns is not used.
                        proc.waitFor();
                        // With standard error redirected to INHERIT, getErrorStream returns a null
                        // input stream. available() is zero, so only the "Error" prefix is
                        // printed.
                        byte[] errBytes = new byte[err.available()];
                        err.read(errBytes, 0, errBytes.length);
                        System.out.println("Error"+new String(errBytes));
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        });
        
        // Sends the user form on the FX thread, so the window waits for the reply. The fields are
        // cleared only when the reply's status is true, so a rejected entry stays in the form and
        // can be corrected and sent again.
        branchUserAddUser.setOnAction(e->{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("branchId", branchUserBranchId.getValue().getTorvarixBranchCode());
            params.put("userId", branchUserUserId.getText().trim());
            params.put("userUserName", branchUserUserName.getText().trim());
            params.put("userPassword", branchUserPassword.getText().trim());
            params.put("userAddress", branchUserAddress.getText().trim());
            params.put("userContact", branchUserContact.getText().trim());
            params.put("authCd", branchUserAuthCd.getText().trim());
            params.put("remark", branchUserRemark.getText().trim());
            params.put("useYN", branchUserUseYN.getText().trim());
            params.put("regrNm", branchUserRegrNm.getText().trim());
            params.put("regrId", branchUserRegrId.getText().trim());
            params.put("modrNm", branchUserModrNm.getText().trim());
            params.put("modrId", branchUserModrId.getText().trim());
            String response = Config.loadDataFromPhp("mastercreate?type=add_torvarix_user", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if(jr.isStatus()){
                clearAddUserFields();
            }
        });
        
        // Follows the same pattern as adding a user: the branch code and the trimmed fields are
        // sent, and the fields are cleared only when the reply's status is true.
        branchUserAddInsurance.setOnAction(e->{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("branchId", branchInsuranceBranchId.getValue().getTorvarixBranchCode());
            params.put("insuranceCode", branchInsuranceInsuranceCode.getText().trim());
            params.put("insuranceName", branchInsuranceInsuranceName.getText().trim());
            params.put("isrcRt", branchInsuranceIsrcRt.getText().trim());
            params.put("useYN", branchInsuranceUseYN.getText().trim());
            params.put("regrNm", branchInsuranceRegrNm.getText().trim());
            params.put("regrId", branchInsuranceRegrId.getText().trim());
            params.put("modrNm", branchInsuranceModrNm.getText().trim());
            params.put("modrId", branchInsuranceModrId.getText().trim());
            String response = Config.loadDataFromPhp("mastercreate?type=add_torvarix_insurance", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if(jr.isStatus()){
                clearAddInsuranceFields();
            }
        });
        
        // getObjectFromSelection returns the chosen shop item as JSON. Its code and classification
        // code fill the two item fields of the update-imports form.
        searchItem.setOnAction(e->{
            String response = new Config().getObjectFromSelection("shopitem", getUser());
            ShopItem item = new Gson().fromJson(response, ShopItem.class);
            importsItemCd.setText(item.getCode());
            importsItemClsCd.setText(item.getClassificationCode());
        });
        
        updateImports.setOnAction(e->{
            // The guard is needed because itemNm, qty and invcFcurAmt below are read from
            // importsData.
            if(importsData == null){
                notificationPane.setText("Select an imported item to update first");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            // Form values go under capitalised keys, while the three row values below keep the
            // row's own key names.
            params.put("BranchId", importsBranchId.getValue().getTorvarixBranchCode());
            params.put("TaskCd", importsTaskCd.getText().trim());
            params.put("DclDe", importsDclDe.getText().trim());
            params.put("ItemSeq", importsItemSeq.getText().trim());
            params.put("HsCd", importsHsCd.getText().trim());
            params.put("ItemCd", importsItemCd.getText().trim());
            params.put("ItemClsCd", importsItemClsCd.getText().trim());
            params.put("ImptItemSttlsCd", importsImptItemSttlsCd.getText().trim());
            params.put("Remark", importsRemark.getText().trim());
            params.put("ModrNm", importsModrNm.getText().trim());
            params.put("ModrId", importsModrId.getText().trim());
            // importsData is set only by a row's "update" link. It is cleared after a successful
            // update, so a later submit needs a row chosen again.
            params.put("itemNm", importsData.get("itemNm"));
            // Row values come from Gson, so numbers are Doubles. A qty of 5 in the fetched JSON is
            // sent as 5.0.
            params.put("qty", importsData.get("qty"));
            params.put("invcFcurAmt", importsData.get("invcFcurAmt"));
            // The whole row is also sent as one JSON string, so row values that the form does not
            // show reach the server too.
            params.put("importsData", new Gson().toJson(importsData));
            
            String response = Config.loadDataFromPhp("mastercreate?type=update_imports", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            // On success, the handler forgets the row, empties and hides the form, and refetches
            // the selected menu entry's table. It then passes the reply's getOverLoad2 value to
            // Config.editRecord with "purchaseinvoice" and a new Stage.
            if(jr.isStatus()){
                importsData = null;
                clearUpdateImportsFields();
                updateImportsVBox.setVisible(false);
                reloadData(torvarixItems.getSelectionModel().getSelectedItem().toLowerCase());
                new Config().editRecord(jr.getOverLoad2(), "purchaseinvoice", new Stage(), getUser());
                
            }
        });
        
        // Adds one line to the local table only, and nothing is sent until updateStockInOut.
        // Quantity and price stay as text. Adding the same item twice gives two separate rows.
        stockInOutAddItem.setOnAction(e->{
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("itemCode", stockInOutItem.getValue().getCode());
            item.put("itemName", stockInOutItem.getValue().getName());
            item.put("quantity", stockInOutQuantity.getText().trim());
            item.put("price", stockInOutPrice.getText().trim());
            item.put("expiryDate", Config.localDateToString(stockInOutExpiryDate.getValue()));
            allStockInOut.getItems().add(item);
        });
        
        // Sends the header fields with all gathered lines as the items value. The table is not
        // cleared afterwards, so a second press sends the same lines again.
        updateStockInOut.setOnAction(e->{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("BranchId", stockInOutBranchId.getValue().getTorvarixBranchCode());
            params.put("regType", stockInOutRegType.getText().trim());
            params.put("customer", stockInOutCustomer.getValue().getCustomerNumber().trim());
            params.put("customerBHFId", stockInOutCustomerBHFId.getText().trim());
            params.put("sarType", stockInOutSarType.getText().trim());
            params.put("occurenceDate", Config.localDateToString(stockInOutOccurenceDate.getValue()));
            // The observable list of row maps goes into params as it is. Turning it into request
            // data is left to loadDataFromPhp.
            params.put("items", allStockInOut.getItems());           
            String response = Config.loadDataFromPhp("mastercreate?type=update_stock_in_out", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        });
    }
    
    /**
     * Empties every text field of the update-imports form. The branch choice and importsData are
     * left as they are, and the caller sets importsData to null itself.
     */
    private void clearUpdateImportsFields(){
        importsTaskCd.setText("");
        importsDclDe.setText("");
        importsItemSeq.setText("");
        importsHsCd.setText("");
        importsItemCd.setText("");
        importsItemClsCd.setText("");
        importsImptItemSttlsCd.setText("");
        importsRemark.setText("");
        importsModrNm.setText("");
        importsModrId.setText("");
    }
    
    /**
     * Empties the insurance form's text fields and leaves the branch choice as it is.
     */
    private void clearAddInsuranceFields(){
        branchInsuranceInsuranceCode.setText("");
        branchInsuranceInsuranceName.setText("");
        branchInsuranceIsrcRt.setText("");
        branchInsuranceUseYN.setText("");
        branchInsuranceRegrNm.setText("");
        branchInsuranceRegrId.setText("");
        branchInsuranceModrNm.setText("");
        branchInsuranceModrId.setText("");
    }
    
    /**
     * Hides any message, then shows the pane for the lower-cased menu text. Table entries hide the
     * form panes, set allItems' columns through addColumns, add any action column after them, and
     * call reloadData with the same text. Form entries hide the table and fetch nothing.
     */
    private void showContent(String selectedItem){
        notificationPane.hide();
        switch (selectedItem) {
            case "initialize":
                initializeVBox.setVisible(true);
                tableVbox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                break;
            case "select codes":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                // Each name is both a column header and the map key its cells read. A key missing
                // from a row shows as an empty cell.
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"cdCls", "cdClsNm", "cd", "cdNm", "userDfnCd1"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                break;
            }case "item classes":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"itemClsCd", "itemClsNm", "itemClsLvl", "useYn"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                break;
            }case "branches":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"tin", "bhfId", "bhfNm", "bhfSttsCd", "prvncNm", "dstrtNm", "sctrNm", "locDesc", "mgrNm", "mgrTelNo", "mgrEmail", "hqYn"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                // This entry also refetches the saved details, which rebuilds every branch combo
                // box's list from the server's branches and reselects the first branch in each.
                loadTorvarixDetails();
                break;
            }case "items":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"tin", "itemCd", "itemClsCd", "itemTyCd", "itemNm", "itemStdNm", "orgnNatCd", "pkgUnitCd", "qtyUnitCd", "taxTyCd", "btchNo", "regBhfId", "bcd", "dftPrc", "grpPrcL1", "grpPrcL2", "grpPrcL3", "grpPrcL4", "grpPrcL5", "addInfo", "sftyQty", "isrcAplcbYn", "rraModYn", "useYn"}
                );
                addColumns(columns);
                // The action column is added after addColumns, because addColumns removes every
                // existing column first. Its cell value is the whole row map, so the cell can read
                // any key.
                TableColumn column = new TableColumn("Update");
                column.setCellFactory(confirmCellFactory);
                column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<HashMap, HashMap>, ObservableValue<HashMap>>) t -> new ReadOnlyObjectWrapper(t.getValue()));
                allItems.getColumns().add(column);
                reloadData(selectedItem);
                break;
            }case "fetch imported items":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"taskCd", "dclDe", "itemSeq", "dclNo", "hsCd", "itemNm", "imptItemsttsCd", "orgnNatCd", "exptNatCd", "pkg", "pkgUnitCd", "qty", "qtyUnitCd", "totWt", "netWt", "spplrNm", "agntNm", "invcFcurAmt", "invcFcurCd", "invcFcurExcrt"}
                );
                addColumns(columns);
                // This column's link passes the clicked row to updateImports, which opens the
                // update form.
                TableColumn column = new TableColumn("Update");
                column.setCellFactory(updateImportCellFactory);
                column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<HashMap, HashMap>, ObservableValue<HashMap>>) t -> new ReadOnlyObjectWrapper(t.getValue()));
                allItems.getColumns().add(column);
                reloadData(selectedItem);
                break;
            }case "get purchases":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"spplrTin", "spplrNm", "spplrBhfId", "spplrInvcNo", "rcptTyCd", "pmtTyCd", "cfmDt", "salesDt", "totItemCnt", "totTaxblAmt", "totTaxAmt", "totAmt"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                break;
            }case "stock move request":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"resultCd", "resultMsg", "resultDt"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                break;
            }case "get stock":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"resultCd", "resultMsg", "resultDt", "data"}
                );
                addColumns(columns);
                reloadData(selectedItem);
                break;
            }case "get notices":{
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(true);
                ObservableList<String> columns = FXCollections.observableArrayList(
                    new String[]{"noticeNo", "title", "cont", "dtlUrl", "regrNm", "regDt"}
                );
                addColumns(columns);
                // This column's link opens the row's dtlUrl in the desktop browser.
                TableColumn column = new TableColumn("Open Link");
                column.setCellFactory(noticeCellFactory);
                column.setCellValueFactory((Callback<TableColumn.CellDataFeatures<HashMap, HashMap>, ObservableValue<HashMap>>) t -> new ReadOnlyObjectWrapper(t.getValue()));
                allItems.getColumns().add(column);
                reloadData(selectedItem);
                break;
            }case "branch users":
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(true);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(false);
                break;
            case "branch insurance":
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                branchInsurance.setVisible(true);
                stockInOutVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(false);
                break;
            case "update imported products":
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                updateImportsVBox.setVisible(true);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(false);
                addRecord.setVisible(false);
                tableVbox.setVisible(false);
                break;
            case "stock in/out save request":
                initializeVBox.setVisible(false);
                branchUserVBox.setVisible(false);
                updateImportsVBox.setVisible(false);
                branchInsurance.setVisible(false);
                stockInOutVBox.setVisible(true);
                addRecord.setVisible(false);
                tableVbox.setVisible(false);
                break;    
            // Reached only for text without a case. The message names that text and shows the
            // times icon.
            default:
                System.out.println(selectedItem);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText("Option "+selectedItem+" Has not been defined");
                notificationPane.show();
                break;
        }
    }
    
    /**
     * Removes all columns, then adds one per key, in order, whose cells read that key from the row
     * map, with the raw key as the header. The try makes a failure while removing skip straight to
     * adding.
     */
    private void addColumns(ObservableList<String> columns){
        try{
            allItems.getColumns().removeAll(allItems.getColumns());
        }catch(Exception ex){}
        for(String current : columns){
            TableColumn column = new TableColumn(current);
            column.setCellValueFactory(new MapValueFactory(current));
            allItems.getColumns().add(column);
        }
    }
    
    /**
     * Builds the cells of the notice link column. Each cell keeps one Hyperlink and reads the
     * clicked row through getIndex when the link is clicked, so a cell reused for another row
     * opens that row's link.
     */
    Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> noticeCellFactory
            = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
        @Override
        public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
            final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                private final Hyperlink btn = new Hyperlink("Edit");
                {
                    btn.setOnAction(e -> {
                        HashMap data = getTableView().getItems().get(getIndex());
                        // Clearing visited keeps the link looking unvisited after each click.
                        btn.setVisited(false);
                        System.out.println(data);
                        String link = data.get("dtlUrl").toString();
                        // A malformed URL or a failure to browse is swallowed, so the click then
                        // does nothing visible.
                        try{
                            URI url = new URI(link);
                            Desktop.getDesktop().browse(url);
                        }catch(Exception ex){}
                    });
                }

                //Display button if the row is not empty
                @Override
                public void updateItem(HashMap item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // The label set here replaces the "Edit" text given at construction.
                        btn.setText("View Notice");
                        setGraphic(btn);
                    }
                }
            };
            return cell;
        }
    };
    
    /**
     * Builds the cells of the items table's Update column. Each link shows the row's sftyQty, and
     * a click asks for a new value and passes it with the row's itemCd to updateStockLevel.
     */
    Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> confirmCellFactory
            = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
        @Override
        public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
            final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                private final Hyperlink btn = new Hyperlink("Edit");
                {
                    btn.setOnAction(e -> {
                        HashMap data = getTableView().getItems().get(getIndex());
                        btn.setVisited(false);
                        System.out.println(data);
                        String itemCode = data.get("itemCd").toString();
                        String quantity = data.get("sftyQty").toString();
                        // The dialog starts with the current sftyQty text. Cancelling leaves
                        // result empty, and nothing is sent.
                        TextInputDialog alert = new TextInputDialog(quantity);
                        alert.setTitle("Edit Quantity");
                        alert.setContentText("Edit Quantity");
                        Optional<String> result = alert.showAndWait();
                        result.ifPresent(confirmedQuantity -> updateStockLevel(confirmedQuantity, itemCode));
                    });
                }

                //Display button if the row is not empty
                @Override
                public void updateItem(HashMap item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // For example, a sftyQty of 12.5 is shown as Config.formatNumber(12.5). A
                        // missing key throws NullPointerException and a non-numeric value throws
                        // NumberFormatException, and both show as formatNumber(0).
                        double requestedAmount = 0;
                        try{
                            requestedAmount = Double.parseDouble(item.get("sftyQty").toString());
                        }catch(Exception ex){
                            requestedAmount = 0;
                        }
                        btn.setText(Config.formatNumber(requestedAmount));
                        setGraphic(btn);
                    }
                }
            };
            return cell;
        }
    };
    
    /**
     * Builds the cells of the imported-items Update column. A click hands the clicked row's map to
     * updateImports.
     */
    Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> updateImportCellFactory
            = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
        @Override
        public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
            final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                private final Hyperlink btn = new Hyperlink("Edit");
                {
                    btn.setOnAction(e -> {
                        HashMap data = getTableView().getItems().get(getIndex());
                        updateImports(data);
                        
                    });
                }

                @Override
                public void updateItem(HashMap item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        btn.setText("update");
                        setGraphic(btn);
                    }
                }
            };
            return cell;
        }
    };

    /**
     * Fetches rows for the given menu text and the chosen branch on a daemon thread, then puts
     * them into allItems on the FX thread. The reply must be a JSON array of objects, and each
     * object becomes one HashMap row. Gson parses numbers as Double, so a 5 shows as 5.0 in a
     * plain column. On any failure allEntries stays null, the table gets null and shows no rows,
     * and the loader is hidden either way.
     */
    private void reloadData(String selectedItem){
        try{
            Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(()->{
                        loader.setVisible(true);
                    });
                    ObservableList<HashMap> allEntries = null;
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        // selectedItem is the lower-cased menu text, for example "get notices".
                        params.put("selectedItem", selectedItem);
                        params.put("branchId", branch.getValue().getTorvarixBranchCode());
                        String response = Config.loadDataFromPhp("masterfetch?type=etimsdata", params, getUser());
                        System.out.println(response);
                        allEntries = FXCollections.observableArrayList(
                                new Gson().fromJson(response, HashMap[].class));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // allEntries is assigned twice, so the runLater lambda needs this final copy.
                    ObservableList<HashMap> finalAllEntries = allEntries;
                    Platform.runLater(()->{
                        allItems.setItems(finalAllEntries);
                        loader.setVisible(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }catch(Exception ex){
           ex.printStackTrace();
        }
    }
    
    /**
     * Fetches the saved details and fills the jar path, server and pin, then rebuilds the branch
     * lists. The branches value is turned into text with toString, and that text is parsed as a
     * ShopLocation array. A missing key or a parse error stops at that point and is only printed,
     * so fields set before it keep their new values and later ones stay as they were.
     */
    private void loadTorvarixDetails(){
        try{
            String response = Config.loadDataFromPhp("masterfetch?type=etimsdetails", new LinkedHashMap<>(), getUser());
            HashMap<String, Object> details = new Gson().fromJson(response, HashMap.class);
            jarFile.setText(details.get("jarFile").toString());
            torvarixServer.setText(details.get("torvarixServer").toString());
            String allBranches = details.get("branches").toString();
            setT_kraPin(details.get("kraPin").toString());
            System.out.println(allBranches);
            ObservableList<ShopLocation> myBranches = FXCollections.observableArrayList(
                    new Gson().fromJson(allBranches, ShopLocation[].class));   
            setAllBranches(myBranches);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the server reports success. Any exception shows its message and
     * returns false, so initializeTorvarix goes ahead only after the details are saved.
     */
    public boolean updateDetails(){
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("jarFile", jarFile.getText().trim());
            params.put("torvarixServer", torvarixServer.getText().trim());
            params.put("kraPin", kraPin.getText().trim());
            params.put("branchId", branchId.getValue().getTorvarixBranchCode());
            params.put("serialNo", serialNo.getText().trim());
            String response = Config.loadDataFromPhp("mastercreate?type=etimsdetails", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            if(jr.isStatus()){
                
            }
            return jr.isStatus();
        }catch(Exception ex){
            ex.printStackTrace();
            notificationPane.setText(ex.getMessage());
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }
    
    /**
     * Sends the new quantity for one item code on the FX thread. When the reply's status is true,
     * it refetches the table of the selected menu entry, which the confirm dialog opened from.
     */
    public void updateStockLevel(String confirmedQuantity, String itemCode){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("itemCode", itemCode);
        params.put("confirmedQuantity", confirmedQuantity);
        String response = Config.loadDataFromPhp("mastercreate?type=update_torvarix_stock", params, getUser());
        System.out.println(response);
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        if(jr.isStatus()){
            reloadData(torvarixItems.getSelectionModel().getSelectedItem().toLowerCase());
        }
    }
    
    /**
     * Empties every text field of the user form, including the password, and leaves the branch
     * choice as it is.
     */
    public void clearAddUserFields(){
        branchUserUserId.setText("");
        branchUserUserName.setText("");
        branchUserPassword.setText("");
        branchUserAddress.setText("");
        branchUserContact.setText("");
        branchUserAuthCd.setText("");
        branchUserRemark.setText("");
        branchUserUseYN.setText("");
        branchUserRegrNm.setText("");
        branchUserRegrId.setText("");
        branchUserModrNm.setText("");
        branchUserModrId.setText("");
    }
    
}
