/*
 * Links this screen to a solar charge controller over the shared BleManager. init opens the cache,
 * loads localized strings, registers this object as BLE event listener and byte callback, and
 * builds the protocol object. Incoming bytes go to the protocol, whose updates are relayed to the
 * SolarEventListener. Scan results drive automatic selection: among devices named "SolarLife…",
 * the one whose key matches the cached last connected key is connected at once; otherwise the
 * first match is connected by a 5-second timer. The flags linked and pending are shared by BLE
 * callbacks and timer threads, and the lock created in init guards them in the key steps.
 */
package app.readyevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleManager;
import com.cylavik.app.telecohub.view.solar.SolarMainActivity;

import app.AppContext;
import app.ControllerListener;
import app.Loadable;
import app.Screen;
import app.core.LocalizedStringParser;
import app.lannevex.LocalizedLabel;

import comm.frame.Frame;

import messaging.MessageSender;
import messaging.MessageSenderImpl;

import navigation.DrawerNavigationListener;

import ble.BleEventListener;
import ble.ByteDataCallback;

import solar.device.ChargeController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SolarController implements BleEventListener, ByteDataCallback, ChargeController.UpdateListener {

    private SolarDataCache cache;

    private Activity activity;

    /**
     * Read once at construction from the global controller provider; it supplies the BleManager
     * and the localized string tables used for error messages.
     */
    private AppContext settings = (AppContext) AppContext.getControllerProvider().getController();

    private BleManager bleController;
    /**
     * Created anew by each init, so init must run before connectToSolar, onScanStarted or restart
     * take it.
     */
    private Lock lock;
    private Loadable menuListener;

    private ControllerListener listener;

    private LocalizedLabel selectedDevice;
    private LocalizedLabel selectedDeviceCandidate;
    private ChargeController protocol;

    private boolean autoConnect;
    private boolean active;
    /**
     * linked means a connection to a chosen device has been started; pending means a scanned
     * device is waiting for the 5-second reconnect timer.
     */
    private boolean linked;
    private boolean pending;
    private boolean paused;
    /**
     * Set by pause; the next onReset2 then detaches this object from the BleManager and releases
     * the cache.
     */
    private boolean closed;
    /**
     * Marks that this controller holds one open count on the cache, so stop and onReset2 release
     * it at most once per init.
     */
    private boolean cacheOpen;

    private SolarEventListener callback;

    private MessageSender solarMenu;
    private DrawerNavigationListener drawer;

    private LocalizedStringParser localizations;

    private Timer reconnectTimer;

    public SolarController(Context context) {
        cache = new SolarDataCache(context);
    }

    /**
     * One-shot timer: after 5000 ms it runs connectToSolar on the timer thread; the reference is
     * kept so onScanStarted can cancel it when the remembered device appears.
     */
    private void scheduleReconnect() {
        final Timer timer = new Timer();
        reconnectTimer = timer;
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling its own timer lets the timer thread end after this single run.
                timer.cancel();
                connectToSolar();
            }
        }, 5000);
    }

    /**
     * Ten seconds after onIdle2, if the screen is still active and the primary service is not
     * ready, it resets the connection and passes the listener one localized error message.
     */
    private void scheduleErrorCheck() {
        final Timer errorTimer = new Timer();
        errorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                errorTimer.cancel();
                List<String> errors = new ArrayList<>();
                if (!bleController.isPrimaryServiceReady())
                    errors.add(settings.getStrings().getStringForCulture("err_service_bridge", localizations.getCulture()));

                if (active) {
                    if (!bleController.isPrimaryServiceReady()) {
                        bleController.resetConnection();
                    }
                    if (errors.size() > 0 && listener != null) {
                        listener.onItems(errors);
                    }
                }
            }
        }, 10000);
    }

    private void connectToSolar() {
        lock.lock();
        try {
            // pending may have been cleared since scheduling, by onScanStarted finding the
            // remembered device or by a reset, and then this delayed connect is dropped.
            if (!pending || selectedDevice == null) return;
            // Storing the key makes the next scan treat this device as the remembered one and
            // connect it without delay.
            cache.setLastConnected(selectedDevice.getKey());
            linked = true; pending = false;
            if (listener != null) listener.onItem(selectedDevice);
            bleController.connectDevice(selectedDevice, false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onConnected2() {
        if (listener != null) { listener.onConnect(); }
    }

    public SolarDataCache getCache() {
        return cache;
    }

    @Override
    public void onDisconnected2() {
        if (menuListener != null) {
            menuListener.load();
        }

        if (listener != null) {
            listener.onDisconnect();
        }
    }

    @Override
    public void onAddressChanged(String oldAddress) {
        // All selection state is dropped; oldAddress is then used as a string-table key in the
        // current culture.
        linked = false; pending = false;
        selectedDevice = null; selectedDeviceCandidate = null;

        if (listener != null) {
            List<String> devices = new ArrayList<>();
            devices.add(settings.getStrings().getStringForCulture(oldAddress, localizations.getCulture()));
            listener.onItems(devices);
        }
    }

    /**
     * Sets the drawer navigation listener to handle the device menu
     * @param activity {@code SolarMainActivity}
     * @param menuLayout {@code DrawerLayout}
     * @return {@code DrawerNavigationListener} The drawer navigation listener
     */
    public DrawerNavigationListener attachDrawer(Activity activity, DrawerLayout menuLayout) {
        // Only a SolarMainActivity gets a new listener; for other activities the drawer from an
        // earlier call is reused.
        if (activity instanceof SolarMainActivity)
            drawer = new DrawerNavigationListener(activity);
        drawer.attach(activity, menuLayout);
        return drawer;
    }

    @Override
    public void onScanStarted() {
        Collection<LocalizedLabel> devices = bleController.getScannedDevices();
        // While a menu is attached, every scanned device goes to the menu and nothing is connected
        // automatically.
        if (menuListener != null) {
            menuListener.loadAll(devices);
        } else if (!linked) {
            List<LocalizedLabel> buffer = new ArrayList<>();
            for (LocalizedLabel label : devices) {
                if (label.getName() != null && label.getName().startsWith("SolarLife")) {
                    buffer.add(label);
                }
            }

            LocalizedLabel loadedDevice = null;
            // If several filtered devices carry the remembered key, the last one wins.
            for (LocalizedLabel label : buffer) {
                String solarName = cache.getLastConnected();
                if (solarName != null && solarName.equals(label.getKey())) {
                    loadedDevice = label;
                }
            }

            if (loadedDevice != null) {
                lock.lock();
                try {
                    // Checked again under the lock, because the timer's connectToSolar may have
                    // linked a device since the unlocked check above.
                    if (linked) return;
                    if (!pending) { // Device found
                        linked = true;
                    } else { // Device reconnection
                        selectedDevice = loadedDevice;
                        reconnectTimer.cancel();
                        linked = true; pending = false;
                    }
                } finally {
                    lock.unlock();
                }
                if (listener != null) listener.onItem(loadedDevice);
                // The connect call runs after the lock is released, so BLE callbacks it triggers
                // do not wait on this thread.
                bleController.connectDevice(loadedDevice, false);
            } else if (buffer.size() > 0) {
                // The timer is armed only once; later scans just replace selectedDevice, so the
                // timer connects the first match of the latest scan.
                if (!pending) {
                    scheduleReconnect();
                    pending = true;
                }
                lock.lock();
                try {
                    selectedDevice = buffer.get(0);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    public ChargeController getProtocol() {
        return protocol;
    }

    public LocalizedStringParser getLocalizationsFile() {
        return localizations;
    }

    public boolean isBleReady() {
        return bleController != null;
    }

    /**
     * Reports only whether the Bluetooth adapter is enabled, not whether a device is linked.
     */
    public boolean isConnected() {
        return bleController != null && bleController.isBluetoothEnabled();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isAutoConnect() { return autoConnect; }

    public boolean hasNoSelectedDevice() {
        // Looks at the user-chosen candidate, not at the device picked by scanning.
        return selectedDeviceCandidate == null;
    }

    public void stop() {
        if (bleController != null) {
            bleController.unregisterReceivers();
            bleController.clearListener();
            bleController.clearByteDataCallback();
        }
        solarMenu = null;
        protocol = null;
        // Releases this controller's cache count only if init took one and onReset2 has not
        // already released it.
        if (cacheOpen) { cache.close(); cacheOpen = false; }
        Log.i("SolarController", "Killing Teleco Solar");
    }

    public void init(Context context) {
        // Opened first because getLanguage below reads the culture from it.
        cache.open();
        cacheOpen = true;

        activity = null;
        try {
            InputStream instream = context.getResources().openRawResource(R.raw.solar_localizations);
            localizations = new LocalizedStringParser(instream);
        } catch (Exception e){
            // Fall back to default localizations
            localizations = new LocalizedStringParser();
            // Without a readable raw resource the parser starts empty, so lookups depend on its
            // defaults.
            Log.e("SolarController", e.getMessage(), e);
        }
        localizations.setCulture(cache.getLanguage());

        bleController = settings.getBleManager();
        if (bleController != null) {
            bleController.registerReceivers();
            bleController.setScreen(Screen.Solar);
            bleController.setEventListener(this);
            bleController.setByteDataCallback(this);
        }

        selectedDeviceCandidate = null;
        paused = false;
        linked = false;
        autoConnect = false;
        active = false;
        pending = false;
        lock = new ReentrantLock();

        selectedDevice = null;
        closed = false;
        solarMenu = new MessageSenderImpl();
        menuListener = null;
        // The protocol writes through the same sender that setActivity later attaches to the
        // activity.
        protocol = new solar.device.SolarController((MessageSenderImpl) solarMenu);
        protocol.setListener(this);
    }

    public void restart() {
        // Passing false sets paused without calling onReset2, so the chosen candidate survives the
        // restart.
        disconnect(false);
        final Timer restartTimer = new Timer();
        restartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                restartTimer.cancel();
                lock.lock();
                try {
                    // linked is set true so onScanStarted does not start an automatic connect
                    // while the GATT is being reset.
                    pending = false; linked = true; active = false;
                    bleController.resetGatt();
                } finally {
                    lock.unlock();
                }
            }
        }, 1500);
    }

    public void clearListener() {
        listener = null;
    }

    public void clearCallback() {
        callback = null;
    }

    public void resetProtocol() {
        if (protocol != null)
            protocol.reset();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (solarMenu != null) {
            solarMenu.attachActivity(activity);
        }
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public void setCallback(SolarEventListener callback) {
        this.callback = callback;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setSelectedDevice(LocalizedLabel selectedDevice) {
        selectedDeviceCandidate = selectedDevice;
    }

    public void clearMenu() {
        setMenu(null);
    }

    public void setMenu(Loadable menuListener) {
        this.menuListener = menuListener;
        // The scan duration is set to 10000 ms even when the menu is cleared; bleController must
        // already exist.
        bleController.setScanDuration(10000);
    }

    @Override
    public void onUpdate() {
        if (callback != null) { callback.onSolarEvent(); }
    }

    @Override
    public void onBytes(byte[] data) {
        // The protocol parses the bytes and reports through onUpdate, which forwards to the
        // callback.
        protocol.receiveData(data);
    }

    public void requestSolarData() {
        // Only stops an ongoing scan; it sends nothing to the device.
        if (bleController != null) bleController.stopScanning();
    }

    public void closeDrawer() {
        drawer.finishCurrentIfNotMain();
    }

    public void connectSelected() {
        // Uses the candidate from setSelectedDevice, which must be set first, and remembers its
        // key for later automatic reconnects.
        if (listener != null) { listener.onItem(selectedDeviceCandidate); }
        cache.setLastConnected(selectedDeviceCandidate.getKey());
        bleController.connectDevice(selectedDeviceCandidate);
    }

    @Override
    public void onStatus(Frame status) {
    }

    public boolean isWaiting() {
        // True from onIdle2 until pause, disconnect or onTimeout2 clears it.
        return !paused && active;
    }

    public void pause() {
        protocol.clearListener();
        // Marking the module closed makes the next onReset2 detach BLE callbacks and close the cache.
        paused = true; closed = true;
        // With automatic connection on, resume disconnects at once, and the resulting onReset2
        // sees closed and detaches.
        if (autoConnect) { resume(); }
    }

    @Override
    public void onWarning(String warning) {
    }

    public void resume() {
        disconnect(true);
    }

    @Override
    public void onScanStopped() {
        if (listener != null) { listener.onStart(); }
    }

    @Override
    public void onReady2() {
    }

    public void disconnect(boolean notify) {
        // paused is set before the reset so onReset2 keeps the user's candidate.
        paused = true;
        bleController.resetConnection();
        if (notify) { onReset2(); }
    }

    @Override
    public void onTimeout2() {
        // Scanning stops and active is cleared, which also makes a pending error check skip its
        // reset.
        requestSolarData();
        if (listener != null) { listener.onReset(); }
        active = false;
    }

    @Override
    public void onReset2() {
        linked = false; pending = false;
        selectedDevice = null;
        // Example: after disconnect(true) paused is true, so the candidate stays for the next
        // connectSelected; an unprompted reset clears it.
        if (!paused) { selectedDeviceCandidate = null; }

        if (listener != null) { listener.onDone(); }

        // Once the module is closed, BLE events are no longer delivered here and this controller's
        // cache open count is released.
        if (closed) {
            bleController.setEventListener(null);
            bleController.setByteDataCallback(null);
            if (cacheOpen) { cache.close(); cacheOpen = false; }
        }
    }

    public LocalizedLabel getSelectedDevice() {
        // Returns the BleManager's current device, not this controller's selection fields.
        return bleController.getDevice();
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onIdle2() {
        linked = false; pending = false;
        selectedDevice = null; selectedDeviceCandidate = null;
        // active marks that the idle state was reached; scheduleErrorCheck and isWaiting depend on
        // it.
        active = true;

        if (menuListener != null) { menuListener.load(); }
        if (listener != null) { listener.onError(); }

        requestSolarData();
        paused = false;
        // Armed on every idle event, so repeated idle events each schedule their own 10-second
        // check.
        scheduleErrorCheck();
    }
}
