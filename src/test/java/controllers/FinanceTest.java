/*
 * Drives the Finance screens of the running app with the TestFX robot, one test per job, and
 * checks the outcome against records read back from the Backend with App.fetch. The private
 * helpers build on each other. create opens a sidebar list and its new-record card. row waits for
 * a list record whose JSON contains a text and selects it. edit selects such a row and opens its
 * card, and one asserts that a fetch matches exactly one record. The tests rely on records the
 * Backend already holds, such as a bank, accounts, regions, charge items and the posted journal
 * JNL0000.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import classes.Account;
import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import support.App;

/** The Finance sidebar jobs, each through its list or screen, its card and the stand-in. */
class FinanceTest extends App.Session {

    /** Waits for the report made by a filter window and checks its file. */
    private static void report() {
        // The message has to name a path after the fixed prefix, and that file has to exist, so
        // either an error dialog or a missing file fails the test.
        String saved = answer("OK");
        assertTrue(saved.startsWith("The report is saved at "), saved);
        assertTrue(Files.exists(Paths.get(saved.substring("The report is saved at ".length()))), saved);
    }

    /** Selects the list row whose record carries the text and returns it as JSON. */
    private String row(String text) {
        // Looking only inside the app's content pane keeps tables in other open windows from
        // matching.
        TableView<Object> t = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        // Matching each record's Gson JSON finds a record by any field's value without knowing its
        // class. The wait covers the list still loading from the server.
        App.waitUntil(() -> t.getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(text)));
        Object row = t.getItems().stream().filter(r -> new Gson().toJson(r).contains(text)).findFirst().get();
        // Selecting through the selection model inside interact runs on the FX thread and doesn't
        // need the row to be scrolled into view.
        App.ROBOT.interact(() -> t.getSelectionModel().select(row));
        return new Gson().toJson(row);
    }

    /**
     * The card opened depends on the list; the title picks which window to wait for.
     */
    private Stage edit(String text, String title) {
        row(text);
        App.ROBOT.clickOn("#editRecord");
        return window(title);
    }

    private Stage create(String item, String title) {
        app.open("Finance", item);
        App.ROBOT.clickOn("#newRecord");
        return window(title);
    }

    private static Map<String, Object> one(String type, Object... keysAndValues) {
        // Fails with the fetched rows in the message when the filter matches none or several, so a
        // duplicate record is caught too.
        List<Map<String, Object>> rows = App.fetch(type, keysAndValues);
        assertEquals(1, rows.size(), rows.toString());
        return rows.get(0);
    }

    private static <T> TreeItem<T> find(TreeItem<T> from, Predicate<T> which) {
        for (TreeItem<T> c : from.getChildren()) {
            // Depth-first search: a matching child is returned at once, otherwise its subtree is
            // searched. It returns null when nothing matches, which the waits treat as not loaded
            // yet.
            TreeItem<T> hit = which.test(c.getValue()) ? c : find(c, which);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    @Test
    void bankReconciliationIsOpenedFromABankOfTheBanksList() {
        app.open("Finance", "Banks");
        row("Main Bank");
        // The reconciliation is reached from the Banks list with a bank selected, not from its own
        // sidebar entry.
        App.ROBOT.clickOn("Bank Reconciliation");
        Stage rec = window("Bank Reconciliation");
        pick(rec, "#bank", "Main Bank");
        date(rec, "#fromDate", LocalDate.of(2024, 1, 1));
        date(rec, "#toDate", LocalDate.of(2024, 1, 31));
        click(rec, "#save");
        // The number appears only after the save succeeds, so its REC prefix marks completion
        // before the record is fetched.
        App.waitUntil(() -> text(rec, "#reconNumber").startsWith("REC"));
        Map<String, Object> stored = one("bankreconciliation", "recNo", text(rec, "#reconNumber"));
        assertEquals("1", stored.get("bankCode"));
        assertEquals("2024-01-31", stored.get("toDate"));
    }

    @Test
    void bankBalanceIsRecordedAndListed() {
        Stage card = create("Bank Balances", "Bank Balance");
        pick(card, "#bank", "Main Bank");
        date(card, "#balanceDate", LocalDate.of(2024, 2, 29));
        type(card, "#bankBalance", "125000");
        click(card, "#save");
        App.waitUntil(() -> gone("Bank Balance"));
        // The new balance is found in the list by its date and must carry both the bank name and
        // the amount.
        String listed = row("2024-02-29");
        assertTrue(listed.contains("\"bankName\":\"Main Bank\"") && listed.contains("125000"), listed);
    }

    @Test
    void bankLoanIsCreatedThenRepaid() {
        Stage card = create("Bank Loans", "Bank Loan");
        date(card, "#loanDate", LocalDate.of(2024, 3, 1));
        type(card, "#loanName", "Working Capital Loan");
        type(card, "#loanAmount", "200000");
        type(card, "#monthlyInstallments", "10000");
        pick(card, "#bankReceivingFunds", "Main Bank");
        click(card, "#createLoan");
        App.waitUntil(() -> gone("Bank Loan"));
        // The loan's account number, read from its list row, is the key the repayment is later
        // fetched by.
        String loanNo = new Gson().fromJson(row("Working Capital Loan"), Account.class).getAccountNumber();

        Stage pay = edit("Working Capital Loan", "Bank Loan Repayment");
        date(pay, "#repaymentDate", LocalDate.of(2024, 4, 1));
        pick(pay, "#payingBank", "Main Bank");
        type(pay, "#interestAmount", "1500");
        type(pay, "#principalAmount", "10000");
        // The card derives both totals: interest 1500 plus principal 10000 gives 11,500.00, and
        // the 200000 loan less the 10000 principal leaves 190,000.00.
        assertEquals("11,500.00", text(pay, "#totalRepayment"));
        assertEquals("190,000.00", text(pay, "#loanBalance"));
        click(pay, "#createPayment");
        App.waitUntil(() -> gone("Bank Loan Repayment"));
        // Compared as 10000.0 because the fetched record holds the number as a double.
        assertEquals(10000.0, one("loan_repayment", "accountNo", loanNo).get("principal"));
    }

    @Test
    void projectIsCreatedAndEditedAndRegionsAndTransactionTypesAreListed() {
        Stage card = create("Projects", "Project");
        type(card, "#projectName", "Borehole Drilling");
        date(card, "#startDate", LocalDate.of(2024, 5, 1));
        click(card, "#saveChanges");
        App.waitUntil(() -> gone("Project"));
        // The id is assigned on save, so it is read from the list to check the edit against the
        // same record.
        String id = (String) new Gson().fromJson(row("Borehole Drilling"), Map.class).get("projectId");

        Stage edit = edit("Borehole Drilling", "Project");
        // The edit card shows the same id, showing that it opened the saved record and not a blank
        // one.
        assertEquals(id, text(edit, "#projectId"));
        type(edit, "#projectName", "Borehole Drilling Phase 2");
        click(edit, "#saveChanges");
        App.waitUntil(() -> gone("Project"));
        assertEquals("Borehole Drilling Phase 2", one("project", "projectId", id).get("projectName"));

        // Regions and transaction types are only checked for listing a known record.
        app.open("Finance", "Regions");
        row("Central");
        app.open("Finance", "Transaction Types");
        row("General entry");
    }

    @Test
    void pettyCashVoucherWithALineIsPostedThenReversed() {
        Stage card = create("Petty Cash Vouchers", "Petty Cash Voucher");
        pick(card, "#bank", "Main Bank");
        type(card, "#payee", "John Kamau");
        pick(card, "#chargeItem", "Office Tea");
        // Choosing a charge item fills the description with that item's name.
        assertEquals("Office Tea", ((TextField) in(card, "#description")).getText());
        type(card, "#amount", "450");
        click(card, "#addLine");
        TableView<?> lines = in(card, "#allItems");
        App.waitUntil(() -> lines.getItems().size() == 1);
        // The voucher number is read before posting, because the card closes afterwards.
        String no = text(card, "#pcvNo");
        assertEquals("450.00", text(card, "#pcvTotal"));
        click(card, "#postPCV");
        // Posting shows a dialog that has to be closed with OK before the card goes away.
        answer("OK");
        App.waitUntil(() -> gone("Petty Cash Voucher"));

        app.open("Finance", "Posted Petty Cash Vouchers");
        Stage posted = edit(no, "Petty Cash Voucher");
        App.waitUntil(() -> ((TableView<?>) in(posted, "#allItems")).getItems().size() == 1);
        click(posted, "#reverse");
        answer("OK");
        App.waitUntil(() -> gone("Petty Cash Voucher"));
        // The reversed voucher keeps its record with the reversed flag set, and it then appears in
        // the reversed list.
        assertEquals(true, one("pettycashvoucher", "pcvNo", no).get("reversed"));
        app.open("Finance", "Reversed Petty Cash Vouchers");
        row(no);
    }

    @Test
    void imprestVoucherWithLinesIsPosted() {
        Stage card = create("Imprest Vouchers", "Imprest Voucher");
        pick(card, "#staff", "Jane Doe");
        pick(card, "#region", "Central");
        pick(card, "#payingBank", "Main Bank");
        type(card, "#purposeOfImprest", "Field visit to Nakuru depot");
        date(card, "#postingDate", LocalDate.of(2024, 6, 3));
        date(card, "#fromDate", LocalDate.of(2024, 6, 4));
        date(card, "#toDate", LocalDate.of(2024, 6, 6));
        pick(card, "#item", "Per Diem");
        type(card, "#quantity", "3");
        click(card, "#addItem");
        TableView<?> lines = in(card, "#allItems");
        App.waitUntil(() -> lines.getItems().size() == 1);
        // The line added from the item and quantity is found in the table by its cell text.
        assertEquals("Per Diem", App.ROBOT.from(lines).lookup(".table-cell").match((Labeled c) -> "Per Diem".equals(c.getText())).queryLabeled().getText());
        String no = text(card, "#imprestNo");
        click(card, "#post");
        answer("OK");
        App.waitUntil(() -> gone("Imprest Voucher"));
        Map<String, Object> stored = one("salesheader", "docNo", no);
        // An imprest voucher is stored as a salesheader record with document_type imprest, and
        // posting sets posted.
        assertEquals(true, stored.get("posted"));
        assertEquals("imprest", stored.get("document_type"));
        app.open("Finance", "Posted Imprest Vouchers");
        assertTrue(row(no).contains("Field visit to Nakuru depot"));
        // A posted voucher opens with its add-item button disabled, so no lines can be added to
        // it.
        assertTrue(((Node) in(edit(no, "Imprest Voucher"), "#addItem")).isDisabled());
    }

    @Test
    void glAccountIsCreatedEditedAndSearchedAndItsEntriesShown() {
        app.open("Finance", "Chart of Accounts");
        TreeTableView<Account> tree = App.ROBOT.from(app.content()).lookup("#accountsTreeView").query();
        // The tree loads asynchronously, so the test waits until a known account appears in it.
        App.waitUntil(() -> tree.getRoot() != null && find(tree.getRoot(), a -> "Cash at Bank".equals(a.getAccountName())) != null);
        App.ROBOT.clickOn("#newAccount");
        Stage card = window("New G/L Account");
        type(card, "#accountName", "Fuel Expenses");
        pick(card, "#accountType", "Income Statement");
        pick(card, "#accountCategory", "Expenses");
        pick(card, "#accountSubCategory", "Operating Expenses");
        pick(card, "#accountGroup", "Administrative Expenses");
        click(card, "#addAccount");
        App.waitUntil(() -> gone("New G/L Account"));
        // The new account is found by name, because its number is assigned by the server.
        App.waitUntil(() -> find(tree.getRoot(), a -> "Fuel Expenses".equals(a.getAccountName())) != null);
        TreeItem<Account> fuel = find(tree.getRoot(), a -> "Fuel Expenses".equals(a.getAccountName()));
        String no = fuel.getValue().getAccountNumber();

        App.ROBOT.interact(() -> tree.getSelectionModel().select(fuel));
        App.ROBOT.clickOn("#editAccount");
        Stage edit = window("Edit G/L Account");
        // On an existing account the number field isn't editable.
        assertFalse(((TextField) in(edit, "#accountNumber")).isEditable());
        // Waiting for the group to be filled in keeps the save from sending the card before its
        // lookups have loaded.
        App.waitUntil(() -> ((ComboBox<?>) in(edit, "#accountGroup")).getValue() != null);
        type(edit, "#accountName", "Fuel and Oil");
        click(edit, "#addAccount");
        App.waitUntil(() -> gone("Edit G/L Account"));
        Map<String, Object> stored = one("glaccount", "accountNumber", no);
        assertEquals("Fuel and Oil", stored.get("accountName"));
        // The group chosen at creation survives the edit; the value comes back as a double.
        assertEquals(6.0, stored.get("accountGroup"));

        // The reloaded tree replaces the old one whole, so the selection is made in the new tree.
        App.waitUntil(() -> find(tree.getRoot(), a -> "Fuel and Oil".equals(a.getAccountName())) != null);
        App.ROBOT.interact(() -> tree.getSelectionModel().select(find(tree.getRoot(), a -> "Cash at Bank".equals(a.getAccountName()))));
        App.ROBOT.clickOn("#showEntries");
        TableView<?> entries = in(window("Show Entries"), "#allEntries");
        // The selected account has exactly one ledger entry, from the journal JNL0000 that the
        // Backend already holds.
        App.waitUntil(() -> entries.getItems().size() == 1);
        assertTrue(new Gson().toJson(entries.getItems()).contains("JNL0000"));

        // Typing into the search field filters the tree; setText inside interact runs on the FX
        // thread.
        App.ROBOT.interact(() -> ((TextField) App.ROBOT.lookup("#search").query()).setText("trade"));
        assertTrue(tree.getRoot().getChildren().size() >= 2);
        // At least two top-level items must remain, and each must contain the term, ignoring case.
        assertTrue(tree.getRoot().getChildren().stream().allMatch(i -> i.getValue().getAccountName().toLowerCase().contains("trade")));
    }

    @Test
    void journalWithLinesIsPostedThenReversed() {
        Stage card = create("Open Journals", "Journal");
        date(card, "#journalDate", LocalDate.of(2024, 7, 1));
        pick(card, "#accountType", "glaccount");
        pick(card, "#account", "Cash at Bank");
        type(card, "#description", "Petty cash float");
        type(card, "#amount", "-250");
        click(card, "#addLine");
        TableView<?> lines = in(card, "#allLines");
        App.waitUntil(() -> lines.getItems().size() == 1);
        // The number is read once the first line exists, and the second line is added to the same
        // journal.
        String no = text(card, "#journalNo");
        pick(card, "#account", "Office Expenses");
        pick(card, "#transactionType", "General entry");
        type(card, "#description", "Petty cash float");
        type(card, "#amount", "250");
        click(card, "#addLine");
        App.waitUntil(() -> lines.getItems().size() == 2);
        // The lines are -250 and +250, so the journal totals 0.00 before posting.
        assertEquals("0.00", text(card, "#totalAmount"));
        // The line is already stored before posting, found by journal number and account number.
        assertEquals("Office Expenses", one("journalline", "journalNo", no, "accountNo", "5100").get("accountName"));
        click(card, "#post");
        App.waitUntil(() -> gone("Journal"));

        app.open("Finance", "Posted Journals");
        Stage posted = edit(no, "Journal");
        click(posted, "#reverse");
        App.waitUntil(() -> gone("Journal"));
        // Reversal keeps the journal and sets its status, and it is then listed under Reversed
        // Journals.
        assertEquals("Reversed", one("journal", "journalNo", no).get("status"));
        app.open("Finance", "Reversed Journals");
        row(no);
    }

    /** Generates the P&L view for a period and drills down from the Sales amount. */
    private static List<?> salesEntries(Stage pnl, LocalDate from, LocalDate to) {
        date(pnl, "#startDate", from);
        date(pnl, "#endDate", to);
        TreeTableView<HashMap<?, ?>> tree = in(pnl, "#entries");
        // Clearing the root first makes the wait below see only the tree built for this period,
        // not the previous one.
        App.ROBOT.interact(() -> tree.setRoot(null));
        click(pnl, "#generate");
        App.waitUntil(() -> tree.getRoot() != null && find(tree.getRoot(), r -> "Sales".equals(r.get("accountName"))) != null);
        // The Sales amount is shown as a hyperlink; the test waits for it and then clicks it to
        // open the entries behind it.
        App.waitUntil(() -> App.ROBOT.from(tree).lookup(".hyperlink").match((Hyperlink h) -> h.getText().equals("11,600.00")).tryQuery().isPresent());
        App.ROBOT.clickOn((Node) App.ROBOT.from(tree).lookup(".hyperlink").match((Hyperlink h) -> h.getText().equals("11,600.00")).query());
        Stage shown = window("Show Entries");
        TableView<?> entries = in(shown, "#allEntries");
        // The pause lets the masker show before waiting for it to hide, so the wait can't pass
        // before loading has begun.
        App.ROBOT.sleep(1000);
        App.waitUntil(() -> !((Node) in(shown, "#masker")).isVisible());
        // The items are copied before the window closes, so the caller still has them afterwards.
        List<?> items = List.copyOf(entries.getItems());
        App.ROBOT.interact(shown::close);
        return items;
    }

    @Test
    void financialReportsRunThroughTheirScreensAndFilters() {
        app.open("Finance", "Financial Reports");
        App.ROBOT.clickOn("#pnlView");
        Stage pnl = window("PNL View");
        // One sales entry falls in the first period and none in the second, showing that the
        // drill-down uses the chosen dates.
        assertEquals(1, salesEntries(pnl, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31)).size());
        assertEquals(0, salesEntries(pnl, LocalDate.of(2024, 2, 1), LocalDate.of(2024, 2, 29)).size());
        App.ROBOT.interact(pnl::close);

        App.ROBOT.clickOn("#profitAndLossStatementSalesRep");
        Stage rep = window("Profit and Loss Statement");
        date(rep, "#fromDate", LocalDate.of(2024, 1, 1));
        date(rep, "#toDate", LocalDate.of(2024, 1, 31));
        click(rep, "#generate");
        TableView<?> table = in(rep, "#allEntries");
        // The second column is titled with the admin's display name, and the period yields three
        // rows.
        assertEquals("System Administrator", table.getColumns().get(1).getText());
        assertEquals(3, table.getItems().size());
        App.ROBOT.interact(rep::close);

        App.ROBOT.clickOn("#profitAndLossStatementGlobal");
        Stage filter = window("Profit And Loss Filter");
        date(filter, "#from", LocalDate.of(2024, 1, 1));
        date(filter, "#to", LocalDate.of(2024, 3, 31));
        click(filter, "#generate");
        report();
        press((Node) App.ROBOT.from(app.content()).lookup("#balanceSheetDetailed").query());
        Stage bs = window("Balance Sheet Filter");
        date(bs, "#date", LocalDate.of(2024, 3, 31));
        click(bs, "#generate");
        report();
        press((Node) App.ROBOT.from(app.content()).lookup("#trialBalance").query());
        Stage tb = window("Trial Balance");
        date(tb, "#from", LocalDate.of(2024, 1, 1));
        click(tb, "#generate");
        report();
    }

    @Test
    void profitAndLossLayoutIsCreatedEditedAndDeleted() {
        Stage card = create("Finance Setups", "P&L Layout");
        TableView<?> lines = in(card, "#allEntries");
        // A new layout is filled in with at least eight lines, each with an include check box.
        App.waitUntil(() -> lines.getItems().size() >= 8);
        type(card, "#pNLName", "Management PnL");
        // Ticking the sixth check box (nth counts from zero) includes one line.
        App.ROBOT.clickOn((Node) App.ROBOT.from(lines).lookup(".check-box").nth(5).query());
        click(card, "#save");
        App.waitUntil(() -> !text(card, "#pNLCode").isEmpty());
        String code = text(card, "#pNLCode");
        App.ROBOT.interact(card::close);

        Stage edit = edit("Management PnL", "P&L Layout");
        TableView<?> saved = in(edit, "#allEntries");
        App.waitUntil(() -> saved.getItems().size() >= 8 && App.ROBOT.from(saved).lookup(".check-box").match(CheckBox::isSelected).tryQuery().isPresent());
        App.ROBOT.clickOn((Node) App.ROBOT.from(saved).lookup(".check-box").nth(6).query());
        click(edit, "#save");
        // After a second box is ticked, the stored lines JSON splits into three parts on the
        // include-true marker, which means two lines are included.
        App.waitUntil(() -> String.valueOf(one("profitnloss", "code", code).get("lines")).split("\"include\":true").length == 3);
        click(edit, "#delete");
        App.waitUntil(() -> gone("P&L Layout"));
        // Delete removes the record, so fetching by its code then returns nothing.
        assertTrue(App.fetch("profitnloss", "code", code).isEmpty());
    }

    @Test
    void postedJournalNavigatesToItsLedgerEntries() {
        app.open("Finance", "Posted Journals");
        row("JNL0000");
        App.ROBOT.clickOn("#navigatePosting");
        // The navigate window is titled with the document number and lists the two general ledger
        // entries that the posting made.
        Stage nav = window("Navigate JNL0000");
        assertEquals("2024-01-31", text(nav, "#docDate"));
        TableView<?> gl = in(nav, "#allGlEntries");
        App.waitUntil(() -> gl.getItems().size() == 2);
        assertTrue(new Gson().toJson(gl.getItems()).contains("Equity Bank Loan"));
    }
}
