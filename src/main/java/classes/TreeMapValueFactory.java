/*
 * Supplies cell values to a TreeTableView column whose rows are TreeItems holding Maps, and reads
 * one fixed key for every row. Values that are already observable are passed through, so the cell
 * follows their changes. Plain values are wrapped in a read-only property that holds only a
 * snapshot of the value.
 */
package classes;

import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyFloatWrapper;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

//Cell value factory for tree table columns whose rows are Maps; looks up the value under the given key.
public class TreeMapValueFactory<T> implements Callback<TreeTableColumn.CellDataFeatures<Map, T>, ObservableValue<T>> {

    /**
     * Looked up with Map.get, so matching uses the row map's own key equality.
     */
    private Object key;

    public TreeMapValueFactory(Object key) {
        this.key = key;
    }

    @Override
    public ObservableValue<T> call(TreeTableColumn.CellDataFeatures<Map, T> cdf) {
        //cdf.getValue() returns the TreeItem<Map> instance for a particular TreeTableView row,
        //cdf.getValue().getValue() returns the Map associated with the current TreeItem<Map>
        Map map = cdf.getValue().getValue();
        Object value = map.get(key);
        // This check comes first so that a property stored in the map stays live. The wrapper
        // branches below only copy the current value; for example, a row map of {"qty": 5} with
        // key "qty" gives a ReadOnlyIntegerWrapper holding 5.
        if (value instanceof ObservableValue) {
            return (ObservableValue<T>) value;
        } else if (value instanceof Boolean) {
            return (ObservableValue<T>) new ReadOnlyBooleanWrapper((Boolean) value);
        } else if (value instanceof Integer) {
            return (ObservableValue<T>) new ReadOnlyIntegerWrapper((Integer) value);
        } else if (value instanceof Float) {
            return (ObservableValue<T>) new ReadOnlyFloatWrapper((Float) (value));
        } else if (value instanceof Long) {
            return (ObservableValue<T>) new ReadOnlyLongWrapper((Long) value);
        } else if (value instanceof Double) {
            return (ObservableValue<T>) new ReadOnlyDoubleWrapper((Double) value);
        } else if (value instanceof String) {
            return (ObservableValue<T>) new ReadOnlyStringWrapper((String) value);
        } else {
            // A missing key or a null value lands here as an object wrapper holding null, as does
            // any type not listed above, such as Short or a nested object.
            return (ObservableValue<T>) new ReadOnlyObjectWrapper(value);
        }
    }
}
