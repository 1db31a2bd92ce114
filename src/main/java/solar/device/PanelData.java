package solar.device;

import app.core.HubUtils;

import java.util.Queue;

/**
 * Representation of the solar panel and energy production.
 */
public class PanelData {
    /// Query stack
    private Queue queue;

    /// Most recent measurement
    private double voltage;
    private double current;
    private double temperature;
    private double yieldValue;
    private double totalEnergy;

    /**
     * Create a new empty panel.
     * @param queue Outbound query queue
     */
    PanelData(Queue queue) {
        this.queue = queue;
    }

    /**
     * Query the charge current provided by this panel.
     * @return Current
     */
    public double getCurrent() { return current; }

    /**
     * Query the yield of this panel.
     * @return Yield
     */
    public double getYield() { return yieldValue; }

    /**
     * Query the temperature reading of this device.
     * @return Temperature
     */
    public double getTemperature() { return temperature; }

    /**
     * Query the total energy value reported by this device.
     * @return Energy
     */
    public double getTotalEnergy() {  return totalEnergy; }

    /**
     * Poll the voltage at this panel.
     * @return Voltage
     */
    public double getVoltage() {
        return voltage;
    }

    /**
     * Enqueue the solar panel data interrogation command.
     */
    public void enqueueQuery() {
        // Seven registers return fourteen data bytes: voltage, current, yield, temperature, then
        // total energy across bytes 10 to 13.
        String command = String.format("%s%s%s%s",
                "01",
                "04",
                "304E",
                "0007");
        Command busConfig = new Command(Command.CommandType.SPanel, "304E", command);
        queue.add(busConfig);
    }

    /**
     * Clear all panel data.
     */
    public void clear() {
        voltage = 0.0;
        current = 0.0;
        temperature = 0;
        yieldValue = 0.0;
        totalEnergy = 0.0;
    }

    /**
     * Process panel data from bus response bytes.
     * @param data Response bytes
     * @param address Command address
     */
    public void parseResponse(byte[] data, String address) {
        if (address.equalsIgnoreCase("304E")) {
            // Voltage is read unsigned, while current is cast to short and may be negative.
            voltage = HubUtils.bytesToShort(data[0], data[1]);
            current = (short) HubUtils.bytesToShort(data[2], data[3]);
            // As with total energy, the later register pair is passed first in the call.
            yieldValue = HubUtils.bytesToInt(data[6], data[7], data[4], data[5]);
            temperature = HubUtils.bytesToShort(data[8], data[9]);
            totalEnergy = HubUtils.bytesToInt(data[12], data[13], data[10], data[11]);
            voltage /= 100.0;

            // Treat currents below 0.3 as noise
            current /= 100.0;
            // All values are in hundredths, so a raw 2345 gives 23.45.
            yieldValue /= 100.0;
            temperature /= 100.0;
            totalEnergy /= 100.0;
            // Yield is zeroed with current, but temperature and total energy keep their readings.
            if (Math.abs(current) < 0.3) {
                current = 0.0;
                yieldValue = 0.0;
            }
        }
    }
}
