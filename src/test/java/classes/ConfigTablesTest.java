/*
 * Tests Config's table helpers on a TableView whose rows are String arrays. The export test runs
 * Config.exportTableToExcel on the FX thread and drives the native save dialog with an AWT Robot
 * that types a temp path. It then reads the workbook back with Apache POI and compares each cell's
 * shown text with the table's rows. The sort test installs Config's numeric comparator on a column
 * and sorts formatted amounts with it.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import support.App;

/** Config's table helpers: Excel export through the save dialog, and the numeric column order. */
class ConfigTablesTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the JavaFX toolkit without an application, so Platform.runLater can run the
        // export.
        FxToolkit.registerPrimaryStage();
    }

    @AfterAll
    static void close() throws Exception {
        App.close();
    }

    /**
     * Builds a column whose cells show the given index of each String[] row, so one helper serves
     * every column.
     */
    private static TableColumn<String[], String> column(String title, int index) {
        TableColumn<String[], String> column = new TableColumn<>(title);
        column.setCellValueFactory(row -> new SimpleStringProperty(row.getValue()[index]));
        return column;
    }

    /**
     * The save dialog is the desktop's own: keys go through the system robot to the window under
     * the pointer (no window manager under Xvfb, so no JavaFX window may hold the focus).
     */
    private static void saveAs(File file, CompletableFuture<Void> dialog) throws Exception {
        // The fixed wait gives the native dialog time to appear; keys sent before it shows would
        // reach no dialog.
        Thread.sleep(2000);
        Robot robot = new Robot();
        robot.setAutoDelay(15);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        robot.mouseMove(screen.width / 2, screen.height / 2);
        // Ctrl+A selects the prefilled file name so the typed path replaces it instead of being
        // appended.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        // The trailing newline is turned into Enter, which confirms the dialog; every other
        // character is sent by its extended key code.
        for (char c : (file.getAbsolutePath() + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        try {
            // The future completes when exportTableToExcel returns on the FX thread. On a 10
            // second timeout, Escape dismisses the dialog before the TimeoutException is rethrown.
            dialog.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            throw e;
        }
    }

    @Test
    void exportedTableReadsBackWithTheSameCells() throws Exception {
        File file = new File(Files.createTempDirectory("xl").toFile(), "out.xlsx");
        TableView<String[]> table = new TableView<>(FXCollections.observableArrayList(
                new String[]{"Pens", "1,500.00"}, new String[]{"Books", "900.00"}));
        table.getColumns().add(column("Item", 0));
        table.getColumns().add(column("Amount", 1));
        // runAsync with Platform::runLater as executor runs the export on the FX thread, while
        // this test thread stays free to type into the dialog.
        saveAs(file, CompletableFuture.runAsync(() -> Config.exportTableToExcel(table), Platform::runLater));
        List<List<String>> cells = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> line = new ArrayList<>();
                // DataFormatter gives the text as a spreadsheet would show it, so the comparison
                // checks the shown value whether a cell is stored as text or as a formatted
                // number.
                row.forEach(cell -> line.add(new DataFormatter().formatCellValue(cell)));
                cells.add(line);
            }
        }
        assertEquals(List.of(List.of("Item", "Amount"), List.of("Pens", "1,500.00"), List.of("Books", "900.00")), cells);
    }

    @Test
    void numericColumnSortsFormattedNumbersByValue() {
        TableColumn<String[], String> amount = column("Amount", 0);
        Config.sortNumericalColumn(amount);
        List<String> values = new ArrayList<>(List.of("1,500.00", "900.00", "25.50", "12,000.00"));
        // Plain string order would give 1,500.00, 12,000.00, 25.50, 900.00. The expected order
        // shows that the comparator compares the amounts as numbers, with the commas ignored.
        values.sort(amount.getComparator());
        assertEquals(List.of("25.50", "900.00", "1,500.00", "12,000.00"), values);
    }
}
