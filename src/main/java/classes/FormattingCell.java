package classes;

import javafx.scene.control.TableCell;

/**
 * A table cell that shows a number through Config.formatNumber, right aligned. Other values show
 * as text, and an empty cell or a null value as nothing.
 */
public class FormattingCell<S, T> extends TableCell<S, T> {

    public FormattingCell() {
        setStyle("-fx-alignment: CENTER-RIGHT;");
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else if (item instanceof Number) {
            setText(Config.formatNumber(((Number) item).doubleValue()));
        } else {
            setText(item.toString());
        }
    }
}
