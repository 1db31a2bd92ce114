/*
 * Keeps device models and flash-version records in a local SQLite database for the flash-file
 * controller. The constructor installs SatDatabase. Its open helper creates the schema with
 * default rows on first run and migrates older schema versions step by step. An SQL failure there
 * is logged, marks the helper invalid and is rethrown wrapped. checkSatellite writes a device's
 * revision and update file to DeviceModel. Flash_Version rows are keyed by model id, revision or
 * tag, and area index. loadDeviceModels turns DeviceModel rows into ConnectedDevice objects. Save
 * and read share the date pattern yyyyMMdd'T'HH.mm, so both must change together.
 */
package app.bootloader2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import antenna.ConnectedDevice;
import app.AbstractDatabase;
import app.lorlatra.AbsLorlaTraController;
import satellitedata.SatelliteInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;

public class LorlaTraController extends AbsLorlaTraController {

    /**
     * Log tag used by the open helper's catch blocks.
     */
    private String tag = "ALorlaTraController";

    LorlaTraController(Context context) {
        super(context);
        // Replaces the database held by the base class with this model's SQLite-backed store.
        database = new SatDatabase(context);
    }

    @Override
    public boolean checkSatellite(SatelliteInfo sat) {
        ConnectedDevice device = (ConnectedDevice) sat;
        String line2 = device.getLine2();
        String updateFile = (line2 == null) ? "NULL" : line2;
        return database.update("DeviceModel", new String[]{"HW_Rev", "UpdateFile"}, new String[]{device.getLine1(), updateFile},
                String.format("%s = ?", "ID"), new String[]{"" + sat.getPriority()}) == 1;
    }

    /**
     * Inserts or updates one row per model, revision and area. The protocol number is stored as
     * "major#minor", so 2 and 5 become "2#5".
     */
    public void saveFlashVersion(int modelId, String modelRev, String areaIdx, Date date, String version, int progMajor, int progMinor, String filename) {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HH.mm");
        database.upsert("Flash_Version",
                new String[]{"Model_ID", "Model_Rev", "AreaIndex"},
                new String[]{"" + modelId, modelRev, areaIdx},
                new String[]{"Date", "Version", "ProtocolNum", "Filename"},
                new String[]{dateFormat.format(date), version, progMajor + "#" + progMinor, filename},
                String.format("%s = ? AND %s = ? AND %s = ?", "Model_ID", "Model_Rev", "AreaIndex"),
                new String[]{"" + modelId, modelRev, areaIdx});
    }

    /**
     * Removes every area row for the model and revision pair at once.
     */
    public void deleteFlashVersion(int modelId, String modelRev) {
        database.delete("Flash_Version", String.format("%s = ? AND %s = ?", "Model_ID", "Model_Rev"), new String[]{"" + modelId, modelRev});
    }

    /**
     * Reads the stored Date text and parses it with the same pattern used on save. Any exception
     * while parsing yields null instead of propagating.
     */
    public Date getFlashDate(int modelId, String modelRev, String areaIndex) {
        String value = database.queryValue(
                "Flash_Version",
                "Date",
                String.format("%s = ? AND %s = ? AND %s = ?", "Model_ID", "Model_Rev", "AreaIndex"),
                new String[]{"" + modelId, modelRev, areaIndex});
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HH.mm");
        try {
            return simpleDateFormat.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Callers treat a null result as "no record" and the value "EMPTY" as an area deliberately
     * left without an image.
     */
    public String getFlashFilename(int modelId, String modelRev, String areaIndex) {
        String value = database.queryValue(
                "Flash_Version",
                "Filename",
                String.format("%s = ? AND %s = ? AND %s = ?", "Model_ID", "Model_Rev", "AreaIndex"),
                new String[]{"" + modelId, modelRev, areaIndex});
        return value;
    }

    /**
     * Returns the Version column, which applyUpdate fills with the version key.
     */
    public String getFlashVersion(int modelId, String modelRev, String areaIndex) {
        String value = database.queryValue(
                "Flash_Version",
                "Version",
                String.format("%s = ? AND %s = ? AND %s = ?", "Model_ID", "Model_Rev", "AreaIndex"),
                new String[]{"" + modelId, modelRev, areaIndex});
        return value;
    }

    /**
     * Area columns are semicolon-separated, so "0x00;0x01" becomes ["0x00", "0x01"]. An empty
     * ProgOptArea selects the ConnectedDevice constructor without optional areas.
     */
    public List loadDeviceModels(int connectionMode) {
        List<SatelliteInfo> devicelist = new ArrayList<>();
        List<Dictionary> result = database.selectRows("DeviceModel", new String[] { "ID",   "Name", "Mod_Num", "HW_Rev", "UpdateFile", "ProgArea", "CritArea", "ProgOptArea" });
        for (Dictionary item : result) {
            int id = Integer.parseInt((String) item.get("ID"));
            String[] prgAreas = ((String) item.get("ProgArea")).split(";");
             String sProgOptAreas = (String) item.get("ProgOptArea");
            String[] progOptAreas = (!sProgOptAreas.isEmpty()) ? sProgOptAreas.split(";") : null;
            String[] critAreas = ((String) item.get("CritArea")).split(";");
            if (progOptAreas == null)
                devicelist.add(new ConnectedDevice(connectionMode, id, (String) item.get("Name"), (String) item.get("Mod_Num"), (String) item.get("HW_Rev"), (String) item.get("UpdateFile"), prgAreas, critAreas));
            else
                devicelist.add(new ConnectedDevice(connectionMode, id, (String) item.get("Name"), (String) item.get("Mod_Num"), (String) item.get("HW_Rev"), (String) item.get("UpdateFile"), prgAreas, critAreas, progOptAreas));
        }
        return devicelist;
    }

    boolean hasItems() {
        // connectionCount is kept by the base class.
        return connectionCount > 0;
    }

    void reload() {
        acquire();
    }

    @Override
    public int getLastModelConnected() {
        int id = super.getLastModelConnected();
        // A negative id, such as -1, falls back to model 1, the second default DeviceModel row.
        if (id < 0) id = 1;
        return id;
    }

    /**
     * Database store backed by an open helper. Schema version 4 makes the helper run onUpgrade for
     * databases created at versions 1 to 3.
     */
    private class SatDatabase extends AbstractDatabase {

        private SatOpenHelper helper;
        SatDatabase(Context context) {
            helper = new SatOpenHelper(context, "telecoautosat.sqlite", null, 4);
        }

        /**
         * getWritableDatabase runs onCreate or onUpgrade when needed. If the helper recorded a
         * failure, the same RuntimeException is thrown from here.
         */
        @Override
        public void open() {
            database = helper.getWritableDatabase();
            if(!helper.isValid()) {
                 throw helper.getError();
            }
        }

        private class SatOpenHelper extends SQLiteOpenHelper {

            /**
             * Holds the wrapped exception from the most recent failed create or upgrade step.
             */
            private RuntimeException error;
            /**
             * Starts true and becomes false only in a catch block.
             */
            private boolean valid = true;

            private SatOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            private RuntimeException getError() {
                return error;
            }

            private boolean isValid() {
                return valid;
            }

            /**
             * Creates six tables, then default rows for models 0 and 1: one DeviceModel row each,
             * five sat-list configs each and seven DiseqC configs each. A fresh schema already
             * includes ProgOptArea, so it needs none of the upgrade steps.
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_Generic (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS KP_SatNames (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS DeviceModel (ID INTEGER NOT NULL, Name TEXT NOT NULL, Mod_Num TEXT NOT NULL, HW_Rev TEXT NOT NULL, UpdateFile TEXT NOT NULL, ProgArea TEXT NOT NULL, CritArea TEXT NOT NULL, ProgOptArea TEXT NOT NULL DEFAULT '', PRIMARY KEY (ID));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS UserSatListCfg (SatListCfg INTEGER NOT NULL, Model_ID INTEGER NOT NULL, StrCode TEXT NOT NULL, Emisphere TEXT NOT NULL DEFAULT 'BO', PRIMARY KEY (SatListCfg, Model_ID));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS DiseqCfg (DiseqC INTEGER NOT NULL, Model_ID INTEGER NOT NULL, StrCode TEXT NOT NULL, PRIMARY KEY (DiseqC, Model_ID));");
                    db.execSQL("CREATE TABLE IF NOT EXISTS Flash_Version (Model_ID INTEGER NOT NULL, Model_Rev TEXT NOT NULL, AreaIndex TEXT NOT NULL, Date TEXT NOT NULL, Version TEXT NOT NULL, ProtocolNum TEXT NOT NULL, Filename TEXT NOT NULL, PRIMARY KEY (Model_ID, Model_Rev, AreaIndex));");
                    // Default device models
                    db.execSQL("INSERT INTO DeviceModel (ID, Name, Mod_Num, HW_Rev, UpdateFile, ProgArea, CritArea, ProgOptArea) VALUES (0, 'telesat', 'TeleSat', 'U', 'NULL', '0x00;0x01', '0x02', '0x03'), (1, 'flatsat', 'FlatSat', 'U', 'NULL', '0x00;0x01', '0x02', '0x03');");
                    // User SatLists
                    db.execSQL("INSERT INTO UserSatListCfg (SatListCfg,Model_ID,StrCode,Emisphere) VALUES (0, 0,'sat_list_cfg_0000', 'BO'), (1, 0, 'sat_list_cfg_0001', 'AU'), (2, 0, 'sat_list_cfg_0002', 'BO'), (3, 0, 'sat_list_cfg_0003', 'BO'), (99, 0, 'sat_list_cfg_0099', 'BO');");
                    db.execSQL("INSERT INTO UserSatListCfg (SatListCfg,Model_ID,StrCode,Emisphere) VALUES (0, 1,'sat_list_cfg_0100', 'BO'), (1, 1, 'sat_list_cfg_0101', 'AU'), (2, 1, 'sat_list_cfg_0102', 'BO'), (3, 1, 'sat_list_cfg_0103', 'BO'), (99, 1, 'sat_list_cfg_0199', 'BO');");
                    // DiseqC
                    db.execSQL("INSERT INTO DiseqCfg (DiseqC,Model_ID,StrCode) VALUES (0, 0, 'diseq_cfg_0000'), (1, 0, 'diseq_cfg_0001'), (2, 0, 'diseq_cfg_0002'), (3, 0, 'diseq_cfg_0003'), (4, 0, 'diseq_cfg_0004'), (5, 0, 'diseq_cfg_0005'), (99, 0, 'diseq_cfg_0099');");
                    db.execSQL("INSERT INTO DiseqCfg (DiseqC,Model_ID,StrCode) VALUES (0, 1, 'diseq_cfg_0100'), (1, 1, 'diseq_cfg_0101'), (2, 1, 'diseq_cfg_0102'), (3, 1, 'diseq_cfg_0103'), (4, 1, 'diseq_cfg_0104'), (5, 1, 'diseq_cfg_0105'), (99, 1, 'diseq_cfg_0199');");

                } catch(Exception ex){

                    // Logs, marks the helper invalid and rethrows the wrapped error so the failed
                    // creation surfaces to the caller.
                    Log.e(tag, ex.getMessage(), ex);
                    valid = false;
                    error = new RuntimeException(ex);
                    throw error;
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
            }

            /**
             * Steps are chained by reassigning oldVersion, so a version-1 database runs all three
             * steps in order. A version-2 database runs only the last two.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                if (oldVersion == 1) {
                    try {
                        // Reset update file references
                        db.execSQL("UPDATE DeviceModel SET UpdateFile = 'NULL';");
                        // Change Primary Key
                        db.execSQL("ALTER TABLE Flash_Version ADD COLUMN Model_Rev TEXT NOT NULL DEFAULT 'U';");
                        // SQLite cannot change a table's primary key in place, so Flash_Version is
                        // rebuilt by copying, dropping and renaming. Existing rows pick up
                        // Model_Rev 'U' from the added column's default.
                        db.execSQL("CREATE TABLE IF NOT EXISTS Flash_Version_Copy (Model_ID INTEGER NOT NULL, Model_Rev TEXT NOT NULL, AreaIndex TEXT NOT NULL, Date TEXT NOT NULL, Version TEXT NOT NULL, ProtocolNum TEXT NOT NULL, Filename TEXT NOT NULL, PRIMARY KEY (Model_ID, Model_Rev, AreaIndex));");
                        db.execSQL("INSERT INTO Flash_Version_Copy (Model_ID, Model_Rev, AreaIndex, Date, Version, ProtocolNum, Filename) SELECT Model_ID, Model_Rev, AreaIndex, Date, Version, ProtocolNum, Filename FROM Flash_Version;");
                        db.execSQL("DROP TABLE Flash_Version;");
                        db.execSQL("ALTER TABLE Flash_Version_Copy RENAME TO Flash_Version;");
                        // Lets the next block run the 2-to-3 step.
                        oldVersion = 2;
                    }
                    catch( Exception ex ) {
                        Log.e(tag, ex.getMessage(), ex);
                        valid = false;
                        error = new RuntimeException(ex);
                        throw error;
                    }
                }

                // Clears every stored flash record, so after this step getFlashFilename finds no
                // row for any area.
                if (oldVersion == 2) {
                    try {
                        // Remove reference to flatsat_version.txt
                        db.execSQL("UPDATE DeviceModel SET UpdateFile = 'NULL' WHERE ID = 1 AND UpdateFile = 'flatsat_version.txt';");
                        // Delete previous FLASH VERSIONS
                        db.execSQL("DELETE FROM Flash_Version;");
                        oldVersion = 3;
                    }
                    catch( Exception ex ) {
                        Log.e(tag, ex.getMessage(), ex);
                        valid = false;
                        error = new RuntimeException(ex);
                        throw error;
                    }
                }

                // The final step adds ProgOptArea and sets '0x03' on every model, matching the
                // defaults inserted by onCreate.
                if (oldVersion == 3) {
                    try {
                        // Add column for optional prog
                        db.execSQL("ALTER TABLE DeviceModel ADD COLUMN ProgOptArea TEXT NOT NULL DEFAULT '';");
                        // Add optional prog
                        db.execSQL("UPDATE DeviceModel SET ProgOptArea = '0x03';");
                    }
                    catch( Exception ex ) {
                        // Same handling as the other steps: log, mark invalid, rethrow.
                        Log.e(tag, ex.getMessage(), ex);
                        valid = false;
                        error = new RuntimeException(ex);
                        throw error;
                    }
                }
            }
        }
    }
}
