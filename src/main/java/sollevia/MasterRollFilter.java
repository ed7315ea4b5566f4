/*
 * Lets the user choose a month and year, then either shows the master roll report or writes one of
 * four payroll exports to an .xlsx file, chosen by reportName. setUser is expected to run before
 * Generate is pressed, since it fills the year list and supplies the user passed to every fetch.
 * The Generate handler checks both selections, puts the month and year codes into the request
 * parameters and dispatches. Each export asks for a save location, fetches rows as JSON through
 * Config.loadDataFromPhp and fills a sheet with Apache POI. It closes the window only after the
 * file is written.
 */
package sollevia;

import classes.Config;
import classes.Month;
import classes.User;
import classes.Year;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class MasterRollFilter implements Initializable {
    private User user;
    /**
     * Chooses the branch in the Generate handler: "masterroll", "bank_export", "paye_export",
     * "nhif_export" or "nssf_export". Any other value makes Generate do nothing after validation.
     */
    private String reportName = "masterroll";
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Button generate;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Until this runs the year box has no items, so Generate can only report the missing year.
        year.setItems(new Year().getAllYears(user));
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The pane returned by Config replaces the injected one and is the field later used for
        // every validation and save-failure message.
        notificationPane = new Config().setUpNotificationPane(notificationPane,holder);
        month.setItems(new Month().getAllMonths());
        // These validators only mark empty boxes in the UI; they do not block Generate, which
        // repeats the checks itself below.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(month, Validator.createEmptyValidator("Required"));
        vs.registerValidator(year, Validator.createEmptyValidator("Required"));
        generate.setOnAction(e->{
            boolean error = false;
            String message="";
            int monthCode=0,yearCode=0;
            try{
                // getValue() is null when no month is picked, so the call throws and the catch
                // records the error.
                monthCode = month.getValue().getCode();
            }catch (Exception y){
                error = true;
                // A newline is added only when a message already exists. Both checks run even
                // after the first fails, so with neither chosen the text is "Please select the
                // month", a newline, then "Please select the year".
                message+=message.length()>0?"\n":"";
                message+= "Please select the month";
            }
            try{
                yearCode = year.getValue().getYear();
            }catch (Exception y){
                error = true;
                message+=message.length()>0?"\n":"";
                message+= "Please select the year";
            }
            if (error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }else{
                // The request carries the picked month's numeric code and the year, while the
                // title built next uses the month's name.
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("month",monthCode);
                params.put("year",yearCode);

                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("saccoName", Config.saccoName);
                reportVariables.put("reportName", "Master Roll For The Period "+month.getValue().getMonthName()+" "+year.getValue().getYear());
                //the stage is closed after the report or used as owner of the save dialog

                Stage stage = (Stage) generate.getScene().getWindow();
                // Only the master roll closes the window here. Each export closes it itself after
                // a successful save and leaves it open when the save dialog is cancelled or
                // writing fails, so the user can retry.
                switch (reportName){
                    case "masterroll":
                        new Config().getReport("Master Roll","masterfetch?type=masterroll",params,"masterroll.jasper",reportVariables,user);
                        stage.close();
                        break;
                    case "bank_export":
                        getBankExport(stage,params,getUser());
                        break;
                    case "paye_export":
                        getPAYEExport(stage,params,getUser());
                        break;
                    case "nhif_export":
                        getNHIFExport(stage,params,getUser());
                        break;
                    case "nssf_export":
                        getNSSFExport(stage,params,getUser());
                        break;
                }

            }
        });
    }
    /**
     * Builds a bank payment sheet: one header row of twelve fixed columns, then one row per record
     * fetched from the bank export endpoint, with each value placed by its column position rather
     * than by key order.
     */
    public void getBankExport(Stage stage, Map<String, Object> params, User user){
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        //Show save file dialog
        File file = fileChooser.showSaveDialog(stage);

        // showSaveDialog blocks until the user picks a file; null means it was cancelled, and then
        // nothing is fetched or written.
        if (file != null) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Master Roll");
            int rowCount = 0;
            int columnCount = 0;
            // rowCount++ puts the header at row 0 and the first record at row 1.
            Row row = sheet.createRow(rowCount++);
            //set the headerRow
            row.createCell(columnCount++).setCellValue("Customer Reference No");
            row.createCell(columnCount++).setCellValue("Beneficiary Name");
            row.createCell(columnCount++).setCellValue("Beneficiary Bank Code / SWIFT Code");
            row.createCell(columnCount++).setCellValue("BranchCode");
            row.createCell(columnCount++).setCellValue("Beneficiary Account No.");
            row.createCell(columnCount++).setCellValue("Payment Amount");
            row.createCell(columnCount++).setCellValue("Transaction Type Code");
            row.createCell(columnCount++).setCellValue("Purpose Of Payment");
            row.createCell(columnCount++).setCellValue("Beneficiary Addr. Line 1");
            row.createCell(columnCount++).setCellValue("Charge Type");
            row.createCell(columnCount++).setCellValue("Transaction Currency");
            row.createCell(columnCount++).setCellValue("Payment Type");

            String response = Config.loadDataFromPhp("masterfetch?type=bankexport",params,user);
            System.out.println("Bank Export"+response);
            // Each element of the JSON array becomes a map keyed by field name.
            ObservableList<Map<String,Object>> tResponse = FXCollections.observableArrayList((new Gson()).fromJson(response,Map[].class));
            for (Map<String,Object> current: tResponse){
                columnCount = 0;
                Row row2 = sheet.createRow(rowCount++);
                //fill the row
                row2.createCell(columnCount++).setCellValue(current.get("employeeNo").toString());
                row2.createCell(columnCount++).setCellValue(current.get("employeeName").toString());
                //now for bank code
                try {
                    // createCell runs and the index advances before the value is read. So for a
                    // missing key a blank cell already sits in this column, and the catch's empty
                    // cell goes to the next index, which the next field's write then replaces.
                    row2.createCell(columnCount++).setCellValue(current.get("bankCode").toString());
                }catch (Exception i){
                    row2.createCell(columnCount).setCellValue("");
                }
                try {
                    //now lets add the branch code
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("branchCode").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("accountNumber").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        // Gson parses JSON numbers as Double, so a netPay of 1500 is written as
                        // the text "1500.0", not as a numeric cell.
                        row2.createCell(columnCount++).setCellValue(current.get("netPay").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("transactionTypeCode").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("purposeOfPayment").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("addressLine").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("chargeType").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("transactionCurrency").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                    try {
                        row2.createCell(columnCount++).setCellValue(current.get("paymentType").toString());
                    }catch (Exception u){
                        row2.createCell(columnCount).setCellValue("");
                    }
                }catch (Exception i){
                    i.printStackTrace();
                }

            }
            //now for write to the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // The workbook is held in memory until here; a write failure shows a message on
                // the pane and returns, leaving the window open.
                workbook.write(outputStream);
            }catch (Exception ex){
                notificationPane.setText("Could not save the file");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
            stage.close();
        }
    }
    /**
     * Writes the PAYE rows with no header row. Each record becomes one row whose cells follow the
     * key order of its JSON object, so the server's field order sets the column layout.
     */
    public void getPAYEExport(Stage stage, Map<String,Object> params, User user){
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        //Show save file dialog
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Sheet 1");
            int rowCount = 0;
            int columnCount = 0;
            //now let be the paye
            //fetch rows list
            String response = Config.loadDataFromPhp("masterfetch?type=payeexport",params,user);
            System.out.println("Paye "+response);
            ObservableList<Map<String,Object>> tResponse = FXCollections.observableArrayList((new Gson()).fromJson(response,Map[].class));
            for (Map<String,Object> current: tResponse){
                Row row = sheet.createRow(rowCount++);
                // Gson keeps each object's key order, so {"a":1,"b":null} fills column 0 with
                // "1.0" and column 1 with an empty cell.
                for(Map.Entry<String,Object> entry: current.entrySet()){
                    row.createCell(columnCount++).setCellValue(entry.getValue() == null ? "" : entry.getValue().toString());
                }
                // Resetting the column index after each row makes every record start at column 0.
                columnCount = 0;
            }
            //now for write to the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                workbook.write(outputStream);
            }catch (Exception ex){
                notificationPane.setText("Could not save the file");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
            stage.close();
        }
    }
    /**
     * Same layout as the PAYE export, fed by the NHIF endpoint; it also prints every key and value
     * to standard output.
     */
    public void getNHIFExport(Stage stage, Map<String,Object> params, User user){
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        //Show save file dialog
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Sheet 1");
            int rowCount = 0;
            int columnCount = 0;
            //fetch rows list
            String response = Config.loadDataFromPhp("masterfetch?type=nhifexport",params,user);
            ObservableList<Map<String,Object>> tResponse = FXCollections.observableArrayList((new Gson()).fromJson(response,Map[].class));
            for (Map<String,Object> current: tResponse){
                Row row = sheet.createRow(rowCount++);
                for(Map.Entry<String,Object> entry: current.entrySet()){
                    System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    row.createCell(columnCount++).setCellValue(entry.getValue() == null ? "" : entry.getValue().toString());
                }
                columnCount = 0;
            }
            //now for write to the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // A write failure keeps the window open so the user can choose another location.
                workbook.write(outputStream);
            }catch (Exception ex){
                notificationPane.setText("Could not save the file");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
            stage.close();
        }
    }
    /**
     * Same layout as the PAYE export, fed by the NSSF endpoint, with each key and value printed
     * while the rows are filled.
     */
    public void getNSSFExport(Stage stage, Map<String,Object> params, User user){
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().add(extFilter);

        //Show save file dialog
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Sheet 1");
            int rowCount = 0;
            int columnCount = 0;
            //fetch rows list
            String response = Config.loadDataFromPhp("masterfetch?type=nssfexport",params,user);
            // An empty JSON array yields an empty sheet, which is still saved and still closes the
            // window.
            ObservableList<Map<String,Object>> tResponse = FXCollections.observableArrayList((new Gson()).fromJson(response,Map[].class));
            for (Map<String,Object> current: tResponse){
                Row row = sheet.createRow(rowCount++);
                for(Map.Entry<String,Object> entry: current.entrySet()){
                    System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    row.createCell(columnCount++).setCellValue(entry.getValue() == null ? "" : entry.getValue().toString());
                }
                columnCount = 0;
            }
            //now for write to the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                workbook.write(outputStream);
            }catch (Exception ex){
                notificationPane.setText("Could not save the file");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
            // The window closes only once the workbook has been written without an exception.
            stage.close();
        }
    }
}
