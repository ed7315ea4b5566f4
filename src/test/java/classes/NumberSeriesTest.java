/*
 * Creates a series whose last used number is REC000 through the server. It checks that
 * getNextNumber only reads the series, and that updateLastUsed stores the value a fresh instance
 * continues from.
 */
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
        Config.loadDataFromPhp("mastercreate?type=numberseries", java.util.Map.of("code", 9062, "lastUsed", "REC000"), user);
        NumberSeries series = new NumberSeries(9062, user);
        assertEquals("REC001", series.getNextNumber());
        assertEquals("REC001", series.getNextNumber());
        series.updateLastUsed("REC999");
        // REC999 plus one gives REC1000, so the digits widen past three instead of wrapping to
        // zero.
        assertEquals("REC1000", new NumberSeries(9062, user).getNextNumber());
        assertEquals("REC999", App.fetch("numberseries", "code", 9062).get(0).get("lastUsed"));
    }
}
