/*
 * Mounts a generic record list for vendors on its own stage, outside the app's sidebar. It checks
 * that New opens the vendor card from both the button and the table's context menu, and that
 * Delete removes a row from both the table and the backend. Before any test, mount starts the
 * backend, logs in, adds one vendor and wires the list controller. Both tests share the static
 * table and that added row.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import classes.User;
import classes.Vendor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import support.App;
import support.Backend;

/** A record list for a type with a card: New (button and context menu) opens the card, Delete removes the row. */
class GeneralListTest {

    /**
     * Shared by both tests, and set once in mount after the list has loaded.
     */
    private static TableView<Vendor> table;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void mount() throws Exception {
        Backend.start();
        FxToolkit.registerPrimaryStage();
        // Logs in as admin through the same PHP call that the controller uses, then parses the
        // JSON reply into the User passed to setUser.
        User admin = new Gson().fromJson(Config.loadDataFromPhp("login", Map.of("userName", "admin", "password", "admin123"), null), User.class);
        // Creates the row that deleteRemovesTheRow removes, so that test does not depend on other
        // data or on test order.
        Config.loadDataFromPhp("mastercreate?type=vendor", Map.of("name", "Delete Me Vendor", "vendorType", "General Vendor"), admin);
        // Loading the FXML and creating the stage must run on the FX thread. Checked exceptions
        // are rethrown unchecked, because the interact body cannot throw them.
        App.ROBOT.interact(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(Config.class.getResource("/fxml/generallist.fxml"));
                Stage stage = new Stage();
                stage.setScene(new Scene(loader.load(), 800, 500));
                GeneralListController<Vendor> c = loader.getController();
                c.setUser(admin);
                c.setListType(new TypeToken<ArrayList<Vendor>>(){}.getType());
                c.setDataUrl("masterfetch?type=vendor");
                c.setType("vendor");
                c.addTableColumn("No.", "vendorNumber", 0.3);
                c.addTableColumn("Name", "vendorName", 0.6);
                c.setDataParams(new LinkedHashMap<>());
                stage.show();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        table = App.ROBOT.lookup("#allEntriesTable").queryAs(TableView.class);
        // Waiting for the added vendor shows that the fetch from the data URL has filled the table
        // before any test runs.
        App.waitUntil(() -> table.getItems().stream().anyMatch(v -> "Delete Me Vendor".equals(v.getVendorName())));
    }

    @AfterAll
    static void close() throws Exception {
        App.close();
    }

    /**
     * A window counts as the card only when it is showing, titled Vendor, and holds
     * #vendorNoLabel. Another window with the same title does not satisfy the wait.
     */
    private static boolean cardShowing() {
        return Window.getWindows().stream().anyMatch(w -> w.isShowing() && "Vendor".equals(((Stage) w).getTitle())
                && w.getScene().getRoot().lookup("#vendorNoLabel") != null);
    }

    @Test
    void newOpensTheCardFromTheButtonAndTheContextMenu() {
        App.ROBOT.clickOn("#newRecord");
        App.waitUntil(GeneralListTest::cardShowing);
        // Every Vendor window is hidden before trying the context menu. Otherwise the card opened
        // by the button would already satisfy the next wait.
        App.ROBOT.interact(() -> Window.getWindows().stream().filter(w -> "Vendor".equals(((Stage) w).getTitle())).toList().forEach(Window::hide));
        App.ROBOT.rightClickOn(table).clickOn("New Record");
        App.waitUntil(GeneralListTest::cardShowing);
        // Hidden again, so no card is left open for the other test.
        App.ROBOT.interact(() -> Window.getWindows().stream().filter(w -> "Vendor".equals(((Stage) w).getTitle())).toList().forEach(Window::hide));
    }

    @Test
    void deleteRemovesTheRow() {
        // Clicking the vendor's name selects its row, and Delete acts on that row.
        App.ROBOT.clickOn("Delete Me Vendor").clickOn("#deleteRecord");
        App.waitUntil(() -> table.getItems().stream().noneMatch(v -> "Delete Me Vendor".equals(v.getVendorName())));
        // The backend is also queried by name, so a row removed only from the table would fail
        // here.
        assertTrue(App.fetch("vendor", "name", "Delete Me Vendor").isEmpty());
    }
}
