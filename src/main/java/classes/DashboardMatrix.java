/*
 * Represents one role's view permission for a module and submodule, loaded as JSON by getMatrix
 * and shown through a CheckBox from getCanView. getMatrix puts the calling User on each loaded
 * entry, and the CheckBox handler later sends that stored User with its save request. Entries must
 * therefore come from getMatrix, or have setUser called, before a box is toggled.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class DashboardMatrix {

    private int id;

    private Module module;

    private SubModule submodule;

    private boolean view;

    private User user;

    public DashboardMatrix() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public SubModule getSubmodule() {
        return submodule;
    }

    public void setSubmodule(SubModule submodule) {
        this.submodule = submodule;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Builds a new CheckBox on each call, selected from the loaded view flag. The handler neither
     * updates view nor reads the server reply, so a box built later shows the value as loaded.
     */
    public CheckBox getCanView() {
        CheckBox myCheck = new CheckBox();
        myCheck.setSelected(isView());

        // Saves the view permission for this matrix entry whenever the box is toggled
        myCheck.setOnAction(event -> {
            // Sent as 1 or 0 together with the entry id.
            int canView = myCheck.isSelected() ? 1 : 0;
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("matrixId", getId());
            params.put("view", canView);
            Config.loadDataFromPhp("mastercreate?type=dashboardmatrix", params, getUser());
        });
        return myCheck;
    }

    public ObservableList<DashboardMatrix> getMatrix(User user, int roleId) {
        ObservableList<DashboardMatrix> matrix = FXCollections.observableArrayList();
        ObservableList<DashboardMatrix> toReturn = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("roleId", roleId);
        String response = Config.loadDataFromPhp("masterfetch?type=dashboardmatrix", params, user);
        System.out.println(response);


        matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DashboardMatrix[].class));
        for (DashboardMatrix myMatrix : matrix) {
            // Overwrites any user from the JSON with the caller's, which the CheckBox handler
            // needs for its request.
            myMatrix.setUser(user);
            toReturn.add(myMatrix);
        }
        return toReturn;
    }

    public ObservableList<DashboardMatrix> getMatrix(User user, int roleId, int moduleId) {
        ObservableList<DashboardMatrix> matrix = FXCollections.observableArrayList();
        ObservableList<DashboardMatrix> toReturn = FXCollections.observableArrayList();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("roleId", roleId);
        // Adds a module filter to the same request; unlike the overload above, it does not print
        // the reply.
        params.put("moduleId", moduleId);
        String response = Config.loadDataFromPhp("masterfetch?type=dashboardmatrix", params, user);


        matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DashboardMatrix[].class));
        for (DashboardMatrix myMatrix : matrix) {
            myMatrix.setUser(user);
            toReturn.add(myMatrix);
        }
        return toReturn;
    }

}
