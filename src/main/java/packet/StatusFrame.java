/*
 * Copies a frame body and decodes it by position: char 0 as a status, char 1 as an access mode,
 * and chars 2 to 3 and 4 to 5 as little-endian 16-bit values with a signed high byte. A separate
 * counter starts at zero, is raised by increment, and is encoded by toBytes.
 */
package packet;

import comm.frame.Frame;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusFrame {
    private char[] chars;
    private int counter;
    public enum AccessMode {
        ReadOnly,                   // Read Only
        ReadAndWrite,               // Read And Write
        ReadOnlyExternal,           // Read Only External
        ReadAndWriteExternal,       // Read And Write External
        Unknown                     // Unknown
    }

    public StatusFrame(Frame frame) {
        // get body data from frame
        char[] data = frame.getBody();
        chars = new char[data.length];
        System.arraycopy(data, 0, chars, 0, data.length);
        counter = 0;
    }

    /**
     * The counter is written little-endian and only the low two bytes are kept, so 258 becomes
     * {0x02, 0x01} and 65536 becomes {0x00, 0x00}.
     */
    public byte[] toBytes() {
        byte[] result = new byte[2];
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(counter);
        byte[] buffer = b.array();
        result[0] = buffer[0];
        result[1] = buffer[1];
        return result;
    }

    public int getCounter() {
        return counter;
    }

    public int getStatus() {
        return (int)chars[0];
    }

    public int getLevel() {
        // little-endian 16-bit value, signed high byte
        return ((byte)chars[5] << 8) + ((byte)chars[4] & 0xFF);
    }

    public int getAngle() {
        // For example, chars 2 and 3 of 0x2C and 0x01 give 256 + 44 = 300.
        return ((byte)chars[3] << 8) + ((byte)chars[2] & 0xFF);
    }

    public AccessMode getAccessMode() {
        // Values 0 to 3 select the four defined modes; any other value gives Unknown.
        switch ((int)chars[1]) {
            case 0:
                return AccessMode.ReadOnly;
            case 1:
                return AccessMode.ReadAndWrite;
            case 2:
                return AccessMode.ReadOnlyExternal;
            case 3:
                return AccessMode.ReadAndWriteExternal;
            default:
                return AccessMode.Unknown;
        }
    }

    public void increment() {
        counter = counter + 1;
    }

}
