/*
 * Holds one row of an item's ledger, filled from server data, with getters and setters for table
 * columns; it has no fetch or logic of its own.
 */
package classes;

/**
 * One entry of an item's ledger: quantities in (debit) and out (credit) with the running balance.
 */
public class LedgerEntries {
    /**
     * Kept as text, as given; nothing here parses or sorts it.
     */
    private String transactionDateTime;
    private String documentNo;
    private String description;
    private double debit;
    private double credit;
    /**
     * Stored as sent and never recalculated from debit and credit here, so changing either through
     * its setter leaves the balance as it was.
     */
    private double balance;
    private String postedBy;

    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDebit() {
        return debit;
    }

    public void setDebit(double debit) {
        this.debit = debit;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getPostedBy() {
        return postedBy;
    }

    public void setPostedBy(String postedBy) {
        this.postedBy = postedBy;
    }
}
