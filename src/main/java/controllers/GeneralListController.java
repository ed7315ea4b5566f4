/*
 * Drives a generic JavaFX table screen for records of type T. It loads rows as JSON from a server
 * URL on a background thread, shows them in a table, and filters them locally as the user types.
 * It also opens new, edit, delete, report and action screens for the selected row. A host
 * configures it through the setters after FXML loading, and setDataParams starts the first load,
 * so the URL, list type, user and record type must be set before that call. Windows opened from
 * here reload the list when they hide, and the optional Excel import posts each sheet row to the
 * server and reloads when it finishes.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import sollevia.DateRangeFilter;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * T must be a class Gson can serialize and deserialize, because rows come from the server as JSON
 * and are turned back into JSON for search, edit, delete, reports and actions;
 * PropertyValueFactory columns also read T's properties by name.
 */
public class GeneralListController<T> implements Initializable {

    /**
     * Passed with every server call and to each Config screen opened from this list.
     */
    private User user;
    private T obj;
    
    /**
     * Holds the unfiltered rows from the last load. searchItems filters this list into the table,
     * and loadItems replaces it as a whole on the FX thread, so it is never edited in place.
     */
    List<T> toSearch = FXCollections.observableArrayList();
    
    /**
     * Must describe a List of T, because loadItems hands it to Gson.fromJson to turn the server
     * response into rows; a wrong type yields rows of another class.
     */
    private Type listType;
    /**
     * Parameters sent on every load. loadItems adds or removes the filterStartDate and
     * filterEndDate keys directly in this map, so the map the caller passed in changes too.
     */
    private Map<String, Object> dataParams;
    private String dataUrl;
   
    private Modality modality;
    private boolean newRecordResizable;
    private String deleteUrl;
    /**
     * Record type string passed to the Config calls for new, edit, delete and posting, and sent as
     * recordType with each imported Excel row.
     */
    private String type;
    @FXML
    private VBox root;
    
    @FXML
    private JFXButton newRecord;
    @FXML
    private JFXButton editRecord;
    @FXML
    private JFXButton deleteRecord;
    @FXML
    private NotificationPane notificationPane;
    /**
     * Static, so it holds the pane of whichever controller ran initialize last; each new instance
     * overwrites it.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    @FXML
    private StackPane stackPane;
    @FXML
    private JFXButton refresh;
    @FXML
    private HBox searchBox;
    
   
    
    @FXML HBox reportsHbox;
    @FXML HBox actionsTab;
  
    @FXML private TextField searchBar;
    @FXML private JFXButton datesFilter;
    @FXML private JFXButton clearFilter;
    
    @FXML
    private TableView<T> allEntriesTable;
    @FXML
    private MaskerPane masker;
    @FXML
    private JFXButton excelImport;
    @FXML
    private Separator excelImportSeparator;
    @FXML
    private JFXButton navigatePosting;
    @FXML
    private Separator navigateSeparator;
    
    private String newRecordNode;
    private double newRecordWidth;
    private double newRecordHeight;
    private String newRecordTitle;

    /**
     * Date filter bounds, sent with each load as filterStartDate and filterEndDate. They are set
     * by showDatesFilters and by the date range dialog, and either may be null.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    public void setObject(T t) {
        this.obj = t;
    }

    public void setListType(Type type) {
        this.listType = type;
    }

    

    public String getDeleteUrl() {
        return deleteUrl;
    }

    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNewRecordNode() {
        return newRecordNode;
    }

    public void setNewRecordNode(String newRecordNode) {
        this.newRecordNode = newRecordNode;
    }

    public double getNewRecordWidth() {
        return newRecordWidth;
    }

    public void setNewRecordWidth(double newRecordWidth) {
        this.newRecordWidth = newRecordWidth;
    }

    public double getNewRecordHeight() {
        return newRecordHeight;
    }

    public void setNewRecordHeight(double newRecordHeight) {
        this.newRecordHeight = newRecordHeight;
    }

    public String getNewRecordTitle() {
        return newRecordTitle;
    }

    public void setNewRecordTitle(String newRecordTitle) {
        this.newRecordTitle = newRecordTitle;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }
    
    
    /**
     * Wires the FXML controls once after loading: the notification pane, the layout bindings, the
     * context menu and every button handler. No data is loaded here; the first load comes from
     * setDataParams.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The notification pane is given the stack pane as its content, so messages appear over
        // the list area.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
         notificationPane.setCloseButtonVisible(true);
         notificationPane.getStyleClass().add("dark");
        publicNotificationPane = notificationPane;
        
        // Binding managed to visible means a hidden button and its separator take no room in the
        // toolbar; allowExcelImport and showNavigatePosting later only flip visibility.
        excelImport.managedProperty().bind(excelImport.visibleProperty());
        excelImportSeparator.managedProperty().bind(excelImportSeparator.visibleProperty());
        
        navigatePosting.managedProperty().bind(navigatePosting.visibleProperty());
        navigateSeparator.managedProperty().bind(navigateSeparator.visibleProperty());
        
        // Export to Excel hands the whole table to Config.exportTableToExcel, and the other two
        // items run the same code as the New and Refresh buttons.
        ContextMenu menu = new ContextMenu();
        MenuItem exportToExcel = new MenuItem("Export to Excel");
        exportToExcel.setOnAction((ActionEvent event) -> {
            Config.exportTableToExcel(allEntriesTable);
        });
        MenuItem newRecordMenu = new MenuItem("New Record");
        MenuItem refreshMenu = new MenuItem("Refresh");

        refreshMenu.setOnAction((event) -> {
            loadItems();
        });
        newRecordMenu.setOnAction((event) -> {
            createNewRecord();
        });
        
        menu.getItems().addAll(exportToExcel, newRecordMenu, refreshMenu);
        
        allEntriesTable.setContextMenu(menu);
        
        refresh.setOnAction((event) -> {
            loadItems();
        });
        
        // Clearing only empties the search text and reloads; the date bounds stay as they are, so
        // the reload is still date-filtered.
        clearFilter.setOnAction((event) -> {
           searchBar.setText("");
           loadItems();
        });
        
        
        // Runs the local search on every text change, so each keystroke refilters toSearch without
        // contacting the server.
        searchBar.textProperty().addListener( (observable, oldValue, newValue) -> {
            searchItems();
        });
        
        
        // The file is chosen and opened on the FX thread, then the rows are sent from a daemon
        // thread while the masker shows progress. Nothing is read unless a file is chosen.
        excelImport.setOnAction((ActionEvent event) -> {
            Platform.runLater((Runnable) () -> {
                
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Select Excel to Import Entries From");
                chooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Excel Files", "*.xlsx")
                );
                
                
                try {
                    // A new Stage that is never shown is used as the dialog owner.
                    File file = chooser.showOpenDialog(new Stage());
                    if (file != null) {
                        
                        // Only the first sheet is read. If the file cannot be opened as a
                        // workbook, the catch at the end shows an error message.
                        XSSFWorkbook wb = new XSSFWorkbook(file);
                        XSSFSheet ws = wb.getSheetAt(0);
                        
                        
                        System.out.println("No of rows " + ws.getPhysicalNumberOfRows());
                        Platform.runLater(() -> {
                            masker.setText("Uploading Records. Please wait");
                            masker.setVisible(true);
                        });
                        // Each data row becomes one server request. A row that fails is printed
                        // and skipped, and the loop goes on with the next row.
                        Task task = new Task<Void>() {
                            @Override public Void call() {
                                int noOfRecords = ws.getLastRowNum() + 1;
                                // Starts at row 1, so row 0 is treated as a header and never
                                // uploaded. The bound is the last row index plus one.
                                for (int b = 1; b<noOfRecords; b++) {
                                    
                                    // Effectively final copy of b, so the runLater lambda below
                                    // can capture it.
                                    int c = b;
                                    // Progress counts from 2, since row 0 is skipped. With 5
                                    // rows (0 to 4), the first data row shows "2 of 5" and the
                                    // last "5 of 5".
                                    updateProgress(c+1, noOfRecords);
                                    Platform.runLater( () -> masker.setText("Uploading Records. Please wait... " + (c+1) + " of " + noOfRecords) );
                                    
                                    Row myRow = ws.getRow(b);
                                    // getRow returns null for rows with no cells defined in the
                                    // file; such rows are skipped without a request.
                                    if (myRow == null) continue;
                                    try {
                                        
                                        // Every column defaults to an empty string, so a missing
                                        // cell, or one whose read fails, sends "" for that column.
                                        String tColumn1 = "";
                                        String tColumn2 = "";
                                        String tColumn3 = "";
                                        String tColumn4 = "";
                                        String tColumn5 = "";
                                        String tColumn6 = "";
                                        String tColumn7 = "";
                                        String tColumn8 = "";
                                        String tColumn9 = "";
                                        String tColumn10 = "";
                                        String tColumn11 = "";
                                        String tColumn12 = "";
                                        String tColumn13 = "";
                                        String tColumn14 = "";
                                        String tColumn15 = "";
                                        
                                        // A numeric-looking value is normalized through Double: a
                                        // cell shown as "12" becomes "12.0" and "007" becomes
                                        // "7.0". Text such as "abc" fails to parse and is sent
                                        // trimmed. A cell missing from the row is null, so
                                        // toString throws and the column keeps "".
                                        try {
                                            Cell myCell = myRow.getCell(0);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn1 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn1 = tColumnDetails;
                                            }
                                            
                                        }catch (Exception r) {
                                          
                                        }
                                        // Column 2 is always sent as its trimmed text and never
                                        // goes through Double, so a value like "007" keeps its
                                        // leading zeros.
                                        try {
                                            Cell myCell = myRow.getCell(1);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn2 = tColumnDetails;
                                            }catch (Exception u) {
                                                tColumn2 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(2);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn3 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn3 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(3);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn4 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn4 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(4);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn5 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn5 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(5);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn6 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn6 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(6);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn7 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn7 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(7);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn8 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn8 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(8);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn9 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn9 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(9);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn10 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn10 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(10);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn11 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn11 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(11);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn12 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn12 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(12);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn13 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn13 = tColumnDetails;
                                            }
                                            tColumn13 = tColumnDetails;
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(13);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn14 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn14 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        try {
                                            Cell myCell = myRow.getCell(14);
                                            String tColumnDetails = myCell.toString().trim();
                                            try {
                                                tColumn15 = (Double.parseDouble(tColumnDetails) + "");
                                            }catch (Exception u) {
                                                tColumn15 = tColumnDetails;
                                            }
                                        }catch (Exception r) {}
                                        
                                        try {
                                            
                                            // LinkedHashMap keeps insertion order, so the
                                            // parameters are passed as recordType first and then
                                            // column1 to column15.
                                            Map params2 = new LinkedHashMap();
                                            params2.put("recordType", getType());
                                            params2.put("column1", tColumn1);
                                            params2.put("column2", tColumn2);
                                            params2.put("column3", tColumn3);
                                            params2.put("column4", tColumn4);
                                            params2.put("column5", tColumn5);
                                            params2.put("column6", tColumn6);
                                            params2.put("column7", tColumn7);
                                            params2.put("column8", tColumn8);
                                            params2.put("column9", tColumn9);
                                            params2.put("column10", tColumn10);
                                            params2.put("column11", tColumn11);
                                            params2.put("column12", tColumn12);
                                            params2.put("column13", tColumn13);
                                            params2.put("column14", tColumn14);
                                            params2.put("column15", tColumn15);

                                            // One call per row, made on the background thread. The
                                            // response is only printed, so a rejected row is not
                                            // shown to the user.
                                            String response2 = Config.loadDataFromPhp("mastercreate?type=excelimport", params2, getUser());

                                            System.out.println(response2);
                                        }catch (Exception o) {
                                            
                                            o.printStackTrace();
                                        }
                                        
                                        
                                    }catch (Exception u) {
                                        u.printStackTrace();
                                    }
                                     
                                }
                                
                                // The workbook is closed only after every row has been sent, and
                                // errors while closing are ignored. loadItems then refreshes the
                                // table on its own thread.
                                try {
                                    wb.close();
                                }catch (Exception w) {}
                                
                                loadItems();
                                
                                return null;
                            }

                            
                        };
                        
                        // A daemon thread, so an unfinished upload does not keep the JVM running
                        // at exit. Progress from updateProgress reaches the masker through the
                        // binding, which is made before the thread starts.
                        Thread backgroundThread = new Thread(task);
                        backgroundThread.setDaemon(true);
                        masker.progressProperty().bind(task.progressProperty());
                        backgroundThread.start();
                    }
                }catch(Exception e1) {
                    // Reached when the chosen file cannot be opened as a workbook. Since the task
                    // starts only after a successful open, no rows have been sent in this case.
                    notificationPane.setText("We encountered an error while importing your Excel file. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    
                }
            });
        });
        
        // Sends the selected row as JSON, with the record type and user, to
        // Config.navigatePosting. A NullPointerException is ignored, so the button then does
        // nothing; any other failure shows a notification.
        navigatePosting.setOnAction((ActionEvent event) -> {
            
            try {
                Gson g = new Gson();
                String theType = getType();
                new Config().navigatePosting(theType, g.toJson(allEntriesTable.getSelectionModel().getSelectedItem()), getUser());
                
                
            }catch (NullPointerException r) {
                
            } catch (Exception j) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
               
            }
        });
        
        // The selected row goes to the server as JSON. The list reloads only when the response
        // status is true, and a non-empty response message is shown with the icon for its status.
        // A NullPointerException is swallowed without a message.
        deleteRecord.setOnAction((event) -> {
            try {
                Gson g = new Gson();
                T voucher = allEntriesTable.getSelectionModel().getSelectedItem();


                String theObject = g.toJson(voucher);
                String theType = getType();


                JsonResponses myResponse = new Config().deleteRecord(theObject, theType, getUser());

                if (myResponse.isStatus()) {
                    loadItems();
                } 
                if (!(myResponse.getMessage().equals("")) || myResponse.getMessage().equals(null)) {
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                }


            }catch (NullPointerException r) {

            }catch(Exception t) {
                notificationPane.setText("We encountered an error while deleting the entry. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
            
        });
        
        newRecord.setOnAction((ActionEvent event) -> {
            createNewRecord();
        });
        
        // A double click on a non-empty row opens the same edit screen as the Edit button. Empty
        // filler rows below the data are ignored.
        allEntriesTable.setRowFactory( tv -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    
                    T voucher = allEntriesTable.getSelectionModel().getSelectedItem();
                    
                    if (!(voucher.equals(null))) {
                        editRecord(voucher);
                    }
                }
            });
            return row;
        });
        
        // With no selection, selected is null and the catch below absorbs the resulting
        // NullPointerException, so the button does nothing.
        editRecord.setOnAction((event) -> {
            try {
                T selected = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!(selected.equals(null))) {
                    editRecord(selected);
                }
            }catch (NullPointerException r) {
                
            }
        });
        
        datesFilter.setOnAction((event) -> {
            getDatesFilter();
        });
        
    }
    
    /**
     * Filters toSearch into a new list. Each row's Gson JSON is lowercased and checked for the
     * lowercased, trimmed search text as a substring. Because the JSON includes field names,
     * searching "name" matches every row that has a name field, and "Acme" matches a row whose
     * name is "ACME Ltd". An empty search keeps every row. Gson escapes characters such as = and <
     * by default, so a search containing them may not match.
     */
    private void searchItems() {
            ObservableList<T> afterSearch = FXCollections.observableArrayList();

            String searchString = searchBar.getText().trim().toLowerCase();
            
            for (int b=0; b<toSearch.size(); b++) {
                try {
                    // A row that Gson cannot serialize is caught here and left out of the results.
                    Gson g = new Gson();
                    String current = g.toJson(toSearch.get(b));
                    current = current.toLowerCase();

                    if (current.contains(searchString)) {
                        afterSearch.add(toSearch.get(b));
                    }
                }catch (Exception r) {

                }

            }

            // The table always gets a fresh list. toSearch is a separate list, so emptying the old
            // table list never loses the rows being searched.
            allEntriesTable.getItems().removeAll(allEntriesTable.getItems());
            allEntriesTable.setItems(afterSearch);
        }

    /**
     * Passes the row's JSON, the record type, a fresh stage and the user to Config.editRecord. The
     * stage's hiding handler reloads the list, so changes show up once that window closes;
     * runLater defers the reload until the hide event has finished.
     */
    public void editRecord(T voucher) {
        Stage stage = new Stage();
        stage.setOnHiding( new EventHandler<WindowEvent>() {
            @Override
            public void handle( WindowEvent event ) {
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        loadItems();
                    }
                });
            }
        });
        Gson g = new Gson();
        String theObject = g.toJson(voucher);
        String theType = getType();
        new Config().editRecord(theObject, theType, stage, getUser());
    }
    
    
    public Type getListType() {
        return listType;
    }
    
    /**
     * Runs the load on a daemon thread. It shows the masker, writes the date bounds into the
     * parameter map, posts to dataUrl and parses the response with listType. Back on the FX thread
     * it sets the table and the search source, then reapplies the search text, so an active filter
     * survives a reload. It is called from both the FX thread and the import thread, since all UI
     * work goes through runLater.
     */
    public void loadItems() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> masker.setVisible(true));
            try {
                
                Map<String, Object> params = getDataParams();
                
                try {
                    // If converting the date throws (for example, when no filter date is set), the
                    // key is removed, so an earlier bound is not reused for this load.
                    params.put("filterStartDate", Config.localDateToString(getStartDate()) );
                }catch (Exception r){
                    try { params.remove("filterStartDate"); }catch (Exception e) {}
                }
                
                try {
                    params.put("filterEndDate", Config.localDateToString(getEndDate()));
                }catch (Exception r) {
                    try { params.remove("filterEndDate"); }catch (Exception e) {}
                }
                
                String response = Config.loadDataFromPhp(getDataUrl() , params, getUser());
                
                // Parsing twice gives the table and toSearch separate lists of separate row
                // objects.
                List<T> yourClassList = new Gson().fromJson(response, getListType());
                List<T> searchList = new Gson().fromJson(response, getListType());
                
                // The order matters here: toSearch must be replaced before searchItems runs, or
                // the filter would run over the previous load's rows.
                Platform.runLater(() -> {
                    toSearch = searchList;
                    allEntriesTable.setItems(FXCollections.observableArrayList(yourClassList));
                    searchItems();
                    masker.setVisible(false);
                });
                
                
                
            }catch (NullPointerException t) {
                 // A NullPointerException only hides the masker; no message is shown to the user.
                 t.printStackTrace();
                Platform.runLater(() -> masker.setVisible(false));
            }catch (Exception t) {
                Platform.runLater(() -> {
                    notificationPane.setText("We encountered an error while loading your data. Please refresh");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();

                    masker.setVisible(false);
                });
                t.printStackTrace();
            }
                    
                    Platform.runLater(() -> {
                        
                    });
            
            
                return null;
            }

          
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
    }
    
    /**
     * The width is a fraction of the table width, bound so the column follows resizing: 0.25 on an
     * 800-pixel table gives a 200-pixel preferred width. PropertyValueFactory looks up the
     * property name on T, and columns appear in the order they are added.
     */
    public void addTableColumn(String columnText, String propertyText, double width) {
        TableColumn myColumn = new TableColumn();
        myColumn.setText(columnText);
        myColumn.setCellValueFactory(new PropertyValueFactory<>(propertyText));
        myColumn.prefWidthProperty().bind(allEntriesTable.widthProperty().multiply(width));
        
        allEntriesTable.getColumns().add(myColumn);
    }
    
    /**
     * Same sizing as addTableColumn. The column is passed to Config.sortNumericalColumn before it
     * is appended.
     */
    public void addNumericTableColumn(String columnText, String propertyText, double width) {
        TableColumn myColumn = new TableColumn();
        myColumn.setText(columnText);
        myColumn.setSortable(true);
        myColumn.setCellValueFactory(new PropertyValueFactory<>(propertyText));
        myColumn.prefWidthProperty().bind(allEntriesTable.widthProperty().multiply(width));
        
        Config.sortNumericalColumn(myColumn);
        
        allEntriesTable.getColumns().add(myColumn);
    }
    
    /**
     * Same sizing as addTableColumn. The column is passed to Config.sortHyperlinkColumn before it
     * is appended.
     */
    public void addHyperlinkTableColumn(String columnText, String propertyText, double width) {
        TableColumn myColumn = new TableColumn();
        myColumn.setText(columnText);
        myColumn.setSortable(true);
        myColumn.setCellValueFactory(new PropertyValueFactory<>(propertyText));
        myColumn.prefWidthProperty().bind(allEntriesTable.widthProperty().multiply(width));
        
        Config.sortHyperlinkColumn(myColumn);
        
        allEntriesTable.getColumns().add(myColumn);
    }
    

    public void setSearchPromptText(String text) {
        searchBar.setPromptText(text);
    }
    /**
     * Returns the live map, not a copy; loadItems writes the date keys into it.
     */
    public Map<String, Object> getDataParams() {
        return dataParams;
    }

    /**
     * Setting the parameters starts a load at once, so the URL, list type, user and record type
     * must already be set. Calling this again with new parameters reloads the list.
     */
    public void setDataParams(Map<String, Object> dataParams) {
        this.dataParams = dataParams;
        loadItems();
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }
    
    public void setNewRecordText(String text) {
        newRecord.setText(text);
    }
    public void setDeleteRecordText(String text) {
        deleteRecord.setText(text);
    }
    public void setEditRecordText(String text) {
        editRecord.setText(text);
    }
    
    public void setRefreshRecordText(String text) {
        refresh.setText(text);
    }
    
    
    /**
     * Disabling only greys out the button; the context menu's New Record item still calls
     * createNewRecord.
     */
    public void setNewRecordEnabled(boolean enabled) {
        newRecord.setDisable(!enabled);
    }
    public void setDeleteRecordEnabled(boolean enabled) {
        deleteRecord.setDisable(!enabled);
    }
    public void setEditRecordEnabled(boolean enabled) {
        editRecord.setDisable(!enabled);
    }
    
    public void setRefreshRecordEnabled(boolean enabled) {
        refresh.setDisable(!enabled);
    }
    

    public void setModality(Modality modality) {
        this.modality = modality;
    }

    public void setNewRecordResizable(boolean resizable) {
        this.newRecordResizable = resizable;
    }
    
    /**
     * Appends the button and then a separator to the actions bar, so every action is followed by
     * one separator. A click opens Config.performRecordAction with the selected row's JSON on a
     * fresh stage, which reloads the list when hidden. Any exception, including one from having no
     * selection, is silently ignored.
     */
    public void addRecordActionButton(JFXButton button, String action) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        
        button.setOnAction((event) -> {
            try {
                Stage stage = new Stage();
                stage.setOnHiding( new EventHandler<WindowEvent>() {
                    @Override
                    public void handle( WindowEvent event ) {
                        Platform.runLater(new Runnable() {
                            @Override public void run() {
                                loadItems();
                            }
                        });
                    }
                });
                Gson g = new Gson();
                T selected = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!(selected.equals(null))) {
                    
                    String json = g.toJson(selected);
                    new Config().performRecordAction(action, stage, json, getUser());
                    
                }
            }catch(Exception r) {
                
            }
        });
        
        actionsTab.getChildren().add(button);
        actionsTab.getChildren().add(sep);
    }
    
    /**
     * Adds a report button to the reports bar, with a separator before it unless the bar is empty:
     * three calls give button, separator, button, separator, button. A click sends the selected
     * row's JSON, the report name, the URL and the variables to Config.getReportWithJson. Failures
     * and an empty selection are ignored.
     */
    public void addRecordReport(JFXButton button, String reportName, String reportURl, Map<String, Object> reportVariables) {
        
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }
        

        reportsHbox.getChildren().add(button);
        
        button.setOnAction((event) -> {
            try {
                Gson g = new Gson();
                T selected = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!(selected.equals(null))) {
                    
                    String json = g.toJson(selected);
                    new Config().getReportWithJson(reportName, json, reportURl, reportVariables);
                    
                }
            }catch(Exception r) {
                
            }
            
        });
        
    }
    
    
    /**
     * Uses the same layout rule as addRecordReport. A click passes the report type, the selected
     * row's JSON and the user to Config.generateReport.
     */
    public void addRecordButton(JFXButton button, String reportType) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }
        

        reportsHbox.getChildren().add(button);
        
        button.setOnAction((event) -> {
            try {
                Gson g = new Gson();
                T selected = allEntriesTable.getSelectionModel().getSelectedItem();
                if (!(selected.equals(null))) {
                    
                    String json = g.toJson(selected);
                    System.out.println(reportType);
                    new Config().generateReport(reportType, json, getUser());
                    
                }
            }catch(Exception r) {
                
            }
            
        });
    }
    
    /**
     * Uses the same layout rule as addRecordButton, but the report ignores the selection: only the
     * report type and user go to Config.generateReport, so it works with nothing selected.
     */
    public void addNonRecordButton(JFXButton button, String reportType) {
        Separator sep = new Separator();
        sep.setOrientation(Orientation.VERTICAL);
        
        if (reportsHbox.getChildren().size() > 0) {
            reportsHbox.getChildren().add(sep);
        }
        

        reportsHbox.getChildren().add(button);
        
        button.setOnAction((event) -> {
            try {
                
                new Config().generateReport(reportType, getUser());
                    
                
            }catch(Exception r) {
                
            }
            
        });
    }
    
    /**
     * Because managed is bound to visible in initialize, showing these also gives them space in
     * the toolbar.
     */
    public void showNavigatePosting() {
        navigatePosting.setVisible(true);
        navigateSeparator.setVisible(true);
    }
    
    /**
     * Sets a default window that ends today: with dateRange 30, the start is today minus 30 days
     * and the end is today. The button shows the two dates joined by "..". No load starts here, so
     * call this before setDataParams to have the first load use the bounds. A date that fails to
     * convert sets that bound to null.
     */
    public void showDatesFilters(int dateRange) {
        
        LocalDate startDate = Config.getCurrentLocaldate().minusDays(dateRange);
        LocalDate endDate = Config.getCurrentLocaldate();
        
        // Narrows the search bar to 78% of the search box so the now-visible dates button fits
        // beside it.
        searchBar.prefWidthProperty().bind(searchBox.widthProperty().multiply(0.78));
        
        datesFilter.setVisible(true);
        setStartDate(startDate);
        setEndDate(endDate);
        String displayDate = "";
        try {
            displayDate = Config.localDateToString(startDate);
            
            setStartDate(startDate);
        }catch(Exception u) {
            setStartDate(null);
        }
        displayDate += "..";
        try {
            displayDate += Config.localDateToString(endDate);
            setEndDate(endDate);
        }catch(Exception y) {
            setEndDate(null);
        }
        datesFilter.setText(displayDate);
    }
    
    
    /**
     * Opens the date range dialog modally, seeded with the current bounds, and blocks in
     * showAndWait until it closes. Each bound is then read back: a date that converts is stored
     * and shown, and one that fails becomes null and leaves its side of the label empty, as in
     * "..end". The list then reloads with the new bounds. An error loading the dialog shows a
     * notification instead.
     */
    public void getDatesFilter() {
        try {
            
            FXMLLoader loader;
            
            VBox itemPane;
            
            
            // ***************************** Date range filter *******************************
            
            
            loader = new FXMLLoader();
            try (InputStream fxmlStream = getClass().getResource("/filtersfxml/daterangefilter.fxml").openStream()) {
                itemPane = loader.load(fxmlStream);
            }
            DateRangeFilter controller = loader.getController();
            
            // Each setter is wrapped separately, so a failure on one bound still lets the other be
            // passed to the dialog.
            try {
                controller.setStartDate(getStartDate());
            }catch(Exception r) {}
            try {
                controller.setEndDate(getEndDate());
            }catch(Exception t) {}
            
            Scene addItemScene = new Scene(itemPane);
            Stage memberSelectionStage = new Stage();
            memberSelectionStage.setScene(addItemScene);
            memberSelectionStage.setTitle("Date Range Filter");
            memberSelectionStage.setResizable(false);
            
            try {
                memberSelectionStage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception r) {
                
            }
            
            memberSelectionStage.showAndWait();
            
            String displayDate = "";
            try {
                LocalDate startDate = controller.getStartDate();
                displayDate = Config.localDateToString(startDate);
                setStartDate(startDate);
            }catch(Exception u) {
                setStartDate(null);
            }
            displayDate += "..";
            try {
                LocalDate endDate = controller.getEndDate();
                displayDate += Config.localDateToString(endDate);
                setEndDate(endDate);
            }catch(Exception y) {
                setEndDate(null);
            }
            datesFilter.setText(displayDate);
            loadItems();
        }catch (Exception p) {
            notificationPane.setText("An error occurred while loading your dates filter screen. Please contact support");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            
            p.printStackTrace();
        }
    }
    
    
    /**
     * Opens the new-record screen for the current record type on a fresh stage through
     * Config.newRecord, and the list reloads when that stage hides. Both the New button and the
     * context menu item use this method.
     */
    private void createNewRecord() {
        try {
                    Stage stage = new Stage();
                    stage.setOnHiding( new EventHandler<WindowEvent>() {
                        @Override
                        public void handle( WindowEvent event ) {
                            Platform.runLater(new Runnable() {
                                @Override public void run() {
                                    loadItems();
                                }
                            });
                        }
                    });
                    Gson g = new Gson();
                    String theType = getType();
                    
                    new Config().newRecord(theType, stage, getUser());
                    
            
        }catch (Exception y) {
            notificationPane.setText("We experienced an error while loading your new record screen. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Shows the import button and its separator; with managed bound to visible, they also join the
     * layout. Imports still depend on setType, because each row is sent with recordType.
     */
    public void allowExcelImport() {
        excelImport.setVisible(true);
        excelImportSeparator.setVisible(true);
    }
}
