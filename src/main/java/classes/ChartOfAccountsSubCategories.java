/*
 * Represents a chart-of-accounts subcategory with its id, name, type and category;
 * ChartOfAccountsGroups and Account each hold one. getAllSubCategories fetches the subcategories
 * under one category id and wraps the parsed JSON array in an ObservableList. toString gives the
 * name for display.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ChartOfAccountsSubCategories {
    private int id;
    private ChartOfAccountTypes type;
    private ChartOfAccountCategories category;
    private String subCategoryName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ChartOfAccountTypes getType() {
        return type;
    }

    public void setType(ChartOfAccountTypes type) {
        this.type = type;
    }

    public ChartOfAccountCategories getCategory() {
        return category;
    }

    public void setCategory(ChartOfAccountCategories category) {
        this.category = category;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public void setSubCategoryName(String subCategoryName) {
        this.subCategoryName = subCategoryName;
    }

    @Override
    public String toString() {
        // JavaFX controls with default cells show subCategoryName for each item.
        return subCategoryName;
    }
    
    /**gets the chart of accounts subcategories of a category
     * @param user the logged in user
     * @param category the id of the category
     * @return Observable List of ChartOfAccountsSubCategories*/
    public ObservableList<ChartOfAccountsSubCategories> getAllSubCategories(User user, int category) {
        // There is no try/catch, so request and parse exceptions propagate; the empty list is
        // replaced by the result.
        ObservableList<ChartOfAccountsSubCategories> allCategories = FXCollections.observableArrayList();
        
        Map<String, Object> params = new LinkedHashMap<>();
        // The "category" key limits the fetch to the subcategories of that category id.
        params.put("category", category);
        
        String response = Config.loadDataFromPhp("masterfetch?type=chartofaccountsubcategory", params, user);
        allCategories = FXCollections.observableArrayList(new Gson().fromJson(response, ChartOfAccountsSubCategories[].class));
        
        return allCategories;
    }
    
    
}
