/*
 * Carries the payroll configuration. It holds AllowancesDeductions items (basicSalary, paye, nhif,
 * nssf, housingLevy, nita, salaryAdvance, staffLoan) and Account references (the three employer
 * fields and netPay). It also holds two numeric limits and three employer identifiers. An instance
 * comes from the static getSetup, which reads the server's setup rows through Config and Gson.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class PayrollSetup {

    private int id;
    /**
     * Employee-side items are AllowancesDeductions references, left null when the JSON lacks them.
     */
    private AllowancesDeductions basicSalary;
    private AllowancesDeductions paye;
    private AllowancesDeductions nhif;
    private AllowancesDeductions nssf;
    /**
     * Account-typed, unlike the nssf item beside it; the employer fields and netPay all refer to
     * accounts rather than payroll items.
     */
    private Account nssfEmployerDeduction;
    private AllowancesDeductions housingLevy;
    private Account housingLevyEmployer;
    private AllowancesDeductions nita;
    private Account nitaEmployer;
    /**
     * Returned as received, null if the response has no such key.
     */
    private Account netPay;
    private AllowancesDeductions salaryAdvance;
    private AllowancesDeductions staffLoan;
    /**
     * Plain doubles default to 0 when the response lacks them, so a missing value reads as zero,
     * not as unset.
     */
    private double minimumTaxableSalary;
    private double taxRelief;
    /**
     * Employer identifiers are kept as strings, exactly as received.
     */
    private String employerKRAPIN;
    private String employerNHIFNo;
    private String employerNSSFNo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AllowancesDeductions getBasicSalary() {
        return basicSalary;
    }

    public void setBasicSalary(AllowancesDeductions basicSalary) {
        this.basicSalary = basicSalary;
    }

    public AllowancesDeductions getPaye() {
        return paye;
    }

    public void setPaye(AllowancesDeductions paye) {
        this.paye = paye;
    }

    public AllowancesDeductions getNhif() {
        return nhif;
    }

    public void setNhif(AllowancesDeductions nhif) {
        this.nhif = nhif;
    }

    public AllowancesDeductions getNssf() {
        return nssf;
    }

    public void setNssf(AllowancesDeductions nssf) {
        this.nssf = nssf;
    }

    public Account getNssfEmployerDeduction() {
        return nssfEmployerDeduction;
    }

    public void setNssfEmployerDeduction(Account nssfEmployerDeduction) {
        this.nssfEmployerDeduction = nssfEmployerDeduction;
    }

    public AllowancesDeductions getHousingLevy() {
        return housingLevy;
    }

    public void setHousingLevy(AllowancesDeductions housingLevy) {
        this.housingLevy = housingLevy;
    }

    public AllowancesDeductions getNita() {
        return nita;
    }

    public void setNita(AllowancesDeductions nita) {
        this.nita = nita;
    }

    public Account getHousingLevyEmployer() {
        return housingLevyEmployer;
    }

    public void setHousingLevyEmployer(Account housingLevyEmployer) {
        this.housingLevyEmployer = housingLevyEmployer;
    }

    public Account getNitaEmployer() {
        return nitaEmployer;
    }

    public void setNitaEmployer(Account nitaEmployer) {
        this.nitaEmployer = nitaEmployer;
    }

    public AllowancesDeductions getSalaryAdvance() {
        return salaryAdvance;
    }

    public void setSalaryAdvance(AllowancesDeductions salaryAdvance) {
        this.salaryAdvance = salaryAdvance;
    }

    public AllowancesDeductions getStaffLoan() {
        return staffLoan;
    }

    public void setStaffLoan(AllowancesDeductions staffLoan) {
        this.staffLoan = staffLoan;
    }

    public double getMinimumTaxableSalary() {
        return minimumTaxableSalary;
    }

    public void setMinimumTaxableSalary(double minimumTaxableSalary) {
        this.minimumTaxableSalary = minimumTaxableSalary;
    }

    public double getTaxRelief() {
        return taxRelief;
    }

    public void setTaxRelief(double taxRelief) {
        this.taxRelief = taxRelief;
    }

    public String getEmployerKRAPIN() {
        return employerKRAPIN;
    }

    public void setEmployerKRAPIN(String employerKRAPIN) {
        this.employerKRAPIN = employerKRAPIN;
    }

    public String getEmployerNHIFNo() {
        return employerNHIFNo;
    }

    public void setEmployerNHIFNo(String employerNHIFNo) {
        this.employerNHIFNo = employerNHIFNo;
    }

    public String getEmployerNSSFNo() {
        return employerNSSFNo;
    }

    public void setEmployerNSSFNo(String employerNSSFNo) {
        this.employerNSSFNo = employerNSSFNo;
    }

    public Account getNetPay() {
        return netPay;
    }

    public void setNetPay(Account netPay) {
        this.netPay = netPay;
    }

    /**
     * Fetches every setup row and uses only the first. Returns null when no setup row exists
     * or the response is null or empty.
     */
    public static PayrollSetup getSetup(User user) {
        // Sends an empty parameter map, so this call applies no filter.
        String response = Config.loadDataFromPhp("masterfetch?type=payrollsetups", new LinkedHashMap<String, Object>(), user);
        // The raw response is echoed to standard output.
        System.out.println(response);
        PayrollSetup[] setups = new Gson().fromJson(response, PayrollSetup[].class);
        // A response that is not a JSON array makes fromJson throw before this line, and that
        // exception reaches the caller unhandled.
        return setups == null || setups.length == 0 ? null : setups[0];
    }
}
