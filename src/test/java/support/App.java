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
import java.util.function.BooleanSupplier;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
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
 * {@link #loginWindow()} starts the program and stops at the login window.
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
}
