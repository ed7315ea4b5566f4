package controllers;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Starts the program: the splash for a moment, then the login window, which opens the main window.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // ControlsFX validation swaps its DecorationPane in as a scene's root while the Scene is
        // built, and the window then opens at a wrong, tiny size: size each window to its scene.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(Window::sizeToScene);
            }
        });
        Stage splash = new Stage(StageStyle.UNDECORATED);
        splash.setScene(new Scene(FXMLLoader.load(getClass().getResource("/fxml/splash.fxml"))));
        splash.show();
        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        pause.setOnFinished(event -> {
            splash.close();
            try {
                stage.setTitle("Login");
                stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("/fxml/login.fxml"))));
                stage.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        pause.play();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
