/*
 * Holds one vendor parsed from the server's vendor list, and fetches vendors either all at once or
 * filtered by type. Both public fetchers build a parameter map and pass it to the private
 * overload, so there is one request and one error path. vendorName is returned by getVendorName,
 * getName, getFullName and toString alike.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A supplier, investor, sales rep or landlord, told apart by their vendorType. getName and getFullName
 * give the vendor name too; toString returns it for combo boxes.
 */
public class Vendor {

    /**
     * All text fields are read-only once parsed; there are no setters, so edits happen outside
     * this class.
     */
    private String vendorNumber, vendorName, vendorId, vendorPhone, vendorEmail, vendorAddress, kraPin, dateOfBirth;
    private String bankName, bankBranch, branchCode, bankAccountNo, contactPersonName, contactPersonPhone, contactPersonEmail, contactPersonJobPosition, remarks, vendorImage;
    /**
     * Exposed only as formatted text through getBalanceString.
     */
    private double balance;
    private PostingGroup vendorPostingGroup;
    private Region region;

    public String getVendorNumber() {
        return vendorNumber;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getVendorPhone() {
        return vendorPhone;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    public String getVendorAddress() {
        return vendorAddress;
    }

    public String getKraPin() {
        return kraPin;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public String getBankAccountNo() {
        return bankAccountNo;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public String getContactPersonEmail() {
        return contactPersonEmail;
    }

    public String getContactPersonJobPosition() {
        return contactPersonJobPosition;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    /**
     * Returns the same vendorName as getVendorName, so code expecting getName on any party type
     * works here too.
     */
    public String getName() {
        return vendorName;
    }

    /**
     * Again returns vendorName; a vendor has no separate first and last name here.
     */
    public String getFullName() {
        return vendorName;
    }

    public String getBalanceString() {
        return Config.formatNumber(balance);
    }

    public PostingGroup getVendorPostingGroup() {
        return vendorPostingGroup;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Passes an empty map, so no vendorType key is sent and the server chooses what an unfiltered
     * fetch returns.
     */
    public ObservableList<Vendor> getAllVendors(User user) {
        return getAllVendors(new LinkedHashMap<>(), user);
    }

    /**
     * The vendors of one type, for example "landlord" or "Sales Rep".
     */
    public ObservableList<Vendor> getAllVendors(String vendorType, User user) {
        // The type string is sent as it is under the key vendorType, with no trimming or case
        // change.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("vendorType", vendorType);
        return getAllVendors(params, user);
    }

    /**
     * Both public fetchers go through here. Any exception is printed and the empty list is
     * returned, so an unknown type and a failed request give the same result.
     */
    private ObservableList<Vendor> getAllVendors(Map<String, Object> params, User user) {
        ObservableList<Vendor> allVendors = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=vendor", params, user);
            allVendors = FXCollections.observableArrayList(new Gson().fromJson(response, Vendor[].class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allVendors;
    }

    @Override
    public String toString() {
        return vendorName;
    }
}
