/*
 * Holds one employee's leave balance as parsed from the server's JSON and shows the balance as a
 * clickable link. getAllLeaveBalances fetches the rows and stamps the requesting user onto each.
 * The link later hands that user and the row's employee to the ledger-entries window it opens, so
 * rows built any other way carry no user unless setUser is called.
 */
package classes;

import com.google.gson.Gson;

import controllers.GeneralListController;
import controllers.LeaveLedgerEntriesController;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LeaveBalance {

    private int id;
    private double balance;
    private Employee employee;
    private String employeeNo;
    private String description;
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    /**
     * Reads the number from the employee, not from a stored value; a missing employee, or any
     * exception from the lookup, yields an empty string.
     */
    public String getEmployeeNo() {
        try {
            return getEmployee().getEmployeeNumber();
        } catch (Exception ex) {
            return "";
        }

    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    /**
     * A new link is built on every call, and its text is the raw double, so 10 shows as "10.0" and
     * 12.5 as "12.5".
     */
    public Hyperlink getBalanceHyperLink() {
        Hyperlink link = new Hyperlink();
        link.setText(getBalance() + "");
        link.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                final Stage stage = new Stage();
                VBox itemPane;
                // If the resource is missing, getResource returns null and the call throws, which
                // lands in the catch below; the stream is closed once the layout is loaded.
                try (InputStream in = this.getClass().getResource("/fxml/leaveledgerentries.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);

                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        KeyCode key = keyEvent.getCode();
                        // Escape closes only this window.
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });

                stage.setScene(scene);
                // The controller exists only after load, and it must receive the user and employee
                // before showAndWait, which blocks this handler until the window closes.
                LeaveLedgerEntriesController controller = loader.getController();
                controller.setUser(getUser());
                controller.setMyEmployee(getEmployee());
                stage.setTitle("View Leave Ledger Entries");
                stage.setResizable(false);
                stage.showAndWait();
            } catch (Exception ex) {
                // Any failure while loading or showing is reported on the shared notification pane
                // instead of being passed on.
                GeneralListController.publicNotificationPane.setText(
                        "We encountered an error while loading the employee's leave ledger entries. "
                        + "Please try again"
                );
                GeneralListController.publicNotificationPane.setGraphic(Config.getBanIcon());
                GeneralListController.publicNotificationPane.show();
            }
        });
        return link;
    }

    /**
     * Sends no parameters, and gives each parsed row the passed user so its balance link can pass
     * it on.
     */
    public ObservableList<LeaveBalance> getAllLeaveBalances(User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        String response = Config.loadDataFromPhp("masterfetch?type=leavebalances", params, user);

        Gson gson = new Gson();
        ObservableList<LeaveBalance> allLines = FXCollections.observableArrayList(
                gson.fromJson(response, LeaveBalance[].class)
        );

        ObservableList<LeaveBalance> toReturn = FXCollections.observableArrayList();
        for (LeaveBalance line : allLines) {
            line.setUser(user);
            toReturn.add(line);
        }
        return toReturn;
    }
}
