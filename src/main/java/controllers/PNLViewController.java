/*
 * Builds a profit and loss report as a two-level tree table from a server response, and lets each
 * figure open that account's entries. setUser loads towns and fixed assets on a daemon thread and
 * fills the two check boxes on the FX thread, and initialize sets up the filters and the generate
 * action. Generate reads the filters and posts them to the pnl_view fetch. It then rebuilds the
 * table columns from the returned column list and builds a tree of top-level rows with their
 * children. Each figure column uses getFactory, whose hyperlink cells show the amount with its
 * sign flipped and open the account's entries for the chosen dates and the towns held in allTowns.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.FixedAssets;
import classes.Town;
import classes.TreeMapValueFactory;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.MaskerPane;

public class PNLViewController implements Initializable {

    /**
     * Set by the background task in setUser and passed to the drill-down from a figure; it stays
     * null until that task has run.
     */
    ObservableList<Town> allTowns;
    private User user;
    
    @FXML
    private ComboBox<?> company;
    @FXML
    private ComboBox<String> columns;
    @FXML
    private DatePicker startDate;
    @FXML
    private DatePicker endDate;
    @FXML
    private CheckComboBox<FixedAssets> fixedAssets;
    @FXML
    private CheckComboBox<Town> office;
   
    @FXML
    private VBox companyVbox;
    @FXML
    private VBox fixedAssetsVBox;
    @FXML
    private VBox locationVBox;
    @FXML
    private Button generate;
    @FXML
    private TreeTableView<HashMap> entries;
    @FXML
    private MaskerPane masker;
    
    public User getUser() {
        return user;
    }
    
    /**
     * The user is stored first because both the fetch here and the generate action read it through
     * getUser. The fetches run on a daemon thread so the FX thread stays responsive and the thread
     * does not keep the application alive at exit. The fetched lists are added inside
     * Platform.runLater because controls may only be changed on the FX thread.
     */
    public void setUser(User user) {

        this.user = user;

       Task task1 = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {

                });

                allTowns = new Town().getAllTowns(user);
                ObservableList<FixedAssets> allAssets = new FixedAssets().getAllAssets(user);
 
                Platform.runLater(() -> {
                    fixedAssets.getItems().addAll(allAssets);
                    office.getItems().addAll(allTowns);
                    company.getSelectionModel().select(0);

                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Binding managed to visible makes a hidden filter box give up its layout space instead of
        // leaving a gap.
        companyVbox.managedProperty().bind(companyVbox.visibleProperty());
        fixedAssetsVBox.managedProperty().bind(fixedAssetsVBox.visibleProperty());
        locationVBox.managedProperty().bind(locationVBox.visibleProperty());

        // The default range runs from the first day of the current year up to the current date,
        // both taken from Config.
        startDate.setValue(Config.getCurrentLocaldate().with(TemporalAdjusters.firstDayOfYear()));
        endDate.setValue(Config.getCurrentLocaldate());

        // The chosen label is sent unchanged as the columns parameter; None is preselected below.
        ObservableList<String> allColumns = FXCollections.observableArrayList();
        allColumns.add("None");
        allColumns.add("Days");
        allColumns.add("Weeks");
        allColumns.add("Months");
        allColumns.add("Quarters");
        allColumns.add("Years");
        allColumns.add("Sales Person");
        allColumns.add("Location");
        allColumns.add("Fixed Assets");
       
        columns.setItems(allColumns);
        columns.setValue(allColumns.get(0));
        // Hidden until a report runs; the generate task shows it and hides it again after the
        // table root is set, on success or failure alike.
        masker.setVisible(false);
        generate.setOnAction((e) -> {

            Task task1 = new Task<Void>() {
                @Override
                public Void call() {

                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });

                    Gson gson = new Gson();

                    // Each filter read below sits in its own try block, so one failing read leaves
                    // only that value at its start and the other values are still sent.
                    String myCompanyCode = "";
                    String myColumns = "";
                    String myStartDate = "";
                    String myEndDate = "";

                    try {
                        myColumns = columns.getValue();
                    } catch (Exception e) {
                    }

                    try {
                        myStartDate = Config.localDateToString(startDate.getValue());
                    } catch (Exception e) {
                    }
                    try {
                        myEndDate = Config.localDateToString(endDate.getValue());
                    } catch (Exception e) {
                    }
                    // Checked towns add their town ids and checked fixed assets add their asset
                    // numbers. Gson later serializes each list into one JSON array string, so two
                    // checked towns become a single parameter holding a two-element array.
                    List myTowns = new ArrayList<>();
                    List myVehicles = new ArrayList<>();

                    try {
                        for (Town t : office.getCheckModel().getCheckedItems()) {
                            myTowns.add(t.getTownId());
                        }
                    } catch (Exception e) {
                    }

                    try {
                        for (FixedAssets t : fixedAssets.getCheckModel().getCheckedItems()) {
                            myVehicles.add(t.getAssetNo());
                        }
                    } catch (Exception e) {
                    }

                    // A LinkedHashMap keeps the parameters in the order they are put.
                    HashMap params = new LinkedHashMap<>();
                    params.put("companyCode", myCompanyCode);
                    params.put("columns", myColumns);
                    params.put("startDate", myStartDate);
                    params.put("endDate", myEndDate);
                    params.put("towns", gson.toJson(myTowns));
                    params.put("vehicles", gson.toJson(myVehicles));

                    // The request runs on this background thread, so it does not hold up the FX
                    // thread while the masker is showing.
                    String response = Config.loadDataFromPhp("masterfetch?type=pnl_view", params, getUser());
                    System.out.println(response);
                    TreeItem root1 = null;
                    try {
                        // The response must hold a columns list and an entries list. A parse
                        // failure or a missing key throws inside this block and ends in the catch
                        // below, which shows an error alert.
                        HashMap myResponse = gson.fromJson(response, HashMap.class);
                        ArrayList columns = (ArrayList) myResponse.get("columns");

                        Platform.runLater(() -> {
                            // Platform.runLater runs its tasks in the order they are queued, so
                            // this clearing always happens before the columns added below, and a
                            // second report does not pile its columns onto the first.
                            entries.getColumns().removeAll(entries.getColumns());
                        });

                        TreeTableColumn accountCategory = new TreeTableColumn("Account Category");
                        accountCategory.setPrefWidth(250);

                        accountCategory.setCellValueFactory(new TreeMapValueFactory("accountCategory"));
                        
                        Platform.runLater(() -> {
                            entries.getColumns().add(accountCategory);
                        });

                        TreeTableColumn accountName = new TreeTableColumn("Account Name");
                        
                        accountName.setCellValueFactory(new TreeMapValueFactory("accountName"));
                        accountName.setPrefWidth(350);
                        
                        Platform.runLater(() -> {
                            entries.getColumns().add(accountName);
                        });

                        // The first two entries are the category and name columns added above
                        for (int i = 2; i < columns.size(); i++) {
                            TreeTableColumn column = new TreeTableColumn((String) columns.get(i));
                            column.setPrefWidth(150);
                            // getFactory turns each figure cell into a hyperlink that opens the
                            // row's account entries.
                            column.setCellFactory((Callback) getFactory((String) columns.get(i)));
                            // The header text is also the key given to TreeMapValueFactory, in the
                            // same way that the two fixed columns use accountCategory and
                            // accountName.
                            column.setCellValueFactory(new TreeMapValueFactory(columns.get(i)));
                            column.setStyle("-fx-alignment: CENTER-RIGHT;");
                            Platform.runLater(() -> {
                                entries.getColumns().add(column);
                            });
                        }

                        // The entries value is turned back into text and parsed again as an array
                        // of maps, one map per top-level row.
                        String allData = myResponse.get("entries").toString();
                        // A synthetic root labelled PNL holds every top-level row; it is expanded
                        // so the rows show without a click.
                        HashMap root = new HashMap<>();

                        root.put("accountName", "");
                        root.put("accountCategory", "PNL");
                        root1 = new TreeItem(root);

                        root1.setExpanded(true);

                        ObservableList<HashMap> myData = FXCollections.observableArrayList(gson.fromJson(allData, HashMap[].class));

                        for (HashMap myEntry : myData) {
                            TreeItem treeItem = new TreeItem<>(myEntry);
                            treeItem.setExpanded(true);
                            // A row without a children array throws here, and the catch lets it
                            // still be added as a leaf. Children get no items of their own, so the
                            // tree has at most two levels under the root.
                            try {
                                String children = myEntry.get("children").toString();

                                ObservableList<HashMap> myChildren = FXCollections.observableArrayList(gson.fromJson(children, HashMap[].class));

                                for (HashMap child : myChildren) {
                                    TreeItem childItem = new TreeItem<>(child);
                                    treeItem.getChildren().add(childItem);
                                }
                            } catch (Exception e) {
                            }
                            root1.getChildren().add(treeItem);
                        }

                    } catch (Exception p) {
                        // The root stays as far as it was built: null if parsing failed before it
                        // was made, otherwise holding the rows added so far. The table is then set
                        // to that root below.
                        p.printStackTrace();
                        Platform.runLater(() -> {
                            new Alert(Alert.AlertType.ERROR, "Could not load the profit and loss report.").show();
                        });
                    }
                    // Copied into an effectively final local so the lambda below can use it.
                    TreeItem finalRoot = root1;

                    Platform.runLater(() -> {
                        entries.setRoot(finalRoot);
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            

            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();

        });

    }
    
    /**
     * Builds a fresh cell for each call. Each cell owns one Hyperlink that displays its figure and
     * is reused across updates.
     */
    public Callback<TreeTableColumn<HashMap, Object>, TreeTableCell<HashMap, Object>> getFactory(String columnName) {

        Callback<TreeTableColumn<HashMap, Object>, TreeTableCell<HashMap, Object>> cellFactory = new Callback<TreeTableColumn<HashMap, Object>, TreeTableCell<HashMap, Object>>() {
            @Override
            public TreeTableCell<HashMap, Object> call(final TreeTableColumn<HashMap, Object> param) {
                final TreeTableCell<HashMap, Object> cell = new TreeTableCell<HashMap, Object>() {

                    private final Hyperlink btn = new Hyperlink("");

                    {

                        // On click, the row's map gives the account number and name. A blank
                        // account number does nothing, and a missing key throws and is swallowed
                        // by the outer catch.
                        btn.setOnAction((e) -> {
                            try {
                                HashMap selectedRow = getTreeTableRow().getTreeItem().getValue();
                                String accountNo = selectedRow.get("accountNumber").toString();

                                if (accountNo.trim().length() > 0) {
                                    String accountName = selectedRow.get("accountName").toString();

                                    Account myAccount = new Account(accountNo);
                                    myAccount.setAccountName(accountName);

                                    try {
                                        // Opens the entries for the current start and end dates
                                        // and for all towns loaded in setUser, not only the
                                        // checked ones.
                                        new ChartOfAccountsController().showEntries(myAccount, startDate.getValue(), endDate.getValue(), allTowns, "", "",
                                                   getUser());
                                    } catch (Exception j) {
                                        j.printStackTrace();
                                    }

                                }

                            } catch (Exception e1) {
                            }

                            // Resetting visited keeps the link out of its visited style after a
                            // click.
                            btn.setVisited(false);
                        });
                    }

                    @Override
                    public void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty cells drop the graphic so a reused cell does not keep an old
                        // figure.
                        if (empty) {
                            setGraphic(null);

                        } else {
                            String formatted = "";
                            try {
                                // Nonzero figures are shown with their sign flipped: a value of
                                // -2500 goes to Config.formatNumber as 2500, and 1500 goes as
                                // -1500. Zero shows 0.00, and a null or non-numeric item leaves
                                // the link text blank.
                                double myFigure = Double.parseDouble(item.toString());
                                if (myFigure != 0) {
                                    formatted = Config.formatNumber(myFigure * -1);
                                } else {
                                    formatted = "0.00";
                                }

                            } catch (Exception e) {
                            }
                            btn.setText(formatted);

                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };

        return cellFactory;
    }

}
