// Stand-in for the TelecoSolar charge controller: a "SolarLife" BLE device, Modbus RTU slave 1, that answers each query from its own registers; not the real controller.
package standin;

import java.util.UUID;

/**
 * Service FF00: requests are written to FF02, replies come back on FF01. A request is
 * [slave, function, address hi, lo, count hi, lo, crc lo, crc hi]; one for another slave or with a
 * bad CRC gets no answer, as on the bus. Function 02 reads discrete inputs, 03 holding and 04 input
 * registers; the reply is [slave, function, byte count, data..., crc lo, crc hi], or
 * [slave, function | 0x80, 02, crc] for an address the controller does not have.
 */
public class SolarStandIn extends RawStandIn {
    private static final int SLAVE = 1;

    private double panelVolts = 38.5, panelAmps = 5.2, dayKwh = 1.25, totalKwh = 1234.5;
    private double batteryVolts = 13.2, batteryAmps = 4.8, batteryCelsius = 23.5;
    private int batteryType = 3;      // register 0x9021: 1 liquid, 2 gel, 3 AGM, 0 lithium
    private double loadVolts = 13.1, loadAmps = 1.5;
    private boolean loadOn = true, night;
    private int garbledRegister = -1; // the next reply starting at this address goes out with a bad CRC
    private int requests;

    public SolarStandIn(String name, String address) {
        super(name, address, UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB"),
                UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB"),
                UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB"));
    }

    public SolarStandIn() {
        this("SolarLife 1", "AA:BB:CC:DD:EE:05");
    }

    public void setPanel(double volts, double amps, double dayKwh, double totalKwh) {
        panelVolts = volts;
        panelAmps = amps;
        this.dayKwh = dayKwh;
        this.totalKwh = totalKwh;
    }

    public void setBattery(double volts, double amps, double celsius, int type) {
        batteryVolts = volts;
        batteryAmps = amps;
        batteryCelsius = celsius;
        batteryType = type;
    }

    public void setLoad(double volts, double amps, boolean on) {
        loadVolts = volts;
        loadAmps = amps;
        loadOn = on;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    /** Noise on the air: the next reply to a query starting at this register fails its CRC. */
    public void garbleReply(int register) {
        garbledRegister = register;
    }

    /** Queries answered so far. */
    public int getRequests() {
        return requests;
    }

    @Override
    protected void onWrite(byte[] data) {
        if (data.length != 8 || (data[0] & 0xff) != SLAVE || crc(data, 6) != word(data, 6, false)) return;
        requests++;
        int function = data[1] & 0xff, address = word(data, 2, true), count = word(data, 4, true);
        byte[] body = function == 2 ? new byte[(count + 7) / 8] : new byte[2 * count];
        for (int i = 0; i < count; i++) {
            Integer value = function == 2 ? input(address + i) : function == 3 ? holding(address + i)
                    : function == 4 ? register(address + i) : null;
            if (value == null) {
                send(new byte[] {(byte) SLAVE, (byte) (function | 0x80), 2}, false);
                return;
            }
            if (function == 2) body[i / 8] |= (byte) ((value & 1) << (i % 8));
            else put(body, 2 * i, value);
        }
        byte[] reply = new byte[3 + body.length];
        reply[0] = (byte) SLAVE;
        reply[1] = (byte) function;
        reply[2] = (byte) body.length;
        System.arraycopy(body, 0, reply, 3, body.length);
        send(reply, address == garbledRegister);
        if (address == garbledRegister) garbledRegister = -1;
    }

    /** Input registers (function 04), in hundredths; 32-bit values low word first. */
    private Integer register(int address) {
        double loadCurrent = loadOn ? loadAmps : 0;
        switch (address) {
            case 0x3036: return cents(batteryVolts);
            case 0x3046: return cents(batteryCelsius);
            case 0x3047: return cents(batteryAmps);
            case 0x304A: return cents(loadVolts);
            case 0x304B: return cents(loadCurrent);
            case 0x304C: return cents(loadVolts * loadCurrent) & 0xffff;
            case 0x304D: return cents(loadVolts * loadCurrent) >>> 16;
            case 0x304E: return cents(panelVolts);
            case 0x304F: return cents(panelAmps);
            case 0x3050: return cents(panelVolts * panelAmps) & 0xffff;
            case 0x3051: return cents(panelVolts * panelAmps) >>> 16;
            case 0x3052: return cents(dayKwh);
            case 0x3053: return cents(totalKwh) & 0xffff;
            case 0x3054: return cents(totalKwh) >>> 16;
            default: return null;
        }
    }

    private Integer holding(int address) {
        return address == 0x9021 ? batteryType : null;
    }

    /** Discrete inputs (function 02): 0x200C is 1 at night, 0 by day. */
    private Integer input(int address) {
        return address == 0x200C ? (night ? 1 : 0) : null;
    }

    private void send(byte[] frame, boolean garbled) {
        byte[] out = new byte[frame.length + 2];
        System.arraycopy(frame, 0, out, 0, frame.length);
        int crc = crc(frame, frame.length) ^ (garbled ? 1 : 0);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        notify(out);
    }

    private static int cents(double value) {
        return (int) Math.round(value * 100);
    }

    private static void put(byte[] body, int offset, int value) {
        body[offset] = (byte) (value >> 8);
        body[offset + 1] = (byte) value;
    }

    private static int word(byte[] data, int offset, boolean bigEndian) {
        int first = data[offset] & 0xff, second = data[offset + 1] & 0xff;
        return bigEndian ? (first << 8) | second : (second << 8) | first;
    }

    /** CRC-16/Modbus: initial 0xFFFF, reflected polynomial 0xA001. */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
