package com.cymevia.general.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database, made once from the application context. Its users take the open
 * database with handleDatabase(true) and give it back with handleDatabase(false); it closes when
 * the last user gives it back.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cymevia_sdk.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseManager sInstance;

	private final Context mContext;
	private SQLiteDatabase mDatabase;
	private int mUsers;

	private DatabaseManager(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = appContext;
	}

	/**
	 * Makes the manager for this application, once.
	 */
	public static synchronized DatabaseManager initInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A different application context replaces the instance. The old instance is not closed
		// here.
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new DatabaseManager(appContext);
		}
		return sInstance;
	}

	/**
	 * Null until initInstance has run.
	 */
	public static synchronized DatabaseManager getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ServerConfigStorage.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the stored config, which is lost until it is written again.
		db.execSQL("DROP TABLE IF EXISTS " + ServerConfigStorage.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * @param open - true to take the open database, false to give it back
	 * @return the database when taken, null when given back
	 */
	public synchronized SQLiteDatabase handleDatabase(boolean open) {
		if (open) {
			// Only the first user opens the database. Later users share it.
			if (mUsers++ == 0) {
				mDatabase = getWritableDatabase();
			}
			return mDatabase;
		}
		// Counts down users and closes at the last one. For example, two takes and then two gives
		// go 2 → 1 → 0, closing at the second give. A give with no users taken is ignored.
		if (mUsers > 0 && --mUsers == 0) {
			close();
			mDatabase = null;
		}
		return null;
	}
}
