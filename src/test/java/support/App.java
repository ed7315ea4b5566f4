package support;

import classes.Config;
import classes.TreeItemClass;
import com.google.gson.Gson;
import controllers.Main;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The program as a person uses it, for TestFX tests.
 * <pre>
 *   App app = App.login();                        // stand-in up, Main started, signed in as admin/admin123
 *   Node screen = app.open("Receivables", "All Customers");   // clicks the sidebar item, returns the mounted view
 *   app.robot.clickOn("#newRecord");  app.robot.lookup("#customerName") ...   // any FxRobot call
 *   App.waitUntil(() -> ...);                     // waits (10 s) for background loads
 *   List&lt;Map&lt;String, Object&gt;&gt; rows = App.fetch("customer", "customerNumber", "CUST0001");  // what the stand-in holds
 *   App.close();                                  // in @AfterEach: hides every window
 * </pre>
 * {@link #loginWindow()} starts the program and stops at the login window. Test classes extend {@link Session} (signed in
 * as {@code app}) and statically import the window helpers below: window, gone, in, click, type, pick, date, press, answer, one.
 */
public final class App {

    public static final FxRobot ROBOT = new FxRobot();
    public final FxRobot robot = ROBOT;
    /** The main window (the primary stage, which the login window turns into). */
    public final Stage stage;
    public final TreeView<TreeItemClass> sidebar;

    private App(Stage stage, TreeView<TreeItemClass> sidebar) {
        this.stage = stage;
        this.sidebar = sidebar;
    }

    /** Starts the stand-in and the program (splash, then login window) and returns the login window. */
    public static Stage loginWindow() throws Exception {
        Backend.start();
        Stage stage = FxToolkit.registerPrimaryStage();
        close();
        FxToolkit.setupApplication(Main.class);
        waitUntil(() -> stage.isShowing() && stage.getScene() != null && stage.getScene().lookup("#login") != null
                && ROBOT.lookup("#userName").tryQuery().isPresent());
        return stage;
    }

    public static App login() throws Exception {
        return login("admin", "admin123");
    }

    /** Signs in through the login window and waits for the main window's sidebar. */
    @SuppressWarnings("unchecked")
    public static App login(String user, String password) throws Exception {
        Stage stage = loginWindow();
        ROBOT.clickOn("#userName").write(user);
        ROBOT.clickOn("#password").write(password);
        ROBOT.clickOn("#login");
        waitUntil(() -> stage.getScene().lookup("#sidebar") != null
                && !((VBox) stage.getScene().lookup("#sidebar")).getChildren().isEmpty());
        VBox box = (VBox) ((VBox) stage.getScene().lookup("#sidebar")).getChildren().get(0);
        return new App(stage, (TreeView<TreeItemClass>) box.getChildren().get(0));
    }

    /**
     * Opens a sidebar item by its description, the way a person clicks it: each name is looked for
     * below the previous one at any depth, so the last name alone is enough. Returns the view then
     * shown in the content area.
     */
    public Node open(String... path) {
        TreeItem<TreeItemClass> item = sidebar.getRoot();
        for (String name : path) {
            TreeItem<TreeItemClass> found = find(item, name);
            if (found == null) {
                throw new AssertionError("No sidebar item " + name + " in " + Arrays.toString(path));
            }
            item = found;
        }
        TreeItem<TreeItemClass> target = item;
        ROBOT.interact(() -> {
            for (TreeItem<TreeItemClass> p = target.getParent(); p != null; p = p.getParent()) {
                p.setExpanded(true);
            }
            sidebar.getSelectionModel().clearSelection();
            sidebar.scrollTo(sidebar.getRow(target));
        });
        Optional<Node> cell = ROBOT.from(sidebar).lookup(".tree-cell").match((TreeCell<?> c) -> c.getTreeItem() == target).tryQuery();
        cell.ifPresent(ROBOT::clickOn);
        if (sidebar.getSelectionModel().getSelectedItem() != target) {
            ROBOT.interact(() -> sidebar.getSelectionModel().select(target));
        }
        WaitForAsyncUtils.waitForFxEvents();
        return content();
    }

    /** The view shown in the main window's content area. */
    public Node content() {
        VBox holder = (VBox) stage.getScene().lookup("#holderVbox");
        return holder.getChildren().isEmpty() ? null : holder.getChildren().get(0);
    }

    /** Descriptions of the item's children (the root's when no name is given). */
    public List<String> children(String... path) {
        TreeItem<TreeItemClass> item = sidebar.getRoot();
        for (String name : path) {
            item = find(item, name);
        }
        List<String> names = new ArrayList<>();
        item.getChildren().forEach(c -> names.add(c.getValue().getDescription()));
        return names;
    }

    private static TreeItem<TreeItemClass> find(TreeItem<TreeItemClass> from, String name) {
        for (TreeItem<TreeItemClass> c : from.getChildren()) {
            TreeItem<TreeItemClass> hit = name.equals(c.getValue().getDescription()) ? c : find(c, name);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Waits up to 10 s for the condition, letting FX events run. */
    public static void waitUntil(BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
                WaitForAsyncUtils.waitForFxEvents();
                return condition.getAsBoolean();
            });
        } catch (Exception e) {
            throw new AssertionError("Timed out waiting", e);
        }
    }

    /** The stand-in's records of a type whose fields equal the given key/value pairs. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> fetch(String type, Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=" + type, params, null), Map[].class));
    }

    /** Hides every window the program opened. */
    public static void close() throws Exception {
        FxToolkit.cleanupStages();
    }

    /** Base of a test class: signed in before each test (once more if the login window was slow), every window closed after. */
    public abstract static class Session {
        protected App app;

        @BeforeEach
        public void login() throws Exception {
            try {
                app = App.login();
            } catch (RuntimeException loginWindowNotShownYet) {
                app = App.login();
            }
        }

        @AfterEach
        public void close() throws Exception {
            App.close();
        }
    }

    private static String realHome;

    /** Points user.home at a new temporary folder (where the program saves reports) and returns it. */
    public static Path home(String prefix) throws Exception {
        Path home = Files.createTempDirectory(prefix);
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    public static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    private static Predicate<Window> titled(String title) {
        return w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle());
    }

    /**
     * The latest shown window of that title that is not a dialog, sized to its scene (without a window manager
     * a non-resizable stage keeps a stub size, and cards with validation marks open before they are measured).
     */
    public static Stage window(String title) {
        Predicate<Window> shown = titled(title).and(w -> !(w.getScene().getRoot() instanceof DialogPane));
        waitUntil(() -> Window.getWindows().stream().anyMatch(shown));
        Stage s = (Stage) Window.getWindows().stream().filter(shown).reduce((a, b) -> b).get();
        ROBOT.interact(() -> {
            s.sizeToScene();
            s.centerOnScreen();
        });
        return s;
    }

    public static boolean gone(String title) {
        return Window.getWindows().stream().noneMatch(titled(title));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T in(Node root, String id) {
        return (T) ROBOT.from(root).lookup(id).query();
    }

    public static <T extends Node> T in(Stage s, String id) {
        return in(s.getScene().getRoot(), id);
    }

    public static void click(Stage s, String id) {
        ROBOT.clickOn((Node) in(s, id));
    }

    public static String text(Stage s, String id) {
        return ((Labeled) in(s, id)).getText();
    }

    public static void type(Node root, String id, String text) {
        ROBOT.interact(() -> ((TextInputControl) in(root, id)).setText(text));
    }

    public static void type(Stage s, String id, String text) {
        type(s.getScene().getRoot(), id, text);
    }

    public static void date(Stage s, String id, LocalDate day) {
        ROBOT.interact(() -> ((DatePicker) in(s, id)).setValue(day));
    }

    /** Sets the combo box to its first item that matches, once one is loaded. */
    public static <T> void pick(Node root, String id, Predicate<T> which) {
        ComboBox<T> box = in(root, id);
        waitUntil(() -> box.getItems() != null && box.getItems().stream().anyMatch(which));
        ROBOT.interact(() -> box.setValue(box.getItems().stream().filter(which).findFirst().get()));
    }

    public static <T> void pick(Stage s, String id, Predicate<T> which) {
        pick(s.getScene().getRoot(), id, which);
    }

    /** Sets the combo box to the item shown as that text. */
    public static <T> void pick(Node root, String id, String text) {
        pick(root, id, (T t) -> String.valueOf(t).equals(text));
    }

    public static <T> void pick(Stage s, String id, String text) {
        pick(s.getScene().getRoot(), id, text);
    }

    /** Selects the first row that matches, once one is loaded, and returns it. */
    public static <T> T select(TableView<T> table, Predicate<T> which) {
        waitUntil(() -> table.getItems() != null && table.getItems().stream().anyMatch(which));
        T row = table.getItems().stream().filter(which).findFirst().get();
        ROBOT.interact(() -> table.getSelectionModel().select(row));
        return row;
    }

    /** Selects the first row whose JSON holds the text. */
    public static <T> T select(TableView<T> table, String text) {
        return select(table, r -> new Gson().toJson(r).contains(text));
    }

    public static <T> T select(Node root, String table, Predicate<T> which) {
        return select(App.<TableView<T>>in(root, table), which);
    }

    /** Fires a button or link the way a click does (Enter on a text field), without waiting for a dialog it opens. */
    public static void press(Node button) {
        Platform.runLater(() -> {
            if (button instanceof ButtonBase) {
                ((ButtonBase) button).fire();
            } else {
                button.fireEvent(new ActionEvent());
            }
        });
        waitUntil(() -> true);
    }

    public static void press(Stage s, String id) {
        press(in(s, id));
    }

    /** Clicks a button of the dialog that shows (waiting up to 60 s for it) and returns the dialog's text. */
    public static String answer(String button) {
        Predicate<ButtonBase> named = b -> b.getText().equals(button);
        try {
            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> ROBOT.lookup(".dialog-pane .button").match(named).tryQuery().isPresent());
        } catch (Exception e) {
            throw new AssertionError("No dialog", e);
        }
        String text = ROBOT.lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        ROBOT.clickOn((Node) ROBOT.lookup(".dialog-pane .button").match(named).query());
        return text;
    }

    /** Waits for the screen's notification to say the text. */
    public static void told(Node root, String text) {
        NotificationPane pane = in(root, "#notificationPane");
        waitUntil(() -> pane.isShowing() && pane.getText() != null && pane.getText().contains(text));
    }

    /** The one record of the type whose fields equal the pairs. */
    public static Map<String, Object> one(String type, Object... keysAndValues) {
        List<Map<String, Object>> rows = fetch(type, keysAndValues);
        Assertions.assertEquals(1, rows.size(), rows.toString());
        return rows.get(0);
    }
}
