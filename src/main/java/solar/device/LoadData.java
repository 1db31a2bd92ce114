package solar.device;

import app.core.HubUtils;

import java.util.Queue;

/**
 * Device model representing an individual electrical load.
 */
public class LoadData {

    public enum LoadState {
        SolarLoadOff,
        SolarLoadOn
    }

    /// Last reported load state
    private LoadState state;

    /// Query stack
    private Queue queue;

    /// Displayed data
    private double voltage;
    private double current;
    private double power;

    /**
     * Create a new empty load.
     * @param queue Outbound query queue
     */
    LoadData(Queue queue) {
        this.queue = queue;
    }

    /**
     * Query the current load draw.
     * @return Current
     */
    public double getCurrent() { return current; }

    /**
     * Query the power of this load.
     * @return Power
     */
    public double getPower() { return power; }

    /**
     * Poll the voltage at this load.
     * @return Voltage
     */
    public double getVoltage() {
        return voltage;
    }

    /**
     * Enqueue the load data query.
     */
    public void enqueueQuery() {
        // Four registers return eight data bytes: voltage, current, then power across bytes 4 to
        // 7.
        String command = String.format("%s%s%s%s",
                "01",
                "04",
                "304A",
                "0004");
        Command busConfig = new Command(Command.CommandType.SLoad, "304A", command);
        queue.add(busConfig);
    }

    /**
     * Clear all load data.
     */
    public void clear() {
        voltage = 0.0;
        power = 0.0;
        current = 0.0;
        state = LoadState.SolarLoadOff;
    }

    /**
     * Replies for any other address leave all fields unchanged. A 304A reply must carry at least
     * eight data bytes.
     */
    public void parseResponse(byte[] data, String address) {
        if (address.equalsIgnoreCase("304A")) {
            // Voltage is read unsigned, while current is cast to short and may be negative.
            voltage = HubUtils.bytesToShort(data[0], data[1]);
            current = (short) HubUtils.bytesToShort(data[2], data[3]);
            // Bytes 6-7 are passed before bytes 4-5. Keep this order paired with the register
            // layout of the reply.
            power = HubUtils.bytesToInt(data[6], data[7], data[4], data[5]);
            voltage /= 100.0;
            current /= 100.0;
            // All three values are in hundredths, so a raw 1234 gives 12.34.
            power /= 100.0;

            // Treat currents below 0.3 as noise
            if (Math.abs(current) < 0.3) {
                // Power is zeroed along with current, so a load below the noise threshold reports
                // no power.
                current = 0.0;
                power = 0;
            }
        } else if (address.equalsIgnoreCase("3013")) {
            int value = HubUtils.bytesToShort(data[0], data[1]);
            state = value == 0 ? LoadState.SolarLoadOff : LoadState.SolarLoadOn;
        }
    }
}
