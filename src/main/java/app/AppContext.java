/*
 * Central application object built from an Android Context. It opens the settings store, loads
 * localized strings, creates the BLE manager (null when unsupported), the sensor handles and one
 * controller per feature screen, and it records which Screen is current. The static
 * controllerProvider hands this instance to other code until shutdown clears it. currentScreen
 * decides which controller's strings and name lookups getCurrentStrings, translate and
 * getHubIdentifier use. The start methods for Tools, AutoSat and PortSat register the
 * accelerometer and magnetometer with SensorTracker and start location tracking, and the matching
 * stop methods undo both.
 */
package app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleUnsupportedException;
import com.cylavik.app.telecohub.control.ble.BleManager;

import app.bootloader.HubController;
import app.bootloader2.AsatController;
import app.core.LocalizedStringParser;
import app.psat.PSatController;
import app.readyevents.SolarController;
import battery.BatteryController;
import location.LocationCallback;
import location.LocationTracker;
import location.ThresholdCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppContext implements ControllerInterface {
    private BleManager bleManager;
    private BatteryController batteryController;
    private LocalizedStringParser localStrings;
    private HubController hubController;
    private AsatController autoSatController;
    private PSatController portSatController;
    private SolarController solarController;
    /**
     * Static and reassigned by every constructor, so it points at the most recently built
     * AppContext. shutdown sets it back to null.
     */
    private static ControllerSupplier controllerProvider;

    private Screen currentScreen;

    private LocationTracker sensorHub;
    private SensorManager sensorManager;
    private Sensor magSensorRef;
    private Sensor accelSensor;
    private SensorTracker sensorTracker;


    private DataController dataController;

    /**
     * dataController is built first because setCulture below reads the stored language from it.
     */
    public AppContext(Context owner){
        controllerProvider = new ControllerSupplierImpl();
        currentScreen = Screen.Home;

        dataController = new DataController(owner);

        try{
            InputStream stream = owner.getResources().openRawResource(R.raw.app_localizations);
            localStrings = new LocalizedStringParser(stream);
        }catch(Exception e){
            // If the raw resource cannot be opened or parsed, an empty parser is used and the
            // error is logged.
            localStrings = new LocalizedStringParser();
            Log.e("AppController", e.getMessage());
        }
        localStrings.setCulture(dataController.getLanguage());

        try {
            bleManager = new BleManager(owner);
        }catch(BleUnsupportedException e){
            bleManager = null;
        }

        // getDefaultSensor returns null when the device has no sensor of that type.
        sensorManager = (SensorManager) owner.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.
                getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensorRef = sensorManager.
                getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorTracker = new SensorTracker();

        hubController = new HubController(owner);
        autoSatController = new AsatController(owner);
        portSatController = new PSatController(owner);
        batteryController = new BatteryController(owner);
        solarController = new SolarController(owner);
        sensorHub = LocationTracker.getInstance(owner);
    }

    /**
     * Combines the latest accelerometer and magnetometer vectors into a compass heading in degrees
     * on each sensor event and buffers it. The startTimer task averages the buffered headings for
     * the registered ThresholdCallbacks. Listeners are kept in a CopyOnWriteArrayList, so the
     * timer thread can iterate over them while they are added or removed.
     */
    private class SensorTracker implements SensorEventListener {
        private float[] accel = new float[3];
        private float[] magnet = new float[3];
        /**
         * rot holds the 3x3 rotation matrix. or receives azimuth, pitch and roll in radians, and
         * only the azimuth is used.
         */
        private float[] rot = new float[9];
        private float[] or = new float[3];

        /**
         * Once set, these flags are never cleared. Headings are produced only after each sensor
         * has reported at least once.
         */
        private boolean gotAccel = false;
        private boolean gotMagn = false;
        private List listeners = new CopyOnWriteArrayList();

        /**
         * Shared between the sensor callback and the timer thread. Every access synchronizes on
         * the list itself.
         */
        private final List lastReadings = new ArrayList();
        private Timer roundRobin = null;

        // Every 500 ms, averages the collected headings and passes the mean to the listeners
        private void startTimer(){
            roundRobin = new Timer();
            roundRobin.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When no readings arrived since the last tick, result stays 0 and listeners
                    // still receive 0.
                    float result = 0f;
                    synchronized (lastReadings){
                        int i = lastReadings.size();
                        if(i > 0){
                            // Uses a circular mean so headings that wrap around north average
                            // correctly. For 350 and 10, the sines cancel to 0 and the cosines sum
                            // to about 1.97, so atan2 gives 0°, where a plain mean would give
                            // 180°.
                            double sumSin = 0, sumCos = 0;
                            for(float val: (List<Float>)lastReadings){
                                sumSin += Math.sin(Math.toRadians(val));
                                sumCos += Math.cos(Math.toRadians(val));
                            }
                            // atan2 yields -180..180 degrees. Adding 360 and taking the remainder
                            // maps this to 0..360, so -90 becomes 270.
                            result = (float)((Math.toDegrees(Math.atan2(sumSin, sumCos)) + 360) % 360);
                            // Cleared so that each tick averages only the readings taken since the
                            // previous tick.
                            lastReadings.clear();
                        }
                    }
                    for(ThresholdCallback cb: (List<ThresholdCallback>)listeners){
                        cb.onThreshold(result);
                    }
                }
            }, 500, 500);
        }

        /**
         * Duplicate callbacks are ignored. The timer is created only when none is running.
         */
        void addListener(ThresholdCallback callback){
            if(!listeners.contains(callback)){
                listeners.add(callback);
            }

            if(roundRobin == null)
                startTimer();
        }

        /**
         * Cancels and drops the timer even when other listeners remain registered. The next
         * addListener starts a new timer.
         */
        void removeListener(ThresholdCallback callback){
            if(listeners.contains(callback)){
                listeners.remove(callback);
            }

            roundRobin.cancel();
            roundRobin = null;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Listeners get onExpired only for the unreliable, low and medium states. Any other
            // accuracy value triggers nothing.
            if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                for(ThresholdCallback cb: (List<ThresholdCallback>)listeners){
                    cb.onExpired();
                }
            }
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The values are copied into the tracker's own arrays, so the latest reading of
                // each sensor is kept across events.
                System.arraycopy(event.values, 0, accel, 0, event.values.length);
                gotAccel = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnet, 0, event.values.length);
                gotMagn = true;
            }

            if(gotAccel && gotMagn){

                // No inclination matrix is requested, so null is passed for it.
                SensorManager.getRotationMatrix(rot, null, accel, magnet);
                SensorManager.getOrientation(rot, or);

                // or[0] is the azimuth in radians, from -π to π. Converting to degrees and
                // wrapping gives 0..360, so -π/2 becomes -90 and then 270.
                float orientation = (float)(Math.toDegrees(or[0]) + 360) % 360;

                synchronized (lastReadings){
                    lastReadings.add(orientation);
                }
            }
        }

    }

    /**
     * Returns the enclosing AppContext instance.
     */
    public class ControllerSupplierImpl implements ControllerSupplier {
        @Override
        public ControllerInterface getController() {
            return AppContext.this;
        }
    }

    /**
     * Null before any AppContext is constructed and again after shutdown.
     */
    public static ControllerSupplier getControllerProvider(){
        return controllerProvider;
    }

    public void onCreate(){

    }

    public void onPause(){

    }

    public void showHome(){
        currentScreen = Screen.Home;
    }

    public void showConfig(){
        currentScreen = Screen.Config;
    }

    public void startBattery(){
        this.batteryController.shutdown();
    }

    /**
     * The stop methods return currentScreen to Home. The matching show methods initialize their
     * controller with the given Context before switching the screen.
     */
    public void stopBattery(){
        this.batteryController.finish();
        currentScreen = Screen.Home;
    }

    public void showBattery(Context owner){
        this.batteryController.initialize(owner);
        currentScreen = Screen.Battery;
    }

    public void startHub(){
        hubController.release();
    }

    public void stopHub(){
        hubController.pause();
        currentScreen = Screen.Home;
    }

    public void showHub(Context owner){
        hubController.initialize(owner);
        currentScreen = Screen.Hub;
    }

    public void startSolar(){
        solarController.stop();
    }

    public void stopSolar(){
        solarController.pause();
        currentScreen = Screen.Home;
    }

    public void showSolar(Context owner){
        solarController.init(owner);
        currentScreen = Screen.Solar;
    }

    public void onStop(){

    }

    /**
     * Registers both sensors at normal delay, adds stCallback to the tracker (which starts the
     * averaging timer when none runs), and starts location tracking with ltCallback.
     */
    public void startTools(ThresholdCallback stCallback, LocationCallback ltCallback){
        sensorManager.registerListener(sensorTracker, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorTracker, magSensorRef, SensorManager.SENSOR_DELAY_NORMAL);
        currentScreen = Screen.Tools;

        sensorTracker.addListener(stCallback);
        sensorHub.setLocationCallback(ltCallback);
        sensorHub.start();
    }

    /**
     * Undoes startTools in the reverse direction. removeListener also cancels the averaging timer.
     */
    public void stopTools(ThresholdCallback cb){
        currentScreen = Screen.Home;

        sensorTracker.removeListener(cb);
        sensorHub.clearCallbacks();
        sensorHub.stop();

        sensorManager.unregisterListener(sensorTracker, accelSensor);
        sensorManager.unregisterListener(sensorTracker, magSensorRef);
    }

    public void showTools(){
        currentScreen = Screen.Tools;
    }

    public void refreshAutoSat(){
        this.autoSatController.destroySession();
    }

    /**
     * autoSatController serves as both the ThresholdCallback and the LocationCallback, so it is
     * removed from the tracker here and the location callbacks are cleared.
     */
    public void stopAutoSat(){
        this.autoSatController.shutdown();
        currentScreen = Screen.Home;

        sensorTracker.removeListener(autoSatController);
        sensorHub.clearCallbacks();
        sensorHub.stop();

        sensorManager.unregisterListener(sensorTracker, accelSensor);
        sensorManager.unregisterListener(sensorTracker, magSensorRef);
    }

    /**
     * The same sensor and location wiring as startTools, with autoSatController receiving both
     * headings and locations. The controller is initialized before the screen switches.
     */
    public void startAutoSat(Context owner){
        sensorManager.registerListener(sensorTracker, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorTracker, magSensorRef, SensorManager.SENSOR_DELAY_NORMAL);
        autoSatController.initialize(owner);
        currentScreen = Screen.AutoSat;

        sensorTracker.addListener(autoSatController);
        sensorHub.setLocationCallback(autoSatController);
        sensorHub.start();
    }

    public AsatController getAutoSatController(){
        return this.autoSatController;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    public BatteryController getBatteryController() {
        return batteryController;
    }

    public DataController getDataController(){
        return dataController;
    }

    public HubController getHubController() {
        return hubController;
    }

    /**
     * Home, Config, Tools and News have no case here, so they fall back to the application-wide
     * localStrings.
     */
    public LocalizedStringParser getCurrentStrings(){
        switch(this.currentScreen){
            case Hub:
                return hubController.getLocalizations();
            case AutoSat:
                return autoSatController.getLocalizerInstance();
            case PortSat:
                return portSatController.getLocalizer();
            case Battery:
                return batteryController.getLocalizer();
            case Solar:
                return solarController.getLocalizationsFile();
            default:
                return localStrings;
        }
    }

    /**
     * Home, Config, Tools and News return the label unchanged. Every other screen looks the label
     * up in its controller's store.
     */
    public String translate(String label){
        switch(currentScreen){
            case Home: break;
            case Hub: return hubController.getStore().getHubName(label);
            case AutoSat: return autoSatController.getDataStore().getSatName(label);
            case PortSat: return portSatController.getPreferences().getSatName(label);
            case Battery: return batteryController.getDataController().getBatteryName(label);
            case Solar: return solarController.getCache().getSolarValue(label);
        }
        return label;
    }

    public PSatController getPortSatController() {
        return portSatController;
    }

    /**
     * The culture of whichever parser getCurrentStrings selects for the current screen.
     */
    public String getCurrentLanguage(){
        return this.getCurrentStrings().getCulture();
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Only the Hub screen has an identifier. Every other screen yields null.
     */
    public String getHubIdentifier(){
        String val;
        switch (currentScreen){
            case Hub:
                val = hubController.getStore().getHubSmsNum();
                break;
            default:
                val = null;
        }
        return val;
    }

    public SolarController getSolarController() {
        return solarController;
    }

    public LocalizedStringParser getStrings(){
        return localStrings;
    }

    public void resetScreen() {
        currentScreen = Screen.Home;
    }

    public void showNews() {
        currentScreen = Screen.News;
    }

    /**
     * Drops one DataController reference, nulls every controller and clears the holder, so the
     * next HomeActivity builds a new AppContext. Most methods of this object cannot be used
     * afterwards.
     */
    public void shutdown(){
        if (this.bleManager != null)
            this.bleManager.destroy();
        controllerProvider = null;
        // Runs before the field is nulled. DataController closes its database only when this
        // release drops its hold count to zero.
        this.dataController.release();
        hubController = null;
        autoSatController = null;
        portSatController = null;
        batteryController = null;
        solarController = null;
        localStrings = null;
        dataController = null;
        bleManager = null;
        Log.i("AppController", "Killing Northwind App");
    }


    public void refreshPortSat(){
        portSatController.shutdown();
    }

    public void stopPortSat(){
        portSatController.stop();
        currentScreen = Screen.Home;

        sensorTracker.removeListener(portSatController);
        sensorHub.clearCallbacks();
        sensorHub.stop();

        sensorManager.unregisterListener(sensorTracker, accelSensor);
        sensorManager.unregisterListener(sensorTracker, magSensorRef);
    }

    /**
     * Mirrors startAutoSat, with portSatController as both the heading listener and the location
     * callback.
     */
    public void startPortSat(Context owner){
        sensorManager.registerListener(sensorTracker, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorTracker, magSensorRef, SensorManager.SENSOR_DELAY_NORMAL);
        portSatController.init(owner);
        currentScreen = Screen.PortSat;

        sensorTracker.addListener(portSatController);
        sensorHub.setLocationCallback(portSatController);
        sensorHub.start();
    }

    public void sendBytes(byte[] buffer){
        this.bleManager.sendData(buffer);
    }

    public void sendChars(char[] buffer){
        byte[] bBuff = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++){
            bBuff[i] = (byte)buffer[i];
        }
        this.sendBytes(bBuff);
    }
}
