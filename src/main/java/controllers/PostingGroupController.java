/*
 * Dialog for creating or editing a posting group: a name, a G/L account and, for type 3,
 * cost-of-goods and revenue accounts. The caller sets the type and the user; setting the user
 * loads the account lists on a background thread and chooses which lists to show by type. When
 * editing, the caller also sets the existing group. The save handler checks the fields and sends
 * them to mastercreate or masterupdate, chosen by whether the group code label holds a positive
 * number. On success it reports on GeneralListController's shared pane and closes the window.
 */
package controllers;

import classes.Account;
import classes.Config;
import classes.JsonResponses;
import classes.PostingGroup;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PostingGroupController implements Initializable {
    /**
     * Type 1 limits the G/L picker to assets, 2 to liabilities, and 3 adds the cost-of-goods and
     * revenue pickers; it is also sent as the category when saving.
     */
    private int type = 0;
    private User user;
    /**
     * Stored only for getPostingGroup; save reads the group's code back from the groupId label
     * instead.
     */
    private PostingGroup postingGroup;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox holder;
    @FXML
    private Label groupId,glAccountlabel;
    @FXML
    private ComboBox<Account> glAcccount;
    @FXML
    private TextField groupName;
    @FXML
    private Button searchGlAccount;
    @FXML
    private HBox cogHbox;
    @FXML
    private ComboBox<Account> cogAccount;
    @FXML
    private Button searchCOG;
    @FXML
    private HBox revenueHbox;
    @FXML
    private ComboBox<Account> revenueAccount;
    @FXML
    private Button searchRevenueAccount;
    @FXML
    private Button cancel;
    @FXML
    private Button save;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Fetches all accounts once and splits them by category id: 1 assets, 2 liabilities, 3
        // incomes, 4 expenses.
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                // Posted to the application thread because call() runs on the background thread.
                Platform.runLater(()->{
                    notificationPane.setText("Loading Values. Please wait");
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.show();
                    });

                try {
                    ObservableList<Account> allAccounts = Account.getAccounts(user);
                    System.out.println(allAccounts);
                    // An account whose getCategory() is null throws here, which lands in the catch
                    // below and shows the load error.
                    ObservableList<Account> assets = FXCollections.observableArrayList(allAccounts.stream().filter(v->v.getCategory().getId() == 1).collect(Collectors.toList()));
                    ObservableList<Account> liabilities = FXCollections.observableArrayList(allAccounts.stream().filter(v->v.getCategory().getId() == 2).collect(Collectors.toList()));

                    //expenses and revenue accounts for COGS
                    ObservableList<Account> expenseAccounts = FXCollections.observableArrayList(allAccounts.stream().filter(v->v.getCategory().getId() == 4).collect(Collectors.toList()));
                    ObservableList<Account> incomes = FXCollections.observableArrayList(allAccounts.stream().filter(v->v.getCategory().getId() == 3).collect(Collectors.toList()));
                    Platform.runLater(()->{
                        // The type is read when this runnable runs on the application thread, so a
                        // setType made in the same event handler as setUser is still seen; a type
                        // other than 1, 2 or 3 sets no lists.
                        int myType = getType();
                        if(myType == 3){
                            // For type 3 the inventory G/L picker offers the whole chart of
                            // accounts, not a single category.
                            glAcccount.setItems(allAccounts);
                            cogAccount.setItems(expenseAccounts);
                            revenueAccount.setItems(incomes);
                        }
                        else if(myType == 1){
                            glAcccount.setItems(assets);
                        }
                        else if(myType == 2){
                            glAcccount.setItems(liabilities);
                        }

                        notificationPane.hide();
                    });

                } catch (Exception u) {
                    u.printStackTrace();
                    Platform.runLater(()->{
                        notificationPane.setText("We encountered an error while loading the accounts. Please try again");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    });
                }

                return null;
            }
        };

        Thread backgroundThread = new Thread(task1);
        // A daemon thread does not keep the JVM alive if the application exits during the load.
        backgroundThread.setDaemon(true);
        backgroundThread.start();


    }

    public PostingGroup getPostingGroup() {
        return postingGroup;
    }

    public void setPostingGroup(PostingGroup postingGroup) {
        this.postingGroup = postingGroup;
        // The code is kept as text in a label; save parses it back to choose between update and
        // create.
        groupId.setText(postingGroup.getCode()+"");
        groupName.setText(postingGroup.getName());
        // Each account setter is guarded, so an exception from one getter leaves only that combo
        // unchanged.
        try {
            glAcccount.setValue(postingGroup.getAccount());
        } catch (Exception e) {
        }
        try {
            cogAccount.setValue(postingGroup.getCOGAccount());
        } catch (Exception e) {
        }
        try {
            revenueAccount.setValue(postingGroup.getRevenueAccount());
        } catch (Exception e) {
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        // Only type 3 changes the layout; for other types the hboxes and label are left as they
        // are.
        if(type == 3){
            cogHbox.setVisible(true);
            revenueHbox.setVisible(true);
            glAccountlabel.setText("Inventory GL Account:");
        }
    }


    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Binding managed to visible makes a hidden row take no space in the layout.
        revenueHbox.managedProperty().bind(revenueHbox.visibleProperty());
        cogHbox.managedProperty().bind(cogHbox.visibleProperty());

        notificationPane = new Config().setUpNotificationPane(notificationPane, holder);

        //now add the required fields
        ValidationSupport vs = new ValidationSupport();
        // These validators only decorate the controls; the save handler does not consult vs and
        // runs its own checks, so the hidden COG and revenue combos do not block a save for types
        // 1 and 2.
        vs.registerValidator(groupName, Validator.createEmptyValidator("Required"));
        vs.registerValidator(glAcccount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(cogAccount, Validator.createEmptyValidator("Required"));
        vs.registerValidator(revenueAccount, Validator.createEmptyValidator("Required"));

        cancel.setOnAction((event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        //setup search buttons
        Gson gson = new Gson();

        // Each search sends the combo's current items as JSON to getObjectFromSelection and
        // selects the returned Account, reusing the gson instance created above. A null reply
        // makes getAccountNumber throw, which is ignored and leaves the selection unchanged.
        searchCOG.setOnAction(event->{
            try {
                String response = new Config().getObjectFromSelection("glaccount",gson.toJson(cogAccount.getItems()),getUser());
                Account selected = gson.fromJson(response,Account.class);
                String selection = selected.getAccountNumber();
                cogAccount.setValue(selected);
            } catch (Exception u){
            }

        });

        searchGlAccount.setOnAction(event->{
            try {
                String response = new Config().getObjectFromSelection("glaccount",gson.toJson(glAcccount.getItems()),getUser());
                Account selected = gson.fromJson(response,Account.class);
                String selection = selected.getAccountNumber();
                glAcccount.setValue(selected);
            } catch (Exception u){
            }

        });

        searchRevenueAccount.setOnAction(event->{
            try {
                String response = new Config().getObjectFromSelection("glaccount",gson.toJson(revenueAccount.getItems()),getUser());
                Account selected = gson.fromJson(response,Account.class);
                String selection = selected.getAccountNumber();
                revenueAccount.setValue(selected);
            } catch (Exception u){
            }

        });

        // Collects every problem before showing any, so all missing fields appear in one message.
        save.setOnAction(event->{
            boolean error = false;
            String message = "";
            int tGroupId = 0;
            int selectedType = getType();
            String tGroupName = "",tGLAccount = "",tCOGAccount = "",tRevenueAccount = "";

            try {
                // A blank or non-numeric code falls back to 0, which later selects create instead
                // of update.
                tGroupId = Integer.parseInt(groupId.getText().trim());
            } catch (Exception u) {
                tGroupId = 0;
            }
            try {
                tGroupName = groupName.getText().trim();
                // Names shorter than three characters after trimming, such as "AB", are rejected;
                // a null text also lands in the catch.
                if(tGroupName.length() < 3){
                    throw new Exception();
                }
            } catch (Exception y) {
                error = true;
                message = "Please enter a posting group name";
            }
            try {
                tGLAccount = glAcccount.getValue().getAccountNumber();
            } catch (Exception u) {
                error = true;
                // A newline is added only when an earlier message exists, so a short name plus no
                // account gives two lines.
                message += (message.length() > 0 ? "\n":"");
                if(selectedType != 3){
                    message += "Please select the G/L Account";
                }
                else {
                    message += "Please select the inventory G/L Account";
                }
            }
            // COG and revenue are checked only for type 3; for other types they stay empty strings
            // and are sent that way.
            if(selectedType == 3){
                try {
                    tCOGAccount = cogAccount.getValue().getAccountNumber();
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0 ? "\n":"");
                    message += "Please select the COG G/L Account";
                }
                try {
                    tRevenueAccount = revenueAccount.getValue().getAccountNumber();
                } catch (Exception u) {
                    error = true;
                    message += (message.length() > 0 ? "\n":"");
                    message += "Please select the Revenue G/L Account";
                }
            }

            if(error){
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
            else {
                try {
                    //send data to the server
                    Map<String,Object> params = new LinkedHashMap<>();
                    params.put("code",tGroupId);
                    params.put("category",selectedType);
                    params.put("name",tGroupName);
                    params.put("glAccount",tGLAccount);
                    params.put("cogAccount",tCOGAccount);
                    params.put("revenueAccount",tRevenueAccount);

                    // A code label of "12" posts to masterupdate, while "0" or a blank label posts
                    // to mastercreate.
                    String url = tGroupId > 0 ? "masterupdate" : "mastercreate";
                    String response = Config.loadDataFromPhp(url+"?type=postinggroups",params,getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response,JsonResponses.class);
                    // On success the message goes to the list window's static pane, because this
                    // dialog closes right after.
                    if(jr.isStatus()){
                        GeneralListController.publicNotificationPane.setText(jr.getMessage());
                        GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                        GeneralListController.publicNotificationPane.show();

                        //now close current stage
                        Stage stage = (Stage) save.getScene().getWindow();
                        stage.close();
                    }
                    else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }

                } catch (Exception y) {
                    y.printStackTrace();
                    notificationPane.setText("We encountered an error while processing your request. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }

            }


        });


    }

}
