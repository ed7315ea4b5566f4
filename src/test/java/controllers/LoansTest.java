/*
 * Drives the Loans sidebar through the App.Session robot. Each test opens a list with app.open,
 * works the Loan Application card, then checks both the widgets and the records read back through
 * App.fetch and one. application fills a fresh card and returns its stage, and the first three
 * tests build on it. loansListed reopens a list and returns its loan numbers. Card tabs are chosen
 * by index, and table rows are deleted through their context menu. The last test only reads the
 * seeded lists and the product screen.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;
import support.App;

/** The Loans sidebar jobs, each through its list, the loan application card and the stand-in. */
class LoansTest extends App.Session {

    /**
     * Selects the card tab by position inside ROBOT.interact so the change runs on the FX thread;
     * the tests use index 2 for guarantors and 3 for collateral.
     */
    private static void tab(Stage s, int index) {
        App.ROBOT.interact(() -> ((TabPane) in(s, "#tabpane")).getSelectionModel().select(index));
    }

    /** Right-clicks the table's first row and picks Delete from its menu. */
    private static void deleteFirstRow(TableView<?> table) {
        // A TableView also draws empty filler rows whose item is null, so the match keeps only a
        // row that holds data.
        App.ROBOT.rightClickOn((Node) App.ROBOT.from(table).lookup(".table-row-cell").match((javafx.scene.control.TableRow<?> r) -> r.getItem() != null).query());
        // The context menu opens in its own popup window a moment after the right-click, so the
        // Delete label must exist before it can be clicked.
        App.waitUntil(() -> App.ROBOT.lookup(".context-menu .label").match((Labeled l) -> "Delete".equals(l.getText())).tryQuery().isPresent());
        App.ROBOT.clickOn((Node) App.ROBOT.lookup(".context-menu .label").match((Labeled l) -> "Delete".equals(l.getText())).query());
    }

    /**
     * Waits for at least one row so the numbers aren't read before the list has loaded, then
     * returns them in table order.
     */
    private List<String> loansListed(String item) {
        app.open("Loans", item);
        TableView<classes.Loan> table = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        App.waitUntil(() -> !table.getItems().isEmpty());
        return table.getItems().stream().map(classes.Loan::getLoanNumber).collect(Collectors.toList());
    }

    /** Opens a new application from the list and fills member, product, amount, installments and banks. */
    private Stage application(String member, String amount) {
        app.open("Loans", "Loans Applications List");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Loan Application");
        // The card opened from the list must be the same stage that LoanApplicationList keeps in
        // its static field.
        assertEquals(card, LoanApplicationList.stage);
        pick(card, "#member", m -> String.valueOf(m).equals(member));
        pick(card, "#loanProduct", p -> String.valueOf(p).equals("Development Loan"));
        type(card, "#loanAmount", amount);
        type(card, "#installments", "12");
        pick(card, "#payingBank", b -> String.valueOf(b).equals("Main Bank"));
        pick(card, "#disbursementMode", d -> String.valueOf(d).equals("Cheque"));
        pick(card, "#receivingBank", b -> String.valueOf(b).equals("Main Bank"));
        return card;
    }

    @Test
    void applicationWithAGuarantorAndACollateralAddedAndRemovedIsSaved() {
        Stage card = application("John Kamau", "120000");
        // The member's 100,000 shares (the amount was typed after the product); flat rate: 120,000 x 1.12 / 12.
        assertEquals("100,000.00", text(card, "#qualifyingAmount"));
        assertEquals("11,200.00", text(card, "#monthlyRepayment"));
        // Changing the product after the amount is typed makes the card recompute; 120,000 x 1.10
        // / 12 gives the 11,000.00 that follows.
        pick(card, "#loanProduct", p -> String.valueOf(p).equals("Emergency Loan"));
        assertEquals("11,000.00", text(card, "#monthlyRepayment"));
        // 100,000 less (10% interest + the seeded 2% default penalty) x 3 x 120,000.
        assertEquals("56,800.00", text(card, "#qualifyingAmount"));

        tab(card, 2);
        pick(card, "#guarantorMember", m -> String.valueOf(m).equals("Mary Wanjiku"));
        type(card, "#guarantorAmount", "20000");
        click(card, "#addGuarantor");
        TableView<classes.Guarantor> guarantors = in(card, "#guarantors");
        App.waitUntil(() -> guarantors.getItems().size() == 1);
        // The loan number is read only after the guarantor row appears, and it keys every backend
        // lookup below.
        String no = text(card, "#loanNumber");
        assertEquals("M0002", guarantors.getItems().get(0).getMemberNumber());
        // The guarantee lifts the qualifying amount by its 20,000: 56,800 + 20,000 = 76,800.
        assertEquals("76,800.00", text(card, "#qualifyingAmount"));
        deleteFirstRow(guarantors);
        App.waitUntil(() -> guarantors.getItems().isEmpty());
        // Deleting the row must remove the stored guarantor too, not just the table entry.
        assertTrue(App.fetch("loanguarantors", "loanNumber", no).isEmpty());

        tab(card, 3);
        type(card, "#vehicleNo", "KBZ 123A");
        type(card, "#vehicleValue", "500000");
        click(card, "#logBookReceived");
        click(card, "#addCollateral");
        TableView<classes.LoanCollateral> vehicles = in(card, "#vehicles1");
        App.waitUntil(() -> vehicles.getItems().size() == 1);
        // The typed "KBZ 123A" is stored without its space.
        assertEquals("KBZ123A", one("loancollateral", "loanNumber", no).get("regNo"));
        assertEquals("156,800.00", text(card, "#qualifyingAmount"));
        deleteFirstRow(vehicles);
        App.waitUntil(() -> vehicles.getItems().isEmpty());
        assertTrue(App.fetch("loancollateral", "loanNumber", no).isEmpty());

        click(card, "#save");
        // Saving keeps the product chosen last (LP02) and the repayment of 11,000.
        Map<String, Object> loan = one("loan", "loanNumber", no);
        assertEquals("M0001", ((Map<?, ?>) loan.get("member")).get("memberNumber"));
        assertEquals("LP02", ((Map<?, ?>) loan.get("loanProduct")).get("loanProductCode"));
        assertEquals(11000.0, loan.get("monthlyRepayment"));
        // A saved application stays unissued until Issue is used.
        assertEquals(false, loan.get("issued"));
        App.ROBOT.interact(card::close);
        assertTrue(loansListed("Loans Applications List").contains(no));
    }

    @Test
    void issuedLoanMovesToTheRegisterAndItsWindowCloses() {
        Stage card = application("Peter Otieno", "40000");
        click(card, "#save");
        String no = text(card, "#loanNumber");
        App.waitUntil(() -> App.fetch("loan", "loanNumber", no).size() == 1);
        App.ROBOT.interact(card::close);

        app.open("Loans", "Loans Applications List");
        TableView<classes.Loan> table = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        App.waitUntil(() -> table.getItems().stream().anyMatch(l -> no.equals(l.getLoanNumber())));
        // Selection goes through the selection model on the FX thread because the row may not be
        // on screen to click.
        App.ROBOT.interact(() -> table.getSelectionModel().select(table.getItems().stream().filter(l -> no.equals(l.getLoanNumber())).findFirst().get()));
        App.ROBOT.clickOn("#editRecord");
        Stage edit = window("Loan Application");
        assertEquals("Peter Otieno", String.valueOf(((ComboBox<?>) in(edit, "#member")).getValue()));
        // A negative amount must be refused on Issue, with a message and no change to the stored
        // loan.
        type(edit, "#loanAmount", "-40000");
        click(edit, "#issue");
        App.waitUntil(() -> String.valueOf(((NotificationPane) in(edit, "#notificationPane")).getText()).contains("Please enter a valid requested amount"));
        assertEquals(false, one("loan", "loanNumber", no).get("issued"));
        type(edit, "#loanAmount", "40000");
        click(edit, "#issue");
        // A valid issue closes the card by itself.
        App.waitUntil(() -> gone("Loan Application"));
        assertEquals(true, one("loan", "loanNumber", no).get("issued"));
        // The open applications table drops the issued loan without being reopened, and the
        // register then lists it.
        App.waitUntil(() -> table.getItems().stream().noneMatch(l -> no.equals(l.getLoanNumber())));
        assertTrue(loansListed("Loan Register").contains(no));
    }

    @Test
    void collateralWithABadRegistrationIsRefused() {
        Stage card = application("John Kamau", "50000");
        tab(card, 3);
        // "ABC 123" is expected to fail the card's registration check.
        type(card, "#vehicleNo", "ABC 123");
        type(card, "#vehicleValue", "300000");
        click(card, "#logBookReceived");
        click(card, "#addCollateral");
        assertEquals("Please provide a valid car registration number", ((NotificationPane) in(card, "#notificationPane")).getText());
        assertTrue(((TableView<?>) in(card, "#vehicles1")).getItems().isEmpty());
        // The refused vehicle is looked up by its space-free form, the form a stored one would
        // take.
        assertTrue(App.fetch("loancollateral", "regNo", "ABC123").isEmpty());
    }

    @Test
    void clearedAndUnservicedLoansAndLoanProductsAreListed() {
        // Each list is expected to hold exactly one seeded loan.
        assertEquals(List.of("LN0001"), loansListed("Cleared Loans"));
        assertEquals(List.of("LN0002"), loansListed("Unserviced Loans"));
        app.open("Loans", "Loan Products");
        TableView<classes.LoanProduct> products = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        App.waitUntil(() -> products.getItems().size() == 2);
        // The products list is read-only here: both New and Edit are disabled.
        assertTrue(((Node) App.ROBOT.from(app.content()).lookup("#newRecord").query()).isDisabled());
        assertTrue(((Node) App.ROBOT.from(app.content()).lookup("#editRecord").query()).isDisabled());
    }
}
