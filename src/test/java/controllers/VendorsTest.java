/*
 * Drives the Vendors screens end to end: supplier and sales rep cards, L.P.O. approval, and
 * purchase invoices with edited and imported lines. It also covers the Receive Goods wording
 * outside ERP mode, debit notes, payment vouchers, cheques, posting groups and vendor services.
 * Each test opens a list, works through a card window found by its title and answers the dialogs
 * that follow. Stored rows are then checked with App.fetch and one, and the list is searched for
 * the document. Several tests depend on General Supplies Ltd, stored as VEND0001, and a posted
 * invoice PD0000.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import classes.Config;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import support.App;

/** The Vendors sidebar jobs, each through the list, its card and the stand-in. */
class VendorsTest extends App.Session {

    /**
     * The table is looked up again on every call, so it always reflects the list currently shown
     * in the main content.
     */
    @SuppressWarnings("unchecked")
    private TableView<Object> list() {
        return (TableView<Object>) App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
    }

    /**
     * Serializes each row with Gson and searches the JSON text, so the text may match any field. A
     * number that is part of another row's field also counts as found.
     */
    private void waitForRow(String text) {
        App.waitUntil(() -> list().getItems().stream().anyMatch(r -> new com.google.gson.Gson().toJson(r).contains(text)));
    }

    /**
     * The row is selected first because Edit acts on the selected row.
     */
    private void editRow(String text) {
        select(list(), text);
        App.ROBOT.clickOn("#editRecord");
    }

    /**
     * Shared by the supplier and sales rep tests. The name is built from the title, so "Sales Rep"
     * gives "Sales Rep Card Ltd". The number must start with prefix and the stored vendorType must
     * equal type. The card is then reset and the record reopened from the list, and the changed
     * phone must reach the store.
     */
    private void vendorCard(String item, String title, String type, String prefix) {
        app.open("Vendors", item);
        App.ROBOT.clickOn("#newRecord");
        Stage card = window(title);
        type(card, "#vendorName", title + " Card Ltd");
        type(card, "#phoneNumber", "0733000111");
        pick(card, "#postingGroup", g -> String.valueOf(g).equals("Trade Creditors"));
        date(card, "#dateOfBirth", LocalDate.of(2020, 5, 1));
        click(card, "#addVendor");
        Label no = in(card, "#investorNo");
        // The number label is filled only after the save, so this wait also waits for it.
        App.waitUntil(() -> no.getText() != null && no.getText().startsWith(prefix));
        assertEquals(type, one("vendor", "vendorNumber", no.getText()).get("vendorType"));
        App.ROBOT.clickOn((Node) in(card, "#reset"));
        editRow(no.getText());
        Stage edit = window(title);
        assertEquals(title + " Card Ltd", ((TextField) in(edit, "#vendorName")).getText());
        type(edit, "#phoneNumber", "0799999999");
        click(edit, "#addVendor");
        App.waitUntil(() -> "0799999999".equals(one("vendor", "vendorNumber", no.getText()).get("phoneNo")));
    }

    @Test
    void supplierAndSalesRepAreCreatedThenEdited() {
        vendorCard("All Suppliers", "Vendor", "General Vendor", "VEND");
        // The first card is closed before the second run opens its own.
        App.ROBOT.interact(() -> window("Vendor").close());
        vendorCard("Sales Reps", "Sales Rep", "Sales Rep", "REP");
    }

    /** Fills vendor and one item line on a purchase card and returns the new document number. */
    private static String header(Stage card, String qty) {
        pick(card, "#vendor", v -> String.valueOf(v).equals("General Supplies Ltd"));
        pick(card, "#item", i -> String.valueOf(i).equals("Sample Item"));
        type(card, "#quantity", qty);
        click(card, "#addLine");
        TableView<?> lines = in(card, "#invoiceLines");
        // Waits for exactly one line, so this helper fits only a card that has no lines yet.
        App.waitUntil(() -> lines.getItems().size() == 1);
        return ((Hyperlink) in(card, "#invoiceNo")).getText();
    }

    @Test
    void lpoGoesFromDraftToPendingToApproved() {
        app.open("Vendors", "Draft L.P.O.s");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("L.P.O.");
        String no = header(card, "5");
        assertEquals("Draft", one("vendorinvoices", "documentNo", no).get("status"));
        click(card, "#sendApproval");
        answer("OK");
        App.waitUntil(() -> gone("L.P.O."));
        assertEquals("Pending", one("vendorinvoices", "documentNo", no).get("status"));

        app.open("Vendors", "Pending L.P.O.s");
        editRow(no);
        Stage pending = window("L.P.O.");
        // On a pending L.P.O. the post button is relabelled for approval.
        assertEquals("Approve L.P.O.", ((ButtonBase) in(pending, "#postInvoice")).getText());
        App.waitUntil(() -> App.ROBOT.from(pending.getScene().getRoot()).lookup("#invoiceLines .hyperlink").tryQuery().isPresent());
        // The line's link opens the dialog whose text field takes the approved quantity.
        App.ROBOT.clickOn((Node) App.ROBOT.from(pending.getScene().getRoot()).lookup("#invoiceLines .hyperlink").query());
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .text-field").tryQuery().isPresent());
        App.ROBOT.interact(() -> App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText("4"));
        answer("OK");
        App.waitUntil(() -> Double.valueOf(4).equals(one("vendorinvoicelines", "invoiceNo", no).get("approvedQuantity")));
        click(pending, "#postInvoice");
        answer("OK");
        App.waitUntil(() -> gone("L.P.O."));
        assertEquals("Approved", one("vendorinvoices", "documentNo", no).get("status"));
        app.open("Vendors", "Approved L.P.O.s");
        waitForRow(no);
    }

    /**
     * Writes a one-sheet workbook with a heading row and one Items row: code ITM0001, description
     * Imported item, price 70, quantity 4 and discount 0. The file is deleted when the JVM exits.
     */
    private static File sheet() throws Exception {
        File f = File.createTempFile("lines", ".xlsx");
        f.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            XSSFSheet ws = wb.createSheet();
            String[] head = {"Type", "Code", "Description", "Price", "Qty", "Discount"};
            for (int c = 0; c < head.length; c++) {
                ws.createRow(0).createCell(c).setCellValue(head[c]);
            }
            ws.createRow(1).createCell(0).setCellValue("Items");
            ws.getRow(1).createCell(1).setCellValue("ITM0001");
            ws.getRow(1).createCell(2).setCellValue("Imported item");
            ws.getRow(1).createCell(3).setCellValue(70);
            ws.getRow(1).createCell(4).setCellValue(4);
            ws.getRow(1).createCell(5).setCellValue(0);
            wb.write(out);
        }
        return f;
    }

    /** Pastes a path into the platform's open-file dialog (which holds the FX thread) and accepts it. */
    private static void choose(File f) throws Exception {
        // The path goes on the clipboard first. After a three-second wait for the dialog,
        // Control+L, paste and Enter are sent. Each stroke is released in reverse order and
        // followed by half a second.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(f.getAbsolutePath()), null);
        java.awt.Robot keys = new java.awt.Robot();
        keys.setAutoDelay(100);
        Thread.sleep(3000);
        int[][] strokes = {{java.awt.event.KeyEvent.VK_CONTROL, java.awt.event.KeyEvent.VK_L}, {java.awt.event.KeyEvent.VK_CONTROL, java.awt.event.KeyEvent.VK_V}, {java.awt.event.KeyEvent.VK_ENTER}};
        for (int[] stroke : strokes) {
            for (int k : stroke) {
                keys.keyPress(k);
            }
            for (int k = stroke.length - 1; k >= 0; k--) {
                keys.keyRelease(stroke[k]);
            }
            Thread.sleep(500);
        }
    }

    @Test
    void purchaseInvoiceWithItemAndServiceLinesIsEditedImportedAndPosted() throws Exception {
        app.open("Vendors", "Purchase Invoice");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Purchase Invoice");
        String no = header(card, "2");
        pick(card, "#type", t -> t.equals("Services"));
        pick(card, "#item", i -> String.valueOf(i).equals("Transport Charges"));
        type(card, "#unitPrice", "500");
        click(card, "#addLine");
        TableView<?> lines = in(card, "#invoiceLines");
        App.waitUntil(() -> lines.getItems().size() == 2);
        // The entry row still shows Services while the item line is edited.
        App.ROBOT.clickOn((Node) App.ROBOT.from(lines).lookup(".table-cell").match((TableCell<classes.PurchaseLines, ?> c) -> "colEdit".equals(c.getTableColumn().getId())
                && c.getTableRow().getItem() != null && "Items".equals(c.getTableRow().getItem().getItemType())).lookup(".button").query());
        // The edit button is taken from the row whose item type is Items, so the service line is
        // never the one edited.
        Stage edit = window("Edit Sales");
        type(edit, "#quantity", "3");
        click(edit, "#save");
        App.waitUntil(() -> App.fetch("vendorinvoicelines", "invoiceNo", no).stream().anyMatch(l -> Double.valueOf(3).equals(l.get("quantity"))));

        File xlsx = sheet();
        // runLater, not interact, because the file dialog blocks the FX thread; choose then works
        // the dialog from this test thread.
        javafx.application.Platform.runLater(((ButtonBase) in(card, "#uploadLines"))::fire);
        choose(xlsx);
        // Three lines mean the item, the service and the imported row.
        App.waitUntil(() -> lines.getItems().size() == 3);
        assertTrue(App.fetch("vendorinvoicelines", "invoiceNo", no).stream().anyMatch(l -> "Imported item".equals(l.get("description"))));

        click(card, "#postInvoice");
        answer("OK");
        App.waitUntil(() -> gone("Purchase Invoice"));
        assertEquals(true, one("vendorinvoices", "documentNo", no).get("posted"));
        app.open("Vendors", "Posted Purchase Invoices");
        waitForRow(no);
    }

    @Test
    void withoutErpModeTheItemReadsReceiveGoods() throws Exception {
        App.close();
        Config.ERP_MODE = false;
        try {
            app = App.login();
            assertTrue(app.children("Vendors").contains("Receive Goods"), app.children("Vendors").toString());
            app.open("Vendors", "Receive Goods");
            App.ROBOT.clickOn("#newRecord");
            assertEquals("Receive Goods", ((ButtonBase) in(window("Purchase Invoice"), "#postInvoice")).getText());
        } finally {
            // Restored even on failure, because later tests share this static flag and expect ERP
            // mode.
            Config.ERP_MODE = true;
        }
    }

    @Test
    void debitNoteAgainstAPostedInvoiceIsCreatedAndPosted() {
        app.open("Vendors", "Debit Note");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Debit Note");
        pick(card, "#vendor", v -> String.valueOf(v).equals("General Supplies Ltd"));
        // The invoice choices are PurchaseHeader objects, so the match casts and compares document
        // numbers.
        pick(card, "#debitInvoice", i -> "PD0000".equals(((classes.PurchaseHeader) i).getDocumentNo()));
        pick(card, "#reason", r -> String.valueOf(r).equals("Goods returned to supplier"));
        click(card, "#saveInvoice");
        Hyperlink no = in(card, "#invoiceNo");
        App.waitUntil(() -> !no.getText().isEmpty());
        Map<String, Object> note = one("vendorinvoices", "documentNo", no.getText());
        assertEquals("debitNote", note.get("documentType"));
        assertEquals("PD0000", note.get("debitInvoiceNo"));
        assertEquals(1.0, note.get("debitReason"));
        click(card, "#postInvoice");
        answer("OK");
        App.waitUntil(() -> gone("Debit Note"));
        assertEquals(true, one("vendorinvoices", "documentNo", no.getText()).get("posted"));
        app.open("Vendors", "Posted Debit Note");
        waitForRow(no.getText());
    }

    @Test
    void paymentVoucherPaysAnInvoiceIsPostedThenVoided() {
        app.open("Vendors", "Payment Vouchers");
        App.ROBOT.clickOn("#newPV");
        Stage card = window("Create Payment Voucher");
        date(card, "#paymentDate", LocalDate.now());
        pick(card, "#bank", b -> String.valueOf(b).equals("Main Bank"));
        pick(card, "#paymentMethod", m -> String.valueOf(m).equals("Cheque"));
        pick(card, "#withholdingTax", t -> String.valueOf(t).equals("No Withholding"));
        pick(card, "#region", r -> String.valueOf(r).equals("Central"));
        pick(card, "#myVendor", v -> String.valueOf(v).equals("General Supplies Ltd"));
        type(card, "#amount", "5000");
        TableView<classes.PaymentVoucherLines> lines = in(card, "#allLines");
        // With no withholding, the amount to apply must equal the typed 5000 exactly.
        App.waitUntil(() -> lines.getItems().stream().anyMatch(l -> "PD0000".equals(l.getInvoiceNo()) && l.getAmountToApplyDouble() == 5000));
        click(card, "#postVoucher");
        answer("OK");
        App.waitUntil(() -> gone("Create Payment Voucher"));
        // The voucher number is unknown until this row is read, so it is found by vendor and
        // amount.
        Map<String, Object> pv = one("paymentvouchers", "vendorNo", "VEND0001", "amount", 5000);
        assertEquals(true, pv.get("posted"));
        assertTrue(String.valueOf(pv.get("lines")).contains("PD0000"));

        app.open("Vendors", "Posted Payment Vouchers");
        TableView<classes.PaymentVoucher> vouchers = App.ROBOT.from(app.content()).lookup("#allPVs").query();
        App.waitUntil(() -> vouchers.getItems().stream().anyMatch(v -> v.getPvNo().equals(pv.get("pvNo"))));
        // Selected through the selection model on the FX thread instead of a mouse click on the
        // row.
        App.ROBOT.interact(() -> vouchers.getSelectionModel().select(vouchers.getItems().stream().filter(v -> v.getPvNo().equals(pv.get("pvNo"))).findFirst().get()));
        App.ROBOT.clickOn("#editPV");
        Stage edit = window("Edit Payment Voucher");
        click(edit, "#voidPayment");
        answer("Wrong Entry");
        App.waitUntil(() -> gone("Edit Payment Voucher"));
        assertEquals("Voided", one("paymentvouchers", "pvNo", pv.get("pvNo")).get("status"));
        app.open("Vendors", "Voided Payment Vouchers");
        waitForRow((String) pv.get("pvNo"));
    }

    @Test
    void vendorChequeIsRecorded() {
        app.open("Vendors", "Vendor Cheque Register");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Vendor Cheque");
        pick(card, "#drawerDrawee", v -> String.valueOf(v).equals("General Supplies Ltd"));
        pick(card, "#issuingBank", b -> String.valueOf(b).equals("Main Bank"));
        type(card, "#chequeNo", "CHQ1001");
        type(card, "#amount", "2500");
        date(card, "#maturityDate", LocalDate.now().plusDays(30));
        click(card, "#saveChanges");
        App.waitUntil(() -> gone("Vendor Cheque"));
        Map<String, Object> cheque = one("cheque_register", "chequeNo", "CHQ1001");
        assertEquals("VENDOR", cheque.get("type"));
        assertEquals("VEND0001", cheque.get("drawerDraweeCode"));
        waitForRow("CHQ1001");
    }

    /** Fills the posting group dialog that is showing and presses its button. */
    private static void groupDialog(String name, String button) {
        // Waits for the name field, then for the account list to fill. It takes the first account
        // containing Trade Creditors, or the first account when none does.
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .text-field").tryQuery().isPresent());
        App.ROBOT.interact(() -> App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(name));
        ComboBox<Object> account = App.ROBOT.lookup(".dialog-pane .combo-box").query();
        App.waitUntil(() -> !account.getItems().isEmpty());
        App.ROBOT.interact(() -> account.setValue(account.getItems().stream().filter(a -> String.valueOf(a).contains("Trade Creditors")).findFirst().orElse(account.getItems().get(0))));
        answer(button);
    }

    @Test
    void vendorPostingGroupsAndServicesAreCreatedAndEdited() {
        Node groups = app.open("Vendors", "Vendor Posting Groups");
        App.ROBOT.clickOn("#addPostingGroup");
        groupDialog("Import Creditors", "Create");
        // The code is kept so the row can be found again after the rename changes its name.
        Object code = one("postinggroups", "category", 2, "name", "Import Creditors").get("code");
        TableView<classes.PostingGroup> table = App.ROBOT.from(groups).lookup("#allPostingGroups").query();
        App.waitUntil(() -> table.getItems().stream().anyMatch(g -> g.getName().equals("Import Creditors")));
        App.ROBOT.interact(() -> table.getSelectionModel().select(table.getItems().stream().filter(g -> g.getName().equals("Import Creditors")).findFirst().get()));
        App.ROBOT.clickOn("#editPostingGroup");
        groupDialog("Foreign Creditors", "Edit");
        assertEquals("Foreign Creditors", one("postinggroups", "code", code).get("name"));

        Node services = app.open("Vendors", "Vendor Services");
        App.ROBOT.clickOn("#addChargeItem");
        Stage card = window("Add Charge Item");
        type(card, "#description", "Loading Fees");
        // Accepts any account, so the first one offered is picked.
        pick(card, "#account", a -> true);
        click(card, "#addChargeItem");
        App.waitUntil(() -> gone("Add Charge Item"));
        Object service = one("chargeitems", "category", 2, "description", "Loading Fees").get("code");
        TableView<classes.ChargeItem> items = App.ROBOT.from(services).lookup("#allChargeItems").query();
        App.waitUntil(() -> items.getItems().stream().anyMatch(i -> "Loading Fees".equals(i.getName())));
        App.ROBOT.interact(() -> items.getSelectionModel().select(items.getItems().stream().filter(i -> "Loading Fees".equals(i.getName())).findFirst().get()));
        App.ROBOT.clickOn("#editChargeItem");
        Stage edit = window("Edit Charge Item");
        type(edit, "#description", "Offloading Fees");
        click(edit, "#addChargeItem");
        App.waitUntil(() -> gone("Edit Charge Item"));
        assertEquals("Offloading Fees", one("chargeitems", "code", service).get("description"));
    }
}
