// Stand-in for the phone's Bluetooth LE radio and the devices in its range, built on Robolectric's Bluetooth shadows; not the real radio.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cylavik.app.telecohub.control.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Installs the radio before the app starts and keeps it running while a test waits: scans the app
 * starts get a result per device in range, bonds the app asks for are made and broadcast, and the
 * main looper's clock moves on with the real time the app's own timers see.
 */
public final class BleStandIn {
    private static Application app;
    private static final List<StandInDevice> devices = new ArrayList<>();
    private static final Map<Object, Set<String>> reported = new IdentityHashMap<>();
    private static final Map<StandInDevice, Integer> bondStates = new IdentityHashMap<>();
    private static Handler main;
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            if (main == null) return;
            radio();
            main.postDelayed(this, 10);
        }
    };

    private BleStandIn() {
    }

    /** Called by TestApplication before AppManager.onCreate; once per test. */
    public static void install(Application application) {
        app = application;
        main = null;
        devices.clear();
        reported.clear();
        bondStates.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Puts the device in range: every scan the app runs reports it once. */
    public static void add(StandInDevice device) {
        BluetoothDevice remote = adapter().getRemoteDevice(device.getAddress());
        ShadowBluetoothDevice shadow = shadowOf(remote);
        shadow.setName(device.getName());
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(device::attach);
        devices.add(device);
        bondStates.put(device, remote.getBondState());
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
            main.post(TICK);
        }
    }

    /** Takes the device out of range; a live link drops. */
    public static void remove(StandInDevice device) {
        devices.remove(device);
        bondStates.remove(device);
        shadowOf(adapter().getRemoteDevice(device.getAddress())).setGattConnectionInterceptor(null);
        device.drop();
    }

    /** Switches the adapter on or off and broadcasts the change; off drops every live link. */
    public static void setBluetoothEnabled(boolean on) {
        int previous = adapter().getState();
        if (!on) {
            for (StandInDevice device : devices) device.drop();
        }
        shadowOf(adapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, adapter().getState());
        app.sendBroadcast(intent);
    }

    /**
     * Runs the app in small steps until the condition holds or ms have passed; returns the
     * condition's last value. Call it from the test thread. The radio itself runs on the main
     * looper every 10 ms of its clock, so any wait that moves the clock on drives it too.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (now >= end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return condition.getAsBoolean(); }
        }
    }

    /** Runs the app for ms of real time. */
    public static void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /** One step of the radio: a result per device for each new scan, and the bonds the app asked for. */
    private static void radio() {
        if (!adapter().isEnabled()) return;
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(scanner).getActiveScans();
            Set<Object> running = Collections.newSetFromMap(new IdentityHashMap<>());
            running.addAll(scans);
            reported.keySet().retainAll(running);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scans)) {
                Set<String> done = reported.computeIfAbsent(scan, k -> new HashSet<>());
                ScanCallback callback = scan.scanCallback();
                for (StandInDevice device : new ArrayList<>(devices)) {
                    if (callback != null && done.add(device.getAddress())) {
                        BluetoothDevice remote = adapter().getRemoteDevice(device.getAddress());
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                                new ScanResult(remote, null, -60, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
        }
        for (StandInDevice device : new ArrayList<>(devices)) {
            BluetoothDevice remote = adapter().getRemoteDevice(device.getAddress());
            shadowOf(remote).setCreatedBond(true);
            int state = remote.getBondState();
            Integer before = bondStates.put(device, state);
            if (before != null && before != state) {
                Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, remote);
                intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, before.intValue());
                intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
                app.sendBroadcast(intent);
            }
        }
    }
}
