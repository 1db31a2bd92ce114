/*
 * Static helpers for the app, holding no state of their own. Satellite pointing math passes a
 * satellite position text such as "019.2E" through adjustLongitude and scaleByRadius, then
 * converts the trigonometry back with SatelliteConstants.degreesPerRadian. Serial frames come from
 * buildFrame (byte) or buildCharFrame (char), which share one layout: '$', length, four header
 * units, command, XOR checksum, carriage return. Hex and byte converters feed and read those
 * frames, alongside CRC-16. The rest builds AlertDialogs and input dialogs, reads and unzips
 * files, posts usage logs on a background thread and switches widgets between enabled and disabled
 * looks.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cylavik.app.telecohub.R;
import com.cylavik.app.telecohub.model.sat.TelecoServerLog;

import app.update.ServerApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.psat.PSatController;

import satellitedata.SatelliteInfo;
import satellitedata.IndexedSatellite;

import app.bootloader2.AsatController;

import androidx.core.content.ContextCompat;

public abstract class HubUtils {

    public static void tintTextBlack(Context context, TextView text) {
        text.setTextColor(getColorValue(context, R.color.black));
    }

    /**
     * Lowercases the name and turns hyphens into underscores behind a four-character "hfp_"
     * prefix, e.g. "Astra-1" gives "hfp_astra_1"; normalizeSatName strips those four characters
     * again.
     */
    public static String toHfpKey(String name) {
        return "hfp_" + name.toLowerCase().replace("-", "_");
    }

    /**
     * Returns a new array in reverse order and leaves the input untouched; an empty array gives an
     * empty array.
     */
    public static char[] reverseChars(char[] arr) {

        char result[] = new char[arr.length];
        int j = 0;
        for (int i = arr.length - 1; i >= 0; i--) {
            result[j] = arr[i];
            j++;
        }
        return result;
    }

    /**
     * The row is printed with %c, so it is taken as a character code: row 97 ('a'), col 3 and "x"
     * give "ha3_x".
     */
    public static String formatHKey(int row, int col, String var) {
        return String.format("h%c%d_%s", row, col, var);
    }

    public static String formatLKey(int row, int col, String var) {
        return String.format("l%c%d_%s", row, col, var);
    }

    /**
     * Reads the first five characters as a number with a comma accepted as the decimal point, and
     * the sixth as the side letter. "013.0E" gives "13° E", "019,2W" gives "19.2° W". A part that
     * fails to parse or is missing stays empty, so "abc" gives just " ".
     */
    public static String formatAngleWithSide(String angle) {
        String f = "";
        String s = "";
        try {
            String value = angle.substring(0, 5).replace(",", ".");
            float num = Float.parseFloat(value);
            // A value ending in ".0" is printed with no decimals; any other is printed with one.
            if (value.endsWith(".0"))
                f = String.format(Locale.ENGLISH, "%.0f°", num);
            else
                f = String.format(Locale.ENGLISH, "%.01f°", num);
        } catch (Exception e) {
        }

        try {
            s = angle.substring(5, 6);
        } catch (Exception e) {
        }
        return f + " " + s;
    }

    public static String getAppVersion(Context context) {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException nnf)
        {
            Log.e("UTILS", "[getAppVersion]", nnf);
            return "0.0.0.0";
        }
    }

    /**
     * Works in degrees in and out: teta is lo offset by the satellite position, la is the
     * latitude, and both go to radians before atan(tan(teta) / sin(la)). Adding π turns the
     * arctangent into a value near 180 degrees. The sat flag picks one of two quadrant corrections
     * on teta.
     */
    public static double calcSatelliteLongitude(String sObserverLongitude, double lo, double la, boolean sat)
    {
        double teta = adjustLongitude(lo, sObserverLongitude);
        double arco = Math.atan(Math.tan(scaleByRadius(teta)) / Math.sin(scaleByRadius(la)));
        // π - (-arco) is π + arco, shifting the arctangent's -90..90 range to 90..270 once in
        // degrees.
        double tetha2 = Math.PI - (-1 * arco);
        double satLon = SatelliteConstants.degreesPerRadian * tetha2;

        if (sat == true)
        {
            // atan cannot tell angles more than 90 degrees apart from teta, so a half turn is
            // added or removed when teta passes ±90.
            if (teta > 90)
                satLon = satLon + 180;
            else if (teta < -90)
                satLon = satLon - 180;
        }
        else
        {
            // Here every teta above -90 adds 180, and the result is folded back once when it
            // passes 360, so values up to 540 end in 0..360.
            if (teta > -90)
                satLon = satLon + 180;
            if (satLon > 360)
                satLon -= 360;
        }
        return satLon;
    }

    public static final boolean getPreferenceBoolean(Context context, String key) {
        // Reads from the private "TelecoHub Shared Preference" file; a key that was never written
        // reads as false.
        return context.getSharedPreferences("TelecoHub Shared Preference", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static int getColorValue(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static String getLocaleTag() {
        // Turns Java's underscore form into a hyphen tag, e.g. "en_US" becomes "en-US".
        return Locale.getDefault().toString().replace("_", "-");
    }

    /**
     * Returns degrees from atan((cos teta · cos la - SatelliteConstants.scaleFactor) / sqrt(1 -
     * cos² teta · cos² la)). The result is 0 when the cosine product equals scaleFactor. With teta
     * and la both 0, den is 0, so the quotient is infinite and atan gives its limit.
     */
    public static double calcLatitudeArc(String sObserverLongitude, double lo, double la)
    {
        double teta = adjustLongitude(lo, sObserverLongitude);

        double c = Math.cos(scaleByRadius(teta));
        double b = Math.cos(scaleByRadius(la));
        double num = (c * b) - SatelliteConstants.scaleFactor;
        double den = Math.sqrt(1 - ((c * c) * (b * b)));
        double latArco = SatelliteConstants.degreesPerRadian * Math.atan(num / den);

        return latArco;
    }

    /**
     * Uses the fix's latitude, longitude, altitude and time; any failure from the constructor
     * gives null, which correctBearing treats as no correction.
     */
    private static GeomagneticField getMagneticField(Location location) {
        try {
            return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), location.getTime());
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the first five characters of s (comma read as dot) as a position x. It returns lo + x
     * when s ends in "W" and lo - x otherwise, e.g. lo 10 with "019.2E" gives -9.2. If s cannot be
     * parsed, lo comes back unchanged, so the geometry then uses the raw longitude.
     */
    private static double adjustLongitude (double lo, String s) {
        try {
            double x = Double.parseDouble(s.replace(",", ".").substring(0, 5));

            if (s.endsWith("W")) {
                lo -= (x * -1);
            }
            else {
                lo -= x;
            }
        }
        catch (Exception e) {

        }
        return lo;
    }

    /**
     * CRC-16 with start value 0xFFFF and reflected polynomial 0xA001 (the Modbus form) over the
     * first reps entries; reps must not exceed data.length. Each entry is XORed in as a 16-bit
     * char, so only values 0..255 fit this byte-wise loop. The low byte comes first in the number,
     * and the text is lowercase hex padded to four digits, e.g. 0xA3 gives "00a3".
     */
    public static String computeCrc16Hex(int[] data, int reps) {
        char crc = 0xFFFF;
        for (int i = 0; i < reps; i++) {
            crc ^= (char) data[i];
            for (int j = 8; j != 0; j--) {
                if ((crc & 0x0001) != 0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                } else
                    crc >>= 1;
            }
        }
        return padLeft(Integer.toHexString(crc), 4, "0");
    }

    public static String getSystemVersion(Context ctx) {
        // Gives "SDK level:release name", e.g. "33:13".
        return String.format(Locale.ENGLISH, "%d:%s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
    }

    /**
     * Matches on getAccessLevel() against id and returns the first hit, or null when none matches;
     * containsSatellite uses the same test.
     */
    public static IndexedSatellite findSatelliteById(List<IndexedSatellite> list, int id) {
        for (IndexedSatellite item : list)
            if (item.getAccessLevel() == id)
                return item;
        return null;
    }

    /**
     * Returns -atan(sin teta / tan la) in degrees. At la 0 the tangent is 0, so the quotient is
     * infinite and the result is ±90 degrees after scaling, or NaN when teta is 0 too.
     */
    public static double calcInverseLatitudeArc(String sObserverLongitude, double lo, double la)
    {
        double teta = adjustLongitude(lo, sObserverLongitude);

        double b = Math.sin(scaleByRadius(teta));
        double c = Math.tan(scaleByRadius(la));
        double latArco = -1 * SatelliteConstants.degreesPerRadian * Math.atan(b / c);

        return latArco;
    }

    /**
     * Masks off sign extension, so byte -1 gives 255.
     */
    public static int toUnsigned(byte value) {
        return (int) value & 0xff;
    }

    /**
     * Two hex digits per byte, high digit first: "1AFF" gives {0x1A, (byte) 0xFF}. An odd length
     * fails on the last charAt, and Character.digit returns -1 for a non-hex character, which is
     * added into the value.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Pads to at least four digits, then turns each digit pair into one char: "1A" becomes "001A"
     * and then {0x00, 0x1A}. An odd-length input longer than four fails on the last substring.
     */
    public static char[] hexToChars(String s) {
        StringBuilder builder = new StringBuilder("");
        String fix = padLeft(s, 4,"0");
        for (int i = 0; i < fix.length(); i += 2) {
            String str = fix.substring(i, i + 2);
            builder.append((char) Integer.parseInt(str, 16));
        }
        return builder.toString().toCharArray();
    }

    public static int parseHex(String value) {
        return Integer.parseInt(value, 16);
    }

    /**
     * Same pairing as hexToBytes, but each value stays 0..255 instead of wrapping to a signed
     * byte.
     */
    public static int[] hexToInts(String s) {
        int len = s.length();
        int[] data = new int[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16);
        }
        return data;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mgr.getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return (netInfo != null && netInfo.isConnected());
    }

    public static boolean isLocationEnabled(Context context) {
        // A provider check that throws is taken as disabled; either the GPS or the network
        // provider being on is enough.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean GpsEnabled = false;

        try {
            GpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        boolean NetworkEnabled = false;
        try {
            NetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return GpsEnabled || NetworkEnabled;
    }

    public static boolean isPlatformSupported(Context context) {
        return true;
    }

    public static String toHexByte(byte value) {
        // %X on a byte prints it as unsigned, so -1 gives "FF".
        return String.format("%02X", value).toUpperCase();
    }

    /**
     * Converts degrees to radians by dividing by the same constant the geometry methods multiply
     * by to get degrees back.
     */
    private static double scaleByRadius(double teta)
    {
        return teta / SatelliteConstants.degreesPerRadian;
    }

    /**
     * Ints above 255 give more than two digits, and negative ints give eight.
     */
    public static String toHexInt(int value) {
        return String.format("%02X", value).toUpperCase();
    }

    /**
     * Width counts bytes in the default charset, not characters, and ch is repeated once per
     * missing byte. So a ch longer than one character overshoots the width, and a string already
     * at or past the width comes back unchanged.
     */
    public static String padLeft(String s, int width, String ch) {
        int actLen = s.getBytes().length;
        int first = width - actLen;
        if (first > 0) {
            String pad = "";
            for (int i = 0; i < first; i++)
                pad = pad + ch;
            s = pad + s;
        }
        return s;
    }

    /**
     * Fills buff, which must hold reps + 2 bytes: '$' at 0, reps at 1, cst[0..3] at 2..5, reps - 6
     * command bytes at 6..reps-1, the checksum at reps and 0x0D at reps + 1. With reps 7 there is
     * one command byte and the frame is nine bytes long. The checksum starts at reps and XORs in
     * every header and command byte, but not '$'. reps below 6 leaves no room for the checksum
     * write.
     */
    private static void buildFrame(byte[] buff, byte[] cst, byte[] cmd,
                                   byte reps) {
        buff[0] = (byte) '$';
        buff[1] = (byte) reps; // tamaño
        int j = 2;
        byte crc = (byte) (reps ^ 0);
        for (char i = 0; i < 4; i++) {
            buff[j] = cst[i];
            crc ^= cst[i];
            j++;
        }

        for (char i = 0; i < (reps - 6); i++) {
            buff[j] = cmd[i];
            crc ^= cmd[i];
            j++;
        }
        buff[j] = crc;
        buff[j + 1] = 0x0D;
    }

    public static String padRight(String s, int width, String ch) {
        int actLen = s.getBytes().length;
        int first = width - actLen;
        if (first > 0) {
            String pad = "";
            for (int i = 0; i < first; i++)
                pad = pad + ch;
            s = s + pad;
        }
        return s;
    }

    /**
     * Char form of buildFrame with the same layout and length rule (reps + 2), ending in '\r'. The
     * checksum is XORed over 16-bit chars.
     */
    public static void buildCharFrame(char[] buff, char[] cst, char[] cmd,
                                      char reps) {
        buff[0] = '$';
        char j = 1;
        buff[j++] = reps; // tamaño
        char crc = (char) (reps ^ 0);
        for (char i = 0; i < 4; i++) {
            buff[j] = cst[i];
            crc ^= cst[i];
            j++;
        }

        for (char i = 0; i < (reps - 6); i++) {
            buff[j] = cmd[i];
            crc ^= cmd[i];
            j++;
        }
        buff[j] = crc;
        buff[j + 1] = '\r';
    }

    /**
     * Returns at once; the work runs on AsyncTask's shared background executor, so callers get no
     * result or failure signal. info is read before the try block. As a result only errors from
     * building the JSON or posting it are caught and logged.
     */
    public static void sendLogAsync(final String userName, final String userId, final String satellite, final String serialNo, final SatelliteInfo info, final String action, final String details, final String transponder, final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String satType = "ACTIVSAT";
                // Only id 1 splits by priority into FLATSAT or TELESAT; every other id is sent as
                // ACTIVSAT.
                if (info.getId() == 1) {
                    if (info.getPriority() == 1)
                        satType = "FLATSAT";
                    else
                        satType = "TELESAT";
                }
                String appversion = getAppVersion(context);
                String sysversion = getSystemVersion(context);
                TelecoServerLog log = new TelecoServerLog(userName, userId, satellite, serialNo, satType, action, details, transponder, appversion, sysversion);
                try {
                    String jsonString = TelecoLogJson.toJson(log);
                    ServerApi.getInstance().postLog(jsonString);
                } catch (Exception ex) {
                    Log.e("UTILS", ex.getMessage(), ex);
                }
            }});
    }

    /**
     * The "000.0E" key has the same five-digit-plus-side form that adjustLongitude and
     * formatAngleWithSide read, so it formats as "0° E". If the localizer throws, both title and
     * key stay unset, because setKey comes after setTitle in the same try.
     */
    public static IndexedSatellite createCustomSatellite(AsatController assat) {
        IndexedSatellite sat = new IndexedSatellite(IndexedSatellite.ACCESS_LEVEL_WRITE, IndexedSatellite.ACCESS_LEVEL_READ);
        try {
            sat.setTitle(assat.getLocalizerInstance().getString("txt_antenna_custom_sat"));
            sat.setKey("000.0E");
        } catch (IllegalAccessException e) {

        }
        return sat;
    }

    public static boolean containsSatellite(List<IndexedSatellite> list, int id) {
        for (IndexedSatellite item : list)
            if (item.getAccessLevel() == id)
                return true;
        return false;
    }

    /**
     * Same construction as the AsatController overload, reading the title through PSatController's
     * localizer instead.
     */
    public static IndexedSatellite createCustomSatellite(PSatController sat) {
        IndexedSatellite customSat = new IndexedSatellite(IndexedSatellite.ACCESS_LEVEL_WRITE, IndexedSatellite.ACCESS_LEVEL_READ);
        try {
            customSat.setTitle(sat.getLocalizer().getString("txt_antenna_custom_sat"));
            customSat.setKey("000.0E");
        } catch (IllegalAccessException e) {

        }
        return customSat;
    }

    /**
     * The dismiss is posted to the activity's main looper after duration seconds, e.g. 3 gives
     * 3000 ms.
     */
    public static void showTimedAlert(String title, String msg, int duration, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, duration * 1000);
    }

    /**
     * Uppercase pairs; with the separator on, a space follows every byte including the last. A
     * null array gives "".
     */
    public static String bytesToHex(byte[] in, boolean isSeparator) {
        final StringBuilder builder = new StringBuilder();
        if (in != null) {
            for (byte b : in) {
                builder.append(String.format("%02X", b));
                if (isSeparator) {
                    builder.append(" ");
                }
            }
        }
        return builder.toString();
    }

    public static void showInfoDialog(String title, String message, String neutralButton, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(neutralButton, null);
        builder.show();
    }

    /**
     * Big-endian: b1 is the high byte and the result stays 0..65535, e.g. 0x12, 0x34 gives 0x1234
     * = 4660.
     */
    public static int bytesToShort(byte b1, byte b0) {
        long serial = 0;
        serial |= ((long) b1 & 0xff) << 8;
        serial |= ((long) b0 & 0xff);
        return (int) (serial & 0xffffffffL);
    }

    /**
     * The layout resId must contain the dialog_title, dialog_text and dialog_imageview views; the
     * image is hidden here.
     */
    public static void showCustomDialog(String title, String message, String neutralButton, Activity activity, int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inflatedLayout = inflater.inflate(resId, null);
        TextView text = (TextView) inflatedLayout.findViewById(R.id.dialog_title);
        text.setText(title);
        text = (TextView) inflatedLayout.findViewById(R.id.dialog_text);
        text.setText(message);
        ImageView image = (ImageView) inflatedLayout.findViewById(R.id.dialog_imageview);
        image.setVisibility(View.GONE);
        builder.setView(inflatedLayout);
        builder.setNeutralButton(neutralButton, null);
        builder.show();
    }

    /**
     * Big-endian assembly in a long, then cast to int. Values above 0x7FFFFFFF wrap negative, e.g.
     * FF FF FF FF gives -1.
     */
    public static int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
        long serial = 0;
        serial |= ((long) b3 & 0xff) << 24;
        serial |= ((long) b2 & 0xff) << 16;
        serial |= ((long) b1 & 0xff) << 8;
        serial |= ((long) b0 & 0xff);
        return (int) (serial & 0xffffffffL);
    }

    /**
     * Same layout rules as showCustomDialog, but the image is shown and the dialog cannot be
     * cancelled with back or an outside touch.
     */
    public static void showCustomImageDialog(String title, String message, String neutralButton, Activity activity, int resId, int imageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inflatedLayout = inflater.inflate(resId, null);
        TextView text = (TextView) inflatedLayout.findViewById(R.id.dialog_title);
        text.setText(title);
        text = (TextView) inflatedLayout.findViewById(R.id.dialog_text);
        text.setText(message);
        ImageView image = (ImageView) inflatedLayout.findViewById(R.id.dialog_imageview);
        image.setImageResource(imageId);
        builder.setView(inflatedLayout);
        builder.setNeutralButton(neutralButton, null);
        builder.setCancelable(false);
        builder.show();
    }

    public static boolean hasTelephony(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony.getPhoneType() == telephony.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes btn3 as null so only positive and negative buttons appear. The one listener gets both
     * and tells them apart by the which argument.
     */
    public static void showConfirmDialog(String title, String msg, String btn1, String btn2, Activity activity, DialogInterface.OnClickListener listener) {
        HubUtils.showDialog(title, msg, btn1, btn2, null, activity, listener);
    }

    /**
     * Only the low eight bits of each char are printed. Chars made by buildAsciiFrame from bytes
     * 0x80 and up (0xFF80..0xFFFF) therefore print as their original byte.
     */
    public static String charsToHex(char[] chars) {
        final StringBuilder builder = new StringBuilder();
        if (chars != null) {
            for (char c : chars) {
                builder.append(String.format("%02X", (byte) c));
            }
        }
        return builder.toString();
    }

    /**
     * Each null label leaves its button out. The dialog cannot be cancelled, so it only closes
     * through a button that is present.
     */
    public static void showDialog(String title, String msg, String btn1, String btn2, String btn3, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if (btn1 != null)
            builder.setPositiveButton(btn1, listener);
        if (btn2 != null)
            builder.setNegativeButton(btn2, listener);
        if (btn3 != null)
            builder.setNeutralButton(btn3, listener);
        builder.show();
    }

    public static boolean hasBluetoothPermission(Context context) {
        // From API 31 on, holding either scan or connect is enough to return true; older versions
        // always return true.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                            PackageManager.PERMISSION_GRANTED)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The listener gets the EditText before any button can fire, so its onClick can read the typed
     * text. Input is limited to maxLen characters with a phone keypad, and the keyboard is asked
     * to open with the dialog.
     */
    public static void showTextInputDialog(String title, int maxLen, Activity activity, String btn1, String btn2, EditTextDialogListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inflatedLayout = inflater.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(inflatedLayout);
        final TextView text = (TextView) inflatedLayout.findViewById(R.id.dialog_textView);
        final EditText editText = (EditText) inflatedLayout.findViewById(R.id.dialog_edittext);
        listener.setEditText(editText);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        text.setText(title);
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLen)
        });
        builder.setCancelable(false);
        builder.setPositiveButton(btn1, listener);
        builder.setNegativeButton(btn2, listener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public static float correctBearing(Location location, float bearing) {
        GeomagneticField helper = getMagneticField(location);
        return helper != null ? bearing + helper.getDeclination() : bearing;
    }

    /**
     * Like showTextInputDialog but with the caller's input type and no length limit.
     */
    public static void showNumberInputDialog(String title, Activity activity, String btn1, String btn2, int inputType, EditTextDialogListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inflatedLayout = inflater.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(inflatedLayout);
        final TextView text = (TextView) inflatedLayout.findViewById(R.id.dialog_textView);
        final EditText editText = (EditText) inflatedLayout.findViewById(R.id.dialog_edittext);
        listener.setEditText(editText);
        editText.setInputType(inputType);
        text.setText(title);
        builder.setCancelable(false);
        builder.setPositiveButton(btn1, listener);
        builder.setNegativeButton(btn2, listener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Line breaks are dropped, so lines are joined with nothing between them, and bytes are
     * decoded with the default charset. The stream is closed only when reading finishes without an
     * exception.
     */
    public static String readStreamAsString(InputStream is) throws IOException {
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        String responseOutput = "";
        while ((line = responseReader.readLine()) != null) {
            responseOutput = responseOutput + line;
        }
        is.close();
        return responseOutput;
    }

    /**
     * Phone keypad input with a hint shown in the empty field; otherwise built like
     * showTextInputDialog.
     */
    public static void showHintInputDialog(String title, String hint, Activity activity, String btn1, String btn2, EditTextDialogListener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View inflatedLayout = inflater.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(inflatedLayout);
        final TextView textTitle = (TextView) inflatedLayout.findViewById(R.id.dialog_textView);
        final EditText editText = (EditText) inflatedLayout.findViewById(R.id.dialog_edittext);
        listener.setEditText(editText);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        textTitle.setText(title);
        editText.setHint(hint);
        builder.setCancelable(false);
        builder.setPositiveButton(btn1, listener);
        builder.setNegativeButton(btn2, listener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Copies in 1 KB chunks and flushes. Any exception ends the copy silently, so a partial copy
     * cannot be told from a full one. Neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, r);
            }
            os.flush();
        } catch (Exception e) {

        }
    }

    public static void showNeutralDialog(String title, String msg, String btn3, Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(btn3, listener);
        builder.show();
    }

    /**
     * Frames a single command char; reps must be 7 for that one char, giving a nine-char frame.
     */
    public static char[] buildEscapedFrame(String cst, char ch, char reps) {
        char[] buff = new char[reps + 2];
        char[] command = new char[1];
        command[0] = ch;
        HubUtils.buildCharFrame(buff, cst.toCharArray(), command, reps);
        return buff;
    }

    public static void showToast(String msg, Context context, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    /**
     * UTF-8 bytes go through buildFrame and are then widened to chars. Bytes 0x80 and up
     * sign-extend to 0xFF80..0xFFFF, which charsToHex maps back to the same byte.
     */
    public static char[] buildAsciiFrame(String cst, String cmd, byte reps) {
        byte[] buff = new byte[reps + 2];
        HubUtils.buildFrame(buff, cst.getBytes(Charset.forName("UTF-8")), cmd.getBytes(Charset.forName("UTF-8")), reps);
        char[] chars = new char[buff.length];
        for (int i = 0; i < buff.length; i++) {
            chars[i] = (char) buff[i];
        }
        return chars;
    }

    /**
     * Loads the whole file into memory; the input is closed in finally even when a read fails.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int reads;
        byte[] buffer = new byte[1024];
        try {
            while ((reads = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, reads);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * cst needs at least four chars and cmd at least reps - 6; the buffer is sized reps + 2 to fit
     * the frame.
     */
    public static char[] buildPairFrame(String cst, String cmd, char reps) {
        char[] buff = new char[reps + 2];
        HubUtils.buildCharFrame(buff, cst.toCharArray(), cmd.toCharArray(), reps);
        return buff;
    }

    /**
     * Returns false after logging on any IOException, including an entry that resolves outside the
     * destination. Entries written before the failure stay on disk. A file entry whose parent
     * folder was not created by an earlier directory entry makes FileOutputStream fail and ends
     * the whole extraction.
     */
    public static boolean unzipFile(String destinationDirectory, String zipFile) {
        int size;
        byte[] buffer = new byte[1024];

        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(destinationDirectory + "/" + fileName);
                    if (!isInsideDirectory(destinationDirectory, fmd)) {
                        zin.close();
                        throw new IOException("Zip entry outside of target directory: " + fileName);
                    }
                    fmd.mkdirs();
                    continue;
                }

                File outFile = new File(destinationDirectory + "/" + fileName);
                if (!isInsideDirectory(destinationDirectory, outFile)) {
                    zin.close();
                    throw new IOException("Zip entry outside of target directory: " + fileName);
                }
                FileOutputStream fout = new FileOutputStream(outFile);

                while ((size = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                fout.flush();
                fout.close();
                zin.closeEntry();

            }
            zin.close();
            return true;
        } catch (IOException ex) {
            Log.e("UTILS", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is added to the prefix so "/data/app" does not accept "/data/app2/x".
     */
    private static boolean isInsideDirectory(String baseDirectory, File target) throws IOException {
        String basePath = new File(baseDirectory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Same as buildAsciiFrame, but the command bytes are taken raw instead of encoded from text.
     */
    public static char[] buildBinaryFrame(String cst, byte[] cmd, byte reps) {
        byte[] buff = new byte[reps + 2];
        HubUtils.buildFrame(buff, cst.getBytes(Charset.forName("UTF-8")), cmd, reps);
        char[] chars = new char[buff.length];
        for (int i = 0; i < buff.length; i++) {
            chars[i] = (char) buff[i];
        }
        return chars;
    }

    /**
     * Drops the first four characters, uppercases the rest and turns underscores into hyphens:
     * "hfp_astra_1" gives "ASTRA-1". Names shorter than four characters throw.
     */
    public static String normalizeSatName(String name) {
        return name.substring(4).toUpperCase().replace('_', '-');
    }

    public static void disableButton(Context context, Button button) {
        button.setEnabled(false);
        // Half alpha (128 of 255) dims the background; enableButton sets it back to 255.
        button.getBackground().setAlpha(128);
        button.setTextColor(getColorValue(context, R.color.btn_disabled_color));
    }

    public static void disableCheckBox(Context context, CheckBox checkbox, TextView labelView) {
        checkbox.setEnabled(false);
        // The checkbox is dimmed and its separate label view is greyed; enableCheckBox undoes
        // both.
        checkbox.getBackground().setAlpha(128);
        labelView.setTextColor(getColorValue(context, R.color.txt_disabled_color));
    }

    public static void disableEditText(Context context, EditText editText, TextView labelView) {
        editText.setEnabled(false);
        editText.setTextColor(getColorValue(context, R.color.txt_disabled_color));
        labelView.setTextColor(getColorValue(context, R.color.txt_disabled_color));
    }

    public static void disableText(Context context, TextView labelView) {
        labelView.setTextColor(getColorValue(context, R.color.txt_disabled_color));
    }

    public static void enableButton(Context context, Button button) {
        button.setEnabled(true);
        button.getBackground().setAlpha(255);
        button.setTextColor(getColorValue(context, R.color.btn_color));
    }

    public static void enableCheckBox(Context context, CheckBox checkbox, TextView labelView) {
        checkbox.setEnabled(true);
        checkbox.getBackground().setAlpha(255);
        labelView.setTextColor(getColorValue(context, R.color.black));
    }

    public static void enableEditText(Context context, EditText editText, TextView labelView) {
        editText.setEnabled(true);
        editText.setTextColor(getColorValue(context, R.color.black));
        labelView.setTextColor(getColorValue(context, R.color.black));
    }
}
