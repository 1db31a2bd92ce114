package app;

import location.LocationCallback;
import location.ThresholdCallback;

/**
 * What an antenna screen hears from the sensors: the compass heading, each location fix and the
 * compass calibration running out.
 */
public interface LocationListener extends ThresholdCallback, LocationCallback {
}
