/*
 * Drives the Receivables screens end to end: customers, proforma and sales invoices, credit notes,
 * receipts, cheques, posting groups, charge items and file attachments. Each test opens a list
 * with app.open, creates or edits through a card window found by its title, and answers the
 * dialogs that follow. It then checks the stored rows through App.fetch and one, and finally the
 * list that should now show the record. Several tests depend on records they do not create: the
 * customer Walk-in Customer, stored as CUST0001, and a posted invoice numbered SD0000.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.Predicate;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.App;

/** The Receivables sidebar jobs, each through its list, its card and the stand-in. */
class ReceivablesTest extends App.Session {

    /**
     * Looks the table up only inside the main content area, so a card window holding a table with
     * the same id is not matched. The cast is unchecked, so T is whatever the caller assigns.
     */
    @SuppressWarnings("unchecked")
    private <T> TableView<T> table(String id) {
        return (TableView<T>) App.ROBOT.from(app.content()).lookup(id).query();
    }

    /**
     * Passes the content table with that id and the row text to select and returns what select
     * gives back. The explicit type witness lets the caller receive the row as its own type.
     */
    private <T> T waitForRow(String id, String text) {
        return select(this.<T>table(id), text);
    }

    /**
     * The row is selected first because the Edit button acts on the selected row of the main list.
     */
    private void editRow(String text) {
        waitForRow("#allEntriesTable", text);
        App.ROBOT.clickOn("#editRecord");
    }

    /** Opens a new sales document from its list, picks the seeded customer and returns the card. */
    private Stage salesDocument(String item, String title) {
        app.open("Receivables", item);
        App.ROBOT.clickOn("#newRecord");
        Stage card = window(title);
        pick(card, "#customer", "Walk-in Customer");
        return card;
    }

    /**
     * Adds one line and returns the card's document number, read from the invoiceNo link only
     * after the new row is listed. A null price leaves the unit price field untouched, which is
     * how stocked items are added; services pass their own price.
     */
    private static String addLine(Stage card, String type, String item, String price, String qty) {
        TableView<?> lines = in(card, "#invoiceLines");
        // The row count is taken before the click so the wait below can tell the new line from
        // those already listed; two calls in a row expect 0 to 1, then 1 to 2.
        int before = lines.getItems().size();
        pick(card, "#type", type);
        pick(card, "#item", item);
        if (price != null) {
            type(card, "#unitPrice", price);
        }
        type(card, "#quantity", qty);
        click(card, "#addLine");
        App.waitUntil(() -> lines.getItems().size() == before + 1);
        return ((Hyperlink) in(card, "#invoiceNo")).getText();
    }

    /**
     * Compares values whose stored type may differ. String.valueOf turns 3, 3.0 or "3" into text
     * that parses to 3.0, so equality does not depend on Integer versus Double. A null becomes
     * "null" and throws NumberFormatException.
     */
    private static double num(Object o) {
        return Double.parseDouble(String.valueOf(o));
    }

    /**
     * Callers wrap this in String.valueOf before calling contains, so a pane with no message yet
     * gives "null" rather than a NullPointerException.
     */
    private static String message(Stage s) {
        return ((NotificationPane) in(s, "#notificationPane")).getText();
    }

    /**
     * Three phases share one customer. A save with only a phone number must be refused with a
     * message naming Customer Name and must add no row. A full save must assign a CUST number. An
     * edit must change the phone while the credit period keeps its stored value.
     */
    @Test
    void customerIsCreatedThenEditedAndAMissingFieldSavesNothing() {
        app.open("Receivables", "All Customers");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Customer");
        type(card, "#phoneNumber", "0711222333");
        // The count is taken before the refused save so the later assert proves nothing was
        // written, not just that a message appeared.
        int before = App.fetch("customer").size();
        click(card, "#addCustomer");
        App.waitUntil(() -> String.valueOf(message(card)).contains("Customer Name"));
        assertEquals(before, App.fetch("customer").size());

        type(card, "#firstName", "Acme Traders");
        type(card, "#idNumber", "CPR-12345");
        type(card, "#kraPin", "P051234567X");
        type(card, "#creditPeriod", "30");
        pick(card, "#postingGroup", "Trade Debtors");
        // The date is set through interact because JavaFX controls must be changed on the FX
        // thread.
        App.ROBOT.interact(() -> ((DatePicker) in(card, "#dateOfBirth")).setValue(LocalDate.of(2015, 3, 1)));
        click(card, "#addCustomer");
        Label no = in(card, "#customerNo");
        // The number label is filled only after a successful save, so waiting for the CUST prefix
        // also waits for the save.
        App.waitUntil(() -> no.getText() != null && no.getText().startsWith("CUST"));
        assertEquals("Acme Traders", one("customer", "customerNumber", no.getText()).get("name"));
        click(card, "#reset");

        // Reopening from the list, not from the open card, checks that the stored record loads
        // into a new card: the credit period typed as 30 must read back as the text "30".
        editRow(no.getText());
        Stage edit = window("Customer");
        assertEquals("30", ((TextField) in(edit, "#creditPeriod")).getText());
        type(edit, "#phoneNumber", "0799000111");
        click(edit, "#addCustomer");
        App.waitUntil(() -> "0799000111".equals(one("customer", "customerNumber", no.getText()).get("phoneNo")));
        // The credit period is typed as text but read back from the store as the number 30.0.
        assertEquals(30.0, one("customer", "customerNumber", no.getText()).get("creditPeriod"));
    }

    /**
     * Two lines are added and the proforma is converted to a standard invoice. The test then
     * checks both sides: the quote is marked Converted, and a new SalesInvoice header for CUST0001
     * has a quoteNo pointing back at it and holds the 2 copied lines. Each list must show its
     * record.
     */
    @Test
    void proformaInvoiceWithLinesIsConvertedToASalesInvoice() {
        Stage card = salesDocument("Proforma Invoice", "Proforma Invoice");
        addLine(card, "Items", "Sample Item", null, "2");
        // Both calls read the same header number, so keeping only the second return is enough to
        // name the proforma.
        String quote = addLine(card, "Items", "Sample Item", null, "3");
        click(card, "#convertQuote");
        answer("Standard Invoice");
        // The card closing marks the end of the conversion, so stored rows are read only after it.
        App.waitUntil(() -> gone("Proforma Invoice"));
        assertEquals("Converted", one("salesheader", "docNo", quote).get("status"));
        // The fetch by quoteNo is filtered again on that field, and get() fails the test when no
        // header matches, so the invoice used below is the one made from this quote.
        Map<String, Object> invoice = App.fetch("salesheader", "quoteNo", quote).stream().filter(h -> quote.equals(h.get("quoteNo"))).findFirst().get();
        assertEquals("SalesInvoice", invoice.get("document_type"));
        assertEquals("CUST0001", invoice.get("customerNo"));
        assertEquals(2, App.fetch("salesline", "docNo", invoice.get("docNo")).size());
        app.open("Receivables", "Converted Proforma Invoice");
        waitForRow("#allEntriesTable", quote);
        app.open("Receivables", "Sales Invoices");
        waitForRow("#allEntriesTable", (String) invoice.get("docNo"));
    }

    @Test
    void salesInvoiceWithItemAndServiceLinesIsEditedAndPosted(@TempDir Path home) throws Exception {
        Stage card = salesDocument("Sales Invoices", "Sales Invoice");
        addLine(card, "Items", "Sample Item", null, "2");
        String no = addLine(card, "Services", "Delivery Charges", "500", "1");
        // The entry row still shows Services while the item line is edited.
        App.ROBOT.clickOn((Node) App.ROBOT.from((Node) in(card, "#invoiceLines")).lookup(".table-row-cell .table-cell")
                .match((javafx.scene.control.TableCell<?, ?> c) -> "colEdit".equals(c.getTableColumn().getId())).lookup(".button").query());
        // query returns the first matching cell, the one in the top row, which holds the item line
        // added first.
        Stage edit = window("Edit Sales");
        type(edit, "#quantity", "5");
        click(edit, "#save");
        // The comparison uses Double.valueOf(5), so the stored quantity must come back as a
        // Double; an Integer 5 would not match.
        App.waitUntil(() -> App.fetch("salesline", "docNo", no).stream().anyMatch(l -> Double.valueOf(5).equals(l.get("quantity"))));
        assertTrue(App.fetch("salesline", "docNo", no).stream().anyMatch(l -> "Services".equals(l.get("itemType"))));

        click(card, "#postInvoice");
        answer("OK");
        // The real home is saved before the swap and put back in finally, so a failed PDF
        // assertion cannot leave later tests writing into the temporary folder.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            // The template answer is given only after user.home points at the temp folder; the
            // saved file is then read from there.
            answer("A4 Template");
            // The stand-in has no customer balance, so the printed invoice shows none rather than 0.0.
            Predicate<Window> savedAt = w -> w.getScene().getRoot() instanceof DialogPane d && d.getContentText().contains("saved at");
            App.waitUntil(() -> Window.getWindows().stream().anyMatch(savedAt));
            Window saved = Window.getWindows().stream().filter(savedAt).findFirst().get();
            // The dialog text carries a message with the file path. Cutting it from the first
            // occurrence of the temp folder's path leaves just the file path, which holds only
            // while the path ends the message.
            String path = ((DialogPane) saved.getScene().getRoot()).getContentText();
            App.ROBOT.interact(saved::hide);
            // Runs of whitespace collapse to one space, so the label and value match as
            // "Outstanding Balance: 0.0" however the PDF spaces them.
            String text = new PdfTextExtractor(new PdfReader(path.substring(path.indexOf(home.toString())))).getTextFromPage(1).replaceAll("\\s+", " ");
            assertTrue(text.contains("Outstanding Balance:") && !text.contains("Outstanding Balance: 0.0"), text);
        } finally {
            System.setProperty("user.home", realHome);
        }
        // This answer comes after the finally block, so it is given with user.home already
        // restored.
        answer("Cancel");
        App.waitUntil(() -> gone("Sales Invoice"));
        // posted is compared to Boolean true, so the stored flag must be a boolean, not 1 or
        // "true".
        assertEquals(true, one("salesheader", "docNo", no).get("posted"));
        app.open("Receivables", "Posted Sales Invoices");
        waitForRow("#allEntriesTable", no);
    }

    /**
     * The note is raised against an invoice whose number starts with SD0000 and sent for approval,
     * which moves it to Pending and closes the card. It is then reopened from the Pending list and
     * posted, and the posted note must keep its invoice reference.
     */
    @Test
    void creditNoteAgainstAPostedInvoiceIsSentForApprovalAndPosted() {
        Stage card = salesDocument("Credit Note", "Credit Note");
        pick(card, "#invoice", (String i) -> i.startsWith("SD0000"));
        Hyperlink no = in(card, "#invoiceNo");
        // Picking the invoice must save the note by itself. The test waits for both a document
        // number and the "Record saved" message before adding a line, because the line is stored
        // under that number in credit_note_lines.
        App.waitUntil(() -> !no.getText().isEmpty() && String.valueOf(message(card)).contains("Record saved"));
        addLine(card, "Items", "Sample Item", null, "1");
        assertEquals(1, App.fetch("credit_note_lines", "creditNoteNo", no.getText()).size());
        click(card, "#sendApproval");
        answer("OK");
        App.waitUntil(() -> gone("Credit Note"));
        assertEquals("Pending", one("salesheader", "docNo", no.getText()).get("status"));

        app.open("Receivables", "Pending Credit Note");
        editRow(no.getText());
        Stage pending = window("Credit Note");
        click(pending, "#postInvoice");
        answer("OK");
        answer("None");
        App.waitUntil(() -> gone("Credit Note"));
        Map<String, Object> note = one("salesheader", "docNo", no.getText());
        assertEquals(true, note.get("posted"));
        assertTrue(String.valueOf(note.get("invoice")).startsWith("SD0000"));
        app.open("Receivables", "Posted Credit Note");
        waitForRow("#allEntriesTable", no.getText());
    }

    /**
     * A 4000 receipt from CUST0001 with the 2% withholding type is allocated to invoice SD0000 and
     * posted. It is then found in the posted list, reopened, and voided with the reason Wrong
     * Entry, which sets reversed and puts it in the voided list.
     */
    @Test
    void customerReceiptAllocatedToAnInvoiceIsPostedThenVoided() {
        app.open("Receivables", "Customer Receipts");
        App.ROBOT.clickOn("#newReceipt");
        Stage card = window("Create Customer Receipt");
        pick(card, "#bank", "Main Bank");
        pick(card, "#paymentMethod", "Bank Transfer");
        pick(card, "#paymentType", "V.A.T. Withholding 2%");
        pick(card, "#myCustomer", "Walk-in Customer");
        type(card, "#amount", "4000");
        TableView<classes.CustomerReceiptLines> lines = in(card, "#allLines");
        // The expected amount to apply is 4000 * 116 / 114.0. The int product 464000 is exact, and
        // the double division gives about 4070.175. The test compares with ==, so the card must
        // compute the same double, and it waits because the lines fill in after the amount is
        // typed.
        App.waitUntil(() -> lines.getItems().stream().anyMatch(l -> "SD0000".equals(l.getInvoiceNo()) && l.getAmountToApplyDouble() == 4000 * 116 / 114.0));
        click(card, "#postReceipt");
        answer("OK");
        App.waitUntil(() -> gone("Create Customer Receipt"));
        // The receipt number is not known until this row is read, so the row is found by customer
        // and amount together.
        Map<String, Object> receipt = one("customerreceipts", "customerNo", "CUST0001", "amount", 4000);
        assertEquals(true, receipt.get("posted"));
        assertTrue(String.valueOf(receipt.get("lines")).contains("SD0000"));
        String no = (String) receipt.get("receiptNo");

        app.open("Receivables", "Posted Customer Receipts");
        waitForRow("#allReceipts", no);
        App.ROBOT.clickOn("#editReceipt");
        Stage edit = window("Edit Receipt");
        ComboBox<?> type = in(edit, "#paymentType");
        // The combo's items load after the window opens, so its value is checked only once they
        // are present.
        App.waitUntil(() -> !type.getItems().isEmpty());
        assertEquals("V.A.T. Withholding 2%", String.valueOf(type.getValue()));
        click(edit, "#voidReceipt");
        answer("Wrong Entry");
        App.waitUntil(() -> gone("Edit Receipt"));
        assertEquals(true, one("customerreceipts", "receiptNo", no).get("reversed"));
        app.open("Receivables", "Voided Customer Receipts");
        waitForRow("#allEntriesTable", no);
    }

    @Test
    void customerChequeIsRecorded() {
        app.open("Receivables", "Customer Cheque Register");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Customer Cheque");
        pick(card, "#drawerDrawee", "Walk-in Customer");
        type(card, "#chequeNo", "CUS7001");
        type(card, "#amount", "1500");
        App.ROBOT.interact(() -> ((DatePicker) in(card, "#maturityDate")).setValue(LocalDate.now().plusDays(10)));
        click(card, "#saveChanges");
        App.waitUntil(() -> gone("Customer Cheque"));
        Map<String, Object> cheque = one("cheque_register", "chequeNo", "CUS7001");
        assertEquals("CUSTOMER", cheque.get("type"));
        assertEquals("CUST0001", cheque.get("drawerDraweeCode"));
        waitForRow("#allEntriesTable", "CUS7001");
    }

    /** Fills the open posting group dialog and presses its button. */
    private static void groupDialog(String name, String button) {
        // Waits for the combo box before filling, then sets the name and account together on the
        // FX thread. The account must be named exactly Trade Debtors, or get() fails the test.
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .combo-box").tryQuery().isPresent());
        App.ROBOT.interact(() -> {
            App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(name);
            ComboBox<Object> account = App.ROBOT.lookup(".dialog-pane .combo-box").query();
            account.setValue(account.getItems().stream().filter(a -> String.valueOf(a).equals("Trade Debtors")).findFirst().get());
        });
        answer(button);
    }

    /**
     * The new group is stored with category 1.0. Editing renames it in place: the code stays the
     * same, compared through num, and no row keeps the old name.
     */
    @Test
    void customerPostingGroupIsCreatedAndEdited() {
        app.open("Receivables", "Customer Posting Groups");
        App.ROBOT.clickOn("#addPostingGroup");
        groupDialog("Export Debtors", "Create");
        Map<String, Object> group = one("postinggroups", "name", "Export Debtors");
        assertEquals(1.0, group.get("category"));
        waitForRow("#allPostingGroups", "Export Debtors");
        App.ROBOT.clickOn("#editPostingGroup");
        groupDialog("Foreign Debtors", "Edit");
        App.waitUntil(() -> App.fetch("postinggroups", "name", "Foreign Debtors").size() == 1);
        assertEquals(num(group.get("code")), num(one("postinggroups", "name", "Foreign Debtors").get("code")));
        assertEquals(0, App.fetch("postinggroups", "name", "Export Debtors").size());
        waitForRow("#allPostingGroups", "Foreign Debtors");
    }

    @Test
    void customerServiceIsCreatedAndEdited() {
        app.open("Receivables", "Customer Services");
        App.ROBOT.clickOn("#addChargeItem");
        Stage card = window("Add Charge Item");
        type(card, "#description", "Installation Fee");
        pick(card, "#account", "Sales");
        type(card, "#amount", "2500");
        click(card, "#addChargeItem");
        App.waitUntil(() -> gone("Add Charge Item"));
        Map<String, Object> item = one("chargeitems", "name", "Installation Fee");
        assertEquals(1.0, item.get("category"));
        waitForRow("#allChargeItems", "Installation Fee");
        App.ROBOT.clickOn("#editChargeItem");
        Stage edit = window("Edit Charge Item");
        type(edit, "#amount", "3000");
        click(edit, "#addChargeItem");
        App.waitUntil(() -> gone("Edit Charge Item"));
        Map<String, Object> edited = one("chargeitems", "name", "Installation Fee");
        assertEquals(3000.0, edited.get("amount"));
        assertEquals("4000", edited.get("accountNo"));
        assertEquals(num(item.get("code")), num(edited.get("code")));
    }

    @Test
    void fileIsAttachedToAnInvoiceAndListed() throws Exception {
        app.open("Receivables", "Posted Sales Invoices");
        editRow("SD0000");
        Stage card = window("Sales Invoice");
        File file = File.createTempFile("delivery", ".txt");
        Files.writeString(file.toPath(), "signed delivery note");
        // The platform's file dialog holds the FX thread. Under Xvfb (no window manager) keys go to
        // the window under the pointer only while no JavaFX window holds the focus, so a throwaway
        // stage takes and drops it, and the button fires outside a mouse press.
        App.ROBOT.interact(() -> {
            Stage focus = new Stage();
            focus.show();
            focus.requestFocus();
            focus.hide();
        });
        // fire is queued with runLater rather than run through interact, because the dialog it
        // opens blocks the FX thread and a waiting call would not return.
        javafx.application.Platform.runLater(((ButtonBase) in(card, "#uploadFile"))::fire);
        // Nothing signals that the dialog is up, so a fixed two-second pause gives it time to open
        // before keys are sent.
        Thread.sleep(2000);
        // The path is placed on the clipboard so it can be pasted whole instead of typed key by
        // key.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(file.getAbsolutePath()), null);
        java.awt.Robot keys = new java.awt.Robot();
        keys.setAutoDelay(100);
        // Puts the pointer at that screen point so that, as noted above, keystrokes reach the
        // window under it.
        keys.mouseMove(640, 512);
        // Each stroke presses its keys in order and releases them in reverse, so Control stays
        // down while A or V is struck. The sequence is slash, select all, paste, then Enter.
        for (int[] stroke : new int[][] {{KeyEvent.VK_SLASH}, {KeyEvent.VK_CONTROL, KeyEvent.VK_A}, {KeyEvent.VK_CONTROL, KeyEvent.VK_V}, {KeyEvent.VK_ENTER}}) {
            for (int k : stroke) {
                keys.keyPress(k);
            }
            for (int k = stroke.length - 1; k >= 0; k--) {
                keys.keyRelease(stroke[k]);
            }
        }
        TableView<?> files = in(card, "#allFilesTable");
        App.waitUntil(() -> files.getItems().size() == 1);
        assertEquals(file.getName(), ((Hyperlink) in(card, "#allFilesTable .hyperlink")).getText());
        // The attachment row is found by documentId SD0000, and documentJson holds the file bytes
        // as Base64: decoding must give back exactly the text written above.
        Map<String, Object> stored = one("files", "documentId", "SD0000");
        assertEquals(file.getName(), stored.get("fileName"));
        assertEquals("signed delivery note", new String(java.util.Base64.getDecoder().decode((String) stored.get("documentJson"))));
    }
}
