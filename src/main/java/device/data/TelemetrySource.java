package device.data;

import app.lannevex.DeviceControl;

public interface TelemetrySource
extends DeviceControl
{
	/**
	 * Instances implementing this interface call back their listeners whenever
	 * there is an update of telemetry status.
	 *
	 */
	public interface TelemetryListener {

		public abstract void onUpdate();
	}
	
	double getVoltage();
	
	double getCurrent();
	
	double getPower();
	
	/**
	 * In TelemetryDevice, a new listener replaces the earlier one, and clearListener stops further
	 * callbacks.
	 */
	void setListener( TelemetryListener listener );
	
	boolean hasCriticalFault();
	
	boolean hasWarning();
	
	String describeFlags();
	
	void clearListener();
	
	double getCapacity();
	
	int getState();
	
	boolean isCharging();
}
