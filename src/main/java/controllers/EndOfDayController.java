/*
 * Shows one end-of-day sales document for review and approval. setHeader fills the header labels,
 * starts background loads of the stock lines and the payment lines, and shows at most one of three
 * approval bars, depending on which approval stages the header records as done. Each load replaces
 * its table's rows on the FX thread and recomputes the sales, payment and variance totals from
 * both tables. Editing a closing-stock cell opens a modal editor and reloads both tables when it
 * hides, while editing a confirmed-amount cell posts the value and reloads payments. Each approve
 * button confirms, posts docNo and docType, and on success reports through GeneralListController's
 * shared pane and closes the window.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.SalesHeader;
import classes.User;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class EndOfDayController implements Initializable {

    /**
     * Requesting user, passed to every server call and to the closing-stock editor; the loads
     * started by setHeader read it, so it should be set before setHeader.
     */
    private User user;
    /**
     * Document whose number, owner and date fill the labels and whose approval flags pick the
     * visible approval bar.
     */
    private SalesHeader header;
    /**
     * Sent with the document number as "docType" (or "documentType") in every fetch, update and
     * approval request, so like user it should be set before setHeader.
     */
    private String docType;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label docNo, vsmName, requestDate;
    /**
     * Stock rows are raw maps decoded from the server's JSON; keys such as itemNo, opening_stock,
     * closing_stock and totalAmount feed the columns and computeVariances.
     */
    @FXML
    private TableView<HashMap> allEntries;
    @FXML
    private TableColumn colItemCode, colItemName, colOpeningStock, colIssuedStock, colConfirmedSales,
            colSales, colWarehouseReturn, colMissingBottles, colClosingStock;
    @FXML
    private MaskerPane masker;
    /**
     * Payment rows are raw maps; payment_method holds a numeric code, PaymentMethod its display
     * name, and id and confirmed_amount drive the edit link.
     */
    @FXML
    private TableView<HashMap> allPayments;
    @FXML
    private TableColumn colPaymentMode, colDeclaredAmount, colCustomerCode, colCustomerName, colInvoiceNo,
            colProduct, colQuantity, colDiscount, colConfirmedAmount;
    @FXML
    private MaskerPane paymentsMasker;
    /**
     * Totals written only by computeVariances; the variance text is also quoted in the accounts
     * approval prompt.
     */
    @FXML
    private Label computedSales, declaredPayments, variance;
    @FXML
    private Button cancel, approve;
    /**
     * First approval stage; setHeader shows it only while the warehouse stage is not done.
     */
    @FXML
    private HBox warehouseApproval;
    /**
     * Second stage, shown only after warehouse approval and before super-user approval.
     */
    @FXML
    private HBox superUserHBox;
    @FXML
    private Button superUserCancel;
    @FXML
    private Button superUserApprove;

    /**
     * Third stage, shown only after the first two stages and before accounts approval.
     */
    @FXML
    private HBox accountsUserHBox;
    @FXML
    private Button accountsCancel;
    @FXML
    private Button accountsApprove;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the header
     */
    public SalesHeader getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(SalesHeader header) {
        // The label texts must be set before loadLines, because both loads read the document
        // number from the docNo label rather than from the header.
        this.header = header;
        System.out.println(new Gson().toJson(header));
        docNo.setText(header.getDoc_no());
        vsmName.setText(header.getUserFullName());
        requestDate.setText(header.getSales_date());
        loadLines();
        boolean warehouseApproved = header.isPosted();
        boolean superUserApproved = header.isConfirmedBySuperUser();
        boolean accountsApproved = header.isConfirmedByAccounts();
        // A status of "Approved", in any letter case, counts as warehouse approval even when
        // isPosted is false.
        if (header.getStatus().equalsIgnoreCase("Approved")) {
            warehouseApproved = true;

        }
        // All bars are hidden first so that at most one ends up visible; because initialize binds
        // each bar's managed flag to its visibility, hidden bars also take no layout space.
        warehouseApproval.setVisible(false);
        superUserHBox.setVisible(false);
        accountsUserHBox.setVisible(false);
        // Example: posted true and super-user false shows the super-user bar; all three flags true
        // shows no bar; posted false shows the warehouse bar whatever the other flags say.
        if (warehouseApproved) {
            if (superUserApproved) {
                if (!accountsApproved) {
                    accountsUserHBox.setVisible(true);
                }
            } else {
                superUserHBox.setVisible(true);
            }
        } else {
            warehouseApproval.setVisible(true);
        }

    }

    /**
     * @return the docType
     */
    public String getDocType() {
        return docType;
    }

    /**
     * @param docType the docType to set
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Config builds the notification pane around holder, and the returned pane replaces the
        // injected one, so every later notificationPane call targets it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
        // Display-only number format: the cell value's text is parsed as a double and formatted by
        // Config.formatNumber; a null value raises NullPointerException and shows "0", and text
        // that is not a number, such as "abc", is shown unchanged.
        Callback<TableColumn<Map, String>, TableCell<Map, String>> numberFormatCellFactoryForMap
                = (TableColumn<Map, String> p) -> new TextFieldTableCell(new StringConverter() {
                    @Override
                    public String toString(Object t) {

                        try {
                            return Config.formatNumber(Double.parseDouble(t.toString()));
                        } catch (NullPointerException ex) {
                            return "0";
                        } catch (Exception ex) {
                            return t.toString();
                        }
                    }

                    @Override
                    public Object fromString(String string
                    ) {
                        return null;
                    }
                }
                );

        // The closing-stock cell gets the whole row map as its value so it can read closing_stock
        // for its label and hand the full row to editEntry.
        Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> cellFactory
                = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
            @Override
            public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
                final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                    private final Hyperlink btn = new Hyperlink("Edit");

                    {
                        btn.setOnAction((ActionEvent event) -> {
                            // The row is looked up by the cell's current index at click time,
                            // because cells are reused for different rows as the table scrolls.
                            HashMap data = getTableView().getItems().get(getIndex());
                            editEntry(data);
                        });
                    }

                    @Override
                    public void updateItem(HashMap item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // A missing or non-numeric closing_stock leaves 0, so the link then
                            // reads as a formatted zero instead of failing to render.
                            double requestedAmount = 0;
                            try {
                                requestedAmount = Double.parseDouble(item.get("closing_stock").toString());
                            } catch (Exception e) {

                            }
                            btn.setText(Config.formatNumber(requestedAmount));
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };
        colClosingStock.setCellFactory(cellFactory);
        // The value is the row map itself rather than one key, matching what the cell factory
        // above expects.
        colClosingStock.setCellValueFactory((Callback<TableColumn.CellDataFeatures<HashMap, HashMap>, ObservableValue<HashMap>>) (TableColumn.CellDataFeatures<HashMap, HashMap> features) -> {
            return new ReadOnlyObjectWrapper(features.getValue());
        });
        colItemCode.setCellValueFactory(new MapValueFactory("itemNo"));
        colItemName.setCellValueFactory(new MapValueFactory("description"));
        // This column shows the display name, while the edit link below decides its dialog from
        // the numeric payment_method code.
        colPaymentMode.setCellValueFactory(new MapValueFactory("PaymentMethod"));
        colCustomerCode.setCellValueFactory(new MapValueFactory("customer_code"));
        colCustomerName.setCellValueFactory(new MapValueFactory("customerName"));
        colInvoiceNo.setCellValueFactory(new MapValueFactory("invoice_no"));
        colProduct.setCellValueFactory(new MapValueFactory("itemName"));
        // Both this payments column and colSales in the stock table read the key "quantity", each
        // from its own table's rows.
        colQuantity.setCellValueFactory(new MapValueFactory("quantity"));
        colDiscount.setCellValueFactory(new MapValueFactory("discount"));
        // Only discount, declared amount and opening stock use the number formatter; the other map
        // columns show raw values.
        colDiscount.setCellFactory(numberFormatCellFactoryForMap);
        colDeclaredAmount.setCellValueFactory(new MapValueFactory("amount"));
        colOpeningStock.setCellValueFactory(new MapValueFactory("opening_stock"));
        colIssuedStock.setCellValueFactory(new MapValueFactory("issued_stock"));
        colConfirmedSales.setCellValueFactory(new MapValueFactory("confirmed_sales"));
        colSales.setCellValueFactory(new MapValueFactory("quantity"));
        colWarehouseReturn.setCellValueFactory(new MapValueFactory("warehouse_return"));
        colMissingBottles.setCellValueFactory(new MapValueFactory("missing_bottles"));
        colDeclaredAmount.setCellFactory(numberFormatCellFactoryForMap);
        colOpeningStock.setCellFactory(numberFormatCellFactoryForMap);

        // The confirmed-amount cell shows the formatted confirmed_amount as a link; clicking opens
        // a prefilled text dialog whose result is sent to editConfirmedAmount with a field name
        // chosen from payment_method.
        final Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> confirmCellFactory
                = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
            @Override
            public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
                final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {

                    private final Hyperlink btn = new Hyperlink("Edit");

                    {
                        btn.setOnAction((ActionEvent event) -> {
                            HashMap data = getTableView().getItems().get(getIndex());
                            // Resetting the visited flag keeps the link from staying in visited
                            // style after the dialog closes.
                            btn.setVisited(false);
                            System.out.println(data);

                            // If either key is missing or the code is not an integer, the parse is
                            // abandoned and whatever was set so far remains, so a row without a
                            // usable code takes the confirmed-amount branch with an empty header.
                            int paymentMethod = 0;
                            String myPaymentMethod = "";
                            try {
                                paymentMethod = Integer.parseInt(data.get("payment_method").toString());
                                myPaymentMethod = data.get("PaymentMethod").toString();
                            } catch (Exception e) {
                            }
                            // Code 8 edits the line's quantity: a row with quantity "3" opens the
                            // dialog prefilled with "3" and sends the entered text with field
                            // "quantity".
                            if (paymentMethod == 8) {
                                String quantity = data.get("quantity").toString();
                                String lineId = data.get("id").toString();
                                TextInputDialog alert = new TextInputDialog(quantity);
                                alert.setHeaderText(myPaymentMethod);
                                alert.setTitle("Edit Quantity");
                                alert.setContentText("Edit Quantity");
                                Optional<String> result = alert.showAndWait();
                                // Cancelling the dialog yields an empty Optional, so nothing is
                                // sent and the table is not reloaded.
                                result.ifPresent(confirmedAmount -> editConfirmedAmount(confirmedAmount, lineId, "quantity"));
                            } else if (paymentMethod == 8) {
                                String discount = data.get("discount").toString();
                                String lineId = data.get("id").toString();
                                TextInputDialog alert = new TextInputDialog(discount);
                                alert.setHeaderText(myPaymentMethod);
                                alert.setTitle("Edit Discount");
                                alert.setContentText("Edit Discount");
                                Optional<String> result = alert.showAndWait();
                                result.ifPresent(confirmedAmount -> editConfirmedAmount(confirmedAmount, lineId, "discount"));
                            } else {
                                // Every other code edits the confirmed amount, sent with field
                                // "confirmedAmount".
                                String requestedQuantity = data.get("confirmed_amount").toString();
                                String lineId = data.get("id").toString();
                                TextInputDialog alert = new TextInputDialog(requestedQuantity);
                                alert.setHeaderText(myPaymentMethod);
                                alert.setTitle("Edit Confirmed Amount");
                                alert.setContentText("Edit Confirmed Amount");
                                Optional<String> result = alert.showAndWait();
                                result.ifPresent(confirmedAmount -> editConfirmedAmount(confirmedAmount, lineId, "confirmedAmount"));

                            }
                        });
                    }

                    @Override
                    public void updateItem(HashMap item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // This parse has no fallback, so each payment row must carry a numeric
                            // confirmed_amount for its cell to render.
                            Double requestedAmount = Double.parseDouble(item.get("confirmed_amount").toString());
                            btn.setText(Config.formatNumber(requestedAmount));
                            setGraphic(btn);
                        }
                    }
                };
                return cell;
            }
        };
        colConfirmedAmount.setCellFactory(confirmCellFactory);
        colConfirmedAmount.setCellValueFactory((Callback<TableColumn.CellDataFeatures<HashMap, HashMap>, ObservableValue<HashMap>>) (TableColumn.CellDataFeatures<HashMap, HashMap> features) -> {
            return new ReadOnlyObjectWrapper(features.getValue());
        });

        // Closes the window holding this view without any server call.
        cancel.setOnAction((ActionEvent event) -> {
            ((Stage) cancel.getScene().getWindow()).close();
        });

        superUserCancel.setOnAction((ActionEvent event) -> {
            ((Stage) cancel.getScene().getWindow()).close();
        });
        accountsCancel.setOnAction((ActionEvent event) -> {
            ((Stage) accountsCancel.getScene().getWindow()).close();
        });
        // The button stays disabled for the whole request so a double click cannot post twice; it
        // is re-enabled in finally, or at once if the user declines.
        accountsApprove.setOnAction((ActionEvent event) -> {
            accountsApprove.setDisable(true);
            // The third argument shows the current variance so the approver sees the mismatch
            // between payments and sales before confirming.
            if (Config.showConfirmDialog("Account Approval", "Are you sure you want to approve the record? \n Once approved this cannot be reversed", "The document has a variance of " + variance.getText())) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());
                    // The server reply is decoded into JsonResponses, whose status decides between
                    // closing and staying open.
                    String response = Config.loadDataFromPhp("masterpost?type=accountapprove", params, getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // On success the message goes to GeneralListController's static pane, because
                    // this window closes next; on failure it stays on the local pane and the
                    // window remains open for correction.
                    if (jr.isStatus()) {
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        ((Stage) cancel.getScene().getWindow()).close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } finally {
                    accountsApprove.setDisable(false);
                }
            } else {
                accountsApprove.setDisable(false);
            }
        });

        // Super-user approval follows the accounts flow but posts the superuserapproval type, and
        // its prompt does not show the variance.
        superUserApprove.setOnAction((ActionEvent event) -> {
            superUserApprove.setDisable(true);
            if (Config.showConfirmDialog("Account Approval", "Are you sure you want to approve the record? \n Once approved this cannot be reversed", "Are you sure you want to approve the record")) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());
                    String response = Config.loadDataFromPhp("masterpost?type=superuserapproval", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        ((Stage) cancel.getScene().getWindow()).close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } finally {
                    superUserApprove.setDisable(false);
                }
            } else {
                superUserApprove.setDisable(false);
            }
        });
        // Warehouse approval, the first stage, follows the same flow and posts the salesheader
        // type.
        approve.setOnAction((ActionEvent event) -> {
            approve.setDisable(true);
            if (Config.showConfirmDialog("Account Approval", "Are you sure you want to approve the record? \n Once approved this cannot be reversed", "Are you sure you want to approve the record")) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());
                    String response = Config.loadDataFromPhp("masterpost?type=salesheader", params, getUser());
                    System.out.println(response + " From Approval");
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        ((Stage) cancel.getScene().getWindow()).close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } finally {
                    approve.setDisable(false);
                }
            } else {
                approve.setDisable(false);
            }
        });

        // Binding managed to visible lets a hidden bar collapse instead of leaving an empty gap.
        warehouseApproval.managedProperty().bind(warehouseApproval.visibleProperty());
        superUserHBox.managedProperty().bind(superUserHBox.visibleProperty());
        accountsUserHBox.managedProperty().bind(accountsUserHBox.visibleProperty());

    }

    /**
     * Both loads run on their own threads and may finish in either order; each recomputes the
     * totals on completion, so the totals reflect both tables only after the second one lands.
     */
    public void loadLines() {
        loadSales();
        loadPayments();
    }

    /**
     * Derives the sold quantity as opening plus issued minus closing, for example 10 + 5 − 3 = 12,
     * and posts it with the closing stock "3"; non-numeric input throws and shows the generic
     * error, while success reloads both tables.
     */
    public void editClosingQuantity(String openingStock, String issuedQuantity, String closingQuantity, String itemType, String itemNo, String lineId) {
        // The progress message shows before the request, which runs on the calling thread and
        // blocks it until the server answers.
        notificationPane.setText("Editing Quantity. Please wait....");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();
        try {
            // The result stays a double, so fractional stock values pass through unchanged.
            double quantity = Double.parseDouble(openingStock) + Double.parseDouble(issuedQuantity) - Double.parseDouble(closingQuantity);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("headerNo", docNo.getText().trim());
            params.put("documentType", getDocType());
            params.put("documentType", getDocType());
            params.put("itemType", itemType);
            params.put("itemNo", itemNo);
            params.put("closingStock", closingQuantity);
            params.put("quantity", quantity);
            params.put("lineId", lineId);

            String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());
            Gson g = new Gson();
            JsonResponses js = g.fromJson(response, JsonResponses.class);
            if (js.isStatus()) {
                loadLines();
                notificationPane.setText(js.getMessage());
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
            } else {
                notificationPane.setText(js.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        } catch (Exception ex) {
            notificationPane.setText("We experienced an error while ediging the quantity. Please try again later. ");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Opens the closing-stock editor for one stock row as an application-modal window and reloads
     * both tables once it closes; any load or setup failure shows a support message instead.
     */
    public void editEntry(HashMap details) {
        try {
            Stage stage = new Stage();
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            // The FXML stream is opened from the classpath and closed by try-with-resources once
            // loading finishes.
            try (InputStream in = EndOfDayController.this.getClass().getResource("/fxml/closingstock.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            Scene editMember = new Scene(itemPane);
            // Escape closes the editor the same way as closing the window, so the hide handler
            // still triggers the reload.
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }

            });
            stage.setScene(editMember);
            // The controller exists only after load, so user and row details are passed after the
            // FXML is loaded and before the window is shown.
            ClosingStockController controller = loader.getController();
            controller.setUser(getUser());
            controller.setDetails(details);
            stage.setTitle("Edit Closing stock");
            stage.setResizable(false);
            // initModality throws if the stage is already showing; here the stage is new, and any
            // exception is swallowed so the editor still opens.
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {
            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // The reload is queued with runLater so it runs after the hide event has
                    // finished instead of inside it.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadLines();
                        }
                    });
                }
            });

            // showAndWait blocks the calling click handler until the editor closes.
            stage.showAndWait();

        } catch (Exception ex) {
            ex.printStackTrace();
            notificationPane.setText("An error occurred while loading your edit closing stock screen. Please contact support");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    /**
     * Posts the new value for one payment line on the calling thread; success reloads only the
     * payments, whose completion recomputes the variance, and failure shows the server message.
     */
    public void editConfirmedAmount(String confirmedAmount, String lineId, String field) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("lineId", lineId);
        params.put("amount", confirmedAmount);
        params.put("field", field);

        String response = Config.loadDataFromPhp("masterupdate?type=confirmpaymentamount", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            loadPayments();
        } else {
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
        }
    }

    /**
     * Fetches the payment lines on a background task and swaps them into the payments table,
     * showing the masker while the request runs.
     */
    public void loadPayments() {
        Task task1 = new Task<Void>() {

            @Override
            public Void call() {
                //Background work     
                Platform.runLater(() -> {
                    // Masker changes are queued on the FX thread because call runs on the
                    // background thread.
                    paymentsMasker.setVisible(true);
                });
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());
                    // The response must be a JSON array of objects; each object becomes one row
                    // map.
                    String response = Config.loadDataFromPhp("masterfetch?type=detailedsalespayments", params, getUser());
                    System.out.println(response);
                    ObservableList<HashMap> paymentLines = FXCollections.observableArrayList(new Gson().fromJson(response, HashMap[].class));
                    // Table, totals and masker are updated together on the FX thread, so
                    // computeVariances sees the new payment rows.
                    Platform.runLater(() -> {
                        allPayments.setItems(paymentLines);
                        computeVariances();
                        paymentsMasker.setVisible(false);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On any failure the masker is hidden and the table keeps its previous rows.
                    Platform.runLater(() -> {
                        paymentsMasker.setVisible(false);
                        notificationPane.setText("We encountered an error while loading the payments");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        // A daemon thread does not keep the JVM running if the window is closed mid-request.
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Fetches the stock lines the same way as loadPayments, using the salesline type and the stock
     * table's masker.
     */
    public void loadSales() {
        Task task1 = new Task<Void>() {

            @Override
            public Void call() {
                //Background work     
                Platform.runLater(() -> {
                    masker.setVisible(true);
                });
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());
                    String response = Config.loadDataFromPhp("masterfetch?type=salesline", params, getUser());
                    // A reply that is not an array makes fromJson throw, which lands in the catch
                    // below and leaves the old rows in place.
                    ObservableList<HashMap> allLines = FXCollections.observableArrayList(new Gson().fromJson(response, HashMap[].class));
                    Platform.runLater(() -> {
                        allEntries.setItems(allLines);
                        computeVariances();
                        masker.setVisible(false);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                        notificationPane.setText("We encountered an error while loading the sales lines");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();

    }

    /**
     * Sums totalAmount over stock rows and confirmed_amount over payment rows, then shows payments
     * minus sales; for example sales 1500 and payments 1450 give a variance of −50.
     */
    public void computeVariances() {
        ObservableList<HashMap> allLines = allEntries.getItems();
        ObservableList<HashMap> paymentLines = allPayments.getItems();
        double tTotalSales = 0;
        double tTotalPayments = 0;
        // A non-numeric totalAmount prints a stack trace and adds nothing, so the row still counts
        // toward nothing but is visible in the log.
        for (int i = 0; i < allLines.size(); i++) {
            String selection = allLines.get(i).get("totalAmount").toString();
            try {
                tTotalSales += Double.parseDouble(selection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A non-numeric confirmed_amount is skipped silently and adds nothing to the payments
        // total.
        for (int i = 0; i < paymentLines.size(); i++) {
            String selection = paymentLines.get(i).get("confirmed_amount").toString();
            try {
                tTotalPayments += Double.parseDouble(selection);
            } catch (Exception e) {
            }
        }
        double finalTTotalSales = tTotalSales;
        double finalTTotalPayments = tTotalPayments;
        computedSales.setText(Config.formatNumber(finalTTotalSales));
        declaredPayments.setText(Config.formatNumber(finalTTotalPayments));
        // A negative variance means the confirmed payments fall short of the computed sales.
        variance.setText(Config.formatNumber((finalTTotalPayments - finalTTotalSales)));
    }

}
