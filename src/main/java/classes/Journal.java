/*
 * Holds a general journal's number, transaction date and posted and reversed flags, without the
 * lines themselves.
 */
package classes;

/**
 * A general journal header. Its lines are JournalLines.
 */
public class Journal {
    private String journalNo;
    private String transactionDate;
    /**
     * The two flags are independent booleans; nothing here stops reversed being true while posted
     * is false.
     */
    private boolean posted;
    private boolean reversed;

    public String getJournalNo() {
        return journalNo;
    }

    public void setJournalNo(String journalNo) {
        this.journalNo = journalNo;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
