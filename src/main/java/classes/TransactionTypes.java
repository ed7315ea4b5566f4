/*
 * Holds one transaction type parsed from the server, and fetches the types for one account type.
 * Because toString returns the description, a combo box of these shows descriptions while the code
 * travels with the selected object.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A journal transaction type of one account type. toString returns the description.
 */
public class TransactionTypes {

    private String transactionTypeCode, description;

    public String getTransactionTypeCode() {
        return transactionTypeCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The account type is sent under the key accountType as the only filter. An exception in the
     * request or parse is printed and leaves the empty list, so an unknown account type and a
     * failed call look alike.
     */
    public ObservableList<TransactionTypes> getTransactionTypesPerAccountType(String accountType, User user) {
        ObservableList<TransactionTypes> allTypes = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("accountType", accountType);
            String response = Config.loadDataFromPhp("masterfetch?type=transactiontypes", params, user);
            allTypes = FXCollections.observableArrayList(new Gson().fromJson(response, TransactionTypes[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTypes;
    }

    @Override
    public String toString() {
        // A null description would make a combo box cell show no text.
        return description;
    }
}
