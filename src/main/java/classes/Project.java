/*
 * Holds one project parsed from the server's project list, and fetches that list for a user. All
 * fields are read-only text as sent, with no setters.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A project that documents can be charged to. toString returns the name for combo boxes.
 */
public class Project {

    /**
     * The start and end dates stay as the server's strings and are never parsed or compared here.
     */
    private String projectId, projectName, startDate, endDate, projectDescription;

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    /**
     * Sends no filter parameters, so the reply covers every project the server returns for this
     * user. Any exception is printed and the empty list is returned.
     */
    public ObservableList<Project> getAllProjects(User user) {
        ObservableList<Project> allProjects = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=project", new LinkedHashMap<String, Object>(), user);
            allProjects = FXCollections.observableArrayList(new Gson().fromJson(response, Project[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allProjects;
    }

    @Override
    public String toString() {
        return projectName;
    }
}
