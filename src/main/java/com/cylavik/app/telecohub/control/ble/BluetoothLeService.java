/*
 * Bound service that owns one Bluetooth LE GATT client connection and turns its asynchronous
 * callbacks into app-wide broadcasts. Callers bind through LocalBinder and call initialize. They
 * then call connectDevice, which also records the address that connect reuses, then
 * discoverServices, and then read, write or enable notifications on characteristics. GattCallback
 * runs on the Bluetooth stack's callback thread: it stores connectionState under the gattCallback
 * monitor and re-broadcasts connection changes, discovery results, read values, notifications and
 * descriptor results as intents. Characteristic writes are serialized: one is in flight, later
 * ones wait in writeQueue and go out one per write-completion callback, with writeLock guarding
 * the queue and the writeReady flag.
 */
package com.cylavik.app.telecohub.control.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.core.HubUtils;
import app.Screen;
import app.lannevex.LocalizedLabel;
import device.data.PremiumProduct;
import solar.device.DisplayDevice;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lint's missing-permission check is silenced for the whole class, so the Bluetooth permissions
 * that connectGatt, bonding and the adapter calls need must already be granted before any of these
 * methods run.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    // Bluetooth instance variables...
    private BluetoothManager bluetoothManager;
    /**
     * Set only by initialize; most entry points test it for null and return quietly, so they do
     * nothing until initialize has succeeded.
     */
    private BluetoothAdapter adapter;
    /**
     * The single active GATT client; each new connection closes the previous one before replacing
     * it, and disconnect clears it to null.
     */
    private BluetoothGatt gatt;
    /**
     * Address of the last device passed to connectDevice; connect and createDeviceForType reuse
     * it.
     */
    private String deviceAddress;
    /**
     * Written only inside synchronized(gattCallback) by the callback and read through
     * getConnectionState under the same monitor.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Created in initialize; guards writeQueue and writeReady, which are touched both by callers
     * of writeCharacteristic2 and by onCharacteristicWrite on the callback thread.
     */
    private Lock writeLock;
    /**
     * Writes issued while another is in flight, oldest first; replaced by an empty queue whenever
     * initialize runs, which drops anything still pending.
     */
    private Deque<PendingWrite> writeQueue;
    /**
     * True when no characteristic write is outstanding, so at most one write is handed to the
     * stack at a time.
     */
    private boolean writeReady;
    /**
     * Characteristics whose descriptor was last written successfully with notify or indicate
     * enabled.
     */
    private ArrayList<BluetoothGattCharacteristic> notifyingCharacteristics = new ArrayList<>();

    /*
     * Sets and tracks notifications so that we can track those that already have notifications set and observe
     * when notifications receive an Indicate or Notify (read)
     */
    private void trackCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Adding only when absent keeps repeated enable writes for the same characteristic from
        // producing duplicate entries.
        if (!notifyingCharacteristics.contains(characteristic)) {
            notifyingCharacteristics.add(characteristic);
        }
    }

    /*
     * updates the tracked characteristics from the first byte of the descriptor value (0 = off, 1 = notify, 2 = indicate)
     */
    private void processDescriptor(BluetoothGattDescriptor descriptor) {
        // The byte is sign-extended to int, so only raw bytes 0, 1 and 2 match a case and any
        // other first byte leaves the list unchanged; the value needs at least one byte, since the
        // caller checks only for null.
        int value = descriptor.getValue()[0];
        switch(value){
            case 0x00:
                //the device is not currently tracking notifications for this characteristic, so if it is in the list remove it
                untrackCharacteristic(descriptor.getCharacteristic());
                break;
            case 0x01:
            case 0x02:
                //the device has notifications set up for this characteristic, so we need to track it here
                trackCharacteristic(descriptor.getCharacteristic());
                break;
        }
    }

    /*
     * remove track of a characteristic in terms of our data structure for characteristics
     */
    private void untrackCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Removing a characteristic that is not tracked changes nothing.
        if(notifyingCharacteristics.contains(characteristic)) {
            notifyingCharacteristics.remove(characteristic);
        }
    }

    /*
     * intents and binders used to deal with the binding/unbinding of the service...
     */
    private final IBinder binder = new LocalBinder();

    //callback used to pass around the state of the connectivity of the app with various peripherials
    private BluetoothGattCallback gattCallback = new GattCallback();

    /**
     * Clients in the same process cast the IBinder returned by onBind to this type and call
     * getService to reach the service object and its package-private API directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    /*
     * Initializes the Bluetooth manager, the adapter and the write queue
     */
    boolean initialize() {
        // The manager is fetched once; later calls to initialize reuse it but still recreate the
        // lock, the flag and the queue.
        if(bluetoothManager == null) {
            bluetoothManager= (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null) {
                return false;
            }
        }

        // Fresh lock and empty queue with the slot marked free, so any writes queued before a
        // repeated initialize are discarded.
        writeLock = new ReentrantLock();
        writeReady = true;
        writeQueue = new ArrayDeque<>();

        // get the adapter...
        adapter = bluetoothManager.getAdapter();
        // False when the device has no Bluetooth adapter, in which case the rest of the API stays
        // inert.
        return adapter != null;
    }

    // ==========================================================================================================
    // instance management
    // ==========================================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same LocalBinder instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns the Service default of false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    // ==========================================================================================================
    // Service API to handle MtuRequest
    // ==========================================================================================================

    /*
     * tries the MTU request up to five times, stopping at the first success.
     *
     */

    void requestMtu(int mtu){

        // m records whether the stack accepted the request and n counts attempts, including passes
        // where gatt is null, so with no client the loop ends after five empty iterations; true
        // only means the request was queued, and the negotiated size is reported later through the
        // GATT callback.
        boolean m = false;
        int n=0;

        while (!m && n<5){

            if (gatt != null) {
                m = gatt.requestMtu(mtu);
            }

            n++;
        }

    }

    // ==========================================================================================================
    // Service API around connections to GATT server
    // ==========================================================================================================

    void connect(Context context) {
        // Needs deviceAddress from an earlier connectDevice and adapter from initialize;
        // getRemoteDevice rejects a null or malformed address with an exception.
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            return;
        }
        // Closing the old client first keeps a single connection driven by gattCallback;
        // autoConnect false makes this a direct one-shot attempt.
        if (gatt != null) {
            gatt.close();
        }
        gatt = device.connectGatt(context, false, gattCallback);
    }

    void connectDevice(Context context, LocalizedLabel device) {
        // Does nothing before initialize or when the label has no key, which serves as the
        // Bluetooth address.
        if (adapter == null || device.getKey() == null) {
            return;
        }

        // reconnect to device if a saved device key exists
        BluetoothDevice btd = adapter.getRemoteDevice(device.getKey());
        if (btd == null) {
            return;
        }

        // connect to remote GATT server
        int TRANSPORT_LE = 2;
        if (gatt != null) {
            gatt.close();
        }
        // 2 is the platform value of BluetoothDevice.TRANSPORT_LE, which forces an LE connection
        // to dual-mode devices.
        gatt = btd.connectGatt(context, false, gattCallback, TRANSPORT_LE);
        //refresh the GATT cache if the preference is set
        if( HubUtils.getPreferenceBoolean(context, "PREF_PAIR_CACHE_STATUS")){
            // Clearing the stack's attribute cache right after connecting makes a later
            // discoverServices read the peripheral's table afresh instead of reusing the cached
            // copy.
            refreshGatt(gatt);
        }
        // The address is stored only on this path and only after the connection attempt has
        // started; connect depends on it.
        deviceAddress = device.getKey();
    }

    void refreshCacheIfPaired(Context context) {
        // Same preference-driven cache refresh as connectDevice, applied to an already open
        // client; nothing happens without a client or with the preference off.
        if( null != adapter && null != gatt && HubUtils.getPreferenceBoolean(context, "PREF_PAIR_CACHE_STATUS")){
            refreshGatt(gatt);
        }
    }

    void disconnect() {
        if (gatt != null) {
            // disconnect from remote device
            gatt.disconnect();

            // The one-second sleep blocks the calling thread to give the disconnect time to go out
            // before close releases the client; an interrupt only shortens the wait.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // close and clear gatt resources
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Results arrive asynchronously in onServicesDiscovered, which broadcasts success or failure;
     * getServices reflects the peripheral only after the success broadcast.
     */
    void discoverServices() {
        if (adapter != null && gatt != null) {
            gatt.discoverServices();
        }
    }

    /*
     * Pairing for BT LE
     *
     * Use reflection to do pairing
     */
    void pairWithDevice(LocalizedLabel discoveredDevice) {


        // Does nothing before initialize or without a key; bonding proceeds asynchronously, and
        // its outcome reaches the app through bond-state broadcasts such as those
        // BondStateReceiver handles.
        if (adapter == null || discoveredDevice.getKey() == null) {
            return;
        }

        // look up the remote device by its key
        BluetoothDevice btd = adapter.getRemoteDevice(discoveredDevice.getKey());
        if (btd == null) {
            return;
        }

        pairDevice(btd);
    }

    void unpairWithDevice(LocalizedLabel discoveredDevice) {


        // Same guards and lookup as pairWithDevice, ending in removal of the bond instead of its
        // creation.
        if (adapter == null || discoveredDevice.getKey() == null) {
            return;
        }

        // look up the remote device by its key
        BluetoothDevice btd = adapter.getRemoteDevice(discoveredDevice.getKey());
        if (btd == null) {
            return;
        }

        unpairDevice(btd);
    }

    /**
     * pair device.
     * @param device device to pair with
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            // createBond is looked up and invoked reflectively with no arguments; any lookup or
            // invocation failure is logged and otherwise ignored.
            Method needPair = device.getClass().getMethod("createBond", (Class[]) null);
            needPair.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BluetoothLeService", e.getMessage(), e);
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is reached only through reflection; failures are logged and swallowed, so
            // callers get no signal either way.
            Method needPair = device.getClass().getMethod("removeBond", (Class[]) null);
            needPair.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BluetoothLeService", e.getMessage(), e);
        }
    }

    private boolean refreshGatt(BluetoothGatt gatt) {
        boolean refreshResult = false;
        try {
            // refresh is a non-public BluetoothGatt method reached by reflection; when it cannot
            // be found or invoked, the exception lands in the catch and false is returned.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refreshResult = (boolean) refresh.invoke(gatt);
            }
        } catch(Exception e) {
            Log.i("BluetoothLeService", "An exception occured while refreshing device" ,e);
        }
        return refreshResult;
    }

    /**
     * Synchronous check against the adapter's bond record; a device that is still bonding counts
     * as not bonded.
     */
    boolean isDeviceBonded(LocalizedLabel discoveredDevice){
        //check for adapter and device key
        if (adapter == null || discoveredDevice.getKey() == null) {
            return false;
        }

        // look up the remote device by its key
        BluetoothDevice btd = adapter.getRemoteDevice(discoveredDevice.getKey());
        if (btd == null) {
            return false;
        }

        return (btd.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    int getConnectionState() {
        int result;
        // Locking the same monitor that GattCallback uses for its writes makes a caller on another
        // thread see the latest state set on the callback thread.
        synchronized (gattCallback) {
            result = connectionState;
        }
        return result;
    }

    // ==========================================================================================================
    // Service API around reads and writes
    // ==========================================================================================================

    void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value arrives later through onCharacteristicRead and is broadcast as
        // ACTION_DATA_AVAILABLE only on success.
        if (adapter != null && gatt != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Requires initialize, since it uses writeLock. Example: writes A, B and C in quick succession
     * send A at once and queue B then C; A's completion sends B, and B's completion sends C.
     */
    void writeCharacteristic2(BluetoothGattCharacteristic mchar, byte[] bytes) {

        if (adapter != null && gatt != null) {
            writeLock.lock();
            try {
                if (writeReady) {
                    mchar.setValue(bytes);
                    // Marked busy before the write, so that a completion arriving during the call
                    // frees the slot again.
                    writeReady = false;
                    // When the stack refuses the write no completion callback follows, so the slot
                    // is freed here; the bytes are not queued or retried.
                    boolean status = gatt.writeCharacteristic(mchar);
                    if (!status) {
                        writeReady = true;
                    }
                } else {
                    // The bytes are kept beside the characteristic because setValue is applied
                    // only when the write is actually sent, so queued writes to the same
                    // characteristic each keep their own value.
                    PendingWrite pendingWrite = new PendingWrite();
                    pendingWrite.characteristic = mchar;
                    pendingWrite.value = bytes;
                    writeQueue.addLast(pendingWrite); // hold onto this write for later...
                }
            } finally {
                writeLock.unlock();
            }
        }

    }

    void writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Unlike the other calls this has no null check, so it needs a live client; the outcome
        // arrives in onDescriptorWrite.
        gatt.writeDescriptor(descriptor);
    }

    void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (adapter != null && gatt != null) {
            // This only turns on local delivery to onCharacteristicChanged; the peripheral sends
            // updates once its client configuration descriptor has also been written through
            // writeDescriptor.
            gatt.setCharacteristicNotification(characteristic, true);
        }
    }

    // ==========================================================================================================
    // Service API around services and connected devices
    // ==========================================================================================================

    List<BluetoothGattService> getServices() {
        // Null when no client exists; otherwise the list from the most recent discovery.
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * Builds a label for the connected peripheral typed by screen: Battery gives a PremiumProduct,
     * Solar a DisplayDevice and any other screen a plain LocalizedLabel, each from the device's
     * address and name; returns null unless connected with a known address.
     */
    LocalizedLabel createDeviceForType(Screen wknScreenState) {
        //check for connections to a device
        if(connectionState == BluetoothProfile.STATE_CONNECTED && deviceAddress != null) {
            //look up the connected peripheral by its address
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            if(device != null) {
                LocalizedLabel returnDevice = null;
                if (wknScreenState == Screen.Battery) {
                    returnDevice = new PremiumProduct(device.getAddress(), device.getName());
                } else if (wknScreenState == Screen.Solar) {
                    returnDevice = new DisplayDevice(device.getAddress(), device.getName());
                } else {
                    returnDevice = new LocalizedLabel(device.getAddress(), device.getName());
                }
                return returnDevice;
            }
        }
        return null;
    }

    /*
     * Private GATT callback that keeps track of the connection state and forwards GATT results as broadcasts
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * At most one branch runs per call because newState holds a single value; the state is
         * stored before broadcasting, so receivers that call getConnectionState already see the
         * new value.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // determine what we should do based on the new GATT connection state
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (gattCallback) {
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                }
                broadcastAction(BluetoothLeService.ACTION_GATT_CONNECTED);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (gattCallback) {
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                }
                broadcastAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            }

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                synchronized (gattCallback) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;
                }
                broadcastAction(BluetoothLeService.ACTION_GATT_CONNECTING);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                synchronized (gattCallback) {
                    // the disconnecting state is stored as 4
                    connectionState = 4;
                }
                broadcastAction(BluetoothLeService.ACTION_GATT_DISCONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // broadcast the result of the service discovery
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
            }
            else {
                // Authentication or encryption failures start bonding, and the failure is still
                // broadcast so listeners can retry discovery once bonded.
                if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ){
                    retryPairing();
                }
                broadcastAction(BluetoothLeService.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
             /* broadcast the values of the characteristic available only if the request was successful */
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //send broadcast in case of error
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The numeric status travels as a decimal string in the error extra.
                final Intent intent = new Intent(ACTION_GATT_CHARACTERISTIC_ERROR);
                intent.putExtra(EXTRA_CHARACTERISTIC_ERROR_MESSAGE, status+"");
                sendBroadcast(intent);
            }

            // The queue advances whatever the status, so a failed write still frees the slot and
            // sends the next pending write.
            writeLock.lock();
            try {
                writeReady = true;
                if ((writeQueue != null) && (writeQueue.size() > 0)) {
                    PendingWrite pendingWrite = writeQueue.pollFirst();
                    pendingWrite.characteristic.setValue(pendingWrite.value);
                    writeReady = false;
                    // Uses the service's current client field rather than the callback argument; a
                    // refused write frees the slot, and the remaining entries wait until a later
                    // write completes.
                    if (!BluetoothLeService.this.gatt.writeCharacteristic(pendingWrite.characteristic)) {
                        writeReady = true;
                    }
                }
            } finally {
                writeLock.unlock();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are broadcast with the same extras as a successful
            // read, so receivers handle both alike.
            broadcastCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // broadcast the value of the descriptor only if the request was successful
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastDescriptorValue(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // On success a broadcast is sent and the tracked list is updated from the value just
            // written, mirroring what the client asked the peripheral to do.
            if(status== BluetoothGatt.GATT_SUCCESS) {
                final Intent writeSuccess= new Intent("android.bluetooth.device.action.ACTION_WRITE_SUCCESS");
                sendBroadcast(writeSuccess);
                if(descriptor.getValue() != null) {
                    processDescriptor(descriptor);
                }
            } else if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status== BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ){
                // Same bonding retry as in onServicesDiscovered, followed by the failure
                // broadcast.
                retryPairing();
                final Intent writeFail= new Intent("android.bluetooth.device.action.ACTION_WRITE_FAILED");
                sendBroadcast(writeFail);
            }else{
                final Intent writeFail= new Intent("android.bluetooth.device.action.ACTION_WRITE_FAILED");
                sendBroadcast(writeFail);
            }
        }

    }

    // ==========================================================================================================
    // helper method to do some internal retrying
    // ==========================================================================================================

    private void retryPairing() {
        // Bonds the device of the current client through reflective createBond; with no client, or
        // if the call fails, the exception is only logged.
        try {
            Class<?> cBluetoothDevice = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = cBluetoothDevice.getMethod("createBond");
            Boolean returnedValue = (Boolean) createBondMethod.invoke(gatt.getDevice());

        }
        catch (Exception e) {
            Log.e("BluetoothLeService", "Exception Pair" + e.getMessage(), e);
        }
    }

    // ==========================================================================================================
    // Static named action intents used by the service to send state changes out to whom is listening...
    // ==========================================================================================================

    private static final String PACKAGE_NAME = "com.cylavik.app.telecohub";
    /**
     * Action and extra names share the package prefix; ACTION_DATA_AVAILABLE carries both
     * characteristic and descriptor payloads, told apart by which extras are present.
     */
    public final static String ACTION_DATA_AVAILABLE = PACKAGE_NAME + ".bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_CONNECTED = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTING = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTED = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_DISCONNECTING = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = PACKAGE_NAME + ".bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE";
    public final static String EXTRA_BYTE_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_VALUE";
    public final static String EXTRA_BYTE_UUID_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_UUID_VALUE";
    public final static String EXTRA_BYTE_INSTANCE_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_INSTANCE_VALUE";
    public final static String EXTRA_BYTE_SERVICE_UUID_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_SERVICE_UUID_VALUE";
    public final static String EXTRA_DESCRIPTOR_BYTE_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE";
    public final static String EXTRA_DESCRIPTOR_BYTE_VALUE_UUID = PACKAGE_NAME + ".backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_UUID";
    public final static String EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID = PACKAGE_NAME + ".backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID";
    public final static String EXTRA_BYTE_SERVICE_INSTANCE_VALUE = PACKAGE_NAME + ".backgroundservices.EXTRA_BYTE_SERVICE_INSTANCE_VALUE";
    private static final String ACTION_GATT_CHARACTERISTIC_ERROR = "com.cylavik.app.telecohub.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR";
    public static final String EXTRA_CHARACTERISTIC_ERROR_MESSAGE = PACKAGE_NAME + ".backgroundservices.EXTRA_CHARACTERISTIC_ERROR_MESSAGE";

    // ==========================================================================================================
    // helper methods used for broadcasting state changes in the connection with the GATT server
    // ==========================================================================================================

    private void broadcastAction(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        final Bundle bundle = new Bundle();
        // Service UUID and the instance ids travel with the value so receivers can tell apart
        // characteristics that share a UUID across services or service instances.
        bundle.putByteArray(EXTRA_BYTE_VALUE, characteristic.getValue());
        bundle.putString(EXTRA_BYTE_UUID_VALUE, characteristic.getUuid().toString());
        bundle.putInt(EXTRA_BYTE_INSTANCE_VALUE, characteristic.getInstanceId());
        bundle.putString(EXTRA_BYTE_SERVICE_UUID_VALUE, characteristic.getService().getUuid().toString());
        bundle.putInt(EXTRA_BYTE_SERVICE_INSTANCE_VALUE, characteristic.getService().getInstanceId());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void broadcastDescriptorValue(final BluetoothGattDescriptor descriptor) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        final Bundle bundle = new Bundle();
        bundle.putByteArray(EXTRA_DESCRIPTOR_BYTE_VALUE, descriptor.getValue());
        // Holds the owning characteristic's instance id; together with both UUIDs it locates the
        // descriptor.
        bundle.putInt(EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE, descriptor.getCharacteristic().getInstanceId());
        bundle.putString(EXTRA_DESCRIPTOR_BYTE_VALUE_UUID, descriptor.getUuid().toString());
        bundle.putString(EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID, descriptor.getCharacteristic().getUuid().toString());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

}
