package classes;

/**
 * The payroll of one month and year. Its lines come from salaryvoucherlines.
 */
public class SalaryVoucher {

    private String voucherNo;
    private Month month;
    private Year year;
    private double totalNetPay;
    private boolean posted;

    public String getVoucherNo() {
        return voucherNo;
    }

    public Month getMonth() {
        return month;
    }

    public Year getYear() {
        return year;
    }

    public double getTotalNetPay() {
        return totalNetPay;
    }

    public boolean isPosted() {
        return posted;
    }
}
