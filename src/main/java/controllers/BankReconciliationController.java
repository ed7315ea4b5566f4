/*
 * Runs a bank reconciliation screen in JavaFX. It saves a reconciliation header (bank plus date
 * range), imports bank statement lines from an Excel sheet against that header, and shows the
 * stored lines in a table. setUser must run first: it fills the bank list and supplies the user
 * that every server call and the number series receive. The upload button calls save() first, and
 * only if the server accepts the header does it open the file dialog. It then posts one statement
 * line per sheet row and finally calls loadEntries() to refill the table. The reconNumber label is
 * the shared key: save() fills it for a new header, and both the upload loop and loadEntries read
 * it.
 */
package controllers;

import classes.Bank;
import classes.BankReconciliationEntries;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.NotificationPane;

public class BankReconciliationController implements Initializable 
  {
      
      /**
       * Stays null until setUser runs; save() and both upload paths hand it to the server and to
       * the number series.
       */
      private User user;
      
      @FXML
     private NotificationPane notificationPane;
     
     @FXML
     private VBox holder;
    @FXML
    private Label reconNumber;
    @FXML
    private ComboBox<Bank> bank;
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private Button uploadStatement;
    @FXML private TableView<BankReconciliationEntries> allEntries;
    @FXML private TableColumn date;
    @FXML private TableColumn description;
    @FXML private TableColumn system;
    @FXML private TableColumn bankStatement;
    @FXML private TableColumn matched;
    @FXML private Button cancel;
    @FXML private Button save;
      
      public User getUser() {
        return user;
    }
       public void setUser(User user) {
        this.user = user;
        // The bank combo box gets its choices only here, so until setUser is called no bank can be
        // picked and save() always fails validation.
        bank.setItems(Bank.getAllBanks(user));
    }
     @Override
    public void initialize(URL location, ResourceBundle resources) 
      {
          // PropertyValueFactory looks up a property or getter on BankReconciliationEntries by
          // each name given; a name with no matching accessor leaves that column blank without an
          // error.
          date.setCellValueFactory(
                new PropertyValueFactory<BankReconciliationEntries,String>("transactionDate"));
        description.setCellValueFactory(
                new PropertyValueFactory<BankReconciliationEntries,String>("narrative"));
        system.setCellValueFactory(
                new PropertyValueFactory<BankReconciliationEntries,String>("systemNetAmount"));
        bankStatement.setCellValueFactory(
                new PropertyValueFactory<BankReconciliationEntries,String>("statementNetAmount"));
        matched.setCellValueFactory(
                new PropertyValueFactory<BankReconciliationEntries,String>("matched"));
              
        // The field is replaced by whatever setUpNotificationPane returns, so every later message
        // in this controller goes to that returned pane.
        notificationPane=new Config().setUpNotificationPane(notificationPane, holder);
        
        cancel.setOnAction((ActionEvent 
                event) -> {
                // Closes the window that hosts the cancel button; nothing typed on the screen is
                // saved.
                Stage stage=(Stage)cancel.getScene().getWindow();
                stage.close();
        });
        
        uploadStatement.setOnAction((ActionEvent 
                event) -> {
                // Saving the header first guarantees reconNumber holds a number before any
                // statement line is posted; if save() returns false, the file dialog never opens.
                if(save())
                {
                    FileChooser chooser = new FileChooser();
                chooser.setTitle("Select Excel to Import Transactions from");
                chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
                try 
                    {
                        // The dialog is owned by a new, unshown Stage, not this window; it returns
                        // null when the user cancels, and then nothing is posted.
                        File file = chooser.showOpenDialog(new Stage());
                        boolean newVoucher = false;
                        if (file != null) 
                            {
                                // Only the first sheet is read; try-with-resources closes the
                                // workbook even when the loop throws.
                                try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
                                XSSFSheet ws = wb.getSheetAt(0);
                                int limit = 0;
                                // Row 0 is treated as a header and skipped. The limit is one past
                                // the index of the last row in the sheet.
                                limit = ws.getLastRowNum() + 1;
                                // getLastRowNum is zero-based: a header plus three data rows gives
                                // 3, so limit is 4 and rowIndex runs 1, 2, 3.
                                for (int rowIndex = 1; rowIndex < limit; rowIndex++) 
                                    {
                                      // Each field below is read in its own try block. A blank
                                      // row is skipped; a missing cell makes only that field fall
                                      // back to an empty string or 0, and the line is still posted.
                                      Row myRow = ws.getRow(rowIndex);
                                      if (myRow == null) continue;
                                      System.out.println("Running Line " + rowIndex + " of " + limit);
                                      String transactionDate="";
                                      String valueDate="";
                                      String transactionRef="";
                                      String channelRefId="";
                                      String narrative="";
                                      double debit=0;
                                      double credit=0;
                                      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
                                      try
                                      {
                                          Cell myCell = myRow.getCell(0);
                                          // cellText yields dd-MM-yyyy for date-formatted cells,
                                          // and the three dash-separated parts are reversed into
                                          // yyyy-MM-dd; text with fewer than three parts throws on
                                          // dateDetails[2], and the date falls back to empty.
                                          String[] dateDetails=cellText(myCell).split("-");
                                          transactionDate=dateDetails[2]+"-"+dateDetails[1]+"-"+dateDetails[0];
                                          
                                      }
                                      catch(Exception t)
                                      {
                                          transactionDate="";
                                          t.printStackTrace();
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(1);
                                          String[] dateDetails=cellText(myCell).split("-");
                                          // Same day-month-year reversal as the transaction date,
                                          // applied to column 1.
                                          valueDate=dateDetails[2]+"-"+dateDetails[1]+"-"+dateDetails[0];
                                      }
                                      catch(Exception t)
                                      {
                                          t.printStackTrace();
                                          valueDate="";
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(2);
                                          // Cell.toString gives the cell's text; for a plain
                                          // numeric cell POI renders the double, so a reference
                                          // typed as 12345 arrives as "12345.0".
                                          transactionRef=myCell.toString();
                                      }
                                      catch(Exception t)
                                      {
                                          transactionRef="";
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(3);
                                          channelRefId=myCell.toString();
                                      }
                                      catch(Exception t)
                                      {
                                          channelRefId="";
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(4);
                                          narrative=myCell.toString();
                                      }
                                      catch(Exception t)
                                      {
                                          narrative="";
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(5);
                                          String debitValue=myCell.toString().trim();
                                          System.out.println(debitValue);
                                          // Thousands separators are stripped before parsing, so
                                          // "1,250.50" becomes 1250.5; a blank cell gives "" and
                                          // parseDouble throws, leaving debit at 0.
                                          debitValue=debitValue.replace(",", "");
                                          debit=Double.parseDouble(debitValue);
                                      }
                                      catch(Exception t)
                                      {
                                          t.printStackTrace();
                                          debit=0;
                                      }
                                      try
                                      {
                                          Cell myCell = myRow.getCell(6);
                                          String creditValue=myCell.toString().trim();
                                          System.out.println(creditValue);
                                          creditValue=creditValue.replace(",", "");
                                          // Same parsing as the debit column: "2,000" becomes
                                          // 2000.0, and empty or non-numeric text leaves credit at
                                          // 0.
                                          credit=Double.parseDouble(creditValue);
                                      }
                                      catch(Exception t)
                                      {
                                          t.printStackTrace();
                                          credit=0;
                                      }
                                      
                                      Map<String, Object> params = new LinkedHashMap<>();
                        // Each line is tied to the header through the number in the label, which
                        // save() has just set or confirmed.
                        params.put("reconNumber", reconNumber.getText().trim());
                        params.put("transactionDate", transactionDate);
                        params.put("valueDate", valueDate);
                        params.put("transactionRef", transactionRef);
                        params.put("channelRefId", channelRefId);
                        params.put("narrative", narrative);
                        params.put("debit", debit);
                        params.put("credit", credit);
                        // The reply is only printed; a line the server rejects neither stops the
                        // loop nor shows a message.
                        String response = Config.loadDataFromPhp("mastercreate?type=bankrecstatement", params, user);
                        System.out.println(response);
            
                                    }
                                    
                                    // The table is reloaded once, after every row has been sent.
                                    // If reading the workbook throws partway through, earlier rows
                                    // stay posted and the table is refreshed after the error is shown.
                                    loadEntries();
                                }
                                catch(Exception e1)
                                {
                                    e1.printStackTrace();
                                    notificationPane.setText("The statement file could not be read completely");
                                    notificationPane.setGraphic(Config.getTimesIcon());
                                    notificationPane.show();
                                    loadEntries();
                                }
                            }
                    } 
                    catch (Exception p)
                        {
    // Catches failures outside the workbook block, such as an error while showing the dialog;
    // these are only logged and the table is not reloaded.
    p.printStackTrace();
}
                } 
        });
         
         
      }  
      
      /**
       * Validates all three inputs before stopping, so one notice lists every missing field. It
       * then creates or updates the header on the server and returns the server's status; false
       * also comes back when validation fails, and then no request is sent.
       */
      public boolean save()
      {
          String tRecNo="";
          String tBankCode="";
          String tFromDate="";
          String tToDate="";
          String message="";
          boolean error=false;
          
          try
          {
            // No selection makes getValue() null and the call throws; that and an empty code both
            // end in the same message.
            tBankCode=bank.getValue().getCode()+"";
            if(tBankCode.length()==0)
                throw new Exception();
          }
          catch(Exception p)
          {
           error=true;
          message="Please select the bank to reconcile"; 
          }
          try
          {
            // Any exception from the conversion is reported as a missing start date.
            tFromDate=Config.localDateToString(fromDate.getValue());
          }
          catch(Exception p)
          {
           error=true;
          // Messages are joined by newlines; with no bank and no end date the notice reads "Please
          // select the bank to reconcile" then "Please select the end date" on the next line.
          message=message+(message.length()>0?"\n":"")+"Please select the start date"; 
          }
          try
          {
            tToDate=Config.localDateToString(toDate.getValue());
          }
          catch(Exception p)
          {
           error=true;
          message=message+(message.length()>0?"\n":"")+"Please select the end date"; 
          }
          if(error)
          {
              notificationPane.setText(message);
              notificationPane.setGraphic(Config.getTimesIcon());
              notificationPane.show();
              return false;
          }
          // The series is built on every save, but a number is drawn from it only on the
          // new-record path below.
          NumberSeries ns = new NumberSeries( 62,getUser());
        boolean newRecord = false;
        try 
        {
            tRecNo = reconNumber.getText().trim();
            // An empty label means no header exists yet, so the catch takes the new-record path
            // and draws the next number.
            if (tRecNo.length() == 0) {
                throw new Exception();
            }
        } catch (Exception o) {
            newRecord = true;
            tRecNo = ns.getNextNumber();
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("recNo", tRecNo);
        params.put("bankCode", tBankCode);
        params.put("fromDate", tFromDate);
        params.put("toDate", tToDate);
        String response = Config.loadDataFromPhp("mastercreate?type=bankreconciliation", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        // The number is shown and marked used only when the server accepts a new header; after a
        // failure the label stays empty, so the next save takes the new-record path again.
        if (jr.isStatus() && newRecord) {
            reconNumber.setText(tRecNo);
            ns.updateLastUsed(tRecNo);
        }
        // The server's message is shown on both success and failure, with an icon chosen from its
        // status.
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        return jr.isStatus();
      }
      
      /**
       * Returns text that the date parsing above can split: date-formatted cells become dd-MM-yyyy
       * and all others use toString. A non-numeric cell makes isCellDateFormatted throw
       * IllegalStateException, which falls through to toString; the length check keeps blank cells
       * out of the date test. A null cell throws to the caller, whose catch handles it.
       */
      private static String cellText(Cell cell)
      {
          try
          {
              if (cell.toString().length() > 0 && DateUtil.isCellDateFormatted(cell))
                  return new SimpleDateFormat("dd-MM-yyyy").format(cell.getDateCellValue());
          }
          catch (IllegalStateException e)
          {
          }
          return cell.toString();
      }
      
      public void loadEntries()
      {
       
          // Replaces the table's items with the server's entries for the number now in the label;
          // the trimmed label text is sent even when it is empty.
          allEntries.setItems(new BankReconciliationEntries().getAllEntries(reconNumber.getText().trim(),getUser()));
      }
      
}
