/*
 * Holds one leave application as plain fields with getters and setters and no logic of its own;
 * the employee, the reliever and the leave type are kept as whole objects rather than as their
 * numbers.
 */
package classes;

/**
 * An employee's application for leave.
 */
public class LeaveApplication {
    private String id;
    private Employee employee;
    /**
     * The employee who covers the work while the applicant is away; unlike most fields it has only
     * a getter here.
     */
    private Employee reliever;
    private LeaveType leaveType;
    /**
     * Both dates are kept as text, as given, so nothing here checks their format or that the
     * return date comes after the start date.
     */
    private String startDate;
    private String returnDate;
    private int noOfDays;
    private String leavePhone;
    /**
     * posted and reversed are separate flags, and nothing in this class stops both from being true
     * at once.
     */
    private boolean posted;
    private boolean reversed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Employee getReliever() {
        return reliever;
    }

    public LeaveType getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(LeaveType leaveType) {
        this.leaveType = leaveType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public int getNoOfDays() {
        return noOfDays;
    }

    public void setNoOfDays(int noOfDays) {
        this.noOfDays = noOfDays;
    }

    public String getLeavePhone() {
        return leavePhone;
    }

    public void setLeavePhone(String leavePhone) {
        this.leavePhone = leavePhone;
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
