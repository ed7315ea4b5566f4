/*
 * Edits the single payroll setup record. The record maps basic salary, PAYE, NHIF, NSSF, housing
 * levy, NITA, salary advance and staff loans to allowance or deduction codes, and names the G/L
 * accounts for the employer shares and net pay. It also holds the minimum taxable amount, tax
 * relief and employer registration numbers. setUser fills the combo lists on a background thread,
 * then queues loadData on the application thread to select the stored values. save reads every
 * control, sends them as one map to the masterupdate endpoint and shows the reply in the shared
 * notification pane.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.PayrollSetup;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.NotificationPane;

public class PayrollSetups implements Initializable {

    /**
     * Session user passed to every fetch, every search and the save request; it stays null until
     * setUser runs.
     */
    private User user;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox vbHolder;
    /**
     * basicSalary is filled with allowances, while paye, nhif and nssf share one deductions list
     * with the other deduction pickers.
     */
    @FXML
    private ComboBox<AllowancesDeductions> basicSalary, paye, nhif, nssf;
    @FXML
    private ComboBox<Account> nssfEmployer;
    @FXML
    private ComboBox<AllowancesDeductions> housingLevy;
    @FXML
    private ComboBox<Account> housingLevyEmployer;
    @FXML
    private ComboBox<AllowancesDeductions> nita;
    @FXML
    private ComboBox<Account> nitaEmployer;
    @FXML
    private Button searchNetPay;
    @FXML
    private ComboBox<AllowancesDeductions> salaryAdvance, staffLoans;
    @FXML
    private ComboBox<Account> netPay;
    /**
     * Read as text and parsed into doubles in save; loadData writes the stored values back as
     * text.
     */
    @FXML
    private TextField minimumTaxable,taxRelief;
    @FXML
    private TextField employerKRAPin,employerNhifNo, employerNSSFNo;
    @FXML
    private Button btnSave,searchNssfEmployer,searchHousingLevyEmployer,searchNitaEmployer;

    public User getUser() {
        return user;
    }

    //get the user and then set the payrollsetups
    public void setUser(User user) {
        this.user = user;
        // Enables saving now that a user is known, since save sends getUser() with its request.
        btnSave.setDisable(false);

        notificationPane.setText("Loading content...");
        notificationPane.setGraphic(new ProgressIndicator());
        notificationPane.show();

        // The fetches run off the application thread, and each UI update is wrapped in
        // Platform.runLater because controls may only be changed on that thread.
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                // The two lists are fetched one after the other; if either call throws, the task
                // fails and the setOnFailed handler reports it.
                ObservableList<AllowancesDeductions> allAllowances = new AllowancesDeductions().getAllAllowances(getUser());
                ObservableList<AllowancesDeductions> allDeductions = new AllowancesDeductions().getAllDeductions(getUser());
                Platform.runLater(() -> {
                    basicSalary.setItems(allAllowances);
                    // The same deductions list instance backs seven combo boxes, so any change to
                    // that list shows in all of them.
                    paye.setItems(allDeductions);
                    nhif.setItems(allDeductions);
                    nssf.setItems(allDeductions);
                    salaryAdvance.setItems(allDeductions);
                    staffLoans.setItems(allDeductions);
                    housingLevy.setItems(allDeductions);
                    nita.setItems(allDeductions);
                });

                //Now get expense accounts selection
                Map<String,Object> params = new LinkedHashMap<>();
                // Category 4 accounts go to the three employer-share pickers and category 2 to net
                // pay, the same ids PostingGroupController uses for expenses and liabilities.
                params.put("category",4);       //get all expenses
                ObservableList<Account> expensesAccounts = new Account().getAccounts(getUser(), params);
                Platform.runLater(() -> {
                    nssfEmployer.setItems(expensesAccounts);
                    housingLevyEmployer.setItems(expensesAccounts);
                    nitaEmployer.setItems(expensesAccounts);
                });

                //Now get liabilities for net pay

                Map<String,Object> liabilitiesParams = new LinkedHashMap<>();
                liabilitiesParams.put("category",2);
                ObservableList<Account> liabilities = new Account().getAccounts(getUser(), liabilitiesParams);
                Platform.runLater(() -> {
                    netPay.setItems(liabilities);

                    // The loading pane is hidden only after the last list has been set.
                    notificationPane.hide();
                });

                // runLater runs its runnables in the order they were queued, so loadData runs
                // after every combo has its items and can select entries from them.
                Platform.runLater(() -> loadData());
                return null;
            }
        };
        // setOnFailed runs on the application thread, so the pane can be changed directly;
        // loadData still runs so stored values show even if some lists stayed empty.
        task.setOnFailed(event -> {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            loadData();
        });
        Thread thread = new Thread(task);
        // A non-daemon thread keeps the JVM alive until the fetch finishes, even if the window has
        // closed.
        thread.setDaemon(false);
        thread.start();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Replaces the injected pane with the one setUpNotificationPane returns for vbHolder,
        // deferred until after initialize returns.
        Platform.runLater(() -> notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder));

        // Each search button sends its combo's current items as JSON to getObjectFromSelection,
        // turns the returned JSON back into an Account and selects it. Any exception is ignored,
        // so a failed search leaves the combo as it was.
        searchNssfEmployer.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("glaccount", gson.toJson(nssfEmployer.getItems()), getUser());
                nssfEmployer.setValue(gson.fromJson(response,Account.class));
            } catch (Exception e) {
            }

        });

        searchHousingLevyEmployer.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("glaccount", gson.toJson(housingLevyEmployer.getItems()), getUser());
                housingLevyEmployer.setValue(gson.fromJson(response,Account.class));
            } catch (Exception e) {
            }

        });

        searchNitaEmployer.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("glaccount", gson.toJson(nitaEmployer.getItems()), getUser());
                nitaEmployer.setValue(gson.fromJson(response,Account.class));
            } catch (Exception e) {
            }

        });

        // Same search flow for the net pay liability account, limited to the liabilities loaded
        // into netPay.
        searchNetPay.setOnAction(event -> {
            try {
                Gson gson = new Gson();
                String response = new Config().getObjectFromSelection("glaccount", gson.toJson(netPay.getItems()), getUser());
                netPay.setValue(gson.fromJson(response,Account.class));
            } catch (Exception e) {
            }

        });

    }

    @FXML
    void save(ActionEvent event) {
        // Every field starts as an empty string, so a control left unset is sent as "" instead of
        // stopping the save.
        String t_nssf = "",t_nssfEmployer = "",t_housingLevy = "",t_housingLevyEmployer = "",t_basicSalary = "",
                t_paye = "",t_nhif = "",t_nita = "",t_nitaEmployer = "",t_netPay = "",t_salaryAdvance = "",t_staffLoans = "",
        t_employerKRAPin = "",t_employerNhifNo = "",t_employerNSSFNo = "";
        double t_minimumTaxable = 0,t_taxRelief = 0;
        // A LinkedHashMap keeps the keys in the order they are put below.
        HashMap<String,Object> params = new LinkedHashMap<>();

        // getValue() is null when nothing is selected; the resulting NullPointerException is
        // caught and the field keeps its empty default.
        try {
            t_basicSalary = basicSalary.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_paye = paye.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_nhif = nhif.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_nssf = nssf.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            // The employer-share and net-pay fields send an account number, while the other
            // pickers send an allowance or deduction code.
            t_nssfEmployer = nssfEmployer.getValue().getAccountNumber();
        } catch (Exception e) {
        }
        try {
            t_housingLevy = housingLevy.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_housingLevyEmployer = housingLevyEmployer.getValue().getAccountNumber();
        } catch (Exception e) {
        }
        try {
            t_nita = nita.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_nitaEmployer = nitaEmployer.getValue().getAccountNumber();
        } catch (Exception e) {
        }
        try {
            t_netPay = netPay.getValue().getAccountNumber();
        } catch (Exception e) {
        }
        try {
            t_salaryAdvance = salaryAdvance.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            t_staffLoans = staffLoans.getValue().getCode();
        } catch (Exception e) {
        }
        try {
            // Trimmed, so surrounding spaces typed around a PIN or registration number are not
            // stored.
            t_employerKRAPin = employerKRAPin.getText().trim();
        } catch (Exception e) {
        }
        try {
            t_employerNhifNo = employerNhifNo.getText().trim();
        } catch (Exception e) {
        }
        try {
            t_employerNSSFNo = employerNSSFNo.getText().trim();
        } catch (Exception e) {
        }
        // A blank amount stays 0 and is sent as 0. Thousands separators are dropped, so " 2,400 "
        // becomes 2400.0. Any other non-numeric amount stops the save with a message.
        try {
            t_minimumTaxable = Double.parseDouble(minimumTaxable.getText().trim().replace(",", ""));
        } catch (Exception e) {
            if (!minimumTaxable.getText().trim().isEmpty()) {
                notificationPane.setText("Please enter a valid minimum taxable amount");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
        }
        try {
            t_taxRelief = Double.parseDouble(taxRelief.getText().trim().replace(",", ""));
        } catch (Exception e) {
            if (!taxRelief.getText().trim().isEmpty()) {
                notificationPane.setText("Please enter a valid tax relief");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            }
        }
        try {
            params.put("basicSalary",t_basicSalary);
            params.put("paye",t_paye);
            params.put("nhif",t_nhif);
            params.put("nssf",t_nssf);
            params.put("nssfEmployer",t_nssfEmployer);
            params.put("housingLevy",t_housingLevy);
            params.put("housingLevyEmployer",t_housingLevyEmployer);
            params.put("nita",t_nita);
            params.put("nitaEmployer",t_nitaEmployer);
            params.put("netPay",t_netPay);
            params.put("salaryAdvance",t_salaryAdvance);
            params.put("staffLoans",t_staffLoans);
            // Several keys differ from the control names: minTaxableAmount, employerNHIFCode and
            // employerNSSFCode.
            params.put("minTaxableAmount",t_minimumTaxable);
            params.put("taxRelief",t_taxRelief);
            params.put("employerKRAPin",t_employerKRAPin);
            params.put("employerNHIFCode",t_employerNhifNo);
            params.put("employerNSSFCode",t_employerNSSFNo);
            // The id is fixed at 1, so every save updates the same single setup record.
            params.put("id",1);
            // The request is made on the event thread that called save; the reply is parsed into
            // JsonResponses, and its message and status icon are shown whether or not the save
            // succeeded.
            String response = Config.loadDataFromPhp("masterupdate?type=payrollsetups",params,getUser());
            System.out.println(response);
            Gson gson = new Gson();
            JsonResponses jr = gson.fromJson(response,JsonResponses.class);

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }



    }

    /**
     * Selects the stored setup in each control. Each setter has its own try, so a missing value
     * leaves only that control unchanged; a null setup makes every step throw and leaves all
     * controls unchanged. It is called on the application thread from setUser's task or from its
     * failure handler.
     */
    private void loadData(){
        PayrollSetup setup = PayrollSetup.getSetup(getUser());
        try {
            basicSalary.setValue(setup.getBasicSalary());
        } catch (Exception e) {
        }
        try {
            paye.setValue(setup.getPaye());
        } catch (Exception e) {
        }
        try {
            nhif.setValue(setup.getNhif());
        } catch (Exception e) {
        }
        try {
            nssf.setValue(setup.getNssf());
        } catch (Exception e) {
        }
        try {
            nssfEmployer.setValue(setup.getNssfEmployerDeduction());
        } catch (Exception e) {
        }
        try {
            housingLevy.setValue(setup.getHousingLevy());
        } catch (Exception e) {
        }
        try {
            housingLevyEmployer.setValue(setup.getHousingLevyEmployer());
        } catch (Exception e) {
        }
        try {
            nita.setValue(setup.getNita());
        } catch (Exception e) {
        }
        try {
            nitaEmployer.setValue(setup.getNitaEmployer());
        } catch (Exception e) {
        }
        try {
            netPay.setValue(setup.getNetPay());
        } catch (Exception e) {
        }
        try {
            salaryAdvance.setValue(setup.getSalaryAdvance());
        } catch (Exception e) {
        }
        try {
            staffLoans.setValue(setup.getStaffLoan());
        } catch (Exception e) {
        }
        try {
            // Concatenating with "" turns the stored amount into text, which save later parses
            // back after removing commas.
            minimumTaxable.setText(setup.getMinimumTaxableSalary()+"");
        } catch (Exception e) {
        }
        try {
            taxRelief.setText(setup.getTaxRelief()+"");
        } catch (Exception e) {
        }
        try {
            employerKRAPin.setText(setup.getEmployerKRAPIN());
        } catch (Exception e) {
        }

        try {
            employerNhifNo.setText(setup.getEmployerNHIFNo());
        } catch (Exception e) {
        }

        try {
            employerNSSFNo.setText(setup.getEmployerNSSFNo());
        } catch (Exception e) {
        }

    }

}
