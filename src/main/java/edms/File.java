package edms;

import java.nio.file.Files;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.stage.FileChooser;
import org.apache.commons.codec.binary.Base64;

/**
 * A file attached to a document, as masterfetch?type=files lists it (documentJson holds the
 * content in Base64). The files table shows its download link.
 */
public class File {

    private String fileName;
    private String documentJson;

    /**
     * A link named after the file that saves its content where the user chooses.
     */
    public Hyperlink getDownload() {
        Hyperlink link = new Hyperlink(fileName);
        link.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setInitialFileName(fileName);
            java.io.File target = chooser.showSaveDialog(link.getScene().getWindow());
            if (target != null) {
                try {
                    Files.write(target.toPath(), Base64.decodeBase64(documentJson));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    new Alert(Alert.AlertType.ERROR, "Could not save " + fileName + ": " + ex.getMessage()).showAndWait();
                }
            }
        });
        return link;
    }
}
