package app.readyevents;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.AbstractDatabase;
import app.core.HubUtils;

/**
 * Implements a persistence cache for the most important Solar data
 */
public class SolarDataCache {

    /**
     * Number of open() calls not yet matched by close(); the connection is closed only when this
     * drops back to zero. Read and changed under the helper monitor.
     */
    private int openCount = 0;
    private final SolarDbSession helper;

    public SolarDataCache(Context context) {
        helper = new SolarDbSession(context);
    }

    /**
     * Closes the database connection thread-safe
     */
    public void close() {
        synchronized (helper) {
            // Extra close() calls never push the count below zero.
            if (openCount > 0) openCount--;
            if (helper.isOpen() && openCount == 0) helper.close();
        }
    }

    /**
     * @return The stored culture code; when none is stored, one derived from the device locale
     */
    public String getLanguage() {
        String buffer = helper.getValue("KP_Generic", "app_lang");
        if (buffer == null) {
            buffer = HubUtils.getLocaleTag();
            // Only these six language prefixes are mapped to a full culture code, e.g. "en-US"
            // becomes "en-GB"; any other tag is stored as returned.
            if (buffer.startsWith("it")) buffer = "it-IT";
            else if (buffer.startsWith("en")) buffer = "en-GB";
            else if (buffer.startsWith("fr")) buffer = "fr-FR";
            else if (buffer.startsWith("de")) buffer = "de-DE";
            else if (buffer.startsWith("nl")) buffer = "nl-NL";
            else if (buffer.startsWith("es")) buffer = "es-ES";
            // Storing the derived code means later calls read it back instead of consulting the
            // locale again.
            helper.setValue("KP_Generic", buffer, "app_lang");
        }
        return buffer;
    }

    /**
     * @return The last {@code LocalizedLabel} connected as {@code String}
     */
    public String getLastConnected() {
        return helper.getValue("KP_SolarNames", "solar_last_connected");
    }

    /**
     * @param key The key used to store the Solar value
     * @return The Solar value as {@code String}
     */
    public String getSolarValue(String key) {
        return helper.getValue("KP_SolarNames", key);
    }

    /**
     * Opens the database connection thread-safe
     */
    public void open() {
        synchronized(helper) {
            openCount++;
            if (!helper.isOpen()) helper.open();
        }
    }

    /**
     * Persists the culture code
     * @param cultureCode The culture code as {@code String}
     */
    public void setLanguage(String cultureCode) {
        helper.setValue("KP_Generic", cultureCode, "app_lang");
    }

    /**
     * Persists the {@code LocalizedLabel} of the last connected station
     * @param lastConnected The unique representation of the device as {@code String}
     */
    public void setLastConnected(String lastConnected) {
        helper.setValue("KP_SolarNames", lastConnected, "solar_last_connected");
    }

    /**
     * Persists a Solar value
     * @param value The serialized value
     * @param key The key of the value
     */
    public void setSolarValue(String value, String key) {
        // Argument order is value first, then key, matching setValue(table, value, key).
        helper.setValue("KP_SolarNames", value, key);
    }

    private class SolarDbSession extends AbstractDatabase {

        private SolarDbHelper helper;

        SolarDbSession(Context context) {
            helper = new SolarDbHelper(context, "telecosolar.sqlite", null, 1);
        }

        @Override
        public void open() {
            database = helper.getWritableDatabase();
            // Errors in onCreate are recorded and rethrown, so the schema version is not committed
            // and creation is retried on the next open. This only happens when the database file is first created.
            if (helper.isCreated() == false) { throw helper.getOpenError(); }
        }

        private class SolarDbHelper extends SQLiteOpenHelper {

            /**
             * Stays true unless onCreate fails. The schema version is fixed at 1 and onUpgrade
             * does nothing, so the schema never migrates.
             */
            private boolean created = true;
            private RuntimeException openError;

            private SolarDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            private RuntimeException getOpenError() {
                return openError;
            }

            private boolean isCreated() {
                return created;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                created = true;
                try {
                    // Field is the primary key, so each table holds at most one value per key.
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_Generic (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_SolarNames (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                } catch (Exception e) {
                    Log.e("SolarDataController", e.getMessage(), e);
                    created = false;
                    openError = new RuntimeException(e);
                    throw openError;
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
            }
        }
    }
}
