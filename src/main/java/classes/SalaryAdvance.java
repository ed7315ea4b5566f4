/*
 * Holds one salary advance parsed from server JSON. Every field is read-only, and employee and
 * bank arrive as nested objects.
 */
package classes;

/**
 * A salary advance paid to an employee from a bank.
 */
public class SalaryAdvance {

    /**
     * id, extDocNo and date stay as the server's text; the date is not parsed into a date type.
     */
    private String id, extDocNo, date;
    private Employee employee;
    private Bank bank;
    private double amount;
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
