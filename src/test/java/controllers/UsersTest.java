/*
 * Exercises IT administration and the board reports through the running app. The user test covers
 * adding, editing, blocking and activating a user. The role test saves one data right and checks
 * that it shows again, the channel test saves mail and SMS settings and reloads them, and the
 * report test opens every visible report link. A class-wide home folder is set before all tests
 * and restored after them, and the report test checks that a generated file appears under it.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.App.*;

import classes.DataRightsMatrix;
import classes.User;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.App;

/** IT Administration and Board Reports: users, role rights, communication channels and the report links. */
class UsersTest extends App.Session {

    /**
     * Set once by reportsHome and read by the board report test, which waits for a file under its
     * reports folder.
     */
    private static Path home;

    /**
     * Runs before any test in the class, so each one sees the home that App.home returns;
     * restoreHome undoes it after the last test.
     */
    @BeforeAll
    static void reportsHome() throws Exception {
        home = App.home("boardreports");
    }

    @AfterAll
    static void restoreHome() {
        App.restoreHome();
    }

    /**
     * get(0) throws while no user has that name, so this is called only after the user is saved.
     */
    private static String status(String userName) {
        return (String) App.fetch("user", "userName", userName).get(0).get("status");
    }

    /**
     * One user goes through the whole cycle. A save without a full name is refused and writes
     * nothing, and a full save stores an Active user with the Sales clerk role. An edit then
     * changes both the full name and the user name on the same record. Block and activate flip the
     * stored status, and each change is checked in the store and then in the list.
     */
    @Test
    void addEditBlockAndActivateAUser() {
        Node list = app.open("IT Administration", "Users");
        press(in(list, "#addUser"));
        Node add = window("Add User").getScene().getRoot();
        type(add, "#userName", "mwangi");
        type(add, "#password", "secret1");
        pick(add, "#userRole", "Sales clerk");
        press(in(add, "#addUser"));
        told(add, "Full Name is mandatory.");
        assertTrue(App.fetch("user", "userName", "mwangi").isEmpty());

        type(add, "#fullName", "Grace Mwangi");
        press(in(add, "#addUser"));
        told(add, "Record saved");
        Map<String, Object> saved = App.fetch("user", "userName", "mwangi").get(0);
        assertEquals("Grace Mwangi", saved.get("fullName"));
        assertEquals("Active", saved.get("status"));
        // The role is stored as a nested object, so its name is read from a map.
        assertEquals("Sales clerk", ((Map<?, ?>) saved.get("userRole")).get("name"));
        App.ROBOT.interact(() -> window("Add User").close());

        select(list, "#allUsers", (User u) -> u.getUserName().equals("mwangi"));
        press(in(list, "#editUser"));
        Node edit = window("Edit User").getScene().getRoot();
        assertEquals("Grace Mwangi", ((TextInputControl) in(edit, "#fullName")).getText());
        type(edit, "#fullName", "Grace W. Mwangi");
        type(edit, "#userName", "gmwangi");
        press(in(edit, "#addUser"));
        // Saving an edit hides its window, so waiting for that marks the end of the save.
        App.waitUntil(() -> !edit.getScene().getWindow().isShowing());
        assertEquals("Grace W. Mwangi", App.fetch("user", "userName", "gmwangi").get(0).get("fullName"));
        // No row remains under the old user name, so the rename updated the record rather than
        // adding a second one.
        assertTrue(App.fetch("user", "userName", "mwangi").isEmpty());

        select(list, "#allUsers", (User u) -> u.getFullName().equals("Grace W. Mwangi"));
        press(in(list, "#blockUser"));
        App.waitUntil(() -> "Blocked".equals(status("gmwangi")));
        // Matching on status as well waits until the list itself shows the new state, not only the
        // store.
        select(list, "#allUsers", (User u) -> u.getUserName().equals("gmwangi") && u.getStatus().equals("Blocked"));
        press(in(list, "#activateUser"));
        App.waitUntil(() -> "Active".equals(status("gmwangi")));
        select(list, "#allUsers", (User u) -> u.getUserName().equals("gmwangi") && u.getStatus().equals("Active"));
    }

    /**
     * Switches to the second tab, waits for the row with that data right, and takes its index. It
     * then finds the insert column's cell at that index. The cell must also have a graphic,
     * because a table cell can exist before its check box is set; that check box is returned.
     */
    private static CheckBox insertBox(Stage role, String right) {
        App.ROBOT.interact(() -> ((TabPane) in(role.getScene().getRoot(), "#tabpane")).getSelectionModel().select(1));
        TableView<DataRightsMatrix> t = in(role.getScene().getRoot(), "#dataRightsTable");
        App.waitUntil(() -> t.getItems() != null && t.getItems().stream().anyMatch(r -> r.getDataRight().equals(right)));
        int i = t.getItems().indexOf(t.getItems().stream().filter(r -> r.getDataRight().equals(right)).findFirst().get());
        Predicate<TableCell<?, ?>> cell = c -> c.getTableColumn().getId().equals("dataRightsInsert") && c.getIndex() == i && c.getGraphic() != null;
        App.waitUntil(() -> App.ROBOT.from(t).lookup(".table-cell").match(cell).tryQuery().isPresent());
        return (CheckBox) App.ROBOT.from(t).lookup(".table-cell").match(cell).<TableCell<?, ?>>query().getGraphic();
    }

    /**
     * Matches the role on its toString, so the name must equal the row's text exactly.
     */
    private Stage openRole(String name) {
        Node list = app.open("Users Roles");
        select(list, "#allEntriesTable", (Object r) -> r.toString().equals(name));
        press(in(list, "#editRecord"));
        return window("User Role");
    }

    /**
     * Clicking the insert box for Customers on the Sales clerk role must store insert as true for
     * that right. Reopening the role in a new window must show the box ticked, so the value comes
     * back from the store.
     */
    @Test
    void aRolesDataRightsAreSavedAndShownAgain() {
        Stage role = openRole("Sales clerk");
        CheckBox insert = insertBox(role, "Customers");
        assertTrue(!insert.isSelected());
        App.ROBOT.clickOn(insert);
        // Waits on the stored row rather than the check box, so the click is known to be saved
        // before the window closes.
        App.waitUntil(() -> Boolean.TRUE.equals(App.fetch("datarightsmatrix", "roleId", 2, "moduleId", 1, "dataRight", "Customers").get(0).get("insert")));
        App.ROBOT.interact(role::close);

        assertTrue(insertBox(openRole("Sales clerk"), "Customers").isSelected());
    }

    @Test
    void communicationChannelsAreSavedAndShownWhenReopened() {
        Node form = app.open("Communication Channels");
        type(form, "#emailSenderAddress", "erp@example.com");
        type(form, "#smtpHost", "smtp.example.com");
        type(form, "#smtpPort", "465");
        type(form, "#smsApiKey", "key-123");
        type(form, "#smsSenderName", "SENDER");
        App.ROBOT.interact(() -> ((CheckBox) in(form, "#enableStartTls")).setSelected(false));
        press(in(form, "#saveChanges"));
        // The message names one updated record, so the save changed an existing row.
        told(form, "Updated 1 record(s)");
        Map<String, Object> saved = App.fetch("communicationchannels").get(0);
        assertEquals("smtp.example.com", saved.get("smtpHost"));
        assertEquals(false, saved.get("enableStartTls"));

        Node again = app.open("Communication Channels");
        assertTrue(again != form);
        assertEquals("465", ((TextInputControl) in(again, "#smtpPort")).getText());
        assertEquals("key-123", ((TextInputControl) in(again, "#smsApiKey")).getText());
        assertTrue(((CheckBox) in(again, "#enableAuth")).isSelected());
        assertTrue(!((CheckBox) in(again, "#enableStartTls")).isSelected());
    }

    @Test
    void eachBoardReportLinkOpensItsFilterAndAReportIsMade() throws Exception {
        Node menu = app.open("Board Reports");
        // Hidden links are dropped, so the count covers only what the menu shows.
        List<Hyperlink> links = App.ROBOT.from(menu).lookup(".hyperlink").queryAllAs(Hyperlink.class).stream().filter(Node::isVisible).toList();
        assertEquals(24, links.size());
        for (Hyperlink link : links) {
            press(link);
            // Exactly two showing windows means the main stage plus this link's filter; hiding the
            // others at the end of the loop keeps that true for the next link.
            App.waitUntil(() -> Window.getWindows().stream().filter(Window::isShowing).count() == 2);
            Stage filter = (Stage) Window.getWindows().stream().filter(w -> w.isShowing() && w != app.stage).findFirst().get();
            assertTrue(filter.getScene().lookup("#generate") != null, link.getText());
            if (link.getId().equals("allWarehouses")) {
                press((ButtonBase) filter.getScene().lookup("#generate"));
                // Waits for the reports folder under the test home to exist and hold at least one
                // file.
                App.waitUntil(() -> Files.exists(home.resolve("reports")) && home.resolve("reports").toFile().list().length > 0);
            }
            App.ROBOT.interact(() -> Window.getWindows().stream().filter(w -> w != app.stage).toList().forEach(Window::hide));
        }
    }
}
