/*
 * Runs a JavaFX dialog that collects report filters and starts one of several reports.
 * setReportName picks which filter rows are visible and which lists are filled: warehouses,
 * posting groups, regions and item brands. Lists are checked in full by default, except warehouses
 * for the count sheet. initialize wires the layout, the clear buttons, the frequency choices and
 * the generate handler. That handler turns the checked items into JSON id lists, builds title
 * text, calls Config.getReport with a report-specific fetch type and template, then closes the
 * window. FXML injection must finish and setUser must be called before setReportName, because
 * setReportName touches injected nodes and loads data with getUser().
 */
package sollevia;

import classes.Config;
import classes.ItemBrand;
import classes.PostingGroup;
import classes.Region;
import classes.ShopLocation;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

/**
 * Controller for one filter dialog. The active report is fixed by the single setReportName call,
 * and the generate handler reads the same name again to choose its branch.
 */
public class AllItemsFilterController implements Initializable {

    /**
     * Session user passed to every list fetch and to every Config.getReport call, so it must be
     * set before setReportName triggers any loading.
     */
    private User user;
    /**
     * Report key matched case-insensitively, both in setReportName and in the generate handler. A
     * name matching no branch still loads warehouses and posting groups and produces the stock per
     * location report.
     */
    private String reportName;
    @FXML
    private CheckComboBox<PostingGroup> postingGroup;
    @FXML
    private HBox itemBrandHbox;
    @FXML
    private CheckComboBox<ItemBrand> itemBrands;

    @FXML
    private Button cancelItemBrand;

    /**
     * Multi-select warehouse filter; ids of the checked locations are sent under "warehouse".
     */
    @FXML
    private CheckComboBox<ShopLocation> warehouse;
    /**
     * Single as-at date, set to Config's current date in initialize and used in the count sheet,
     * stock discrepancy and stock position titles.
     */
    @FXML
    private DatePicker date;
    @FXML
    private Button generate;
    @FXML
    private HBox groupHbox;
    @FXML
    private HBox warehouseHbox;
    @FXML
    private HBox startDateHbox;
    @FXML
    private DatePicker startDate;
    @FXML
    private HBox endDateHbox;
    @FXML
    private DatePicker endDate;
    @FXML
    private HBox dateHbox;
    @FXML
    private Button cancelGroup;
    @FXML
    private Button cancelWarehouse;
    /**
     * Shown only for "stock_discrepancy", where it replaces the multi-select warehouse row.
     */
    @FXML
    private HBox singleWarehouseHbox;
    @FXML
    private HBox frequencyHBox;
    /**
     * Period choice sent trimmed under "frequency"; its row is made visible only for
     * "sales_per_posting_group".
     */
    @FXML
    private ComboBox<String> frequency;
    /**
     * Receives the same list object that was fetched for the multi-select box; its chosen id goes
     * under "singleWarehouse", or 0 when nothing is chosen.
     */
    @FXML
    private ComboBox<ShopLocation> singleWarehouse;
    @FXML
    private HBox regionHBox;
    /**
     * Region ids are sent only when some, but not all, regions are checked; see the generate
     * handler.
     */
    @FXML
    private CheckComboBox<Region> region;
    @FXML
    private Button cancelRegion;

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
     * Throws NullPointerException on a null name before any flag is applied. By default posting
     * groups and warehouses load and regions do not, and each branch adjusts these flags and the
     * visible rows. Example: "allassets" clears both flags and shows only the end date row, so
     * neither list is fetched and both rows are hidden.
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;

        boolean loadPostingGroups = true;
        boolean loadWarehouses = true;
        boolean loadRegions = false;
        if (reportName.equalsIgnoreCase("price_list")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
        } else if (reportName.equalsIgnoreCase("product_margins")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
            // Calls loadRegions directly and leaves the flag false, so regions still load only
            // once for this report.
            loadRegions();
        } else if (reportName.equalsIgnoreCase("sales_per_sales_rep")
                || reportName.equalsIgnoreCase("region_sales_report")
                || reportName.equalsIgnoreCase("region_sales_per_product")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
        } else if (reportName.equalsIgnoreCase("allassets")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(false);
            endDateHbox.setVisible(true);
            loadPostingGroups = false;
        } else if (reportName.equalsIgnoreCase("sales_per_posting_group")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
            frequencyHBox.setVisible(true);
            loadRegions = true;

        } else if (reportName.equalsIgnoreCase("route_profitability") || reportName.equalsIgnoreCase("region_profitability")) {
            loadWarehouses = false;
            loadPostingGroups = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
        } else if (reportName.equalsIgnoreCase("fuel_consumption")) {
            loadWarehouses = false;
            loadPostingGroups = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
        } else if (reportName.equalsIgnoreCase("complete_empty_movement")) {
            loadWarehouses = false;
            loadPostingGroups = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
        } else if (reportName.equalsIgnoreCase("stockanalysis")) {
            loadWarehouses = false;
            dateHbox.setVisible(false);
            startDateHbox.setVisible(true);
            endDateHbox.setVisible(true);
            loadRegions = true;
        } else if (reportName.equalsIgnoreCase("stock_discrepancy")) {
            loadPostingGroups = false;
            loadWarehouses = true;
            dateHbox.setVisible(true);
            startDateHbox.setVisible(false);
            endDateHbox.setVisible(false);
            singleWarehouseHbox.setVisible(true);
            warehouseHbox.setVisible(false);
        } else if (reportName.equalsIgnoreCase("stockperlocation")) {
            loadBrands();
        } else if (reportName.equalsIgnoreCase("countsheet")) {
            loadBrands();
        }
        if (loadWarehouses) {
            // Fetched on the calling thread, unlike regions and brands, which load in the
            // background.
            ObservableList<ShopLocation> wareHouses = new ShopLocation().getAllLocations(getUser());
            warehouse.getItems().addAll(wareHouses);
            this.singleWarehouse.setItems(wareHouses);
            // The count sheet leaves all warehouses unchecked so the user picks them.
            // Check-by-index relies on the box's item list being empty before addAll, so that
            // index i matches wareHouses element i.
            if (!getReportName().equalsIgnoreCase("countsheet")) {
                Platform.runLater(() -> {
                    for (int i = 0; i < wareHouses.size(); i++) {
                        warehouse.getCheckModel().check(i);
                    }
                });
            }

        } else {
            // Hidden rows also drop out of the layout because initialize binds managed to visible.
            warehouseHbox.setVisible(false);
        }
        if (loadPostingGroups) {
            ObservableList<PostingGroup> postingGroups = new PostingGroup().getAllPostingGroups(3, getUser());
            postingGroup.getItems().addAll(postingGroups);
            Platform.runLater(() -> {
                for (int i = 0; i < postingGroups.size(); i++) {
                    postingGroup.getCheckModel().check(i);
                }
            });
        } else {
            // With the row hidden, no posting groups exist to check, so "postingGroup" is sent as
            // an empty array.
            groupHbox.setVisible(false);
        }
        // Regions load last and asynchronously, so the region box may still be empty for a moment
        // after this method returns.
        if (loadRegions) {
            loadRegions();
        }
    }

    /**
     * Binding managed to visible makes a hidden row take no space, so rows toggled by
     * setReportName collapse instead of leaving gaps.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        regionHBox.managedProperty().bind(regionHBox.visibleProperty());
        groupHbox.managedProperty().bind(groupHbox.visibleProperty());
        warehouseHbox.managedProperty().bind(warehouseHbox.visibleProperty());
        startDateHbox.managedProperty().bind(startDateHbox.visibleProperty());
        endDateHbox.managedProperty().bind(endDateHbox.visibleProperty());
        singleWarehouseHbox.managedProperty().bind(singleWarehouseHbox.visibleProperty());
        frequencyHBox.managedProperty().bind(frequencyHBox.visibleProperty());
        dateHbox.managedProperty().bind(dateHbox.visibleProperty());
        itemBrandHbox.managedProperty().bind(itemBrandHbox.visibleProperty());
        date.setValue(Config.getCurrentLocaldate());
        // Each clear button unchecks every item of its box; an emptied box is later sent as an
        // empty JSON array.
        cancelGroup.setOnAction(event -> {
            postingGroup.getCheckModel().clearChecks();
        });
        cancelWarehouse.setOnAction(event -> {
            warehouse.getCheckModel().clearChecks();
        });
        cancelRegion.setOnAction(event -> {
            region.getCheckModel().clearChecks();
        });
        cancelItemBrand.setOnAction(event -> {
            itemBrands.getCheckModel().clearChecks();
        });
        ObservableList<String> allFrequencies = FXCollections.observableArrayList();
        allFrequencies.add("Daily");
        allFrequencies.add("Weekly");
        allFrequencies.add("Monthly");
        allFrequencies.add("Quarterly");
        allFrequencies.add("Annually");
        this.frequency.setItems(allFrequencies);
        // Index 2 of the list above is "Monthly", the default period.
        this.frequency.setValue(allFrequencies.get(2));
        // Every read is wrapped in an empty catch, so a missing or null selection keeps its
        // default: an empty list, 0 or "". Example: with no single warehouse chosen, getValue()
        // returns null, the NullPointerException is caught, and "singleWarehouse" is sent as "0".
        generate.setOnAction(event -> {
            ObservableList<Integer> selectedRegions = FXCollections.observableArrayList();
            Gson gson = new Gson();
            List<Integer> selectedPostingGroupCodes = new ArrayList<>();
            List<Integer> selectedWarehouses = new ArrayList<>();
            try {
                for (PostingGroup p : postingGroup.getCheckModel().getCheckedItems()) {
                    selectedPostingGroupCodes.add(p.getCode());
                }
            } catch (Exception ex) {
            }
            try {
                for (ShopLocation p : warehouse.getCheckModel().getCheckedItems()) {
                    selectedWarehouses.add(p.getId());
                }
            } catch (Exception ex) {
            }
            int selectedSingleWarehouse = 0;
            try {
                selectedSingleWarehouse = singleWarehouse.getValue().getId();
            } catch (Exception ex) {
            }
            String myFrequency = "";
            try {
                myFrequency = frequency.getValue().trim();
            } catch (Exception ex) {
            }
            // LinkedHashMap keeps insertion order. params carries the filter values and
            // reportVariables the title text, and both are handed to Config.getReport.
            Map<String, Object> params = new LinkedHashMap<>();
            Map<String, Object> reportVariables = new LinkedHashMap<>();
            reportVariables.put("saccoName", Config.saccoName);
            // Lists are serialised with Gson, so the codes 3 and 7 become the string "[3,7]".
            params.put("postingGroup", gson.toJson(selectedPostingGroupCodes));
            params.put("warehouse", gson.toJson(selectedWarehouses));
            params.put("singleWarehouse", gson.toJson(selectedSingleWarehouse));
            params.put("frequency", myFrequency);
            try {
                // If converting the date throws, the "date" key is left out of params entirely.
                params.put("date", Config.localDateToString(date.getValue()));
            } catch (Exception ex) {
            }
            String dateFrom;
            try {
                // A failed start date becomes an empty string, while a failed end date below falls
                // back to today's date.
                dateFrom = Config.localDateToString(startDate.getValue());
            } catch (Exception ex) {
                dateFrom = "";
            }
            String dateTo;
            try {
                dateTo = Config.localDateToString(endDate.getValue());
            } catch (Exception ex) {
                dateTo = Config.localDateToString(Config.getCurrentLocaldate());
            }

            try {
                params.put("dateFrom", dateFrom);
            } catch (Exception ex) {
            }
            try {
                params.put("dateTo", dateTo);
            } catch (Exception ex) {
            }

            List<Integer> selectedBrands = new ArrayList<>();

            try {
                // Maps the checked brands to their ids. An unchanged or failed read leaves the
                // empty list, which is sent as "[]".
                selectedBrands = itemBrands.getCheckModel().getCheckedItems().stream()
                        .map(ItemBrand::getId)
                        .collect(Collectors.toList());
            } catch (Exception ex) {
            }
            try {
                params.put("selectedBrands", new Gson().toJson(selectedBrands));
            } catch (Exception ex) {
            }

            // Each branch picks the display name, the masterfetch type, the .jasper template and
            // the title text for one report key.
            if (getReportName().equalsIgnoreCase("countsheet")) {
                // The title embeds the checked warehouses through the checked list's toString.
                reportVariables.put("reportName", "Count Sheet as At "
                        + Config.localDateToString(date.getValue())
                        + "\nWarehouse(s) : " + warehouse.getCheckModel().getCheckedItems().toString());

                new Config().getReport("Count Sheet", "masterfetch?type=countsheet", params, "count_sheet.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("price_list")) {
                reportVariables.put("reportTitle", "PRICE LIST ");
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("PRICE LIST", "masterfetch?type=price_list", params, "price_list.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("product_margins")) {
                String reportTitle = "PRODUCT MARGINS";
                // Region ids are added only when the checked count differs from the item count.
                // Example: with 5 regions and 2 checked, the title names the two and their ids are
                // sent. With every region checked, or with no regions loaded (0 equals 0), "[]" is
                // sent and the title omits regions.
                if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                    ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                    reportTitle = "PRODUCT MARGINS " + selected.toString() + " FOR THE PERIOD " + dateFrom + " TO " + dateTo;
                    for (Region mySelection : selected) {
                        selectedRegions.add(mySelection.getId());
                    }
                }
                params.put("selectedRegions", new Gson().toJson(selectedRegions));
                reportVariables.put("reportTitle", reportTitle);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("PRODUCT MARGINS", "masterfetch?type=product_margins", params, "product_margins.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("sales_per_sales_rep")) {
                reportVariables.put("reportName", "Sales Per Sales Rep " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Sales Per Sales Rep", "masterfetch?type=sales_per_sales_rep", params, "sales_per_sales_rep.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("region_sales_report")) {
                reportVariables.put("reportName", "Sales Per Region " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Sales Per Region", "masterfetch?type=region_sales", params, "region_sales.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("region_sales_per_product")) {
                reportVariables.put("reportName", "Region Sales Per Region " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Region Sales Per Region", "masterfetch?type=region_sales_report", params, "region_sales_report.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("allassets")) {
                reportVariables.put("address", Config.getShopAddress());
                // This report passes reportParams, which has its own saccoName and reportName, as
                // the template variables in place of reportVariables.
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("reportName", "Fixed Assets Schedule as at " + dateTo);
                new Config().getReport("Fixed Assets Schedule", "masterfetch?type=faschedule", params,
                        "fixedassetsschedule.jasper", reportParams, getUser());
            } else if (getReportName().equalsIgnoreCase("sales_per_posting_group")) {
                String reportTitle = "Sales Per Posting Group " + dateFrom + " to " + dateTo;
                if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                    ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                    reportTitle = "Sales Per Posting Group " + selected.toString() + " for the period " + dateFrom + " to " + dateTo;
                    for (Region mySelection : selected) {
                        selectedRegions.add(mySelection.getId());
                    }
                }
                params.put("selectedRegions", new Gson().toJson(selectedRegions));
                reportVariables.put("reportName", reportTitle);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Sales Per Posting Group", "masterfetch?type=sales_per_posting_group", params, "sales_per_posting_group.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("route_profitability")) {
                reportVariables.put("reportName", "Route Profitability " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Route Profitability", "masterfetch?type=route_profitability", params, "route_profitability.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("region_profitability")) {
                reportVariables.put("reportName", "Region Profitability " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Region Profitability", "masterfetch?type=region_profitability", params, "region_profitability.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("fuel_consumption")) {
                reportVariables.put("reportName", "Fuel, Repairs & Maintenance " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Fuel, Repairs & Maintenance", "masterfetch?type=fuel_consumption", params, "fuel_consumption.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("complete_empty_movement")) {
                reportVariables.put("reportName", "Complete Empty Movement (Main & Free Warehouses) " + dateFrom + " - " + dateTo);
                reportVariables.put("address", Config.getShopAddress());
                new Config().getReport("Complete Empty Movement", "masterfetch?type=complete_empty_movement", params, "complete_empty_movement.jasper", reportVariables, getUser());
            } else if (getReportName().equalsIgnoreCase("stockanalysis")) {
                // Same region rule as product margins, but the template variables hold only
                // saccoName and the title, with no address.
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                String reportTitle = "Stock Movement Analysis " + dateFrom + " to " + dateTo;
                if (region.getCheckModel().getCheckedItems().size() != region.getItems().size()) {
                    ObservableList<Region> selected = region.getCheckModel().getCheckedItems();
                    reportTitle = "Stock Movement Analysis " + selected.toString() + " FOR THE PERIOD " + dateFrom + " to " + dateTo;
                    for (Region mySelection : selected) {
                        selectedRegions.add(mySelection.getId());
                    }
                }
                params.put("selectedRegions", new Gson().toJson(selectedRegions));
                reportParams.put("reportName", reportTitle);
                new Config().getReport("Stock Analysis", "masterfetch?type=stockanalysis", params, "stockanalysis.jasper", reportParams, this.user);
            } else if (getReportName().equalsIgnoreCase("stock_discrepancy")) {
                // Uses the as-at date for its title; the chosen warehouse reaches the fetch
                // through the "singleWarehouse" parameter.
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("reportName", "Stock Discrepancy Report as at "
                        + Config.localDateToString(date.getValue())
                );
                new Config().getReport("Stock Discrepancy", "masterfetch?type=stock_take_lines", params, "stock_discrepancy.jasper", reportParams, this.user);
            } else {
                reportVariables.put("reportName", "Stock Position as At " + Config.localDateToString(date.getValue()));

                new Config().getReport("Stock Per Location", "masterfetch?type=stockperlocation", params, "stock_per_location.jasper", reportVariables, getUser());

            }
            // The dialog closes after any branch runs, unless an exception escapes before this
            // point.
            Stage stage = (Stage) generate.getScene().getWindow();
            stage.close();
        });
    }

    /**
     * Does nothing unless Config.showRegionReports is set. Otherwise it shows the region row,
     * swaps a small spinner into the clear button while regions are fetched off the FX thread,
     * then fills and checks them all on the FX thread.
     */
    private void loadRegions() {
        if (Config.showRegionReports) {
            regionHBox.setVisible(true);
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    // Captured before the spinner replaces it, so it can be put back once loading
                    // ends.
                    Node original = cancelRegion.getGraphic();
                    Platform.runLater(() -> {
                        ProgressIndicator progressIndicator = new ProgressIndicator();
                        progressIndicator.setPrefWidth(20);
                        progressIndicator.setPrefHeight(20);
                        cancelRegion.setGraphic(progressIndicator);
                    });
                    // Runs on the background thread, so a slow fetch does not freeze the dialog.
                    ObservableList<Region> allRegions = new Region().getAllRegions(getUser());
                    Platform.runLater(() -> {
                        region.getItems().addAll(FXCollections.observableArrayList(allRegions));
                        // Index-based checking assumes the region box held no items before this
                        // addAll.
                        for (int i = 0; i < allRegions.size(); i++) {
                            region.getCheckModel().check(i);
                        }
                        cancelRegion.setGraphic(original);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            // A daemon thread does not keep the JVM alive if the app exits while the fetch is
            // pending.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
    }

    /**
     * Same pattern as loadRegions, but without the config flag: it shows the brand row, shows a
     * spinner in the clear button during the fetch, then adds and checks every brand.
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
                // The fetched brands are copied into a new observable list before being handed to
                // the FX thread.
                ObservableList<ItemBrand> allBrands = FXCollections.observableArrayList(
                        new ItemBrand().getAllBrands(getUser()));
                Platform.runLater(() -> {
                    itemBrands.getItems().addAll(allBrands);
                    for (int i = 0; i < allBrands.size(); i++) {
                        itemBrands.getCheckModel().check(i);
                    }
                    cancelItemBrand.setGraphic(original);
                });
                return null;
            }
        };

        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

}
