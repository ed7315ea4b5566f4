/*
 * Holds one posted ledger row for the G/L entry and navigate tables. Gson fills it from the
 * server's JSON, and the table columns read it through the getters. No setters exist, so the
 * fields change only through JSON parsing.
 */
package classes;

/**
 * One posted ledger entry, as the G/L entries and the navigate lists return it. Read only: the
 * tables show it through these getters. The capitalised fields read the capitalised JSON keys.
 */
public class GLEntry {
    /**
     * Gson maps keys to field names exactly, so renaming these capitalised fields to the usual
     * lower-case style would leave them null after parsing.
     */
    private String TransactionId;
    private String DocumentNumber;
    private String ExternalDocumentNumber;
    private String TransactionDateTime;
    private String Description;
    private String PostedBy;
    private String account;
    private String member;
    private String transactionType;
    private String loan;
    private String bank;
    private String staff;
    private String item;
    private String customer;
    private String vendor;
    /**
     * The four money fields have only formatted String getters, so a column bound to amount,
     * debit, credit or balance gets Config.formatNumber text and cannot sort them as numbers.
     */
    private double amount;
    private double debit;
    private double credit;
    private double balance;

    public String getTransactionId() {
        return TransactionId;
    }

    public String getDocumentNumber() {
        return DocumentNumber;
    }

    public String getExternalDocumentNumber() {
        return ExternalDocumentNumber;
    }

    public String getTransactionDateTime() {
        return TransactionDateTime;
    }

    public String getDescription() {
        return Description;
    }

    public String getPostedBy() {
        return PostedBy;
    }

    public String getAccount() {
        return account;
    }

    public String getMember() {
        return member;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getLoan() {
        return loan;
    }

    public String getBank() {
        return bank;
    }

    public String getStaff() {
        return staff;
    }

    public String getItem() {
        return item;
    }

    public String getCustomer() {
        return customer;
    }

    public String getVendor() {
        return vendor;
    }

    public String getAmountString() {
        return Config.formatNumber(amount);
    }

    public String getDebitString() {
        return Config.formatNumber(debit);
    }

    public String getCreditString() {
        return Config.formatNumber(credit);
    }

    public String getBalanceString() {
        return Config.formatNumber(balance);
    }
}
