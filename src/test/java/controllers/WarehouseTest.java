package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.App;

/** The Warehouse and Production sidebar jobs, each through its list, its card and the stand-in. */
class WarehouseTest {

    private static Path home;
    private static String realHome;
    private App app;

    @BeforeAll
    static void reportsHome() throws Exception {
        home = Files.createTempDirectory("warehouse");
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @BeforeEach
    void login() throws Exception {
        app = App.login();
    }

    @AfterEach
    void close() throws Exception {
        App.close();
    }

    private static Stage window(String title) {
        Predicate<Window> shown = w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())
                && !(w.getScene().getRoot() instanceof DialogPane);
        App.waitUntil(() -> Window.getWindows().stream().anyMatch(shown));
        return (Stage) Window.getWindows().stream().filter(shown).findFirst().get();
    }

    private static boolean gone(String title) {
        return Window.getWindows().stream().noneMatch(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T in(Node root, String id) {
        return (T) App.ROBOT.from(root).lookup(id).query();
    }

    private static <T extends Node> T in(Stage s, String id) {
        return in(s.getScene().getRoot(), id);
    }

    /** Fires a button or link the way a click does (Enter on a text field), without waiting for a dialog it opens. */
    private static void press(Node button) {
        Platform.runLater(() -> {
            if (button instanceof ButtonBase) {
                ((ButtonBase) button).fire();
            } else {
                button.fireEvent(new ActionEvent());
            }
        });
        App.waitUntil(() -> true);
    }

    private static void press(Stage s, String id) {
        press(in(s, id));
    }

    private static void type(Stage s, String id, String text) {
        App.ROBOT.interact(() -> ((TextInputControl) in(s, id)).setText(text));
    }

    private static void date(Stage s, String id, LocalDate day) {
        App.ROBOT.interact(() -> ((DatePicker) in(s, id)).setValue(day));
    }

    private static <T> void pick(Stage s, String id, String text) {
        ComboBox<T> box = in(s, id);
        App.waitUntil(() -> box.getItems().stream().anyMatch(t -> String.valueOf(t).equals(text)));
        App.ROBOT.interact(() -> box.setValue(box.getItems().stream().filter(t -> String.valueOf(t).equals(text)).findFirst().get()));
    }

    /** Answers the dialog that shows, typing the text first when it asks for one. */
    private static void answer(String button, String text) {
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane .button").match((ButtonBase b) -> b.getText().equals(button)).tryQuery().isPresent());
        if (text != null) {
            App.ROBOT.interact(() -> App.ROBOT.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(text));
        }
        press(App.ROBOT.lookup(".dialog-pane .button").match((ButtonBase b) -> b.getText().equals(button)).query());
    }

    private static void answer(String button) {
        answer(button, null);
    }

    private static <T> List<T> rows(Node root, String table, int atLeast) {
        TableView<T> t = in(root, table);
        App.waitUntil(() -> t.getItems() != null && t.getItems().size() >= atLeast);
        return t.getItems();
    }

    /** Selects the list row whose record holds the text and opens it with Edit (or New with null). */
    private Stage open(String item, String text, String title) {
        app.open(item);
        if (text == null) {
            press(in(app.content(), "#newRecord"));
        } else {
            TableView<Object> t = in(app.content(), "#allEntriesTable");
            App.waitUntil(() -> t.getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(text)));
            App.ROBOT.interact(() -> t.getSelectionModel().select(t.getItems().stream().filter(r -> new Gson().toJson(r).contains(text)).findFirst().get()));
            press(in(app.content(), "#editRecord"));
        }
        return window(title);
    }

    private void listed(String item, String text) {
        app.open(item);
        TableView<Object> t = in(app.content(), "#allEntriesTable");
        App.waitUntil(() -> t.getItems().stream().anyMatch(r -> new Gson().toJson(r).contains(text)));
    }

    private static Map<String, Object> one(String type, Object... keysAndValues) {
        List<Map<String, Object>> found = App.fetch(type, keysAndValues);
        assertEquals(1, found.size(), found.toString());
        return found.get(0);
    }

    private static String text(Stage s, String id) {
        return ((Label) in(s, id)).getText();
    }

    @Test
    void itemIsCreatedEditedWithUnitsPricesAndMaterialsAndItsEntriesShow() {
        Stage card = open("Items", null, "Item");
        type(card, "#tfName", "Mango Juice");
        type(card, "#tfDescription", "Mango juice 500ml");
        type(card, "#buyingPrice", "40");
        type(card, "#tfPrice", "70");
        type(card, "#tfUPC", "6009000000001");
        type(card, "#reOrderLevel", "12");
        pick(card, "#cbBrand", "Generic");
        pick(card, "#cbTaxGroup", "VAT 16%");
        pick(card, "#cbPostingGroup", "General Goods");
        pick(card, "#countryOfOrigin", "Kenya");
        App.waitUntil(() -> ((ComboBox<?>) in(card, "#cbUOM")).getValue() != null);
        press(card, "#btnSave");
        App.waitUntil(() -> gone("Item"));
        Map<String, Object> item = one("item", "name", "Mango Juice");
        String code = (String) item.get("code");
        assertEquals("KE", item.get("country"));
        assertEquals("BQ", item.get("myPackaging"));

        Stage edit = open("Items", code, "Item");
        assertEquals("12", ((TextField) in(edit, "#reOrderLevel")).getText().replace(".0", ""));
        pick(edit, "#relationshipUnitOfMeasure", "Box");
        type(edit, "#relationshipQuantity", "12");
        type(edit, "#relationshipSellingPrice", "800");
        press(edit, "#addRelationShip");
        rows(edit.getScene().getRoot(), "#allRelationships", 1);
        pick(edit, "#pricingGroup", "Retail");
        type(edit, "#groupSellingPrice", "65");
        press(edit, "#addGroupSellingPrice");
        rows(edit.getScene().getRoot(), "#allPricingGroups", 1);
        pick(edit, "#compositionItem", "Sample Item Empties");
        type(edit, "#compositionQuantity", "1");
        press(edit, "#addComposition");
        assertEquals("FITM0001", ((classes.BillOfMaterial) rows(edit.getScene().getRoot(), "#allComposition", 1).get(0)).getItemCode());
        type(edit, "#tfPrice", "75");
        press(edit, "#btnSave");
        App.waitUntil(() -> gone("Item"));
        item = one("item", "code", code);
        assertEquals(75.0, item.get("price"));
        assertEquals(12.0, item.get("reOrderLevel"));
        assertEquals("KE", item.get("country"));
        assertEquals("Box", ((Map<?, ?>) one("unitofmeasurerelationships", "itemCode", code).get("unitOfMeasure")).get("name"));
        assertEquals(65.0, one("product_prices", "productCode", code).get("sellingPrice"));

        app.open("Items");
        classes.ShopItem sample = (classes.ShopItem) rows(app.content(), "#allEntriesTable", 1).stream()
                .filter(i -> "ITM0001".equals(((classes.ShopItem) i).getCode())).findFirst().get();
        press(sample.getBalanceHyperlink());
        Stage entries = window("View Item Entries");
        pick(entries, "#warehouse", "Main Warehouse");
        press(entries, "#viewEntries");
        assertEquals(2, rows(entries.getScene().getRoot(), "#allEntries", 2).size());
        App.waitUntil(() -> "50.00".equals(text(entries, "#stockBalance")));
    }

    @Test
    void expressSaleTakesItemAndBarcodeLinesAndAPaymentIsPostedWithAReceiptThenReversed() throws Exception {
        Stage sale = open("Express Sale", null, "Express Sale");
        pick(sale, "#customer", "Walk-in Customer");
        pick(sale, "#item", "Sample Item");
        type(sale, "#quantity", "2");
        press(sale, "#addLine");
        rows(sale.getScene().getRoot(), "#tvLines", 1);
        String no = text(sale, "#labelCode");
        type(sale, "#productCode", "6001234567891");
        press(sale, "#productCode");
        rows(sale.getScene().getRoot(), "#tvLines", 2);
        pick(sale, "#cbBank", "Main Bank");
        type(sale, "#amount", "232");
        press(sale, "#addPayment");
        rows(sale.getScene().getRoot(), "#allPayments", 1);
        press(sale, "#btnPost");
        App.waitUntil(() -> text(sale, "#labelCode").isEmpty());
        Map<String, Object> header = one("salesheader", "docNo", no);
        assertEquals(true, header.get("posted"));
        assertEquals("Walk-in Customer", header.get("customerName"));
        assertTrue(App.fetch("salesline", "docNo", no).stream().anyMatch(l -> "6001234567891".equals(l.get("upcCode"))));
        assertEquals(232.0, one("expresssalepayment", "salesCode", no).get("amount"));
        App.waitUntil(() -> App.ROBOT.lookup(".dialog-pane").match((DialogPane d) -> d.getContentText().contains("saved at")).tryQuery().isPresent());
        answer("OK");
        assertTrue(home.resolve("reports").toFile().list().length > 0);
        press(sale, "#btnCancel");

        Stage posted = open("Posted Express Sale", no, "Express Sale");
        assertTrue(((ButtonBase) in(posted, "#btnPost")).isDisabled());
        press(posted, "#btnReverse");
        App.waitUntil(() -> gone("Express Sale"));
        assertEquals("Reversed", one("salesheader", "docNo", no).get("status"));
        listed("Reversed Express Sale", no);
    }
}
