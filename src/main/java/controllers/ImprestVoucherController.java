/*
 * JavaFX controller for a form that creates, edits and posts an imprest voucher, kept on the
 * server as a sales document of type "imprest" with charge-item lines. setUser loads the lookup
 * lists on a background thread and fills the combo boxes on the FX thread, and setImprest copies
 * an existing header into the controls and loads its lines. saveInvoice sends the header and takes
 * a new number from a number series when none is shown yet. Adding a line and posting both call
 * saveInvoice first, so the header exists before either request. The text of the imprestNo
 * hyperlink is the shared key that saving, adding lines, reloading lines and posting all read.
 */
package controllers;

import classes.Bank;
import classes.ChargeItem;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Project;
import classes.Region;
import classes.SalesHeader;
import classes.SalesLines;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Expects the FXML loader to call initialize first, then setUser before any save, line or post
 * action, because every server call passes getUser(); setImprest is only needed when an existing
 * voucher is opened.
 */
public class ImprestVoucherController implements Initializable {

    /**
     * Null until setUser is called; it is passed to every lookup and server request.
     */
    private User user;
    /**
     * Set only through setImprest, so it stays null for a new voucher; the post handler depends on
     * catching the exception that causes.
     */
    private SalesHeader imprest;

    @FXML
    private VBox root;

    @FXML private NotificationPane notificationPane;
    @FXML private VBox notificationHolder;
    /**
     * Empty text means the voucher has not been saved yet; saveInvoice writes the new number here
     * after the first successful save.
     */
    @FXML private Hyperlink imprestNo;

    @FXML
    private ComboBox<Region> region;

    @FXML
    private ComboBox<Project> project;

    @FXML
    private ComboBox<Employee> staff;

    @FXML
    private TextField purposeOfImprest;

    @FXML
    private DatePicker fromDate;
    @FXML
    private DatePicker toDate;
    /**
     * Shows the formatted sum of line totals, recalculated by loadInvoiceLines after each reload.
     */
    @FXML
    private Hyperlink totalCost;

    @FXML
    private HTMLEditor activity;

    @FXML
    private HTMLEditor target;

    @FXML
    private ComboBox<ChargeItem> item;

    @FXML
    private TextField quantity;

    @FXML
    private TextField details;

    @FXML
    private Button addItem;

    @FXML
    private TableView<SalesLines> allItems;

    @FXML
    private TableColumn colItem;

    @FXML
    private TableColumn colUnitCost;

    @FXML
    private TableColumn colQuantity;

    @FXML
    private TableColumn colTotalCost;

    @FXML
    private TableColumn colDetails;

    @FXML
    private DatePicker postingDate;

    @FXML
    private Button cancel;

    @FXML
    private Button save;


    @FXML
    private Button post;

    @FXML
    private ComboBox<Bank> payingBank;

    @FXML
    private TextField externalRefNo;

    public User getUser() {
        return user;
    }

    /**
     * Runs the five lookups on a daemon thread so the form stays responsive and the thread cannot
     * keep the application alive after the window closes. The lists are fetched one after another,
     * and the combo boxes are filled only once all five have returned.
     */
    public void setUser(User user) {
        this.user = user;

        Task task1 = new Task<Void>() {
            @Override public Void call() {
                // call() runs off the FX thread, so every change to controls goes through
                // Platform.runLater.
                Platform.runLater(() -> {
                    notificationPane.setText("Loading Values, Please wait");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                });

                ObservableList<Employee> allEmployees = new Employee().getAllEmployees(user);
                // Charge items are requested with the argument 4; the add-line handler reads each
                // item's code, amount and name.
                ObservableList<ChargeItem> allItems = new ChargeItem().getChargeItems(4, user);
                ObservableList<Region> allRegions = new Region().getAllRegions(user);
                ObservableList<Bank> allBanks = Bank.getAllBanks(user);
                ObservableList<Project> allProjects = new Project().getAllProjects(user);

                // The loading message is hidden here, in the same UI update that assigns the
                // lists, so it stays visible until every lookup has finished.
                Platform.runLater(() -> {
                    staff.setItems(allEmployees);
                    item.setItems(allItems);
                    region.setItems(allRegions);
                    notificationPane.hide();
                    payingBank.setItems(allBanks);
                    project.setItems(allProjects);

                });
                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public SalesHeader getImprest() {
        return imprest;
    }

    /**
     * imprestNo is set first and outside any try block, because loadInvoiceLines reads it. Each
     * other field has its own empty catch, so a missing customer or an unparsable date leaves only
     * that control unchanged and the rest still load.
     */
    public void setImprest(SalesHeader imprest) {
        this.imprest = imprest;
        imprestNo.setText(imprest.getDoc_no());

        try{
            region.setValue(imprest.getCustomer().getRegion());
        }catch (Exception e){}

        try{
            purposeOfImprest.setText(imprest.getPurpose());
        }catch (Exception e){}

        try {
            postingDate.setValue(Config.stringToLocalDate(imprest.getSales_date()));
        }catch (Exception e){}

        try {
            fromDate.setValue(Config.stringToLocalDate(imprest.getFromDate()));
        }catch (Exception e){}

        try {
            toDate.setValue(Config.stringToLocalDate(imprest.getToDate()));
        }catch (Exception e){}

        try {
            activity.setHtmlText(imprest.getActivity());
        }catch (Exception e){}

        try {
            target.setHtmlText(imprest.getTarget());
        }catch (Exception e){}

        try {
            project.setValue(imprest.getProject());
        }catch (Exception e){}

        try {
            payingBank.setValue(imprest.getBank());
        }catch (Exception e){}

        try {
            externalRefNo.setText(imprest.getExternalRef());
        }catch (Exception e){}

        loadInvoiceLines();

        // A posted voucher can no longer be saved, posted or given lines, but cancel still closes
        // the window.
        if(imprest.isPosted()){
            save.setDisable(true);
            post.setDisable(true);
            addItem.setDisable(true);
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // These validators only decorate the controls. saveInvoice does not consult them, so empty
        // required fields still reach the server, which decides through its status whether to
        // accept them.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(postingDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(fromDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(toDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(region, Validator.createEmptyValidator("Required"));
        vs.registerValidator(staff, Validator.createEmptyValidator("Required"));
        vs.registerValidator(purposeOfImprest, Validator.createEmptyValidator("Required"));

        // The injected pane is replaced by the one Config sets up inside notificationHolder, and
        // all later messages use that replacement.
        notificationPane = new Config().setUpNotificationPane(notificationPane, notificationHolder);

        save.setOnAction((ActionEvent event)->{
            saveInvoice();
        });

        //context menu for the line table
        ContextMenu menu = new ContextMenu();

        MenuItem delete = new MenuItem("Delete");
        delete.setGraphic(Config.getDeleteIcon());
        delete.setOnAction((event)->{
            SalesLines line = allItems.getSelectionModel().getSelectedItem();

        });

        menu.getItems().add(delete);

        allItems.setContextMenu(menu);
        // PropertyValueFactory looks up these names by reflection on SalesLines, e.g.
        // "quantityString" needs a quantityStringProperty() or getQuantityString(); a misspelt
        // name leaves the column empty without an error.
        colItem.setCellValueFactory(new PropertyValueFactory<>("description"));
        colQuantity.setCellValueFactory(new PropertyValueFactory<>("quantityString"));
        colUnitCost.setCellValueFactory(new PropertyValueFactory<>("unitPriceString"));
        colTotalCost.setCellValueFactory(new PropertyValueFactory<>("totalAmountString"));
        colDetails.setCellValueFactory(new PropertyValueFactory<>("details"));

        cancel.setOnAction((ActionEvent event)->{
            Stage stage = (Stage)cancel.getScene().getWindow();
            stage.close();
        });


        // Collects every problem into one newline-separated message before showing it. For
        // example, with no item chosen and quantity "0", the message holds "Please select an
        // item", the item and description messages (both values stayed empty), and "Quantity
        // cannot be less or equal to zero".
        addItem.setOnAction((ActionEvent event)->{
            notificationPane.hide();
            String itemNo = "";
            boolean error = false;
            String message = "";
            String tDescription = "";
            double mUnitPrice = 0d;
            try{
                ChargeItem cI = item.getValue();
                // Appending "" turns the code into a String, so the empty check below works
                // whatever type getCode returns.
                itemNo = cI.getCode()+"";
                mUnitPrice = cI.getAmount();
                tDescription = cI.getName();
            }catch (Exception t){
                error = true;
                message += "Please select an item";
            }


            // The trimmed text is both validated here and sent as the quantity, so the server
            // receives it as typed, e.g. "2.50", rather than the parsed double.
            String tQuantity = quantity.getText().trim();
            double mQuantity = 0d;

            if(itemNo.isEmpty()){
                error = true;
                message += ((message.length()>0) ?"\n":"")+"Please enter an item for the line";
            }

            if(tDescription.isEmpty()){
                error = true;
                message += ((message.length()>0) ?"\n":"")+"Please enter a description for the line";
            }

            if(tQuantity.isEmpty()){
                error = true;
                message += ((message.length()>0) ?"\n":"")+"Please enter quantity for the line";
            }else{
                try{
                    mQuantity = Double.parseDouble(tQuantity);

                    if(mQuantity<=0){
                        error = true;
                        message += ((message.length()>0) ?"\n":"")+"Quantity cannot be less or equal to zero";
                    }

                }catch(Exception t){
                    error = true;
                    message += ((message.length()>0) ?"\n":"")+"Please enter a valid quantity for the line";
                }
            }

            String tDetails = "";
            try{
                tDetails = details.getText().trim();
            }catch (Exception y){
                tDetails = "";
            }


            if(error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }else {

                //save the invoice first
                if(saveInvoice()) {
                    try {

                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("invoiceNo", imprestNo.getText());

                        params.put("itemType", "Charge Items");
                        params.put("itemNo", itemNo);
                        params.put("description", tDescription);
                        params.put("unitPrice", mUnitPrice);
                        params.put("quantity", tQuantity);
                        params.put("uomRelationshipCode", "");
                        params.put("document_type", "imprest");
                        params.put("details", tDetails);

                        // The reply is parsed as JsonResponses, whose status and message drive the
                        // notification and the reset below.
                        String response = Config.loadDataFromPhp("mastercreate?type=customerinvoiceline", params, getUser());
                        System.out.println(response);

                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);

                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();

                        // Lines are reloaded whatever the status, so the table and total match the
                        // server after success or failure.
                        loadInvoiceLines();

                        // Inputs are cleared only on success, so after a rejected line the user
                        // can correct the same values; quantity goes back to "1".
                        if (jr.isStatus()) {
                            item.setValue(null);
                            quantity.setText("1");
                            details.setText("");
                        }

                    } catch (Exception t) {
                        notificationPane.setText("We encountered an error while adding the invoice line. ");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }
            }


        });


        // A voucher that is already posted just closes the window. For a new voucher, getImprest()
        // is null, and the empty catch lets the flow continue to save and post.
        post.setOnAction((ActionEvent event)->{

            boolean error = false;

            try{
                if(getImprest().isPosted()){
                    error = true;

                    Stage stage = (Stage) post.getScene().getWindow();
                    stage.close();
                    return;
                }
            }catch (Exception e){

            }

            // Saving before asking for confirmation means the posted document matches what is on
            // screen. If the save fails, nothing is posted.
            if(saveInvoice() && !error){
                String tInvoiceNo = imprestNo.getText().trim();
                // An empty number here would mean the save succeeded without a number being
                // assigned; posting is skipped in that case.
                if(!tInvoiceNo.isEmpty()){
                    try{

                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle("Confirm Post");
                        alert.setHeaderText("Posting the imprest results in a change in the financial position. ");
                        alert.setContentText("Are you sure you want to post imprest number "+tInvoiceNo+"?");


                        Optional<ButtonType> result = alert.showAndWait();
                        if(result.get() == ButtonType.OK){

                            try{

                                // Posting is sent with an empty second argument. On success the
                                // window closes; on failure the server's message is shown and the
                                // form stays open.
                                JsonResponses jr = new SalesHeader().postDocument(tInvoiceNo, "", getUser());

                                if(jr.isStatus()){
                                    Stage stage = (Stage) post.getScene().getWindow();
                                    stage.close();
                                }else{
                                    notificationPane.setText(jr.getMessage());
                                    notificationPane.setGraphic(jr.getIconFromStatus());
                                    notificationPane.show();
                                }

                            }catch (Exception t){

                                notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                                t.printStackTrace();
                            }

                        }

                    }catch (Exception r){
                        notificationPane.setText("We encountered an error while posting the imprest. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }
            }


        });
    }

    /**
     * Returns the server's status and always shows its message. Each field is read in its own try,
     * so an empty combo box or date is sent as "" rather than throwing. customer and salesRep are
     * always sent empty, and shopLocationCode is always 0.
     */
    public boolean saveInvoice() {
        boolean isNew = false;
        String tInvoiceNo = imprestNo.getText().trim();
        String tInvoiceDate = "";

        String tRegion = "";
        String tProjectCode = "";
        String tSalesRep = "";
        String tCustomerNo = "";
        String tStaff = "";
        String tPurpose = "";
        String tFromDate = "";
        String tToDate  = "";
        String tActivity = "";
        String tTarget = "";
        String tBankCode = "";
        String tExternalRef = "";


        // Series 7 is constructed on every save, but it is used only when the voucher has no
        // number yet.
        NumberSeries nb = new NumberSeries(7, getUser());

        try {
            tInvoiceDate = Config.localDateToString(postingDate.getValue());
        }catch (Exception e){}

        // The next number is only read here. The series is marked used only after the server
        // accepts the save, so a failed save does not advance it.
        if(tInvoiceNo.isEmpty()) {
            tInvoiceNo = nb.getNextNumber();
            isNew = true;
        }

        try{
            tProjectCode = project.getValue().getProjectId();
        }catch (Exception u){
            tProjectCode = "";
        }

        try{
            tRegion = region.getValue().getId()+"";
        }catch (Exception u){
            tRegion = "";
        }

        try{
            tStaff = staff.getValue().getEmployeeNumber().trim();
        }catch (Exception u){
            tStaff = "";
        }

        try{
            tPurpose = purposeOfImprest.getText().trim();
        }catch (Exception u){
            tPurpose = "";
        }

        try {
            tFromDate = Config.localDateToString(fromDate.getValue());
        }catch (Exception i){
            tFromDate = "";
        }

        try {
            tToDate = Config.localDateToString(toDate.getValue());
        }catch (Exception i){
            tToDate = "";
        }

        try {
            tActivity = activity.getHtmlText().trim();
        }catch (Exception i){
            tActivity = "";
        }

        try {
            tTarget = target.getHtmlText().trim();
        }catch (Exception i){
            tTarget = "";
        }

        try {
            tBankCode = payingBank.getValue().getCode()+"";
        }catch (Exception u){
            tBankCode = "";
        }


        try {
            tExternalRef = externalRefNo.getText().trim();
        }catch (Exception t){
            tExternalRef = "";
        }


        // LinkedHashMap keeps the parameters in insertion order in the request.
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("invoiceNo", tInvoiceNo);
        params.put("customer", tCustomerNo);
        params.put("invoiceDate", tInvoiceDate);
        params.put("shopLocationCode", 0);
        params.put("projectCode", tProjectCode);

        params.put("region", tRegion);
        params.put("salesRep", tSalesRep);

        //the document type should be imprest
        params.put("document_type", "imprest");

        params.put("staff", tStaff);
        params.put("purpose", tPurpose);
        params.put("fromDate", tFromDate);
        params.put("toDate", tToDate);
        params.put("activity", tActivity);
        params.put("target", tTarget);
        params.put("bankCode", tBankCode);
        params.put("externalRef", tExternalRef);


        String response = Config.loadDataFromPhp("mastercreate?type=customerinvoice", params, getUser());

        Gson g = new Gson();
        JsonResponses jr = g.fromJson(response, JsonResponses.class);

        // Both conditions matter: an existing voucher keeps its number, and a rejected new voucher
        // leaves imprestNo empty, so the next save asks the series again.
        if(jr.isStatus() && isNew){
            //the new imprest number should be taken up
            imprestNo.setText(tInvoiceNo);

            //update our number series
            nb.updateLastUsed(tInvoiceNo);

        }
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();

        return jr.isStatus();
    }

    /**
     * Fetches the lines for the number currently in imprestNo, shows them in the table, and sums
     * their totals. Only the overall total is displayed: lines of 100 and 50.5 give
     * Config.formatNumber(150.5).
     */
    public void loadInvoiceLines() {
        String tInvoiceNo = imprestNo.getText().trim();
        ObservableList<SalesLines> allLines = new SalesLines().getAllLines(tInvoiceNo, "", getUser());
        allItems.setItems(allLines);

        //calculate the total amount from the lines
        double tTotalExVAT = 0d;
        double tTotalVAT = 0d;
        double tTotal = 0d;
        for(SalesLines cil: allLines){
            tTotalExVAT+=cil.getTotalExclVAT();
            tTotalVAT+= cil.getTotalVAT();
            tTotal+=cil.getTotalAmount();
        }
        totalCost.setText(Config.formatNumber(tTotal));


    }


}
