/*
 * Edits one role's permissions in a JavaFX view with two tabs: per-module data rights (insert,
 * view, update, delete, post, reverse) and per-module dashboard view rights. setUser starts
 * loadData, which fetches the module list once and selects the first entry in both module lists.
 * The selection listeners then load the matching rights table on a background thread. A context
 * menu on the dashboard view column assigns or denies every dashboard right of the selected module
 * and then reloads that table. Two request counters let only the newest load for each table reach
 * the screen, so results that arrive out of order are dropped.
 */
package controllers;

import classes.Config;
import classes.DashboardMatrix;
import classes.DataRightsMatrix;
import classes.JsonResponses;
import classes.Module;
import classes.User;
import classes.UserRoles;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class EditUserRoleController implements Initializable {
    
    /**
     * Role being edited. Its id goes into every matrix load and every bulk update, so it should be
     * set before setUser, because the loads that setUser triggers read it.
     */
    private UserRoles userRole;
    private User user;
    /**
     * Numbers each data-rights load. A load remembers its number and applies its table only if no
     * newer load has started. For example, selecting module A (number 1) and then B (number 2)
     * means that A's late result sees 2 and is dropped.
     */
    private final AtomicInteger dataRightsRequest = new AtomicInteger();
    /**
     * Same scheme for the dashboard table. Selection changes and the bulk assign and deny actions
     * all draw from this one counter.
     */
    private final AtomicInteger dashboardRequest = new AtomicInteger();
    
    @FXML
    private VBox root;
    
    @FXML
    private Label roleId;
    
    @FXML
    private TextField roleName;
    
    @FXML
    private NotificationPane notificationPane;
    
    @FXML
    private TabPane tabpane;
    
    @FXML
    private TableView<DashboardMatrix> dashboardViewTable;
    
    @FXML
    private TableColumn dashboardSubModule;
    
    @FXML
    private TableColumn dashboardView;
    
    @FXML
    private MaskerPane dashboardViewMasker;
    
    @FXML
    private ListView<Module> dataModuleList;
    
    @FXML
    private ListView<Module> dashboardViewModules;
    
    @FXML
    private TableView<DataRightsMatrix> dataRightsTable;
    
    @FXML
    private TableColumn datSubModule;
    
    @FXML
    private TableColumn dataRightsInsert;
    
    @FXML
    private TableColumn dataRightsView;
    
    @FXML
    private TableColumn dataRightsUpdate;
    
    @FXML
    private TableColumn dataRightsDelete;
    
    @FXML
    private TableColumn dataRightsPost;
    
    @FXML
    private TableColumn dataRightsReverse;
    
    @FXML
    private MaskerPane dataRightsMasker;

    public UserRoles getUserRole() {
        return userRole;
    }

    /**
     * Shows the role's id as text and its name in the editable field.
     */
    public void setUserRole(UserRoles userRole) {
        this.userRole = userRole;
        
        roleId.setText(userRole.getId()+"");
        roleName.setText(userRole.getName());
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        
        loadData();
    }
    
    
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The pane wraps the tab pane, and the returned pane replaces the injected one for all
        // later messages.
        notificationPane = new Config().setUpNotificationPane(notificationPane, tabpane);
        
        // PropertyValueFactory finds each value by property name on DashboardMatrix through
        // reflection. Renaming that class's properties therefore leaves these cells empty without
        // any compile error.
        dashboardSubModule.setCellValueFactory(new PropertyValueFactory("submodule"));
        dashboardView.setCellValueFactory(new PropertyValueFactory("canView"));
        
        // Both menu items send the same request and differ only in status: 1 assigns every
        // dashboard right of the selected module, and 0 removes them.
        ContextMenu menu = new ContextMenu();
        
        MenuItem selectAll = new MenuItem("Assign All");
        selectAll.setOnAction((e)->{
            // Errors while creating or starting the thread are ignored here; request errors are
            // handled inside the task itself.
            try{
                Task task2 = new Task<Void>(){
                   
                    @Override
                    public Void call(){
                        
                        // The masker is raised first. On success it stays up until
                        // loadDashboardRights hides it along with the fresh table; on failure it
                        // is hidden in this task.
                        Platform.runLater(()->{
                            dashboardViewMasker.setText("Setting rights. Please wait");
                            dashboardViewMasker.setVisible(true);
                        });
                        
                        try{
                        
                        // The selection is read on the background thread. With no module selected,
                        // this line throws and the catch below shows the generic error.
                        int moduleId = dashboardViewModules.getSelectionModel().getSelectedItem().getId();
                        int roleId = getUserRole().getId();
                        
                        Map params = new LinkedHashMap<>();
                        params.put("moduleId",moduleId);
                        params.put("roleId",roleId);
                        params.put("status",1);
                        String response= Config.loadDataFromPhp("masterupdate?type=dashboardmatrix", params, getUser());
                        
                        JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
                        
                        if(jr.isStatus()){
                            Platform.runLater(()->{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            });
                            
                            // Reloading starts another background load under a new dashboard
                            // request number, so it supersedes any dashboard load already running.
                            loadDashboardRights();
                        }else{
                            Platform.runLater(()->{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                dashboardViewMasker.setVisible(false);
                            });
                        }
                        
                    }catch(Exception u){
                        Platform.runLater(()->{
                            notificationPane.setText("We encountered an error while processing your request. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            dashboardViewMasker.setVisible(false);
                        });
                       
                    }
                        
                        return null;
                    }
                };
                
                Thread backgroundThread2 = new Thread(task2);
                backgroundThread2.setDaemon(true);
                backgroundThread2.start();
                
            }catch(Exception t){
            
            }
        });
        
        MenuItem denyAll = new MenuItem("Deny All");
        // Same flow as "Assign All", but it sends status 0.
        denyAll.setOnAction((e)->{
            try{
                
            Task task2 = new Task<Void>(){
                   
                    @Override
                    public Void call(){
                        
                        Platform.runLater(()->{
                            dashboardViewMasker.setText("Setting rights. Please wait");
                            dashboardViewMasker.setVisible(true);
                        });
                        
                        try{
                        
                        int moduleId = dashboardViewModules.getSelectionModel().getSelectedItem().getId();
                        int roleId = getUserRole().getId();
                        
                        Map params = new LinkedHashMap<>();
                        params.put("moduleId",moduleId);
                        params.put("roleId",roleId);
                        params.put("status",0);
                        String response= Config.loadDataFromPhp("masterupdate?type=dashboardmatrix", params, getUser());
                        
                        JsonResponses jr = new Gson().fromJson(response,JsonResponses.class);
                        
                        if(jr.isStatus()){
                            Platform.runLater(()->{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            });
                            
                            // As with assigning, the reload is what hides the masker after a
                            // successful update.
                            loadDashboardRights();
                        }else{
                            Platform.runLater(()->{
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                dashboardViewMasker.setVisible(false);
                            });
                        }
                        
                    }catch(Exception u){
                        Platform.runLater(()->{
                            notificationPane.setText("We encountered an error while processing your request. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            dashboardViewMasker.setVisible(false);
                        });
                       
                    }
                        
                        return null;
                    }
                };
                
                Thread backgroundThread2 = new Thread(task2);
                backgroundThread2.setDaemon(true);
                backgroundThread2.start();
                
            }catch(Exception t){
            
            }
        });
        
        menu.getItems().addAll(selectAll,denyAll);
        
        // The menu is attached to the column, so it opens from that column's header rather than
        // from individual cells.
        dashboardView.setContextMenu(menu);
        
        // The data-rights columns bind by property name to DataRightsMatrix in the same reflective
        // way.
        datSubModule.setCellValueFactory(new PropertyValueFactory("dataRight"));
        dataRightsInsert.setCellValueFactory(new PropertyValueFactory("insertCheck"));
        dataRightsView.setCellValueFactory(new PropertyValueFactory("viewCheck"));
        dataRightsUpdate.setCellValueFactory(new PropertyValueFactory("updateCheck"));
        dataRightsDelete.setCellValueFactory(new PropertyValueFactory("deleteCheck"));
        dataRightsPost.setCellValueFactory(new PropertyValueFactory("postCheck"));
        dataRightsReverse.setCellValueFactory(new PropertyValueFactory("reverseCheck"));
        
        // A null selection, such as when the list is cleared, loads nothing. Any exception from
        // the load call is ignored.
        dataModuleList.getSelectionModel()
                .selectedItemProperty().addListener(
                        (observable,oldSelection,newSelection) -> {
                            
                            try{
                                if(newSelection != null){
                                    int selectedModule = dataModuleList.getSelectionModel().getSelectedItem().getId();
                                    loadModuleDataRights(selectedModule);
                                }
                            }catch(Exception t){
                            
                            }
                });
        
        // There is no null check here because loadDashboardRights reads the selection itself and
        // stops when it is null.
        dashboardViewModules.getSelectionModel()
                .selectedItemProperty().addListener(
                        (observable,oldSelection,newSelection) -> {

                                loadDashboardRights();
                });
        
    }  
    
    /**
     * Fetches the modules once on a daemon thread and gives the same list instance to both module
     * views.
     */
    public void loadData(){
        Task task1 = new Task<Void>(){
          

          @Override
          public Void call(){
              
             ObservableList<Module> allModules = new Module().getAllModules(getUser());
              
              Platform.runLater(()->{
              dataModuleList.setItems(allModules);
              // Selecting index 0 fires both selection listeners, which start the first
              // data-rights and dashboard loads. On an empty list nothing is selected, so no table
              // loads.
              dataModuleList.getSelectionModel().select(0);
              
              dashboardViewModules.setItems(allModules);
              dashboardViewModules.getSelectionModel().select(0);
              });
              return null;
          }
        };
        
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        
        backgroundThread.start();
        
    }
    
    /**
     * Loads the data rights of one module for the current role in the background, with the masker
     * covering the table meanwhile.
     */
    public void loadModuleDataRights(int moduleId){
        // The number is taken on the calling thread, so the ordering follows the order of calls,
        // not the order in which replies arrive.
        final int request = dataRightsRequest.incrementAndGet();
        Task task2 = new Task<Void>(){

   
              @Override
              public Void call(){
                  Platform.runLater(()->dataRightsMasker.setVisible(true));
    
                  // The arguments go in as module id, role id, then session user.
                  ObservableList<DataRightsMatrix> matrix = new DataRightsMatrix().getMatrix(moduleId, getUserRole().getId(), getUser());
                 
                  Platform.runLater(()->{
                  // This is checked on the FX thread. A stale result neither replaces the table
                  // nor hides the masker, which stays up for the newer load.
                  if(request == dataRightsRequest.get()){
                  dataRightsTable.setItems(matrix); 
                  dataRightsMasker.setVisible(false);
                  }
                  });
                  return null;
              }
        };
        
        Thread backgroundThread2 = new Thread(task2);
        backgroundThread2.setDaemon(true);

        backgroundThread2.start();
    }
    
    /**
     * Loads the dashboard rights of the module currently selected in dashboardViewModules. It
     * reads the selection inside the task instead of taking it as a parameter, so the bulk actions
     * can call it without arguments.
     */
    public void loadDashboardRights(){
        final int request = dashboardRequest.incrementAndGet();
        
        Task task2 = new Task<Void>(){

            @Override
            public Void call(){
                Platform.runLater(()->dashboardViewMasker.setVisible(true));
                
                Module selected = dashboardViewModules.getSelectionModel().getSelectedItem();
                // With no module selected, the masker is hidden and nothing is fetched. The
                // counter has already advanced, so any older load still running is also dropped
                // when it returns.
                if(selected == null){
                    Platform.runLater(()->dashboardViewMasker.setVisible(false));
                    return null;
                }
                int selectedModule = selected.getId();
                // The argument order differs from the data-rights call: session user first, then
                // role id, then module id.
                ObservableList<DashboardMatrix> matrix = new DashboardMatrix().getMatrix(getUser(), getUserRole().getId(), selectedModule);
                
                Platform.runLater(()->{
                   // Same stale check as for data rights, so only the newest dashboard load fills
                   // the table and hides the masker.
                   if(request == dashboardRequest.get()){
                   dashboardViewTable.setItems(matrix); 
                   dashboardViewMasker.setVisible(false);
                   }
                });
                return null;
            }
        };
        
        Thread backgroundThread2 = new Thread(task2);
        backgroundThread2.setDaemon(true);
        
        backgroundThread2.start();
    }
}
