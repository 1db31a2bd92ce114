package device.peripherals;

import comm.frame.Frame;

public class MeterInfo {

    private final char[] data;

    /**
     * Keeps a copy of the body. The getters need at least eight chars or they throw.
     */
    public MeterInfo( Frame packet ){
        char[] bytes  = packet.getBody();
        data = new char[bytes.length];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
    }


    public String getSuffix() {
        return new String(data,4,4);
    }

    public String getPrefix() {
        return new String(data,0,4);
    }
}
