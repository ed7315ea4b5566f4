/*
 * JavaFX controller for a loan application form, which creates or edits a loan and then submits it
 * for issue. initialize only wires handlers and validators. setUser then loads the lookup lists
 * and default charges from the server. setLoan can afterwards fill the form from a saved loan.
 * Adding a guarantor or collateral, saving and issuing all go through saveLoan first, which posts
 * the whole form and gives a new application its number. The loanNumber text is the shared key
 * that later fetches, updates and the issue request send. Edits to amount, installments, product,
 * member or charges recompute the insurance, total charges, qualifying amount and monthly
 * repayment shown on the form.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Guarantor;
import classes.JsonResponses;
import classes.Loan;
import classes.LoanCollateral;
import classes.LoanDisbursementMethods;
import classes.LoanProduct;
import classes.LoanSetups;
import classes.Member;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public  class LoanApplication  implements Initializable{
    
   /**
    * Session user passed to every server request, lookup loader and number series in this
    * controller; it is null until setUser runs.
    */
   private User user;
   @FXML
   private ComboBox<String> applicationType;
   @FXML
   private ComboBox<Loan> loanToTopUp;
   @FXML Button choosemember;
   @FXML Button choosememberGeneral;
   @FXML private ComboBox<Member> guarantorMember;
   @FXML private DatePicker issuedOn;
   @FXML private TextField guarantorAmount;
   @FXML private Button addGuarantor;
   @FXML TabPane tabpane;
   @FXML
   private NotificationPane notificationPane;
   /**
    * Static handle shared by every instance: it starts as an unattached pane and initialize
    * replaces it with this form's injected pane, so it refers to whichever form was initialized
    * last.
    */
   public static  NotificationPane publicNotificationPane=new NotificationPane();
   /**
    * Its text is the loan's key: blank means the application has not been saved yet, saveLoan
    * fills it, and guarantor, collateral and issue requests all send it.
    */
   @FXML
   private Hyperlink loanNumber;
   @FXML
   private TextField loanAmount;
   @FXML
   private TextField installments;
   @FXML
   private TextField chequeNumber;
   /**
    * Shows the figure computed by getQualifyingAmount; it is display only and saveLoan does not
    * post it.
    */
   @FXML
   private Hyperlink qualifyingAmount;
   /**
    * Shows the repayment from getMonthlyRepaymentAmount; saveLoan recomputes that amount itself
    * rather than reading this text.
    */
   @FXML
   private Hyperlink monthlyRepayment;
   @FXML
   private ComboBox<Member> member;
   /**
    * Rows come only from the server through loadGuarantors; their amounts raise the qualifying
    * amount up to the share-multiplier cap.
    */
   @FXML
   private TableView<Guarantor> guarantors;
   @FXML
   private TableColumn colMemberNumber;
   @FXML
   private TableColumn colMemberName;
   @FXML
   private TextField vehicleNo;
   @FXML
   private TextField vehicleValue;
   @FXML
   private CheckBox logBookReceived;
   @FXML
   private Button addCollateral;
   @FXML
   private TableColumn colFreeShares;
   @FXML
   private TableColumn colAmountToGuarantee;
   @FXML
   private TableColumn colPercentage;
   /**
    * Vehicle collateral rows loaded by loadCollateral; having at least one row changes how
    * getQualifyingAmount sets the result.
    */
   @FXML
   private TableView<LoanCollateral> vehicles1;
   @FXML
   private TableColumn colVehicleNumber1;
   @FXML
   private TableColumn colVehicleValue1;
   @FXML
   private TableColumn colLogbookReceived1;
   @FXML
   private Button cancel;
   @FXML
   private Button save;
   @FXML
   private Button issue;
   @FXML
   private ComboBox<LoanProduct> loanProduct;
   @FXML
   private ComboBox<Bank> payingBank;
   @FXML
   private ComboBox<LoanDisbursementMethods> disbursementMode;
   /**
    * The four charge fields (CRB, loan form, cheque commission, insurance) are parsed as doubles
    * and summed into totalCharges whenever any of them changes; blank or unparsable text counts as
    * zero.
    */
   @FXML
   private TextField crbCharge;
   @FXML
   private TextField loanForm;
   @FXML
   private TextField chequeCommission;
   @FXML
   private TextField insurance;
 
/**
 * Display only, written by calculateTotalLoanCharges.
 */
@FXML
   private Label totalCharges;
    @FXML
   private TextField externalDocNo;
    @FXML
   private ComboBox<Bank> receivingBank;
   /**
    * Kept from setLoan and returned by getLoan; the save and issue paths read the form fields, not
    * this object.
    */
   private Loan loan;
    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        // Must run before any lookup or server call, since each passes getUser(); setting the
        // charge texts here also fires their listeners, which refresh the total.
        this.user = user;
        // One list backs both the applicant and guarantor combo boxes.
        ObservableList<Member> allMembers=new Member().getAllMembers(getUser());
        member.setItems(allMembers);
        guarantorMember.setItems(allMembers);
        ObservableList<LoanProduct> allProducts=new LoanProduct().getAllLoanProducts(getUser());
        loanProduct.setItems(allProducts);
        // Paying and receiving banks share the same list.
        ObservableList<Bank> allBanks=Bank.getAllBanks(getUser());
        payingBank.setItems(allBanks);
        receivingBank.setItems(allBanks);
        //populate the charges
        LoanSetups ls=new LoanSetups().populate(getUser());
        // Insurance is not set from the setups because it depends on amount and installments and
        // is filled by their listeners; +"" turns each number into its text.
        loanForm.setText(ls.getLoanForm()+"");
        crbCharge.setText(ls.getCrb()+"");
        chequeCommission.setText(ls.getChequeCommission()+"");
        ObservableList<LoanDisbursementMethods> methods=new LoanDisbursementMethods().getAllLoanDisbursementMethods(getUser());
        disbursementMode.setItems(methods);
    }

    /**
     * @return the loan
     */
    public Loan getLoan() {
        return loan;
    }

    /**
     * @param loan the loan to set
     */
    public void setLoan(Loan loan) {
        //populate the fields from the loan
        this.loan=loan;
        // Setting these texts fires the amount and installment listeners from initialize, which
        // recompute insurance and repayment once both values parse.
        loanAmount.setText(loan.getLoanAmount()+"");
        installments.setText(loan.getLoanInstallments()+"");
        chequeNumber.setText(loan.getCheckNumber()+"");
        // setValue on a ComboBox fires its action handler when the value changes, so this also
        // runs the applicant handler: qualifying amount, status check and top-up list.
        member.setValue(loan.getMember());
        // Fills the top-up combo with this member's loans so the saved top-up loan can be matched
        // further down.
        populateLoans();
        // Changing the product fires its action handler, refreshing the qualifying amount and
        // repayment with the product's multiplier and rate.
        loanProduct.setValue(loan.getLoanProduct());
        payingBank.setValue(loan.getPayingBank());
        disbursementMode.setValue(loan.getLoanDisbursementMode());
        // The loan number must be in place before loadCollateral and loadGuarantors, which query
        // by this text.
        loanNumber.setText(loan.getLoanNumber());
         try
         {
          // MM needs two month digits while a single d accepts one- or two-digit days; a date that
          // fails to parse leaves the picker at the current date set in initialize.
          DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-d");
          String date=loan.getIssuedOn();
          try
          {
          LocalDate localDate = LocalDate.parse(date, formatter);
          issuedOn.setValue(localDate);
          }  
            catch(Exception t){}
         }
         catch(Exception r){}
        loadCollateral();
        loadGuarantors();
        getQualifyingAmount();
        try
         {
        double tLoanAmount=loan.getLoanAmount();
        double tInstallments=loan.getLoanInstallments();
        // Insurance computed from amount and installments is shown only briefly; the stored
        // charges set just after replace it, so the form ends up showing the saved insurance.
        insurance.setText(new LoanSetups().computeInsurance(tLoanAmount, tInstallments, getUser())+"");
        getMonthlyRepayment();
         }
         catch(Exception r){}
        crbCharge.setText(loan.getCrbCharge()+"");
        chequeCommission.setText(loan.getChequeCommission()+"");
        insurance.setText(loan.getInsurance()+"");
        loanForm.setText(loan.getLoanForm()+"");
         // Recomputed once all fields and the product are in place.
         getMonthlyRepayment();
        
        receivingBank.setValue(loan.getChargesReceivingBank());
        externalDocNo.setText(loan.getChargesExternalDocNo());
        //the member's loans were loaded by populateLoans above
        try
        {
        if(loan.isLoanTopUp())
        {
            // Index 1 is "Loan Top Up"; selecting it also fires the type handler, and the top-up
            // combo is enabled explicitly as well. Any failure leaves the form as a new loan.
            applicationType.getSelectionModel().select(1);
            loanToTopUp.setDisable(false); 
        }
        
        }
        catch(Exception e){}
        try
        { String tLNo=loan.getLoanTopUpNo();
            // Matches the stored top-up loan number case-insensitively against the member's loans.
            // With no match the combo stays empty, and a null number in the list throws and is
            // caught.
            ObservableList<Loan> loans=loanToTopUp.getItems();
            for(Loan l:loans)
            {
                if(l.getLoanNumber().equalsIgnoreCase(tLNo))
                {
                    loanToTopUp.setValue(l);
                    break;
                }
            }
        }
        catch(Exception t){}
        
    }
    
    /**
     * Runs once after injection and before setUser, so it only configures controls and handlers.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){
     // Order matters: saveLoan posts the selected index as the top-up flag, so index 0 must be New
     // Loan and index 1 Loan Top Up.
     ObservableList<String> applicationTypes=FXCollections.observableArrayList();
     applicationTypes.add("New Loan");
     applicationTypes.add("Loan Top Up");
     applicationType.setItems(applicationTypes);
     applicationType.getSelectionModel().select(0);
     // Only the enabled state of the top-up combo changes here; its value is not cleared.
     applicationType.setOnAction((ActionEvent e)->{
      String mySelection=applicationType.getValue().trim();
        if(mySelection.equalsIgnoreCase("New Loan"))
    {
        loanToTopUp.setDisable(true);
    } 
   else
   {
       
       loanToTopUp.setDisable(false);
   }
        
    });
            // Points the static handle at this form's pane so other code can report into it.
            publicNotificationPane=notificationPane;
            // A fresh application defaults to today's date from Config; setLoan overwrites it when
            // the stored date parses.
            issuedOn.setValue(Config.getCurrentLocaldate());
              // Fills the guarantor combo from a member selection. A null result throws at
              // getMemberNumber, and that failure, like any other, is swallowed, leaving the combo
              // as it was.
              choosemember.setOnAction((ActionEvent e)->{
                  try{
            Member member=new Member().getMemberFromSelection(getUser());
            String memberNo=member.getMemberNumber();
            guarantorMember.setValue(member);
            populateLoans();
                  }
                  catch(NullPointerException e1){}
                  catch(Exception p){}
        });
              // Same pattern for the applicant. this.member is needed because the local variable
              // shadows the field, and setting the value also fires the applicant combo's action
              // handler.
              choosememberGeneral.setOnAction((ActionEvent e)->{
               try{
            Member member=new Member().getMemberFromSelection(getUser());
            String memberNo=member.getMemberNumber();
            this.member.setValue(member);
            getQualifyingAmount();
               }
               catch(NullPointerException e1){}
               catch(Exception p){}
        });
               //add form validation here
               ValidationSupport vs=new ValidationSupport();
              
               // ValidationSupport only decorates these controls while they are empty; saveLoan
               // and issueLoan run their own checks and never read vs.
               vs.registerValidator(crbCharge, Validator.createEmptyValidator("Required"));
               
               vs.registerValidator(loanForm, Validator.createEmptyValidator("Required"));
               
               vs.registerValidator(insurance, Validator.createEmptyValidator("Required"));
            
               vs.registerValidator(chequeCommission, Validator.createEmptyValidator("Required"));
            
               vs.registerValidator(receivingBank, Validator.createEmptyValidator("Required"));
            
               vs.registerValidator(member, Validator.createEmptyValidator("Required"));
               vs.registerValidator(loanProduct, Validator.createEmptyValidator("Required"));
               vs.registerValidator(loanAmount, Validator.createEmptyValidator("Required"));
               vs.registerValidator(installments, Validator.createEmptyValidator("Required"));
               vs.registerValidator(disbursementMode, Validator.createEmptyValidator("Required"));
               vs.registerValidator(payingBank, Validator.createEmptyValidator("Required"));
               vs.registerValidator(issuedOn, Validator.createEmptyValidator("Required"));
              
               //add numeric input formatting here
               crbCharge=new Config().setDoubleTextField(crbCharge);
               // Config.setDoubleTextField returns the field that is stored back, and the
               // listeners below attach to the stored fields, so this step must come before them.
               chequeCommission=new Config().setDoubleTextField(chequeCommission);
               loanForm=new Config().setDoubleTextField(loanForm);
               insurance=new Config().setDoubleTextField(insurance);
               // Computes the total once for whatever the fields hold now; later changes,
               // including the ones made by setUser and setLoan, go through the listeners below.
               calculateTotalLoanCharges();
               
               // Each charge field recomputes the total on every text change.
               insurance.textProperty().addListener((observable, oldValue, newValue) -> {
                calculateTotalLoanCharges();
                });
       
               crbCharge.textProperty().addListener((observable, oldValue, newValue) -> {
                calculateTotalLoanCharges();
                });
                
               chequeCommission.textProperty().addListener((observable, oldValue, newValue) -> {
                calculateTotalLoanCharges();
                });
                
               loanForm.textProperty().addListener((observable, oldValue, newValue) -> {
                calculateTotalLoanCharges();
                });
                
               // Recomputes insurance from amount and installments on each amount edit. Any parse
               // failure, such as blank installments, skips the update, so insurance keeps its
               // last value. The new insurance text in turn refreshes the total through its own
               // listener.
               loanAmount.textProperty().addListener((observable, oldValue, newValue) -> {
                try{
             double tLoanAmount=Double.parseDouble(newValue.trim());
             double tInstallments=Double.parseDouble(installments.getText().trim());
             insurance.setText(new LoanSetups().computeInsurance(tLoanAmount, tInstallments, getUser())+"");
             getMonthlyRepayment();
                }
                catch(Exception t){}
                });
                
                
               // Mirror of the amount listener, driven by the installments field and reading the
               // current amount text.
               installments.textProperty().addListener((observable, oldValue, newValue) -> {
                try{
             double tLoanAmount=Double.parseDouble(loanAmount.getText().trim());
             double tInstallments=Double.parseDouble(newValue.trim());
             insurance.setText(new LoanSetups().computeInsurance(tLoanAmount, tInstallments, getUser())+"");
             getMonthlyRepayment();
                }
                catch(Exception t){}
                });
               // A later setOnAction on loanProduct in this method replaces this handler with one
               // that makes the same two calls.
               loanProduct.setOnAction(e->{
                getQualifyingAmount();    
                getMonthlyRepayment();
               });
            // populate the table
            colMemberName.setCellValueFactory(new PropertyValueFactory("fullName"));
            // PropertyValueFactory resolves each name to the row's matching property method or
            // getter, such as getFreeShares for "freeShares"; a name with no match leaves the cell
            // empty.
            colFreeShares.setCellValueFactory(new PropertyValueFactory("freeShares"));
            colMemberNumber.setCellValueFactory(new PropertyValueFactory("memberNumber"));
            colAmountToGuarantee.setCellValueFactory(new PropertyValueFactory("editAmount"));
            colPercentage.setCellValueFactory(new PropertyValueFactory("percentage"));
            
            
            colVehicleNumber1.setCellValueFactory(new PropertyValueFactory("regNumber"));
            colLogbookReceived1.setCellValueFactory(new PropertyValueFactory("LogReceived"));
            colVehicleValue1.setCellValueFactory(new PropertyValueFactory("vehicleValueString"));
            // Validates the three collateral inputs and collects every problem into one multi-line
            // message. Only when all pass does it save the loan and post the vehicle against its
            // number.
            addCollateral.setOnAction(e->{
                try
                {
            String tRegNo=vehicleNo.getText().trim();
            // Spaces are removed from both the checked and the posted value, so "kbc 123a" is sent
            // as "kbc123a"; upper-casing applies only to the test.
            tRegNo=tRegNo.replace(" ", "");
            double vValue=0;
            boolean error=false;
            String message="";
            // Pattern: K, two letters, three digits, one letter, as in "KBC123A"; any other length
            // or layout fails.
            if(!tRegNo.toUpperCase().matches("K[A-Z][A-Z]\\d\\d\\d[A-Z]"))
            {
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please provide a valid car registration number";
            }
            // Any parsable number passes this check, zero and negative values included.
            try{vValue=Double.parseDouble(vehicleValue.getText().trim());}
            catch(Exception re)
            {
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please provide a valid car value";
            }
            // Collateral is accepted only with the logbook ticked, so the logbook flag posted
            // below is always 1.
            if(!logBookReceived.isSelected())
            {
                error=true;
                message+=message.length()>0?"\n":"";
                message+="To be used as collateral, vehicle logbook must be received";
            }
            if(error)
            {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
            else
            {
                //save the loan first, then get the loan number to use
                if(saveLoan())
                {
                // saveLoan ran first, so a new application already has its number here; if saving
                // failed, saveLoan has shown why and nothing is posted.
                String loanNo=loanNumber.getText().trim();
                Map<String,Object> params=new LinkedHashMap<>();
                params.put("loanNo",loanNo );
                params.put("regNo", tRegNo);
                params.put("vehicleValue", vValue);
                params.put("logbookreceived", logBookReceived.isSelected()?1:0);
                String response=Config.loadDataFromPhp("mastercreate?type=collateral",params,getUser());
                // The server reply is read as a JsonResponses status and message.
                JsonResponses jr=new Gson().fromJson(response,JsonResponses.class);
                if(jr.isStatus())
                {//reload the collateral table
                     // Reloading also recomputes the qualifying amount, which now takes the
                     // collateral rule into account.
                     loadCollateral();
                     
                     //set the default values for the rest
                     vehicleNo.setText(null);
                     // Inputs are cleared only after success, so a rejected vehicle stays in the
                     // fields for correction.
                     vehicleValue.setText(null);
                     logBookReceived.setSelected(false);
                     
                }
                // Shown for both outcomes, with the icon chosen by the response status.
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                }
                
                
            }
            
            }
            catch(Exception r)
            {
            // Any unexpected exception in the handler ends up here with a generic message, and the
            // stack trace is printed.
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            r.printStackTrace();
            }
            });
        
        
        
        
        
        // Right-click menu on the guarantor table that sends the selected row to updateGuarantor
        // with the delete action.
        ContextMenu menu=new ContextMenu();
         FontAwesomeIconView deleteIcon=new FontAwesomeIconView(FontAwesomeIcon.TRASH);
            deleteIcon.setStyle("-fx-fill: #d32f2f;");
            deleteIcon.setSize("18.0");
        MenuItem delete=new MenuItem("Delete");
        delete.setGraphic(deleteIcon);
        menu.getItems().add(delete);
        delete.setOnAction(e->{
         // With no row selected this is null; updateGuarantor then falls back to id 0 and empty
         // values for its request.
         Guarantor guarantor=guarantors.getSelectionModel().getSelectedItem();
         updateGuarantor(guarantor,"delete");
        });
        guarantors.setContextMenu(menu);
        //collateral context menu
        ContextMenu collateralMenu=new ContextMenu();
        // Same delete pattern for collateral rows, routed to updateCollateral.
        MenuItem deleteCollateral=new MenuItem("Delete");
        deleteCollateral.setGraphic(deleteIcon);
        collateralMenu.getItems().add(deleteCollateral);
        deleteCollateral.setOnAction(e->{
         LoanCollateral collateral=vehicles1.getSelectionModel().getSelectedItem();
         updateCollateral(collateral,"delete");
        });
        vehicles1.setContextMenu(collateralMenu);
        
        
        
        
        
            // Checks that a guarantor member is chosen and that the amount is a positive number,
            // then saves the loan and posts the guarantor against its number.
            addGuarantor.setOnAction(e->{
                try
                {
            boolean error=false;
            String message="";
            String guarantorMemberNo="";
            double amountToGuarantee=0;
            try
            {
            // A missing selection throws here and is reported as no member selected.
            guarantorMemberNo=guarantorMember.getValue().getMemberNumber();
            if(guarantorMemberNo.equals(null)||guarantorMemberNo.equals(""))
            {
                throw new Exception();
            }
            }
            catch(Exception f)
            {
                error=true;
                message="Please select the member guaranteeing the loan";
            }
            try
            {
            amountToGuarantee=Double.parseDouble(guarantorAmount.getText().trim());
            // Zero or negative amounts are rejected here; unparsable text falls to the catch below
            // with a different message.
            if(amountToGuarantee==0||amountToGuarantee<0)
            {
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please enter a valid amount the  member is guaranteeing";
            }            
            }
            catch(Exception y)
            {
                error=true;
                message+=message.length()>0?"\n":"";
                message+="Please enter the amount the  member is guaranteeing";
            }
            // The else-if makes saveLoan run only when validation passed.
            if(error)
            {
               
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
        }
        else if(saveLoan())
                {
                String loanNo=loanNumber.getText().trim();
                Map<String,Object> params=new LinkedHashMap<>();
                params.put("loanNo",loanNo );
                params.put("guarantor", guarantorMemberNo);
                params.put("amountToGuarantee", amountToGuarantee);
                String response=Config.loadDataFromPhp("mastercreate?type=guarantor",params,getUser());
                JsonResponses jr=new Gson().fromJson(response,JsonResponses.class);
                if(jr.isStatus())
                {
                    // Reload before clearing so the table and qualifying amount already include
                    // the new guarantor.
                    loadGuarantors();
                    guarantorMember.setValue(null);
                    guarantorAmount.setText("");
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                }
                
                
            
            
            
            }
            catch(Exception r)
            {
            notificationPane.setText("We encountered an error while processing your request");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            r.printStackTrace();
            }
            });
            
        // Saving alone keeps the form open; saveLoan reports the result in the notification pane.
        save.setOnAction(e->{
        saveLoan();    
        });
        
        issue.setOnAction(e->{
            // Issuing needs a successful save first, so the server holds the current field values
            // under the loan number before the issue request.
            if(saveLoan())
            {
               issueLoan(); 
            }
            
        });
        
        // The tab pane becomes the content under the notification bar, so messages appear over the
        // form.
        notificationPane.setContent(tabpane);
        notificationPane.getStyleClass().add("dark");
        // Replaces the product handler set earlier; a new product changes the multiplier, interest
        // rate and calculation method used.
        loanProduct.setOnAction((ActionEvent e)->{
            //get the qualifying amount to place here
            getQualifyingAmount();
            getMonthlyRepayment();
        });
        // Selecting an applicant refreshes the qualifying amount, checks the member's status and
        // reloads the top-up list; a NullPointerException is swallowed.
        member.setOnAction((ActionEvent e)->{
            //get the qualifying amount here also
            try
            {
            Member m=member.getValue();
            getQualifyingAmount();
            checkMemberActive();
            populateLoans();
            }
            catch(NullPointerException e1){}
        });
    }
    /**
     * Replaces the guarantor rows with the server's list for the current loan number and
     * recomputes the qualifying amount.
     */
    public void loadGuarantors()
    {
    //based on the values saved earlier
           // try to get from database 
       ObservableList<Guarantor> allGuarantors=FXCollections.observableArrayList();
        //populate this entity
                     
          try
            {
            Map<String,Object> params =new LinkedHashMap<>();
            params.put("loanNumber",loanNumber.getText().trim());
            // The loan number is sent trimmed; a blank number still makes the request.
            String response2=Config.loadDataFromPhp("masterfetch?type=loanguarantors", params, getUser());
            Gson g=new Gson();
            Guarantor[] myGuarantors=g.fromJson(response2, Guarantor[].class);
            allGuarantors.addAll(FXCollections.observableArrayList(myGuarantors));
            }
            catch(Exception t)
            {
                t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            }
            // Set outside the try, so a failed fetch leaves the table with an empty list rather
            // than the old rows.
            guarantors.setItems(allGuarantors);
            // Guarantor amounts feed the qualifying figure, so it is recomputed after every
            // reload.
            getQualifyingAmount();
    }
    /**
     * Same flow as loadGuarantors for the collateral table: fetch by loan number, replace the
     * rows, recompute the qualifying amount.
     */
    public void loadCollateral()
    {
      ObservableList<LoanCollateral> allCollateral=FXCollections.observableArrayList();
        //populate this entity
                     
          try
            {
            Map<String,Object> params =new LinkedHashMap<>();
            params.put("loanNumber",loanNumber.getText().trim());
            String response2=Config.loadDataFromPhp("masterfetch?type=loancollateral", params, getUser());
            Gson g=new Gson();
            LoanCollateral[] myCollateral=g.fromJson(response2, LoanCollateral[].class);
            allCollateral.addAll(FXCollections.observableArrayList(myCollateral));
            }
            catch(Exception t)
            {
                t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            }
            // Also outside the try, so a failure empties the collateral table.
            vehicles1.setItems(allCollateral);
            getQualifyingAmount();
    }
 /**
  * Derives the qualifying amount from share deposits, guarantees, collateral and charges. Example:
  * deposits of 100,000 with multiplier 3 give a cap of 300,000, and guarantees of 150,000 make
  * 250,000, under the cap. With a balancing charge of 500, interest 12, penalty 2 and a loan of
  * 200,000, the deduction is 500 + (0.12+0.02)×3×200,000 = 84,500, leaving 165,500. Any uncaught
  * failure leaves the previous text.
  */
 public void getQualifyingAmount()
 {
    try
    {
    ObservableList<Guarantor> myGuarantors=guarantors.getItems();
    ObservableList<LoanCollateral> myCollateral=vehicles1.getItems();
    double myContributions=0;
    double myQualifying=0;
    try{
    Member selectedMember=member.getValue();
    // No selected applicant gives zero deposits.
    myContributions=selectedMember.getShareDeposit();
    }
    catch(Exception e)
    {
     myContributions=0;
    }
    myQualifying=myContributions;
    double multiplier=1;
    try
    {
    // No product gives a multiplier of 1, so the cap equals the deposits.
    multiplier=loanProduct.getValue().getLoanShareMultiplicationFactor();    
    }
    catch(Exception r)
    {
    multiplier=1;  
    }
    
    double contWithMultiplier=myContributions*multiplier;
    
    // Guarantor amounts are added on top of the applicant's own deposits.
    for(Guarantor g:myGuarantors)
    {
        myQualifying+=g.getAmountDouble();
    }
    // Any collateral row sets the figure straight to deposits times multiplier, whatever the
    // guarantees add up to.
    if(myCollateral.size()>0)
    {
        myQualifying=contWithMultiplier;
    }
    
    // Deposits plus guarantees never pass deposits times multiplier.
    if(myQualifying>contWithMultiplier)
    {
        myQualifying=contWithMultiplier;
    }
    
    //subtract penalties
    double toSubtract=0;
    double balancingCharge=0;
    
    // Setups are fetched from the server on every recomputation.
    LoanSetups ls =new LoanSetups().populate(getUser());
    try
    {
    balancingCharge=ls.getBalancingCharge();
    }
    catch(Exception e0)
    {
      balancingCharge=0;  
    }
    double penalty=0;
    double interest=0;
   try
    {
    // Percent values are divided by 100, so a penalty of 2 becomes 0.02.
    penalty=ls.getDefaultPenalty()/100;
    }
   catch(Exception r)
   {
   penalty=0;
   }
   try
    {
    interest=loanProduct.getValue().getLoanInterestRate()/100;
    }
   catch(Exception  r)
   {
   interest=0;
   }
    double myLoanAmount=1;
    try
    {
    // Blank or unparsable amount text gives 0, so the deduction is then only the balancing charge.
    myLoanAmount=Double.parseDouble(loanAmount.getText().trim());
    }
    catch(Exception t){myLoanAmount=0;}
    // Three times the combined interest and penalty rates, applied to the requested amount.
    double interestPenalty=(interest+penalty)*3*myLoanAmount;
    toSubtract+=balancingCharge+interestPenalty;
    myQualifying-=toSubtract;   
    // The result can go below zero when the deductions exceed the capped amount.
    qualifyingAmount.setText(Config.formatNumber(myQualifying));
    }
    catch(Exception e)
    {
    }
 }
 /**
  * Asks the server for the applicant's status. The reply is a JSON array whose first entry is
  * used, and its message appears only when that status is false. Any failure, including no
  * applicant or an empty array, is ignored, and the pane stays hidden because it was hidden first.
  */
 public void checkMemberActive()
 {
   notificationPane.hide();
   try
   {
     Member selectedMember=member.getValue();
     String tMemberNo=selectedMember.getMemberNumber();
     Map<String,Object> params=new LinkedHashMap<>();
     params.put("memberNo", tMemberNo);
     String response=Config.loadDataFromPhp("masterfetch?type=memberstatus", params, getUser());
     JsonResponses[] jr=new Gson().fromJson(response, JsonResponses[].class);
     JsonResponses jr1=jr[0];
     if(!jr1.isStatus())
     {
       notificationPane.setText(jr1.getMessage());
       notificationPane.setGraphic(jr1.getIconFromStatus());
       notificationPane.show();
     }
   }
   catch(Exception e)
   {
   
   }
 }  
 /**
  * Posts every form value to the server, creating or updating the loan under the number in
  * loanNumber, and returns true only when the server reports success. Missing or unparsable inputs
  * go out as empty strings or zero, leaving the server to accept or reject them.
  */
 public boolean saveLoan()
{//this code saves the loan to the database
String tIssuedOn="";
String myLoanNumber="";
Boolean newLoan=false;
// Series 4 supplies loan numbers; a number is drawn only when loanNumber is blank.
NumberSeries ns=new NumberSeries(4,getUser());
         try
         {
         myLoanNumber=loanNumber.getText().trim();
         }
         catch(Exception e){}
          if(myLoanNumber.equals(""))
               {
                   // newLoan marks that the series must be advanced after a successful save.
                   myLoanNumber=ns.getNextNumber();
                   newLoan=true;
                   
               }
            String myLoanAmount="";
            try
            {
            myLoanAmount=loanAmount.getText().trim();
            }
            catch(Exception e){}
            String myinstallments="";
            try
            {
            myinstallments=installments.getText().trim();
            }
            catch(Exception e){}
             String mychequeNumber="";
             try
             {
            mychequeNumber=chequeNumber.getText().trim();
             }
             catch(Exception e){}
             String mymember="";
             try
             {
            mymember=member.getValue().getMemberNumber();
             }
             catch(Exception e)
             {
             mymember="";
             }
            String myloanProduct="";
             try
             {
            myloanProduct=loanProduct.getValue().getLoanProductCode();
             }
             catch(Exception e)
             {
             myloanProduct="";
             }
             String mypayingBank="";
              try
             {
            // +"" turns the bank code into text; no selection gives an empty string.
            mypayingBank=payingBank.getValue().getCode()+"";
              }
              catch(Exception e){ mypayingBank="";}
             String mydisbursementMode="";
              try
              {
              mydisbursementMode=disbursementMode.getValue().getId()+"";
              }
              catch(Exception e){ mydisbursementMode="";}
             
          try
          {
          // LocalDate.toString gives year-month-day with two-digit month and day, which setLoan's
          // pattern also parses.
          tIssuedOn=issuedOn.getValue().toString();
          }
          catch(Exception e){}
        double mCrbCharge=0;
        double mChequeCommission=0;
        double mLoanForm=0;
        double mInsurance=0;
        double mMonthlyRepayment=0;
        int mReceivingBankCode=0;
        String mChargesExternalAccount="";
        try
        {
        mCrbCharge=Double.parseDouble(crbCharge.getText().trim());
        }
        catch(Exception y)
        {
        mCrbCharge=0;
        }
        try
        {
        mChequeCommission=Double.parseDouble(chequeCommission.getText().trim());
        }
        catch(Exception y)
        {
        mChequeCommission=0;
        }
        try
        {
        mLoanForm=Double.parseDouble(loanForm.getText().trim());
        }
        catch(Exception y)
        {
        mLoanForm=0;
        }
        
        try
        {
        mInsurance=Double.parseDouble(insurance.getText().trim());
        }
        catch(Exception y)
        {
        mInsurance=0;
        }
        try
        {
        mReceivingBankCode=receivingBank.getValue().getCode();
        }
        catch(Exception y){ mReceivingBankCode=0;}
        
        
        try
        {
        // Recomputed from amount, installments and product rather than read from the label; for
        // products not on a flat rate this makes its own server request.
        mMonthlyRepayment=getMonthlyRepaymentAmount();
        }
        catch(Exception y)
        {
        mMonthlyRepayment=0;
        }
        try
        {
        mChargesExternalAccount=externalDocNo.getText().trim();
        }
        catch(Exception y)
        {
        mChargesExternalAccount="";
        }
        
        int tTopUp=0;
        String tLoanToTopUp="";
        
        try
        {
        // Index 0 or 1 becomes the top-up flag; getSelectedIndex gives -1 when nothing is
        // selected.
        tTopUp=applicationType.getSelectionModel().getSelectedIndex();
        }
        catch(Exception y){
        tTopUp=0;
        }
        
        
        try{
            tLoanToTopUp=loanToTopUp.getValue().getLoanNumber();
        }
         catch(Exception y){
            tLoanToTopUp="";
        }
        

         
//get the values to save
                    try
                    {
                    // The progress image is read from loading.gif in the working directory; the
                    // path is turned into a file URI for Image.
                    String path = System.getProperty("user.dir");
                    path = path.replace("\\", "/");
                    String fileLocation = path + "/loading.gif";
                    File file = new File(fileLocation);
                    Image image2 = new Image(file.toURI().toString());
                    ImageView loader=new ImageView(image2);
                    loader.setFitHeight(30); loader.setFitWidth(30);
                    notificationPane.setGraphic(loader);
                    notificationPane.setText("Saving the loan. Please wait...");
                    notificationPane.show();
                    //send it via post
                    Map<String,Object> params=new LinkedHashMap<>();
                    params.put("loanNumber", myLoanNumber);
                    params.put("loanAmount",myLoanAmount );
                    params.put("loanInstallments", myinstallments);
                    params.put("chequeNumber", mychequeNumber);
                    params.put("member", mymember);
                    params.put("loanProduct", myloanProduct);
                    params.put("payingBank",mypayingBank );
                    params.put("disbursementMode", mydisbursementMode);
                    params.put("issuedOn", tIssuedOn);
                    params.put("crbCharge",mCrbCharge);
                    params.put("chequeCommission", mChequeCommission);
                    params.put("loanForm", mLoanForm);
                    params.put("insurance", mInsurance);
                    params.put("monthlyRepayment", mMonthlyRepayment);
                    params.put("receivingBankCode", mReceivingBankCode);
                    params.put("chargesExternalAccount", mChargesExternalAccount);
                    params.put("topup",tTopUp );
                    params.put("topuploanno", tLoanToTopUp);
                    
                    //using gson process the request
                    Gson g=new Gson();
                    String response2=Config.loadDataFromPhp("mastercreate?type=loan", params, getUser());
                     JsonResponses myResponse=g.fromJson(response2, JsonResponses.class);
                    if(myResponse.isStatus())
                    {
                        notificationPane.setText(myResponse.getMessage());
                        notificationPane.setGraphic(Config.getCheckIcon());
                        notificationPane.show();
                        // The series is advanced only after the server confirms the save, so a
                        // failed save leaves it untouched.
                        if(newLoan)
                        ns.updateLastUsed(myLoanNumber);
                      // Written back so later saves, guarantor and collateral requests reuse this
                      // number instead of drawing a new one.
                      loanNumber.setText(myLoanNumber);
                      return true;
                    }
                    else
                    {
                     notificationPane.setText(myResponse.getMessage());
                     notificationPane.setGraphic(Config.getTimesIcon());
                     notificationPane.show();
                     
                    }
                    }
                    catch(Exception t)
                    {
                     t.printStackTrace();
                     notificationPane.setText("We encountered an error while processing your request. Please try again later");
                     notificationPane.setGraphic(Config.getBanIcon());
                     notificationPane.show();
                    }
                

    // Reached after a server rejection or any exception; the add, collateral and issue handlers
    // then stop.
    return false;
}
 /**
  * Validates the form on the client and collects every problem into one multi-line message. If all
  * checks pass, it asks the server to process the application by loan number, and success closes
  * LoanApplicationList.stage. The issue, save and cancel buttons are disabled for the run and
  * re-enabled on every path that keeps the window open.
  */
 public void issueLoan()
{ 
     //show progress and disable the buttons while validating
    ProgressIndicator indicate=new ProgressIndicator();
        indicate.setStyle(" -fx-progress-color: #ffffff;");
       notificationPane.setGraphic(indicate);
       notificationPane.setText("Validating the loan request. Please wait.....");
       notificationPane.show();
       issue.setDisable(true); save.setDisable(true);
       cancel.setDisable(true);
    double myQualifying=0;
    double requestedAmount=0;
    double requestedInstallments=0;
    boolean error=false;
    String memberNumber="";
    String message="";
    String loanProductCode="";
    int bankCode=0;
    int receivingBankCode=0;
    int loanDisbursement=0;
    String myCheque="";
    try
    {
    // Each check follows the same pattern: a missing or blank value throws, and the catch records
    // a message line and sets error.
    memberNumber=member.getValue().getMemberNumber();
        if(memberNumber.equals(null)||memberNumber.equals(""))
        {
            throw new Exception();
        }
    }
    catch(Exception t)
    {
      memberNumber="";
      error=true;
      message="Please select a member to issue the loan";
    }
    
    try
    {
    loanProductCode=loanProduct.getValue().getLoanProductCode();
    if(loanProductCode.equals(null)||loanProductCode.equals(""))
        {
            throw new Exception();
        }
    }
    catch(Exception t)
    {
      loanProductCode="";
      error=true;
       message+=message.length()>0?"\n":"";
      message+="Please select the loan product you are issuing";
    }
    
    try
    {
   requestedAmount=Double.parseDouble(loanAmount.getText().trim());
    // Zero and negative amounts are rejected here.
    if(requestedAmount<=0)
    {
      throw new Exception();   
    }
    }
     catch(Exception t)
    {
      requestedAmount=0;
      error=true;
       message+=message.length()>0?"\n":"";
      message+="Please enter a valid requested amount";
    }
     try
     {
     // Zero installments fail; otherwise the product's minimum and maximum apply, with values
     // equal to either bound accepted. With no product the inner exception is ignored, since the
     // product check above has already reported it.
     requestedInstallments=Double.parseDouble(installments.getText().trim());
     if(requestedInstallments==0)
     {
         throw new Exception();
     }
     try
     {
         LoanProduct lp=loanProduct.getValue();
    if(requestedInstallments<lp.getLoanMinimumInstallments())
    {
        error=true;
        message+=message.length()>0?"\n":"";
        message+="Number of installments must be more than "+lp.getLoanMinimumInstallments();
    }
    if(requestedInstallments>lp.getLoanMaximumInstallments())
    {
        error=true;
        message+=message.length()>0?"\n":"";
        message+="Number of installments must be less than "+lp.getLoanMaximumInstallments();
    }    
     }
     catch(Exception d)
     {
         
     }
    
     }
     catch(Exception t)
     {
       requestedInstallments=0;
       error=true;
       message+=message.length()>0?"\n":"";
      message+="Please enter a valid number of installments";
     }
     try
     {
     loanDisbursement=disbursementMode.getValue().getId();
     // An id of 0 counts as no disbursement mode, the same as no selection.
     if(loanDisbursement==0)
     {
       throw new Exception();   
     }
     }
     catch(Exception o)
     {
       loanDisbursement=0;
       error=true;  
       message+=message.length()>0?"\n":"";
      message+="Please enter a valid loan disbursement mode";
     }
     
     try
     {
       bankCode=payingBank.getValue().getCode();
       // A bank code of 0 is treated as no paying bank selected; the receiving bank below follows
       // the same rule.
       if(bankCode==0)
       {
           throw new  Exception();
       }
     }
     catch(Exception o)
     {
        bankCode=0;
        error=true; 
        message+=message.length()>0?"\n":"";
      message+="Please select the bank from which to pay the loan";
     }
     
     try
     {
       receivingBankCode=receivingBank.getValue().getCode();
       if(receivingBankCode==0)
       {
           throw new Exception();
       }
     }
     catch(Exception o)
     {
       receivingBankCode=0;
       error=true;  
       message+=message.length()>0?"\n":"";
      message+="Please select the bank receiving the bank charges";

     }
     try
     {
       myCheque=chequeNumber.getText().trim();
     }
     catch(Exception o)
     {
     myCheque="";
     }
    
    //total the amounts from guarantors and received collateral
    ObservableList<Guarantor> myLoanGuarantors=guarantors.getItems();
    double fromGuarantors=0;
    double fromCollateral=0;
    for(int i=0;i<myLoanGuarantors.size();i++)
    {
        try{
            
            fromGuarantors+=myLoanGuarantors.get(i).amountDouble;
        }
        catch(Exception e)
        {
        //ignore this guarantor
        }
    }
    ObservableList<LoanCollateral> myCollateral=vehicles1.getItems();
    for(int j=0;j<myCollateral.size();j++)
    {
        try{
            if(myCollateral.get(j).isLogBookReceived())
           fromCollateral+=myCollateral.get(j).getVehicleValue();
        }
        catch(Exception e)
        {
        //ignore this collateral
        }
    }
    String errorMessage=message;
     // On a validation failure the buttons are re-enabled so the user can correct the form and
     // retry.
     if(error)
     {FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
                     notificationPane.setText(errorMessage);
                     notificationPane.show();
                      issue.setDisable(false); save.setDisable(false);
                       cancel.setDisable(false);
                    
     }
    else
    {
        try
        {
           Map<String,Object> params=new LinkedHashMap<>();
           params.put("loanNumber",loanNumber.getText().trim());
           Gson g=new Gson();
           // Only the loan number is sent; the server works from the values saveLoan stored just
           // before.
           String response2=Config.loadDataFromPhp("masterpost?type=loanapplication",params,getUser());
           JsonResponses responses=g.fromJson(response2, JsonResponses.class);
           if(responses.isStatus())
           {
            // Closes the window through the static stage held by LoanApplicationList; the buttons
            // stay disabled because the form is gone.
            LoanApplicationList.stage.close(); 
           }
           else
           {
           
              notificationPane.setText(responses.getMessage());
              notificationPane.setGraphic(Config.getTimesIcon());
              notificationPane.show();
              issue.setDisable(false); save.setDisable(false);
              cancel.setDisable(false);
           }
            
        }
       catch(Exception t)
       {
       
        notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();  
            issue.setDisable(false); save.setDisable(false);
            cancel.setDisable(false);
       }
        
    }
       
}
    /**
     * Sends one guarantor row with the given action to the server and reloads the table on
     * success. Each field falls back to 0 or empty when the row or its value is missing.
     */
    public void updateGuarantor(Guarantor guarantor,String action)
{ notificationPane.hide();
          
      int id=0;
      try{ id=guarantor.getId(); }
      catch(Exception t){ id=0;}
      String memberNumber="";
      try
      {
      memberNumber=guarantor.getMember().getMemberNumber();
      }
      catch(Exception r)
      {  memberNumber="";
      }
      
      // Sent as the hyperlink text as it stands, which is blank if the loan was never saved.
      String lNumber=loanNumber.getText();
      double myPercentage=0;
      try{
      myPercentage=guarantor.getPercentageDouble();
      }
      catch(Exception t)
      {
      myPercentage=0;
      }
      double myAmount=0;
      try
      {
      myAmount=guarantor.getAmountDouble();
      }
      catch(Exception t)
      {
      myAmount=0;    
      }
      try
      {
      Map<String,Object> params=new LinkedHashMap<>();
      params.put("guarantorId", id);
      params.put("memberNumber",memberNumber );
      params.put("loanNumber",lNumber);
      params.put("percentage", myPercentage);
      params.put("amountToGuaraantee", myAmount);
      params.put("action", action);
      Gson g =new Gson();
      String response2=Config.loadDataFromPhp("masterupdate?type=guarantors",params,getUser());
      JsonResponses myResponse=g.fromJson(response2, JsonResponses.class);
      // A successful change reloads the rows, which also recomputes the qualifying amount; a
      // rejection shows the server's message.
      if(myResponse.isStatus())
          {
           loadGuarantors();   
          }
      else
          {
            notificationPane.setText(myResponse.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
          }
      
      
      }
      catch(Exception t)
      {
       t.printStackTrace();
      notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon=new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.show();
      }
}    
/**
 * Same request pattern as updateGuarantor for a collateral row: gather fields with fallbacks, post
 * with the action, reload on success.
 */
public void updateCollateral(LoanCollateral collateral,String action)
{ notificationPane.hide();
      
      String lNumber=loanNumber.getText();
      int id=0;
      try
      {
      id=collateral.getId();
      }
      catch(Exception t){ id=0;}
      
      String vehicleRegNumber="";
      try
      {
       vehicleRegNumber=collateral.getRegNumber();   
      }
      catch(Exception r){ vehicleRegNumber="";}
      
          
      double vehicleValue=0;
      try
      {
      vehicleValue=collateral.getVehicleValue();
          }
      catch(Exception t){vehicleValue=0;}
      boolean logbookReceived=false;
      
      try
      {
       logbookReceived=collateral.isLogBookReceived();
      }
      catch(Exception t){ logbookReceived=false;}
      
      
      
       //send the update via post, then reload the collateral table
       
      try
      {
      Map<String,Object> params=new LinkedHashMap<>();
      params.put("collateralId", id);
      params.put("regNumber", vehicleRegNumber);
      params.put("loanNumber", lNumber);
      params.put("vehicleValue",vehicleValue);
      params.put( "logBookReceived",logbookReceived);
      params.put( "action",action);
      String response2=Config.loadDataFromPhp("masterupdate?type=loancollateral", params, getUser());
      Gson g=new Gson();
      JsonResponses myResponse=g.fromJson(response2, JsonResponses.class);
      // Reloading on success keeps the table and the qualifying amount in step with the server.
      if(myResponse.isStatus())
          {
           loadCollateral();    
          }
      else
          {
            notificationPane.setText(myResponse.getMessage());
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
          }
      
      }
      catch(Exception t)
      {
       t.printStackTrace();
        notificationPane.setText("We encountered an error while processing your request. Please try again later");
        notificationPane.setGraphic(Config.getBanIcon());
        notificationPane.show();
      }
    
      
      
}

/**
 * Works out one installment from the amount, installments and product. Flat-rate products are
 * computed locally, and every other case asks the server. Zero is returned when the amount or
 * installments are missing or zero, or when the server request fails.
 */
public double getMonthlyRepaymentAmount()
{
  //use all the available values in the text field
  double tLoanAmount=0;
  double tInstallments=0;
  LoanProduct selectedProduct=new LoanProduct();
   try
   {
   tLoanAmount=Double.parseDouble(loanAmount.getText().trim());
   }
   catch(Exception t)
   {
   tLoanAmount=0;
   }
   try
   {
   tInstallments=Double.parseDouble(installments.getText().trim());
   }
   catch(Exception t){ tInstallments=0;}
   try
   {
   selectedProduct=loanProduct.getValue();    
   }
   catch(Exception e){}
   // A zero guard also protects the division below.
   if(tLoanAmount==0||tInstallments==0) return 0;
   try
   {
   //flat rate is computed locally
   String calculationMethod=selectedProduct.getLoanCalculationMethod();
   // Any other method, or a null product or method, throws here and falls to the server
   // calculation.
   if(!calculationMethod.equalsIgnoreCase("Flat Rate")) { throw new Exception();} 
   double totalInterest=tLoanAmount*(selectedProduct.getLoanInterestRate()/100);
   double mLoanAmount=tLoanAmount+totalInterest;
   
    // Example: 120,000 at 12 over 12 installments gives interest of 14,400, a total of 134,400 and
    // a repayment of 11,200.
    double mMonthlyRepayment=(mLoanAmount/tInstallments);
    return mMonthlyRepayment;
   }
   catch(Exception y)
   {
    // Without a product, the rate sent to the server is 1.
    double mInterestRate=1;
    try
    {
    mInterestRate=selectedProduct.getLoanInterestRate();
    }
    catch(Exception yt)
    {
    mInterestRate=1;
    }
     try
     {
        
    //otherwise, get it from the server
    Map<String,Object> params=new LinkedHashMap<>();
    params.put("interestrate", mInterestRate);
    params.put("installment",tInstallments );
    params.put("loanAmount",tLoanAmount);
    String response=Config.loadDataFromPhp("masterfetch?type=loanmonthlyrepaymentamount", params, getUser());
    // The reply is a JSON array of numbers whose first entry is the repayment; any failure returns
    // 0.
    Double[] myResponse=new Gson().fromJson(response, Double[].class);
    return myResponse[0];
     }
     catch(Exception e)
     {
      return 0;  
     }
    
   }
    
}
public void getMonthlyRepayment()
{
  // Formatted through Config.formatNumber for display.
  monthlyRepayment.setText(Config.formatNumber(getMonthlyRepaymentAmount()));  
}
/**
 * Sums the four charge fields, with unparsable text as zero; for example 200 + 1,500 + 100 + 500
 * shows 2,300.
 */
public void calculateTotalLoanCharges()
{
 double mCrb=0;
 double mInsurance=0;
 double mChequeCommission=0;
 double mLoanForm=0;
        try
        {
        mCrb=Double.parseDouble(crbCharge.getText().trim());
        }
        catch(Exception h)
        {
        mCrb=0;
        }
        try
        {
        mInsurance=Double.parseDouble(insurance.getText().trim());
        }
        catch(Exception h)
        {
        mInsurance=0;
        }
        try
        {
        mChequeCommission=Double.parseDouble(chequeCommission.getText().trim());
        }
        catch(Exception h)
        {
        mChequeCommission=0;
        }
        try
        {
        mLoanForm=Double.parseDouble(loanForm.getText().trim());
        }
        catch(Exception h)
        {
        mLoanForm=0;
        }
        
        totalCharges.setText(Config.formatNumber(mCrb+mInsurance+mChequeCommission+mLoanForm));
}      

/**
 * Loads the applicant's loans into the top-up combo through Loan.getAllLoans. With no applicant
 * the NullPointerException is swallowed, and the combo keeps its previous list.
 */
public void populateLoans()
{
try
{
Member selectedMember=member.getValue();

ObservableList<Loan> myLoans=new Loan().getAllLoans(true, selectedMember.getMemberNumber(), getUser());
//add all this to the top-up combo
loanToTopUp.setItems(myLoans);
}
catch(Exception e){}
}




}
