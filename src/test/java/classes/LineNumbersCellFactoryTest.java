/*
 * Checks LineNumbersCellFactory on a real stage. start shows a three-row table with a single
 * row-number column. The test then reads every table cell the lookup finds and skips the measuring
 * cell. It builds a map from row index to shown text and checks that empty rows show no text.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** A row-number column, as the invoice and express-sale screens use it, counts the rows from 1. */
@ExtendWith(ApplicationExtension.class)
class LineNumbersCellFactoryTest {

    @Start
    void start(Stage stage) {
        // The stage is much taller than three rows, so empty filler rows appear and the null-text
        // branch has cells to check.
        TableView<String> table = new TableView<>(FXCollections.observableArrayList("a", "b", "c"));
        TableColumn<String, Object> rowCount = new TableColumn<>("#");
        rowCount.setCellFactory(new LineNumbersCellFactory<>());
        table.getColumns().add(rowCount);
        stage.setScene(new Scene(table, 200, 300));
        stage.show();
    }

    @Test
    void numbersRowsFromOneAndLeavesEmptyRowsBlank(FxRobot robot) {
        Map<Integer, String> shown = new TreeMap<>();
        for (TableCell<?, ?> cell : robot.lookup(".table-cell").queryAllAs(TableCell.class)) {
            if (cell.getIndex() < 0) {
                continue; // the table's hidden measuring cell, not a row
            } else if (cell.isEmpty()) {
                assertNull(cell.getText());
            } else {
                // One row index can be found on more than one cell object. Each of them must show
                // the same text, and the first one seen is the reference.
                assertEquals(shown.getOrDefault(cell.getIndex(), cell.getText()), cell.getText());
                shown.put(cell.getIndex(), cell.getText());
            }
        }
        // Index 0 shows 1, so the number shown is the row index plus one.
        assertEquals(Map.of(0, "1", 1, "2", 2, "3"), shown);
    }
}
