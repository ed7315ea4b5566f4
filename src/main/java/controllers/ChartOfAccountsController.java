/*
 * Shows the general ledger chart of accounts as a tree and lets the user add, edit, block, unblock
 * and delete accounts, view statements and view entries. initialize wires the buttons, the search
 * box and the selection listener, but nothing loads until setUser is called, which runs loadData.
 * loadData fetches the nested type/category/sub-category/group structure on a background thread
 * and builds the tree. It also refills the flat myAccounts list, which the search box filters.
 * Actions that change data call a server endpoint, report the reply in notificationPane and reload
 * on success; the new and edit dialogs reload when they close.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.Town;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import sollevia.GLAccountFilter;

import java.io.InputStream;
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ChartOfAccountsController implements Initializable {

    /**
     * Session user sent with every server request and passed to child dialogs; stays null until
     * setUser is called.
     */
    private User user;

   
    //Tree table for accounts

    @FXML
    private TreeTableView<Account> accountsTreeView;

    @FXML
    private TreeTableColumn treeAccountNo;

    @FXML
    private TreeTableColumn treeAccountName;

    @FXML
    private TreeTableColumn treeBalance;

    @FXML
    private TreeTableColumn treeNoOfGl;

    @FXML
    private TreeTableColumn treeLastTrans;

    @FXML
    private TreeTableColumn treePostingallowed;

    
    //buttons
    @FXML
    private JFXButton newAccount;
    @FXML
    private JFXButton editAccount;
    @FXML
    private JFXButton accountStatement;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private JFXButton showEntries;
    @FXML
    private JFXButton deleteAccount;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton blockAccount;
    @FXML
    private JFXButton unblockAccount;
    //notification pane
    @FXML
    MaskerPane masker;
    @FXML
    StackPane stack;
    @FXML
    private NotificationPane notificationPane;
    /**
     * Starts as a fresh pane and is replaced in initialize by the injected notificationPane, so
     * other code can reach this screen's pane through the static field.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
   
    /**
     * Flat list of every account, independent of the tree hierarchy; loadData refills it and the
     * search listener filters it.
     */
    ObservableList<Account> myAccounts = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    /**
     * Storing the user must come before loading, because loadData and the dialogs read it through
     * getUser.
     */
    public void setUser(User user) {
        this.user = user;
        loadData();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Publishes the injected pane; this only works after FXML injection, which is why it
        // happens here and not in the field initializer.
        publicNotificationPane = notificationPane;

        // Opens the create dialog as an application-modal window; showAndWait blocks this handler
        // until the dialog closes.
        newAccount.setOnAction((ActionEvent event) -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/fxml/newGlAccount.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                CreateGLAccount controller = loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                stage.setTitle("New G/L Account");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                // Hiding fires on every close, including a cancel or the Escape handler above, so
                // the tree is reloaded even when nothing was saved.
                stage.setOnHiding((WindowEvent windowEvent) -> {
                    loadData();
                });
                stage.showAndWait();
            } catch (NullPointerException e1) {
            } catch (Exception i) {
                notificationPane.setText("We encountered an error while loading the new GL Screen. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

        // Reuses the create dialog for editing by giving it the selected account and the update
        // endpoint instead of the create flow.
        editAccount.setOnAction((ActionEvent event)->{
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                
                // With nothing selected, getSelectedItem() is null and this throws
                // NullPointerException before any window is shown; the empty catch below makes the
                // click do nothing.
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                
                VBox itemPane;
                try (InputStream in = getClass().getResource("/fxml/newGlAccount.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                CreateGLAccount controller = loader.getController();
                controller.setGlAccount(account);
                // The create handler never calls setServerUrl, so this call is what sends the edit
                // dialog's save to the update endpoint.
                controller.setServerUrl("masterupdate?type=glaccount");
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                stage.setTitle("Edit G/L Account");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setOnHiding((WindowEvent windowEvent) -> {
                    loadData();
                });
                stage.showAndWait();
            } catch (NullPointerException e1) {
            } catch (Exception i) {
                notificationPane.setText("We encountered an error while loading the edit GL Screen. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        
        });
        
        
        // Opens the statement filter for the selected account with the report name
        // "accountstatement"; unlike the create and edit dialogs it does not reload the tree on
        // close.
        accountStatement.setOnAction((ActionEvent event)->{
            try{
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/filtersfxml/glaccountfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                GLAccountFilter controller = loader.getController();
                // The selection is read only after the FXML has loaded; if nothing is selected,
                // the NullPointerException is printed and no notification is shown, because that
                // catch comes before the general one.
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                controller.setAccount(account);
                controller.setUser(getUser());
                controller.setReportName("accountstatement");
                stage.setTitle("View G/L Account Statement");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.showAndWait();
            }catch (NullPointerException t){ t.printStackTrace(); }catch(Exception i){ i.printStackTrace();
            notificationPane.setText("We encountered an error while loading the G/L Account filter. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
        // Clearing the text fires the search listener, which briefly shows a flat list of all
        // accounts; loadData then replaces it with the full hierarchy once the background fetch
        // finishes.
        clearFilter.setOnAction((ActionEvent event)->{
            search.setText("");
            loadData();
        });
        
        // Replaces the tree with a single-level list of matching accounts from myAccounts, so
        // group and category headers are dropped while a filter is active.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Matching ignores case and surrounding spaces: typing " Cash " becomes "cash" and
            // matches an account named "Petty Cash". An empty string is contained in every value,
            // so blank input lists every account.
            String searchString = newValue.trim().toLowerCase();
            ObservableList<Account> allAccounts = FXCollections.observableArrayList();
            for(int b=0; b<myAccounts.size(); b++){
                Account current = myAccounts.get(b);
                String accountNo = "", accountName = "", balance = "", noGl = "";
                
                try{ accountNo = current.getAccountNumber().toLowerCase(); }catch(Exception y){ accountNo = "";}
                try{ accountName = current.getAccountName().toLowerCase(); }catch(Exception y){ accountName = ""; }
                try{ balance = current.getAccountBalance()+""; }catch(Exception y){ balance = "";}
                try{ noGl = current.getNoOfGlEntries()+""; }catch(Exception y){ noGl = "";}
                // Balance and entry count are compared as their string forms, so typing "10"
                // matches account number "1001" as well as any balance or count whose text
                // contains "10".
                if(accountNo.contains(searchString) || accountName.contains(searchString) || balance.contains(searchString) || noGl.contains(searchString)){
                    allAccounts.add(current);
                }
                
                
            }
            // A name-only Account acts as the root label, the same way loadData labels its header
            // rows.
            TreeItem found = new TreeItem(new Account("Chart of Accounts"));
            found.setExpanded(true);
            allAccounts.forEach(a -> found.getChildren().add(new TreeItem(a)));
            accountsTreeView.setRoot(found);
            
            
            
        });
        
        
        // Enables delete and show-entries, and offers only the block or unblock action that fits
        // the account's current posting flag; a cleared selection (null) leaves the buttons as
        // they were.
        accountsTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            if(newSelection != null){
                deleteAccount.setDisable(false);
                showEntries.setDisable(false);
                // Header rows are also Account objects, so they pass this check like real
                // accounts.
                if(newSelection.getValue().isPostingAllowed()){
                    unblockAccount.setDisable(true);
                    blockAccount.setDisable(false);
                }else{
                    unblockAccount.setDisable(false);
                    blockAccount.setDisable(true);
                }
            }
        });
        
        
        // Any failure, including having no selection, is swallowed, so the click simply does
        // nothing.
        showEntries.setOnAction((ActionEvent event)-> {
            
            try{
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                showEntries(account);
            }catch(Exception e1){ }
        });
        
        // Each factory looks up the named property on the Account held by the row's TreeItem,
        // using a ...Property() method or else a getter; the balance and count columns read their
        // string forms.
        treeAccountNo.setCellValueFactory(new TreeItemPropertyValueFactory("accountNumber"));
        treeAccountName.setCellValueFactory(new TreeItemPropertyValueFactory("accountName"));
        treeBalance.setCellValueFactory(new TreeItemPropertyValueFactory("accountBalanceString"));
        treeNoOfGl.setCellValueFactory(new TreeItemPropertyValueFactory("noOfTransactionString"));
        treeLastTrans.setCellValueFactory(new TreeItemPropertyValueFactory("lastTransactionDate"));
        treePostingallowed.setCellValueFactory(new TreeItemPropertyValueFactory("postingAllowed"));
        
        // Deletes right away using only the selected account number; a missing selection throws
        // inside the try and is ignored.
        deleteAccount.setOnAction((ActionEvent event)->{
            
            try{
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                deleteAccount(account.getAccountNumber());
            }catch(Exception e1){ }
        });
        
        
        
        
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        
        refresh.setOnAction((ActionEvent event)-> {
            loadData();
        });
        
        // Unblocking sets posting allowed to true through updateAccount; the selection listener
        // keeps this button disabled for accounts that already allow posting.
        unblockAccount.setOnAction((ActionEvent event)->{
            try{
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                unBlockAccount(account);
            }catch(NullPointerException e1){ }
        });
        
        blockAccount.setOnAction((ActionEvent event)->{
            try{
                Account account = accountsTreeView.getSelectionModel().getSelectedItem().getValue();
                blockAccount(account);
            }catch(NullPointerException e1){ }
        });
        
        
    }

    /**
     * Fetches the hierarchy and the flat account list off the JavaFX thread, then publishes both
     * to the UI in a single runLater call. Any missing key or parse error aborts the whole load
     * and shows the error banner instead of a partial tree.
     */
    public void loadData(){
        Task task1 = new Task<Void>() {
            @Override public Void call(){                
                try {
                    // Disables the selection-dependent buttons because the tree is about to be
                    // replaced, which also drops the current selection; the masker covers the view
                    // while loading.
                    Platform.runLater(()->{
                        unblockAccount.setDisable(true);
                        blockAccount.setDisable(true);
                        deleteAccount.setDisable(true);
                        showEntries.setDisable(true);
                        
                        masker.setVisible(true);
                    });
                    
                    // Blocking network call, which is why it runs inside the Task rather than on
                    // the UI thread.
                    String response = Config.loadDataFromPhp("masterfetch?type=chartofaccountslist", new LinkedHashMap<>(), getUser());
                    System.out.println(response);
                    
                    Gson gson = new Gson();

                    ObservableList<Map> tResponse;
                    // The top level is an array of account types; each element is read as a Map of
                    // its fields.
                    tResponse = FXCollections.observableArrayList(gson.fromJson(response, Map[].class));
                    
                    // Tree shape built below: root, then type, category, sub-category, group and
                    // account. At each level the nested headers are added before the accounts
                    // attached directly to that level.
                    TreeItem coa = new TreeItem(new Account("Chart of Accounts"));
                    coa.setExpanded(true);
                    
                    for(Map level1: tResponse){
                        // A missing key makes get() return null and toString() throw, which lands
                        // in the catch block and shows the load error.
                        String type = level1.get("type_name").toString();
                        
                        TreeItem level1Item = new TreeItem(new Account(type));
                        ObservableList<Map> categories = FXCollections.observableArrayList(gson.fromJson(level1.get("categories").toString(), Map[].class));
                        for(Map category: categories){
                            TreeItem categoryItem = new TreeItem(new Account(category.get("category_name").toString()));
                            categoryItem.setExpanded(true);
                            ObservableList<Map> subCategories = FXCollections.observableArrayList(gson.fromJson(category.get("subCategories").toString(), Map[].class));
                            for(Map subCategory: subCategories){
                                TreeItem subCategoryItem = new TreeItem(new Account(subCategory.get("sub_category_name").toString()));
                                subCategoryItem.setExpanded(true);
                                
                                ObservableList<Map> groups = FXCollections.observableArrayList(gson.fromJson(subCategory.get("groups").toString(), Map[].class));
                                for(Map group: groups){
                                    TreeItem groupItem = new TreeItem(new Account(group.get("name").toString())); 
                                    groupItem.setExpanded(true);
                                    
                                    // Nested arrays come back as Map values, so each is turned to
                                    // a string and parsed again, this time straight into Account
                                    // objects for the leaf rows.
                                    ObservableList<Account> groupAccounts = FXCollections.observableArrayList(gson.fromJson(group.get("accounts").toString(), Account[].class));
                                    for(Account tAccount: groupAccounts){ groupItem.getChildren().add(new TreeItem(tAccount)); }
                                    
                                    subCategoryItem.getChildren().add(groupItem);
                                }
                                
                                // Accounts attached directly to the sub-category are added after
                                // its groups, so they appear below them.
                                ObservableList<Account> subCategoryAccounts = FXCollections.observableArrayList(gson.fromJson(subCategory.get("accounts").toString(), Account[].class));
                                for(Account tAccount: subCategoryAccounts){
                                    subCategoryItem.getChildren().add(new TreeItem(tAccount));
                                }
                                categoryItem.getChildren().add(subCategoryItem);
                            }
                            
                            
                            // Category-level accounts follow all of the category's sub-categories.
                            ObservableList<Account> categoryAccounts = FXCollections.observableArrayList(gson.fromJson(category.get("accounts").toString(), Account[].class));
                                for(Account tAccount: categoryAccounts){
                                    categoryItem.getChildren().add(new TreeItem(tAccount));
                                }
                            level1Item.getChildren().add(categoryItem);
                        }
                        
                        
                        // Type-level accounts follow all of the type's categories.
                        ObservableList<Account> level1Accounts = FXCollections.observableArrayList(gson.fromJson(level1.get("accounts").toString(), Account[].class));
                                for(Account tAccount: level1Accounts){
                                    level1Item.getChildren().add(new TreeItem(tAccount));
                                }
                        
                        level1Item.setExpanded(true);
                        
                        coa.getChildren().add(level1Item);
                        
                    }
                    
                    
                    // A second request, separate from the hierarchy response, supplies the flat
                    // list the search box filters.
                    ObservableList<Account> fetchedAccounts = FXCollections.observableArrayList(Account.getAccounts(getUser()));
                    // The tree and the search list are swapped in together on the JavaFX thread,
                    // since scene-graph nodes must not be changed from the background thread.
                    Platform.runLater(()->{
                    accountsTreeView.setRoot(coa);
                    myAccounts.setAll(fetchedAccounts);
                    masker.setVisible(false);
                });
                    
                } catch (Exception ty) {
                    ty.printStackTrace();
                    // Hides the masker on failure as well, so the view is not left covered.
                    Platform.runLater(()->{
                        masker.setVisible(false);
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.setText("We encountered an error while loading the chart of accounts. Please try again");
                        notificationPane.show();
                    });
                }
                return null;
            }
        };    
        // Daemon threads do not keep the JVM alive after the window closes.
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
    }
    
    /**
     * Blocking means setting posting allowed to false; the server also receives the opposite value
     * as the current status.
     */
    public void blockAccount(Account account){
        updateAccount(account.getAccountNumber(), false);
    }
    
    public void unBlockAccount(Account account){
        updateAccount(account.getAccountNumber(), true);
    }
    
    /**
     * Sends the status change on the calling thread and reports the server's message; only a
     * successful reply triggers a reload.
     */
    public void updateAccount(String accountNumber, boolean newStatus){
        try{
            notificationPane.hide();
            // The previous status is assumed to be the opposite of the new one; for example,
            // blockAccount passes false, so the request carries currentStatus=true and
            // newStatus=false.
            boolean oldStatus = !newStatus;
            
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("accountNumber", accountNumber);
            params.put("currentStatus", oldStatus);
            params.put("newStatus", newStatus);
            
            // The reply is expected as JSON with a status flag and a message, which are read
            // through JsonResponses.
            String response = Config.loadDataFromPhp("masterupdate?type=chartofaccounts", params, getUser());
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);

            // A null or empty response makes fromJson return null, so this call throws and the
            // generic error banner is shown instead.
            if (jr.isStatus()) {
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
                loadData();
            } else {
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }
            
        }catch(Exception y){
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.setText("We experienced an error while trying to update the chart of accounts. Please try again.");
            notificationPane.show();
        }
    }
    
    /**
     * Same request-and-report pattern as updateAccount, using the delete endpoint keyed only by
     * account number.
     */
    public void deleteAccount(String aNumber) {
        try {
            notificationPane.hide();
            
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("accountNumber", aNumber);
            
            String response = Config.loadDataFromPhp("masterdelete?type=glaccount", params, getUser());
            
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);

            // On success the tree is reloaded so the removed account disappears; on refusal the
            // server's message is shown and the tree is left unchanged.
            if (jr.isStatus()) {
                
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();

                loadData();
            } else {
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText(jr.getMessage());
                notificationPane.show();
            }
        } catch (Exception y) {
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.setText("We experienced an error while trying to delete the account. Please try again.");
            notificationPane.show();
        }
    }
    
    /**
     * Opens the entries window for one account using this screen's user and no date range.
     */
    public void showEntries(Account account){
        try{
        FXMLLoader loader = new FXMLLoader();
        VBox entriesPane;
        try (InputStream in = getClass().getResource("/fxml/glentries.fxml").openStream()) {
            entriesPane = loader.load(in);
        }
        // The scene gets a fixed 1375×652 size instead of the FXML's preferred size.
        Scene scene = new Scene(entriesPane, 1375, 652);
        
        ShowGLEntries controller = loader.getController();
        controller.setUser(getUser());
        controller.setGlAccount(account);
        
        Stage stage = new Stage();
        
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {
                KeyCode key = t.getCode();
                if (key == KeyCode.ESCAPE) {
                    stage.close();
                }
            }
        });
        stage.setScene(scene);

        stage.setTitle("Show Entries");
        // show() rather than showAndWait(): the entries window is non-modal, so several can be
        // open at once alongside this screen.
        stage.show();
        }catch(Exception j){ j.printStackTrace();}
    }
   
    /**
     * Variant for callers that already hold a date range and a user; the user passed in is used
     * rather than this controller's own user.
     */
    public void showEntries(Account account, LocalDate startDate, LocalDate endDate, ObservableList<Town> allTowns, String office, String addedBy, User user){
        try{
        FXMLLoader loader = new FXMLLoader();
        VBox entriesPane;
        try (InputStream in = getClass().getResource("/fxml/glentries.fxml").openStream()) {
            entriesPane = loader.load(in);
        }
        Scene scene = new Scene(entriesPane, 1375, 652);
        
        ShowGLEntries controller = loader.getController();
        controller.setUser(user);
        // The start and end dates are set on the entries controller before the account is handed
        // over.
        controller.setStartDate(startDate);
        controller.setEndDate(endDate);
        controller.setGlAccount(account);
        
        Stage stage = new Stage();
        
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {
                KeyCode key = t.getCode();
                if (key == KeyCode.ESCAPE) {
                    stage.close();
                }
            }
        });
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {
                KeyCode key = t.getCode();
                if (key == KeyCode.ESCAPE) {
                    stage.close();
                }
            }
        });
        stage.setScene(scene);

        stage.setTitle("Show Entries");
        stage.show();
        }catch(Exception j){ j.printStackTrace();}
    }

}
