/*
 * Keeps one process-wide wrapper around the system LocationManager that asks both the network and
 * GPS providers for updates. It forwards every fix from either provider to one shared
 * LocationCallback. Two flags gate the lifecycle: setEnabled(true) must come first, or start and
 * stop do nothing. The tracking flag keeps listeners from being registered twice or removed when
 * unregistered. The callback can be swapped or cleared at any time without re-registering, because
 * each listener reads its callback on every fix.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocationTracker {

    /**
     * Created lazily by getInstance; only the first caller's Context is used to obtain the
     * LocationManager, and later arguments are ignored.
     */
    private static LocationTracker instance;
    private LocationManager locationManager;
    private boolean enabled;


    private NetworkListener networkListener;
    private GpsListener gpsListener;
    /**
     * True between a start and the matching stop; guards against double registration.
     */
    private boolean tracking;

    private LocationTracker(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.enabled = false;
        this.networkListener = new NetworkListener();
        this.gpsListener = new GpsListener();
        this.tracking = false;
    }

    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    private void removeGpsUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.gpsListener);
        }
    }

    private void removeNetworkUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.networkListener);
        }
    }

    /**
     * Listeners stay registered; fixes that arrive while cleared are dropped by the null checks in
     * onLocationChanged.
     */
    public void clearCallbacks() {
        this.gpsListener.setCallback(null);
        this.networkListener.setCallback(null);
    }
    /**
     * While disabled, stop does nothing, so turning this off during tracking leaves both listeners
     * registered.
     */
    public void setEnabled(boolean enbl) {
        this.enabled = enbl;
    }

    public void setLocationCallback(LocationCallback callback) {
        this.gpsListener.setCallback(callback);
        this.networkListener.setCallback(callback);
    }

    /**
     * Requests updates from both the network and the GPS provider; each listener
     * forwards its locations to the current callback.
     */
    public void start() {
        // tracking is set before the requests, so it stays true even when a SecurityException is
        // caught below.
        if (this.enabled && !this.tracking) {
            this.tracking = true;
            try {
                // Each provider delivers updates no more often than every 10 * 1000 ms = 10 s and
                // only after 50 m of movement.
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 50, this.networkListener);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 50, this.gpsListener);
            } catch (SecurityException e) {
                Log.e("LocationTracker", e.getMessage(), e);
            }
        }
    }

    public void stop() {
        if (this.enabled && this.tracking) {
            this.tracking = false;
            // Each listener is removed separately because each was registered for its own
            // provider.
            this.removeNetworkUpdates();
            this.removeGpsUpdates();
        }
    }

    /**
     * A separate listener object per provider lets removeNetworkUpdates and removeGpsUpdates
     * unregister one without the other.
     */
    private class NetworkListener implements LocationListener {

        private LocationCallback callback;
        NetworkListener() {
            this.callback = null;
        }
        public void setCallback(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix arriving before setLocationCallback or after clearCallbacks is discarded.
            if (this.callback != null) {
                this.callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Nothing.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Nothing.
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Nothing.
        }
    }

    /**
     * Same forwarding as NetworkListener, registered for the GPS provider.
     */
    private class GpsListener implements LocationListener {

        private LocationCallback callback;
        GpsListener() {
            this.callback = null;
        }
        public void setCallback(LocationCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onLocationChanged(Location location) {
            if (this.callback != null) {
                this.callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Nothing.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Nothing.
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Nothing.
        }

    }

}
