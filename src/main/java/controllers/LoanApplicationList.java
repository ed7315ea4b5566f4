package controllers;

import javafx.stage.Stage;

/**
 * Holds the stage of the open loan application card, which LoanApplication closes once the loan
 * is issued.
 */
public class LoanApplicationList {
    public static Stage stage;
}
