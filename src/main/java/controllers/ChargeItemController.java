/*
 * Backs the add/edit charge item dialog. It fills the form from a ChargeItem, validates what the
 * user typed, and posts the values to the mastercreate endpoint, closing its window when the
 * server reports success. The caller must call setUser first so the account list is filled, then
 * setCategory, then setChargeItem when editing. FXML loading has already run initialize by then,
 * so the validation support exists. The post-to combo box and the category together decide whether
 * the account combo box is enabled. The submit handler reads every control directly rather than
 * keeping a separate model.
 */
package controllers;

import classes.Account;
import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ChargeItemController implements Initializable {

    private User user;
    /**
     * Stays null in add mode; the submit handler relies on that null to leave out the code
     * parameter.
     */
    ChargeItem chargeItem;
    private int category;
    /**
     * Created in initialize and extended in setCategory, so setCategory must run after FXML
     * loading. It only marks empty required fields; the submit handler repeats its own checks.
     */
    private ValidationSupport vs;

    @FXML
    private VBox holder;

    @FXML
    private TextField description;
    @FXML
    private ComboBox<Account> account;
    @FXML
    private CheckBox taxable;
    @FXML
    private TextField taxrate;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton addChargeItem;
    @FXML
    private JFXButton reset;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private HBox postToHBox;
    @FXML
    private ComboBox<String> postTo;
    @FXML
    private HBox depositHBox;
    @FXML
    private CheckBox deposit;
    @FXML
    private HBox managementFeeHbox;
    @FXML
    private CheckBox deductManagementFee;
    @FXML
    private HBox vsmHBox;
    @FXML
    private CheckBox requireVSM;
    @FXML
    private HBox fixedAssetHBox;
    @FXML
    private CheckBox requireFixedAsset;
    @FXML
    private Button searchAccount;
    @FXML
    private HBox regionHBox;
    @FXML
    private CheckBox requireRegion;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Replaces the account choices with the user's accounts; searchAccount sends this same
        // list as JSON when asking for a selection.
        account.setItems(Account.getAccounts(user));
    }

    public ChargeItem getChargeItem() {
        return chargeItem;
    }

    /**
     * Copies each field of the item into its control and relabels the submit button. Numbers go
     * through string concatenation, so a tax rate of 16.0 shows as "16.0". The caller invokes this
     * after setCategory, so the item's own post-to value replaces the "G/L Account" that
     * setCategory sets for other categories.
     */
    public void setChargeItem(ChargeItem chargeItem) {
        this.chargeItem = chargeItem;
        description.setText(chargeItem.getName());
        account.setValue(chargeItem.getAccount());
        taxable.setSelected(chargeItem.isTaxable());
        taxrate.setText(chargeItem.getTaxRate() + "");
        // Keeps the tax rate field in step with the checkbox, because setSelected does not fire
        // the checkbox's action handler.
        taxrate.setDisable(!taxable.isSelected());
        addChargeItem.setText("Save Changes");
        amount.setText(chargeItem.getAmount() + "");
        deposit.setSelected(chargeItem.isDeposit());
        deductManagementFee.setSelected(chargeItem.isDeductManagementFee());
        requireVSM.setSelected(chargeItem.isRequireVSM());
        requireFixedAsset.setSelected(chargeItem.isRequireFixedAsset());
        requireRegion.setSelected(chargeItem.isRequireRegion());
        postTo.setValue(chargeItem.getPostTo());
        
        // Applies the post-to rule again: "Landlord" in any case, with or without padding,
        // disables and clears the account, and anything else enables it. A null post-to value
        // throws here, and the catch leaves the account state unchanged.
        try {
            if (!postTo.getValue().trim().equalsIgnoreCase("landlord")) {
                account.setDisable(false);
            } else {
                account.setDisable(true);
                account.setValue(null);
            }
        } catch (Exception e) {
        }
    }

    public int getCategory() {
        return category;
    }

    /**
     * Category 5 keeps the deposit, management-fee and post-to rows and disables account
     * selection. Every other category hides those three rows and posts to the G/L account instead.
     */
    public void setCategory(int category) {
        this.category = category;
        // Only categories other than 5 mark the account as required, matching the submit handler,
        // which accepts an empty account for category 5.
        if (getCategory() != 5) {
            vs.registerValidator(account, Validator.createEmptyValidator("Required"));
        }
        if (category == 5) {
            account.setDisable(true);
        }else{
        depositHBox.setVisible(false);
        managementFeeHbox.setVisible(false);
        postToHBox.setVisible(false);
        // Setting the value fires the post-to action handler, which enables the account combo box.
        postTo.setValue("G/L Account");
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
       
        // Binding managed to visible lets a hidden row give up its layout space instead of leaving
        // a gap.
        depositHBox.managedProperty().bind(depositHBox.visibleProperty());
        postToHBox.managedProperty().bind(postToHBox.visibleProperty());
        managementFeeHbox.managedProperty().bind(managementFeeHbox.visibleProperty());

        vs = new ValidationSupport();
        vs.registerValidator(description, Validator.createEmptyValidator("Required"));
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // Tax rate is editable only while taxable is ticked; the action handler below keeps that
        // in step with later clicks.
        taxrate.setDisable(!taxable.isSelected());

        taxable.setOnAction(e -> {
            taxrate.setDisable(!taxable.isSelected());
        });
        ObservableList<String> postToOptions = FXCollections.observableArrayList();
        postToOptions.addAll("Landlord", "G/L Account");
        postTo.setItems(postToOptions);
        // Set before the action handler is attached, so this default does not disable the account
        // combo box.
        postTo.setValue("Landlord");
        postTo.setOnAction(e -> {
            // A cleared combo box has a null value, which would otherwise throw on trim.
            if (postTo.getValue() == null) {
                return;
            }
            if (!postTo.getValue().trim().equalsIgnoreCase("landlord")) {
                account.setDisable(false);
            } else {
                account.setDisable(true);
                account.setValue(null);
            }
        });
        searchAccount.setOnAction(e -> {
            try {
                Gson gson = new Gson();
                // Hands the current account list to the selection lookup as JSON and parses the
                // returned JSON back into an Account. Any exception is swallowed before the value
                // is set.
                String response = new Config().getObjectFromSelection("glaccount", gson.toJson(account.getItems()), getUser());
                Account selected = gson.fromJson(response, Account.class);
                account.setValue(selected);
            } catch (Exception p) {
            }
        });
        taxrate.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {

                // Drops every typed character that is not a digit or a dot. Only typing is
                // filtered, so a value such as "1.2.3" can still be entered and is caught later
                // when parsed.
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }

            }
        });
        amount.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {

                // Same filter as the tax rate field.
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }

            }
        });
        // Gathers every validation failure into one newline-separated message before showing it,
        // so the user sees all problems at once.
        addChargeItem.setOnAction(e -> {
            String tDescription = description.getText().trim();
            Account glAccount = account.getValue();
            boolean tTaxable = taxable.isSelected();
            String tTaxRate = taxrate.getText().trim();
            double mTaxRate = 0;
            double mAmount = 0;
            boolean error = false;
            String message = "";
            String tAccountNumber = "";

            // Rejects descriptions under four characters after trimming; "Rent" passes and "Fee"
            // fails.
            if (tDescription.length() < 4) {
                message = "Please provide a valid description. It must be more than 4 characters";
                error = true;
            }

            // A null account, a null number and an empty number all land in the catch. Category 5
            // may post without an account and sends an empty account number; any other category
            // reports the missing G/L account.
            try {
                tAccountNumber = glAccount.getAccountNumber();
                if (tAccountNumber.equals(null) || tAccountNumber.equals("") || tAccountNumber.isEmpty()) {
                    throw new Exception();
                }
            } catch (Exception y) {
                if (getCategory() == 5) {
                    tAccountNumber = "";
                } else {
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please select the G/L Account of the charge item";
                    error = true;
                }

            }
            // The tax rate is checked only when taxable. The accepted range is above 0 up to 100
            // inclusive, so "0" fails the lower bound, "150" fails the upper one and "abc" fails
            // parsing. When the item is not taxable, 0 is sent.
            if (tTaxable) {
                try {
                    mTaxRate = Double.parseDouble(tTaxRate);
                    if (mTaxRate > 100) {
                        message += message.length() > 0 ? "\n" : "";
                        message += "Please enter a valid tax rate. It should be less than 100";
                        error = true;
                    }
                    if (!(mTaxRate > 0)) {
                        message += message.length() > 0 ? "\n" : "";
                        message += "Please enter a valid tax rate. It should be more than 0";
                        error = true;
                    }
                } catch (Exception t) {
                    message += message.length() > 0 ? "\n" : "";
                    message += "Please enter a valid tax rate";
                    error = true;
                }
            }
            // An amount that is empty or unparseable, such as "1.2.3", is sent as 0 rather than
            // flagged.
            try {
                mAmount = Double.parseDouble(amount.getText().trim());
            } catch (Exception u) {
                mAmount = 0;
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } else {
                try {

                    Map<String, Object> params = new LinkedHashMap<>();
                    // In add mode getChargeItem() is null, so getCode throws and is ignored. The
                    // code key is sent only for an existing item with a positive code.
                    try {
                        ChargeItem ci = getChargeItem();
                        int code = ci.getCode();
                        if (code > 0) {
                            params.put("code", code);
                        }

                    } catch (Exception r) {
                    }
                    String tPostTo = "";
                    try {
                        tPostTo = postTo.getValue().trim();
                    } catch (Exception u) {
                        tPostTo = "";
                    }
                    // Booleans are sent as 1 or 0, and the LinkedHashMap keeps the keys in
                    // insertion order.
                    params.put("category", getCategory());
                    params.put("description", tDescription);
                    params.put("accountNo", tAccountNumber);
                    params.put("taxable", tTaxable ? 1 : 0);
                    params.put("deposit", deposit.isSelected() ? 1 : 0);
                    params.put("deductManagementFee", deductManagementFee.isSelected() ? 1 : 0);
                    params.put("postTo", tPostTo);
                    params.put("taxRate", mTaxRate);
                    params.put("amount", mAmount);
                    
                    params.put("requireVSM", requireVSM.isSelected() ? 1 : 0);
                    params.put("requireFixedAsset", requireFixedAsset.isSelected() ? 1 : 0);
                    params.put("requireRegion", requireRegion.isSelected() ? 1 : 0);
                    String response = Config.loadDataFromPhp("mastercreate?type=chargeitem", params, getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // Closing the stage fires the hiding handler set in ChargeItemsController,
                    // which reloads the list.
                    if (jr.isStatus()) {
                        Stage stage = (Stage) addChargeItem.getScene().getWindow();
                        stage.close();
                    } else {
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                } catch (Exception t) {
                    t.printStackTrace();
                    notificationPane.setText("We experienced an error while adding the charge item. Please try again later.");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }

        });

    }

}
