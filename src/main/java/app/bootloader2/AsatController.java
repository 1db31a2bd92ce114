/*
 * Drives one automatic antenna session over Bluetooth LE. initialize loads device models and
 * localized strings, then registers the instance as event and byte-data callback on the app's
 * BleManager and as listener on a new AntennaController. It must run after the constructor and
 * before any other call, because it creates the lock and these services. Scan results reach
 * onScanStarted, which matches device names to models and connects either the last-used peripheral
 * at once or the first match after 5 s. Other BLE, antenna and location events are relayed to
 * whichever listeners are set. The selection and running, stopped and disposed flags are shared
 * with timer threads.
 */
package app.bootloader2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleManager;
import com.cylavik.app.telecohub.view.autosat.ASatMainActivity;

import app.AppContext;
import app.ControllerListener;
import app.Loadable;
import app.LocationListener;
import app.Refreshable;
import app.Screen;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.navigation.NavigationMenuHandler;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
import antenna.AntennaController;
import antenna.AntennaController2;
import antenna.AntennaController2.AntennaListener;
import antenna.ConnectedDevice;
import ble.BleEventListener;
import ble.ByteDataCallback;
import ble.ByteDataListener;
import comm.frame.Frame;
import location.LocationCallback;
import location.ThresholdCallback;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.MessageSenderImpl;
import satellitedata.IndexedSatellite;
import satellitedata.LoginResponse;
import satellitedata.SatelliteInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AsatController implements BleEventListener, ByteDataCallback, AntennaListener,
        ThresholdCallback, LocationCallback {

    private AppContext modelStore;
    private BleManager bleController;
    private ControllerListener uiListener;
    private LocalizedStringParser localizer;
    private Location lastLocation;
    private float headingDegrees;
    private LocationListener locationListener;
    /**
     * peripheralSelected stops onScanStarted from choosing again once a peripheral is chosen.
     * pendingSelection is true while the delayed connect from schedulePeripheralConnect is still
     * waiting. onReset2, onIdle2, onAddressChanged and initialize clear both.
     */
    private boolean peripheralSelected, pendingSelection;
    private boolean paused;
    private boolean stopped;
    /**
     * running is set by onIdle2 and cleared by onTimeout2 and by restartConnection's timer.
     * stopped is set by stopSession and cleared by onIdle2, and while it is true onReset2 keeps
     * targetPeripheral. isActive needs running true and stopped false.
     */
    private boolean running;
    /**
     * Set by shutdown before it stops the session, so the resulting onReset2 detaches all BLE
     * callbacks and releases the data store.
     */
    private boolean disposed;
    private boolean ready;
    private Activity activity;
    private MessageSender activityHelper;
    private NavigationMenuHandler drawerController;
    /**
     * Holds the latest timer from schedulePeripheralConnect, so onScanStarted can cancel the
     * delayed connect when the last-used peripheral turns up.
     */
    private Timer connectTimer;
    private LocalizedLabel pendingPeripheral, targetPeripheral;
    /**
     * Created anew in initialize, so nothing that locks may run before it. Guards applyPeripheral,
     * the restart timer's flag updates and writes to pendingPeripheral.
     */
    private Lock lock ;
    private ModuleListener viewListener;
    private Loadable listAdapter;
    private AntennaController2 satService;
    private BootloaderController satHandler;
    /**
     * peripheralName comes from onWarning and peripheralKey from onMessage; both are kept as empty
     * strings rather than null. isTargetSelected compares them with the connected unit.
     */
    private String peripheralName, peripheralKey;
    private LoginResponse settings;
    private LorlaTraController dataStore;
    private FlashFileController sessionBuilder;
    private List deviceModels;
    private Refreshable connectListener;

    public AsatController(Context context) {
        // Only the app context, the data store and the flash-file controller are built here. They
        // survive repeated initialize calls, and initialize sets up everything else.
        modelStore = (AppContext) AppContext.getControllerProvider().getController();
        dataStore = new LorlaTraController(context);
        sessionBuilder = new FlashFileController(context, dataStore);
    }

    /**
     * Starts a satellite search. A ChannelException is logged and any other exception is dropped
     * without a log, so onTimeout always goes on to notify the view.
     */
    private void runSatCommand() {
        try {
            getSatService().searchSatellite();
        } catch(ChannelException ex){
            Log.e("ASatController", ex.getMessage(), ex);
        } catch(Exception e){

        }
    }

    /**
     * After 5000 ms, on the timer's own thread, connects the given peripheral through
     * applyPeripheral. onScanStarted can cancel connectTimer first when the last-used peripheral
     * appears.
     */
    private void schedulePeripheralConnect(final LocalizedLabel peripheral) {
        final Timer timer = new Timer();
        connectTimer = timer;
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                applyPeripheral(peripheral);
            }
        }, 5000);
    }

    /**
     * Stores the model priority and key as last connected, which lets a later onScanStarted
     * recognise the device by key. It then marks the device selected, so scans stop choosing, and
     * asks the BLE manager to connect. Runs under lock because it is called from the timer thread.
     */
    private void applyPeripheral(LocalizedLabel peripheral) {
        lock.lock();
        try {
            dataStore.setLastModelConnected(peripheral.getUnit().getPriority());
            dataStore.setLastSatConnected(peripheral.getKey());
            pendingSelection = false;
            peripheralSelected = true;
            if (uiListener != null) {
                uiListener.onItem(peripheral);
            }
            bleController.connectDevice(peripheral);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs 10000 ms after onIdle2. It collects a localized message for each of bridge and boot
     * that is not ready. It acts only while running is true: onTimeout2 clears running, which turns
     * the check into a no-op.
     */
    private void scheduleServiceErrorCheck() {
        final Timer serviceTimer = new Timer();
        serviceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                serviceTimer.cancel();
                List errors = new ArrayList();
                if (!bleController.isPrimaryServiceReady()) {
                    errors.add(modelStore.getStrings().getStringForCulture("err_service_bridge", localizer.getCulture()));
                }
                if (!bleController.isSecondaryServiceReady()) {
                    errors.add(modelStore.getStrings().getStringForCulture("err_service_boot", localizer.getCulture()));
                }
                if (running) {
                    // A missing primary service also resets the connection, before the errors are
                    // reported; a missing secondary service is only reported.
                    if (!bleController.isPrimaryServiceReady()) {
                        bleController.resetConnection();
                    }
                    if (errors.size() > 0 && uiListener != null) {
                        uiListener.onItems(errors);
                    }
                }
            }
        }, 10000);
    }

    /**
     * Returns the first model whose lower-cased name starts the trimmed, lower-cased peripheral
     * name, or null. Example: " AB-12 " becomes "ab-12". With "AB" listed before "AB-1", both
     * match, and list order gives "AB". A null name throws from trim, so onScanStarted skips null
     * names before calling.
     */
    private SatelliteInfo findModelFor(String peripheralName) {
        SatelliteInfo model = null;
        for (SatelliteInfo m : (List<SatelliteInfo>) this.deviceModels) {
            if (peripheralName.trim().toLowerCase().startsWith(m.getName().toLowerCase())) {
                model = m;
                break;
            }
        }
        return model;
    }

    /**
     * The clear methods only null a field. Each callback checks its listener for null before use,
     * so events for a cleared listener are dropped.
     */
    public void clearConnectListener() {
        this.connectListener = null;
    }

    public void clearViewListener() {
        this.viewListener = null;
    }

    public void clearUiListener() {
        this.uiListener = null;
    }

    public void clearLocationListener() {
        this.locationListener = null;
    }

    public void resetSatService() {
        if (satService != null) {
            satService.reset();
        }
    }

    public void setConnectListener(Refreshable connectListener) {
        this.connectListener = connectListener;
    }

    public void setSettings(LoginResponse loginData) {
        this.settings = loginData;
    }

    /**
     * The helper is the MessageSenderImpl that initialize also gives to the antenna and bootloader
     * controllers, so they share the helper that receives the activity. Before initialize, or
     * after destroySession, only the field is set.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        if (activityHelper != null) {
            activityHelper.attachActivity(activity);
        }
    }

    public void setViewListener(ModuleListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setUiListener(ControllerListener uiListener) {
        this.uiListener = uiListener;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setTargetPeripheral(LocalizedLabel targetPeripheral) {
        this.targetPeripheral = targetPeripheral;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void clearSessionListener() {
        this.setListAdapter(null);
    }

    public boolean isActive() {
        return (!stopped && running);
    }

    /**
     * While an adapter is set, onScanStarted hands every scanned device to it and selects nothing
     * on its own. Each call also sets the BLE scan duration to 10000.
     */
    public void setListAdapter(Loadable listAdapter) {
        this.listAdapter = listAdapter;
        bleController.setScanDuration(10000);
    }

    /**
     * disposed must be set before stopAndDisconnect, because stopSession(true) calls onReset2,
     * which checks it to detach the BLE callbacks and release the data store.
     */
    public void shutdown() {
        satService.release();
        disposed = true;
        stopAndDisconnect();
    }

    public void stopAndDisconnect() {
        stopSession(true);
    }

    public void resetBle() {
        bleController.stopScanning();
    }

    /**
     * stopped is set before onReset2 runs, so a reset from here keeps targetPeripheral. With reset
     * false, as restartConnection uses it, the selection flags are left as they are.
     */
    public void stopSession(boolean reset) {
        stopped = true;
        this.bleController.resetConnection();
        if (reset) {
            this.onReset2();
        }
    }

    /**
     * Needs targetPeripheral set through setTargetPeripheral, because its unit and key are read.
     * The UI is told first. Then the antenna service is enabled, the peripheral is recorded as
     * last connected and the connection is requested.
     */
    public void connectTargetPeripheral() {
        if (this.uiListener != null) {
            this.uiListener.onItem(targetPeripheral);
        }
        setServiceActive(true);
        dataStore.setLastModelConnected(this.targetPeripheral.getUnit().getPriority());
        dataStore.setLastSatConnected(this.targetPeripheral.getKey());
        this.bleController.connectDevice(targetPeripheral);
    }

    public void setServiceActive(boolean active) {
        satService.setEnabled(active);
    }

    /**
     * Needs createDrawer to have run since the latest initialize, because initialize nulls
     * drawerController. Also needs an attached activity.
     */
    public void closeDrawerMenu() {
        drawerController.finishIfNotMain();
        // A screen without a drawer of its own, opened from a drawer screen, is finished as well.
        if (!(activity instanceof ASatMainActivity)) {
            activity.finish();
        }
    }

    @Override
    public void onBytes(byte[] bytes) {

    }

    /**
     * Hands the received frame to the antenna service. Failures are logged and are not passed back
     * to the BLE caller.
     */
    @Override
    public void onStatus(Frame frame) {
        try {
            satService.writeStatus(frame);
        } catch (Exception e) {
            Log.e("ASatController", e.getMessage(), e);
        }
    }

    /**
     * Stores the reported value as peripheralName, with null becoming an empty string, then
     * requests the hardware revision through refreshAll.
     */
    @Override
    public void onWarning(String warning) {
        peripheralName = warning == null ? "" : warning;
        refreshAll();
    }

    /**
     * Each relay copies viewListener into a local before the null check, so a clear on another
     * thread between the check and the call does no harm. The pairing comes from this code, not
     * from the names: onError drives onModuleResumed, onTrack drives onModulePaused, onStop drives
     * onModuleStarted, and so on down to onSearch.
     */
    @Override
    public void onError() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleResumed();

        }
    }

    @Override
    public void onPacket(PopupMessage packet) {
        ModuleListener t = this.viewListener;
        if(t != null) {
            t.onInfoReceived(packet);
        }
    }

    @Override
    public void onTrack() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModulePaused();
        }
    }

    @Override
    public void onStop() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleStarted();
        }
    }

    @Override
    public void onPark() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleInit();
        }
    }

    @Override
    public void onFailure() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleBusy();
        }
    }

    @Override
    public void onMove() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleIdle();
        }
    }

    @Override
    public void onIdle() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleError();
        }
    }

    @Override
    public void onUpdate() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleAttached();
        }
    }

    @Override
    public void onDone() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleCancelled();
        }
    }

    @Override
    public void onRetry() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleUpdated();
        }
    }

    @Override
    public void onSearch() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleStopped();
        }
    }

    /**
     * Before searching, makes sure the telemetry list holds an entry with write access. If none is
     * there, one from HubUtils.createCustomSatellite is added straight to the list the service
     * returned. SatUploadTask.verifyChunks skips such entries.
     */
    @Override
    public void onTimeout() {
        List<IndexedSatellite> slots = getSatService().getTelemetry().getSatellites();
        if(!HubUtils.containsSatellite(slots, IndexedSatellite.ACCESS_LEVEL_WRITE)) {
            IndexedSatellite log = HubUtils.createCustomSatellite(this);
            slots.add(log);
        }
        runSatCommand();
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleRestored();
        }
    }

    @Override
    public void onReady() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleReset();
        }
    }

    /**
     * Ends the session: the identity is cleared, scanning stops and the UI is told of the reset
     * before running is cleared.
     */
    @Override
    public void onTimeout2() {
        peripheralName = "";
        peripheralKey = "";
        resetBle();
        if (this.uiListener != null) {
            this.uiListener.onReset();
        }
        running = false;
    }

    /**
     * Stores the key, with null becoming an empty string. The UI hears of the connection only when
     * the primary service is ready.
     */
    @Override
    public void onMessage(String message) {
        peripheralKey = message == null ? "" : message;
        if (bleController.isPrimaryServiceReady()) {
            if (this.uiListener != null) {
                this.uiListener.onConnect();
            }
        }
    }

    /**
     * Needs a connected device, because its unit is read. The language is stored for the antenna's
     * serial number and model priority, then read back for that serial and applied to the
     * localizer before the connect listener refreshes.
     */
    @Override
    public void onLost() {
        LocalizedLabel peripheral = getConnectedPeripheral();
        dataStore.setLang(satService.getSerialNumber(), peripheral.getUnit().getPriority());
        dataStore.setAppLanguage(satService.getSerialNumber());
        localizer.setCulture(dataStore.getAppLanguage());
        if (connectListener != null) {
            connectListener.refresh();
        }
    }

    @Override
    public void onStatus(int percentage) {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleStateChanged(percentage);
        }
    }

    @Override
    public void onDisconnected2() {
        if (listAdapter != null) {
            listAdapter.load();
        }
        if (uiListener != null) {
            uiListener.onDisconnect();
        }
    }

    @Override
    public void onConnected() {
        ModuleListener l = this.viewListener;
        if(l != null) {
            l.onModuleDetached();
        }

    }

    /**
     * Picks a peripheral from the scanned devices. Nothing is picked if a list adapter is set, in
     * which case all devices go to the adapter, or if a peripheral is already selected.
     */
    @Override
    public void onScanStarted() {
        LocalizedLabel offlinePeripheral;
        SatelliteInfo peripheralModel;
        List candidates;
        Collection peripherals = bleController.getScannedDevices();
        if (listAdapter == null) {
            if (!peripheralSelected) {
                candidates = new ArrayList();
                Iterator itr = peripherals.iterator();
                // First pass: keeps only named devices that match a model and attaches that model
                // as the device's unit. Unmatched names are logged and null names are skipped.
                while (itr.hasNext()) {
                    LocalizedLabel p = (LocalizedLabel) itr.next();
                    String peripheralName = p.getName();
                    if (peripheralName != null) {
                        if ((peripheralModel = findModelFor(peripheralName)) != null) {
                            p.setUnit(peripheralModel);
                            candidates.add(p);
                        } else {
                            Log.w("ASatController", "Peripheral [" +
                                    peripheralName + "]" + " not found in model list");
                        }
                    }
                }
                itr = candidates.iterator();
                offlinePeripheral = null;
                // Second pass looks for the last-connected key and does not stop at a match, so if
                // several candidates share the key, the last one wins.
                while (itr.hasNext()) {
                    LocalizedLabel p = (LocalizedLabel) itr.next();
                    String lastPeripheralKey = dataStore.getLastSatConnected();
                    if (lastPeripheralKey != null
                            && lastPeripheralKey.equals(p.getKey())) {
                        offlinePeripheral = p;
                    }
                }
                if (offlinePeripheral != null) {
                    // Without a pending delayed connect, the remembered device is chosen at once.
                    // Example: a first scan finds only unknown A and B, so A is scheduled and
                    // pendingSelection is set. A later scan that finds remembered C takes the else
                    // branch, cancels the timer and connects C instead.
                    if (!pendingSelection) {
                        peripheralSelected = true;
                        if (uiListener != null) {
                            uiListener.onItem(offlinePeripheral);
                        }
                    } else {
                        lock.lock();
                        try {
                            pendingPeripheral = offlinePeripheral;
                        } finally {
                            lock.unlock();
                        }
                        connectTimer.cancel();
                        pendingSelection = false;
                        peripheralSelected = true;
                        if (uiListener != null) {
                            uiListener.onItem(offlinePeripheral);
                        }
                    }
                    bleController.connectDevice(offlinePeripheral);
                } else if (candidates.size() > 0) {
                    LocalizedLabel bootbusyPeripheral = (LocalizedLabel) candidates.get(0);
                    if (!pendingSelection) {
                        schedulePeripheralConnect(bootbusyPeripheral);
                        pendingSelection = true;
                    }
                    lock.lock();
                    try {
                        pendingPeripheral = bootbusyPeripheral;
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } else {
            listAdapter.loadAll(peripherals);
        }
    }

    @Override
    public void onScanStopped() {
        if (uiListener != null) {
            uiListener.onStart();
        }
    }

    @Override
    public void onReady2() {
        if (uiListener != null) {
            uiListener.onStop();
        }
    }

    /**
     * Clears the selection so the next scan chooses again. targetPeripheral is kept only when
     * stopSession caused the reset, and the antenna service is re-enabled. When disposed, this is
     * the final teardown: BLE callbacks are detached and the data store is released.
     */
    @Override
    public void onReset2() {
        peripheralSelected = false;
        pendingSelection = false;
        pendingPeripheral = null;
        if (!stopped) {
            targetPeripheral = null;
        }
        setServiceActive(true);
        if (this.uiListener != null) {
            this.uiListener.onDone();
        }
        if (disposed) {
            bleController.setEventListener(null);
            bleController.setByteDataCallback(null);
            bleController.setByteDataListener(null);
            dataStore.release();
        }
    }

    @Override
    public void onConnected2() {

    }

    /**
     * Starts a fresh session. The identity and selection are cleared, the antenna service is
     * disabled, running is set, scanning is stopped, stopped is cleared and the 10-second service
     * check is armed.
     */
    @Override
    public void onIdle2() {
        peripheralName = "";
        peripheralKey = "";
        setServiceActive(false);
        peripheralSelected = false;
        pendingSelection = false;
        pendingPeripheral = null;
        targetPeripheral = null;
        running = true;
        if (listAdapter != null) {
            listAdapter.load();
        }
        if (uiListener != null) {
            uiListener.onError();
        }
        this.resetBle();
        stopped = false;
        scheduleServiceErrorCheck();
    }

    @Override
    public void onThreshold(float degrees) {
        headingDegrees = HubUtils.correctBearing(lastLocation, degrees);
        if (locationListener != null) {
            locationListener.onThreshold(headingDegrees);
        }
    }

    @Override
    public void onLocation(Location loc) {
        lastLocation = loc;
        if (locationListener != null) {
            locationListener.onLocation(loc);
        }
    }

    @Override
    public void onExpired() {
        if (this.locationListener != null) {
            this.locationListener.onExpired();
        }
    }

    /**
     * The hex value serves as the key of the localized message shown to the UI. The selection is
     * cleared so the next scan may choose again.
     */
    @Override
    public void onAddressChanged(String hex) {
        peripheralSelected = false;
        pendingSelection = false;
        pendingPeripheral = null;
        targetPeripheral = null;
        if (this.uiListener != null) {
            List entries = new ArrayList();
            entries.add(modelStore.getStrings().getStringForCulture(hex, localizer.getCulture()));
            this.uiListener.onItems(entries);
        }
    }

    public void restartBleScan() {
        // Asks for the model number; the answer arrives as onWarning.
        bleController.readModelNumber();
    }

    // Stops the session without resetting, then reconnects after a short delay
    public void restartConnection() {
        // stopSession(false) resets the connection without calling onReset2. After 1500 ms, under
        // lock, the peripheral is marked selected so scan results do not pick another one. Then
        // running is cleared and the GATT connection is reset.
        stopSession(false);
        final Timer restartTimer = new Timer();
        restartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                restartTimer.cancel();
                lock.lock();
                try {
                    pendingSelection = false;
                    peripheralSelected = true;
                    running = false;
                    bleController.resetGatt();
                } finally {
                    lock.unlock();
                }
            }
        }, 1500);
    }

    /**
     * These package-level BLE pass-throughs do nothing when initialize found no BleManager.
     * setBleScanning turns status mode on with the given flag, and startBleScan turns it off.
     */
    void setBleListener(ByteDataListener byteListener) {
        if (this.bleController != null) {
            this.bleController.setByteDataListener(byteListener);
        }
    }

    void disconnectBle() {
        if (this.bleController != null) {
            this.bleController.clearByteDataListener();
        }
    }

    void setBleScanning(boolean timeout) {
        if (this.bleController != null) {
            this.bleController.enableStatusMode(timeout);
        }
    }

    void startBleScan() {
        if (this.bleController != null) {
            this.bleController.disableStatusMode();
        }
    }

    public void refreshAll() {
        bleController.readHardwareRevision();
    }

    /**
     * Sets every session field. The localizer culture is read from the freshly reloaded data
     * store. The lock exists before this instance is registered as BLE callback, because callbacks
     * such as onScanStarted take it.
     */
    public void initialize(Context ctx) {
        settings = null;
        dataStore.reload();
        if (deviceModels != null) {
            this.deviceModels.clear();
        }
        deviceModels = dataStore.loadDeviceModels(1);
        activity = null;
        drawerController = null;
        ready = false;
        try {
            // If the raw localization resource cannot be opened or parsed, an empty parser is used
            // and the error is logged, so the culture can still be set below.
            localizer = new LocalizedStringParser(ctx.getResources().openRawResource(R.raw.asat_localizations));
        } catch (Exception ex) {
            localizer = new LocalizedStringParser();
            Log.e("ASatController", ex.getMessage());
        }
        localizer.setCulture(dataStore.getAppLanguage());
        lock = new ReentrantLock();
        bleController = modelStore.getBleManager();
        if (bleController != null) {
            bleController.registerReceivers();
            bleController.setScreen(Screen.AutoSat);
            bleController.setEventListener(this);
            bleController.setByteDataCallback(this);
        }
        peripheralSelected = false;
        pendingSelection = false;
        pendingPeripheral = null;
        targetPeripheral = null;
        paused = false;
        stopped = false;
        running = false;
        disposed = false;
        activityHelper = new MessageSenderImpl();
        satService = new AntennaController((MessageSenderImpl) activityHelper);
        satService.addListener(this);
        listAdapter = null;
        peripheralName = "";
        peripheralKey = "";
        satHandler = new BootloaderController(this, activityHelper);
        lastLocation = null;
        headingDegrees = -1f;
    }

    /**
     * A new handler is made only for the main drawer activity. Other activities reuse the existing
     * one, so a main activity must have called this since the last initialize.
     */
    public NavigationMenuHandler createDrawer(Activity activity, DrawerLayout drawerLayout) {
        if (activity instanceof ASatMainActivity) {
            drawerController = new NavigationMenuHandler(activity);
        }
        drawerController.attach(activity, drawerLayout);
        return drawerController;
    }

    public List getDeviceModels() {
        return deviceModels;
    }

    /**
     * True when peripheralName equals the unit's catalog number and the upper-cased peripheralKey
     * equals one of its hardware ids. Example: key "ab12" becomes "AB12" and matches an id "AB12"
     * but not an id "ab12". With no connected device the result is false.
     */
    public boolean isTargetSelected() {
        LocalizedLabel l = getConnectedPeripheral();
        boolean result = false;
        if (l != null && peripheralName.equals(l.getUnit().getCatalogNumber())) {
            for (Object code : ((ConnectedDevice) l.getUnit()).getHardwareIds()) {
                if (peripheralKey.toUpperCase().equals(code)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getPeripheralName() {
        return peripheralName;
    }

    public String getPeripheralKey() {
        return peripheralKey;
    }

    /**
     * Reads the device from the BLE manager on each call and attaches the matching model, or a
     * fixed fallback model with a warning. A non-null result therefore always carries a unit; the
     * result is null when no device is known.
     */
    public LocalizedLabel getConnectedPeripheral() {
        LocalizedLabel l = bleController.getDevice();
        if (l != null) {
            String peripheralName = l.getName();
            SatelliteInfo model = findModelFor(peripheralName);
            if (model != null) {
                l.setUnit(model);
            } else {
                l.setUnit(new ConnectedDevice(1, 1, "flatsat", "FlatSat", "U", "NULL",
                        new String[]{"0x00", "0x01"}, new String[]{"0x02"}));
                Log.w("ASatController", "Peripheral ["
                        + peripheralName + "]" + " is connected but device model is not found!");
            }
        }
        return l;
    }

    public boolean isBleConnected() {
        return bleController.isBluetoothEnabled();
    }

    public boolean hasBleController() {
        return (this.bleController != null);
    }

    public BootloaderController getSatHandler() {
        return this.satHandler;
    }

    public LoginResponse getSettingsHolder() {
        return settings;
    }

    /**
     * Reloads the store if it has no items, and reloads the models if the list is missing or
     * empty, before returning the store.
     */
    public AbsLorlaTraController getDataStore() {
        if (!dataStore.hasItems()) {
            dataStore.reload();
        }
        if (deviceModels == null || deviceModels.size() == 0) {
            deviceModels = dataStore.loadDeviceModels(1);
        }
        return dataStore;
    }

    public LocalizedStringParser getLocalizerInstance() {
        return localizer;
    }

    public FlashFileController getSessionBuilder(SatelliteInfo device) {
        sessionBuilder.setSatellite(device);
        return sessionBuilder;
    }

    public AntennaController2 getSatService() {
        return satService;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean hasNoTarget() {
        return (targetPeripheral == null);
    }

    public AppContext getAppModel() {
        return modelStore;
    }

    /**
     * Detaches from the BLE manager and drops the helper and the antenna service. After this,
     * initialize must run again before the controller is used.
     */
    public void destroySession() {
        if (this.bleController != null) {
            this.bleController.clearByteDataCallback();
            this.bleController.clearListener();
            this.bleController.unregisterReceivers();
        }
        this.activityHelper = null;
        satService = null;
        dataStore.release();
        Log.i("ASatController", "Killing automatic Sat");
    }
}
