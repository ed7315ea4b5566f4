/*
 * Drives each Property Management screen through the App.Session robot, from list to card to the
 * records read back with one and App.fetch. Most tests open a list with app.open, press New or
 * Edit, fill the card with type, pick and date, save or post, and then wait for a window to close
 * or a record to change. selectRow finds a row in the open list by its text, dialog reads the
 * message of whatever dialog is showing, and controller reaches into a card's event handler to set
 * a field the robot cannot fill. Several tests rely on seeded rows such as Sunrise Apartments,
 * unit A1, Tom Tenant and Lucy Landlord. The statement test points user.home at a temporary folder
 * and restores it afterwards.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import classes.Customer;
import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.App;

/** The Property Management sidebar jobs, each through its list or screen, its card and the stand-in. */
class PropertyTest extends App.Session {

    /** The text of the dialog that is showing, "" if none. */
    private static String dialog() {
        // Scans every open window and keeps the first showing one whose root is a DialogPane;
        // owner and main windows never match.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).findFirst().orElse("");
    }

    private Object selectRow(String text) {
        // Matches the row in the open list's table whose text contains the given value and returns
        // that row's item.
        return select(App.<TableView<Object>>in(app.content(), "#allEntriesTable"), text);
    }

    /** The controller a card's handler belongs to (the robot cannot drive a file chooser, so the test sets its picture field). */
    @SuppressWarnings("unchecked")
    private static <C> C controller(Object handler, Class<C> type) throws Exception {
        // A lambda or inner-class handler keeps the objects it captured in private fields, so each
        // declared field is opened with setAccessible and checked against the wanted type; the
        // first match is returned.
        for (Field f : handler.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (type.isInstance(f.get(handler))) {
                return (C) f.get(handler);
            }
        }
        // Reached only when no field holds an instance of the type, which ends the test.
        throw new AssertionError("No " + type.getSimpleName());
    }

    @Test
    void landlordIsCreatedThenEdited() {
        app.open("Property Management", "Landlords");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Landlord");
        type(card, "#vendorName", "Larry Landlord");
        type(card, "#phoneNumber", "0733111222");
        pick(card, "#postingGroup", "Trade Creditors");
        date(card, "#dateOfBirth", LocalDate.of(1970, 5, 1));
        click(card, "#addVendor");
        Label no = in(card, "#investorNo");
        // The number label is filled once the save returns; the LL prefix marks a landlord number,
        // as opposed to an empty or placeholder text.
        App.waitUntil(() -> no.getText() != null && no.getText().startsWith("LL"));
        // A landlord is kept as a vendor row told apart by its vendorType.
        assertEquals("landlord", one("vendor", "vendorNumber", no.getText()).get("vendorType"));
        App.ROBOT.interact(card::close);

        app.open("Property Management", "Landlords");
        selectRow(no.getText());
        App.ROBOT.clickOn("#editRecord");
        Stage edit = window("Landlord");
        assertEquals("Larry Landlord", ((TextField) in(edit, "#vendorName")).getText());
        type(edit, "#phoneNumber", "0799111222");
        click(edit, "#addVendor");
        // Pressing the same button on an existing landlord updates the record rather than adding a
        // new one.
        App.waitUntil(() -> "0799111222".equals(one("vendor", "vendorNumber", no.getText()).get("phoneNo")));
    }

    @Test
    void propertyWithAPictureIsCreatedEditedAndGetsFloorsUnitsAndCharges(@TempDir Path dir) throws Exception {
        File png = dir.resolve("house.png").toFile();
        // Writes a real 4 x 4 PNG so the card has an image file to read.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The expected photo is the Base64 of the file's exact bytes, so the card must upload them
        // unchanged.
        String photo = Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));

        app.open("Property Management", "Properties");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Property");
        type(card, "#propertyName", "Palm Court");
        pick(card, "#landlord", "Lucy Landlord");
        type(card, "#agencyPercentage", "8");
        type(card, "#disbursementDate", "5");
        type(card, "#waterRate", "60");
        // Sets the picture path on the AddProperty controller captured by the image's context-menu
        // handler.
        controller(((ImageView) in(card, "#propertyImage")).getOnContextMenuRequested(), AddProperty.class).imagePath = png.getPath();
        click(card, "#save");
        App.waitUntil(() -> gone("Property"));
        Map<String, Object> saved = one("property", "propertyName", "Palm Court");
        // The picked landlord is stored as a nested vendor object with its number.
        assertEquals("LL000", ((Map<?, ?>) saved.get("landlord")).get("vendorNumber"));
        assertEquals(photo, saved.get("photo"));
        String code = (String) saved.get("propertyCode");

        selectRow(code);
        App.ROBOT.clickOn("#editRecord");
        Stage edit = window("Property");
        // The edit card must load the stored picture back into its image view.
        assertNotNull(((ImageView) in(edit, "#propertyImage")).getImage());
        type(edit, "#propertyLocation", "Kilimani");
        click(edit, "#save");
        App.waitUntil(() -> "Kilimani".equals(one("property", "propertyCode", code).get("location")));
        // Saving an edit without choosing a new picture must keep the stored photo.
        assertEquals(photo, one("property", "propertyCode", code).get("photo"));

        selectRow(code);
        // The Floors button is found by its label among all showing buttons, with the property row
        // selected first.
        App.ROBOT.clickOn((Node) App.ROBOT.lookup(".button").match((ButtonBase b) -> "Floors".equals(b.getText())).query());
        Stage floors = window("Floors");
        type(floors, "#floorNo", "1");
        type(floors, "#floorName", "First Floor");
        click(floors, "#addFloor");
        TableView<?> floorTable = in(floors, "#allFloors");
        App.waitUntil(() -> floorTable.getItems().size() == 1);
        assertEquals("First Floor", one("floor", "propertyCode", code).get("floorName"));
        App.ROBOT.interact(floors::close);

        selectRow(code);
        App.ROBOT.clickOn((Node) App.ROBOT.lookup(".button").match((ButtonBase b) -> "Units".equals(b.getText())).query());
        Stage units = window("Units");
        type(units, "#unitCode", "B1");
        // The unit card lists floors as number and name joined by " - ".
        pick(units, "#floor", "1 - First Floor");
        pick(units, "#unitType", "Shop");
        type(units, "#monthlyRent", "20000");
        click(units, "#addUnit");
        TableView<classes.Units> unitTable = in(units, "#allUnits");
        // The row can appear before its floor is filled in, so both are awaited before the floor
        // name is read.
        App.waitUntil(() -> unitTable.getItems().size() == 1 && unitTable.getItems().get(0).getFloor() != null);
        assertEquals("First Floor", unitTable.getItems().get(0).getFloor().getFloorName());
        assertEquals("Shop", unitTable.getItems().get(0).getUnitType().getName());
        App.ROBOT.interact(units::close);

        selectRow(code);
        App.ROBOT.clickOn((Node) App.ROBOT.lookup(".button").match((ButtonBase b) -> "Monthly Charges".equals(b.getText())).query());
        Stage charges = window("Monthly Charges");
        pick(charges, "#chargeItem", "Service Charge");
        type(charges, "#amount", "2500");
        click(charges, "#addCharge");
        TableView<classes.PropertyCharges> chargeTable = in(charges, "#allCharges");
        App.waitUntil(() -> chargeTable.getItems().size() == 1);
        assertEquals("Service Charge", String.valueOf(chargeTable.getItems().get(0).getChargeItem()));
        // The stored amount is read back as the double 2500.0, so a whole-number comparison would
        // not match.
        assertEquals(2500.0, one("propertycharge", "propertyCode", code).get("amount"));
    }

    @Test
    void tenantIsCreatedOnAUnitAndTheTenantListsShow() {
        app.open("Property Management", "Active Tenants");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Tenant");
        type(card, "#firstName", "Tina Tenant");
        type(card, "#phoneNumber", "0744555666");
        type(card, "#kraPin", "A012345678Z");
        type(card, "#idNumber", "30111222");
        pick(card, "#postingGroup", "Trade Debtors");
        date(card, "#dateOfBirth", LocalDate.of(1990, 1, 1));
        type(card, "#kinName", "Ken Kin");
        type(card, "#kinIdNo", "12345678");
        type(card, "#kinPhoneNo", "0744000000");
        pick(card, "#kinRelationship", "Spouse");
        pick(card, "#property", "Sunrise Apartments");
        pick(card, "#floor", "G - Ground Floor");
        pick(card, "#unit", "A1");
        date(card, "#entryDate", LocalDate.of(2024, 3, 1));
        click(card, "#addCustomer");
        Label no = in(card, "#customerNo");
        App.waitUntil(() -> no.getText() != null && no.getText().startsWith("CUST"));
        Map<String, Object> tenant = one("customer", "customerNumber", no.getText());
        assertEquals("tenant", tenant.get("customerType"));
        assertEquals("A1", ((Map<?, ?>) tenant.get("unit")).get("unitCode"));
        App.ROBOT.interact(card::close);

        app.open("Property Management", "Active Tenants");
        // Finding the row proves the new tenant is listed as active.
        selectRow("Tina Tenant");
        app.open("Property Management", "Former Tenants");
        selectRow("Fiona Former");
        TableView<?> former = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        // Each former-tenant row is turned into JSON so the name is searched across all of its
        // fields.
        assertTrue(former.getItems().stream().noneMatch(r -> new Gson().toJson(r).contains("Tina Tenant")));
        // This lookup is global rather than scoped to the content pane; New must be disabled on
        // the former-tenants list.
        assertTrue(App.ROBOT.lookup("#newRecord").query().isDisabled());

        app.open("Property Management", "Unit Types");
        selectRow("Bedsitter");
        selectRow("Shop");

        app.open("Property Management", "Tenant Charge Items");
        App.ROBOT.clickOn("#addChargeItem");
        Stage item = window("Add Charge Item");
        type(item, "#description", "Garbage Collection");
        type(item, "#amount", "300");
        click(item, "#addChargeItem");
        App.waitUntil(() -> gone("Add Charge Item"));
        Map<String, Object> charge = one("chargeitems", "name", "Garbage Collection");
        // Category and postTo were never typed, so the card must fill in these values itself.
        assertEquals(5.0, charge.get("category"));
        assertEquals("Landlord", charge.get("postTo"));
    }

    @Test
    void tenantInvoiceForTheTenantOfAUnitIsCreatedAndPosted() {
        app.open("Property Management", "Tenant Invoices");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Tenant Invoice");
        pick(card, "#property", "Sunrise Apartments");
        pick(card, "#unit", "A1");
        ComboBox<Customer> tenants = in(card, "#customer");
        // Picking a unit reloads the customer box; the wait holds until every offered customer
        // lives in A1, so the old list is not used.
        App.waitUntil(() -> !tenants.getItems().isEmpty() && tenants.getItems().stream().allMatch(c -> c.getUnit() != null && "A1".equals(c.getUnit().getUnitCode())));
        // Reloading the tenants must not clear the unit just chosen.
        assertEquals("A1", String.valueOf(((ComboBox<?>) in(card, "#unit")).getValue()));
        pick(card, "#customer", "Tom Tenant");
        pick(card, "#type", "Services");
        pick(card, "#item", "Rent");
        type(card, "#unitPrice", "15000");
        type(card, "#quantity", "1");
        click(card, "#addLine");
        TableView<?> lines = in(card, "#invoiceLines");
        App.waitUntil(() -> lines.getItems().size() == 1);
        // The invoice number is shown as a hyperlink and is read before posting closes the card.
        String no = ((javafx.scene.control.Hyperlink) in(card, "#invoiceNo")).getText();
        click(card, "#postInvoice");
        // Posting raises two dialogs in turn, answered OK and then None.
        answer("OK");
        answer("None");
        App.waitUntil(() -> gone("Tenant Invoice"));
        Map<String, Object> invoice = one("salesheader", "docNo", no);
        assertEquals(true, invoice.get("posted"));
        assertEquals("tenantInvoice", invoice.get("document_type"));
        // The posted invoice is stored against Tom Tenant's customer number.
        assertEquals("TNT001", invoice.get("customerNo"));
        app.open("Property Management", "Posted Tenant Invoices");
        selectRow(no);
    }

    @Test
    void tenantReceiptIsCreatedAndPosted() {
        app.open("Property Management", "Tenant Receipts");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Tenant Receipt");
        pick(card, "#property", "Sunrise Apartments");
        pick(card, "#unit", "A1");
        pick(card, "#myCustomer", "Tom Tenant");
        pick(card, "#bank", "Main Bank");
        pick(card, "#paymentMethod", "Bank Transfer");
        type(card, "#externalRefNo", "TRX-77");
        ComboBox<classes.SalesHeader> invoices = in(card, "#invoice");
        // The invoice box fills after the customer is chosen; the seeded invoice TI0000 is awaited
        // and then set directly on the FX thread.
        App.waitUntil(() -> invoices.getItems() != null && invoices.getItems().stream().anyMatch(h -> "TI0000".equals(h.getDoc_no())));
        App.ROBOT.interact(() -> invoices.setValue(invoices.getItems().stream().filter(h -> "TI0000".equals(h.getDoc_no())).findFirst().get()));
        // Invoice lines are picked by their displayed text, and choosing one fills the
        // description.
        pick(card, "#invoiceLine", "Description='Rent February', Amount=15000.0");
        assertEquals("Rent February", ((TextField) in(card, "#description")).getText());
        type(card, "#amount", "15000");
        click(card, "#addLine");
        TableView<?> lines = in(card, "#allLines");
        App.waitUntil(() -> lines.getItems() != null && lines.getItems().size() == 1);
        String no = ((Label) in(card, "#receiptNumber")).getText();
        click(card, "#postReceipt");
        App.waitUntil(() -> gone("Tenant Receipt"));
        Map<String, Object> receipt = one("customerreceipts", "receiptNo", no);
        assertEquals(true, receipt.get("posted"));
        assertEquals("TNT001", receipt.get("customerNo"));
        // The line is stored separately, keyed by the same receipt number.
        assertEquals(15000.0, one("customerreceiptlines", "receiptNo", no).get("amount"));
        app.open("Property Management", "Posted Tenant Receipts");
        selectRow(no);
    }

    @Test
    void landlordDisbursementIsCreatedAndPosted() {
        app.open("Property Management", "Landlord Disbursements");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Landlord Disbursement");
        pick(card, "#property", "Sunrise Apartments");
        // Choosing the property fills in its landlord as the vendor, which is awaited before going
        // on.
        App.waitUntil(() -> ((ComboBox<?>) in(card, "#myVendor")).getValue() != null);
        pick(card, "#bank", "Main Bank");
        pick(card, "#paymentMethod", "Bank Transfer");
        type(card, "#amount", "13500");
        type(card, "#beingPaymentFor", "February rent less management fee");
        click(card, "#postVoucher");
        answer("OK");
        App.waitUntil(() -> gone("Landlord Disbursement"));
        // The voucher is found by vendor and amount together because its number is not shown
        // before posting.
        Map<String, Object> pv = one("paymentvouchers", "vendorNo", "LL000", "amount", 13500);
        assertEquals(true, pv.get("posted"));
        app.open("Property Management", "Posted Landlord Disbursements");
        selectRow((String) pv.get("voucherNo"));
        TableView<?> list = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        // Every posted voucher in the list must belong to this landlord.
        assertTrue(list.getItems().stream().allMatch(r -> new Gson().toJson(r).contains("Lucy Landlord")));
    }

    @Test
    void waterReadingTakesTheLastReadingComputesAndIsSavedThenPosted() {
        app.open("Property Management", "Water Readings");
        Stage form = window("Water Readings");
        pick(form, "#property", "Sunrise Apartments");
        pick(form, "#unit", "A1");
        // Choosing the unit shows its last stored reading.
        assertEquals("120.0", ((TextField) in(form, "#lastReading")).getText());
        click(form, "#save");
        // Saving with no current reading is refused with a dialog, and nothing is stored.
        App.waitUntil(() -> dialog().contains("enter valid readings"));
        answer("OK");
        assertEquals(0, App.fetch("waterreading", "currentReading", 135).size());

        type(form, "#currentReading", "135");
        // Consumption is current minus last: 135 - 120 = 15, and the total 750.00 is 15 x 50.
        assertEquals("15.00", ((TextField) in(form, "#consumption")).getText());
        assertEquals("750.00", ((TextField) in(form, "#totalAmount")).getText());
        click(form, "#save");
        App.waitUntil(() -> dialog().contains("saved"));
        answer("OK");
        // Saving alone leaves the reading unposted; the check also accepts a missing posted flag.
        assertFalse(Boolean.TRUE.equals(one("waterreading", "currentReading", 135).get("posted")));
        click(form, "#post");
        App.waitUntil(() -> gone("Water Readings"));
        // The confirmation dialog is still showing after the form closes.
        assertTrue(dialog().contains("Posted"), dialog());
        Map<String, Object> reading = one("waterreading", "currentReading", 135);
        assertEquals(true, reading.get("posted"));
        assertEquals(750.0, reading.get("totalAmount"));
        // The last-reading query returns the readings newest first, so the new 135 comes before
        // 120.
        assertEquals(List.of(135.0, 120.0), List.of(new Gson().fromJson(classes.Config.loadDataFromPhp("masterfetch?type=lastmeterreading", Map.of("unitCode", "A1"), null), Double[].class)));
    }

    @Test
    void landlordStatementOfAPropertyIsMade(@TempDir Path home) throws Exception {
        String realHome = System.getProperty("user.home");
        // The statement is written under user.home, so pointing it at the temporary folder keeps
        // the file there; finally puts the real value back even if the test fails.
        System.setProperty("user.home", home.toString());
        try {
            app.open("Property Management", "Properties");
            selectRow("PROP000");
            App.ROBOT.clickOn((Node) App.ROBOT.lookup(".button").match((ButtonBase b) -> "Landlord Statement".equals(b.getText())).query());
            App.waitUntil(() -> App.ROBOT.lookup("#generate").tryQuery().isPresent());
            App.ROBOT.clickOn("#generate");
            App.waitUntil(() -> dialog().contains("saved at"));
            // The file path is cut from the dialog text, starting where the temporary folder's
            // path begins, and page 1 of the PDF is read as text.
            String text = new PdfTextExtractor(new PdfReader(dialog().substring(dialog().indexOf(home.toString())))).getTextFromPage(1);
            assertTrue(text.contains("Rent February, unit A1") && text.contains("Management fee"), text);
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}
