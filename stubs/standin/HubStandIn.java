// Stand-in for a TelecoHub hub on Bluetooth LE: answers the hub's '$'-frames from its own state and its boot loader's byte steps; not the real hub or its firmware.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hub with antenna, air conditioner, generator and battery attached, two inputs and two outputs,
 * a GSM modem and an alarm list. Each request frame is answered from the fields below and each
 * write frame changes them; a command to a device is followed by that device's new status, as the
 * hub reports a change. In byte mode it is the boot loader: it takes the 0x00 sync, the speed
 * command, the RAM loader and then command, data and password packets, erases and programs its
 * flash, and acknowledges each step (0x55) or answers a BSL error code.
 */
public class HubStandIn extends FrameStandIn {
    // hub: firmware letter/major/minor, model letter/number, hardware major/minor
    public char firmwareLetter = 'U';
    public int firmwareMajor = 1;
    public int firmwareMinor = 0;
    public char modelLetter = 'H';
    public int modelNumber = 0;
    public String hardware = "0102";
    public String modules = "11101";
    public String language = "en-GB";
    public String smsNumber = "+390000000009";
    public final String[] gsmPhones = new String[10];
    public final String[] notifyPhones = new String[10];
    // GSM modem
    public String apn = "internet.example";
    public String apnUser = "user";
    public String apnPassword = "secret";
    public int signal = 17;
    public boolean gprs = true;
    public String simPin = "1234";
    public String simPuk = "12345678";
    public char simStatus = '0';
    public String latitude = "45.46420";
    public String longitude = "9.19000";
    // inputs/outputs: [0] in 0, [1] in 1, [2] out 0, [3] out 1
    public final String[][] ioNames = new String[4][];
    public final boolean[] ioActive = new boolean[4];
    public int auxVoltage = 126;
    // alarms: configuration record (22 chars), texts
    public String alarmConfig = "1Rf00000000R1190000020";
    public final List<String> alarms = new ArrayList<>();
    // antenna
    public char antennaState = 0x42;
    public String satellite = "ASTRA 19E";
    public String antennaModel = "S85";
    public final List<String> antennaMoves = new ArrayList<>();
    // generator, air conditioner, battery
    public boolean generatorRunning;
    public boolean generatorAuto;
    public int generatorVoltage = 132;
    public int roomTemperature = 27;
    public int setpoint = 24;
    public char fan = '4';
    public char climaMode = '0';
    public int charge = 85;
    public int batteryVoltage = 128;
    public int batteryCurrent = -45;
    // boot loader: a protected flash refuses the session header (0xF8); the loader received;
    // the programmed 256-byte blocks by address
    public boolean flashProtected;
    public byte[] loader;
    public final Map<Integer, byte[]> flash = new HashMap<>();

    private final List<int[]> erased = new ArrayList<>();
    private final ByteArrayOutputStream bsl = new ByteArrayOutputStream();
    private int bslStep;
    private int blockAddress;

    public HubStandIn() {
        super("TelecoHUB-0001", "AA:BB:CC:DD:EE:10", "TelecoHUB", "U");
        for (int i = 0; i < 10; i++) {
            gsmPhones[i] = i == 0 ? "+390000000001" : "";
            notifyPhones[i] = i == 0 ? "+390000000002" : "";
        }
        ioNames[0] = new String[]{"Door", "Closed", "Open", "", "", "01", "02"};
        ioNames[1] = new String[]{"Window", "Closed", "Open", "", "", "03", "04"};
        ioNames[2] = new String[]{"Light", "Off", "On", "Off", "On", "05", "06"};
        ioNames[3] = new String[]{"Pump", "Off", "On", "Stop", "Run", "07", "08"};
        alarms.add("Door opened");
    }

    /** A new alarm: kept in the list and flagged to the app (4100), which asks for the list. */
    public void raiseAlarm(String text) {
        alarms.add(text);
        reply("4100", new byte[0]);
    }

    /** A message for the phone's screen (1050), to be shown for the given seconds. */
    public void popup(int seconds, String text) {
        reply("1050", String.format("%03d", seconds) + pad(text, 117));
    }

    @Override
    protected void onFrame(String code, byte[] data) {
        String body = new String(data, StandardCharsets.ISO_8859_1);
        switch (code) {
            case "1100":
                reply("1010", "" + firmwareLetter + (char) firmwareMajor + (char) firmwareMinor + modelLetter
                        + (char) modelNumber + '#' + hardware);
                break;
            case "1200":
                reply("1020", modules);
                break;
            case "1300":
                reply("1030", language);
                break;
            case "1700":
                reply("1070", pad(smsNumber, 20));
                break;
            case "1900":
                reply("1090", body + pad(gsmPhones[index(body)], 20));
                break;
            case "1004":
                language = body;
                break;
            case "1007":
                smsNumber = strip(body);
                break;
            case "1009":
                gsmPhones[index(body)] = strip(body.substring(2));
                break;
            case "2100":
                replyIoNames(io(body));
                break;
            case "2200":
                if (body.startsWith("!")) {
                    for (int i = 0; i < 4; i++) replyIoState(i);
                } else {
                    replyIoState(io(body));
                }
                break;
            case "2300":
                reply("2030", String.format("%03d", auxVoltage));
                break;
            case "2001":
                for (int i = 0; i < 7; i++) {
                    int at = i < 5 ? 2 + 12 * i : 62 + 2 * (i - 5);
                    ioNames[io(body)][i] = strip(body.substring(at, at + (i < 5 ? 12 : 2)));
                }
                break;
            case "2002":
                ioActive[io(body)] = body.charAt(2) == '1';
                replyIoState(io(body));
                break;
            case "3100":
                reply("3010", pad(apn, 20) + pad(apnUser, 20) + pad(apnPassword, 20));
                break;
            case "3001":
                apn = strip(body.substring(0, 20));
                apnUser = strip(body.substring(20, 40));
                apnPassword = strip(body.substring(40, 60));
                break;
            case "3300":
                reply("3030", String.format("%02d%c%c%c", simStatus == '0' ? signal : 99, simStatus == '0' ? '1' : '0',
                        gprs && simStatus == '0' ? '1' : '0', simStatus));
                if (simStatus == '1') reply("3500", "");
                if (simStatus == '2') reply("3200", "");
                break;
            case "3005":
                if (simStatus == '1' && body.equals(simPin)) simStatus = '0';
                break;
            case "3002":
                if (simStatus == '2' && body.equals(simPuk)) simStatus = '0';
                break;
            case "3400":
                reply("3040", pad(latitude, 11) + pad(longitude, 11));
                break;
            case "4300":
                reply("4030", body + pad(notifyPhones[index(body)], 20));
                break;
            case "4003":
                notifyPhones[index(body)] = strip(body.substring(2));
                break;
            case "4400":
                reply("4040", alarmConfig);
                break;
            case "4004":
                alarmConfig = body;
                break;
            case "4700":
                if (index(body) < alarms.size()) reply("4070", body + pad(alarms.get(index(body)), 118));
                break;
            case "4800":
                reply("4080", String.format("%02d", alarms.size()));
                break;
            case "4006":
                alarms.clear();
                break;
            case "4010":
                reply("4050", "");
                break;
            case "5100":
                reply("5010", "\nS\u0001\u00020" + "1B#");
                break;
            case "5200":
                replyAntenna();
                break;
            case "5003":
                antennaState = body.equals("1") ? (char) 0x36 : (char) 0x42;
                replyAntenna();
                break;
            case "5004":
                antennaState = body.equals("001") ? (char) 0x44 : antennaState;
                if (!body.equals("001")) antennaMoves.add(body);
                replyAntenna();
                break;
            case "6100":
                reply("6010", "\u0001\u0002##\u0003\u0004##");
                break;
            case "6200":
                replyGenerator();
                reply("6060", String.format("%05d%05d", generatorRunning ? generatorVoltage * 10 : 0, generatorRunning ? 45 : 0));
                break;
            case "6003":
                generatorRunning = body.equals("1");
                replyGenerator();
                break;
            case "6004":
                generatorAuto = body.equals("1");
                replyGenerator();
                break;
            case "7200":
                replyClima();
                break;
            case "7003":
                setpoint = Integer.parseInt(body.substring(0, 2));
                fan = body.charAt(2);
                climaMode = body.charAt(3);
                replyClima();
                break;
            case "8100":
                reply("8010", "HW01FW02");
                break;
            case "8200":
                reply("8020", String.format("00%03d%03d%c%04d%c%02d", charge, batteryVoltage, batteryCurrent < 0 ? 'D' : 'C',
                        Math.abs(batteryCurrent), batteryCurrent < 0 ? 'N' : 'P', Math.abs(batteryVoltage * batteryCurrent / 1000)));
                break;
            default:
                break;
        }
    }

    private void reply(String code, String body) {
        reply(code, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void replyIoNames(int io) {
        StringBuilder names = new StringBuilder().append(io < 2 ? '0' : '1').append(io % 2);
        for (int i = 0; i < 7; i++) names.append(pad(ioNames[io][i], i < 5 ? 12 : 2));
        reply("2010", names.toString());
    }

    private void replyIoState(int io) {
        reply("2020", "" + (io < 2 ? '0' : '1') + (io % 2) + (ioActive[io] ? '1' : '0'));
    }

    private void replyAntenna() {
        reply("5020", antennaState + "99" + pad(satellite, 12) + pad(antennaModel, 4));
    }

    private void replyGenerator() {
        reply("6020", "" + (generatorRunning ? '3' : '1') + (generatorAuto ? '1' : '0') + '0'
                + String.format("%03d", generatorRunning ? generatorVoltage : 0) + "00000");
    }

    private void replyClima() {
        reply("7020", String.format("%02d%02d%c%c00", roomTemperature, setpoint, fan, climaMode));
    }

    /** The point a "<direction><index>" body names: inputs first, then outputs. */
    private static int io(String body) {
        return (body.charAt(0) == '1' ? 2 : 0) + (body.charAt(1) - '0');
    }

    private static int index(String body) {
        return Integer.parseInt(body.substring(0, 2));
    }

    private static String pad(String value, int width) {
        StringBuilder padded = new StringBuilder(value.length() > width ? value.substring(0, width) : value);
        while (padded.length() < width) padded.append('#');
        return padded.toString();
    }

    private static String strip(String value) {
        return value.replace("#", "");
    }

    @Override
    protected void onModeCommand(int value) {
        super.onModeCommand(value);
        bsl.reset();
        bslStep = 0;
    }

    /** Boot loader steps: sync 0x00 -> 0xD5, speed command -> 0x01, 0x1000 loader bytes -> 0x01, then packets. */
    @Override
    protected void onBytes(byte[] data) {
        bsl.write(data, 0, data.length);
        byte[] in = bsl.toByteArray();
        int used = 0;
        while (used < in.length) {
            int need = bslStep == 0 ? 1 : bslStep == 1 ? 4 : bslStep == 2 ? 0x1000 : in[used] == 0x01 ? 264 : 16;
            if (in.length - used < need) break;
            byte[] packet = new byte[need];
            System.arraycopy(in, used, packet, 0, need);
            used += need;
            if (bslStep == 0) {
                bslStep = 1;
                sendBytes(new byte[]{(byte) 0xD5});
            } else if (bslStep == 1) {
                bslStep = 2;
                sendBytes(new byte[]{0x01});
            } else if (bslStep == 2) {
                bslStep = 3;
                loader = packet;
                sendBytes(new byte[]{0x01});
            } else {
                sendBytes(new byte[]{packet(packet)});
            }
        }
        bsl.reset();
        bsl.write(in, used, in.length - used);
    }

    /** A command (0x00), data (0x01) or password (0x02) packet: 0x55, or the BSL error code it causes. */
    private byte packet(byte[] packet) {
        byte checksum = 0;
        for (int i = 1; i < packet.length - 1; i++) checksum ^= packet[i];
        if (checksum != packet[packet.length - 1]) return (byte) 0xFD;
        if (packet[0] == 0x01) {
            if (!isErased(blockAddress)) return (byte) 0xFA;
            byte[] block = new byte[256];
            System.arraycopy(packet, 2, block, 0, 256);
            flash.put(blockAddress, block);
            blockAddress += 256;
            return 0x55;
        }
        if (packet[0] != 0x00) return packet[0] == 0x02 ? (byte) 0x55 : (byte) 0xFF;
        int address = word(packet, 2);
        switch (packet[1]) {
            case 0x00:
                blockAddress = address;
                return isErased(address) ? (byte) 0x55 : (byte) 0xFC;
            case 0x03:
                erased.add(new int[]{address, address + word(packet, 6)});
                flash.keySet().removeIf(a -> a >= address && a < address + word(packet, 6));
                return 0x55;
            case 0x04:
                return flashProtected ? (byte) 0xF8 : (byte) 0x55;
            default:
                return (byte) 0xFF;
        }
    }

    private boolean isErased(int address) {
        for (int[] range : erased) {
            if (address >= range[0] && address < range[1]) return true;
        }
        return false;
    }

    private static int word(byte[] packet, int at) {
        return (packet[at] & 0xFF) << 24 | (packet[at + 1] & 0xFF) << 16 | (packet[at + 2] & 0xFF) << 8 | (packet[at + 3] & 0xFF);
    }
}
