package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The journal card shows a positive line amount as a debit and a negative one as a credit. */
class JournalLinesTest {

    private static JournalLines line(double amount) {
        JournalLines line = new JournalLines();
        line.setAmount(amount);
        return line;
    }

    @Test
    void splitsAmountIntoDebitAndCredit() {
        assertEquals("1,500.00", line(1500).getDebit());
        assertEquals("", line(1500).getCredit());
        assertEquals("", line(-200).getDebit());
        assertEquals("200.00", line(-200).getCredit());
    }
}
