/*
 * Drives an antenna unit over a text-frame channel. Command methods build frames with
 * HubUtils.buildPairFrame (writeBytes uses buildBinaryFrame) and send them through the inherited
 * transport. Replies reach the synchronized writeStatus, which dispatches on the four-character
 * header to a handler; the handler reads fixed-position body fields into fields and then notifies
 * the single AntennaListener, and the getters return those latest values. A criteria scan spans
 * many calls: a sat-list frame, or a criteria frame whose result is not positive, starts at index
 * 0. scheduleCriterion then requests each satellite's criterion 250 ms later, each criteria reply
 * advances the index until the table is used up, and a Timer bounds the whole scan.
 */
package antenna;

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
import satellitedata.IndexedSatellite;
import satellitedata.SatelliteProfile;
import satellitedata.SatelliteSlot;
import satellitedata.SatelliteTable;
import satellitedata.TrackingStatus;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AntennaController extends AbstractDevice implements AntennaController2 {

    /**
     * The only listener: addListener replaces it, release clears it, and every handler checks it
     * for null before notifying.
     */
    private AntennaListener callback = null;
    private ConfigRecord settings = new ConfigRecord();
    private CriteriaRecord criteria = new CriteriaRecord();
    private String satCode = null;
    private AntStatus state = AntStatus.Ant_Init;
    /**
     * -1 means no value. handleStatus fills at most one of these per status frame and resets the
     * other two to -1.
     */
    private int statusValue = -1, alarmValue = -1, errorValue = -1;
    private String name = null, code = null, text = "";
    /**
     * True while a criteria scan is running; isReady reports it, and the end of the scan or either
     * timeout clears it.
     */
    private boolean searching = false;
    private SatelliteProfile satellite;
    private SatelliteTable frameHandler = new SatelliteTable();
    private double signalLevel = 0.0;
    /**
     * Records which frame started the scan: false for a sat-list frame, true for a criteria frame
     * with a non-positive result. At the end of the scan it selects onTimeout when false and
     * onPark when true.
     */
    private boolean searchDone = false;
    /**
     * Position in frameHandler's satellite list of the criterion requested most recently.
     */
    private int criteriaIndex = -1;
    private int rangeFrom, rangeTo;
    /**
     * A cancelled java.util.Timer cannot schedule again, so each timeout method cancels this one
     * and installs a new Timer.
     */
    private Timer timer = new Timer();
    private Response details;

    /**
     * enabled stays false until a user configuration frame arrives.
     */
    public AntennaController(MessageSender t) {
        super(t);
        // getTitle reports this catalog name until handleSatList finds a stored user profile and
        // replaces it.
        frameHandler.setCatalogName("BO");
        details = new Response();
        enabled = false;
    }

    /**
     * Posts the request to the main looper 250 ms later, so the request goes out outside the
     * writeStatus lock. Send failures on that thread are logged and not rethrown, which leaves
     * only the scan timeout to end a stalled scan.
     */
    private void scheduleCriterion(final int index) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    sendCriteriaIndex(index);
                }
                catch (Exception ex) {
                    Log.e("AntennaASat", ex.getMessage(), ex);
                }
            }
        };
        handler.postDelayed(runnable, 250);
    }

    /**
     * Multiplies by ten, truncates, and maps exact matches to four zero-padded digits; any other
     * value falls back to "1280". For example, 0.5 gives 5 and "0005", 64.0 gives 640 and "0640",
     * and 0.55 truncates to 5 and also gives "0005".
     */
    private String toCode(double param) {
        String result = "1280";
        int num = (int) (param * 10);
        switch (num) {
        case 1:
            result = "0001";
            break;
        case 5:
            result = "0005";
            break;
        case 10:
            result = "0010";
            break;
        case 20:
            result = "0020";
            break;
        case 40:
            result = "0040";
            break;
        case 80:
            result = "0080";
            break;
        case 160:
            result = "0160";
            break;
        case 320:
            result = "0320";
            break;
        case 640:
            result = "0640";
            break;
        }
        return result;
    }

    /**
     * setSpeedRatio, setAzimuth, setElevation and setTilt send through here, each with a one-digit
     * selector before the toCode digits. For example, setElevation(0.5) sends body "30005" under
     * header "000D".
     */
    private void sendCommand(String d) throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("000D", d, (char)11);
        transport.send(frame);
    }

    /**
     * This fires once after 35 s on the Timer's own thread, so the listener is called off the main
     * thread, holding the writeStatus lock. It is cancelled when the last criterion reply arrives in
     * handleCriteria.
     */
    private void startAllSatListTimeout() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (AntennaController.this) {
                    Log.i("AntennaASat", "Async get all satlist criteria tiemout!");
                    if (callback != null)
                        callback.onError();
                    searching = false;
                    searchDone = false;
                }
            }
        }, 35*1000);
    }

    /**
     * This fires once after 20 s on the Timer's own thread, holding the writeStatus lock. Unlike the
     * 35 s timeout, it reports onIdle and leaves searchDone as it was.
     */
    private void startUserSatListTimeout() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (AntennaController.this) {
                    Log.i("AntennaASat", "Async get usersatlist criteria tiemout!");
                    if (callback != null)
                        callback.onIdle();
                    searching = false;
                }
            }
        }, 20*1000);
    }

    private void handleSignal(Frame frame) {
        // Body characters 2 to 4 hold tenths, so "123" becomes 12.3; getAzimuth returns this
        // value.
        signalLevel = Integer.parseInt(new String(frame.getBody(), 2, 3))  / 10.0;
        if (callback != null)
            callback.onConnected();
    }

    private void handleCriteria(Frame frame) {
        // The first two body characters decide the branch. A positive value marks a reply to one
        // criterion request; zero or less starts a default-list scan in the else branch.
        int result = Integer.parseInt(new String(frame.getBody(), 0, 2));

        if (result > 0) {
            result = frameHandler.findCriteriaIndex(frame.getBody());
            //Broadcast new satellite data
            if (result > 0) {
                if (callback != null)
                    callback.onStatus(result);
            }
            else
                Log.w("AntennaASat", "Criteria Item not found");
            // Moves to the next satellite. While entries remain, its criterion is requested;
            // otherwise the scan ends, the timeout is cancelled, and searchDone picks the listener
            // call.
            criteriaIndex += 1;
            if (criteriaIndex > -1) {
                if (criteriaIndex < frameHandler.getCount())
                    scheduleCriterion(frameHandler.getSatellites().get(criteriaIndex).getFormat());
                else {
                    timer.cancel();
                    if (!searchDone) {
                        if (callback != null)
                            callback.onTimeout();
                    }
                    else {
                        if (callback != null)
                            callback.onPark();
                    }
                    searching = false;
                }
            }
        }
        else {
            // A criteria frame with a non-positive result rebuilds the table with
            // createDefaultList, using the weight loaded from this body and 99. A non-empty table
            // starts a scan bounded by the 35 s timeout; an empty table reports onPark at once.
            searchDone = true;
            IndexedSatellite sat = new IndexedSatellite(0, 0);
            sat.load(frame.getBody());
            int fmt = sat.getWeight();
            frameHandler.createDefaultList(fmt, 99);
            if (frameHandler.getSatellites().size() > 0) {
                criteriaIndex = 0;
                searching = true;
                scheduleCriterion(frameHandler.getSatellites().get(criteriaIndex).getFormat());
                startAllSatListTimeout();
            }
            else {
                if (callback != null)
                    callback.onPark();
            }
        }
    }

    private void handleSettings(Frame frame) {
        // Body copied into criteria, which getSettings exposes.
        criteria.copyFrom(frame);
        if (callback != null)
            callback.onFailure();
    }

    private void handleCustomSat(Frame frame) {
        // Acts on the table satellite with ACCESS_LEVEL_WRITE: body bytes 0 to 5 become its key
        // and chars 6 to 19 its primary slot. If setKey or setPrimarySlot throws
        // IllegalAccessException, the handler returns without notifying the listener.
        IndexedSatellite sat = HubUtils.findSatelliteById(frameHandler.getSatellites(), IndexedSatellite.ACCESS_LEVEL_WRITE);

        if (sat != null) {
            try {
                sat.setKey(new String(frame.bodyBytes(), 0, 6));
                char[] dest = new char[14];
                System.arraycopy(frame.getBody(), 6, dest, 0, dest.length);
                sat.setPrimarySlot(new SatelliteSlot(dest));
                if (callback != null)
                    callback.onStop();
            }
            catch (IllegalAccessException ex) {
                return;
            }
        }
        else
            Log.w("AntennaASat", "Custom sat not found!");
    }

    private void handleDetails(Frame frame) {
        details.parseFrame(frame);
        if (callback != null)
            callback.onSearch();
    }

    private void handleSatCode(Frame frame) {
        // The first five body characters become the value returned by getSerialNumber.
        satCode = new String(frame.getBody(), 0, 5);
        if (callback != null)
            callback.onLost();
    }

    private void handleBand(Frame frame) {
        // Two three-digit fields: getMode returns rangeFrom and getStatusCode returns rangeTo. For
        // example, body "010250" gives 10 and 250.
        rangeFrom = Integer.parseInt(new String(frame.getBody(), 0, 3));
        rangeTo = Integer.parseInt(new String(frame.getBody(), 3, 3));
        if (callback != null)
            callback.onRetry();
    }

    private void handleText(Frame frame) {
        try {
            // The first ten body bytes, or "" if the body is too short or decoding fails.
            // getVersion returns this text, and requestSerialNumber clears it before asking again.
            text = new String(frame.bodyBytes(), 0, 10);
        }
        catch (Exception ex) {
            text = "";
        }
        if (callback != null)
            callback.onReady();
    }

    private void handleDetails2(Frame frame) {
        details.parse(frame);
        if (callback != null)
            callback.onUpdate();
    }

    private void handleStatus(Frame frame) {
        try {
            // The first two characters are a hex state code ("0A" is 10). For the four
            // search-related states, chars 2-3 are a decimal status value, chars 4-15 the name and
            // chars 16-21 the code, with '#' padding removed. For error and alarm states, chars
            // 2-3 fill only that value and leave name and code as they were. Any other state
            // clears everything.
            int v = Integer.parseInt(new String(frame.getBody(), 0, 2), 16);
            state = AntStatus.fromCode(v);
            if ((state == AntStatus.Ant_Selecting) ||
                    (state == AntStatus.Ant_SatFound) ||
                    (state == AntStatus.Ant_Searching) ||
                    (state == AntStatus.Ant_SatNotFound)) {
                statusValue = Integer.parseInt(new String(frame.getBody(), 2, 2));
                alarmValue = -1;
                errorValue = -1;
                try {
                    name = new String(frame.getBody(), 4, 12);
                    name = name.replace("#", "");
                }
                catch (Exception ex) {
                    name = "";
                }
                try {
                    code = new String(frame.getBody(), 16, 6);
                    code = code.replace("#", "");
                }
                catch (Exception ex) {
                    code = "";
                }
            }
            else if (state == AntStatus.Ant_Error) {
                errorValue = Integer.parseInt(new String(frame.getBody(), 2, 2));
                statusValue = -1;
                alarmValue = -1;
            }
            else if (state == AntStatus.Ant_Alarm) {
                alarmValue = Integer.parseInt(new String(frame.getBody(), 2, 2));
                statusValue = -1;
                errorValue = -1;
            }
            else {
                name = "";
                code = "";
                statusValue = -1;
                alarmValue = -1;
                errorValue = -1;
            }
        }
        catch (Exception ex) {
            Log.e("AntennaASat", "updateStatus: " + ex.getMessage());
            // Any parse failure marks the state unknown and clears all status fields. onTrack
            // still fires below, so the listener sees Ant_Unknown.
            state = AntStatus.Ant_Unknown;
            statusValue = -1;
            name = "";
            code = "";
            alarmValue = -1;
            errorValue = -1;
        }
        if (callback != null)
            callback.onTrack();
    }

    private void handleSatList(Frame frame) {
        // A scan started here ends with onTimeout rather than onPark.
        searchDone = false;
        frameHandler.load(frame);
        AppContext context = (AppContext) AppContext.getControllerProvider().getController();
        AbsLorlaTraController data = context.getAutoSatController().getDataStore();
        LocalizedLabel label = context.getAutoSatController().getConnectedPeripheral();
        // The model defaults to the last model connected and is replaced by the connected
        // peripheral's unit priority when that lookup succeeds. On failure the lookup is logged
        // and the default is kept.
        int model = context.getAutoSatController().getDataStore().getLastModelConnected();
        try {
            model = label.getUnit().getPriority();
        }
        catch (Exception ex) {
            Log.e("AntennaASat", ex.getMessage(), ex);
        }
        // Stores this config id as the last one for the model, then loads the matching user
        // profile, whose catalog name replaces the current one when found.
        data.setLastSatConfig(model, frameHandler.getConfigId());
        satellite = data.getUserSatEntry(frameHandler.getConfigId(), model);
        if (satellite != null)
            frameHandler.setCatalogName(satellite.getCatalogName());
        if (callback != null)
            callback.onDone();
        // A non-empty table starts a scan bounded by the 20 s timeout; an empty table reports
        // onTimeout without scanning.
        if (frameHandler.getSatellites().size() > 0) {
            criteriaIndex = 0;
             searching = true;
             scheduleCriterion(frameHandler.getSatellites().get(criteriaIndex).getFormat());
             startUserSatListTimeout();
        }
        else {
            if (callback != null)
                callback.onTimeout();
        }
    }

    private void handleUserConfig(Frame frame) {
        settings.copyFrom(frame);
        // Nothing else in this class sets enabled to true.
        enabled = true;

        if (callback != null)
            callback.onMove();
    }

    @Override
    public void parkAntenna() throws ChannelException, NoNumberException {
        // parkAntenna, setSpeed, close and openConnection all use header "000C" with an
        // 11-character body: a one-digit selector followed by '#' padding or digits.
        char[] frame = HubUtils.buildPairFrame("000C", "5##########", (char)17);
        transport.send(frame);
    }

    @Override
    public void setTarget(String s) throws ChannelException, NoNumberException {
        // Truncates or pads the target to exactly ten characters with '#', so "ABC" is sent as
        // "ABC#######".
        StringBuilder builder = new StringBuilder();
        if (s.length() > 10)
            builder.append(s.substring(0, 10));
        else builder.append(s);
        for (int i=builder.length(); i < 10; i++)
            builder.append("#");
        char[] frame = HubUtils.buildPairFrame("000R", builder.toString(), (char)16);
        transport.send(frame);
    }

    @Override
    public int getErrorCode() {
        // Returns the value from the last Ant_Alarm status frame, otherwise -1.
        return alarmValue;
    }

    @Override
    public void searchSatellite() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0F00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void startTracking() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0300", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void fetchFirmwareInfo() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0O00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void stopMotors() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0800", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void setSpeed(int d) throws ChannelException, NoNumberException {
        // For example, d = 5 gives body "4########05".
        char[] frame = HubUtils.buildPairFrame("000C", String.format("4########%02d", d), (char)17);
        transport.send(frame);
    }

    @Override
    public String getVersion() {
        return text;
    }

    @Override
    public int getStatusCode() {
        return rangeTo;
    }

    @Override
    public CriteriaRecord getSettings() {
        return criteria;
    }

    @Override
    public void setMode(int i) throws ChannelException, NoNumberException {
        // The body is the two-digit mode, "16", a fixed list of 16 two-digit entries, then "01"
        // for entries 16 to 39: 84 characters, the same layout that setWaypoints builds.
        StringBuilder builder = new StringBuilder(String.format("%02d16", i));
        builder.append("01020304051107080610131412151920");
        for (int idx=16; idx < 40; idx++)
            builder.append("01");
        char[] frame = HubUtils.buildPairFrame("0005", builder.toString(), (char)88);
        transport.send(frame);
    }

    @Override
    public int getMode() {
        return rangeFrom;
    }

    @Override
    public void setPreset(String pos, boolean a) throws ChannelException, NoNumberException {
        // The position is followed by 0 when a is true and 1 when it is false.
        int offset = a ? 0 : 1;
        char[] frame = HubUtils.buildPairFrame("000Q", String.format(Locale.getDefault(), "%s%d", pos, offset), (char)11);
        transport.send(frame);
    }

    @Override
    public void calibrate() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0500", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void sendCommand(TrackingStatus state) throws ChannelException, NoNumberException {
        int angle = state.getAngle();
        String cmd;
        // Only angle 99 carries the four orbit strings; any other angle is followed by four
        // "000.0E" placeholders. A leading "1" or "0" marks active. For example, inactive angle 5
        // gives "0050000.0E000.0E000.0E000.0E" minus nothing: "0" plus "05" plus the placeholders.
        if (angle == 99) {
            cmd = String.format(Locale.ENGLISH, "%02d%s%s%s%s", state.getAngle(),
                    state.getOrbitA(),
                    state.getOrbitB(),
                    state.getOrbitC(),
                    state.getOrbitD());
        }
        else {
            cmd = String.format("%02d000.0E000.0E000.0E000.0E", state.getAngle());
        }
        cmd = String.format("%s%s", state.isActive() ? "1" : "0", cmd);
        char[] frame = HubUtils.buildPairFrame("0008", cmd, (char)33);
        transport.send(frame);
    }

    @Override
    public synchronized void writeStatus(Frame frame) {
        try {
            String header = new String(frame.headerBytes());
            if (header.equals("0010"))
                handleUserConfig(frame);
            else if (header.equals("0030"))
                handleSettings(frame);
            else if (header.equals("0090"))
                handleSatCode(frame);
            else if (header.equals("00B0"))
                handleStatus(frame);
            else if (header.equals("0050"))
                handleSatList(frame);
            else if (header.equals("0040"))
                handleCriteria(frame);
            else if (header.equals("0080"))
                handleDetails(frame);
            else if (header.equals("00F0"))
                handleCustomSat(frame);
            else if (header.equals("00O0"))
                handleBand(frame);
            else if (header.equals("00P0"))
                handleSignal(frame);
            else if (header.equals("00Q0"))
                handleDetails2(frame);
            else if (header.equals("00R0"))
                handleText(frame);
            else if (header.equals("00N0")) {
                // A popup frame is parsed only when a listener is registered. Bytes 0-2 give the
                // command number, which stays 3 if unparsable; bytes 3-119 are the message with
                // '#' removed.
                if (callback != null) {
                    int cmd = 3;
                    try {
                        cmd = Integer.parseInt(new String(frame.bodyBytes(), 0, 3));
                    }
                    catch(Exception ex) {}
                    String msg = new String(frame.bodyBytes(), 3, 117);
                    msg = msg.replace("#", "");
                    callback.onPacket(new PopupMessage(msg, cmd));
                }
            }
        }
        catch (Exception ex) {
            Log.e("AntennaASat", ex.getMessage(), ex);
        }
    }

    @Override
    public void receiveData(byte[] data) {
        // The antenna talks in frames only, which arrive through writeStatus.
    }

    @Override
    public void pause() throws ChannelException, NoNumberException {
        // Same frame as sendCriteriaIndex(0).
        char[] frame = HubUtils.buildPairFrame("0400", String.format("%02d", 0), (char)8);
        transport.send(frame);
    }

    @Override
    public void resume() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0200", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void goHome() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0P00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void sendPowerOn() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0100", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void setAzimuth(double x) throws ChannelException, NoNumberException {
        String d = toCode(x);

        sendCommand(String.format("2%s", d));
    }

    @Override
    public double getAzimuth() {
        return signalLevel;
    }

    public void sendCriteriaIndex (int index) throws ChannelException, NoNumberException {
        // The index is sent as two digits; this public method is not synchronized.
        char[] frame = HubUtils.buildPairFrame("0400", String.format("%02d", index), (char)8);
        transport.send(frame);
    }

    @Override
    public AntStatus getAntStatus() {
        return state;
    }

    @Override
    public void setElevation(double x) throws ChannelException, NoNumberException {
        String d = toCode(x);

        sendCommand(String.format("3%s", d));
    }

    @Override
    public void release() {
        callback = null;
    }

    @Override
    public void close() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("000C", "0##########", (char)17);
        transport.send(frame);
    }

    @Override
    public void openConnection() throws ChannelException, NoNumberException {
        // Resets the state before sending, so getAntStatus reports Ant_Init until the next status
        // frame.
        state = AntStatus.Ant_Init;
        char[] frame = HubUtils.buildPairFrame("000C", "1##########", (char)17);
        transport.send(frame);
    }

    @Override
    public void startMotors() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("000D", "00000", (char)11);
        transport.send(frame);
    }

    @Override
    public String getLabel() {
        return code;
    }

    @Override
    public void addListener(AntennaListener uiForm) {
        callback = uiForm;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void stopTracking() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0900", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void setPosition(int azm, int elev) throws ChannelException, NoNumberException {
        // Elevation comes first, then azimuth, each three digits: azm 45, elev 10 gives "010045".
        String pos = String.format(Locale.getDefault(), "%03d%03d", elev, azm);

        char[] frame = HubUtils.buildPairFrame("000O", pos, (char)12);
        transport.send(frame);
    }

    @Override
    public void setPassword(String value) throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0009", value, (char)11);
        transport.send(frame);
    }

    @Override
    public void setSpeedRatio(double x) throws ChannelException, NoNumberException {
        String d = toCode(x);

        sendCommand(String.format("1%s", d));
    }

    @Override
    public String getSerialNumber() {
        return satCode;
    }

    @Override
    public void saveSettings() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0Q00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public ConfigRecord getConfigRecord() {
        return settings;
    }

    @Override
    public void requestSerialNumber() throws ChannelException, NoNumberException {
        text = "";
        char[] frame = HubUtils.buildPairFrame("0R00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void sendRequest(String cmd, SatelliteSlot slot) throws ChannelException, NoNumberException {
        // The command text is followed by the slot's encoded characters.
        String s = cmd + new String(slot.encode());
        char[] frame = HubUtils.buildPairFrame("000F", s, (char)26);
        transport.send(frame);
    }

    @Override
    public String getTitle() {
        return frameHandler.getCatalogName();
    }

    @Override
    public int getPriority() {
        return errorValue;
    }

    @Override
   public boolean isReady() {
       return searching;
   }

    @Override
    public SatelliteTable getTelemetry() {
        return frameHandler;
    }

    @Override
    public void reset() {
        // Clears only the status-frame fields, and sets name and code to null rather than "". Scan
        // state, ranges, text and records are kept.
        state = AntStatus.Ant_Init;
        statusValue = -1;
        alarmValue = -1;
        errorValue = -1;
        name = null;
        code = null;
    }

    @Override
    public void writeBytes(int value, byte[] buffer) throws ChannelException, NoNumberException {
        // The 50-byte payload starts with the first two ASCII digits of value; buffer is copied
        // from offset 2 and the rest stays zero. A buffer longer than 48 bytes makes arraycopy
        // throw.
        byte[] b = String.format("%02d", value).getBytes();
        byte[] data = new byte[50];
        data[0] = b[0];
        data[1] = b[1];
        System.arraycopy(buffer, 0, data, 2, buffer.length);
        char[] frame = HubUtils.buildBinaryFrame("0004", data, (byte)56);
        transport.send(frame);
    }

    @Override
    public Response getResponse() {
        return details;
    }

    @Override
    public void setTilt(double x) throws ChannelException, NoNumberException {
        String d = toCode(x);

        sendCommand(String.format("4%s", d));
    }

    @Override
    public void requestStatus() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("0B00", "", (char)6);
        transport.send(frame);
    }

    @Override
    public void setWaypoints(List frameSet) throws ChannelException, NoNumberException {
        int len = frameSet.size();
        StringBuilder builder = new StringBuilder(String.format("99%02d", len));
        // Elements must be Integers, or the unboxing cast throws. For example, [3, 7] gives
        // "9902", "03", "07" and then 38 "01" pairs.
        for (int val : (List<Integer>) frameSet) {
            builder.append(String.format("%02d", val));
        }
        for (int index=len; index < 40; index++)
            builder.append("01");
        char[] frame = HubUtils.buildPairFrame("0005", builder.toString(), (char)88);
        transport.send(frame);
    }

    @Override
    public void resetCounter() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("000A", "", (char)6);
        transport.send(frame);
    }
}
