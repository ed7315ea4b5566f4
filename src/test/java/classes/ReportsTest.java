/*
 * Runs the All Customers report end to end. start logs in as admin against the Backend, adds a
 * customer, and points user.home at a temp folder so reports land in its reports folder. Each test
 * opens the filter through Config.generateReport, clicks generate, and reads the dialog that
 * follows. One test opens the saved PDF and searches its first page. The other breaks the server
 * URL and checks that the number of report files is unchanged.
 */
package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import support.App;
import support.Backend;

/** The All Customers report, run from its filter, writes a PDF of the stand-in's customers; data that can't be fetched shows an error and writes no file. */
class ReportsTest {

    @TempDir
    static Path home;
    /**
     * user.home as it was before the tests; it is a JVM-wide property, so restoreHome puts it
     * back.
     */
    private static String realHome;
    private static User admin;

    @BeforeAll
    static void start() throws Exception {
        Backend.start();
        FxToolkit.registerPrimaryStage();
        realHome = System.getProperty("user.home");
        // Set before any report runs, so every file written lands under the temp folder that
        // files() counts.
        System.setProperty("user.home", home.toString());
        admin = new Gson().fromJson(Config.loadDataFromPhp("login", Map.of("userName", "admin", "password", "admin123"), null), User.class);
        Config.loadDataFromPhp("mastercreate?type=customer", Map.of("name", "Report Test Customer", "customerType", "generalCustomer"), admin);
    }

    @AfterEach
    void closeWindows() throws Exception {
        App.close();
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    private static void openFilter() {
        App.ROBOT.interact(() -> new Config().generateReport("allcustomers", admin));
        App.waitUntil(() -> App.ROBOT.lookup("#generate").tryQuery().isPresent());
    }

    /**
     * Returns the content text of the first showing dialog, or an empty string when none is up, so
     * waitUntil can poll it repeatedly.
     */
    private static String message() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).findFirst().orElse("");
    }

    private static long files() throws Exception {
        Path folder = home.resolve("reports");
        // A missing folder means no report has been written yet, so the count is zero.
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> list = Files.list(folder)) {
            return list.count();
        }
    }

    @Test
    void theReportHoldsTheCustomersNames() throws Exception {
        openFilter();
        App.ROBOT.clickOn("#generate");
        App.waitUntil(() -> message().contains("saved at"));
        // The file path is cut from the message where the temp folder's path begins, because the
        // message ends with the absolute file name.
        String file = message().substring(message().indexOf(home.toString()));
        String text = new PdfTextExtractor(new PdfReader(file)).getTextFromPage(1);
        assertTrue(text.contains("Walk-in Customer") && text.contains("Report Test Customer"), text);
    }

    @Test
    void dataThatCannotBeFetchedShowsTheErrorAndWritesNoFile() throws Exception {
        long before = files();
        openFilter();
        String url = System.getProperty("server.url");
        // An address with no server makes the fetch fail. The finally block restores the URL even
        // when the wait times out.
        System.setProperty("server.url", "http://localhost:1/");
        try {
            App.ROBOT.clickOn("#generate");
            App.waitUntil(() -> message().contains("could not be fetched"));
        } finally {
            System.setProperty("server.url", url);
        }
        // An equal count shows that the failed fetch wrote no report file.
        assertEquals(before, files());
    }
}
