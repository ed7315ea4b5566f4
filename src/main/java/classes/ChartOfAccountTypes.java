package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A top-level chart of accounts type. toString returns the typeName for list controls.
 */
public class ChartOfAccountTypes {
    private int id;
    private String typeName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }

    /**
     * Any failure gives an empty list.
     */
    public ObservableList<ChartOfAccountTypes> getAllTypes(User user) {
        ObservableList<ChartOfAccountTypes> all = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=chartofaccounttypes", new LinkedHashMap<String, Object>(), user);
            all = FXCollections.observableArrayList(new Gson().fromJson(response, ChartOfAccountTypes[].class));
        } catch (Exception e) {
        }
        return all;
    }
}
