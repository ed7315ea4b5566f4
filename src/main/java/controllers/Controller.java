/*
 * Builds the main window's navigation and routes every menu choice to a screen. Once a user is
 * set, it assembles a sidebar tree filtered by that user's permission map, shows the sales
 * dashboard, and on each tree selection loads the matching view into the central holder and
 * rebuilds the breadcrumb bar. The FXML loader calls initialize first, which fills the company
 * label, the About link and a one-crumb breadcrumb. setUser has to come next, because tree
 * filtering and every mounted screen depend on the stored user. Each node's numeric id is used
 * only as its permission key, while the selection handler dispatches on the node's visible text.
 * Most screens reuse one generic list view, configured with a record type, a fetch URL, columns,
 * button switches and filter parameters; the rest use dedicated FXML views.
 */
package controllers;
import classes.Config;
import classes.TreeItemClass;
import classes.User;
import classes.Customer;
import classes.SalesHeader;
import classes.CustomerReceipt;
import classes.Vendor;
import classes.PurchaseHeader;
import classes.PaymentVoucher;
import classes.ChequeRegister;
import com.google.gson.reflect.TypeToken;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.controlsfx.control.BreadCrumbBar;

public class Controller implements Initializable {

    /**
     * The logged-in user. It stays null until setUser runs. addToTree reads its permission map
     * through getUser, and every screen mounted from the selection handler receives this same
     * object through its own setUser.
     */
    private User user;

    /**
     * Receives the navigation tree's box. setUser binds that box's preferred height to this
     * container's height, so the tree grows and shrinks with the sidebar.
     */
    @FXML
    private VBox sidebar;
    /**
     * Holds the screen currently on show. setUser and mount replace its children instead of
     * appending to them, so only one screen is visible at a time. Each screen is bound to this
     * holder's height minus 20 pixels.
     */
    @FXML
    private VBox holderVbox;
    /**
     * Receives the user's full name in setUser. Before that it keeps whatever text the FXML gave
     * it.
     */
    @FXML
    private Label userName;
    /**
     * Filled from Config.shortName in initialize. That is the same value that heads every
     * breadcrumb path.
     */
    @FXML
    private Label companyName;
    @FXML
    AnchorPane content;
    @FXML
    AnchorPane paneContent;
    /**
     * Besides opening the About dialog, this link's own text is reused as the first line of that
     * dialog's body. Changing the label in the FXML changes the dialog too.
     */
    @FXML
    Hyperlink copyright;
    /**
     * Starts as a single crumb set in initialize. The selection handler replaces its whole model
     * after each navigation that reaches a screen; selections that open nothing leave it as it
     * was.
     */
    @FXML
    public BreadCrumbBar<String> breadCrumbBar;
    /**
     * The navigation tree, null until getSideBarItems runs. Each call to that method assigns a
     * brand-new tree here.
     */
    TreeView<TreeItemClass> tree = null;

    public User getUser() {
        return user;
    }

    /**
     * Entry point after login. The user is stored first because getSideBarItems calls addToTree,
     * which looks up this user's permission map. If the tree were built before the assignment,
     * every lookup would fail and only the root node would show.
     */
    public void setUser(User user) {
        this.user = user;
        // Each call builds a fresh tree and adds its box next to whatever the sidebar already
        // holds.
        VBox vbox = getSideBarItems();
        // Binding rather than setting a fixed height keeps the tree box matched to the sidebar
        // when the window is resized.
        vbox.prefHeightProperty().bind(sidebar.heightProperty());
        sidebar.getChildren().add(vbox);
        // With a null user, every permission lookup in the tree above fails, leaving only the
        // root. This line then throws outside the try block below, so the dashboard is not loaded.
        userName.setText(user.getFullName());
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            // The resource is read through a stream so try-with-resources closes it once loading
            // finishes. If the resource is missing, getResource returns null and the open call
            // throws. The catch below then prints the error and the holder keeps its previous
            // content.
            try (InputStream in = this.getClass().getResource("/fxml/salesdashboard.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            // Only after load has run does the loader have a controller to return. It is the
            // instance named by the dashboard FXML.
            SalesDashboard controller = loader.getController();
            // The dashboard gets its user before it is attached or asked for data.
            // loadDashboardData comes last, so the user is already in place when the data is
            // fetched.
            controller.setUser(getUser());
            // Subtracting 20 leaves a fixed strip of the holder uncovered below the dashboard, the
            // same gap mount applies to every other screen.
            itemPane.prefHeightProperty().bind(holderVbox.heightProperty().subtract(20));
            // Clearing and then adding has the same effect as the setAll call in mount: the
            // dashboard becomes the holder's only child.
            holderVbox.getChildren().clear();
            holderVbox.getChildren().add(itemPane);
            // Data is requested only after the view is in the scene and has its user. The
            // selection handler keeps this same order when Home or Dashboard is chosen.
            controller.loadDashboardData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The FXML loader calls this after injecting the fields and before anyone can call setUser.
     * Nothing here may depend on the user.
     */
    public void initialize(URL location, ResourceBundle resources) {
        companyName.setText(Config.shortName);
        // The lambda only forwards the event. The dialog itself is built each time the link is
        // pressed, so it always shows the current year.
        copyright.setOnAction(event -> _lambda$initialize$0(event));
        // Setup the breadcrumb model
        TreeItem<String> model = BreadCrumbBar.buildTreeModel(Config.shortName);
        // The bar starts with only the short-name crumb. The selection handler later swaps in a
        // whole new model, and every path it builds starts with this same name.
        breadCrumbBar.setSelectedCrumb(model);
    }


    /**
     * Builds the whole navigation hierarchy and wraps it in a box. Children are attached through
     * addToTree, so what appears depends on the current user's permissions. A group is placed on
     * its parent only by its own permission, whatever its children allow, and a permitted group
     * whose children are all denied shows as an empty leaf. Sibling order in the sidebar follows
     * the order of addToTree calls, not the order in which nodes are created.
     */
    public VBox getSideBarItems() {

        // Root of the tree. It is never passed to addToTree as an item, so it shows for every
        // user, including one whose permission map is empty.
        TreeItem<TreeItemClass> kuzaErp = TreeItemClass.generateTreeItem(1, "Kuza ERP");

        // Each tree item gets its own icon view because a JavaFX node can sit in only one place in
        // the scene graph. Giving one view to two items would move it from the first to the
        // second, which is why the two group icons are separate views.
        FontAwesomeIconView add = new FontAwesomeIconView();
        add.setIcon(FontAwesomeIcon.PLUS);
        FontAwesomeIconView list = new FontAwesomeIconView();
        list.setIcon(FontAwesomeIcon.LIST);
        FontAwesomeIconView setup = new FontAwesomeIconView();
        setup.setIcon(FontAwesomeIcon.GEAR);
        FontAwesomeIconView dashboardIcon = new FontAwesomeIconView();
        dashboardIcon.setIcon(FontAwesomeIcon.DASHBOARD);
        FontAwesomeIconView homeIcon = new FontAwesomeIconView();
        homeIcon.setIcon(FontAwesomeIcon.HOME);
        FontAwesomeIconView old = new FontAwesomeIconView();
        old.setIcon(FontAwesomeIcon.ARCHIVE);
        FontAwesomeIconView car = new FontAwesomeIconView();
        car.setIcon(FontAwesomeIcon.CAR);
        FontAwesomeIconView user = new FontAwesomeIconView();
        user.setIcon(FontAwesomeIcon.USER);
        FontAwesomeIconView smsIcon = new FontAwesomeIconView();
        smsIcon.setIcon(FontAwesomeIcon.ENVELOPE);
        FontAwesomeIconView hrIcon = new FontAwesomeIconView();
        hrIcon.setIcon(FontAwesomeIcon.GROUP);
        FontAwesomeIconView hrIcon2 = new FontAwesomeIconView();
        hrIcon2.setIcon(FontAwesomeIcon.GROUP);
        FontAwesomeIconView financeIcon = new FontAwesomeIconView();
        financeIcon.setIcon(FontAwesomeIcon.DOLLAR);

        FontAwesomeIconView buildingIcon = new FontAwesomeIconView();
        buildingIcon.setIcon(FontAwesomeIcon.BUILDING);

        // Expanding the root makes its permitted top-level groups visible at once, without a click
        // on the root.
        kuzaErp.setExpanded(true);
        // Home and Dashboard have separate permission keys, so each can be granted on its own. The
        // selection handler sends both to the same sales dashboard.
        TreeItem<TreeItemClass> home = TreeItemClass.generateTreeItem(2, "Home");
        home.setGraphic(homeIcon);
        addToTree(kuzaErp, home);

        // Board Reports sits between Home and Dashboard at the top level because it is attached in
        // that order. Its screen is a dedicated view mounted by the selection handler.
        TreeItem<TreeItemClass> boardReports = TreeItemClass.generateTreeItem(1290, "Board Reports");
        addToTree(kuzaErp, boardReports);

        TreeItem<TreeItemClass> dashboard = TreeItemClass.generateTreeItem(3, "Dashboard");
        dashboard.setGraphic(dashboardIcon);
        addToTree(kuzaErp, dashboard);

        TreeItem<TreeItemClass> members = TreeItemClass.generateTreeItem(4, "Members");
        members.setGraphic(user);
        TreeItem<TreeItemClass> allMembersList = TreeItemClass.generateTreeItem(5, "All Members List");
        TreeItem<TreeItemClass> inActiveMembers = TreeItemClass.generateTreeItem(6, "Inactive Members");
        TreeItem<TreeItemClass> exitedMembers = TreeItemClass.generateTreeItem(7, "Exited Members");
        TreeItem<TreeItemClass> unpostedSavingWithdrawal = TreeItemClass.generateTreeItem(8, "Unposted Savings Withdrawals");
        TreeItem<TreeItemClass> postedSavingWithdrawal = TreeItemClass.generateTreeItem(9, "Posted Savings Withdrawals");
        TreeItem<TreeItemClass> reversedSavingWithdrawal = TreeItemClass.generateTreeItem(10, "Reversed Savings Withdrawals");
        TreeItem<TreeItemClass> transferFunds = TreeItemClass.generateTreeItem(11, "Transfer Funds");
        TreeItem<TreeItemClass> postedTransferFunds = TreeItemClass.generateTreeItem(12, "Posted Transfer Funds");
        TreeItem<TreeItemClass> memberExits = TreeItemClass.generateTreeItem(13, "Member Exits");
        TreeItem<TreeItemClass> postedMemberExits = TreeItemClass.generateTreeItem(14, "Posted Member Exits");
        TreeItem<TreeItemClass> memberSetups = TreeItemClass.generateTreeItem(15, "Member Setups");
        addToTree(members, allMembersList);

        TreeItem<TreeItemClass> vehicles = TreeItemClass.generateTreeItem(16, "Vehicles");
        vehicles.setGraphic(car);
        // The Production group gets its two children here, but joins the root only after Finance
        // is attached. That later call fixes its place in the sidebar, just above Warehouse.
        TreeItem<TreeItemClass> productionModule = TreeItemClass.generateTreeItem(1999, "Production");
        FontAwesomeIconView prodIcon = new FontAwesomeIconView();
        prodIcon.setIcon(FontAwesomeIcon.COGS);
        productionModule.setGraphic(prodIcon);
        TreeItem<TreeItemClass> pendingProductionReturn = TreeItemClass.generateTreeItem(2000, "Pending Production Return");
        TreeItem<TreeItemClass> postedProductionReturn = TreeItemClass.generateTreeItem(2001, "Posted Production Return");
        addToTree(productionModule, pendingProductionReturn);
        addToTree(productionModule, postedProductionReturn);
        // The Warehouse group's many document lists are created first and attached afterwards in
        // one block. That block's order, starting with Items, is the order the user sees.
        TreeItem<TreeItemClass> shop = TreeItemClass.generateTreeItem(17, "Warehouse");
        FontAwesomeIconView shopIcon = new FontAwesomeIconView();
        shopIcon.setIcon(FontAwesomeIcon.CART_ARROW_DOWN);
        shop.setGraphic(shopIcon);
        // Management Approval shares the Warehouse group with the stock documents. Its screen is a
        // list in which the new and delete buttons are switched off.
        TreeItem<TreeItemClass> managementApproval = TreeItemClass.generateTreeItem(1318, "Management Approval");
        TreeItem<TreeItemClass> draftStockRequest = TreeItemClass.generateTreeItem(1300, "Draft Stock Requests");
        TreeItem<TreeItemClass> pendingStockRequest = TreeItemClass.generateTreeItem(1301, "Pending Stock Requests");
        TreeItem<TreeItemClass> postedStockRequest = TreeItemClass.generateTreeItem(1302, "Posted Stock Requests");

        TreeItem<TreeItemClass> draftStoreRequisition = TreeItemClass.generateTreeItem(1303, "Draft Store Requisitions");
        TreeItem<TreeItemClass> postedStoreRequisition = TreeItemClass.generateTreeItem(1305, "Posted Store Requisitions");

        TreeItem<TreeItemClass> draftWarehouseReturns = TreeItemClass.generateTreeItem(1306, "Draft Warehouse Returns");
        TreeItem<TreeItemClass> pendingWarehouseReturns = TreeItemClass.generateTreeItem(1307, "Pending Warehouse Returns");
        TreeItem<TreeItemClass> postedWarehouseReturns = TreeItemClass.generateTreeItem(1308, "Posted Warehouse Returns");

        TreeItem<TreeItemClass> draftEndOfDay = TreeItemClass.generateTreeItem(1309, "Draft End of Day Closing Stock");
        TreeItem<TreeItemClass> pendingEndOfDay = TreeItemClass.generateTreeItem(1310, "Pending End of Day Closing Stock");
        TreeItem<TreeItemClass> postedEndOfDay = TreeItemClass.generateTreeItem(1311, "Posted End of Day Closing Stock");
        TreeItem<TreeItemClass> archivedEndOfDay = TreeItemClass.generateTreeItem(1316, "Archived End of Day Closing Stock");

        TreeItem<TreeItemClass> pendingStockTake = TreeItemClass.generateTreeItem(1312, "Pending Stock Take");
        TreeItem<TreeItemClass> postedStockTake = TreeItemClass.generateTreeItem(1313, "Closed Stock Take");

        TreeItem<TreeItemClass> pendingConversion = TreeItemClass.generateTreeItem(1314, "Pending Conversion");
        TreeItem<TreeItemClass> postedConversion = TreeItemClass.generateTreeItem(1315, "Posted Conversion");

        TreeItem<TreeItemClass> pendingSalesOrders = TreeItemClass.generateTreeItem(1320, "Pending Sales Orders");
        TreeItem<TreeItemClass> approvedSalesOrders = TreeItemClass.generateTreeItem(1321, "Approved Sales Orders");
        // These master-data nodes are attached after the document lists, so they appear near the
        // bottom of the Warehouse group.
        TreeItem<TreeItemClass> brand = TreeItemClass.generateTreeItem(18, "Item Brand");
        TreeItem<TreeItemClass> taxGroup = TreeItemClass.generateTreeItem(19, "Tax Groups");
        TreeItem<TreeItemClass> uom = TreeItemClass.generateTreeItem(20, "Units Of Measure");
        TreeItem<TreeItemClass> items = TreeItemClass.generateTreeItem(21, "Items");
        TreeItem<TreeItemClass> shopLocation = TreeItemClass.generateTreeItem(22, "Warehouses");
        TreeItem<TreeItemClass> stockPerLocation = TreeItemClass.generateTreeItem(23, "Stock Per Location");
        TreeItem<TreeItemClass> stockTransfer = TreeItemClass.generateTreeItem(24, "Stock Transfer");
        TreeItem<TreeItemClass> postedStockTransfer = TreeItemClass.generateTreeItem(1402, "Posted Stock Transfer");
        TreeItem<TreeItemClass> stockAdjustment = TreeItemClass.generateTreeItem(25, "Stock Adjustment");
        // Express Sale and its posted and reversed lists share one handler case. That case tells
        // them apart only by the first word of their text.
        TreeItem<TreeItemClass> expressSale = TreeItemClass.generateTreeItem(26, "Express Sale");
        TreeItem<TreeItemClass> postedExpressSale = TreeItemClass.generateTreeItem(27, "Posted Express Sale");
        TreeItem<TreeItemClass> reversedExpressSale = TreeItemClass.generateTreeItem(28, "Reversed Express Sale");
        // Prepayments uses the same permission key as Express Sale, so one permission entry shows
        // or hides both.
        TreeItem<TreeItemClass> prepayments = TreeItemClass.generateTreeItem(26, "Prepayments");
        TreeItem<TreeItemClass> itemPostingGroup = TreeItemClass.generateTreeItem(29, "Item Posting Group");

        // The Warehouse children are attached in the sidebar order, with Items first. Moving a
        // call here moves the entry in the menu; changing its text would also need the matching
        // case in the selection handler.
        addToTree(shop, items);
        addToTree(shop, managementApproval);
        addToTree(shop, draftStockRequest);
        addToTree(shop, pendingStockRequest);
        addToTree(shop, postedStockRequest);
        addToTree(shop, pendingSalesOrders);
        addToTree(shop, approvedSalesOrders);
        addToTree(shop, draftStoreRequisition);
        addToTree(shop, postedStoreRequisition);
        addToTree(shop, draftWarehouseReturns);
        addToTree(shop, pendingWarehouseReturns);
        addToTree(shop, postedWarehouseReturns);
        addToTree(shop, draftEndOfDay);
        addToTree(shop, pendingEndOfDay);
        addToTree(shop, postedEndOfDay);
        addToTree(shop, archivedEndOfDay);
        addToTree(shop, pendingStockTake);
        addToTree(shop, postedStockTake);
        addToTree(shop, pendingConversion);
        addToTree(shop, postedConversion);
        addToTree(shop, expressSale);
        addToTree(shop, postedExpressSale);
        addToTree(shop, reversedExpressSale);
        addToTree(shop, prepayments);
        addToTree(shop, brand);
        addToTree(shop, taxGroup);
        addToTree(shop, uom);
        addToTree(shop, shopLocation);
        addToTree(shop, stockTransfer);
        addToTree(shop, postedStockTransfer);
        addToTree(shop, itemPostingGroup);

        /*vehicle*/
        TreeItem<TreeItemClass> allVehicles = TreeItemClass.generateTreeItem(30, "All Vehicles");
        TreeItem<TreeItemClass> inactiveVehicles = TreeItemClass.generateTreeItem(31, "Inactive Vehicles");
        TreeItem<TreeItemClass> exitedVehicles = TreeItemClass.generateTreeItem(32, "Exited Vehicles");
        TreeItem<TreeItemClass> towns = TreeItemClass.generateTreeItem(33, "Towns");
        TreeItem<TreeItemClass> chargeServiceFee = TreeItemClass.generateTreeItem(34, "Charge Service Fee");
        TreeItem<TreeItemClass> postedServiceFee = TreeItemClass.generateTreeItem(35, "Posted Service Fee");
        TreeItem<TreeItemClass> chargeParkingFee = TreeItemClass.generateTreeItem(36, "Parking Fee Receipts");
        TreeItem<TreeItemClass> postedParkingFee = TreeItemClass.generateTreeItem(37, "Posted Parking Fee Receipts");
        TreeItem<TreeItemClass> vehicleTransfer = TreeItemClass.generateTreeItem(38, "Vehicle Transfer");
        TreeItem<TreeItemClass> postedVehicleTransfer = TreeItemClass.generateTreeItem(39, "Posted Vehicle Transfer");
        TreeItem<TreeItemClass> vehicleExit = TreeItemClass.generateTreeItem(40, "Vehicle Exit");
        TreeItem<TreeItemClass> postedVehicleExit = TreeItemClass.generateTreeItem(41, "Posted Vehicle Exit");
        TreeItem<TreeItemClass> vehicleBrands = TreeItemClass.generateTreeItem(42, "Vehicle Brands");
        TreeItem<TreeItemClass> vehiclesSetups = TreeItemClass.generateTreeItem(43, "Vehicle Setups");

        addToTree(vehicles, allVehicles);
        addToTree(vehicles, inactiveVehicles);
        addToTree(vehicles, exitedVehicles);
        addToTree(vehicles, chargeServiceFee);
        addToTree(vehicles, postedServiceFee);
        addToTree(vehicles, chargeParkingFee);
        addToTree(vehicles, postedParkingFee);
        addToTree(vehicles, vehicleTransfer);
        addToTree(vehicles, postedVehicleTransfer);
        addToTree(vehicles, vehicleExit);
        addToTree(vehicles, postedVehicleExit);
        addToTree(vehicles, towns);
        addToTree(vehicles, vehicleBrands);
        addToTree(vehicles, vehiclesSetups);

        //LOANS
        TreeItem<TreeItemClass> loans = TreeItemClass.generateTreeItem(44, "Loans");
        TreeItem<TreeItemClass> loanApplications = TreeItemClass.generateTreeItem(45, "Loans Applications List");
        TreeItem<TreeItemClass> loanRegister = TreeItemClass.generateTreeItem(46, "Loan Register");
        TreeItem<TreeItemClass> clearedLoans = TreeItemClass.generateTreeItem(47, "Cleared Loans");
        TreeItem<TreeItemClass> unservicedLoans = TreeItemClass.generateTreeItem(48, "Unserviced Loans");

        TreeItem<TreeItemClass> loanProducts = TreeItemClass.generateTreeItem(49, "Loan Products");
        TreeItem<TreeItemClass> chargeInterest = TreeItemClass.generateTreeItem(50, "Charge Interest");
        TreeItem<TreeItemClass> postedInterest = TreeItemClass.generateTreeItem(51, "Posted Interest");
        TreeItem<TreeItemClass> chargePenalty = TreeItemClass.generateTreeItem(52, "Charge Penalty");
        TreeItem<TreeItemClass> postedPenalty = TreeItemClass.generateTreeItem(53, "Posted Penalty");
        TreeItem<TreeItemClass> loanTopUp = TreeItemClass.generateTreeItem(54, "Loan Top Up");
        TreeItem<TreeItemClass> postedLoanTopUp = TreeItemClass.generateTreeItem(55, "Posted Loan Top Up");
        TreeItem<TreeItemClass> reversedLoanTopUp = TreeItemClass.generateTreeItem(56, "Reversed Loan Top Up");
        TreeItem<TreeItemClass> loanRecovery = TreeItemClass.generateTreeItem(57, "Loan Recovery");
        TreeItem<TreeItemClass> postedLoanRecovery = TreeItemClass.generateTreeItem(58, "Posted Loan Recovery");
        TreeItem<TreeItemClass> loansSetups = TreeItemClass.generateTreeItem(59, "Loans Setups");

        addToTree(loans, loanApplications);
        addToTree(loans, loanRegister);
        addToTree(loans, clearedLoans);
        addToTree(loans, unservicedLoans);
        addToTree(loans, loanProducts);
        addToTree(loans, loansSetups);

        //drivers and conductors
        TreeItem<TreeItemClass> driversNConductors = TreeItemClass.generateTreeItem(60, "Drivers & Conductors");
        TreeItem<TreeItemClass> allDriversAndConductors = TreeItemClass.generateTreeItem(61, "All Drivers and Conductors");
        TreeItem<TreeItemClass> badgeApplications = TreeItemClass.generateTreeItem(62, "Badge Applications");
        TreeItem<TreeItemClass> appliedBadges = TreeItemClass.generateTreeItem(63, "Applied Badges");
        TreeItem<TreeItemClass> badgeToCollect = TreeItemClass.generateTreeItem(64, "Badge to Collect");
        TreeItem<TreeItemClass> collectedBadges = TreeItemClass.generateTreeItem(65, "Collected Badges");

        addToTree(driversNConductors, allDriversAndConductors);
        addToTree(driversNConductors, badgeApplications);
        addToTree(driversNConductors, appliedBadges);
        addToTree(driversNConductors, badgeToCollect);
        addToTree(driversNConductors, collectedBadges);

        //dividends
        TreeItem<TreeItemClass> dividends = TreeItemClass.generateTreeItem(66, "Dividends");
        TreeItem<TreeItemClass> processDividends = TreeItemClass.generateTreeItem(67, "Process Dividends");
        TreeItem<TreeItemClass> pastDividendAllocation = TreeItemClass.generateTreeItem(68, "Past Dividend Allocation");
        TreeItem<TreeItemClass> dividendBalances = TreeItemClass.generateTreeItem(69, "Dividend Balances");
        TreeItem<TreeItemClass> dividendSetups = TreeItemClass.generateTreeItem(70, "Dividend Setups");

        addToTree(dividends, processDividends);
        addToTree(dividends, pastDividendAllocation);
        addToTree(dividends, dividendBalances);
        addToTree(dividends, dividendSetups);

        //routes
        TreeItem<TreeItemClass> routes = TreeItemClass.generateTreeItem(71, "Routes");
        TreeItem<TreeItemClass> allRoutes = TreeItemClass.generateTreeItem(72, "All Routes");
        TreeItem<TreeItemClass> routesSchedules = TreeItemClass.generateTreeItem(73, "Routes Schedules History");
        TreeItem<TreeItemClass> generateRouteSchedule = TreeItemClass.generateTreeItem(74, "Generate Route Schedule");
        TreeItem<TreeItemClass> routesSetups = TreeItemClass.generateTreeItem(75, "Routes Setups");

        addToTree(routes, allRoutes);
        addToTree(routes, routesSchedules);
        addToTree(routes, generateRouteSchedule);
        addToTree(routes, routesSetups);

        //parcels
        TreeItem<TreeItemClass> parcels = TreeItemClass.generateTreeItem(76, "Parcels");
        TreeItem<TreeItemClass> addParcel = TreeItemClass.generateTreeItem(77, "Add Parcel");
        TreeItem<TreeItemClass> uncollectedParcels = TreeItemClass.generateTreeItem(78, "Uncollected parcels");
        TreeItem<TreeItemClass> collectedParcels = TreeItemClass.generateTreeItem(79, "Collected Parcels");
        TreeItem<TreeItemClass> parcelsSetups = TreeItemClass.generateTreeItem(80, "parcel Setups");

        addToTree(parcels, addParcel);
        addToTree(parcels, uncollectedParcels);
        addToTree(parcels, collectedParcels);
        addToTree(parcels, parcelsSetups);

        // The group's text reads Receivables. The handler has no case for the group itself, so
        // selecting it leaves the current screen and breadcrumb unchanged.
        TreeItem<TreeItemClass> customers = TreeItemClass.generateTreeItem(81, "Receivables");
        TreeItem<TreeItemClass> allCustomers = TreeItemClass.generateTreeItem(82, "All Customers");
        TreeItem<TreeItemClass> proformaInvoice = TreeItemClass.generateTreeItem(83, "Proforma Invoice");
        // Proforma Invoice, its converted list, Sales Invoices and Credit Note all use the same
        // permission key. Granting one grants all four.
        TreeItem<TreeItemClass> convertedProformaInvoice = TreeItemClass.generateTreeItem(83, "Converted Proforma Invoice");
        TreeItem<TreeItemClass> customerInvoicing = TreeItemClass.generateTreeItem(83, "Sales Invoices");
        TreeItem<TreeItemClass> postedCustomerInvoices = TreeItemClass.generateTreeItem(84, "Posted Sales Invoices");
        TreeItem<TreeItemClass> customerReceipting = TreeItemClass.generateTreeItem(85, "Customer Receipts");
        TreeItem<TreeItemClass> posted_customer_receipts = TreeItemClass.generateTreeItem(86, "Posted Customer Receipts");
        // The voided receipts list and the customer cheque register share the posted receipts'
        // permission key.
        TreeItem<TreeItemClass> voided_customer_receipts = TreeItemClass.generateTreeItem(86, "Voided Customer Receipts");
        TreeItem<TreeItemClass> cheque_register = TreeItemClass.generateTreeItem(86, "Customer Cheque Register");
        TreeItem<TreeItemClass> creditNote = TreeItemClass.generateTreeItem(83, "Credit Note");
        TreeItem<TreeItemClass> pendingCreditNote = TreeItemClass.generateTreeItem(1317, "Pending Credit Note");
        TreeItem<TreeItemClass> postedCreditNote = TreeItemClass.generateTreeItem(84, "Posted Credit Note");
        TreeItem<TreeItemClass> customerPostingGroups = TreeItemClass.generateTreeItem(87, "Customer Posting Groups");
        TreeItem<TreeItemClass> customerChargeItems = TreeItemClass.generateTreeItem(88, "Customer Services");

        addToTree(customers, allCustomers);
        addToTree(customers, proformaInvoice);
        addToTree(customers, convertedProformaInvoice);
        addToTree(customers, customerInvoicing);
        addToTree(customers, postedCustomerInvoices);
        addToTree(customers, customerReceipting);
        addToTree(customers, posted_customer_receipts);
        addToTree(customers, voided_customer_receipts);
        // The customer cheque register is attached only when Config.hasPdc is set. When the flag
        // is off, the node is never added, whatever the user's permission for its key.
        if (Config.hasPdc) {
            addToTree(customers, cheque_register);
        }
        addToTree(customers, creditNote);
        addToTree(customers, pendingCreditNote);
        addToTree(customers, postedCreditNote);
        addToTree(customers, customerPostingGroups);
        addToTree(customers, customerChargeItems);
        // The group joins the root only after its children are attached, and after Dashboard. That
        // makes Receivables the first business group in the sidebar.
        addToTree(kuzaErp, customers);

        //VENDOR INVOICING
        TreeItem<TreeItemClass> vendors = TreeItemClass.generateTreeItem(89, "Vendors");
        TreeItem<TreeItemClass> all_vendors = TreeItemClass.generateTreeItem(90, "All Suppliers");

        // Sales Reps sits under Vendors because the handler lists them from the vendor fetch,
        // filtered by vendor type.
        TreeItem<TreeItemClass> salesReps = TreeItemClass.generateTreeItem(1400, "Sales Reps");

        // The three purchase-order lists share one permission key, so a user sees all of them or
        // none.
        TreeItem<TreeItemClass> draftLPO = TreeItemClass.generateTreeItem(1401, "Draft L.P.O.s");
        TreeItem<TreeItemClass> pendingLPO = TreeItemClass.generateTreeItem(1401, "Pending L.P.O.s");
        TreeItem<TreeItemClass> approvedLPO = TreeItemClass.generateTreeItem(1401, "Approved L.P.O.s");

        TreeItem<TreeItemClass> vendorInvoices = TreeItemClass.generateTreeItem(91, "Purchase Invoice");
        // When Config.ERP_MODE is off, the same key gets a different label. Both labels share one
        // handler case, so only the wording changes, not the screen or its filters.
        if (!Config.ERP_MODE) {
            vendorInvoices = TreeItemClass.generateTreeItem(91, "Receive Goods");
        }
        TreeItem<TreeItemClass> posted_vendor_invoices = TreeItemClass.generateTreeItem(92, "Posted Purchase Invoices");

        // Debit notes use their own permission keys. The handler sends them to the
        // purchase-document list with a debit-note document type.
        TreeItem<TreeItemClass> debitNote = TreeItemClass.generateTreeItem(192, "Debit Note");
        TreeItem<TreeItemClass> postedDebitNote = TreeItemClass.generateTreeItem(193, "Posted Debit Note");

        TreeItem<TreeItemClass> paymentVouchers = TreeItemClass.generateTreeItem(93, "Payment Vouchers");
        TreeItem<TreeItemClass> postedPaymentVouchers = TreeItemClass.generateTreeItem(94, "Posted Payment Vouchers");
        // The voided payment vouchers list and the vendor cheque register use the posted vouchers'
        // permission key.
        TreeItem<TreeItemClass> voidedPaymentVouchers = TreeItemClass.generateTreeItem(94, "Voided Payment Vouchers");
        TreeItem<TreeItemClass> vendor_cheque_register = TreeItemClass.generateTreeItem(94, "Vendor Cheque Register");
        TreeItem<TreeItemClass> vendor_posting_groups = TreeItemClass.generateTreeItem(95, "Vendor Posting Groups");
        TreeItem<TreeItemClass> vendor_charge_items = TreeItemClass.generateTreeItem(96, "Vendor Services");

        addToTree(vendors, all_vendors);
        addToTree(vendors, salesReps);
        addToTree(vendors, draftLPO);
        addToTree(vendors, pendingLPO);
        addToTree(vendors, approvedLPO);
        addToTree(vendors, vendorInvoices);
        addToTree(vendors, posted_vendor_invoices);
        addToTree(vendors, debitNote);
        addToTree(vendors, postedDebitNote);
        addToTree(vendors, paymentVouchers);
        addToTree(vendors, postedPaymentVouchers);
        addToTree(vendors, voidedPaymentVouchers);
        // As with customers, the vendor cheque register is attached only when Config.hasPdc is
        // set, and the handler serves both registers from one case.
        if (Config.hasPdc) {
            addToTree(vendors, vendor_cheque_register);
        }
        addToTree(vendors, vendor_posting_groups);
        addToTree(vendors, vendor_charge_items);
        // Vendors follows Receivables at the top level because of where this call sits.
        addToTree(kuzaErp, vendors);
        //end vendors

        //INVESTMENTS
        TreeItem<TreeItemClass> investments = TreeItemClass.generateTreeItem(97, "Investments");
        FontAwesomeIconView investments_icon = new FontAwesomeIconView();
        investments_icon.setIcon(FontAwesomeIcon.MONEY);
        investments.setGraphic(investments_icon);
        TreeItem<TreeItemClass> allInvestments = TreeItemClass.generateTreeItem(98, "All Investments");
        TreeItem<TreeItemClass> allCapital = TreeItemClass.generateTreeItem(99, "Capital");
        TreeItem<TreeItemClass> withdrawals = TreeItemClass.generateTreeItem(100, "Withdrawals");
        TreeItem<TreeItemClass> interests = TreeItemClass.generateTreeItem(101, "Investment Commissions");

        addToTree(investments, allInvestments);
        addToTree(investments, allCapital);
        addToTree(investments, withdrawals);
        addToTree(investments, interests);
        //end investments

        //FIXED ASSETS
        TreeItem<TreeItemClass> fixedAssests = TreeItemClass.generateTreeItem(102, "Fixed Assets");
        FontAwesomeIconView asset = new FontAwesomeIconView();
        asset.setIcon(FontAwesomeIcon.BUILDING);
        fixedAssests.setGraphic(asset);
        TreeItem<TreeItemClass> allAssets = TreeItemClass.generateTreeItem(103, "All Assets");
        TreeItem<TreeItemClass> disposal = TreeItemClass.generateTreeItem(104, "Disposal");
        TreeItem<TreeItemClass> postedDisposal = TreeItemClass.generateTreeItem(105, "Posted Disposal");
        TreeItem<TreeItemClass> appreciation = TreeItemClass.generateTreeItem(106, "Appreciation/Depreciation");
        TreeItem<TreeItemClass> postedAppreciation = TreeItemClass.generateTreeItem(107, "Posted Appreciation/Depreciation");
        TreeItem<TreeItemClass> acquisition = TreeItemClass.generateTreeItem(108, "Acquisition");
        TreeItem<TreeItemClass> postedAcquisition = TreeItemClass.generateTreeItem(119, "Posted Acquisition");

        addToTree(fixedAssests, allAssets);
        addToTree(fixedAssests, acquisition);
        addToTree(fixedAssests, postedAcquisition);
        addToTree(fixedAssests, disposal);
        addToTree(fixedAssests, postedDisposal);
        addToTree(fixedAssests, appreciation);
        addToTree(fixedAssests, postedAppreciation);
        addToTree(kuzaErp, fixedAssests);
        //end fixed assets

        TreeItem<TreeItemClass> finance = TreeItemClass.generateTreeItem(120, "Finance");
        finance.setGraphic(financeIcon);

        // Banks, Regions and Projects share one permission key, so they show or hide together.
        TreeItem<TreeItemClass> banks = TreeItemClass.generateTreeItem(121, "Banks");
        TreeItem<TreeItemClass> mpesaTransaction = TreeItemClass.generateTreeItem(1210, "Mpesa Transaction");
        TreeItem<TreeItemClass> regions = TreeItemClass.generateTreeItem(121, "Regions");
        TreeItem<TreeItemClass> projects = TreeItemClass.generateTreeItem(121, "Projects");
        TreeItem<TreeItemClass> bankTransfers = TreeItemClass.generateTreeItem(122, "Bank Transfers");
        TreeItem<TreeItemClass> postedBankTransfers = TreeItemClass.generateTreeItem(123, "Posted Bank Transfers");
        TreeItem<TreeItemClass> reversedBankTransfers = TreeItemClass.generateTreeItem(124, "Reversed Bank Transfers");
        // Bank Balances and Bank Loans share one permission key. The handler gives them different
        // screens: a balance list and a filtered account list.
        TreeItem<TreeItemClass> bankBalances = TreeItemClass.generateTreeItem(1211, "Bank Balances");
        TreeItem<TreeItemClass> bankLoans = TreeItemClass.generateTreeItem(1211, "Bank Loans");

        TreeItem<TreeItemClass> receipting = TreeItemClass.generateTreeItem(125, "Receipting");
        TreeItem<TreeItemClass> postedReceipts = TreeItemClass.generateTreeItem(126, "Posted Receipts");
        TreeItem<TreeItemClass> reversedReceipts = TreeItemClass.generateTreeItem(127, "Reversed Receipts");
        TreeItem<TreeItemClass> directIncome = TreeItemClass.generateTreeItem(128, "Direct Income");
        TreeItem<TreeItemClass> postedDirectIncome = TreeItemClass.generateTreeItem(129, "Posted Direct Income");
        TreeItem<TreeItemClass> reversedDirectIncome = TreeItemClass.generateTreeItem(130, "Reversed Direct Income");
        TreeItem<TreeItemClass> chartofAccounts = TreeItemClass.generateTreeItem(131, "Chart of Accounts");
        TreeItem<TreeItemClass> transactionTypes = TreeItemClass.generateTreeItem(132, "Transaction Types");
        TreeItem<TreeItemClass> financialReports = TreeItemClass.generateTreeItem(133, "Financial Reports");
        TreeItem<TreeItemClass> financeSetups = TreeItemClass.generateTreeItem(136, "Finance Setups");
        TreeItem<TreeItemClass> mobitillImport = TreeItemClass.generateTreeItem(137, "Mobitill Import");
        TreeItem<TreeItemClass> postedMobitillImport = TreeItemClass.generateTreeItem(138, "Posted Mobitill Import");

        // Journals is a sub-group, so its entries sit one level deeper. Their breadcrumb paths run
        // root name, Finance, Journals, then the entry.
        TreeItem<TreeItemClass> journals = TreeItemClass.generateTreeItem(139, "Journals");
        TreeItem<TreeItemClass> openJournals = TreeItemClass.generateTreeItem(140, "Open Journals");
        TreeItem<TreeItemClass> postedJournals = TreeItemClass.generateTreeItem(141, "Posted Journals");
        TreeItem<TreeItemClass> reversedJournals = TreeItemClass.generateTreeItem(142, "Reversed Journals");

        addToTree(journals, openJournals);
        addToTree(journals, postedJournals);
        addToTree(journals, reversedJournals);

        // This first block puts banking entries and receipting at the top of Finance. The petty
        // cash and imprest sub-groups follow, then accounts, reports, journals and setups.
        addToTree(finance, banks);
        addToTree(finance, bankBalances);
        addToTree(finance, bankLoans);
        addToTree(finance, mpesaTransaction);
        addToTree(finance, regions);
        addToTree(finance, projects);
        addToTree(finance, bankTransfers);
        addToTree(finance, postedBankTransfers);
        addToTree(finance, reversedBankTransfers);
        addToTree(finance, receipting);
        addToTree(finance, postedReceipts);
        addToTree(finance, reversedReceipts);

        // Petty Cash is a sub-group whose three voucher lists share one handler case, told apart
        // by the first word of their text.
        TreeItem<TreeItemClass> pettyCash = TreeItemClass.generateTreeItem(143, "Petty Cash");
        TreeItem<TreeItemClass> pettyCashVouchers = TreeItemClass.generateTreeItem(144, "Petty Cash Vouchers");
        TreeItem<TreeItemClass> postedPettyCashVouchers = TreeItemClass.generateTreeItem(145, "Posted Petty Cash Vouchers");
        TreeItem<TreeItemClass> reversedPettyCashVouchers = TreeItemClass.generateTreeItem(146, "Reversed Petty Cash Vouchers");
        TreeItem<TreeItemClass> pettyCashChargeItems = TreeItemClass.generateTreeItem(147, "Petty Cash Charge Items");

        addToTree(pettyCash, pettyCashVouchers);
        addToTree(pettyCash, postedPettyCashVouchers);
        addToTree(pettyCash, reversedPettyCashVouchers);
        addToTree(pettyCash, pettyCashChargeItems);

        addToTree(finance, pettyCash);

        // Imprest follows Petty Cash. Its voucher lists are served from the sales-header fetch
        // with their own document type.
        TreeItem<TreeItemClass> imprest = TreeItemClass.generateTreeItem(1143, "Imprest");
        TreeItem<TreeItemClass> imprestVouchers = TreeItemClass.generateTreeItem(1144, "Imprest Vouchers");
        TreeItem<TreeItemClass> postedImprestVouchers = TreeItemClass.generateTreeItem(1145, "Posted Imprest Vouchers");
        TreeItem<TreeItemClass> reversedImprestVouchers = TreeItemClass.generateTreeItem(1146, "Reversed Imprest Vouchers");
        TreeItem<TreeItemClass> imprestChargeItems = TreeItemClass.generateTreeItem(1147, "Imprest Charge Items");

        addToTree(imprest, imprestVouchers);
        addToTree(imprest, postedImprestVouchers);
        addToTree(imprest, reversedImprestVouchers);
        addToTree(imprest, imprestChargeItems);

        addToTree(finance, imprest);

        // Attached last, so the chart of accounts, reports, journals and setups come after both
        // voucher sub-groups in the menu.
        addToTree(finance, chartofAccounts);
        addToTree(finance, transactionTypes);
        addToTree(finance, financialReports);
        addToTree(finance, journals);
        addToTree(finance, financeSetups);
        //end finance

        addToTree(kuzaErp, finance);
        addToTree(kuzaErp, productionModule);
        addToTree(kuzaErp, shop);

        //Property Management System
        TreeItem<TreeItemClass> properties = TreeItemClass.generateTreeItem(225, "Property Management");
        properties.setGraphic(buildingIcon);
        TreeItem<TreeItemClass> landlords = TreeItemClass.generateTreeItem(228, "Landlords");
        TreeItem<TreeItemClass> propertyList = TreeItemClass.generateTreeItem(206, "Properties");
        TreeItem<TreeItemClass> activeTenants = TreeItemClass.generateTreeItem(227, "Active Tenants");
        TreeItem<TreeItemClass> tenantInvoices = TreeItemClass.generateTreeItem(230, "Tenant Invoices");
        TreeItem<TreeItemClass> postedTenantInvoices = TreeItemClass.generateTreeItem(231, "Posted Tenant Invoices");
        TreeItem<TreeItemClass> tenantReceipts = TreeItemClass.generateTreeItem(232, "Tenant Receipts");
        TreeItem<TreeItemClass> postedTenantReceipts = TreeItemClass.generateTreeItem(233, "Posted Tenant Receipts");
        // Landlord disbursements reuse the tenant receipts' permission keys, both for the open
        // list and the posted list.
        TreeItem<TreeItemClass> landlordDisbursements = TreeItemClass.generateTreeItem(232, "Landlord Disbursements");
        TreeItem<TreeItemClass> postedLandlordDisbursements = TreeItemClass.generateTreeItem(233, "Posted Landlord Disbursements");
        TreeItem<TreeItemClass> waterReadings = TreeItemClass.generateTreeItem(234, "Water Readings");
        TreeItem<TreeItemClass> invoicedWaterReadings = TreeItemClass.generateTreeItem(235, "Invoiced Water readings");
        // Former Tenants uses the same permission key as Landlords, so the two appear or disappear
        // together.
        TreeItem<TreeItemClass> formerTenants = TreeItemClass.generateTreeItem(228, "Former Tenants");
        TreeItem<TreeItemClass> unitTypes = TreeItemClass.generateTreeItem(226, "Unit Types");
        TreeItem<TreeItemClass> chargeItems = TreeItemClass.generateTreeItem(229, "Tenant Charge Items");

        addToTree(properties, landlords);
        addToTree(properties, propertyList);
        addToTree(properties, activeTenants);
        addToTree(properties, formerTenants);
        addToTree(properties, unitTypes);
        addToTree(properties, chargeItems);
        addToTree(properties, tenantInvoices);
        addToTree(properties, postedTenantInvoices);
        addToTree(properties, tenantReceipts);
        addToTree(properties, postedTenantReceipts);
        addToTree(properties, landlordDisbursements);
        addToTree(properties, postedLandlordDisbursements);
        addToTree(properties, waterReadings);
        addToTree(properties, invoicedWaterReadings);
        // Property Management and then Loans follow Warehouse at the top level.
        addToTree(kuzaErp, properties);
        addToTree(kuzaErp, loans);

        //HR & PAYROLL
        TreeItem<TreeItemClass> hrNpayroll = TreeItemClass.generateTreeItem(148, "HR and Payroll");
        hrNpayroll.setGraphic(hrIcon);
        TreeItem<TreeItemClass> hr = TreeItemClass.generateTreeItem(149, "HR");
        TreeItem<TreeItemClass> employeeList = TreeItemClass.generateTreeItem(151, "Employees List");
        TreeItem<TreeItemClass> pastEmployees = TreeItemClass.generateTreeItem(152, "Former Employees");
        TreeItem<TreeItemClass> payroll = TreeItemClass.generateTreeItem(150, "Payroll");
        TreeItem<TreeItemClass> departments = TreeItemClass.generateTreeItem(153, "Departments");
        TreeItem<TreeItemClass> leaveManagement = TreeItemClass.generateTreeItem(155, "Leave Management");
        TreeItem<TreeItemClass> leaveApplication = TreeItemClass.generateTreeItem(156, "Leave Applications");
        TreeItem<TreeItemClass> postedApplication = TreeItemClass.generateTreeItem(157, "Posted Leave Applications");
        TreeItem<TreeItemClass> reversedApplication = TreeItemClass.generateTreeItem(158, "Reversed Leave Applications");
        TreeItem<TreeItemClass> leaveAllocation = TreeItemClass.generateTreeItem(160, "Leave Allocation");
        TreeItem<TreeItemClass> publicHoliday = TreeItemClass.generateTreeItem(161, "Public Holidays");
        TreeItem<TreeItemClass> leaveTypes = TreeItemClass.generateTreeItem(162, "Leave Types");

        // Leave Management is a third-level group. Selecting Leave Applications gives the
        // breadcrumb path: root name, HR and Payroll, HR, Leave Management, Leave Applications.
        addToTree(leaveManagement, leaveApplication);
        addToTree(leaveManagement, postedApplication);
        addToTree(leaveManagement, reversedApplication);
        addToTree(leaveManagement, leaveAllocation);
        addToTree(leaveManagement, publicHoliday);
        addToTree(leaveManagement, leaveTypes);

        addToTree(hr, employeeList);
        addToTree(hr, pastEmployees);
        addToTree(hr, departments);
        addToTree(hr, leaveManagement);

        TreeItem<TreeItemClass> payrollEmployees = TreeItemClass.generateTreeItem(163, "Payroll Employees");
        TreeItem<TreeItemClass> suspendedEmployees = TreeItemClass.generateTreeItem(1217, "Suspended Employees");
        TreeItem<TreeItemClass> processPayroll = TreeItemClass.generateTreeItem(164, "Process Payroll");
        TreeItem<TreeItemClass> postedPayroll = TreeItemClass.generateTreeItem(165, "Posted Payroll");
        TreeItem<TreeItemClass> allowancesSetup = TreeItemClass.generateTreeItem(166, "Allowances Setup");
        TreeItem<TreeItemClass> deductionsSetup = TreeItemClass.generateTreeItem(167, "Deductions Setup");
        TreeItem<TreeItemClass> taxBrackets = TreeItemClass.generateTreeItem(168, "Tax Brackets");
        TreeItem<TreeItemClass> nhifRates = TreeItemClass.generateTreeItem(169, "NHIF Rates");
        TreeItem<TreeItemClass> salaryAdvance = TreeItemClass.generateTreeItem(170, "Salary Advance");
        TreeItem<TreeItemClass> newSalaryAdvance = TreeItemClass.generateTreeItem(171, "New Salary Advance");
        TreeItem<TreeItemClass> postedSalaryAdvance = TreeItemClass.generateTreeItem(172, "Posted Salary Advance");
        TreeItem<TreeItemClass> reversedSalaryAdvance = TreeItemClass.generateTreeItem(173, "Reversed Salary Advance");

        // Salary advance and staff loan entries are children of payroll sub-groups. The handler
        // serves all seven from one case, choosing by whether the text ends with Loans.
        addToTree(salaryAdvance, newSalaryAdvance);
        addToTree(salaryAdvance, postedSalaryAdvance);
        addToTree(salaryAdvance, reversedSalaryAdvance);

        TreeItem<TreeItemClass> staffLoans = TreeItemClass.generateTreeItem(174, "Staff Loans");
        TreeItem<TreeItemClass> newStaffLoans = TreeItemClass.generateTreeItem(175, "New Staff Loans");
        TreeItem<TreeItemClass> postedStaffLoans = TreeItemClass.generateTreeItem(176, "Posted Staff Loans");
        TreeItem<TreeItemClass> clearedStaffLoans = TreeItemClass.generateTreeItem(177, "Cleared Staff Loans");
        TreeItem<TreeItemClass> reversedStaffLoans = TreeItemClass.generateTreeItem(178, "Reversed Staff Loans");

        addToTree(staffLoans, newStaffLoans);
        addToTree(staffLoans, postedStaffLoans);
        addToTree(staffLoans, clearedStaffLoans);
        addToTree(staffLoans, reversedStaffLoans);

        TreeItem<TreeItemClass> payrollSetups = TreeItemClass.generateTreeItem(179, "Payroll Setups");

        // Payroll's children appear in call order: employees, suspended employees, processing and
        // posting first, then setups and the two sub-groups.
        addToTree(payroll, payrollEmployees);
        addToTree(payroll, suspendedEmployees);
        addToTree(payroll, processPayroll);
        addToTree(payroll, postedPayroll);

        addToTree(payroll, allowancesSetup);
        addToTree(payroll, deductionsSetup);
        addToTree(payroll, taxBrackets);
        addToTree(payroll, nhifRates);
        addToTree(payroll, salaryAdvance);
        addToTree(payroll, staffLoans);
        addToTree(payroll, payrollSetups);

        // HR comes before Payroll inside the group, and the whole group joins the root after
        // Loans.
        addToTree(hrNpayroll, hr);
        addToTree(hrNpayroll, payroll);

        addToTree(kuzaErp, hrNpayroll);
        //end hr &payroll

        //SMS
        TreeItem<TreeItemClass> sms = TreeItemClass.generateTreeItem(180, "SMS");
        sms.setGraphic(smsIcon);
        TreeItem<TreeItemClass> newSms = TreeItemClass.generateTreeItem(181, "Messages");
        TreeItem<TreeItemClass> sent = TreeItemClass.generateTreeItem(182, "Sent Messages");
        TreeItem<TreeItemClass> outbox = TreeItemClass.generateTreeItem(183, "Message Outbox");
        TreeItem<TreeItemClass> contacts = TreeItemClass.generateTreeItem(184, "Contacts");
        TreeItem<TreeItemClass> groups = TreeItemClass.generateTreeItem(185, "Groups");
        TreeItem<TreeItemClass> systemMessages = TreeItemClass.generateTreeItem(186, "System Messages");

        addToTree(sms, newSms);
        addToTree(sms, sent);
        addToTree(sms, contacts);
        addToTree(sms, groups);
        addToTree(kuzaErp, sms);
        //end sms

        //IT ADMINISTRATION
        TreeItem<TreeItemClass> itAdministration = TreeItemClass.generateTreeItem(187, "IT Administration");
        // This entry shares id 187 with IT Administration, so it follows that permission. It is
        // added only when Config.torvaRixIntegration is set.
        TreeItem<TreeItemClass> torvarix = TreeItemClass.generateTreeItem(187, "E-TIMS");
        TreeItem<TreeItemClass> numberSeries = TreeItemClass.generateTreeItem(189, "Number Series");

        addToTree(itAdministration, numberSeries);

        // Users and Users Roles have separate permission keys, so a user can be granted one
        // without the other.
        TreeItem<TreeItemClass> users = TreeItemClass.generateTreeItem(188, "Users");
        TreeItem<TreeItemClass> usersRoles = TreeItemClass.generateTreeItem(224, "Users Roles");
        TreeItem<TreeItemClass> communicationChannels = TreeItemClass.generateTreeItem(2240, "Communication Channels");
        addToTree(itAdministration, users);
        addToTree(itAdministration, usersRoles);
        addToTree(itAdministration, communicationChannels);
        addToTree(kuzaErp, itAdministration);
        if (Config.torvaRixIntegration) {
            addToTree(kuzaErp, torvarix);
        }
        //end it admin

        TreeItem<TreeItemClass> CRM = TreeItemClass.generateTreeItem(190, "CRM");
        TreeItem<TreeItemClass> settings = TreeItemClass.generateTreeItem(191, "Settings");

        // The tree shows the root, so the top-level groups appear under a visible root node
        // instead of as separate roots.
        tree = new TreeView<>(kuzaErp);
        tree.setMinHeight(651);
        VBox vbox = new VBox();
        vbox.getChildren().add(tree);
        vbox.setMinWidth(232);
        // The tree follows the box's height, and setUser binds the box to the sidebar's height, so
        // the tree stretches with the window; the minimum height set above still holds when the
        // window is small.
        tree.prefHeightProperty().bind(vbox.heightProperty());
        // The listener fires on every selection change, including a change to null when the
        // selection is cleared. Re-selecting the node that is already selected fires nothing, so
        // it does not reload that screen.
        tree.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$getSideBarItems$1(observable, oldValue, newValue));
        return vbox;
    }

    /**
     * Attaches item under tree only when the user's permission map holds "1" under the item's id
     * as a string; id 121, for example, is looked up as the key "121". A missing key makes get
     * return null, and the toString call then throws; a null user or map also throws. Every such
     * exception is caught and the item is left out, so a failure only hides a node and prints a
     * line. The raw first parameter lets any TreeItem serve as the parent.
     */
    public void addToTree(TreeItem tree, TreeItem<TreeItemClass> item) {
        // Starts at "0" so the catch message has something to print when the failure comes before
        // the id is read, as with a null user or permission map.
        String id = "0";
        try {
            HashMap<String, Object> matrixDetails = getUser().getMatrixDetails();
            id = item.getValue().getId() + "";
            // Only the text "1" grants access. Values such as "0" or "true" deny it, and for a
            // one-digit value the case-insensitive comparison works the same as a plain equals.
            String value = matrixDetails.get(id).toString();
            if (value.equalsIgnoreCase("1")) {
                tree.getChildren().add(item);
            } else {

                // A denial prints the node's text, while a failed lookup in the catch prints the
                // key and the text. Neither is shown to the user.
                System.out.println("No permission to view " + item.getValue().getDescription());
            }
        } catch (Exception e) {

            System.out.println("No permission for " + id + " Item name is " + item.getValue().getDescription());
        }
    }


    /**
     * Opens the selected sidebar item's screen in the content area and sets the breadcrumb. Ids
     * repeat, so it dispatches on the description; a cleared selection, a group node and an item
     * without a screen open nothing.
     */
    private void _lambda$getSideBarItems$1(ObservableValue<? extends TreeItem<TreeItemClass>> observable,
            TreeItem<TreeItemClass> oldValue, TreeItem<TreeItemClass> newValue) {
        // A cleared selection opens nothing and leaves the holder and breadcrumb untouched.
        if (newValue == null) {
            return;
        }
        try {
            // Dispatch is by the node's text, so renaming a tree node without renaming its case
            // makes that node fall to default and open nothing. A null description would throw
            // when the switch runs; the catch at the bottom prints it.
            switch (newValue.getValue().getDescription()) {
                case "Home":
                case "Dashboard": {
                    // The same sales dashboard setUser shows at login, mounted again with the same
                    // order of steps: attach, set the user, then load data.
                    SalesDashboard c = mount("/fxml/salesdashboard.fxml");
                    c.setUser(user);
                    c.loadDashboardData();
                    break;
                }
                // Receivables
                case "All Customers": {
                    // The type token's anonymous subclass keeps the full generic list type at
                    // runtime, which the list view needs to turn fetched data into Customer
                    // objects. Tenants use this same fetch with a different customerType filter,
                    // which is why this list asks for generalCustomer.
                    GeneralListController<Customer> c = list(new TypeToken<ArrayList<Customer>>(){}.getType(), "customer", "masterfetch?type=customer");
                    c.addTableColumn("No.", "customerNumber", 0.1);
                    c.addTableColumn("Name", "customerName", 0.2);
                    c.addTableColumn("Phone", "customerPhone", 0.1);
                    c.addTableColumn("Email", "customerEmail", 0.15);
                    c.addTableColumn("KRA PIN", "kraPin", 0.1);
                    c.addTableColumn("Region", "region", 0.1);
                    c.addTableColumn("Posting Group", "customerPostingGroup", 0.12);
                    c.addNumericTableColumn("Balance", "balanceString", 0.1);
                    c.setDataParams(params("customerType", "generalCustomer"));
                    break;
                }
                case "Proforma Invoice":
                case "Converted Proforma Invoice":
                case "Sales Invoices":
                case "Posted Sales Invoices":
                case "Credit Note":
                case "Pending Credit Note":
                case "Posted Credit Note": {
                    String d = newValue.getValue().getDescription();
                    // The document type comes from the label's wording. "Pending Credit Note"
                    // contains Credit and gives CreditNote; "Converted Proforma Invoice" gives
                    // SalesQuote; both invoice labels give SalesInvoice. The type passed to the
                    // list is the lowercase form, except that a quote is passed as salesquote.
                    String docType = d.contains("Credit") ? "CreditNote" : d.contains("Proforma") ? "SalesQuote" : "SalesInvoice";
                    // Converted proformas count as posted, so they get the read-only button
                    // settings. Only labels starting with Posted also call showNavigatePosting.
                    boolean posted = d.startsWith("Posted") || d.startsWith("Converted");
                    GeneralListController<SalesHeader> c = list(new TypeToken<ArrayList<SalesHeader>>(){}.getType(),
                            docType.equals("SalesQuote") ? "salesquote" : docType.toLowerCase(), "masterfetch?type=salesheader");
                    // The filter map keeps insertion order, and later puts add to or override it.
                    // For "Posted Sales Invoices" it ends as document_type SalesInvoice, posted 1,
                    // reversed 0.
                    Map<String, Object> p = params("document_type", docType, "posted", posted ? 1 : 0);
                    c.addTableColumn("Doc No", "doc_no", 0.1);
                    c.addTableColumn("Date", "sales_date", 0.1);
                    c.addTableColumn("Customer", "customer", 0.2);
                    // Invoices show location, sales rep and balance. Credit notes show the invoice
                    // they refer to, quotes a reference, and both add a status column.
                    if (docType.equals("SalesInvoice")) {
                        c.addTableColumn("Location", "location", 0.1);
                        c.addTableColumn("Sales Rep", "salesRep", 0.1);
                        c.addNumericTableColumn("Amount", "totalAmountString", 0.1);
                        c.addNumericTableColumn("Balance", "balanceString", 0.1);
                    } else {
                        c.addTableColumn(docType.equals("CreditNote") ? "Invoice" : "Reference", docType.equals("CreditNote") ? "invoice" : "reference", 0.12);
                        c.addNumericTableColumn("Amount", "totalAmountString", 0.1);
                        c.addTableColumn("Status", "status", 0.1);
                    }
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                        if (d.startsWith("Posted")) {
                            c.showNavigatePosting();
                        }
                    }
                    // Only the posted invoices list adds posting and payment columns, placed after
                    // Balance. Its reversed filter of 0 keeps reversed invoices out of it.
                    if (d.equals("Posted Sales Invoices")) {
                        c.addTableColumn("Posted On", "postedOn", 0.1);
                        c.addTableColumn("Payment Status", "paymentStatus", 0.1);
                        p.put("reversed", 0);
                    }
                    // Unposted credit notes are split by status. "Credit Note" filters on Draft
                    // and keeps new records allowed; "Pending Credit Note" filters on Pending and
                    // passes false to setNewRecordEnabled.
                    if (d.contains("Credit Note") && !posted) {
                        p.put("status", d.startsWith("Pending") ? "Pending" : "Draft");
                        c.setNewRecordEnabled(!d.startsWith("Pending"));
                    }
                    c.setDataParams(p);
                    break;
                }
                case "Customer Receipts":
                case "Posted Customer Receipts": {
                    // Open and posted customer receipts share one dedicated view. setPosted
                    // receives true only for the label starting with Posted.
                    CustomerReceiptsController c = mount("/fxml/customerreceipts.fxml");
                    c.setUser(user);
                    c.setPosted(newValue.getValue().getDescription().startsWith("Posted"));
                    break;
                }
                case "Voided Customer Receipts": {
                    // Voided receipts are fetched from the same receipts source as the dedicated
                    // view, filtered on posted 1 and reversed 1, with the new and delete setters
                    // given false.
                    GeneralListController<CustomerReceipt> c = list(new TypeToken<ArrayList<CustomerReceipt>>(){}.getType(), "customerreceipt", "masterfetch?type=customerreceipts");
                    c.addTableColumn("Receipt No", "receiptNo", 0.1);
                    c.addTableColumn("Customer", "customer", 0.2);
                    c.addTableColumn("Date", "paymentDate", 0.1);
                    c.addTableColumn("Payment Method", "paymentMethod", 0.12);
                    c.addTableColumn("Bank", "bank", 0.12);
                    c.addNumericTableColumn("Amount", "amountString", 0.1);
                    c.addTableColumn("Reference", "externalRef", 0.12);
                    c.setNewRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("posted", 1, "reversed", 1));
                    break;
                }
                case "Customer Cheque Register":
                case "Vendor Cheque Register": {
                    // One case serves both registers. The first word picks the list type, the
                    // party column and the type filter, VENDOR or CUSTOMER, while the fetch URL
                    // stays the same.
                    boolean vendors = newValue.getValue().getDescription().startsWith("Vendor");
                    GeneralListController<ChequeRegister> c = list(new TypeToken<ArrayList<ChequeRegister>>(){}.getType(),
                            vendors ? "vendorchequeregister" : "customerchequeregister", "masterfetch?type=cheque_register");
                    c.addTableColumn("No.", "id", 0.06);
                    c.addTableColumn(vendors ? "Vendor" : "Customer", vendors ? "vendor" : "customer", 0.2);
                    c.addTableColumn("Cheque No", "chequeNo", 0.12);
                    c.addTableColumn("Issue Date", "issueDate", 0.1);
                    c.addTableColumn("Maturity Date", "maturityDate", 0.1);
                    c.addNumericTableColumn("Amount", "amount", 0.1);
                    c.addTableColumn("Issuing Bank", "issuingBank", 0.12);
                    c.addTableColumn("Banked", "banked", 0.08);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("type", vendors ? "VENDOR" : "CUSTOMER"));
                    break;
                }
                case "Customer Posting Groups":
                case "Vendor Posting Groups": {
                    // The posting-groups view is told its category by number: 1 for the customer
                    // label and 2 for the vendor label. The item posting groups list further down
                    // passes 3 to its fetch.
                    PostingGroupsController c = mount("/fxml/postinggroups.fxml");
                    c.setUser(user);
                    c.setCategory(newValue.getValue().getDescription().startsWith("Customer") ? 1 : 2);
                    break;
                }
                case "Customer Services":
                case "Vendor Services":
                case "Petty Cash Charge Items":
                case "Imprest Charge Items":
                case "Tenant Charge Items": {
                    // The category passed below is the label's position in a fixed list plus one.
                    // A label missing from that list would make indexOf return -1 and the category
                    // 0, so the list must keep every case label of this block, in the same order.
                    ChargeItemsController c = mount("/fxml/chargeitems.fxml");
                    c.setUser(user);
                    // Categories 1 to 5, in this order.
                    c.setCategory(List.of("Customer Services", "Vendor Services", "Petty Cash Charge Items", "Imprest Charge Items",
                            "Tenant Charge Items").indexOf(newValue.getValue().getDescription()) + 1);
                    break;
                }
                // Vendors and purchasing
                case "All Suppliers":
                case "Sales Reps": {
                    // Suppliers and sales reps come from the same vendor fetch and share columns.
                    // They differ only in the type passed to the list and in the vendorType
                    // filter: General Vendor or Sales Rep.
                    boolean reps = newValue.getValue().getDescription().equals("Sales Reps");
                    GeneralListController<Vendor> c = list(new TypeToken<ArrayList<Vendor>>(){}.getType(), reps ? "salesrep" : "vendor", "masterfetch?type=vendor");
                    c.addTableColumn("No.", "vendorNumber", 0.1);
                    c.addTableColumn("Name", "vendorName", 0.25);
                    c.addTableColumn("ID No.", "vendorId", 0.1);
                    c.addTableColumn("Phone", "vendorPhone", 0.12);
                    c.addTableColumn("Email", "vendorEmail", 0.18);
                    c.addTableColumn("K.R.A. PIN", "kraPin", 0.1);
                    c.addNumericTableColumn("Balance", "balanceString", 0.13);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("vendorType", reps ? "Sales Rep" : "General Vendor"));
                    break;
                }
                case "Draft L.P.O.s":
                case "Pending L.P.O.s":
                case "Approved L.P.O.s":
                case "Purchase Invoice":
                case "Receive Goods":
                case "Posted Purchase Invoices":
                case "Debit Note":
                case "Posted Debit Note": {
                    String item = newValue.getValue().getDescription();
                    // For order lists, the status is the word before the first space: "Draft
                    // L.P.O.s" gives Draft and "Approved L.P.O.s" gives Approved. For every other
                    // label, status is null and the label is treated as an invoice or a debit
                    // note.
                    String status = item.endsWith("L.P.O.s") ? item.substring(0, item.indexOf(' ')) : null;
                    boolean posted = item.startsWith("Posted");
                    // The three kinds share one fetch URL and are told apart by the list type here
                    // and by the documentType filter below.
                    String type = status != null ? "lpo" : item.contains("Debit") ? "debitnote" : "purchaseinvoice";
                    GeneralListController<PurchaseHeader> c = list(new TypeToken<ArrayList<PurchaseHeader>>(){}.getType(), type, "masterfetch?type=vendorinvoices");
                    c.addTableColumn("No.", "documentNo", 0.1);
                    c.addTableColumn("Vendor", "vendor", 0.2);
                    c.addTableColumn("Date", "invoiceDate", 0.1);
                    if (status == null) {
                        c.addTableColumn("Ext. Doc. No.", "externalDocNo", 0.1);
                        c.addTableColumn("L.P.O. No.", "lpoNo", 0.1);
                    }
                    c.addTableColumn("Location", "location", 0.12);
                    c.addNumericTableColumn("Amount", "totalAmountString", 0.12);
                    c.addTableColumn("Status", "status", 0.1);
                    if (status != null) {
                        c.addTableColumn("Created On", "createdOn", 0.12);
                    }
                    // New records are allowed only for unposted invoices and debit notes and for
                    // draft orders. Pending Order, Approved Order and Posted Purchase Invoices get
                    // false. Delete is refused for anything posted or approved.
                    c.setNewRecordEnabled(!posted && (status == null || status.equals("Draft")));
                    c.setDeleteRecordEnabled(!posted && !"Approved".equals(status));
                    if (posted) {
                        c.showNavigatePosting();
                    }
                    // The filter's casing differs from the list type: debitnote maps to debitNote,
                    // purchaseinvoice to purchaseInvoice, and orders keep lpo.
                    Map<String, Object> p = params("documentType", status != null ? "lpo" : type.equals("debitnote") ? "debitNote" : "purchaseInvoice");
                    if (status != null) {
                        p.put("status", status);
                    }
                    // Approved orders are filtered by status alone. Draft and pending orders, and
                    // all invoices and debit notes, also carry a posted flag.
                    if (!"Approved".equals(status)) {
                        p.put("posted", posted);
                    }
                    c.setDataParams(p);
                    break;
                }
                case "Payment Vouchers":
                case "Posted Payment Vouchers": {
                    // Payment vouchers work like customer receipts: one dedicated view for open
                    // and posted, switched by setPosted according to the label's first word.
                    PaymentVouchersController c = mount("/fxml/paymentvouchers.fxml");
                    c.setUser(user);
                    c.setPosted(newValue.getValue().getDescription().startsWith("Posted"));
                    break;
                }
                case "Voided Payment Vouchers": {
                    // Voided vouchers are read-only, with the new and delete setters given false,
                    // and filtered on posted 1 and reversed 1 from the vouchers fetch.
                    GeneralListController<PaymentVoucher> c = list(new TypeToken<ArrayList<PaymentVoucher>>(){}.getType(), "paymentvoucher", "masterfetch?type=paymentvouchers");
                    c.addTableColumn("P.V. No.", "pvNo", 0.1);
                    c.addTableColumn("Vendor", "vendor", 0.2);
                    c.addTableColumn("Date", "paymentDate", 0.1);
                    c.addTableColumn("Method", "paymentMethod", 0.12);
                    c.addTableColumn("Bank", "bank", 0.15);
                    c.addNumericTableColumn("Amount", "amountString", 0.13);
                    c.addTableColumn("Ext. Ref.", "externalRef", 0.15);
                    c.setNewRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("posted", 1, "reversed", 1));
                    break;
                }
                // Warehouse, stock and production
                case "Pending Production Return":
                case "Posted Production Return": {
                    // Pending and posted production returns share columns. The posted flag passes
                    // false to setNewRecordEnabled, adds showNavigatePosting and sets the posted
                    // filter to 1.
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    GeneralListController<classes.ProductionReturn> c = list(new TypeToken<ArrayList<classes.ProductionReturn>>(){}.getType(), "productionreturn", "masterfetch?type=production_return");
                    c.addTableColumn("Voucher No", "voucherNo", 0.1);
                    c.addTableColumn("Date", "productionDate", 0.1);
                    c.addTableColumn("Product", "product", 0.2);
                    c.addNumericTableColumn("Quantity", "quantity", 0.08);
                    c.addTableColumn("Batch No", "batchNo", 0.1);
                    c.addTableColumn("Expiry Date", "expiryDate", 0.1);
                    c.addNumericTableColumn("Production Cost", "totalProductionCost", 0.12);
                    c.addNumericTableColumn("Unit Cost", "unitCost", 0.1);
                    c.setDeleteRecordEnabled(false);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case "Items": {
                    // Items show balance as a hyperlink column, unlike the plain numeric columns,
                    // and the delete setter is given false. An empty filter map is passed, so no
                    // filter narrows the list.
                    GeneralListController<classes.ShopItem> c = list(new TypeToken<ArrayList<classes.ShopItem>>(){}.getType(), "item", "masterfetch?type=item");
                    c.addTableColumn("Code", "code", 0.08);
                    c.addTableColumn("Name", "name", 0.16);
                    c.addTableColumn("Unit", "unitOfMeasure", 0.07);
                    c.addNumericTableColumn("Price", "priceString", 0.08);
                    c.addNumericTableColumn("Buying Price", "buyingPriceString", 0.08);
                    c.addHyperlinkTableColumn("Balance", "balanceHyperlink", 0.08);
                    c.addTableColumn("Re-order Level", "reOrderLevel", 0.08);
                    c.addTableColumn("Brand", "brand", 0.1);
                    c.addTableColumn("Tax Group", "taxGroup", 0.1);
                    c.addTableColumn("Posting Group", "postingGroup", 0.12);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Management Approval": {
                    // Approvals cannot be created or deleted from this list. All request types
                    // share one list with an empty filter.
                    GeneralListController<classes.ManagementApproval> c = list(new TypeToken<ArrayList<classes.ManagementApproval>>(){}.getType(), "managementapproval", "masterfetch?type=management_approval");
                    c.addTableColumn("No.", "id", 0.06);
                    c.addTableColumn("User", "user", 0.12);
                    c.addTableColumn("Request Type", "requestType", 0.12);
                    c.addTableColumn("Date", "requestDate", 0.1);
                    c.addTableColumn("Status", "status", 0.1);
                    c.addTableColumn("Reason", "rejectionReason", 0.4);
                    c.setNewRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Draft Stock Requests":
                case "Pending Stock Requests":
                case "Posted Stock Requests":
                case "Pending Sales Orders":
                case "Approved Sales Orders":
                case "Draft Store Requisitions":
                case "Posted Store Requisitions":
                case "Draft End of Day Closing Stock":
                case "Pending End of Day Closing Stock":
                case "Posted End of Day Closing Stock":
                case "Archived End of Day Closing Stock":
                case "Express Sale":
                case "Posted Express Sale":
                case "Reversed Express Sale": {
                    String d = newValue.getValue().getDescription();
                    // The list type comes from the first matching phrase in the label, and the
                    // order of the tests matters. "Posted Store Requisitions" gives
                    // storerequisition, and "Archived End of Day Closing Stock" gives endofday;
                    // labels that match none of the phrases, the three express-sale labels, fall
                    // through to expresssale.
                    String type = d.contains("Stock Request") ? "stockrequest" : d.contains("Sales Order") ? "salesorder" : d.contains("Requisition") ? "storerequisition" : d.contains("End of Day") ? "endofday" : "expresssale";
                    // The document type is the list type in mixed case, for the document_type
                    // filter that the sales-header fetch shares across these five kinds.
                    String docType = type.equals("stockrequest") ? "StockRequest" : type.equals("salesorder") ? "SalesOrder" : type.equals("storerequisition") ? "StoreRequisition" : type.equals("endofday") ? "EndOfDay" : "ExpressSale";
                    // Read-only covers any label starting with Posted, Approved, Archived or
                    // Reversed. It decides the new and delete settings below and, for stock
                    // requests, whether a status filter is added.
                    boolean readOnly = d.startsWith("Posted") || d.startsWith("Approved") || d.startsWith("Archived") || d.startsWith("Reversed");
                    GeneralListController<SalesHeader> c = list(new TypeToken<ArrayList<SalesHeader>>(){}.getType(), type, "masterfetch?type=salesheader");
                    Map<String, Object> p = params("document_type", docType);
                    c.addTableColumn("Doc No", "doc_no", 0.1);
                    c.addTableColumn("Date", "sales_date", 0.1);
                    if (type.equals("salesorder")) {
                        c.addTableColumn("Customer", "customer", 0.2);
                        c.addTableColumn("Sales Rep", "salesRep", 0.12);
                        c.addTableColumn("Location", "location", 0.12);
                        c.addNumericTableColumn("Amount", "totalAmountString", 0.1);
                        // Pending sales orders filter on posted 0. Approved ones filter on status
                        // Approved and carry no posted key.
                        p.put(readOnly ? "status" : "posted", readOnly ? "Approved" : 0);
                    } else if (type.equals("expresssale")) {
                        c.addTableColumn("Customer", "customerName", 0.2);
                        c.addTableColumn("User", "userFullName", 0.15);
                        c.addNumericTableColumn("Amount", "totalAmountString", 0.1);
                        c.addTableColumn("Payment Status", "paymentStatus", 0.12);
                        // "Express Sale" filters on posted 0 only. "Posted Express Sale" gives
                        // posted 1 and reversed 0, and "Reversed Express Sale" gives posted 1 and
                        // reversed 1.
                        p.put("posted", d.equals("Express Sale") ? 0 : 1);
                        if (!d.equals("Express Sale")) {
                            p.put("reversed", d.startsWith("Reversed") ? 1 : 0);
                        }
                    } else if (type.equals("endofday")) {
                        c.addTableColumn("VSM", "userFullName", 0.15);
                        c.addTableColumn("Payments", "payments", 0.1);
                        c.addTableColumn("Discounts", "discounts", 0.1);
                        c.addTableColumn("Variance", "variance", 0.1);
                        // The key and value both depend on the first word. Draft gives posted 0.
                        // Pending gives posted 1, then confirmedByAccounts 0 from the next line.
                        // Posted gives confirmedByAccounts 1 with no posted key. Archived gives
                        // status Archived.
                        p.put(d.startsWith("Archived") ? "status" : d.startsWith("Posted") ? "confirmedByAccounts" : "posted", d.startsWith("Archived") ? "Archived" : d.startsWith("Draft") ? 0 : 1);
                        if (d.startsWith("Pending")) {
                            p.put("confirmedByAccounts", 0);
                        }
                    } else {
                        // Stock requests show the VSM name, and requisitions the user's name. Only
                        // requisitions add an amount column.
                        c.addTableColumn(type.equals("stockrequest") ? "VSM" : "User", type.equals("stockrequest") ? "vsmName" : "userFullName", 0.15);
                        c.addTableColumn("Location", "location", 0.12);
                        if (type.equals("storerequisition")) {
                            c.addNumericTableColumn("Amount", "totalAmountString", 0.1);
                        }
                        // Posted stock requests and requisitions filter on posted 1, and the
                        // others on 0. Draft and pending stock requests add a status filter with
                        // that same word.
                        p.put("posted", d.startsWith("Posted") ? 1 : 0);
                        if (type.equals("stockrequest") && !readOnly) {
                            p.put("status", d.startsWith("Draft") ? "Draft" : "Pending");
                        }
                    }
                    c.addTableColumn("Status", "status", 0.1);
                    // Stock requests and end-of-day documents get false for new and delete on
                    // every list. The other kinds get false only on their read-only lists.
                    c.setNewRecordEnabled(!readOnly && !type.equals("stockrequest") && !type.equals("endofday"));
                    c.setDeleteRecordEnabled(!readOnly && !type.equals("stockrequest") && !type.equals("endofday"));
                    // End-of-day lists never call showNavigatePosting, even when posted. Every
                    // other label starting with Posted in this case does.
                    if (d.startsWith("Posted") && !type.equals("endofday")) {
                        c.showNavigatePosting();
                    }
                    c.setDataParams(p);
                    break;
                }
                case "Pending Stock Take":
                case "Closed Stock Take": {
                    // Pending and closed stock takes are split by a closed filter of 0 or 1. New
                    // records are refused only on the closed list.
                    boolean closed = newValue.getValue().getDescription().startsWith("Closed");
                    GeneralListController<classes.StockTake> c = list(new TypeToken<ArrayList<classes.StockTake>>(){}.getType(), "stocktake", "masterfetch?type=stock_take");
                    c.addTableColumn("Doc No", "docNo", 0.1);
                    c.addTableColumn("Date", "date", 0.1);
                    c.addTableColumn("Warehouse", "warehouse", 0.2);
                    c.addTableColumn("Created By", "createdBy", 0.15);
                    c.addTableColumn("Created On", "createdOn", 0.15);
                    c.addNumericTableColumn("Discrepancy", "totalDiscrepancyString", 0.12);
                    c.setNewRecordEnabled(!closed);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("closed", closed ? 1 : 0));
                    break;
                }
                case "Pending Conversion":
                case "Posted Conversion": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Conversions show both warehouses and both products. Pending and posted lists
                    // differ only in the posted filter and the posted-list settings.
                    GeneralListController<classes.StockConversion> c = list(new TypeToken<ArrayList<classes.StockConversion>>(){}.getType(), "stockconversion", "masterfetch?type=stock_conversion");
                    c.addTableColumn("Code", "code", 0.08);
                    c.addTableColumn("Date", "conversionDate", 0.09);
                    c.addTableColumn("From", "sourceWarehouse", 0.12);
                    c.addTableColumn("To", "destinationWarehouse", 0.12);
                    c.addTableColumn("Source Product", "sourceProduct", 0.14);
                    c.addTableColumn("Converted Product", "convertedProduct", 0.14);
                    c.addNumericTableColumn("Quantity", "quantity", 0.08);
                    c.addNumericTableColumn("Value", "value", 0.09);
                    c.addTableColumn("Added By", "addedBy", 0.1);
                    c.setDeleteRecordEnabled(false);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case "Prepayments": {
                    // Prepayments are receipts fetched from their own source. This list always
                    // calls showNavigatePosting and has no pending variant.
                    GeneralListController<CustomerReceipt> c = list(new TypeToken<ArrayList<CustomerReceipt>>(){}.getType(), "prepayment", "masterfetch?type=prepayment");
                    c.addTableColumn("Receipt No", "receiptNo", 0.1);
                    c.addTableColumn("Customer", "customer", 0.2);
                    c.addTableColumn("Date", "paymentDate", 0.1);
                    c.addTableColumn("Payment Method", "bank", 0.15);
                    c.addNumericTableColumn("Amount", "amountString", 0.1);
                    c.addTableColumn("Reference", "externalRef", 0.15);
                    c.setDeleteRecordEnabled(false);
                    c.showNavigatePosting();
                    c.setDataParams(params());
                    break;
                }
                case "Item Brand": {
                    GeneralListController<classes.ItemBrand> c = list(new TypeToken<ArrayList<classes.ItemBrand>>(){}.getType(), "itembrand", "masterfetch?type=itembrand");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Name", "name", 0.5);
                    // Brands, tax groups and units of measure all finish through readOnlyList,
                    // which switches off every record action and starts the load unfiltered.
                    readOnlyList(c);
                    break;
                }
                case "Tax Groups": {
                    GeneralListController<classes.TaxGroup> c = list(new TypeToken<ArrayList<classes.TaxGroup>>(){}.getType(), "taxgroup", "masterfetch?type=taxgroup");
                    c.addTableColumn("Code", "code", 0.1);
                    c.addTableColumn("Name", "name", 0.5);
                    readOnlyList(c);
                    break;
                }
                case "Units Of Measure": {
                    GeneralListController<classes.UnitOfMeasure> c = list(new TypeToken<ArrayList<classes.UnitOfMeasure>>(){}.getType(), "unitofmeasure", "masterfetch?type=unitofmeasure");
                    c.addTableColumn("Code", "id", 0.1);
                    c.addTableColumn("Name", "name", 0.4);
                    c.addTableColumn("Type", "type", 0.2);
                    readOnlyList(c);
                    break;
                }
                case "Warehouses": {
                    // Warehouses show the branch and device codes used by the separate integration
                    // screen. Records can be added and edited but not deleted.
                    GeneralListController<classes.ShopLocation> c = list(new TypeToken<ArrayList<classes.ShopLocation>>(){}.getType(), "shoplocation", "masterfetch?type=shoplocation");
                    c.addTableColumn("No.", "id", 0.08);
                    c.addTableColumn("Name", "name", 0.3);
                    c.addTableColumn("VSM", "vsm", 0.1);
                    c.addTableColumn("torvaRix Branch", "torvarixBranchCode", 0.15);
                    c.addTableColumn("torvaRix Device", "torvarixDeviceSerial", 0.15);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Stock Transfer":
                case "Posted Stock Transfer": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Transfers follow the common open and posted pattern: the posted list refuses
                    // new records, calls showNavigatePosting and filters on posted 1.
                    GeneralListController<classes.StockTransfer> c = list(new TypeToken<ArrayList<classes.StockTransfer>>(){}.getType(), "stocktransfer", "masterfetch?type=stocktransfer");
                    c.addTableColumn("Code", "code", 0.12);
                    c.addTableColumn("Date", "dateCreated", 0.12);
                    c.addTableColumn("From", "transferFrom", 0.2);
                    c.addTableColumn("To", "transferTo", 0.2);
                    c.setDeleteRecordEnabled(false);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case "Item Posting Group": {
                    // Item posting groups pass category 3 to the posting-groups fetch, next to the
                    // 1 and 2 that the customer and vendor setups pass to their dedicated view.
                    GeneralListController<classes.PostingGroup> c = list(new TypeToken<ArrayList<classes.PostingGroup>>(){}.getType(), "itempostinggroup", "masterfetch?type=postinggroups");
                    c.addTableColumn("Code", "code", 0.08);
                    c.addTableColumn("Name", "name", 0.2);
                    c.addTableColumn("Inventory Account", "account", 0.18);
                    c.addTableColumn("COG Account", "COGAccount", 0.18);
                    c.addTableColumn("Revenue Account", "revenueAccount", 0.18);
                    c.addNumericTableColumn("Items", "recordsCount", 0.08);
                    c.setDataParams(params("category", 3));
                    break;
                }
                // Finance
                case "Banks": {
                    // Banks can be neither created, edited nor deleted here. The only action is a
                    // per-record reconciliation button, registered under the key given with it.
                    GeneralListController<classes.Bank> c = list(new TypeToken<ArrayList<classes.Bank>>(){}.getType(), "bank", "masterfetch?type=bank");
                    c.addTableColumn("Code", "code", 0.08);
                    c.addTableColumn("Bank Name", "bankName", 0.25);
                    c.addTableColumn("Branch", "bankBranch", 0.2);
                    c.addTableColumn("Account No.", "bankAccount", 0.2);
                    c.addNumericTableColumn("Balance", "balanceString", 0.15);
                    c.setNewRecordEnabled(false);
                    c.setEditRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.addRecordActionButton(new com.jfoenix.controls.JFXButton("Bank Reconciliation"), "bankreconciliation");
                    c.setDataParams(params());
                    break;
                }
                case "Bank Balances": {
                    // The record type is a nested class of Bank, so the token names it through its
                    // outer class.
                    GeneralListController<classes.Bank.BankBalance> c = list(new TypeToken<ArrayList<classes.Bank.BankBalance>>(){}.getType(), "bankbalance", "masterfetch?type=bank_balance");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Bank", "bank", 0.3);
                    c.addTableColumn("Date", "date", 0.2);
                    c.addNumericTableColumn("Balance", "balance", 0.2);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Bank Loans": {
                    // Bank loans are chart-of-accounts entries, not a record type of their own.
                    // Four fixed classification values in the filter below pick which accounts
                    // appear.
                    GeneralListController<classes.Account> c = list(new TypeToken<ArrayList<classes.Account>>(){}.getType(), "bankloan", "masterfetch?type=glaccounts");
                    c.addTableColumn("Account No.", "accountNumber", 0.15);
                    c.addTableColumn("Loan", "accountName", 0.35);
                    c.addNumericTableColumn("Balance", "accountBalanceString", 0.2);
                    c.addTableColumn("Last Transaction", "lastTransactionDate", 0.2);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("accountType", 1, "accountCategory", 2, "accountSubCategory", 4, "accountGroup", 12));
                    break;
                }
                case "Regions":
                case "Transaction Types": {
                    boolean regions = newValue.getValue().getDescription().equals("Regions");
                    // Both branches return a list typed to Object, so one variable can hold
                    // either. The token still tells the list view which concrete record type to
                    // build.
                    GeneralListController<Object> c = regions
                            ? list(new TypeToken<ArrayList<classes.Region>>(){}.getType(), "region", "masterfetch?type=region")
                            : list(new TypeToken<ArrayList<classes.TransactionTypes>>(){}.getType(), "transactiontype", "masterfetch?type=transactiontypes");
                    c.addTableColumn(regions ? "No." : "Code", regions ? "id" : "transactionTypeCode", 0.15);
                    c.addTableColumn(regions ? "Name" : "Description", regions ? "name" : "description", 0.4);
                    if (regions) {
                        c.addTableColumn("R.S.M. Manager", "rsmManager", 0.3);
                    }
                    c.setNewRecordEnabled(false);
                    c.setEditRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Projects": {
                    GeneralListController<classes.Project> c = list(new TypeToken<ArrayList<classes.Project>>(){}.getType(), "project", "masterfetch?type=project");
                    c.addTableColumn("Project No.", "projectId", 0.15);
                    c.addTableColumn("Name", "projectName", 0.35);
                    c.addTableColumn("Start Date", "startDate", 0.15);
                    c.addTableColumn("End Date", "endDate", 0.15);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Petty Cash Vouchers":
                case "Posted Petty Cash Vouchers":
                case "Reversed Petty Cash Vouchers": {
                    String d = newValue.getValue().getDescription();
                    GeneralListController<classes.PettyCashVoucher> c = list(new TypeToken<ArrayList<classes.PettyCashVoucher>>(){}.getType(), "pettycashvoucher", "masterfetch?type=pettycashvoucher");
                    c.addTableColumn("P.C.V. No.", "pcvNo", 0.12);
                    c.addTableColumn("Date", "pcvDate", 0.12);
                    c.addTableColumn("Ref. No.", "refNo", 0.15);
                    c.addTableColumn("Bank", "bank", 0.2);
                    c.addTableColumn("Payee", "payee", 0.25);
                    if (!d.startsWith("Petty")) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                    }
                    if (d.startsWith("Posted")) {
                        c.showNavigatePosting();
                    }
                    // "Petty Cash Vouchers" filters on posted 0. The posted and reversed lists
                    // filter on posted 1 and pick reversed 0 or 1 from their first word.
                    c.setDataParams(d.startsWith("Petty") ? params("posted", 0) : params("posted", 1, "reversed", d.startsWith("Reversed") ? 1 : 0));
                    break;
                }
                case "Imprest Vouchers":
                case "Posted Imprest Vouchers":
                case "Reversed Imprest Vouchers": {
                    String d = newValue.getValue().getDescription();
                    // Imprest vouchers are sales-header documents with document_type imprest,
                    // which is why their columns use the sales-header field names for number, date
                    // and amount.
                    GeneralListController<SalesHeader> c = list(new TypeToken<ArrayList<SalesHeader>>(){}.getType(), "imprest", "masterfetch?type=salesheader");
                    c.addTableColumn("Imprest No.", "doc_no", 0.1);
                    c.addTableColumn("Date", "sales_date", 0.1);
                    c.addTableColumn("Purpose", "purpose", 0.25);
                    c.addTableColumn("From", "fromDate", 0.1);
                    c.addTableColumn("To", "toDate", 0.1);
                    c.addTableColumn("Bank", "bank", 0.15);
                    c.addNumericTableColumn("Amount", "totalAmountString", 0.12);
                    if (!d.startsWith("Imprest")) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                    }
                    if (d.startsWith("Posted")) {
                        c.showNavigatePosting();
                    }
                    // Open imprests filter on posted 0 alone. Posted and reversed ones add a
                    // reversed flag, as the petty cash lists do.
                    Map<String, Object> p = params("document_type", "imprest", "posted", d.startsWith("Imprest") ? 0 : 1);
                    if (!d.startsWith("Imprest")) {
                        p.put("reversed", d.startsWith("Reversed") ? 1 : 0);
                    }
                    c.setDataParams(p);
                    break;
                }
                case "Chart of Accounts": {
                    ChartOfAccountsController c = mount("/fxml/chartofaccounts.fxml");
                    c.setUser(user);
                    break;
                }
                case "Financial Reports": {
                    FinancialReportsController c = mount("/fxml/financialreports.fxml");
                    c.setUser(user);
                    break;
                }
                case "Open Journals":
                case "Posted Journals":
                case "Reversed Journals": {
                    String d = newValue.getValue().getDescription();
                    GeneralListController<classes.Journal> c = list(new TypeToken<ArrayList<classes.Journal>>(){}.getType(), "journal", "masterfetch?type=journal");
                    c.addTableColumn("Journal No.", "journalNo", 0.2);
                    c.addTableColumn("Date", "transactionDate", 0.2);
                    c.setNewRecordEnabled(d.startsWith("Open"));
                    c.setDeleteRecordEnabled(false);
                    if (d.startsWith("Posted")) {
                        c.showNavigatePosting();
                    }
                    // "Open Journals" filters on posted 0 and is the only journal list that allows
                    // new records. Posted and reversed lists filter on posted 1 and a reversed
                    // flag.
                    c.setDataParams(d.startsWith("Open") ? params("posted", 0) : params("posted", 1, "reversed", d.startsWith("Reversed") ? 1 : 0));
                    break;
                }
                case "Finance Setups": {
                    // Finance setups show the profit-and-loss layouts, with default button
                    // settings and no filter.
                    GeneralListController<classes.ProfitNLoss> c = list(new TypeToken<ArrayList<classes.ProfitNLoss>>(){}.getType(), "profitnloss", "masterfetch?type=profitnloss");
                    c.addTableColumn("Code", "code", 0.15);
                    c.addTableColumn("P&L Layout", "name", 0.5);
                    c.setDataParams(params());
                    break;
                }
                // Fixed assets
                case "All Assets": {
                    // Assets use a dedicated view instead of the generic list and receive only the
                    // user.
                    AllAssetsController c = mount("/fxml/allassets.fxml");
                    c.setUser(user);
                    break;
                }
                case "Acquisition":
                case "Posted Acquisition": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Open acquisitions allow new records. Posted ones refuse them, call
                    // showNavigatePosting and filter on posted 1. Delete is refused on both.
                    GeneralListController<classes.AssetAcquisition> c = list(new TypeToken<ArrayList<classes.AssetAcquisition>>(){}.getType(), "assetacquisition", "masterfetch?type=assetacquisition");
                    c.addTableColumn("No.", "acquisitionNo", 0.1);
                    c.addTableColumn("Asset", "asset", 0.18);
                    c.addTableColumn("Vendor", "vendor", 0.18);
                    c.addTableColumn("Purchase Date", "purchaseDate", 0.1);
                    c.addNumericTableColumn("Buying Price", "buyingPrice", 0.12);
                    c.addTableColumn("Narration", "narration", 0.3);
                    c.setNewRecordEnabled(!posted);
                    c.setDeleteRecordEnabled(false);
                    if (posted) {
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                // HR and payroll
                case "Employees List":
                case "Former Employees": {
                    boolean former = newValue.getValue().getDescription().startsWith("Former");
                    // Current and former employees share one list, split by the exited filter.
                    // Only the current list allows new records.
                    GeneralListController<classes.Employee> c = list(new TypeToken<ArrayList<classes.Employee>>(){}.getType(), "employee", "masterfetch?type=employees");
                    c.addTableColumn("No.", "employeeNumber", 0.08);
                    c.addTableColumn("Name", "fullName", 0.18);
                    c.addTableColumn("ID No.", "idNumber", 0.08);
                    c.addTableColumn("Phone", "phoneNumber", 0.1);
                    c.addTableColumn("Email", "email", 0.14);
                    c.addTableColumn("Job Title", "jobTitle", 0.12);
                    c.addTableColumn("Department", "department", 0.1);
                    c.addTableColumn("Employed On", "employmentDate", 0.1);
                    c.addTableColumn("Status", "status", 0.08);
                    c.setNewRecordEnabled(!former);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("exited", former ? 1 : 0));
                    break;
                }
                case "Departments": {
                    GeneralListController<classes.Department> c = list(new TypeToken<ArrayList<classes.Department>>(){}.getType(), "department", "masterfetch?type=departments");
                    c.addTableColumn("Code", "code", 0.2);
                    c.addTableColumn("Name", "departmentName", 0.75);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Leave Applications":
                case "Posted Leave Applications":
                case "Reversed Leave Applications": {
                    String d = newValue.getValue().getDescription();
                    // "Leave Applications" filters on posted 0 and allows new records. The posted
                    // and reversed lists filter on posted 1 and a reversed flag.
                    GeneralListController<classes.LeaveApplication> c = list(new TypeToken<ArrayList<classes.LeaveApplication>>(){}.getType(), "leaveapplication", "masterfetch?type=leaveapplications");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Employee", "employee", 0.2);
                    c.addTableColumn("Leave Type", "leaveType", 0.15);
                    c.addTableColumn("Start Date", "startDate", 0.12);
                    c.addTableColumn("Days", "noOfDays", 0.08);
                    c.addTableColumn("Return Date", "returnDate", 0.12);
                    c.addTableColumn("Phone", "leavePhone", 0.12);
                    c.setNewRecordEnabled(d.startsWith("Leave"));
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(d.startsWith("Leave") ? params("posted", 0) : params("posted", 1, "reversed", d.startsWith("Reversed") ? 1 : 0));
                    break;
                }
                case "Leave Allocation": {
                    GeneralListController<classes.LeaveBalance> c = list(new TypeToken<ArrayList<classes.LeaveBalance>>(){}.getType(), "leaveallocation", "masterfetch?type=leavebalances");
                    c.addTableColumn("Employee No", "employeeNo", 0.15);
                    c.addTableColumn("Employee", "employee", 0.3);
                    c.addTableColumn("Description", "description", 0.3);
                    // The balance is a hyperlink column. Its field name, balanceHyperLink, has a
                    // capital L, unlike the items list's balanceHyperlink; both must match their
                    // classes.
                    c.addHyperlinkTableColumn("Balance", "balanceHyperLink", 0.2);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Public Holidays": {
                    GeneralListController<classes.PublicHoliday> c = list(new TypeToken<ArrayList<classes.PublicHoliday>>(){}.getType(), "publicholiday", "masterfetch?type=holidays");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Name", "name", 0.4);
                    c.addTableColumn("Date", "date", 0.2);
                    c.addTableColumn("Annual", "annual", 0.2);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Leave Types": {
                    GeneralListController<classes.LeaveType> c = list(new TypeToken<ArrayList<classes.LeaveType>>(){}.getType(), "leavetype", "masterfetch?type=leavetypes");
                    c.addTableColumn("No.", "no", 0.08);
                    c.addTableColumn("Description", "description", 0.3);
                    c.addTableColumn("Gender", "gender", 0.12);
                    c.addTableColumn("Min Days", "minDays", 0.12);
                    c.addTableColumn("Max Days", "maxDays", 0.12);
                    c.addTableColumn("Annual", "annual", 0.12);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Payroll Employees": {
                    PayrollEmployeesController c = mount("/fxml/payrollemployees.fxml");
                    // setCareteker gets false before the user is set, and this order is the one
                    // shown for this view.
                    c.setCareteker(false);
                    c.setUser(user);
                    break;
                }
                case "Suspended Employees": {
                    // Suspended employees come from the employees fetch, filtered on exited 0 and
                    // suspendPay 1, so exited staff are left out even when their pay is suspended.
                    GeneralListController<classes.Employee> c = list(new TypeToken<ArrayList<classes.Employee>>(){}.getType(), "payrollemployee", "masterfetch?type=employees");
                    c.addTableColumn("No.", "employeeNumber", 0.12);
                    c.addTableColumn("Name", "fullName", 0.3);
                    c.addTableColumn("Job Title", "jobTitle", 0.18);
                    c.addTableColumn("Department", "department", 0.18);
                    c.addNumericTableColumn("Basic Salary", "basicSalaryString", 0.15);
                    c.setNewRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("exited", 0, "suspendPay", 1));
                    break;
                }
                case "Process Payroll":
                case "Posted Payroll": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Process and posted payroll share salary-voucher columns. Only the process
                    // list allows new records, and only the posted one calls showNavigatePosting.
                    GeneralListController<classes.SalaryVoucher> c = list(new TypeToken<ArrayList<classes.SalaryVoucher>>(){}.getType(), "salaryvoucher", "masterfetch?type=salaryvoucher");
                    c.addTableColumn("Voucher No", "voucherNo", 0.2);
                    c.addTableColumn("Month", "month", 0.25);
                    c.addTableColumn("Year", "year", 0.2);
                    c.addNumericTableColumn("Total Net Pay", "totalNetPay", 0.3);
                    c.setNewRecordEnabled(!posted);
                    c.setDeleteRecordEnabled(false);
                    if (posted) {
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case "Allowances Setup":
                case "Deductions Setup": {
                    boolean allowances = newValue.getValue().getDescription().startsWith("Allowances");
                    // One case serves both setups. The first word chooses the record key, the
                    // fetch URL, the account column's title and field, and the trailing columns.
                    GeneralListController<classes.AllowancesDeductions> c = list(new TypeToken<ArrayList<classes.AllowancesDeductions>>(){}.getType(),
                            allowances ? "allowance" : "deduction", allowances ? "masterfetch?type=payrollallowances" : "masterfetch?type=payrolldeductions");
                    c.addTableColumn("Code", "code", 0.1);
                    c.addTableColumn("Name", "name", 0.25);
                    c.addTableColumn(allowances ? "G/L Account" : "Vendor / Account", allowances ? "glAccount" : "vendorGlAccount", 0.2);
                    c.addTableColumn("Taxable", "taxableCheckbox", 0.08);
                    c.addTableColumn("Disabled", "disabledCheckbox", 0.08);
                    if (allowances) {
                        c.addTableColumn("Added By", "addedBy", 0.12);
                        c.addTableColumn("Added On", "addedOn", 0.12);
                    } else {
                        c.addTableColumn("Loan/Advance", "loanAdvance", 0.12);
                    }
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "New Salary Advance":
                case "Posted Salary Advance":
                case "Reversed Salary Advance":
                case "New Staff Loans":
                case "Posted Staff Loans":
                case "Cleared Staff Loans":
                case "Reversed Staff Loans": {
                    String d = newValue.getValue().getDescription();
                    // Staff loan labels end with Loans, and salary-advance labels do not. That one
                    // test picks the record type, the list type, the fetch URL and the
                    // installments column.
                    boolean loan = d.endsWith("Loans");
                    GeneralListController<Object> c = list(loan ? new TypeToken<ArrayList<classes.StaffLoan>>(){}.getType() : new TypeToken<ArrayList<classes.SalaryAdvance>>(){}.getType(),
                            loan ? "staffloan" : "salaryadvance", loan ? "masterfetch?type=staffloan" : "masterfetch?type=salaryadvances");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Employee", "employee", 0.22);
                    c.addNumericTableColumn("Amount", "amount", 0.12);
                    if (loan) {
                        c.addTableColumn("Installments", "installments", 0.1);
                    }
                    c.addTableColumn("Date", "date", 0.1);
                    c.addTableColumn("Ext. Doc. No.", "extDocNo", 0.12);
                    c.addTableColumn("Bank", "bank", 0.15);
                    // Trace: "Posted Staff Loans" gives posted 1, reversed 0, then cleared 0;
                    // "Cleared Staff Loans" gives posted 1 and cleared 1; "Reversed Salary
                    // Advance" gives posted 1 and reversed 1; "New Salary Advance" gives posted 0
                    // alone.
                    Map<String, Object> p = params("posted", d.startsWith("New") ? 0 : 1);
                    if (!d.startsWith("New")) {
                        c.setNewRecordEnabled(false);
                        p.put(d.startsWith("Cleared") ? "cleared" : "reversed", d.startsWith("Posted") ? 0 : 1);
                    }
                    if (d.startsWith("Posted")) {
                        c.showNavigatePosting();
                        if (loan) {
                            p.put("cleared", 0);
                        }
                    }
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(p);
                    break;
                }
                case "Payroll Setups": {
                    PayrollSetups c = mount("/fxml/payrollsetups.fxml");
                    c.setUser(user);
                    break;
                }
                // Property management
                case "Landlords": {
                    // Landlords are vendors filtered by vendorType landlord, mirroring how tenants
                    // are customers filtered by customerType.
                    GeneralListController<Vendor> c = list(new TypeToken<ArrayList<Vendor>>(){}.getType(), "landlord", "masterfetch?type=vendor");
                    c.addTableColumn("No.", "vendorNumber", 0.1);
                    c.addTableColumn("Name", "vendorName", 0.25);
                    c.addTableColumn("Phone", "vendorPhone", 0.12);
                    c.addTableColumn("Email", "vendorEmail", 0.18);
                    c.addTableColumn("K.R.A. PIN", "kraPin", 0.12);
                    c.addNumericTableColumn("Balance", "balanceString", 0.13);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params("vendorType", "landlord"));
                    break;
                }
                case "Properties": {
                    // Properties carry three per-record action buttons and one list-level button,
                    // each registered under the key given with it.
                    GeneralListController<classes.Property> c = list(new TypeToken<ArrayList<classes.Property>>(){}.getType(), "property", "masterfetch?type=property");
                    c.addTableColumn("Code", "propertyCode", 0.08);
                    c.addTableColumn("Name", "name", 0.16);
                    c.addTableColumn("Landlord", "landlord", 0.15);
                    c.addTableColumn("L.R. No.", "lrNumber", 0.1);
                    c.addTableColumn("Location", "propertyLocation", 0.12);
                    c.addTableColumn("Manager", "propertyManager", 0.13);
                    c.addNumericTableColumn("Agency %", "agencyPercentage", 0.08);
                    c.addNumericTableColumn("Water Rate", "waterRate", 0.08);
                    c.setDeleteRecordEnabled(false);
                    c.addRecordActionButton(new com.jfoenix.controls.JFXButton("Floors"), "floors");
                    c.addRecordActionButton(new com.jfoenix.controls.JFXButton("Units"), "units");
                    c.addRecordActionButton(new com.jfoenix.controls.JFXButton("Monthly Charges"), "monthlycharges");
                    c.addRecordButton(new com.jfoenix.controls.JFXButton("Landlord Statement"), "propertylandlordstatement");
                    c.setDataParams(params());
                    break;
                }
                case "Active Tenants":
                case "Former Tenants": {
                    boolean former = newValue.getValue().getDescription().startsWith("Former");
                    // Tenants come from the customer fetch, filtered on customerType tenant and on
                    // active 1 or 0. The former list gets false for new and delete.
                    GeneralListController<Customer> c = list(new TypeToken<ArrayList<Customer>>(){}.getType(), "tenant", "masterfetch?type=customer");
                    c.addTableColumn("No.", "customerNumber", 0.1);
                    c.addTableColumn("Name", "customerName", 0.18);
                    c.addTableColumn("Phone", "customerPhone", 0.1);
                    c.addTableColumn("Property", "property", 0.14);
                    c.addTableColumn("Floor", "floor", 0.1);
                    c.addTableColumn("Unit", "unit", 0.08);
                    c.addTableColumn("Entry Date", "entryDate", 0.1);
                    c.addNumericTableColumn("Balance", "balanceString", 0.1);
                    if (former) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                    }
                    c.setDataParams(params("customerType", "tenant", "active", former ? 0 : 1));
                    break;
                }
                case "Unit Types": {
                    GeneralListController<classes.UnitTypes> c = list(new TypeToken<ArrayList<classes.UnitTypes>>(){}.getType(), "unittype", "masterfetch?type=unittypes");
                    c.addTableColumn("No.", "id", 0.1);
                    c.addTableColumn("Name", "name", 0.4);
                    c.setNewRecordEnabled(false);
                    c.setEditRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Tenant Invoices":
                case "Posted Tenant Invoices": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Tenant invoices are sales headers with document_type tenantInvoice. The
                    // posted list refuses new and delete and calls showNavigatePosting.
                    GeneralListController<SalesHeader> c = list(new TypeToken<ArrayList<SalesHeader>>(){}.getType(), "tenantinvoice", "masterfetch?type=salesheader");
                    c.addTableColumn("Doc No", "doc_no", 0.12);
                    c.addTableColumn("Date", "sales_date", 0.12);
                    c.addTableColumn("Tenant", "customer", 0.25);
                    c.addNumericTableColumn("Amount", "totalAmountString", 0.15);
                    c.addNumericTableColumn("Balance", "balanceString", 0.15);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("document_type", "tenantInvoice", "posted", posted ? 1 : 0));
                    break;
                }
                case "Tenant Receipts":
                case "Posted Tenant Receipts": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Tenant receipts come from the customer receipts fetch, narrowed to tenants
                    // by customerType.
                    GeneralListController<CustomerReceipt> c = list(new TypeToken<ArrayList<CustomerReceipt>>(){}.getType(), "tenantreceipt", "masterfetch?type=customerreceipts");
                    c.addTableColumn("Receipt No", "receiptNo", 0.1);
                    c.addTableColumn("Tenant", "customer", 0.18);
                    c.addTableColumn("Property", "property", 0.14);
                    c.addTableColumn("Unit", "units", 0.08);
                    c.addTableColumn("Date", "paymentDate", 0.1);
                    c.addNumericTableColumn("Amount", "amountString", 0.12);
                    c.addTableColumn("Bank", "bank", 0.12);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0, "customerType", "tenant"));
                    break;
                }
                case "Landlord Disbursements":
                case "Posted Landlord Disbursements": {
                    boolean posted = newValue.getValue().getDescription().startsWith("Posted");
                    // Landlord disbursements are payment vouchers filtered on vendorType landlord,
                    // with the usual posted-list settings.
                    GeneralListController<PaymentVoucher> c = list(new TypeToken<ArrayList<PaymentVoucher>>(){}.getType(), "landlorddisbursement", "masterfetch?type=paymentvouchers");
                    c.addTableColumn("P.V. No.", "pvNo", 0.1);
                    c.addTableColumn("Landlord", "vendor", 0.2);
                    c.addTableColumn("Date", "paymentDate", 0.1);
                    c.addTableColumn("Description", "paymentDescription", 0.22);
                    c.addNumericTableColumn("Amount", "amountString", 0.12);
                    c.addTableColumn("Bank", "bank", 0.14);
                    if (posted) {
                        c.setNewRecordEnabled(false);
                        c.setDeleteRecordEnabled(false);
                        c.showNavigatePosting();
                    }
                    c.setDataParams(params("posted", posted ? 1 : 0, "vendorType", "landlord"));
                    break;
                }
                case "Water Readings": {
                    // The form closes its own window on Cancel and Post, so it gets a window of its own.
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/waterreading.fxml"));
                    // Unlike every other case, this one leaves the holder untouched and opens a
                    // new window on each selection. The breadcrumb is still updated afterwards,
                    // even though the content area has not changed.
                    javafx.stage.Stage stage = new javafx.stage.Stage();
                    stage.setScene(new javafx.scene.Scene(loader.load()));
                    stage.setTitle("Water Readings");
                    ((WaterReadingController) loader.getController()).setUser(user);
                    stage.show();
                    break;
                }
                // Loans
                case "Loans Applications List":
                case "Loan Register":
                case "Cleared Loans":
                case "Unserviced Loans": {
                    String d = newValue.getValue().getDescription();
                    // Only "Loans Applications List" lists unissued loans. The other three filter
                    // on issued 1 and add a balance column, and the new-record setter is given
                    // false.
                    boolean issued = !d.startsWith("Loans Applications");
                    GeneralListController<classes.Loan> c = list(new TypeToken<ArrayList<classes.Loan>>(){}.getType(), "loanapplication", "masterfetch?type=loan");
                    c.addTableColumn("Loan No.", "loanNumber", 0.12);
                    c.addTableColumn("Member", "member", 0.22);
                    c.addTableColumn("Loan Product", "loanProduct", 0.18);
                    c.addNumericTableColumn("Amount", "loanAmountString", 0.12);
                    c.addTableColumn("Issued On", "issuedOn", 0.12);
                    Map<String, Object> p = params("issued", issued ? 1 : 0);
                    if (issued) {
                        c.addNumericTableColumn("Balance", "loanBalanceString", 0.12);
                        c.setNewRecordEnabled(false);
                    }
                    // "Cleared Loans" adds cleared 1 and "Unserviced Loans" adds unserviced 1. The
                    // two labels starting with Loan add neither.
                    if (!d.startsWith("Loan")) {
                        p.put(d.startsWith("Cleared") ? "cleared" : "unserviced", 1);
                    }
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(p);
                    break;
                }
                case "Loan Products": {
                    // Loan products are view-only: new, edit and delete all get false.
                    GeneralListController<classes.LoanProduct> c = list(new TypeToken<ArrayList<classes.LoanProduct>>(){}.getType(), "loanproduct", "masterfetch?type=loanproducts");
                    c.addTableColumn("Code", "loanProductCode", 0.1);
                    c.addTableColumn("Name", "loanProductName", 0.18);
                    c.addNumericTableColumn("Interest Rate", "loanInterestRate", 0.12);
                    c.addTableColumn("Calculation Method", "loanCalculationMethod", 0.18);
                    c.addTableColumn("Min. Installments", "loanMinimumInstallments", 0.14);
                    c.addTableColumn("Max. Installments", "loanMaximumInstallments", 0.14);
                    c.addTableColumn("Share Multiplier", "loanShareMultiplicationFactor", 0.14);
                    c.setNewRecordEnabled(false);
                    c.setEditRecordEnabled(false);
                    c.setDeleteRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                // Users and roles, board reports, e-TIMS
                case "Users": {
                    // Users and communication channels use dedicated views. User roles use the
                    // generic list with the new-record setter given false.
                    AllUsersController c = mount("/fxml/allusers.fxml");
                    c.setUser(user);
                    break;
                }
                case "Users Roles": {
                    GeneralListController<classes.UserRoles> c = list(new TypeToken<ArrayList<classes.UserRoles>>(){}.getType(), "userrole", "masterfetch?type=userroles");
                    c.addTableColumn("Id", "id", 0.1);
                    c.addTableColumn("Name", "name", 0.4);
                    c.setNewRecordEnabled(false);
                    c.setDataParams(params());
                    break;
                }
                case "Communication Channels": {
                    CommunicationChannelsController c = mount("/fxml/communicationchannels.fxml");
                    c.setUser(user);
                    break;
                }
                case "Board Reports": {
                    BoardReportsController c = mount("/fxml/boardreports.fxml");
                    c.setUser(user);
                    break;
                }
                case "E-TIMS": {
                    // This view's controller lives in its own package, so it is named with the
                    // package prefix.
                    torvarix.TorvaRixController c = mount("/fxml/torvarix.fxml");
                    c.setUser(user);
                    break;
                }
                default:
                    // Labels without a case, including every group node, return here before the
                    // breadcrumb code. The bar keeps its last path and the holder its last screen.
                    return;
            }
            // The path is built from the selected node upward. Choosing Open Journals yields the
            // crumbs: short name, Finance, Journals, Open Journals.
            List<String> crumbs = new ArrayList<>();
            // The loop stops at the node whose parent is null, so the root's own text never enters
            // the path; the short name below takes its place.
            for (TreeItem<TreeItemClass> i = newValue; i.getParent() != null; i = i.getParent()) {
                crumbs.add(0, i.getValue().getDescription());
            }
            // Every path starts with the same short name that initialize used for the first crumb.
            crumbs.add(0, Config.shortName);
            // A new model replaces the old one on every navigation, so crumbs never accumulate.
            breadCrumbBar.setSelectedCrumb(BreadCrumbBar.buildTreeModel(crumbs.toArray(new String[0])));
        } catch (Exception e) {
            // A failure after mount has already swapped the holder's content leaves that new,
            // partly configured screen on show, while the breadcrumb keeps the previous path.
            e.printStackTrace();
        }
    }

    /**
     * Loads a view into the content area, as setUser does for the dashboard, and returns its
     * controller for the setters.
     */
    private <C> C mount(String fxml) throws IOException {
        // A new loader per call, because an FXMLLoader instance is used for one load and hands
        // back that load's controller.
        FXMLLoader loader = new FXMLLoader();
        Region pane;
        // The root must be a Region for the height binding below; another root type makes the
        // assignment fail and the error reaches the caller.
        try (InputStream in = this.getClass().getResource(fxml).openStream()) {
            pane = loader.load(in);
        }
        // The same height binding setUser gives the dashboard: the holder's height minus 20.
        pane.prefHeightProperty().bind(holderVbox.heightProperty().subtract(20));
        // setAll removes the previous screen in the same step, so the holder never shows two
        // screens.
        holderVbox.getChildren().setAll(pane);
        // The controller's type is inferred from the caller's variable. A mismatch with the FXML's
        // controller surfaces as a class cast failure in the caller, which the selection handler's
        // catch prints.
        return loader.getController();
    }

    /**
     * Mounts the generic list for a record type; the caller adds its columns and options, then
     * calls setDataParams, which starts the load.
     */
    private <T> GeneralListController<T> list(Type listType, String type, String dataUrl) throws IOException {
        // All generic lists share one FXML. What makes each list different is set here and by the
        // caller.
        GeneralListController<T> c = mount("/fxml/generallist.fxml");
        // Every setter here runs before the caller adds columns and before setDataParams, so the
        // list has its user, record type, fetch URL and type key when it starts loading.
        c.setUser(user);
        c.setListType(listType);
        c.setDataUrl(dataUrl);
        c.setType(type);
        return c;
    }

    /**
     * A view-only list: no card exists for its records.
     */
    private static void readOnlyList(GeneralListController<?> c) {
        // Every record action is switched off, then an empty filter map starts the load. Callers
        // must add their columns before calling this.
        c.setNewRecordEnabled(false);
        c.setEditRecordEnabled(false);
        c.setDeleteRecordEnabled(false);
        // An empty map passes no filter, so the whole record set is requested.
        c.setDataParams(params());
    }

    /**
     * Turns alternating keys and values into a map that keeps their order. params("posted", 1,
     * "reversed", 0) gives {posted=1, reversed=0}, and no arguments give an empty map. A repeated
     * key keeps its last value. An odd count fails when the value after the last key is read, and
     * a key that is not a String fails the cast.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        // Insertion order is kept, so puts made later by the callers land after the initial pairs.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The copyright link: shows the program's name and copyright.
     */
    private void _lambda$initialize$0(ActionEvent event) {
        // A new dialog is built on each press and is never kept.
        javafx.scene.control.Alert about = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        about.setTitle("About");
        about.setHeaderText(Config.saccoName);
        about.setContentText(copyright.getText() + "\nCopyright \u00a9 " + java.time.Year.now());
        // showAndWait blocks this handler until the dialog is closed; the rest of the window is
        // blocked meanwhile only if the dialog is modal.
        about.showAndWait();
    }
}
