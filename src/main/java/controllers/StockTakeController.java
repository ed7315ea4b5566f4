/*
 * Runs a stock take document window: it creates a new count header for a chosen warehouse, loads
 * that document's lines, lets the user edit physical counts one line at a time or in bulk from an
 * Excel sheet, exports a fill-in template and closes the document. setUser fills the warehouse
 * list and creator fields, and setStockTake shows an existing document; the text of the documentNo
 * label is the key that line reloads, closing and uploads read back. loadLines fetches lines on a
 * background thread into a filtered, sorted view bound to the table, and count changes go through
 * updateCount before updateTotals recomputes the footer. The closed flag decides whether the Edit
 * links accept changes.
 */
package controllers;

import classes.Config;
import classes.FormattingCell;
import classes.JsonResponses;
import classes.ShopLocation;
import classes.StockTake;
import classes.User;

import com.google.gson.Gson;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class StockTakeController implements Initializable {

    /**
     * Starts as an empty list with a pass-all predicate, so the search listener can set predicates
     * before any lines are loaded; loadLines replaces this field with a new list on each reload.
     */
    FilteredList<StockTake.StockTakeLines> filteredData = new FilteredList<>(FXCollections.observableArrayList(), s -> true);
    /**
     * Stays null until the first loadLines run and is then the sorted view the table shows, with
     * its comparator bound to the table's column sorting.
     */
    SortedList<StockTake.StockTakeLines> sortableData;
    /**
     * Only setStockTake sets this; the Edit links read it to refuse changes, so a document created
     * with Save in this window stays editable.
     */
    boolean closed = false;
    private User user;
    private StockTake stockTake;

    @FXML
    private Label documentNo;

    @FXML
    private DatePicker documentDate;

    @FXML
    private ComboBox<ShopLocation> warehouse;

    @FXML
    private Label createdOn;

    @FXML
    private Label createdBy;

    @FXML
    private TextField searchItem;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private StackPane stackPane;

    @FXML
    private TableView<StockTake.StockTakeLines> allItems;

    @FXML
    private TableColumn colItemCode;

    @FXML
    private TableColumn colItemName;

    @FXML
    private TableColumn colAvailable;

    @FXML
    private TableColumn colPhysical;

    @FXML
    private TableColumn colVariance;

    @FXML
    private TableColumn colUnitPrice;

    @FXML
    private TableColumn colTotalValue;

    @FXML
    private MaskerPane masker;

    @FXML
    private Button save;

    @FXML
    private Button close;


    @FXML
    private Label totalsLabel;

    @FXML
    private Label availableLabel;

    @FXML
    private Label physicalLabel;

    @FXML
    private Label varianceLabel;

    @FXML
    private Label unitPriceLabel;

    @FXML
    private Label totalValueLabel;


    @FXML
    private Button template;

    @FXML
    private Button upload;

    public User getUser() {
        return user;
    }

    /**
     * Loads the locations available to this user into the warehouse box and fills the creator and
     * creation-time labels with the current user and system time; setStockTake overwrites both
     * labels for an existing document.
     */
    public void setUser(User user) {
        this.user = user;
        ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(user);
        warehouse.setItems(allLocations);
        createdBy.setText(user.getUserName());
        createdOn.setText(Config.getSystemTime());
    }

    public StockTake getStockTake() {
        return stockTake;
    }

    /**
     * Shows an existing document: Save is disabled because the header already exists, and Close is
     * enabled only while the document is open. loadLines passes getUser() to the line query, so
     * the user should already be set when this runs. Template and Upload are enabled only for open
     * documents and otherwise keep their current state.
     */
    public void setStockTake(StockTake stockTake) {
        this.stockTake = stockTake;
        save.setDisable(true);
        close.setDisable(stockTake.isClosed());
        documentNo.setText(stockTake.getDocNo());
        // The stored date is a string and is converted back to a LocalDate for the picker.
        documentDate.setValue(Config.stringToLocalDate(stockTake.getDate()));
        createdBy.setText(stockTake.getCreatedBy());
        createdOn.setText(stockTake.getCreatedOn());
        warehouse.setValue(stockTake.getWarehouse());
        // documentNo was set just above, and loadLines reads that label to know which document's
        // lines to fetch.
        loadLines();
        closed = stockTake.isClosed();
        if (!closed) {
            template.setDisable(false);
            upload.setDisable(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The pane returned by Config replaces the injected one and is what every later message in
        // this controller is shown on.
        notificationPane = new Config().setUpNotificationPane(notificationPane, stackPane);
        documentDate.setValue(Config.getCurrentLocaldate());
        masker.setVisible(false);
        // Close stays disabled until a document exists, either after a successful Save or through
        // setStockTake.
        close.setDisable(true);
        // Lets the user pick a warehouse by typing the start of its name in the combo box.
        PrefixSelectionCustomizer.customize(warehouse);

        totalsLabel.setText("Total");
        unitPriceLabel.setText("");
        // Each PropertyValueFactory finds the row value by property name through the matching
        // getter on StockTakeLines, so renaming a getter silently empties its column.
        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colItemName.setCellValueFactory(new PropertyValueFactory<>("item"));
        colAvailable.setCellValueFactory(new PropertyValueFactory<>("availableStock"));
        colAvailable.setCellFactory(column -> new FormattingCell());

        colVariance.setCellValueFactory(new PropertyValueFactory<>("variance"));
        colUnitPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        colTotalValue.setCellValueFactory(new PropertyValueFactory<>("totalValue"));

        colVariance.setCellFactory(column -> new FormattingCell());
        colUnitPrice.setCellFactory(column -> new FormattingCell());
        colTotalValue.setCellFactory(column -> new FormattingCell());
        Gson gson = new Gson();
        // The predicate is set on whatever list the filteredData field holds at the time the text
        // changes, so it follows the list created by the latest reload; a reload itself resets the
        // predicate to pass-all until the text changes again.
        searchItem.textProperty().addListener((observable, oldValue, newValue) -> {
            String searchString = searchItem.getText().trim().toLowerCase();
            if (searchString == null || searchString.length() == 0) {
                filteredData.setPredicate(s -> true);
            } else {
                // Each line is serialised to JSON and every search token must occur somewhere in
                // that text, so a match may come from any field, including nested item data.
                filteredData.setPredicate(s -> searchStrings(gson.toJson(s), searchString));
            }
        });

        // Builds the Physical column cells: each cell shows the current count as an Edit hyperlink
        // and opens an input dialog to change it.
        Callback<TableColumn<StockTake.StockTakeLines, StockTake.StockTakeLines>, TableCell<StockTake.StockTakeLines, StockTake.StockTakeLines>> cellFactory = new Callback<TableColumn<StockTake.StockTakeLines, StockTake.StockTakeLines>, TableCell<StockTake.StockTakeLines, StockTake.StockTakeLines>>() {
            @Override
            public TableCell call(final TableColumn<StockTake.StockTakeLines, StockTake.StockTakeLines> param) {
                final TableCell<StockTake.StockTakeLines, StockTake.StockTakeLines> cell = new TableCell<StockTake.StockTakeLines, StockTake.StockTakeLines>() {

                    private final Hyperlink btn = new Hyperlink("Edit");

                    {
                        btn.setOnAction(event -> {
                            // Clearing the visited flag keeps the link looking unvisited after
                            // every click.
                            btn.setVisited(false);
                            if (closed) {
                                notificationPane.setText("the document has already been closed. No changes can be made");
                                notificationPane.setGraphic(Config.getTimesIcon());
                                notificationPane.show();
                            } else {
                                // The row is looked up from the cell's current index when clicked,
                                // because cells are reused for different rows as the table
                                // scrolls.
                                StockTake.StockTakeLines data = getTableView().getItems().get(getIndex());
                                // The dialog starts with the current count as text, for example
                                // 12.0 shows as "12.0"; only an OK with a value reaches
                                // editPhysicalCount.
                                TextInputDialog alert = new TextInputDialog(data.getPhysicalCount() + "");
                                alert.setHeaderText(null);
                                alert.setTitle("Edit Physical Count");
                                alert.setContentText("Edit Physical Count");
                                Optional<String> result = alert.showAndWait();
                                result.ifPresent(physicalStock -> editPhysicalCount(physicalStock, data));
                            }
                        });
                    }

                    @Override
                    public void updateItem(StockTake.StockTakeLines item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setGraphic(null);
                        } else {
                            // The link text is the formatted physical count, so the column shows
                            // the number and clicking it edits that number.
                            Double issuedQuantity = item.getPhysicalCount();
                            btn.setText(Config.formatNumber(issuedQuantity));
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };
        colPhysical.setCellFactory(cellFactory);
        // The whole row object is passed as the cell value, which is what lets the Edit cell read
        // the count and pass the line to editPhysicalCount.
        colPhysical.setCellValueFactory((Callback<TableColumn.CellDataFeatures<StockTake.StockTakeLines, StockTake.StockTakeLines>, ObservableValue<StockTake.StockTakeLines>>) features -> new ReadOnlyObjectWrapper<>(features.getValue()));
        // Creates a new stock take header from the chosen warehouse and date; both checks run so
        // that one message can list every missing input.
        save.setOnAction(event -> {
            boolean error = false;
            String message = "";
            int locationCode = 0;
            String selectedDate = "";
            try {
                // An empty warehouse selection makes getValue() return null and the call throw,
                // which is turned into the warehouse message.
                locationCode = warehouse.getValue().getId();
            } catch (Exception ignored) {
                error = true;
                message = "Please select the warehouse";
            }
            try {
                selectedDate = Config.localDateToString(documentDate.getValue());
            } catch (Exception ignored) {
                error = true;
                // A newline is added only when a message already exists, so with both inputs
                // missing the text reads "Please select the warehouse" followed by "Please select
                // a document date" on the next line.
                message += message.length() > 0 ? "\n" : "";
                message += "Please select a document date";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("locationCode", locationCode);
                params.put("selectedDate", selectedDate);
                String response = Config.loadDataFromPhp("mastercreate?type=stock_take", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // On success the server returns the new document number in overLoad1; it goes into
                // the label before loadLines, which reads the label to fetch the new lines.
                if (jr.isStatus()) {
                    documentNo.setText(jr.getOverLoad1());
                    save.setDisable(true);
                    close.setDisable(false);
                    template.setDisable(false);
                    upload.setDisable(false);
                    loadLines();
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());

            }
            // Shown for both the validation path and the server reply, which is why show() sits
            // outside the if.
            notificationPane.show();

        });
        // Posts the document after confirmation; the server call is keyed only on the document
        // number shown in the label.
        close.setOnAction(event -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Closing");
            alert.setHeaderText("Closing the Stock take cannot be undone ");
            alert.setContentText("Are you sure you want to close the stock take number " + documentNo.getText().trim() + "?");
            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() == ButtonType.OK) {
                try {
                    String docNo = documentNo.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo);
                    String response = Config.loadDataFromPhp("masterpost?type=stock_take", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {
                        // The message goes to the list window's shared static pane because this
                        // window is closed right after and could no longer show it.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();
                        ((Stage) close.getScene().getWindow()).close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception ignored) {
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }
        });

        // Writes an Excel template with a header row and one row per line holding item code and
        // name, leaving the Physical column for the user to fill; Upload reads this same layout
        // back.
        template.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();

            //Set extension filter
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
            fileChooser.setTitle("Please select location and name of template");
            fileChooser.getExtensionFilters().add(extFilter);

            //Show save file dialog
            Stage stage = new Stage();
            File file = fileChooser.showSaveDialog(stage);

            // The workbook is built even when the dialog is cancelled, but rows are only added for
            // a chosen file.
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Stock Take");
            DataFormat format = workbook.createDataFormat();

            //Create CellStyle
            CellStyle style = workbook.createCellStyle();
            //Set Data format
            style.setDataFormat(format.getFormat("#,##0.00"));

            XSSFFont font = workbook.createFont();
            font.setFontHeightInPoints((short) 12);
            font.setBold(true);

            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setFont(font);
            CellStyle headerStyle2 = workbook.createCellStyle();
            headerStyle2.setFont(font);

            CellStyle totalStyle = workbook.createCellStyle();
            totalStyle.setFont(font);
            totalStyle.setDataFormat(format.getFormat("#,##0.00"));


            int rowCount = 0;
            int columnCount = 0;

            if (file != null) {
                Row row = sheet.createRow(rowCount++);
                Cell itemCode = row.createCell(columnCount++);
                itemCode.setCellValue("Item Code");
                itemCode.setCellStyle(headerStyle);

                Cell itemName = row.createCell(columnCount++);
                itemName.setCellValue("Item Name");
                itemName.setCellStyle(headerStyle);


                Cell physical = row.createCell(columnCount++);
                physical.setCellValue("Physical");
                physical.setCellStyle(headerStyle);

                // Rows come from the table's current items, which is the filtered and sorted view,
                // so an active search narrows the template to the matching lines.
                ObservableList<StockTake.StockTakeLines> children = allItems.getItems();
                for (StockTake.StockTakeLines child : children) {
                    columnCount = 0;
                    Row row2 = sheet.createRow(rowCount++);
                    row2.createCell(columnCount++).setCellValue(child.getItemCode());
                    row2.createCell(columnCount++).setCellValue(child.getItem().getName());
                }
            }

            // Sizes columns 0 to 2, the three header columns, to fit their content.
            for (int a = 0; a < 3; a++) {
                sheet.autoSizeColumn(a);
            }

            // Write failures are ignored, and the file.exists() check below keeps a missing file
            // from being opened.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                workbook.write(outputStream);
            } catch (Exception ignored) {
            }
            stage.close();
            if (new Config().showConfirmDialog("Open File", "Would you like to open the created file?", null)) {
                try {
                    if (Desktop.isDesktopSupported()) {
                        Desktop desktop = Desktop.getDesktop();
                        if (file.exists()) desktop.open(file);
                    } else {
                        System.out.println("not supported");
                    }
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });

        // Imports physical counts from the first sheet of a chosen workbook in the template's
        // layout; the dialog runs on the FX thread and the per-row server updates run on a
        // background task.
        upload.setOnAction(event -> {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FileChooser chooser = new FileChooser();
                    chooser.setTitle("Select Excel to Import Entries From");
                    chooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));

                    try {
                        File file = chooser.showOpenDialog(new Stage());
                        if (file != null) {
                            // The whole first sheet is read into memory before any row is
                            // processed.
                            XSSFWorkbook wb = new XSSFWorkbook(file);
                            XSSFSheet ws = wb.getSheetAt(0);
                            System.out.println("No of rows " + ws.getPhysicalNumberOfRows());
                            // The masker stays up for the whole upload and is hidden again by
                            // loadLines once the lines have been reloaded.
                            Platform.runLater(() -> {
                                masker.setText("Uploading Records. Please wait");
                                masker.setVisible(true);
                            });
                            Task task1 = new Task<Void>() {
                                @Override
                                public Void call() {

                                    // The loop starts at row 1 and runs to the last row's index.
                                    int noOfRecords = ws.getLastRowNum() + 1;
                                    // row 0 holds the headers
                                    for (int b = 1; b < noOfRecords; b++) {

                                        final int c = b;
                                        // Progress counts from the row index plus one: with a last
                                        // row index of 10, noOfRecords is 11, rows 1 to 10 are
                                        // read, and the label runs from "2 of 11" up to "11 of
                                        // 11".
                                        updateProgress(c + 1, noOfRecords);
                                        Platform.runLater(() -> masker.setText("Uploading Records. Please wait... " + (c + 1) + " of " + noOfRecords));

                                        // A blank row gives null here and is skipped.
                                        Row myRow = ws.getRow(b);
                                        if (myRow == null) continue;

                                        try {
                                            double tPhysical = 0;
                                            String tProductCode = "";
                                            String tProductName = "";
                                            try {
                                                Cell myCell = myRow.getCell(0);
                                                String tColumnDetails = myCell.toString().trim();
                                                tProductCode = tColumnDetails;
                                                // numeric codes are read back with a trailing ".0"
                                                tProductCode = tProductCode.replace(".0", "");
                                            } catch (Exception ignored) {
                                            }

                                            try {
                                                Cell myCell = myRow.getCell(1);
                                                String tColumnDetails = myCell.toString().trim();
                                                try {
                                                    tProductName = tColumnDetails;
                                                } catch (Exception u) {
                                                    tProductName = tColumnDetails;
                                                }

                                            } catch (Exception ignored) {
                                            }

                                            // Column 2 is the physical count; an empty cell, a
                                            // text cell or a value of zero all end in continue, so
                                            // such rows leave the line's count unchanged.
                                            try {
                                                Cell myCell = myRow.getCell(2);
                                                try {
                                                    tPhysical = myCell.getNumericCellValue();
                                                    if (tPhysical == 0) {
                                                        throw new Exception();
                                                    }
                                                } catch (Exception u) {
                                                    continue;
                                                }
                                            } catch (Exception t) {
                                                //value not found, we ignore
                                                continue;
                                            }


                                            try {
                                                int lineId = 0;
                                                String finalTProductCode = tProductCode;
                                                // Lines are matched on the item's code, ignoring
                                                // case, against the rows the table currently shows.
                                                List filtered = FXCollections.observableArrayList(allItems.getItems().stream().filter(v -> v.getItem().getCode().equalsIgnoreCase(finalTProductCode)).collect(Collectors.toList()));
                                                // An update is sent only when exactly one line
                                                // matches; no match or several matches only print
                                                // the code and skip the row.
                                                if (filtered.size() == 1) {
                                                    lineId = ((StockTake.StockTakeLines) filtered.get(0)).getLineId();
                                                    Map params = new LinkedHashMap<>();
                                                    params.put("physical", tPhysical);
                                                    params.put("itemCode", tProductCode);
                                                    params.put("header", documentNo.getText().trim());
                                                    // The line id, taken from the matched line, is sent
                                                    // along with the document number from the label.
                                                    params.put("lineId", lineId);
                                                    updateCount(params);
                                                } else {
                                                    System.out.println(finalTProductCode + " not found");
                                                }

                                            } catch (Exception o) {
                                                o.printStackTrace();
                                            }


                                        } catch (Exception u) {
                                            u.printStackTrace();
                                        }

                                    }

                                    // Runs once after every row, so the table and totals pick up
                                    // all server-side changes together.
                                    loadLines();

                                    return null;
                                }
                            };

                            Thread backgroundThread = new Thread(task1);
                            backgroundThread.setDaemon(true);


                            // The masker's progress bar follows the task's updateProgress calls
                            // from the loop above.
                            masker.progressProperty().bind(task1.progressProperty());

                            backgroundThread.start();


                        }
                    } catch (Exception ignored) {
                    }
                }

            });
        });
    }

    /**
     * Parses the entered text, sends the new count for this line and, on success, copies the
     * recalculated physical count, variance and total value from the server's reply into the
     * existing row object.
     */
    private void editPhysicalCount(String physicalStock, StockTake.StockTakeLines data) {
        try {
            // Text such as "abc" or an empty entry throws NumberFormatException here and shows the
            // valid-number message without a server call.
            double myPhysical = Double.parseDouble(physicalStock);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("physical", myPhysical);
            params.put("itemCode", data.getItemCode());
            params.put("header", data.getHeaderNo());
            params.put("lineId", data.getLineId());
            JsonResponses jr = updateCount(params);
            if (jr.isStatus()) {
                // The server returns the updated line as JSON in overLoad1; only three fields are
                // copied, so the row keeps its other values and identity.
                StockTake.StockTakeLines data2 = new Gson().fromJson(jr.getOverLoad1(), StockTake.StockTakeLines.class);
                data.setPhysicalCount(data2.getPhysicalCount());
                data.setVariance(data2.getVariance());
                data.setTotalValue(data2.getTotalValue());
                // The row fields are changed in place, so refresh() redraws the cells and
                // updateTotals recomputes the footer sums.
                allItems.refresh();
                updateTotals();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }

        } catch (NumberFormatException u) {
            notificationPane.setText("Please enter a valid number");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        } catch (Exception p) {
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

    /**
     * Sends one line's count update to the server and returns the parsed reply, or null after
     * showing an error message when the call or parsing fails; callers pass physical, itemCode,
     * header and lineId.
     */
    public JsonResponses updateCount(Map<String, Object> params) {
        try {
            String response = Config.loadDataFromPhp("masterupdate?type=stock_take_lines", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            return jr;
        } catch (NumberFormatException u) {
            notificationPane.setText("Please enter a valid number");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        } catch (Exception p) {
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        return null;
    }

    /**
     * Fetches the lines of the document whose number is in the documentNo label on a daemon
     * thread, then swaps a new filtered, sorted list into the table on the FX thread.
     */
    public void loadLines() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> masker.setVisible(true));
                // The label is read when the task runs, so it must already hold the intended
                // document number.
                ObservableList<StockTake.StockTakeLines> myLines = new StockTake().getLines(documentNo.getText(), getUser());
                filteredData = new FilteredList<>(FXCollections.observableArrayList(myLines), s -> true);
                sortableData = new SortedList<>(filteredData);
                Platform.runLater(() -> {
                    // Table changes must happen on the FX thread, which is why the swap, the
                    // comparator binding and the totals run inside runLater.
                    allItems.setItems(sortableData);
                    // Binding the comparator lets header clicks sort the new list; each reload
                    // binds its own new SortedList.
                    sortableData.comparatorProperty().bind(allItems.comparatorProperty());
                    masker.setVisible(false);
                    updateTotals();

                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);


        backgroundThread.start();
    }

    // true when every token of the needle, split on '&' or space, occurs in the hay stack
    public boolean searchStrings(String hayStack, String needle) {
        boolean result = true;
        // For example "sugar&2kg" and "sugar 2kg" both give the tokens "sugar" and "2kg", and both
        // must be found; repeated separators give empty tokens, which contains() always accepts.
        String[] searches = needle.split("[& ]");
        for (String t : searches) {
            result = hayStack.contains(t) && result;
        }
        return result;
    }

    /**
     * Sums each numeric column over the table's current items, which is the filtered view, so an
     * active search limits the totals to the rows shown.
     */
    public void updateTotals() {
        ObservableList<StockTake.StockTakeLines> myLines = allItems.getItems();

        double tAvailable = myLines.stream().mapToDouble(StockTake.StockTakeLines::getAvailableStock).sum();
        double tPhysical = myLines.stream().mapToDouble(StockTake.StockTakeLines::getPhysicalCount).sum();
        double tVariance = myLines.stream().mapToDouble(StockTake.StockTakeLines::getVariance).sum();
        double tTotal = myLines.stream().mapToDouble(StockTake.StockTakeLines::getTotalValue).sum();
        // The sums are computed on the calling thread, and only the label updates are posted to
        // the FX thread, since callers include the FX thread itself and loadLines' runLater.
        Platform.runLater(() -> {
            availableLabel.setText(Config.formatNumber(tAvailable));
            physicalLabel.setText(Config.formatNumber(tPhysical));
            varianceLabel.setText(Config.formatNumber(tVariance));
            totalValueLabel.setText(Config.formatNumber(tTotal));
        });
    }
}
