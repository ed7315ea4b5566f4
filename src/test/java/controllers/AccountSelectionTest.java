/*
 * Tests Config.getObjectFromSelection, which shows a selection dialog and returns the chosen row
 * as JSON. select starts the call on the FX thread and completes a future with its result. It then
 * waits until the dialog's table holds rows, so the robot only clicks once the data is loaded.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import classes.Config;
import classes.Customer;
import classes.User;
import com.google.gson.Gson;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import support.App;
import support.Backend;

/** Config.getObjectFromSelection: the dialog hands back the row picked, and null when cancelled. */
class AccountSelectionTest {

    private static User admin;

    @BeforeAll
    static void start() throws Exception {
        Backend.start();
        FxToolkit.registerPrimaryStage();
        admin = new Gson().fromJson(Config.loadDataFromPhp("login", Map.of("userName", "admin", "password", "admin123"), null), User.class);
    }

    @AfterEach
    void close() throws Exception {
        App.close();
    }

    private CompletableFuture<String> select(String type) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The call returns only after the dialog closes, so it is posted with runLater, and the
        // future receives the value at that point.
        Platform.runLater(() -> result.complete(new Config().getObjectFromSelection(type, admin)));
        // Waiting for rows as well as for the table keeps the robot from clicking before the
        // server's data has arrived.
        App.waitUntil(() -> App.ROBOT.lookup("#allEntries").tryQuery().isPresent()
                && !App.ROBOT.lookup("#allEntries").queryAs(TableView.class).getItems().isEmpty());
        return result;
    }

    @Test
    void returnsThePickedRow() throws Exception {
        CompletableFuture<String> result = select("customer");
        App.ROBOT.clickOn("Walk-in Customer").clickOn("#ok");
        Customer picked = new Gson().fromJson(result.get(10, TimeUnit.SECONDS), Customer.class);
        // The returned JSON is parsed back into a Customer to check that the record handed back is
        // the row that was clicked.
        assertEquals("CUST0001", picked.getCustomerNumber());
    }

    @Test
    void returnsNullWhenCancelled() throws Exception {
        CompletableFuture<String> result = select("customer");
        App.ROBOT.clickOn("#cancel");
        // Cancelling completes the future with null instead of leaving it pending.
        assertNull(result.get(10, TimeUnit.SECONDS));
    }
}
