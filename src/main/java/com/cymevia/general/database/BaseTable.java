package com.cymevia.general.database;

import android.database.sqlite.SQLiteDatabase;

import com.cymevia.general.utils.ConstantDef;
import com.cymevia.general.utils.KPLogger;

/**
 * This class provides basic functionalities of Table manager
 */
public class BaseTable {
	/**
	 * Holds the database manager and the shared lock that subclasses use for table access.
	 */
	private final String TAG	= BaseTable.class.getSimpleName();
	protected DatabaseManager mDBmanager;
	protected final Object mSyncObject;
	
	/**
	 * This enum used for DataBase log, in order to supply the action was done at the DB. 
	 */
	public enum DBactionType
	  {
		INSERT, UPDATE , DELETE , LOAD
	  }
	
	/**
	 * Creates a table manager working on the given database manager.
	 * @param dbManager - the database manager
	 * @param syncObject - the object used to synchronize database access
	 */
	public BaseTable(DatabaseManager dbManager, Object syncObject) {
		this.mDBmanager = dbManager;
		this.mSyncObject = syncObject;
	}
	
	/**
	 * Logs only when ConstantDef.DGM is set. Note there is no space before "DB Table" in the text.
	 */
	public static void printDBLog(DBactionType actionType , String runningMethodName, String tableName , int amount){
		if (!ConstantDef.DGM) return;
		String printString = "";
		switch (actionType) {
		case INSERT:
			printString = "KD (" +runningMethodName+ ")"+"  : Inserted" +" [" +amount+ "] items into " +tableName+ "DB Table";	
			break;
		case UPDATE:
			printString = "KD (" +runningMethodName+ ")"+" :  Updated" +" [" +amount+ "] items at " +tableName+ "DB Table";
			break;
		case DELETE:
			printString = "KD (" +runningMethodName+ ")"+" :  Deleted" +" [" +amount+ "] items from " +tableName+ "DB Table";
			break;
			
		case LOAD:
			printString = "KD (" +runningMethodName+ ")"+" :  Loaded" +" [" +amount+ "] items from " +tableName+ "DB Table";
			break;
			
		default:
			printString = "";
			break;
		}
		
		KPLogger.i("DataBase Print Log", printString);
	}
	
	
	/**
	 * Deletes all rows from the given table.
	 * 
	 * @param tableName
	 */
	public void clearTable(String tableName) {
		if (mDBmanager != null) { // Remove all the rows from the table
			// Synchronize
			synchronized (mSyncObject) {
				// handleDatabase(true) is paired with handleDatabase(false) below; an exception
				// from delete would skip the release.
				SQLiteDatabase db = mDBmanager.handleDatabase(true);

				int deletedAmount = db.delete(tableName, null, null);
				// A -1 is clamped to 0 for logging only.
				deletedAmount = (deletedAmount == -1) ? 0 : deletedAmount;
				printDBLog(DBactionType.DELETE, "clearTable", tableName, deletedAmount);
				mDBmanager.handleDatabase(false);
			}
		}
	}
}
