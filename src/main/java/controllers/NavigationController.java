/*
 * Shows the entries posted under one document number and date, split across eight tables: general
 * ledger, member, loan, bank, staff, item, customer and vendor. initialize binds each table's
 * columns to GLEntry properties and wires the cancel button. setDocumentDate then starts a chain
 * through loadGl. Each loader runs one background Task that sends the two label values to a
 * masterfetch endpoint through Config.loadDataFromPhp, parses the JSON reply into GLEntry rows for
 * its table, and then starts the next loader. The chain runs in a fixed order, ending with
 * vendors, and moves on even when a fetch fails.
 */
package controllers;

import classes.Config;
import classes.GLEntry;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;

public class NavigationController implements Initializable {

    /**
     * Passed with every request in the chain and read when each task runs, so it must already be
     * set when setDocumentDate triggers loadGl.
     */
    private User user;
    /**
     * Kept only for the getters. The loaders read the trimmed label text rather than these fields,
     * so field and label agree only when both are written through the setters.
     */
    private String documentNo;
    private String documentDate;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
        // Writes a UI control, so call it after FXML injection (docNumber is null before that) and
        // on the FX thread once the window is showing.
        this.docNumber.setText(documentNo);
    }

    public String getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(String documentDate) {
        this.documentDate = documentDate;
        this.docDate.setText(documentDate);
        // Each call starts a fresh chain of eight fetches. A second call while a chain is still
        // running leaves two chains writing the same tables, so each table ends with whichever
        // reply arrives last.
        loadGl();
    }


    private @FXML
    VBox root;
    private @FXML
    Label docNumber;
    private @FXML
    Label docDate;

    /**
     * All eight tables hold GLEntry rows; they differ only in the endpoint that fills them and the
     * property their account column shows.
     */
    private @FXML
    TableView<GLEntry> allGlEntries;
    private @FXML
    TableColumn glColDocNo;
    private @FXML
    TableColumn glColExtNo;
    private @FXML
    TableColumn glColAccountName;
    private @FXML
    TableColumn glColTransactionDate;
    private @FXML
    TableColumn glColDescription;
    private @FXML
    TableColumn glColAmount;
    /**
     * Overlay over the GL table while its fetch runs; both the success path and the failure
     * handler hide it again.
     */
    private @FXML
    MaskerPane glMasker;

    private @FXML
    TableView<GLEntry> allMemberEntries;
    private @FXML
    TableColumn memberColDocNo;
    private @FXML
    TableColumn memberColExtNo;
    private @FXML
    TableColumn memberColMember;
    private @FXML
    TableColumn memberColMemberAccount;
    private @FXML
    TableColumn memberColTransactionDate;
    private @FXML
    TableColumn memberColDescription;
    private @FXML
    TableColumn memberColAmount;
    private @FXML
    MaskerPane memberMasker;

    private @FXML
    TableView<GLEntry> allLoanEntries;
    private @FXML
    TableColumn loanColDocNo;
    private @FXML
    TableColumn loanColExtNo;
    private @FXML
    TableColumn loanColAccount;
    private @FXML
    TableColumn loanColTransactionDate;
    private @FXML
    TableColumn loanColDescription;
    private @FXML
    TableColumn loanColAmount;
    private @FXML
    MaskerPane loanMasker;

    private @FXML
    TableView<GLEntry> allBankEntries;
    private @FXML
    TableColumn bankColDocNo;
    private @FXML
    TableColumn bankColExtNo;
    private @FXML
    TableColumn bankColAccount;
    private @FXML
    TableColumn bankColTransactionDate;
    private @FXML
    TableColumn bankColDescription;
    private @FXML
    TableColumn bankColAmount;
    private @FXML
    MaskerPane bankMasker;


    private @FXML
    TableView<GLEntry> allStaffEntries;
    private @FXML
    TableColumn staffColDocNo;
    private @FXML
    TableColumn staffColExtNo;
    private @FXML
    TableColumn staffColAccount;
    private @FXML
    TableColumn staffColTransType;
    private @FXML
    TableColumn staffColTransactionDate;
    private @FXML
    TableColumn staffColDescription;
    private @FXML
    TableColumn staffColAmount;
    private @FXML
    MaskerPane staffMasker;

    private @FXML
    TableView<GLEntry> allItemEntries;
    private @FXML
    TableColumn itemColDocNo;
    private @FXML
    TableColumn itemColExtNo;
    private @FXML
    TableColumn itemColAccount;
    private @FXML
    TableColumn itemColTransactionDate;
    private @FXML
    TableColumn itemColDescription;
    private @FXML
    TableColumn itemColAmount;
    private @FXML
    MaskerPane itemMasker;


    private @FXML
    TableView<GLEntry> allCustomerEntries;
    private @FXML
    TableColumn customerColDocNo;
    private @FXML
    TableColumn customerColExtNo;
    private @FXML
    TableColumn customerColAccount;
    private @FXML
    TableColumn customerColTransactionDate;
    private @FXML
    TableColumn customerColDescription;
    private @FXML
    TableColumn customerColAmount;
    private @FXML
    MaskerPane customerMasker;


    private @FXML
    TableView<GLEntry> allVendorEntries;
    private @FXML
    TableColumn vendorColDocNo;
    private @FXML
    TableColumn vendorColExtNo;
    private @FXML
    TableColumn vendorColAccount;
    private @FXML
    TableColumn vendorColTransactionDate;
    private @FXML
    TableColumn vendorColDescription;
    private @FXML
    TableColumn vendorColAmount;
    private @FXML
    MaskerPane vendorMasker;


    private @FXML
    Button cancel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Closing the window does not stop the chain: fetches already running keep going and still
        // push rows into this closed window's tables.
        cancel.setOnAction(event -> {
            Stage stage = (Stage)cancel.getScene().getWindow();
            stage.close();
        });


        //gl tables
        glColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        // PropertyValueFactory looks each name up on GLEntry as a ...Property() method or a get...
        // getter. A name with no match leaves that column's cells empty rather than throwing, so
        // these strings must match GLEntry's accessors.
        glColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        glColAccountName.setCellValueFactory(new PropertyValueFactory<>("account"));
        glColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        glColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        glColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        memberColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        memberColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        memberColMember.setCellValueFactory(new PropertyValueFactory<>("member"));
        // The column named for the member account shows transactionType, the same property the
        // staff table shows in its transaction type column.
        memberColMemberAccount.setCellValueFactory(new PropertyValueFactory<>("transactionType"));
        memberColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        memberColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        memberColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        loanColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        loanColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        // Each account column reads a property named after its table (loan here, then bank, staff,
        // item, customer and vendor); the other five columns are bound identically in every table.
        loanColAccount.setCellValueFactory(new PropertyValueFactory<>("loan"));
        loanColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        loanColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        loanColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        bankColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        bankColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        bankColAccount.setCellValueFactory(new PropertyValueFactory<>("bank"));
        bankColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        bankColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        bankColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        staffColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        staffColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        staffColAccount.setCellValueFactory(new PropertyValueFactory<>("staff"));
        // Like the member table, staff has seven columns against six for the rest; the extra one
        // shows transactionType.
        staffColTransType.setCellValueFactory(new PropertyValueFactory<>("transactionType"));
        staffColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        staffColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        staffColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        itemColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        itemColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        itemColAccount.setCellValueFactory(new PropertyValueFactory<>("item"));
        itemColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        itemColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        itemColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        customerColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        customerColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        customerColAccount.setCellValueFactory(new PropertyValueFactory<>("customer"));
        customerColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        customerColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        customerColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        vendorColDocNo.setCellValueFactory(new PropertyValueFactory<>("DocumentNumber"));
        vendorColExtNo.setCellValueFactory(new PropertyValueFactory<>("ExternalDocumentNumber"));
        vendorColAccount.setCellValueFactory(new PropertyValueFactory<>("vendor"));
        vendorColTransactionDate.setCellValueFactory(new PropertyValueFactory<>("TransactionDateTime"));
        vendorColDescription.setCellValueFactory(new PropertyValueFactory<>("Description"));
        vendorColAmount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

    }

    public void loadValues() {

    }


    /**
     * First link of the chain. It returns as soon as the worker thread starts, so callers get no
     * completion signal and the tables fill in later.
     */
    public void loadGl() {

        // If anything in call() throws, for example Gson rejecting the response, Task records the
        // failure and does not rethrow it. The failure handler below hides the masker, tells the
        // user and carries on with the next table in the chain.
        Task glTask = new Task<Void>() {
            @Override
            public Void call() {

                // call() runs on the worker thread, so every UI change goes through
                // Platform.runLater. Those runnables run in the order they are queued, so this
                // show always comes before the setItems and hide queued below.
                Platform.runLater(() -> {
                    glMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                // The labels are read at run time and trimmed, so a label reading " D001 " sends
                // "D001". LinkedHashMap keeps docNo ahead of docDate in the request.
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                // Blocks this worker thread until the reply arrives, which keeps the UI
                // responsive. The type value in the query picks which kind of entries comes back,
                // and it is the main thing that differs between the eight loaders.
                String response = Config.loadDataFromPhp("masterfetch?type=glnavigate", params, getUser());


                // Parsing also stays off the FX thread. A reply of "[]" gives an empty table with
                // the masker still hidden; an unparseable reply makes the task fail instead.
                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allGlEntries.setItems(mEntries);
                    glMasker.setVisible(false);
                });

                // Starts the next fetch only after this one's reply is parsed, so at most one
                // request per chain is in flight; the GL table may still be updating when the
                // member request goes out.
                loadMembers();

                return null;
            }
        };
        // Task failure handlers run on the FX thread, so this touches the masker directly. It
        // continues the chain so one failed table does not leave every later table empty.
        glTask.setOnFailed(event -> {
            glMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the GL entries for this document.").show();
            loadMembers();
        });
        // Daemon, so a fetch still waiting on the server does not keep the JVM alive after the
        // application's windows close.
        Thread glThread = new Thread(glTask);
        glThread.setDaemon(true);
        glThread.start();
    }


    /**
     * Second link, reached from loadGl after success or failure, and it hands on to loadLoans the
     * same way. Calling it directly runs the chain from members onward and skips the GL table.
     */
    public void loadMembers() {

        Task memberTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    memberMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                // The membernavigate reply is shown through the member and transactionType
                // properties bound in initialize.
                String response = Config.loadDataFromPhp("masterfetch?type=membernavigate", params, getUser());


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allMemberEntries.setItems(mEntries);
                    memberMasker.setVisible(false);
                });

                loadLoans();

                return null;
            }
        };
        // Like every failure handler except the last, this continues with the same next loader as
        // the success path, so the table order stays fixed whichever fetches fail.
        memberTask.setOnFailed(event -> {
            memberMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the member entries for this document.").show();
            loadLoans();
        });
        Thread memberThread = new Thread(memberTask);
        memberThread.setDaemon(true);
        memberThread.start();
    }


    /**
     * Third link, filling the loan table and continuing with loadBanks.
     */
    public void loadLoans() {

        Task loanTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    loanMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=loannavigate", params, getUser());


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allLoanEntries.setItems(mEntries);
                    loanMasker.setVisible(false);
                });

                loadBanks();

                return null;
            }
        };
        loanTask.setOnFailed(event -> {
            loanMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the loan entries for this document.").show();
            loadBanks();
        });
        Thread loanThread = new Thread(loanTask);
        loanThread.setDaemon(true);
        loanThread.start();
    }


    /**
     * Fourth link, filling the bank table and continuing with loadStaff.
     */
    public void loadBanks() {

        Task bankTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    bankMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=banknavigate", params, getUser());


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allBankEntries.setItems(mEntries);
                    bankMasker.setVisible(false);
                });

                loadStaff();

                return null;
            }
        };
        bankTask.setOnFailed(event -> {
            bankMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the bank entries for this document.").show();
            loadStaff();
        });
        Thread bankThread = new Thread(bankTask);
        bankThread.setDaemon(true);
        bankThread.start();
    }


    /**
     * Fifth link, filling the staff table and continuing with loadItems. It is one of three
     * loaders that also print their raw reply.
     */
    public void loadStaff() {

        Task staffTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    staffMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=staffnavigate", params, getUser());

                // Prints the whole raw reply before parsing, so a malformed reply still appears on
                // standard output when Gson rejects it and the failure alert shows.
                System.out.println(response + " staff response");


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allStaffEntries.setItems(mEntries);
                    staffMasker.setVisible(false);
                });

                loadItems();

                return null;
            }
        };
        staffTask.setOnFailed(event -> {
            staffMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the staff entries for this document.").show();
            loadItems();
        });
        Thread staffThread = new Thread(staffTask);
        staffThread.setDaemon(true);
        staffThread.start();
    }


    /**
     * Sixth link, filling the item table and continuing with loadCustomer.
     */
    public void loadItems() {

        Task itemTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    itemMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=itemnavigate", params, getUser());


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allItemEntries.setItems(mEntries);
                    itemMasker.setVisible(false);
                });

                loadCustomer();

                return null;
            }
        };
        itemTask.setOnFailed(event -> {
            itemMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the item entries for this document.").show();
            loadCustomer();
        });
        Thread itemThread = new Thread(itemTask);
        itemThread.setDaemon(true);
        itemThread.start();
    }


    /**
     * Seventh link, filling the customer table and continuing with loadVendors.
     */
    public void loadCustomer() {

        Task customerTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    customerMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=customernavigate", params, getUser());

                // Printed before parsing, for the same reason as the staff reply.
                System.out.println(response + " customer response");


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allCustomerEntries.setItems(mEntries);
                    customerMasker.setVisible(false);
                });

                loadVendors();

                return null;
            }
        };
        customerTask.setOnFailed(event -> {
            customerMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the customer entries for this document.").show();
            loadVendors();
        });
        Thread customerThread = new Thread(customerTask);
        customerThread.setDaemon(true);
        customerThread.start();
    }


    /**
     * Last link: it starts no further loader, so the chain ends here after success or failure.
     */
    public void loadVendors() {

        Task vendorTask = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {
                    vendorMasker.setVisible(true);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("docNo", docNumber.getText().trim());
                params.put("docDate", docDate.getText().trim());

                String response = Config.loadDataFromPhp("masterfetch?type=vendornavigate", params, getUser());

                System.out.println(response + " vendor response");


                ObservableList<GLEntry> mEntries = FXCollections.observableArrayList(new Gson().fromJson(response, GLEntry[].class));

                Platform.runLater(() -> {
                    allVendorEntries.setItems(mEntries);
                    vendorMasker.setVisible(false);
                });

                return null;
            }
        };
        // Only hides the masker and alerts; with no next loader, nothing else runs after a vendor
        // failure.
        vendorTask.setOnFailed(event -> {
            vendorMasker.setVisible(false);
            new Alert(Alert.AlertType.ERROR, "Could not load the vendor entries for this document.").show();
        });
        Thread vendorThread = new Thread(vendorTask);
        vendorThread.setDaemon(true);
        vendorThread.start();
    }

}
