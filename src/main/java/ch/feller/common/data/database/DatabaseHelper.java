/*
 * Opens the app's SQLite database through SQLiteOpenHelper and lets the Cupboard library build its
 * tables from the entity classes registered in the static block. A fresh install runs onCreate,
 * which creates one table per registered entity, while an older database runs onUpgrade. Databases
 * from before version 3 hold hand-written z-prefixed tables, so onUpgrade first creates the
 * Cupboard tables, then copies the old rows across in migrateToCupboard, and finally lets
 * upgradeTables bring every table in line with the registered entities.
 */
package ch.feller.common.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String	TABLE_ACTION			= "zaction";
	public static final String	TABLE_GATEWAY			= "zgateway";
	public static final String	TABLE_NETWORK			= "znetwork";
	public static final String	TABLE_ROOM				= "zroom";
	public static final String	TABLE_SCENE				= "zscene";
	public static final String	TABLE_SCHEDULER			= "zscheduler";
	public static final String	TABLE_SCHEDULER_ACTION	= "zscheduleraction";
	public static final String	TABLE_SCHEDULER_EVENT	= "zschedulerevent";
	public static final String	TABLE_SITE				= "zsite";

	public static final String	TABLE_SWITCH			= "zswitch";
	
	// Starting with database version 3 the library Cupboard is used to
	// persist our data.
	public static final int	DATABASE_FIRST_CUPBOARD_VERSION	= 3;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which is
	 * the only path that runs upgradeTables.
	 */
	public static final int	DATABASE_VERSION		= 18;


	static {
		// Here we register the entity classes with Cupboard
		cupboard().register(Site.class);
		// Registration happens once at class load, before any helper exists, so onCreate and
		// onUpgrade see the same entity set; a class not registered here gets no table.
		cupboard().register(Gateway.class);
		cupboard().register(Room.class);
		cupboard().register(Scene.class);
		cupboard().register(Switch.class);
		cupboard().register(Action.class);
		cupboard().register(Network.class);
		cupboard().register(Scheduler.class);
		cupboard().register(SchedulerAction.class);
		cupboard().register(SchedulerEvent.class);
	}

	private Context	context;


	public DatabaseHelper(Context context) {
		// A null CursorFactory selects the default cursor; the version passed here is compared
		// with the stored one to choose between onCreate and onUpgrade.
		super(context, "Feller.sqlite", null, DATABASE_VERSION);

		this.context = context;
	}


	/**
	 * Only reached when no database exists yet, so there is no legacy data to migrate.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the tables for all registered entities
		cupboard().withDatabase(db).createTables();
	}


	/**
	 * For example, a database at version 2 opened with version 18 takes both steps, while one at
	 * version 10 only runs upgradeTables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// If this is one of the old database, we need to migrate data from the raw SQL to a Cupboard approach
		if (oldVersion < DATABASE_FIRST_CUPBOARD_VERSION) {
			// The INSERT statements copy rows into the Cupboard tables, so these are created first.
			cupboard().withDatabase(db).createTables();
			// If any statement throws SQLException, the whole copy-and-drop is rolled back and
			// logged, and upgradeTables still runs afterwards.
			migrateToCupboard(db);
		}

		// Update the database schema and migrate data if necessary
		cupboard().withDatabase(db).upgradeTables();
	}


	/**
	 * Copies each legacy table into the matching Cupboard table and renames columns on the way
	 * (zorder becomes sortOrder, zsite becomes siteId), then drops the old table. The network and
	 * scheduler tables are dropped without copying their rows. Each INSERT must run before its
	 * DROP, because the old table is the SELECT source.
	 */
	public void migrateToCupboard(SQLiteDatabase db) {
		// One transaction around all statements means a failure part-way leaves neither
		// half-copied rows nor already-dropped old tables.
		db.beginTransaction();
		try {
			// Action
			db.execSQL("INSERT INTO Action(active, command, sortOrder, actionObjectId, sceneId, targetValue, targetValue2) " +
						"SELECT zactive, zcommand, zorder, zactionobject, zscene, ztargetvalue, ztargetvalue2 FROM " +
						TABLE_ACTION);
			db.execSQL("DROP TABLE " + TABLE_ACTION);

			// Gateway
			db.execSQL("INSERT INTO Gateway(address, bootloader, firmware, hardwareType, macAddress, mode, sortOrder, " +
						"password, reachable, rssi, serialNumber, sessionId, siteId, storeCredentials," +
						"symbol, title, url, useAutoIp, username) " +
						"SELECT zaddress, zbootloader, zfirmware, zhardwaretype, zmacaddress, zmode, zorder, " +
						"zpassword, zreachable, zrssi, zserialnumber, zsessionid, zsite, zstorecredentials, " +
						"zsymbol, ztitle, zurl, zuseautoip, zusername FROM " +
						TABLE_GATEWAY);
			db.execSQL("DROP TABLE " + TABLE_GATEWAY);
			// Dropped with no matching INSERT, so rows from this table do not survive the
			// migration.
			db.execSQL("DROP TABLE " + TABLE_NETWORK);

			// Room
			db.execSQL("INSERT INTO Room(accessible, sortOrder, siteId, address, symbol, title) " +
						"SELECT zaccessible, zorder, zsite, zaddress, zsymbol, ztitle FROM " +
						TABLE_ROOM);
			db.execSQL("DROP TABLE " + TABLE_ROOM);

			// Scene
			db.execSQL("INSERT INTO Scene(isFavorite, sortOrder, selected, siteId, symbol, title) " +
						"SELECT zisfavorite, zorder, zselected, zsite, zsymbol, ztitle FROM " +
						TABLE_SCENE);
			db.execSQL("DROP TABLE " + TABLE_SCENE);

			// Scheduler
			db.execSQL("DROP TABLE " + TABLE_SCHEDULER);

			// Site
			db.execSQL("INSERT INTO Site(creationDate, isDemoSite, sortOrder, ssid, storeCredentials, symbol, title) " +
						"SELECT zcreationdate, zisdemosite, zorder, zssid, zstorecredentials, " +
						"zsymbol, ztitle FROM " +
						TABLE_SITE);
			db.execSQL("DROP TABLE " + TABLE_SITE);

			// Switch
			db.execSQL("INSERT INTO Switch(address, command, definition, displayedValue, favorite, favoriteOrder, gatewayId, " +
						"groupTitle, sortOrder, position, roomId, serialNumber, " +
						"symbol, targetValue, targetValue2, title, type, unit, upDown) " +
						"SELECT zaddress, zcommand, zdefinition, zdisplayedvalue, zfavorite, zfavoriteorder, zgateway, " +
						"zgroup, zorder, zposition, zroom, zserialnumber, " +
						"zsymbol, ztargetvalue, ztargetvalue2, ztitle, ztype, zunit, zupdown FROM " +
						TABLE_SWITCH);
			db.execSQL("DROP TABLE " + TABLE_SWITCH);

			// The transaction was successful, commit the changes.
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			Log.e(CommonApplication.LOG_TAG, "Migrate to cupboard caused exception" + e);
		}
		finally {
			// endTransaction commits only if setTransactionSuccessful was reached; after an
			// exception it rolls back every statement above.
			db.endTransaction();
		}
	}
}
