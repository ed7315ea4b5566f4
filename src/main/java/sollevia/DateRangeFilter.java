/*
 * Lets the user pick a start and end date. The Generate button copies both picker values into
 * startDate and endDate and closes the window, so a caller can read them afterwards through the
 * getters.
 */
package sollevia;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.stage.Stage;

public class DateRangeFilter implements Initializable {
    private LocalDate startDate,endDate;
    @FXML
    private DatePicker from,to;
    @FXML
    private Button generate;

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
        from.setValue(startDate);
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
        to.setValue(endDate);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each date is copied in its own try block, so a failure on one still leaves the other set
        // and the window still closes.
        generate.setOnAction(e->{
            try {
                setStartDate(from.getValue());
            }catch (Exception ex){

            }
            try {
                setEndDate(to.getValue());
            }catch (Exception ex){

            }
                Stage stage = (Stage) generate.getScene().getWindow();
                stage.close();
        });
    }
}
