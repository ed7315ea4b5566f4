/*
 * Pairs a member with a loan number and the share, percentage and amount they guarantee.
 * getEditAmount builds the hyperlink for the guarantor table's amount column. A click on it opens
 * a dialog, sends the new amount as a guarantors masterupdate, and reports the outcome through
 * LoanApplication's static notification pane. That pane must therefore exist before any link is
 * clicked.
 */
package classes;

import com.google.gson.Gson;

import controllers.LoanApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextInputDialog;

/**
 * A member guaranteeing part of a loan. amountDouble is public because LoanApplication reads the
 * field directly.
 */
public class Guarantor {
    private int id;
    private Member member;
    private String loanNumber;
    private double freeShares;
    private double percentageDouble;
    public double amountDouble;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public double getFreeShares() {
        return freeShares;
    }

    public void setFreeShares(double freeShares) {
        this.freeShares = freeShares;
    }

    public double getPercentageDouble() {
        return percentageDouble;
    }

    public void setPercentageDouble(double percentageDouble) {
        this.percentageDouble = percentageDouble;
    }

    public double getAmountDouble() {
        return amountDouble;
    }

    public void setAmountDouble(double amountDouble) {
        this.amountDouble = amountDouble;
    }

    /**
     * Returns an empty string when no member is set, so a table cell shows blank rather than
     * failing on null.
     */
    public String getFullName() {
        return member == null ? "" : member.getFullName();
    }

    public String getMemberNumber() {
        return member == null ? "" : member.getMemberNumber();
    }

    public String getPercentage() {
        return Config.formatNumber(percentageDouble);
    }

    /**
     * Shows the guaranteed amount. A click asks for a new amount and sends it as an update of this
     * guarantor; the server's answer shows on LoanApplication's notification pane, and the row
     * keeps the new amount only when the server accepts it.
     */
    public Hyperlink getEditAmount() {
        Hyperlink link = new Hyperlink(Config.formatNumber(amountDouble));
        link.setOnAction(event -> {
            // The dialog starts with the current value as Java prints a double, so 1500 shows as
            // 1500.0.
            TextInputDialog dialog = new TextInputDialog(amountDouble + "");
            dialog.setHeaderText(null);
            dialog.setTitle("Edit Amount");
            dialog.setContentText("Enter the amount to guarantee:");
            dialog.showAndWait().ifPresent(text -> {
                try {
                    // A blank or non-numeric entry throws NumberFormatException here, which jumps
                    // to the catch and shows the "valid amount" message without sending anything.
                    double amount = Double.parseDouble(text.trim());
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("guarantorId", getId());
                    params.put("memberNumber", getMemberNumber());
                    params.put("loanNumber", getLoanNumber());
                    // The stored percentage is sent unchanged; only the amount is edited here.
                    params.put("percentage", getPercentageDouble());
                    params.put("amountToGuaraantee", amount);
                    params.put("action", "update");
                    // The update is sent with a null user.
                    String response = Config.loadDataFromPhp("masterupdate?type=guarantors", params, null);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    // A null or unparsable response also ends in the catch, so a server failure
                    // shows the same "valid amount" text as bad input.
                    if (jr.isStatus()) {
                        // The field and the link text change together, and only on a true status,
                        // so a rejected update keeps showing the old amount.
                        amountDouble = amount;
                        link.setText(Config.formatNumber(amount));
                    }
                    LoanApplication.publicNotificationPane.setText(jr.getMessage());
                    LoanApplication.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                } catch (Exception e) {
                    LoanApplication.publicNotificationPane.setText("Please enter a valid amount");
                    LoanApplication.publicNotificationPane.setGraphic(Config.getBanIcon());
                }
                // This sits outside the try, so the pane appears after success, after rejection
                // and after an error alike.
                LoanApplication.publicNotificationPane.show();
            });
        });
        return link;
    }
}
