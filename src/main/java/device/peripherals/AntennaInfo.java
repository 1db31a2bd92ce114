/*
 * Keeps its own copy of a frame body and reads fields at fixed offsets, some as one-character
 * strings and some as raw char codes; a body too short for an offset throws when that field is
 * read.
 */
package device.peripherals;

import comm.frame.Frame;

public class AntennaInfo {
    private final char[] data;

    public AntennaInfo(Frame packet) {
        char[] bytes = packet.getBody();
        data = new char[bytes.length];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
    }

    public String getType() {
        return new String(data, 1, 1);
    }

    public int getStatus() {
        return (int) data[3];
    }

    public String getPolarity() {
        return new String(data, 6, 1);
    }

    public String getBand() {
        return new String(data, 4, 1);
    }

    public int getMaxRange() {
        return (int) data[2];
    }

    /**
     * Formats the char code as uppercase hex with at least one digit, so code 10 gives "A" and 255
     * gives "FF".
     */
    public String getId() {
        return String.format("%01X", (int) data[0]);
    }

    public String getSignalStrength() {
        return new String(data, 5, 1);
    }
}
