package classes;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One document number series, read from the server's numberseries record {code, lastUsed}.
 */
public class NumberSeries {

    private int code;
    private String lastUsed;
    private transient User user;

    /**
     * Reads the series with this code. A series that cannot be read starts from nothing, so its
     * next number is "1".
     */
    public NumberSeries(int code, User user) {
        this.code = code;
        this.user = user;
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("code", code);
            String response = Config.loadDataFromPhp("masterfetch?type=numberseries", params, user);
            lastUsed = new Gson().fromJson(response, NumberSeries[].class)[0].lastUsed;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The number after the last used one: its trailing digits plus one, keeping the prefix and the
     * width, so PCV0009 gives PCV0010. Taking a number does not use it up.
     */
    public String getNextNumber() {
        String last = lastUsed == null ? "" : lastUsed.trim();
        int i = last.length();
        while (i > 0 && Character.isDigit(last.charAt(i - 1))) {
            i--;
        }
        String digits = last.substring(i);
        String next = (digits.isEmpty() ? BigInteger.ONE : new BigInteger(digits).add(BigInteger.ONE)).toString();
        while (next.length() < digits.length()) {
            next = "0" + next;
        }
        return last.substring(0, i) + next;
    }

    /**
     * Marks the number as used, on the server and here.
     */
    public void updateLastUsed(String number) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("code", code);
        params.put("lastUsed", number);
        Config.loadDataFromPhp("masterupdate?type=numberseries", params, user);
        lastUsed = number;
    }
}
