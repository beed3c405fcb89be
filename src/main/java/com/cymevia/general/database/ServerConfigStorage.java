/*
 * Keeps the server configuration in the server_config table, one row per name holding JSON text.
 * It returns that text as a JSONObject, or as a PropertiesObj for the app properties. Each access
 * takes the database with handleDatabase(true) and gives it back in a finally block, so
 * DatabaseManager's user count stays balanced even when a step throws. Accesses are serialised on
 * mSyncObject.
 */
package com.cymevia.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.PropertiesObj;

import org.json.JSONObject;

/**
 * The server configuration: one JSON row for each name.
 */
public class ServerConfigStorage extends BaseTable {

	public static final String TABLE_NAME = "server_config";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_PROPERTIES = "properties";
	/**
	 * The name is the primary key, which lets CONFLICT_REPLACE in insertProperties overwrite an
	 * existing row instead of adding a second one.
	 */
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ COLUMN_NAME + " TEXT PRIMARY KEY, " + COLUMN_PROPERTIES + " TEXT NOT NULL)";

	private static final String APP_PROPERTIES = "AppProperties";
	private static final String TAG = ServerConfigStorage.class.getSimpleName();

	private static ServerConfigStorage sInstance;

	private ServerConfigStorage(DatabaseManager dbManager) {
		super(dbManager, new Object());
	}

	/**
	 * The table of the current DatabaseManager.
	 */
	public static synchronized ServerConfigStorage getInstance() {
		DatabaseManager dbManager = DatabaseManager.getInstance();
		// Rebuilt whenever DatabaseManager has been remade, for example by initInstance with
		// another application context. Before any manager exists, the null checks below make
		// inserts do nothing and loads return null.
		if (sInstance == null || sInstance.mDBmanager != dbManager) {
			sInstance = new ServerConfigStorage(dbManager);
		}
		return sInstance;
	}

	/**
	 * Stores the properties under the name, replacing what was there.
	 */
	public void insertProperties(String name, JSONObject properties) {
		// A null name or null properties is skipped without any log.
		if (mDBmanager != null && name != null && properties != null) {
			synchronized (mSyncObject) {
				SQLiteDatabase db = mDBmanager.handleDatabase(true);
				try {
					ContentValues values = new ContentValues();
					values.put(COLUMN_NAME, name);
					values.put(COLUMN_PROPERTIES, properties.toString());
					// insertWithOnConflict returns -1 on failure, which is logged as 0 rows.
					long rowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					printDBLog(DBactionType.INSERT, "insertProperties", TABLE_NAME, rowId == -1 ? 0 : 1);
				} finally {
					mDBmanager.handleDatabase(false);
				}
			}
		}
	}

	/**
	 * @return the properties stored under the name, or null
	 */
	public JSONObject loadProperties(String name) {
		JSONObject properties = null;
		if (mDBmanager != null && name != null) {
			synchronized (mSyncObject) {
				SQLiteDatabase db = mDBmanager.handleDatabase(true);
				Cursor cursor = null;
				try {
					cursor = db.query(TABLE_NAME, new String[]{COLUMN_PROPERTIES}, COLUMN_NAME + " = ?",
							new String[]{name}, null, null, null);
					if (cursor.moveToFirst()) {
						// Only the first row is read; the primary key allows at most one. Stored
						// text that is not valid JSON throws, is logged below, and leaves the
						// result null.
						properties = new JSONObject(cursor.getString(0));
					}
					printDBLog(DBactionType.LOAD, "loadProperties", TABLE_NAME, properties == null ? 0 : 1);
				} catch (Exception e) {
					KPLogger.e(TAG, "Error when trying to load properties: " + e.getMessage());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					// The cursor is closed before the database is given back, because giving back
					// the last use closes the database.
					mDBmanager.handleDatabase(false);
				}
			}
		}
		return properties;
	}

	/**
	 * @return the app properties of the SDK's init, or null
	 */
	public PropertiesObj loadAppProperties() {
		JSONObject properties = loadProperties(APP_PROPERTIES);
		return properties == null ? null : new PropertiesObj(properties);
	}

	public void insertAppProperties(PropertiesObj properties) {
		insertProperties(APP_PROPERTIES, properties.getData());
	}
}
