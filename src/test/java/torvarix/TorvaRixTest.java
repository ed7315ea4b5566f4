/*
 * Drives the E-TIMS screen through its side menu: each test fills fields, presses a button, checks
 * the notice shown on the screen, then reads the stored record back with App.fetch to check what
 * was sent. A fresh screen is opened before every test, and all lookups are made under that screen
 * node. Text changes run through App.ROBOT.interact. Several tests depend on records that already
 * exist in the backend (imported item 2239078, item KE2NTU0000001, "Sample Item", "Walk-in
 * Customer", "Van One"), because they use those records without creating them.
 */
package torvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.App.*;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.App;

/** E-TIMS: each pane sends its request through the stand-in and shows the reply. */
class TorvaRixTest extends App.Session {

    /**
     * The root that in() searches under; reassigning it makes later lookups use the reopened
     * screen.
     */
    private Node screen;

    @BeforeEach
    void open() {
        // Opened again before each test so no field values or selections carry over from the
        // previous test.
        screen = app.open("E-TIMS");
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a wrong type only fails at
     * that assignment.
     */
    private <T extends Node> T in(String id) {
        return App.in(screen, id);
    }

    /**
     * Takes alternating id and text pairs: type("#a", "x", "#b", "y") sets #a to x and then #b to
     * y. An odd count throws on the last id.
     */
    private void type(String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            String id = idsAndTexts[i], text = idsAndTexts[i + 1];
            App.ROBOT.interact(() -> ((TextInputControl) in(id)).setText(text));
        }
    }

    /**
     * Clicks the list cell whose item equals the entry exactly; query() throws if no such cell is
     * found.
     */
    private void menu(String entry) {
        App.ROBOT.clickOn(App.ROBOT.from(this.<Node>in("#torvarixItems")).lookup(".list-cell").match((ListCell<String> c) -> entry.equals(c.getItem())).<Node>query());
    }

    /** The action link of the first row of the data table, once it shows. */
    private Hyperlink link(String text) {
        // The table fills only after the reply arrives, so this waits for the link before the same
        // lookup is repeated to return it.
        App.waitUntil(() -> App.ROBOT.from(this.<Node>in("#allItems")).lookup(".hyperlink").match((Hyperlink h) -> h.getText().equals(text)).tryQuery().isPresent());
        return App.ROBOT.from(this.<Node>in("#allItems")).lookup(".hyperlink").match((Hyperlink h) -> h.getText().equals(text)).query();
    }

    @Test
    void initialiseSavesTheDetailsAndAsksForInitialisation() {
        menu("Initialize");
        assertEquals("P051234567Z", ((TextField) in("#kraPin")).getText());
        assertEquals("KRACU0100000001", ((TextField) in("#serialNo")).getText());
        // The server address typed here is checked again after the screen is reopened below.
        type("#jarFile", "etims-client.jar", "#torvarixServer", "http://etims.example.com/");
        press(in("#initializeTorvarix"));
        told(screen, "Record saved");
        // branchId "00" is never typed, so this checks a value the saved record gets from
        // elsewhere.
        assertEquals("00", App.fetch("initializeetims", "jarFile", "etims-client.jar").get(0).get("branchId"));

        // Reassigning screen makes in() read the new screen, whose field must show the saved
        // address.
        screen = app.open("E-TIMS");
        assertEquals("http://etims.example.com/", ((TextField) in("#torvarixServer")).getText());
    }

    @Test
    void branchUsersAndInsuranceAreSent() {
        menu("Branch Users");
        type("#branchUserUserId", "U2001", "#branchUserUserName", "Cashier Two", "#branchUserPassword", "pw2001", "#branchUserUseYN", "Y");
        press(in("#branchUserAddUser"));
        told(screen, "Record saved");
        assertEquals("Cashier Two", App.fetch("add_torvarix_user", "userId", "U2001").get(0).get("userUserName"));
        // The user id field is expected to be empty after a successful save.
        assertEquals("", ((TextField) in("#branchUserUserId")).getText());

        menu("Branch Insurance");
        // The branch is picked by its display name, but the stored record carries branchId "01".
        pick(screen, "#branchInsuranceBranchId", "Van One");
        type("#branchInsuranceInsuranceCode", "ISRC01", "#branchInsuranceInsuranceName", "Health Cover", "#branchInsuranceIsrcRt", "20");
        press(in("#branchUserAddInsurance"));
        told(screen, "Record saved");
        assertEquals("01", App.fetch("add_torvarix_insurance", "insuranceCode", "ISRC01").get(0).get("branchId"));
    }

    @Test
    void anImportedItemIsUpdatedAndItsPurchaseInvoiceOpens() {
        menu("Fetch Imported Items");
        // The update link of the first imported row copies its task code into the form.
        press(link("update"));
        assertEquals("2239078", ((TextField) in("#importsTaskCd")).getText());
        type("#importsItemCd", "ITM0001", "#importsItemClsCd", "5020220050", "#importsRemark", "Laptops");
        press(in("#updateImports"));
        told(screen, "Record saved");
        // Saving the import is expected to create a vendor invoice whose externalDocNo is the task
        // code.
        Map<String, Object> invoice = App.fetch("vendorinvoices", "externalDocNo", "2239078").get(0);
        assertEquals("ITM0001", invoice.get("ItemCd"));
        assertEquals("purchaseInvoice", invoice.get("documentType"));
        // The cast assumes every showing window is a Stage; any other kind of window would throw
        // here.
        App.waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && "Purchase Invoice".equals(((Stage) w).getTitle())));
    }

    @Test
    void stockInOutIsSentWithItsLines() {
        menu("Stock In/Out Save Request");
        pick(screen, "#stockInOutItem", "Sample Item");
        App.ROBOT.interact(() -> ((DatePicker) in("#stockInOutExpiryDate")).setValue(LocalDate.of(2027, 6, 30)));
        type("#stockInOutQuantity", "4", "#stockInOutPrice", "100");
        press(in("#stockInOutAddItem"));
        // The line is only added to the local table at this point; nothing is sent until the
        // update button is pressed.
        assertEquals(1, ((TableView<?>) in("#allStockInOut")).getItems().size());
        pick(screen, "#stockInOutCustomer", "Walk-in Customer");
        App.ROBOT.interact(() -> ((DatePicker) in("#stockInOutOccurenceDate")).setValue(LocalDate.of(2026, 1, 5)));
        type("#stockInOutRegType", "M", "#stockInOutSarType", "11");
        press(in("#updateStockInOut"));
        told(screen, "Record saved");
        // The record is found by the occurrence date in ISO form, and customer and item are stored
        // by code rather than by the names that were picked.
        Map<String, Object> sent = App.fetch("update_stock_in_out", "occurenceDate", "2026-01-05").get(0);
        assertEquals("CUST0001", sent.get("customer"));
        assertEquals("ITM0001", ((Map<?, ?>) ((List<?>) sent.get("items")).get(0)).get("itemCode"));
    }

    @Test
    void anItemsSafetyStockIsUpdated() {
        menu("Items");
        // The link text is the current safety stock, "10.00", shown with two decimals.
        press(link("10.00"));
        // The dialog opens after the click, so this waits for its text field before setting it.
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .text-field").tryQuery().isPresent());
        App.ROBOT.interact(() -> App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText("25"));
        press(App.ROBOT.lookup(".dialog-pane .button").match((ButtonBase b) -> b.getText().equals("OK")).query());
        told(screen, "Record updated");
        assertEquals("25", App.fetch("etimsdata", "itemCd", "KE2NTU0000001").get(0).get("sftyQty"));
        // link() waits, so this blocks until the table shows the new value "25.00" for the "25"
        // that was entered.
        link("25.00");
        @SuppressWarnings("unchecked")
        TableView<HashMap<String, Object>> t = in("#allItems");
        assertEquals("Sample Item", t.getItems().get(0).get("itemNm"));
    }
}
