package classes;

/**
 * A request waiting for management's approval, as listed by the server. user is the requester's
 * name.
 */
public class ManagementApproval {

    private int id;
    private String user, requestType, requestDate, status, rejectionReason;

    public int getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public String getStatus() {
        return status;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }
}
