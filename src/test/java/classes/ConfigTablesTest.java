package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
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
        FxToolkit.registerPrimaryStage();
    }

    @AfterAll
    static void close() throws Exception {
        App.close();
    }

    private static TableColumn<String[], String> column(String title, int index) {
        TableColumn<String[], String> column = new TableColumn<>(title);
        column.setCellValueFactory(row -> new SimpleStringProperty(row.getValue()[index]));
        return column;
    }

    /** The save dialog is the desktop's own, so keys go through the system robot, past JavaFX. */
    private static void typeInSaveDialog(String path) throws Exception {
        Thread.sleep(2000);
        Robot robot = new Robot();
        robot.setAutoDelay(15);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : (path + "\n").toCharArray()) {
            int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    @Test
    void exportedTableReadsBackWithTheSameCells() throws Exception {
        File file = new File(Files.createTempDirectory("xl").toFile(), "out.xlsx");
        TableView<String[]> table = new TableView<>(FXCollections.observableArrayList(
                new String[]{"Pens", "1,500.00"}, new String[]{"Books", "900.00"}));
        table.getColumns().add(column("Item", 0));
        table.getColumns().add(column("Amount", 1));
        App.ROBOT.interact(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(table));
            stage.show();
        });
        Platform.runLater(() -> Config.exportTableToExcel(table));
        typeInSaveDialog(file.getAbsolutePath());
        App.waitUntil(() -> file.length() > 0);
        List<List<String>> cells = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> line = new ArrayList<>();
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
        values.sort(amount.getComparator());
        assertEquals(List.of("25.50", "900.00", "1,500.00", "12,000.00"), values);
    }
}
