package satellitedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.HubUtils;
import comm.frame.Frame;
import comm.frame.SerialFrameParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SatelliteTableTest {

    private static Frame frame(String header, String body) {
        SerialFrameParser parser = new SerialFrameParser();
        for (char c : HubUtils.buildPairFrame(header, body, (char) (6 + body.length()))) {
            parser.push(c);
        }
        parser.parse();
        return parser.currentFrame();
    }

    @Test
    public void userListAndSatelliteRecordsFillTheTable() {
        SatelliteTable table = new SatelliteTable();
        // List 3 with 3 of its 39 entries used; the rest is padding.
        table.load(frame("0050", "0303120705" + "01".repeat(36)));
        assertEquals(3, table.getConfigId());
        assertEquals(3, table.getCount());
        assertEquals(7, table.getSatellites().get(1).getFormat());

        String record = "07019.2EASTRA 1KR\u0000\u0000\u0000BA" + "00000000000000" + "11111111111111";
        assertEquals(7, table.findCriteriaIndex(frame("0040", record).getBody()));
        IndexedSatellite astra = table.getSatellites().get(1);
        assertEquals("019.2E", astra.getUsername());
        assertEquals("ASTRA 1KR", astra.getDisplayName());
        assertEquals("ASTRA 1KR", table.getSatelliteName("019.2E", true));
        // A record of a satellite that is not in the list is not stored.
        assertEquals(-1, table.findCriteriaIndex(frame("0040", "09" + record.substring(2)).getBody()));
        assertNull(table.getSatellites().get(0).getRawData());

        // The header record of the whole database gives its satellite count (little endian).
        IndexedSatellite header = new IndexedSatellite(0, 0);
        header.load(("00CR000105" + "############" + "\u0028\u0000" + "##########################").toCharArray());
        assertEquals(40, header.getWeight());
        table.createDefaultList(header.getWeight(), 99);
        assertEquals(40, table.getCount());
        assertEquals(40, table.getSatellites().get(39).getFormat());
    }
}
