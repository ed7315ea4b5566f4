/*
 * Runs a JavaFX form that creates or edits a stock transfer of items between two shop locations,
 * together with its item lines. setUser starts background loads of the item and location lists.
 * save validates the header, sends it to the server and writes the resulting code into labelCode.
 * An empty labelCode means no header has been saved yet, and adding, importing, editing and
 * deleting lines all send that code with their remote calls. Each of these actions then either
 * reloads the table through loadLines or updates the edited row in place. setStockTransfer fills
 * the code for an existing transfer, and the deferred block in initialize uses that transfer to
 * preselect the locations and load its lines.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.ShopItem;
import classes.ShopLocation;
import classes.StockTransfer;
import classes.StockTransferLine;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class AddStockTransfer implements Initializable {
    /**
     * Passed to every remote call and list load, so it must be set before any of them run.
     */
    private User user;

    public User getUser() {
        return user;
    }

    /**
     * The user is stored before loadItems starts, because both background loads read it through
     * getUser().
     */
    public void setUser(User user) {
        this.user = user;
        loadItems();
        //Load locations in the background
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                // call() runs on a worker thread, so every change to the notification pane is
                // posted back to the FX thread.
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                // This blocking server fetch runs on the worker thread, which keeps the form
                // responsive while it waits.
                ObservableList<ShopLocation> myList = new ShopLocation().getAllLocations(getUser());
                Platform.runLater(() -> {
                    // Both combo boxes share this one list instance, so the from and to choices
                    // are always the same set of locations.
                    cbFrom.setItems(myList);
                    cbTo.setItems(myList);
                    notificationPane.hide();
                });
                return null;
            }

        };
        Thread backgroundThread = new Thread(task1);
        // Daemon threads do not keep the JVM alive if the window closes while a load is still
        // running.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private void loadItems() {
        //Load all items in the background
        Node original = searchItem.getGraphic();
        // The search button's own graphic is captured on the calling thread before the task
        // starts, so it can be restored once the spinner is no longer needed.
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> searchItem.setGraphic(Config.getLoader()));
                ObservableList<ShopItem> myItems = new ShopItem().getAllItems(getUser());
                // The list is sorted by name on the worker thread before it reaches the combo box,
                // so items appear alphabetically.
                myItems.sort(Comparator.comparing(ShopItem::getName));
                Platform.runLater(() -> {
                    cbItem.setItems(myItems);
                    searchItem.setGraphic(original);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @FXML
    private VBox vbstockTransfer;

    @FXML
    private Button searchItem;

    @FXML
    private VBox vbHolder;

    @FXML
    private NotificationPane notificationPane;

    /**
     * Holds the transfer code and serves as the form's saved-or-not flag: empty until save
     * succeeds or setStockTransfer fills it. Line requests and loadLines all read it.
     */
    @FXML
    private Label labelCode;

    @FXML
    private JFXButton uploadLines;

    @FXML
    private DatePicker dpDate;

    @FXML
    private ComboBox<ShopItem> cbItem;

    @FXML
    private ComboBox<ShopLocation> cbFrom;

    @FXML
    private ComboBox<ShopLocation> cbTo;

    @FXML
    private TextField tfQuantity;

    @FXML
    private Button btnAddLine;

    @FXML
    private Button transferAll;

    /**
     * Covers the table while loadLines fetches rows; initialize hides it first.
     */
    @FXML
    private MaskerPane masker;

    @FXML
    private TableView<StockTransferLine> tvLines;

    @FXML
    private TableColumn tcItem;

    @FXML
    private TableColumn tcQuantity;

    @FXML
    private TableColumn tcRemove;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnPost;

    @FXML
    private Button btnReverse;

    /**
     * Set only through setStockTransfer when an existing transfer is opened; it stays null for a
     * new one.
     */
    private StockTransfer stockTransfer;
    private Gson g;
    /**
     * Replaced by a new list on every loadLines run rather than changed in place.
     */
    private ObservableList<StockTransferLine> transferLines;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Hidden until a line load actually starts.
        masker.setVisible(false);
        PrefixSelectionCustomizer.customize(cbFrom);
        PrefixSelectionCustomizer.customize(cbTo);
        PrefixSelectionCustomizer.customize(cbItem);
        g = new Gson();
        // The pane used from here on is the one Config returns, set up inside vbHolder.
        notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        btnReverse.setDisable(true);
        // The item column reads each row's item property through its getter.
        tcItem.setCellValueFactory(
                new PropertyValueFactory<StockTransferLine, ShopItem>("item"));
        // Quantity cells show the number as a link, and clicking it opens a dialog to change that
        // line's quantity.
        Callback<TableColumn<StockTransferLine, StockTransferLine>, TableCell<StockTransferLine, StockTransferLine>> editCellFactory =
                new Callback<TableColumn<StockTransferLine, StockTransferLine>, TableCell<StockTransferLine, StockTransferLine>>() {
                    @Override
                    public TableCell<StockTransferLine, StockTransferLine> call(final TableColumn<StockTransferLine, StockTransferLine> param) {
                        final TableCell<StockTransferLine, StockTransferLine> cell = new TableCell<StockTransferLine, StockTransferLine>() {
                            // One link per cell, reused as the table recycles cells across rows.
                            private final Hyperlink btn = new Hyperlink();

                            {
                                btn.setOnAction((ActionEvent e) -> {
                             handleEditAction();
                                });
                            }

                            @Override
                            public void updateItem(StockTransferLine item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty or recycled rows clear the graphic so a stale link never
                                // appears on a blank row.
                                if (!empty && item != null) {
                                    btn.setText(Config.formatNumber(item.getQuantity()));
                                    setGraphic(btn);
                                } else {
                                    setGraphic(null);
                                }
                            }

                            private void handleEditAction() {
                                // getIndex() is read at click time, so it resolves the row this
                                // cell currently shows, not the one it first displayed.
                                StockTransferLine data = getTableView().getItems().get(getIndex());
                                // The dialog is prefilled with the current quantity, for example
                                // 5.0 becomes "5.0".
                                TextInputDialog alert = new TextInputDialog(data.getQuantity() + "");
                                alert.setHeaderText(null);
                                alert.setTitle("Edit Quantity");
                                alert.setContentText("Edit Quantity");
                                Optional<String> result = alert.showAndWait();
                                // Cancelling yields an empty Optional, so no request is sent.
                                result.ifPresent(newQuantity -> editQuantity(newQuantity, data));
                            }
                        };
                        return cell;
                    }
                };
        tcQuantity.setCellFactory(editCellFactory);
        // The whole row object becomes the cell value, which lets the custom cells reach the line
        // itself instead of a single property.
        tcQuantity.setCellValueFactory(features -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue()));
        // Remove cells show a delete button that deletes the line on the server after
        // confirmation.
        Callback<TableColumn<StockTransferLine, StockTransferLine>, TableCell<StockTransferLine, StockTransferLine>>
        cellFactory =
                new Callback<TableColumn<StockTransferLine, StockTransferLine>, TableCell<StockTransferLine, StockTransferLine>>() {
                    @Override
                    public TableCell<StockTransferLine, StockTransferLine> call(final TableColumn<StockTransferLine, StockTransferLine> param) {
                        final TableCell<StockTransferLine, StockTransferLine> cell = new TableCell<StockTransferLine, StockTransferLine>() {

                            private final Button btn = new Button();

                            {
                                btn.setOnAction((ActionEvent e) -> {
                             handleDeleteAction();
                                });
                            }

                            @Override
                            public void updateItem(StockTransferLine item, boolean empty) {
                                super.updateItem(item, empty);
                                if (!empty && item != null) {
                                    btn.setGraphic(Config.getDeleteIcon());
                                    setGraphic(btn);
                                } else {
                                    setGraphic(null);
                                }
                            }

                            private void handleDeleteAction() {
                                StockTransferLine data = getTableView().getItems().get(getIndex());
                                // Declining the confirmation returns before any request is made.
                                boolean confirmed = Config.showConfirmDialog("Delete Transfer Line", "The Transfer line will be permanently deleted", "Are you sure you want to remove the item " + data.getItem().toString() + " from this transfer?");
                                if (!confirmed) {
                                    return;
                                }
                                HashMap params = new LinkedHashMap<>();
                                params.put("id", data.getId());
                                params.put("transferCode", labelCode.getText().trim());
                                // This request runs on the FX thread, so the window waits for the
                                // server reply.
                                String response = Config.loadDataFromPhp("masterdelete?type=stocktransferlines", params, getUser());
                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                // On success the table is reloaded from the server rather than the
                                // row being removed locally; the server message is shown either
                                // way.
                                if (jr.isStatus()) {
                                    loadLines();
                                }
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }
                        };
                        return cell;
                    }

                };

        tcRemove.setCellFactory(cellFactory);
        tcRemove.setCellValueFactory(features -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue()));
        // The date defaults to today, and the deferred block below overwrites it for an existing
        // transfer.
        dpDate.setValue(LocalDate.now());
        // Deferred to a later FX pulse, so a transfer passed to setStockTransfer right after the
        // FXML loads is already set when this check runs.
        Platform.runLater(() -> {
            if (stockTransfer != null) {
                cbFrom.getSelectionModel().select(stockTransfer.getTransferFrom());
                cbTo.getSelectionModel().select(stockTransfer.getTransferTo());
                loadLines();
                dpDate.setValue(Config.stringToLocalDate(stockTransfer.getDateCreated()));
            }
        });
        // Sends the current item list as JSON to Config's selection helper and sets the combo box
        // from the JSON it returns. Any exception is swallowed and leaves the current selection as
        // it was.
        searchItem.setOnAction(e -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("shopitem", gson.toJson(cbItem.getItems()), getUser());
                cbItem.setValue(gson.fromJson(response, ShopItem.class));
            } catch (Exception ex) {
            }
        });
        // Saves first, so a header with the current form values exists under labelCode. The
        // transfer_all request then runs for that code, and the lines reload only on success.
        transferAll.setOnAction(e -> {
            if (save()) {
                String transferNo = labelCode.getText();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("transferNo", transferNo);
                String response = Config.loadDataFromPhp("masterupdate?type=transfer_all", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    loadLines();
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        });
        // The header is saved before import, so each imported line has a code to attach to.
        uploadLines.setOnAction(e -> {
            if (save()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle("Select Excel to Import Entries From");
                        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
                        try {
                            File file = chooser.showOpenDialog(new Stage());
                            if (file != null) {
                                // Only the first sheet is read. The workbook is opened on the FX
                                // thread, and its rows are sent from a worker thread.
                                XSSFWorkbook wb = new XSSFWorkbook(file);
                                XSSFSheet ws = wb.getSheetAt(0);
                                Task task1 = new Task<Void>() {
                                    @Override
                                    public Void call() {
                                        // getLastRowNum is zero-based, so adding 1 gives the row
                                        // count. Row 0 is skipped as a header, so a last index of
                                        // 10 gives 11 rows and sends rows 1 to 10.
                                        int noOfRecords = ws.getLastRowNum() + 1;
                                        int failed = 0;
                                        Platform.runLater(() -> {
                                            notificationPane.setText("Importing Entries Please wait");
                                            notificationPane.setGraphic(new ProgressIndicator());
                                            notificationPane.show();
                                        });
                                        for (int i = 1; i < noOfRecords; i++) {
                                            final int currentRow = i;
                                            // The message shows currentRow + 1, the sheet's
                                            // one-based row number; row index 1 displays "2 of
                                            // 11".
                                            updateProgress(i + 1, noOfRecords);
                                            Platform.runLater(() -> notificationPane.setText("Uploading Records. Please wait... " + (currentRow + 1) + " of " + noOfRecords));
                                            // getRow can return null for a blank row. Each cell
                                            // read below then throws and is caught, leaving an
                                            // empty item and a zero quantity, so the row is
                                            // skipped without being counted as failed.
                                            Row myRow = ws.getRow(i);
                                            try {
                                                String itemNo = "";
                                                double tUnitPrice = 0;
                                                double tQuantity = 0;
                                                try {
                                                    // The expected layout is column A for the item code,
                                                    // B for the unit price and C for the quantity. A
                                                    // non-numeric B or C cell throws in
                                                    // getNumericCellValue and falls back to 0.
                                                    Cell myCell = myRow.getCell(0);
                                                    itemNo = myCell.toString().trim();
                                                } catch (Exception ex) {
                                                    itemNo = "";
                                                }
                                                try {
                                                    Cell myCell = myRow.getCell(1);
                                                    tUnitPrice = myCell.getNumericCellValue();
                                                } catch (Exception ex) {
                                                    tUnitPrice = 0;
                                                }

                                                try {
                                                    Cell myCell = myRow.getCell(2);
                                                    tQuantity = myCell.getNumericCellValue();
                                                } catch (Exception ex) {
                                                    tQuantity = 0;
                                                }

                                                //Time to upload the item
                                                if (tQuantity > 0) {

                                                    //Add the item now 
                                                    Map params = new LinkedHashMap<>();
                                                    // Only rows with a quantity above zero get here.
                                                    // Zero, negative or unreadable quantities are
                                                    // skipped silently and are not counted as failures.
                                                    params.put("transferCode", labelCode.getText());
                                                    params.put("item", itemNo);
                                                    params.put("quantity", tQuantity);
                                                    params.put("unitPrice", tUnitPrice);
                                                    // One request per row, sent one after another on the
                                                    // worker thread.
                                                    String response = Config.loadDataFromPhp("mastercreate?type=stocktransferline", params, getUser());
                                                    System.out.println(response);
                                                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                                    // A server refusal counts as a failure. A response
                                                    // that cannot be parsed throws, and the outer catch
                                                    // counts it instead.
                                                    if (!jr.isStatus()) {
                                                        failed++;
                                                    }

                                                }

                                            } catch (Exception ex) {
                                                failed++;
                                            }
                                        }
                                        // loadLines starts its own task and posts its UI changes
                                        // through runLater, so it can be called from this worker
                                        // thread.
                                        loadLines();
                                        try {
                                            // The workbook is closed only after every row has been
                                            // read, because the rows are read from it lazily
                                            // through ws.
                                            wb.close();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        // Copied into a final variable so the lambda below can
                                        // capture the count.
                                        final int failedRows = failed;
                                        Platform.runLater(() -> {
                                            // With failures the pane stays up and shows the count;
                                            // with none it is hidden.
                                            if (failedRows > 0) {
                                                notificationPane.setText(failedRows + " line(s) could not be uploaded");
                                                notificationPane.setGraphic(Config.getBanIcon());
                                            } else {
                                                notificationPane.hide();
                                            }
                                        });
                                        return null;
                                    }
                                };
                                Thread backgroundThread = new Thread(task1);
                                backgroundThread.setDaemon(true);
                                backgroundThread.start();
                            }

                        } catch (Exception ex) {
                            notificationPane.setText("The selected file could not be imported");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Parses the typed value, then sends the update for this line under the current code. On
     * success it changes the local row and redraws the table instead of reloading every line.
     */
    private void editQuantity(String newQuantity, StockTransferLine data) {
        try {
            // Surrounding spaces are trimmed, and an empty or non-numeric entry throws
            // NumberFormatException, which the first catch below reports.
            double myQuantity = Double.parseDouble(newQuantity.trim());
            //Good now handle the rest
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("quantity", myQuantity);
            params.put("transferCode", labelCode.getText().trim());
            params.put("id", data.getRemove());
            String response = Config.loadDataFromPhp("masterupdate?type=stocktransferlines", params, getUser());
            Gson g = new Gson();
            JsonResponses js = g.fromJson(response, JsonResponses.class);
            if (js.isStatus()) {
                // The row object is changed in place, so refresh() is enough to redraw it because
                // the list itself is unchanged.
                data.setQuantity(myQuantity);
                tvLines.refresh();
            }
            notificationPane.setText(js.getMessage());
            notificationPane.setGraphic(js.getIconFromStatus());
            notificationPane.show();
        } catch (NumberFormatException u) {
            notificationPane.setText("Please enter a valid quantity");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        } catch (Exception u) {
            notificationPane.setText("We experienced an error while editing the quantity. Please try again later. ");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

    /**
     * Order matters here: parse the quantity, save the header only if none exists yet, check the
     * item, then send the line with the item's buying price as the unit price.
     */
    @FXML
    void addLine(ActionEvent event) {
        ShopItem item = null;
        boolean error = false;
        String errorMessage = "";
        // The quantity is parsed before anything is saved, so a non-numeric entry is rejected
        // before a header is created.
        double q;
        try {
            q = Double.parseDouble(tfQuantity.getText().trim());
        } catch (NumberFormatException ex) {
            notificationPane.setText("Please enter a valid quantity");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return;
        }
        // The && short-circuits, so save runs only while the code is empty. Once a code exists,
        // header changes made in the form are not sent from here.
        if (labelCode.getText().equals("") && !save()) {
            return;
        }
        String code = labelCode.getText();
        try {
            item = cbItem.getValue();
            //@TODO check item stocks before 
            if (item == null) {
                // Throwing sends a missing item into the same error path as any other failure to
                // read the selection.
                throw new Exception();
            }
            //@TODO check quantities 
        } catch (Exception e) {
            error = true;
            errorMessage += "Select an item for sale!";
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return;
        }
        //Add the item now 
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("item", item.getCode());
        // Any number that parses, including zero or a negative value, is passed on as typed.
        params.put("quantity", q);
        params.put("transferCode", code);
        params.put("unitPrice", item.getBuyingPrice());
        String response = new Config().loadDataFromPhp("mastercreate?type=stocktransferline", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        // The table is reloaded only when the server accepts the line.
        if (jr.isStatus()) {
            loadLines();
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        // Firing a close request, instead of closing the stage directly, lets any close-request
        // handler on the window run.
        Stage stage = (Stage) vbstockTransfer.getScene().getWindow();
        stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    @FXML
    void postTransfer(ActionEvent event) {
        // The header is saved before posting, so the server posts its current state.
        if (save()) {
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("code", labelCode.getText().trim());

            String response = new Config().loadDataFromPhp("masterpost?type=stocktransfer", params, getUser());
            System.out.println(response);
            JsonResponses jsonResponses = g.fromJson(response, JsonResponses.class);
            if (jsonResponses.isStatus()) {
                // The message goes to GeneralListController's shared pane because this window
                // closes right after and its own pane would not be seen.
                GeneralListController.publicNotificationPane.setText(jsonResponses.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jsonResponses.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                //Close the window 
                Stage stage = (Stage) vbstockTransfer.getScene().getWindow();
                stage.fireEvent(new Event(WindowEvent.WINDOW_CLOSE_REQUEST));
            } else {
                // On refusal the form stays open and shows the server's message.
                notificationPane.setText(jsonResponses.getMessage());
                notificationPane.setGraphic(jsonResponses.getIconFromStatus());
                notificationPane.show();

            }
        }
    }

    @FXML
    void reverseTransfer(ActionEvent event) {

    }

    @FXML
    void saveTransfer(ActionEvent event) {
        save();
    }

    /**
     * Validates the date and both locations, collects the error text, then sends the header to the
     * server. A new code comes from number series 42 when the label is empty. Returns true only
     * when the server accepts, and every action that needs a header calls it first.
     */
    private boolean save() {
        boolean error = false;
        String errorMessage = "";

        String code = labelCode.getText().trim();
        NumberSeries ns = null;
        if (code == null || code.equals("")) {
            ns = new NumberSeries(42, getUser());
            // The code is drawn here but marked as used only after the server accepts the header.
            code = ns.getNextNumber();
        }
        String date = "";
        ShopLocation from = null;
        ShopLocation to = null;
        try {
            date = Config.localDateToString(dpDate.getValue());
            // An empty date string is treated as invalid. Any other exception from reading the
            // picker ends in the same catch.
            if (date.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            error = true;
            errorMessage += "Enter a valid date";
        }
        // These checks stop at the first failure, so at most one location message is added.
        try {
            from = cbFrom.getValue();
            if (from == null) {
                throw new Exception("Enter a valid from location");
            }
            to = cbTo.getValue();
            if (to == null) {
                throw new Exception("Enter a valid to location");
            }
            // Locations count as the same if they are equal or have the same id.
            if (from.equals(to) || from.getId() == to.getId()) {
                throw new Exception("Locations must not be the same");
            }
        } catch (Exception e) {
            error = true;
            // The first message is added as is, and any later one goes after a newline; a bad date
            // plus no from location gives "Enter a valid date\n Enter a valid from location".
            errorMessage += (errorMessage.length() > 1) ? ("\n " + e.getMessage()) : e.getMessage();
        }
        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
        //No error 
        HashMap<String, Object> params = new LinkedHashMap<>();
        params.put("code", code);
        params.put("dateCreated", date);
        params.put("transferFrom", from.getId());
        params.put("transferTo", to.getId());
        // The same create call is made whether the code is new or already existed.
        String response = new Config().loadDataFromPhp("mastercreate?type=stocktransfer", params, getUser());
        System.out.println(response);
        JsonResponses res = g.fromJson(response, JsonResponses.class);
        if (res.isStatus()) {
            // The trimmed label was empty exactly when ns was created above, so ns is non-null
            // here and the number is consumed only after a successful save.
            if (labelCode.getText().trim().equals("")) {
                ns.updateLastUsed(code);
            }
            // From here on the label is non-empty, so later saves and line requests reuse this
            // code.
            labelCode.setText(code);
            return true;
        } else {
            notificationPane.setText(res.getMessage());
            notificationPane.setGraphic(res.getIconFromStatus());
        }
        // Only the failure path reaches this line, because success has already returned.
        notificationPane.show();
        return false;
    }

    /**
     * Filling the label makes later saves and line actions treat this as an existing transfer. The
     * transfer is also kept for the deferred block in initialize.
     */
    public void setStockTransfer(StockTransfer stockTransfer) {
        this.stockTransfer = stockTransfer;
        labelCode.setText(stockTransfer.getCode());
        // Posted transfers cannot be saved, posted again or given lines from this form.
        if (stockTransfer.isPosted()) {
            btnPost.setDisable(true);
            btnSave.setDisable(true);
            btnAddLine.setDisable(true);
            uploadLines.setDisable(true);
            transferAll.setDisable(true);
        }

    }

    /**
     * Fetches the lines for the code currently in the label on a worker thread. The masker covers
     * the table until the new list is in place.
     */
    public void loadLines() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> masker.setVisible(true));
                // The label is read on the worker thread, so the code in use is whatever it holds
                // when the task runs.
                transferLines = new StockTransferLine().getAllLines(labelCode.getText().trim(), getUser());
                Platform.runLater(() -> {
                    tvLines.setItems(transferLines);
                    masker.setVisible(false);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

}
