/*
 * Lists customer receipts for one user and posted state, and lets the user filter, view, print,
 * create, edit, post and delete them. loadReceipts fetches on a daemon background thread, then on
 * the JavaFX thread replaces both the table's items and the toSearch copy that the search box
 * filters. Create and edit open the same customerreceipt.fxml form in a modal window, and hiding
 * that window queues a reload. Post and delete send the selected receipt number with the current
 * user, show the response in the notification bar, and reload only when the status is true.
 * loadReceipts reads posted and the user when its queued runnable runs, not when it is called.
 */
package controllers;

import classes.Config;
import classes.CustomerReceipt;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class CustomerReceiptsController implements Initializable {

    /**
     * Sent with every fetch, post and delete request, and handed on to the create and edit forms.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Chooses which receipts loadReceipts asks for; when set to true, the new, post and delete
     * buttons are disabled.
     */
    private boolean posted;
    /**
     * Unfiltered list from the last load; the search listener always filters this copy rather than
     * the table's current items, so widening a query brings rows back.
     */
    ObservableList<CustomerReceipt> toSearch = FXCollections.observableArrayList();
    public boolean isPosted() {
        return posted;
    }

    /**
     * Passing false re-enables nothing that was already disabled. It touches injected buttons, so
     * it must run after FXML loading.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        if(posted) {
            deleteReceipt.setDisable(true);
            postReceipt.setDisable(true);
            newReceipt.setDisable(true);
        }
    }
    @FXML
    private JFXButton newReceipt;

    @FXML
    private JFXButton editReceipt;
    @FXML
    private JFXButton deleteReceipt;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton viewReceipt;
    @FXML
    private JFXButton printReceipt;

    @FXML
    private StackPane holder;

    @FXML
    private MaskerPane masker;

    @FXML
    private TableView<CustomerReceipt> allReceipts;

    @FXML
    private TableColumn receiptNo;

    @FXML
    private TableColumn customerName;

    @FXML
    private TableColumn paymentDate;
@FXML
SplitPane splitPane;

    @FXML
    private TableColumn paymentMethod;
    @FXML
    private TableColumn bank;

    @FXML
    private TableColumn amount;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private TextField search;

    @FXML
    private JFXButton clearFilter;
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The split pane becomes the notification pane's content, so messages slide over the table
        // area.
        notificationPane.setContent(splitPane);
        notificationPane.showFromTopProperty();

        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);

        notificationPane.setCloseButtonVisible(true);
        // PropertyValueFactory finds getters by property name on CustomerReceipt; the amount
        // column reads amountString, not amount.
        this.receiptNo.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("receiptNo"));
        this.customerName.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("customer"));
        this.paymentDate.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("paymentDate"));
        this.paymentMethod.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("paymentMethod"));
        this.bank.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("bank"));
        this.amount.setCellValueFactory(new PropertyValueFactory<CustomerReceipt, String>("amountString"));

        refresh.setOnAction(e ->{
            this.loadReceipts();
        });


        // View and print both call a method on a fresh CustomerReceipt and pass the selected row;
        // with no selection that argument is null.
        viewReceipt.setOnAction(e ->{
            CustomerReceipt receipt=allReceipts.getSelectionModel().getSelectedItem();
            CustomerReceipt tReceipt=new CustomerReceipt();
            tReceipt.showReceipt(receipt);
        });

        printReceipt.setOnAction(e ->{
            CustomerReceipt receipt=allReceipts.getSelectionModel().getSelectedItem();
            CustomerReceipt tReceipt=new CustomerReceipt();
            tReceipt.printReceipt(receipt);
        });

        // Runs on every text change and rebuilds the table from toSearch. A receipt is kept if the
        // lower-cased query occurs in its receipt number, customer name, payment method, payment
        // date, bank name or amount; for example "ban" keeps a receipt whose bank name is "Bank
        // A".
        search.textProperty().addListener((observable, oldValue, newValue) -> {

            ObservableList<CustomerReceipt> afterSearch= FXCollections.observableArrayList();
            for(int b=0; b < toSearch.size(); b++){
                CustomerReceipt current=toSearch.get(b);
                String tCustomerName="";
                // Any exception while reading the customer, bank or payment method leaves that
                // field empty, so the receipt can still match on its other fields.
                try{
                    tCustomerName=current.getCustomer().getCustomerName();
                    if(tCustomerName.equals(null)){
                        tCustomerName="";
                    }
                }catch(Exception t){
                    tCustomerName="";
                }
                String tBankName="";
                try{
                    tBankName=current.getBank().getBankName();
                    if(tBankName.equals(null)){
                        tBankName="";
                    }
                }catch(Exception t){
                    tBankName="";
                }

                String tPaymentMethodName="";
                try{
                    tPaymentMethodName=current.getPaymentMethod().getPaymentMethod();
                    if(tPaymentMethodName.equals(null)){
                        tPaymentMethodName="";
                    }
                }catch(Exception t){
                    tPaymentMethodName="";
                }

                // The amount is matched through its plain string form made by concatenation.
                String tTotal=current.getAmount()+"";
                if( current.getReceiptNo().toLowerCase().contains(newValue.toLowerCase())||
                        tCustomerName.toLowerCase().contains(newValue.toLowerCase())||
                        tPaymentMethodName.toLowerCase().contains(newValue.toLowerCase())||
                        current.getPaymentDate().toLowerCase().contains(newValue.toLowerCase())||
                        tBankName.toLowerCase().contains(newValue.toLowerCase())||
                        tTotal.contains(newValue.toLowerCase())
                        ){
                    afterSearch.add(current);
                }
            }

            // This empties the list the table holds, which is never the toSearch list, so the
            // filter source survives every keystroke.
            allReceipts.getItems().removeAll(allReceipts.getItems());
            allReceipts.setItems(afterSearch);


        });

        // With no selection, getReceiptNo throws a NullPointerException that the outer catch
        // swallows, so nothing happens. The request is sent only after the user confirms with OK.
        postReceipt.setOnAction(e->{
            try {
                CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();
                String receiptNo = receipt.getReceiptNo();
                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the customer receipt results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post customer receipt number " + receiptNo+"?");

                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {
                        try {
                            // post customer receipt
                            JsonResponses jr = new CustomerReceipt().postReceipt(receiptNo,getUser());

                            // bring notification bar
                            if (jr.isStatus()) {
                                // loadReceipts only queues the fetch, so the message below appears
                                // before the table refreshes.
                                this.loadReceipts();
                            }
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        } catch (Exception t) {
                            notificationPane.setText("We encountered an error while posting the customer receipt. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while posting the customer receipt. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }catch (NullPointerException e1){
                //do nothing
            }
        });

        // The form's controller gets only the user, whereas editReceipt also passes a receipt.
        newReceipt.setOnAction(e->{
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/fxml/customerreceipt.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                CustomerReceiptController controller = loader.getController();
                controller.setUser(getUser());
                Scene editCustomer = new Scene(itemPane);
                Stage stage = new Stage();
                // Escape closes the window, which fires the hiding handler and so reloads the
                // list.
                editCustomer.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editCustomer);

                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Create Customer Receipt");
                // show() does not block, so the hiding handler set next is in place before the
                // user can close the window.
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadReceipts();
                            }
                        });

                    }
                });
            } catch (Exception j) {
             j.printStackTrace();
            }
        });

        // Each row handles its own clicks: a double click on a non-empty row opens the current
        // selection for editing, which the first click of that double click has already set to
        // this row.
        allReceipts.setRowFactory(tv -> {
            TableRow<CustomerReceipt> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty()) ) {
                    CustomerReceipt receipt= allReceipts.getSelectionModel().getSelectedItem();
                    if(!receipt.equals(null)){
                        editReceipt(receipt);
                    }
                }
            });
            return row ;
        });

        // A selected receipt with an empty number is not opened; with no selection the
        // NullPointerException is swallowed.
        editReceipt.setOnAction(event -> {
            try {
                CustomerReceipt selected = allReceipts.getSelectionModel().getSelectedItem();
                if (!selected.equals(null)) {
                   if(selected.getReceiptNo().equals("")){

                   }else {
                       editReceipt(selected);
                   }
                }
            } catch (NullPointerException e) {


            }
        });

        // Deletes with no confirmation. A missing selection is ignored, and request errors are
        // shown in the notification bar.
        // The list reloads only on success.
        deleteReceipt.setOnAction(e -> {
            try {
                CustomerReceipt receipt = allReceipts.getSelectionModel().getSelectedItem();
                String tReceiptNo = receipt.getReceiptNo();
                    try {
                        JsonResponses jr = new CustomerReceipt().deleteReceipt(tReceiptNo,getUser());
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        if(jr.isStatus()){
                          this.loadReceipts();
                        }
                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while deleting the customer receipt. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }

            } catch (Exception e1) {
            }
        });
        clearFilter.setOnAction(e ->{
            this.search.setText("");
            this.loadReceipts();
        });
        // The first load is queued, so setUser and setPosted called right after the view loads on
        // the JavaFX thread are seen by it.
        this.loadReceipts();
    }

    /**
     * Queued with runLater, then moved to a worker thread, so the server call does not freeze the
     * UI while the masker covers the table.
     */
    public void loadReceipts(){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                masker.setVisible(true);
                // posted and the user are captured on the JavaFX thread before the worker starts,
                // so the worker reads no controller fields.
                boolean tPosted = posted;
                User tUser = getUser();
                Thread fetcher = new Thread(() -> {
                    try {
                        // The receipts are fetched twice to get two separate lists, one for the
                        // table and one for toSearch, because the search listener clears the
                        // table's list with removeAll.
                        ObservableList<CustomerReceipt> tItems = new CustomerReceipt().getAllReceipts(tPosted, tUser);
                        ObservableList<CustomerReceipt> tSearch = new CustomerReceipt().getAllReceipts(tPosted, tUser);
                        Platform.runLater(() -> {
                            allReceipts.setItems(tItems);
                            toSearch = tSearch;
                        });
                    } finally {
                        // Hidden in finally, so a failed fetch still removes the masker even
                        // though the exception ends the thread.
                        Platform.runLater(() -> masker.setVisible(false));
                    }
                });
                // A daemon thread does not keep the JVM running after the application's windows
                // close.
                fetcher.setDaemon(true);
                fetcher.start();
            }
        });


    }

    /**
     * Opens the receipt form with the given receipt loaded and blocks in showAndWait until it
     * closes; the hiding handler then queues a reload. Any failure while loading or setting up
     * shows an error alert instead.
     */
    public void editReceipt(CustomerReceipt receipt){

        //call the fxml file here
        try {
            FXMLLoader loader=new FXMLLoader();
            VBox itemPane;
            try (InputStream in = getClass().getResource("/fxml/customerreceipt.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            // Fixed at 873 by 396, whereas the create window sizes to its content.
            Scene editReceipt = new Scene(itemPane,873,396);
            Stage stage = new Stage();
            editReceipt.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editReceipt);
            CustomerReceiptController controller = loader.getController();
            controller.setUser(getUser());
            controller.setReceipt(receipt);

            stage.setTitle("Edit Receipt");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception e){

            }

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadReceipts();
                        }
                    });

                }
            });
            stage.showAndWait();

        } catch (Exception p) {

            p.printStackTrace();
            Alert alert=new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit customer receipt screen. Please contact support");
            alert.showAndWait();

        }
    }

}
