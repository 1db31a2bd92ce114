// Stand-in for a Bluetooth LE peripheral (the base of the device stand-ins): its GATT services, the writes it receives and the notifications it sends; not a real device.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A device in the stand-in radio's range (BleStandIn.add). When the app connects, its GATT link is
 * routed here: the link comes up a moment later, each write completes as the write call returns and
 * then reaches onWrite, and notify sends a characteristic change back. Device logic runs on the main
 * looper.
 */
public abstract class StandInDevice {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;

    protected StandInDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties, byte[] readValue) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (readValue != null) characteristic.setValue(readValue);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One call per write the app makes, with the bytes written, on the main looper after the write. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    protected void onConnect() {
    }

    protected void onDisconnect() {
    }

    /** Sends a characteristic change (a notification) to the app. */
    protected void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> notify(characteristic, value));
            return;
        }
        if (!connected || shadowOf(gatt).isClosed()) return;
        byte[] copy = value.clone();
        characteristic.setValue(copy);
        app.onCharacteristicChanged(gatt, characteristic, copy);
    }

    /** The app called connectGatt on this device (BleStandIn set this as the connection interceptor). */
    void attach(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(newGatt, app));
        for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
        main.post(() -> {
            if (gatt == newGatt && !shadow.isClosed() && BleStandIn.adapter().isEnabled()) shadow.notifyConnection(address);
        });
    }

    /** Out of range or radio off: the link drops as a device's does. */
    void drop() {
        if (connected && gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sits between the shadow GATT and the app's callback, and hands writes to the device. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt own, BluetoothGattCallback app) {
            this.own = own;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = newState == BluetoothProfile.STATE_CONNECTED;
            boolean current = own == gatt;
            if (current) connected = up;
            app.onConnectionStateChange(g, status, newState);
            if (current) {
                if (up) onConnect();
                else onDisconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue().clone();
            main.post(() -> {
                if (own == gatt && connected) onWrite(c, value);
            });
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
