/*
 * Filters a combo box's items as the user types and picks an exact match. Each change upper-cases
 * the text, then either keeps the current selection or narrows the list with a case-insensitive
 * substring test, then opens the popup or selects the single remaining exact match.
 */
package classes;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;

public class InputFilter implements ChangeListener<String> {

    private ComboBox<Customer> box;
    /**
     * The list whose predicate is replaced on every change; its size after filtering decides
     * auto-selection.
     */
    private FilteredList<Customer> items;

    public InputFilter(
            ComboBox<Customer> box,
            FilteredList<Customer> items
    ) {
        this.box = box;
        this.items = items;
    }

    @Override
    public void changed(
            ObservableValue<? extends String> observable,
            String oldValue,
            String newValue
    ) {
        SimpleStringProperty property = new SimpleStringProperty(newValue);
        Customer selected = null;
        try {
            selected = box.getSelectionModel().getSelectedItem() != null ? box.getSelectionModel().getSelectedItem() : null;
        } catch (Exception ignored) {
        }
        String selectedString = null;
        if (selected != null) {
            selectedString = selected.toString();
        }
        // The typed text is upper-cased and written back at the end, so both checks below compare
        // it with the upper-cased name. A null newValue throws here.
        property.set(property.get().toUpperCase());
        // Text equal to the current selection, e.g. "ACME" against a selected "Acme", skips
        // refiltering and only moves the caret to the end after this event.
        if (selected != null && property.get().equals(selectedString.toUpperCase())) {
            Platform.runLater(() -> box.getEditor().end());
        } else {
            // This is a substring match, so empty text keeps every item and "ME" keeps "Acme".
            items.setPredicate(candidate -> {
                String itemString = candidate.toString();
                if (itemString.toUpperCase().contains(property.get().toUpperCase())) {
                    return true;
                }
                return false;
            });
        }
        if (!box.isShowing()) {
            if (!newValue.isEmpty() && box.isFocused()) {
                box.show();
            }
        } else if (items.size() == 1) {
            String item = items.get(0).toString();
            String comparableItem = item.toUpperCase();
            if (property.get().equals(comparableItem)) {
                box.setValue(items.get(0));
                Platform.runLater(() -> box.hide());
            }
        }
        // Writing the upper-cased text back replaces whatever case the user typed.
        box.getEditor().setText(property.get());
    }
}
