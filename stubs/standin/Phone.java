// Stand-in for the phone's own sensors and location fix (accelerometer, magnetometer, GPS) under Robolectric: not a real phone.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * install() runs before AppManager builds the AppContext (TestApplication): it gives the phone an
 * accelerometer and a magnetometer, and empties the app's process-wide LocationTracker, as a new
 * process has it. point() then reports readings for a compass heading every 100 ms from its own
 * thread, as a sensor does; setLocation() delivers a GPS fix.
 */
public final class Phone {
    private static final float FIELD = 40f;
    private static Timer sensorThread;
    private static Application app;

    private Phone() {
    }

    public static void install(Application application) {
        app = application;
        hold();
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        try {
            Field instance = location.LocationTracker.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GPS fix at the given place (time fixed at 2024-06-01, which sets the magnetic declination). */
    public static void setLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(1717200000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The phone lies flat with its top towards the given magnetic heading (degrees). */
    public static synchronized void point(float heading) {
        hold();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        double rad = Math.toRadians(heading);
        float[] gravity = {0f, 0f, SensorManager.GRAVITY_EARTH};
        // North seen from the phone: turning the phone clockwise turns north anticlockwise.
        float[] field = {(float) (-FIELD * Math.sin(rad)), (float) (FIELD * Math.cos(rad)), -FIELD};
        sensorThread = new Timer(true);
        sensorThread.schedule(new TimerTask() {
            @Override
            public void run() {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, gravity.clone()).build());
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, field.clone()).build());
            }
        }, 0, 100);
    }

    /** The compass reports that its accuracy dropped to low, as it does near metal. */
    public static void lowerAccuracy() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (android.hardware.SensorEventListener listener : shadowOf(sensors).getListeners()) {
            listener.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
    }

    /** Stops the readings. */
    public static synchronized void hold() {
        if (sensorThread != null) {
            sensorThread.cancel();
            sensorThread = null;
        }
    }
}
