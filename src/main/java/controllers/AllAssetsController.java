/*
 * Shows every fixed asset in a table and runs the add, edit and delete actions on it. setUser
 * stores the user and calls loadItems, which fetches all assets, fills the table and selects the
 * first row; refresh, the closing of any add or edit window, and a successful delete all reuse
 * loadItems. Add and edit both load the same addAsset FXML form as an application-modal window,
 * and the edit path also passes the chosen asset to that form's controller. Delete posts the
 * selected asset number to the server and reports a refusal or an error in an alert.
 */
package controllers;

import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;

public class AllAssetsController implements Initializable {
    private User user;

    public User getUser() {
        return user;
    }

    /**
     * Setting the user starts the first load, so the table stays empty until this is called.
     */
    public void setUser(User user) {
        this.user = user;
        loadItems();
    }

    @FXML
    private VBox root;

    @FXML
    private SplitPane splitPane;

    @FXML
    private AnchorPane details;

    @FXML
    private JFXButton addAsset;

    @FXML
    private JFXButton editAsset;

    @FXML
    private JFXButton deleteAsset;

    @FXML
    private JFXButton refresh;

    @FXML
    private JFXButton memberStatement;

    @FXML
    private JFXButton allMembers;

    @FXML
    private TableView<FixedAssets> allAssetsTable;

    @FXML
    private TableColumn assetNo;

    @FXML
    private TableColumn assetSerial;

    @FXML
    private TableColumn description;

    @FXML
    private TableColumn dateAcquired;

    @FXML
    private TableColumn bookValue;

    @FXML
    private TableColumn assignedTo;

    @FXML
    private TableColumn location;

    @FXML
    private MaskerPane masker;

    @FXML
    private HBox searchBox;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;

    @FXML
    private AnchorPane preview;

    @FXML
    private AnchorPane previewMember;

    @FXML
    private ImageView previewProfilePhoto;

    @FXML
    private Label previewName;

    @FXML
    private Label previewIdNumber;

    @FXML
    private Label previewphoneNumber;

    @FXML
    private Label previewEmailAddress;

    public void refreshTable() {
    }

    /**
     * Fetching, filling the table and selecting row 0 all run inside one runLater block on the
     * JavaFX thread, so the masker changes and the table update happen in that order.
     */
    public void loadItems() {
        Platform.runLater(() -> {
            masker.setVisible(true);
            ObservableList<FixedAssets> allAssets = new FixedAssets().getAllAssets(getUser());
            allAssetsTable.setItems(allAssets);
            masker.setVisible(false);
            allAssetsTable.getSelectionModel().select(0);

        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // PropertyValueFactory finds a getter by each name, e.g. "bookValueString" reads
        // getBookValueString() or bookValueStringProperty(), so these strings must match
        // FixedAssets members; the description column shows assetName.
        assetNo.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("assetNo"));
        assetSerial.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("assetSerial"));
        description.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("assetName"));
        dateAcquired.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("dateAcquired"));
        bookValue.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("bookValueString"));
        // this. is needed because the initialize parameter named location hides the column field.
        this.location.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("Location"));
        assignedTo.setCellValueFactory(new PropertyValueFactory<FixedAssets, String>("assignedTo"));


        refresh.setOnAction(
                (event) -> loadItems()
        );

        addAsset.setOnAction(
                (event) -> {
                    try {
                        FXMLLoader loader = new FXMLLoader();
                        VBox itemPane;
                        // try-with-resources closes the stream as soon as the FXML is loaded.
                        try (InputStream in = getClass().getResource("/fxml/addAsset.fxml").openStream()) {
                            itemPane = loader.load(in);
                        }
                        // The controller exists only after load(), so it is fetched and given the
                        // user at this point.
                        addAssetController controller = loader.getController();
                        controller.setUser(getUser());
                        Scene scene = new Scene(itemPane);
                        Stage stage = new Stage();
                        // Escape closes the add window and reloads the table. close()
                        // also fires the hiding handler below, so that path reloads twice.
                        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                            @Override
                            public void handle(KeyEvent event) {
                                KeyCode key = event.getCode();
                                if (key == KeyCode.ESCAPE) {
                                    stage.close();
                                    loadItems();
                                }
                            }
                        });
                        stage.setScene(scene);
                        stage.setResizable(false);
                        // Modality has to be set before show(); JavaFX rejects initModality on a
                        // stage that is already visible.
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setTitle("Add Asset");
                        stage.show();
                        // The hiding handler is attached after show() but still catches the later
                        // close; the reload is deferred with runLater until the close event has
                        // finished.
                        stage.setOnHiding(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadItems();
                                    }

                                });
                            }
                        });
                    } catch (Exception y) {
                        y.printStackTrace();
                    }
                }
        );

        // Each row gets its own click handler; a double click on a non-empty row opens the edit
        // window for the selected asset.
        allAssetsTable.setRowFactory(tv -> {
            TableRow<FixedAssets> row = new TableRow();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    FixedAssets fixedAssets = allAssetsTable.getSelectionModel().getSelectedItem();

                    if (!fixedAssets.equals(null)) {
                        try {
                            editAsset(fixedAssets);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return row;
        });

        // Edit needs a selected asset with a non-empty number; with no selection fa is null, the
        // NullPointerException is swallowed and nothing opens.
        editAsset.setOnAction(
                (event) -> {
                    try {
                        FixedAssets fa = allAssetsTable.getSelectionModel().getSelectedItem();
                        if (!fa.equals(null) && !fa.getAssetNo().equals("")) {
                            editAsset(fa);
                        }
                    }catch (NullPointerException e){

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
        );

        deleteAsset.setOnAction(e->{
            try{

                // With no selection asset is null, so reading assetNo throws and the outer catch
                // shows the error alert.
                FixedAssets asset = allAssetsTable.getSelectionModel().getSelectedItem();

                // Builds the path to loading.gif in the working directory, turning backslashes
                // into slashes before making the file URI.
                String path=System.getProperty("user.dir");
                path=path.replace("\\", "/");
                String fileLocation = path+"/loading.gif";
                File file = new File(fileLocation);
                Image image = new Image(file.toURI().toString());

                ImageView loader = new ImageView(image);
                loader.setFitHeight(30);
                loader.setFitWidth(30);


                Map<String, Object> params = new LinkedHashMap<>();
                // The asset is identified by its number alone, read directly from the assetNo
                // field.
                params.put("assetNo", asset.assetNo);

                String response = Config.loadDataFromPhp("masterdelete?type=fixedasset", params, getUser());

                Gson g = new Gson();
                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);

                // A successful delete reloads the whole table; a refusal shows the server's
                // message in a blocking alert.
                if(myResponse.isStatus()){
                    loadItems();
                }else{
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Could not delete");
                    alert.setHeaderText("The asset could not be deleted");
                    alert.setContentText(myResponse.getMessage());
                    alert.showAndWait();
                }

            }catch (Exception t){
                t.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Could not delete");
                alert.setHeaderText("We encountered an error while deleting the asset. Please try again later");
                alert.showAndWait();
            }
        });
    }


    /**
     * Opens the shared addAsset form filled with fa and blocks until it closes; the close reloads
     * the table through the hiding handler, and any failure while building the window is shown as
     * an error alert.
     */
    private void editAsset(FixedAssets fa) throws IOException {
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane;
            try (InputStream in = getClass().getResource("/fxml/addAsset.fxml").openStream()) {
                itemPane = loader.load(in);
            }
            Scene editMember = new Scene(itemPane);
            Stage stage = new Stage();

            // Escape only closes the stage here; the reload comes from the hiding handler set
            // below.
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();

                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });

            stage.setScene(editMember);
            addAssetController controller = loader.getController();
            controller.setUser(getUser());
            controller.setAsset(fa);

            stage.setTitle("Edit Asset");
            stage.setResizable(false);
            // Modality is set inside its own try, so a failure here is ignored and the window
            // still opens.
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception e){}

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadItems();
                        }
                    });
                }
            });
            // showAndWait blocks the calling handler until the edit window closes, unlike the
            // show() used by the add path.
            stage.showAndWait();
        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit fixed asset screen. Please contact support");
            alert.showAndWait();
        }
    }
}
