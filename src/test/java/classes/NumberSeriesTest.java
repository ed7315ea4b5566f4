package classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import support.App;
import support.Backend;

/** NumberSeries against the stand-in: the next number after the series' last used one. */
class NumberSeriesTest {

    @Test
    void nextNumberIsTakenOnlyByUpdateAndKeepsPrefixAndWidth() {
        Backend.start();
        User user = new User();
        String seeded = (String) App.fetch("numberseries", "code", 62).get(0).get("lastUsed");
        NumberSeries series = new NumberSeries(62, user);
        try {
            assertEquals("REC000", seeded);
            assertEquals("REC001", series.getNextNumber());
            assertEquals("REC001", series.getNextNumber());
            series.updateLastUsed("REC999");
            assertEquals("REC1000", new NumberSeries(62, user).getNextNumber());
            assertEquals("REC999", App.fetch("numberseries", "code", 62).get(0).get("lastUsed"));
        } finally {
            series.updateLastUsed(seeded);
        }
    }
}
