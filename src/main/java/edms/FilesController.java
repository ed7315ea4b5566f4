/*
 * Lists the files attached to one document in a table and uploads new ones to the server. Setting
 * the document id fetches the list at once, using the current document type and user, so those
 * setters should be called first. An upload reads the chosen file on a daemon thread,
 * Base64-encodes it and posts it with the document type, id and file name. The server's JSON reply
 * decides the message shown in the notification pane, and a successful reply reloads the list on
 * the FX thread.
 */
package edms;

import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;

public class FilesController implements Initializable {

    /**
     * This type and id pair keys both the fetch and the upload request, and both stay null until
     * set.
     */
    private String documentType, documentId;
    private User user;

    @FXML
    private NotificationPane filesNotificationPane;
    @FXML
    private VBox filesHolder;
    @FXML
    private TableView<File> allFilesTable;
    @FXML
    private TableColumn<File, String> colFile;
    @FXML
    private Button uploadFile;


    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
        // The fetch runs at once on the caller's thread, so a type or user not yet set goes out as
        // null.
        loadFiles();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Later notifications use the pane returned by Config, which is set up around filesHolder,
        // rather than the injected one.
        filesNotificationPane = new Config().setUpNotificationPane(filesNotificationPane, filesHolder);
        uploadFile.setOnAction(event -> uploadFile());
        // PropertyValueFactory looks up the "download" property on each File row by reflection to
        // fill the single column.
        colFile.setCellValueFactory(new PropertyValueFactory<>("download"));
        allFilesTable.setPlaceholder(new Label("No File Uploaded Yet"));
    }

    public void uploadFile() {
        System.out.println("Trying to upload file");
        System.out.println("Document Type" + getDocumentType());
        System.out.println("Document Id" + getDocumentId());
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Item Picture");
        // Cancelling the dialog returns null, which skips the upload entirely.
        java.io.File file = chooser.showOpenDialog(new Stage());

        if (file != null) {
            // The read, encode and post run off the FX thread so the window stays responsive, and
            // each UI change is sent back through runLater.
            Task<Void> task1 = new Task<Void>() {
                @Override
                public Void call() {
                    Platform.runLater(() -> {
                        filesNotificationPane.setText("Uploading");
                        filesNotificationPane.setGraphic(new ProgressIndicator());
                        filesNotificationPane.show();
                    });
                    try {
                        System.out.println("Am here 1 " + System.currentTimeMillis() / 1000);
                        ByteArrayOutputStream ba = Config.readFileBytes(file.getPath());
                        System.out.println("Am here 2 " + System.currentTimeMillis() / 1000);
                        // Base64 turns the bytes into text for the parameter map and grows them by
                        // about a third, so a 3000-byte file becomes 4000 characters.
                        String fileJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));
                        System.out.println("Am here 3 " + System.currentTimeMillis() / 1000);
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("documentType", getDocumentType());
                        params.put("documentId", getDocumentId());
                        params.put("documentJson", fileJson);
                        params.put("fileName", file.getName());
                        System.out.println("Am here 4 " + System.currentTimeMillis() / 1000);
                        String response = Config.loadDataFromPhp("mastercreate?type=file", params, getUser());
                        System.out.println("Am here 5 " + System.currentTimeMillis() / 1000);
                        System.out.println(response);
                        // The status field decides whether the list reloads, while the message and
                        // its icon are shown in either case.
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        if (jr.isStatus()) {
                            // loadFiles replaces the table's items, so it is queued on the FX
                            // thread, where its fetch also runs.
                            Platform.runLater(() -> loadFiles());
                        }
                        Platform.runLater(() -> {
                            filesNotificationPane.setText(jr.getMessage());
                            filesNotificationPane.setGraphic(jr.getIconFromStatus());
                            filesNotificationPane.show();
                        });
                    } catch (Exception y) {
                        // Any exception from reading, sending or parsing ends here with only a
                        // generic "Error" notice.
                        Platform.runLater(() -> {
                            filesNotificationPane.setText("Error");
                            filesNotificationPane.setGraphic(Config.getBanIcon());
                            filesNotificationPane.show();
                        });
                    }
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            // As a daemon, this thread does not keep the JVM running after the application exits.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
        }
    }

    public void loadFiles() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("documentType", getDocumentType());
        params.put("documentId", getDocumentId());
        String response = Config.loadDataFromPhp("masterfetch?type=files", params, getUser());
        System.out.println(response);
        // Gson reads the reply as a JSON array of File, and the new list replaces the table's
        // items. An empty array leaves the placeholder label showing.
        ObservableList<File> allFiles = FXCollections.observableArrayList(new Gson().fromJson(response, File[].class));
        allFilesTable.setItems(allFiles);
    }
}
