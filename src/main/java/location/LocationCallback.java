/*
 * Receives each location fix forwarded by LocationTracker's provider listeners.
 */
package location;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);
}
