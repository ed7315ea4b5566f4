/*
 * Exercises the HR and payroll screens through the running app. Each test opens a sidebar entry,
 * fills a card or filter window, and checks the result both in stored records and in the lists.
 * list, hasRow and editRow work on whatever general list is in the content pane, and one
 * re-filters fetched records with a comparison that understands numbers. payrollTable selects an
 * employee for the payroll buttons, and allocate fills an allowance or deduction window. period,
 * choose and firstRow drive the export filter, the platform save dialog and the written workbook.
 * Tests expect existing employees such as EMP0001, EMP0090 and EMP0091.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import classes.Account;
import classes.Employee;
import com.google.gson.Gson;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import org.apache.commons.codec.binary.Base64;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;
import support.App;

/** The HR and Payroll sidebar jobs, each through its list or screen, its card and the stand-in. */
class HrPayrollTest extends App.Session {

    /**
     * Matches an employee by number, for combos and tables that hold Employee objects.
     */
    private static Predicate<Employee> emp(String no) {
        return e -> no.equals(e.getEmployeeNumber());
    }

    /**
     * Saves through the platform's save dialog, which opens across the top of the screen and holds
     * the FX thread: a middle click pastes the path (as the selection) into its Name field, then Save.
     */
    private static void choose(File f) throws Exception {
        // Puts the path into the system selection so the middle click below pastes it.
        // getSystemSelection returns it only on platforms that have a selection.
        Toolkit.getDefaultToolkit().getSystemSelection().setContents(new StringSelection(f.getAbsolutePath()), null);
        Robot mouse = new Robot();
        // Each mouse event is followed by a 200 ms pause. The 3 s sleep gives the dialog time to
        // appear before the first move.
        mouse.setAutoDelay(200);
        Thread.sleep(3000);
        int mid = Toolkit.getDefaultToolkit().getScreenSize().width / 2;
        mouse.mouseMove(mid + 28, 26);
        mouse.mousePress(InputEvent.BUTTON2_DOWN_MASK);
        mouse.mouseRelease(InputEvent.BUTTON2_DOWN_MASK);
        Thread.sleep(500);
        // The two positions are clicked in turn. After each click, the file length is polled up to
        // 50 times at 200 ms, about 10 s in all. The method returns once the file has content, so
        // the second click happens only if the first did not save.
        for (int x : new int[] {mid + 498, mid + 408}) {
            mouse.mouseMove(x, 797);
            mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            for (int i = 0; i < 50 && f.length() == 0; i++) {
                Thread.sleep(200);
            }
            if (f.length() > 0) {
                return;
            }
            // Not saved: Cancel releases the FX thread so the test fails instead of hanging.
        }
    }

    /**
     * Looks the table up on every call, so it finds the list of whichever screen app.open last put
     * in the content pane.
     */
    @SuppressWarnings("unchecked")
    private TableView<Object> list() {
        return (TableView<Object>) App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
    }

    private boolean hasRow(String text) {
        // Serializes each row with Gson and searches the JSON, so the text can match any field,
        // including values inside nested objects.
        return list().getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(text));
    }

    private void editRow(String text) {
        // select finds the row by this text, and Edit then opens the card for the selected row.
        select(list(), text);
        App.ROBOT.clickOn("#editRecord");
    }

    private static boolean eq(Object a, Object b) {
        // Compares as numbers when both sides parse, so a stored 52000.0 equals the text 52000 and
        // an id of 1 equals 1.0. Any other value, including null (read as "null"), falls back to
        // comparing string forms.
        try {
            return Double.parseDouble(String.valueOf(a)) == Double.parseDouble(String.valueOf(b));
        } catch (NumberFormatException text) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
    }

    /** The one record of a type whose fields equal the pairs (the stand-in skips fields a record lacks). */
    private static Map<String, Object> one(String type, Object... keysAndValues) {
        // Every pair of the fetch result is checked again with eq, which drops records that passed
        // only because they lack a field. A missing field reads as null and matches only a null
        // value.
        List<Map<String, Object>> rows = App.fetch(type, keysAndValues).stream().filter(r -> {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (!eq(r.get((String) keysAndValues[i]), keysAndValues[i + 1])) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // Exactly one match is required, and the matched rows are printed in the failure message.
        assertEquals(1, rows.size(), rows.toString());
        return rows.get(0);
    }

    @Test
    void employeeWithPictureIsCreatedEditedAndFormerEmployeesListed() throws Exception {
        app.open("HR", "Employees List");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("New Employee");
        type(card, "#firstName", "Grace");
        type(card, "#lastName", "Wanjiru");
        type(card, "#idNumber", "30000001");
        type(card, "#phoneNumber", "0722333444");
        pick(card, "#department", d -> String.valueOf(d).equals("Administration"));
        // The picture: the photo's Upload item opens the platform's file dialog, which the robot
        // can't drive, and hands the chosen file to the card's openFile; the test makes that call.
        File pic = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", pic);
        ImageView photo = in(card, "#profilePhoto");
        // Reads the enclosing card controller from the handler's this$0 field. openFile is
        // private, so it is found and called by reflection, and the call runs on the FX thread.
        Field outer = photo.getOnContextMenuRequested().getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        Method openFile = EmployeeCardController.class.getDeclaredMethod("openFile", File.class);
        openFile.setAccessible(true);
        Object controller = outer.get(photo.getOnContextMenuRequested());
        App.ROBOT.interact(() -> {
            try {
                openFile.invoke(controller, pic);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // A width of 4 shows that the card loaded this file and not some other image.
        App.waitUntil(() -> photo.getImage() != null && photo.getImage().getWidth() == 4);
        click(card, "#addEmployee");
        App.waitUntil(() -> gone("New Employee"));
        // The stored photo must equal the file's bytes in Base64, encoded here with Commons
        // Codec's encodeBase64String.
        String stored = Base64.encodeBase64String(Files.readAllBytes(pic.toPath()));
        Map<String, Object> e = one("employees", "idNumber", "30000001");
        assertEquals(stored, e.get("photo"));
        String no = (String) e.get("employeeNumber");
        editRow(no);
        Stage edit = window("Edit Employee");
        assertEquals("Grace", ((TextField) in(edit, "#firstName")).getText());
        type(edit, "#jobTitle", "Cashier");
        click(edit, "#addEmployee");
        // Waiting on the stored job title shows the edit saved. The photo is then checked as
        // unchanged, since the edit uploaded none.
        App.waitUntil(() -> "Cashier".equals(one("employees", "employeeNumber", no).get("jobTitle")));
        assertEquals(stored, one("employees", "employeeNumber", no).get("photo"));
        // Former Employees must list EMP0090 and not the new, active employee. Waiting for EMP0090
        // first ensures the list has loaded before the absence check.
        app.open("Former Employees");
        App.waitUntil(() -> hasRow("EMP0090"));
        assertTrue(!hasRow(no));
    }

    @Test
    void departmentIsCreatedAndRenamed() {
        app.open("Departments");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Department");
        type(card, "#name", "HR");
        click(card, "#save");
        NotificationPane pane = in(card, "#notificationPane");
        // HR has fewer than four letters, so Save must be refused with the length message while
        // the card stays open for the retry.
        App.waitUntil(() -> pane.isShowing() && pane.getText().contains("at least 4"));
        type(card, "#name", "Logistics");
        click(card, "#save");
        App.waitUntil(() -> gone("Department"));
        // The code captured here finds the department after the rename, when its name no longer
        // matches.
        Object code = one("departments", "departmentName", "Logistics").get("code");
        editRow("Logistics");
        Stage edit = window("Department");
        type(edit, "#name", "Logistics and Fleet");
        click(edit, "#save");
        App.waitUntil(() -> "Logistics and Fleet".equals(one("departments", "code", code).get("departmentName")));
    }

    @Test
    void leaveApplicationIsPostedThenReversed() {
        app.open("Leave Applications");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Leave Application");
        pick(card, "#cbEmployee", emp("EMP0001"));
        pick(card, "#cbLeaveType", t -> String.valueOf(t).equals("Annual Leave"));
        pick(card, "#cbReliever", emp("EMP0091"));
        type(card, "#tfNoOfDays", "3");
        type(card, "#tfPhoneNo", "0711000008");
        click(card, "#btnSave");
        // Save writes the new id into #labelId. The card is then closed and the list opened again,
        // so the saved application can be picked from it by id.
        App.waitUntil(() -> !text(card, "#labelId").isEmpty());
        String id = text(card, "#labelId");
        App.ROBOT.interact(card::close);
        app.open("Leave Applications");
        editRow(id);
        Stage saved = window("Leave Application");
        type(saved, "#tfPhoneNo", "0711000009");
        click(saved, "#btnSave");
        // The phone is compared as stored text. The reliever is checked by its string form
        // containing EMP0091.
        App.waitUntil(() -> "0711000009".equals(one("leaveapplications", "id", id).get("leavePhone")));
        assertTrue(String.valueOf(one("leaveapplications", "id", id).get("reliever")).contains("EMP0091"));
        // Post closes the card and sets posted. The application is then reversed from the posted
        // list, which sets reversed and moves it to the reversed list.
        click(saved, "#btnPost");
        App.waitUntil(() -> gone("Leave Application"));
        assertEquals(true, one("leaveapplications", "id", id).get("posted"));
        app.open("Posted Leave Applications");
        editRow(id);
        click(window("Leave Application"), "#btnReverse");
        App.waitUntil(() -> gone("Leave Application"));
        assertEquals(true, one("leaveapplications", "id", id).get("reversed"));
        app.open("Reversed Leave Applications");
        App.waitUntil(() -> hasRow(id));
    }

    @Test
    void leaveDaysAreAdjustedAndTheLedgerOpensFromTheBalance() {
        app.open("Leave Allocation");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Adjust Leave Days");
        pick(card, "#employee", emp("EMP0001"));
        type(card, "#noOfDays", "2");
        type(card, "#description", "Overtime compensation");
        // Posting the adjustment closes the card and marks the employee's leave-balance record as
        // Adjusted.
        click(card, "#post");
        App.waitUntil(() -> gone("Adjust Leave Days"));
        assertEquals("Adjusted", one("leavebalances", "employeeNo", "EMP0001").get("status"));
        App.waitUntil(() -> hasRow("EMP0001"));
        // The list's notification covers the first row until it is closed.
        App.ROBOT.interact(GeneralListController.publicNotificationPane::hide);
        // The pause lets the pane finish hiding before the click.
        App.ROBOT.sleep(1000);
        // The balance cell is a hyperlink. The one reading 16.0 opens the ledger, which must list
        // two entries and show the same balance.
        App.ROBOT.clickOn((Node) App.ROBOT.from(list()).lookup(".hyperlink").match((Hyperlink h) -> h.getText().equals("16.0")).query());
        Stage ledger = window("View Leave Ledger Entries");
        TableView<?> entries = in(ledger, "#leaveEntries");
        App.waitUntil(() -> entries.getItems().size() == 2);
        assertEquals("16.0", ((Label) in(ledger, "#leaveBalance")).getText());
    }

    @Test
    void publicHolidayAndLeaveTypeAreCreatedAndEdited() {
        app.open("Public Holidays");
        App.ROBOT.clickOn("#newRecord");
        Stage h = window("Public Holiday");
        type(h, "#tfName", "Madaraka Day");
        // The date is set directly on the FX thread instead of being typed.
        App.ROBOT.interact(() -> ((DatePicker) in(h, "#dpDate")).setValue(LocalDate.of(2026, 6, 1)));
        click(h, "#cbAnnual");
        click(h, "#btnSave");
        App.waitUntil(() -> gone("Public Holiday"));
        Object id = one("holidays", "name", "Madaraka Day").get("id");
        editRow("Madaraka Day");
        Stage he = window("Public Holiday");
        // Reopening must show the Annual box still checked, which proves the flag was stored.
        assertTrue(((CheckBox) in(he, "#cbAnnual")).isSelected());
        type(he, "#tfName", "Madaraka Holiday");
        click(he, "#btnSave");
        // The id captured before the rename finds the same holiday after its name changes.
        App.waitUntil(() -> "Madaraka Holiday".equals(one("holidays", "id", id).get("name")));
        app.open("Leave Types");
        App.ROBOT.clickOn("#newRecord");
        Stage t = window("Leave Type");
        type(t, "#tfDescription", "Study Leave");
        pick(t, "#cbGender", g -> g.equals("Both"));
        type(t, "#tfMin", "1");
        type(t, "#tfMax", "10");
        click(t, "#btnSave");
        App.waitUntil(() -> gone("Leave Type"));
        Object no = one("leavetypes", "description", "Study Leave").get("id");
        editRow("Study Leave");
        Stage te = window("Leave Type");
        type(te, "#tfMax", "14");
        click(te, "#btnSave");
        // This uses String.equals, not eq, so maxDays must be stored as the text 14.
        App.waitUntil(() -> "14".equals(one("leavetypes", "id", no).get("maxDays")));
    }

    @SuppressWarnings("unchecked")
    private TableView<Employee> payrollTable(String no) {
        // Waits until the employee appears, then selects it on the FX thread. The payroll buttons
        // act on this selection, so callers press them only after this returns.
        TableView<Employee> t = App.ROBOT.from(app.content()).lookup("#allEmployees").query();
        App.waitUntil(() -> t.getItems().stream().anyMatch(emp(no)));
        App.ROBOT.interact(() -> t.getSelectionModel().select(t.getItems().stream().filter(emp(no)).findFirst().get()));
        return t;
    }

    /**
     * Adds a fixed-amount line for the named item. It closes the window only after the grid shows
     * a row whose Gson form contains the name.
     */
    private static void allocate(String title, String name, String amount) {
        Stage s = window(title);
        pick(s, "#allowanceDeduction", a -> String.valueOf(a).equals(name));
        pick(s, "#calculationMethod", m -> m.equals("Fixed Amount"));
        type(s, "#amountRate", amount);
        click(s, "#addAllowance");
        TableView<?> rows = in(s, "#allEntries");
        App.waitUntil(() -> rows.getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(name)));
        click(s, "#close");
    }

    @Test
    void payrollCardIsEditedAndAllowanceAndDeductionAllocated() {
        app.open("Payroll Employees");
        payrollTable("EMP0001");
        App.ROBOT.clickOn("#edit");
        Stage card = window("Edit Employee");
        type(card, "#basicSalary", "52000");
        type(card, "#bankAccountNo", "0099887766");
        click(card, "#addEmployee");
        App.waitUntil(() -> gone("Edit Employee"));
        assertEquals("0099887766", one("employees", "employeeNumber", "EMP0001").get("bankAccount"));
        // basicSalary must come back as the number 52000.0, so the typed 52000 is stored as a
        // number.
        assertEquals(52000.0, one("employees", "employeeNumber", "EMP0001").get("basicSalary"));
        payrollTable("EMP0001");
        App.ROBOT.clickOn("#earnings");
        allocate("Allocate Allowances", "House Allowance", "5000");
        App.ROBOT.clickOn("#deductions");
        allocate("Allocate Deductions", "PAYE", "9000");
        // Exactly one earning line and one deduction line for EMP0001 means each allocation added
        // a single matrix row.
        assertEquals(1, App.fetch("allowancedeductionmatrix", "employeeNo", "EMP0001", "type", "Earning").size());
        assertEquals(1, App.fetch("allowancedeductionmatrix", "employeeNo", "EMP0001", "type", "Deduction").size());
    }

    /** Picks January 2026 on the month/year filter window and presses Generate (later, when a dialog will hold the FX thread). */
    private static void period(Stage s, boolean later) {
        pick(s, "#month", m -> String.valueOf(m).equals("January"));
        pick(s, "#year", y -> String.valueOf(y).equals("2026"));
        if (later) {
            // runLater queues the Generate press and returns at once. This leaves the test thread
            // free to drive the save dialog in choose while the dialog holds the FX thread.
            Platform.runLater(((ButtonBase) in(s, "#generate"))::fire);
        } else {
            click(s, "#generate");
        }
    }

    private static String firstRow(File f) throws Exception {
        // The file stays empty until the dialog saves it. The first row of the first sheet is then
        // joined cell by cell with a trailing bar, so cells EMP0001, Doe and Jane give
        // EMP0001|Doe|Jane|.
        App.waitUntil(() -> f.length() > 0);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))) {
            StringBuilder b = new StringBuilder();
            wb.getSheetAt(0).getRow(0).forEach(c -> b.append(c.getStringCellValue()).append('|'));
            return b.toString();
        }
    }

    @Test
    void payslipMasterRollAndTheFourExportsAreProduced() throws Exception {
        app.open("Payroll Employees");
        payrollTable("EMP0001");
        App.ROBOT.clickOn("#payslip");
        period(window("Generate Payslip"), false);
        // The text returned by answer holds the saved path from its first slash onward. For
        // example, "File saved at /tmp/a" gives /tmp/a.
        String saved = answer("OK");
        assertTrue(Files.exists(Paths.get(saved.substring(saved.indexOf('/')))), saved);
        App.ROBOT.clickOn("#masterRoll");
        period(window("Generate Master Roll"), false);
        saved = answer("OK");
        assertTrue(Files.exists(Paths.get(saved.substring(saved.indexOf('/')))), saved);
        // Each entry holds the button, the title of the filter window it opens, and the expected
        // start of the exported sheet's header row. The bank export's filter window has the master
        // roll title.
        String[][] exports = {{"#bankExport", "Generate Master Roll", "Customer Reference No|"}, {"#payeExport", "Generate PAYE Export", "A000000001B|Jane Doe|"},
            {"#nhifExport", "Generate NHIF Export", "EMP0001|Doe|Jane|"}, {"#nssfExport", "Generate NSSF Export", "EMP0001|Jane Doe|S0001|"}};
        for (String[] x : exports) {
            App.ROBOT.clickOn(x[0]);
            Stage filter = window(x[1]);
            // A new temporary directory per export means out.xlsx does not exist yet, so its
            // length stays 0 until the dialog writes it.
            Path out = Files.createTempDirectory("export").resolve("out.xlsx");
            period(filter, true);
            choose(out.toFile());
            App.waitUntil(() -> gone(x[1]));
            // The button id is the failure message, naming the export whose header differs.
            assertTrue(firstRow(out.toFile()).startsWith(x[2]), x[0]);
        }
    }

    @Test
    void suspendedEmployeesAreListed() {
        app.open("Suspended Employees");
        // EMP0091 must be listed and EMP0001 must not. A suspended employee's card must show
        // Suspend Pay checked.
        App.waitUntil(() -> hasRow("EMP0091"));
        assertTrue(!hasRow("EMP0001"));
        editRow("EMP0091");
        assertTrue(((CheckBox) in(window("Edit Employee"), "#suspendPay")).isSelected());
    }

    @Test
    void salaryVoucherIsProcessedAndPosted() {
        app.open("Process Payroll");
        App.ROBOT.clickOn("#newRecord");
        Stage v = window("Salary Voucher");
        click(v, "#save");
        Label no = in(v, "#voucherNo");
        // The voucher number starting with SV marks the save, and the masker hiding marks
        // processing as finished. Only then are the lines counted.
        App.waitUntil(() -> no.getText().startsWith("SV") && !in(v, "#masker").isVisible());
        // There must be one voucher line per employee: the count of all fetched employees must
        // equal the lines under this voucher.
        assertEquals(App.fetch("employees").size(), App.fetch("salaryvoucherline", "voucherNo", no.getText()).size());
        click(v, "#post");
        // Posting asks for confirmation, which is answered with OK before the card closes.
        answer("OK");
        App.waitUntil(() -> gone("Salary Voucher"));
        assertEquals(true, one("salaryvoucher", "voucherNo", no.getText()).get("posted"));
        app.open("Posted Payroll");
        App.waitUntil(() -> hasRow(no.getText()));
    }

    @Test
    void allowanceAndDeductionAreCreatedAndEdited() {
        app.open("Allowances Setup");
        App.ROBOT.clickOn("#newRecord");
        Stage a = window("Allowance");
        type(a, "#allowanceName", "Transport Allowance");
        // The GL account is picked by its account number, 5200.
        pick(a, "#glAccount", (Account g) -> "5200".equals(g.getAccountNumber()));
        click(a, "#save");
        App.waitUntil(() -> gone("Allowance"));
        Object code = one("payrollallowances", "allowanceName", "Transport Allowance").get("allowanceCode");
        editRow("Transport Allowance");
        Stage ae = window("Allowance");
        type(ae, "#allowanceName", "Commuter Allowance");
        click(ae, "#save");
        App.waitUntil(() -> "Commuter Allowance".equals(one("payrollallowances", "allowanceCode", code).get("allowanceName")));
        app.open("Deductions Setup");
        App.ROBOT.clickOn("#newRecord");
        Stage d = window("Deduction");
        type(d, "#deductionName", "Union Dues");
        pick(d, "#vendor", v -> String.valueOf(v).equals("General Supplies Ltd"));
        click(d, "#save");
        App.waitUntil(() -> gone("Deduction"));
        Object dcode = one("payrolldeductions", "deductionName", "Union Dues").get("deductionCode");
        editRow("Union Dues");
        Stage de = window("Deduction");
        type(de, "#deductionName", "Union Subscription");
        click(de, "#save");
        App.waitUntil(() -> "Union Subscription".equals(one("payrolldeductions", "deductionCode", dcode).get("deductionName")));
    }

    /**
     * Fills the fields shared by the advance card and the loan card. The loan's installments are
     * typed separately by the caller.
     */
    private static void loanForm(Stage s, String amount, String doc) {
        pick(s, "#cbEmployee", emp("EMP0001"));
        type(s, "#tfAmount", amount);
        App.ROBOT.interact(() -> ((DatePicker) in(s, "#dpDate")).setValue(LocalDate.of(2026, 2, 3)));
        pick(s, "#cbBank", b -> String.valueOf(b).equals("Main Bank"));
        type(s, "#tfDocNo", doc);
    }

    @Test
    void salaryAdvanceAndStaffLoanArePostedAndAnAdvanceReversed() {
        app.open("New Salary Advance");
        App.ROBOT.clickOn("#newRecord");
        loanForm(window("Salary Advance"), "8000", "ADV-1");
        click(window("Salary Advance"), "#btnPost");
        App.waitUntil(() -> gone("Salary Advance"));
        Map<String, Object> sa = one("salaryadvances", "extDocNo", "ADV-1");
        assertEquals(true, sa.get("posted"));
        String id = (String) sa.get("id");
        app.open("Posted Salary Advance");
        editRow(id);
        click(window("Salary Advance"), "#btnReverse");
        App.waitUntil(() -> gone("Salary Advance"));
        app.open("Reversed Salary Advance");
        App.waitUntil(() -> hasRow(id));
        app.open("New Staff Loans");
        App.ROBOT.clickOn("#newRecord");
        Stage l = window("Staff Loan");
        loanForm(l, "12000", "LOAN-1");
        type(l, "#tfInstallments", "6");
        // 12000 over 6 installments gives 2000, shown with grouping and two decimals as 2,000.00.
        assertEquals("2,000.00", ((TextField) in(l, "#monthlyPayments")).getText());
        click(l, "#btnPost");
        App.waitUntil(() -> gone("Staff Loan"));
        Map<String, Object> sl = one("staffloan", "extDocNo", "LOAN-1");
        assertEquals(true, sl.get("posted"));
        app.open("Posted Staff Loans");
        App.waitUntil(() -> hasRow((String) sl.get("id")));
        // hasRow matches text in any field, so no row may contain SL0000 anywhere.
        assertTrue(!hasRow("SL0000"));
    }

    @Test
    void payrollSetupsSaveTheAccounts() {
        app.open("Payroll Setups");
        ComboBox<Account> netPay = App.ROBOT.from(app.content()).lookup("#netPay").query();
        ComboBox<Account> nita = App.ROBOT.from(app.content()).lookup("#nitaEmployer").query();
        // Waits until the stored setups have filled the net pay account and the NITA combo has its
        // items.
        App.waitUntil(() -> netPay.getValue() != null && !nita.getItems().isEmpty());
        assertEquals("Net Salaries Payable", netPay.getValue().getAccountName());
        // The two combos draw from different account sets: 5200 is absent from net pay, and 2100
        // is absent from NITA.
        assertTrue(netPay.getItems().stream().noneMatch(a -> a.getAccountNumber().equals("5200")));
        assertTrue(nita.getItems().stream().noneMatch(a -> a.getAccountNumber().equals("2100")));
        App.ROBOT.interact(() -> nita.setValue(nita.getItems().stream().filter(a -> a.getAccountNumber().equals("5200")).findFirst().get()));
        TextField min = App.ROBOT.from(app.content()).lookup("#minimumTaxable").query();
        // 2450o ends in a letter, so Save must be refused with the minimum-taxable message. The
        // value 24,500, with a grouping comma, is then accepted and stored as 24500.0.
        App.ROBOT.interact(() -> min.setText("2450o"));
        App.ROBOT.clickOn("#btnSave");
        told(app.content(), "Please enter a valid minimum taxable amount");
        App.ROBOT.interact(() -> min.setText("24,500"));
        App.ROBOT.clickOn("#btnSave");
        // The stored account is a nested record whose string form includes accountNumber=5200. The
        // setups are read from the record with id 1.
        App.waitUntil(() -> String.valueOf(one("payrollsetups", "id", 1).get("nitaEmployer")).contains("accountNumber=5200"));
        assertEquals(24500.0, one("payrollsetups", "id", 1).get("minTaxableAmount"));
    }
}
