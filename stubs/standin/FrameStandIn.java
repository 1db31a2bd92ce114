// Stand-in for the serial bridge of a TelecoHub / AutoSat / PortSat device (the base of their stand-ins): '$'-frames in and out over the bridge service; not the real bridge.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bridge service 0003CDD0 (a notify and a write characteristic) and mode service 0003CDE0 (Model
 * Number 2A24, Hardware Revision 2A27, mode command). Frames written to the bridge are put together
 * again across writes and handed to onFrame; reply sends one back. After 0x01 on the mode
 * characteristic the bridge passes raw bytes (onBytes / sendBytes) until 0x00.
 */
public abstract class FrameStandIn extends StandInDevice {
    public static final UUID BRIDGE_SERVICE = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    public static final UUID BRIDGE_NOTIFY = UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131");
    public static final UUID BRIDGE_WRITE = UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131");
    public static final UUID MODE_SERVICE = UUID.fromString("0003cde0-0000-1000-8000-00805f9b0131");
    public static final UUID MODE_COMMAND = UUID.fromString("0003cde1-0000-1000-8000-00805f9b0131");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattCharacteristic bridgeNotify;
    private final BluetoothGattCharacteristic bridgeWrite;
    private final BluetoothGattCharacteristic modeCommand;
    private final BluetoothGattCharacteristic modelNumber;
    private final BluetoothGattCharacteristic hardwareRevision;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean byteMode;

    protected FrameStandIn(String name, String address, String modelNumber, String hardwareRevision) {
        super(name, address);
        BluetoothGattService bridge = addService(BRIDGE_SERVICE);
        bridgeNotify = addCharacteristic(bridge, BRIDGE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        bridgeWrite = addCharacteristic(bridge, BRIDGE_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        BluetoothGattService mode = addService(MODE_SERVICE);
        this.modelNumber = addCharacteristic(mode, MODEL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ,
                modelNumber.getBytes(StandardCharsets.UTF_8));
        this.hardwareRevision = addCharacteristic(mode, HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                hardwareRevision.getBytes(StandardCharsets.UTF_8));
        modeCommand = addCharacteristic(mode, MODE_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
    }

    /** A request frame: its 4 command chars and its L-6 parameter bytes. */
    protected abstract void onFrame(String code, byte[] body);

    /** Raw bytes written to the bridge in byte mode. */
    protected void onBytes(byte[] data) {
    }

    /** The mode command: 0x01 enters byte mode and 0x00 leaves it. */
    protected void onModeCommand(int value) {
        byteMode = value == 0x01;
    }

    protected boolean isByteMode() {
        return byteMode;
    }

    protected void setIdentity(String model, String revision) {
        modelNumber.setValue(model.getBytes(StandardCharsets.UTF_8));
        hardwareRevision.setValue(revision.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends '$', L, code, body, the XOR of L, code and body, '\r'. */
    protected void reply(String code, byte[] body) {
        byte[] frame = new byte[body.length + 8];
        frame[0] = '$';
        frame[1] = (byte) (body.length + 6);
        byte checksum = frame[1];
        for (int i = 0; i < 4; i++) {
            frame[2 + i] = (byte) code.charAt(i);
            checksum ^= frame[2 + i];
        }
        for (int i = 0; i < body.length; i++) {
            frame[6 + i] = body[i];
            checksum ^= body[i];
        }
        frame[frame.length - 2] = checksum;
        frame[frame.length - 1] = '\r';
        sendBytes(frame);
    }

    /** Raw bytes to the app, in notifications of at most 20 bytes as the bridge sends them. */
    protected void sendBytes(byte[] data) {
        for (int i = 0; i < data.length; i += 20) {
            byte[] chunk = new byte[Math.min(20, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            notify(bridgeNotify, chunk);
        }
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == modeCommand) {
            if (value.length > 0) onModeCommand(value[0]);
        } else if (characteristic == bridgeWrite) {
            if (byteMode) {
                onBytes(value);
            } else {
                pending.write(value, 0, value.length);
                takeFrames();
            }
        }
    }

    @Override
    protected void onDisconnect() {
        pending.reset();
        byteMode = false;
    }

    /** Hands on every whole frame in what was written so far; a bad frame is skipped from its '$'. */
    private void takeFrames() {
        byte[] in = pending.toByteArray();
        int start = 0;
        while (start < in.length) {
            if (in[start] != '$') {
                start++;
                continue;
            }
            if (start + 1 >= in.length) break;
            int length = in[start + 1] & 0xFF;
            if (length < 6) {
                start++;
                continue;
            }
            if (start + length + 2 > in.length) break;
            byte checksum = 0;
            for (int i = start + 1; i < start + length; i++) checksum ^= in[i];
            if (checksum != in[start + length] || in[start + length + 1] != '\r') {
                start++;
                continue;
            }
            String code = new String(in, start + 2, 4, StandardCharsets.ISO_8859_1);
            byte[] body = new byte[length - 6];
            System.arraycopy(in, start + 6, body, 0, body.length);
            start += length + 2;
            onFrame(code, body);
        }
        pending.reset();
        pending.write(in, start, in.length - start);
    }
}
