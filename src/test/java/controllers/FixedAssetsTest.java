/*
 * Drives the fixed-asset screens from end to end. Each test opens a sidebar entry through the
 * shared session's app, fills a card with the type, pick and click helpers, then reads the stored
 * record back with one. The first test adds, edits and deletes an asset with a picture from the
 * All Assets list. The second saves and posts an acquisition, then reopens it from the posted
 * list. Each step waits for a window to close or a stored value to change before the next
 * assertion.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javax.imageio.ImageIO;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;
import support.App;

/** The Fixed Assets sidebar jobs, each through its list, its card and the stand-in. */
class FixedAssetsTest extends App.Session {

    /** The add-asset card's controller, read from the handler its initialize puts on the Save button. */
    private static addAssetController controller(Stage card) throws Exception {
        // This works only when the Save handler is an object that keeps the controller in a field.
        // The scan reads the first declared field of type addAssetController by reflection. If the
        // handler has no such field, the test fails with an AssertionError.
        Object handler = ((ButtonBase) in(card, "#addAsset")).getOnAction();
        for (Field f : handler.getClass().getDeclaredFields()) {
            if (f.getType() == addAssetController.class) {
                f.setAccessible(true);
                return (addAssetController) f.get(handler);
            }
        }
        throw new AssertionError("no controller");
    }

    @Test
    void assetWithAPictureIsAddedEditedKeepingThePictureAndDeleted() throws Exception {
        // The list node is kept so that the later table lookup searches this content and not the
        // card window.
        Node list = app.open("Fixed Assets", "All Assets");
        App.ROBOT.clickOn("#addAsset");
        Stage card = window("Add Asset");
        type(card, "#assetSerialNumber", "SN-1");
        click(card, "#reset");
        click(card, "#addAsset");
        NotificationPane note = in(card, "#notificationPane");
        // With no location entered, Save must be refused with this text in the notification pane.
        // The pane's actual text is the failure message, so a different validation message shows
        // up in the report.
        assertTrue(note.getText().contains("Please enter the asset location"), note.getText());

        type(card, "#faName", "Forklift FX1");
        type(card, "#assetSerialNumber", "FX1-778");
        type(card, "#assetlocation", "Main Store");
        // The DatePicker value is set on the FX thread through interact, not typed, so the date
        // does not depend on the picker's text format.
        App.ROBOT.interact(() -> ((javafx.scene.control.DatePicker) in(card, "#dateAcquired")).setValue(java.time.LocalDate.of(2024, 2, 1)));
        // pick chooses an item by its string form, so these lines match on the display names of
        // the accounts and the employee.
        pick(card, "#acquisitionGlAccount", a -> String.valueOf(a).contains("Cash at Bank"));
        pick(card, "#apprDeprGlAccount", a -> String.valueOf(a).contains("Office Expenses"));
        pick(card, "#assignedTo", e -> String.valueOf(e).contains("Jane"));
        // The Upload menu opens the platform's file chooser, which the robot can't drive, so the
        // picture is set through the controller's own imagePath field, the file Save reads.
        File png = File.createTempFile("forklift", ".png");
        // A 2 by 2 RGB PNG is written so that the width check of 2 on the edit card shows the
        // stored picture was decoded back.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // After Save, the record's image field must equal the file's raw bytes in standard Base64.
        String photo = Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
        addAssetController c = controller(card);
        App.ROBOT.interact(() -> c.imagePath = png.getPath());
        click(card, "#addAsset");
        // The card closing marks a successful Save, so the record is read only after that.
        App.waitUntil(() -> gone("Add Asset"));
        Map<String, Object> asset = one("fixedasset", "faName", "Forklift FX1");
        String no = (String) asset.get("faNo");
        assertEquals(photo, asset.get("image"));
        // Jane in the employee combo must resolve to EMP0001, stored as a nested object under
        // assignedTo.
        assertEquals("EMP0001", ((Map<?, ?>) asset.get("assignedTo")).get("employeeNumber"));

        TableView<classes.FixedAssets> table = App.ROBOT.from(list).lookup("#allAssetsTable").query();
        // Edit acts on the selected row, which is found by the asset number read from the saved
        // record.
        select(table, no);
        App.ROBOT.clickOn("#editAsset");
        Stage edit = window("Edit Asset");
        assertEquals(no, ((Label) in(edit, "#fixedAssetNo")).getText());
        assertEquals(2, ((ImageView) in(edit, "#assetImage")).getImage().getWidth());
        type(edit, "#assetlocation", "Yard 2");
        click(edit, "#addAsset");
        // Polling the stored location shows the edit saved under the same number. The next line
        // checks that the picture survived a save with no new upload.
        App.waitUntil(() -> "Yard 2".equals(one("fixedasset", "faNo", no).get("location")));
        assertEquals(photo, one("fixedasset", "faNo", no).get("image"));
        // On the edit card, Reset closes the window. The close is awaited so that the next
        // selection targets the list.
        click(edit, "#reset");
        App.waitUntil(() -> gone("Edit Asset"));

        select(table, no);
        App.ROBOT.clickOn("#deleteAsset");
        // Both removals are polled, because neither is immediate: the record must leave the
        // backend and the row must leave the table.
        App.waitUntil(() -> App.fetch("fixedasset", "faNo", no).isEmpty());
        App.waitUntil(() -> table.getItems().stream().noneMatch(a -> no.equals(a.getAssetNo())));
    }

    @Test
    void acquisitionIsSavedPostedAndShownUnderPostedAcquisition() {
        app.open("Fixed Assets", "Acquisition");
        App.ROBOT.clickOn("#newRecord");
        Stage card = window("Asset Acquisition");
        // Choosing the asset loads its picture into the card. The wait shows that lookup finished
        // before the rest of the form is filled.
        pick(card, "#asset", a -> String.valueOf(a).equals("Delivery Van"));
        App.waitUntil(() -> ((ImageView) in(card, "#assetImage")).getImage() != null);
        pick(card, "#vendor", v -> String.valueOf(v).equals("General Supplies Ltd"));
        type(card, "#buyingPrice", "1500000");
        type(card, "#narration", "Van bought for deliveries");
        click(card, "#save");
        Label no = in(card, "#acquisitionNo");
        // Save writes the new acquisition number into this label, so a non-empty label marks the
        // save as done.
        App.waitUntil(() -> !no.getText().isEmpty());
        Map<String, Object> saved = one("assetacquisition", "acquisitionNo", no.getText());
        // The record holds the asset and the vendor by number, so the names picked above must map
        // to FA0001 and VEND0001. It stays unposted until Post is pressed.
        assertEquals("FA0001", saved.get("assetNo"));
        assertEquals("VEND0001", saved.get("vendorNo"));
        assertEquals(false, saved.get("posted"));
        // The number is copied out before Post, because posting closes the card that holds the
        // label.
        String acquisition = no.getText();
        click(card, "#post");
        App.waitUntil(() -> gone("Asset Acquisition"));
        assertEquals(true, one("assetacquisition", "acquisitionNo", acquisition).get("posted"));

        // When reopened from the posted list, the same acquisition must show its asset with the
        // Post button disabled.
        app.open("Fixed Assets", "Posted Acquisition");
        TableView<Object> table = App.ROBOT.from(app.content()).lookup("#allEntriesTable").query();
        select(table, acquisition);
        App.ROBOT.clickOn("#editRecord");
        Stage posted = window("Asset Acquisition");
        assertEquals("Delivery Van", String.valueOf(((ComboBox<?>) in(posted, "#asset")).getValue()));
        assertTrue(((Node) in(posted, "#post")).isDisabled());
    }
}
