/*
 * Acts as the hub screen's controller between the BLE manager and an in-memory hub model. The
 * model is a session hub plus four peripheral models: antenna, air conditioner, generator and
 * meter. `initialize` wires this object in as listener for BLE, main-unit, modem, tracker and
 * relay events, and builds every model on one shared message sender. Scan results either hand
 * devices to a menu or pick a hub automatically, connecting the last-connected one at once or the
 * first match after a delay. Incoming status frames are routed to a model by their header, and
 * most device events are forwarded to the hub or state listener. The constructor, then
 * `initialize`, must run before other calls. `release` drops the models again. The flags and
 * `foundDevice` are shared with timer threads.
 */
package app.bootloader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleManager;
import com.cylavik.app.telecohub.view.hub.HubMainActivity;

import app.AppContext;
import app.ControllerListener;
import app.Loadable;
import app.Refreshable;
import app.Screen;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.ids.AppResourceIds;
import app.lannevex.HubKind;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import ble.BleEventListener;
import ble.ByteDataCallback;
import ble.ByteDataListener;
import comm.frame.Frame;
import device.peripherals.AirConditioner;
import device.peripherals.AirConditioner2;
import device.peripherals.Antenna;
import device.peripherals.AntennaController;
import device.peripherals.DeviceHub;
import device.peripherals.Generator;
import device.peripherals.GeneratorController;
import device.peripherals.GsmModem;
import device.peripherals.Hub;
import device.peripherals.MainUnit;
import device.peripherals.MeterDevice;
import device.peripherals.MeterDevice2;
import device.peripherals.RelayDevice;
import device.peripherals.Tracker;
import hub.navigation.HubNavigationListener;
import messaging.MessageSender;
import messaging.MessageSenderImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements every callback interface it registers for, so one instance receives BLE scan and
 * connection events, raw byte callbacks, and main-unit, modem, tracker and relay events.
 */
public class HubController implements BleEventListener, ByteDataCallback, MainUnit.StatusListener, GsmModem.GsmListener,
        Tracker.TrackerListener, RelayDevice.RelayEventListener {
    private AppContext config;
    /**
     * Persisted hub settings; acquired in `initialize`, released by `release`, and also by
     * `onReset2` once `pause` has set `releaseOnStop`.
     */
    private HubDataController store;
    /**
     * Created lazily by `getDialogs` and dropped by `release`.
     */
    private BootloaderSession dialogs;
    /**
     * The single sender shared by the session hub and all four peripheral models; `setActivity`
     * attaches the current activity to it.
     */
    private MessageSender dataSource;
    private DeviceHub session;

    private AntennaController antennaData;
    private AirConditioner2 climaData;
    private GeneratorController generatorData;
    private MeterDevice2 batteryData;
    /**
     * `foundDevice` is the scan candidate that the delayed connect uses, written under `lock`
     * because a timer thread reads it. `pendingDevice` is chosen by a caller and kept across
     * `onReset2` while paused.
     */
    private LocalizedLabel foundDevice, pendingDevice;
    private HubNavigationListener drawerMenu;
    private HubListener hubListener;
    private ControllerListener stateListener;
    private Loadable menuListener;
    private Refreshable statusListener;
    private LocalizedStringParser localizations;
    /**
     * Holds only the latest delayed-connect timer, so `onScanStarted` can cancel it when the
     * remembered hub shows up.
     */
    private Timer retryTimer;
    private BleManager bleController;
    /**
     * Created in `initialize`; guards `foundDevice` and the connect flags between timer threads
     * and BLE callbacks.
     */
    private Lock lock;
    private Activity activity;

    /**
     * `scanPending` is true while a delayed connect is scheduled and stops a second one being
     * scheduled. `connecting` is true once a connect was issued and makes `onScanStarted` stop
     * auto-selecting.
     */
    private boolean scanPending;
    private boolean connecting;
    private boolean paused;
    /**
     * Set by `onIdle2` and cleared by `onTimeout2` and `restartScan`; the 10 s error check acts
     * only while it is true.
     */
    private boolean started;
    private boolean autoReconnect;
    /**
     * Set by `pause`; makes the next `onReset2` detach the BLE callbacks and release the store.
     */
    private boolean releaseOnStop;
    /**
     * Name and type come from `onWarning` and `onMessage`, with null stored as ""; `isHubDetected`
     * compares them.
     */
    private String deviceName, deviceType, firmwareFileName;

    /**
     * Only obtains the app context and creates the store; the lock, models and listeners exist
     * only after `initialize`.
     */
    public HubController(Context context) {
        config = (AppContext) AppContext.getControllerProvider().getController();
        store = new HubDataController(context);
    }

    /**
     * The order matters: the store is acquired before its language is read, and the models are
     * built before listeners are added to them.
     */
    public void initialize(Context context) {
	    store.acquire();
	    activity = null;
	    drawerMenu = null;
	    
	    try {
	        // If the raw resource cannot be opened or parsed, an empty parser is used and the
	        // error is logged, so initialization continues.
	        localizations = new LocalizedStringParser(context.getResources().openRawResource(R.raw.hub_localizations));
	    }
	    catch (Exception ex) {
            localizations = new LocalizedStringParser();
            Log.e("HubController", ex.getMessage());
        }
	    localizations.setCulture(store.getAppLang());
        // With no BLE manager, this controller is not registered for any BLE callback.
        bleController = config.getBleManager();

        if (bleController != null) {
            bleController.registerReceivers();
	        bleController.setScreen(Screen.Hub);
			bleController.setEventListener(this);
            bleController.setByteDataCallback(this);
        }

        connecting = false;
        scanPending = false;
        foundDevice = null;
        pendingDevice = null;
        lock = new ReentrantLock();
        autoReconnect = false;
        paused = false;
        started = false;
		releaseOnStop = false;

        dataSource = new MessageSenderImpl();
        // All models receive the same sender, so their outgoing messages go through one channel.
        session = new Hub(context, dataSource);
        antennaData = new Antenna(dataSource);
        climaData = new AirConditioner(dataSource);
        generatorData= new Generator(dataSource);
        batteryData = new MeterDevice(dataSource);

        // These registrations route main-unit, modem, tracker and relay events into this object's
        // handlers below.
        session.getMainUnit().addStatusListener(this);
        session.getGsmModem().addListener(this);
        session.getTracker().addListener(this);
        session.getRelay().addEventListener(this);

        menuListener = null;
        firmwareFileName = null;
        // Each public field of `AppResourceIds` whose name starts with "hfp" overwrites the
        // result, so with several matches the last one in reflection order wins. With none, the
        // name stays null and `getFirmwareFileName` returns null.
        for (Field f : AppResourceIds.class.getFields()) {
            if (f.getName().startsWith("hfp")) {
                firmwareFileName = HubUtils.normalizeSatName(f.getName());
            }
        }

        deviceName = "";
        deviceType = "";
    }
    
    /**
     * Unregisters from the BLE manager, drops the models and dialogs, and releases the store;
     * `resetModules` checks for these nulls.
     */
    public void release() {
        if (bleController != null) {
            bleController.unregisterReceivers();
            bleController.clearListener();
            bleController.clearByteDataCallback();
        }
        
        dataSource = null;
        dialogs = null;

        antennaData = null;
        climaData = null;
        generatorData = null;
        session = null;
        batteryData = null;
        store.release();
        Log.i("HubController", "Killing Acme Hub");
    }

    /**
     * Each null check lets this run even after `release`; the session's five sub-models are reset
     * only while the session exists.
     */
    public void resetModules() {
        if (antennaData != null) {
            antennaData.reset();
        }
        if (climaData != null) {
            climaData.reset();
        }
        if (generatorData != null) {
            generatorData.reset();
        }
        if (batteryData != null) {
            batteryData.reset();
        }
        if (session != null) {
            session.getMainUnit().reset();
            session.getGsmModem().reset();
            session.getTracker().reset();
            session.getRelay().reset();
            session.getResettable().reset();
        }
    }

    /**
     * Runs on the retry timer thread about 5 s after scheduling. If `foundDevice` was cleared
     * meanwhile (by `onIdle2`, `onReset2` or `onAddressChanged`), nothing happens. Otherwise it
     * saves the device key as last connected, so a later scan picks it at once, then connects.
     */
    private void connectToFoundDevice() {
        lock.lock();
        try {
            LocalizedLabel device = foundDevice;
            if (device == null) {
                return;
            }
            store.setHubLastConnected(device.getKey());
            scanPending = false;
            connecting = true;

            if (stateListener != null) {
                stateListener.onItem(device);
            }

			bleController.connectDevice(device);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Each call creates a new timer that fires once after 5000 ms; only the newest is kept for
     * cancelling.
     */
    private void scheduleReconnect() {
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectToFoundDevice();
            }

        }, 5000);
    }

    /**
     * Ten seconds after idle, collects a localized message for each BLE service that is not ready.
     * Nothing is done if `started` was cleared in the meantime. For example, if the primary
     * service is ready but the secondary is not, one message is reported and the connection is not
     * reset.
     */
    private void scheduleErrorCheck() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                List<String> errors = new ArrayList<>();

                if (!HubController.this.bleController.isPrimaryServiceReady()) {
                    errors.add(config.getStrings().getStringForCulture("err_service_bridge", localizations.getCulture()));
                }
                if (!HubController.this.bleController.isSecondaryServiceReady()) {
                    errors.add(config.getStrings().getStringForCulture("err_service_boot", localizations.getCulture()));
                }

	            if (started) {
		            if (!HubController.this.bleController.isPrimaryServiceReady()) {
			            HubController.this.bleController.resetConnection();
		            }

		            if (errors.size() > 0 && stateListener != null) {
			            stateListener.onItems(errors);
		            }
	            }
            }
        }, 10000);
    }

    /**
     * The activity is also kept for `BootloaderSession`, which `getDialogs` creates later.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (dataSource != null) {
            dataSource.attachActivity(activity);
        }
    }

    public void setStatusListener(Refreshable listener) {
        this.statusListener = listener;
    }

    public void setStateListener(ControllerListener listener) {
        this.stateListener = listener;
    }

    public void clearStateListener() {
        this.stateListener = null;
    }

    public void setHubListener(HubListener listener) {
        this.hubListener = listener;
    }

    public void clearHubListener() {
        this.hubListener = null;
    }

    public void clearMenuListener() {
        setMenuListener(null);
    }
    
    /**
     * Clears only the status listener that `onDisconnected` refreshes.
     */
    public void clearDataSource() {
    	this.statusListener = null;
    }

    /**
     * Sets the scan duration to 10000 on every call, including the null set done by
     * `clearMenuListener`.
     */
    public void setMenuListener(Loadable listener) {
        this.menuListener = listener;
        bleController.setScanDuration(10000);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setPendingDevice(LocalizedLabel pendingDevice) {
        this.pendingDevice = pendingDevice;
    }

    public boolean hasNoPendingDevice() {
        return pendingDevice == null;
    }

    public void stopScan() {
        this.bleController.stopScanning();
    }

    /**
     * Only requests a model-number read from the BLE manager; it starts no scan itself.
     */
    public void startBleScan() {
        bleController.readModelNumber();
    }

    public void refreshBle() {
        bleController.readHardwareRevision();
    }

    void stopBle() {
        if (bleController != null) {
            bleController.clearByteDataListener();
        }
    }

    /**
     * Requires `initDrawerMenu` to have run first, since `drawerMenu` starts as null.
     */
    public void showDrawer() {
        drawerMenu.finishIfNotMain();
    }

    /**
     * A new navigation listener is created only for `HubMainActivity`. Other activities reuse the
     * existing one, so the main activity must call this first.
     */
    public HubNavigationListener initDrawerMenu(Activity activity, DrawerLayout layout) {
        if (activity instanceof HubMainActivity) {
            drawerMenu = new HubNavigationListener(activity);
        }
        drawerMenu.attach(activity, layout);
        return drawerMenu;
    }

    /**
     * Returns true only when a session has started and is not paused.
     */
    public boolean isPaused() {
        return !paused && started;
    }

    /**
     * Marks `releaseOnStop`, so the next `onReset2` releases resources. With auto-reconnect on, it
     * disconnects now, which runs `onReset2` at once.
     */
    public void pause() {
        paused = true;
        releaseOnStop = true;
        
        if (autoReconnect) {
            disconnectAll();
        }
    }

    public void disconnectAll() {
        disconnect(true);
    }

    /**
     * `paused` is set before `onReset2` runs, so a full disconnect keeps `pendingDevice` for a
     * later reconnect.
     */
    public void disconnect(boolean full) {
        bleController.resetConnection();
        paused = true;

        if (full) {
            onReset2();
        }
    }

    /**
     * Disconnects without the reset handler, then 500 ms later on a timer thread resets GATT.
     * Setting `connecting` blocks auto-selection in `onScanStarted` until `onIdle2`, `onReset2` or
     * `onAddressChanged` clears it.
     */
    public void restartScan() {
        disconnect(false);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                lock.lock();
                try {
                    scanPending = false;
                    connecting = true;
                    started = false;
                    bleController.resetGatt();
                }
                finally {
                    lock.unlock();
                }
            }
        }, 500);
    }
    /**
     * Requires `pendingDevice` to be set, since its key is read. Unlike `connectToFoundDevice`, it
     * takes no lock and changes no scan flags.
     */
    public void connectPendingDevice() {
        if (stateListener != null) {
            stateListener.onItem(pendingDevice);
        }

        setModulesEnabled(true);
        session.getRelay().isEnabledAt(false);

        store.setHubLastConnected(pendingDevice.getKey());
        bleController.connectDevice(pendingDevice);
    }

    public LocalizedLabel getDiscoveredDevice() {
        return bleController.getDevice();
    }

    /**
     * Like a full disconnect, but leaves `paused` unchanged, so `onReset2` clears `pendingDevice`
     * unless already paused.
     */
    public void stopAll() {
        bleController.resetConnection();
        onReset2();
    }

    /**
     * Enables or disables all four models alike; `onTimeout` later sets each from the main unit's
     * availability.
     */
    public void setModulesEnabled(boolean value) {
        antennaData.setEnabled(value);
        climaData.setEnabled(value);
        generatorData.setEnabled(value);
        batteryData.setEnabled(value);
    }

    void onBleResume() {
        if (bleController != null) {
            bleController.enableByteMode();
        }
    }

    void onBleStop() {
        if (bleController != null) {
            bleController.disableByteMode();
        }
    }

    void setBleCallback(ByteDataListener callback) {
        if (bleController != null) {
            bleController.setByteDataListener(callback);
        }
    }

    public boolean isBleAvailable() {
        return bleController != null;
    }

    /**
     * True when a manager exists and Bluetooth is enabled; it does not reflect whether a device
     * link is up.
     */
    public boolean isBleConnected() {
        return bleController != null && bleController.isBluetoothEnabled();
    }


    public AntennaController getAntennaData() {
        return antennaData;
    }

    public AirConditioner2 getClimaData() {
        return climaData;
    }

    public GeneratorController getGeneratorData() {
        return generatorData;
    }

    public MeterDevice2 getBatteryData() {
        return batteryData;
    }

    //events
    @Override
    public void onError() {
        if (hubListener != null) {
            hubListener.onError();
        }
    }

    @Override
    public void onIdle2() {
        deviceName = "";
        deviceType = "";
        setModulesEnabled(false);
        connecting = false;
        scanPending = false;
        foundDevice = null;
        pendingDevice = null;
        started = true;

        if (menuListener != null) {
            menuListener.load();
        }

        if (stateListener != null) {
            stateListener.onError();
        }

        stopScan();
        paused = false;
        scheduleErrorCheck();
    }

    @Override
    public void onDisconnected2() {
        if (menuListener != null) {
            menuListener.load();
        }

        if (stateListener != null) {
            stateListener.onDisconnect();
        }
    }

	@Override
	public void onReady2() {
		if (stateListener != null) {
			stateListener.onStop();
		}
	}

    @Override
    public void onReset() {
        if (hubListener != null) {
            hubListener.onReset();
        }
    }

    @Override
    public void onWarning(String message) {
        // Stores the name, then requests the hardware revision next.
        deviceName = message == null ? "" : message;
        bleController.readHardwareRevision();
    }

    @Override
    public void onMessage(String message) {
        // The relay is enabled and a connect reported only when the primary service is already
        // ready.
        deviceType = message == null ? "" : message;

	    if (bleController.isPrimaryServiceReady()) {
	        session.getRelay().isEnabledAt(true);
	        if (stateListener != null) {
	            stateListener.onConnect();
	        }
        }
    }

    @Override
    public void onAddressChanged(String message) {
        connecting = false;
        scanPending = false;
        foundDevice = null;
        pendingDevice = null;

        if (stateListener !=  null) {
            List<String> items = new ArrayList<>();
            items.add(config.getStrings().getStringForCulture(message, localizations.getCulture()));
            stateListener.onItems(items);
        }
    }

    @Override
    public void onConnected() {
        if (hubListener != null) {
            hubListener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        // The main unit's version is stored as both hub and app language, so localized strings
        // switch to the language the hub reports.
        store.setHubLang(session.getMainUnit().getVersion());
        store.setAppLang(session.getMainUnit().getVersion());

        localizations.setCulture(store.getAppLang());
        if (statusListener != null) {
            statusListener.refresh();
        }
    }

    @Override
    public void onReset2() {
        connecting = false;
        scanPending = false;
        foundDevice = null;
        if (!paused) {
            pendingDevice = null;
        }

        setModulesEnabled(true);
        if (stateListener != null) {
            stateListener.onDone();
        }
        session.getRelay().isEnabledAt(false);

		if (releaseOnStop) {
			bleController.setEventListener(null);
			bleController.setByteDataCallback(null);
			bleController.setByteDataListener(null);
			
			store.release();
		}
    }


    @Override
    public void onError2() {
        if (hubListener != null) {
            hubListener.onError2();
        }
    }

    @Override
    public void onScanStopped() {
        if (stateListener != null) {
            stateListener.onStart();
        }
    }

    @Override
    public void onTimeout2() {
        deviceName = "";
        deviceType = "";

        stopScan();

        if (stateListener != null) {
            stateListener.onReset();
        }

        started = false;

        session.getRelay().isEnabledAt(false);
    }

    @Override
    public void onScanStarted() {
        Collection<LocalizedLabel> devices = bleController.getScannedDevices();

        if (menuListener != null) {
            menuListener.loadAll(devices);
        }
        else if (!connecting){
            List<LocalizedLabel> devicesToView = new ArrayList<>();

            for (LocalizedLabel candidate : devices) {
                if (candidate.getName() != null && candidate.getName().startsWith("TelecoHUB")) {
                    devicesToView.add(candidate);
                }
            }

            // the last connected hub is used right away, otherwise the first hub found is connected after a delay
            LocalizedLabel foundDeviceTemp = null;
            // If several candidates match the stored key, the last one wins; the stored key is
            // re-read for each candidate.
            for (LocalizedLabel candidate : devicesToView) {
                String lastConnected = store.getHubLastConnected();
                if (lastConnected != null && lastConnected.equals(candidate.getKey())) {
                    foundDeviceTemp = candidate;
                }
            }

            // For example, with hubs A and B scanned and B last connected, B connects at once. If
            // the last one was C, A becomes `foundDevice` and one 5 s retry is scheduled. Later
            // scans only refresh `foundDevice` to their first match, because `scanPending` blocks
            // rescheduling.
            if (foundDeviceTemp == null) {
                if (devicesToView.size() > 0) {
                    if (!scanPending) {
                        scheduleReconnect();
                        scanPending = true;
                    }

                    LocalizedLabel lastdevice = devicesToView.get(0);
                    lock.lock();
                    try {
                        foundDevice = lastdevice;
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
            else {
                // With no delayed connect pending, the remembered hub is connected directly.
                if (!scanPending) {
                    connecting = true;
                    if (stateListener !=  null) {
                        stateListener.onItem(foundDeviceTemp);
                    }
                }
                else {
                    // A delayed connect is pending: it is replaced by the remembered hub and its
                    // timer cancelled before connecting, so the other device is not also
                    // connected.
                    lock.lock();
                    try {
                        foundDevice = foundDeviceTemp;
                    }
                    finally {
                        lock.unlock();
                    }

                    retryTimer.cancel();
                    scanPending = false;
                    connecting = true;
                    if (stateListener !=  null) {
                        stateListener.onItem(foundDeviceTemp);
                    }
                }

                bleController.connectDevice(foundDeviceTemp);
            }
        }
    }

    @Override
    public void onTimeout() {
        antennaData.setEnabled(session.getMainUnit().isEnabled(HubKind.Hub_Antenna));
        climaData.setEnabled(session.getMainUnit().isEnabled(HubKind.Hub_Clima));
        generatorData.setEnabled(session.getMainUnit().isEnabled(HubKind.Hub_Generator));
        batteryData.setEnabled(session.getMainUnit().isEnabled(HubKind.Hub_Battery));

        store.setAntAvailable(antennaData.getEnabled());
        store.setAcAvailable(climaData.getEnabled());
        store.setGenAvailable(generatorData.getEnabled());
        store.setBattAvailable(batteryData.getEnabled());

        if (hubListener != null) {
            hubListener.onTimeout();
        }
    }

    @Override
    public void onStatusChanged() {
        // Persists the main unit's serial as the hub SMS number.
        store.setHubSmsNum(session.getMainUnit().getSerial());
    }

    @Override
    public void onConnected2() {
    }

    @Override
    public void onRegistrationChanged() {
        if (hubListener != null) {
            hubListener.onRegistrationChanged();
        }
    }

    @Override
    public void onSignalChanged() {
        if (hubListener != null) {
            hubListener.onSignalChanged();
        }
    }

    @Override
    public void onSimChanged() {
        if (hubListener != null) {
            hubListener.onSimChanged();
        }
    }

    @Override
    public void onOpen() {
        if (hubListener != null) {
            hubListener.onOpen();
        }
    }

    @Override
    public void onClose() {
        if (hubListener != null) {
            hubListener.onClose();
        }
    }

    /**
     * Tracker start, stop and found events all map to the same `onTrackerChanged` callback.
     */
    @Override
    public void onStart() {
        if (hubListener != null) {
            hubListener.onTrackerChanged();
        }
    }

    @Override
    public void onStop() {
        if (hubListener != null) {
            hubListener.onTrackerChanged();
        }
    }

    @Override
    public void onFound() {
        if (hubListener != null) {
            hubListener.onTrackerChanged();
        }
    }

    @Override
    public void onPulse() {
        if (hubListener != null) {
            hubListener.onPulse();
        }
    }

    @Override
    public void onEvent(final PopupMessage message) {
        if (hubListener != null) {
            hubListener.select(message);
        }
    }

    @Override
    public void onBytes(byte[] data) {
    }

    @Override
    public void onStatus(Frame frame) {
        try {
            String hubInfo = new String(frame
                    .headerBytes());
            if (hubInfo.startsWith("5")) {
                antennaData.writeStatus(frame);
                if (hubListener != null) {
                    hubListener.onAntennaStatus();
                }
            } else if (hubInfo.startsWith("6")) {
                generatorData.writeStatus(frame);
                if (hubListener != null) {
                    hubListener.onGeneratorStatus();
                }
            } else if (hubInfo.startsWith("7")) {
                climaData.writeStatus(frame);
                if (hubListener != null) {
                    hubListener.onClimaStatus();
                }
            } else if (hubInfo.startsWith("8")) {
                batteryData.writeStatus(frame);
                if (hubListener != null) {
                    hubListener.onBatteryStatus();
                }
            } else {
                session.setConfig(frame);
            }
        }
        catch (Exception ex) {
            Log.e("HubController", ex.getMessage(), ex);
        }
    }

    public HubDataController getStore() {
        return store;
    }

    public AppContext getConfig() {
        return config;
    }

    public LocalizedStringParser getLocalizations() {
        return localizations;
    }

    public DeviceHub getSessionHub() {
        return session;
    }

    public boolean isHubDetected() {
        // True only when both stored values equal the fixed strings; `onIdle2` and `onTimeout2`
        // reset both to "".
        return deviceName.equals("TelecoHUB") && deviceType.equals("U");
    }

    public String getFirmwareFileName() {
        // Removes every ".hex" in the name, e.g. "abc.hex" becomes "abc"; returns null when no
        // firmware field was found.
        return firmwareFileName == null ? null : firmwareFileName.replace(".hex", "");
    }

    /**
     * Created on first use with the activity set at that time; later activity changes do not reach
     * it until release() drops it.
     */
    public BootloaderSession getDialogs() {
        if (dialogs == null) {
            dialogs = new BootloaderSession(this, activity);
        }

        return dialogs;
    }
}
