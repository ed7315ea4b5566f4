package controllers;

import classes.Account;
import classes.Bank;
import classes.ChargeItem;
import classes.Customer;
import classes.DriverConductor;
import classes.Employee;
import classes.FixedAssets;
import classes.Investment;
import classes.Loan;
import classes.Member;
import classes.ShopItem;
import classes.User;
import classes.Vehicle;
import classes.Vendor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;

/**
 * Dialog controller for picking one record of a chosen kind. setType decides both the table
 * columns and the data loaded. A pick made by double-click or OK is stored as JSON in object
 * before the window closes, so the caller reads getObject() after the dialog returns.
 */
public class AccountSelectionController<T> implements Initializable
{
    
    private User user;
    private String options;
    /**
     * Full, unfiltered list that the search box filters. It starts empty and is replaced when
     * loadItems finishes, so searching before that shows no rows.
     */
    List<T> myEntries = FXCollections.observableArrayList();
    /**
     * JSON of the chosen row. It stays null, or keeps its last value, when the dialog is closed
     * with Cancel.
     */
    private String object;
    private String dataList;
    
    /**
     * Element type Gson uses to rebuild the list from getDataList(). setType sets it, and it must
     * match the type that produced the JSON.
     */
    Type listType;
    
    public AccountSelectionController(){}
    
    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }
    
    /**
     * Builds the JSON text that loadItems parses. Preset options are returned unchanged, after
     * trimming; otherwise the records for the current type are fetched for the current user.
     */
    public String getDataList()
    {
        // Preset options take precedence over loading entries by type
        String tOptions = "";
        // When options were never set, trim() on null throws. The catch turns that into an empty
        // string, so the method falls through to loading by type.
        try{
             tOptions = getOptions().trim();
        }catch(Exception ex){
            tOptions = "";
        }
        if(tOptions.length() > 0)
            return tOptions;
        else{
            // Type must be set before this runs. The match ignores case, so "Bank" and "bank"
            // select the same branch.
            String tType = getType().toLowerCase();
            switch (tType) {
                case "bank":
                    return new Gson().toJson(Bank.getAllBanks(getUser()));
                case "charge_item":
                    ChargeItem chargeItem = new ChargeItem();
                    return new Gson().toJson(chargeItem.getChargeItems(getUser()));
                case "user":
                    return new Gson().toJson(new User().getAllUsers(getUser()));
                case "customer":
                    return new Gson().toJson(new Customer().getAllCustomers(getUser()));
                case "vendor":
                    return new Gson().toJson(new Vendor().getAllVendors(getUser()));
                case "member":
                    return new Gson().toJson(new Member().getAllMembers(getUser()));
                case "vehicle":
                    return new Gson().toJson(new Vehicle().getAllVehicles(getUser()));
                case "glaccount":
                    return new Gson().toJson(Account.getAccounts(getUser()));
                case "investment":
                    return new Gson().toJson(new Investment().getAllInvestments(getUser()));
                // Passes issued=1 as a filter parameter to getAllLoans. The map keeps insertion
                // order.
                case "loan":
                {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("issued", 1);
                    return new Gson().toJson(new Loan().getAllLoans(params, getUser()));
                }
                case "fixedasset":
                    return new Gson().toJson(new FixedAssets().getAllAssets(getUser()));
                case "employee":
                    return new Gson().toJson(new Employee().getAllEmployees(getUser()));
                // "staff" and "driverconductor" fetch the same DriverConductor records. Only the
                // columns built in setType differ between them.
                case "staff":
                    return new Gson().toJson(new DriverConductor().allEmployees(getUser()));
                case "shopitem":
                    return new Gson().toJson(new ShopItem().getAllItems(getUser()));
                case "driverconductor":
                    return new Gson().toJson(new DriverConductor().allEmployees(getUser()));
                default:
                    break;
            }
        }
        // An unrecognised type with no options yields an empty string.
        return "";
    }
    
    public Type getListType()
    {
        return listType;
    }

    public void setListType(Type i)
    {
        this.listType = i;
    }

    public void setDataList1(String dataList)
    {
        this.dataList = dataList;
    }

    public String getObject()
    {
        return object;
    }

    public void setObject(String object)
    {
        this.object = object;
    }
    
    private String type;

    public String getType() {
        return type;
    }
    
    public String getOptions(){
        return options;
    }
    
    public void setOptions(String _op){
        options = _op;
    }

    /**
     * Precondition: call setUser and, if used, setOptions before this. The method starts loadItems
     * at its end, and the load reads the user and options. Columns are appended to allEntries and
     * never cleared, so each call adds another set.
     */
    public void setType(String type) {
        this.type = type;
        
        final String myType = type;
        if (myType.equalsIgnoreCase("bank"))
        {
            String tOptions = "";
            try{
                tOptions = getOptions();
            }catch(Exception ex){
                tOptions = "";
            }
            
            // Column changes are posted to the JavaFX application thread, so this method can be
            // called from any thread. The list type below is set at once on the calling thread,
            // before loadItems starts.
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Bank Name");
                // PropertyValueFactory resolves the name to a getter or xxxProperty() method on
                // each row object by reflection. If no such method exists on the entity class, the
                // cell shows empty.
                myColumn.setCellValueFactory(new PropertyValueFactory("bankName"));
                // Widths are fractions of the table width and follow resizing. At 1000 px these
                // four give 350, 200, 200 and 200 px, which is 95% in total.
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Bank Branch");
                column2.setCellValueFactory(new PropertyValueFactory("bankBranch"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Account Number");
                column3.setCellValueFactory(new PropertyValueFactory("bankAccount"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Account Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
            });
            // The anonymous TypeToken subclass keeps the generic argument at runtime. Gson needs
            // it to build Bank objects and not maps.
            this.setListType(new TypeToken<ArrayList<Bank>>(){}.getType());
        }else if(myType.equalsIgnoreCase("charge_item"))
        {
            String tOptions = "";
            try{
                tOptions = getOptions();
            }catch(Exception ex){
                tOptions = "";
            }
            
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Code");
                myColumn.setCellValueFactory(new PropertyValueFactory("code"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Description");
                column2.setCellValueFactory(new PropertyValueFactory("name"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.4));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("G/L Account");
                column3.setCellValueFactory(new PropertyValueFactory("account"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(column3);
            });
            this.setListType(new TypeToken<ArrayList<ChargeItem>>(){}.getType());
        }else if(myType.equalsIgnoreCase("user"))
        {
            String tOptions = "";
            try{
                tOptions = getOptions();
            }catch(Exception ex){
                tOptions = "";
            }
            
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Username");
                myColumn.setCellValueFactory(new PropertyValueFactory("userName"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Full name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("User Role");
                column3.setCellValueFactory(new PropertyValueFactory("userRole"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                
            });
            this.setListType(new TypeToken<ArrayList<User>>(){}.getType());
        }else if(myType.equalsIgnoreCase("customer"))
        {
            // Customer and vendor share the same 0.2/0.35/0.2/0.2 layout. At 1000 px that is 200,
            // 350, 200 and 200 px.
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Customer No");
                myColumn.setCellValueFactory(new PropertyValueFactory("customerNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Customer Name");
                column2.setCellValueFactory(new PropertyValueFactory("customerName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id/Reg No");
                column3.setCellValueFactory(new PropertyValueFactory("customerId"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Customer Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                
            });
            this.setListType(new TypeToken<ArrayList<Customer>>(){}.getType());
        }else if(myType.equalsIgnoreCase("vendor"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Vendor No");
                myColumn.setCellValueFactory(new PropertyValueFactory("vendorNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Vendor Name");
                column2.setCellValueFactory(new PropertyValueFactory("vendorName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id/Reg No");
                column3.setCellValueFactory(new PropertyValueFactory("vendorId"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Vendor Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4); 
            });
            this.setListType(new TypeToken<ArrayList<Vendor>>(){}.getType());
        }else if(myType.equalsIgnoreCase("member"))
        {
            Platform.runLater(() ->
            {
                // Seven columns whose fractions add up to 0.95. At 1000 px that is 100 + 300 + 100
                // + 150 + 100 + 100 + 100 = 950 px.
                TableColumn myColumn = new TableColumn("Member No");
                myColumn.setCellValueFactory(new PropertyValueFactory("memberNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Member Name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id No");
                column3.setCellValueFactory(new PropertyValueFactory("idNumber"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Phone Number");
                column4.setCellValueFactory(new PropertyValueFactory("PhoneNumber"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Share Capital");
                column5.setCellValueFactory(new PropertyValueFactory("shareCapitalString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Deposits");
                column6.setCellValueFactory(new PropertyValueFactory("contributionsString"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column6);
                TableColumn column7 = new TableColumn("Savings");
                column7.setCellValueFactory(new PropertyValueFactory("savingsString"));
                column7.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column7);
            });
            this.setListType(new TypeToken<ArrayList<Member>>(){}.getType());
        }else if(myType.equalsIgnoreCase("vehicle"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Vehicle Reg. No");
                myColumn.setCellValueFactory(new PropertyValueFactory("regNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Make");
                column2.setCellValueFactory(new PropertyValueFactory("make"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Model");
                column3.setCellValueFactory(new PropertyValueFactory("model"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Owner");
                column4.setCellValueFactory(new PropertyValueFactory("owner"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Service Fee Arrears");
                column5.setCellValueFactory(new PropertyValueFactory("serviceArrearsString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            this.setListType(new TypeToken<ArrayList<Vehicle>>(){}.getType());
        }else if(myType.equalsIgnoreCase("glaccount"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Account Number");
                myColumn.setCellValueFactory(new PropertyValueFactory("accountNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Account Name");
                column2.setCellValueFactory(new PropertyValueFactory("accountName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Balance");
                column3.setCellValueFactory(new PropertyValueFactory("accountBalanceString"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("No. of GL Entries");
                column4.setCellValueFactory(new PropertyValueFactory("noOfTransactionString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Last Transaction Date");
                column5.setCellValueFactory(new PropertyValueFactory("lastTransactionDate"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            this.setListType(new TypeToken<ArrayList<Account>>(){}.getType());
        } else if(myType.equalsIgnoreCase("shopitem"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Item Id");
                myColumn.setCellValueFactory(new PropertyValueFactory("code"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Item Name");
                column2.setCellValueFactory(new PropertyValueFactory("name"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.4));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Brand");
                column3.setCellValueFactory(new PropertyValueFactory("brand"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Price");
                column4.setCellValueFactory(new PropertyValueFactory("priceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Available");
                column5.setCellValueFactory(new PropertyValueFactory("available"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column5);
            });
            this.setListType(new TypeToken<ArrayList<ShopItem>>(){}.getType());
        } else if(myType.equalsIgnoreCase("driverconductor"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Staff No");
                myColumn.setCellValueFactory(new PropertyValueFactory("employeeNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Staff Name");
                column2.setCellValueFactory(new PropertyValueFactory("name"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id No");
                column3.setCellValueFactory(new PropertyValueFactory("idNo"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Phone No");
                column4.setCellValueFactory(new PropertyValueFactory("phoneNo"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Position");
                column5.setCellValueFactory(new PropertyValueFactory("position"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column5);
            });
            this.setListType(new TypeToken<ArrayList<DriverConductor>>(){}.getType());
        } else if(myType.equalsIgnoreCase("loan"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Loan No");
                myColumn.setCellValueFactory(new PropertyValueFactory("loanNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Member Name");
                column2.setCellValueFactory(new PropertyValueFactory("member"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Loan Product");
                column3.setCellValueFactory(new PropertyValueFactory("loanProduct"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Principal Amount");
                column4.setCellValueFactory(new PropertyValueFactory("loanAmountString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Loan Balance");
                column5.setCellValueFactory(new PropertyValueFactory("loanBalanceString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Issued On");
                column6.setCellValueFactory(new PropertyValueFactory("issuedOn"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            this.setListType(new TypeToken<ArrayList<Loan>>(){}.getType());
        } else if(myType.equalsIgnoreCase("investment"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Investment No");
                myColumn.setCellValueFactory(new PropertyValueFactory("investmentNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Investment Name");
                column2.setCellValueFactory(new PropertyValueFactory("investmentName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Investment Description");
                column3.setCellValueFactory(new PropertyValueFactory("description"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Start Date");
                column4.setCellValueFactory(new PropertyValueFactory("startDate"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Value");
                column5.setCellValueFactory(new PropertyValueFactory("valueString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            this.setListType(new TypeToken<ArrayList<Investment>>(){}.getType());
        } else if(myType.equalsIgnoreCase("fixedasset"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("No");
                myColumn.setCellValueFactory(new PropertyValueFactory("assetNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Serial No");
                column2.setCellValueFactory(new PropertyValueFactory("assetSerial"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column2);
                TableColumn nameColumn = new TableColumn("Name");
                nameColumn.setCellValueFactory(new PropertyValueFactory("assetName"));
                nameColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(nameColumn);
                TableColumn descriptionColumn = new TableColumn("Description");
                descriptionColumn.setCellValueFactory(new PropertyValueFactory("Description"));
                descriptionColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(descriptionColumn);
                TableColumn column3 = new TableColumn("Date Acquired");
                column3.setCellValueFactory(new PropertyValueFactory("dateAcquired"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Book Value");
                column4.setCellValueFactory(new PropertyValueFactory("bookValueString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Location");
                column5.setCellValueFactory(new PropertyValueFactory("location"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Assigned To");
                column6.setCellValueFactory(new PropertyValueFactory("assignedTo"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            this.setListType(new TypeToken<ArrayList<FixedAssets>>(){}.getType());
        } else if(myType.equalsIgnoreCase("employee"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Employee No");
                myColumn.setCellValueFactory(new PropertyValueFactory("employeeNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Employee Name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Phone No");
                column3.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Email");
                column4.setCellValueFactory(new PropertyValueFactory("email"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Job Title");
                column5.setCellValueFactory(new PropertyValueFactory("jobTitle"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Assigned To");
                column6.setCellValueFactory(new PropertyValueFactory("assignedTo"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            this.setListType(new TypeToken<ArrayList<Employee>>(){}.getType());
        } else if(myType.equalsIgnoreCase("staff"))
        {
            Platform.runLater(() ->
            {
                TableColumn myColumn = new TableColumn("Staff No");
                myColumn.setCellValueFactory(new PropertyValueFactory("employeeNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Staff Name");
                column2.setCellValueFactory(new PropertyValueFactory("name"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Staff Id");
                column3.setCellValueFactory(new PropertyValueFactory("idNo"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Phone No");
                column4.setCellValueFactory(new PropertyValueFactory("phoneNo"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Position");
                column5.setCellValueFactory(new PropertyValueFactory("position"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("NHIF/NSSF");
                column6.setCellValueFactory(new PropertyValueFactory("NhifNssfContString"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column6);
                TableColumn column7 = new TableColumn("KITTY");
                column7.setCellValueFactory(new PropertyValueFactory("DrKittyString"));
                column7.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column7);
            });
            this.setListType(new TypeToken<ArrayList<DriverConductor>>(){}.getType());
        }
        // Loading starts only after listType has been assigned in the branch above. The background
        // task therefore sees the type for this call.
        loadItems();
    }

    @FXML
    private JFXTextField search;
    @FXML
    private TableView<T> allEntries;
    @FXML
    private MaskerPane masker;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        masker.setVisible(false);
        // Clearing the text fires the search listener with "". Every string contains "", so the
        // full list is shown again.
        clear.setOnAction((e) ->
        {
            search.setText("");
        });        
        // Each row gets its own click handler, because the table reuses rows for different items.
        allEntries.setRowFactory(tv ->
        {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(event ->
            {
                // Only a double-click on a row holding an item counts. Clicks on the blank filler
                // rows below the data are ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty()))
                {
                    T rowData = row.getItem();
                    // Serialising the row lets the caller rebuild it as its own class from
                    // getObject().
                    this.setObject(new Gson().toJson(rowData));
                    Stage stage = (Stage) allEntries.getScene().getWindow();
                    stage.close();
                }
            });
            return row;
        });
        // Each keystroke filters from the full myEntries list, not from the rows shown now.
        // Deleting characters therefore widens the result again.
        search.textProperty().addListener((observable, oldValue, newValue) ->
        {
            ObservableList<T> afterSearch = FXCollections.observableArrayList();
            // Entry text is lower-cased too, so the match ignores case on both sides.
            String searchString = newValue.toLowerCase();
            for (int i = 0; i < myEntries.size(); i++)
            {
                try{
                    Gson g = new Gson();
                    // The match runs over the whole JSON text, keys included. A term such as
                    // "name" matches every entry with a field whose key contains it, and values in
                    // columns not shown also count.
                    String current = g.toJson(myEntries.get(i));
                    current = current.toLowerCase();
                    if(current.contains(searchString))
                    {
                        afterSearch.add(myEntries.get(i));
                    }
                }catch(Exception ex){continue;}
            }
            allEntries.getItems().removeAll(allEntries.getItems());
            // The table gets a new list, while myEntries stays untouched, because it is a separate
            // list.
            allEntries.setItems(afterSearch);
        });
        // Closes without touching object, so the caller sees no new selection.
        cancel.setOnAction((e) ->
        {
            try
            {
                Stage stage = (Stage) cancel.getScene().getWindow();
                stage.close();
            } catch (Exception ex)
            {}
        });
        ok.setOnAction((e) ->
        {
            try
            {
                // getSelectedItem() returns null when no row is selected.
                T choice = allEntries.getSelectionModel().getSelectedItem();
                if (choice == null)
                    throw new NullPointerException();
                try
                {
                    // Same JSON form as the double-click path, so the caller handles both the same
                    // way.
                    this.setObject(new Gson().toJson(choice));
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                Stage stage = (Stage) ok.getScene().getWindow();
                stage.close();
            } catch(NullPointerException npe)
            {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Please select a " + getType());
                alert.setContentText("Please select a " + getType() +" to confirm your selection");
                alert.showAndWait();
            } catch (Exception ex) {}
        });

    }

    /**
     * Fetches and parses the records on a background thread so the window stays responsive. Only
     * the UI updates are posted back to the FX thread.
     */
    public void loadItems()
    {
        Task task = new Task<Void>()
        {
            @Override
            public Void call()
            {
                // The masker is shown through runLater because call() runs off the FX thread.
                Platform.runLater(() ->
                {
                    masker.setVisible(true);
                });
                // getDataList() may query for records, which is why it runs here and not on the FX
                // thread.
                String response = getDataList();
                // Because of erasure, the elements are whatever getListType() makes Gson build,
                // such as Bank or Loan. The list's declared element type is not checked.
                List<T> yourClassList = new Gson().fromJson(response, getListType());
                // Parsed a second time so the search source is a separate list from the one handed
                // to the table.
                myEntries = new Gson().fromJson(response, getListType());
                Platform.runLater(() ->
                {
                    // The table gets its own observable copy. Replacing its items later leaves
                    // myEntries intact.
                    allEntries.setItems(FXCollections.observableArrayList(yourClassList));
                    masker.setVisible(false);
                });
                return null;
            }
        };
        task.setOnFailed(e ->
        {
            masker.setVisible(false);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setContentText("Could not load the " + getType() + " list");
            alert.show();
        });
            Thread backgroundThread = new Thread(task);
        // A daemon thread does not keep the JVM alive if the application exits while a load is
        // still running.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    @FXML
    private JFXButton ok;
    @FXML
    private JFXButton cancel;
    @FXML
    private JFXButton clear;

}
