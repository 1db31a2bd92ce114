// Stand-in for a PortSat (ActivSat) portable satellite antenna on Bluetooth LE: answers the antenna's '$'-frames and its boot loader's F-frames from its own state; not the real antenna or its firmware.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An antenna whose flash holds its firmware (area 0x00, whose first ten bytes are the firmware
 * version it reports) and its satellite table (area 0x02: 48-byte records, record 0 the header with
 * the table version and the satellite count, record n satellite n, as the criteria file holds
 * them), plus a user list of satellite numbers, a custom satellite, alarm and quick-search
 * switches, smart search settings, a language and a serial number. Each request is answered from
 * these fields and each write changes them; a command that moves the antenna is followed by its
 * new status, as the antenna reports a change. Its boot loader erases an area, fills a page buffer
 * 64 bytes at a time, reports the buffer's CRC-8 and programs it into a page.
 */
public class PSatStandIn extends FrameStandIn {
    public static final String[][] SATELLITES = {
        {"019.2E", "ASTRA 1"}, {"013.0E", "HOT BIRD"}, {"028.2E", "ASTRA 2"}, {"023.5E", "ASTRA 3"},
        {"016.0E", "EUTELSAT 16"}, {"009.0E", "EUTELSAT 9"}, {"007.0E", "EUTELSAT 7"}, {"005.0E", "ASTRA 4"},
        {"000.8W", "THOR"}, {"005.0W", "EUTELSAT 5W"}, {"030.0W", "HISPASAT"}, {"042.0E", "TURKSAT"},
        {"003.1E", "EUTELSAT 3B"}, {"010.0E", "EUTELSAT 10"}, {"021.5E", "EUTELSAT 21"}, {"036.0E", "EUTELSAT 36"},
        {"039.0E", "HELLAS SAT"}, {"007.0W", "NILESAT"}, {"015.0W", "TELSTAR 12"}, {"031.5E", "ASTRA 5"}};
    public static final int ST_FOUND = 0x06, ST_PARKED = 0x0B, ST_MANUAL = 0x0D;
    public static final int PAGE_SIZE = 256, PAGES = 4;
    static final int[] AREAS = {0x00, 0x02};

    // flash[0]: firmware, flash[1]: satellite table
    public final byte[][] flash = {new byte[PAGE_SIZE * PAGES], new byte[PAGE_SIZE * PAGES]};
    public int listId;
    public final List<Integer> list = new ArrayList<>();
    public String customKey = "000.0E";
    public byte[] customSlot = slot(21);
    public boolean alarm;
    public boolean quickSearch;
    // smart search: on/off, configuration number, channels A-D
    public String smart;
    public String language;
    public String serial = "PS00000001";
    // antenna: state (hex code of the status reply), its alarm or error code, satellite shown,
    // manual position and moves
    public int state = ST_PARKED;
    public int code;
    public String satName = "";
    public String satOrbit = "";
    public int azimuth = 180;
    public int elevation = 30;
    public final List<String> moves = new ArrayList<>();
    public int factoryResets;
    public int bootEnds;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] lastBootReply = new byte[8];

    public PSatStandIn() {
        super("ActivSat-0001", "AA:BB:CC:DD:EE:30", "ActivSat", "U");
        Arrays.fill(flash[0], (byte) 0xFF);
        System.arraycopy(ascii("P2U01#0140"), 0, flash[0], 0, 10);
        Arrays.fill(flash[1], (byte) 0xFF);
        setCriteria("CRIT0102");
        factoryDefaults();
    }

    private void factoryDefaults() {
        alarm = false;
        quickSearch = false;
        smart = "000000.0E000.0E000.0E000.0E";
        language = "en-GB";
        listId = 0;
        list.clear();
        for (int i = 1; i <= 4; i++) list.add(i);
    }

    /** Writes the table of SATELLITES under the given version, as the served criteria file holds it. */
    public void setCriteria(String version) {
        ByteBuffer table = ByteBuffer.wrap(flash[1]).order(ByteOrder.LITTLE_ENDIAN);
        table.put(ascii(version)).put(ascii("00")).put(new byte[] {1, 2, 3, 4, 5, 6}).put(ascii("BABO"));
        table.putShort((short) SATELLITES.length).put(Arrays.copyOf(ascii("SATELLITE TABLE"), 26));
        for (int i = 1; i <= SATELLITES.length; i++) {
            table.put(ascii(SATELLITES[i - 1][0])).put(Arrays.copyOf(ascii(SATELLITES[i - 1][1]), 12)).put(ascii("00"));
            table.put(slot(i)).put(slot(i + 20));
        }
    }

    public String firmwareVersion() {
        return new String(flash[0], 0, 10, StandardCharsets.ISO_8859_1);
    }

    public String criteriaVersion() {
        return new String(flash[1], 0, 8, StandardCharsets.ISO_8859_1);
    }

    /** Record n of the satellite table. */
    private byte[] record(int n) {
        return Arrays.copyOfRange(flash[1], 48 * n, 48 * (n + 1));
    }

    /** A popup the antenna shows on the phone (00N0): seconds, then the text. */
    public void popup(String text, int seconds) {
        reply("00N0", ascii(pad(String.format("%03d", seconds) + text, 120, '#')));
    }

    @Override
    protected void onModeCommand(int value) {
        // Status mode only changes where the phone routes the frames; they go on as frames.
    }

    @Override
    protected void onFrame(String code, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        switch (code) {
            case "0100": reply("0010", Arrays.copyOf(flash[0], 10)); break;
            case "0300": reply("0030", Arrays.copyOf(flash[1], 8)); break;
            case "0400": criteriaReply(Integer.parseInt(text.substring(0, 2))); break;
            case "0500": listReply(); break;
            case "0600": reply("0060", ascii(alarm ? "1" : "0")); break;
            case "0700": reply("0070", ascii(quickSearch ? "11" : "01")); break;
            case "0800": reply("0080", ascii(smart)); break;
            case "0900": reply("0090", ascii(language)); break;
            case "0B00": statusReply(); break;
            case "0F00": reply("00F0", concat(ascii(customKey), customSlot)); break;
            case "0R00": reply("00R0", ascii(serial)); break;
            case "0004": System.arraycopy(body, 2, flash[1], 48 * Integer.parseInt(text.substring(0, 2)), 48); break;
            case "0005": writeList(text); break;
            case "0006": alarm = text.startsWith("1"); break;
            case "0007": quickSearch = text.startsWith("1"); break;
            case "0008": smart = text; break;
            case "0009": language = text; break;
            case "000A": factoryResets++; factoryDefaults(); break;
            case "000C": command(text); break;
            case "000D": move(text); break;
            case "000F": customKey = text.substring(0, 6); customSlot = Arrays.copyOfRange(body, 6, 20); break;
            case "000R": serial = text; break;
            default: bootFrame(code, body);
        }
    }

    private void criteriaReply(int index) {
        if (index <= (flash[1][20] & 0xFF)) reply("0040", concat(ascii(String.format("%02d", index)), record(index)));
    }

    /** List number, count and the satellite numbers, padded with "01" to the reply's 82 chars. */
    private void listReply() {
        StringBuilder b = new StringBuilder(String.format("%02d%02d", listId, list.size()));
        for (int sat : list) b.append(String.format("%02d", sat));
        while (b.length() < 82) b.append("01");
        reply("0050", ascii(b.substring(0, 82)));
    }

    private void writeList(String text) {
        listId = Integer.parseInt(text.substring(0, 2));
        int count = Integer.parseInt(text.substring(2, 4));
        list.clear();
        for (int i = 0; i < count && 6 + 2 * i <= text.length(); i++) {
            list.add(Integer.parseInt(text.substring(4 + 2 * i, 6 + 2 * i)));
        }
    }

    private void statusReply() {
        reply("00B0", ascii(String.format("%02X%02d%s%s", state, code, pad(satName, 12, '#'), pad(satOrbit, 6, '#'))));
    }

    /** 000C: 1 open (finds the satellite shown last, else the first of the list), 0 close, 4 go to satellite NN, 5 the custom one. */
    private void command(String text) {
        switch (text.charAt(0)) {
            case '1': showSatellite(satName.isEmpty() ? list.get(0) : -1); break;
            case '0': state = ST_PARKED; satName = ""; satOrbit = ""; break;
            case '4': showSatellite(Integer.parseInt(text.substring(9, 11))); break;
            case '5': state = ST_FOUND; satName = "CUSTOM"; satOrbit = customKey; break;
            default: return;
        }
        statusReply();
    }

    private void showSatellite(int index) {
        state = ST_FOUND;
        if (index < 0) return;
        byte[] record = record(index);
        satOrbit = new String(record, 0, 6, StandardCharsets.ISO_8859_1);
        satName = new String(record, 6, 12, StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    /** 000D: direction 1-4 (up, down, left, right) and a 4-digit step, or "001" to stop. */
    private void move(String text) {
        if (text.equals("001")) {
            moves.add("stop");
        } else {
            int step = Integer.parseInt(text.substring(1, 5));
            String[] names = {"up", "down", "left", "right"};
            int dir = text.charAt(0) - '1';
            moves.add(names[dir] + " " + step);
            if (dir < 2) elevation += dir == 0 ? step : -step;
            else azimuth += dir == 3 ? step : -step;
            state = ST_MANUAL;
        }
        statusReply();
    }

    // Boot loader: F100 identify, F200 area geometry, FFA7 erase, FFA3 clear the page buffer, F500
    // 64 bytes into it, FFA4 its CRC-8, FFA5 program it into a page, F300 end, F400 the last answer again.
    private void bootFrame(String code, byte[] body) {
        switch (code) {
            case "F100": reply("F010", new byte[] {'P', 2, 'U', 0, 1, 0, (byte) AREAS.length, 0}); break;
            case "F200":
                reply("F020", new byte[] {(byte) AREAS[body[0]], 0, (byte) PAGE_SIZE, (byte) (PAGE_SIZE >> 8), PAGES, 0, 0, 0});
                break;
            case "FFA7": Arrays.fill(flash[area(body[0])], (byte) 0xFF); bootReply(0xA7, body[0], 0); break;
            case "FFA3": buffer.reset(); bootReply(0xA3, 0, 0); break;
            case "F500": buffer.write(body, 0, body.length); break;
            case "FFA4": bootReply(0xA4, AutoSatStandIn.crc8(buffer.toByteArray()), 0); break;
            case "FFA5": {
                int page = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
                byte[] data = buffer.toByteArray();
                System.arraycopy(data, 0, flash[area(body[0])], page * PAGE_SIZE, Math.min(data.length, PAGE_SIZE));
                bootReply(0xA5, body[0], page);
                break;
            }
            case "F400": reply("F040", lastBootReply); break;
            case "F300": bootEnds++; break;
            default: break;
        }
    }

    private static int area(int code) {
        return code == AREAS[0] ? 0 : 1;
    }

    private void bootReply(int command, int code, int page) {
        lastBootReply = new byte[] {(byte) command, 0x38, (byte) code, (byte) page, (byte) (page >> 8), 0, 0, 0};
        reply("F040", lastBootReply);
    }

    private static byte[] slot(int i) {
        ByteBuffer slot = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        slot.putShort((short) (150 + i * 7)).putShort((short) (30 + i)).putShort((short) 60).putShort((short) 1);
        slot.putShort((short) 20).putShort((short) i).put(ascii("HV"));
        return slot.array();
    }

    private static String pad(String s, int length, char fill) {
        StringBuilder b = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (b.length() < length) b.append(fill);
        return b.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
