/*
 * Base class for controllers that keep receiver settings and flash-firmware records in a
 * DatabaseApi held in the protected database field. Single values go to the KP_Generic and
 * KP_SatNames tables, and per-model keys are made by appending the model number. Flash records
 * live in Flash_Version, keyed by Model_ID and AreaIndex, while satellite and DiSEqC lists come
 * from UserSatListCfg and DiseqCfg, filtered by Model_ID. Opening and closing is reference-counted
 * through acquire and release, which share connectionCount under a lock on the database object, so
 * a subclass must assign database before either is called.
 */
package app.lorlatra;

import android.content.Context;
import android.util.Log;

import app.core.HubUtils;

import app.DatabaseApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;

import satellitedata.IdLabel;
import satellitedata.SatelliteInfo;
import satellitedata.SatelliteProfile;

public abstract class AbsLorlaTraController {

    /**
     * Tag used when the single-row lookups log a failed parse.
     */
    private String logTag = "AbsLorlaTraController";

    // Number of callers currently holding the database open
    protected int connectionCount = 0;

    /**
     * Starts null, so a subclass has to set it; acquire and release synchronize on this object and
     * need it to be non-null.
     */
    protected DatabaseApi database = null;

    protected AbsLorlaTraController(Context context) {
    }

    public abstract boolean checkSatellite(SatelliteInfo satellite);

    /**
     * Each call must be paired with release. The count goes up on every call, but the database is
     * opened only when it is found closed, so nested callers share one open connection.
     */
    protected void acquire() {
        synchronized (database) {
            connectionCount++;
            if (!database.isOpen())
                database.open();
        }
    }

    /**
     * The count is floored at zero, so an extra release cannot make it negative. The database
     * closes only when the last holder leaves: after two acquires and one release the count is 1
     * and it stays open.
     */
    public void release() {
        synchronized (database) {
            if (connectionCount > 0)
                connectionCount--;
            if (database.isOpen() && connectionCount == 0)
                database.close();
        }
    }

    /**
     * Inserts or updates the single row for this model and area. The protocol is stored as
     * "major#minor", for example 3 and 12 become "3#12". The date pattern must match the one
     * getFlashVersionDate parses with.
     */
    public void saveFlashVersion(int model, String area, Date date, String version, int major, int minor, String filename) {

        DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH.mm");

        database.upsert("Flash_Version",
                new String[]{"Model_ID", "AreaIndex"}, new String[]{"" + model, area},
                new String[]{"Date", "Version", "ProtocolNum", "Filename"}, new String[]{
                        sdf.format(date), version, major + "#" + minor, filename
                },
                String.format("%s = ? AND %s = ?", "Model_ID", "AreaIndex"),
                new String[]{"" + model, area});
    }

    /**
     * The key is built per model, so model 7 is stored under "last_sat_config_7", with the version
     * as decimal text.
     */
    public void setLastSatConfig(int model, int ver) {
        String name = "last_sat_config_" + model;
        database.setValue("KP_Generic", String.valueOf(ver), name);
    }

    /**
     * One language value is kept per key number, under "lang_" plus the key.
     */
    public void setLang(String lang, int key) {
        String name = "lang_" + key;
        database.setValue("KP_Generic", lang, name);
    }

    public void setLastSatConnected(String model) {
        database.setValue("KP_Generic", model, "sat_last_connected");
    }

    public void setLastModelConnected(int model) {
        database.setValue("KP_Generic", "" + model, "model_last_connected");
    }

    public void setLastSatName(int model, String name) {
        String field = "last_sat_name_" + model;
        database.setValue("KP_Generic", name, field);
    }

    public void setLastSatOrbit(int model, String name) {
        String field = "last_sat_orbit_" + model;
        database.setValue("KP_Generic", name, field);
    }

    public void saveSatNames(String satName, String satKey) {
        database.setValue("KP_SatNames", satName, satKey);
    }

    public void setAppLanguage(String locale) {
        database.setValue("KP_Generic", locale, "app_lang");
    }

    /**
     * A null username is not stored; instead the KP_Generic row whose Field column is "Username"
     * is deleted.
     */
    public void setUsername(String username) {
        if (username != null)
            database.setValue("KP_Generic", username, "Username");
        else
            database.delete("KP_Generic",
                     String.format("%s = ?", "Field"), new String[] {
                             "Username"});
    }

    public String getSatName(String satIndex) {
        return database.getValue("KP_SatNames", satIndex);
    }

    public String getLastSatConnected() {
        return database.getValue("KP_Generic", "sat_last_connected");
    }

    /**
     * Returns -1 both when nothing is stored and when the stored text is not an integer.
     */
    public int getLastModelConnected() {
        String model = database.getValue("KP_Generic", "model_last_connected");
        if (model == null)
            return -1;

        try {
            int modelI = Integer.parseInt(model);
            return modelI;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public String getLastSatOrbit(int model) {
        String field = "last_sat_orbit_" + model;
        return database.getValue("KP_Generic", field);
    }

    public String getLastSatName(int model) {
        String field = "last_sat_name_" + model;
        return database.getValue("KP_Generic", field);
    }

    /**
     * With no stored value, the device locale tag is mapped by language prefix to a fixed region,
     * so "en-US" becomes "en-GB". Any other language keeps the device tag unchanged. The result is
     * written back, so later calls return the stored value and never re-derive it.
     */
    public String getAppLanguage() {
        String locale = database.getValue("KP_Generic", "app_lang");
        if (locale == null) {
            locale = HubUtils.getLocaleTag();

            if (locale.startsWith("it"))
                locale = "it-IT";
            else if (locale.startsWith("en"))
                locale = "en-GB";
            else if (locale.startsWith("fr"))
                locale = "fr-FR";
            else if (locale.startsWith("de"))
                locale = "de-DE";
            else if (locale.startsWith("nl"))
                locale = "nl-NL";
            else if (locale.startsWith("es"))
                locale = "es-ES";

            database.setValue("KP_Generic", locale, "app_lang");
        }

        return locale;
    }

    public String getUsername() {
        return database.getValue("KP_Generic", "Username");
    }

    public String getFlashVersion(int model, String area) {
        String where = String.format("%s = ? AND %s = ?", "Model_ID", "AreaIndex");
        String[] whereArgs = {"" + model, area};
        return database.queryValue("Flash_Version", "Version", where, whereArgs);
    }

    /**
     * Any exception during parsing yields null, for example text that does not follow the pattern
     * used by saveFlashVersion.
     */
    public Date getFlashVersionDate(int model, String area) {
        String where = String.format("%s = ? AND %s = ?", "Model_ID", "AreaIndex");
        String[] whereArgs = {"" + model, area};
        String fversion = database.queryValue("Flash_Version", "Date", where, whereArgs);

        DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH.mm");

        try {
            Date date = sdf.parse(fversion);
            return date;
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getFlashFileName(int model, String area) {
        String where = String.format("%s = ? AND %s = ?", "Model_ID", "AreaIndex");
        String[] whereArgs = {"" + model, area};
        return database.queryValue("Flash_Version", "Filename", where, whereArgs);
    }

    /**
     * Matches SatListCfg against idx and Model_ID against priority, so priority acts as the model
     * id here. Returns null when no row is found, and also when parsing throws, in which case the
     * exception is logged.
     */
    public SatelliteProfile getUserSatEntry(int idx, int priority) {
        Dictionary entry = database.selectRow("UserSatListCfg", new String[] {"SatListCfg", "Model_ID", "StrCode", "Emisphere"},
                new String[] {"SatListCfg", "Model_ID"}, new String[] {"" + idx, "" + priority});

        try {
            if (entry.size() > 0)
                return new SatelliteProfile(Integer.parseInt((String)entry.get("SatListCfg")), (String)entry.get("StrCode"), (String)entry.get("Emisphere"));

            return null;
        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Same lookup pattern as getUserSatEntry, but on DiseqCfg: DiseqC must equal idx and Model_ID
     * must equal priority. Parse failures are logged and return null.
     */
    public IdLabel getDiseqCommand(int idx, int priority) {
        Dictionary entry = database.selectRow("DiseqCfg", new String[]{"DiseqC", "StrCode"},
                new String[]{"DiseqC", "Model_ID"}, new String[]{"" + idx, "" + priority});

        try {
            if (entry.size() > 0)
                return new IdLabel(Integer.parseInt((String)entry.get("DiseqC")), (String)entry.get("StrCode"));

            return null;
        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Reads every row and filters by Model_ID in Java. DiseqC is parsed before the filter, so a
     * non-numeric value in any row throws NumberFormatException to the caller.
     */
    public List getDiseqCommands(int priority) {
        List userSatConfig = database.selectRows("DiseqCfg", new String[]{"DiseqC", "Model_ID", "StrCode"});
        List diseqCommands = new ArrayList();

        for (Object row : userSatConfig) {
            int id = Integer.parseInt((String)((Dictionary)row).get("DiseqC"));
            int modelId = Integer.parseInt((String)((Dictionary)row).get("Model_ID"));
            if (modelId != priority)
                continue;

            String label = (String)((Dictionary)row).get("StrCode");
            IdLabel idLabel = new IdLabel(id, label);
            diseqCommands.add(idLabel);
        }

        return diseqCommands;
    }

    /**
     * Works the same way as getDiseqCommands over UserSatListCfg. The SatListCfg and Model_ID
     * values of every row must be integer text, or the call throws.
     */
    public List getUserSatList(int priority) {
        List userSatConfig = database.selectRows("UserSatListCfg", new String[]{"SatListCfg", "Model_ID", "StrCode", "Emisphere"});
        List userSatList = new ArrayList();

        for (Object entry : userSatConfig) {
            int satListCfg = Integer.parseInt((String)((Dictionary)entry).get("SatListCfg"));
            int modelId = Integer.parseInt((String)((Dictionary)entry).get("Model_ID"));
            if (modelId != priority)
                continue;

            String strCode = (String)((Dictionary)entry).get("StrCode");
            String emisphere = (String)((Dictionary)entry).get("Emisphere");
            SatelliteProfile entityObj = new SatelliteProfile(satListCfg, strCode, emisphere);
            userSatList.add(entityObj);
        }

        return userSatList;
    }

    /**
     * Removes the records for every area of the given model.
     */
    public void deleteFlashVersion(int model) {
        database.delete("Flash_Version", String.format("%s = ?", "Model_ID"),
                new String[]{"" + model});
    }
}
