package classes;

/**
 * A user-defined profit and loss layout: its code and name. Its lines are ProfitNLossLines.
 */
public class ProfitNLoss {

    private int code;
    private String name;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
