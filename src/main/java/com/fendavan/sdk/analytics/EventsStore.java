/*
 * Stores string values under string keys in one SQLite table, like a multimap. The auto-increment
 * id keeps values in insertion order. Each public data method takes the shared static lock, opens
 * the database, runs one statement and closes it again. Any exception is swallowed, so a failure
 * shows only as rows that are missing or an empty result list.
 */
package com.fendavan.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class EventsStore extends SQLiteOpenHelper {

	/** Database version. */
	private static final int DATABASE_VERSION = 1;

	/** Serializes database access across threads. */
	private static final Object sDatabaseSync = new Object();

	/** Database name. */
	private static final String DATABASE_NAME = "events.db";

	private static final String TABLE_NAME = "event";

	private static final String _ID = "id";
	private static final String KEY = "key";
	private static final String VALUE = "value";

	/**
	 * Ascending id is insertion order, so getValue returns values oldest first.
	 */
	private static final String ORDER_BY = _ID + " ASC";

	/**
	 * Position 2 is VALUE, and getValue reads that column by index, so reordering this array
	 * changes what it returns.
	 */
	private static final String COLUMNS[] = { _ID, KEY, VALUE };

	/**
	 * Create.
	 * @param context
	 */
	public EventsStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_EVENT_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY + " TEXT NOT NULL, "
				+ VALUE + " TEXT"
				+ ");";
		db.execSQL(CREATE_EVENT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored entry before the table is recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Clear all data.
	 */
	public void clearAllData() {
		// The lock is static, so it serializes work across all EventsStore instances in the
		// process, not only this one.
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(TABLE_NAME, null, null);
			} catch (Exception e) {
			} finally {
				db.close();
			}
		}
	}

	public void clearKey(String itemKey) {
		String selection = KEY + "=?";
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(TABLE_NAME, selection, new String[] { itemKey });
			} catch (Exception e) {
			} finally {
				db.close();
			}
		}
	}

	public void removeEntry(String itemKey, String itemValue) {
		String selection = KEY + "=? AND " + VALUE + "=?";
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Deletes every row that matches both key and value, so duplicate pairs are all
				// removed in one call.
				db.delete(TABLE_NAME, selection, new String[] { itemKey, itemValue });
			} catch (Exception e) {
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns an empty list, never null, when the key has no rows or the query fails.
	 */
	public List<String> getValue(String itemKey) {
		List<String> resp = new ArrayList<String>();
		String selection = KEY + "=?";
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(TABLE_NAME, COLUMNS, selection, new String[] { itemKey }, null, null, ORDER_BY);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						resp.add(cursor.getString(2));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) cursor.close();
				db.close();
			}
			return resp;
		}
	}

	public void addEntry(String itemKey, String itemValue) {
		ContentValues values = new ContentValues();
		values.put(KEY, itemKey);
		values.put(VALUE, itemValue);
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Duplicate pairs are kept as separate rows. A null key breaks the NOT NULL
				// constraint, and the row is then not stored.
				db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
			} finally {
				db.close();
			}
		}
	}

}
