/*
 * Opens a separate report or report-filter window when one of the injected hyperlinks is clicked,
 * and hands the current user to the controller of that window. Each handler follows the same
 * order: load an FXML layout from the classpath, wrap it in a Scene that closes its Stage on
 * Escape, fetch the loaded controller, pass it the user and, for shared filter layouts, a report
 * name, then show the Stage. The two balance sheet links share one filter layout, as do trial
 * balance and general ledger, so only the report name tells them apart. Handlers differ in
 * modality, in whether they block, and in how they treat failures.
 */
package controllers;

import classes.User;

import sollevia.BSFilter;
import sollevia.GLAccountFilter;
import sollevia.PNLFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class FinancialReportsController implements Initializable {

    /**
     * Held only to pass on. Every handler reads it through getUser at click time, so setUser may
     * be called after initialize, as long as it runs before any link is clicked.
     */
    private User user;

    @FXML
    private Hyperlink trialBalance, pnlView, profitAndLossStatementSalesRep,
            profitAndLossStatementPerRegion, profitAndLossStatementGlobal,
            balanceSheetMinimized,
            balanceSheetDetailed, generalLedger;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Only attaches handlers and opens nothing itself. Each click builds a new Stage and
     * FXMLLoader, so clicking a link twice opens two independent windows.
     */
    public void initialize(URL location, ResourceBundle resources) {
        pnlView.setOnAction(event -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // getResource returns null when the layout is not on the classpath, which makes
                // openStream throw NullPointerException. The try-with-resources closes the stream
                // as soon as load returns.
                try (InputStream in = getClass().getResource("/fxml/pnl_view.fxml").openStream()) {
                    // The loader has no location, so the controller comes from the layout itself.
                    // The root is assigned to VBox, so a layout with a different root type throws
                    // ClassCastException into the general catch.
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);

                //Close the window when escape is pressed
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });

                stage.setScene(scene);
                // getController is only populated after load has run, which is why the user is
                // passed here and not before loading.
                PNLViewController controller = loader.getController();
                controller.setUser(getUser());
                stage.setTitle("PNL View");
                stage.setResizable(true);
                // show returns at once and the window is not modal, so this screen stays usable
                // while the PNL view is open.
                stage.show();
            } catch (NullPointerException e1) {

            } catch (Exception i) {
                // Reached for any exception except NullPointerException, such as a missing layout,
                // which the previous catch ends with no output.
                i.printStackTrace();
            }
            // Runs whether or not the window opened, so this link never keeps the visited styling.
            // The other links do not reset it.
            pnlView.setVisited(false);
        });
        // Opens the full report screen directly instead of a filter. It is the only handler that
        // reports failure to the user with a dialog.
        profitAndLossStatementSalesRep.setOnAction(event -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/fxml/profit_and_loss.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                ProfitAndLossController controller = loader.getController();
                controller.setUser(getUser());
                stage.setTitle("Profit and Loss Statement");
                // showAndWait blocks this handler until the window closes. The window has no
                // modality set, so other windows still accept input.
                stage.showAndWait();
            } catch (Exception p) {
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your profit and loss screen. Please contact support");
                alert.showAndWait();
            }
        });
        // The global statement goes through the PNL filter screen. Any exception ends the click
        // with no window and no output.
        profitAndLossStatementGlobal.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/filtersfxml/pnlfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                PNLFilter controller = loader.getController();
                controller.setUser(getUser());
                stage.setTitle("Profit And Loss Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e1) {

            }
        });
        balanceSheetMinimized.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                // The balance sheet filter layout has an AnchorPane root, unlike the VBox roots
                // used by the other layouts.
                try (InputStream in = getClass().getResource("/filtersfxml/bsfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                BSFilter controller = loader.getController();
                // The detailed balance sheet link loads the same layout and differs only in
                // passing "balance_sheet_detailed" here.
                controller.setReportName("balance_sheet_minimized");
                controller.setUser(getUser());
                stage.setTitle("Balance Sheet Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e1) {
            }
        });
        balanceSheetDetailed.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = getClass().getResource("/filtersfxml/bsfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                BSFilter controller = loader.getController();
                // Same layout and steps as the minimized balance sheet handler. Only this report
                // name differs.
                controller.setReportName("balance_sheet_detailed");
                controller.setUser(getUser());
                stage.setTitle("Balance Sheet Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e1) {
            }
        });
        trialBalance.setOnAction(event -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // Trial balance and general ledger both load this GL account filter layout and are
                // told apart only by setReportName.
                try (InputStream in = getClass().getResource("/filtersfxml/glaccountfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);

                //Close the window when escape is pressed
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                GLAccountFilter controller = loader.getController();
                controller.setReportName("trialbalance");
                controller.setUser(getUser());
                stage.setTitle("Trial Balance");
                stage.setResizable(false);
                // initModality has to be called before the Stage is first shown, or JavaFX throws
                // IllegalStateException. APPLICATION_MODAL blocks input to every other window of
                // the application until this one closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.showAndWait();
            } catch (NullPointerException e1) {
            } catch (Exception i) {
                i.printStackTrace();
            }
        });
        generalLedger.setOnAction(event -> {
            try {
                Stage stage = new Stage();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                try (InputStream in = getClass().getResource("/filtersfxml/glaccountfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene scene = new Scene(itemPane);

                //Close the window when escape is pressed
                scene.setOnKeyPressed(keyEvent -> {
                    KeyCode key = keyEvent.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                });
                stage.setScene(scene);
                GLAccountFilter controller = loader.getController();
                // Identical to the trial balance handler except for this report name and the
                // window title.
                controller.setReportName("generalledger");
                controller.setUser(getUser());
                stage.setTitle("General Ledger");
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.showAndWait();
            } catch (NullPointerException e1) {
            } catch (Exception i) {
                i.printStackTrace();
            }
        });

    }
}
