/*
 * Models an express sale header: location, bank, posting and reversal state, and total, filled by
 * Gson from server JSON. getPayments fetches the payment rows for a sale code through
 * Config.loadDataFromPhp and decodes them into the inner ExpressSalePayments type. Nothing in it
 * is caught, so a failed request or an unparseable reply reaches the caller as an exception.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ExpressSale {
    private String code;
    private String saleDate;
    private String postedOn;
    private ShopLocation location;
    private boolean posted;
    private boolean reversed;
    private String reversedOn;
    private String reversedBy;
    private Bank bank;
    private String extDocNo;
    private double total;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ShopLocation getLocation() {
        return location;
    }

    public void setLocation(ShopLocation location) {
        this.location = location;
    }

    public String getPostedOn() {
        return postedOn;
    }

    public void setPostedOn(String postedOn) {
        this.postedOn = postedOn;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getReversedOn() {
        return reversedOn;
    }

    public void setReversedOn(String reversedOn) {
        this.reversedOn = reversedOn;
    }

    public String getReversedBy() {
        return reversedBy;
    }

    public void setReversedBy(String reversedBy) {
        this.reversedBy = reversedBy;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getExtDocNo() {
        return extDocNo;
    }

    public void setExtDocNo(String extDocNo) {
        this.extDocNo = extDocNo;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Text form of total from Config.formatNumber, leaving the double unchanged.
     */
    public String getTotalString() {
        return Config.formatNumber(total);
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * Takes the sale code as an argument rather than reading this.code, so any instance can fetch
     * payments for any sale. The raw reply is printed before parsing and must be a JSON array.
     */
    public ObservableList<ExpressSalePayments> getPayments(String salesCode, User user){
        Map<String, Object> params=new LinkedHashMap<>();
        params.put("salesCode",salesCode);
        String response= Config.loadDataFromPhp("masterfetch?type=expresssalepayment",params,user);
        System.out.println(response);
        return FXCollections.observableArrayList(new Gson().fromJson(response,ExpressSalePayments[].class));
    }

    /**
     * Non-static inner class, so every instance is tied to an enclosing ExpressSale object.
     * paymentMethod reuses the Bank type.
     */
    public class ExpressSalePayments{
        private int id;
        private Bank paymentMethod;
        private double amount;
        private String transactionRef;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Bank getPaymentMethod() {
            return paymentMethod;
        }

        public void setPaymentMethod(Bank paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        public double getAmount() {
            return amount;
        }

        /**
         * Text form of amount from Config.formatNumber.
         */
        public String getAmountString() {
            return Config.formatNumber(amount);
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public String getTransactionRef() {
            return transactionRef;
        }

        public void setTransactionRef(String transactionRef) {
            this.transactionRef = transactionRef;
        }
    }
}
