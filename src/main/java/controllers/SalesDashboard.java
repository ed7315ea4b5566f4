/*
 * Fills a sales dashboard's summary labels, three pie charts and two line charts from one
 * dashboard request. initialize does nothing, so loadDashboardData has to be called after setUser,
 * since the request passes the stored user. The response is a JSON object: five totals are shown
 * through toString, and each chart field is itself a JSON-encoded string array that is parsed
 * again. Every chart pairs a label array with a value array by index, and a missing or non-numeric
 * value is drawn as 0.
 */
package controllers;

import classes.Config;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;

public class SalesDashboard implements Initializable{
    
    private User user;

    @FXML
    private LineChart<String, Number> noOfSales;
    @FXML
    private LineChart<String, Number> noOfReceipts;
    @FXML
    private Label noOfCustomers;
    @FXML
    private Label customerBalances;
    @FXML
    private Label availableInventory;
    @FXML
    private Label inventoryValue;
    @FXML
    private Label supplierBalances;
    @FXML
    private PieChart customersByGender;
    @FXML
    private PieChart customersByRegion;
    @FXML
    private PieChart productsByCategories;
    
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
    
    public void loadDashboardData() {
        // Sends no parameters; the server picks the data from the user alone.
        String response = Config.loadDataFromPhp("masterfetch?type=dashboard", new LinkedHashMap<>(), user);
        System.out.println(response);
        Gson gson = new Gson();
        // A key missing from the response makes get() return null and the toString calls below
        // throw, stopping the load.
        Map<String, Object> tResponse = gson.fromJson(response, Map.class);
        noOfCustomers.setText(tResponse.get("noOfCustomers").toString());
        customerBalances.setText(tResponse.get("customerBalances").toString());
        availableInventory.setText(tResponse.get("availableInventory").toString());
        inventoryValue.setText(tResponse.get("inventoryValue").toString());
        supplierBalances.setText(tResponse.get("supplierBalances").toString());

        ObservableList<PieChart.Data> chartData = FXCollections.observableArrayList();
        String genderValues = tResponse.get("genderValues").toString();
        // Each chart field holds a JSON array as a string, so it is parsed a second time into a
        // String array.
        String[] mGenderValues  = gson.fromJson(genderValues, String[].class);
        String genderOptions = tResponse.get("allGenders").toString();
        String[] allGender  = gson.fromJson(genderOptions, String[].class);
        // The label array sets the slice count; values pair up by index. Labels [A, B, C] with
        // values ["5", "x"] give slices 5, 0 and 0, since a non-number or a missing index falls to
        // the catch.
        for (int index = 0; index < allGender.length; index++) {
            double genderValue = 0;
            try {
                genderValue = Double.parseDouble(mGenderValues[index].trim());
            } catch (Exception u) {genderValue = 0;}
            chartData.add(new PieChart.Data(allGender[index], genderValue));
        }
        customersByGender.setData(chartData);

        ObservableList<PieChart.Data> regionsChartData = FXCollections.observableArrayList();
        String regionValues = tResponse.get("regionValues").toString();
        System.out.println(regionValues);
        String[] mRegionValues  = gson.fromJson(regionValues, String[].class);
        String regionOptions = tResponse.get("allRegionsJson").toString();
        String[] allRegions  = gson.fromJson(regionOptions, String[].class);
        // Region slices are paired the same way, labels driving the count.
        for (int index = 0; index < allRegions.length; index++) {
            double regionValue = 0;
            try {
                regionValue = Double.parseDouble(mRegionValues[index].trim());
            } catch (Exception u) {regionValue = 0;}
            regionsChartData.add(new PieChart.Data(allRegions[index], regionValue));
        }
        customersByRegion.setData(regionsChartData);

        ObservableList<PieChart.Data> categoriesChartData = FXCollections.observableArrayList();
        String categoryValues = tResponse.get("categoriesValues").toString();
        String[] mCategoryValues  = gson.fromJson(categoryValues, String[].class);
        String categoryOptions = tResponse.get("allCategoriesJson").toString();
        String[] allCategories  = gson.fromJson(categoryOptions, String[].class);
        // Category slices follow the same label-driven pairing with 0 for bad or missing values.
        for (int index = 0; index < allCategories.length; index++) {
            double categoryValue = 0;
            try {
                categoryValue = Double.parseDouble(mCategoryValues[index].trim());
            } catch (Exception u) {categoryValue = 0;}
            categoriesChartData.add(new PieChart.Data(allCategories[index], categoryValue));
        }
        productsByCategories.setData(categoriesChartData);

        String datesOptions = tResponse.get("allDatesJson").toString();
        String[] allDates  = gson.fromJson(datesOptions, String[].class);
        String invoices = tResponse.get("invoices").toString();
        String[] allInvoices  = gson.fromJson(invoices, String[].class);
        String receipts = tResponse.get("mpesaTransactions").toString();
        String[] allReceipts  = gson.fromJson(receipts, String[].class);

        // Raw series are used, so data points are added untyped; both line charts share the same
        // date list for their x-axis.
        XYChart.Series series = new XYChart.Series();
        series.setName("Sales");
        XYChart.Series receiptsSeries = new XYChart.Series();
        receiptsSeries.setName("Receipts");
        // Each date gets one point in both series; sales come from the invoices array and receipts
        // from the mpesaTransactions array, and a missing or non-numeric entry becomes 0.
        for (int index = 0; index < allDates.length; index++) {
            double noOfTrans = 0;
            double noOfReceipts = 0;
            try {
                noOfTrans = Double.parseDouble(allInvoices[index].trim());
            } catch (Exception u) {noOfTrans = 0;}
            try {
                noOfReceipts = Double.parseDouble(allReceipts[index].trim());
            } catch (Exception u) {noOfReceipts = 0;}
            series.getData().add(new XYChart.Data(allDates[index], noOfTrans));
            receiptsSeries.getData().add(new XYChart.Data(allDates[index], noOfReceipts));
        }
        // Each call adds a further series to the line charts rather than replacing the existing
        // one.
        noOfSales.getData().add(series);
        noOfReceipts.getData().add(receiptsSeries);
    }
    
}
