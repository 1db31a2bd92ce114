/*
 * Holds a copy of a frame body; each getter renders the char code at one fixed offset as uppercase
 * hex.
 */
package device.peripherals;

import comm.frame.Frame;

public class GeneratorInfo {

    private final char[] data;

    public GeneratorInfo( Frame packet ){
        char[] bytes  = packet.getBody();
        data = new char[bytes.length];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
    }

    /**
     * A code of 11 gives "B", while codes above 15 give two or more digits.
     */
    public String getDigit5() {
        return String.format("%01X", (int) data[5]);
    }

    public String getDigit4() {
        return String.format("%01X", (int) data[4]);
    }

    public String getDigit1() {
        return String.format("%01X", (int) data[1]);
    }

    public String getDigit0() {
        return String.format("%01X", (int) data[0]);
    }
}
