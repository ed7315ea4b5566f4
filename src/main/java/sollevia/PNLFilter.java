/*
 * Drives a report filter dialog: setReportName decides which filter rows show and starts
 * background loads that fill the pickers and check lists, and the generate button reads every
 * control into one parameter map and hands it to Config to produce the chosen report. Loads run on
 * daemon threads and post their UI changes back with Platform.runLater, swapping a small spinner
 * into a button while they wait. The FXML fields must be injected before any setter that touches a
 * control. The user is read by setReportName and by each loader, so setUser comes before
 * setReportName. After a report is requested the window closes, unless the customer check or the
 * request itself fails.
 */
package sollevia;

import classes.ChargeItem;
import classes.Config;
import classes.Customer;
import classes.ItemBrand;
import classes.ProfitNLoss;
import classes.Property;
import classes.Region;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.NotificationPane;

public class PNLFilter implements Initializable {

    /**
     * Preset customer; setCustomer seeds the picker with it, and loadCustomers selects it again
     * after replacing the list with every customer.
     */
    private Customer customer;
    /**
     * Preset vendor, handled the same way by setVendor and loadVendors.
     */
    private Vendor vendor;
    /**
     * Read only by the landlord statement branch of generate; if it is unset there,
     * getPropertyCode throws and the outer catch reports the failure.
     */
    private Property property;
    /**
     * Passed to every data fetch and report request; background loaders read it when their thread
     * runs, not when they are started.
     */
    private User user;
    /**
     * Starts empty, so if setReportName is never called, generate matches no named branch and
     * falls through to the profit and loss statement.
     */
    private String reportName = "";
    private ProfitNLoss pnl;
    @FXML
    private DatePicker from;
    @FXML
    private DatePicker to;
    @FXML
    private Button generate;
    @FXML
    private HBox chargeItemHbox;
    @FXML
    private ComboBox<ChargeItem> chargeItem;
    @FXML
    private HBox salesRepHbox;
    /**
     * Holds sales rep names as plain strings from the server; the checked ones go to the report as
     * a JSON array.
     */
    @FXML
    private CheckComboBox<String> salesRep;
    @FXML
    private HBox documentTypeHBox;
    /**
     * Holds document type names; the checked ones are sent as a JSON array in the same way as
     * reps.
     */
    @FXML
    private CheckComboBox<String> documentType;
    /**
     * Shows the spinner while document types load and, once wired in initialize, unchecks every
     * type when pressed; the other cancel buttons play the same two roles for their lists.
     */
    @FXML
    private Button cancelDocumentType;
    @FXML
    private HBox customerHbox;
    @FXML
    private Label detailedLabel;
    @FXML
    private HBox fromHBox;
    @FXML
    private HBox toHBox;
    @FXML
    private Label toLabel;
    @FXML
    private ComboBox<Customer> selectCustomer;
    @FXML
    private HBox vendorHbox;
    @FXML
    private ComboBox<Vendor> selectVendor;
    @FXML
    private Button searchVendor;
    @FXML
    private Button searchCustomer;
    @FXML
    private Button cancelSalesRep;
    @FXML
    private HBox detailedHbox;
    @FXML
    private CheckBox detailedStatement;
    @FXML
    private HBox pdcHbox;
    @FXML
    private CheckBox includePdc;
    /**
     * Replaced in initialize by the pane Config builds around holder; messages about a missing
     * customer or a failed request are shown here.
     */
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox regionHBox;
    /**
     * Stays empty when Config.showRegionReports is off, which generate treats the same as all
     * regions chosen, since both counts are then zero.
     */
    @FXML
    private CheckComboBox<Region> region;
    @FXML
    private Button cancelRegion;
    @FXML
    private VBox holder;
    @FXML
    private HBox itemBrandHbox;
    /**
     * Brand entries; generate sends their ids, not the entries themselves.
     */
    @FXML
    private CheckComboBox<ItemBrand> itemBrands;
    @FXML
    private Button cancelItemBrand;

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Stores the customer and, only while the picker is still empty, gives it a one-item list
     * holding that customer so it shows straight away. Once loadCustomers has filled the picker
     * this only changes the field, and the loader's runLater selects whatever getCustomer()
     * returns when it runs. Needs the FXML fields injected, since selectCustomer is read.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
        if (selectCustomer.getItems().size() == 0) {
            ObservableList<Customer> myCustomers = FXCollections.observableArrayList();
            myCustomers.add(customer);
            this.selectCustomer.setItems(myCustomers);
            this.selectCustomer.setValue(customer);
        }
    }

    public Vendor getVendor() {
        return vendor;
    }

    /**
     * Same pattern as setCustomer, for the vendor picker and loadVendors.
     */
    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
        if (selectVendor.getItems().size() == 0) {
            ObservableList<Vendor> myVendors = FXCollections.observableArrayList();
            myVendors.add(vendor);
            this.selectVendor.setItems(myVendors);
            this.selectVendor.setValue(vendor);
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * Only the string cases below change the layout; any other name leaves every row as the FXML
     * declares it, though generate may still handle it, as with salesreport or the profit and loss
     * default. A null name throws, because switching on a null String raises NullPointerException.
     * Calling this twice appends rep, type, region and brand entries again, since those loaders
     * add to the existing items rather than replace them.
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
        // Matching here is exact and case-sensitive, while generate compares with
        // equalsIgnoreCase, so a name differing only in case reaches its report branch without
        // this layout.
        switch (reportName) {
            case "customerinvoices":
                chargeItemHbox.setVisible(true);
                // getUser() is read right away on the calling thread, so the user is set before
                // this runs for charge items to load for it.
                chargeItem.setItems(new ChargeItem().getChargeItems(1, getUser()));
                salesRepHbox.setVisible(true);
                loadSalesReps();

                break;

            // Both product statements share the customer picker and a full customer load; the
            // charge and rep rows are hidden so only the customer choice is offered.
            case "customer_statement_products":
            case "dms_products":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(false);
                customerHbox.setVisible(true);
                loadCustomers();

                break;

            // No visibility calls here: each loader shows its own row, so the brand, document type
            // and rep rows appear and the remaining rows keep their FXML state.
            case "distributor_sales_summary":
                loadBrands();
                loadDocumentType();
                loadSalesReps();

                break;

            // The customer statement adds the detail checkbox, and the PDC checkbox only when
            // Config.hasPdc is set; otherwise that row stays as declared.
            case "customerstatement":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(false);
                customerHbox.setVisible(true);
                detailedHbox.setVisible(true);
                if (Config.hasPdc) {
                    pdcHbox.setVisible(true);
                }
                loadCustomers();

                break;
            // Shows the vendor picker and, through loadRegions, the region list when regions are
            // enabled; the customer row is hidden explicitly.
            case "vendorstatement":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(false);
                customerHbox.setVisible(false);
                vendorHbox.setVisible(true);
                detailedHbox.setVisible(true);
                if (Config.hasPdc) {
                    pdcHbox.setVisible(true);
                }
                loadVendors();
                loadRegions();

                break;
            // Every customer is reported, so no customer picker is shown; the rep list is loaded
            // and its checked names go out with the request.
            case "allcustomers":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(true);
                customerHbox.setVisible(false);
                detailedHbox.setVisible(true);
                if (Config.hasPdc) {
                    pdcHbox.setVisible(true);
                }
                // The detail checkbox becomes an aging switch, ticked by default, and the date
                // range turns into a single balance date: the from row is hidden and the to picker
                // starts at Config's current date. setSelected does not fire the checkbox's action
                // handler, so this does not untick PDC.
                detailedLabel.setText("Show Aging:");
                detailedStatement.setSelected(true);
                fromHBox.setVisible(false);
                toHBox.setVisible(true);
                loadSalesReps();
                to.setValue(Config.getCurrentLocaldate());
                to.setPromptText("Balance as at");
                toLabel.setText("Balance as At:");

                break;

            // Mirrors allcustomers for payables, but loads regions instead of reps.
            case "allvendors":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(false);
                customerHbox.setVisible(false);
                detailedHbox.setVisible(true);
                if (Config.hasPdc) {
                    pdcHbox.setVisible(true);
                }
                detailedLabel.setText("Show Aging:");
                detailedStatement.setSelected(true);
                fromHBox.setVisible(false);
                toHBox.setVisible(true);
                to.setValue(Config.getCurrentLocaldate());
                to.setPromptText("Balance as at");
                toLabel.setText("Balance as At:");
                loadRegions();

                break;

            case "stock_report":
            case "bank_discrepancy":
            case "accounts_report":
                chargeItemHbox.setVisible(false);
                salesRepHbox.setVisible(false);
                loadSalesReps();

                break;

            // Sales and payment reports offer both the rep and document type lists, each preloaded
            // with every entry checked.
            case "sales_summary":
            case "detailed_sales":
            case "payments_summary":
            case "detailed_payments":
            case "commissions_report":
                salesRepHbox.setVisible(true);
                documentTypeHBox.setVisible(true);
                loadSalesReps();
                loadDocumentType();

                break;

            // Only the rep list is loaded; every other row keeps its FXML state.
            case "rep_sales_summary":
                loadSalesReps();

                break;

            // Region lists are loaded only if Config.showRegionReports is on; generate builds a
            // region filter for these two names.
            case "purchase_summary":
            case "dms_sales":
                loadRegions();

                break;

        }
    }

    /**
     * Fetches every customer off the FX thread, then replaces the picker's items on the FX thread
     * and reselects getCustomer(). The search button shows a 20 by 20 spinner meanwhile; its first
     * graphic is captured before the swap so it can be put back.
     */
    private void loadCustomers() {

        // If the fetch throws, Task records the failure and the second runLater is never queued,
        // so the spinner stays and the list is unchanged.
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                // Read on the background thread before the first runLater is queued, so it
                // captures the icon from before the spinner goes in.
                Node original = searchCustomer.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    searchCustomer.setGraphic(progressIndicator);
                });

                // The slow call runs here, on the background thread, so the dialog stays
                // responsive.
                ObservableList<Customer> allCustomers = new Customer().getAllCustomers(getUser());

                // Queued after the spinner runnable, and runLater runs posts in order, so the
                // spinner can never overwrite the restored icon.
                Platform.runLater(() -> {
                    selectCustomer.setItems(allCustomers);
                    // Any exception from the selection is swallowed, so the icon is still restored
                    // on the next line.
                    try {
                        selectCustomer.setValue(getCustomer());
                    } catch (Exception e) {
                    }

                    searchCustomer.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);

        // Daemon, so a load still running does not keep the JVM alive once the other threads end.
        backgroundThread.setDaemon(true);

        backgroundThread.start();

    }

    /**
     * Vendor counterpart of loadCustomers: replaces the picker's items with every vendor and
     * reselects getVendor(), with the spinner in the search vendor button.
     */
    private void loadVendors() {
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Node original = searchVendor.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    searchVendor.setGraphic(progressIndicator);
                });

                ObservableList<Vendor> allVendors = new Vendor().getAllVendors(getUser());

                Platform.runLater(() -> {
                    selectVendor.setItems(allVendors);
                    try {
                        selectVendor.setValue(getVendor());
                    } catch (Exception e) {
                    }

                    searchVendor.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);

        //you get an daemon thread   
        backgroundThread.setDaemon(true);

        backgroundThread.start();

    }

    /**
     * Shows the brand row at once, on the calling thread, then fetches brands in the background
     * while the clear button holds the spinner.
     */
    private void loadBrands() {
        itemBrandHbox.setVisible(true);

        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Node original = cancelItemBrand.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    cancelItemBrand.setGraphic(progressIndicator);
                });

                // Wraps the returned collection in a new observable list so it can be appended to
                // the check list.
                ObservableList<ItemBrand> allBrands = FXCollections.observableArrayList(new ItemBrand().getAllBrands(getUser()));

                // Appends rather than replaces, so a second call lists every brand twice.
                Platform.runLater(() -> {
                    itemBrands.getItems().addAll(allBrands);
                    // Checks by position 0 to n-1, which covers the new entries when the list
                    // started empty, so every brand starts selected and the clear button is the
                    // way to narrow it; three brands end with indices 0, 1 and 2 checked.
                    for (int i = 0; i < allBrands.size(); i++) {
                        itemBrands.getCheckModel().check(i);
                    }

                    cancelItemBrand.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);

        //you get an daemon thread   
        backgroundThread.setDaemon(true);

        backgroundThread.start();
    }

    /**
     * Fetches rep names from the server as a JSON array of strings, appends them to the rep list
     * and checks each one.
     */
    private void loadSalesReps() {
        salesRepHbox.setVisible(true);

        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Node original = cancelSalesRep.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    cancelSalesRep.setGraphic(progressIndicator);
                });

                // An empty parameter map is sent; the type in the query selects rep names.
                String response = Config.loadDataFromPhp("masterfetch?type=sales_reps", new LinkedHashMap<>(), getUser());
                // Gson turns a JSON array such as ["R1","R2"] into a two-element String array.
                String[] allReps = new Gson().fromJson(response, String[].class);

                Platform.runLater(() -> {
                    salesRep.getItems().addAll(FXCollections.observableArrayList(allReps));
                    for (int i = 0; i < allReps.length; i++) {
                        salesRep.getCheckModel().check(i);
                    }

                    cancelSalesRep.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);

        //you get an daemon thread   
        backgroundThread.setDaemon(true);

        backgroundThread.start();

    }

    /**
     * Same flow as loadSalesReps, but asks for document types with the single parameter category
     * set to Sales.
     */
    private void loadDocumentType() {
        documentTypeHBox.setVisible(true);

        Task task = new Task<Void>() {
            @Override
            public Void call() {
                Node original = cancelDocumentType.getGraphic();
                Platform.runLater(() -> {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    progressIndicator.setPrefWidth(20);
                    progressIndicator.setPrefHeight(20);
                    cancelDocumentType.setGraphic(progressIndicator);
                });

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("category", "Sales");

                String response = Config.loadDataFromPhp("masterfetch?type=document_types", params, getUser());
                String[] allDocs = new Gson().fromJson(response, String[].class);

                Platform.runLater(() -> {
                    documentType.getItems().addAll(FXCollections.observableArrayList(allDocs));
                    for (int i = 0; i < allDocs.length; i++) {
                        documentType.getCheckModel().check(i);
                    }

                    cancelDocumentType.setGraphic(original);
                });

                return null;
            }
        };

        Thread backgroundThread = new Thread(task);

        //you get an daemon thread   
        backgroundThread.setDaemon(true);

        backgroundThread.start();

    }

    /**
     * Does nothing at all when Config.showRegionReports is off: no row, no thread, and the region
     * list stays empty.
     */
    private void loadRegions() {
        if (Config.showRegionReports) {
            regionHBox.setVisible(true);

            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    Node original = cancelRegion.getGraphic();
                    Platform.runLater(() -> {
                        ProgressIndicator progressIndicator = new ProgressIndicator();
                        progressIndicator.setPrefWidth(20);
                        progressIndicator.setPrefHeight(20);
                        cancelRegion.setGraphic(progressIndicator);
                    });

                    // The server call runs here, off the FX thread, like the other loaders.
                    ObservableList<Region> allRegions = new Region().getAllRegions(getUser());

                    Platform.runLater(() -> {
                        region.getItems().addAll(FXCollections.observableArrayList(allRegions));
                        // Every region starts checked, which generate reads as no region filter;
                        // unchecking any of them builds one.
                        for (int i = 0; i < allRegions.size(); i++) {
                            region.getCheckModel().check(i);
                        }

                        cancelRegion.setGraphic(original);
                    });

                    return null;
                }
            };

            Thread backgroundThread = new Thread(task);

            //you get an daemon thread   
            backgroundThread.setDaemon(true);

            backgroundThread.start();

        }
    }

    public ProfitNLoss getPnl() {
        return pnl;
    }

    public void setPnl(ProfitNLoss pnl) {
        this.pnl = pnl;
    }

    /**
     * Run by the FXML loader after injection; the wiring here is done once, and every handler
     * reads control state when it fires.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The returned pane is kept in place of the injected one, so later messages go to the pane
        // Config set up around holder.
        this.notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        // Binding managed to visible makes a hidden row drop out of the layout instead of leaving
        // a gap; setReportName relies on this when it toggles rows.
        chargeItemHbox.managedProperty().bind(chargeItemHbox.visibleProperty());
        salesRepHbox.managedProperty().bind(salesRepHbox.visibleProperty());
        customerHbox.managedProperty().bind(customerHbox.visibleProperty());
        vendorHbox.managedProperty().bind(vendorHbox.visibleProperty());
        detailedHbox.managedProperty().bind(detailedHbox.visibleProperty());
        pdcHbox.managedProperty().bind(pdcHbox.visibleProperty());
        fromHBox.managedProperty().bind(fromHBox.visibleProperty());
        toHBox.managedProperty().bind(toHBox.visibleProperty());
        documentTypeHBox.managedProperty().bind(documentTypeHBox.visibleProperty());
        regionHBox.managedProperty().bind(regionHBox.visibleProperty());
        itemBrandHbox.managedProperty().bind(itemBrandHbox.visibleProperty());

        // Each cancel button unchecks every entry in its list so the user can tick only the wanted
        // ones; for regions, zero checked out of several sends an empty id list.
        cancelSalesRep.setOnAction((ActionEvent event) -> {
            this.salesRep.getCheckModel().clearChecks();
        });

        cancelItemBrand.setOnAction((ActionEvent event) -> {
            this.itemBrands.getCheckModel().clearChecks();
        });

        cancelDocumentType.setOnAction((ActionEvent event) -> {
            this.documentType.getCheckModel().clearChecks();
        });

        cancelRegion.setOnAction((ActionEvent event) -> {
            this.region.getCheckModel().clearChecks();
        });

        // Sends the picker's current items as JSON to Config.getObjectFromSelection with a type
        // key, then parses the returned JSON back into a Vendor and selects it. This all runs
        // synchronously inside the handler.
        searchVendor.setOnAction((ActionEvent event) -> {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("vendor", gson.toJson(selectVendor.getItems()), getUser());
            selectVendor.setValue(gson.fromJson(response, Vendor.class));
        });

        // Customer version of the vendor search; the selected object is a new instance parsed from
        // JSON, not one of the list's items.
        searchCustomer.setOnAction((ActionEvent event) -> {
            Gson gson = new Gson();
            String response = new Config().getObjectFromSelection("customer", gson.toJson(selectCustomer.getItems()), getUser());
            selectCustomer.setValue(gson.fromJson(response, Customer.class));
        });

        // For the two balance-list reports, PDC and aging are mutually exclusive: ticking PDC
        // unticks aging here, and the next handler does the reverse. Other reports let both be
        // ticked.
        includePdc.setOnAction((ActionEvent event) -> {
            if (includePdc.isSelected() && (getReportName().equalsIgnoreCase("allcustomers") || getReportName().equalsIgnoreCase("allvendors"))) {
                detailedStatement.setSelected(false);
            }
        });

        // Reverse of the PDC rule; action handlers fire on user clicks, not on setSelected.
        detailedStatement.setOnAction((ActionEvent event) -> {
            if (detailedStatement.isSelected() && (getReportName().equalsIgnoreCase("allcustomers") || getReportName().equalsIgnoreCase("allvendors"))) {
                includePdc.setSelected(false);
            }
        });

        // Gathers every filter, dispatches on the report name ignoring case, and closes the window
        // at the end. close turns false only when a customer product report has no customer. Any
        // other exception skips the close, is printed, and a message is shown while the dialog
        // stays open.
        generate.setOnAction((ActionEvent event) -> {
            // Created per click and shared by every branch that builds a region filter, so ids
            // never carry over between clicks.
            ObservableList<Integer> selectedRegions = FXCollections.observableArrayList();

            boolean close = true;
            try {
                String dateFrom;
                String dateTo;
                String chargeCode;
                List<String> repCode;
                List<String> documentTypeCode;
                List<Integer> selectedBrands;

                // Each value is read in its own try, so one empty control yields an empty string
                // or list instead of aborting the whole request.
                try {
                    dateFrom = Config.localDateToString(from.getValue());
                } catch (Exception t) {
                    dateFrom = "";
                }

                try {
                    dateTo = Config.localDateToString(to.getValue());
                } catch (Exception t) {
                    dateTo = "";
                }
                // With no charge item chosen, getValue() is null and getCode throws
                // NullPointerException, caught here to give an empty code; the + "" turns any code
                // into its text form.
                try {
                    chargeCode = chargeItem.getValue().getCode() + "";
                } catch (Exception u) {
                    chargeCode = "";
                }

                // Starts empty and is replaced only on success, so a failure leaves an empty list,
                // serialized as [].
                repCode = new ArrayList<>();
                try {
                    // Copied into a fresh ArrayList so the serialized list is a snapshot, not the
                    // control's live view.
                    repCode = new ArrayList<>(salesRep.getCheckModel().getCheckedItems());
                } catch (Exception i) {
                }

                documentTypeCode = new ArrayList<>();
                try {
                    documentTypeCode = new ArrayList<>(documentType.getCheckModel().getCheckedItems());
                } catch (Exception i) {
                }

                selectedBrands = new ArrayList<>();
                try {
                    // Sends brand ids rather than the entries; checked brands with ids 4 and 9
                    // become [4,9].
                    selectedBrands = itemBrands.getCheckModel().getCheckedItems().stream().map(c -> c.getId()).collect(Collectors.toList());
                } catch (Exception i) {
                }

                // Every report gets these five keys, whether or not their rows were shown;
                // LinkedHashMap keeps insertion order, and each branch adds its own keys after
                // them.
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("dateFrom", dateFrom);
                dataParams.put("dateTo", dateTo);
                // Lists go as JSON text, so reps R1 and R2 are sent as ["R1","R2"] and nothing
                // checked as [].
                dataParams.put("salesRep", new Gson().toJson(repCode));
                dataParams.put("documentTypes", new Gson().toJson(documentTypeCode));
                dataParams.put("selectedBrands", new Gson().toJson(selectedBrands));

                // Read once; the chain below compares ignoring case, and an unmatched name,
                // including the empty default, reaches the final else.
                String tReportName = getReportName();

                if (tReportName.equalsIgnoreCase("customerinvoices")) {

                    // Customer invoices ask for posted, unreversed sales invoices and add the
                    // charge code, which is empty when no charge item was picked.
                    dataParams.put("posted", 1);
                    dataParams.put("reversed", 0);
                    dataParams.put("document_type", "sales_invoice");
                    dataParams.put("chargeCode", chargeCode);

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Sales Invoices for the Period " + dateFrom + " to " + dateTo);

                    new Config().getReport("Customer Invoices", "masterfetch?type=customerinvoice", dataParams, "allinvoices.jasper", reportParams, getUser());

                } else if (tReportName.equalsIgnoreCase("allcustomers")) {

                    // Both flags go as 1 or 0; the aging flag also picks between the aging query
                    // with allcustomers.jasper and the balances query with customer_list.jasper.
                    dataParams.put("includePdc", includePdc.isSelected() ? 1 : 0);
                    dataParams.put("showAging", (detailedStatement.isSelected() ? 1 : 0));

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);

                    if (detailedStatement.isSelected()) {
                        reportVariables.put("reportTitle", "RECEIVABLES AS AT: " + dateTo);
                        new Config().getReport("All Customers", "masterfetch?type=customersaging", dataParams, "allcustomers.jasper", reportVariables, user);

                    } else {
                        reportVariables.put("reportTitle", "RECEIVABLES AS AT: " + dateTo);
                        new Config().getReport("All Customers", "masterfetch?type=customer_balances", dataParams, "customer_list.jasper", reportVariables, user);

                    }
                } else if (tReportName.equalsIgnoreCase("allvendors")) {

                    dataParams.put("includePdc", includePdc.isSelected() ? 1 : 0);
                    dataParams.put("showAging", (detailedStatement.isSelected() ? 1 : 0));

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);

                    if (detailedStatement.isSelected()) {
                        // The title starts in the plain as-at form and is widened when only some
                        // regions are checked.
                        String reportTitle = "PAYABLES AS AT: " + dateTo;
                        // Overwritten at the end of the branch; LinkedHashMap keeps this key's
                        // first position and takes the new value.
                        reportVariables.put("reportTitle", "PAYABLES AS AT: " + dateTo);

                        // A region filter is added only when the checked count differs from the
                        // total. With five regions and two checked, 2 != 5, so those two ids are
                        // sent and the title shows the list's toString form; with all five
                        // checked, or none loaded, the counts match and no selectedRegions key is
                        // sent. Zero checked of five sends [] and a title containing [].
                        if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                            ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                            reportTitle = "PAYABLES " + selected.toString() + " AS AT " + dateTo;

                            for (Region mySelection : selected) {
                                selectedRegions.add(mySelection.getId());
                            }

                            dataParams.put("selectedRegions", new Gson().toJson(selectedRegions));

                        }

                        reportVariables.put("reportTitle", reportTitle);
                        reportVariables.put("reportName", reportTitle);
                        new Config().getReport("All Payables", "masterfetch?type=payables_aging", dataParams, "allvendors.jasper", reportVariables, user);

                    } else {
                        String reportTitle = "PAYABLES AS AT: " + dateTo;
                        reportVariables.put("reportTitle", "PAYABLES AS AT: " + dateTo);

                        // Same region rule as the aging branch, but the report uses the balances
                        // query and vendor_list.jasper.
                        if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                            ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                            reportTitle = "PAYABLES " + selected.toString() + " AS AT " + dateTo;

                            for (Region mySelection : selected) {
                                selectedRegions.add(mySelection.getId());
                            }

                            dataParams.put("selectedRegions", new Gson().toJson(selectedRegions));
                        }

                        reportVariables.put("reportTitle", reportTitle);
                        reportVariables.put("reportName", reportTitle);
                        new Config().getReport("All Payables", "masterfetch?type=vendor_balances", dataParams, "vendor_list.jasper", reportVariables, user);

                    }
                } else if (tReportName.equalsIgnoreCase("customer_statement_products")) {

                    // This branch guards a missing customer: with none selected, customer is null,
                    // the first getCustomerNumber() throws, and the catch keeps the dialog open
                    // with a prompt. The catch covers the whole block, so a NullPointerException
                    // from the report call lands there too.
                    try {
                        Customer customer = this.selectCustomer.getValue();
                        Map<String, Object> reportVariables = new LinkedHashMap<>();
                        reportVariables.put("customerNo", customer.getCustomerNumber());
                        reportVariables.put("customerName", customer.getCustomerName());
                        reportVariables.put("customerPhone", customer.getCustomerPhone());
                        reportVariables.put("customerEmail", customer.getCustomerEmail());
                        reportVariables.put("saccoName", Config.saccoName);
                        reportVariables.put("address", Config.getShopAddress());
                        reportVariables.put("reportName", "CUSTOMER PRODUCT STATEMENT FOR THE PERIOD " + dateFrom + " - " + dateTo);

                        dataParams.put("customerNo", customer.getCustomerNumber());

                        new Config().getReport("Customer Statement", "masterfetch?type=customer_product_statement", dataParams, "customer_products.jasper", reportVariables, getUser());

                    } catch (NullPointerException n) {
                        // Keeps the dialog open so the user can pick a customer and press generate
                        // again.
                        close = false;
                        notificationPane.setText("Please select a customer");
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } else if (tReportName.equalsIgnoreCase("dms_products")) {

                    // Same guard as the product statement, with the DMS query and template.
                    try {
                        Customer customer = this.selectCustomer.getValue();
                        Map<String, Object> reportVariables = new LinkedHashMap<>();
                        reportVariables.put("customerNo", customer.getCustomerNumber());
                        reportVariables.put("customerName", customer.getCustomerName());
                        reportVariables.put("customerPhone", customer.getCustomerPhone());
                        reportVariables.put("customerEmail", customer.getCustomerEmail());
                        reportVariables.put("saccoName", Config.saccoName);
                        reportVariables.put("address", Config.getShopAddress());
                        reportVariables.put("reportName", "DMS PRODUCT STATEMENT FOR THE PERIOD " + dateFrom + " - " + dateTo);

                        dataParams.put("customerNo", customer.getCustomerNumber());

                        new Config().getReport("DMS Product Statement", "masterfetch?type=dms_products", dataParams, "dms_products.jasper", reportVariables, getUser());

                    } catch (NullPointerException n) {
                        close = false;
                        notificationPane.setText("Please select a customer");
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    }

                } else if (tReportName.equalsIgnoreCase("customerstatement")) {

                    // No null guard here: with no customer selected the NullPointerException
                    // reaches the outer catch, which shows the generic message and also leaves the
                    // dialog open.
                    Customer customer = this.selectCustomer.getValue();
                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("customerNo", customer.getCustomerNumber());
                    reportVariables.put("customerName", customer.getCustomerName());
                    reportVariables.put("customerPhone", customer.getCustomerPhone());
                    reportVariables.put("customerEmail", customer.getCustomerEmail());
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());

                    dataParams.put("customerNo", customer.getCustomerNumber());
                    dataParams.put("detailed", (detailedStatement.isSelected() ? 1 : 0));
                    dataParams.put("includePdc", (includePdc.isSelected() ? 1 : 0));

                    new Config().getReport("Customer Statement", "masterfetch?type=customerentries", dataParams, "customerstatement.jasper", reportVariables, user);

                } else if (tReportName.equalsIgnoreCase("vendorstatement")) {
                    // Starts as the bare title; the region rule below appends the checked regions
                    // and the as-at date. A missing vendor throws on the first getter and goes to
                    // the outer catch.
                    String reportTitle = "SUPPLIER STATEMENT";
                    Vendor vendor = this.selectVendor.getValue();
                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("vendorName", vendor.getFullName());
                    reportVariables.put("vendorPhone", vendor.getVendorPhone());
                    reportVariables.put("vendorEmail", vendor.getVendorEmail());
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("vendorNo", vendor.getVendorNumber());

                    dataParams.put("vendorNo", vendor.getVendorNumber());
                    dataParams.put("detailed", (detailedStatement.isSelected() ? 1 : 0));
                    dataParams.put("includePdc", (includePdc.isSelected() ? 1 : 0));

                    if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                        ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                        reportTitle = reportTitle + " " + selected.toString() + " AS AT " + dateTo;

                        for (Region mySelection : selected) {
                            selectedRegions.add(mySelection.getId());
                        }

                        dataParams.put("selectedRegions", new Gson().toJson(selectedRegions));

                    }

                    reportVariables.put("reportTitle", reportTitle);

                    new Config().getReport("Vendor Statement", "masterfetch?type=vendorentries", dataParams, "vendorstatement.jasper", reportVariables, user);
                } else if (tReportName.equalsIgnoreCase("stock_report")) {

                    // The stock, accounts and bank reports differ only in title, query and
                    // template, and they send the common keys, including the rep list
                    // setReportName loaded.
                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    reportVariables.put("reportName", "STOCK REPORT " + dateFrom + " - " + dateTo);

                    new Config().getReport("STOCK REPORT", "masterfetch?type=stock_report", dataParams, "stock_report.jasper", reportVariables, getUser());
                } else if (tReportName.equalsIgnoreCase("accounts_report")) {

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    reportVariables.put("reportName", "ACCOUNTS REPORT " + dateFrom + " - " + dateTo);

                    new Config().getReport("ACCOUNTS REPORT", "masterfetch?type=accounts_report", dataParams, "accounts_report.jasper", reportVariables, getUser());
                } else if (tReportName.equalsIgnoreCase("bank_discrepancy")) {

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    reportVariables.put("reportName", "BANK DISCREPANCY FOR THE PERIOD " + dateFrom + " - " + dateTo);

                    new Config().getReport("BANK DISCREPANCY REPORT", "masterfetch?type=bank_discrepancy", dataParams, "bank_discrepancies.jasper", reportVariables, getUser());
                } else if (tReportName.equalsIgnoreCase("sales_person_report")) {

                    // No setReportName case names this report, so it runs with the FXML default
                    // rows and sends only the common keys.
                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    reportVariables.put("reportName", "SALES PERSON REPORT FOR THE PERIOD " + dateFrom + " to " + dateTo);

                    new Config().getReport("Sales Person Report", "masterfetch?type=sales_person_report", dataParams, "sales_person_report.jasper", reportVariables, getUser());
                } else if (tReportName.equalsIgnoreCase("purchase_summary")) {

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    String reportTitle = "PURCHASE SUMMARY REPORT FOR THE PERIOD " + dateFrom + " to " + dateTo;

                    // Partial region selection works as in the payables branches, but
                    // selectedRegions is put after the check every time, so with all regions
                    // checked an empty [] is sent rather than no key.
                    if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                        ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                        reportTitle = "PURCHASE SUMMARY REPORT " + selected.toString() + " FOR THE PERIOD " + dateFrom + " to " + dateTo;

                        for (Region mySelection : selected) {
                            selectedRegions.add(mySelection.getId());
                        }
                    }

                    reportVariables.put("reportName", reportTitle);
                    dataParams.put("selectedRegions", new Gson().toJson(selectedRegions));

                    new Config().getReport("Purchase Summary Report", "masterfetch?type=purchase_summary", dataParams, "purchase_summary.jasper", reportVariables, getUser());

                } else if (tReportName.equalsIgnoreCase("dms_sales")) {

                    Map<String, Object> reportVariables = new LinkedHashMap<>();
                    reportVariables.put("saccoName", Config.saccoName);
                    reportVariables.put("address", Config.getShopAddress());
                    // Same region handling as purchase_summary.
                    String reportTitle = "DMS SALES REPORT FOR THE PERIOD " + dateFrom + " to " + dateTo;

                    if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                        ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                        reportTitle = "DMS SALES REPORT " + selected.toString() + " FOR THE PERIOD " + dateFrom + " to " + dateTo;

                        for (Region mySelection : selected) {
                            selectedRegions.add(mySelection.getId());
                        }
                    }

                    reportVariables.put("reportName", reportTitle);
                    dataParams.put("selectedRegions", new Gson().toJson(selectedRegions));

                    new Config().getReport("DMS Sales Report", "masterfetch?type=dms_sales", dataParams, "dms_sales.jasper", reportVariables, getUser());

                } else if (tReportName.equalsIgnoreCase("vendorinvoices")) {
                    // vendorinvoices, customerbalances and vendorbalances send posted as 1 along
                    // with the common keys; none of them has a case in setReportName.
                    dataParams.put("posted", 1);

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Purchase Invoices for the Period " + dateFrom + " to " + dateTo);

                    new Config().getReport("Purchase Invoices", "masterfetch?type=vendorinvoices", dataParams, "allinvoices.jasper", reportParams, getUser());

                } else if (tReportName.equalsIgnoreCase("customerbalances")) {
                    dataParams.put("posted", 1);

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Receivables Summary for the Period " + dateFrom + " to " + dateTo);

                    new Config().getReport("Customer Summary", "masterfetch?type=customerbalances", dataParams, "customerbalances.jasper", reportParams, getUser());

                } else if (tReportName.equalsIgnoreCase("vendorbalances")) {
                    dataParams.put("posted", 1);

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Payables Summary for the Period " + dateFrom + " to " + dateTo);

                    new Config().getReport("Payables Summary", "masterfetch?type=vendorbalances", dataParams, "vendorbalances.jasper", reportParams, getUser());

                } else if (tReportName.equalsIgnoreCase("propertylandlordstatement")) {

                    // getProperty() must have been set; if not, this throws and the outer catch
                    // reports the failure with the dialog still open.
                    dataParams.put("propertyCode", getProperty().getPropertyCode());

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Landlord Statement " + dateFrom + " to " + dateTo);

                    new Config().getReport("Landlord Statement", "masterfetch?type=landlordstatement", dataParams, "landlordstatement.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("sales_summary")) {

                    // These sales and payment reports pass the rep and document type lists loaded
                    // in setReportName through the common keys; only the title, query and template
                    // change.
                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Sales Summary " + dateFrom + " to " + dateTo);

                    new Config().getReport("Sales Summary", "masterfetch?type=salessummary", dataParams, "salessummary.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("detailed_sales")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Detailed Sales " + dateFrom + " to " + dateTo);

                    new Config().getReport("Detailed Sales", "masterfetch?type=detailedsales", dataParams, "detailed_sales.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("detailed_payments")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Detailed Payments " + dateFrom + " to " + dateTo);

                    new Config().getReport("Detailed Payments", "masterfetch?type=detailedpayments", dataParams, "detailed_payments.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("payments_summary")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Payments Summary " + dateFrom + " to " + dateTo);

                    new Config().getReport("Payments Summary", "masterfetch?type=paymentssummary", dataParams, "paymentssummary.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("commissions_report")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Commissions Report " + dateFrom + " to " + dateTo);

                    new Config().getReport("Commissions Report", "masterfetch?type=commissions_report", dataParams, "commissions_report.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("stockanalysis")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Stock Analysis " + dateFrom + " to " + dateTo);

                    new Config().getReport("Stock Analysis", "masterfetch?type=stockanalysis", dataParams, "stockanalysis.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("all_customers_profitability")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    // This branch and rep_sales_summary take the address from
                    // Config.companyAddress rather than from getShopAddress.
                    reportParams.put("address", Config.companyAddress);
                    reportParams.put("reportName", "All Customers Profitability " + dateFrom + " to " + dateTo);

                    new Config().getReport("All Customers Profitability", "masterfetch?type=all_customers_profitability", dataParams, "all_customers_profitability.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("rep_sales_summary")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("address", Config.companyAddress);
                    reportParams.put("reportName", "Sales Reps Sales Summary " + dateFrom + " to " + dateTo);

                    new Config().getReport("Sales Reps Sales Summary", "masterfetch?type=rep_sales_summary", dataParams, "rep_sales_summary.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("salesreport")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Sales Report " + dateFrom + " to " + dateTo);

                    new Config().getReport("Sales Report", "masterfetch?type=salesreport", dataParams, "salesreport.jasper", reportParams, user);

                } else if (tReportName.equalsIgnoreCase("distributor_sales_summary")) {

                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("reportName", "Distributor Sales Summary " + dateFrom + " to " + dateTo);

                    // The only branch that calls saveReportAsExcel instead of getReport, with the
                    // same argument layout; its brands, document types and reps come from the
                    // three loads started in setReportName.
                    new Config().saveReportAsExcel("Distributor Sales Summary", "masterfetch?type=distributor_sales_summary", dataParams, "distributor_sales_summary.jasper", reportParams, user);

                } else {
                    // Default branch, the monthly profit and loss statement, used for any name not
                    // matched above. It needs a from date: with none, from.getValue() is null, the
                    // next line throws, and the outer catch keeps the dialog open.
                    Map<String, Object> reportParams = new LinkedHashMap<>();
                    reportParams.put("saccoName", Config.saccoName);
                    reportParams.put("profitNLossName", Config.shortName);

                    // Snaps the from date to the first of its month. A from date in mid November
                    // of year Y gives NOV Y here, then the first of December labelled DEC Y, then
                    // the first of January labelled JAN Y+1, because plusMonths rolls the year.
                    LocalDate myStart = from.getValue().with(TemporalAdjusters.firstDayOfMonth());
                    // Month labels use short English names, upper-cased, so they do not follow the
                    // system locale.
                    reportParams.put("month1Name", myStart.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + " " + myStart.getYear());

                    // plusMonths on a first-of-month date stays on the first, so the with call
                    // below leaves it unchanged; only the second and third starts are sent,
                    // formatted by Config.
                    myStart = myStart.plusMonths(1);
                    dataParams.put("month2Start", Config.localDateToString(myStart.with(TemporalAdjusters.firstDayOfMonth())));
                    reportParams.put("month2Name", myStart.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + " " + myStart.getYear());

                    myStart = myStart.plusMonths(1);
                    dataParams.put("month3Start", Config.localDateToString(myStart.with(TemporalAdjusters.firstDayOfMonth())));
                    reportParams.put("month3Name", myStart.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + " " + myStart.getYear());

                    reportParams.put("reportName", "INCOME STATEMENT FOR THE PERIOD " + dateFrom + " to " + dateTo);

                    new Config().getReport("Profit n Loss Statement", "masterfetch?type=profitnlossstatement", dataParams, "profitandloss_monthly.jasper", reportParams, getUser());

                }

                // Closes the stage that owns the generate button, found through its scene.
                if (close) {
                    Stage stage = (Stage) generate.getScene().getWindow();
                    stage.close();
                }

            } catch (Exception y) {
                y.printStackTrace();
                notificationPane.setText("Could not generate the report. Please check the selections");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }

        });

    }

}
