/*
 * Receives the events `HubController` forwards from BLE, the main unit, modem, tracker, relay and
 * incoming status frames; popup messages arrive through the inherited `select`.
 */
package app.bootloader;

import app.ItemSelectable;

public interface HubListener extends ItemSelectable {
    void onError();
    void onReset();
    void onConnected();
    void onClimaStatus();
    void onTimeout();
    void onError2();
    void onBatteryStatus();
    void onGeneratorStatus();
    void onSignalChanged();
    void onSimChanged();
    void onOpen();
    void onClose();
    void onPulse();
    void onRegistrationChanged();
    /**
     * Called for tracker start, stop and found alike.
     */
    void onTrackerChanged();
    void onAntennaStatus();
}
