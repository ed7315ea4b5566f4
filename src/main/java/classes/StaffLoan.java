/*
 * Holds one staff loan parsed from server JSON. Every field is read-only, and employee and bank
 * arrive as nested objects.
 */
package classes;

/**
 * A loan to an employee, paid from a bank and repaid in installments.
 */
public class StaffLoan {

    private String id, extDocNo, date;
    private Employee employee;
    private Bank bank;
    private double amount;
    /**
     * The number of repayments as sent. No per-installment amount is derived here, so amount
     * divided by installments is left to callers.
     */
    private int installments;
    /**
     * Flags as reported by the server; nothing in this class changes them.
     */
    private boolean posted, reversed;

    public String getId() {
        return id;
    }

    public Employee getEmployee() {
        return employee;
    }

    public double getAmount() {
        return amount;
    }

    public int getInstallments() {
        return installments;
    }

    public String getExtDocNo() {
        return extDocNo;
    }

    public Bank getBank() {
        return bank;
    }

    public String getDate() {
        return date;
    }

    public boolean isPosted() {
        return posted;
    }

    public boolean isReversed() {
        return reversed;
    }
}
