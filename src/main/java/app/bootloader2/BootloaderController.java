package app.bootloader2;

import android.util.Log;

import app.core.HubUtils;
import antenna.ConnectedDevice;
import ble.AbstractByteDataListener;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;
import packet.DeviceId;
import packet.Reply;
import packet.StatusFrame;
import satellitedata.SatelliteInfo;

import java.io.FileNotFoundException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BootloaderController extends AbstractByteDataListener {

    private AsatController host;
    private MessageSender sender;
    private Timer watchdog;
    private Timer retryTimer;
    private int index;
    private StatusFrame area;
    private Reply response;
    private LorlaTraCallback listener;
    private BootState state;
    private DeviceId info;
    private boolean failed;
    private boolean eraseAll;
    private int retryCount;
    private ConnectedDevice model;
    private Dictionary programAreas;
    private Dictionary verifyAreas;
    private Lock[] locks;
    private int offset;

    public enum BootState {
        Wait(0),
        Ready(1),
        Geometry(2),
        Erase(3),
        Clear(4),
        Transfer(5),
        CheckCRC(6),
        Program(7),
        End(8),
        Error(9);

        private int code;

        BootState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    BootloaderController(AsatController host, MessageSender sender) {
        this.host = host;
        this.sender = sender;
        this.watchdog = new Timer();
        this.retryTimer = new Timer();
        this.area = null;
        this.response = null;
        this.failed = false;
        this.eraseAll = false;
        this.retryCount = 0;
        this.state = BootloaderController.BootState.Wait;
        this.model = null;
        this.programAreas = null;
        this.verifyAreas = null;
        this.locks = new Lock[10];

        for(int i = 0; i < this.locks.length; ++i) {
            this.locks[i] = new ReentrantLock();
        }

    }

    private boolean isInAreaList(int areaId) {
        boolean result = false;
        boolean found = false;
        String[] areas = this.model.getTags();
        int count = areas.length;

        String entry;
        int i;
        for(i = 0; i < count; ++i) {
            entry = areas[i];

            try {
                if (areaId == Integer.parseInt(entry.replace("0x", ""), 16)) {
                    found = true;
                    break;
                }
            } catch (Exception e) {
            }
        }

        if (!found) {
            areas = this.model.getOptionalAreas();
            count = areas.length;

            for(i = 0; i < count; ++i) {
                entry = areas[i];

                try {
                    if (areaId == Integer.parseInt(entry.replace("0x", ""), 16)) {
                        result = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            result = found;
        }

        return result;
    }

    private void advanceState() {
        (new Thread(new Runnable() {
            public void run() {
                BootloaderController.this.handleResponse((String)null, (Frame)null);
            }
        })).start();
    }

    private void scheduleRepeat(int delayUnits, int periodUnits) {
        this.retryTimer.cancel();
        this.retryTimer = new Timer();
        this.retryCount = 0;
        this.retryTimer.schedule(new TimerTask() {
            public void run() {
                if (BootloaderController.this.retryCount < 9) {
                    try {
                        ++BootloaderController.this.retryCount;
                        BootloaderController.this.sendPageHeader();
                    } catch (ChannelException e) {
                    }
                } else {
                    BootloaderController.this.state = BootloaderController.BootState.Error;
                    BootloaderController.this.advanceState();
                }

            }
        }, (long)(delayUnits * 50), (long)(periodUnits * 3000));
    }

    private void startWatchdog() {
        this.watchdog.cancel();
        this.watchdog = new Timer();
        this.watchdog.schedule(new TimerTask() {
            public void run() {
                BootloaderController.this.host.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        BootloaderController.this.state = BootloaderController.BootState.Error;
                        BootloaderController.this.finishOperation(true);
                    }
                });
            }
        }, 20000L);
    }

    // Sends the current page of the area in 64-byte blocks (padded with 0xFF) and returns the running CRC
    private int transferArea(byte[] data, int crc) throws ChannelException {
        int start = this.area.getCounter() * this.area.getAngle();
        int blocks = this.area.getAngle() / 64;
        int exhausted = 0;

        for(int block = 0; block < blocks; ++block) {
            byte[] chunk = new byte[64];

            for(int i = 0; i < 64; ++i) {
                chunk[i] = -1;
            }

            if (exhausted == 0) {
                int position = block * 64 + start;
                int target = 0;

                try {
                    System.arraycopy(data, position, chunk, 0, 64);
                } catch (ArrayIndexOutOfBoundsException e) {
                    for (; position < data.length; ++position) {
                        chunk[target] = data[position];
                        ++target;
                    }
                    exhausted = 1;
                }
            }

            for(int i = 0; i < 64; ++i) {
                crc = this.crcUpdate(chunk[i], crc);
            }

            this.sendData(chunk);
            this.refreshProgress();
        }

        return crc;
    }

    // Bitwise CRC-8 step (reflected, polynomial 0xC8) for one byte
    private int crcUpdate(int value, int crc) {
        int result = crc;
        int bits = value;

        for(int i = 0; i < 8; ++i) {
            int mix = (result ^ bits) & 1;
            result = result >>> 1;
            if (mix == 1) {
                result ^= 200;
            }

            bits >>>= 1;
        }

        return result;
    }

    private void refreshProgress() {
        this.host.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (BootloaderController.this.listener != null) {
                    BootloaderController.this.listener.onShow();
                }

            }
        });
    }

    public void sendData(byte[] data) throws ChannelException {
        char[] frame = HubUtils.buildBinaryFrame("F500", data, (byte)70);

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void clearListener() {
        this.listener = null;
    }

    public void sendPageHeader() throws ChannelException {
        char[] frame = HubUtils.buildPairFrame("F400", "", '\u0006');

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendStart() throws ChannelException {
        char[] frame = HubUtils.buildPairFrame("F100", "", '\u0006');

        try {
            this.state = BootloaderController.BootState.Wait;
            this.index = 0;
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendTransferEnd() throws ChannelException {
        char[] frame = HubUtils.buildPairFrame("FFA4", "", '\u0006');

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendSelect(char field) throws ChannelException {
        char[] frame = HubUtils.buildEscapedFrame("F200", (char)field, (char)('\u0007' | '\u0000'));

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendProgram(int areaId, byte[] address) throws ChannelException {
        byte[] payload = new byte[]{(byte)areaId, address[0], address[1]};
        char[] frame = HubUtils.buildBinaryFrame("FFA5", payload, (byte)9);

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendEnd() throws ChannelException {
        char[] frame = HubUtils.buildPairFrame("F300", "", '\u0006');

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendClearBuffer() throws ChannelException {
        char[] frame = HubUtils.buildPairFrame("FFA3", "", '\u0006');

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void sendEraseArea(char areaId) throws ChannelException {
        char[] frame = HubUtils.buildEscapedFrame("FFA7", areaId, (char)('\u0007' | '\u0000'));

        try {
            this.sender.send(frame);
        } catch (NoNumberException e) {
        }

    }

    public void setListener(LorlaTraCallback listener) {
        this.listener = listener;
    }

    public void setState(BootloaderController.BootState state) {
        this.state = state;
    }

    public void start3(boolean eraseAll) {
        this.eraseAll = eraseAll;
        this.state = BootloaderController.BootState.Geometry;
        this.failed = false;

        try {
            this.model = (ConnectedDevice)this.host.getConnectedPeripheral().getUnit();
            if (this.model != null) {
                FlashFileController flash = this.host.getSessionBuilder(this.model);
                String[] areas = this.model.getTags();
                this.programAreas = new Hashtable();
                String[] names = areas;
                int count = areas.length;

                int i;
                String name;
                for(i = 0; i < count; ++i) {
                    name = names[i];
                    this.programAreas.put(name, flash.readFileBytes(name));
                }

                names = this.model.getOptionalAreas();
                count = names.length;

                for(i = 0; i < count; ++i) {
                    name = names[i];
                    if (!flash.isEmptyFile(name)) {
                        try {
                            this.programAreas.put(name, flash.readFileBytes(name));
                        } catch (FileNotFoundException e) {
                            String message = String.format("Area %s is null!", name);
                            Log.w("SatBootloader", message);
                        }
                    }
                }

                names = this.model.getGroups();
                this.verifyAreas = new Hashtable();
                count = names.length;

                for(i = 0; i < count; ++i) {
                    name = names[i];
                    this.verifyAreas.put(name, flash.readFileBytes(name));
                }

                this.failed = false;
                this.sendSelect((char)this.index);
                this.startWatchdog();
            } else {
                Log.e("SatBootloader", "Error: Device model not present!");
                this.state = BootloaderController.BootState.Error;
                this.advanceState();
            }
        } catch (Exception e) {
            Log.e("SatBootloader", e.getMessage(), e);
            this.state = BootloaderController.BootState.Error;
            this.advanceState();
        }

    }

    @Override
    public void onStatus(Frame frame) {
        String header = new String(frame.headerBytes());
        if (header.equals("F010")) {
            this.info = new DeviceId(frame);
            if (this.listener != null) {
                this.listener.onBootloaderReady();
            }
        } else {
            this.handleResponse(header, frame);
        }

    }

    private void cancelWatchdog() {
        this.watchdog.cancel();
    }

    // State machine driven by device replies (header set) or by internal steps (header null)
    private void handleResponse(String header, Frame frame) {
        try {
            BootloaderController.BootState next;
            switch (this.state) {
                case Ready:
                    if (header == null) {
                        this.state = BootloaderController.BootState.Geometry;
                        this.sendSelect((char)this.index);
                        this.startWatchdog();
                    }
                    return;
                case Geometry:
                    if (header != null && header.equals("F020")) {
                        this.cancelWatchdog();
                        this.area = new StatusFrame(frame);
                        this.host.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (BootloaderController.this.listener != null) {
                                    BootloaderController.this.listener.onFinish();
                                }

                            }
                        });
                        if (this.isInVerifyList(this.area.getStatus()) && !this.eraseAll
                                || this.area.getAccessMode() != StatusFrame.AccessMode.ReadOnly
                                && this.area.getAccessMode() != StatusFrame.AccessMode.ReadOnlyExternal) {
                            next = ++this.index < this.info.getLevel() ? BootloaderController.BootState.Ready : BootloaderController.BootState.End;
                            break;
                        }
                        this.state = BootloaderController.BootState.Erase;
                        this.host.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (BootloaderController.this.listener != null) {
                                    BootloaderController.this.listener.onProgress(BootloaderController.this.area.getStatus());
                                }

                            }
                        });
                        this.sendEraseArea((char)this.area.getStatus());
                        this.scheduleRepeat(40, 1);
                    }
                    return;
                case Erase:
                    if (header != null && header.equals("F040") && (this.response = new Reply(frame)).getCommand() == Reply.Command.Erase_Area) {
                        if (this.response.getResult() == Reply.Result.Ok && this.response.getCode() == this.area.getStatus()) {
                            this.retryTimer.cancel();
                            this.locks[3].lock();
                            try {
                                if (this.state == BootloaderController.BootState.Erase) {
                                    if (this.hasAreaData(this.area.getStatus())) {
                                        if (++this.index < this.info.getLevel()) {
                                            this.state = BootloaderController.BootState.Ready;
                                        } else {
                                            this.state = BootloaderController.BootState.End;
                                        }
                                        this.advanceState();
                                    } else {
                                        this.state = BootloaderController.BootState.Clear;
                                        this.sendClearBuffer();
                                        this.scheduleRepeat(1, 1);
                                    }
                                }
                            } finally {
                                this.locks[3].unlock();
                            }
                            return;
                        }
                        if (this.response.getResult() == Reply.Result.Err) {
                            next = BootloaderController.BootState.Error;
                            break;
                        }
                    }
                    return;
                case Clear:
                    if (header != null && header.equals("F040") && (this.response = new Reply(frame)).getCommand() == Reply.Command.Clear_Buff) {
                        if (this.response.getResult() == Reply.Result.Ok) {
                            this.retryTimer.cancel();
                            this.locks[4].lock();
                            try {
                                if (this.state == BootloaderController.BootState.Clear) {
                                    this.host.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (BootloaderController.this.listener != null) {
                                                BootloaderController.this.listener.onProgress(BootloaderController.this.area.getStatus());
                                            }

                                        }
                                    });
                                    this.state = BootloaderController.BootState.Transfer;
                                    this.advanceState();
                                }
                            } finally {
                                this.locks[4].unlock();
                            }
                            return;
                        }
                        if (this.response.getResult() == Reply.Result.Err) {
                            next = BootloaderController.BootState.Error;
                            break;
                        }
                    }
                    return;
                case Transfer:
                    if (header == null) {
                        this.offset = 0;
                        String key = "0x" + String.format("%02X", Integer.valueOf(this.area.getStatus()));
                        if (this.isInAreaList(this.area.getStatus())) {
                            this.offset = this.transferArea((byte[])this.programAreas.get(key), this.offset);
                        } else if (this.isInVerifyList(this.area.getStatus())) {
                            this.offset = this.transferArea((byte[])this.verifyAreas.get(key), this.offset);
                        }
                        this.state = BootloaderController.BootState.CheckCRC;
                        this.sendTransferEnd();
                        this.scheduleRepeat(1, 1);
                    }
                    return;
                case CheckCRC:
                    if (header != null && header.equals("F040") && (this.response = new Reply(frame)).getCommand() == Reply.Command.Get_Buff_CRC) {
                        if (this.response.getResult() == Reply.Result.Ok) {
                            this.retryTimer.cancel();
                            this.locks[6].lock();
                            try {
                                if (this.state == BootloaderController.BootState.CheckCRC) {
                                    String deviceCrc = HubUtils.toHexByte(this.response.getCodeByte());
                                    if (HubUtils.toHexInt(this.offset).toUpperCase().equals(deviceCrc.toUpperCase())) {
                                        this.state = BootloaderController.BootState.Program;
                                        this.sendProgram(this.area.getStatus(), this.area.toBytes());
                                        this.scheduleRepeat(1, 1);
                                    } else {
                                        this.state = BootloaderController.BootState.Error;
                                        this.advanceState();
                                    }
                                }
                            } finally {
                                this.locks[6].unlock();
                            }
                            return;
                        }
                        if (this.response.getResult() == Reply.Result.Err) {
                            next = BootloaderController.BootState.Error;
                            break;
                        }
                    }
                    return;
                case Program:
                    if (header != null && header.equals("F040") && (this.response = new Reply(frame)).getCommand() == Reply.Command.Prog_Page) {
                        if (this.response.getResult() == Reply.Result.Ok) {
                            this.retryTimer.cancel();
                            this.locks[7].lock();
                            try {
                                if (this.state == BootloaderController.BootState.Program) {
                                    if (this.response.getLength() < this.area.getLevel() - 1) {
                                        this.area.increment();
                                        this.state = BootloaderController.BootState.Clear;
                                        this.sendClearBuffer();
                                        this.scheduleRepeat(1, 1);
                                    } else {
                                        if (this.index < this.info.getLevel() - 1) {
                                            ++this.index;
                                            this.state = BootloaderController.BootState.Ready;
                                        } else {
                                            this.state = BootloaderController.BootState.End;
                                        }
                                        this.advanceState();
                                    }
                                }
                            } finally {
                                this.locks[7].unlock();
                            }
                            return;
                        }
                        if (this.response.getResult() == Reply.Result.Err) {
                            next = BootloaderController.BootState.Error;
                            break;
                        }
                    }
                    return;
                case End:
                    this.retryTimer.cancel();
                    this.sendEnd();
                    this.host.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            BootloaderController.this.finishOperation(true);
                        }
                    });
                    return;
                case Error:
                    this.retryTimer.cancel();
                    this.locks[9].lock();
                    try {
                        if (!this.failed) {
                            this.failed = true;
                            this.host.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    BootloaderController.this.finishOperation(true);
                                }
                            });
                        }
                    } finally {
                        this.locks[9].unlock();
                    }
                    return;
                default:
                    return;
            }
            this.state = next;
            this.advanceState();
        } catch (ChannelException e) {
            this.state = BootloaderController.BootState.Error;
            this.advanceState();
        }
    }

    private int blocksFor(long size) {
        int pageSize = 2048;

        try {
            pageSize = this.area.getAngle();
        } catch (Exception e) {
        }

        if (size > (long)pageSize) {
            return (int)((long)(size % (long)pageSize == 0L ? 0 : 1) + size / (long)pageSize) * (pageSize / 64);
        } else {
            return pageSize / 64;
        }
    }

    private boolean isInVerifyList(int areaId) {
        boolean result = false;
        String[] areas = this.model.getGroups();
        String[] names = areas;
        int count = areas.length;

        for(int i = 0; i < count; ++i) {
            String name = names[i];

            try {
                if (areaId == Integer.parseInt(name.replace("0x", ""), 16)) {
                    result = true;
                    break;
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    private boolean hasAreaData(int areaId) {
        FlashFileController flash = this.host.getSessionBuilder(this.model);
        return flash.isEmptyFile("0x" + String.format("%02X", areaId));
    }

    public int countBlocks(boolean includeHeader) {
        int result = 0;
        SatelliteInfo model = host.getConnectedPeripheral().getUnit();
        if (model != null) {
            FlashFileController flash = host.getSessionBuilder(model);
            long[] sizes = flash.getFileSizesForSats();
            long[] sizes2 = flash.getFileSizes();
            int headerCount = 0;
            int blockCount = 0;
            if (sizes != null) {
                headerCount = sizes.length;
                for (long size : sizes) {
                    blockCount += blocksFor(size);
                }
            }
            if (sizes2 != null) {
                if (includeHeader) {
                    headerCount += sizes2.length;
                }
                int verifyBlocks = 0;
                for (long size : sizes2) {
                    verifyBlocks += blocksFor(size);
                }
                result = verifyBlocks;
            }
            int total = headerCount + blockCount;
            if (includeHeader) {
                result += total;
            } else {
                result = total;
            }
        }
        return result;
    }
    public void release(boolean rescan) {
        host.setBleListener(this);
        host.setBleScanning(rescan);
    }
    public void finishOperation(boolean scan) {
        host.startBleScan();
        host.disconnectBle();
        if (scan) {
            if (this.state == BootState.Error || this.state == BootState.Wait) {
                if (listener != null) {
                    listener.onHide();
                }
            } else if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    public BootState getState() {
        return state;
    }
}
