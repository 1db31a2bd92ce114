/*
 * Drives a firmware update over a MessageSender as a state machine: start4 loads image bytes per
 * code, sends a page-count request and waits, and onStatus then feeds each reply header into
 * handleState. For each region, the geometry reply decides whether it is erased; each page is then
 * cleared, streamed in 64-byte chunks with a running 8-bit CRC, checked against the CRC the device
 * reports and programmed, until the last page of the last region. Steps that need no reply are run
 * by startWorker, which calls handleState again on a new thread with no command. A retry timer
 * resends resets and a 20-second timeout forces Error; state, geometry, reply and pageIndex are
 * shared by the listener, timer and worker threads, and per-state locks stop a duplicate Ok reply
 * from advancing a step twice.
 */
package app.psat;

import android.util.Log;

import app.core.HubUtils;
import packet.DeviceId;
import packet.Reply;
import packet.StatusFrame;
import app.lorlatra.FlashFileController;
import ble.AbstractByteDataListener;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;
import satellitedata.SatelliteInfo;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FirmwareUpdater extends AbstractByteDataListener {

    /**
     * Image bytes keyed by each entry of the model's tags list, filled by start4; read in Transfer
     * when isSecondFamily matches.
     */
    private Dictionary firstFamilyData;
    /**
     * Image bytes keyed by each entry of the model's groups list; read in Transfer when
     * isFirstFamily matches.
     */
    private Dictionary secondFamilyData;
    /**
     * Each value equals the constant's ordinal and is also the index into locks of the lock that
     * guards that state's transition; handleState has no Wait branch, so frames arriving in Wait
     * are ignored.
     */
    public enum State { Wait(0), Ready(1), Geometry(2), Erase(3), Clear(4), Transfer(5), CheckCRC(6), Program(7), End(8), Error(9); private int value;
        private State(int value) { this.value = value; } public int getValue() { return this.value; } };
    /**
     * When true, a ReadOnly region whose code is in the groups list is still erased; see the
     * Geometry branch.
     */
    private boolean keepReadOnly;
    private MessageSender transport;
    private PSatController activity;
    private Timer timeoutTimer;
    private Timer retryTimer;
    /**
     * Status frame from the last F020 reply: counter times angle is where the current page starts
     * in the image, level bounds the page loop in Program, and increment moves to the next page.
     */
    private StatusFrame geometry;
    private Reply reply;

    /**
     * CRC of the page just streamed, reset to 0 in Transfer and compared in CheckCRC.
     */
    private int crc;
    /**
     * Set once Error has reported to the UI, so repeated Error entries from timers and workers do
     * not call updateUi again; cleared by start4.
     */
    private boolean errorReported;
    private ProgressListener callback;
    /**
     * Model of the connected peripheral, read in start4; its groups and tags lists define the two
     * code families.
     */
    private SatelliteInfo deviceModel;
    /**
     * Device info from the last F010 frame; its level is the number of regions walked by
     * pageIndex.
     */
    private DeviceId deviceInfo;
    /**
     * Region being processed, sent in page-count requests and compared with deviceInfo.getLevel();
     * reset only by sendStart.
     */
    private int pageIndex;
    /**
     * Ticks of the current retry timer, reset on each restart and written from the timer thread.
     */
    private int retryCount;
    private Lock[] locks;
    private State state;

    /**
     * Starts in Wait with no geometry or model; both timers exist from here, so the first cancel
     * in startRetryTimer or startTimeout always has an object to call.
     */
    FirmwareUpdater(PSatController a, MessageSender t) {
        activity = a;
        transport = t;
        geometry = null;
        timeoutTimer = new Timer();
        retryTimer = new Timer();
        geometry = null;
        reply = null;
        errorReported = false;
        keepReadOnly = false;
        deviceModel = null;
        firstFamilyData = null;
        secondFamilyData = null;
        retryCount = 0;
        state = State.Wait;
        // One lock per State value, though only the Erase, Clear, CheckCRC, Program and Error
        // branches take theirs.
        locks = new Lock[10];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new ReentrantLock();
        }
    }

    /**
     * The first tick comes after 50*divider ms and the rest every 3000*period ms. For example,
     * (40, 1) fires at 2000 ms, then every 3000 ms. Each tick sends a reset. The tenth tick moves
     * to Error. A send that throws ChannelException also counts as a try.
     */
    private void startRetryTimer(int divider, int period) {
        // A cancelled java.util.Timer cannot schedule again, so a fresh one is built; cancelling
        // also stops any retry left from the previous step.
        retryTimer.cancel();
        retryTimer = new Timer();
        retryCount = 0;

        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (retryCount < 9) {
                    try {
                        retryCount++;
                        sendReset();
                    } catch (ChannelException e) {
                    }
                } else {
                    // The timer is not cancelled here; the Error branch run by the worker cancels
                    // it.
                    state = State.Error;
                    startWorker();
                }
            }
        }, 50 * divider, 3000 * period);
    }

    /**
     * Arms a single 20-second deadline; cancelTimeout in the Geometry branch is its only disarm,
     * so it covers just the wait for the F020 geometry reply.
     */
    private void startTimeout() {
        timeoutTimer.cancel();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // State changes on the UI thread and updateUi runs directly rather than through
                // the Error branch, so errorReported is not touched.
                activity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        state = State.Error;
                        updateUi(true);
                    }
                });
            }
        }, 20000L);
    }

    /**
     * Streams one page of fd and returns the CRC folded from value over it. The page starts at
     * counter * angle and spans angle / 64 chunks, so any remainder of angle under 64 is not sent.
     * With angle 2048, counter 1 and a 3000-byte image, chunks 0 to 13 copy bytes 2048 to 2943,
     * chunk 14 copies 2944 to 2999 plus 8 bytes of 0xFF, and chunks 15 to 31 are all 0xFF.
     */
    private int computeCrc(byte [] fd, int value) throws ChannelException {
        byte [] wrapData;
        int input = 0;
        int stepCount;
        int offset = geometry.getCounter() * geometry.getAngle();

        stepCount = geometry.getAngle() / 64;
        for (int i = 0; i < stepCount; i++) {
            wrapData = new byte[64];
            for (int j = 0; j < 64; j++) {
                // Pre-fill with 0xFF so every byte not copied from the image is sent, and counted
                // into the CRC, as 0xFF.
                wrapData[j] = -1;
            }
            // Once the image has run out, input stays 1 and the later chunks are pure padding with
            // no further copy attempt.
            if (input == 0) {
                try {
                    System.arraycopy(fd, (i * 64) + offset, wrapData, 0, 64);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Copy the remaining tail; the rest of the chunk stays padded with 0xFF
                    int j = 0;
                    // If the chunk starts past the end of fd, this loop copies nothing and the
                    // chunk is all padding.
                    for (int k = (i * 64) + offset; k < fd.length; k++) {
                        wrapData[j] = fd[k];
                        j += 1;
                    }
                    input = 1;
                }
            }
            for (int j = 0; j < 64; j++) {
                // The CRC covers exactly the bytes sent, padding included.
                value = crcStep(wrapData[j], value);
            }

            // Each chunk goes out as its own F500 frame and posts one onShow progress tick.
            sendData(wrapData);
            notifyUpdate();
        }
        return value;
    }

    private void cancelTimeout() {
        timeoutTimer.cancel();
    }

    /**
     * Advances the update by one step. command is the reply header from onStatus, or null when a
     * worker re-enters for a step that needs no reply (Ready, Transfer, End, Error). A reply is
     * ignored unless its header is the one the current state waits for, and an F040 reply must
     * also name the command that state sent. Any ChannelException from a send switches to Error.
     */
    private void handleState(String command, Frame dataFrame) {
        String f;
        try {
            switch (state) {
                case Ready:
                    // Only a worker call starts a region; a frame arriving in Ready is ignored.
                    if (command == null) {
                        state = State.Geometry;
                        sendPageCount((char) pageIndex);

                        startTimeout();
                    }
                    break;
                case Geometry:
                    if ((command != null) && (command.equals("F020"))) {
                        // Geometry arrived, so the 20-second deadline is disarmed.
                        cancelTimeout();
                        geometry = new StatusFrame(dataFrame);
                        activity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        });
                        // By De Morgan, the erase path runs only when the access mode is ReadOnly
                        // and either keepReadOnly is set or the status code is not in the groups
                        // list. For example, a ReadOnly region whose code is in groups, with
                        // keepReadOnly false, is skipped.
                        if (!((isFirstFamily(geometry.getStatus()) && (!keepReadOnly)) || (geometry.getAccessMode() != StatusFrame.AccessMode.ReadOnly))) {
                            state = State.Erase;
                            activity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProgress(geometry.getStatus());
                                    }
                                }
                            });
                            sendErase((char) geometry.getStatus());
                            // Erase gets a 2000 ms first delay; the later steps use 50 ms.
                            startRetryTimer(40, 1);
                        } else {
                            // Skipped region: move on, or end once pageIndex reaches the region
                            // count. deviceInfo must already have been set by an F010 frame, or
                            // the call on it throws.
                            pageIndex += 1;
                            if (pageIndex < deviceInfo.getLevel()) {
                                state = State.Ready;
                            } else {
                                state = State.End;
                            }
                            startWorker();
                        }
                    }
                    break;
                case Erase:
                    if ((command != null) && (command.equals("F040"))) {
                        reply = new Reply(dataFrame);
                        if (reply.getCommand() == Reply.Command.Erase_Area) {
                            // The reply code must equal the region being erased, so an Ok for
                            // another code does not advance the update.
                            if ((reply.getResult() == Reply.Result.Ok) && (reply.getCode() == geometry.getStatus())) {
                                retryTimer.cancel();
                                // The lock and the state recheck make this transition happen once
                                // even if two Ok replies are handled on different threads.
                                locks[3].lock();
                                try {
                                    if (state == State.Erase) {
                                        state = State.Clear;
                                        sendClear();
                                        startRetryTimer(1, 1);
                                    }
                                } finally {
                                    locks[3].unlock();
                                }
                            }
                            // An Err result fails the update whatever its code, while an Ok for
                            // another code is ignored and the retry timer keeps running.
                            if (reply.getResult() == Reply.Result.Err) {
                                state = State.Error;
                                startWorker();
                            }
                        }
                    }
                    break;
                case Clear:
                    if ((command != null) && (command.equals("F040"))) {
                        reply = new Reply(dataFrame);
                        if (reply.getCommand() == Reply.Command.Clear_Buff) {
                            if (reply.getResult() == Reply.Result.Ok) {
                                retryTimer.cancel();
                                locks[4].lock();
                                try {
                                    if (state == State.Clear) {
                                        activity.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onProgress(geometry.getStatus());
                                                }
                                            }
                                        });

                                        state = State.Transfer;
                                        // Transfer needs no reply, so a worker thread runs it
                                        // next.
                                        startWorker();
                                    }
                                } finally {
                                    locks[4].unlock();
                                }
                            }
                            if (reply.getResult() == Reply.Result.Err) {
                                state = State.Error;
                                startWorker();
                            }
                        }
                    }
                    break;
                case Transfer:
                    if (command == null) {
                        byte [] firmwareData = null;

                        crc = 0;
                        // Key format: status 26 gives "0x1A"; the maps hold the raw list strings
                        // as keys, so only an entry spelled exactly that way is found.
                        f = "0x" + String.format("%02X", geometry.getStatus());
                        // The tags list (isSecondFamily) selects firstFamilyData and the groups
                        // list selects secondFamilyData, matching how start4 filled each map. A
                        // code in neither list streams nothing and moves on with crc 0.
                        if (isSecondFamily(geometry.getStatus())) {
                            firmwareData = (byte [])firstFamilyData.get(f);
                            crc = computeCrc(firmwareData, crc);
                        } else if (isFirstFamily(geometry.getStatus())) {
                            firmwareData = (byte [])secondFamilyData.get(f);
                            crc = computeCrc(firmwareData, crc);
                        }
                        state = State.CheckCRC;
                        // After the select frame, the CheckCRC branch waits for a Get_Buff_CRC
                        // reply.
                        sendSelect();
                        startRetryTimer(1, 1);
                    }
                    break;
                case CheckCRC:
                    if ((command != null) && (command.equals("F040"))) {
                        reply = new Reply(dataFrame);
                        if (reply.getCommand() == Reply.Command.Get_Buff_CRC) {
                            if (reply.getResult() == Reply.Result.Ok) {
                                retryTimer.cancel();
                                locks[6].lock();
                                try {
                                    if (state == State.CheckCRC) {
                                        String crc2 = HubUtils.toHexByte(reply.getCodeByte());
                                        // Both hex strings are uppercased, so only the digits must
                                        // match; a mismatch fails the update instead of resending
                                        // the page.
                                        if (HubUtils.toHexInt(crc).toUpperCase().equals(crc2.toUpperCase())) {
                                            state = State.Program;
                                            // Payload is the status code followed by the first two
                                            // bytes of geometry.toBytes().
                                            sendProgramAddress(geometry.getStatus(), geometry.toBytes());
                                            startRetryTimer(1, 1);
                                        } else {
                                            state = State.Error;
                                            startWorker();
                                        }
                                    }
                                } finally {
                                    locks[6].unlock();
                                }
                            }
                            if (reply.getResult() == Reply.Result.Err) {
                                state = State.Error;
                                startWorker();
                            }
                        }
                    }
                    break;
                case Program:
                    if ((command != null) && (command.equals("F040"))) {
                        reply = new Reply(dataFrame);
                        if (reply.getCommand() == Reply.Command.Prog_Page) {
                            if (reply.getResult() == Reply.Result.Ok) {
                                retryTimer.cancel();
                                locks[7].lock();
                                try {
                                    if (state == State.Program) {
                                        // While the reply length is below level - 1, the counter
                                        // advances and the next page is cleared and streamed. With
                                        // level 4, replies of 0, 1 and 2 loop, and 3 ends the
                                        // region.
                                        if (reply.getLength() < geometry.getLevel() - 1) {
                                            geometry.increment();
                                            state = State.Clear;
                                            sendClear();
                                            startRetryTimer(1, 1);
                                        } else {
                                            // pageIndex moves on only when another region remains,
                                            // whereas the skip path in Geometry always advances it
                                            // before testing.
                                            if (pageIndex < deviceInfo.getLevel() - 1) {
                                                pageIndex += 1;
                                                state = State.Ready;
                                            } else {
                                                state = State.End;
                                            }
                                            startWorker();
                                        }
                                    }
                                } finally {
                                    locks[7].unlock();
                                }
                            }
                            if (reply.getResult() == Reply.Result.Err) {
                                state = State.Error;
                                startWorker();
                            }
                        }
                    }
                    break;
                case End:
                    // Reached through a worker; after the F300 frame, updateUi sees End and
                    // reports success through onRefresh.
                    retryTimer.cancel();
                    sendEnd();
                    activity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUi(true);
                        }
                    });
                    break;
                case Error:
                    retryTimer.cancel();
                    // Several threads can reach Error at once; the lock and the flag let exactly
                    // one of them report.
                    locks[9].lock();
                    try {
                        if (!errorReported) {
                            errorReported = true;
                            activity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUi(true);
                                }
                            });
                        }
                    } finally {
                        locks[9].unlock();
                    }
                    break;
            }
        } catch (ChannelException e) {
            // A failed send in any step, End included, ends in Error through a new worker.
            state = State.Error;
            startWorker();
        }
    }

    /**
     * Each call starts its own thread, so a step run here can overlap frame handling on the
     * listener thread.
     */
    private void startWorker() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                handleState(null, null);
            }
        }).start();
    }

    // One reflected CRC step over the eight bits of an input byte, polynomial 0xC8
    private int crcStep(int suffix, int prefix) {
        int carry;
        int input = suffix;
        for (int bit = 0; bit < 8; bit++) {
            // Only the low bit of input is read each round, so sign extension of a negative byte
            // has no effect, and a prefix in 0..255 stays in that range. Example: crcStep(1, 0)
            // passes through 200, 100, 50, 25, 196, 98 and 49 and returns 208.
            carry = (prefix ^ input) & 0x01;
            prefix = prefix >>> 1;
            if (carry == 1) {
                prefix = prefix ^ 200;
            }
            input = input >>> 1;
        }
        return prefix;
    }

    /**
     * Posts onShow to the UI thread once per chunk sent.
     */
    private void notifyUpdate() {
        activity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onShow();
                }
            }
        });
    }

    /**
     * Returns the number of 64-byte chunks that count bytes take once rounded up to whole pages of
     * geometry.getAngle() bytes. For example, 5000 bytes with 2048-byte pages is 3 pages of 32
     * chunks, so 96; any count up to one page, 0 included, gives one page.
     */
    private int pagesFor(long count) {
        int pages = 0;
        try {
            pages = geometry.getAngle();
        } catch (Exception e) {
            pages = 2048;
        }
        if (count > pages) {
            int pageCount = (int) ((count / pages) + (((count % pages) == 0) ? 0 : 1));

            return pageCount * (pages / 64);
        }
        return (pages / 64);
    }

    /**
     * True when code equals some entry of the model's groups list read as hex after removing "0x",
     * so "0x1A" matches 26. Entries that fail to parse are skipped, and deviceModel must have been
     * set by start4.
     */
    private boolean isFirstFamily(int code) {
        boolean result = false;
        String tmp = "";

        String [] list = deviceModel.getGroups();
        for (String item: list) {
            try {
                tmp = item.replace("0x", "");
                if (code == Integer.parseInt(tmp, 16)) {
                    result = true;
                    break;
                }
            } catch(Exception e) {
                ;
            }
        }
        return result;
    }

    /**
     * Same test against the model's tags list.
     */
    private boolean isSecondFamily(int code) {
        boolean result = false;
        String tmp = "";

        String [] list = deviceModel.getTags();
        for (String item: list) {
            try {
                tmp = item.replace("0x", "");
                if (code == Integer.parseInt(tmp, 16)) {
                    result = true;
                    break;
                }
            } catch(Exception e) {
                ;
            }
        }
        return result;
    }

    /**
     * Sends one chunk as an F500 binary frame. Every send method here swallows NoNumberException,
     * so only a ChannelException reaches the state machine.
     */
    public void sendData(byte [] data) throws ChannelException {
        char [] message;

        message = HubUtils.buildBinaryFrame("F500", data, (byte)0x46);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * Drops the listener; UI posts already queued check for null and then do nothing.
     */
    public void detach() {
        callback = null;
    }

    /**
     * F400 reset, sent by each retry tick.
     */
    public void sendReset() throws ChannelException {
        char [] message;

        message = HubUtils.buildPairFrame("F400", "", (char)6);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * Sets Wait and pageIndex 0 before the F100 frame, so a later start4 begins at the first
     * region.
     */
    public void sendStart() throws ChannelException {
        char [] message;

        message = HubUtils.buildPairFrame("F100", "", (char)6);
        try {
            state = State.Wait;
            pageIndex = 0;
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    public void sendSelect() throws ChannelException {
        char [] message;

        message = HubUtils.buildPairFrame("FFA4", "", (char)6);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * The char is sent as the region index; the Geometry branch waits for the F020 reply.
     */
    public void sendPageCount(char page) throws ChannelException {
        char [] message;

        message = HubUtils.buildEscapedFrame("F200", page, (char)7);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * page is cut to its low byte, and addr must hold at least two bytes.
     */
    public void sendProgramAddress(int page, byte []addr) throws ChannelException {
        byte [] payload = {(byte)page, addr[0], addr[1]};
        char [] message;

        message = HubUtils.buildBinaryFrame("FFA5", payload, (byte)0x09);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    public void sendEnd() throws ChannelException {
        char [] message;

        message = HubUtils.buildPairFrame("F300", "", (char)6);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * Sent before each page is streamed; the Clear branch waits for a Clear_Buff reply.
     */
    public void sendClear() throws ChannelException {
        char [] message;

        message = HubUtils.buildPairFrame("FFA3", "", (char)6);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    /**
     * Sends the region code in an FFA7 frame; the Erase branch waits for an Erase_Area reply
     * carrying the same code.
     */
    public void sendErase(char code) throws ChannelException {
        char [] message;

        message = HubUtils.buildEscapedFrame("FFA7", code, (char)7);
        try {
            transport.send(message);
        } catch (NoNumberException nne) {
            ;
        }
    }

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    /**
     * Sets the state with no send or timer; the next frame or worker acts on it.
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * Starts a run at region pageIndex: loads every tag and group image through the model's
     * FlashFileController, sends the page-count request and arms the 20-second timeout, leaving
     * the state in Geometry. A missing model, or any exception while loading or sending, is logged
     * and leads to Error through a worker.
     */
    public void start4(boolean keepReadOnly) {
        this.keepReadOnly = keepReadOnly;
        state = State.Geometry;
        errorReported = false;

            try {
                deviceModel = activity.readCurrentPeripheral().getUnit();
                if (deviceModel != null) {
                    FlashFileController control = activity.getBridge(deviceModel);
                    String[] list = deviceModel.getTags();
                    firstFamilyData = new Hashtable();
                    for (String tag : list) {
                        firstFamilyData.put(tag, control.readFileBytes(tag));
                    }
                    list = deviceModel.getGroups();
                    secondFamilyData = new Hashtable();
                    for (String tag : list) {
                        secondFamilyData.put(tag, control.readFileBytes(tag));
                    }

                    errorReported = false;

                    // pageIndex keeps whatever sendStart or the previous run left in it.
                    sendPageCount((char) pageIndex);

                    startTimeout();
                } else {
                    Log.e("SatBootloader", "Error: Device model not present!");
                    state = State.Error;
                    startWorker();
                }
            } catch (Exception te) {
                Log.e("SatBootloader", te.getMessage(), te);
                state = State.Error;
                startWorker();
            }
        this.keepReadOnly = keepReadOnly;
    }

    @Override
    public void onStatus(Frame dataFrame) {
        String command = new String(dataFrame.headerBytes());
        if (command.equals("F010")) {
                deviceInfo = new DeviceId(dataFrame);
            if (callback != null) {
                callback.onProgrammingStart();
            }
        } else {
            handleState(command, dataFrame);
        }
    }

    /**
     * Passes this object to the controller's BLE event forwarding and turns scanning on or off as
     * given.
     */
    public void finish(boolean state) {
        activity.forwardBleEvent(this);
        activity.setBleScanning(state);
    }

    /**
     * Resets and disconnects BLE on every call; when finished, Error or Wait calls onHide and any
     * other state, such as End, calls onRefresh. Callers in this class run it on the UI thread.
     */
    public void updateUi(boolean finished) {
        activity.resetBle();
        activity.disconnectPeripheral();
        if (finished) {
            if ((state == State.Error) || (state == State.Wait)) {
                if (callback != null) {
                    callback.onHide();
                }
            } else {
                if (callback != null) {
                    callback.onRefresh();
                }
            }
        }
    }

    public FirmwareUpdater.State getState() {
        return state;
    }

    /**
     * Counts 64-byte chunks for the current model's files with pagesFor: each satellite file adds
     * 1 plus its chunks, and each other file does so only when showTotal is set. For example, one
     * 5000-byte satellite file with 2048-byte pages gives 1 + 96 = 97; a missing model gives 0.
     */
    public int calculateTotalBlocks(boolean showTotal) {
        int result = 0;
        SatelliteInfo model = activity.readCurrentPeripheral().getUnit();

        if (model != null) {
            FlashFileController control = activity.getBridge(model);
            long[] fw = control.getFileSizesForSats();
            long[] dh = control.getFileSizes();

            if (fw != null) {
                result += fw.length;
                for (long size : fw) {
                    result += pagesFor(size);
                }
            }
            if (dh != null) {
                if (showTotal) {
                    result += dh.length;
                }
                for (long dSize : dh) {
                    int blocks = pagesFor(dSize);
                    // These files only count toward the full total
                    if (showTotal) {
                        result += blocks;
                    }
                }
            }
        }
        return result;
    }
}
