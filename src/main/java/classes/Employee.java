/*
 * Holds one employee's personal, statutory, bank and payroll-flag data as a plain bean that Gson
 * fills directly from JSON replies. The two lookup methods build a parameter map and send it with
 * the caller's User through Config.loadDataFromPhp to a masterfetch endpoint. They then decode the
 * reply into Employee objects. Failures are printed and swallowed, so callers get an empty list or
 * a blank Employee instead of an exception. getFullName rebuilds the name from its parts on every
 * call, and toString returns that same name.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Gson sets fields by their exact Java names, so the server's JSON must use keys spelled as here,
 * such as midddleName and kraPin. A key that does not match any field is ignored, and the field
 * keeps its default after parsing.
 */
public class Employee {
    private String employeeNumber;
    private String firstName;
    private String midddleName;
    private String lastName;
    /**
     * Being an int, an absent idNumber key leaves 0 rather than null, so a stored 0 cannot be told
     * apart from no value.
     */
    private int idNumber;
    private  String goodConduct;
    private String payrollNumber;
    private String dateOfBirth;
    private String kraPin;
    private String phoneNumber;
    private String email;
    private boolean disabled;
    private String disabilityDescription;
    private Department department;
    private String jobTitle;
    private boolean hod;
    private String nhifNo;
    private String nssfNo;
    private String photoBlob;
    private String bank;
    private String bankBranch;
    private String bankAccountNumber;
    private double basicSalary;
    private boolean paysPAYE;
    private boolean paysNSSF;
    private boolean paysNHIF;
    private boolean suspendPay;
    private boolean deductHousingLevy;
    private boolean paysNITA;
    /**
     * Only setFullName writes this field, and nothing in this class reads it. getFullName and
     * toString build the name from firstName, midddleName and lastName instead.
     */
    private String fullName;
    private String gender;
    private String employmentDate;
    private boolean entitledToLeave;
    private String paymentMethod;
    private String status;
    private Region region;
    private boolean exited;

    public boolean isExited() {
        return exited;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    /**
     * Joins the non-null, non-empty parts in first, middle, last order with one space between
     * them, so there is never a leading or doubled space. Example: firstName "F", midddleName ""
     * and lastName "L" give "F L"; all three null give the empty string.
     */
    public String getFullName() {
        String fName="";
        try {
            if (this.firstName != null && !this.firstName.equals("")){
                fName+=this.firstName;
            }
        }catch (Exception e){

        }
        try {
            if (this.midddleName != null && !this.midddleName.equals("")){
                // A space is added only when something is already in the result, so with no first
                // name the middle name starts the string.
                fName+=fName.length()>0?" ":"";
                fName+=this.midddleName;
            }
        }catch (Exception e){

        }
        try {
            if (this.lastName != null && !this.lastName.equals("")){
                fName+=fName.length()>0?" ":"";
                fName+=this.lastName;
            }
        }catch (Exception e){

        }

        return fName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }
    public String getGoodConduct() {
        return goodConduct;
    }

    public void setGoodConduct(String goodConduct) {
        this.goodConduct = goodConduct;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMidddleName() {
        return midddleName;
    }

    public void setMidddleName(String midddleName) {
        this.midddleName = midddleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(int idNumber) {
        this.idNumber = idNumber;
    }

    public String getPayrollNumber() {
        return payrollNumber;
    }

    public void setPayrollNumber(String payrollNumber) {
        this.payrollNumber = payrollNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getKraPin() {
        return kraPin;
    }

    public void setKraPin(String kraPin) {
        this.kraPin = kraPin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getDisabilityDescription() {
        return disabilityDescription;
    }

    public void setDisabilityDescription(String disabilityDescription) {
        this.disabilityDescription = disabilityDescription;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public boolean isHod() {
        return hod;
    }

    public void setHod(boolean hod) {
        this.hod = hod;
    }

    public String getNhifNo() {
        return nhifNo;
    }

    public void setNhifNo(String nhifNo) {
        this.nhifNo = nhifNo;
    }

    public String getNssfNo() {
        return nssfNo;
    }

    public void setNssfNo(String nssfNo) {
        this.nssfNo = nssfNo;
    }

    public String getPhotoBlob() {
        return photoBlob;
    }

    public void setPhotoBlob(String photoBlob) {
        this.photoBlob = photoBlob;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public double getBasicSalary() {
        return basicSalary;
    }

    /**
     * Text form of basicSalary from Config.formatNumber; the stored double is unchanged.
     */
    public String getBasicSalaryString() {
        return Config.formatNumber(basicSalary);
    }

    public void setBasicSalary(double basicSalary) {
        this.basicSalary = basicSalary;
    }

    public boolean isPaysPAYE() {
        return paysPAYE;
    }

    public void setPaysPAYE(boolean paysPAYE) {
        this.paysPAYE = paysPAYE;
    }

    public boolean isPaysNSSF() {
        return paysNSSF;
    }

    public void setPaysNSSF(boolean paysNSSF) {
        this.paysNSSF = paysNSSF;
    }

    public boolean isPaysNHIF() {
        return paysNHIF;
    }

    public void setPaysNHIF(boolean paysNHIF) {
        this.paysNHIF = paysNHIF;
    }

    public boolean isDeductHousingLevy() {
        return deductHousingLevy;
    }

    public void setDeductHousingLevy(boolean deductHousingLevy) {
        this.deductHousingLevy = deductHousingLevy;
    }

    public boolean isPaysNITA() {
        return paysNITA;
    }

    public void setPaysNITA(boolean paysNITA) {
        this.paysNITA = paysNITA;
    }

    public boolean isSuspendPay() {
        return suspendPay;
    }

    public void setSuspendPay(boolean suspendPay) {
        this.suspendPay = suspendPay;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmploymentDate() {
        return employmentDate;
    }

    public void setEmploymentDate(String employmentDate) {
        this.employmentDate = employmentDate;
    }

    public boolean isEntitledToLeave() {
        return entitledToLeave;
    }

    public void setEntitledToLeave(boolean entitledToLeave) {
        this.entitledToLeave = entitledToLeave;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * Same fetch as the overload below, but with an empty map, so the request carries no
     * parameters beyond the type in the endpoint path.
     */
    public ObservableList<Employee> getAllEmployees(User user){
        Map<String, Object> params=new LinkedHashMap<>();
        return getAllEmployees(params,user);
    }

    /**
     * Each entry in params is passed through to the fetch request. Any exception while fetching or
     * parsing is printed and not rethrown. The result is never null: it is an empty list unless parsing succeeds.
     */
    public ObservableList<Employee> getAllEmployees(Map<String, Object> params,User user){
        ObservableList<Employee> allEmployees= FXCollections.observableArrayList();
        try {
            String response= Config.loadDataFromPhp("masterfetch?type=employees",params,user);
            Gson g=new Gson();
            // Gson builds each Employee, including any nested Department and Region, from the
            // array elements by field name.
            allEmployees=FXCollections.observableArrayList(g.fromJson(response,Employee[].class));
        }catch (Exception e){
            e.printStackTrace();
        }
        return allEmployees;
    }

    /**
     * Looks up one employee by number through the employeedetails fetch. On any exception the
     * stack trace is printed and a new Employee with every field at its default is returned, so a
     * failed lookup does not show up as null.
     */
    public Employee getEmployeeDetails(String employeeNo, User user){
        Employee employee=new Employee();
        try {
            Map<String, Object> params=new LinkedHashMap<>();
            params.put("employeeNo",employeeNo);
            String response= Config.loadDataFromPhp("masterfetch?type=employeedetails",params,user);
            System.out.println(response);
            Gson g=new Gson();
            // Expects a single JSON object, not an array; an array reply makes Gson throw, and the
            // method falls to the catch.
            employee=g.fromJson(response,Employee.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return employee;
    }

    /**
     * Delegates to getFullName, so an Employee with no name parts prints as an empty string.
     */
    @Override
    public String toString() {
        return getFullName();
    }
}
