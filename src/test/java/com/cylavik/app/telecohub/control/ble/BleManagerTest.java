/*
 * Runs BleManager's scan, connect, device-information reads, frame round trip and Bluetooth on/off
 * handling against a HubStandIn. Its event and data callbacks are dynamic proxies that log every
 * call. Each test polls those logs with BleStandIn.waitFor for the listener methods it expects.
 * Setup registers receivers, selects the Hub screen and installs both proxies before the device is
 * added.
 */
package com.cylavik.app.telecohub.control.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppContext;
import app.Screen;
import app.core.HubUtils;
import app.lannevex.LocalizedLabel;
import ble.BleEventListener;
import ble.ByteDataCallback;
import comm.frame.Frame;
import standin.BleStandIn;
import standin.HubStandIn;

/** The app's BLE path through AppContext's BleManager, against a device in the stand-in radio. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * Listener calls logged as the method name, plus =first argument when there is one, e.g.
     * onWarning=TelecoHUB. CopyOnWriteArrayList lets the test scan the log while calls are still
     * being added.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Frames handed to either callback, in arrival order.
     */
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final HubStandIn device = new HubStandIn();
    private BleManager ble;

    @Before
    public void startSession() {
        // The manager comes from AppContext, so the test drives the app's own instance.
        ble = app().getBleManager();
        ble.registerReceivers();
        ble.setScreen(Screen.Hub);
        ble.setEventListener((BleEventListener) record(BleEventListener.class));
        ble.setByteDataCallback((ByteDataCallback) record(ByteDataCallback.class));
        BleStandIn.add(device);
    }

    private static AppContext app() {
        return (AppContext) AppContext.getControllerProvider().getController();
    }

    private Object record(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Proxy calls without arguments get args null and are logged by name only; a Frame
            // first argument goes to frames instead.
            if (args != null && args[0] instanceof Frame) frames.add((Frame) args[0]);
            else events.add(method.getName() + (args == null ? "" : "=" + args[0]));
            return null;
        });
    }

    private void connect() {
        ble.connectDevice(new LocalizedLabel(device.getAddress(), device.getName()));
        // Both events must arrive within 5000 ms; each test that needs a link calls this first.
        assertTrue(BleStandIn.waitFor(() -> events.contains("onReady2") && events.contains("onConnected2"), 5000));
    }

    @Test
    public void aScanFindsTheNamedDeviceAndItsEndIsReported() {
        // A 300 ms scan, so its end falls well inside the 2000 ms wait below.
        ble.setScanDuration(300);
        assertTrue(BleStandIn.waitFor(() -> events.contains("onScanStarted"), 2000));
        LocalizedLabel found = (LocalizedLabel) ble.getScannedDevices().iterator().next();
        assertEquals(device.getName(), found.getName());
        assertEquals(device.getAddress(), found.getKey());
        // The end of the scan is expected to arrive as onDisconnected2, not as onScanStopped.
        assertTrue(BleStandIn.waitFor(() -> events.contains("onDisconnected2"), 2000));
        assertFalse(events.contains("onScanStopped"));
    }

    @Test
    public void connectReachesServicesReadyAndReadsTheIdentification() {
        connect();
        assertTrue(events.contains("onIdle2"));
        // A bond change of some other device afterwards is not taken for a pending connect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        BleStandIn.settle(400);
        assertTrue(device.isConnected());
        ble.readModelNumber();
        // The model number arrives through onWarning, and the hardware revision below through
        // onMessage.
        assertTrue(BleStandIn.waitFor(() -> events.contains("onWarning=TelecoHUB"), 2000));
        ble.readHardwareRevision();
        assertTrue(BleStandIn.waitFor(() -> events.contains("onMessage=U"), 2000));
    }

    @Test
    public void aRequestFrameComesBackAsAParsedReplyFrame() {
        connect();
        // Request 1100 has an empty body, so its length char is 0 + 6.
        app().sendChars(HubUtils.buildPairFrame("1100", "", (char) 6));
        assertTrue(BleStandIn.waitFor(() -> !frames.isEmpty(), 3000));
        assertArrayEquals("1010".getBytes(), frames.get(0).headerBytes());
        assertEquals(device.firmwareLetter, frames.get(0).getBody()[0]);
        // Body chars 6 to 9 carry the device's hardware field.
        assertEquals(device.hardware, new String(frames.get(0).getBody(), 6, 4));
    }

    @Test
    public void bluetoothOffAndOnReachTheirListenerMethods() {
        BleStandIn.setBluetoothEnabled(false);
        // Turning the radio off is expected to show as onTimeout2, and turning it on as
        // onScanStopped, with no disconnect.
        assertTrue(BleStandIn.waitFor(() -> events.contains("onTimeout2"), 2000));
        BleStandIn.setBluetoothEnabled(true);
        assertTrue(BleStandIn.waitFor(() -> events.contains("onScanStopped"), 2000));
        assertFalse(events.contains("onDisconnected2"));
    }
}
