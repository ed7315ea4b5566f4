/*
 * Drives the warehouse and production screens end to end with TestFX. Each test opens a sidebar
 * list and creates or edits a record in its card window, answering any dialogs along the way. It
 * then checks the saved record through App.one or App.fetch, and often waits for the document to
 * appear in the next list. Session signs in before every test and closes every window after it.
 * The class setup points user.home at a temporary folder so saved reports can be counted there,
 * and the teardown puts it back. Because one() asserts exactly one match, these tests need the
 * backend not to hold earlier copies of the names and references they create.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import com.google.gson.Gson;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.App;

/** The Warehouse and Production sidebar jobs, each through its list, its card and the stand-in. */
class WarehouseTest extends App.Session {

    /**
     * Temporary folder that serves as user.home for the whole class; the express sale test looks
     * for reports in its reports subfolder.
     */
    private static Path home;

    @BeforeAll
    static void reportsHome() throws Exception {
        // App.home saves the real user.home so that restoreHome can put it back after all tests
        // have run.
        home = App.home("warehouse");
    }

    @AfterAll
    static void restoreHome() {
        App.restoreHome();
    }

    /** Answers the dialog that shows, typing the text first when it asks for one. */
    private static void answer(String button, String text) {
        // This overload takes precedence over the statically imported App.answer. It waits only
        // the 10 s of waitUntil, and it fires the button instead of clicking it.
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .button").match((ButtonBase b) -> b.getText().equals(button)).tryQuery().isPresent());
        if (text != null) {
            // When text is given, the dialog must have a text field, or the query throws.
            App.ROBOT.interact(() -> App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(text));
        }
        // press fires the button on the FX thread, and its trailing waitUntil lets pending FX
        // events run before the call returns.
        press(App.ROBOT.lookup(".dialog-pane .button").match((ButtonBase b) -> b.getText().equals(button)).query());
    }

    private static void answer(String button) {
        answer(button, null);
    }

    /**
     * Waits until the table holds at least atLeast rows and returns its item list. getItems hands
     * back the table's own observable list, so later changes to the rows stay visible through it.
     */
    private static <T> List<T> rows(Node root, String table, int atLeast) {
        TableView<T> t = in(root, table);
        App.waitUntil(() -> t.getItems() != null && t.getItems().size() >= atLeast);
        return t.getItems();
    }

    /** Selects the list row whose record holds the text and opens it with Edit (or New with null). */
    private Stage open(String item, String text, String title) {
        app.open(item);
        if (text == null) {
            press(in(app.content(), "#newRecord"));
        } else {
            select(App.<TableView<Object>>in(app.content(), "#allEntriesTable"), text);
            press(in(app.content(), "#editRecord"));
        }
        return window(title);
    }

    private void listed(String item, String text) {
        app.open(item);
        TableView<Object> t = in(app.content(), "#allEntriesTable");
        // Passes once any row's JSON contains the text; if none does within 10 s, waitUntil throws
        // an AssertionError.
        App.waitUntil(() -> t.getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(text)));
    }

    private static double num(Object value) {
        // Going through String.valueOf lets this accept both the Double values Gson puts in record
        // maps and numeric text from labels. A null value becomes "null", and parseDouble then
        // throws.
        return Double.parseDouble(String.valueOf(value));
    }

    @Test
    void itemIsCreatedEditedWithUnitsPricesAndMaterialsAndItsEntriesShow() {
        Stage card = open("Items", null, "Item");
        type(card, "#tfName", "Mango Juice");
        type(card, "#tfDescription", "Mango juice 500ml");
        type(card, "#buyingPrice", "40");
        type(card, "#tfPrice", "70");
        type(card, "#tfUPC", "6009000000001");
        type(card, "#reOrderLevel", "12");
        pick(card, "#cbBrand", "Generic");
        pick(card, "#cbTaxGroup", "VAT 16%");
        pick(card, "#cbPostingGroup", "General Goods");
        pick(card, "#countryOfOrigin", "Kenya");
        // The test never picks a unit of measure; it waits until the card has filled one in itself
        // before saving.
        App.waitUntil(() -> ((ComboBox<?>) in(card, "#cbUOM")).getValue() != null);
        press(card, "#btnSave");
        App.waitUntil(() -> gone("Item"));
        // one() asserts exactly one item with this name, so a leftover item from an earlier run
        // fails the test here.
        Map<String, Object> item = one("item", "name", "Mango Juice");
        String code = (String) item.get("code");
        assertEquals("KE", item.get("country"));
        assertEquals("BQ", item.get("myPackaging"));

        Stage edit = open("Items", code, "Item");
        // The field may show the saved level as "12.0", so the trailing ".0" is removed before
        // comparing.
        assertEquals("12", ((TextField) in(edit, "#reOrderLevel")).getText().replace(".0", ""));
        pick(edit, "#relationshipUnitOfMeasure", "Box");
        type(edit, "#relationshipQuantity", "12");
        type(edit, "#relationshipSellingPrice", "800");
        press(edit, "#addRelationShip");
        rows(edit.getScene().getRoot(), "#allRelationships", 1);
        pick(edit, "#pricingGroup", "Retail");
        type(edit, "#groupSellingPrice", "65");
        press(edit, "#addGroupSellingPrice");
        rows(edit.getScene().getRoot(), "#allPricingGroups", 1);
        pick(edit, "#compositionItem", "Sample Item Empties");
        type(edit, "#compositionQuantity", "1");
        press(edit, "#addComposition");
        // The composition row is a BillOfMaterial, and the test expects the code FITM0001 for the
        // chosen component.
        assertEquals("FITM0001", ((classes.BillOfMaterial) rows(edit.getScene().getRoot(), "#allComposition", 1).get(0)).getItemCode());
        type(edit, "#tfPrice", "75");
        press(edit, "#btnSave");
        App.waitUntil(() -> gone("Item"));
        item = one("item", "code", code);
        // Gson reads JSON numbers into a Map as Double, so the expected values are written as 75.0
        // and 12.0.
        assertEquals(75.0, item.get("price"));
        assertEquals(12.0, item.get("reOrderLevel"));
        assertEquals("KE", item.get("country"));
        // The unit of measure comes back as a nested object, so its name is read from the inner
        // map.
        assertEquals("Box", ((Map<?, ?>) one("unitofmeasurerelationships", "itemCode", code).get("unitOfMeasure")).get("name"));
        assertEquals(65.0, one("product_prices", "productCode", code).get("sellingPrice"));

        app.open("Items");
        // get() throws NoSuchElementException if no loaded row has the code ITM0001.
        classes.ShopItem sample = (classes.ShopItem) rows(app.content(), "#allEntriesTable", 1).stream()
                .filter(i -> "ITM0001".equals(((classes.ShopItem) i).getCode())).findFirst().get();
        press(sample.getBalanceHyperlink());
        Stage entries = window("View Item Entries");
        pick(entries, "#warehouse", "Main Warehouse");
        press(entries, "#viewEntries");
        // Exactly two entries are expected for Main Warehouse; rows waits for at least two, and
        // assertEquals rules out more.
        assertEquals(2, rows(entries.getScene().getRoot(), "#allEntries", 2).size());
        App.waitUntil(() -> "50.00".equals(text(entries, "#stockBalance")));
    }

    @Test
    void expressSaleTakesItemAndBarcodeLinesAndAPaymentIsPostedWithAReceiptThenReversed() throws Exception {
        Stage sale = open("Express Sale", null, "Express Sale");
        pick(sale, "#customer", "Walk-in Customer");
        pick(sale, "#item", "Sample Item");
        type(sale, "#quantity", "2");
        press(sale, "#addLine");
        rows(sale.getScene().getRoot(), "#tvLines", 1);
        // The document number is read after the first line is added and before posting, because
        // posting clears the label.
        String no = text(sale, "#labelCode");
        type(sale, "#productCode", "6001234567891");
        // Pressing a text field fires an ActionEvent, the same as Enter; here it adds a second
        // line by its barcode.
        press(sale, "#productCode");
        rows(sale.getScene().getRoot(), "#tvLines", 2);
        pick(sale, "#cbBank", "Main Bank");
        type(sale, "#amount", "232");
        press(sale, "#addPayment");
        rows(sale.getScene().getRoot(), "#allPayments", 1);
        press(sale, "#btnPost");
        // An emptied document label shows that the sale was posted and the card reset for the next
        // sale.
        App.waitUntil(() -> text(sale, "#labelCode").isEmpty());
        Map<String, Object> header = one("salesheader", "docNo", no);
        assertEquals(true, header.get("posted"));
        assertEquals("Walk-in Customer", header.get("customerName"));
        assertTrue(App.fetch("salesline", "docNo", no).stream().anyMatch(l -> "6001234567891".equals(l.get("upcCode"))));
        assertEquals(232.0, one("expresssalepayment", "salesCode", no).get("amount"));
        // After posting, a dialog reports where the receipt was saved. Its "saved at" text is
        // matched, and OK is then pressed.
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane").match((DialogPane d) -> d.getContentText().contains("saved at")).tryQuery().isPresent());
        answer("OK");
        // The receipt file is expected under the temporary home set in reportsHome.
        assertTrue(home.resolve("reports").toFile().list().length > 0);
        // The next sale can choose its customer again.
        assertFalse(((Node) in(sale, "#customer")).isDisabled());
        press(sale, "#btnCancel");

        Stage posted = open("Posted Express Sale", no, "Express Sale");
        // A posted sale opens with Post disabled; only Reverse is pressed.
        assertTrue(((ButtonBase) in(posted, "#btnPost")).isDisabled());
        press(posted, "#btnReverse");
        App.waitUntil(() -> gone("Express Sale"));
        assertEquals("Reversed", one("salesheader", "docNo", no).get("status"));
        listed("Reversed Express Sale", no);
    }

    /** Adds a line of the item to a sales document card and returns the document number. */
    private static String addLine(Stage card, String item, String quantity) {
        TableView<?> lines = in(card, "#invoiceLines");
        // The row count is taken before adding, so the wait below needs exactly one new line and
        // not just a non-empty table.
        int before = lines.getItems().size();
        pick(card, "#item", item);
        type(card, "#quantity", quantity);
        press(card, "#addLine");
        App.waitUntil(() -> lines.getItems().size() == before + 1);
        // The document number is read from the card's invoice link once the line exists.
        return ((Hyperlink) in(card, "#invoiceNo")).getText();
    }

    private static void reportSaved() {
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane").match((DialogPane d) -> d.getContentText().contains("saved at")).tryQuery().isPresent());
        answer("OK");
    }

    @Test
    void salesOrderIsApprovedIntoAPostedStockRequestAndAManagementRequestIsApproved() {
        Stage card = open("Pending Sales Orders", null, "Sales Order");
        pick(card, "#customer", "Walk-in Customer");
        pick(card, "#shopLocation", "Main Warehouse");
        String no = addLine(card, "Sample Item", "4");
        // The card is closed without saving. Reopening the document from the Pending list below
        // relies on the added line having already stored it.
        App.ROBOT.interact(card::close);

        Stage order = open("Pending Sales Orders", no, "Sales Order");
        // The first hyperlink in the lines table opens a prompt. Answering it with 3 sets the
        // issued quantity, while the requested quantity stays at 4.
        press(App.ROBOT.from((Node) in(order, "#allEntries")).lookup(".hyperlink").query());
        answer("OK", "3");
        App.waitUntil(() -> App.fetch("salesline", "docNo", no).stream().anyMatch(l -> num(l.get("issued_quantity")) == 3));
        assertEquals(4, num(one("salesline", "docNo", no).get("requested_quantity")));
        pick(order, "#vsm", "Sales Clerk");
        press(order, "#approve");
        // Approving asks for confirmation first and then shows the report-saved dialog, so both
        // are answered in this order.
        answer("OK");
        reportSaved();
        App.waitUntil(() -> gone("Sales Order"));
        assertEquals("Approved", one("salesheader", "docNo", no).get("status"));
        // Approval is expected to create exactly one StockRequest header that refers back to the
        // order through salesOrderNo.
        Map<String, Object> request = one("salesheader", "salesOrderNo", no, "document_type", "StockRequest");
        assertEquals(true, request.get("posted"));
        listed("Approved Sales Orders", no);
        Stage stock = open("Posted Stock Requests", (String) request.get("docNo"), "Stock Request");
        assertEquals("Sales Clerk", text(stock, "#vsmName"));
        assertEquals(1, rows(stock.getScene().getRoot(), "#allEntries", 1).size());
        App.ROBOT.interact(stock::close);

        // The row is found by its JSON containing "StockTake". The later one() also needs the
        // backend to hold just one approval of that type.
        Stage approval = open("Management Approval", "StockTake", "Management Approval");
        press(approval, "#approve");
        App.waitUntil(() -> gone("Management Approval"));
        assertEquals("Approved", one("management_approval", "requestType", "StockTake").get("status"));
    }

    @Test
    void storeRequisitionWithLinesIsPosted() {
        Stage card = open("Draft Store Requisitions", null, "Store Requisition");
        addLine(card, "Sample Item", "2");
        String no = addLine(card, "Sample Item Empties", "5");
        // The check reads the first line that fetch returns for the document and expects a unit
        // price of 60.
        assertEquals(60, num(App.fetch("salesline", "docNo", no).get(0).get("unitPrice")));
        press(card, "#postInvoice");
        answer("OK");
        // Posting asks for confirmation, then shows a second dialog whose "None" button is
        // pressed.
        answer("None");
        App.waitUntil(() -> gone("Store Requisition"));
        Map<String, Object> header = one("salesheader", "docNo", no);
        assertEquals(true, header.get("posted"));
        assertEquals("StoreRequisition", header.get("document_type"));
        listed("Posted Store Requisitions", no);
    }

    /** Opens the end of day document from the list and presses one of its approval buttons. */
    private void approveEndOfDay(String list, String button) {
        Stage day = open(list, "EOD0001", "End of Day Closing Stock");
        // The approval buttons sit inside containers whose visibility changes with the document's
        // stage. This checks that the requested button's container is showing.
        assertTrue(((Node) in(day, button)).getParent().isVisible());
        press(day, button);
        answer("OK");
        App.waitUntil(() -> gone("End of Day Closing Stock"));
    }

    @Test
    void endOfDayClosingStockIsEditedAndConfirmedThroughItsStages() {
        Stage day = open("Draft End of Day Closing Stock", "EOD0001", "End of Day Closing Stock");
        // The card is expected to show a variance of -160.00 before the closing stock is edited.
        App.waitUntil(() -> "-160.00".equals(text(day, "#variance")));
        press(App.ROBOT.from((Node) in(day, "#allEntries")).lookup(".hyperlink").query());
        Stage closing = window("Edit Closing stock");
        assertEquals(20, num(text(closing, "#openingStock")));
        type(closing, "#closingStock", "15");
        press(closing, "#save");
        App.waitUntil(() -> gone("Edit Closing stock"));
        Map<String, Object> line = one("salesline", "docNo", "EOD0001");
        assertEquals(15, num(line.get("closing_stock")));
        // Saving the edit is expected to set both closing_stock and quantity on the line to the
        // entered value.
        assertEquals(15, num(line.get("quantity")));
        App.ROBOT.interact(day::close);

        // The stages must run in this order. The draft approval posts the document and moves it to
        // the Pending list, where the super user and accounts confirmations follow, before it
        // appears in the Posted list.
        approveEndOfDay("Draft End of Day Closing Stock", "#approve");
        assertEquals(true, one("salesheader", "docNo", "EOD0001").get("posted"));
        approveEndOfDay("Pending End of Day Closing Stock", "#superUserApprove");
        assertEquals(true, one("salesheader", "docNo", "EOD0001").get("confirmedBySuperUser"));
        approveEndOfDay("Pending End of Day Closing Stock", "#accountsApprove");
        assertEquals(true, one("salesheader", "docNo", "EOD0001").get("confirmedByAccounts"));
        listed("Posted End of Day Closing Stock", "EOD0001");
    }

    @Test
    void stockTakeIsCreatedForAWarehouseCountedAndClosed() {
        Stage take = open("Pending Stock Take", null, "Stock Take");
        pick(take, "#warehouse", "Main Warehouse");
        press(take, "#save");
        // Saving assigns the document number; until then the label is empty.
        App.waitUntil(() -> !text(take, "#documentNo").isEmpty());
        String no = text(take, "#documentNo");
        List<classes.StockTake.StockTakeLines> lines = rows(take.getScene().getRoot(), "#allItems", 2);
        // The test assumes the first hyperlink found belongs to the first row, because it then
        // checks lines.get(0).
        press(App.ROBOT.from((Node) in(take, "#allItems")).lookup(".hyperlink").query());
        answer("OK", "45");
        // The row object in the table's live list is expected to be updated in place with the
        // counted quantity.
        App.waitUntil(() -> lines.get(0).getPhysicalCount() == 45);
        assertEquals(45, num(one("stock_take_lines", "docNo", no, "itemCode", lines.get(0).getItemCode()).get("physical")));
        press(take, "#close");
        answer("OK");
        App.waitUntil(() -> gone("Stock Take"));
        assertEquals(true, one("stock_take", "docNo", no).get("closed"));
        listed("Closed Stock Take", no);
    }

    @Test
    void stockConversionAndStockTransferArePosted() {
        Stage conversion = open("Pending Conversion", null, "Stock Conversion");
        date(conversion, "#conversionDate", LocalDate.of(2024, 2, 1));
        pick(conversion, "#sourceWarehouse", "Main Warehouse");
        pick(conversion, "#destinationWarehouse", "Main Warehouse");
        pick(conversion, "#sourceProduct", "Sample Item");
        // Choosing the source product is expected to set the converted product automatically; the
        // test never picks it.
        App.waitUntil(() -> "Sample Item Empties".equals(String.valueOf(((ComboBox<?>) in(conversion, "#convertedProduct")).getValue())));
        type(conversion, "#quantity", "3");
        press(conversion, "#save");
        App.waitUntil(() -> !text(conversion, "#code").isEmpty());
        String code = text(conversion, "#code");
        App.ROBOT.interact(conversion::close);
        // The conversion is reopened from the list to check that the date and source product load
        // back from the saved record.
        Stage saved = open("Pending Conversion", code, "Stock Conversion");
        assertEquals(LocalDate.of(2024, 2, 1), ((DatePicker) in(saved, "#conversionDate")).getValue());
        ComboBox<?> source = in(saved, "#sourceProduct");
        // The source product combo loads its items in the background, so its value is checked only
        // once the list is filled.
        App.waitUntil(() -> !source.getItems().isEmpty());
        assertEquals("Sample Item", String.valueOf(source.getValue()));
        press(saved, "#post");
        App.waitUntil(() -> gone("Stock Conversion"));
        Map<String, Object> posted = one("stock_conversion", "code", code);
        assertEquals(true, posted.get("posted"));
        // The date is stored as ISO year-month-day text, not as a number.
        assertEquals("2024-02-01", posted.get("conversionDate"));
        assertEquals("FITM0001", ((Map<?, ?>) posted.get("convertedProduct")).get("code"));
        listed("Posted Conversion", code);

        Stage transfer = open("Stock Transfer", null, "Stock Transfer");
        pick(transfer, "#cbFrom", "Main Warehouse");
        pick(transfer, "#cbTo", "Van One");
        pick(transfer, "#cbItem", "Sample Item");
        type(transfer, "#tfQuantity", "5");
        press(transfer, "#btnAddLine");
        rows(transfer.getScene().getRoot(), "#tvLines", 1);
        // The transfer number is read after a line exists and before posting.
        String no = text(transfer, "#labelCode");
        press(transfer, "#btnPost");
        App.waitUntil(() -> gone("Stock Transfer"));
        assertEquals(true, one("stocktransfer", "code", no).get("posted"));
        assertEquals(5, num(one("stocktransferlines", "transferCode", no).get("quantity")));
        listed("Posted Stock Transfer", no);
    }

    @Test
    void prepaymentIsRecordedAndPosted() {
        Stage card = open("Prepayments", null, "Prepayment");
        pick(card, "#customer", "Walk-in Customer");
        pick(card, "#paymentMethod", "Main Bank");
        type(card, "#amount", "2500");
        type(card, "#transactionRef", "MP-7781");
        press(card, "#post");
        App.waitUntil(() -> gone("Prepayment"));
        Map<String, Object> receipt = one("prepayment", "transactionRef", "MP-7781");
        assertEquals(2500, num(receipt.get("amount")));
        // The transaction reference serves as the key both in one() and when selecting the list
        // row.
        Stage view = open("Prepayments", "MP-7781", "Prepayment");
        assertEquals(receipt.get("receiptNo"), text(view, "#voucherNo"));
        assertEquals("Walk-in Customer", String.valueOf(((ComboBox<?>) in(view, "#customer")).getValue()));
        // A recorded prepayment opens read-only as far as posting goes: the Post button is
        // disabled.
        assertTrue(((ButtonBase) in(view, "#post")).isDisabled());
    }

    @Test
    void warehousesAndItemPostingGroupsAreCreatedAndEditedAndSetupListsShow() {
        Stage card = open("Warehouses", null, "Warehouse");
        type(card, "#tfName", "Westlands Shop");
        press(card, "#btnSave");
        App.waitUntil(() -> gone("Warehouse"));
        // The id is kept because the name changes, and the edited record is then looked up by id.
        Object id = one("shoplocation", "name", "Westlands Shop").get("id");
        Stage edit = open("Warehouses", "Westlands Shop", "Warehouse");
        type(edit, "#tfName", "Westlands Store");
        // The checkbox is set directly on the FX thread instead of being clicked.
        App.ROBOT.interact(() -> ((javafx.scene.control.CheckBox) in(edit, "#vsm")).setSelected(true));
        press(edit, "#btnSave");
        App.waitUntil(() -> gone("Warehouse"));
        assertEquals("Westlands Store", one("shoplocation", "id", id).get("name"));
        assertEquals(true, one("shoplocation", "id", id).get("vsm"));

        Stage group = open("Item Posting Group", null, "Item Posting Group");
        type(group, "#groupName", "Beverages");
        pick(group, "#glAcccount", "Inventory");
        pick(group, "#cogAccount", "Cost of Sales");
        pick(group, "#revenueAccount", "Sales");
        press(group, "#save");
        App.waitUntil(() -> gone("Item Posting Group"));
        Map<String, Object> saved = one("postinggroups", "name", "Beverages");
        // The combo shows account names, but the record stores the account as a code. This asserts
        // the stored code for Cost of Sales.
        assertEquals("5000", saved.get("cogAccount"));
        Stage again = open("Item Posting Group", "Beverages", "Item Posting Group");
        // Waiting for the account combo to show the saved name makes sure the card has finished
        // loading before the rename, so the save keeps the account.
        App.waitUntil(() -> "Cost of Sales".equals(String.valueOf(((ComboBox<?>) in(again, "#cogAccount")).getValue())));
        type(again, "#groupName", "Soft Drinks");
        press(again, "#save");
        App.waitUntil(() -> gone("Item Posting Group"));
        // The renamed group is looked up by its unchanged code.
        assertEquals("Soft Drinks", one("postinggroups", "code", saved.get("code")).get("name"));

        app.open("Item Brand");
        assertEquals("Generic", ((classes.ItemBrand) rows(app.content(), "#allEntriesTable", 1).get(0)).getName());
        app.open("Tax Groups");
        rows(app.content(), "#allEntriesTable", 2);
        app.open("Units Of Measure");
        // These setup lists are only checked for holding at least the given number of rows.
        rows(app.content(), "#allEntriesTable", 3);
    }

    @Test
    void productionReturnIsCreatedWithItsInputsAndPosted() {
        Stage card = open("Pending Production Return", null, "Production Return");
        pick(card, "#product", "Sample Item");
        type(card, "#quantity", "10");
        type(card, "#batchNo", "B-0107");
        date(card, "#expiryDate", LocalDate.of(2027, 6, 30));
        press(card, "#save");
        // Saving assigns the voucher number and fills the inputs table from the product's bill of
        // materials.
        App.waitUntil(() -> !text(card, "#voucherNo").isEmpty());
        String no = text(card, "#voucherNo");
        assertEquals("FITM0001", ((classes.BillOfMaterial) rows(card.getScene().getRoot(), "#allInputs", 1).get(0)).getItemCode());
        press(card, "#post");
        // Posting asks for confirmation before the card closes.
        answer("OK");
        App.waitUntil(() -> gone("Production Return"));
        assertEquals(true, one("production_return", "voucherNo", no).get("posted"));
        listed("Posted Production Return", no);
    }
}
