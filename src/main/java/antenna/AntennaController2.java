/*
 * Declares the contract for driving a satellite antenna on top of DeviceControl. It has getters
 * that report state, version and settings, and command and setter methods that can throw
 * ChannelException or NoNumberException. It also holds a listener interface for callbacks and an
 * AntStatus enum that turns numeric status codes into named states. Callers register an
 * AntennaListener through addListener, issue commands, and read results back through the getters.
 */
package antenna;

import java.util.List;

import app.lannevex.DeviceControl;
import app.lannevex.PopupMessage;
import messaging.ChannelException;
import messaging.NoNumberException;
import satellitedata.SatelliteSlot;
import satellitedata.SatelliteTable;
import satellitedata.TrackingStatus;

public interface AntennaController2 extends DeviceControl {
    /**
     * Registered listeners receive the AntennaListener callbacks declared below; nothing here says
     * how a listener is removed or whether duplicates are allowed.
     */
    void addListener(AntennaListener listener);
    String getVersion();
    int getStatusCode();
    int getErrorCode();
    int getMode();
    int getPriority();
    /**
     * AntStatus.fromCode gives the named state for a raw numeric code.
     */
    AntStatus getAntStatus();
    Response getResponse();
    SatelliteTable getTelemetry();
    double getAzimuth();
    boolean isReady();
    ConfigRecord getConfigRecord();
    CriteriaRecord getSettings();
    String getSerialNumber();
    String getLabel();
    String getTitle();
    String getName();

    /**
     * Every method from here through writeBytes except release declares ChannelException and
     * NoNumberException, so callers must catch or rethrow both.
     */
    void startMotors() throws ChannelException, NoNumberException;
    void stopMotors() throws ChannelException, NoNumberException;
    void startTracking() throws ChannelException, NoNumberException;
    void stopTracking() throws ChannelException, NoNumberException;
    void parkAntenna() throws ChannelException, NoNumberException;
    void resetCounter() throws ChannelException, NoNumberException;
    void calibrate() throws ChannelException, NoNumberException;
    void requestSerialNumber() throws  ChannelException, NoNumberException;
    void requestStatus() throws ChannelException, NoNumberException;
    void searchSatellite() throws ChannelException, NoNumberException;
    void sendPowerOn() throws ChannelException, NoNumberException;
    void openConnection() throws ChannelException, NoNumberException;
    void close() throws ChannelException, NoNumberException;
    /**
     * release is the one method in this group with no checked exceptions, so it can be called
     * where those exceptions cannot propagate.
     */
    void release();

    void setMode(int mode) throws ChannelException, NoNumberException;
    void setSpeed(int speed) throws ChannelException, NoNumberException;
    /**
     * setPosition takes whole-number azimuth and elevation, while setAzimuth and setElevation take
     * doubles.
     */
    void setPosition(int azimuth, int elevation) throws ChannelException, NoNumberException;
    /**
     * The list is a raw type, so the compiler checks nothing about its elements.
     */
    void setWaypoints(List points) throws ChannelException, NoNumberException;
    void setTilt(double tilt) throws ChannelException, NoNumberException;
    void setSpeedRatio(double ratio) throws ChannelException, NoNumberException;
    void setAzimuth(double azimuth) throws ChannelException, NoNumberException;
    void setElevation(double elevation) throws ChannelException, NoNumberException;
    void setPreset(String name, boolean global) throws ChannelException, NoNumberException;
    void setPassword(String password) throws ChannelException, NoNumberException;

    void fetchFirmwareInfo() throws ChannelException, NoNumberException;
    void setTarget(String target) throws ChannelException, NoNumberException;
    void goHome() throws ChannelException, NoNumberException;
    void pause() throws ChannelException, NoNumberException;
    void resume() throws ChannelException, NoNumberException;
    void saveSettings() throws ChannelException, NoNumberException;

    void sendCommand(TrackingStatus telemetry) throws ChannelException, NoNumberException;
    void sendRequest(String command, SatelliteSlot slot) throws ChannelException, NoNumberException;
    /**
     * The count and the byte array are passed separately; the signature does not tie the count to
     * the array's length.
     */
    void writeBytes(int bytes, byte[] data) throws ChannelException, NoNumberException;

    /**
     * Implementations must define all seventeen callbacks because none has a default body; only
     * onStatus and onPacket carry data.
     */
    interface AntennaListener {
        void onConnected();
        void onStatus(int statusCode);
        void onMove();
        void onUpdate();
        void onLost();
        void onTrack();
        void onStop();
        void onPark();
        void onError();
        void onTimeout();
        void onFailure();
        void onRetry();
        void onReady();
        void onIdle();
        void onDone();
        void onSearch();
        void onPacket(PopupMessage message);
    }
    /**
     * Each constant's code equals its position in the list, running from 0 to 15.
     */
    enum AntStatus {
        Ant_Unknown(0),
        Ant_Init(1),
        Ant_ParkingDown(2),
        Ant_ParkingEngine(3),
        Ant_Selecting(4),
        Ant_Searching(5),
        Ant_SatFound(6),
        Ant_SatNotFound(7),
        Ant_ErrMotorAZ(8),
        Ant_ErrMotorEL(9),
        Ant_Error(10),
        Ant_ParkedDown(11),
        Ant_ParkedEngine(12),
        Ant_ManualAdjustment(13),
        Ant_Alarm(14),
        Ant_Off(15);

        private final int code;
        AntStatus(int code) {
            this.code = code;
        }
        /**
         * Codes 1 to 15 give the constant with that code. Zero and any other value, such as -1 or
         * 16, fall to the default and give Ant_Unknown, so the method never returns null.
         */
        public static AntStatus fromCode(int code) {
            switch (code) {
                case 1:
                    return Ant_Init;
                case 2:
                    return Ant_ParkingDown;
                case 3:
                    return Ant_ParkingEngine;
                case 4:
                    return Ant_Selecting;
                case 5:
                    return Ant_Searching;
                case 6:
                    return Ant_SatFound;
                case 7:
                    return Ant_SatNotFound;
                case 8:
                    return Ant_ErrMotorAZ;
                case 9:
                    return Ant_ErrMotorEL;
                case 10:
                    return Ant_Error;
                case 11:
                    return Ant_ParkedDown;
                case 12:
                    return Ant_ParkedEngine;
                case 13:
                    return Ant_ManualAdjustment;
                case 14:
                    return Ant_Alarm;
                case 15:
                    return Ant_Off;
                default:
                    return Ant_Unknown;
            }
        }
    }
}
