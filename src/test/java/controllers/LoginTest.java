/*
 * Checks the login window and what a session opens into. tryLogin fills the login form and returns
 * the message it shows while the window stays open; App.login opens the main window for a user,
 * and the tests then read its labels and the sidebar entries from App.children. The dashboard test
 * compares the Home labels with figures fetched directly through Config.loadDataFromPhp. App.close
 * runs after every test so the next starts from a fresh login.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import com.google.gson.Gson;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.controlsfx.control.BreadCrumbBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import support.App;

class LoginTest {

    @AfterEach
    void close() throws Exception {
        // Some tests log in more than once, so this also covers a session left open when an
        // assertion fails.
        App.close();
    }

    private static String text(Node root, String id) {
        return App.ROBOT.from(root).lookup(id).queryAs(Label.class).getText();
    }

    private static String tryLogin(String user, String password) throws Exception {
        Stage stage = App.loginWindow();
        // An empty name leaves the field untouched, so the form is sent with no user name at all.
        if (!user.isEmpty()) {
            App.ROBOT.clickOn("#userName").write(user);
        }
        App.ROBOT.clickOn("#password").write(password).clickOn("#login");
        // The message label starts empty; waiting for text shows the login attempt has been
        // answered.
        App.waitUntil(() -> !text(stage.getScene().getRoot(), "#message").isEmpty());
        // A failed login must leave the login button in place rather than switch to the main
        // window.
        assertNotNull(stage.getScene().lookup("#login"), "still the login window");
        return text(stage.getScene().getRoot(), "#message");
    }

    @Test
    void goodLoginOpensTheMainWindowWithThePermittedModules() throws Exception {
        App app = App.login();
        assertEquals("System Administrator", text(app.stage.getScene().getRoot(), "#userName"));
        // containsAll lets the administrator have further modules, while the clerk below must
        // match exactly.
        assertTrue(app.children().containsAll(List.of("Home", "Dashboard", "Receivables", "Property Management", "Loans")), app.children().toString());
        App.close();
        App clerk = App.login("clerk", "clerk123");
        assertEquals("Sales Clerk", text(clerk.stage.getScene().getRoot(), "#userName"));
        assertEquals(List.of("Home", "Receivables"), clerk.children());
        assertEquals(List.of("All Customers"), clerk.children("Receivables"));
    }

    @Test
    void wrongPasswordShowsTheServersMessage() throws Exception {
        assertEquals("Wrong user name or password", tryLogin("admin", "nope"));
    }

    @Test
    void emptyUserNameShowsAMessageAndSendsNothing() throws Exception {
        // The stand-in would answer an empty name with "Wrong user name or password".
        assertEquals("Enter your user name and password", tryLogin("", "admin123"));
    }

    @Test
    void homeShowsTheStandInsDashboardFigures() throws Exception {
        App app = App.login();
        // The figures come from the same dashboard query the Home screen uses, so the test does
        // not hard-code them.
        Map<?, ?> figures = new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=dashboard", Map.of(), null), Map.class);
        assertEquals(figures.get("inventoryValue"), text(app.content(), "#inventoryValue"));
        // Leaving for Dashboard and coming back shows that Home is rebuilt with its figures and
        // breadcrumb.
        app.open("Dashboard");
        Node home = app.open("Home");
        assertEquals("Home", ((BreadCrumbBar<?>) app.stage.getScene().lookup("#breadCrumbBar")).getSelectedCrumb().getValue());
        // The customer count is compared with the number of customer rows App.fetch returns.
        assertEquals(String.valueOf(App.fetch("customer").size()), text(home, "#noOfCustomers"));
        for (String f : List.of("customerBalances", "availableInventory", "inventoryValue", "supplierBalances")) {
            assertEquals(figures.get(f), text(home, "#" + f), f);
        }
    }
}
