/*
 * Drives a dialog for reviewing and posting one sales order. setHeader fills the labels and combos
 * from a SalesHeader and starts background loads of the order lines and, for unapproved orders, of
 * the warehouse and sales-rep choices. Lines arrive as untyped maps and are shown in a table. The
 * issued-quantity cell of each line is a link that opens a quantity prompt, sends the change to
 * the server and reloads the lines. Approving converts the order to a stock request, posts it,
 * prints it and closes the window, or offers a management-approval request when the server marks a
 * failed post as allowed. Worker threads hand UI changes back through Platform.runLater.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.SalesHeader;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import impl.org.controlsfx.tools.PrefixSelectionCustomizer;

import java.net.URL;
import java.util.Comparator;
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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

public class SalesOrderController implements Initializable {

    /**
     * Passed to every server call and lookup, and its full name goes on the printed report as
     * approver; set it before setHeader, because the background loads read it when they run.
     */
    private User user;
    /**
     * Kept so that approval can read the customer and reference for the printed stock request.
     */
    private SalesHeader header;
    /**
     * Sent with line fetches and edits, and used as the current type in the conversion request;
     * set it before setHeader.
     */
    private String docType;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label docNo;
    @FXML
    private Label requestDate;
    @FXML
    private Label customerName;
    @FXML
    private ComboBox<ShopLocation> warehouse;
    @FXML
    private ComboBox<User> vsm;
    /**
     * Each row is a raw map parsed by Gson from the line-fetch JSON, so numeric fields arrive as
     * Double; the code reads the keys itemNo, description, requested_quantity, available_quantity,
     * issued_quantity, itemType and lineId.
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
     * Holds the approval controls. It is hidden for orders already approved, and because
     * initialize binds managed to visible it then takes no layout space.
     */
    @FXML
    private HBox approvalHbox;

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
        // Must run after FXML injection, since it writes to the labels directly; docNo is set
        // before loadLines because the line fetch reads that label's text when its task runs.
        this.header = header;
        docNo.setText(header.getDoc_no());
        requestDate.setText(header.getSales_date());
        // A missing customer, location or rep leaves that field blank, because each lookup is
        // wrapped so that one failure does not stop the rest of the setup.
        try {
            customerName.setText(header.getCustomer().toString());
        } catch (Exception ex) {
        }
        try {
             warehouse.setValue(header.getLocation());
        } catch (Exception ex) {
        }
         try {
             // Setting the rep after the warehouse fires the combo's action handler from
             // initialize, which can replace the warehouse with whatever getWarehouse returns for
             // that rep.
             vsm.setValue(header.getSalesRep());
        } catch (Exception ex) {
        }
        loadLines();
        // Approved orders get no approval controls and skip loading the combo lists, so the combos
        // hold only the header's own values.
        if (header.getStatus().equalsIgnoreCase("Approved")) {
            approvalHbox.setVisible(false);
        } else {
            loadWarehouse();
            loadVSM();
        }
    }

    private void loadVSM() {
        // Fetches users off the FX thread and sorts them by full name there, then swaps them into
        // the combo on the FX thread, with a spinner in the notification pane meanwhile. The
        // daemon thread lets the application exit even while the fetch is still waiting.
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading VSM. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<User> allUsers = new User().getAllUsers(true, getUser());
                allUsers.sort(Comparator.comparing(User::getFullName));
                Platform.runLater(() -> {
                    notificationPane.hide();
                    vsm.setItems(allUsers);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private void loadWarehouse() {
        // Same pattern as loadVSM, for the shop locations returned for the current user, sorted by
        // name before they reach the combo.
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    notificationPane.setText("Loading VSM. Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });
                ObservableList<ShopLocation> allLocations = new ShopLocation().getAllLocations(getUser());
                allLocations.sort(Comparator.comparing(ShopLocation::getName));
                Platform.runLater(() -> {
                    notificationPane.hide();
                    warehouse.setItems(allLocations);
                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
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
    public void initialize(URL location, ResourceBundle resources) {
         // The pane returned by Config replaces the injected one, so every later notification goes
         // through this returned instance.
         notificationPane = new Config().setUpNotificationPane(notificationPane, holder);
         // ControlsFX prefix selection lets typing jump to the first item whose text starts with
         // the typed letters.
         PrefixSelectionCustomizer.customize(vsm);
         PrefixSelectionCustomizer.customize(warehouse);
        approvalHbox.managedProperty().bind(approvalHbox.visibleProperty());
          // Shared by the requested and available columns. A value whose text parses as a number
          // is shown through Config.formatNumber, and anything else, such as a non-numeric string,
          // is shown unchanged; fromString returns null, so these cells turn no edited text back
          // into a value.
          final Callback<TableColumn<Map, String>, TableCell<Map, String>> numberFormatCellFactoryForMap = new Callback<TableColumn<Map, String>, TableCell<Map, String>>() {
            @Override
            public TableCell call(final TableColumn<Map, String> p) {
                return new TextFieldTableCell(new StringConverter() {
                    @Override
                    public String toString(Object value) {
                        try {
                            return Config.formatNumber(Double.parseDouble(value.toString()));
                        } catch (Exception ex) {
                        }
                        return value.toString();
                    }

                    @Override
                    public Object fromString(String string) {
                        return null;
                    }
                });
            }
        };

        // Builds the issued-quantity cell, whose item is the whole row map; it shows the issued
        // quantity as a hyperlink whose text is the formatted number.
        Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>> cellFactory = new Callback<TableColumn<HashMap, HashMap>, TableCell<HashMap, HashMap>>() {
            @Override
            public TableCell<HashMap, HashMap> call(final TableColumn<HashMap, HashMap> param) {
                final TableCell<HashMap, HashMap> cell = new TableCell<HashMap, HashMap>() {
                    private final Hyperlink btn = new Hyperlink("Edit");

                    {
                        btn.setOnAction((ActionEvent e) -> {
                            // Clears the visited flag so the link keeps its normal look after each
                            // click.
                            btn.setVisited(false);
                            // getIndex picks the clicked row, and the four values are read as
                            // strings before the dialog opens.
                            HashMap data = getTableView().getItems().get(getIndex());
                            String requestedQuantity = data.get("requested_quantity").toString();
                            String itemType = data.get("itemType").toString();
                            String itemNo = data.get("itemNo").toString();
                            String lineId = data.get("lineId").toString();

                            // Create a text input dialog
                            TextInputDialog alert = new TextInputDialog(requestedQuantity);
                            alert.setHeaderText(null);
                            alert.setTitle("Edit Approved Quantity");
                            alert.setContentText("Edit Approved Quantity");
                            Optional<String> result = alert.showAndWait();

                            // Only OK supplies a value, and the entered text is passed on exactly
                            // as typed.
                            result.ifPresent((String issuedQuantity) -> {
                                editIssuedQuantity(requestedQuantity, issuedQuantity, itemType, itemNo, lineId);
                            });
                        });
                    }

                    @Override
                    public void updateItem(HashMap item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows must drop the graphic, because cells are reused and would
                        // otherwise keep an old link.
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // Parsing the string form works whether Gson gave a Double or a
                            // numeric string.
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
        // Passes the whole row map as the cell value, which updateItem above needs in order to
        // read issued_quantity.
        colIssuedQuantity.setCellValueFactory((features) -> {
            return new ReadOnlyObjectWrapper(((TableColumn.CellDataFeatures) features).getValue());
        });
        colItemCode.setCellValueFactory(new MapValueFactory<>("itemNo"));
        colItemName.setCellValueFactory(new MapValueFactory<>("description"));
        colRequestedQuantity.setCellValueFactory(new MapValueFactory<>("requested_quantity"));
        colAvailableQuantity.setCellValueFactory(new MapValueFactory<>("available_quantity"));

        colRequestedQuantity.setCellFactory(numberFormatCellFactoryForMap);
        colAvailableQuantity.setCellFactory(numberFormatCellFactoryForMap);

        // Cancel only closes the window; nothing is saved.
        cancel.setOnAction((e) -> {
            ((Stage) cancel.getScene().getWindow()).close();
        });
        // Choosing a rep moves the warehouse to that rep's warehouse; with no rep selected, the
        // lookup on null throws and is ignored, so the warehouse stays as it is.
        vsm.setOnAction((e) -> {
               try {
                   warehouse.setValue(vsm.getValue().getWarehouse());
               }catch(Exception ex){
                   
               }
            
        });
        // Runs on the FX thread and waits there for each server call. The button stays disabled
        // meanwhile so that a second post cannot start, and it is re-enabled in finally or when
        // the user declines. The order is fixed: convert first, then post the new document, then
        // print it.
        approve.setOnAction((e) -> {
            approve.setDisable(true);
            if (Config.showConfirmDialog("Post Sales Order", "Posting the Sales Order will result in a change in Stock Levels.", "Are you sure you want to post the Sales Order?")) {
                try {

                    // An unselected warehouse or rep throws on getValue(), and the catch leaves
                    // the empty string, so the server receives "" for that field.
                    String tWarehouse = "";
                    String tVsm = "";
                    try {
                        tWarehouse = warehouse.getValue().getId() + "";
                    } catch (Exception ex) {
                    }
                    try {
                        tVsm = vsm.getValue().getUserName() + "";
                    } catch (Exception ex) {
                    }
                    
                    //Stock Request
                    Map<String, Object> convertParams = new HashMap<>();
                    // The conversion makes a new StockRequest document from the current one. The
                    // server returns its number in overLoad1, and the post and print steps use
                    // that number instead of the original docNo.
                    String desired = "StockRequest";
                    convertParams.put("docNo", docNo.getText().trim());
                    convertParams.put("currentDocumentType", getDocType());
                    convertParams.put("desiredDocumentType", desired);
                    convertParams.put("warehouse", tWarehouse);
                    convertParams.put("vsm", tVsm);
                    String convertResponse = Config.loadDataFromPhp("mastercreate?type=convert_sales_header", convertParams, getUser());
                    System.out.println(convertResponse);
                    Gson gson = new Gson();
                    JsonResponses jr1 = gson.fromJson(convertResponse, JsonResponses.class
                    );
                    if (jr1.isStatus()) {

                        String stockRequestNo = jr1.getOverLoad1();
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("docNo", stockRequestNo);
                        params.put("docType", desired);
                        String response = Config.loadDataFromPhp("masterpost?type=salesheader", params, getUser());
                        System.out.println(response);
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class
                        );
                        // The stock request is posted under its new number; a failed post keeps
                        // the window open.
                        if (jr.isStatus()) {

                            //Print the stock request
                            Map<String, Object> reportVariables = new LinkedHashMap<>();
                            reportVariables.put("saccoName", Config.saccoName);
                            reportVariables.put("reportName", "Stock Request");
                            reportVariables.put("docNo", stockRequestNo);
                            reportVariables.put("docDate", requestDate.getText().trim());
                            // A null rep or customer prints as an empty string rather than failing
                            // the report.
                            reportVariables.put("vsm", vsm.getValue() == null ? "" : vsm.getValue().getFullName().trim());
                            reportVariables.put("approvedBy", user.getFullName());
                            reportVariables.put("customer", header.getCustomer() == null ? "" : header.getCustomer().getCustomerName());
                            reportVariables.put("reference", header.getReference());
                            Map<String, Object> params2 = new LinkedHashMap<>();
                            params2.put("docNo", stockRequestNo);
                            params2.put("docType", desired);
                            // The report fetches its lines through the same salesline endpoint,
                            // keyed by the new stock request number and type.
                            new Config().getReport("Stock Request", "masterfetch?type=salesline", params2, "stockrequest.jasper", reportVariables, user);
                            // The message goes to the list window's shared pane, because this
                            // window closes right after.
                            GeneralListController.publicNotificationPane.setText(jr.getMessage());
                            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                            GeneralListController.publicNotificationPane.show();

                            ((Stage) cancel.getScene().getWindow()).close();

                        } else {
                            //Check if the exception is neutralizable
                            try {
                                //Request Management Approval
                                Boolean requestManagement = new Gson().fromJson(jr.getOverLoad1(), Boolean.class);
                                // overLoad1 is parsed as a JSON Boolean saying whether management
                                // can approve this failure. False throws to the catch, and a null
                                // or unparsable value also ends in the catch, which then shows the
                                // plain post-failure message.
                                if (!requestManagement) {
                                    throw new Exception("Not Neutralizable");
                                }
                                //The user can approve the request management exception
                                if (Config.showConfirmDialog("Request Management Approval", "Request management Approval", jr.getMessage())) {
                                    //The user has decided to approve the exception
                                    HashMap<String, Object> params2 = new LinkedHashMap<>();
                                    // The approval request carries the server's overLoad2 as its
                                    // date and the failure message as the reason.
                                    params2.put("document_type", "StockTake");
                                   
                                    params2.put("date", jr.getOverLoad2());
                                    params2.put("rejectionReason", jr.getMessage());
                                    String response2 = Config.loadDataFromPhp("mastercreate?type=stock_management_approval", params2, getUser());
                                    JsonResponses jr2 = new Gson().fromJson(response2, JsonResponses.class
                                    );
                                    // Shows the outcome of the approval request and leaves the
                                    // window open for another attempt.
                                    notificationPane.setText(jr2.getMessage());
                                    notificationPane.setGraphic(jr2.getIconFromStatus());
                                    notificationPane.show();
                                }
                            } catch (Exception ex) {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }

                        }

                    } else {
                        // A failed conversion stops here, before anything is posted.
                        notificationPane.setText(jr1.getMessage());
                        notificationPane.setGraphic(jr1.getIconFromStatus());
                        notificationPane.show();
                    }

                } catch (Exception ex) {
                    // Any other failure, such as an unreadable response, gets a generic message,
                    // and the stack trace goes to standard error.
                    ex.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } finally {
                    // Also runs after a successful post has closed the window.
                    approve.setDisable(false);
                }
            } else {
                approve.setDisable(false);
            }
        });
    }

    /**
     * Reloads the table from the server on a daemon thread while the masker covers it, keyed by
     * the docNo label text and getDocType as they stand when the task runs. On success the parsed
     * rows replace the table items on the FX thread. On failure the old rows stay and an error
     * notice appears. It is called again after each successful edit.
     */
    public void loadLines() {
         Task task = new Task<Void>() {
             @Override
             public Void call() {
                 Platform.runLater(()->masker.setVisible(true));
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("docNo", docNo.getText().trim());
            params.put("docType", getDocType());
            String response = Config.loadDataFromPhp("masterfetch?type=salesline", params, getUser());
            System.out.println(response);
            // Gson turns the JSON array into one HashMap per line, and an empty array yields an
            // empty table.
            ObservableList<HashMap> allLines = FXCollections.observableArrayList(new Gson().fromJson(response, HashMap[].class));
            Platform.runLater(()->{
                 allEntries.setItems(allLines);
                 masker.setVisible(false);
            });
           
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(()->{
                 masker.setVisible(false);
                 notificationPane.setText("We encountered an error while loading the lines");
                 notificationPane.setGraphic(Config.getBanIcon());
                 notificationPane.show();
            });
        }
    
                 return null;
             } 
        };         
         Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    
    }

    /**
     * Sends one line's new quantity and waits for the reply on the calling thread, which is the FX
     * thread when called from the Edit link. The entered value goes out twice, as issuedQuantity
     * and as quantity. On success it reloads the lines in the background and shows the server's
     * message with a check icon. A refusal shows the message with a times icon, and an exception
     * shows a generic notice.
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
            params.put("issuedQuantity", issuedQuantity);
            params.put("quantity", issuedQuantity);
            params.put("lineId", lineId);

            String response = Config.loadDataFromPhp("masterupdate?type=salesline", params, getUser());
            Gson g = new Gson();

            JsonResponses js = g.fromJson(response, JsonResponses.class
            );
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
            notificationPane.setText("We experienced an error while editing the quantity. Please try again later. ");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

}
