/*
 * Builds a profit-and-loss table whose columns are decided by the server response, and can export
 * that table to an .xlsx file. Generate sends the date range to "masterfetch?type=salesreppnl",
 * creates one column per entry in "repNames" and fills rows from "final", where each row is a list
 * of strings read by column position. Export walks the table's current columns and rows with
 * Apache POI and writes them to a file the user picks. The two handlers share only the table, so
 * export writes whatever generate last loaded.
 */
package controllers;

import classes.Config;
import classes.User;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ProfitAndLossController implements Initializable {

    /**
     * Passed to the backend fetch.
     */
    private User user;
    @FXML
    private DatePicker fromDate;
    @FXML
    private DatePicker toDate;
    @FXML
    private Button generate;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableView<ObservableList<String>> allEntries;
    @FXML
    private MaskerPane masker;
    @FXML
    private Button exportToExcel;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // set up stuff
        notificationPane = new Config().setUpNotificationPane(notificationPane, stackPane);

        // generate
        generate.setOnAction(e -> {
            // remove every existing column
            try {
                // Clearing first keeps repeated Generate clicks from stacking a duplicate set of
                // columns.
                allEntries.getColumns().removeAll(allEntries.getColumns());
            } catch (Exception r) {

            }
            // read from box
            String tFromDate, tToDate;
            // A missing or unconvertible date is sent as an empty string, which leaves the range
            // to the server.
            try {
                tFromDate = Config.localDateToString(fromDate.getValue());
            } catch (Exception w) {
                tFromDate = "";
            }
            try {
                tToDate = Config.localDateToString(toDate.getValue());
            } catch (Exception w) {
                tToDate = "";
            }

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("fromDate", tFromDate);
            params.put("toDate", tToDate);

            String response = Config.loadDataFromPhp("masterfetch?type=salesreppnl", params, getUser());

            System.out.println(response);

            Gson gson = new Gson();
            // Parsed as a raw map; the "repNames" and "final" values are turned back into text and
            // parsed a second time into their own shapes.
            Map<String, Object> tResponse = gson.fromJson(response, Map.class);

            ObservableList<Map<String, Object>> myResponse = FXCollections.observableArrayList(gson.fromJson(tResponse.get("repNames").toString(), Map[].class));
            ArrayList<ArrayList<String>> myEntries = gson.fromJson(tResponse.get("final").toString(), ArrayList.class);
            ObservableList<ObservableList<String>> parsed = FXCollections.observableArrayList();

            // Each row is copied into an ObservableList, the item type the TableView expects.
            for (ArrayList<String> a : myEntries) {
                ObservableList<String> row = FXCollections.observableArrayList(a);
                parsed.add(row);
            }

            // Despite its name, this is the column count plus two; each column's preferred width
            // is the table width divided by it, with a floor of 200. For example, three names give
            // a share of width/5.
            int noOfRows = myResponse.size() + 2;

            int currentIndex = 0;
            for (Map<String, Object> current : myResponse) {
                try {
                    int i = currentIndex;
                    final TableColumn<ObservableList<String>, String> myColumn = new TableColumn<>();
                    myColumn.setText(current.get("repname").toString());
                    // The index is copied into a final local so each lambda keeps its own column's
                    // position; the third name reads element 2 of every row.
                    final int tIndex = currentIndex;
                    try {
                        myColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().get(tIndex)));
                    } catch (Exception u) {

                    }
                    currentIndex = currentIndex + 1;
                    myColumn.setMinWidth(200);
                    myColumn.prefWidthProperty().bind(allEntries.widthProperty().divide(noOfRows));
                    allEntries.getColumns().add(myColumn);
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }

            allEntries.setItems(parsed);
            masker.setVisible(false);
        });

        // export to excel
        exportToExcel.setOnAction(e -> {
            // read values from table
            ObservableList<ObservableList<String>> myCustomers = allEntries.getItems();
            // An empty table gives a warning and no file dialog.
            int size = myCustomers.size();
            if (size < 1) {
                notificationPane.setText("No data to export in the table. Please click generate first");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                FileChooser fileChooser = new FileChooser();
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
                fileChooser.getExtensionFilters().add(extFilter);
                Stage stage = (Stage) generate.getScene().getWindow();
                File file = fileChooser.showSaveDialog(stage);

                if (file != null) {
                    XSSFWorkbook workbook = new XSSFWorkbook();
                    XSSFSheet sheet = workbook.createSheet("Profit and Loss Statement");
                    // Row 0 holds the column titles in table order, so table row a is written to
                    // sheet row a+1.
                    Row header = sheet.createRow(0);
                    int columnIndex = 0;
                    for (TableColumn column : allEntries.getColumns()) {
                        header.createCell(columnIndex++).setCellValue(column.getText());
                    }
                    for (int a = 0; a < size; a++) {
                        ObservableList<String> current = myCustomers.get(a);
                        // Here the name means the number of values in this row, so a row can have
                        // more cells than there are header titles.
                        int noOfRows = current.size();
                        Row row = sheet.createRow(a + 1);
                        for (int b = 0; b < noOfRows; b++) {
                            // If a cell cannot be written, "0" is written in its place.
                            try {
                                row.createCell(b).setCellValue(current.get(b));
                            } catch (Exception u) {
                                row.createCell(b).setCellValue("0");
                            }
                        }
                    }

                    // export
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        workbook.write(outputStream);
                        notificationPane.setText("Your excel document was successfully generated");
                        notificationPane.setGraphic(Config.getCheckIcon());
                    } catch (Exception y) {
                        notificationPane.setText("The excel document could not be written: " + y.getMessage());
                        notificationPane.setGraphic(Config.getBanIcon());
                    }
                    notificationPane.show();
                }
            }
        });

    }

}
