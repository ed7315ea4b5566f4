/*
 * Lists payment vouchers in a table with a text filter and actions to create, view, print, edit,
 * post and delete them. The posted flag picks which vouchers loadVouchers fetches, and once it is
 * true it disables creating, posting and deleting. loadVouchers fills both the table and toSearch,
 * the unfiltered list that the search listener matches against. Post and delete reload the list on
 * success, and closing a create or edit window always reloads it. Posting and deleting go through
 * PaymentVoucher, and their results are reported in the notification pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PaymentVoucher;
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class PaymentVouchersController implements Initializable {

    private User user;
    /**
     * Read by loadVouchers as a fetch filter and set through setPosted.
     */
    private boolean posted;
    /**
     * Unfiltered vouchers from the last load; the search listener filters this list, never the
     * table's own items.
     */
    ObservableList<PaymentVoucher> toSearch = FXCollections.observableArrayList();

    @FXML
    private VBox root;
    @FXML
    private JFXButton newPV;
    @FXML
    private JFXButton postPV;
    @FXML
    private JFXButton editPV;
    @FXML
    private JFXButton deletePV;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton viewPV;
    @FXML
    private JFXButton printPV;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private SplitPane splitPane;
    @FXML
    private AnchorPane mainAnchorPane;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private StackPane holder;
    @FXML
    private TableView<PaymentVoucher> allPVs;
    @FXML
    private TableColumn pvNo;
    @FXML
    private TableColumn vendorName;
    @FXML
    private TableColumn paymentDate;
    @FXML
    private TableColumn paymentMethod;
    @FXML
    private TableColumn bank;
    @FXML
    private TableColumn amount;
    @FXML
    private MaskerPane masker;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isPosted() {
        return posted;
    }

    /**
     * Touches FXML buttons, so it must be called after the view is loaded. It only disables:
     * passing false leaves the buttons as they were.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        if (posted == true) {
            deletePV.setDisable(true);
            postPV.setDisable(true);
            newPV.setDisable(true);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Wraps the split pane so notifications appear over the voucher list.
        notificationPane.setContent(splitPane);
        notificationPane.showFromTopProperty();
        notificationPane
                .getStyleClass()
                .add("dark");
        notificationPane.setCloseButtonVisible(true);

        pvNo.setCellValueFactory(new PropertyValueFactory<>("pvNo"));
        vendorName.setCellValueFactory(new PropertyValueFactory<>("vendor"));
        paymentDate.setCellValueFactory(new PropertyValueFactory<>("paymentDate"));
        paymentMethod.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        bank.setCellValueFactory(new PropertyValueFactory<>("bank"));
        // The amount column shows the text from amountString, while the search below matches the
        // amount value itself.
        amount.setCellValueFactory(new PropertyValueFactory<>("amountString"));

        refresh.setOnAction((e) -> {
            loadVouchers();
        });

        viewPV.setOnAction((e) -> {
            PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();
            new PaymentVoucher().showPaymentVoucher(voucher);
        });

        printPV.setOnAction((e) -> {
            PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();
            new PaymentVoucher().printPaymentVoucher(voucher);
        });

        search.textProperty()
                .addListener((observable, oldValue, newValue) -> {

                    // Matches case-insensitively on voucher number, vendor name, payment method,
                    // payment date, bank name and amount. An empty filter matches every voucher,
                    // because any string contains the empty string.
                    ObservableList<PaymentVoucher> afterSearch = FXCollections.observableArrayList();

                    for (int i = 0; i < toSearch.size(); i++) {

                        PaymentVoucher current = toSearch.get(i);

                        // A missing vendor, or a null name that makes equals throw, ends in the
                        // catch, so the field matches as empty text; the bank and method blocks
                        // below work the same way.
                        String tVendorName = "";
                        try {
                            tVendorName = current.getVendor().getFullName();
                            if (tVendorName.equals(null)) {
                                tVendorName = "";
                            }
                        } catch (Exception t) {
                            tVendorName = "";
                        }

                        String tBankName = "";
                        try {
                            tBankName = current.getBank().getBankName();
                            if (tBankName.equals(null)) {
                                tBankName = "";
                            }
                        } catch (Exception t) {
                            tBankName = "";
                        }

                        String tPaymentMethodName = "";
                        try {
                            tPaymentMethodName = current.getPaymentMethod().getPaymentMethod();
                            if (tPaymentMethodName.equals(null)) {
                                tPaymentMethodName = "";
                            }
                        } catch (Exception t) {
                            tPaymentMethodName = "";
                        }

                        // The amount is matched in the string form that concatenation gives it, so
                        // if it prints as 1500.0, a filter of 500 matches it.
                        String tTotal = current.getAmount() + "";

                        if (current.getPvNo().toLowerCase()
                                .contains(newValue
                                                .toLowerCase()) || tVendorName.toLowerCase()
                                .contains(newValue
                                                .toLowerCase()) || tPaymentMethodName.toLowerCase()
                                .contains(newValue
                                                .toLowerCase()) || current.getPaymentDate().toLowerCase()
                                .contains(newValue
                                                .toLowerCase()) || tBankName.toLowerCase()
                                .contains(newValue
                                                .toLowerCase()) || tTotal.contains(newValue.toLowerCase())) {
                            afterSearch.add(current);
                        }
                    }
                    // The current items are emptied before the result is swapped in, so the
                    // table's list must never be the same list as toSearch. Each search installs a
                    // fresh afterSearch list, and loadVouchers fetches the two lists separately.
                    allPVs.getItems().removeAll(allPVs.getItems());
                    allPVs.setItems(afterSearch);

                });

        // Asks for confirmation before posting. With no row selected, the voucher lookup throws a
        // NullPointerException that the outer catch ignores, so nothing happens. On OK the list
        // reloads only when the result reports success, but the message is shown either way.
        postPV.setOnAction((e) -> {
            try {
                final PaymentVoucher voucher = allPVs.getSelectionModel()
                        .getSelectedItem();
                String voucherNo = voucher.getPvNo();
                try {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the payment voucher results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post cpayment voucher number " + voucherNo + "?");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.get() == ButtonType.OK) {

                        try {
                            JsonResponses jr = new PaymentVoucher().postPV(voucherNo, getUser());
                            if (jr.isStatus()) {
                                loadVouchers();
                            }
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        } catch (Exception t) {
                            notificationPane
                                    .setText("We encountered an error while posting the Payment Voucher. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        }
                    }
                } catch (Exception r) {
                    notificationPane
                            .setText("We encountered an error while posting the Payment Voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            } catch (NullPointerException e1) {
            }
        });

        // Opens an empty voucher form as a modal window. Escape closes it, and hiding it in any
        // way reloads the list.
        newPV.setOnAction((e) -> {
            try {

                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/fxml/paymentvoucher.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                // The form's controller gets the same user that this list uses.
                PaymentVoucherController controller = loader.getController();
                controller.setUser(getUser());

                Scene scene = new Scene(itemPane);

                final Stage stage = new Stage();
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

                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Create Payment Voucher");
                stage.show();
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadVouchers();
                            }
                        });
                    }
                });
            } catch (Exception j) {
                j.printStackTrace();
            }

        });

        // Double-clicking a non-empty row opens the selected voucher for editing; clicks on empty
        // rows are ignored.
        allPVs.setRowFactory((javafx.scene.control.TableView<PaymentVoucher> tv) -> {
            TableRow<PaymentVoucher> row = new TableRow<>();
            row.setOnMouseClicked((javafx.scene.input.MouseEvent event) -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {

                    PaymentVoucher voucher = allPVs.getSelectionModel().getSelectedItem();

                    if (!voucher.equals(null)) {
                        editVoucher(voucher);
                    }
                }
            });
            return row;
        });
        // Needs a selected voucher with a non-empty number. With no selection the
        // NullPointerException is caught and nothing opens.
        editPV.setOnAction((e) -> {
            try {

                PaymentVoucher selected = allPVs.getSelectionModel().getSelectedItem();

                if (!selected.equals(null) && !selected.getPvNo().equals("")) {
                    editVoucher(selected);
                }
            } catch (NullPointerException r) {
            }
        });

        // Runs the delete straight away on click, then shows the returned message and reloads on
        // success. Any failure, including having no selection, is ignored.
        deletePV.setOnAction((e) -> {
            try {
                final PaymentVoucher voucher = allPVs.getSelectionModel()
                        .getSelectedItem();
                String tVoucherNo = voucher.getPvNo();

                JsonResponses jr = new PaymentVoucher().deletePV(tVoucherNo, getUser());
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    loadVouchers();
                }
            } catch (Exception r) {
            }
        });

        // Clearing the text refilters to everything in the cached list, and the reload then
        // fetches fresh data.
        clearFilter.setOnAction((e) -> {
            search.setText("");
            loadVouchers();
        });

        // The first load is queued with Platform.runLater and reads posted and the user only when
        // it runs. Values set through setUser and setPosted right after the view loads on the FX
        // thread are therefore used by it.
        loadVouchers();
    }

    /**
     * Shows the masker on the FX thread, runs both fetches on a background thread, then sets the
     * results on the FX thread and applies the current search text again.
     */
    public void loadVouchers() {
        Platform.runLater(() -> {
            masker.setVisible(true);
            // Copied on the FX thread before the background thread starts, so the fetch uses the
            // values current at that moment.
            final boolean tPosted = posted;
            final User tUser = getUser();
            new Thread(() -> {
                // Fetched twice so the table and toSearch hold separate lists. The search listener
                // empties the table's current items before swapping, and with a shared list that
                // would also empty the search cache.
                ObservableList<PaymentVoucher> vouchers = new PaymentVoucher().getAllPaymentVouchers(tPosted, tUser);
                ObservableList<PaymentVoucher> all = new PaymentVoucher().getAllPaymentVouchers(tPosted, tUser);
                Platform.runLater(() -> {
                    allPVs.setItems(vouchers);
                    toSearch = all;
                    String filter = search.getText();
                    // Setting the text to empty and back forces the search listener to run,
                    // because a text property only notifies on a change. When the filter is
                    // already empty, neither call changes anything and the table keeps the full
                    // list.
                    search.setText("");
                    search.setText(filter);
                    masker.setVisible(false);
                });
            }).start();
        });
    }

    /**
     * Opens the voucher form filled with the given voucher, and hiding the window queues a reload.
     * If the form fails to load, the stack trace is printed and an error alert is shown.
     */
    public void editVoucher(PaymentVoucher voucher) {
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            try (InputStream in = getClass().getResource("/fxml/paymentvoucher.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            Scene editVoucher = new Scene(itemPane);

            final Stage stage = new Stage();
            editVoucher.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(editVoucher);

            PaymentVoucherController controller = loader.getController();
            controller.setUser(getUser());
            controller.setPaymentVoucher(voucher);

            stage.setTitle("Edit Payment Voucher");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadVouchers();
                        }
                    });
                }
            });

            // showAndWait returns only after the window closes; the reload queued by the hiding
            // handler then runs on the FX thread.
            stage.showAndWait();

        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit payment voucher screen. Please contact support");
            alert.showAndWait();
        }
    }
}
