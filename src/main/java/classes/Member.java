/*
 * Models a SACCO member that only Gson fills, since the class has no setters, and gets members in
 * two ways. getAllMembers loads the full list from the member fetch, while getMemberFromSelection
 * opens Config's selection dialog and parses the JSON it returns. The balance getters give
 * formatted text for tables.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A SACCO member. toString returns the full name for combo boxes.
 */
public class Member {

    private String memberNumber, fullName, idNumber, phoneNumber;
    /**
     * Only shareDeposit has a raw getter; the other three amounts are available only as formatted
     * text.
     */
    private double shareCapital, contributions, savings, shareDeposit;

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public double getShareDeposit() {
        return shareDeposit;
    }

    public String getShareCapitalString() {
        return Config.formatNumber(shareCapital);
    }

    public String getContributionsString() {
        return Config.formatNumber(contributions);
    }

    public String getSavingsString() {
        return Config.formatNumber(savings);
    }

    public ObservableList<Member> getAllMembers(User user) {
        ObservableList<Member> allMembers = FXCollections.observableArrayList();
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=member", new LinkedHashMap<String, Object>(), user);
            // Gson fills the private fields by name even though the class has no setters.
            allMembers = FXCollections.observableArrayList(new Gson().fromJson(response, Member[].class));
        } catch (Exception e) {
            // The error is printed, and the empty list made above is returned.
            e.printStackTrace();
        }
        return allMembers;
    }

    /**
     * Lets the user pick a member in the selection dialog; null when none was picked.
     */
    public Member getMemberFromSelection(User user) {
        // The dialog hands back JSON text, which Gson turns into a single Member.
        return new Gson().fromJson(new Config().getObjectFromSelection("member", user), Member.class);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
