/*
 * Shared values: four satellite type names in a list built at class load, a radians-to-degrees
 * factor and a scale factor.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SatelliteConstants {
    public static final List satelliteTypes;

    public static double degreesPerRadian = 57.29578;
    public static double scaleFactor = 0.1512;

    static {
        satelliteTypes = new ArrayList(Arrays.asList("flatsat", "telesat", "activsat", "hub"));
    }
}
