/*
 * Holds one general journal line and drives the journal card's line table. loadLines fetches a
 * journal's lines for a user and stores that user in each line. getRemove's button later uses that
 * stored user to send the delete and then reload the lines. The delete button writes its results
 * into JournalCardController's static lines table, total label and notification pane, so those
 * must be set up while a card is open. getDebit and getCredit split the one signed amount into two
 * display columns.
 */
package classes;

import com.google.gson.Gson;

import controllers.JournalCardController;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

/**
 * A line of a general journal. A positive amount is a debit and a negative one a credit, so the
 * lines of a balanced journal add up to 0.
 */
public class JournalLines {
    private int id;
    private String journalNo;
    private String accountType;
    private String accountNo;
    private String accountName;
    private String transactionType;
    private String externalDocNo;
    private String description;
    private double amount;
    /**
     * This is not expected from the server's JSON. loadLines sets it after parsing, and getRemove
     * reads it, so a line built any other way sends its delete with whatever user was set,
     * possibly null.
     */
    private User user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJournalNo() {
        return journalNo;
    }

    public void setJournalNo(String journalNo) {
        this.journalNo = journalNo;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getExternalDocNo() {
        return externalDocNo;
    }

    public void setExternalDocNo(String externalDocNo) {
        this.externalDocNo = externalDocNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The amount when it is positive, else empty.
     */
    public String getDebit() {
        // For example, an amount of 250 gives the formatted 250 here, and getCredit gives empty.
        // An amount of 0 leaves both columns empty.
        return amount > 0 ? Config.formatNumber(amount) : "";
    }

    /**
     * The amount without its sign when it is negative, else empty.
     */
    public String getCredit() {
        // The sign is flipped before formatting, so -250 shows as the formatted 250 in the credit
        // column.
        return amount < 0 ? Config.formatNumber(-amount) : "";
    }

    /**
     * A delete button. On success the open journal card's lines and total are reloaded; the
     * server's message shows on the card either way.
     */
    public Button getRemove() {
        Button deleteButton = new Button();
        deleteButton.setGraphic(Config.getDeleteIcon());
        deleteButton.getStyleClass().add("transparent_button");
        deleteButton.setOnAction(event -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("id", getId());
                params.put("journalNo", getJournalNo());
                // Both id and journalNo are sent so the server can match the line within its
                // journal.
                String response = Config.loadDataFromPhp("masterdelete?type=journalline", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    // The lines are fetched again from the server rather than this row being
                    // dropped locally, so the table shows what the server now holds.
                    ObservableList<JournalLines> lines = loadLines(getJournalNo(), getUser());
                    // The total is rebuilt from the fresh lines. For example, lines of 500 and
                    // -300 total 200, and a balanced journal totals 0.
                    double total = 0;
                    for (JournalLines line : lines) {
                        total += line.getAmount();
                    }
                    // Replacing the items of the static table refreshes the open card; each new
                    // line carries the user again from loadLines.
                    JournalCardController.publicLines.setItems(lines);
                    JournalCardController.totalAmountPublic.setText(Config.formatNumber(total));
                }
                // This runs for both statuses, so a refused delete still shows the server's
                // message.
                JournalCardController.publicNotificationPane.setText(jr.getMessage());
                JournalCardController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                JournalCardController.publicNotificationPane.show();
            } catch (Exception e) {
                // A failed request, a null response or unset controller fields only print a stack
                // trace, and no notification appears.
                e.printStackTrace();
            }
        });
        return deleteButton;
    }

    /**
     * The lines of one journal, each holding the user for its delete button. Any failure gives an
     * empty list.
     */
    public ObservableList<JournalLines> loadLines(String journalNo, User user) {
        // Created before the try so that a failure returns this list rather than null.
        ObservableList<JournalLines> lines = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("journalNo", journalNo);
            String response = Config.loadDataFromPhp("masterfetch?type=journalline", params, user);
            lines = FXCollections.observableArrayList(new Gson().fromJson(response, JournalLines[].class));
            // Every parsed line gets the caller's user, so each delete button it builds can send
            // the request later.
            for (JournalLines line : lines) {
                line.setUser(user);
            }
        } catch (Exception e) {
        }
        return lines;
    }
}
