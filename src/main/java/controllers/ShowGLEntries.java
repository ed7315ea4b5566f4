/*
 * Shows the ledger entries of one G/L account and reloads them on a background thread whenever the
 * choice changes. The account comes either from setGlAccount or from the account combo. setUser
 * must come first, since it fills the combo and its user is sent with every fetch. The optional
 * start and end dates narrow the fetch and should be set before the account, because setGlAccount
 * starts loading at once.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.GLEntry;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

import org.controlsfx.control.MaskerPane;

public class ShowGLEntries implements Initializable {

    private User user;
   
    @FXML
    private TableView<GLEntry> allEntries;
    @FXML
    private TableColumn id;
    @FXML
    private TableColumn docNo;
    @FXML
    private TableColumn extDocNo;
    @FXML
    private TableColumn transactionDate;
    @FXML
    private TableColumn description;
    @FXML
    private TableColumn debit;
    @FXML
    private TableColumn credit;
    @FXML
    private TableColumn balance;
    @FXML
    private TableColumn postedBy;
    @FXML
    private HBox filterLabel;

    @FXML
    Label showFilter;
      @FXML
    MaskerPane masker;

    @FXML
    private ComboBox<Account> allAccounts;
    private Account glAccount;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param u the user to set
     */
    public void setUser(User u) {
        this.user = u;
         // Loads the account list synchronously on the calling thread.
         allAccounts.setItems(Account.getAccounts(getUser()));
    }
    
    /**
     * @return the glAccount
     */
    public Account getGlAccount() {
        return glAccount;
    }

    /**
     * @param glAccount the glAccount to set
     */
    public void setGlAccount(Account glAccount) {
        this.glAccount = glAccount;
        allAccounts.setValue(glAccount);
     // The filter label names the account and its code; showEntries then fetches for the account
     // now selected in the combo.
     showFilter.setText("G/L Ledger Entries for G/L Account Name: "+glAccount.getAccountName()+" Code: "+glAccount.getAccountNumber());
     showEntries();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
       
        // PropertyValueFactory looks up each name as a property or getter on GLEntry, so
        // "TransactionId" is read through getTransactionId, and a name with no match leaves that
        // column blank.
        id.setCellValueFactory(new PropertyValueFactory<>("TransactionId"));
        docNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        extDocNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        transactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        description.setCellValueFactory(new PropertyValueFactory<>("Description"));
        debit.setCellValueFactory(new PropertyValueFactory<>("debitString"));
        credit.setCellValueFactory(new PropertyValueFactory<>("creditString"));
        balance.setCellValueFactory(new PropertyValueFactory<>("balanceString"));
        postedBy.setCellValueFactory(new PropertyValueFactory<>("PostedBy"));
        
         // Picking another account refreshes the label and the entries for it.
         allAccounts.setOnAction((ActionEvent e) -> {
            showFilter.setText("G/L Ledger Entries for G/L Account Name: "+allAccounts.getValue().getAccountName()+" Code: "+allAccounts.getValue().getAccountNumber());
            showEntries();
        });
    }
      /**
       * Reads the selected account inside the task, so nothing is fetched unless an account is
       * chosen. With none selected, the lookup throws and the catch clears the table. Results
       * replace the table items on the FX thread, and the masker is hidden again in both cases.
       */
      public void showEntries() {
         Task task = new Task<Void>() {
             @Override
             public Void call() {
                 try {
                Platform.runLater(() -> masker.setVisible(true));
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("accountNumber",allAccounts.getValue().getAccountNumber());
                params.put("startDate", startDate == null ? "" : Config.localDateToString(startDate));
                params.put("endDate", endDate == null ? "" : Config.localDateToString(endDate));
                String response = Config.loadDataFromPhp("masterfetch?type=glentries", params, getUser());
                Gson g = new Gson();
                GLEntry[] response2 = g.fromJson(response, GLEntry[].class
                );
                ObservableList<GLEntry> myEntries = FXCollections.observableArrayList(response2);
                Platform.runLater(() -> {
                    allEntries.getItems().removeAll(allEntries.getItems());
                    allEntries.setItems(myEntries);
                    masker.setVisible(false);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                Platform.runLater(() -> {
                    allEntries.getItems().clear();
                    masker.setVisible(false);
                });
            }
                 return null;
             }
         };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Both stay null unless set, and a null date is sent as an empty string.
     */
    private LocalDate startDate, endDate;

     public void setStartDate(LocalDate myStart) {
        startDate = myStart;
    }

    public void setEndDate(LocalDate myEnd) {
        endDate = myEnd;
    }

}
