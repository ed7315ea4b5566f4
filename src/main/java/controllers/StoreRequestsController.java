/*
 * Drives a window that shows one store request's lines and lets the user edit issued quantities
 * and post the request. The caller injects the user, document type and header; setHeader fills the
 * labels and starts loadLines, which fetches the lines on a background thread and fills the table.
 * Each issued-quantity cell is a hyperlink that opens a dialog and sends the new value through
 * editIssuedQuantity, which reloads the lines on success. The approve button posts the document,
 * prints the report and closes the window, or offers a management-approval request when the
 * backend refuses. The document number sent to the backend is always read back from the docNo
 * label.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.SalesHeader;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class StoreRequestsController implements Initializable {

    /**
     * Sent with every backend call and named as the approver on the printed report.
     */
    private User user;
    /**
     * Set only through setHeader, which also fills the labels and starts loading the lines.
     */
    private SalesHeader header;
    /**
     * Sent as docType or documentType together with the document number in each fetch, post and
     * edit request.
     */
    private String docType;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label docNo;
    @FXML
    private Label vsmName;
    @FXML
    private Label requestDate;
    /**
     * Each row is a Gson-decoded JSON object. The columns read the keys itemNo, description,
     * requested_quantity, available_quantity and issued_quantity, and the edit link also reads
     * itemType and lineId.
     */
    @FXML
    private TableView<HashMap> allEntries;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colItemName;
    @FXML
    private TableColumn colRequestedQuantity;
    @FXML
    private TableColumn colIssuedQuantity;
    @FXML
    private TableColumn colAvailableQuantity;
    @FXML
    private MaskerPane masker;
    @FXML
    private Button cancel;
    @FXML
    private Button approve;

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
        // Must run after initialize, because the labels are injected by FXML. loadLines reads the
        // document number from the docNo label, so that label is set before the load starts.
        this.header = header;
        this.docNo.setText(header.getDoc_no());
        this.vsmName.setText(header.getUserFullName());
        this.requestDate.setText(header.getSales_date());

        //load lines
        loadLines();
        // A status of Approved, in any letter case, hides approvalHbox. The status must not be
        // null, or this line throws.
        if (header.getStatus().equalsIgnoreCase("Approved")) {
            approvalHbox.setVisible(false);
        }
    }

    /**
     * @return the document type
     */
    public String getDocType() {
        return docType;
    }

    /**
     * @param docType (in this case the document type) 
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    @FXML
    private HBox approvalHbox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Wraps holder in the notification pane so messages appear over this window's content. The
        // returned pane replaces the injected field and is the one every later message uses.
        this.notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // Binding managed to visible makes the hidden box give up its layout space instead of
        // leaving a gap.
        approvalHbox.managedProperty().bind(approvalHbox.visibleProperty());

        // Values that parse as a double go through Config.formatNumber. Anything else, such as the
        // text abc, makes the parse throw, and the catch shows the raw string unchanged.
        Callback<TableColumn<Map, String>, TableCell<Map, String>> numberFormatCellFactoryForMap = (TableColumn<Map, String> p) -> new TextFieldTableCell(new StringConverter() {
            @Override
            public String toString(Object t) {
                try {
                    return Config.formatNumber(Double.parseDouble(t.toString()));
                } catch (Exception ex) {
                    return t.toString();
                }
            }

            @Override
            public Object fromString(String string) {
                return null;
            }

        });

        // Issued-quantity cells receive the whole row map rather than one value, so the hyperlink
        // can both show issued_quantity and pass the row's other keys to the edit dialog.
        Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> cellFactory
                = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
                    @Override
                    public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {

                        final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {
                            private final Hyperlink btn = new Hyperlink("Edit");
                            {
                                btn.setOnAction(event -> {
                                    // Clearing the visited flag keeps the link from staying styled
                                    // as visited after the first click.
                                    btn.setVisited(false);
                                    
                                    // getIndex gives the row this cell shows at click time. Cells
                                    // are reused across rows, so the row is looked up here rather
                                    // than captured when the cell is built.
                                    HashMap data = getTableView().getItems().get(getIndex());
                                    String requestedQuantity = data.get("requested_quantity").toString();
                                    String itemType = data.get("itemType").toString();
                                    String itemNo = data.get("itemNo").toString();
                                    String lineId = data.get("lineId").toString();

                                    // The dialog is prefilled with the requested quantity, so
                                    // accepting without typing issues exactly what was asked for.
                                    // Cancelling leaves the Optional empty, and nothing is sent.
                                    TextInputDialog alert = new TextInputDialog(requestedQuantity);
                                    alert.setHeaderText(null);
                                    alert.setTitle("Edit Issued Quantity");
                                    alert.setContentText("Edit Issued Quantity");

                                    Optional<String> result = alert.showAndWait();
                                    result.ifPresent(name -> {
                                        editIssuedQuantity(requestedQuantity, name, itemType, itemNo, lineId);
                                    });
                                });
                            }

                            @Override
                            public void updateItem(HashMap item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    // Gson decodes JSON numbers inside a map as Double, so a value
                                    // of 5 arrives as 5.0 and toString plus parseDouble handles
                                    // it. The formatted number replaces the link's initial Edit
                                    // text.
                                    Double issuedQuantity = Double.parseDouble(item.get("issued_quantity").toString());
                                    btn.setText(Config.formatNumber(issuedQuantity));
                                    setGraphic(btn);
                                }
                            }
                        };
                        return cell;
                    }
                };

        colIssuedQuantity.setCellFactory(cellFactory);

        // The cell value is the row map itself, which matches the map-typed cell factory above.
        colIssuedQuantity.setCellValueFactory(
                features -> new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue()));

        colItemCode.setCellValueFactory(new MapValueFactory("itemNo"));
        colItemName.setCellValueFactory(new MapValueFactory("description"));
        colRequestedQuantity.setCellValueFactory(new MapValueFactory("requested_quantity"));
        colAvailableQuantity.setCellValueFactory(new MapValueFactory("available_quantity"));

        colRequestedQuantity.setCellFactory(numberFormatCellFactoryForMap);
        colAvailableQuantity.setCellFactory(numberFormatCellFactoryForMap);

        cancel.setOnAction(ev -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        // The button is disabled from the click until the post finishes, through the finally
        // block, or until the confirmation is declined, through the else branch.
        approve.setOnAction(event -> {
            approve.setDisable(true);
            if (Config.showConfirmDialog("Post Stock request", "Posting the Store request will result in a change in Stock Levels.", "Are you sure you want to post the stock request?")) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());

                    // Posting changes stock levels on the backend. The reply is a JsonResponses
                    // whose status picks either the success path or the refusal path.
                    String response = Config.loadDataFromPhp("masterpost?type=salesheader", params, getUser());
                    System.out.println(response);

                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                    if (jr.isStatus()) {

                        Map<String, Object> reportVariables = new LinkedHashMap<>();
                        reportVariables.put("saccoName", Config.saccoName);
                        reportVariables.put("reportName", "Stock Request");
                        reportVariables.put("docNo", docNo.getText().trim());
                        reportVariables.put("docDate", requestDate.getText().trim());
                        reportVariables.put("vsm", vsmName.getText().trim());
                        reportVariables.put("approvedBy", user.getFullName());

                        Map<String, Object> params2 = new LinkedHashMap<>();
                        params2.put("docNo", docNo.getText().trim());
                        params2.put("docType", getDocType());

                        // The report re-fetches the same lines endpoint with the same document
                        // number and type. It then fills stockrequest.jasper with the header
                        // values gathered above.
                        new Config().getReport("Stock Request", "masterfetch?type=salesline", params2, "stockrequest.jasper", reportVariables, user);

                        // The message goes to the list window's static pane because this window
                        // closes right after.
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        Stage stage = (Stage) cancel.getScene().getWindow();
                        stage.close();

                    } else {
                        // check request management and allow
                        try {

                            // On refusal, overLoad1 carries a JSON boolean. A false value drops
                            // into the catch, and so does a missing value, whose unboxing throws.
                            // The catch only shows the refusal message.
                            Boolean requestManagement = new Gson().fromJson(jr.getOverLoad1(), Boolean.class);

                            if (requestManagement == false) {
                                throw new Exception();
                            }

                            // If the user confirms, a management approval request is created with
                            // the refusal message as its reason and overLoad2 as its date.
                            // Declining shows nothing further.
                            if (Config.showConfirmDialog("Request Management Approval", "Request management Approval", jr.getMessage())) {

                                HashMap<String, Object> params2 = new LinkedHashMap<>();
                                params2.put("document_type", "StockTake");
                                params2.put("date", jr.getOverLoad2());
                                params2.put("rejectionReason", jr.getMessage());

                                String response2 = Config.loadDataFromPhp("mastercreate?type=stock_management_approval", params2, getUser());

                                JsonResponses jr2 = new Gson().fromJson(response2, JsonResponses.class);

                                notificationPane.setText(jr2.getMessage());
                                notificationPane.setGraphic(jr2.getIconFromStatus());
                                notificationPane.show();
                            }

                        } catch (Exception ignored) {
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();

                } finally {

                    // Runs on both the success and failure paths. On success the stage is already
                    // closed, so re-enabling only matters when the window stays open.
                    approve.setDisable(false);
                }

            } else {
                approve.setDisable(false);
            }

        });

    }

    public void loadLines() {
        // The fetch runs on a daemon thread, so it neither blocks the FX thread nor keeps the JVM
        // alive. Every UI change is posted back through Platform.runLater.
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {

                Platform.runLater(() -> {

                    masker.setVisible(true);

                });
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("docNo", docNo.getText().trim());
                    params.put("docType", getDocType());

                    String response = Config.loadDataFromPhp("masterfetch?type=salesline", params, getUser());

                    System.out.println(response);
                    // The reply is expected to be a JSON array of row objects. The new list
                    // replaces the table's items wholesale, so server-side edits appear only after
                    // a reload.
                    ObservableList<HashMap> allLines = FXCollections.observableArrayList(new Gson().fromJson(response, HashMap[].class));
                    Platform.runLater(() -> {
                        allEntries.setItems(allLines);
                        masker.setVisible(false);
                    });

                } catch (Exception ex) {
                    // Any fetch or parse failure hides the masker and shows a generic error. The
                    // table keeps whatever rows it already had.
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                        notificationPane.setText("We encountered an error while processing your request");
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
     * Called from the issued-quantity link's action handler and runs the update request
     * synchronously on that thread. The progress message stays until the reply replaces it.
     */
    public void editIssuedQuantity(String requestedQuantity, String issuedQuantity, String itemType, String itemNo, String lineId) {

        notificationPane.setText("Editing Quantity. Please wait....");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();

        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("headerNo", docNo.getText().trim());
            params.put("documentType", getDocType());
            params.put("documentType", getDocType());
            params.put("itemType", itemType);
            params.put("itemNo", itemNo);
            params.put("requestedQuantity", requestedQuantity);
            // The new value is sent both as issuedQuantity and as quantity, with the requested
            // quantity alongside it.
            params.put("issuedQuantity", issuedQuantity);
            params.put("quantity", issuedQuantity);
            params.put("lineId", lineId);

            String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());

            Gson g = new Gson();
            JsonResponses js = g.fromJson(response, JsonResponses.class);

            // Only a successful update reloads the lines. loadLines returns at once, so the
            // success message shows while the table refreshes in the background.
            if (js.isStatus()) {
                //loadlines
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
            // Request or parse failures land here with a generic message, and the table is not
            // reloaded.
            notificationPane.setText("We experienced an error while ediging the quantity. Please try again later. ");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

}
