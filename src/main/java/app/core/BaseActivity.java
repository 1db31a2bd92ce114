/*
 * Turns events from six listener interfaces into overridable hook methods that run on the main
 * thread. onCreate builds one poster per interface. Each poster holds a Handler on the activity's
 * main looper and, when one of its listener methods is called from any thread, posts a call to the
 * matching hook. Hooks do nothing by default, so a subclass overrides only the ones it needs.
 * Posted hooks run one at a time on the main thread in posting order. The posters exist only after
 * onCreate, so nothing can be handed out before then.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

import app.ControllerListener;
import app.bootloader.HubListener;
import app.bootloader2.ModuleListener;
import app.psat.SensorListener;
import app.readyevents.SolarEventListener;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import battery.BatteryCallback;

public abstract class BaseActivity extends Activity {
    /**
     * Protected so subclasses can pass each poster on as the listener for its interface; all six
     * are null until onCreate assigns them.
     */
    protected DevicePoster devicePoster;
    protected ModulePoster modulePoster;
    protected ReadyPoster readyPoster;
    protected RefreshPoster refreshPoster;
    protected SatellitePoster satellitePoster;
    protected SensorPoster sensorPoster;

    /**
     * Device hooks are empty defaults that DevicePoster runs on the main thread; the pairing of
     * listener calls to these hooks is set there.
     */
    protected void onDeviceBound() {
    }

    protected void onDeviceBusy() {
    }

    protected void onDeviceClosed() {
    }

    protected void onDeviceConnected() {
    }

    protected void onDeviceDisconnected() {
    }

    protected void onDeviceFault() {
    }

    protected void onDeviceIdle() {
    }

    protected void onDeviceLocked() {
    }

    protected void onDeviceMoved() {
    }

    protected void onDeviceOpened() {
    }

    protected void onDeviceRenamed() {
    }

    protected void onDeviceReset() {
    }

    protected void onDeviceSynced() {
    }

    protected void onDeviceTimeout() {
    }

    protected void onDeviceUnlocked() {
    }

    protected void onDeviceUpdated() {
    }

    /**
     * Shared sink for popup messages: DevicePoster.select, ModulePoster.onInfoReceived,
     * ReadyPoster.select, RefreshPoster.select and SensorPoster.onInfoReceived all post here, so
     * an override sees messages from five sources without knowing which one sent each.
     */
    protected void onInfoReceived(PopupMessage popupMessage) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires super.onCreate to be called; the posters are built after it, and
        // each uses this activity only to reach its main looper.
        super.onCreate(savedInstanceState);
        // The posters do not reference each other, so their creation order has no effect; each run
        // of onCreate replaces all six with new instances.
        satellitePoster = new SatellitePoster(this);
        devicePoster = new DevicePoster(this);
        modulePoster = new ModulePoster(this);
        sensorPoster = new SensorPoster(this);
        refreshPoster = new RefreshPoster(this);
        readyPoster = new ReadyPoster(this);
    }

    /**
     * Module hooks are reached one-to-one by name from ModulePoster, e.g. the listener's
     * onModulePaused runs this class's onModulePaused.
     */
    protected void onModuleAttached() {
    }

    protected void onModuleBusy() {
    }

    protected void onModuleCancelled() {
    }

    protected void onModuleDetached() {
    }

    protected void onModuleError() {
    }

    protected void onModuleIdle() {
    }

    protected void onModuleInit() {
    }

    protected void onModulePaused() {
    }

    protected void onModuleReset() {
    }

    protected void onModuleResumed() {
    }

    protected void onModuleRestored() {
    }

    protected void onModuleStarted() {
    }

    /**
     * Receives the int from ModulePoster.onModuleStateChanged unchanged, on the main thread.
     */
    protected void onModuleStateChanged(int modulePower) {
    }

    protected void onModuleStopped() {
    }

    protected void onModuleUpdated() {
    }

    /**
     * Runs when ReadyPoster gets onSolarEvent.
     */
    protected void onReadyChanged() {
    }

    /**
     * Runs when RefreshPoster gets onUpdate.
     */
    protected void onRefreshRequested() {
    }

    /**
     * Satellite hooks are reached through SatellitePoster under other event names: onConnect runs
     * onSatelliteCleared, onDisconnect onSatelliteRefreshed, onDone onSatelliteSaved, onError
     * onSatelliteRemoved, onReset onSatelliteUpdating, onStart onSatelliteReady and onStop
     * onSatelliteStopped.
     */
    protected void onSatelliteCleared() {
    }

    protected void onSatelliteInfo(LocalizedLabel localizedLabel) {
    }

    /**
     * Gets the list object that was passed to SatellitePoster.onItems, delivered later on the main
     * thread.
     */
    protected void onSatelliteList(List<String> list) {
    }

    protected void onSatelliteReady() {
    }

    protected void onSatelliteRefreshed() {
    }

    protected void onSatelliteRemoved() {
    }

    protected void onSatelliteSaved() {
    }

    protected void onSatelliteStopped() {
    }

    protected void onSatelliteUpdating() {
    }

    /**
     * Sensor hooks are reached one-to-one by name from SensorPoster.
     */
    protected void onSensorBusy() {
    }

    protected void onSensorCalibrated() {
    }

    protected void onSensorCleared() {
    }

    /**
     * The int comes unchanged from SensorPoster.onSensorCodeChanged.
     */
    protected void onSensorCodeChanged(int ret) {
    }

    protected void onSensorDisabled() {
    }

    protected void onSensorEnabled() {
    }

    protected void onSensorError() {
    }

    protected void onSensorFound() {
    }

    protected void onSensorIdle() {
    }

    protected void onSensorLost() {
    }

    protected void onSensorReading() {
    }

    protected void onSensorSaved() {
    }

    protected void onSensorTimeout() {
    }

    protected void onSensorUpdated() {
    }

    // Each poster forwards listener callbacks to the activity on the main thread.
    private class DevicePoster implements HubListener {
        /**
         * Bound to the main looper, so posted hooks run on the main thread whatever thread called
         * the listener method; the listener call itself returns at once without waiting for the
         * hook.
         */
        private final Handler handler;

        private DevicePoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        /**
         * Lets the posted lambda in select pass its captured message to the activity hook
         * onInfoReceived.
         */
        private void dispatchInfo(PopupMessage info) {
            BaseActivity.this.onInfoReceived(info);
        }

        @Override
        public void onPulse() {
            // Listener calls are paired with device hooks in alphabetical hook order, not by
            // matching names: onPulse runs onDeviceBound, onOpen runs onDeviceConnected, onTimeout
            // runs onDeviceOpened, onClose runs onDeviceReset and onRegistrationChanged runs
            // onDeviceTimeout.
            handler.post(BaseActivity.this::onDeviceBound);
        }

        @Override
        public void onError() {
            handler.post(BaseActivity.this::onDeviceBusy);
        }

        @Override
        public void onBatteryStatus() {
            handler.post(BaseActivity.this::onDeviceClosed);
        }

        @Override
        public void onOpen() {
            handler.post(BaseActivity.this::onDeviceConnected);
        }

        @Override
        public void onReset() {
            handler.post(BaseActivity.this::onDeviceDisconnected);
        }

        @Override
        public void onError2() {
            handler.post(BaseActivity.this::onDeviceFault);
        }

        @Override
        public void onClimaStatus() {
            handler.post(BaseActivity.this::onDeviceIdle);
        }

        @Override
        public void onSimChanged() {
            handler.post(BaseActivity.this::onDeviceLocked);
        }

        @Override
        public void onTrackerChanged() {
            handler.post(BaseActivity.this::onDeviceMoved);
        }

        @Override
        public void onTimeout() {
            handler.post(BaseActivity.this::onDeviceOpened);
        }

        @Override
        public void onAntennaStatus() {
            handler.post(BaseActivity.this::onDeviceRenamed);
        }

        @Override
        public void onClose() {
            handler.post(BaseActivity.this::onDeviceReset);
        }

        @Override
        public void onSignalChanged() {
            handler.post(BaseActivity.this::onDeviceSynced);
        }

        @Override
        public void onRegistrationChanged() {
            handler.post(BaseActivity.this::onDeviceTimeout);
        }

        @Override
        public void onConnected() {
            handler.post(BaseActivity.this::onDeviceUnlocked);
        }

        @Override
        public void onGeneratorStatus() {
            handler.post(BaseActivity.this::onDeviceUpdated);
        }

        @Override
        public void select(PopupMessage info) {
            // The message reference is captured now and delivered later, so the hook sees the
            // object as it is when the post runs, not as it was when select was called.
            handler.post(() -> dispatchInfo(info));
        }
    }

    /**
     * Forwards module events to the same-named activity hooks; because its own methods share those
     * names, each call is qualified with BaseActivity.this, since an unqualified onInfoReceived or
     * onModuleAttached would resolve to this poster's own method.
     */
    private class ModulePoster implements ModuleListener {
        private final Handler handler;

        private ModulePoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        /**
         * These helpers keep the posted lambdas short; each passes its captured argument straight
         * to the activity hook.
         */
        private void dispatchStateChanged(int power) {
            BaseActivity.this.onModuleStateChanged(power);
        }

        private void dispatchInfo(PopupMessage info) {
            BaseActivity.this.onInfoReceived(info);
        }

        @Override
        public void onModuleAttached() {
            handler.post(BaseActivity.this::onModuleAttached);
        }

        @Override
        public void onInfoReceived(PopupMessage info) {
            handler.post(() -> dispatchInfo(info));
        }

        @Override
        public void onModuleDetached() {
            handler.post(BaseActivity.this::onModuleDetached);
        }

        @Override
        public void onModuleStarted() {
            handler.post(BaseActivity.this::onModuleStarted);
        }

        @Override
        public void onModuleRestored() {
            handler.post(BaseActivity.this::onModuleRestored);
        }

        @Override
        public void onModuleStopped() {
            handler.post(BaseActivity.this::onModuleStopped);
        }

        @Override
        public void onModuleResumed() {
            handler.post(BaseActivity.this::onModuleResumed);
        }

        @Override
        public void onModulePaused() {
            handler.post(BaseActivity.this::onModulePaused);
        }

        @Override
        public void onModuleCancelled() {
            handler.post(BaseActivity.this::onModuleCancelled);
        }

        @Override
        public void onModuleInit() {
            handler.post(BaseActivity.this::onModuleInit);
        }

        @Override
        public void onModuleError() {
            handler.post(BaseActivity.this::onModuleError);
        }

        @Override
        public void onModuleStateChanged(int power) {
            // power is captured per call, so the hook gets the number from this call; e.g. posting
            // 3 and then 5 runs the hook with 3 and then 5.
            handler.post(() -> dispatchStateChanged(power));
        }

        @Override
        public void onModuleReset() {
            handler.post(BaseActivity.this::onModuleReset);
        }

        @Override
        public void onModuleBusy() {
            handler.post(BaseActivity.this::onModuleBusy);
        }

        @Override
        public void onModuleIdle() {
            handler.post(BaseActivity.this::onModuleIdle);
        }

        @Override
        public void onModuleUpdated() {
            handler.post(BaseActivity.this::onModuleUpdated);
        }
    }

    /**
     * Forwards two events: onSolarEvent becomes onReadyChanged, and select delivers popup messages
     * to onInfoReceived.
     */
    private class ReadyPoster implements SolarEventListener {
        private final Handler handler;

        private ReadyPoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        @Override
        public void onSolarEvent() {
            handler.post(BaseActivity.this::onReadyChanged);
        }

        @Override
        public void select(PopupMessage info) {
            handler.post(() -> BaseActivity.this.onInfoReceived(info));
        }
    }

    /**
     * Forwards onUpdate as onRefreshRequested and select to onInfoReceived.
     */
    private class RefreshPoster implements BatteryCallback {
        private final Handler handler;

        private RefreshPoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        @Override
        public void onUpdate() {
            handler.post(BaseActivity.this::onRefreshRequested);
        }

        @Override
        public void select(PopupMessage info) {
            handler.post(() -> BaseActivity.this.onInfoReceived(info));
        }
    }

    /**
     * Forwards satellite events to hooks with other names; it is the one poster with no
     * popup-message path, while onItem and onItems carry a label and a list.
     */
    private class SatellitePoster implements ControllerListener {
        private final Handler handler;

        private SatellitePoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        private void dispatchSatelliteInfo(LocalizedLabel info) {
            BaseActivity.this.onSatelliteInfo(info);
        }

        /**
         * Takes a raw List and hands it to onSatelliteList(List<String>) through an unchecked
         * conversion, so nothing here confirms the elements are strings.
         */
        private void dispatchSatelliteList(List list) {
            BaseActivity.this.onSatelliteList(list);
        }

        @Override
        public void onConnect() {
            handler.post(BaseActivity.this::onSatelliteCleared);
        }

        @Override
        public void onDisconnect() {
            handler.post(BaseActivity.this::onSatelliteRefreshed);
        }

        @Override
        public void onDone() {
            handler.post(BaseActivity.this::onSatelliteSaved);
        }

        @Override
        public void onError() {
            handler.post(BaseActivity.this::onSatelliteRemoved);
        }

        @Override
        public void onItem(LocalizedLabel info) {
            handler.post(() -> dispatchSatelliteInfo(info));
        }

        @Override
        public void onItems(List list) {
            handler.post(() -> dispatchSatelliteList(list));
        }

        @Override
        public void onReset() {
            handler.post(BaseActivity.this::onSatelliteUpdating);
        }

        @Override
        public void onStart() {
            handler.post(BaseActivity.this::onSatelliteReady);
        }

        @Override
        public void onStop() {
            handler.post(BaseActivity.this::onSatelliteStopped);
        }
    }

    /**
     * Forwards sensor events to same-named hooks; as in ModulePoster, its own onInfoReceived
     * shadows the activity hook, so dispatchInfo calls BaseActivity.this.onInfoReceived
     * explicitly.
     */
    private class SensorPoster implements SensorListener {
        private final Handler handler;

        private SensorPoster(Activity activity) {
            handler = new Handler(activity.getMainLooper());
        }

        private void dispatchCodeChanged(int code) {
            BaseActivity.this.onSensorCodeChanged(code);
        }

        private void dispatchInfo(PopupMessage info) {
            BaseActivity.this.onInfoReceived(info);
        }

        @Override
        public void onInfoReceived(PopupMessage info) {
            handler.post(() -> dispatchInfo(info));
        }

        @Override
        public void onSensorBusy() {
            handler.post(BaseActivity.this::onSensorBusy);
        }

        @Override
        public void onSensorCalibrated() {
            handler.post(BaseActivity.this::onSensorCalibrated);
        }

        @Override
        public void onSensorCleared() {
            handler.post(BaseActivity.this::onSensorCleared);
        }

        @Override
        public void onSensorCodeChanged(int code) {
            // code is captured per call, so each change posts its own value and the hook sees
            // every value in order.
            handler.post(() -> dispatchCodeChanged(code));
        }

        @Override
        public void onSensorDisabled() {
            handler.post(BaseActivity.this::onSensorDisabled);
        }

        @Override
        public void onSensorEnabled() {
            handler.post(BaseActivity.this::onSensorEnabled);
        }

        @Override
        public void onSensorError() {
            handler.post(BaseActivity.this::onSensorError);
        }

        @Override
        public void onSensorFound() {
            handler.post(BaseActivity.this::onSensorFound);
        }

        @Override
        public void onSensorIdle() {
            handler.post(BaseActivity.this::onSensorIdle);
        }

        @Override
        public void onSensorLost() {
            handler.post(BaseActivity.this::onSensorLost);
        }

        @Override
        public void onSensorReading() {
            handler.post(BaseActivity.this::onSensorReading);
        }

        @Override
        public void onSensorSaved() {
            handler.post(BaseActivity.this::onSensorSaved);
        }

        @Override
        public void onSensorTimeout() {
            handler.post(BaseActivity.this::onSensorTimeout);
        }

        @Override
        public void onSensorUpdated() {
            handler.post(BaseActivity.this::onSensorUpdated);
        }
    }
}
