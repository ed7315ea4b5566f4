/*
 * Runs the JavaFX form for one profit-and-loss report: a code label, a name field, and a table of
 * lines showing a GL account and an include check. The opener sets the user and, for an existing
 * report, calls setPnl to fill the code, name and that report's lines; otherwise a deferred step
 * in initialize loads the generic lines for the user. save checks the name, posts the code, the
 * name and the table rows as JSON, and for a new report writes the returned code into the label.
 * Generate saves first and then opens a filter window for this report, while Delete removes the
 * report and closes the window.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.ProfitNLoss;
import classes.ProfitNLossLines;
import classes.User;

import com.google.gson.Gson;

import sollevia.PNLFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ProfitNLossController implements Initializable{
    /**
     * Every server call passes this user, and it is still null while initialize runs because the
     * opener sets it after loading.
     */
    private User user;
    /**
     * Set only through setPnl; whether it is null decides if the deferred step in initialize loads
     * the generic lines.
     */
    private ProfitNLoss pnl;
    
    public User getUser()
    {
        return this.user;
    }
    
    public void setUser(User user)
    {
        this.user = user;
    }
    
    public ProfitNLoss getPnl()
    {
        return this.pnl;
    }
    
    /**
     * Needs the injected controls and a user that is already set, because the line lookup passes
     * getUser(). The code is written as text, so code 7 shows "7", and save later parses that
     * label.
     */
    public void setPnl(ProfitNLoss pnl)
    {
        this.pnl = pnl;
        this.pNLCode.setText(pnl.getCode()+"");
        this.pNLName.setText(pnl.getName());
        this.allEntries.setItems(new ProfitNLossLines().getAllLines(pnl.getCode(), getUser()));
    }
    
    @FXML
    private Label pNLCode;
    @FXML
    private TextField pNLName;
    @FXML
    private TableView<ProfitNLossLines> allEntries;
    @FXML
    private TableColumn glAccount, include;
    @FXML
    private Button delete, save, generate;
    @FXML 
    private NotificationPane notificationPane;
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // The raw PropertyValueFactory looks up glAccount and includeCheck on each
        // ProfitNLossLines row by name.
        glAccount.setCellValueFactory(new PropertyValueFactory("glAccount"));
        include.setCellValueFactory(new PropertyValueFactory("includeCheck"));
        
        // Deferred because the opener calls setUser only after loading, so the user is still null
        // during initialize. The generic lines are fetched once the current event has finished,
        // unless setPnl has already loaded an existing report's lines.
        Platform.runLater(() -> {
            if(getPnl() == null)
            {
                this.allEntries.setItems(new ProfitNLossLines().getAllLines(getUser()));
            }
        });
        // The pane returned by Config replaces the injected one, and this controller sends every
        // later message to it.
        this.notificationPane = new Config().setUpNotificationPane(notificationPane, this.allEntries);
        // The validator only marks the field; save checks the name itself.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(pNLName, Validator.createEmptyValidator("Name is required"));
        save.setOnAction(event -> 
        {
            save();
        });
        this.generate.setOnAction(event -> {
            // Generate only goes on when the server accepted the save, so the filter gets a code
            // that exists; for a new report, save has already written that code into the label
            // parsed below.
            if(save())
            {
                try
                {
                    FXMLLoader loader = new FXMLLoader();
                    VBox itemPane;
                    // The try-with-resources closes the FXML stream once the pane is built.
                    try (InputStream in = getClass().getResource("/filtersfxml/pnlfilter.fxml").openStream()) {
                        itemPane = loader.load(in);
                    }
                    Scene editMember = new Scene(itemPane);
                    Stage stage = new Stage();
                    // Pressing Escape anywhere in the filter scene closes that window.
                    editMember.setOnKeyPressed(new EventHandler<KeyEvent>(){
                            @Override
                            public void handle(KeyEvent keyEvent) 
                            {
                                KeyCode key = keyEvent.getCode();
                                if(key == KeyCode.ESCAPE)
                                {
                                    stage.close();
                                }
                            }
                        });
                        stage.setScene(editMember);
                    // getController returns the filter controller only because load has already
                    // run.
                    PNLFilter controller = loader.getController();
                    controller.setUser(getUser());
                    // The report given to the filter carries only the code and name from this
                    // form, not the table lines.
                    ProfitNLoss pnl = new ProfitNLoss();
                    // If this parse or any other step fails, the catch below swallows the error
                    // and no window opens.
                    pnl.setCode(Integer.parseInt(pNLCode.getText().trim()));
                    pnl.setName(pNLName.getText().trim());
                    controller.setPnl(pnl);
                    stage.setTitle("Profit And Loss Filter");
                    stage.setResizable(false);
                    stage.show();
                }
                catch(Exception ex)
                {
                    
                }
            }
        });
        // Nothing happens when the code label is empty, as it is for a report that was never
        // saved.
        this.delete.setOnAction(event ->{
            String tCode = this.pNLCode.getText().trim();
            
            ProfitNLoss pnl = new ProfitNLoss();
            if(tCode.length() > 0)
            {
                pnl.setCode(Integer.parseInt(tCode));
                // The report sent as JSON has only its code set and goes with the "profitnloss"
                // name to the delete call.
                JsonResponses jr = new Config().deleteRecord(new Gson().toJson(pnl), "profitnloss", getUser());
                // On success the message goes to the list window's shared pane, because this
                // window then closes; on failure it shows here and the window stays open.
                if(jr.isStatus())
                {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                }
                else
                {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });
    }
    
    /**
     * Returns true only when the server reports success. Example: the label is empty, so parseInt
     * throws, and the report is sent with code 0 and treated as new; if the server replies with
     * success and an overload value of "12", the label becomes "12".
     */
    public boolean save()
    {
        boolean newReport = false;
        boolean error = false;
        String tName = "";
        int tCode = 0;
        try
        {
            tName = this.pNLName.getText().trim();
            if(tName.length() < 1)
            {
                // Throwing here sends an empty name into the same catch as any failure to read the
                // field.
                throw new Exception();
            }
        }
        catch(Exception ex)
        {
            error = true;
            notificationPane.setText("Please enter a valid name for the report");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }
        if(!error)
        {
            try
            {
                // A blank or non-numeric label marks the report as new, and it is sent with code
                // 0.
                tCode = Integer.parseInt(this.pNLCode.getText().trim());
            }
            catch(Exception ex)
            {
                tCode = 0;
                newReport = true;
            }
            try
            {
                ObservableList<ProfitNLossLines> myLines = this.allEntries.getItems();
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("code", tCode);
                params.put("name", tName);
                // All current table rows are sent as one JSON string under "lines".
                params.put("lines", new Gson().toJson(myLines));
                
                String response = Config.loadDataFromPhp("mastercreate?type=profitnloss", params, getUser());
                // A response Gson cannot map, or a null result, ends in the catch below, which
                // returns false.
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Only a new report takes the server's code, so an existing code is never
                // overwritten.
                if(jr.isStatus() && newReport)
                {
                    this.pNLCode.setText(jr.getOverLoad1());
                }
                return jr.isStatus();
            }
            catch(Exception ex)
            {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        }
        return false;
    }
}
