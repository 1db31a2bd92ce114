/*
 * Declares the antenna contract that AntennaController implements. It holds an AntennaState enum
 * decoded from status codes, a Listener for reply callbacks, and getters for the last parsed
 * values. Its command methods declare ChannelException and NoNumberException from the transport.
 */
package app.antenna;

import java.util.List;

import app.lannevex.DeviceControl;
import app.lannevex.PopupMessage;

import messaging.ChannelException;
import messaging.NoNumberException;

import satellitedata.SatelliteSlot;
import satellitedata.SatelliteTable;
import satellitedata.TrackingStatus;

public interface AntennaDevice extends DeviceControl {

  /**
   * Each constant's code equals its ordinal, from 0 to 15; fromCode maps by an explicit switch
   * rather than by reading the code field.
   */
  enum AntennaState {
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

    AntennaState(int code) {
      this.code = code;
    }

    /**
     * Codes 1-15 map to their constant; 0, negatives and anything above 15 give Ant_Unknown. For
     * example, 14 gives Ant_Alarm and 16 gives Ant_Unknown.
     */
    public static AntennaState fromCode(int code) {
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

  /**
   * In AntennaController, callbacks run on the thread that calls writeStatus. The exceptions are
   * onReset and onCleared, which its timeout tasks call on a Timer thread while holding the
   * controller's lock.
   */
  interface Listener {

    void onDataReady();
    void onSettingsReceived();
    void onTrackingReceived();
    /**
     * onCriteriaDone ends a loop started from a satellite list, and onScanFinished one started by
     * scan-all; an empty table fires either at once.
     */
    void onCriteriaDone();
    void onCustomSatReceived();
    /**
     * The index comes from the satellite table's criteria lookup and is always above 0 when
     * AntennaController calls it.
     */
    void onSatelliteFound(int index);
    void onHeaderReceived();
    void onStatusChanged();
    /**
     * Called when a scan-all loop passes 35 s; onCleared is the 20 s counterpart for a
     * satellite-list loop.
     */
    void onReset();

    /**
     * Delivered for 00N0 frames, carrying the parsed duration and text.
     */
    void onDataMessage(PopupMessage msg);
    void onSettingsUpdated();
    void onNameReceived();
    void onCleared();
    void onModeReceived();

    void onTextReceived();
    void onScanFinished();
  }


  int getAlarmCode();

  void sendPause()throws ChannelException, NoNumberException;

  void startAutoTrack() throws ChannelException, NoNumberException;

  void setTrackingMode(int mode)throws ChannelException, NoNumberException;

  void setBeam(int beam)throws ChannelException, NoNumberException;

  void stopTracking()throws ChannelException, NoNumberException;

  void setGain(int gain)throws ChannelException, NoNumberException;

  void setSpan(int span)throws ChannelException, NoNumberException;

  void setOffset(int offset)throws ChannelException, NoNumberException;

  void close()throws ChannelException, NoNumberException;

  void startTracking()throws ChannelException, NoNumberException;

  void requestStatus()throws ChannelException, NoNumberException;

  void sendLock()throws ChannelException, NoNumberException;

  String getLastMessage();

  boolean isSearching();

  boolean isAutoMode();

  boolean isAntennaReady();

  SatelliteTable getSatelliteTable();

  void requestSatelliteInfo()throws ChannelException, NoNumberException;

  AntennaHeader getHeader();

  void clearMessage()throws ChannelException, NoNumberException;

  void sendSatelliteSlots(int number)throws ChannelException, NoNumberException;

  TrackingSettings getTrackingSettings();

  void sendRetune()throws ChannelException, NoNumberException;

  void addSatellite(String name, SatelliteSlot config)throws ChannelException, NoNumberException;

  void sendAcknowledge()throws ChannelException, NoNumberException;

  String getAntennaCode();

  String getSatelliteId();

  String getName();

  void sendReset()throws ChannelException, NoNumberException;

  void setLocked(boolean locked)throws ChannelException, NoNumberException;

  void selectDefaultSlot()throws ChannelException, NoNumberException;

  void sendRawData(int length, byte[] data)throws ChannelException, NoNumberException;

  /**
   * Replaces any previous listener; after clearListener, replies only update fields.
   */
  void setListener(Listener listener);

  void sendReadMode()throws ChannelException, NoNumberException;

  void sendSearchStart()throws ChannelException, NoNumberException;

  void sendHome()throws ChannelException, NoNumberException;

  void sendTleLine(String tle)throws ChannelException, NoNumberException;

  int getErrorCode();

  void setTargetNameField(String name)throws ChannelException, NoNumberException;

  String getCatalogName();

  AntennaState getState();

  void clearListener();

  TrackingStatus getScanCriteria();

  void sendScanCriteria(TrackingStatus config)throws ChannelException, NoNumberException;

  /**
   * The list is untyped; AntennaController casts each element to Integer.
   */
  void sendSlotList(List selected)throws ChannelException, NoNumberException;

  void setDeploy(boolean enable)throws ChannelException, NoNumberException;

  void stopScan()throws ChannelException, NoNumberException;
}
