package location;

/**
 * Callback pair: onThreshold receives a float value, and onExpired signals expiry without data.
 */
public interface ThresholdCallback {
	
    void onThreshold(float val);
    void onExpired();
}
