/*
 * Provides a menu of board-level report links. Each link either produces a report directly through
 * Config, opens a Config date or item filter, or loads a filter window from FXML and passes the
 * user to its controller. The VSM and region links are hidden according to static Config flags,
 * and their managed state follows visibility so hidden links leave no gap. Handlers read the user
 * field when clicked, so setUser only needs to run before the first click.
 */
package controllers;

import classes.Config;
import classes.User;

import sollevia.BSFilter;
import sollevia.GLAccountFilter;
import sollevia.PNLFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class BoardReportsController implements Initializable {

    /**
     * Read at click time inside every handler rather than captured in initialize, so a setUser
     * call made after initialize still reaches all reports.
     */
    private User user;
    @FXML
    private Hyperlink trialBalance;
    @FXML
    private Hyperlink profitAndLossStatementGlobal;
    @FXML
    private Hyperlink balanceSheetMinimized;
    @FXML
    private Hyperlink balanceSheetDetailed;
    @FXML
    private Hyperlink bankDiscrepancy;
    @FXML
    private Hyperlink stockDiscrepancy;
    @FXML
    private Hyperlink vSMSalesPerProduct;
    @FXML
    private Hyperlink routeProfitability;
    @FXML
    private Hyperlink regionProfitability;
    @FXML
    private Hyperlink salesPerPostingGroup;
    @FXML
    private Hyperlink fuelConsumption;
    @FXML
    private Hyperlink completeEmptyMovement;
    @FXML
    private Hyperlink regionSales;
    @FXML
    private Hyperlink regionSalesPerProduct;
    @FXML
    private Hyperlink customerProfitability;
    @FXML
    private Hyperlink allCustomersProfitability;
    @FXML
    private Hyperlink allCustomers;
    @FXML
    private Hyperlink salesRep;
    @FXML
    private Hyperlink allSuppliers;
    @FXML
    private Hyperlink allAssets;
    @FXML
    private Hyperlink allWarehouses;
    @FXML
    private Hyperlink productMargins;
    @FXML
    private Hyperlink stockAnalysis;
    @FXML
    private Hyperlink purchaseSummary;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The static flags are read once here; changing them later does not show or hide links on
        // an already loaded screen.
        if (!Config.showVSMReports) {
            salesRep.setVisible(false);
            vSMSalesPerProduct.setVisible(false);
            routeProfitability.setVisible(false);
            fuelConsumption.setVisible(false);
            completeEmptyMovement.setVisible(false);
        }
        if (!Config.showRegionReports) {
            regionSales.setVisible(false);
            regionSalesPerProduct.setVisible(false);
            regionProfitability.setVisible(false);
        }
        // Binding managed to visible makes the layout drop a hidden link's space instead of
        // leaving a blank slot.
        allCustomers.managedProperty().bind(allCustomers.visibleProperty());
        salesRep.managedProperty().bind(salesRep.visibleProperty());
        vSMSalesPerProduct.managedProperty().bind(vSMSalesPerProduct.visibleProperty());
        routeProfitability.managedProperty().bind(routeProfitability.visibleProperty());
        fuelConsumption.managedProperty().bind(fuelConsumption.visibleProperty());
        completeEmptyMovement.managedProperty().bind(completeEmptyMovement.visibleProperty());
        regionSales.managedProperty().bind(regionSales.visibleProperty());
        regionSalesPerProduct.managedProperty().bind(regionSalesPerProduct.visibleProperty());
        regionProfitability.managedProperty().bind(regionProfitability.visibleProperty());
        // Of all the links, only bank and stock discrepancy go through a Config filter (dates or
        // items) before the report; the other direct links produce their report at once.
        bankDiscrepancy.setOnAction((event) -> {
            new Config().showDatesFilter(user, "bank_discrepancy", "Bank Discrepancy");
        });
        stockDiscrepancy.setOnAction((event) -> {
            new Config().loadItemsFilter("stock_discrepancy", "Stock Discrepancy", user);
        });
        customerProfitability.setOnAction((event) -> {
            // Uses the three-argument generateReport with an empty middle argument, unlike the
            // two-argument calls that follow.
            new Config().generateReport("customer_statement_products", "", user);
        });
        allCustomersProfitability.setOnAction((event) -> {
            new Config().generateReport("all_customers_profitability", user);
        });
        allCustomers.setOnAction((event) -> {
            new Config().generateReport("allcustomers", user);
        });
        salesRep.setOnAction((event) -> {
            new Config().generateReport("sales_person_report", user);
        });
        regionSales.setOnAction((event) -> {
            new Config().generateReport("region_sales_report", user);
        });
        regionSalesPerProduct.setOnAction((event) -> {
            new Config().generateReport("region_sales_per_product", user);
        });
        allSuppliers.setOnAction((event) -> {
            new Config().generateReport("allvendors", user);
        });
        allAssets.setOnAction((event) -> {
            new Config().generateReport("allassets", user);
        });
        allWarehouses.setOnAction((event) -> {
            new Config().generateReport("stockperlocation", user);
        });
        productMargins.setOnAction((event) -> {
            new Config().generateReport("product_margins", user);
        });
        stockAnalysis.setOnAction((event) -> {
            new Config().generateReport("stockanalysis", user);
        });
        purchaseSummary.setOnAction((event) -> {
            new Config().generateReport("purchase_summary", user);
        });
        // The link name and report key differ here: the VSM sales-per-product link runs the
        // sales_per_sales_rep report.
        vSMSalesPerProduct.setOnAction((event) -> {
            new Config().generateReport("sales_per_sales_rep", user);
        });
        routeProfitability.setOnAction((event) -> {
            new Config().generateReport("route_profitability", user);
        });
        regionProfitability.setOnAction((event) -> {
            new Config().generateReport("region_profitability", user);
        });
        salesPerPostingGroup.setOnAction((event) -> {
            new Config().generateReport("sales_per_posting_group", user);
        });
        fuelConsumption.setOnAction((event) -> {
            new Config().generateReport("fuel_consumption", user);
        });
        completeEmptyMovement.setOnAction((event) -> {
            new Config().generateReport("complete_empty_movement", user);
        });
        // Opens the profit and loss filter in its own non-modal window. Any failure, such as a
        // missing FXML resource or a root that is not a VBox, is swallowed by the empty catch, so
        // the click then does nothing visible.
        profitAndLossStatementGlobal.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane;
                // The stream is closed once loading ends; the loaded controller is still reachable
                // through the loader afterwards.
                try (InputStream in = this.getClass().getResource("/filtersfxml/pnlfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                // Pressing Escape anywhere in the filter scene closes its window.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                // getController returns an instance only after load has run. Unlike the balance
                // sheet filters, no report name is set here.
                PNLFilter controller = loader.getController();
                controller.setUser(getUser());
                stage.setTitle("Profit And Loss Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e) {
            }
        });
        // The minimized and detailed balance sheets share bsfilter.fxml (root AnchorPane) and
        // BSFilter, and differ only in the report name set before the user is passed in; failures
        // are swallowed as in the profit and loss handler.
        balanceSheetMinimized.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/bsfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                BSFilter controller = loader.getController();
                controller.setReportName("balance_sheet_minimized");
                controller.setUser(getUser());
                stage.setTitle("Balance Sheet Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e) {
            }
        });
        // Same steps as the minimized balance sheet, but with the detailed report name.
        balanceSheetDetailed.setOnAction((event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream in = this.getClass().getResource("/filtersfxml/bsfilter.fxml").openStream()) {
                    itemPane = loader.load(in);
                }
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(editMember);
                BSFilter controller = loader.getController();
                controller.setReportName("balance_sheet_detailed");
                controller.setUser(getUser());
                stage.setTitle("Balance Sheet Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception e) {
            }
        });
        // The trial balance uses the GL account filter with report name trialbalance. Unlike the
        // other filters, it opens as an application-modal window and blocks this handler until the
        // window closes. A NullPointerException is ignored without output, while other exceptions
        // are printed.
        trialBalance.setOnAction((ActionEvent 
                event) -> {
                    try {
                      Stage stage = new Stage();
                        FXMLLoader loader = new FXMLLoader();
                        VBox itemPane;
                        try (InputStream in = this.getClass().getResource("/filtersfxml/glaccountfilter.fxml").openStream()) {
                            itemPane = loader.load(in);
                        }
                        Scene scene = new Scene(itemPane);
                        // Same Escape-to-close behaviour as the other filter windows, written as a
                        // lambda.
                        scene.setOnKeyPressed((keyEvent) -> {
                            KeyCode key=keyEvent.getCode();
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
                        
                        // JavaFX requires modality to be set before the stage is first shown;
                        // showAndWait then blocks input to every other window until this one
                        // closes.
                        stage.initModality(Modality.APPLICATION_MODAL);
                       stage.showAndWait();
                    } catch (NullPointerException p) {
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            });

    }
}
