/*
 * Runs Bluetooth scanning, peripheral selection and connection for the portable satellite screen,
 * and relays BLE, antenna-device and location events to whichever listeners are attached. The
 * constructor only sets the app config and preferences; init must run before the other methods,
 * since it creates the lock, the localizer, the BLE manager reference, the message sender, the
 * antenna controller and the firmware updater. When no list listener is set, scan results are
 * matched against the loaded device models. The remembered peripheral is then connected at once,
 * or else the first match is connected after a 5 s delay. The selected, connecting and
 * pendingPeripheral flags are shared between BLE callbacks and timer threads under the lock, and
 * the disconnect, idle, timeout and reset callbacks set them back.
 */
package app.psat;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.control.ble.BleManager;
import com.cylavik.app.telecohub.view.portsat.PSatMainActivity;

import app.AppContext;
import app.ControllerListener;
import app.Loadable;
import app.LocationListener;
import app.Refreshable;
import app.Screen;
import app.antenna.AntennaController;
import app.antenna.AntennaDevice;
import app.antenna.CustomSatellite;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.drawer.DrawerMenuListener;
import app.lorlatra.AbsLorlaTraController;
import app.lorlatra.FlashFileController;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PSatController implements BleEventListener,
		ByteDataCallback, AntennaDevice.Listener,
		ThresholdCallback, LocationCallback {

	private static final String TAG = "PSatController";
	private LoginResponse settings;
	private Loadable deviceList;
	private DrawerMenuListener drawerController;
	private AppContext appConfig;
	private BleManager bleController;
	private LocalizedStringParser localizer;
	/**
	 * Raw list of SatelliteInfo, filled from preferences.getModels(0) in init or getPreferences;
	 * findModel casts it to that type.
	 */
	private List deviceModels;
	private Activity activity;
	private ControllerListener listener;
	private LocationListener locationListener;
	private SensorListener callback;
	private Refreshable readyListener;
	/**
	 * Created in init with this controller and the same message sender that the antenna controller
	 * uses.
	 */
	private FirmwareUpdater commandQueue;
	private boolean manualMode, enabled;
	private LorlaTraController preferences;
	private FlashFileController serviceBridge;
	/**
	 * stopping is set by stopSession and cleared by init or onIdle2; active is true from onIdle2
	 * until onTimeout2 or the scheduleRestart timer; stopped is set only by stop and cleared by
	 * init.
	 */
	private boolean stopping,active, stopped;
	private AntennaDevice satManager;
	private MessageSender activityBinder;
	private String deviceName, firmwareVersion;
	/**
	 * Created in each init call; it guards selection state that both scan callbacks and timer
	 * threads change.
	 */
	private Lock lock;
	/**
	 * pendingPeripheral is the scan candidate waiting for the delayed connect; fallbackPeripheral
	 * is set from outside and is what restoreConnection reconnects to.
	 */
	private LocalizedLabel pendingPeripheral, fallbackPeripheral;
	/**
	 * Holds the most recent delayed-connect timer, so onScanStarted can cancel it when the
	 * remembered peripheral shows up.
	 */
	private Timer retryTimer;
	private boolean selected;
	private boolean connecting;
	private Location lastLocation;
	/**
	 * Bearing-corrected value from onThreshold; init sets it to -1 until the first threshold
	 * arrives.
	 */
	private float distance;

	/**
	 * Only the config and the preference controllers are built here; all session state waits for
	 * init.
	 */
	public PSatController(Context context){
		appConfig = (AppContext) AppContext.getControllerProvider().getController();
		preferences=new LorlaTraController(context);
		serviceBridge=new FlashFileController(context, preferences);
	}


	@Override
	public void onBytes(byte[] data) {
	}

	/**
	 * Despite the name, this stops tracking on the antenna device. A ChannelException is logged
	 * and any other exception is ignored.
	 */
	private void startSatService() {
		try {
			satManager.stopTracking();
		} catch (ChannelException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (Exception ex) {

		}
	}

	/**
	 * Each call makes a new Timer and stores it in retryTimer. After 5000 ms the task cancels its
	 * own Timer, which ends that thread, and connects the peripheral captured at scheduling time,
	 * not the current pendingPeripheral.
	 */
	private void scheduleConnect(final LocalizedLabel peripheral) {
		final Timer timer = new Timer();
		retryTimer = timer;
		retryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				applyPeripheral(peripheral);
			}
		}, 5000);
	}
	/**
	 * Runs on the timer thread. The selected check under the lock drops the delayed connect if
	 * onScanStarted already picked the remembered peripheral. The model priority and key are saved
	 * so the next scan prefers this device.
	 */
	private void applyPeripheral(LocalizedLabel peripheral){
		lock.lock();
		try {
			if (selected) {
				return;
			}
			preferences.setLastModelConnected(
					peripheral.getUnit().getPriority());
			preferences.setLastSatConnected(peripheral.getKey());
			connecting = false;
			selected = true;
			if (listener != null) {
                listener.onItem(peripheral);
            }
            bleController.connectDevice(peripheral);
		}finally {
			lock.unlock();
		}
	}

	@Override
	public void onConnected2(){
	}

	public void clearListener() {
		listener = null;
	}

	/**
	 * lastLocation is whatever onLocation last stored and is null before the first fix; the
	 * corrected value is kept in distance and also forwarded.
	 */
	@Override
	public void onThreshold(float distance) {
		this.distance=HubUtils.correctBearing(lastLocation, distance);
		if (locationListener != null) {
			locationListener.onThreshold(this.distance);
		}
	}

	public void clearLocationListener() {
		locationListener = null;
	}

	/**
	 * Reloads the manual device list, if one is attached, before telling the controller listener.
	 */
	@Override
	public void onDisconnected2(){
		if (deviceList != null) {
            deviceList.load();
        }
		if (listener != null) {
            listener.onDisconnect();
        }
	}

	/**
	 * This is a one-shot check 10000 ms later. Messages are collected for both failed checks, but
	 * resetConnection and the report only happen if active is still true when it fires. onTimeout2
	 * and scheduleRestart set active to false.
	 */
	private void checkServices() {
		// Runs on a timer thread, and the error texts use the localizer's culture at the time the
		// check fires.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				List list = new ArrayList();
				if (!bleController.isPrimaryServiceReady()) {
					String text = appConfig.getStrings()
							.getStringForCulture("err_service_bridge",
									localizer.getCulture());
					list.add(text);
				}
				if (!bleController.isSecondaryServiceReady()) {
					String text = appConfig.getStrings()
							.getStringForCulture("err_service_boot",
									localizer.getCulture());
					list.add(text);
				}
				if (active) {
					// The connection is reset only when the primary service is missing; a missing
					// secondary service alone is only reported.
					if (!bleController.isPrimaryServiceReady()) {
                        bleController.resetConnection();
                    }
					if (list.size() > 0) {
						if (listener != null) {
							listener.onItems(list);
						}
					}
				}
			}
		}, 10000);
	}

	public void clearCallback() {
		callback = null;
	}

	/**
	 * Case-insensitive prefix match of the trimmed name, and the first model in list order wins.
	 * For example, "  PSat-12 " becomes "psat-12", which matches a model named "PSat", and it
	 * would also match a model "PS" listed earlier. Returns null when no model matches.
	 */
	private SatelliteInfo findModel(String name) {
		for (SatelliteInfo model : (List<SatelliteInfo>) deviceModels) {
			if (name.trim().toLowerCase()
					.startsWith(model.getName()
							.toLowerCase())) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Clears every selection flag so a new scan can pick a device again; the address string is
	 * used as the localization key for the message sent to the listener.
	 */
	@Override
	public void onAddressChanged(String address) {
		selected = false;
		connecting=false;
		pendingPeripheral = null;
		fallbackPeripheral = null;
		if (listener != null) {
			List list = new ArrayList();
			String text = appConfig.getStrings()
					.getStringForCulture(address,
							localizer.getCulture());
			list.add(text);
			listener.onItems(list);
		}
	}

	@Override
	public void onExpired(){
		if (locationListener != null) {
			locationListener.onExpired();
		}
	}

    public void resetSession() {
        if (satManager != null) {
            satManager.reset();
        }
    }

	/**
	 * With a Loadable set through startScan, every scanned device goes to it unfiltered.
	 * Otherwise, while nothing is selected, devices with a known model are chosen automatically,
	 * and unnamed or unknown ones are skipped.
	 */
	@Override
	public void onScanStarted(){
		Collection devices = bleController.getScannedDevices();
		Loadable onLoad = deviceList;
		if (onLoad == null) {
			if (!selected) {
				List list = new ArrayList();
				for (Object obj : devices) {
					LocalizedLabel peripheral = (LocalizedLabel) obj;
					String devName = peripheral.getName();
					if (devName != null) {
						SatelliteInfo model = findModel(devName);
						if (model != null) {
							peripheral.setUnit(model);
							list.add(peripheral);
						} else {
							Log.w(TAG, "Peripheral [" +
									devName + "] " +
									"not found in model list");
						}
					}
				}
				// Prefer the last connected satellite; otherwise connect to the first known one after a delay
				LocalizedLabel peripheral = null;
				// The loop does not break, so if several devices carry the remembered key, the
				// last one in the list is chosen.
				for (Object o : list) {
					LocalizedLabel other = (LocalizedLabel) o;
					String targetName = preferences.getLastSatConnected();
					if (targetName != null && targetName.equals(other.getKey())) {
						peripheral = other;
					}
				}
				if (peripheral != null) {
					lock.lock();
					try {
						// Another thread may have selected a device between the earlier unlocked
						// check and taking the lock; the finally still releases it on this return.
						if (selected) {
							return;
						}
						if (!connecting) {
							selected = true;
							if (listener != null) {
								listener.onItem(peripheral);
							}
						}
						else{
							pendingPeripheral = peripheral;
							retryTimer.cancel();
							connecting = false;
							selected = true;
							if (listener != null) {
								listener.onItem(peripheral);
							}
						}
						// Preferences are not written here, because this peripheral's key already
						// equals the stored one.
						bleController.connectDevice(peripheral);
					} finally {
						lock.unlock();
					}
				}
				else if (list.size() > 0) {
					peripheral = ((LocalizedLabel) list.get(0));
					// Only the first scan in a round starts the timer. Later scans only update
					// pendingPeripheral, while the timer still connects the peripheral it
					// captured.
					if (!connecting) {
						scheduleConnect(peripheral);
						connecting = true;
					}
					lock.lock();
					try {
						pendingPeripheral = peripheral;
					} finally {
						lock.unlock();
					}

				}
			}
		} else {
			onLoad.loadAll(devices);
		}
	}

	void forwardBleEvent(ByteDataListener callback) {
		if (bleController != null) {
			bleController.setByteDataListener(callback);
		}
	}

	public void setReadyListener(Refreshable readyListener) {
		this.readyListener = readyListener;
	}

	public void setSettings(LoginResponse settings) {
		this.settings = settings;
	}

	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (activityBinder != null) {
			activityBinder.attachActivity(activity);
		}
	}

	public void setListener(ControllerListener listener) {
		this.listener = listener;
	}

	public void setLocationListener(LocationListener locationListener) {
		this.locationListener = locationListener;
	}


	public void setCallback(SensorListener callback) {
		this.callback = callback;
	}

	public void setManualMode(boolean manualMode) {
		this.manualMode = manualMode;
	}

	public void setFallbackPeripheral(LocalizedLabel fallbackPeripheral) {
		this.fallbackPeripheral = fallbackPeripheral;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void startScanning(){
		startScan(null);
	}

	/**
	 * False while a stopSession is in progress, and false before the first onIdle2 or after a
	 * timeout or restart.
	 */
	public boolean isReady(){
		return !stopping && active;
	}

	/**
	 * A null listener selects automatic connection in onScanStarted, and a non-null one selects
	 * list mode. Only the 10000 ms scan duration is set here.
	 */
	public void startScan(Loadable listener){
		this.deviceList=listener;
		bleController.setScanDuration(10000);
	}

	/**
	 * stopped must be set before disconnect, because onReset2 only detaches the BLE callbacks
	 * and releases preferences when it is true.
	 */
	public void stop(){
		satManager.clearListener();
		stopped=true;

		disconnect();
	}
	public void disconnect(){
		stopSession(true);
	}

	public void cancelScan(){
		bleController.stopScanning();
	}

	/**
	 * stopping keeps fallbackPeripheral through onReset2 and makes isReady false until onIdle2.
	 * With disconnect true, onReset2 is called directly after the connection reset.
	 */
	public void stopSession(boolean disconnect){
		stopping=true;
		bleController.resetConnection();
		if(disconnect) onReset2();
	}

	/**
	 * drawerController is null after init until attachDrawer has run.
	 */
	public void stopBleTimer(){
		drawerController.finishCurrent();
	}

	public void setServiceActive(boolean serviceActive) {
		satManager.setEnabled(serviceActive);
	}

	/**
	 * Needs a fallbackPeripheral whose unit is set (see hasNoFallback). It saves the same
	 * preferences as applyPeripheral but leaves the selected and connecting flags unchanged.
	 */
	public void restoreConnection(){
		if (listener != null) {
			listener.onItem(fallbackPeripheral);
		}
		setServiceActive(true);
		preferences.setLastModelConnected(
				fallbackPeripheral.getUnit().getPriority());
		preferences.setLastSatConnected(fallbackPeripheral.getKey());
		bleController.connectDevice(fallbackPeripheral);
	}

	void setBleScanning(boolean enabled) {
		if (bleController != null) {
            bleController.enableStatusMode(enabled);
        }
	}

	void resetBle() {
		if (bleController != null) {
			bleController.disableStatusMode();
		}
	}


	public AntennaDevice getSatManager(){
		return satManager;
	}

    @Override
    public void onDataMessage(PopupMessage msg) {
		if (callback != null) {
			callback.onInfoReceived(msg);
		}
    }

    public FirmwareUpdater getCommandQueue(){
		return commandQueue;
	}

	/**
	 * Unknown device names get a placeholder CustomSatellite, so callers such as onNameReceived
	 * and isSelectedPeripheralReady always find a unit on a non-null result.
	 */
	public LocalizedLabel readCurrentPeripheral() {
		LocalizedLabel ret = bleController.getDevice();
		if (ret != null) {
			SatelliteInfo model = findModel(ret.getName());
			if (model != null) {
				ret.setUnit(model);
			} else {
				ret.setUnit(new CustomSatellite(0, 0,
						"activsat", "ActivSat", "U",
						"activsat_version.txt",
						new String[]{"0x00"},
						new String[]{"0x02"}));
				Log.w(TAG, "Peripheral [" + ret.getName()
						+ "] is connected but device model is not found!");
			}
		}
		return ret;
	}

    @Override
	public void onCleared(){
		if (callback != null) {
			callback.onSensorError();
		}
	}
	/**
	 * Reloads preferences only when they have no models, and refills deviceModels only when it is
	 * null or empty.
	 */
	public AbsLorlaTraController getPreferences() {
		if (!preferences.hasModels()) {
			preferences.reload();
		}
		if (deviceModels == null
				|| deviceModels.size() == 0) {
			deviceModels = preferences.getModels(0);
		}
		return preferences;
	}

    @Override
    public void onDataReady() {
		if (callback != null) {
			callback.onSensorCleared();
		}
    }

    public List getModels() {
		return deviceModels;
	}

	@Override
	public void onReset() {
		if (callback != null) {
			callback.onSensorEnabled();
		}
    }

	public Activity getActivity() {
		return activity;
	}

    @Override
    public void onHeaderReceived() {
		if (callback != null) {
			callback.onSensorBusy();
		}
    }

	/**
	 * One FlashFileController is shared, so each call overwrites the satellite set by the previous
	 * caller.
	 */
	public FlashFileController getBridge(SatelliteInfo model){
		serviceBridge.setSatellite(model);
		return serviceBridge;
	}

    /**
     * Appends a custom satellite when the table has none with write access, then stops tracking
     * and notifies the sensor callback.
     */
    @Override
    public void onCriteriaDone() {
		List sats = getSatManager().getSatelliteTable().getSatellites();
		if (!HubUtils.containsSatellite(sats, IndexedSatellite.ACCESS_LEVEL_WRITE)) {
			sats.add(HubUtils.createCustomSatellite(this));
		}
		startSatService();
		if (callback != null) {
			callback.onSensorLost();
		}
    }

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public void onTextReceived() {
		if (callback != null) {
			callback.onSensorTimeout();
		}
	}

	public LoginResponse getSettings() {
        return settings;
    }

    /**
     * Write failures are logged so they do not reach the BLE callback that delivered the frame.
     */
    @Override
    public void onStatus(Frame status) {
		try {
			satManager.writeStatus(status);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
    }

    @Override
    public void onSettingsReceived() {
		if (callback != null) {
			callback.onSensorFound();
		}
    }

	public String getDeviceName() {
		return deviceName;
	}

    /**
     * Only a PSatMainActivity gets a new drawer listener; any other activity reuses the one from
     * an earlier call.
     */
    public DrawerMenuListener attachDrawer(Activity drawer, DrawerLayout layout) {
        if (drawer instanceof PSatMainActivity) {
            drawerController = new DrawerMenuListener(drawer);
        }
        drawerController.attach(drawer, layout);
        return drawerController;
    }

	@Override
	public void onStatusChanged() {
		if (callback != null) {
			callback.onSensorDisabled();
		}
	}

	public AppContext getAppConfig(){
		return appConfig;
	}

	/**
	 * The antenna code becomes both the stored language for the model priority and the app
	 * language. The localizer switches culture before readyListener refreshes, so the refreshed UI
	 * picks up the new strings.
	 */
	@Override
	public void onNameReceived(){
		LocalizedLabel peripheral = readCurrentPeripheral();
		preferences.setLang(satManager.getAntennaCode(),
				peripheral.getUnit().getPriority());
		preferences.setAppLanguage(satManager.getAntennaCode());
		localizer.setCulture(preferences.getAppLanguage());
		if (readyListener != null) {
			readyListener.refresh();
		}
	}

	public LocalizedStringParser getLocalizer() {
		return localizer;
	}

    @Override
    public void onScanFinished() {
		if (callback != null) {
			callback.onSensorSaved();
		}
    }

	public boolean hasBleController() {
		return bleController != null;
	}

    @Override
    public void onSettingsUpdated() {
		if (callback != null) {
			callback.onSensorCalibrated();
		}
    }

	public boolean isBleConnected() {
		return bleController.isBluetoothEnabled();
	}

    @Override
    public void onCustomSatReceived() {
		if (callback != null) {
			callback.onSensorReading();
		}
    }

	public boolean isStopped() {
		return stopped;
	}

    @Override
    public void onSatelliteFound(int progress) {
		if (callback != null) {
			callback.onSensorCodeChanged(progress);
		}
    }

	public boolean isManualMode() {
		return manualMode;
	}

	/**
	 * A null name is stored as empty. Reading the hardware revision follows, which
	 * isSelectedPeripheralReady compares against.
	 */
	@Override
	public void onWarning(String name) {
		deviceName = name != null ? name : "";
		refreshDeviceName();
	}

	public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onModeReceived() {
		if (callback != null) {
			callback.onSensorUpdated();
		}
    }

    public boolean hasNoFallback() {
		return fallbackPeripheral == null;
	}

    @Override
    public void onScanStopped() {
        if (listener != null) {
			listener.onStart();
        }
    }

	/**
	 * After this, satManager and activityBinder are null until init creates them again.
	 */
	public void shutdown() {
        if (bleController != null) {
            bleController.unregisterReceivers();
            bleController.clearListener();
            bleController.clearByteDataCallback();
        }
		activityBinder = null;
		satManager=null;
		preferences.release();
		Log.i(TAG,"Killing Activ Sat");
    }

    @Override
    public void onReady2() {
		if (listener != null) {
			listener.onStop();
		}
    }

	/**
	 * Puts every session field back to its starting state, so it can be called again for a new
	 * session. If the raw localization resource cannot be opened, an empty parser is used and the
	 * error is logged.
	 */
	public void init(Context context) {
		settings = null;
		preferences.reload();
		if (deviceModels != null) {
            deviceModels.clear();
        }
		deviceModels = preferences.getModels(0);
		activity = null;
		drawerController = null;
		enabled = false;
		try {
			localizer = new LocalizedStringParser(
					context.getResources()
							.openRawResource(R.raw.psat_localizations));
		} catch (Exception ex) {
			localizer = new LocalizedStringParser();
			Log.e(TAG, ex.getMessage());
		}
		localizer.setCulture(preferences.getAppLanguage());
		lock=new ReentrantLock();
		bleController = appConfig.getBleManager();
		if (bleController != null) {
			bleController.registerReceivers();
			bleController.setScreen(Screen.PortSat);
			bleController.setEventListener(this);
			bleController.setByteDataCallback(this);
		}
		selected = false;
		connecting=false;
		pendingPeripheral = null;
		fallbackPeripheral = null;
		manualMode = false;
		stopping=false;
		active=false;
		stopped=false;

		activityBinder = new MessageSenderImpl();
		// The antenna controller and the firmware updater share this one message sender.
		satManager =new AntennaController((MessageSenderImpl) activityBinder);
		satManager.setListener(this);
		deviceList =null;
		deviceName = "";
		firmwareVersion = "";
		commandQueue = new FirmwareUpdater(this, activityBinder);

		lastLocation=null;
		distance=-1;
	}

    @Override
    public void onTrackingReceived() {
		if (callback != null) {
			callback.onSensorIdle();
		}
    }

	/**
	 * True only when the reported device name equals the unit's catalog number and the firmware
	 * version equals its first line; the unit is cast to CustomSatellite.
	 */
	public boolean isSelectedPeripheralReady(){
		LocalizedLabel peripheral = readCurrentPeripheral();
		return peripheral != null
				&& deviceName.equals(peripheral.getUnit()
						.getCatalogNumber())
				&& firmwareVersion.equals(
						((CustomSatellite) peripheral.getUnit())
                                .getLine1());
	}

    /**
     * Clears the device identity and ends the active phase, so a pending checkServices task will
     * not reset or report.
     */
    @Override
    public void onTimeout2(){
		deviceName = "";
		firmwareVersion = "";
		cancelScan();
		if (listener != null) {
			listener.onReset();
		}
		active = false;
	}

	public void scanDevices(){
		bleController.readModelNumber();
	}



    @Override
    public void onReset2(){

            selected = false;
            connecting=false;
            pendingPeripheral = null;

            // During a stopSession the fallback is kept, so restoreConnection can reconnect to it
            // afterwards.
            if (!stopping) {
                fallbackPeripheral = null;
            }
            setServiceActive(true);
            if (listener != null) {
                listener.onDone();
            }
            // Only after stop() are the BLE callbacks detached and the preferences released; a
            // plain disconnect keeps them.
            if (stopped) {
                bleController.setEventListener(null);
                bleController.clearByteDataCallback();
                bleController.clearByteDataListener();

                preferences.release();
            }

	}

	public void refreshDeviceName(){
		bleController.readHardwareRevision();
	}

	@Override
	public void onLocation(Location location) {
		lastLocation=location;
		if (locationListener != null) {
			locationListener.onLocation(lastLocation);
		}
	}

	/**
	 * Resets the connection without running onReset2. After 1500 ms, selected is set to true so
	 * scans do not auto-connect, active is cleared so checkServices stays silent, and then GATT is
	 * reset.
	 */
	public void scheduleRestart(){
		stopSession(false);
		final Timer restartTimer = new Timer();
		restartTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				restartTimer.cancel();
				lock.lock();
				try {
					connecting=false;
					selected = true;
					active = false;
					bleController.resetGatt();
				} finally {
					lock.unlock();
				}
			}
		}, 1500);

	}

	@Override
	public void onMessage(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion != null ? firmwareVersion : "";
		// The connected event goes out only once the primary service is ready; otherwise only the
		// version is stored.
		if (bleController.isPrimaryServiceReady()) {
			if (listener != null) {
				listener.onConnect();
			}
		}
	}

	void disconnectPeripheral() {
		if (bleController != null) {
			bleController.clearByteDataListener();
		}
	}

	/**
	 * Clears the device identity and selection, disables the antenna service, and marks the
	 * session active. It then reloads any device list, reports the error, and cancels the scan.
	 * active is set before checkServices, so the 10 s check can reset and report.
	 */
	@Override
	public void onIdle2() {
		deviceName = "";
		firmwareVersion = "";
		setServiceActive(false);
		selected = false;
		connecting=false;
		pendingPeripheral = null;
		fallbackPeripheral = null;
		active=true;
		if (deviceList != null) {
			deviceList.load();
		}
		if (listener != null) {
			listener.onError();
		}
		cancelScan();
		stopping = false;
		checkServices();
	}

	public void clearReadyListener() {
		readyListener = null;
	}
}
