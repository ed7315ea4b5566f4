package classes;

/**
 * Held by BSFilter. The balance sheet report itself comes from the server.
 */
public class BalanceSheet {
}
