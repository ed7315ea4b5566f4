package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A rental property record filled by Gson from the server's JSON. Field names must match the JSON
 * keys.
 */
public class Property 
{
    private String propertyCode;
    private String name;
    private Vendor landlord;
    private String lrNumber;
    private String propertyLocation;
    private Employee salesAgent;
    private Employee propertyManager;
    /**
     * Stored as given, with no range check.
     */
    private double agencyPercentage;
    /**
     * An int, unlike the string dates in other records. Its range is not checked here.
     */
    private int remittanceDate;
    private String bankName;
    private String bankBranch;
    private String bankAccountNo;
    private String bankAccountName;
    private String propertyImage;
    private double waterRate;

    /**
     * @return the propertyCode
     */
    public String getPropertyCode() {
        return propertyCode;
    }

    /**
     * @param propertyCode the propertyCode to set
     */
    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the landlord
     */
    public Vendor getLandlord() {
        return landlord;
    }

    /**
     * @param landlord the landlord to set
     */
    public void setLandlord(Vendor landlord) {
        this.landlord = landlord;
    }

    /**
     * @return the lrNumber
     */
    public String getLrNumber() {
        return lrNumber;
    }

    /**
     * @param lrNumber the lrNumber to set
     */
    public void setLrNumber(String lrNumber) {
        this.lrNumber = lrNumber;
    }

    /**
     * @return the propertyLocation
     */
    public String getPropertyLocation() {
        return propertyLocation;
    }

    /**
     * @param propertyLocation the propertyLocation to set
     */
    public void setPropertyLocation(String propertyLocation) {
        this.propertyLocation = propertyLocation;
    }

    /**
     * @return the salesAgent
     */
    public Employee getSalesAgent() {
        return salesAgent;
    }

    /**
     * @param salesAgent the salesAgent to set
     */
    public void setSalesAgent(Employee salesAgent) {
        this.salesAgent = salesAgent;
    }

    /**
     * @return the propertyManager
     */
    public Employee getPropertyManager() {
        return propertyManager;
    }

    /**
     * @param propertyManager the propertyManager to set
     */
    public void setPropertyManager(Employee propertyManager) {
        this.propertyManager = propertyManager;
    }

    /**
     * @return the agencyPercentage
     */
    public double getAgencyPercentage() {
        return agencyPercentage;
    }

    /**
     * @param agencyPercentage the agencyPercentage to set
     */
    public void setAgencyPercentage(double agencyPercentage) {
        this.agencyPercentage = agencyPercentage;
    }

    /**
     * @return the bankName
     */
    public String getBankName() {
        return bankName;
    }

    /**
     * @param bankName the bankName to set
     */
    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    /**
     * @return the bankBranch
     */
    public String getBankBranch() {
        return bankBranch;
    }

    /**
     * @param bankBranch the bankBranch to set
     */
    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    /**
     * @return the bankAccountNo
     */
    public String getBankAccountNo() {
        return bankAccountNo;
    }

    /**
     * @param bankAccountNo the bankAccountNo to set
     */
    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    /**
     * @return the bankAccountName
     */
    public String getBankAccountName() {
        return bankAccountName;
    }

    /**
     * @param bankAccountName the bankAccountName to set
     */
    public void setBankAccountName(String bankAccountName) {
        this.bankAccountName = bankAccountName;
    }

    /**
     * @return the propertyImage
     */
    public String getPropertyImage() {
        return propertyImage;
    }

    /**
     * @param propertyImage the propertyImage to set
     */
    public void setPropertyImage(String propertyImage) {
        this.propertyImage = propertyImage;
    }

    /**
     * @return the remittanceDate
     */
    public int getRemittanceDate() {
        return remittanceDate;
    }

    /**
     * @param remittanceDate the remittanceDate to set
     */
    public void setRemittanceDate(int remittanceDate) {
        this.remittanceDate = remittanceDate;
    }

    /**
     * @return the waterRate
     */
    public double getWaterRate() {
        return waterRate;
    }

    /**
     * @param waterRate the waterRate to set
     */
    public void setWaterRate(double waterRate) {
        this.waterRate = waterRate;
    }
    /**
     * Shows the property name in list controls. It is null when no name was set.
     */
    @Override
    public String toString()
    {
        return name;
    }
    /**
     * Fetches every property. The result wraps Arrays.asList, which is fixed-size, so add or
     * remove on the returned list throws UnsupportedOperationException. The other fetches here use
     * observableArrayList, which can grow. A response that Gson reads as null makes Arrays.asList
     * throw NullPointerException.
     */
    public ObservableList<Property> getAllProperties(User user)
    {
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=property",new LinkedHashMap<String,Object>(),user),Property[].class)));
    }
    /**
     * Same as above but sends landlordNo under "landlord" to filter by landlord. The returned list
     * is also fixed-size.
     */
    public ObservableList<Property> getAllProperties(User user,String landlordNo)
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("landlord",landlordNo);
        return FXCollections.observableList(Arrays.asList(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=property",params,user),Property[].class)));
    }
    
}
