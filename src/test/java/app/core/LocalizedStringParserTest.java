/*
 * Checks LocalizedStringParser lookups from an in-memory XML table. It should return the chosen
 * culture's text, English when that culture's entry is empty or absent, and the key itself when no
 * entry exists.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalizedStringParserTest {
    /**
     * One key in three cultures; fr-FR is present but empty, which exercises the fallback.
     */
    private static final String XML = "<root><text><strCode>ok</strCode><multiLang>"
            + "<lang culture=\"en-GB\">OK</lang><lang culture=\"it-IT\">Va bene</lang><lang culture=\"fr-FR\"></lang>"
            + "</multiLang></text></root>";

    @Test
    public void looksUpTheCultureAndFallsBackToEnglish() throws Exception {
        LocalizedStringParser parser = new LocalizedStringParser(
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        parser.setCulture("it-IT");
        assertEquals("Va bene", parser.getString("ok"));
        parser.setCulture("fr-FR");
        assertEquals("OK", parser.getString("ok"));
        // getStringForCulture takes the culture per call, and de-DE has no entry at all.
        assertEquals("OK", parser.getStringForCulture("ok", "de-DE"));
        assertEquals("unknown_key", parser.getString("unknown_key"));
        // The empty parser, used when the file cannot be read, gives every key back.
        assertEquals("ok", new LocalizedStringParser().getString("ok"));
    }
}
