package device.data;

import app.core.HubUtils;
import app.lannevex.AbstractDevice;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;

import java.nio.ByteBuffer;

public class TelemetryDevice
		extends AbstractDevice
		implements TelemetrySource {

	private int state;
	private int level;
	private double voltage;
	private double current;
	private double power;
	private double capacity;
	private boolean charging;

	private TelemetryListener listener;

	private AlarmFlags alarms;
	private ExtendedFlags faults;
	private ModeFlags modes;
	private StatusFlags batteryFlags;

	/**
	 * Per instance, so each device keeps its own buffers and receive state.
	 */
	public byte[] pageBuffer = new byte[500];
	public byte[] inputBuffer = new byte[500];
	public int pageLength;
	public int receiveState;
	public int pageReady;

	public TelemetryDevice( MessageSender transport ) {
		super( transport );
		this.listener = null;
		this.alarms = new AlarmFlags();
		this.faults = new ExtendedFlags();
		this.modes = new ModeFlags();
		this.batteryFlags = new StatusFlags();
		this.enabled = false;
		// Runs after the flag objects are created, because reset clears them.
		this.reset();
	}


	/**
	 * Accumulates data on receive, gets a complete data page,
	 * then extracts the status information from the received payload.
	 * @param paramBytes The incoming array with input bytes.
	 */
	private void parseFrame( byte[] paramBytes ) {
		// A page completed on an earlier call is parsed first, before new input overwrites the
		// buffers; parsing therefore lags one call behind the final frame.
		int ln = paramBytes.length;

		// if there is a page to be parsed, parse it...

		if( receiveState == 1 ) {
			// now we have a complete page to parse, proceed with parsing procedure
			// transfer bytes from page buffer into status structure
			parseStatus( this.pageBuffer );
			receiveState = 0; // signal that buffer is no longer needed
			this.pageReady = 1; // signal that status is available
		}

		// get bytes from incoming block and formulate a page

		int copyLength = Math.min( ln, this.inputBuffer.length );
		for( int i = 0; i < copyLength; i++ ) {
			this.inputBuffer[i] = paramBytes[i];
		}

		// Frame layout: [0] STX 0x02, [1] frame count, [2] frame index, [3] data length (last
		// frame only), data from [4]. Frames are ignored while a completed page waits to be
		// parsed.
		if( (this.inputBuffer[0] == 0x02) && (receiveState == 0) ) // if STX received
		{
			int frameNum = this.inputBuffer[2];
			int maxFrames = this.inputBuffer[1];
			// Each frame takes a 16-byte slot in the page, e.g. frame 2 lands at offset 32.
			int pageOffset = frameNum * 16;

			// Header bytes are signed, so indexes above 127 read as negative and are rejected.
			if( frameNum < 0 || pageOffset >= pageBuffer.length ) {
				return;
			}

			if( maxFrames == frameNum + 1 ) // if last part of the page has been received
			{
				int dataLength = this.inputBuffer[3];
				if( dataLength < 0 || pageOffset + dataLength > pageBuffer.length
						|| 4 + dataLength > this.inputBuffer.length ) {
					return;
				}

				// Length of the whole page, e.g. a last frame 2 carrying 5 bytes gives 37.
				this.pageLength = pageOffset + dataLength;

				for( int i = 0; i < dataLength; i++ ) // copy the announced number of data bytes
				{
					pageBuffer[pageOffset++] = this.inputBuffer[4 + i];
				}
				receiveState = 1; // page received, wait for parse cycle by main program
			}
			else // copy entire chunk of input data
			{
				if( pageOffset + 16 > pageBuffer.length ) {
					return;
				}
				for( int i = 0; i < 16; i++ ) {
					pageBuffer[pageOffset++] = this.inputBuffer[4 + i];
				}
			}
		}
	}

	// voltage and current are stored in tenths; the top bit of the current word marks charging

	private void parseStatus( byte[] arrBytes ) {

		// Page layout: [0] state, [1-2] voltage, [3-4] current, [5-8] capacity, [13] level, [28]
		// alarms, [29-32] faults, [34] modes, [35] battery flags. The multi-byte fields are passed
		// in reverse byte order.
		state = HubUtils.toUnsigned( arrBytes[0] );
		level = HubUtils.toUnsigned( arrBytes[13] );
		// Tenths, e.g. a raw value of 125 gives 12.5.
		voltage = HubUtils.bytesToShort( arrBytes[2], arrBytes[1] ) / 10.0;

		int c = HubUtils.bytesToShort( arrBytes[4], arrBytes[3] );
		// The low 15 bits hold tenths of an amp and raw values from 32768 up mean charging, e.g.
		// 0x8064 gives 10.0 while charging.
		current = (c & 0x7fff) / 10.0;
		if( c < 32768L )
			charging = false;
		else
			charging = true;

		// Computed only after both voltage and current are updated.
		power = current * voltage;

		int intCapacity = HubUtils.parseHex( HubUtils.bytesToHex( new byte[]{ arrBytes[8], arrBytes[7], arrBytes[6], arrBytes[5] }, false ) );
		// Adds 20 percent per whole hundred, e.g. 12345 gives 123 * 20 = 2460, so capacity is
		// 14805 / 1000 = 14.805.
		int delta = intCapacity / 100 * 20;
		capacity = (intCapacity + delta) / 1000.0;

		alarms.set( arrBytes[28] );

		// The bytes are reversed, so ByteBuffer's big-endian getInt reads the field
		// least-significant byte first.
		ByteBuffer wrapped = ByteBuffer.wrap( new byte[]{ arrBytes[32], arrBytes[31], arrBytes[30], arrBytes[29] } );
		int fFlags = wrapped.getInt();
		faults.set( fFlags );

		modes.set( arrBytes[34] );
		batteryFlags.set( arrBytes[35] );

		// The listener is notified only after every field has been refreshed.
		if( listener != null )
			listener.onUpdate();
	}

	@Override
	public void writeStatus( Frame statusFrame ) {
	}

	@Override
	public double getVoltage() {
		return voltage;
	}

	@Override
	public double getCurrent() {
		return current;
	}

	@Override
	public double getPower() {
		return power;
	}

	@Override
	public void setListener( TelemetryListener listener ) {
		this.listener = listener;
	}

	/**
	 * @return boolean Status of the critical faults, true if such faults are present.
	 */

	@Override
	public boolean hasCriticalFault() {
		// Any alarm flag, mode flag or battery flag makes the fault critical, as does any fault
		// getter at or above 3.
		if( alarms.hasFlag8() > 0 || alarms.hasFlag16() > 0 ||
				alarms.hasFlag32() > 0 || alarms.hasFlag64() > 0 || alarms.hasFlag128() > 0 ||
				faults.getBits3() >= 0x03 || faults.getBits0c() >= 0x03 ||
				faults.getBits30() >= 0x03 || faults.getBitsC0() >= 0x03 ||
				faults.getBits300() >= 0x03 || faults.getBitsC00() >= 0x03 ||
				faults.getBits3000() >= 0x03 || faults.getBitsC000() >= 0x03 ||
				faults.getBits30000() >= 0x03 || faults.getBits300000() >= 0x03 ||
				faults.getBitsC00000() >= 0x03 || faults.getBits3000000() >= 0x03 ||
				faults.getBits30000000() >= 0x03 ||
				modes.hasFlag1() > 0 || modes.hasFlag2() > 0 ||
				modes.hasFlag4() > 0 || modes.hasFlag8() > 0 ||
				modes.hasFlag16() > 0 || modes.hasFlag32() > 0 ||
				modes.hasFlag64() > 0 ||
				batteryFlags.hasFlag1() > 0 || batteryFlags.hasFlag2() > 0 ||
				batteryFlags.hasFlag4() > 0 || batteryFlags.hasFlag8() > 0
				) {
			return true;
		}

		return false;
	}

	@Override
	public boolean hasWarning() {
		// Alarm flags count here too; fault getters qualify from 2 up. Mode and battery flags are
		// not considered.
		if( alarms.hasFlag8() > 0 || alarms.hasFlag16() > 0 ||
				alarms.hasFlag32() > 0 || alarms.hasFlag64() > 0 || alarms.hasFlag128() > 0 ||
				faults.getBits3() >= 0x02 || faults.getBits0c() >= 0x02 ||
				faults.getBits30() >= 0x02 || faults.getBitsC0() >= 0x02 ||
				faults.getBits300() >= 0x02 || faults.getBitsC00() >= 0x02 ||
				faults.getBits3000() >= 0x02 || faults.getBitsC000() >= 0x02 ||
				faults.getBits30000() >= 0x02 || faults.getBits300000() >= 0x02 ||
				faults.getBitsC00000() >= 0x02 || faults.getBits3000000() >= 0x02 ||
				faults.getBits30000000() >= 0x02 ) {
			return true;
		}

		return false;
	}

	@Override
	public String describeFlags() {
		return String.format( "0x%s 0x%s 0x%s 0x%s",
				alarms.describe(),
				faults.describe(),
				modes.describe(),
				batteryFlags.describe() );
	}

	@Override
	public void clearListener() {
		listener = null;
	}

	@Override
	public double getCapacity() {
		return capacity;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void receiveData( byte[] data ) {
		// Any incoming data marks the device as enabled.
		this.enabled = true;
		parseFrame( data );
	}

	@Override
	public boolean isCharging() {
		return charging;
	}

	@Override
	public void reset() {
		this.state = 0;
		this.level = 0;
		this.voltage = 0.0;
		this.current = 0.0;
		this.charging = false;
		// Capacity resets to 120, not to zero.
		this.capacity = 120;
		this.power = 0.0;
		this.alarms.clear();
		this.faults.clear();
		this.modes.clear();
		this.batteryFlags.clear();
	}

	@Override
	public void requestStatus()
	throws ChannelException
	{
		try {
			// Sends a fixed three-byte request; a ChannelException reaches the caller unchanged.
			transport.sendBytes( new byte[]{ 1, 2, 0 } );
		}
		catch( ChannelException err )
		{
			throw err;
		}
	}
}

//end class
