/*
 * Stores downloaded documents in an SQLite table keyed by their URL, together with the time each
 * was written. Every public method is synchronized, opens the writable database, runs its
 * statements and closes the helper again, so calls never overlap and no connection stays open
 * between them. Errors are logged and swallowed: insertDoc() then returns -1 and getDoc() returns
 * an item with null text and time 0.
 */
package com.telvazo.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvazo.Logger;

public class DocCache {
	
	private static final String DATABASE_NAME = "com.shirphone.docs";
	/**
	 * Raising this number makes the helper run onUpgrade(), which discards all stored documents.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * The column named "id" holds the full URL and is the primary key.
	 */
	public static final String KEY_URL = "id";
	public static final String KEY_DOC = "doc";
	public static final String KEY_TIME = "time";
	
	private static final String TABLE_DOCS = "docs";
	
	private SQLiteDatabase mDB;
	private DatabaseHelper mDBHelper;
	
	public DocCache(Context context){
		mDBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Result of getDoc(); both fields keep their defaults, null and 0, when no row matches.
	 */
	public class CacheItem {
		public String mText;
		public long mUpdateTime;
	}
	
	/**
	 * Checks for an existing row, then inserts or updates it, stamping the current time either
	 * way. Returns the new row id after an insert, the count of changed rows after an update, or
	 * -1 when a step fails.
	 */
	public synchronized long insertDoc(String url, String doc){
		long retVal = -1;
		try {
			open();
			try {
				// Rows are keyed by the URL's text, passed as a parameter.
				Cursor c = mDB.query(TABLE_DOCS, null, KEY_URL + "=?", new String[] { url }, null, null, null);
				boolean isNewDoc = c.getCount() == 0;
				c.close();
				ContentValues cv = new ContentValues();
				cv.put(KEY_DOC, doc);
				cv.put(KEY_TIME, System.currentTimeMillis());
				if (isNewDoc){
					try {
						cv.put(KEY_URL, url);
						retVal = mDB.insert(TABLE_DOCS, null, cv);
						Logger.l("insert " + retVal + " : " + url);
					} catch (Exception e) {
						Logger.l(e);
					}
				} else {
					try {
						retVal = mDB.update(TABLE_DOCS, cv, KEY_URL + "=?", new String[] { url });
						Logger.l("update " + retVal + " : " + url);
					} catch (Exception e) {
						Logger.l(e);
					}
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	public synchronized void clearCache(){
		try {
			open();
			try {
				long retVal = mDB.delete(TABLE_DOCS, null, null);
				Logger.l("delete result " + retVal);
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	public synchronized CacheItem getDoc(String url){
		CacheItem retVal = new CacheItem();
		try {
			open();
			try {
				Cursor c = mDB.query(TABLE_DOCS, null, KEY_URL + "=?", new String[] { url }, null, null, null);
				if (c.moveToFirst()){
					// Indexes 1 and 2 rely on the column order of the create statement: url, doc,
					// time.
					retVal.mText = c.getString(1);
					retVal.mUpdateTime = c.getLong(2);
				}
				c.close();
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
	
	/**
	 * The first call creates the table through onCreate(), or rebuilds it through onUpgrade() when
	 * the stored version is older.
	 */
	private DocCache open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}
    
    private void close() {
    	mDBHelper.close();
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * Ends with the closing parenthesis and semicolon; onCreate() supplies the opening part of
    	 * the statement.
    	 */
    	private static final String TABLE_DOCS_CREATE_PARAMS = 
    		KEY_URL + " text primary key, " +
    		KEY_DOC + " text not null," +
    		KEY_TIME + " integer);";
    	
    	public DatabaseHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		try {
    			db.execSQL("create table " + TABLE_DOCS + " (" + TABLE_DOCS_CREATE_PARAMS);
    		} catch (Exception e){
    			Logger.l(e);
    		}
    	}

    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		Logger.l("Upgrading database from version " + oldVersion + " to " + newVersion
    			+ ", which will destroy all old data");
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCS);
    		onCreate(db);
    	}
    }
}
