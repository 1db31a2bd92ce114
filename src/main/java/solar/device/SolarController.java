package solar.device;

import android.util.Log;

import app.core.HubUtils;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import app.lannevex.AbstractDevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Model of a solar charge controller.
 */
public class SolarController extends AbstractDevice implements ChargeController {

    /// Device listener
    private UpdateListener listener = null;
    /**
     * The panel, battery and load models append their queries here. requestStatus clears it, so
     * every cycle starts from an empty queue.
     */
    private Queue queue = new LinkedList();
    private Command currentCommand = null;
    /**
     * This stays null until the first requestStatus, and receiveData drops all bytes while it is
     * null.
     */
    private List frameBuffer = null;

    /// Displayed data
    private PanelData panel = new PanelData(queue);
    private BatteryData battery = new BatteryData(queue);
    private LoadData load = new LoadData(queue);
    private boolean connected;
    /**
     * ready is false from requestStatus until the charger reply arrives. The charger query runs
     * last, so listeners only see data from a completed cycle.
     */
    private boolean ready;


    public SolarController(MessageSender transport) {
        super(transport);
        enabled = false;
        ready = false;

        reset();
    }

    /**
     * Build the complete message and transmit it.
     * @param command Command bytes
     * @throws ChannelException Write failure
     */
    private void sendCommand(String command) throws ChannelException {
        String message = String.format("%s%s", command, buildChecksum(command));
        byte[] data = HubUtils.hexToBytes(message);
        transport.sendBytes(data);
    }

    /**
     * Provide access to the current load data model.
     * @return Load configuration
     */
    @Override
    public LoadData getLoad() { return load; }

    /**
     * Provide access to the battery data model.
     * @return Battery data
     */
    @Override
    public BatteryData getBattery() { return battery; }

    /**
     * Status frames are not used by this device; its data arrives through receiveData.
     * @param statusFrame Ignored
     */
    @Override
    public void writeStatus(Frame statusFrame) {
    }

    /**
     * Calculate a CRC16 validation check for hex string input.
     * @param message Message bytes
     * @return Checksum hex with its two bytes swapped
     */
    public String buildChecksum(String message) {
        int[] data = HubUtils.hexToInts(message);
        // The byte count is half the hex length. A request of 12 hex characters is checksummed
        // over 6 bytes.
        String crc = HubUtils.computeCrc16Hex(data, message.length() / 2);
        // This swaps the two bytes of the four-digit CRC, so "1234" becomes "3412". Received
        // checksums validate only when they arrive in this order.
        String reversed = crc.substring(2) + crc.substring(0, 2);
        return reversed;
    }

    /**
     * Remove the current status update notifier.
     */
    @Override
    public void clearListener() {
        listener = null;
    }

    /**
     * Determine if the charge controller reports that it is on.
     * @return True if device is on
     */
    @Override
    public boolean isOn() {
        return connected;
    }

    /**
     * Register an update listener to be triggered when new data arrives.
     * @param listener Update notifier
     */
    @Override
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Process response bytes from the device.
     * @param data Incoming data
     */
    @Override
    public synchronized void receiveData(byte[] data) {
        // Any incoming bytes mark the device enabled, even when they are discarded below.
        enabled = true;

        // Bytes that arrive before the first requestStatus, or with no query outstanding, are
        // dropped.
        if (currentCommand == null) {
            return;
        }
        if (frameBuffer == null) {
            return;
        }
        for (byte datum : data) {
            frameBuffer.add(datum);
        }

        // Buffer data until it matches the expected length
        if (frameBuffer.size() >= 3) {
            byte function = (byte) frameBuffer.get(1);
            // An exception reply sets the high bit of the function and carries an exception code
            // in place of a byte count, with no data bytes.
            byte byteCount = ((function & 0x80) != 0) ? 0 : (byte) frameBuffer.get(2);
            // A reply is device, function, byte count, then byteCount data bytes, then two
            // checksum bytes. A one-register reply with count 2 is 7 bytes. Chunks accumulate
            // until the size reaches that length.
            if (frameBuffer.size() >= 3 + byteCount + 2) {

                // Read CRC value
                byte[] frame = new byte[3 + byteCount];
                for (int c = 0; c < frame.length; c++) {
                    frame[c] = (byte) frameBuffer.get(c);
                }
                byte[] checksum = new byte[2];
                for (int c = 0; c < checksum.length; c++) {
                    checksum[c] = (byte) frameBuffer.get(c + frame.length);
                }
                String validate = HubUtils.bytesToHex(checksum, false);

                // Validate the CRC
                String frameHex = HubUtils.bytesToHex(frame, false);
                String computedCrc = buildChecksum(frameHex);
                if (validate.equalsIgnoreCase(computedCrc) && byteCount > 0) {

                    // Isolate the data for this command
                    data = new byte[byteCount];
                    for (int c = 0; c < data.length; c++) {
                        data[c] = frame[3 + c];
                    }
                    switch (currentCommand.getType()) {
                        // default falls through to SCharger, so a type with no case is parsed as
                        // charger status.
                        default:
                        case SCharger:
                            // A status byte of 0 means on. This is the only place ready becomes
                            // true.
                            connected = (HubUtils.toUnsigned(data[0]) == 0);
                            ready = true;
                            break;
                        case SPanel:
                            panel.parseResponse(data, currentCommand.getAddress());
                            break;
                        case SBattery:
                            battery.parseResponse(data, currentCommand.getAddress());
                            break;
                        case SLoad:
                            load.parseResponse(data, currentCommand.getAddress());
                            break;
                    }
                } else if (!validate.equalsIgnoreCase(computedCrc)) {
                    Log.w("SolarCharger", String.format("CRC %s is invalid for %s", validate, HubUtils.bytesToHex(frame, false)));
                }
                // The buffer is cleared after a bad checksum as well, so a corrupt reply is
                // skipped and the next query still goes out.
                frameBuffer.clear();

                // Send the next outstanding query
                if (queue.size() > 0) {
                    currentCommand = (Command) queue.remove();
                    if (currentCommand != null) {
                        try {
                            sendCommand(currentCommand.getData());
                        } catch (Exception err) {
                            Log.e("SolarCharger", err.getMessage(), err);
                        }
                    }
                }
            }
        }

        // Update the UI with the most recent data
        if ((listener != null) && ready) {
            listener.onUpdate();
        }
    }

    /**
     * Determine if the load is actively drawing current.
     * @return True if load current exists
     */
    @Override
    public boolean isLoadOn() {
        // LoadData zeroes currents below 0.3 while this test needs more than 0.3, so exactly 0.30
        // counts as off.
        return Math.abs(load.getCurrent()) > 0.3;
    }

    /**
     * Provide access to solar panel yield data.
     * @return Panel model
     */
    @Override
    public PanelData getPanel() { return panel; }

    /**
     * Clear all display data.
     */
    @Override
    public void reset() {
        // The device reports on after a reset until a charger reply says otherwise.
        connected = true;
        panel.clear();
        battery.reset();
        load.clear();
    }

    /**
     * Determine if the attached solar panel is charging the battery.
     * @return True if the panel charging is actively in progress
     */
    @Override
    public boolean isPanelActive() {
        return (Math.abs(panel.getCurrent()) > 0.3);
    }

    /**
     * Request a complete status update.
     * @throws ChannelException Write failure
     */
    @Override
    public synchronized void requestStatus() throws ChannelException {
        // Starting a new cycle discards outstanding queries and any partially received frame.
        ready = false;
        queue.clear();
        frameBuffer = new ArrayList();

        panel.enqueueQuery();
        battery.enqueueQueries();
        load.enqueueQuery();

        String chargeCommand = String.format("%s%s%s%s",
                "01",
                "02",
                "200C",
                "0001");
        Command chargerControl = new Command(Command.CommandType.SCharger, "200C", chargeCommand);
        queue.add(chargerControl);
        // The head of the queue is the panel query, not the charger query just added. Six queries
        // run in order: panel, three battery, load, then charger.
        currentCommand = (Command) queue.remove();
        sendCommand(currentCommand.getData());
    }
}
