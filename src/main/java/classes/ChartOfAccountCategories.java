package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A chart of accounts category, nested under a type.
 */
public class ChartOfAccountCategories {
    private int id;
    private String categoryName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public String toString() {
        return categoryName;
    }

    /**
     * The categories of one chart of accounts type. Any failure gives an empty list.
     */
    public ObservableList<ChartOfAccountCategories> getAllCategories(User user, int type) {
        ObservableList<ChartOfAccountCategories> allCategories = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("type", type);
            String response = Config.loadDataFromPhp("masterfetch?type=chartofaccountcategories", params, user);
            allCategories = FXCollections.observableArrayList(new Gson().fromJson(response, ChartOfAccountCategories[].class));
        } catch (Exception e) {
        }
        return allCategories;
    }
}
