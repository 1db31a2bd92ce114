package solar.device;

import app.lannevex.DeviceControl;

/**
 * Interface to expose data from a charge controller.
 */
public interface ChargeController extends DeviceControl {

    /**
     * SolarController calls onUpdate from inside its synchronized receiveData, so further incoming
     * data waits until the handler returns. Calls start only after a full status cycle completes,
     * then repeat for every received chunk.
     */
    interface UpdateListener {
        /**
         * New data has been processed and may now be queried.
         */
        void onUpdate();
    }

    /**
     * Determine if the charge controller reports that it is on.
     * @return True if the controller is on
     */
    boolean isOn();

    /**
     * Assign an update listener to notify when new data arrives.
     * @param listener Listener
     */
    void setListener(UpdateListener listener);

    /**
     * Remove the current update listener.
     */
    void clearListener();

    /**
     * Query the current status of the attached solar panel.
     * @return Panel data
     */
    PanelData getPanel();

    /**
     * Query the current status of the battery.
     * @return Battery status
     */
    BatteryData getBattery();

    /**
     * Query the current status of the attached electrical load.
     * @return Load data
     */
    LoadData getLoad();

    /**
     * Determine if the solar panel is providing charge current.
     * @return True if charge current exists
     */
    boolean isPanelActive();

    /**
     * Determine if there is any electrical load drawing current.
     * @return True if load current exists
     */
    boolean isLoadOn();
}
