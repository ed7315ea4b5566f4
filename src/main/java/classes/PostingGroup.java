package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A posting group as returned by the server. Gson matches JSON keys to these field names, so
 * renaming a field stops it from being filled.
 */
public class PostingGroup 
{
    private int code,category,recordsCount;
    private String name;
    private Account account;
    private Account COGAccount;
    private Account revenueAccount;

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the category
     */
    public int getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the account
     */
    public Account getAccount() {
        return account;
    }

    /**
     * @return the COGAccount
     */
    public Account getCOGAccount() {
        return COGAccount;
    }

    /**
     * @param COGAccount the COGAccount to set
     */
    public void setCOGAccount(Account COGAccount) {
        this.COGAccount = COGAccount;
    }

    /**
     * @return the revenueAccount
     */
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    /**
     * @param revenueAccount the revenueAccount to set
     */
    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    /**
     * @return the recordsCount
     */
    public int getRecordsCount() {
        return recordsCount;
    }

    /**
     * @param recordsCount the recordsCount to set
     */
    public void setRecordsCount(int recordsCount) {
        this.recordsCount = recordsCount;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(Account account) {
        this.account = account;
    }
    /**
     * Fetches the posting groups of one category. Nothing here catches exceptions, so a failed
     * request or bad JSON reaches the caller. The empty list made first is always replaced.
     */
    public ObservableList<PostingGroup> getAllPostingGroups(int category,User user)
    {
        ObservableList<PostingGroup> allPostingGroups = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("category",category);
        String response = Config.loadDataFromPhp("masterfetch?type=postinggroups",params,user);
        Gson g = new Gson();
        allPostingGroups = FXCollections.observableArrayList(g.fromJson(response,PostingGroup[].class));
        return allPostingGroups;
    }
    /**
     * List controls show an item through toString, so this shows the name. A group without a name
     * yields null.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
