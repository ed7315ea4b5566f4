package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A reason for a debit or credit note. toString returns the reason for combo boxes.
 */
public class NoteReasons {

    private int id;
    private String reason;

    public int getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The reasons of one category, for example "DebitNote".
     */
    public ObservableList<NoteReasons> getAllReasons(String category, User user) {
        ObservableList<NoteReasons> allReasons = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("category", category);
            String response = Config.loadDataFromPhp("masterfetch?type=notereasons", params, user);
            allReasons = FXCollections.observableArrayList(new Gson().fromJson(response, NoteReasons[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allReasons;
    }

    @Override
    public String toString() {
        return reason;
    }
}
