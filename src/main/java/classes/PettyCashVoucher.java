/*
 * Carries a petty cash voucher header parsed from server JSON, and sends a delete request for a
 * voucher. deleteVoucher takes the voucher number as an argument instead of reading pcvNo, so it
 * works on any instance, including an empty one.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A petty cash voucher header. Its lines are PettyCashVoucherLines.
 */
public class PettyCashVoucher {

    private String pcvNo, refNo, pcvDate, payee;
    private Bank bank;
    /**
     * Status flags are kept as the server reports them; deleteVoucher does not read them.
     */
    private boolean posted, reversed;

    public String getPcvNo() {
        return pcvNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public String getPcvDate() {
        return pcvDate;
    }

    public String getPayee() {
        return payee;
    }

    public Bank getBank() {
        return bank;
    }

    public boolean isPosted() {
        return posted;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Never null: a reply that cannot be read gives a failed response with an error message.
     */
    public JsonResponses deleteVoucher(String pcvNo, User user) {
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("pcvNo", pcvNo);
            // Gson returns null for an empty reply, which falls through to the generic error built
            // below. A failed request or a malformed reply goes through the catch to the same
            // result.
            JsonResponses jr = new Gson().fromJson(Config.loadDataFromPhp("masterdelete?type=pettycashvoucher", params, user), JsonResponses.class);
            if (jr != null) {
                return jr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponses jr = new JsonResponses();
        jr.setMessage("We encountered an error while processing your request. Please try again later");
        return jr;
    }
}
