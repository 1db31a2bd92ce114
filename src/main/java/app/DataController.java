/*
 * Keeps application settings in the SQLite file "telecoapp.sqlite" at schema version 2. KP_Generic
 * is a Field/Value key store and OS_Version maps a TagVers tag to a Version. The constructor opens
 * the database and takes one hold on it. release drops a hold and closes the database when the
 * count reaches zero. The getters and setters map named settings (language, last selected
 * satellite, version tags) onto getValue/setValue or queryValue/upsert inherited from
 * AbstractDatabase.
 */
package app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.core.HubUtils;

public class DataController implements ControllerInterface {
    /**
     * AbstractDatabase subclass whose open() fills the inherited database field through
     * SettingsDbHelper.
     */
    private class SettingsDatabase extends AbstractDatabase {

        private class SettingsDbHelper extends SQLiteOpenHelper {

            /**
             * Errors inside onUpgrade are stored here and rethrown by open(), since it runs within
             * getWritableDatabase. onCreate also rethrows its errors, so the create rolls back.
             */
            private boolean ready = true;
            private RuntimeException error;

            private SettingsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                this.ready = true;
                try{
                    // Field is the primary key, so each setting has at most one row. setValue
                    // keeps it that way by updating before it inserts.
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_Generic (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS OS_Version (TagVers TEXT NOT NULL, Version TEXT NOT NULL, PRIMARY KEY (TagVers));");
                }catch(Exception e){
                    Log.e("DataController", e.getMessage(), e);
                    this.ready = false;
                    this.error = new RuntimeException(e);
                    throw this.error;
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
                // Only an upgrade that starts at version 1 creates OS_Version. IF NOT EXISTS
                // leaves an existing table alone.
                if(oldV == 1) {
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS OS_Version (TagVers TEXT NOT NULL, Version TEXT NOT NULL, PRIMARY KEY (TagVers));");
                    }catch(Exception e){
                        // The exception is not rethrown, so getWritableDatabase still returns.
                        // open() throws the stored error afterwards.
                        Log.e("DataController", e.getMessage(), e);
                        this.ready = false;
                        this.error = new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db){
                super.onOpen(db);
            }
        }

        private SettingsDatabase(Context owner){
            // Schema version 2: a database file created at version 1 goes through onUpgrade on its
            // first open.
            this.helper = new SettingsDbHelper(owner, "telecoapp.sqlite", null, 2);
        }

        private SettingsDbHelper helper;

        /**
         * getWritableDatabase creates or upgrades the file when needed, calling onCreate or
         * onUpgrade above.
         */
        public void open(){
            this.database = helper.getWritableDatabase();

            // Only a retried onCreate sets ready back to true, so after an onUpgrade failure every
            // later open throws the same error.
            if(!helper.ready)
                throw helper.error;
        }
    }

    private SettingsDatabase database;
    /**
     * Number of holders of the open database, changed only while synchronized on database.
     */
    private int openCount = 0;

    public DataController(Context owner){
        database = new SettingsDatabase(owner);
        acquire();
    }

    /**
     * Called only from the constructor. isOpen is false before the first open, because the
     * inherited field is still null and the exception is caught, so the first acquire opens the
     * file.
     */
    private void acquire(){
        synchronized(database){
            openCount++;
            if(!database.isOpen())
                database.open();
        }
    }

    /**
     * The count never drops below zero, so extra calls leave it at zero. The database closes only
     * once the count is zero.
     */
    public void release(){
        synchronized(database){
            if(openCount > 0)
                openCount--;
            if(database.isOpen() && openCount == 0)
                database.close();
        }
    }

    /**
     * A stored value wins. Otherwise the device locale tag is mapped by its prefix, so a tag
     * starting with "fr" such as "fr-CA" becomes "fr-FR", and unmatched tags are kept as they are.
     * The result is saved, so later calls read it from KP_Generic.
     */
    public String getLanguage(){
        String result = database.getValue(
                "KP_Generic",
                "app_lang"
        );

        if(result == null){
            result = HubUtils.getLocaleTag();

            if(result.startsWith("it")){
                result = "it-IT";
            } else if(result.startsWith("en")){
                result = "en-GB";
            } else if(result.startsWith("fr")){
                result = "fr-FR";
            } else if(result.startsWith("de")){
                result = "de-DE";
            } else if(result.startsWith("nl")){
                result = "nl-NL";
            } else if(result.startsWith("es")){
                result = "es-ES";
            }

            database.setValue(
                    "KP_Generic",
                    result,
                    "app_lang"
            );
        }

        return result;
    }

    /**
     * Null when no satellite has been stored yet.
     */
    public String getLastSelectedSat() {
        String result = database.getValue(
                "KP_Generic",
                "last_selected_sat"
        );
        return result;
    }

    /**
     * Reads the OS_Version row tagged "last"; null when absent.
     */
    public String getLastVersion(){
        return database.queryValue(
                "OS_Version",
                "Version",
                String.format("%s = ?", "TagVers"),
                new String[]{"last"}
        );
    }

    /**
     * Reads the OS_Version row tagged "min"; null when absent.
     */
    public String getMinVersion(){
        return database.queryValue(
                "OS_Version",
                "Version",
                String.format("%s = ?", "TagVers"),
                new String[]{"min"}
        );
    }

    public void setLanguage(String lang){
        database.setValue(
                "KP_Generic",
                lang,
                "app_lang"
        );
    }

    public void setLastSelectedSat(String sat) {
        database.setValue(
                "KP_Generic",
                sat,
                "last_selected_sat"
        );
    }

    /**
     * Upserts keyed by TagVers. label is both inserted as the key and bound in the where clause,
     * so repeated calls update one row.
     */
    public void setVersion(String label, String value) {
        database.upsert(
                "OS_Version",
                new String[]{"TagVers"},
                new String[]{label},
                new String[]{"Version"},
                new String[]{value},
                String.format("%s = ?", "TagVers"),
                new String[]{label}
        );
    }
}
