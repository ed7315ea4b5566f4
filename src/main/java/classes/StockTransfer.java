package classes;

/**
 * A transfer of stock between two shop locations. Its lines are StockTransferLine.
 */
public class StockTransfer {

    private String code, dateCreated;
    private ShopLocation transferFrom, transferTo;
    private boolean posted;

    public String getCode() {
        return code;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public ShopLocation getTransferFrom() {
        return transferFrom;
    }

    public ShopLocation getTransferTo() {
        return transferTo;
    }

    public boolean isPosted() {
        return posted;
    }
}
