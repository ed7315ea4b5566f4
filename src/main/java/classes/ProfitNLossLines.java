package classes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

/**
 * One GL account of a profit and loss layout and whether the layout includes it. The lines are
 * sent as JSON, so they hold no JavaFX nodes.
 */
public class ProfitNLossLines {

    private Account glAccount;
    private boolean include;

    public Account getGlAccount() {
        return glAccount;
    }

    /**
     * A new box on every call; ticking it sets include.
     */
    public CheckBox getIncludeCheck() {
        CheckBox check = new CheckBox();
        check.setSelected(include);
        check.setOnAction(e -> include = check.isSelected());
        return check;
    }

    /**
     * The lines of a new layout: every GL account, none included.
     */
    public ObservableList<ProfitNLossLines> getAllLines(User user) {
        ObservableList<ProfitNLossLines> allLines = FXCollections.observableArrayList();
        for (Account account : Account.getAccounts(user)) {
            ProfitNLossLines line = new ProfitNLossLines();
            line.glAccount = account;
            allLines.add(line);
        }
        return allLines;
    }

    /**
     * The lines saved with layout code, read from the "lines" of its profitnloss record (JSON
     * text, as the save sends it, or an array).
     */
    public ObservableList<ProfitNLossLines> getAllLines(int code, User user) {
        ObservableList<ProfitNLossLines> allLines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", code);
            String response = Config.loadDataFromPhp("masterfetch?type=profitnloss", params, user);
            JsonElement lines = JsonParser.parseString(response).getAsJsonArray().get(0).getAsJsonObject().get("lines");
            String json = lines.isJsonPrimitive() ? lines.getAsString() : lines.toString();
            allLines = FXCollections.observableArrayList(new Gson().fromJson(json, ProfitNLossLines[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allLines;
    }
}
