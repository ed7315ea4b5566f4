package classes;

/**
 * A post-dated cheque received from a customer or issued to a vendor.
 */
public class ChequeRegister {
    private int id;
    private Customer customer;
    private Vendor vendor;
    private Bank issuingBank;
    private String chequeNo;
    private String issueDate;
    private String maturityDate;
    private double amount;
    private boolean banked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public Bank getIssuingBank() {
        return issuingBank;
    }

    public void setIssuingBank(Bank issuingBank) {
        this.issuingBank = issuingBank;
    }

    public String getChequeNo() {
        return chequeNo;
    }

    public void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(String maturityDate) {
        this.maturityDate = maturityDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isBanked() {
        return banked;
    }

    public void setBanked(boolean banked) {
        this.banked = banked;
    }
}
