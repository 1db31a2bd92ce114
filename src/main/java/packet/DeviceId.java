/*
 * Copies a frame body and reads its chars by position as a prefix, group, serial, number, mode and
 * level, which toString joins into one label.
 */
package packet;

import comm.frame.Frame;

public class DeviceId  {
    private char[] data;
    public DeviceId(Frame frame) {
        // get body data from frame
        char[] body = frame.getBody();
        data = new char[body.length];
        System.arraycopy(body, 0, data, 0, body.length);
    }
    public int getLevel() {
        return data[6];
    }
    public int getMode() {
        return data[5];
    }
    public String getSerial() {
        return new String(data,2, 1);
    }
    public int getNumber() {
        try {
            // The two chars' values are joined as decimal text, so 1 and 23 give 123. Text too
            // large for an int, such as from 65535 and 65535, fails to parse and gives -1.
            String value = String.format("%d%d", (int) data[3], (int) data[4]);
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return -1;
        }
    }
    public String getPrefix() {
        return new String(data, 0, 1);
    }
    public int getGroup() {
        return (int)data[1];
    }
    public String toString() {
        return getPrefix() + getGroup() + "-" + getSerial() + getNumber() + getMode();
    }
}
