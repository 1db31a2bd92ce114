/*
 * Drives a Bluetooth LE link from start to finish: it scans for devices, bonds or unbonds them,
 * connects over GATT, picks write and notify characteristics, and routes received bytes either to
 * a frame parser or straight to byte listeners. The constructor checks LE support and binds
 * BluetoothLeService asynchronously, and connectDevice keeps its device in pendingDevice until
 * that binding completes. Bond events arrive in onDevice and lead to bleService.connectDevice,
 * connection events in onCharacteristic start service discovery, and a Device_Ready event in
 * onDescriptor runs handleServices. Incoming data reaches onService, which feeds frameParser; two
 * Timers drain the parser and hand finished frames back through accept. The Screen set with
 * setScreen chooses UUIDs, device classes and data routing, and one-shot Timers report scan, bond
 * and connect timeouts to the BleEventListener.
 */
package com.cylavik.app.telecohub.control.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import app.Screen;
import device.data.PremiumProduct;
import app.lannevex.LocalizedLabel;
import comm.frame.Frame;
import comm.frame.FrameConsumer;
import comm.frame.FrameDispatchTask;
import comm.frame.FrameParser;
import comm.frame.ParseTask;
import comm.frame.SerialFrameParser;
import ble.BleCharacteristicCallback;
import ble.BleDescriptorCallback;
import ble.BleDeviceCallback;
import ble.BleEventListener;
import ble.BleServiceCallback;
import ble.ByteDataCallback;
import ble.ByteDataListener;
import solar.device.DisplayDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every receiver built in the constructor gets this instance as its listener, so bond, connection,
 * service and data events all come back into the callback methods below. Being a FrameConsumer
 * lets FrameDispatchTask deliver parsed frames to accept.
 */
public class BleManager implements
        BleCallback,
        BleDeviceCallback,
        BleCharacteristicCallback,
        BleDescriptorCallback,
        BleServiceCallback,

        FrameConsumer
{
    /**
     * Used to bind the service, to register and unregister receivers, and passed into several
     * service calls, so it has to stay valid for as long as this manager is in use.
     */
    private final Context context;

    /**
     * Null until setScreen is called. With null, no Screen comparison matches, so the default A
     * service UUIDs, plain LocalizedLabel scan entries and the frame-parser data path are used.
     */
    private Screen screen;
    /**
     * Delay in milliseconds before startScanTimeout stops a scan. It is read only when a scan
     * starts.
     */
    private int scanDuration;
    /**
     * Keeps start and stop from running twice, and makes onScanResult drop results that arrive
     * after a stop.
     */
    private boolean scanning = false;
    /**
     * This manager's own code, separate from bleService.getConnectionState(): onError sets 0,
     * onDone sets 1, a disconnect sets 2 and a connect sets 3.
     */
    private int connectionState;
    /**
     * Set only on the bonding path of connectDevice. onDevice acts only while it is non-null, and
     * the Unpaired and Paired handlers connect to it.
     */
    private LocalizedLabel targetDevice;
    /**
     * Holds a connect request made before the service was bound. onServiceConnected replays it
     * through the one-argument connectDevice, so a queued request always bonds, whatever bond flag
     * the caller passed.
     */
    private LocalizedLabel pendingDevice;

    private AntennaController stateReceiver;
    private BondStateReceiver bondReceiver;
    private GattConnectionReceiver gattReceiver;
    private GattServicesReceiver serviceReceiver;
    private GattCharacteristicReceiver dataReceiver;

    /**
     * Maps a device address string to its LocalizedLabel (or subclass). Only the first result per
     * address is stored, and the map is cleared whenever a new scan starts.
     */
    private ArrayMap scannedDevices;
    /**
     * Receives raw bytes while byteMode is on, and parsed frames while statusMode is on.
     */
    private ByteDataListener byteDataListener;
    /**
     * Receives raw bytes on the Battery and Solar screens, and parsed frames while statusMode is
     * off.
     */
    private ByteDataCallback byteDataCallback;
    private BleEventListener listener;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeService bleService;
    /**
     * The four data characteristics and the two information characteristics are all filled by
     * handleServices. resetConnection and resetGatt clear them, but they leave the two ready flags
     * unchanged.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic secondaryWriteCharacteristic;
    private BluetoothGattCharacteristic secondaryNotifyCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    /**
     * sendData and sendCommand require these flags and also a non-null characteristic, so once the
     * characteristics are cleared both methods throw even while a flag is still true.
     */
    private boolean primaryServiceReady;
    private boolean secondaryServiceReady;

    /**
     * onService pushes into this parser on the event thread, while ParseTask and FrameDispatchTask
     * read it from their own Timer threads.
     */
    private FrameParser frameParser;
    /**
     * When true, onService passes raw bytes to byteDataListener and bypasses the parser on the
     * non-Battery, non-Solar screens.
     */
    private boolean byteMode;
    /**
     * Picks which sink accept sends parsed frames to.
     */
    private boolean statusMode;

    /**
     * May be null if Bluetooth was off when the constructor ran. setScanning fetches it again when
     * it is null.
     */
    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    /**
     * Holds a single ScanFilter built with no criteria, which matches every advertising device.
     */
    private List scanFilters;

    /**
     * Makes registerReceivers and unregisterReceivers safe to call repeatedly, because each one
     * acts only on a change of this flag.
     */
    private boolean receiversRegistered;

    /**
     * One-shot timeout timers. Each start cancels the previous Timer and replaces it, so only the
     * most recent one can fire.
     */
    private Timer scanTimeoutTimer;
    private Timer bondTimeoutTimer;
    private Timer connectTimeoutTimer;

    /**
     * Periodic timers that are created once and live until cancelTimers cancels them and sets them
     * back to null.
     */
    private Timer parseTimer;
    private Timer dispatchTimer;

    /**
     * Walks the discovered GATT services and fills the primary and secondary characteristic fields
     * according to the current Screen. A null list only reports an error code to the listener.
     * Characteristics from earlier calls are kept unless a later match overwrites them, and the
     * ready callbacks fire once for each matching service.
     */
    private void handleServices(List services)
    {
        if (services == null)
        {
            if (listener != null) listener.onAddressChanged("err_bridge_service_not_available");
        }
        else
        {
            for (Object serviceRef : services)
            {
                BluetoothGattService service = (BluetoothGattService) serviceRef;
                UUID serviceUuid = service.getUuid();

                // These defaults apply to any Screen not listed below, including a null screen.
                UUID primaryServiceUuid = BleUuids.CddUuidA;
                UUID secondaryServiceUuid = BleUuids.CdeUuidA;

                if (getScreen() == Screen.Hub)
                {
                    primaryServiceUuid = BleUuids.CddUuidB;
                    secondaryServiceUuid = BleUuids.CdeUuidB;
                }
                else if (getScreen() == Screen.AutoSat)
                {
                    primaryServiceUuid = BleUuids.CddUuidC;
                    secondaryServiceUuid = BleUuids.CdeUuidC;
                }
                else if (getScreen() == Screen.PortSat)
                {
                    primaryServiceUuid = BleUuids.CddUuidD;
                    secondaryServiceUuid = BleUuids.CdeUuidD;
                }
                else if (getScreen() == Screen.Battery) {
                    // On Battery and Solar the secondary UUID is NullUuid, so the secondary branch
                    // runs only if a service actually reports that UUID.
                    primaryServiceUuid = BleUuids.FeeServiceUuid;
                    secondaryServiceUuid = BleUuids.NullUuid;
                }
                else if (getScreen() == Screen.Solar) {
                    primaryServiceUuid = BleUuids.FfServiceUuid;
                    secondaryServiceUuid = BleUuids.NullUuid;
                }

                if (serviceUuid.equals(primaryServiceUuid))
                {
                    List characteristics = service.getCharacteristics();
                    for (Object characteristicRef : characteristics)
                    {
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicRef;
                        // Either write flag qualifies. On the other screens each writable
                        // characteristic overwrites the last, so the last one in the list wins.
                        if (hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE) || hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
                        {
                            if (getScreen() == Screen.Battery) {
                                // Battery accepts only the writable characteristic whose UUID
                                // string equals VendorServiceUuid, and Solar accepts only
                                // FfWriteUuid. Any other writable characteristic is ignored on
                                // those screens.
                                if (characteristic.getUuid().toString().equals(BleUuids.VendorServiceUuid.toString()))
                                    writeCharacteristic = characteristic;
                            }
                            else if (getScreen() == Screen.Solar) {
                                if (characteristic.getUuid().toString().equals(BleUuids.FfWriteUuid.toString()))
                                    writeCharacteristic = characteristic;
                            }
                            else
                            {
                                writeCharacteristic = characteristic;
                            }
                        }

                        if (hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                        {
                            // Solar enables only the FfNotifyUuid characteristic. Every other
                            // screen enables each notifying characteristic it finds and keeps the
                            // last one in notifyCharacteristic.
                            if (getScreen() == Screen.Solar) {
                                if (characteristic.getUuid().toString().equals(BleUuids.FfNotifyUuid.toString())) {
                                    notifyCharacteristic = characteristic;
                                    bleService.enableNotification(notifyCharacteristic);

                                    // Blocks the calling thread for 500 ms between enabling local
                                    // notification and writing the descriptor. An interrupt is
                                    // only logged.
                                    try { Thread.sleep(500); } catch (InterruptedException e) { Log.e("BLEManager", e.getMessage(), e); }

                                    try {
                                        // 0x2902 is the standard Client Characteristic
                                        // Configuration Descriptor. Writing
                                        // ENABLE_NOTIFICATION_VALUE to it asks the peripheral to
                                        // send notifications, and a missing descriptor is simply
                                        // skipped.
                                        BluetoothGattDescriptor desc = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                                        if (desc != null) {
                                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            bleService.writeDescriptor(desc);
                                        }
                                    } catch (Exception e) { Log.e("BLEManager", e.getMessage(), e); }
                                }

                            } else {
                                notifyCharacteristic = characteristic;
                                bleService.enableNotification(notifyCharacteristic);
                            }

                            // Battery writes the configuration descriptor here and starts no parse
                            // timers, because its data goes to byteDataCallback. Every other
                            // screen, Solar included, starts the parse and dispatch timers, which
                            // are created only on the first call.
                            if (getScreen() == Screen.Battery) {
                                try { Thread.sleep(500); } catch (InterruptedException e) { Log.e("BLEManager", e.getMessage(), e); }

                                try {
                                    BluetoothGattDescriptor desc = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                                    if (desc != null) {
                                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        bleService.writeDescriptor(desc);
                                    }
                                } catch (Exception e) { Log.e("BLEManager", e.getMessage(), e); }
                            } else {
                                startParseTimer();
                                startDispatchTimer();
                            }
                        }
                    }

                    // One characteristic of either kind is enough to mark the primary service
                    // ready and report onConnected2.
                    if ((writeCharacteristic != null) || (notifyCharacteristic != null))
                    {
                        primaryServiceReady = true;
                        if (listener != null) listener.onConnected2();
                    }
                    else
                    {
                        primaryServiceReady = false;
                    }
                }
                else if (serviceUuid.equals(secondaryServiceUuid))
                {
                    List characteristics = service.getCharacteristics();
                    for (Object characteristicRef : characteristics)
                    {
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicRef;
                        // These characteristics are only stored here. readModelNumber and
                        // readHardwareRevision read them, and the values come back through
                        // onService.
                        if (characteristic.getUuid().equals(BleUuids.ModelNumberUuid))
                        {
                            modelNumberCharacteristic = characteristic;
                        }
                        else if (characteristic.getUuid().equals(BleUuids.HardwareRevisionUuid))
                        {
                            hardwareRevisionCharacteristic = characteristic;
                        }
                        else
                        {
                            // Any secondary characteristic that is not one of the two information
                            // characteristics can become the command write or notify target, and
                            // the last match wins. sendCommand writes through this one.
                            if (hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE) || hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
                                secondaryWriteCharacteristic = characteristic;

                            if (hasProperty(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                            {
                                secondaryNotifyCharacteristic = characteristic;
                                bleService.enableNotification(secondaryNotifyCharacteristic);
                            }
                        }
                    }

                    // One secondary characteristic of either kind is enough to mark it ready,
                    // which sendCommand and the mode methods need.
                    if ((secondaryWriteCharacteristic != null) || (secondaryNotifyCharacteristic != null))
                    {
                        secondaryServiceReady = true;
                        if (listener != null) listener.onReady2();
                    }
                    else
                    {
                        secondaryServiceReady = false;
                    }
                }
            }
        }
    }

    /**
     * True only when every bit of property is set. Example: properties 0x18 (WRITE 0x08 | NOTIFY
     * 0x10) with property NOTIFY 0x10 gives 0x10 == 0x10, so true; with WRITE_NO_RESPONSE 0x04 it
     * gives 0, so false.
     */
    private boolean hasProperty(int properties, int property)
    {
        return (properties & property) == property;
    }

    /**
     * Builds the filter for bondReceiver, covering pairing requests and bond state changes for all
     * devices.
     */
    private IntentFilter pairingFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.EXTRA_BOND_STATE);

        return intentFilter;
    }

    /**
     * These action strings have to match the broadcast actions exactly, or dataReceiver never runs
     * and onService gets no data.
     */
    private IntentFilter dataFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.ACTION_WRITE_SUCCESS");
        intentFilter.addAction("android.bluetooth.device.action.ACTION_WRITE_FAILED");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR");

        return intentFilter;
    }

    /**
     * Connection state broadcasts handled by gattReceiver.
     */
    private IntentFilter connectionFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_DISCONNECTING");

        return intentFilter;
    }

    /**
     * Discovery result broadcasts handled by serviceReceiver.
     */
    private IntentFilter servicesFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL");

        return intentFilter;
    }

    /**
     * Starting does nothing while a scan is running, and stopping does nothing while none is.
     * scanning is set before startScan, so if startScan throws the flag stays true, and a later
     * stop still calls stopScan. All exceptions are logged and swallowed.
     */
    private void setScanning(boolean flag)
    {
        // getBluetoothLeScanner returns null while Bluetooth is off. The scan calls below then
        // throw a NullPointerException, which the catch logs.
        if (scanner == null) scanner = bluetoothAdapter.getBluetoothLeScanner();
        try
        {
            if (flag)
            {
                if (!scanning)
                {
                    // The timeout is armed before the scan starts, so it fires scanDuration ms
                    // later even if startScan fails.
                    startScanTimeout();
                    scanning = true;
                    scannedDevices.clear();
                    scanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
            else
            {
                if (scanning)
                {
                    scanning = false;
                    scanner.stopScan(scanCallback);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("BLEManager", ex.getMessage(), ex);
        }
    }

    /**
     * Writes to the secondary write characteristic and then blocks the caller for 500 ms. If the
     * secondary service is not ready it throws UnsupportedOperationException, and the mode methods
     * then leave their flags unchanged.
     */
    private void sendCommand(byte[] buffer)
    {
        if ((bleService != null) && secondaryServiceReady && (secondaryWriteCharacteristic != null))
        {
            bleService.writeCharacteristic2(secondaryWriteCharacteristic, buffer);

            try { Thread.sleep(500); } catch (InterruptedException e) { }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This reports after 10 s but does not reset. Every call cancels the previous Timer and
     * creates a new one, and the field keeps only the latest one.
     */
    private void startBondTimeout()
    {
        if (bondTimeoutTimer != null) bondTimeoutTimer.cancel();
        bondTimeoutTimer = new Timer();
        bondTimeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAddressChanged("bt_bond_timeout");
                    }
                },
                10 * 1000
        );
    }

    /**
     * After 10 s it tears the link down with resetConnection and reports bt_connect_timeout.
     * onDescriptor cancels it for any discovery result, and each new start replaces the previous
     * Timer.
     */
    private void startConnectTimeout()
    {
        if (connectTimeoutTimer != null) connectTimeoutTimer.cancel();
        connectTimeoutTimer = new Timer();
        connectTimeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        resetConnection();
                        if (listener != null) listener.onAddressChanged("bt_connect_timeout");
                    }
                },
                10 * 1000
        );
    }

    private void startParseTimer()
    {
        if (parseTimer == null)
        {
            parseTimer = new Timer();
            // ParseTask runs every 20 ms after a first 20 ms delay. The null check means repeated
            // calls from handleServices create only one Timer.
            parseTimer.schedule(new ParseTask(frameParser), 20, 20);
        }
    }

    private void startDispatchTimer()
    {
        if (dispatchTimer == null)
        {
            dispatchTimer = new Timer();
            // Runs every 500 ms and passes this manager as the consumer, so finished frames arrive
            // in accept on this Timer's thread.
            dispatchTimer.schedule(new FrameDispatchTask(frameParser, this), 500, 500);
        }
    }

    /**
     * This fires once after scanDuration ms (10000 by default) on the timer thread. It reports
     * onDisconnected2 even when the scan had already stopped.
     */
    private void startScanTimeout()
    {
        if (scanTimeoutTimer != null) scanTimeoutTimer.cancel();
        scanTimeoutTimer = new Timer();
        scanTimeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        setScanning(false);
                        if (listener != null) listener.onDisconnected2();
                    }
                },
                scanDuration
        );
    }

    /**
     * Stops only the parse and dispatch timers. The scan, bond and connect timeout timers keep
     * running until they fire or are cancelled elsewhere.
     */
    private void cancelTimers()
    {
        if (parseTimer != null)
        {
            parseTimer.cancel();
            parseTimer = null;
        }

        if (dispatchTimer != null)
        {
            dispatchTimer.cancel();
            dispatchTimer = null;
        }
    }

    private void checkBluetoothSupport() throws BleUnsupportedException
    {
        // These strings are the values of PackageManager.FEATURE_BLUETOOTH_LE and
        // Context.BLUETOOTH_SERVICE. A device without LE support or without an adapter makes the
        // constructor throw BleUnsupportedException.
        if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
        {
            throw new BleUnsupportedException();
        }

        bluetoothAdapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
        if (bluetoothAdapter == null)
        {
            throw new BleUnsupportedException();
        }
    }

    /**
     * Throws BleUnsupportedException before any receiver, scanner or binding is created. The
     * frameParser is built earlier, so it already exists at that point. bindService only starts
     * the binding, so bleService stays null until onServiceConnected runs. Callers must call
     * registerReceivers before any bond or GATT events are delivered.
     */
    public BleManager(Context callingContext) throws BleUnsupportedException
    {
        context = callingContext;

        scanning = false;
        scanDuration = 10000;

        connectionState = 0;
        pendingDevice = null;
        targetDevice = null;

        frameParser = new SerialFrameParser();

        // Check that the device supports Bluetooth LE
        checkBluetoothSupport();

        stateReceiver = new AntennaController();
        stateReceiver.setListener(this);

        bondReceiver = new BondStateReceiver();
        bondReceiver.setListener(this);

        gattReceiver = new GattConnectionReceiver();
        gattReceiver.setListener(this);

        serviceReceiver = new GattServicesReceiver();
        serviceReceiver.setListener(this);

        dataReceiver = new GattCharacteristicReceiver();
        dataReceiver.setListener(this);

        scannedDevices = new ArrayMap();

        writeCharacteristic = null;
        notifyCharacteristic = null;
        secondaryWriteCharacteristic = null;
        secondaryNotifyCharacteristic = null;

        modelNumberCharacteristic = null;
        hardwareRevisionCharacteristic = null;

        primaryServiceReady = false;
        secondaryServiceReady = false;

        byteMode = false;
        statusMode = false;

        // May return null while Bluetooth is off. setScanning retries when it is null.
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        // A report delay of 0 delivers each result on its own to onScanResult instead of in
        // batches.
        builder.setReportDelay(0L);

        scanSettings = builder.build();

        scanFilters = new ArrayList();
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        ScanFilter filter = filterBuilder.build();
        scanFilters.add(filter);

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. destroy undoes this
        // binding.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        receiversRegistered = false;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Delivered on the main thread once the binding completes. If initialize fails it is
            // only logged, and a queued connect is still attempted.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!bleService.initialize())
            {
                Log.e("BLEManager", "Unable to initialize Bluetooth");
            }

            if (pendingDevice != null)
            {
                connectDevice(pendingDevice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, methods that use bleService without a null check (resetConnection,
            // resetGatt, getDevice, the read methods and the event callbacks) throw a
            // NullPointerException until the service binds again.
            bleService = null;
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);

            if (scanning)
            {
                // Later results for an address already in the map do not update its stored entry,
                // including its name.
                if (!scannedDevices.containsKey(scanResult.getDevice().getAddress()))
                {
                    BluetoothDevice aux = scanResult.getDevice();
                    LocalizedLabel iTemp = null;

                    // The Screen decides which LocalizedLabel subclass represents the scanned
                    // device.
                    if (getScreen() == Screen.Battery)
                    {
                        iTemp = new PremiumProduct(aux.getAddress(), aux.getName());
                    }
                    else if (getScreen() == Screen.Solar)
                    {
                        iTemp = new DisplayDevice(aux.getAddress(), aux.getName());
                    }
                    else
                    {
                        iTemp = new LocalizedLabel(aux.getAddress(), aux.getName());
                    }

                    scannedDevices.put(scanResult.getDevice().getAddress(), iTemp);
                }

                if (listener != null)
                {
                    // Fires for every result while scanning, including repeats of a known address,
                    // so listeners see one call per advertisement, not per new device.
                    listener.onScanStarted();
                }
            }
        }
    };

    public void clearListener()
    {
        listener = null;
    }

    public void setEventListener(BleEventListener eventListener)
    {
        listener = eventListener;
    }

    /**
     * ArrayMap.values() returns a live view, so it changes as results arrive and becomes empty
     * when the next scan clears the map.
     */
    public Collection getScannedDevices()
    {
        return scannedDevices.values();
    }

    /**
     * Needs a bound service, because bleService is used without a null check. It disconnects only
     * when the service reports state 1, 2 or 4, then clears every characteristic reference.
     */
    public void resetConnection()
    {
        cancelTimers();
        if ((bleService.getConnectionState() == 2) || (bleService.getConnectionState() == 1) || (bleService.getConnectionState() == 4))
        {
            bleService.refreshCacheIfPaired(context);
            bleService.disconnect();
        }

        writeCharacteristic = null;
        secondaryWriteCharacteristic = null;

        notifyCharacteristic = null;
        secondaryNotifyCharacteristic = null;

        modelNumberCharacteristic = null;
        hardwareRevisionCharacteristic = null;
    }

    /**
     * Clears the characteristic references and asks the service to connect again. Like
     * resetConnection, it needs a bound service.
     */
    public void resetGatt()
    {
        writeCharacteristic = null;
        secondaryWriteCharacteristic = null;

        notifyCharacteristic = null;
        secondaryNotifyCharacteristic = null;

        modelNumberCharacteristic = null;
        hardwareRevisionCharacteristic = null;

        bleService.connect(context);
    }

    /**
     * Sets the duration and starts a scan. If a scan is already running, setScanning does nothing,
     * so the new duration applies only from the next scan.
     */
    public void setScanDuration(int duration)
    {
        scanDuration = duration;
        setScanning(true);
    }

    public void stopScanning()
    {
        setScanning(false);
    }

    public void connectDevice(final LocalizedLabel device)
    {
        connectDevice(device, true);
    }

    /**
     * With bond true, a bonded device is connected directly only on API 29 and 30, and on other
     * versions it is first unpaired, so onDevice(Unpaired) connects it. An unbonded device is
     * paired, and onDevice(Paired) continues the flow. Example: on API 33 a bonded device is
     * unpaired, then about 250 ms after the Unpaired event it is connected. With bond false, the
     * scan is stopped and the device is connected at once.
     */
    public void connectDevice(final LocalizedLabel device, final boolean bond)
    {
        if (bleService == null)
        {
            pendingDevice = device;
        }
        else
        {
            pendingDevice = null;

            // Only service state 0 takes the immediate path. Any other state first resets the link
            // and retries 500 ms later on the main looper, without checking the state again.
            if (bleService.getConnectionState() == 0)
            {
                if (bond)
                {
                    targetDevice = device;
                    if (bleService.isDeviceBonded(device))
                    {
                        // Build.VERSION_CODES.P is 28 and S is 31, so this branch runs only on API
                        // 29 and 30.
                        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S))
                        {
                            startConnectTimeout();
                            bleService.connectDevice(context, targetDevice);
                        }
                        else
                        {
                            startBondTimeout();
                            bleService.unpairWithDevice(device);
                        }
                    }
                    else
                    {
                        bleService.pairWithDevice(device);
                    }
                }
                else
                {
                    try
                    {
                        // The scan timeout is cancelled before stopping, so it cannot report
                        // onDisconnected2 later during the connect.
                        if (scanTimeoutTimer != null) scanTimeoutTimer.cancel();

                        setScanning(false);
                    }
                    catch (Exception ex) { }

                    startConnectTimeout();
                    bleService.connectDevice(context, device);
                }
            }
            else
            {
                resetConnection();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bond)
                        {
                            targetDevice = device;
                            if (bleService.isDeviceBonded(device))
                            {
                                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S))
                                {
                                    startConnectTimeout();
                                    bleService.connectDevice(context, targetDevice);
                                }
                                else
                                {
                                    startBondTimeout();
                                    bleService.unpairWithDevice(device);
                                }
                            }
                            else
                            {
                                bleService.pairWithDevice(device);
                            }
                        }
                        else
                        {
                            try
                            {
                                if (scanTimeoutTimer != null) scanTimeoutTimer.cancel();

                                setScanning(false);
                            }
                            catch (Exception ex) { }

                            startConnectTimeout();
                            bleService.connectDevice(context, device);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Registers five receivers once. A second call does nothing until unregisterReceivers has run.
     */
    public void registerReceivers()
    {
        if (!receiversRegistered)
        {
            receiversRegistered = true;

            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            context.registerReceiver(bondReceiver, pairingFilter());

            context.registerReceiver(gattReceiver, connectionFilter());
            context.registerReceiver(serviceReceiver, servicesFilter());
            context.registerReceiver(dataReceiver, dataFilter());
        }
    }

    /**
     * Each unregister ignores IllegalArgumentException, which is thrown for a receiver that is not
     * registered, so one failure does not stop the rest. The parse timers are cancelled first, and
     * the link is disconnected if the service is bound.
     */
    public void unregisterReceivers()
    {
        if (receiversRegistered)
        {
            receiversRegistered = false;

            cancelTimers();

            try { context.unregisterReceiver(stateReceiver); }
            catch (IllegalArgumentException e) { }

            try { context.unregisterReceiver(bondReceiver); }
            catch (IllegalArgumentException e) { }

            try { context.unregisterReceiver(gattReceiver); }
            catch (IllegalArgumentException e) { }

            try { context.unregisterReceiver(serviceReceiver); }
            catch (IllegalArgumentException e) { }

            try { context.unregisterReceiver(dataReceiver); }
            catch (IllegalArgumentException e) { }

            if (bleService != null)
            {
                bleService.refreshCacheIfPaired(context);
                bleService.disconnect();
            }
        }
    }

    public void destroy()
    {
        // This stops the scan and releases the binding made in the constructor.
        stopScanning();
        try { context.unbindService(serviceConnection); }
        catch (IllegalArgumentException e) { }
    }

    /**
     * Does nothing until handleServices has found the characteristic. The value arrives later in
     * onService, which sends it to onWarning.
     */
    public void readModelNumber()
    {
        if (modelNumberCharacteristic != null)
        {
            bleService.readCharacteristic(modelNumberCharacteristic);
        }
    }

    /**
     * Its value comes back in onService and is sent to onMessage.
     */
    public void readHardwareRevision()
    {
        if (hardwareRevisionCharacteristic != null)
        {
            bleService.readCharacteristic(hardwareRevisionCharacteristic);
        }
    }

    /**
     * Needs the primary service to be ready and a write characteristic, and otherwise throws
     * UnsupportedOperationException. A null buffer throws NullPointerException, and an empty one
     * is written as a single zero-length write.
     */
    public void sendData(byte[] buffer)
    {
        if ((bleService != null) && (primaryServiceReady) && (writeCharacteristic != null))
        {
            // Long buffers are written in chunks of at most 128 bytes
            if(buffer.length > 127)
            {
                int iLenP = buffer.length;
                int offset = 0;

                // Example with 300 bytes: the chunks are 128 (offset 0 to 128), 128 (to 256) and
                // 44 (to 300), each followed by a 70 ms sleep on the caller's thread. A buffer of
                // exactly 128 bytes goes through the loop as one chunk.
                do
                {
                    int iLen = iLenP - offset;
                    if(iLen > 128) iLen = 128;

                    // Copies the slice buffer[offset, offset + iLen) into its own array, so each
                    // write gets a separate chunk.
                    ByteArrayOutputStream tempFile = new ByteArrayOutputStream();
                    tempFile.write(buffer, offset, iLen);

                    byte[] chunk = tempFile.toByteArray();
                    offset += iLen;

                    bleService.writeCharacteristic2(writeCharacteristic, chunk);

                    try { Thread.sleep(70); } catch (InterruptedException e) {}
                }
                while(offset < iLenP);

                return;
            }

            // Buffers of 127 bytes or fewer go out in one write with no pause.
            bleService.writeCharacteristic2(writeCharacteristic, buffer);

        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the manager's own code set by the callbacks, not the state of the service.
     */
    public int getConnectionState()
    {
        return connectionState;
    }

    /**
     * Builds the device object for the current Screen through the service, so a bound service is
     * required.
     */
    public LocalizedLabel getDevice()
    {
        return bleService.createDeviceForType(getScreen());
    }

    public Screen getScreen()
    {
        return screen;
    }

    public void setScreen(Screen screen)
    {
        this.screen = screen;
    }

    public boolean isBluetoothEnabled()
    {
        return (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled());
    }

    public boolean isPrimaryServiceReady()
    {
        return primaryServiceReady;
    }

    public boolean isSecondaryServiceReady()
    {
        return secondaryServiceReady;
    }

    public void setByteDataListener(ByteDataListener listener)
    {
        byteDataListener = listener;
    }

    public void setByteDataCallback(ByteDataCallback callback)
    {
        byteDataCallback = callback;
    }

    public void clearByteDataListener()
    {
        byteDataListener = null;
    }

    public void clearByteDataCallback()
    {
        byteDataCallback = null;
    }

    /**
     * Sends 0x01 on the secondary service. byteMode becomes true only if sendCommand did not
     * throw.
     */
    public void enableByteMode()
    {
        sendCommand(new byte[] { 0x01 });
        byteMode = true;
    }

    /**
     * The command is sent only when isDB is true, but statusMode becomes true either way unless
     * the send throws. enableStatusModeChecked behaves the same.
     */
    public void enableStatusMode(boolean isDB)
    {
        if(isDB == true) sendCommand(new byte[] { 0x01 });

        statusMode = true;
    }

    public void enableStatusModeChecked(boolean isDB)
    {
        if(isDB == true) sendCommand(new byte[] { 0x01 });

        statusMode = true;
    }

    /**
     * Sends 0x00 and then clears byteMode. A failed send throws and leaves byteMode set.
     */
    public void disableByteMode()
    {
        sendCommand(new byte[] { 0x00 });
        byteMode = false;
    }

    /**
     * Only the local flag changes, and no command is sent. The Checked variant below is identical.
     */
    public void disableStatusMode()
    {
        statusMode = false;
    }

    public void disableStatusModeChecked()
    {
        statusMode = false;
    }

    /**
     * Only DataAvailable events are handled. The two standard Device Information UUIDs (Model
     * Number String and Hardware Revision String) are checked first on every screen. Other data
     * then goes to the parser, to byteDataListener or to byteDataCallback, depending on the Screen
     * and byteMode.
     */
    @Override
    public void onService(DataEvent dataEvent)
    {
        switch (dataEvent.getType())
        {
            case DataAvailable:
                if (dataEvent.getMessage().equals("00002a24-0000-1000-8000-00805f9b34fb"))
                {
                    // new String(byte[]) decodes with the platform default charset.
                    if (listener != null) listener.onWarning(new String(dataEvent.getData()));
                }
                else if (dataEvent.getMessage().equals("00002a27-0000-1000-8000-00805f9b34fb"))
                {
                    if (listener != null) listener.onMessage(new String(dataEvent.getData()));
                }
                else if ((getScreen() != Screen.Battery) && (getScreen() != Screen.Solar))
                {
                    if (!byteMode)
                    {
                        // Feed the received bytes to the frame parser one by one
                        byte[] data = dataEvent.getData();
                        for (int i = 0; i < data.length; i++)
                        {
                            // Casting a byte to char sign-extends, so byte 0xFF (-1) becomes char
                            // 0xFFFF, not 0x00FF, and values from 0x80 up reach the parser that
                            // way.
                            frameParser.push((char) data[i]);
                        }
                    }
                    else
                    {
                        if (byteDataListener != null) byteDataListener.onBytes(dataEvent.getData());
                    }
                }
                else
                {
                    // On Battery and Solar all other data goes straight to byteDataCallback and
                    // never reaches the frame parser, whatever byteMode is.
                    if (byteDataCallback != null) byteDataCallback.onBytes(dataEvent.getData());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from the dispatch Timer thread. While statusMode is off frames go to
     * byteDataCallback, and while it is on they go to byteDataListener, and with no sink set the
     * frame is dropped.
     */
    @Override
    public void accept(Frame frame)
    {
        if(statusMode == false)
        {
            if (byteDataCallback != null) byteDataCallback.onStatus(frame);
        }
        else
        {
            if (byteDataListener != null) byteDataListener.onStatus(frame);
        }
    }

    @Override
    public void onDone()
    {
        // Records state 1 and reports it through onScanStopped.
        connectionState = 1;
        if (listener != null) listener.onScanStopped();
    }

    @Override
    public void onError()
    {
        // Resets the code to 0 and reports onTimeout2.
        connectionState = 0;
        if (listener != null) listener.onTimeout2();
    }

    @Override
    public void onDevice(PairingEvent pairingEvent)
    {
        // Bond changes of every device arrive here. Only a bonding connect still waiting for its
        // device (targetDevice) goes on; it is null after GATT connect and on the bond=false path.
        if (targetDevice == null) return;

        // Paired on API 29 and 30 stops the scan, cancels the bond timeout and connects. On other
        // versions the device is unpaired again after 250 ms, and the resulting Unpaired event
        // does the connect.
        switch (pairingEvent.getState())
        {
            case Paired:
            {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one. The same holds for the Unpaired branch.
                Handler handler = new Handler();
                if ((Build.VERSION.SDK_INT > 28) && (Build.VERSION.SDK_INT < 31))
                {
                    if (scanTimeoutTimer != null) scanTimeoutTimer.cancel();

                    setScanning(false);

                    if (bondTimeoutTimer != null) bondTimeoutTimer.cancel();

                    startConnectTimeout();
                    bleService.connectDevice(context, targetDevice);
                }
                else
                {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleService.unpairWithDevice(targetDevice);
                        }
                    }, 250);
                }
                break;
            }
            // targetDevice is read when the runnable runs, 250 ms later, so a change in between
            // redirects or cancels the connect. A null at that point is passed to connectDevice.
            case Unpaired:
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            if (scanTimeoutTimer != null) scanTimeoutTimer.cancel();

                            setScanning(false);

                            if (bondTimeoutTimer != null) bondTimeoutTimer.cancel();
                        }
                        catch (Exception ex) { }

                        startConnectTimeout();
                        bleService.connectDevice(context, targetDevice);
                    }
                }, 250);
                break;
            default:
                break;
        }
    }

    /**
     * Any discovery result cancels the connect timeout, even a failure. Device_Ready requests an
     * MTU of 512 and then processes the services straight away, without waiting for the MTU
     * result.
     */
    @Override
    public void onDescriptor(DeviceStatusEvent deviceStatusEvent) {
        if (connectTimeoutTimer != null) connectTimeoutTimer.cancel();

        switch (deviceStatusEvent.getState()) {
            case Undiscovered:
            case Device_NotValid:
                if (listener != null) listener.onAddressChanged("err_bridge_service_not_available");
                break;
            case Device_Ready:
                // The MTU request is only issued here, and nothing in this method waits for its
                // outcome.
                bleService.requestMtu(512);
                handleServices(bleService.getServices());
                break;
            default:
                break;
        }
    }

    /**
     * On connect, service discovery starts only when the service reports state 2, and targetDevice
     * is cleared then, so later bond events are ignored. Discovery results then come back through
     * onDescriptor.
     */
    @Override
    public void onCharacteristic(ConnectionEvent connectionEvent) {
        if (connectionEvent.getState() == ConnectionEvent.ConnectionState.Connected)
        {
            connectionState = 3;
            if (listener != null) listener.onIdle2();
            if (bleService.getConnectionState() == 2)
            {
                targetDevice = null;
                bleService.discoverServices();
            }
        }
        else if (connectionEvent.getState() == ConnectionEvent.ConnectionState.Disconnected)
        {
            // On disconnect any exception from the service, including a null bleService, is
            // swallowed so that onReset2 is always reported. The parse and dispatch timers are not
            // stopped here.
            connectionState = 2;

            try
            {
                bleService.refreshCacheIfPaired(context);
                bleService.disconnect();
            }
            catch (Exception ex) { }

            if (listener != null) listener.onReset2();
        }
    }
}
