/*
 * Runs a serial bootloader handshake and firmware flash over the hub's BLE link as a state
 * machine. start2 registers the session as the BLE byte callback and sends the first probe. Each
 * reply reaching onBytes is parsed according to the current BootState. A good reply cancels the
 * step's 20-second timeout, waits 500 ms and sends the next step: speed command, ASC loader image,
 * header command, then flash erase and download on worker threads. Any bad reply or timeout sets
 * Error, shows a localized message through the listener and ends the session with finish.
 */
package app.bootloader;

import android.app.Activity;

import app.core.LocalizedStringParser;
import app.core.HubUtils;

import ble.AbstractByteDataListener;

import bootloader.BslPort;
import bootloader.BslProtocol;
import bootloader.Command;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a BslPort it is the channel the protocol routines work through: sendPacket forwards bytes to
 * the bridge, and setState, isBusy, reportError and flush expose the session's state, busy flag,
 * error path and listener refresh.
 */
public class BootloaderSession extends AbstractByteDataListener implements BslPort {

    /**
     * Optional receiver of progress; every call to it is null-checked, and when it is null the
     * error paths skip finish as well.
     */
    private HubMenuListener listener;
    /**
     * Null until start2; selects the branch onBytes takes for each reply. Erased and End are never
     * assigned in this class and arrive only through setState.
     */
    private BootState state;
    private Activity activity;
    private HubController bridge;
    /**
     * Set by sendPacket when asked to wait, and cleared only by a 0x55 reply in the Erasing or
     * Downloading states.
     */
    private boolean busy;
    /**
     * Firmware name read once from the bridge at construction; HubUtils.toHfpKey turns it into the
     * raw resource name used to count, erase and program.
     */
    private String fileName;
    /**
     * Replaced on every startTimeout, because a java.util.Timer cannot schedule new tasks once it
     * has been cancelled.
     */
    private Timer timer;

    /**
     * Steps in handshake order; value keeps the 1–11 index given to each constant.
     */
    public enum BootState {
        Ready(1),
        Started(2),
        SentBSL(3),
        Sent4(4),
        SentASC(5),
        SentHeader(6),
        Erasing(7),
        Erased(8),
        Downloading(9),
        End(10),
        Error(11);

        private int value;

        BootState(int index) {
            this.value = index;
        }
    }



    BootloaderSession(HubController controller, Activity activity) {
        this.activity = activity;
        bridge = controller;
        timer = new Timer();
        busy = false;
        fileName = bridge.getFirmwareFileName();
    }

    public void setListener(HubMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public BootState getState() {
        return state;
    }

    @Override
    public void onBytes(byte[] data) {
        BslProtocol.ErrorCode err;

        // Each branch returns after a good or waiting reply; a break carries err down to
        // showError.
        switch (state) {
            case SentBSL:
                err = parseBslAck(data);
                // A 0x00 reply means the device has not answered yet: the timeout stays armed and
                // the next reply is parsed in the same state.
                if (err == BslProtocol.ErrorCode.BSL_WAIT) {
                    return;
                }
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    cancelTimeout();
                    // The 500 ms pause blocks the thread delivering the bytes before the next
                    // command goes out; an interrupt only cuts it short.
                    try {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e) {}
                    sendInit4();
                    return;
                }
                break;
            case Sent4:
                // Only 0x01 succeeds here; any other result, BSL_WAIT included, goes to showError,
                // as does a failure to read the loader image.
                err = parseInit4Ack(data);
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    cancelTimeout();
                    try {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e) {}
                    err = sendAscLoader();
                    if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                        return;
                    }
                }
                break;
            case SentASC:
                err = parseAscAck(data);
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    cancelTimeout();
                    try {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e) {}
                    sendHeader();
                    return;
                }
                break;
            case SentHeader:
                err = parseHeaderAck(data);
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    cancelTimeout();
                    try {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e) {}
                    err = startErase();
                    if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                        return;
                    }
                }
                break;
            case Erasing:
                // The erase reply uses the same 0x55 and error-code table as the header reply;
                // success only clears busy, and the state stays Erasing.
                err = parseHeaderAck(data);
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    markIdle();
                    return;
                }
                break;
            // The incoming payload is ignored here; the UI is told erasing is done and the
            // download starts.
            case Erased:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onMenuSelected(BootState.Erased);
                            listener.onShow();
                        }
                    }
                });
                try { Thread.sleep(500); }
                catch (InterruptedException e) {}
                err = startDownload();
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    return;
                }
                break;
            case Downloading:
                // Each 0x55 reply clears busy and keeps the state Downloading for the next
                // acknowledgement.
                err = parseDownloadAck(data);
                if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
                    markIdle();
                    return;
                }
                break;
            // After the UI update, finish stops BLE and, since the state is not Error, calls
            // onRefresh.
            case End:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onMenuSelected(BootState.End);
                            listener.onShow();
                        }
                    }
                });
                finish();
                return;
            default:
                return;
        }
        // Reached with the failing code; BSL_WAIT and codes without their own message show the
        // err_boot_unknow text.
        showError(errorMessage(err));
    }

    @Override
    public void close() {
        onBytes(null);
    }

    @Override
    public void sendPacket(byte[] data, boolean wait) {

        // Only a waiting send marks the session busy; the bytes go out through the bridge's
        // configuration either way.
        if (wait) {
            markBusy();
        }
        bridge.getConfig().sendBytes(data);
    }

    @Override
    public void setState(BootState state) {
        this.state = state;
    }

    @Override
    public void reportError(BslProtocol.ErrorCode err) {
        // Also the timeout path: the timer task calls this from the Timer thread, so the state
        // change and finish are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = errorMessage(err);
                state = BootState.Error;
                if(listener != null) {
                    listener.onSelect(msg);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public void flush() {
        // Only refreshes the listener's view on the UI thread; no state changes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    /**
     * Unlike the later steps, the two listener updates here are made directly on the caller's
     * thread.
     */
    public void start2() {
        state = BootState.Ready;
        if(listener != null) {
            listener.onMenuSelected(state);
            listener.onShow();
        }
        // The session becomes the BLE byte receiver before the link is resumed and the first probe
        // is sent.
        bridge.setBleCallback(this);
        bridge.onBleResume();
        state = BootState.Started;
        if(listener != null) {
            listener.onMenuSelected(state);
            listener.onShow();
        }
        sendBsl();
    }

    public void finish() {
        boolean hasError;

        // True for any state but Error: a normal end calls onRefresh, an end after an error calls
        // onHide. It must be read before state is reset to Ready.
        hasError = state == BootState.Error ? false : true;
        state = BootState.Ready;
        // BLE is stopped in both cases.
        bridge.onBleStop();
        bridge.stopBle();
        if (hasError) {
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            if (listener != null) {
                listener.onHide();
            }
        }
    }

    /**
     * Gives a rough figure as (18 + 2 + chunks) × 1.8, truncated to int; for example 100 chunks
     * gives 120 × 1.8 = 216. Any exception, such as a missing resource or a failed close, yields
     * 0.
     */
    public int estimateTotal() {
        InputStream io;
        double pkts = 0.,total;
        int count;

        total = 8. + 10.;
        try {
            io = activity.getResources().openRawResource(activity.getResources().getIdentifier(HubUtils.toHfpKey(fileName), "raw", activity.getPackageName()));
            count = countChunks(io);
            pkts = 2 + count;
            total += pkts;
            total *= 1.8;
            io.close();
        }
        catch(Exception e) {
            total = 0.;
        }
        return (int)total;
    }

    /**
     * The timeout is armed before the probe goes out, and the state moves to SentBSL so the reply
     * is parsed by parseBslAck.
     */
    private void sendBsl() {
        startTimeout();
        BslProtocol.sendZeroByte(this);
        state = BootState.SentBSL;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    private void sendInit4() {
        startTimeout();
        BslProtocol.sendSpeedCommand(this);
        state = BootState.Sent4;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    /**
     * Reads the ascloader hex resource through readHexImage with 0x1000 as the size and sends the
     * result. The stream is closed whether or not the read succeeds; on a read error the timeout
     * stays armed until showError cancels it.
     */
    private BslProtocol.ErrorCode sendAscLoader() {
        List image;
        InputStream io;
        BslProtocol.ErrorCode err;

        io = activity.getResources().openRawResource(activity.getResources().getIdentifier("ascloader", "raw", activity.getPackageName()));
        startTimeout();
        image = new ArrayList<>();
        err = BslProtocol.readHexImage(io, image, 0x1000, new Integer(0), new Integer(0));
        if (err == BslProtocol.ErrorCode.BSL_NO_ERROR) {
            // toArray fills the given 0x1000-slot array when the list fits in it, or else returns
            // a new, larger one; sendByteArray is told 0x1000 either way.
            BslProtocol.sendByteArray(this, (Byte[]) image.toArray(new Byte[0x1000]), 0x1000);
            state = BootState.SentASC;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onMenuSelected(state);
                        listener.onShow();
                    }
                }
            });
        }

        try { io.close(); } catch (Exception e) {}
        return err;
    }

    /**
     * Sends command type 4 with value 0 and waits in SentHeader for a 0x55 reply.
     */
    private void sendHeader() {
        Command cmd;

        cmd = new Command();
        cmd.type = 4;
        cmd.value = 0;
        startTimeout();
        BslProtocol.sendCommandPacket(this, cmd, false);
        state = BootState.SentHeader;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onShow();
                }
            }
        });
    }

    /**
     * No timeout is armed for the erase, and the SentHeader branch has already cancelled the last
     * one. eraseFlash runs on its own thread with this session as its port, so onBytes returns at
     * once and the result here is always BSL_NO_ERROR.
     */
    private BslProtocol.ErrorCode startErase() {
        InputStream io;

        io = activity.getResources().openRawResource(activity.getResources().getIdentifier(HubUtils.toHfpKey(fileName), "raw", activity.getPackageName()));
        state = BootState.Erasing;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onMenuSelected(state);
                }
            }
        });
        // The stream is handed to the worker thread and is not closed here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BslProtocol.eraseFlash(BootloaderSession.this, io);
            }
        }).start();
        return BslProtocol.ErrorCode.BSL_NO_ERROR;
    }

    /**
     * Same pattern as startErase, with programFile reading the firmware resource on a new thread;
     * no timeout is armed.
     */
    private BslProtocol.ErrorCode startDownload() {
        InputStream io;

        io = activity.getResources().openRawResource(activity.getResources().getIdentifier(HubUtils.toHfpKey(fileName), "raw", activity.getPackageName()));
        state = BootState.Downloading;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onMenuSelected(state);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                BslProtocol.programFile(BootloaderSession.this, io);
            }
        }).start();
        return BslProtocol.ErrorCode.BSL_NO_ERROR;
    }

    /**
     * Only the first byte is read: 0xD5 succeeds, 0x00 means keep waiting, and anything else is
     * ERROR_BSL_INIT.
     */
    private BslProtocol.ErrorCode parseBslAck(byte[] payload){
        switch(payload[0]) {
            case(byte)0xD5:
                return BslProtocol.ErrorCode.BSL_NO_ERROR;
            case 0x00:
                return BslProtocol.ErrorCode.BSL_WAIT;
        }
        return BslProtocol.ErrorCode.ERROR_BSL_INIT;
    }

    /**
     * Same shape as parseBslAck, but the success byte is 0x01.
     */
    private BslProtocol.ErrorCode parseInit4Ack(byte[] payload){
        switch(payload[0]) {
            case 0x01:
                return BslProtocol.ErrorCode.BSL_NO_ERROR;
            case 0x00:
                return BslProtocol.ErrorCode.BSL_WAIT;
        }
        return BslProtocol.ErrorCode.ERROR_BSL_INIT;
    }

    /**
     * Any byte but 0x01 or 0x00 is reported as ERROR_BSL_BOOTCODE rather than as an init error.
     */
    private BslProtocol.ErrorCode parseAscAck(byte[] payload){
        switch(payload[0]) {
            case 0x01:
                return BslProtocol.ErrorCode.BSL_NO_ERROR;
            case 0x00:
                return BslProtocol.ErrorCode.BSL_WAIT;
            default:
                return BslProtocol.ErrorCode.ERROR_BSL_BOOTCODE;
        }
    }

    /**
     * 0x55 succeeds; a byte equal to one of seven device error codes maps back to that code
     * through fromCode, and any other byte is ERROR_BSL_UNKNOWN.
     */
    private BslProtocol.ErrorCode parseHeaderAck(byte[] payload){
        if(payload[0] == (byte)0x55){
            return BslProtocol.ErrorCode.BSL_NO_ERROR;
        } else if((payload[0] == BslProtocol.ErrorCode.ERROR_BSL_MODE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_BLOCK_TYPE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_CHECKSUM.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_ADDRESS.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_PROGRAM.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_ERASE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_PROTECTION.getCode())){
            return BslProtocol.ErrorCode.fromCode(payload[0]);
        } else {
            return BslProtocol.ErrorCode.ERROR_BSL_UNKNOWN;
        }
    }

    /**
     * Like parseHeaderAck, but ERROR_BSL_VERIFICATION is recognized too, making eight codes.
     */
    private BslProtocol.ErrorCode parseDownloadAck(byte[] payload){
        if(payload[0] == (byte)0x55){
            return BslProtocol.ErrorCode.BSL_NO_ERROR;
        } else if((payload[0] == BslProtocol.ErrorCode.ERROR_BSL_MODE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_BLOCK_TYPE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_CHECKSUM.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_ADDRESS.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_PROGRAM.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_ERASE.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_VERIFICATION.getCode())
                ||(payload[0] == BslProtocol.ErrorCode.ERROR_BSL_PROTECTION.getCode())){
            return BslProtocol.ErrorCode.fromCode(payload[0]);
        } else {
            return BslProtocol.ErrorCode.ERROR_BSL_UNKNOWN;
        }
    }

    private void markBusy() {
        busy = true;
    }

    private void markIdle() {
        busy = false;
    }

    /**
     * Cancelling drops any earlier pending timeout, so only the latest step can time out. If
     * nothing cancels it within 20000 ms (20 s), reportError ends the session with ERROR_BSL_TOUT.
     */
    private void startTimeout() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportError(BslProtocol.ErrorCode.ERROR_BSL_TOUT);
            }
        }, 20000);
    }

    /**
     * Cancels the whole Timer, which is why startTimeout builds a fresh one.
     */
    private void cancelTimeout() {
        timer.cancel();
    }

    /**
     * The step's timeout is cancelled, so it cannot end a later retry. The state is set and finish
     * runs on the UI thread. finish runs only when a listener is set.
     */
    private void showError(String err) {
        cancelTimeout();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state = BootState.Error;
                if(listener != null) {
                    listener.onSelect(err);
                    finish();
                }
            }
        });
    }

    /**
     * The three timeout codes share one message. BSL_NO_ERROR, BSL_WAIT, ERROR_BSL_UNKNOWN and any
     * other unlisted code use the err_boot_unknow key.
     */
    private String errorMessage(BslProtocol.ErrorCode err) {
        LocalizedStringParser strings;

        strings = bridge.getLocalizations();
        switch(err) {
            case ERROR_HEXFILE:
                return strings.getString("err_boot_hexfile");
            case ERROR_BSL_HEXDOWNLOAD:
                return strings.getString("err_boot_bsl_hex_download");
            case ERROR_CANBUS:
                return strings.getString("err_boot_canbus");
            case ERROR_BSL_MODE:
                return strings.getString("err_boot_bsl_mode");
            case ERROR_BSL_TOUT:
                return strings.getString("err_boot_timeout");
            case ERROR_BSL_DL_TOUT:
                return strings.getString("err_boot_timeout");
            case ERROR_BSL_ERASE_TOUT:
                return strings.getString("err_boot_timeout");
            case ERROR_BSL_COMINIT:
                return strings.getString("err_boot_bsl_cominit");
            case ERROR_BSL_INIT:
                return strings.getString("err_boot_bsl_init");
            case ERROR_BSL_BOOTCODE:
                return strings.getString("err_boot_bsl_bootcode");
            case ERROR_BSL_BLOCK_TYPE:
                return strings.getString("err_boot_block_type");
            case ERROR_BSL_CHECKSUM:
                return strings.getString("err_boot_bsl_checksum");
            case ERROR_BSL_ADDRESS:
                return strings.getString("err_boot_bsl_address");
            case ERROR_BSL_PROGRAM:
                return strings.getString("err_boot_bsl_program");
            case ERROR_BSL_ERASE:
                return strings.getString("err_boot_bsl_erase");
            case ERROR_BSL_VERIFICATION:
                return strings.getString("err_boot_bsl_verification");
            case ERROR_BSL_PROTECTION:
                return strings.getString("err_boot_bsl_protection");
            default:
                return strings.getString("err_boot_unknow");
        }
    }

    /**
     * Counts read calls, not bytes: each read into the 80-byte buffer counts once whatever length
     * it returns, so a 200-byte stream read in full buffers (80, 80, 40) gives 3. The caller
     * closes the stream.
     */
    private int countChunks(InputStream image) throws IOException {
        int count;
        byte[] arr = new byte[80];

        count = 0;
        while (image.read(arr) != -1) {
            count++;
        }
        return count;
    }

}
