/*
 * Keeps device models in a local SQLite database and turns its rows into CustomSatellite objects.
 * The controller reads and updates the DeviceModel table through the inner SatDatabaseManager,
 * which it creates in its constructor. On open, that manager creates and seeds the schema on first
 * use. It then copies satellite names out of a legacy database file and deletes that file. Table
 * and column names are shared as constants on the manager.
 */
package app.psat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.AbstractDatabase;
import app.antenna.CustomSatellite;
import app.lorlatra.AbsLorlaTraController;
import satellitedata.SatelliteInfo;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;

public class LorlaTraController extends AbsLorlaTraController
{

	/**
	 * Log tag used by this controller and its database helpers.
	 */
	private String tag;

	LorlaTraController(Context context)
	{
		super(context);
		this.tag = "PLorlaTraController";
		this.database = new LorlaTraController.SatDatabaseManager(context);
	}

	@Override
	public boolean checkSatellite(SatelliteInfo satellite)
	{
		// The cast needs a CustomSatellite; a null second line falls back to the name plus
		// "_version.txt", so "activsat" gives "activsat_version.txt".
		String fileName = (((CustomSatellite) satellite).getLine2());
		if (fileName == null)
		{
			fileName = satellite.getName() + "_version.txt";
		}

		// Writes the file name into the DeviceModel row whose ID equals the satellite's priority;
		// returns true only when exactly one row changed, so an unknown ID gives false.
		return this.database.update("DeviceModel",
				new String[]{LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_UPDATE_FILE},
				new String[]{fileName},
				String.format("%s = ?", LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_ID),
				new String[]{"" + satellite.getPriority()}) == 1;
	}

	public List getModels(int connectionId)
	{
		List models = new ArrayList();
		Dictionary row;
		List satList = this.database.selectRows("DeviceModel", new String[]{
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_ID,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_NAME,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_MOD_NUM,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_HW_REV,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_UPDATE_FILE,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_PROG_AREA,
				LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_CRIT_AREA});
		// The update clause runs after the body, so each row is first read into row and then
		// turned into a CustomSatellite. ID is parsed from its string form, and ProgArea and
		// CritArea are split on ';', so the seeded '0x00' becomes a one-element array.
		for (Iterator it = satList.iterator(); it.hasNext(); models.add(
				new CustomSatellite(connectionId
						, Integer.parseInt((String) row.get(
						LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_ID)),
						(String) row.get(LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_NAME),
						(String) row.get(LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_MOD_NUM),
						(String) row.get(LorlaTraController.SatDatabaseManager.ACTIVSAT_COLUMN_HW_REV),
						(String) row.get(LorlaTraController.SatDatabaseManager
								.ACTIVSAT_COLUMN_UPDATE_FILE),
						((String) row.get(LorlaTraController.SatDatabaseManager
								.ACTIVSAT_COLUMN_PROG_AREA)).split(";"),
						((String) row.get(LorlaTraController.SatDatabaseManager
								.ACTIVSAT_COLUMN_CRIT_AREA)).split(";"))))
		{
			row = (Dictionary) it.next();
		}

		return models;
	}

	boolean hasModels()
	{
		// connectionCount is inherited; this is true once it is above zero.
		return connectionCount > 0;
	}

	void reload()
	{
		// Delegates to the inherited acquire.
		this.acquire();
	}

	@Override
	public int getLastModelConnected()
	{
		int lastConnected = super.getLastModelConnected();
		// A negative result from the base class maps to model 0, the row seeded on create.
		if (lastConnected < 0)
		{
			lastConnected = 0;
		}
		return lastConnected;
	}

	private class SatDatabaseManager extends AbstractDatabase
	{

		public static final String ACTIVSAT_TABLE_DEVICE_MODEL = "DeviceModel";
		public static final String ACTIVSAT_COLUMN_ID = "ID";
		public static final String ACTIVSAT_COLUMN_NAME = "Name";
		public static final String ACTIVSAT_COLUMN_MOD_NUM = "Mod_Num";
		public static final String ACTIVSAT_COLUMN_HW_REV = "HW_Rev";
		public static final String ACTIVSAT_COLUMN_UPDATE_FILE = "UpdateFile";
		public static final String ACTIVSAT_COLUMN_PROG_AREA = "ProgArea";
		public static final String ACTIVSAT_COLUMN_CRIT_AREA = "CritArea";
		/**
		 * Older database file whose satellite names open migrates before deleting the file.
		 */
		private static final String LEGACY_DATABASE = "telecoasat.sqlite";
		private Context context;
		private LorlaTraController.SatDatabaseManager.SatDbHelper dbHelper;

		SatDatabaseManager(Context context)
		{
			super();
			this.context = context;
			// Schema version 1; onUpgrade does nothing, so raising the version would leave
			// existing tables unchanged.
			this.dbHelper = new LorlaTraController.SatDatabaseManager.SatDbHelper(context, "telecoportsat.sqlite",
					null, 1);
		}

		@Override
		public void open()
		{
			// The first call creates the file and runs onCreate. onCreate rethrows its errors, so
			// the create is rolled back and they leave getWritableDatabase.
			this.database = this.dbHelper.getWritableDatabase();
			// ready is false only after a failed onCreate; the stored error is rethrown so open
			// fails with the original cause.
			if (!this.dbHelper.isReady())
			{
				throw this.dbHelper.getError();
			}

			// Migrate satellite names from the legacy database, then delete it
			SQLiteDatabase legacyDb = null;
			try
			{
				LorlaTraController.SatDatabaseManager.LegacyDbHelper legacyDbHelper =
						new LorlaTraController.SatDatabaseManager.LegacyDbHelper(this.context,
								LorlaTraController.SatDatabaseManager.LEGACY_DATABASE,
								null);
				// SQLiteOpenHelper creates the file if it is missing; any failure while opening or
				// reading falls to the outer catch, which only logs.
				legacyDb = legacyDbHelper.getWritableDatabase();

				List satNamesToMigrate =
						this.readRows(legacyDb, "KP_ASatNames",
								new String[]{"Field", "Value"});

				if (satNamesToMigrate.size() > 0)
				{
					for (Dictionary satName : (List<Dictionary>) satNamesToMigrate)
					{
						try
						{
							// Each legacy Value and Field pair is passed to setValue for
							// KP_SatNames; a failed row is logged and the remaining rows still
							// migrate.
							this.setValue("KP_SatNames",
									(String) satName.get("Value"),
									(String) satName.get("Field"));
						}
						catch (Exception ex)
						{
							Log.e(LorlaTraController.this.tag, ex.getMessage(), ex);
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.i(LorlaTraController.this.tag, "No old DB available to migrate");
			}
			finally
			{
				if (legacyDb != null)
				{
					legacyDb.close();
				}

				// Runs whether or not migration succeeded, so the legacy file is removed after
				// every open.
				context.deleteDatabase(LEGACY_DATABASE);
			}

		}

		private class SatDbHelper extends SQLiteOpenHelper
		{

			/**
			 * Kept so that open can rethrow the onCreate failure.
			 */
			private RuntimeException error;
			/**
			 * Starts true; only a failed onCreate sets it to false.
			 */
			private boolean ready = true;

			private SatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
			{
				super(context, name, factory, version);
			}

			private RuntimeException getError()
			{
				return this.error;
			}

			private boolean isReady()
			{
				return this.ready;
			}

			/**
			 * Creates the tables and seeds model 0 with its satellite-list and DiSEqC
			 * configuration rows. A failure is rethrown, so the create rolls back and the next open
			 * retries it.
			 */
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				this.ready = true;
				try
				{
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS KP_Generic (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS KP_SatNames (Field TEXT NOT NULL, Value TEXT NOT NULL, PRIMARY KEY (Field));");
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS DeviceModel (" +
									"ID INTEGER NOT NULL, " +
									"Name TEXT NOT NULL, " +
									"Mod_Num TEXT NOT NULL, " +
									"HW_Rev TEXT NOT NULL, " +
									"UpdateFile TEXT NOT NULL, " +
									"ProgArea TEXT NOT NULL, " +
									"CritArea TEXT NOT NULL, " +
									"PRIMARY KEY (ID));");
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS UserSatListCfg (SatListCfg INTEGER NOT NULL, Model_ID INTEGER NOT NULL, StrCode TEXT NOT NULL, Emisphere TEXT NOT NULL DEFAULT 'BO', PRIMARY KEY (SatListCfg, Model_ID));");
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS DiseqCfg (DiseqC INTEGER NOT NULL, Model_ID INTEGER NOT NULL, StrCode TEXT NOT NULL, PRIMARY KEY (DiseqC, Model_ID));");
					db.execSQL(
							"CREATE TABLE IF NOT EXISTS Flash_Version (Model_ID INTEGER NOT NULL, AreaIndex TEXT NOT NULL, Date TEXT NOT NULL, Version TEXT NOT NULL, ProtocolNum TEXT NOT NULL, Filename TEXT NOT NULL, PRIMARY KEY (Model_ID, AreaIndex));");
					// Seeds model 0, the fallback that getLastModelConnected returns; ProgArea and
					// CritArea each hold one value for getModels to split on ';'.
					db.execSQL(
							"INSERT INTO DeviceModel (ID, Name, Mod_Num, HW_Rev, UpdateFile, ProgArea, CritArea) " +
									"VALUES (0, 'activsat', 'ActivSat', 'U', 'activsat_version.txt', '0x00', '0x02');");
					// Five satellite-list rows for model 0, numbered 0 to 3 and 99.
					db.execSQL(
							"INSERT INTO UserSatListCfg (SatListCfg,Model_ID,StrCode,Emisphere) " +
									"VALUES (0, 0,'sat_list_cfg_0000', 'BO'), (1, 0, 'sat_list_cfg_0001', 'AU'), (2, 0, 'sat_list_cfg_0002', 'BO'), (3, 0, 'sat_list_cfg_0003', 'BO'), (99, 0, 'sat_list_cfg_0099', 'BO');");
					// Seven DiSEqC rows for model 0, numbered 0 to 5 and 99.
					db.execSQL(
							"INSERT INTO DiseqCfg (DiseqC,Model_ID,StrCode) " +
									"VALUES (0, 0, 'diseq_cfg_0000'), (1, 0, 'diseq_cfg_0001'), (2, 0, 'diseq_cfg_0002'), (3, 0, 'diseq_cfg_0003'), (4, 0, 'diseq_cfg_0004'), (5, 0, 'diseq_cfg_0005'), (99, 0, 'diseq_cfg_0099');");
				}
				catch (Exception ex)
				{
					Log.e(LorlaTraController.this.tag, ex.getMessage(), ex);
					this.ready = false;
					this.error = new RuntimeException(ex);
					throw this.error;
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}

			@Override
			public void onOpen(SQLiteDatabase db)
			{
				super.onOpen(db);
			}

		}

		private class LegacyDbHelper extends SQLiteOpenHelper
		{

			private LegacyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory)
			{
				// Opened at version 2 with empty callbacks, so opening applies no schema changes
				// to the legacy file.
				super(context, name, factory, 2);
			}

			@Override
			public void onCreate(SQLiteDatabase db)
			{
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}

		}

	}

}
