// Stand-in for the TelecoBatt battery monitor: a "PREMIUM" BLE device that answers each status request with a page built from its own state; not the real monitor.
package standin;

import java.util.Arrays;
import java.util.UUID;

/**
 * Service FEE9 with the write characteristic the app looks for and a notify characteristic. Each
 * 01 02 00 written gets the 36-byte status page back in STX frames of 16 data bytes:
 * [02, frame count, frame index, data length, data...].
 */
public class BatteryStandIn extends RawStandIn {
    private static final byte[] STATUS_REQUEST = {1, 2, 0};

    private int charge = 80;          // state of charge, %
    private double voltage = 12.8;    // V
    private double current = -2.5;    // A, positive while charging
    private int capacity = 100000;    // as the monitor reports it
    private int alarms, faults, modes, batteryFlags;
    private int requests;

    public BatteryStandIn(String name, String address) {
        super(name, address, UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB"),
                UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600"),
                UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601"));
    }

    public BatteryStandIn() {
        this("PREMIUM Batt", "00:11:22:33:BA:01");
    }

    public void setCharge(int percent) {
        charge = percent;
    }

    public void setCurrent(double amps) {
        current = amps;
    }

    public void setVoltage(double volts) {
        voltage = volts;
    }

    public void setFlags(int alarms, int faults, int modes, int batteryFlags) {
        this.alarms = alarms;
        this.faults = faults;
        this.modes = modes;
        this.batteryFlags = batteryFlags;
    }

    /** Status requests answered so far. */
    public int getRequests() {
        return requests;
    }

    @Override
    protected void onWrite(byte[] data) {
        if (!Arrays.equals(data, STATUS_REQUEST)) return;
        requests++;
        byte[] page = page();
        int frames = (page.length + 15) / 16;
        for (int index = 0; index < frames; index++) {
            int length = Math.min(16, page.length - index * 16);
            byte[] frame = new byte[4 + length];
            frame[0] = 0x02;
            frame[1] = (byte) frames;
            frame[2] = (byte) index;
            frame[3] = (byte) length;
            System.arraycopy(page, index * 16, frame, 4, length);
            notify(frame);
        }
    }

    /** [0] charge, [1-2] V/10, [3-4] A/10 with bit 15 set while charging, [5-8] capacity, [28] alarms, [29-32] faults, [34] modes, [35] flags; little endian. */
    private byte[] page() {
        byte[] page = new byte[36];
        page[0] = (byte) charge;
        put(page, 1, (int) Math.round(voltage * 10), 2);
        put(page, 3, (int) Math.round(Math.abs(current) * 10) | (current > 0 ? 0x8000 : 0), 2);
        put(page, 5, capacity, 4);
        page[28] = (byte) alarms;
        put(page, 29, faults, 4);
        page[34] = (byte) modes;
        page[35] = (byte) batteryFlags;
        return page;
    }

    private static void put(byte[] page, int offset, int value, int length) {
        for (int i = 0; i < length; i++) page[offset + i] = (byte) (value >> (8 * i));
    }
}
