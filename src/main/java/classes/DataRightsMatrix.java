package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

/**
 * The insert, view, update, delete, post and reverse rights of a role on one data right of a
 * module, as returned by the server.
 */
public class DataRightsMatrix {
    private int id;
    private String dataRight;
    private boolean insert, view, update, delete, post, reverse;
    private User user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDataRight() {
        return dataRight;
    }

    public void setDataRight(String dataRight) {
        this.dataRight = dataRight;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CheckBox getInsertCheck() {
        return getCheck("insert", insert, v -> insert = v);
    }

    public CheckBox getViewCheck() {
        return getCheck("view", view, v -> view = v);
    }

    public CheckBox getUpdateCheck() {
        return getCheck("update", update, v -> update = v);
    }

    public CheckBox getDeleteCheck() {
        return getCheck("delete", delete, v -> delete = v);
    }

    public CheckBox getPostCheck() {
        return getCheck("post", post, v -> post = v);
    }

    public CheckBox getReverseCheck() {
        return getCheck("reverse", reverse, v -> reverse = v);
    }

    /**
     * Builds a new box on every call. Each toggle sends the one right at once using getUser, so
     * user must be set, as getMatrix does. The response is ignored; the
     * bean keeps the new value, so a redrawn cell shows it.
     */
    private CheckBox getCheck(String right, boolean selected, Consumer<Boolean> setter) {
        CheckBox myCheck = new CheckBox();
        myCheck.setSelected(selected);
        myCheck.setOnAction(event -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("id", getId());
            params.put(right, myCheck.isSelected());
            setter.accept(myCheck.isSelected());
            Config.loadDataFromPhp("masterupdate?type=datarightsmatrix", params, getUser());
        });
        return myCheck;
    }

    public ObservableList<DataRightsMatrix> getMatrix(int moduleId, int roleId, User user) {
        ObservableList<DataRightsMatrix> matrix = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("roleId", roleId);
            params.put("moduleId", moduleId);
            String response = Config.loadDataFromPhp("masterfetch?type=datarightsmatrix", params, user);
            matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DataRightsMatrix[].class));
            for (DataRightsMatrix myMatrix : matrix) {
                myMatrix.setUser(user);
            }
        } catch (Exception e) {
        }
        return matrix;
    }
}
