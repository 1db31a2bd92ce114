/*
 * Drives an antenna over a message transport: each command method builds a frame from a
 * four-character header and a fixed-width body and sends it at once. Replies enter through
 * writeStatus, which picks a handler by frame header; each handler parses fixed-position body
 * fields into this object's fields, then notifies the single listener. A satellite list (0050) or
 * a scan-all reply (0040 with id 0 or less) starts a loop that selects one slot at a time. Each
 * 0040 reply advances scanIndex to the table end, while a Timer ends an overlong loop. writeStatus
 * and both timeout tasks lock on this instance.
 */
package app.antenna;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.AppContext;
import app.core.HubUtils;
import app.lorlatra.AbsLorlaTraController;
import app.lannevex.AbstractDevice;
import app.lannevex.LocalizedLabel;
import app.lannevex.PopupMessage;

import comm.frame.Frame;

import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import satellitedata.IndexedSatellite;
import satellitedata.SatelliteProfile;
import satellitedata.SatelliteSlot;
import satellitedata.SatelliteTable;
import satellitedata.TrackingStatus;

public class AntennaController extends AbstractDevice implements AntennaDevice {
  /**
   * Only one listener is held and every handler null-checks it, so replies that arrive with no
   * listener still update fields but notify nobody.
   */
  private Listener listener = null;

  private TrackingSettings trackingSettings = new TrackingSettings();
  private AntennaHeader header = new AntennaHeader();

  private String antennaCode = null;

  private AntennaState status = AntennaState.Ant_Init;
  /**
   * searchProgress, errorCode and alarmCode hold -1 when the last status frame did not carry them;
   * handleStatusReply sets at most one of the three to a parsed value.
   */
  private int searchProgress = -1;
  private int errorCode = -1;
  private int alarmCode = -1;
  /**
   * Both are null before the first status frame and after reset(). They are empty when parsing
   * fails or the state carries none, and keep their old values through Error and Alarm states.
   */
  private String satelliteName = null;
  private String satelliteId = null;
  private boolean antennaReady = false;
  private boolean autoMode = false;
  private String lastMessage = "";

  /**
   * searching is true while the slot-by-slot loop runs. scanAllSats records that the loop came
   * from a scan-all reply, which makes the finish call onScanFinished instead of onCriteriaDone.
   */
  private boolean searching = false;
  private boolean scanAllSats = false;
  /**
   * Position in satelliteTable of the slot last requested by the loop; -1 until the first loop
   * starts.
   */
  private int scanIndex = -1;
  /**
   * Replaced by each timeout start, because a cancelled java.util.Timer cannot schedule new tasks.
   */
  private Timer timer = new Timer();

  private SatelliteTable satelliteTable;
  /**
   * scanCriteria is filled in place by 0080 replies; satelliteProfile is looked up after each 0050
   * satellite list.
   */
  private TrackingStatus scanCriteria;
  private SatelliteProfile satelliteProfile;

  public AntennaController(MessageSender transport) {
    super(transport);
    satelliteTable = new SatelliteTable();
    // Stays until a 0050 reply finds a user profile, whose catalog name then replaces it.
    satelliteTable.setCatalogName("BO"); // default
    scanCriteria = new TrackingStatus();
    // enabled stays false until the first 0010 settings frame reaches handleSettingsUpdate.
    enabled = false;
  }

  /**
   * Schedules selectSlot on the main looper 250 ms later rather than sending from the reply
   * handler. A failed send is only logged; no reply then advances the loop, and it ends only
   * through the pending timeout.
   */
  private void postRequest(final int selection) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          selectSlot(selection);
        } catch (Exception ex) {
          Log.e("AntennaPSat", ex.getMessage(), ex);
        }
      }
    }, 250L);
  }

  /**
   * Maps the listed values to four-digit zero-padded strings, e.g. 40 to "0040" and 160 to "0160".
   * Any other value, including 0, negatives or 50, falls to "1280". setBeam, setGain, setSpan and
   * setOffset each prefix the result with one digit.
   */
  private String formatBandwidth(int bw) {
    switch (bw) {
      case 1:
        return "0001";
      case 5:
        return "0005";
      case 10:
        return "0010";
      case 20:
        return "0020";
      case 40:
        return "0040";
      case 80:
        return "0080";
      case 160:
        return "0160";
      case 320:
        return "0320";
      case 640:
        return "0640";
      default:
        return "1280";
    }
  }

  /**
   * Sends a five-character body under header 000D; for example setBeam(20) arrives here as
   * "30020".
   */
  private void sendCommand(String command) throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("000D", command, (char) 0x0B);
    transport.send(frame);
    return;
  }

  /**
   * Cancels and replaces the timer field, so only the latest timeout is pending. After 35 s it
   * clears both scan flags and calls onReset on the Timer thread, holding the writeStatus lock.
   */
  private void startScanAllTimeout() {
    timer.cancel();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (AntennaController.this) {
          Log.i("AntennaPSat", "Async get all satlist criteria tiemout!");
          if (listener != null) {
            listener.onReset();
          }
          searching = false;
          scanAllSats = false;
        }
      }
    }, 35000L);
    return;
  }

  /**
   * After 20 s it clears searching only and calls onCleared on the Timer thread, holding the
   * writeStatus lock. scanAllSats is
   * left untouched.
   */
  private void startUserSatTimeout() {
    timer.cancel();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (AntennaController.this) {
          Log.i("AntennaPSat", "Async get usersatlist criteria tiemout!");
          if (listener != null) {
            listener.onCleared();
          }
          searching = false;
        }
      }
    }, 20000L);
    return;
  }

  /**
   * Only a first body character of '1' marks the antenna ready; any other character clears it.
   */
  private void handleTrackingStatus(Frame frame) {
    antennaReady = new String(frame.getBody(), 0, 1).equals("1");
    if (listener != null) {
      listener.onTrackingReceived();
    }
  }

  /**
   * Reads a two-digit decimal id from the body. A positive id is one result of the running loop:
   * the matching table index is reported, scanIndex moves on, and either the next slot is
   * requested or the loop finishes. An id of 0 or less starts a scan-all instead: the table is
   * rebuilt from a count in the body and a new loop begins with a 35 s limit. A non-numeric id
   * throws out to writeStatus, which logs it and changes nothing.
   */
  private void handleCriteriaReply(Frame frame) {

    int id = Integer.parseInt(new String(frame.getBody(), 0, 2));
    if (id > 0) {
      // Only an index above 0 is reported to the listener; anything else is logged as not found.
      int index = satelliteTable.findCriteriaIndex(frame.getBody());
      if (index > 0) {
        if (listener != null) {
          listener.onSatelliteFound(index);
        }
      } else {
        Log.w("AntennaPSat", "Criteria Item not found");
      }
      // The loop advances even when the item was not found, so one unmatched reply does not stall
      // it.
      ++scanIndex;

      if (scanIndex > -1) {
        // With a table of 3, replies move scanIndex to 1 and 2, each requesting that slot, and the
        // third reply makes it 3, which ends the loop.
        if (scanIndex < satelliteTable.getCount()) {
          postRequest(satelliteTable.getSatellites().get(scanIndex).getFormat());
        } else { //complete criteria check
          // Cancelling the timer keeps the timeout task from calling onReset or onCleared after a
          // finished loop.
          timer.cancel();
          if (!scanAllSats && listener != null) {
            listener.onCriteriaDone();
          } else if (listener != null) {
            listener.onScanFinished();
          }
          searching = false;
        }
      }
    } else {
      // Set before the table is built, so it stays true even when the rebuilt table turns out
      // empty.
      scanAllSats = true;
      IndexedSatellite info = new IndexedSatellite(0, 0);
      info.load(frame.getBody());
      // The weight parsed from the body is used as the entry count for the rebuilt table.
      int count = info.getWeight();
      satelliteTable.createDefaultList(count, 99);

      // An empty table reports onScanFinished at once and arms no timeout.
      if (satelliteTable.getSatellites().size() > 0) {
        scanIndex = 0;
        searching = true;
        postRequest(satelliteTable.getSatellites().get(scanIndex).getFormat());
        startScanAllTimeout();
      } else {
        if (listener != null) {
          listener.onScanFinished();
        }
      }
    }
  }

  private void handleHeaderReceived(Frame frame) {
    header.setData(frame);
    if (listener != null) {
      listener.onHeaderReceived();
    }
  }

  /**
   * Fills the satellite that HubUtils.findSatelliteById returns for ACCESS_LEVEL_WRITE: body bytes
   * 0-5 become its key and chars 6-19 its primary slot. If setKey or setPrimarySlot throws
   * IllegalAccessException, the exception is dropped and the listener is not told. A body shorter
   * than 20 chars throws out to writeStatus.
   */
  private void handleCustomSatReply(Frame frame) {

    IndexedSatellite target = HubUtils.findSatelliteById(satelliteTable.getSatellites(), IndexedSatellite.ACCESS_LEVEL_WRITE);
    if (target != null) {
      try {
        target.setKey(new String(frame.bodyBytes(), 0, 6));

        char[] buffer = new char[14];
        System.arraycopy(frame.getBody(), 6, buffer, 0, 14);
        target.setPrimarySlot(new SatelliteSlot(buffer));
        if (listener != null) {
          listener.onCustomSatReceived();
        }
      } catch (IllegalAccessException ex) {
      }
    } else {
      Log.w("AntennaPSat", "Custom sat not found!");
    }
  }

  /**
   * parseFrame updates the same object getScanCriteria returns, so a reference obtained earlier
   * sees the new values.
   */
  private void handleSettingsReply(Frame frame) {
    scanCriteria.parseFrame(frame);
    if (listener != null) {
      listener.onSettingsReceived();
    }
  }

  private void handleNameReply(Frame frame) {
    // The first five body characters are taken as the antenna code.
    antennaCode = new String(frame.getBody(), 0, 5);
    if (listener != null) {
      listener.onNameReceived();
    }
  }

  private void handleModeReply(Frame frame) {
    // Only '1' as the first body character means auto mode.
    autoMode = new String(frame.getBody(), 0, 1).equals("1");
    if (listener != null) {
      listener.onModeReceived();
    }
  }

  private void handleTextReply(Frame frame) {
    // Takes the first ten body bytes; any failure, such as a shorter body, leaves an empty
    // message, and the listener is notified either way.
    try {
      lastMessage = new String(frame.bodyBytes(), 0, 10);
    } catch (Exception ignore) {
      lastMessage = "";
    }
    if (listener != null) {
      listener.onTextReceived();
    }
  }

  /**
   * The first two body chars are a hexadecimal state code: "0A" gives 10, Ant_Error, and "0E"
   * gives 14, Ant_Alarm. Codes outside 1-15 map to Ant_Unknown and take the default branch. A
   * failure outside the name and id parsing sets Ant_Unknown and clears every field, even though
   * status was already assigned. The listener is told after every frame, parsed or not.
   */
  private void handleStatusReply(Frame frame) {
    try {
      AntennaState state = AntennaState.fromCode(Integer.parseInt(new String(frame.getBody(), 0, 2), 16));
      status = state;
// parse fields
      switch (state) {
        case Ant_Selecting:
        case Ant_SatFound:
        case Ant_Searching:
        case Ant_SatNotFound:
          // Search states carry a decimal progress at chars 2-3, a 12-char name at 4-15 and a
          // 6-char id at 16-21, with '#' padding removed. A bad name or id only blanks that field.
          searchProgress = Integer.parseInt(new String(frame.getBody(), 2, 2));
          errorCode = -1;
          alarmCode = -1;
          try {
            satelliteName = new String(frame.getBody(), 4, 12); //get 12 chars of satellite name
            satelliteName = satelliteName.replace("#", "");
          } catch (Exception ex) {
            satelliteName = "";
          }
          try {
            satelliteId = new String(frame.getBody(), 16, 6);
            satelliteId = satelliteId.replace("#", "");
          } catch (Exception ex) {
            satelliteId = "";
          }
          break;
        case Ant_Error:
          // Error and Alarm frames carry a decimal code at chars 2-3.
          errorCode = Integer.parseInt(new String(frame.getBody(), 2, 2));
          searchProgress = -1;
          alarmCode = -1;
          break;
        case Ant_Alarm:
          alarmCode = Integer.parseInt(new String(frame.getBody(), 2, 2));
          errorCode = -1;
          searchProgress = -1;
          break;
        default:
          satelliteName = "";
          satelliteId = "";
          searchProgress = -1;
          errorCode = -1;
          alarmCode = -1;
      }
    } catch (Exception ex) {
      Log.e("AntennaPSat", "updateStatus: " + ex.getMessage());
      status = AntennaState.Ant_Unknown;
      searchProgress = -1;
      satelliteName = "";
      satelliteId = "";
      errorCode = -1;
      alarmCode = -1;
    }
    //post state changes
    if (listener != null) {
      listener.onStatusChanged();
    }
  }

  /**
   * Loads the table, then records its config id against the connected model and looks up a user
   * profile for that pair; if one is found, its catalog name replaces the table's. The model
   * defaults to the last connected one from preferences and is replaced by the current
   * peripheral's unit priority when that can be read. onDataReady fires before the loop starts.
   * Then the first slot request goes out with a 20 s limit, or onCriteriaDone fires at once for an
   * empty table.
   */
  private void handleSatListReply(Frame frame) {
    // Clears scan-all mode so this loop finishes with onCriteriaDone.
    scanAllSats = false;

    satelliteTable.load(frame);

    AppContext aCtx = (AppContext)AppContext.getControllerProvider().getController();
    AbsLorlaTraController lorlaTra = aCtx.getPortSatController().getPreferences();
    LocalizedLabel llabel = aCtx.getPortSatController().readCurrentPeripheral();
    int model = aCtx.getPortSatController().getPreferences().getLastModelConnected();
    try{
      // If the peripheral or its unit is missing, the exception is logged and the preference value
      // stays.
      model = llabel.getUnit().getPriority();
    }catch (Exception ex){
      Log.e("AntennaPSat", ex.getMessage(), ex);
    }

    lorlaTra.setLastSatConfig(model, satelliteTable.getConfigId());

    satelliteProfile = lorlaTra.getUserSatEntry(satelliteTable.getConfigId(), model);
    if( satelliteProfile != null){
      satelliteTable.setCatalogName(satelliteProfile.getCatalogName());
    }
    if (listener != null) {
      listener.onDataReady();
    }

    if (satelliteTable.getSatellites().size() > 0) {
      scanIndex = 0;
      searching = true;
      postRequest(satelliteTable.getSatellites().get(scanIndex).getFormat());
      startUserSatTimeout();
    } else {
      if (listener != null) {
        listener.onCriteriaDone();
      }
    }

  }

  private void handleSettingsUpdate(Frame frame) {
    trackingSettings.setData(frame);
    // Marks the device enabled; within this class this is the only place it becomes true.
    enabled = true;
    if (listener != null) {
      listener.onSettingsUpdated();
    }
  }

  /**
   * The 000C commands share one 11-char body layout and differ in the leading char: 0 for close, 1
   * for startTracking, 4 for setTrackingMode and 5 here.
   */
  @Override
  public void sendReset() throws ChannelException, NoNumberException {

    char[] frame = HubUtils.buildPairFrame("000C", "5##########", (char) 0x11);
    transport.send(frame);
    return;
  }

  /**
   * Truncates the name to 10 chars or pads it with '#' to 10, e.g. "Sky" becomes "Sky#######". A
   * null name throws NullPointerException.
   */
  @Override
  public void setTargetNameField(String targetName) throws ChannelException, NoNumberException {

    StringBuilder buffer = new StringBuilder();
    if (targetName.length() > 10) {
      buffer.append(targetName.substring(0, 10));
    } else {
      buffer.append(targetName);
    }
// fill
    for (int i = buffer.length(); i < 10; i++) {
      buffer.append("#");
    }

    char[] frame = HubUtils.buildPairFrame("000R", buffer.toString(), (char) 0x10);
    transport.send(frame);
    return;
  }

  @Override
  public int getAlarmCode() {
    return alarmCode;

  }

  @Override
  public void stopTracking() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0F00", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void requestSatelliteInfo() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0300", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void startAutoTrack() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0800", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  /**
   * Builds "4", eight '#' and a two-digit mode, e.g. mode 3 gives "4########03"; modes of 100 or
   * more lengthen the body.
   */
  @Override
  public void setTrackingMode(int mode) throws ChannelException, NoNumberException {
    StringBuilder buffer = new StringBuilder();
    buffer.append("4");
    buffer.append("########");
    buffer.append(String.format("%02d", mode));
    char[] frame = HubUtils.buildPairFrame("000C", buffer.toString(), (char) 0x11);
    transport.send(frame);
    return;
  }

  @Override
  public String getLastMessage() {
    return lastMessage;
  }

  @Override
  public AntennaHeader getHeader() {
    return header;
  }

  /**
   * The body is the two-digit slotNumber, then "16", the sixteen fixed two-digit entries below,
   * then "01" fillers up to 40 entries; e.g. slotNumber 2 starts "0216010203". sendSlotList uses
   * the same 0005 header with a chosen list.
   */
  @Override
  public void sendSatelliteSlots(int slotNumber) throws ChannelException, NoNumberException {

    // satellite index and number of slots
    StringBuilder buffer = new StringBuilder(String.format("%02d16", slotNumber));

    buffer.append("01");
    buffer.append("02");
    buffer.append("03");
    buffer.append("04");
    buffer.append("05");
    buffer.append("11");
    buffer.append("07");
    buffer.append("08");
    buffer.append("06");
    buffer.append("10");
    buffer.append("13");
    buffer.append("14");
    buffer.append("12");
    buffer.append("15");
    buffer.append("19");
    buffer.append("20");

    // Indexes 16 to 39 add 24 fillers, so the list always has 40 entries.
    for (int index = 16; index < 40; index++) {
      buffer.append("01");
    }

    char[] frame = HubUtils.buildPairFrame("0005", buffer.toString(), (char) 0x58);
    transport.send(frame);
    return;
  }

  @Override
  public void stopScan() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0500", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  /**
   * The body starts with '1' when active, else '0', then the two-digit angle. Only angle 99 sends
   * the four orbit strings from config; every other angle sends "000.0E" four times. For example,
   * an active angle 30 gives "130000.0E000.0E000.0E000.0E".
   */
  @Override
  public void sendScanCriteria(TrackingStatus config) throws ChannelException, NoNumberException {
    String content;
    if (config.getAngle() == 99) {
      content = String.format(Locale.ENGLISH ,"%s%02d%s%s%s%s",
          (config.isActive()) ? "1" : "0",
          config.getAngle(),
          config.getOrbitA(),
          config.getOrbitB(),
          config.getOrbitC(),
          config.getOrbitD());
    } else {
      content = String.format("%s%02d%s%s%s%s",
          (config.isActive()) ? "1" : "0",
          config.getAngle(),
          "000.0E",
          "000.0E",
          "000.0E",
          "000.0E");
    }
    char[] frame = HubUtils.buildPairFrame("0008", content, (char) 0x21);
    transport.send(frame);
    return;
  }

  /**
   * Picks a handler by the header text and ignores headers not listed. Any exception a handler
   * throws is logged here, which can leave fields partly updated and the listener not notified.
   * Being synchronized, it never runs at the same time as a timeout task.
   */
  @Override
  public synchronized void writeStatus(Frame frame) {
    String TYPE;
    try {
      TYPE = new String(frame.headerBytes());

      if (TYPE.equals("0010")) {   // header config
        handleSettingsUpdate(frame);
      } else if (TYPE.equals("0030")) {
        handleHeaderReceived(frame);
      } else if (TYPE.equals("0070")) {
        handleTrackingStatus(frame);
      } else if (TYPE.equals("0060")) {
        handleModeReply(frame);
      } else if (TYPE.equals("0090")) {
        handleNameReply(frame);
      } else if (TYPE.equals("00B0")) {
        handleStatusReply(frame);
      } else if (TYPE.equals("0050")) {
        handleSatListReply(frame);
      } else if (TYPE.equals("0040")) {
        handleCriteriaReply(frame);
      } else if (TYPE.equals("0080")) {
        handleSettingsReply(frame);
      } else if (TYPE.equals("00F0")) {
        handleCustomSatReply(frame);
      } else if (TYPE.equals("00R0")) {
        handleTextReply(frame);
      } else if (TYPE.equals("00N0")) {
        if (listener != null) {
          try {
            int duration = 3;
            try{
              duration = Integer.parseInt(new String(frame.bodyBytes(), 0, 3));
            }catch (Exception ex){
            }
            String body = new String(frame.bodyBytes(), 3, 117).replace("#","");
            listener.onDataMessage(new PopupMessage(body, duration));
          } catch (Exception ex) {
            Log.e("AntennaPSat", ex.getMessage(), ex);
          }
        }
      }
    } catch (Exception ex) {
      Log.e("AntennaPSat", ex.getMessage(), ex);
    }
    return;
  }

  @Override
  public void selectDefaultSlot() throws ChannelException, NoNumberException {
    // Same frame as selectSlot(0), body "00".
    String value = String.format("%02d", 0); //default slot
    char[] frame = HubUtils.buildPairFrame("0400", value, (char) 0x08);
    transport.send(frame);
    return;
  }

  @Override
  public void sendHome() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0200", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void sendSearchStart() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0100", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * The slot is sent as two decimal digits, e.g. 7 as "07"; postRequest calls this for each loop
   * step.
   */
  public void selectSlot(int slotNumber) throws ChannelException, NoNumberException {
    String value = String.format("%02d", slotNumber);
    char[] frame = HubUtils.buildPairFrame("0400", value, (char) 0x08);
    transport.send(frame);
    return;
  }

  @Override
  public AntennaState getState() {
    return status;
  }

  @Override
  public void clearListener() {
    listener = null;
  }

  @Override
  public void close() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("000C", "0##########", (char) 0x11);
    transport.send(frame);
    return;
  }

  @Override
  public void startTracking() throws ChannelException, NoNumberException {
    // Set locally before sending, so getState reports Ant_Init until the next status frame
    // replaces it.
    status = AntennaState.Ant_Init;
    char[] frame = HubUtils.buildPairFrame("000C", "1##########", (char) 0x11);
    transport.send(frame);
    return;
  }

  @Override
  public boolean isAntennaReady() {
    return antennaReady;
  }

  @Override
  public void sendAcknowledge() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("000D", "001", (char) 0x09);
    transport.send(frame);
    return;
  }

  @Override
  public String getSatelliteId() {
    return satelliteId;
  }

  @Override
  public String getName() {
    return satelliteName;
  }

  @Override
  public void sendReadMode() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0900", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void sendTleLine(String line) throws ChannelException, NoNumberException {
    // The line is sent unchanged as the body.
    char[] frame = HubUtils.buildPairFrame("0009", line, (char) 0x0B);
    transport.send(frame);
    return;
  }

  @Override
  public String getAntennaCode() {
    return antennaCode;
  }

  @Override
  public void setBeam(int beam) throws ChannelException, NoNumberException {
    // Beam uses prefix '3'; gain, span and offset use 1, 2 and 4 with the same formatBandwidth
    // value.
    String data = String.format("3%s", formatBandwidth(beam));
    sendCommand(data);
  }

  @Override
  public void sendRetune() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0700", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public TrackingSettings getTrackingSettings() {
    return trackingSettings;
  }

  @Override
  public void clearMessage() throws ChannelException, NoNumberException {
    // Cleared locally before sending, so the field stays empty even if the send throws.
    lastMessage = "";
    char[] frame = HubUtils.buildPairFrame("0R00", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void addSatellite(String ID, SatelliteSlot config) throws ChannelException, NoNumberException {
    StringBuilder buffer = new StringBuilder(ID);
    // The body is the ID followed by the slot's encoded form.
    buffer.append(config.encode());

    char[] frame = HubUtils.buildPairFrame("000F", buffer.toString(), (char) 0x1A);
    transport.send(frame);
    return;
  }

  @Override
  public String getCatalogName() {
    return satelliteTable.getCatalogName();
  }

  @Override
  public void setDeploy(boolean enable) throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0006", enable ? "1" : "0", (char) 0x07);
    transport.send(frame);
    return;
  }

  @Override
  public int getErrorCode() {
    return errorCode;
  }

  @Override
  public void setLocked(boolean locked) throws ChannelException, NoNumberException {
    // Sends "11" to lock and "01" to unlock.
    char[] frame = HubUtils.buildPairFrame("0007", locked ? "11" : "01", (char) 0x08);
    transport.send(frame);
    return;
  }

  @Override
  public boolean isSearching() {
    return searching;
  }

  @Override
  public boolean isAutoMode() {
    return autoMode;
  }

  @Override
  public SatelliteTable getSatelliteTable() {
    return satelliteTable;
  }

  /**
   * Resets only the local status fields and sends nothing. Scan flags, scanIndex, the timer, the
   * table, antennaCode and lastMessage keep their values.
   */
  @Override
  public void reset() {
    status = AntennaState.Ant_Init;
    searchProgress = -1;
    errorCode = -1;
    alarmCode = -1;
    satelliteName = null;
    satelliteId = null;
    antennaReady = false;
    autoMode = false;
  }

  /**
   * Fills a 50-byte buffer with the length as two ASCII digits (e.g. 12 as '1','2'), then data
   * from offset 2, with the rest left zero. Data over 48 bytes throws IndexOutOfBoundsException
   * before anything is sent.
   */
  @Override
  public void sendRawData(int length, byte[] data) throws ChannelException, NoNumberException {

    byte[] next = String.format("%02d", length).getBytes();
    byte[] outData = new byte[50];
    outData[0] = next[0];
    outData[1] = next[1];
    System.arraycopy(data, 0, outData, 2, data.length);

    char[] frame = HubUtils.buildBinaryFrame("0004", outData, (byte) 56);
    transport.send(frame);

  }

  @Override
  public TrackingStatus getScanCriteria() {
    return scanCriteria;
  }

  @Override
  public void setGain(int gain) throws ChannelException, NoNumberException {
    String data = String.format("1%s", formatBandwidth(gain));
    sendCommand(data);
  }

  @Override
  public void sendLock() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("000A", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void sendSlotList(List selected) throws ChannelException, NoNumberException {
    int count = selected.size();

    // The body is "99", a two-digit count, each entry as two digits, then "01" up to 40 entries;
    // e.g. [3, 7] gives "99020307" followed by 38 "01". Entries must be Integers or the cast
    // throws, and more than 40 entries get no filler.
    StringBuilder reply = new StringBuilder(String.format("99%02d", count));
    Iterator slots = selected.iterator();
    while (slots.hasNext()) {
      reply.append(String.format("%02d", (Integer) slots.next()));
    }

// fill up to 40 slots
    for (int i = count; i < 40; i++) {
      reply.append("01");
    }

    char[] frame = HubUtils.buildPairFrame("0005", reply.toString(), (char) 0x58);
    transport.send(frame);
    return;
  }

  @Override
  public void requestStatus() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0B00", "", (char) 0x06);
    transport.send(frame);
    return;
  }

  @Override
  public void setOffset(int offset) throws ChannelException, NoNumberException {
    String data = String.format("4%s", formatBandwidth(offset));
    sendCommand(data);
  }

  @Override
  public void setSpan(int span) throws ChannelException, NoNumberException {
    String data = String.format("2%s", formatBandwidth(span));
    sendCommand(data);
  }

  @Override
  public void sendPause() throws ChannelException, NoNumberException {
    char[] frame = HubUtils.buildPairFrame("0600", "", (char) 0x06);
    transport.send(frame);

  }
}
