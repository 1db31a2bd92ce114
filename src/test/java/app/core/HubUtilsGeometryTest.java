/*
 * Checks HubUtils' pointing calculations against fixed values, within 0.01. It uses an observer in
 * Milan with satellites east and west of it, and one in Sydney.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HubUtilsGeometryTest {
    /**
     * Decimal degrees. The methods take longitude before latitude.
     */
    private static final double MILAN_LAT = 45.4642, MILAN_LON = 9.19;

    @Test
    public void elevationSkewAndAzimuthOfEastAndWestSatellites() {
        assertEquals(36.72, HubUtils.calcLatitudeArc("019.2E", MILAN_LON, MILAN_LAT), 0.01);
        assertEquals(9.71, HubUtils.calcInverseLatitudeArc("019.2E", MILAN_LON, MILAN_LAT), 0.01);
        assertEquals(166.09, HubUtils.calcSatelliteLongitude("019.2E", MILAN_LON, MILAN_LAT, true), 0.01);
        assertEquals(25.06, HubUtils.calcLatitudeArc("030.0W", MILAN_LON, MILAN_LAT), 0.01);
        assertEquals(-31.87, HubUtils.calcInverseLatitudeArc("030,0W", MILAN_LON, MILAN_LAT), 0.01);
        assertEquals(228.84, HubUtils.calcSatelliteLongitude("030.0W", MILAN_LON, MILAN_LAT, true), 0.01);
    }

    @Test
    public void southernAzimuthWrapsIntoTheCircle() {
        // Sydney to 160.0E: north-north-east.
        assertEquals(15.51, HubUtils.calcSatelliteLongitude("160.0E", 151.21, -33.87, false), 0.01);
        assertEquals(49.51, HubUtils.calcLatitudeArc("160.0E", 151.21, -33.87), 0.01);
    }
}
