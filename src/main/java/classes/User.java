/*
 * Models an application user: account details, the login result, a role, a matrixDetails map, and
 * links to Employee, Customer, ShopLocation, PricingGroup and Bank records, all filled from server
 * JSON by Gson. Each method takes the acting user and passes it to Config.loadDataFromPhp with the
 * request. The methods list users, optionally filtered by a vsm flag, or block or activate another
 * user by user name. The list fetches catch every failure and return an empty list, while the
 * block and activate calls turn a failure into an unsuccessful JsonResponses.
 */
package classes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class User {

    private int id;
    private String userName;
    private String fullName;
    private String email;
    private String phone;
    private String userGroup;
    private String password;
    private String lastSeen;
    private String passwordLastChanged;
    private String status;
    private String addedOn;
    /**
     * Boxed Boolean, so it stays null when the JSON has no loginStatus; unboxing that null into a
     * boolean throws NullPointerException.
     */
    private Boolean loginStatus;
    private String loginMessage;
    private UserRoles userRole;
    /**
     * Untyped key/value map that Gson fills with whatever JSON object arrives, so numeric entries
     * come back as Double.
     */
    private HashMap<String, Object> matrixDetails;
    private boolean update;
    private Versions[] versions;
    private Employee employee;
    private Customer receivablesAccount;
    private ShopLocation warehouse;
    private PricingGroup pricingGroup;
    private Bank defaultBank;
    /**
     * Plain int, so an absent value reads as 0 rather than null.
     */
    private int store_location;

    public User() {

    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getPasswordLastChanged() {
        return passwordLastChanged;
    }

    public void setPasswordLastChanged(String passwordLastChanged) {
        this.passwordLastChanged = passwordLastChanged;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(String addedOn) {
        this.addedOn = addedOn;
    }

    public UserRoles getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRoles userRole) {
        this.userRole = userRole;
    }

    public Boolean getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(Boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getLoginMessage() {
        return loginMessage;
    }

    public void setLoginMessage(String loginMessage) {
        this.loginMessage = loginMessage;
    }

    public HashMap<String, Object> getMatrixDetails() {
        return matrixDetails;
    }

    public void setMatrixDetails(HashMap<String, Object> matrixDetails) {
        this.matrixDetails = matrixDetails;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Versions[] getVersions() {
        return versions;
    }

    public void setVersions(Versions[] versions) {
        this.versions = versions;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Customer getReceivablesAccount() {
        return receivablesAccount;
    }

    public void setReceivablesAccount(Customer receivablesAccount) {
        this.receivablesAccount = receivablesAccount;
    }

    public ShopLocation getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(ShopLocation warehouse) {
        this.warehouse = warehouse;
    }

    public PricingGroup getPricingGroup() {
        return pricingGroup;
    }

    public void setPricingGroup(PricingGroup pricingGroup) {
        this.pricingGroup = pricingGroup;
    }

    public Bank getDefaultBank() {
        return defaultBank;
    }

    public void setDefaultBank(Bank defaultBank) {
        this.defaultBank = defaultBank;
    }

    public int getStore_location() {
        return store_location;
    }

    public void setStore_location(int store_location) {
        this.store_location = store_location;
    }

    /**
     * Fetches every user with an empty parameter map on behalf of the given user. Any exception
     * from the request or from parsing is caught and ignored, so a failure and an empty result
     * both return an empty list.
     */
    public ObservableList<User> getAllUsers(User user) {
        ObservableList<User> allUsers = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            String response = Config.loadDataFromPhp("masterfetch?type=user", params, user);
            Gson g = new Gson();
            // The pre-built empty list is replaced only after parsing succeeds, which is why the
            // catch can simply fall through to the return.
            allUsers = FXCollections.observableArrayList(g.fromJson(response, User[].class));

        } catch (Exception e) {

        }
        return allUsers;

    }

    /**
     * Same as getAllUsers(User) but sends vsm as an integer, so true becomes vsm=1 and false
     * becomes vsm=0; it also prints the raw reply to standard output.
     */
    public ObservableList<User> getAllUsers(boolean vsm, User user) {
        ObservableList<User> allUsers = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("vsm", (vsm ? 1 : 0));
            String response = Config.loadDataFromPhp("masterfetch?type=user", params, user);
            System.out.println(response);
            Gson g = new Gson();
            allUsers = FXCollections.observableArrayList(g.fromJson(response, User[].class));

        } catch (Exception e) {

        }
        return allUsers;

    }

    @Override
    public String toString() {
        // Display text is the full name, not the user name.
        return this.fullName;
    }

    /**
     * Sends the target's user name under "user" to the blockUser update, with userBlocking as the
     * user making the request. Any exception, including the NullPointerException when userToBlock
     * is null, yields a JsonResponses with status false and a generic message instead of
     * propagating.
     */
    public JsonResponses blockUser(User userToBlock, User userBlocking) {
        JsonResponses jr = new JsonResponses();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("user", userToBlock.getUserName());
            String response = Config.loadDataFromPhp("masterupdate?type=blockUser", params, userBlocking);
            Gson g = new Gson();
            jr = g.fromJson(response, JsonResponses.class);
        } catch (Exception r) {
            jr.setMessage("We experienced an error while processing your request. Please try again later");
            jr.setStatus(false);
        }
        return jr;
    }

    /**
     * Mirror of blockUser for the activateUser update; the only difference on failure is that the
     * stack trace is printed before the failed JsonResponses is returned.
     */
    public JsonResponses activateUser(User userToActivate, User userActivating) {
        JsonResponses jr = new JsonResponses();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("user", userToActivate.getUserName());
            String response = Config.loadDataFromPhp("masterupdate?type=activateUser", params, userActivating);
            Gson g = new Gson();
            jr = g.fromJson(response, JsonResponses.class);
        } catch (Exception r) {
            jr.setMessage("We experienced an error while processing your request. Please try again later");
            jr.setStatus(false);
            r.printStackTrace();
        }
        return jr;
    }

}
