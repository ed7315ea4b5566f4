/*
 * Drives a journal card window where a user creates or reopens a journal, adds lines one at a time
 * or imports them from an .xlsx sheet, and then posts or reverses the journal. All persistence
 * goes through Config.loadDataFromPhp with an endpoint string, a parameter map and the current
 * user. The journalNo label is the shared key: save() gives it a number from a NumberSeries when
 * it is empty, and addLine, post and the import each call save() first so a header exists before
 * anything refers to it. Choosing an account type loads the matching account list and transaction
 * types on a background thread, and the search button, addLine and the import all depend on that
 * type. The static fields let other classes reach the table, total label and notification pane of
 * the most recently initialized card.
 */
package controllers;

import classes.Account;
import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.FixedAssets;
import classes.Investment;
import classes.Journal;
import classes.JournalLines;
import classes.JsonResponses;
import classes.Loan;
import classes.Member;
import classes.NumberSeries;
import classes.ShopItem;
import classes.TransactionTypes;
import classes.User;
import classes.Vehicle;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.File;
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
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * The user and journal are set from outside after the FXML load. Every backend call passes
 * getUser(), so setUser is expected to be called before the user acts on the window.
 */
public class JournalCardController implements Initializable {

    /**
     * Passed to every backend request and to each account-list lookup made by this controller.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private Journal journal;

    public Journal getJournal() {
        return journal;
    }

    /**
     * Fills the card from an existing journal and locks it by status. A posted journal disables
     * line entry, import, post, save and the table, and enables reverse. A reversed journal also
     * disables reverse, so a journal that is both posted and reversed ends with all of these
     * disabled. The lines are then loaded for the number just written to the label.
     */
    public void setJournal(Journal journal) {
        this.journal = journal;
        journalNo.setText(journal.getJournalNo());
        try {
            // If the stored date string cannot be parsed, the exception is swallowed and the
            // picker keeps its current value.
            journalDate.setValue(Config.stringToLocalDate(journal.getTransactionDate()));
        } catch (Exception y) {
        }

        if (journal.isPosted()) {
            addLine.setDisable(true);
            uploadEntries.setDisable(true);
            post.setDisable(true);
            save.setDisable(true);
            reverse.setDisable(false);
            allLines.setDisable(true);
        }
        // Checked after the posted block, so for a journal that is both posted and reversed this
        // overrides the reverse.setDisable(false) set just above.
        if (journal.isReversed()) {
            reverse.setDisable(true);
            allLines.setDisable(true);
        }

        // loadLines reads the journal number from the label, so the label must be set before this
        // call.
        loadLines();
    }

    @FXML
    private Label journalNo;
    @FXML
    private DatePicker journalDate;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TitledPane journalLines;
    @FXML
    private ComboBox<String> accountType;
    /**
     * Raw type because its items change class with the account type: Bank, Customer, Vendor,
     * Member, Vehicle, Account, Loan, Investment, FixedAssets or ShopItem. addLine casts the
     * selected value back to the class for the chosen type.
     */
    @FXML
    private ComboBox account;
    @FXML
    private Button search;
    @FXML
    private Button uploadEntries;
    /**
     * Refilled each time the account type changes. addLine sends the selected item's code, or an
     * empty code when nothing is selected.
     */
    @FXML
    private ComboBox<TransactionTypes> transactionType;
    @FXML
    private TextField externalDocNo;
    @FXML
    private TextField description;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton addLine;
    @FXML
    private TableView<JournalLines> allLines;
    @FXML
    private TableColumn colAccountType;
    @FXML
    private TableColumn colAccountNo;
    @FXML
    private TableColumn colAccountName;
    @FXML
    private TableColumn colTransactionType;
    @FXML
    private TableColumn colExternalDocNo;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colRemove;
    @FXML
    private TableColumn colDebit;
    @FXML
    private TableColumn colCredit;
    @FXML
    private JFXButton cancel;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton reverse;
    @FXML
    private Label totalAmount;
    /**
     * initialize replaces these placeholder controls with the injected ones, so other classes
     * reach the card loaded most recently. When several cards are open, they point at the last
     * one.
     */
    public static Label totalAmountPublic = new Label();
    public static TableView<JournalLines> publicLines = new TableView();
    public static NotificationPane publicNotificationPane = new NotificationPane();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        totalAmountPublic = totalAmount;
        publicLines = allLines;
        publicNotificationPane = notificationPane;
        // publicNotificationPane was captured from the injected pane before this line replaces the
        // field with the value returned by setUpNotificationPane.
        notificationPane = new Config().setUpNotificationPane(notificationPane, journalLines);
        // Each control gets its own ValidationSupport with an empty-value validator that marks the
        // field as required. addLine and post still do their own checks before sending anything.
        new ValidationSupport().registerValidator(journalDate, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(description, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(amount, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(accountType, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(account, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(amount, Validator.createEmptyValidator("Required"));
        // The field is replaced by the control that setDoubleTextField returns. addLine still
        // parses its text with Double.parseDouble and reports a failure.
        amount = new Config().setDoubleTextField(amount);

        // PropertyValueFactory resolves each name against JournalLines by JavaBeans convention.
        // For example, "accountNo" reads accountNoProperty() or getAccountNo(), so renaming a
        // getter blanks its column without an error.
        colAccountType.setCellValueFactory(new PropertyValueFactory("accountType"));
        colAccountNo.setCellValueFactory(new PropertyValueFactory("accountNo"));
        colAccountName.setCellValueFactory(new PropertyValueFactory("accountName"));
        colTransactionType.setCellValueFactory(new PropertyValueFactory("transactionType"));
        colExternalDocNo.setCellValueFactory(new PropertyValueFactory("externalDocNo"));
        colDescription.setCellValueFactory(new PropertyValueFactory("description"));
        colRemove.setCellValueFactory(new PropertyValueFactory("remove"));
        colDebit.setCellValueFactory(new PropertyValueFactory("debit"));
        colCredit.setCellValueFactory(new PropertyValueFactory("credit"));
        // Closes the window without calling save(). Only what earlier actions already sent to the
        // server persists.
        cancel.setOnAction((ActionEvent event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        // save, post and addLine are also called directly, and addLine and post each start by
        // calling save().
        save.setOnAction((ActionEvent event) -> {
            save();
        });
        post.setOnAction((ActionEvent event) -> {
            post();
        });
        addLine.setOnAction((ActionEvent event) -> {
            addLine();
        });
        reverse.setOnAction((ActionEvent event) -> {
            reverse();
        });

        // Deferred with runLater so the request runs after initialize returns, by which time the
        // caller may have set the user. The response is a JSON array of account-type strings that
        // Gson turns into the combo's items.
        Platform.runLater(() -> {
            String response = Config.loadDataFromPhp("masterfetch?type=journalaccounttypes", new LinkedHashMap<>(), getUser());
            accountType.setItems(FXCollections.observableArrayList(new Gson().fromJson(response, String[].class)));
        });
        // The lookups run inside a Task on a separate thread, so the window stays responsive while
        // they load. Every control change is sent back to the FX thread through Platform.runLater.
        accountType.setOnAction((ActionEvent event) -> {
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        notificationPane.setText("Loading Values, Please wait");
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.show();
                    });
                    try {
                        // The type is read when the task runs. The same value drives both the
                        // transaction-type list and the account list.
                        String tAccountType = accountType.getValue();
                        ObservableList<TransactionTypes> tTypes = new TransactionTypes().getTransactionTypesPerAccountType(tAccountType, getUser());
                        Platform.runLater(() -> {
                            transactionType.setItems(tTypes);
                        });
                        // A null type makes the String switch throw a NullPointerException, which
                        // the catch below swallows. Any unmatched type falls out of the switch. In
                        // both cases the shared hide step after the try still clears the loading
                        // message.
                        switch (tAccountType) {
                            case "bank":
                                setAccountItems(Bank.getAllBanks(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "customer":
                                setAccountItems(new Customer().getAllCustomers(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "vendor":
                                setAccountItems(new Vendor().getAllVendors(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "member":
                                setAccountItems(new Member().getAllMembers(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "vehicle":
                                setAccountItems(new Vehicle().getAllVehicles(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "glaccount":
                                setAccountItems(Account.getAccounts(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            // Only loans sent with the issued flag set to 1 are offered, so the
                            // account list for this type is a filtered subset.
                            case "loan":
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("issued", 1);
                                setAccountItems(new Loan().getAllLoans(params, getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "investment":
                                setAccountItems(new Investment().getAllInvestments(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "fixedasset":
                                setAccountItems(new FixedAssets().getAllAssets(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "item":
                                setAccountItems(new ShopItem().getAllItems(getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                        }
                    } catch (Exception y) {
                    }
                    // Reached only when no case returned, either because the type matched none of
                    // them or because a lookup threw. It keeps the loading message from staying on
                    // screen.
                    Platform.runLater(() -> {
                        notificationPane.hide();
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            // Daemon threads do not keep the JVM running once the application's windows are
            // closed.
            backgroundThread.setDaemon(true);
            backgroundThread.start();

            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        });

        // Passes the current account items to Config.getObjectFromSelection as JSON. It gets back
        // the chosen item as JSON and deserializes it into the class that matches the account
        // type.
        search.setOnAction((ActionEvent event) -> {
            try {
                String tAccountType = accountType.getValue();
                // With no type selected, getValue() returns null, and length() throws the
                // NullPointerException handled below. An empty string returns quietly.
                if (tAccountType.length() < 1) {
                    return;
                }
                String options = new Gson().toJson(account.getItems());
                String mySelection = new Config().getObjectFromSelection(tAccountType, options, getUser());
                // A blank result leaves the current account selection unchanged.
                if (mySelection.trim().length() < 1) {
                    return;
                }
                // Each class here must match the class the account-type handler loads for the same
                // type, because addLine casts account.getValue() to that class.
                switch (tAccountType) {
                    case "bank":
                        account.setValue(new Gson().fromJson(mySelection, Bank.class));
                        break;
                    case "customer":
                        account.setValue(new Gson().fromJson(mySelection, Customer.class));
                        break;
                    case "vendor":
                        account.setValue(new Gson().fromJson(mySelection, Vendor.class));
                        break;
                    case "member":
                        account.setValue(new Gson().fromJson(mySelection, Member.class));
                        break;
                    case "vehicle":
                        account.setValue(new Gson().fromJson(mySelection, Vehicle.class));
                        break;
                    case "glaccount":
                        account.setValue(new Gson().fromJson(mySelection, Account.class));
                        break;
                    case "loan":
                        account.setValue(new Gson().fromJson(mySelection, Loan.class));
                        break;
                    case "investment":
                        account.setValue(new Gson().fromJson(mySelection, Investment.class));
                        break;
                    case "fixedasset":
                        account.setValue(new Gson().fromJson(mySelection, FixedAssets.class));
                        break;
                    case "item":
                        account.setValue(new Gson().fromJson(mySelection, ShopItem.class));
                        break;
                }
            } catch (NullPointerException t) {
                // Any NullPointerException in the block lands here, not only a missing account
                // type, but the message always asks for an account type.
                notificationPane.setText("Please select an account type");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } catch (Exception t) {
                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Saves the header first so the label holds a journal number that each imported line can
        // refer to. The file dialog opens only if that save succeeds.
        uploadEntries.setOnAction((ActionEvent event) -> {
            boolean saved = save();
            if (saved) {
                // Runs the dialog after the current event handler returns. It stays on the FX
                // thread, which FileChooser requires.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle("Select Excel to Import Entries From");
                        chooser.getExtensionFilters().addAll(
                                new FileChooser.ExtensionFilter("Excel Files", "*.xlsx")
                        );
                        try {
                            // showOpenDialog returns null when the user cancels, and nothing is
                            // then imported.
                            File file = chooser.showOpenDialog(new Stage());
                            if (file != null) {
                                // The whole workbook is opened here, and only the first sheet is
                                // read. A failure to open or read it reaches the catch at the end
                                // of this block, but errors inside the task do not, because the
                                // task runs later on its own thread.
                                XSSFWorkbook wb = new XSSFWorkbook(file);
                                XSSFSheet ws = wb.getSheetAt(0);

                                Task<Void> task = new Task<Void>() {
                                    @Override
                                    public Void call() {
                                        // getLastRowNum is zero-based, so adding one gives the row
                                        // count. For example, rows 0 to 10 give 11, and the loop
                                        // then visits rows 1 to 10.
                                        int noOfRecords = ws.getLastRowNum() + 1;
                                        Platform.runLater(() -> {
                                        });

                                        // The first row is skipped as the header
                                        for (int b = 1; b < noOfRecords; b++) {
                                            final int c = b;
                                            // Progress is reported as the row index plus one over
                                            // the row count. For example, a header plus
                                            // 10 data rows reports 2/11 for the first data row and
                                            // 11/11 for the last.
                                            this.updateProgress(c + 1, noOfRecords);
                                            Platform.runLater(() -> {
                                            });

                                            // A blank row is skipped.
                                            Row myRow = ws.getRow(b);
                                            if (myRow == null) continue;
                                            // Any failure while building or sending a row is
                                            // swallowed, and the loop moves on to the next row.
                                            try {
                                                String tAccountType = "";
                                                String tAccountNo = "";
                                                String tTransactionType = "";
                                                String tExternalDocNo = "";
                                                String tDescription = "";
                                                String tMemberNo = "";
                                                String tVehicle = "";
                                                double tAmount = 0.0;
                                                double tLocation = 0.0;
                                                double tQuantity = 0.0;
                                                // Each cell is read in its own try block. A missing
                                                // cell makes getCell return null, and the resulting
                                                // exception leaves that field at its default. The
                                                // columns read are 0, 1 and 3 to 10; column 2 is not
                                                // read.
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(0);
                                                    tAccountType = myCell.toString();
                                                } catch (Exception t) {
                                                    tAccountType = "";
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(1);
                                                    // A numeric cell's toString carries a decimal part,
                                                    // so 1001 shows as "1001.0". Text that parses as a
                                                    // number is therefore re-rendered from the numeric
                                                    // value through Config.formatNumber, with grouping
                                                    // commas removed.
                                                    String tAccountNoDetails = myCell.toString().trim();
                                                    try {
                                                        // A text cell holding digits also parses here, but
                                                        // getNumericCellValue then throws for a string cell,
                                                        // so the inner catch keeps the trimmed text instead.
                                                        Double.parseDouble(tAccountNoDetails);
                                                        tAccountNo = Config.formatNumber(myCell.getNumericCellValue()).replace(",", "");
                                                    } catch (Exception u) {
                                                        tAccountNo = tAccountNoDetails;
                                                    }
                                                } catch (Exception y) {
                                                }
                                                try {
                                                    Cell myCell;
                                                    // The transaction type in column 3 and the external
                                                    // document number in column 4 use the same
                                                    // numeric-or-text handling as the account number.
                                                    myCell = myRow.getCell(3);
                                                    String tTransTypeDetails = myCell.toString().trim();
                                                    try {
                                                        Double.parseDouble(tTransTypeDetails);
                                                        tTransactionType = Config.formatNumber(myCell.getNumericCellValue()).replace(",", "");
                                                    } catch (Exception u) {
                                                        tTransactionType = tTransTypeDetails;
                                                    }
                                                } catch (Exception y) {
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(4);
                                                    String tExternalDetails = myCell.toString().trim();
                                                    try {
                                                        Double.parseDouble(tExternalDetails);
                                                        tExternalDocNo = Config.formatNumber(myCell.getNumericCellValue()).replace(",", "");
                                                    } catch (Exception u) {
                                                        tExternalDocNo = tExternalDetails;
                                                    }
                                                } catch (Exception y) {
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(5);
                                                    tDescription = myCell.toString();
                                                } catch (Exception t) {
                                                    tDescription = "";
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(6);
                                                    // Amount, quantity and location are read with
                                                    // getNumericCellValue, so a text cell or a missing
                                                    // cell gives 0 rather than a parsed value.
                                                    tAmount = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tAmount = 0;
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(7);
                                                    tMemberNo = myCell.toString();
                                                } catch (Exception t) {
                                                    tMemberNo = "";
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(8);
                                                    tVehicle = myCell.toString();
                                                } catch (Exception t) {
                                                    tVehicle = "";
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(9);
                                                    tQuantity = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tQuantity = 0;
                                                }
                                                try {
                                                    Cell myCell;
                                                    myCell = myRow.getCell(10);
                                                    tLocation = myCell.getNumericCellValue();
                                                } catch (Exception t) {
                                                    tLocation = 0;
                                                }

                                                // Sends the same keys as addLine plus memberNo,
                                                // vehicle, quantity and location. The journal number
                                                // comes from the label that the save() at the start
                                                // of the import filled in.
                                                Map<String, Object> params = new LinkedHashMap<>();
                                                params.put("journalNo", journalNo.getText().trim());
                                                params.put("accountType", tAccountType);
                                                params.put("accountNo", tAccountNo);
                                                params.put("transactionType", tTransactionType);
                                                params.put("externalDoc", tExternalDocNo);
                                                params.put("description", tDescription);
                                                params.put("amount", tAmount);
                                                params.put("memberNo", tMemberNo);
                                                params.put("vehicle", tVehicle);
                                                params.put("quantity", tQuantity);
                                                params.put("location", tLocation);

                                                // The server's reply is only printed. A row the
                                                // server rejects gives the user no message, and the
                                                // rest of the rows still continue.
                                                String response = Config.loadDataFromPhp("mastercreate?type=journalline", params, getUser());
                                                System.out.println(response);
                                            } catch (Exception u) {
                                            }
                                        }
                                        // Closed after the last row. An error on close is ignored,
                                        // so it does not stop the table from refreshing.
                                        try {
                                            wb.close();
                                        } catch (Exception e) {
                                        }
                                        // The table is refreshed from the server rather than from
                                        // the sheet, so it shows only the lines that were actually
                                        // stored.
                                        Platform.runLater(() -> {
                                            loadLines();
                                        });
                                        return null;
                                    }
                                };
                                Thread backgroundThread = new Thread(task);
                                backgroundThread.setDaemon(true);
                                backgroundThread.start();
                            }
                        } catch (Exception t) {
                            notificationPane.setText("We encountered an error while reading the selected file. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates or updates the journal header and returns whether the server accepted it. When the
     * label is empty, a new number is drawn from the NumberSeries built with 45. The number is
     * written to the label and marked used only after a successful response, so a failed save
     * leaves both the label and the series unchanged. The server's message is always shown.
     */
    public boolean save() {
        try {
            String tJournalNo = journalNo.getText().trim();
            String tDate = "";
            boolean newJournal = false;
            NumberSeries ns = new NumberSeries(45, getUser());
            if (tJournalNo.length() < 1) {
                newJournal = true;
                // getNextNumber only proposes a number. It is recorded through updateLastUsed
                // below, and only when the server accepts the header.
                tJournalNo = ns.getNextNumber();
            }
            try {
                // Any failure converting the picker value, including an empty picker, sends an
                // empty date instead of aborting the save.
                tDate = Config.localDateToString(journalDate.getValue());
            } catch (Exception t) {
                tDate = "";
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("journalNo", tJournalNo);
            params.put("date", tDate);

            String response = Config.loadDataFromPhp("mastercreate?type=journal", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // Only a new journal needs its number stored. For an existing journal, the label
            // already holds the number and the series is left alone.
            if (jr.isStatus() && newJournal) {
                journalNo.setText(tJournalNo);
                ns.updateLastUsed(tJournalNo);
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception r) {
            notificationPane.setText("We encountered an error while processing your request. Please try again.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Saves the header, then builds one line from the form. Errors are collected into a single
     * message with each one on its own line; for example, a blank description plus an amount of
     * "abc" shows two lines of error text. No request is sent while any error is present. After
     * success, the lines are reloaded, and only the description and amount are cleared, so the
     * account and transaction type stay set for the next line.
     */
    public void addLine() {
        boolean saved = save();
        if (saved) {
            String tJournalNo = journalNo.getText().trim();
            String tAccountType = "";
            String accountNo = "";
            String tTransactionType = "";
            String tExternalDoc = "";
            String tDescription = "";
            double tAmount = 0.0;
            boolean error = false;
            String message = "";
            try {
                // A null type throws here, and the outer catch replaces any message with the
                // account-type prompt.
                tAccountType = accountType.getValue().trim();
                if (tAccountType.length() > 0) {
                    try {
                        // The type is matched ignoring case. The cast needs account.getValue() to
                        // be the class loaded for that type, so a null selection or a mismatched
                        // object throws and is reported as a missing account.
                        if (tAccountType.equalsIgnoreCase("bank")) {
                            Bank bank = (Bank) account.getValue();
                            // The string concatenation turns the bank code into the account-number
                            // string sent to the server.
                            accountNo = bank.getCode() + "";
                        } else if (tAccountType.equalsIgnoreCase("customer")) {
                            Customer customer = (Customer) account.getValue();
                            accountNo = customer.getCustomerNumber();
                        } else if (tAccountType.equalsIgnoreCase("vendor")) {
                            Vendor vendor = (Vendor) account.getValue();
                            accountNo = vendor.getVendorNumber();
                        } else if (tAccountType.equalsIgnoreCase("member")) {
                            Member member = (Member) account.getValue();
                            accountNo = member.getMemberNumber();
                        } else if (tAccountType.equalsIgnoreCase("vehicle")) {
                            Vehicle vehicle = (Vehicle) account.getValue();
                            accountNo = vehicle.getRegNo();
                        } else if (tAccountType.equalsIgnoreCase("glaccount")) {
                            Account glAccount = (Account) account.getValue();
                            accountNo = glAccount.getAccountNumber();
                        } else if (tAccountType.equalsIgnoreCase("loan")) {
                            Loan loan = (Loan) account.getValue();
                            accountNo = loan.getLoanNumber();
                        } else if (tAccountType.equalsIgnoreCase("investment")) {
                            Investment investment = (Investment) account.getValue();
                            accountNo = investment.getInvestmentNo();
                        } else if (tAccountType.equalsIgnoreCase("fixedasset")) {
                            FixedAssets fixedAssets = (FixedAssets) account.getValue();
                            accountNo = fixedAssets.getAssetNo();
                        } else if (tAccountType.equalsIgnoreCase("item")) {
                            ShopItem shopItem = (ShopItem) account.getValue();
                            accountNo = shopItem.getCode();
                        } else {
                            // Reached for a non-empty type that matches none of the known names.
                            error = true;
                            message = "Unknown account type";
                        }
                    } catch (Exception y) {
                        error = true;
                        message = "Please select an account to add a line";
                    }
                } else {
                    error = true;
                    message = "Please select the account type";
                }
                try {
                    // The transaction type is optional: with nothing selected, getValue() is null,
                    // and an empty code is sent.
                    tTransactionType = transactionType.getValue().getTransactionTypeCode();
                } catch (Exception t) {
                    tTransactionType = "";
                }
                try {
                    tExternalDoc = externalDocNo.getText().trim();
                } catch (Exception t) {
                    tExternalDoc = "";
                }
                try {
                    tDescription = description.getText().trim();
                    if (tDescription.length() < 1) {
                        throw new Exception();
                    }
                } catch (Exception t) {
                    error = true;
                    // The newline is added only when an earlier error already exists, so a single
                    // error has no leading blank line.
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please enter some description";
                }
                try {
                    // Empty or non-numeric text throws here. For example, "12.5" gives 12.5, while
                    // "" or "12,5" is reported as invalid.
                    tAmount = Double.parseDouble(amount.getText().trim());
                } catch (Exception t) {
                    error = true;
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please enter a valid value for amount";
                }
            } catch (Exception t) {
                // Replaces any earlier message, so a missing account type hides the other field
                // errors.
                error = true;
                message = "Please select an account type to add a line";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("journalNo", tJournalNo);
            params.put("accountType", tAccountType);
            params.put("accountNo", accountNo);
            params.put("transactionType", tTransactionType);
            params.put("externalDoc", tExternalDoc);
            params.put("description", tDescription);
            params.put("amount", tAmount);

            String response = Config.loadDataFromPhp("mastercreate?type=journalline", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // The form fields are cleared only on success, so a rejected line keeps its input for
            // correction.
            if (jr.isStatus()) {
                loadLines();
                description.setText("");
                amount.setText("");
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        }
    }

    /**
     * Saves the header, checks that the date converts, then asks the server to post the journal by
     * number. On success, the server's message goes to the journal list's shared pane and this
     * window closes. On failure, the message stays on this card.
     */
    public void post() {
        boolean saved = save();
        if (saved) {
            boolean error = false;
            String message = "";
            try {
                // The converted value is discarded; this call only checks that the conversion does
                // not throw.
                Config.localDateToString(journalDate.getValue());
            } catch (Exception t) {
                error = true;
                message = "Please enter a valid value for date";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }

            Map<String, Object> params = new LinkedHashMap<>();
            // Only the number is sent, so the server posts the header and lines it already holds,
            // which the save() above has just brought up to date.
            params.put("journalNo", journalNo.getText().trim());

            String response = Config.loadDataFromPhp("masterpost?type=journal", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()) {
                // The message goes to the list window because this stage is closed right after.
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }
        }
    }

    /**
     * Reverses a journal by number without saving first. In this controller, the button is enabled
     * only by setJournal, for a posted journal. The result is reported the same way as in post: on
     * the list pane with the window closed on success, or on this card on failure.
     */
    public void reverse() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("journalNo", journalNo.getText().trim());

        String response = Config.loadDataFromPhp("masterpost?type=reversejournal", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            // The post button lives in the same window, so its scene gives the stage to close.
            Stage stage = (Stage) post.getScene().getWindow();
            stage.close();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        }
    }

    /**
     * Replaces the table's items with the lines fetched for the label's journal number and totals
     * their amounts. For example, lines of 250.0 and 100.0 show 350.0. A failure leaves the
     * previous items and total in place and shows an error instead.
     */
    public void loadLines() {
        try {
            ObservableList<JournalLines> myLines = new JournalLines().loadLines(journalNo.getText().trim(), getUser());
            allLines.setItems(myLines);
            double tTotalAmount = 0.0;
            for (JournalLines line : myLines) {
                tTotalAmount += line.getAmount();
            }
            // The lambda below needs an effectively final variable, so the running total is copied
            // before it is used.
            double finalTTotalAmount = tTotalAmount;
            // The total label is set through runLater.
            Platform.runLater(() -> {
                totalAmount.setText(Config.formatNumber(finalTTotalAmount));
            });
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while loading the journal lines");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Called from the account-type background task, so setItems is moved onto the FX thread. The
     * raw list type lets one method take each of the account classes.
     */
    private void setAccountItems(ObservableList items) {
        Platform.runLater(() -> {
            account.setItems(items);
        });
    }
}
