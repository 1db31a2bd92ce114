package battery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.AbstractDatabase;
import app.core.HubUtils;

/**
 * Class used to manage local user state storage.
 *
 */
public class BatteryDataController {
    /**
     * Counts outstanding acquire() calls. The database stays open while this is above zero.
     */
    private int openCount = 0;
    private final DatabaseManager database;

    /**
     * Creates a new database helper instance.
     *
     * @param context
     *            The application context.
     */
    public BatteryDataController(Context context) {
        database = new DatabaseManager(context);
    }

    /**
     * Gets this instance ready for later calls.
     */
    public void acquire() {
        // Locking on database keeps the count and the open or close state consistent across
        // threads.
        synchronized (database) {
            openCount++;
            if (!database.isOpen())
                database.open();
        }
    }

    /**
     * Releases resources.
     */
    public void release() {
        synchronized (database) {
            // Extra release() calls at zero are ignored. Only the last holder closes the database.
            if (openCount > 0)
                openCount--;

            if (database.isOpen() && openCount == 0)
                database.close();
        }
    }

    /**
     * Gets the current language.
     *
     * @return The current language string.
     */
    public String getLanguage() {
        // A stored choice wins. Otherwise the device locale is mapped by its first two letters,
        // for example "fr-CA" to "fr-FR". Unlisted locales are kept unchanged.
        String value = database.getValue("KP_Generic", "app_lang");
        if (value == null) {
            value = HubUtils.getLocaleTag();
            if (value.startsWith("it"))
                value = "it-IT";
            else if (value.startsWith("en"))
                value = "en-GB";
            else if (value.startsWith("fr"))
                value = "fr-FR";
            else if (value.startsWith("de"))
                value = "de-DE";
            else if (value.startsWith("nl"))
                value = "nl-NL";
            else if (value.startsWith("es"))
                value = "es-ES";

            // Argument order is table, value, field. Saving the value means later calls skip the
            // locale lookup.
            database.setValue("KP_Generic", value, "app_lang");
        }
        return value;
    }

    /**
     * Gets a name for the specified key.
     *
     * @param key
     *            The key to get the name for.
     * @return The name for the specified key, or <code>null</code>.
     */
    public String getBatteryName(String key) {
        return database.getValue("KP_BattNames", key);
    }

    /**
     * Gets the previously last connected battery.
     *
     * @return The previously last connected battery.
     */
    public String getLastConnected() {
        return database.getValue("KP_BattNames", "batt_last_connected");
    }

    /**
     * Gets the previously stored notification value.
     *
     * @return The previously stored notification value, otherwise 20.
     */
    public int getNotifyValue() {
        String value = database.getValue("KP_Generic", "notify_value");
        try {
            // Falls back to 20, the seeded default, when the row is missing or not an integer, for
            // example "abc".
            return value != null ? Integer.parseInt(value) : 20;
        } catch (Exception ex) {
            return 20;
        }
    }

    /**
     * Gets the current notification state.
     *
     * @return The notification state, or <code>false</code> if no state exists.
     */
    public boolean isNotifyEnabled() {
        String value = database.getValue("KP_Generic", "notify_state");
        // Only "1" counts as enabled; a missing row means disabled.
        return value != null && value.equals("1");
    }

    /**
     * Sets the language to be used in the displayed application labels.
     *
     * @param language
     *            The app language.
     */
    public void setLanguage(String language) {
        database.setValue("KP_Generic", language, "app_lang");
    }

    /**
     * Sets the name for a battery.
     *
     * @param name
     *            The name of the battery.
     * @param key
     *            The battery to set the name for.
     */
    public void setBatteryName(String name, String key) {
        database.setValue("KP_BattNames", name, key);
    }

    /**
     * Sets the last connected battery.
     *
     * @param key
     *            The new last connected battery model.
     */
    public void setLastConnected(String key) {
        database.setValue("KP_BattNames", key, "batt_last_connected");
    }

    /**
     * Sets whether notifications are enabled.
     *
     * @param enable
     *            <code>true</code> if enabled; otherwise <code>false</code>.
     */
    public void setNotifyEnabled(boolean enable) {
        database.setValue("KP_Generic", enable ? "1" : "0", "notify_state");
    }

    /**
     * Sets the notification value.
     *
     * @param value
     *            The new notification value.
     */
    public void setNotifyValue(int value) {
        // Stored as decimal text, which getNotifyValue() parses back.
        database.setValue("KP_Generic", "" + value, "notify_value");
    }

    /**
     * Database helper class.
     *
     */
    private class DatabaseManager extends AbstractDatabase {
        private SettingsDatabaseHelper helper;

        /**
         * Creates the settings database manager, which also initializes the
         * schema if necessary.
         *
         * @param context
         *            The context to build from.
         */
        DatabaseManager(Context context) {
            // Version 2. Files created at version 1 go through onUpgrade when first opened.
            helper = new SettingsDatabaseHelper(context, "telecobatt.sqlite", null, 2);
        }

        /**
         * Opens the settings database.
         *
         * @throws RuntimeException
         *             When the database fails to open or fails to initialize
         *             and migrate to newer versions.
         */
        @Override
        public void open() {
            // Creation and upgrade run inside this call. onUpgrade swallows its errors, so they are
            // rethrown here; onCreate rethrows its own, so the create rolls back.
            database = helper.getWritableDatabase();
            boolean ok = helper.isOk();
            if (!ok)
                throw helper.getError();
        }

        private class SettingsDatabaseHelper extends SQLiteOpenHelper {
            private RuntimeException error;
            private boolean ok = true;

            private SettingsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            private boolean isOk() {
                return ok;
            }

            private RuntimeException getError() {
                return error;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                ok = true;
                try {
                    // Field is the primary key, so each setting has one row.
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_Generic (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_BattNames (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    // The seed inserts run only when the file is first created.
                    db.execSQL("INSERT INTO KP_Generic (Field, Value) VALUES ('notify_state', '0'), ('notify_value', '20');");
                } catch (Exception ex) {
                    Log.e("BattDataController", ex.getMessage(), ex);
                    ok = false;
                    error = new RuntimeException(ex);
                    throw error;
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int i, int i1) {
                // Files at version 1 lack the two notification rows that version 2 creates; no
                // other old version gets changes.
                if (i == 1) {
                    try {
                        db.execSQL("INSERT INTO KP_Generic (Field,Value) VALUES ('notify_state', '0');");
                        db.execSQL("INSERT INTO KP_Generic (Field,Value) VALUES ('notify_value', '20');");
                    } catch (Exception ex) {
                        Log.e("BattDataController", ex.getMessage(), ex);
                        ok = false;
                        error = new RuntimeException(ex);
                    }
                }
            }
        }
    }
}
