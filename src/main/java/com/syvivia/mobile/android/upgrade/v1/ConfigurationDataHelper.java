/*
 * Stores section/key/value configuration rows in a single SQLite table and reads them back. Each
 * SQLiteDatabase call is wrapped so that a failure becomes a plain return value plus a message
 * kept in mDBError. The constructor opens a writable database through the nested open helper,
 * which creates the table on first use; closeDB and openDB release and reacquire that handle, and
 * the data methods expect it to be open. Callers pass a ConfigurationManager whose public section,
 * key and value fields supply the match criteria and the stored value.
 */
package com.syvivia.mobile.android.upgrade.v1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationDataHelper {
	private static String DB_PATH = "data/data/" + "com.syvivia.mobile.android" + "/databases/";
	private static final String APPNAME = "QwickPAY";
	/**
	 * Lower-cases APPNAME and appends the suffix, giving "qwickpay_config.db"; changing APPNAME
	 * changes which database file is opened.
	 */
	private static final String QPCONFIG_DB_NAME = APPNAME.toLowerCase() + "_config.db";
	
	/**
	 * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which drops and recreates the
	 * table and so discards every stored row.
	 */
	private static final int QPCONFIG_DB_VERSION = 1;
	private static final String QPCONFIG_TABLE_NAME = "tblConfiguration"; 
	
	private static final String QPCONFIG_ID = "_id";
	private static final String QPCONFIG_SECTION = "section"; 
	private static final String QPCONFIG_KEY = "key"; 
	private static final String QPCONFIG_VALUE = "value";
	
	/**
	 * Sorts newest first by _id, so when a section/key pair appears more than once,
	 * retrieveSingleConfiguration takes the most recently inserted row.
	 */
	private static final String QPCONFIG_SORTBY = QPCONFIG_ID + " desc";
	
	/**
	 * Holds whatever getMessage returned for the last caught exception; each data method resets it
	 * to empty first, so getDBError reports only the most recent call.
	 */
	private String mDBError = "";
	private Context mContext;
	private SQLiteDatabase mDBApp;
	private String mDBName = "";
	
	private ConfigurationOpenHelper mOpenHelper;
	
    public ConfigurationDataHelper(Context aContext) {
    	mDBError = "";
        this.mContext = aContext;
        mDBName = QPCONFIG_DB_NAME;
        mOpenHelper = new ConfigurationOpenHelper(mDBName, mContext);
        // Opening here runs onCreate when needed, so the table exists and data methods work
        // without calling openDB.
        mDBApp = mOpenHelper.getWritableDatabase();
    }
    
    public void closeDB() {
    	if (mDBApp != null) {
        	// Closing goes through the open helper, and nulling mDBApp lets openDB reopen it; the
        	// data methods dereference mDBApp, so call openDB before using them again.
        	mOpenHelper.close();
    		mDBApp = null;
    	}
    }
    
    public void openDB() {
    	if (mDBApp == null) {
        	mDBApp = mOpenHelper.getWritableDatabase();    		
    	}
    }
    
    /**
     * Changes only what getDBName reports; the open helper keeps the name it was built with, so
     * the file in use stays the same.
     */
    public void setDBName(String aDBName) {
    	mDBName = aDBName;
    }
    
    public String getDBName() {
    	return mDBName;
    }
    
    public String getDBError() {
    	return mDBError;
    }
    
    public long insert(ContentValues values) {
    	mDBError = "";
    	
    	// Passes the table name as the null-column hack; SQLiteDatabase.insert reports failure by
    	// returning -1 rather than throwing, so mDBError stays empty here.
    	return mDBApp.insert(QPCONFIG_TABLE_NAME, QPCONFIG_TABLE_NAME, values);
    }
    
	/**
	 * Copies the value of the first row matching section and key into configQP.value and returns
	 * true only when that succeeds. For example, rows with _id 3 and 7 for the same pair yield row
	 * 7's value. With no match, moveToFirst returns false and getString throws; finally still
	 * closes the cursor, and the catch returns false with mDBError set.
	 */
	public boolean retrieveSingleConfiguration(ConfigurationManager configQP)   {
		mDBError = "";

		String WHERE = QPCONFIG_SECTION + "=?";
		WHERE += " AND " + QPCONFIG_KEY + "=?";
		// String.valueOf turns a null field into the text "null", which is then matched literally.
		String[] whereArgs = { String.valueOf(configQP.section), String.valueOf(configQP.key) };
		String[] FROM = { QPCONFIG_ID, QPCONFIG_SECTION, QPCONFIG_KEY, QPCONFIG_VALUE};
		Boolean retFlag = false;
		
		try {
			Cursor cursor = query(FROM, 
	    			WHERE,				 // WHERE clause
	    		    whereArgs, 
	    		    null, 
	    		    null, 
	    		    QPCONFIG_SORTBY,
	    		    null);

			// A null cursor means query caught an exception and already stored its message, so
			// false is returned.
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					
					configQP.value = cursor.getString(cursor.getColumnIndex(QPCONFIG_VALUE));
				}
				finally {
					cursor.close();
				}
				
				retFlag = true;
			}
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		return retFlag;
	}
	
	/**
	 * Adds a new row even when the section/key pair already exists. Returns the new row id, or 0
	 * with mDBError set if insertOrThrow fails.
	 */
	public long insertConfiguration(ConfigurationManager configQP)   {
		mDBError = "";
		long retVal = 0;
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(QPCONFIG_SECTION, configQP.section);
		initialValues.put(QPCONFIG_KEY, configQP.key);
		initialValues.put(QPCONFIG_VALUE, configQP.value);		
		
		try {
			retVal = mDBApp.insertOrThrow(QPCONFIG_TABLE_NAME, QPCONFIG_TABLE_NAME, initialValues);
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		return retVal;
	}   
	
	/**
	 * Rewrites every row matching section and key and returns how many changed. A result of 0
	 * means either no match (nothing is inserted) or a caught failure; getDBError tells them
	 * apart.
	 */
	public int updateConfiguration(ConfigurationManager configQP)   {
		mDBError = "";
		int nRows = 0;
		ContentValues args = new ContentValues();

		args.put(QPCONFIG_SECTION, configQP.section);
		args.put(QPCONFIG_KEY, configQP.key);
		args.put(QPCONFIG_VALUE, configQP.value);

		String WHERE = QPCONFIG_SECTION + "=?";
		WHERE += " AND " + QPCONFIG_KEY + "=?";
		String[] whereArgs = { String.valueOf(configQP.section), String.valueOf(configQP.key) };
		
		try {
			nRows = mDBApp.update(QPCONFIG_TABLE_NAME, args, WHERE, whereArgs);
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		return nRows;
	}   
	
	/**
	 * Unlike update and retrieve, the match also requires value, so a row whose value differs from
	 * configQP.value is left in place.
	 */
	public int deleteConfiguration(ConfigurationManager configQP)   {
		mDBError = "";
		int nRows = 0;
		
		String WHERE = QPCONFIG_SECTION + "=?";
		WHERE += " AND " + QPCONFIG_KEY + "=?";
		WHERE += " AND " + QPCONFIG_VALUE + "=?";
		String[] whereArgs = { String.valueOf(configQP.section), String.valueOf(configQP.key), String.valueOf(configQP.value) };
		
		try {
			nRows = mDBApp.delete(QPCONFIG_TABLE_NAME, WHERE, whereArgs);
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		return nRows;
	}   
	
    /**
     * Runs a raw selection against the configuration table; a null where removes every row, which
     * is how deleteAll uses it.
     */
    public int delete(String where, String[] whereArgs) {
    	mDBError = "";
    	int nRows = 0;
    	
		try {
			nRows = mDBApp.delete(QPCONFIG_TABLE_NAME, where, whereArgs);
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		return nRows;
    }
    
    public void deleteAll() {
    	mDBError = "";
    	
		try {
			// delete catches its own exceptions and sets mDBError, so the row count is dropped and
			// errors surface only through getDBError.
			delete(null, null);
		}
        catch (Exception e) {
			mDBError = e.getMessage();
		}

    }
    
    /**
     * Returns null when the query throws. The caller owns any returned cursor and must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy,
            							String having, String sortOrder, String limit) {
    	mDBError = "";
    	
        Cursor c = null;
        
        try {        
        	c = mDBApp.query(
        			QPCONFIG_TABLE_NAME,			// The table to query
        			projection,               		// The columns to return from the query
                    selection,                   	// The columns for the WHERE clause
                    selectionArgs,               	// The values for the WHERE clause
                    groupBy,                     	// The GROUP BY clause
                    having,                     	// The HAVING clause
                    sortOrder,               		// The sort order
                    limit                       	// limit
                    );
        }
        catch (Exception e) {
			mDBError = e.getMessage();
		}
        
        return c;
    }
    
	/**
	 * Returns only the value column of every row, newest first; section and key are fetched but
	 * not copied. A null cursor from query makes moveToFirst throw into the catch, so the list
	 * comes back empty.
	 */
	public List<String> selectAll() {
		mDBError = "";
		List<String> list = new ArrayList<String>();
		
		String[] FROM = { QPCONFIG_ID, QPCONFIG_SECTION, QPCONFIG_KEY, QPCONFIG_VALUE};
		Cursor cursor = null;
		
		try {
			cursor = query(FROM, 
	    			null,
	    		    null, 
	    		    null, 
	    		    null, 
	    		    QPCONFIG_SORTBY, 
	    		    null);
			
		    if (cursor.moveToFirst()) {
		    	do {
			        list.add(cursor.getString(cursor.getColumnIndex(QPCONFIG_VALUE)));		    		
		    	} while (cursor.moveToNext() == true);
		    }
		}
		catch (Exception e) {
			mDBError = e.getMessage();
		}
		
		// Closing happens after the try, so the cursor is released even when reading a row threw.
		if (cursor != null) {
	    	if (cursor.isClosed() == false) {
	    		cursor.close();
	    	}
		}
		
	    return list;
	}   
	
	private static class ConfigurationOpenHelper extends SQLiteOpenHelper {
	 
		ConfigurationOpenHelper(String aName, Context aContext) {
			super(aContext, aName, null, QPCONFIG_DB_VERSION);
		}
 
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// _id INTEGER PRIMARY KEY aliases SQLite's rowid, which is the id that insert and
			// insertConfiguration return; section and key carry no uniqueness constraint.
			String sSQL = "CREATE TABLE " + QPCONFIG_TABLE_NAME + " (" +  
					QPCONFIG_ID + " INTEGER PRIMARY KEY," +
					QPCONFIG_SECTION + " TEXT," +
					QPCONFIG_KEY + " TEXT," +
					QPCONFIG_VALUE + " TEXT" +
					");";
	
			db.execSQL(sSQL);
		}
	 
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any version change discards the configuration rows instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + QPCONFIG_TABLE_NAME);
			onCreate(db);
		}
	 
	}
}
