/*
 * Represents one allowance or deduction assigned to an employee: its calculation method, amount or
 * rate, date range, disabled flag and type, plus the User needed for later requests. getMatrix
 * fetches an employee's entries for a type and stamps the user on each one. The table-facing
 * getters build display text, a read-only check box and a delete button for each row. The delete
 * handler reports through the AllocateAllowanceDeduction controller's static notification pane and
 * reloads its static table, so both must be set before a click.
 */
package classes;

import com.google.gson.Gson;

import controllers.AllocateAllowanceDeduction;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

public class AllowanceDeductionMatrix {
    /**
     * getMatrix sets this on every entry it returns, because the delete handler sends its request
     * and its reload as this user.
     */
    private User user;
    private Employee employee;
    private AllowancesDeductions allowanceDeduction;
    private String calculationMethod;
    private double amountRate;
    private String startDate;
    private String endDate;
    private boolean disabled;
    /**
     * Sent as the "type" parameter in the delete request and again in the reload after a
     * successful delete.
     */
    private String type;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public AllowancesDeductions getAllowanceDeduction() {
        return allowanceDeduction;
    }

    public void setAllowanceDeduction(AllowancesDeductions allowanceDeduction) {
        this.allowanceDeduction = allowanceDeduction;
    }

    public String getCalculationMethod() {
        return calculationMethod;
    }

    public void setCalculationMethod(String calculationMethod) {
        this.calculationMethod = calculationMethod;
    }

    public double getAmountRate() {
        return amountRate;
    }
    
    public String getAmountRateString() {
        // Appends " %" only when the calculation method matches "Percentage of Basic Salary",
        // ignoring case. A rate of 15 under that method becomes the formatted 15 followed by " %";
        // under any other method it is the formatted number alone. calculationMethod must be
        // non-null, since equalsIgnoreCase is called on it.
        String postFix = getCalculationMethod().equalsIgnoreCase("Percentage of Basic Salary") ? " %" : "";
       return Config.formatNumber(amountRate) + postFix;
    }

    public void setAmountRate(double amountRate) {
        this.amountRate = amountRate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Builds a fresh check box on each call, selected from the disabled flag and itself disabled.
     * The table shows the state but the user cannot toggle it.
     */
    public CheckBox getDisabledCheck() {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(isDisabled());
        checkBox.setDisable(true);
        return checkBox;
    }
    
    /**
     * Builds a new trash-icon button on each call. Its handler reads this entry's getters, so a
     * click deletes the row it belongs to.
     */
    public Button getDelete() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");

        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);

        deleteButton.setOnAction((ActionEvent e) -> {
            try {
                    //process delete
                    Map<String, Object> params = new LinkedHashMap<>();
                    // The employee, the allowance or deduction and the user must all be set, or
                    // this throws. The exception is printed and a notification is shown.
                    params.put("employeeNo", getEmployee().getEmployeeNumber());
                    params.put("type", getType());
                    params.put("code", getAllowanceDeduction().getCode());

                    String response = Config.loadDataFromPhp("masterdelete?type=allowancedeductionmatrix", params, getUser());

                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);

                    // The server's message and status icon are shown whatever the outcome; only a
                    // true status triggers the reload.
                    AllocateAllowanceDeduction.publicNotificationPane.setText(jr.getMessage());
                    AllocateAllowanceDeduction.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    AllocateAllowanceDeduction.publicNotificationPane.show();
                    if (jr.isStatus() == true) {
                        // Refetches the same type and employee so the deleted row disappears. Any
                        // exception here is caught below like the others, giving the fixed error
                        // message.
                        AllocateAllowanceDeduction.publicTable.setItems(getMatrix(getType(), getEmployee().getEmployeeNumber(), getUser()));
                    }
            } catch (Exception t) { 
            t.printStackTrace();
            FontAwesomeIconView errorIcon = new FontAwesomeIconView(FontAwesomeIcon.EXCLAMATION_TRIANGLE);
            errorIcon.setStyle("-fx-fill: #d32f2f;");
            AllocateAllowanceDeduction.publicNotificationPane.setText("The entry could not be deleted.");
            AllocateAllowanceDeduction.publicNotificationPane.setGraphic(errorIcon);
            AllocateAllowanceDeduction.publicNotificationPane.show();
            }
            
        });
        return deleteButton;
    }

    /**
     * Sends employeeNo and type, parses the JSON array and copies each entry into a new list after
     * setting its user, so every returned row can run its own delete. It has no try/catch, so
     * request or parse exceptions reach the caller, and it reads no instance state.
     */
    public ObservableList<AllowanceDeductionMatrix> getMatrix(String type, String employeeNo, User user){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("employeeNo", employeeNo);
        params.put("type", type);

        String response = Config.loadDataFromPhp("masterfetch?type=allowancedeductionmatrix", params, user);
        System.out.println(response);
        ObservableList<AllowanceDeductionMatrix> myEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowanceDeductionMatrix[].class)); 
        ObservableList<AllowanceDeductionMatrix> toReturn = FXCollections.observableArrayList();
        for(AllowanceDeductionMatrix singleEntry : myEntries) {
            singleEntry.setUser(user);
            toReturn.add(singleEntry);
        }
        return toReturn;
    } 
}
