package controllers;

import java.net.URL;
import java.time.Year;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class Splash implements Initializable {
    @FXML
    private Label txt_copyright;
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The year is read from the system clock each time the splash loads.
        int currentYear = Year.now().getValue();
        String copyrightText = "Copyright © " + currentYear;
        txt_copyright.setText(copyrightText);
    }    
}
