/*
 * Shows one item's stock ledger for a chosen warehouse and date range in a table, with footer
 * totals for stock in, stock out and balance. setUser loads the warehouses and items on a
 * background daemon thread and hands them to the combo boxes on the FX thread. initialize sets the
 * default dates, maps columns to LedgerEntries getters and wires the buttons and the table's
 * context menu. loadItems runs from the View button or the Refresh menu: it sends the warehouse
 * id, item code and dates to the server, parses the reply and sums debit and credit. Every server
 * call passes the user given to setUser.
 */
package controllers;

import classes.Config;
import classes.LedgerEntries;
import classes.ShopItem;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ItemEntriesController implements Initializable {
    
    private User user;
    /**
     * Stored here and also pushed into the item combo box; loadItems reads the combo box, not this
     * field.
     */
    private ShopItem selectedItem;
    
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    
    @FXML
    private ComboBox<ShopLocation> warehouse;
    
    @FXML
    private ComboBox<ShopItem> item;
    @FXML
    private Button searchItem;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    
    @FXML
    private Button viewEntries;
    
    @FXML
    private TableView<LedgerEntries> allEntries;
    @FXML
    private TableColumn colDate;
    @FXML
    private TableColumn colDocNo;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colPurchases;
    @FXML
    private TableColumn colSales;
    @FXML
    private TableColumn colBalance;
    @FXML
    private TableColumn colPostedBy;
    
    @FXML
    private MaskerPane maskerPane;
    
    @FXML
    private Label totalLabel;
    @FXML
    private Label totalStockIn;
    @FXML
    private Label totalStockOut;
    @FXML
    private Label stockBalance;
    
    @FXML
    private Button close;

    public User getUser() {
        return user;
    }
    
    /**
     * Starts the lookup of warehouses and items, so the combo boxes stay empty until the
     * background task's final runLater has run.
     */
    public void setUser(User user) {
        this.user = user;
        
        // get the locations and items
        Task task = new Task<Void>() {
            @Override public Void call() {
                // call() runs off the FX thread, so all control updates are posted with
                // Platform.runLater.
                Platform.runLater(()->{
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
                // Sorted in place before it reaches the combo box, so the dropdown lists
                // warehouses alphabetically by name.
                allLocations.sort(Comparator.comparing(ShopLocation::getName));
                ObservableList<ShopItem> allItems = new ShopItem().getAllItems(getUser());
                Platform.runLater(()->{
                    item.setItems(allItems);
                    warehouse.setItems(allLocations);
                    // With exactly one warehouse it is preselected and needs no pick; with zero or
                    // several the field stays empty.
                    if(allLocations.size() == 1){
                        warehouse.setValue(allLocations.get(0));
                    }
                    notificationPane.hide();
                });
                
                
                return null;
            }
        };
        Thread th = new Thread(task);
        // Daemon, so a pending load does not keep the application alive after the window closes.
        th.setDaemon(true);
        th.start();
    }

    public ShopItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Needs the FXML fields injected first, because it writes straight to the item combo box; it
     * does not start a load.
     */
    public void setSelectedItem(ShopItem selectedItem) {
        this.selectedItem = selectedItem;
        item.setValue(selectedItem);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Default range is the month up to today; LocalDate.minusMonths clamps, so the 31st goes
        // back to the last day of a shorter previous month.
        endDate.setValue(Config.getCurrentLocaldate());
        startDate.setValue(Config.getCurrentLocaldate().minusMonths(1));;
        
        // set the value factories
        colDate.setCellValueFactory(new PropertyValueFactory<>("transactionDateTime"));
        colDocNo.setCellValueFactory(new PropertyValueFactory<>("documentNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
        // Purchases show debit and sales show credit, which matches loadItems treating debit as
        // stock in and credit as stock out.
        colPurchases.setCellValueFactory(new PropertyValueFactory<>("debit"));
        colSales.setCellValueFactory(new PropertyValueFactory<>("credit"));
        colBalance.setCellValueFactory(new PropertyValueFactory<>("balance"));
        colPostedBy.setCellValueFactory(new PropertyValueFactory<>("postedBy"));
        
        // Footer labels follow the column widths so the totals line up under their columns;
        // totalLabel spans the first three columns.
        totalLabel.prefWidthProperty().bind(colDate.widthProperty().add(colDocNo.widthProperty()).add(colDescription.widthProperty()));
        totalStockIn.prefWidthProperty().bind(colPurchases.widthProperty());
        totalStockOut.prefWidthProperty().bind(colSales.widthProperty());
        stockBalance.prefWidthProperty().bind(colBalance.widthProperty());
        
        // The field is replaced by the pane that setUpNotificationPane returns, and later messages
        // go through that returned pane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        maskerPane.setVisible(false);
                   
        item.setOnAction(e->{
            
        });
        viewEntries.setOnAction(e->{
            loadItems();
        });
        
        ContextMenu menu = new ContextMenu();
        MenuItem exportToExcel = new MenuItem("Export to Excel");
        exportToExcel.setOnAction(e->{
            // Exports the rows currently in the table, serialised to JSON, under the name
            // itemLedgers.
            Config.exportTableToExcel(new Gson().toJson(allEntries.getItems()), "itemLedgers");
        });
        MenuItem refreshMenu = new MenuItem("Refresh");
        refreshMenu.setOnAction(e->{
            loadItems();
        });
        menu.getItems().addAll(exportToExcel, refreshMenu);
        allEntries.setContextMenu(menu);
        // The item picker gets the current item list as JSON and returns the chosen item as JSON;
        // any exception is swallowed and the previous selection stays.
        searchItem.setOnAction(e->{
            try{
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(item.getItems()), getUser());
                item.setValue(gson.fromJson(response, ShopItem.class));
            }catch(Exception y){}
        });
        close.setOnAction(e->{
            Stage stage = (Stage) close.getScene().getWindow();
            stage.close();
        });
    }  
    
    /**
     * Loads the ledger on a daemon thread; the masker covers the table until the FX-thread update
     * at the end runs, whether the load worked or not.
     */
    public void loadItems(){
        
        Task t = new Task<Void>(){
            @Override
            public Void call(){
                Platform.runLater(()->{
                    maskerPane.setVisible(true);
                });
                ObservableList<LedgerEntries> allData = null;
                
                try{
                    Map<String, Object> params = new LinkedHashMap<>();
                    // An unselected warehouse or item makes getValue() return null. The
                    // NullPointerException is caught below and shown with a message naming the
                    // missing selection.
                    params.put("warehouse", warehouse.getValue().getId());
                    params.put("itemNo", item.getValue().getCode());
                    params.put("startDate", Config.localDateToString(startDate.getValue()));
                    params.put("endDate", Config.localDateToString(endDate.getValue()));
                    
                    // The raw reply is printed to the console before being parsed as a JSON array
                    // of LedgerEntries.
                    String response = Config.loadDataFromPhp("masterfetch?type=itemledger", params, getUser());
                    System.out.println(response);
                    allData = FXCollections.observableArrayList(new Gson().fromJson(response, LedgerEntries[].class));
                }catch(NullPointerException y){
                    // Warehouse is checked first, so with both combo boxes empty the user is told
                    // to select the warehouse.
                    final String msg = warehouse.getValue() == null ? "Please select the warehouse"
                            : item.getValue() == null ? "Please select the item" : "Failed to load the item entries";
                    Platform.runLater(()->{
                        notificationPane.setText(msg);
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    });
                }
                catch(Exception y){
                    y.printStackTrace();
                    Platform.runLater(()->{
                        notificationPane.setText("Failed to load the item entries");
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    });
                }
                // fall back to an empty list when loading failed
                final ObservableList<LedgerEntries> myData = allData != null ? allData : FXCollections.observableArrayList();
                // Totals come from the rows, not from the balance column: debits 10 and 5 with a
                // credit of 4 give in 15, out 4, balance 11.
                final double tTotalIn = myData.stream().mapToDouble(LedgerEntries::getDebit).sum();
                final double tTotalOut = myData.stream().mapToDouble(LedgerEntries::getCredit).sum();
                final double balance = tTotalIn - tTotalOut;
                Platform.runLater(()->{
                    totalStockIn.setText(Config.formatNumber(tTotalIn));
                    totalStockOut.setText(Config.formatNumber(tTotalOut));
                    stockBalance.setText(Config.formatNumber(balance));
                    // After a failed load the table is cleared and all three totals show zero,
                    // because myData is then an empty list.
                    allEntries.setItems(myData);
                    maskerPane.setVisible(false);
                });
                return null;
            }
        };
        
        Thread th = new Thread(t);
        th.setDaemon(true);
        th.start();
    }
    
}
