/*
 * Describes a fixed asset with its book value, assignee, location and two general-ledger accounts,
 * as a bean that Gson fills. Each fetch method sends a parameter map to a masterfetch endpoint via
 * Config.loadDataFromPhp and parses the JSON reply. None of them catches exceptions, so request or
 * parse failures reach the caller. The two getAllAssets overloads use the same fixedasset type and
 * differ only in whether a vehicle flag is sent.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FixedAssets {
    /**
     * Some fields are public and others private, but Gson sets both kinds by field name. The JSON
     * key for the description must therefore be "Description", with a capital D.
     */
    public String assetNo;
    private String assetName;
    public String Description;
    public String assetSerial;
    public String dateAcquired;
    public double bookValue;
    public Employee assignedTo;
    public String location;
    private Account acquisitionGLAccount;
    private Account appreciationGLAccount;

    public String getAssetNo() {
        return assetNo;
    }

    public void setAssetNo(String assetNo) {
        this.assetNo = assetNo;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getAssetSerial() {
        return assetSerial;
    }

    public void setAssetSerial(String assetSerial) {
        this.assetSerial = assetSerial;
    }

    public String getDateAcquired() {
        return dateAcquired;
    }

    public void setDateAcquired(String dateAcquired) {
        this.dateAcquired = dateAcquired;
    }

    public double getBookValue() {
        return bookValue;
    }

    public void setBookValue(double bookValue) {
        this.bookValue = bookValue;
    }

    public Employee getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(Employee assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public Account getAcquisitionGLAccount() {
        return acquisitionGLAccount;
    }

    public void setAcquisitionGLAccount(Account acquisitionGLAccount) {
        this.acquisitionGLAccount = acquisitionGLAccount;
    }

    public Account getAppreciationGLAccount() {
        return appreciationGLAccount;
    }

    public void setAppreciationGLAccount(Account appreciationGLAccount) {
        this.appreciationGLAccount = appreciationGLAccount;
    }

    /**
     * Text form of bookValue from Config.formatNumber.
     */
    public String getBookValueString() {
        return Config.formatNumber(bookValue);
    }

    /**
     * Sends this asset's number as faNo and expects a JSON array of strings, returning only the
     * first element. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public String getAssetPhoto(User user){
        Map<String, Object> params=new LinkedHashMap<>();
        params.put("faNo",getAssetNo());
        String response= Config.loadDataFromPhp("masterfetch?type=assetimage",params,user);
        String[] myImage=new Gson().fromJson(response,String[].class);
        return myImage[0];
    }

    /**
     * Sends no parameters, so no vehicle key is sent at all, unlike the overload below, which
     * sends 0 for false. The raw reply is printed before parsing.
     */
    public ObservableList<FixedAssets> getAllAssets(User user) {
        ObservableList<FixedAssets> allAssets = FXCollections.observableArrayList();
        Map<String, Object> params=new LinkedHashMap<>();
        String response= Config.loadDataFromPhp("masterfetch?type=fixedasset",params,user);
        System.out.println(response);
        Gson g=new Gson();
        FixedAssets[] fixedAssets=g.fromJson(response,FixedAssets[].class);
        allAssets=FXCollections.observableArrayList(fixedAssets);
        return allAssets;
    }

    public ObservableList<FixedAssets> getAllAssets(boolean vehicle,User user){
        ObservableList<FixedAssets> allAssets= FXCollections.observableArrayList();
        Map<String, Object> params=new LinkedHashMap<>();
        // The flag is sent as 1 or 0 rather than as a boolean.
        params.put("vehicle",vehicle?1:0);
        String response= Config.loadDataFromPhp("masterfetch?type=fixedasset",params,user);
        Gson g=new Gson();
        FixedAssets[] fixedAssets=g.fromJson(response,FixedAssets[].class);
        allAssets=FXCollections.observableArrayList(fixedAssets);
        return allAssets;
    }

    /**
     * Returns assetName, which is null if the reply had no such key.
     */
    @Override
    public String toString() {
        return assetName;
    }

}
