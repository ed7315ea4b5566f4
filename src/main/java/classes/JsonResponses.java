package classes;

import javafx.scene.Node;

/**
 * The backend's reply to a write: {status, message, overLoad1, overLoad2}. overLoad1 and overLoad2
 * carry extra values such as a new document number, a date or embedded JSON text.
 */
public class JsonResponses {

    private boolean status;
    private String message = "";
    private String overLoad1;
    private String overLoad2;

    public JsonResponses() {
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOverLoad1() {
        return overLoad1;
    }

    public String getOverLoad2() {
        return overLoad2;
    }

    /**
     * A new check icon for a successful reply, a times icon otherwise.
     */
    public Node getIconFromStatus() {
        return status ? Config.getCheckIcon() : Config.getTimesIcon();
    }
}
