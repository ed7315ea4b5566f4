package scratch;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import support.App;

class FinScratchTest {
    @Test
    void save() throws Exception {
        FxToolkit.registerPrimaryStage();
        boolean wait = Boolean.getBoolean("fin.wait");
        AtomicReference<File> got = new AtomicReference<>();
        Button b = new Button("Export");
        b.setId("exp");
        b.setOnAction(e -> ((Runnable) () -> {
            FileChooser fc = new FileChooser();
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files (*.xlsx)", "*.xlsx"));
            got.set(fc.showSaveDialog(b.getScene().getWindow()));
            System.out.println("CHOSEN " + got.get());
        }).run());
        Platform.runLater(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(b, 900, 560));
            if (wait) s.showAndWait(); else s.show();
        });
        App.ROBOT.sleep(1500);
        App.ROBOT.clickOn("#exp");
        System.out.println("CLICKED");
        App.ROBOT.sleep(3000);
        System.out.println("TYPING " + App.ROBOT.point(b).query());
        App.ROBOT.moveTo(new javafx.geometry.Point2D(Double.parseDouble(System.getProperty("fx", "640")), Double.parseDouble(System.getProperty("fy", "60"))));
        App.ROBOT.clickOn(javafx.scene.input.MouseButton.PRIMARY);
        System.out.println("CLICKED2");
        for (char ch : "/tmp/finscratch.xlsx".toCharArray()) {
            App.ROBOT.type(ch == '/' ? KeyCode.SLASH : ch == '.' ? KeyCode.PERIOD : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(ch))));
        }
        System.out.println("TYPED");
        App.ROBOT.sleep(5000);
        App.ROBOT.type(KeyCode.ENTER);
        App.ROBOT.sleep(3000);
        System.out.println("RESULT " + got.get());
    }
}
