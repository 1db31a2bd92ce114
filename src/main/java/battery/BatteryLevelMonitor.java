/*
 * Turns battery level readings into staged low-battery notifications sent through BatteryNotifier:
 * one at once if the first reading is below initialLevel, then a warning below initialLevel and an
 * error below initialLevel - 5. onLevelChanged drives the NotificationState machine, and counter
 * spaces out the warning and error checks so each runs only once counter reaches 27. A reading
 * above initialLevel + 5 restores the threshold and reopens the warning stage.
 */
package battery;

import app.core.LocalizedStringParser;

/**
 * Monitorizes battery level.
 */
public class BatteryLevelMonitor {

    private LocalizedStringParser strings;      // handles translations
    private BatteryNotifier notifier;
    private NotificationState state;
    /**
     * Readings below it notify, and readings above it plus 5 reset the threshold.
     */
    private int initialLevel;            // initial threshold level
    private int threshold;               // threshold for current state
    /**
     * Counts calls between checks and is reset to 0 at each check, so later checks fall on every
     * 28th call.
     */
    private int counter;

    // Define states
    public enum NotificationState {
        StartNotification,
        WarningNotification,
        ErrorNotification,
        NoNotification
    }

    public BatteryLevelMonitor(LocalizedStringParser strings, BatteryNotifier notifier, int initialLevel) {
        this.strings = strings;
        this.notifier = notifier;
        this.notifier.createChannel();
        this.initialLevel = initialLevel;
        this.threshold = initialLevel;
        this.state = NotificationState.StartNotification;
        this.counter = 0;
    }

    /**
     * Goes back to the warning stage, not the start one, so the first-reading notification is sent
     * at most once.
     */
    private void resetThreshold() {
        this.state = NotificationState.WarningNotification;
        this.threshold = this.initialLevel;
    }

    public void onLevelChanged(int newLevel) {
        switch (this.state) {
            case StartNotification:
                // Counter is 0 only on the first call, so only that reading can notify here.
                if(this.counter == 0 && newLevel < this.threshold) {
                    // Notify first time of initial state
                    String notBody = this.strings.getString("msg_batt_notification_short");
                    this.notifier.showNotification(newLevel + "%", this.initialLevel + "%", notBody);
                }
                this.state = NotificationState.WarningNotification;
                this.counter++;
                break;
            case WarningNotification:
                // Counter is 1 after the start state, so the 27th warning call is the first check;
                // e.g. with initialLevel 20, a reading of 15 notifies against 20% and drops the
                // threshold to 15.
                if(this.counter < 27) {
                    this.counter++;
                    break;
                }
                this.counter = 0;

                // Execute notification and setup next threshold
                if (newLevel < this.threshold) {
                    String notBody = this.strings.getString("msg_batt_notification_long_warn");
                    this.notifier.showNotification(newLevel + "%", this.threshold + "%", notBody);
                    this.threshold -= 5;
                    this.state = NotificationState.ErrorNotification;
                }
                // Reset the threshold once the level rises clearly above the initial level
                else if (newLevel > (this.initialLevel + 5)) {
                    this.resetThreshold();
                }
                break;
            case ErrorNotification:
                if(this.counter < 27) {
                    this.counter++;
                    break;
                }
                this.counter = 0;

                // Execute notification
                if (newLevel < this.threshold) {
                    String notBody = this.strings.getString("msg_batt_notification_long_err");
                    this.notifier.showNotification(newLevel + "%", this.threshold + "%", notBody);
                    this.state = NotificationState.NoNotification;
                }
                // Reset the threshold once the level rises clearly above the initial level
                else if (newLevel > (this.initialLevel + 5)) {
                    this.resetThreshold();
                }
                break;
            default:
                // Reset the threshold once the level rises clearly above the initial level
                if (newLevel > (this.initialLevel + 5)) {
                    this.resetThreshold();
                }
                break;
        }
    }
}
