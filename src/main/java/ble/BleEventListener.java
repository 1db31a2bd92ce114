/*
 * Listener for scan start and stop, address changes, messages, warnings and six connection-state
 * callbacks.
 */
package ble;

public interface BleEventListener {

    void onScanStarted();
    void onScanStopped();

    void onAddressChanged(String address);
    void onMessage(String message);
    void onWarning(String warning);

    void onConnected2();
    void onReset2();
    void onReady2();
    void onDisconnected2();
    void onTimeout2();
    void onIdle2();
}
