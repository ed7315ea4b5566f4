/*
 * Represents a chart-of-accounts group, with its id, its name and the type, category and
 * subcategory objects it belongs to; Account carries one of these. getAllGroups fetches the groups
 * of one subcategory by id and wraps the parsed JSON array in an ObservableList. toString gives
 * the name for display.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ChartOfAccountsGroups {

    private int id;
    private ChartOfAccountTypes type;
    private ChartOfAccountCategories category;
    private ChartOfAccountsSubCategories subCategory;
    private String name;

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

    public ChartOfAccountsSubCategories getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(ChartOfAccountsSubCategories subCategory) {
        this.subCategory = subCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // JavaFX controls with default cells show groups by this name.
        return name;
    }

    /**gets the chart of accounts groups of a subcategory
     * @param user the logged in user
     * @param subCategory the id of the subcategory
     * @return Observable List of ChartOfAccountsGroups*/
    public ObservableList<ChartOfAccountsGroups> getAllGroups(User user, int subCategory) {
        // The empty list is replaced by the parse result. There is no try/catch, so request or
        // parse exceptions reach the caller.
        ObservableList<ChartOfAccountsGroups> allGroups = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        // The "subCategory" key limits the fetch to the groups under that subcategory id.
        params.put("subCategory", subCategory);

        String response = Config.loadDataFromPhp("masterfetch?type=chartofaccountgroups", params, user);
        allGroups = FXCollections.observableArrayList(new Gson().fromJson(response, ChartOfAccountsGroups[].class));
        return allGroups;
    }
}
