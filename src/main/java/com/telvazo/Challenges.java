/*
 * Keeps received challenges in an SQLite table keyed by challenge id. Each public operation opens
 * the writable database, does its work and closes the helper again, so no connection is held
 * between calls. After an insert or delete that succeeds, the listener gets the new row count.
 * Failures are logged or swallowed and show up as false, an empty list or 0, never as exceptions.
 */
package com.telvazo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvazo.data.Challenge;

import java.util.ArrayList;

public class Challenges {
	/**
	 * The callbacks run synchronously on the caller's thread inside add, remove and clear, while
	 * the database is still open.
	 */
	public interface ChallengesListener {
		public void onNewChallenge(Challenge c, int count);

		public void onRemoveChallange(Challenge c, int count);
	}

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_FACEBOOK_ID = "facebookId";
	public static final String KEY_SCORE = "score";
	public static final String KEY_TIME = "time";

	private static final String DATABASE_NAME = "com.gts.challenges";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "challenges";

	/**
	 * Only one listener is kept: setListener replaces it, and null turns notifications off.
	 */
	private ChallengesListener mListener;

	private final Context mContext;
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * The id is the text primary key, so a second row with the same challenge id cannot be
		 * inserted.
		 */
		private static final String CREATE_PARAMS = KEY_ID + " text primary key, " + KEY_TIME + " integer, " + KEY_NAME
				+ " text not null," + KEY_FACEBOOK_ID + " integer," + KEY_SCORE + " integer," + KEY_CATEGORY
				+ " text not null," + KEY_CATEGORY_ID + " text not null);";

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + TABLE_NAME + " (" + CREATE_PARAMS);
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		/**
		 * An upgrade drops the table and recreates it, so all stored challenges are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.l("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
				onCreate(db);
			} catch (Exception e) {
				Logger.l(e);
			}
		}
	}

	public Challenges(Context context) {
		mContext = context;
		mDBHelper = new DatabaseHelper(mContext);
	}

	public void setListener(ChallengesListener listener) {
		mListener = listener;
	}

	public boolean add(Challenge c) {
		boolean retVal = false;

		try {
			open();

			boolean exists = false;
			Cursor cursor = null;
			try {
				// If this lookup fails, exists stays false and the insert is tried anyway. The
				// primary key then rejects a duplicate, and insert returns -1.
				cursor = mDB.query(TABLE_NAME, null, KEY_ID + "=?", new String[] { c.mChallengeId }, null, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						exists = true;
					}
					cursor.close();
				}
			} catch (Exception ee) {
			}

			if (!exists) {
				try {
					ContentValues cv = new ContentValues();
					cv.put(KEY_ID, c.mChallengeId);
					cv.put(KEY_NAME, c.mName);
					cv.put(KEY_CATEGORY, c.mCategory);
					cv.put(KEY_SCORE, c.mScore);
					cv.put(KEY_CATEGORY_ID, c.mCategoryId);
					cv.put(KEY_FACEBOOK_ID, c.mFacebookId);
					cv.put(KEY_TIME, c.mTime);
					long id = mDB.insert(TABLE_NAME, null, cv);
					Logger.l("Insert my favorites : " + id);

					// insert returns -1 on failure and rowids start at 1, so a positive id means a
					// new row.
					if (id > 0) {
						retVal = true;

						if (null != mListener) {
							// count() needs the open database, which is why the listener is called
							// before close().
							mListener.onNewChallenge(c, count());
						}
					}
				} catch (Exception e) {
					Logger.l(e);
				}
			}

			close();
		} catch (Exception e) {
			Logger.l(e);
		}

		return retVal;
	}

	public ArrayList<Challenge> getAll() {
		ArrayList<Challenge> retVal = new ArrayList<Challenge>();
		try {
			open();

			try {
				// Ordered by receipt time, newest first.
				Cursor c = mDB.query(TABLE_NAME, null, null, null, null, null, KEY_TIME + " DESC");
				if (null != c) {
					while (c.moveToNext()) {
						// Each row has its own try, so an unreadable row is skipped and the rest
						// are still returned.
						try {
							Challenge challenge = new Challenge();
							challenge.mChallengeId = c.getString(c.getColumnIndex(KEY_ID));
							challenge.mTime = c.getLong(c.getColumnIndex(KEY_TIME));
							challenge.mScore = c.getInt(c.getColumnIndex(KEY_SCORE));

							challenge.mName = c.getString(c.getColumnIndex(KEY_NAME));
							challenge.mCategory = c.getString(c.getColumnIndex(KEY_CATEGORY));
							challenge.mCategoryId = c.getString(c.getColumnIndex(KEY_CATEGORY_ID));
							challenge.mFacebookId = c.getLong(c.getColumnIndex(KEY_FACEBOOK_ID));

							retVal.add(challenge);
						} catch (Exception ee) {
						}
					}

					c.close();
				}
			} catch (Exception e) {
				Logger.l(e);
			}

			close();
		} catch (Exception e) {
		}

		return retVal;
	}

	public void clear() {
		try {
			open();

			try {
				int retVal = mDB.delete(TABLE_NAME, null, null);
				if ((retVal > 0) && (null != mListener)) {
					// A null challenge tells the listener that all rows were removed.
					mListener.onRemoveChallange(null, count());
				}
			} catch (Exception e) {
				Logger.l(e);
			}

			close();
		} catch (Exception e) {
		}
	}

	public void remove(Challenge challenge) {
		try {
			open();

			try {
				// Rows are matched on time, not id, so every challenge with the same mTime is
				// deleted together.
				int retVal = mDB.delete(TABLE_NAME, KEY_TIME + "=" + challenge.mTime, null);
				if ((retVal > 0) && (null != mListener)) {
					mListener.onRemoveChallange(challenge, count());
				}
			} catch (Exception e) {
				Logger.l(e);
			}

			close();
		} catch (Exception e) {
		}
	}

	public int getCount() {
		int retVal = 0;

		try {
			open();
			retVal = count();
			close();
		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * getWritableDatabase creates the table through DatabaseHelper.onCreate the first time the
	 * database file is opened.
	 */
	private Challenges open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes mDB. The field keeps its reference, but it cannot be used until
	 * the next open().
	 */
	private void close() {
		mDBHelper.close();
	}

	/**
	 * Counts rows by fetching the whole table and reading the cursor size. It requires open() to
	 * have been called and returns 0 on error.
	 */
	private int count() {
		int retVal = 0;

		try {
			Cursor cursor = mDB.query(TABLE_NAME, null, null, null, null, null, null);
			if (null != cursor) {
				retVal = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}
}
