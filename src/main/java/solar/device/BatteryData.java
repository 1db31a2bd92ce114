package solar.device;

import app.core.HubUtils;

import java.util.Queue;

/**
 * Data model for the battery configuration and output.
 */
public class BatteryData {

    public enum BatteryType {
        Lithium,
        Liquid,
        Gel,
        AGM
    }

    /// Outbound query queue
    private Queue queue;

    /// Battery
    private double voltage;
    private double current;
    private double power;
    private BatteryType chemistry;

    /**
     * Create a new battery to store and process data.
     * @param queue Outbound queries
     */
    BatteryData(Queue queue) {
        // The queue is shared with the controller and the other models. Queries added here are
        // sent one at a time, in insertion order.
        this.queue = queue;
    }

    /**
     * Query the battery current.
     * @return Current
     */
    public double getCurrent() { return current; }

    /**
     * Query the voltage of this battery.
     * @return Voltage
     */
    public double getVoltage() { return voltage; }

    /**
     * Query the chemical composition of this battery.
     * @return Chemistry variant
     */
    public BatteryType getChemistry() { return chemistry; }

    /**
     * Query the power value reported for this battery.
     * @return Power
     */
    public double getPower() {
        return power;
    }

    /**
     * Submit the queries to update the model.
     */
    public void enqueueQueries() {
        // Request fields are device, function, start register and register count. The controller
        // appends the checksum, and one register comes back as two data bytes.
        String command = String.format("%s%s%s%s",
                "01",
                "04",
                "3036",
                "0001");
        Command batteryVoltage = new Command(Command.CommandType.SBattery, "3036", command);
        queue.add(batteryVoltage);

        // Two registers return four data bytes, with power in bytes 0-1 and current in bytes 2-3.
        command = String.format("%s%s%s%s",
                "01",
                "04",
                "3046",
                "0002");
        Command batteryCurrent = new Command(Command.CommandType.SBattery, "3046", command);
        queue.add(batteryCurrent);

        command = String.format("%s%s%s%s",
                "01",
                "03",
                "9021",
                "0001");
        // This register is read with a different function code from the measurement queries.
        Command batteryType = new Command(Command.CommandType.SBattery, "9021", command);
        queue.add(batteryType);
    }

    /**
     * Reset this battery to default values.
     */
    public void reset() {
        voltage = 0.0;
        power = 0.0;
        current = 0.0;
        chemistry = BatteryType.Lithium;
    }

    /**
     * Process response bytes from this device and update the display model.
     * @param data Response bytes
     * @param address Command address
     */
    public void parseResponse(byte[] data, String address) {
        // The address picks the reply layout. Replies for any other address leave every field
        // unchanged.
        if (address.equalsIgnoreCase("3036")) {
            // The value is signed 16-bit in hundredths, so a raw 1350 gives 13.50.
            voltage = ((short) HubUtils.bytesToShort(data[0], data[1])) / 100.0;
        } else if (address.equalsIgnoreCase("3046")) {
            // Power is kept unsigned while current is cast to short, so current can go negative.
            // For example, raw 0xFF38 gives -2.00.
            power = HubUtils.bytesToShort(data[0], data[1]);
            current = (short) HubUtils.bytesToShort(data[2], data[3]);
            power /= 100.0;

            // Treat currents below 0.3 as noise
            current /= 100.0;
            // Unlike the load and panel models, power is kept when current is zeroed as noise.
            if (Math.abs(current) < 0.3) {
                current = 0.0;
            }
        } else if (address.equalsIgnoreCase("9021")) {
            int value = HubUtils.bytesToShort(data[0], data[1]);
            switch (value) {
                case 1:
                    chemistry = BatteryType.Liquid;
                    break;
                case 2:
                    chemistry = BatteryType.Gel;
                    break;
                case 3:
                    chemistry = BatteryType.AGM;
                    break;
                // A code of 0, or any code outside 1 to 3, maps to Lithium.
                default:
                    chemistry = BatteryType.Lithium;
                    break;
            }
        }
    }
}
