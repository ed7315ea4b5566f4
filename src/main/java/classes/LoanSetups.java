package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

/**
 * The loan charges and rates of the SACCO. Amounts default to 0 until populate reads them.
 */
public class LoanSetups {
    private double loanForm;
    private double crb;
    private double chequeCommission;
    private double balancingCharge;
    private double defaultPenalty;
    private double insuranceRate;

    public double getLoanForm() {
        return loanForm;
    }

    public void setLoanForm(double loanForm) {
        this.loanForm = loanForm;
    }

    public double getCrb() {
        return crb;
    }

    public void setCrb(double crb) {
        this.crb = crb;
    }

    public double getChequeCommission() {
        return chequeCommission;
    }

    public void setChequeCommission(double chequeCommission) {
        this.chequeCommission = chequeCommission;
    }

    public double getBalancingCharge() {
        return balancingCharge;
    }

    public void setBalancingCharge(double balancingCharge) {
        this.balancingCharge = balancingCharge;
    }

    /**
     * A whole percentage, such as 2 for 2%.
     */
    public double getDefaultPenalty() {
        return defaultPenalty;
    }

    public void setDefaultPenalty(double defaultPenalty) {
        this.defaultPenalty = defaultPenalty;
    }

    /**
     * A whole percentage a year of the loan amount.
     */
    public double getInsuranceRate() {
        return insuranceRate;
    }

    public void setInsuranceRate(double insuranceRate) {
        this.insuranceRate = insuranceRate;
    }

    /**
     * The first setup row on the server, or this object unchanged when there is none.
     */
    public LoanSetups populate(User user) {
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=loansetups", new LinkedHashMap<String, Object>(), user);
            LoanSetups[] rows = new Gson().fromJson(response, LoanSetups[].class);
            return rows == null || rows.length == 0 ? this : rows[0];
        } catch (Exception e) {
            throw new IllegalStateException("Loan setups could not be loaded", e);
        }
    }

    /**
     * The insurance of a loan over its monthly installments at the yearly insurance rate, to two
     * decimals. For example 120,000 over 6 installments at 2% gives 1,200.
     */
    public double computeInsurance(double loanAmount, double installments, User user) {
        double rate = populate(user).getInsuranceRate();
        return Config.roundNumber(loanAmount * rate / 100 * installments / 12);
    }
}
