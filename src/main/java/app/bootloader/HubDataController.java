/*
 * Stores hub settings, names for each hub and labels for each I/O in an SQLite database, through
 * getters and setters over one AbstractDatabase subclass. Callers bracket use with acquire() and
 * release(): acquire counts up and opens the store on first use, and release counts down and
 * closes it at zero, both locked on the store. Opening runs an SQLiteOpenHelper whose onCreate
 * builds three tables and whose onUpgrade from version 5 deletes KP_Generic keys; a failure in
 * either makes open() throw. Booleans are kept as "1" or "0" strings.
 */
package app.bootloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.AbstractDatabase;
import app.core.HubUtils;

public class HubDataController {

	// Number of acquire() calls not yet matched by release(); the database closes when it reaches zero.
	private int openCount = 0;
	/**
	 * The one holder every method goes through; acquire and release also lock on it, so openCount
	 * only changes under that lock.
	 */
	private final DatabaseHolder store;

	public HubDataController(Context mContext) {
		store = new DatabaseHolder(mContext);
	}

	/**
	 * Inner class that owns the open helper; open() fills the inherited database field from it.
	 */
	private class DatabaseHolder extends AbstractDatabase {

		private HubSqliteHelper helper;

		DatabaseHolder(Context context) {
			// Version 6 here is the newVersion onUpgrade receives; a new file runs only onCreate,
			// while a file stored at version 5 runs onUpgrade(db, 5, 6).
			helper = new HubSqliteHelper(context, "telecohub.sqlite", null, 6);
		}

		private class HubSqliteHelper extends SQLiteOpenHelper {

			/**
			 * Holds the failure from onCreate or onUpgrade so that open() can throw it; ready is
			 * never set back to true, so every later open() on this helper throws the same
			 * exception.
			 */
			private RuntimeException error;
			private boolean ready = true;

			private HubSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
				super(context, name, factory, version);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				try {
					// KP_Generic and KP_HubNames have the same two-column shape with Field as
					// primary key, so each key holds at most one Value.
					db.execSQL("CREATE TABLE IF NOT EXISTS KP_Generic (" +
							"Field TEXT NOT NULL," +
							" Value TEXT NOT NULL," +
							" PRIMARY KEY (Field)" +
							");");
					db.execSQL("CREATE TABLE IF NOT EXISTS KP_HubNames (" +
							"Field TEXT NOT NULL," +
							" Value TEXT NOT NULL," +
							" PRIMARY KEY (Field)" +
							");");
					// Rows are keyed by the (IOIndex, IOType) pair; the column defaults only apply
					// when an insert omits those columns.
					db.execSQL("CREATE TABLE IF NOT EXISTS AuxNames (" +
							"IOIndex INTEGER NOT NULL," +
							" IOType INTEGER NOT NULL," +
							" IOName TEXT NOT NULL," +
							" LowName TEXT NOT NULL," +
							" HighName TEXT NOT NULL," +
							" LowCmdName TEXT NOT NULL DEFAULT 'Low'," +
							" HighCmdName TEXT NOT NULL DEFAULT 'High'," +
							" LowIconNum TEXT NOT NULL DEFAULT '-1'," +
							" HighIconNum TEXT NOT NULL DEFAULT '-1'," +
							" PRIMARY KEY (IOIndex, IOType)" +
							");");
				} catch (Exception e) {
					Log.e("HubDataController", e.getMessage(), e);
					ready = false;
					error = new RuntimeException(e);
					// Rethrow so the create transaction is rolled back and the version is not stored.
					throw error;
				}
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				super.onOpen(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Only an upgrade that starts at version 5 changes data; for any other old version
				// the method does nothing and the tables stay as they are.
				if (oldVersion == 5) {
					try {
						db.execSQL(
								"DELETE FROM KP_Generic WHERE Field IN ('Alm_I0','Alm_I1','Alm_BV','Alm_TMin','Alm_TMax');");
						db.execSQL("DELETE FROM KP_Generic WHERE Field IN ('ALDE_show_tile','ALDE_TelNum','ALDE_code','" +
								"ALDE_AlarmNum','ALDE_alarmSysType','ALDE_temp','ALDE_shower','ALDE_volt','ALDE_burn'" +
								",'ALDE_status','ALDE_1out','ALDE_ice','ALDE_alarmStatus','ALDE_alarmTempValue'," +
								"'ALDE_alarmTempStatus','ALDE_alarmVoltStatus','ALDE_alarmExtStatus','ALDE_alarmSysStatus');");
					} catch (Exception e) {
						// This is not rethrown, so the helper still commits version 6 and the
						// deletes are not tried again on a later open; this helper's open() then
						// throws the stored error.
						Log.e("HubDataController", e.getMessage(), e);
						ready = false;
						error = new RuntimeException(e);
					}
				}
			}
		}

		@Override
		public void open() {
			// This call is what runs onCreate or onUpgrade, so the ready check must come after it.
			// Failures in onUpgrade are only recorded, and surface here as the stored exception;
			// a failure in onCreate is also thrown from getWritableDatabase.
			database = helper.getWritableDatabase();
			if (!helper.ready)
				throw helper.error;
		}

	}

	/**
	 * setValue takes the value before the key, so true is written as "1" under the given key in
	 * KP_Generic.
	 */
	private void putFlag(boolean on, String key) {
		store.setValue("KP_Generic", (on ? "1" : "0"), key);
	}

	public void setAlarmTMin(String Ib) {
		store.setValue("KP_Generic", Ib, "Alm_TMin");
	}

	public void setAntAvailable(boolean ant_available) {
		putFlag(ant_available, "ant_available");
	}

	public void setAppLang(String lang) {
		store.setValue("KP_Generic", lang, "app_lang");
	}

	public void setBattAvailable(boolean batt_available) {
		putFlag(batt_available, "batt_available");
	}

	public void setAcAvailable(boolean ac_available) {
		putFlag(ac_available, "ac_available");
	}

	public void setGenAvailable(boolean gen_available) {
		putFlag(gen_available, "gen_available");
	}

	public void setHubLang(String lang) {
		store.setValue("KP_Generic", lang, "hub_lang");
	}

	/**
	 * The hub id is the key in KP_HubNames, so each hub keeps one name and a second call replaces
	 * it.
	 */
	public void setHubName(String name, String hubId) {
		store.setValue("KP_HubNames", name, hubId);
	}

	public void setHubSmsNum(String num) {
		store.setValue("KP_Generic", num, "hub_sms_num");
	}

	/**
	 * Kept in KP_HubNames under a fixed key next to the names of the hubs, not in KP_Generic.
	 */
	public void setHubLastConnected(String lastConnected) {
		store.setValue("KP_HubNames", lastConnected, "hub_last_connected");
	}

	public void updateAuxNames(int io_index, int io_type, String io_name, String low_name, String high_name,
			String low_cmd_name, String high_cmd_name, String low_icon_num, String high_icon_num) {
		// The key pair is passed twice, once as column values and once as arguments to the WHERE
		// clause on the primary key; the ints become decimal strings, so index 3 and type 1 give
		// "3" and "1".
		store.upsert("AuxNames", new String[]{"IOIndex", "IOType"}, new String[]{io_index + "", io_type
						+ ""},
				new String[]{"IOName", "LowName", "HighName", "LowCmdName", "HighCmdName", "LowIconNum", "HighIconNum"},
				new String[]{io_name, low_name, high_name, low_cmd_name, high_cmd_name, low_icon_num, high_icon_num},
				String.format("%s = ? AND %s = ?", "IOIndex", "IOType"), new String[]{io_index + "", io_type + ""});
	}

	/**
	 * Pairs with acquire(); the count stops at zero. With two acquires, the first release leaves
	 * the count at 1 and the store open, and the second brings it to 0 and closes it.
	 */
	public void release() {
		synchronized (store) {
			if (openCount > 0)
				--openCount;
			if (store.isOpen() && openCount == 0)
				store.close();
		}
	}

	public String getAlarmBsoc() {
		String val = store.getValue("KP_Generic", "Alm_BSoC");
		return val != null ? val : null;
	}

	public String getAlarmBv() {
		String val = store.getValue("KP_Generic", "Alm_BV");
		return val != null ? val : null;
	}

	/**
	 * True only for the exact string "1"; a missing key or any other value gives false.
	 */
	public boolean isAlarmStatus() {
		String val = store.getValue("KP_Generic", "Alm_Stat");
		if (val != null) {
			return val.equals("1");
		}

		return false;
	}

	public boolean isAlarmEng() {
		String val = store.getValue("KP_Generic", "Alm_Eng");
		if (val != null) {
			return val.equals("1");
		}

		return false;
	}

	public String getAlarmI0() {
		String val = store.getValue("KP_Generic", "Alm_I0");
		return val != null ? val : null;
	}

	public String getAlarmI1() {
		String val = store.getValue("KP_Generic", "Alm_I1");
		return val != null ? val : null;
	}

	/**
	 * With no stored value, the locale tag's prefix picks a fixed tag for six languages and any
	 * other tag is kept as is; the result is then saved, so later calls return it even if the
	 * locale changes. For example, "en-US" gives "en-GB" and "pt-BR" stays "pt-BR".
	 */
	public String getAppLang() {
		String val = store.getValue("KP_Generic", "app_lang");
		if (val == null) {
			String locTag = HubUtils.getLocaleTag();
			if (locTag.startsWith("it"))
				val = "it-IT";
			else if (locTag.startsWith("en"))
				val = "en-GB";
			else if (locTag.startsWith("fr"))
				val = "fr-FR";
			else if (locTag.startsWith("de"))
				val = "de-DE";
			else if (locTag.startsWith("nl"))
				val = "nl-NL";
			else if (locTag.startsWith("es"))
				val = "es-ES";
			else
				val = locTag;

			store.setValue("KP_Generic", val, "app_lang");
		}

		return val;
	}

	/**
	 * Each AuxNames getter reads one column of the row picked by the same index and type pair that
	 * updateAuxNames writes.
	 */
	public String getHighCmdName(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "HighCmdName", sel, selArgs);
	}

	public String getHighIconNum(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "HighIconNum", sel, selArgs);
	}

	public String getHighName(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "HighName", sel, selArgs);
	}

	public String getHubName(String hubId) {
		return store.getValue("KP_HubNames", hubId);
	}

	public String getHubSmsNum() {
		String val = store.getValue("KP_Generic", "hub_sms_num");
		return val != null ? val : null;
	}

	public String getIoName(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "IOName", sel, selArgs);
	}

	public String getHubLastConnected() {
		return store.getValue("KP_HubNames", "hub_last_connected");
	}

	public String getLowCmdName(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "LowCmdName", sel, selArgs);
	}

	public String getLowIconNum(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "LowIconNum", sel, selArgs);
	}

	public String getLowName(int io_index, int io_type) {
		String sel = String.format("%s = ? AND %s = ?", "IOIndex", "IOType");
		String[] selArgs = new String[]{io_index + "", io_type + ""};
		return store.queryValue("AuxNames", "LowName", sel, selArgs);
	}

	/**
	 * Each call must be matched by one release(); only the first, when the store is closed, opens
	 * it, which is when onCreate or onUpgrade runs.
	 */
	public void acquire() {
		synchronized (store) {
			++openCount;
			if (!store.isOpen())
				store.open();
		}
	}

	public void setAlarmBsoc(String Bsoc) {
		store.setValue("KP_Generic", Bsoc, "Alm_BSoC");
	}

	public void setAlarmBv(String Bv) {
		store.setValue("KP_Generic", Bv, "Alm_BV");
	}

	/**
	 * Written inline in the same "1"/"0" form as putFlag, and read back by isAlarmStatus.
	 */
	public void setAlarmStat(boolean on) {
		store.setValue("KP_Generic", (on ? "1" : "0"), "Alm_Stat");
	}

	public void setAlarmEng(boolean on) {
		store.setValue("KP_Generic", (on ? "1" : "0"), "Alm_Eng");
	}

	public void setAlarmI0(String I0) {
		store.setValue("KP_Generic", I0, "Alm_I0");
	}

	public void setAlarmI1(String I1) {
		store.setValue("KP_Generic", I1, "Alm_I1");
	}

	public void setAlarmTMax(String T) {
		store.setValue("KP_Generic", T, "Alm_TMax");
	}

}
