package battery;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleManager;
import com.cylavik.app.telecohub.view.batt.BatteryMainActivity;

import app.AppContext;
import app.ControllerListener;
import app.Loadable;
import app.Screen;
import app.lannevex.LocalizedLabel;
import app.core.LocalizedStringParser;

import ble.BleEventListener;
import ble.ByteDataCallback;

import comm.frame.Frame;

import device.data.TelemetryDevice;
import device.data.TelemetrySource;

import drawer.DrawerHelper;

import messaging.MessageSender;
import messaging.MessageSenderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles all battery interaction: BLE, parsing of the serial stream, receiving
 * status data, ...
 *
 */
public class BatteryController implements BleEventListener, ByteDataCallback, TelemetrySource.TelemetryListener {

    private BatteryDataController dataController;
    private boolean disconnecting, closed, searchScheduled, autoSelected, running;
    private boolean suspended;
    private boolean dbAcquired;
    private LocalizedLabel batteryToConnect, pendingBattery;
    private TelemetrySource transport;
    private Lock lock;
    private DrawerHelper drawerHelper;
    private Activity activity;
    private Timer timer;
    private BatteryCallback callback;
    private BleManager bleManager;
    private Loadable listView;
    private ControllerListener listener;
    private AppContext appConfig = (AppContext)AppContext.getControllerProvider().getController();
    private LocalizedStringParser localizer;
    private MessageSender messageSender;

    /**
     * Creates an instance with unloaded configuration.
     *
     * @param context The application context.
     */
    public BatteryController(final Context context) {
        // The database is not opened here; initialize() acquires it and shutdown() or a closed
        // onReset2() releases it.
        dataController = new BatteryDataController(context);
    }

    /**
     * Schedules a timer to connect to the pending battery.
     */
    private void scheduleSearch() {
        // Fallback connection: after 5 seconds the timer connects to whatever pendingBattery holds
        // then. onScanStarted cancels it if the last connected battery shows up first.
        final Timer searchTimer = new Timer();
        timer = searchTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                searchTimer.cancel();
                connectPending();
            }
        }, 5 * 1000);
    }

    /**
     * Schedules a timer to check if the BLE manager is ready.
     */
    private void scheduleDisconnectCheck() {
        // Runs 10 seconds after the battery went idle. It reports an unready BLE bridge only while
        // still running, so a stop or timeout in between keeps it quiet.
        final Timer checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkTimer.cancel();
                List<Object> errors = new ArrayList<>();
                if (!bleManager.isPrimaryServiceReady()) {
                    errors.add(appConfig.getStrings().getStringForCulture("err_service_bridge", localizer.getCulture()));
                }
                if (running) {
                    if (!bleManager.isPrimaryServiceReady())
                        bleManager.resetConnection();

                    if (errors.size() > 0 && listener != null)
                        listener.onItems(errors);
                }
            }
        }, 10 * 1000);
    }

    /**
     * Connects to the pending battery that was scheduled to be connected to.
     */
    private void connectPending() {
        // Runs on the timer thread. The lock makes it read the latest pendingBattery written by
        // onScanStarted.
        lock.lock();
        try {
            if (pendingBattery == null || !searchScheduled)
                return;
            // Storing the key first lets a later scan pick this battery directly instead of
            // waiting for the fallback timer.
            dataController.setLastConnected(pendingBattery.getKey());
            searchScheduled = false;
            // Stops onScanStarted from choosing another battery while this connection is in
            // progress.
            autoSelected = true;
            if (listener != null)
                listener.onItem(pendingBattery);

            bleManager.connectDevice(pendingBattery, false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Notification that the battery device has been connected.
     */
    @Override
    public void onConnected2() {
        if (listener != null)
            listener.onConnect();
    }

    /**
     * Gets the currently connected battery.
     *
     * @return The current battery.
     */
    public LocalizedLabel getCurrentBattery() {
        return bleManager.getDevice();
    }

    /**
     * Notification that the battery device has been disconnected.
     */
    @Override
    public void onDisconnected2() {
        if (listView != null)
            listView.load();

        if (listener != null)
            listener.onDisconnect();
    }

    /**
     * Notifies the controller that a device is not valid for handling.
     *
     * @param error The error message to display.
     */
    @Override
    public void onAddressChanged(String error) {
        // A rejected device clears both the automatic and the user choice, so the next scan starts
        // selection from scratch.
        autoSelected = searchScheduled = false;
        pendingBattery = batteryToConnect = null;
        if (listener != null) {
            List<Object> errors = new ArrayList<>();
            // The error is a localization key, translated in the current culture.
            errors.add(appConfig.getStrings().getStringForCulture(error, localizer.getCulture()));
            listener.onItems(errors);
        }
    }

    /**
     * Gets the state manager associated with this controller.
     *
     * @return The controller state data helper object.
     */
    public BatteryDataController getDataController() {
        return dataController;
    }

    /**
     * Notifies the controller that scanning for BLE devices has started.
     */
    @Override
    public void onScanStarted() {
        // With a list view attached, the user chooses from all devices and no automatic selection
        // happens. Otherwise selection runs once until autoSelected is cleared.
        Collection<LocalizedLabel> devices = bleManager.getScannedDevices();
        if (listView != null) {
            listView.loadAll(devices);
        } else if (!autoSelected) {
            // Only devices whose name starts with "PREMIUM" are candidates. Unnamed devices are
            // skipped.
            List<LocalizedLabel> batteryDeviceList = new ArrayList<>();
            for (LocalizedLabel device : devices)
                if (device.getName() != null && device.getName().startsWith("PREMIUM"))
                    batteryDeviceList.add(device);

            // This local shadows the field. It ends up holding the last candidate whose key equals
            // the stored last connected key, or null.
            LocalizedLabel pendingBattery = null;
            for (LocalizedLabel battery : batteryDeviceList) {
                String lastDevice = dataController.getLastConnected();
                if (lastDevice != null && lastDevice.equals(battery.getKey()))
                    pendingBattery = battery;
            }

            // The last connected battery was found, so it connects now. If the fallback timer is
            // pending, it is cancelled so it does not connect a second time.
            if (pendingBattery != null) {
                if (!searchScheduled) {
                    autoSelected = true;
                    if (listener != null)
                        listener.onItem(pendingBattery);

                } else {
                    lock.lock();
                    try {
                        if (!searchScheduled)
                            return;
                        this.pendingBattery = pendingBattery;
                        timer.cancel();
                        searchScheduled = false;
                        autoSelected = true;
                    } finally {
                        lock.unlock();
                    }
                    if (listener != null)
                        listener.onItem(pendingBattery);
                }
                bleManager.connectDevice(pendingBattery, false);
            } else if (batteryDeviceList.size() > 0) {
                if (!searchScheduled) {
                    scheduleSearch();
                    searchScheduled = true;
                }
                lock.lock();
                try {
                    this.pendingBattery = batteryDeviceList.get(0);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Sets up a drawer using the current activity and the provided drawer
     * layout.
     *
     * @param activity
     *            The current activity, used to find drawer view and locate UI
     *            objects.
     * @param drawerLayout
     *            The drawer beneath the content.
     * @return The controller associated with this drawer.
     */
    public DrawerHelper setupDrawer(Activity activity, DrawerLayout drawerLayout) {
        // Only BatteryMainActivity gets a new helper. Other activities reuse the helper created
        // before.
        if (activity instanceof BatteryMainActivity)
            drawerHelper = new DrawerHelper(activity);

        drawerHelper.attach(activity, drawerLayout);
        return drawerHelper;
    }

    /**
     * Gets the displayed string localizer.
     *
     * @return The string localizer.
     */
    public LocalizedStringParser getLocalizer() {
        return localizer;
    }

    public boolean hasBleManager() {
        return bleManager != null;
    }

    /**
     * Gets a value indicating if the BLE device is connected.
     *
     * @return <code>true</code> if connected; otherwise <code>false</code>.
     */
    public boolean isDeviceReady() {
        return bleManager != null && bleManager.isBluetoothEnabled();
    }

    /**
     * Used to determine if the controller has been finished.
     *
     * @return <code>true</code> if the controller was finished;
     *         otherwise <code>false</code>.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Gets a value indicating if the controller has been suspended.
     *
     * @return <code>true</code> if the controller is suspended; otherwise
     *         <code>false</code>.
     */
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Checks if there is no battery selected for connection attempt.
     *
     * @return <code>true</code> if there is no pending battery; otherwise
     *         <code>false</code>.
     */
    public boolean hasNoPendingBattery() {
        // This checks the user-chosen battery, not the pendingBattery picked during scanning.
        return batteryToConnect == null;
    }

    /**
     * Shutdown this object.
     */
    public void shutdown() {
        if (bleManager != null) {
            bleManager.unregisterReceivers();
            bleManager.clearListener();
            bleManager.clearByteDataCallback();
        }
        messageSender = null;
        transport = null;
        // Balances the acquire() in initialize().
        if (dbAcquired) { dataController.release(); dbAcquired = false; }
        Log.i("BatteryController", "Killing Acme Battery");
    }

    /**
     * Gets this controller ready for operation.
     *
     * @param context
     *            The application context.
     */
    public void initialize(Context context) {
        // The database must be open before getLanguage() below reads it.
        dataController.acquire();
        dbAcquired = true;

        activity = null;
        try {
            localizer = new LocalizedStringParser(context.getResources().openRawResource(R.raw.batt_localizations));
        } catch (Exception e) {
            // An empty parser keeps localizer non-null, so setCulture and later lookups still
            // work.
            localizer = new LocalizedStringParser();
            Log.e("BatteryController", e.getMessage(), e);
        }
        localizer.setCulture(dataController.getLanguage());
        // May be null; hasBleManager() reports this. Most other methods call it without a check.
        bleManager = appConfig.getBleManager();
        if (bleManager != null) {
            bleManager.registerReceivers();
            bleManager.setScreen(Screen.Battery);
            bleManager.setEventListener(this);
            bleManager.setByteDataCallback(this);
        }
        batteryToConnect = null;
        disconnecting = false;
        autoSelected = false;
        suspended = false;
        running = false;
        searchScheduled = false;
        lock = new ReentrantLock();
        pendingBattery = null;
        closed = false;
        messageSender = new MessageSenderImpl();
        listView = null;
        // Built after messageSender, which it is given.
        transport = new TelemetryDevice(messageSender);
        transport.setListener(this);
    }

    /**
     * Stops the connection and restarts scanning after a short delay.
     */
    public void restartAfterDelay() {
        // After 1.5 seconds scanning restarts with autoSelected set, so scan results are not
        // auto-connected. running is cleared so a pending disconnect check stays silent.
        stopConnection(false);
        final Timer restartTimer = new Timer();
        restartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                restartTimer.cancel();
                lock.lock();
                try {
                    searchScheduled = false;
                    autoSelected = true;
                    running = false;
                    bleManager.resetGatt();
                } finally {
                    lock.unlock();
                }
            }
        }, 1500);
    }

    /**
     * Clears the listener used in connect/disconnect.
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Clears the callback used in data updates.
     */
    public void clearCallback() {
        callback = null;
    }

    /**
     * Attempts to reset the transport.
     */
    public void resetTransport() {
        if (transport != null)
            transport.reset();
    }

    /**
     * Attach a new activity for listening.
     *
     * @param activity
     *            The new activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (messageSender != null)
            messageSender.attachActivity(activity);
    }

    /**
     * Sets or clears the listener used for connect/disconnect notifications.
     *
     * @param listener
     *            The new listener, or <code>null</code>.
     */
    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets or clears the callback used for data updates.
     *
     * @param callback
     *            The new listener, or <code>null</code>.
     */
    public void setCallback(BatteryCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets whether the controller is suspended.
     *
     * @param suspended
     *            <code>true</code> if suspended; otherwise <code>false</code>.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Sets the battery to connect to when it is found by the scanner.
     *
     * @param battery
     *            The new pending battery value, or <code>null</code>.
     */
    public void setPendingBattery(LocalizedLabel battery) {
        batteryToConnect = battery;
    }

    /**
     * Detach any view used to show the scanned results.
     */
    public void detachListView() {
        attachListView(null);
    }

    /**
     * Attach a new view used to display the scanned results.
     *
     * @param fragment
     *            The new view to attach.
     */
    public void attachListView(Loadable fragment) {
        listView = fragment;
        // Applied on every attach and detach, since detachListView() passes null through here.
        bleManager.setScanDuration(10000);
    }

    /**
     * Receives notification that data is updated.
     */
    @Override
    public void onUpdate() {
        if (callback != null)
            callback.onUpdate();
    }

    /**
     * Receives notification of data received from the BLE manager.
     */
    @Override
    public void onBytes(byte[] bytes) {
        // Raw BLE bytes go to the transport for frame parsing. Its parsed updates come back
        // through onUpdate.
        transport.receiveData(bytes);
    }

    /**
     * Stops the BLE scan.
     */
    public void requestData() {
        bleManager.stopScanning();
    }

    /**
     * Connects to the current battery and sets it as the last connected battery
     * in settings.
     */
    public void connectSelected() {
        if (listener != null)
            listener.onItem(batteryToConnect);

        // batteryToConnect must be set before this call. Its key is stored so later scans
        // reconnect to it automatically.
        dataController.setLastConnected(batteryToConnect.getKey());
        bleManager.connectDevice(batteryToConnect);
    }

    /**
     * Detach the currently associated drawer helper.
     */
    public void detachDrawer() {
        drawerHelper.detach();
    }

    /**
     * Notifies the controller that status data has been received.
     */
    @Override
    public void onStatus(Frame status) {
    }

    /**
     * Determines if the controller may be safely resumed.
     *
     * @return <code>true</code> if resume is safe; otherwise <code>false</code>.
     */
    public boolean canResume() {
        // True only after onIdle2() and before any stopConnection().
        return !disconnecting && running;
    }

    /**
     * Completes activity termination.
     */
    public void finish() {
        // The listener is cleared first, so no data updates arrive while closing. closed makes the
        // next onReset2() detach from BLE and release the database.
        transport.clearListener();
        disconnecting = true;
        closed = true;
        if (suspended)
            pause();
    }

    /**
     * Notification carrying a text; ignored by this controller.
     */
    @Override
    public void onWarning(String message) {
    }

    /**
     * Stops activity used to cleanly suspend activity.
     */
    public void pause() {
        stopConnection(true);
    }

    /**
     * Notification that the BLE device scan has stopped.
     */
    @Override
    public void onScanStopped() {
        if (listener != null)
            listener.onStart();
    }

    /**
     * Notification that the battery device is ready.
     */
    @Override
    public void onReady2() {
    }

    /**
     * Shutdown the BLE connection if it exists;
     *
     * @param unload
     *            Also send reset message.
     */
    public void stopConnection(final boolean unload) {
        // Set before onReset2() runs, so the user-chosen battery survives this reset.
        disconnecting = true;
        bleManager.resetConnection();
        if (unload)
            onReset2();
    }

    /**
     * Notification that the connection to the battery timed out.
     */
    @Override
    public void onTimeout2() {
        requestData();
        if (listener != null)
            listener.onReset();

        // Cleared last, so the disconnect check scheduled by onIdle2() reports nothing.
        running = false;
    }

    /**
     * Notification that a battery disconnected and the connection was
     * cleaned up.
     */
    @Override
    public void onReset2() {
        autoSelected = searchScheduled = false;
        pendingBattery = null;

        // Only a reset not caused by stopConnection() forgets the user-chosen battery.
        if (!disconnecting)
            batteryToConnect = null;

        if (listener != null)
            listener.onDone();

        // After finish(), BLE events stop reaching this controller and its database reference is
        // released.
        if (closed) {
            bleManager.setEventListener(null);
            bleManager.setByteDataCallback(null);
            if (dbAcquired) { dataController.release(); dbAcquired = false; }
        }
    }

    public TelemetrySource getTransport() {
        return transport;
    }

    /**
     * Notification that the battery device sent a text message.
     */
    @Override
    public void onMessage(String text) {
    }

    /**
     * Notification that the battery is in idle state.
     */
    @Override
    public void onIdle2() {
        // Idle means connected and settled: selection state is cleared, running enables
        // canResume(), and a 10 second readiness check is scheduled.
        autoSelected = searchScheduled = false;
        pendingBattery = batteryToConnect = null;

        running = true;
        if (listView != null)
            listView.load();

        if (listener != null)
            listener.onError();

        requestData();
        disconnecting = false;
        scheduleDisconnectCheck();
    }

}
