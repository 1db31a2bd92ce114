// Stand-in for a raw-byte Bluetooth LE device such as the battery monitor or the solar charge controller (the base of their stand-ins): one service, bytes in and out; not a real device.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One service with a write characteristic and a notify characteristic (the same one when the UUIDs
 * are equal). onWrite gets each write; notify sends bytes back.
 */
public abstract class RawStandIn extends StandInDevice {
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic notify;

    protected RawStandIn(String name, String address, UUID service, UUID writeChar, UUID notifyChar) {
        super(name, address);
        BluetoothGattService gattService = addService(service);
        int writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (writeChar.equals(notifyChar)) {
            write = addCharacteristic(gattService, writeChar, writeProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            notify = write;
        } else {
            notify = addCharacteristic(gattService, notifyChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            write = addCharacteristic(gattService, writeChar, writeProperties, null);
        }
    }

    /** Each write the app makes to the write characteristic. */
    protected abstract void onWrite(byte[] data);

    /** A notification on the notify characteristic. */
    protected void notify(byte[] data) {
        notify(notify, data);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == write) onWrite(value);
    }
}
