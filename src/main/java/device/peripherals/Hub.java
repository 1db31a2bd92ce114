/*
 * Models one remote hub as five sub-devices (tracker, main unit, GSM modem, relay/notify and an
 * extra resettable) that share a single MessageSender. Incoming frames enter through setConfig,
 * which picks sub-devices by the leading characters of the header code. Each sub-device's
 * writeStatus then matches the exact four-character code, reads fixed-width fields from the body,
 * caches them and fires one listener callback. Outgoing commands pair a four-character header code
 * with a payload, '#'-padded where widths are fixed, and go out through the inherited transport.
 * reset() never sends a frame; where it does work it only clears cached fields.
 */
package device.peripherals;

import android.content.Context;
import android.util.Log;

import app.AppContext;
import app.bootloader.HubDataController;
import app.core.HubUtils;
import app.lannevex.AbstractDevice;
import app.lannevex.DeviceException;
import app.lannevex.HubKind;
import app.lannevex.PopupMessage;
import app.lannevex.StatusRecord;
import app.lannevex.ToggleBase;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Hub extends ToggleBase implements DeviceHub {

    /**
     * Controller taken from the global provider at construction; inner sub-devices use it to look
     * up localized error text when an input is too long.
     */
    private AppContext service;

    /**
     * Held by interface type; each refers to one private inner class instance created in the
     * constructor, and the getters below return these same instances.
     */
    private Tracker io;
    private MainUnit status;
    private GsmModem gsm;
    private RelayDevice notify;
    private Resettable extra;

    /**
     * Static accessor for the controller, readable from outside the instance without a getter on
     * the interface.
     */
    static AppContext serviceOf(Hub hub) {
        return hub.service;
    }

    /**
     * The Context argument is not used here. Every sub-device receives the same gateway, so all
     * commands share one sending path.
     */
    public Hub(Context context, MessageSender gateway) {
        enabled = true;
        service = (AppContext) AppContext.getControllerProvider().getController();
        status = new Status(gateway);
        io = new Io(gateway);
        gsm = new Gsm(gateway);
        notify = new Notify(gateway);
        extra = new Extra(gateway);
    }

    @Override
    public Tracker getTracker() {
        return io;
    }

    @Override
    public RelayDevice getRelay() {
        return notify;
    }

    @Override
    public void setConfig(Frame frame) {
        // Frames are routed to the sub-devices by the leading digits of their header code
        try {
            // The header bytes are decoded with the platform default charset; only the leading
            // characters matter at this level, and the sub-devices compare the full code again.
            String code = new String(frame.headerBytes());
            // The checks are independent ifs, not else-ifs, so one frame can reach more than one
            // sub-device. For example, a "3040" header starts with both "304" and "3", so it goes
            // to extra and then to gsm.
            if (code.startsWith("1"))
                status.writeStatus(frame);
            if (code.startsWith("2"))
                io.writeStatus(frame);
            // This check comes before the general "3" check, so a "304x" frame reaches extra
            // before gsm; extra's writeStatus does nothing with it.
            if (code.startsWith("304"))
                extra.writeStatus(frame);
            if (code.startsWith("3"))
                gsm.writeStatus(frame);
            if (code.startsWith("4"))
                notify.writeStatus(frame);
        } catch (Exception ex) {
            // Any exception thrown by a sub-device's parser ends up here and is logged, so one
            // malformed frame does not stop later frames from being handled.
            Log.e("Hub", ex.getMessage(), ex);
        }
    }

    @Override
    public GsmModem getGsmModem() {
        return gsm;
    }

    @Override
    public Resettable getResettable() {
        return extra;
    }

    @Override
    public MainUnit getMainUnit() {
        return status;
    }

    // Tracciamento
    private class Io
            extends AbstractDevice implements Tracker {

        /**
         * Tracker over four fixed I/O points, two inputs and two outputs. It parses 20xx frames
         * into those points and into an angle value, and sends 2xxx commands. hubData is the store
         * where point names are saved when a 2010 frame arrives.
         */
        private HubDataController hubData;
        /**
         * Holds exactly the four points built in the constructor, in the order input 0, output 0,
         * input 1, output 1; reset() relies on positions 0 to 3.
         */
        private List ios;
        /**
         * Angle in tenths-scaled form from the last 2030 frame, or 0 before any frame, after a
         * parse failure or after reset().
         */
        private float angle;
        /**
         * A single listener; addListener replaces any earlier one, and every callback is skipped
         * while it is null.
         */
        private Tracker.TrackerListener listener;

        private Io(MessageSender gateway) {
            super(gateway);
            enabled = true;
            angle = 0;
            ios = new ArrayList();
            // Fetches the same global controller the outer hub uses, but here for its hub data
            // store, which each IoPoint also receives.
            hubData = ((AppContext) AppContext.getControllerProvider().getController()).getHubController().getStore();
            ios.add(new IoPoint(IoPoint.Direction.Input, 0, hubData));
            ios.add(new IoPoint(IoPoint.Direction.Output, 0, hubData));
            ios.add(new IoPoint(IoPoint.Direction.Input, 1, hubData));
            ios.add(new IoPoint(IoPoint.Direction.Output, 1, hubData));
        }

        /**
         * Linear search that matches both the direction code character and the numeric index. It
         * returns the first match or null, so callers must check for null.
         */
        private IoPoint findIo(char direction, int index) {
            IoPoint result = null;
            Iterator iter = ios.iterator();
            while (iter.hasNext()) {
                IoPoint tmp = (IoPoint) iter.next();
                if ((tmp.getDirection().getCode() == direction) && (tmp.getIndex() == index)) {
                    result = tmp;
                    break;
                }
            }
            return result;
        }

        private void readValue(Frame frame) {
            try {
                // The first three body bytes are read with the default charset and parsed as a
                // number.
                String value = new String(frame.bodyBytes(), 0, 3);
                // Divides by ten to get one decimal place. For example, a body starting with "123"
                // gives 12.3.
                angle = Float.parseFloat(value) / 10;
            } catch (Exception ex) {
                // Any parse or length failure resets the angle to 0 rather than keeping the old
                // value.
                angle = 0;
            }
            // The callback fires even when parsing failed, so the listener sees the fallback value
            // 0.
            if (listener != null)
                listener.onFound();
        }

        /**
         * Reads one point's full description from a 2010 frame. body[0] is the direction code,
         * body[1] is the single-digit index, and fixed-width UTF-8 fields follow.
         */
        private void readIoState(Frame frame) {
            try {
                char[] body = frame.getBody();
                // Only one digit is read, so indexes above 9 cannot be addressed by this frame.
                int index = Integer.parseInt(new String(body, 1, 1));
                IoPoint ref = findIo(body[0], index);
                if (ref != null) {
                    // Field offsets are byte positions: five 12-byte text fields from offset 2 to
                    // 61, then two 2-byte fields at 62 and 64, so the body must hold at least 66
                    // bytes. This matches the 2 + 5×12 + 2×2 layout that trackAll sends.
                    byte[] data = frame.bodyBytes();
                    ref.setLabel(new String(data, 2, 12, Charset.forName("UTF-8")));
                    ref.setDescription(new String(data, 14, 12, Charset.forName("UTF-8")));
                    ref.setMinimum(new String(data, 26, 12, Charset.forName("UTF-8")));
                    ref.setMaximum(new String(data, 38, 12, Charset.forName("UTF-8")));
                    ref.setDefaultValue(new String(data, 50, 12, Charset.forName("UTF-8")));
                    ref.setRawValue(new String(data, 62, 2, Charset.forName("UTF-8")));
                    ref.setCode(new String(data, 64, 2, Charset.forName("UTF-8")));
                    try {
                        // Persists the fields just set on the point into the hub data store, so
                        // they survive beyond this object.
                        hubData.updateAuxNames(index, body[0], ref.getLabel(), ref.getDescription(),
                                ref.getMinimum(), ref.getMaximum(), ref.getDefaultValue(),
                                ref.getRawValue(), ref.getCode());
                    } catch (Exception ex) {
                        // A store failure is only logged; the in-memory point keeps the new values
                        // and the listener is still notified.
                        Log.e("HubIO", ex.getMessage(), ex);
                    }
                    if (listener != null)
                        listener.onStart();
                } else {
                    // Logged when the direction/index pair matches none of the four points, for
                    // example an index of 2.
                    Log.e("HubIO", "IO not found with packet " + new String(body));
                }
            } catch (Exception ex) {

            }
        }

        /**
         * Handles a 2020 frame that only changes a point's active state. body[2] is passed as a
         * byte to the point, which decides what counts as active.
         */
        private void readIoUpdate(Frame frame) {
            try {
                char[] body = frame.getBody();
                IoPoint ref = findIo(body[0], Integer.parseInt(new String(body, 1, 1)));
                if (ref != null) {
                    // The char is narrowed to a byte, so only its low eight bits reach the point.
                    ref.setActiveFromByte((byte) body[2]);
                    if (listener != null)
                        listener.onStop();
                } else {
                    Log.e("HubIO", "IO not found with packet " + new String(body));
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void writeStatus(Frame frame) {
            // Codes are matched exactly; any other 20xx header is ignored without logging.
            String code = new String(frame.headerBytes());
            if (code.equals("2010"))
                readIoState(frame);
            else if (code.equals("2020"))
                readIoUpdate(frame);
            else if (code.equals("2030"))
                readValue(frame);
        }

        @Override
        public void addListener(Tracker.TrackerListener listener) {
            this.listener = listener;
        }

        @Override
        public float getAngle() {
            return angle;
        }

        @Override
        public List getSatellites() {
            return ios;
        }

        /**
         * Builds the same 2002 payload as setEnabled but delivers it to an explicit number through
         * sendTo instead of the default send path. Only output points are addressed. For example,
         * index 1 and true give the output code followed by "11".
         */
        @Override
        public void setSatellite(boolean value, int index, String number) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("2002",
                    String.format("%c%d%s", (char) IoPoint.Direction.Output.getCode(), index,
                            value ? "1" : "0"), (char) '\t');
            transport.sendTo(message, number);
        }

        @Override
        public void track(IoPoint.Direction direction, int index) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("2100",
                    String.format("%c%d", (char) direction.getCode(), index), (char) '\b');
            transport.send(message);
        }

        /**
         * Sends a full description for one point as a 2001 frame. names must hold at least seven
         * entries, or get(i) throws before anything is sent.
         */
        @Override
        public void trackAll(List names, IoPoint.Direction direction, int index) throws ChannelException, NoNumberException {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%c%d", (char) direction.getCode(), index));
            // Entries 0 to 4 are padded with '#' to 12 characters each, matching the label,
            // description, minimum, maximum and default fields that readIoState reads.
            for (int i = 0; i < 5; i++)
                builder.append(HubUtils.padRight((String) names.get(i), 12, "#"));
            // Entries 5 and 6 are padded to 2 characters, matching the raw value and code fields.
            for (int i = 5; i < 7; i++)
                builder.append(HubUtils.padRight((String) names.get(i), 2, "#"));
            // Unlike the other commands, this one uses the ASCII frame builder.
            char[] message = HubUtils.buildAsciiFrame("2001", builder.toString(), (byte) 'H');
            transport.send(message);
        }

        @Override
        public void setDirection(IoPoint.Direction direction, int index) throws ChannelException, NoNumberException {
            String payload;
            // A negative index replaces the direction and index with the two-character "!!"
            // payload, so the direction argument is ignored in that case.
            if (index < 0)
                payload = String.format("%s%s", "!", "!");
            else
                payload = String.format("%c%d", (char) direction.getCode(), index);
            char[] message = HubUtils.buildPairFrame("2200", payload, (char) '\b');
            transport.send(message);
        }

        @Override
        public void setEnabled(boolean value, int index) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("2002",
                    String.format("%c%d%s", (char) IoPoint.Direction.Output.getCode(), index,
                            value ? "1" : "0"), (char) '\t');
            transport.send(message);
        }

        @Override
        public void startTracking() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("2300", "", (char) 0x06);
            transport.send(message);
        }

        /**
         * Clears local state only; nothing is sent to the hub.
         */
        @Override
        public void reset() {
            angle = 0;
            ((IoPoint) ios.get(0)).deactivate();
            ((IoPoint) ios.get(1)).deactivate();
            ((IoPoint) ios.get(2)).deactivate();
            ((IoPoint) ios.get(3)).deactivate();
        }

    }

    // Stato del sistema
    private class Status extends AbstractDevice implements MainUnit {

        /**
         * Main-unit view parsed from 10xx frames: a status sub-packet, five feature flags, a
         * version string, a serial string and an indexed sensor list. The last sub-packet is kept
         * in statusFrame, which stays null until a 1010 frame arrives or after reset().
         */
        private StatusFrame statusFrame;
        /**
         * Five '0'/'1' characters copied from a 1020 frame; isEnabled reads positions 0, 1, 2 and
         * 4.
         */
        private char[] flags;
        /**
         * Five characters from a 1030 frame, returned by getVersion.
         */
        private String code;
        /**
         * Up to 20 characters with '#' removed, from a 1070 frame, returned by getSerial.
         */
        private String label;
        /**
         * Filled by 1090 replies at the index each reply carries; load() clears it before asking
         * for entries 00 to 09.
         */
        private List items;
        /**
         * Each listener slot holds one listener, and add replaces it. The remove methods clear the
         * slot only when given the same instance, so removing a different listener has no effect.
         */
        private StatusListener statusListener;
        private FaultListener faultListener;
        private UpdateListener updateListener;

        private Status(MessageSender gateway) {
            super(gateway);
            statusFrame = null;
            flags = new char[5];
            for (int i = 0; i < 5; i++)
                flags[i] = '0';
            code = null;
            label = null;
            items = new ArrayList();
            statusListener = null;
            faultListener = null;
            updateListener = null;
        }

        /**
         * The whole frame is dropped when no status listener is set, since nothing else keeps the
         * text.
         */
        private void readText(Frame frame) {
            if (statusListener != null) {
                // Severity code 3 is used whenever the first three bytes do not parse as an
                // integer.
                int code = 3;
                try {
                    code = Integer.parseInt(new String(frame.bodyBytes(), 0, 3));
                } catch (Exception ex) {

                }
                // The message text is a fixed 117-byte field after the code, with '#' padding
                // removed; a shorter body throws, and setConfig logs it.
                String text = new String(frame.bodyBytes(), 3, 117).replace("#", "");
                PopupMessage message = new PopupMessage(text, code);
                statusListener.onEvent(message);
            }
        }

        /**
         * Copies exactly five characters, so a body shorter than five throws before the listener
         * is called.
         */
        private void readFlags(Frame frame) {
            char[] body = frame.getBody();
            flags[0] = body[0];
            flags[1] = body[1];
            flags[2] = body[2];
            flags[3] = body[3];
            flags[4] = body[4];
            if (statusListener != null)
                statusListener.onTimeout();
        }

        /**
         * Reads a 20-byte field, so the body must hold at least 20 bytes. Both the status and the
         * update listener are told.
         */
        private void readLabel(Frame frame) {
            label = new String(frame.bodyBytes(), 0, 20).replace("#", "");
            if (statusListener != null)
                statusListener.onStatusChanged();
            if (updateListener != null)
                updateListener.onUpdate();
        }

        /**
         * Stores five raw characters without stripping '#', unlike the other text fields.
         */
        private void readCode(Frame frame) {
            code = new String(frame.bodyBytes(), 0, 5);
            if (statusListener != null)
                statusListener.onDisconnected();
        }

        /**
         * Inserts one sensor name at the two-digit index in the frame. A bad index parses as 0.
         */
        private void readItem(Frame frame) {
            int index = 0;
            try {
                index = Integer.parseInt(new String(frame.bodyBytes(), 0, 2));
            } catch (Exception ex) {

            }
            String value = new String(frame.bodyBytes(), 2, 20).replace("#", "");
            // List.add(index, …) inserts and shifts later entries. Replies for 00 to 09 that
            // arrive in order build the list in index order. An index greater than the current
            // size throws IndexOutOfBoundsException, which setConfig logs.
            items.add(index, value);
            if (faultListener != null)
                faultListener.onFault();
        }

        /**
         * Wraps the whole frame; StatusFrame decides how the body is read.
         */
        private void readSubPacket(Frame frame) {
            statusFrame = new StatusFrame(frame);
            if (statusListener != null)
                statusListener.onConnected();
        }

        @Override
        public void writeStatus(Frame frame) {
            String code = new String(frame.headerBytes());
            if (code.equals("1010"))
                readSubPacket(frame);
            else if (code.equals("1020"))
                readFlags(frame);
            else if (code.equals("1030"))
                readCode(frame);
            else if (code.equals("1050"))
                readText(frame);
            else if (code.equals("1070"))
                readLabel(frame);
            else if (code.equals("1090"))
                readItem(frame);
        }

        @Override
        public StatusFrame getStatusFrame() {
            return statusFrame;
        }

        @Override
        public void addStatusListener(StatusListener listener) {
            statusListener = listener;
        }

        @Override
        public void removeUpdateListener(UpdateListener listener) {
            if (updateListener == listener)
                updateListener = null;
        }

        @Override
        public void addUpdateListener(UpdateListener listener) {
            updateListener = listener;
        }

        @Override
        public void removeFaultListener(FaultListener listener) {
            if (faultListener == listener)
                faultListener = null;
        }

        @Override
        public void addFaultListener(FaultListener listener) {
            faultListener = listener;
        }

        @Override
        public void refresh() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("1100", "", (char) 0x06);
            transport.send(message);
        }

        /**
         * Maps each hub feature to its flag position. Flag 3 is never read, and any kind not
         * listed keeps the default true.
         */
        @Override
        public boolean isEnabled(HubKind target) {
            boolean result = true;
            switch (target) {
                case Hub_Antenna:
                    result = flags[0] == '1';
                    break;
                case Hub_Clima:
                    result = flags[1] == '1';
                    break;
                case Hub_Generator:
                    result = flags[2] == '1';
                    break;
                case Hub_Battery:
                    result = flags[4] == '1';
                    break;
            }
            return result;
        }

        @Override
        public void setPassword(String value) throws ChannelException, NoNumberException, DeviceException {
            // Rejects values longer than 20 characters with the localized message, before any
            // frame is built; a null value throws NullPointerException here.
            if (20 - value.length() < 0)
                throw new DeviceException(service.getHubController().getLocalizations().getString("err_sms_number_len"));
            // Pads to exactly 20 with '#', which the hub side strips, matching the '#' removal
            // used when parsing.
            char[] message = HubUtils.buildPairFrame("1007", HubUtils.padRight(value, 20, "#"), (char) 0x1A);
            transport.send(message);
        }

        @Override
        public void setParameter(String value, int index) throws ChannelException, NoNumberException, DeviceException {
            if (20 - value.length() < 0)
                throw new DeviceException(service.getHubController().getLocalizations().getString("err_sms_number_len"));
            // The 20-character limit plus the two-digit index fits the 22-character pad. For
            // example, index 3 and "abc" give "03abc" followed by 17 '#', 22
            // characters.
            char[] message = HubUtils.buildPairFrame("1009",
                    HubUtils.padRight(String.format("%02d%s", index, value), 22, "#"), (char) 0x1C);
            transport.send(message);
        }

        /**
         * The value is sent as given, with no padding or length check.
         */
        @Override
        public void setLanguage(String value) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("1004", value, (char) 0x0B);
            transport.send(message);
        }

        /**
         * Returns the five-character code from the last 1030 frame, or null before one arrives or
         * after reset().
         */
        @Override
        public String getVersion() {
            return code;
        }

        @Override
        public String getSerial() {
            return label;
        }

        /**
         * Asks for sensor entries 00 to 09 one frame at a time. A ChannelException or
         * NoNumberException on any send stops the loop and leaves the earlier requests sent and
         * the list empty.
         */
        @Override
        public void load() throws ChannelException, NoNumberException {
            items.clear();
            char[] message;
            for (int i = 0; i < 10; i++) {
                message = HubUtils.buildPairFrame("1900", String.format("%02d", i), (char) '\b');
                transport.send(message);
            }

        }

        @Override
        public List getSensors() {
            return items;
        }

        @Override
        public void reset() {
            statusFrame = null;
            // A new array replaces the old one rather than refilling it, and is set back to all
            // '0', so every flag reads as off until the next 1020 frame.
            flags = new char[5];
            for (int i = 0; i < 5; i++)
                flags[i] = '0';
            code = null;
            label = null;
            items.clear();
        }

        @Override
        public void save() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("1200", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public void restart() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("1700", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public void reconnect() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("1300", "", (char) 0x06);
            transport.send(message);
        }

    }

    // Connessione GSM
    private class Gsm
            extends AbstractDevice implements GsmModem {

        /**
         * GSM modem state parsed from 30xx frames. id, name and address come from a 3010 frame;
         * level and the three status enums come from a 3030 frame. The status enums stay null
         * until the first 3030 frame.
         */
        private String id;
        private String name;
        private String address;
        /**
         * 99 stands for no signal, both at start and when the level field fails to parse;
         * getSignalLevel checks for it first.
         */
        private int level;
        private RegistrationStatus registrationStatus;
        private GprsStatus gprsStatus;
        private SimStatus simStatus;
        /**
         * Two numbers of up to 11 characters from a 3040 frame, with '#' removed; no getter in
         * this class returns them.
         */
        private String numberOne;
        private String numberTwo;
        private GsmListener listener;

        private Gsm(MessageSender gateway) {
            super(gateway);
            id = null;
            name = null;
            address = null;
            level = 99;
        }

        /**
         * Frames 3500 and 3200 carry no body data; they only trigger onSimChanged and onError2.
         */
        private void notifyRefresh() {
            if (listener != null)
                listener.onSimChanged();
        }

        private void notifyUpdate() {
            if (listener != null)
                listener.onError2();
        }

        private void readGsmIds(Frame frame) {
            // Three consecutive 20-byte UTF-8 fields at offsets 0, 20 and 40, so the body needs at
            // least 60 bytes. getOperatorName, getPhoneNumber and getImei return them.
            id = new String(frame.bodyBytes(), 0, 20, Charset.forName("UTF-8")).replace("#", "");
            name = new String(frame.bodyBytes(), 20, 20, Charset.forName("UTF-8")).replace("#", "");
            address = new String(frame.bodyBytes(), 40, 20, Charset.forName("UTF-8")).replace("#", "");
            if (listener != null)
                listener.onSignalChanged();
        }

        private void readGsmNames(Frame frame) {
            // These fields use the default charset, unlike the UTF-8 fields in readGsmIds.
            numberOne = new String(frame.bodyBytes(), 0, 11);
            numberOne = numberOne.replace("#", "");
            numberTwo = new String(frame.bodyBytes(), 11, 11);
            numberTwo = numberTwo.replace("#", "");
            if (listener != null)
                listener.onRegistrationChanged();
        }

        private void readGsmLevel(Frame frame) {
            char[] body = frame.getBody();
            try {
                // The first two characters form the level, for example "17" gives 17. A
                // non-numeric pair falls back to 99.
                level = Integer.parseInt(new String(body, 0, 2));
            } catch (Exception ex) {
                level = 99;
            }
            // Characters 2, 3 and 4 each map to one status through their enum's fromCode.
            registrationStatus = RegistrationStatus.fromCode(body[2]);
            gprsStatus = GprsStatus.fromCode(body[3]);
            simStatus = SimStatus.fromCode(body[4]);
            if (listener != null)
                listener.onReset();
        }

        @Override
        public void writeStatus(Frame frame) {
            String code = new String(frame.headerBytes());
            if (code.equals("3010"))
                readGsmIds(frame);
            else if (code.equals("3200"))
                notifyUpdate();
            else if (code.equals("3500"))
                notifyRefresh();
            else if (code.equals("3030"))
                readGsmLevel(frame);
            else if (code.equals("3040"))
                readGsmNames(frame);
        }

        @Override
        public void setPin(String pin) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3005", pin, (char) 0x0A);
            transport.send(message);
        }

        @Override
        public void sendSms(String text) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3002", text, (char) 0x0E);
            transport.send(message);
        }

        /**
         * Sends URL, user and password as three '#'-padded 20-character fields, 60 characters for
         * inputs within that width. There is no length check here, unlike setPassword.
         */
        @Override
        public void configureApn(String url, String user, String password) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3001",
                    HubUtils.padRight(url, 20, "#") + HubUtils.padRight(user, 20, "#")
                            + HubUtils.padRight(password, 20, "#"), (char) 0x42);
            transport.send(message);
        }

        /**
         * Clears the identity strings and sets the level back to 99. The status enums and the two
         * numbers keep their last values.
         */
        @Override
        public void reset() {
            id = null;
            name = null;
            address = null;
            level = 99;
        }

        @Override
        public void initialize() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3100", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public void addListener(GsmListener listener) {
            this.listener = listener;
        }

        @Override
        public String getPhoneNumber() {
            return name;
        }

        @Override
        public void reboot() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3300", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public String getImei() {
            return address;
        }

        /**
         * Compares level against the codes of the enum constants. Each band takes the name of the
         * level below its upper bound: a level at or below GSM_Low's code gives GSM_Bad, at or
         * below GSM_Good's code gives GSM_Low, and so on, and anything above GSM_Excellent's code
         * gives GSM_Excellent.
         */
        @Override
        public SignalLevel getSignalLevel() {
            // 99 means the modem reported no signal
            SignalLevel result;
            if (level != 99) {
                if (level <= SignalLevel.GSM_Low.getCode())
                    result = SignalLevel.GSM_Bad;
                else if (level <= SignalLevel.GSM_Good.getCode())
                    result = SignalLevel.GSM_Low;
                else if (level <= SignalLevel.GSM_Excellent.getCode())
                    result = SignalLevel.GSM_Good;
                else result = SignalLevel.GSM_Excellent;
            } else result = SignalLevel.GSM_No_Signal;
            return result;
        }

        @Override
        public String getOperatorName() {
            return id;
        }

        @Override
        public RegistrationStatus getRegistrationStatus() {
            return registrationStatus;
        }

        @Override
        public SimStatus getSimStatus() {
            return simStatus;
        }

        @Override
        public GprsStatus getGprsStatus() {
            return gprsStatus;
        }
    }

    // Notifiche
    private class Notify
            extends AbstractDevice implements RelayDevice {

        /**
         * Only set through isEnabledAt; while false, a 4100 frame is ignored instead of triggering
         * a list request.
         */
        private boolean notifyEnabled;
        /**
         * Set from a 4040 frame, created empty on demand by getState(), and set back to null by
         * reset().
         */
        private StatusRecord statusRecord;
        /**
         * Short names filled from 4030 replies at their own index; toggle() clears it before
         * requesting entries 00 to 09.
         */
        private List notifyItems;
        /**
         * Long texts filled from 4070 replies at their own index, returned by getRelays and
         * cleared only by closeRelay and reset().
         */
        private List notifyTexts;
        /**
         * Two-digit count from the last 4080 frame, or 0 after reset().
         */
        private int notifyCount;
        private RelayEventListener eventListener;
        private RelayChangeListener changeListener;

        private Notify(MessageSender gateway) {
            super(gateway);
            notifyEnabled = false;
            statusRecord = null;
            notifyItems = new ArrayList();
            notifyTexts = new ArrayList();
            notifyCount = 0;
            eventListener = null;
            changeListener = null;
        }

        /**
         * Reads a two-digit index and a 118-byte UTF-8 text with '#' removed, then inserts it at
         * that index. A bad index, a short body or an index past the list size is caught and
         * logged here, so the listener is not called.
         */
        private void readNotifyText(Frame frame) {
            try {
                int index = Integer.parseInt(new String(frame.bodyBytes(), 0, 2));
                String result = new String(frame.bodyBytes(), 2, 118, Charset.forName("UTF-8"));
                notifyTexts.add(index, result.replace("#", ""));
                if (eventListener != null)
                    eventListener.onOpen();
            } catch (Exception ex) {
                Log.e("HubNotify", ex.getMessage(), ex);
            }
        }

        /**
         * Same insert-at-index rule as readNotifyText, with a 20-byte field read in the default
         * charset. Failures are logged locally and onChange is skipped.
         */
        private void readNotifyItem(Frame frame) {
            try {
                int index = Integer.parseInt(new String(frame.bodyBytes(), 0, 2));
                String result = new String(frame.bodyBytes(), 2, 20).replace("#", "");
                notifyItems.add(index, result);
                if (changeListener != null)
                    changeListener.onChange();
            } catch (Exception ex) {
                Log.e("HubNotify", ex.getMessage(), ex);
            }
        }

        /**
         * The frame body is not read. The frame only acts as a trigger that sends a 4010 list
         * request, and send failures are logged.
         */
        private void readNotifyFlag(Frame frame) {
            try {
                if (notifyEnabled)
                    requestNotifyList();
            } catch (Exception ex) {
                Log.e("HubNotify", ex.getMessage(), ex);
            }
        }

        /**
         * A non-numeric count keeps the previous value and skips onPulse, since the exception is
         * caught before the listener call.
         */
        private void readNotifyCount(Frame frame) {
            try {
                notifyCount = Integer.parseInt(new String(frame.bodyBytes(), 0, 2));
                if (eventListener != null)
                    eventListener.onPulse();
            } catch (Exception ex) {
                Log.e("HubNotify", ex.getMessage(), ex);
            }
        }

        @Override
        public void writeStatus(Frame frame) {
            // 4040 and 4050 are handled inline: 4040 replaces the cached record before onClose,
            // and 4050 only signals onError.
            String code = new String(frame.headerBytes());
            if (code.equals("4100"))
                readNotifyFlag(frame);
            else if (code.equals("4030"))
                readNotifyItem(frame);
            else if (code.equals("4040")) {
                statusRecord = new StatusRecord(frame);
                if (eventListener != null)
                    eventListener.onClose();
            } else if (code.equals("4050")) {
                if (eventListener != null)
                    eventListener.onError();
            } else if (code.equals("4070"))
                readNotifyText(frame);
            else if (code.equals("4080"))
                readNotifyCount(frame);
        }

        /**
         * Requests one entry by two-digit index, for example 3 gives "03". Replies arrive later as
         * 4030 frames.
         */
        public void requestNotify(int index) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4300", String.format("%02d", index), (char) '\b');
            transport.send(message);
        }

        public void requestNotifyList() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4010", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public List getRelays() {
            return notifyTexts;
        }

        @Override
        public void open() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4006", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public void activate() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4400", "", (char) 0x06);
            transport.send(message);
        }

        @Override
        public void reset2() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4800", "", (char) 0x06);
            transport.send(message);
        }

        /**
         * Never returns null: if no record is cached, an empty StatusRecord is created and kept,
         * so later calls return that same object.
         */
        @Override
        public StatusRecord getState() {
            if (statusRecord == null) statusRecord = new StatusRecord();
            return statusRecord;
        }

        @Override
        public void pulse() throws ChannelException, NoNumberException {
            // statusRecord is null until a 4040 frame arrives or getState() creates one, and
            // reset() sets it back to null. getState() supplies an empty record in that state.
            char[] message = HubUtils.buildPairFrame("4004", getState().toString(), (char) 0x1C);
            transport.send(message);
        }

        @Override
        public void setLabel(String value, int index) throws ChannelException, NoNumberException, DeviceException {
            // Same 20-character limit and localized error as the main unit's setParameter, with
            // the same "%02d" index prefix padded to 22 characters.
            if (20 - value.length() < 0)
                throw new DeviceException(service.getHubController().getLocalizations().getString("err_sms_number_len"));
            char[] message = HubUtils.buildPairFrame("4003",
                    HubUtils.padRight(
                            String.format("%02d%s", index, value), 22, "#"), (char) 0x1C);
            transport.send(message);
        }

        /**
         * "%02d" gives two digits for 0 to 99; larger or negative values produce a longer payload.
         */
        @Override
        public void setDelay(int value) throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("4700",
                    String.format("%02d", value), (char) '\b');
            transport.send(message);
        }

        @Override
        public List getSensors() {
            return notifyItems;
        }

        @Override
        public void addEventListener(RelayEventListener listener) {
            eventListener = listener;
        }

        @Override
        public void removeChangeListener(RelayChangeListener listener) {
            if (changeListener == listener)
                changeListener = null;
        }

        @Override
        public void addChangeListener(RelayChangeListener listener) {
            changeListener = listener;
        }

        /**
         * Clears the item list and then requests indexes 00 to 09 so that 4030 replies fill it in
         * order. A send failure stops the loop and is logged, so later indexes are not requested.
         */
        @Override
        public void toggle() {
            try {
                notifyItems.clear();
                for (int index = 0; index < 10; index++)
                    requestNotify(index);
            } catch (Exception ex) {
                Log.e("HubNotify", ex.getMessage(), ex);
            }
        }

        /**
         * Acts as a setter that echoes its argument: it stores value and returns it.
         */
        @Override
        public boolean isEnabledAt(boolean value) {
            notifyEnabled = value;
            return notifyEnabled;
        }

        @Override
        public int getCount() {
            return notifyCount;
        }

        /**
         * Clears only the texts; the items, count and record keep their values.
         */
        @Override
        public void closeRelay() {
            notifyTexts.clear();
        }

        @Override
        public void reset() {
            notifyEnabled = false;
            statusRecord = null;
            notifyItems.clear();
            notifyTexts.clear();
            notifyCount = 0;
        }

    }

    // Servizio aggiuntivo
    private class Extra
            extends AbstractDevice implements Resettable {

        /**
         * Has no parsed state; it only sends the 3400 command. setConfig routes 304x frames here,
         * but writeStatus ignores them.
         */
        private Extra(MessageSender gateway) {
            super(gateway);
            enabled = true;
        }

        @Override
        public void reset3() throws ChannelException, NoNumberException {
            char[] message = HubUtils.buildPairFrame("3400", "", (char) 0x06);
            transport.send(message);
        }

        /**
         * Intentionally empty, so 304x frames have effect only through the GSM sub-device.
         */
        @Override
        public void writeStatus(Frame frame) {
        }

        @Override
        public void reset() {
        }

    }
}
