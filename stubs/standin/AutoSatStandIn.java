// Stand-in for an AutoSat (FlatSat) motorised satellite antenna on Bluetooth LE: answers the antenna's '$'-frames and its boot loader's F-frames from its own state; not the real antenna or its firmware.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An antenna with a satellite database (48-byte records: record 0 is the header with the database
 * version and the satellite count, record n the satellite n), a user list of those satellites, a
 * custom satellite (99), elevation limits, a smart/DiSEqC configuration and a smart lock. A request
 * "0n00" is answered with "00n0" from these fields, a write "000n" changes them; a command that
 * moves the antenna is followed by its new status, as the antenna reports a change. Its flash holds
 * four areas (0x00 and 0x01 firmware, 0x02 the database, 0x03 spare); the firmware version it
 * reports is the first ten bytes of area 0x00, and the boot loader's F-frames erase, fill, check
 * and program those areas page by page.
 */
public class AutoSatStandIn extends FrameStandIn {
    public static final int PAGE_SIZE = 256;
    static final int[] PAGES = {2, 1, 2, 1};
    static final String[][] SATELLITES = {{"019.2E", "ASTRA 1KR"}, {"013.0E", "HOTBIRD 13"}, {"028.2E", "ASTRA 2E"},
            {"023.5E", "ASTRA 3B"}, {"016.0E", "EUTELSAT 16"}, {"005.0W", "EUTELSAT 5W"}};

    public final byte[][] flash = new byte[PAGES.length][];
    public String language;
    public String serial = "AS12345678";
    public int state = 11;               // parked down
    public int alarm = -1;
    public int error = -1;
    public int satellite = 1;            // the satellite the antenna points at
    public int voltage = 126;            // tenths of a volt
    public int listId;
    public final List<Integer> userList = new ArrayList<>();
    public String customKey;
    public byte[] customSlot;
    public String limits;                // closed and open elevation, "%03d%03d"
    public String smart;                 // active flag, configuration, four orbits
    public String lock;                  // code and lock flag ("0" unlocked)
    public final List<String> moves = new ArrayList<>();
    public boolean bootLoader;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] lastBootReply = new byte[8];

    /** A unit with firmware P1-U01 and database CR000105. */
    public AutoSatStandIn() {
        this(1, "CR000105");
    }

    /** A unit with firmware P1-U0n and the given database version. */
    public AutoSatStandIn(int firmware, String databaseVersion) {
        super("FlatSat-0042", "AA:BB:CC:DD:EE:21", "FlatSat", "U");
        flash[0] = image("P\u0001U\u0000" + (char) firmware + "#0101", PAGES[0]);
        flash[1] = image("", PAGES[1]);
        flash[2] = image("", PAGES[2]);
        flash[3] = image("", PAGES[3]);
        System.arraycopy(database(databaseVersion), 0, flash[2], 0, 48 * (SATELLITES.length + 1));
        factoryDefaults();
    }

    /** The settings a factory reset brings back. */
    private void factoryDefaults() {
        language = "en-GB";
        listId = 0;
        userList.clear();
        userList.addAll(Arrays.asList(1, 2, 3, 4));
        customKey = "000.0E";
        customSlot = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000##".getBytes(StandardCharsets.ISO_8859_1);
        limits = "010085";
        smart = "001000.0E000.0E000.0E000.0E";
        lock = "SL010";
    }

    private static byte[] image(String start, int pages) {
        byte[] data = new byte[pages * PAGE_SIZE];
        Arrays.fill(data, (byte) 0xFF);
        byte[] head = start.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    /** A database of SATELLITES under the given 8-character version. */
    private static byte[] database(String version) {
        byte[] db = new byte[48 * (SATELLITES.length + 1)];
        put(db, 0, version + "00");
        db[20] = (byte) SATELLITES.length;
        put(db, 22, "SATELLITE DATABASE########");
        for (int n = 1; n <= SATELLITES.length; n++) {
            put(db, 48 * n, SATELLITES[n - 1][0]);
            put(db, 48 * n + 6, SATELLITES[n - 1][1]);
            put(db, 48 * n + 18, "00");
        }
        return db;
    }

    private static void put(byte[] to, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, to, at, b.length);
    }

    private static String text(byte[] b, int from, int length) {
        return new String(b, from, length, StandardCharsets.ISO_8859_1);
    }

    private static String pad(String s, int length) {
        StringBuilder b = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (b.length() < length) b.append('#');
        return b.toString();
    }

    /** Record n of the database (48 bytes), or null past its end. */
    private byte[] record(int n) {
        if (48 * (n + 1) > flash[2].length) return null;
        return Arrays.copyOfRange(flash[2], 48 * n, 48 * (n + 1));
    }

    public int satelliteCount() {
        return flash[2][20] & 0xFF;
    }

    public String databaseVersion() {
        return text(flash[2], 0, 8);
    }

    public String firmwareVersion() {
        return "" + (char) flash[0][0] + flash[0][1] + "-" + (char) flash[0][2] + flash[0][3] + flash[0][4];
    }

    /** Shows a message on the phone for the given seconds, as the antenna does (00N0). */
    public void popup(int seconds, String message) {
        reply("00N0", ascii(String.format("%03d", seconds) + pad(message, 117)));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private void sendStatus() {
        String value = "00", name = "", orbit = "";
        if (state == 14) value = String.format("%02d", alarm);
        else if (state == 10) value = String.format("%02d", error);
        else if (state >= 4 && state <= 7) {
            value = String.format("%02d", satellite);
            if (satellite == 99) {
                name = "CUSTOM";
                orbit = customKey;
            } else {
                byte[] r = record(satellite);
                name = text(r, 6, 12).replace("\u0000", "");
                orbit = text(r, 0, 6);
            }
        }
        reply("00B0", ascii(String.format("%02X", state) + value + pad(name, 12) + pad(orbit, 6)));
    }

    @Override
    protected void onModeCommand(int value) {
        // Status mode only routes the frames inside the app; the antenna keeps taking frames.
    }

    @Override
    protected void onFrame(String code, byte[] body) {
        if (code.charAt(0) == 'F') {
            bootFrame(code, body);
            return;
        }
        switch (code) {
            case "0100": reply("0010", Arrays.copyOf(flash[0], 10)); break;
            case "0300": reply("0030", Arrays.copyOf(flash[2], 8)); break;
            case "0B00": sendStatus(); break;
            case "0P00": reply("00P0", ascii(String.format("00%03d", voltage))); break;
            case "0900": reply("0090", ascii(language)); break;
            case "0R00": reply("00R0", ascii(serial)); break;
            case "0O00": reply("00O0", ascii(limits)); break;
            case "0800": reply("0080", ascii(smart)); break;
            case "0Q00": reply("00Q0", ascii(lock)); break;
            case "0500": {
                StringBuilder b = new StringBuilder(String.format("%02d%02d", listId, userList.size()));
                for (int n : userList) b.append(String.format("%02d", n));
                while (b.length() < 82) b.append("01");
                reply("0050", ascii(b.toString()));
                break;
            }
            case "0400": {
                int n = Integer.parseInt(text(body, 0, 2));
                byte[] r = record(n);
                if (r != null) {
                    byte[] out = new byte[50];
                    put(out, 0, String.format("%02d", n));
                    System.arraycopy(r, 0, out, 2, 48);
                    reply("0040", out);
                }
                break;
            }
            case "0F00": {
                byte[] out = new byte[20];
                put(out, 0, customKey);
                System.arraycopy(customSlot, 0, out, 6, 14);
                reply("00F0", out);
                break;
            }
            case "000C": antennaCommand(text(body, 0, body.length)); break;
            case "000D": moves.add(text(body, 0, body.length)); state = 13; sendStatus(); break;
            case "0009": language = text(body, 0, 5); break;
            case "000R": serial = text(body, 0, 10); break;
            case "000O": limits = text(body, 0, 6); break;
            case "0008": smart = text(body, 0, 27); break;
            case "000Q": lock = text(body, 0, 5); break;
            case "000F": customKey = text(body, 0, 6); customSlot = Arrays.copyOfRange(body, 6, 20); break;
            case "000A": factoryDefaults(); break;
            case "0200": bootLoader = true; break;
            case "0005": {
                String s = text(body, 0, body.length);
                listId = Integer.parseInt(s.substring(0, 2));
                int count = Integer.parseInt(s.substring(2, 4));
                userList.clear();
                // The list keeps only satellites its database has.
                for (int i = 0; i < count && 6 + 2 * i <= s.length(); i++) {
                    int n = Integer.parseInt(s.substring(4 + 2 * i, 6 + 2 * i));
                    if (n >= 1 && n <= satelliteCount()) userList.add(n);
                }
                break;
            }
            case "0004": {
                int n = Integer.parseInt(text(body, 0, 2));
                if (48 * (n + 1) > flash[2].length) flash[2] = Arrays.copyOf(flash[2], 48 * (n + 1));
                System.arraycopy(body, 2, flash[2], 48 * n, 48);
                break;
            }
            default:
                break;
        }
    }

    /** 000C: 1 open, 0 close, 4 point at satellite NN, 5 point at the custom satellite. */
    private void antennaCommand(String command) {
        switch (command.charAt(0)) {
            case '1': state = 6; break;
            case '0': state = 11; break;
            case '4': satellite = Integer.parseInt(command.substring(9, 11)); state = 6; break;
            case '5': satellite = 99; state = 6; break;
            default: return;
        }
        sendStatus();
    }

    // Boot loader: F100 identify, F200 area geometry, FFA7 erase, FFA3 clear the page buffer, F500
    // 64 bytes into it, FFA4 its CRC-8, FFA5 program it into a page, F300 end, F400 the last answer again.
    private void bootFrame(String code, byte[] body) {
        switch (code) {
            case "F100":
                bootLoader = true;
                reply("F010", new byte[]{'B', 1, '0', 1, 0, 0, (byte) PAGES.length, 0});
                break;
            case "F200": {
                int area = body[0];
                reply("F020", new byte[]{(byte) area, 0, (byte) PAGE_SIZE, (byte) (PAGE_SIZE >> 8), (byte) PAGES[area], 0, 0, 0});
                break;
            }
            case "FFA7":
                Arrays.fill(flash[body[0]], (byte) 0xFF);
                bootReply(0xA7, body[0], 0);
                break;
            case "FFA3":
                buffer.reset();
                bootReply(0xA3, 0, 0);
                break;
            case "F500":
                buffer.write(body, 0, body.length);
                break;
            case "FFA4":
                bootReply(0xA4, crc8(buffer.toByteArray()), 0);
                break;
            case "FFA5": {
                int area = body[0], page = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
                byte[] data = buffer.toByteArray();
                System.arraycopy(data, 0, flash[area], page * PAGE_SIZE, Math.min(data.length, PAGE_SIZE));
                bootReply(0xA5, area, page);
                break;
            }
            case "F400":
                reply("F040", lastBootReply);
                break;
            case "F300":
                bootLoader = false;
                break;
            default:
                break;
        }
    }

    private void bootReply(int command, int code, int length) {
        lastBootReply = new byte[]{(byte) command, 0x38, (byte) code, (byte) length, (byte) (length >> 8), 0, 0, 0};
        reply("F040", lastBootReply);
    }

    /** CRC-8, reflected, polynomial 0xC8, from 0. */
    static int crc8(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            int bits = value;
            for (int i = 0; i < 8; i++) {
                int mix = (crc ^ bits) & 1;
                crc >>>= 1;
                if (mix == 1) crc ^= 0xC8;
                bits >>>= 1;
            }
        }
        return crc;
    }
}
