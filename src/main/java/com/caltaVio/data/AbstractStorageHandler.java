/*
 * Keeps string values under string keys in one SQLite table per subclass, with a text primary key
 * column and a non-null text data column. Every accessor first opens the writable database if
 * needed and caches the handle in the shared field. Methods that query close their cursor in a
 * finally block. Subclasses supply only the table name, which is placed directly into each SQL
 * string. When the version from Environment rises, the table is dropped and recreated, so stored
 * rows do not survive an upgrade.
 */
package com.caltaVio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltaVio.data.env.Environment;
import com.caltaVio.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractStorageHandler extends SQLiteOpenHelper {
	static final String COLUMN_ID = "key";
	static final String COLUMN_DATA = "data";

	/**
	 * This is null until the first accessor call and again after close. All accessors reuse this
	 * one handle.
	 */
	protected SQLiteDatabase database;


	protected AbstractStorageHandler(Context context, String db) {
		super(context, db, null, Environment.getDataStoreVersion());
	}

	abstract protected String getTableName();

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + getTableName() + "(" + COLUMN_ID
				+ " TEXT PRIMARY KEY, " + COLUMN_DATA + " TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are discarded rather than migrated, and the table comes back empty.
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
		onCreate(db);
	}

	protected List<String> getAllValues() {
		if (database == null)
			database = getWritableDatabase();
		List<String> rows = new LinkedList<String>();

		Cursor cursor = null;
		try {
			cursor = database.query(getTableName(),
					new String[] { COLUMN_DATA }, null, null, null, null, null);
			// On an empty table, moveToFirst leaves the cursor after the last row. The loop is
			// then skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				rows.add(cursor.getString(0));
				cursor.moveToNext();
			}
			Logger.debug("Data loaded " + rows.size() + " from DB");

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	/**
	 * Keys come from the primary key column, so the set loses no duplicates and its size equals
	 * the row count.
	 */
	protected Set<String> getAllKeys() {
		if (database == null)
			database = getWritableDatabase();
		Set<String> rows = new HashSet<String>();

		Cursor cursor = null;
		try {
			cursor = database.query(getTableName(),
					new String[] { COLUMN_ID }, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				rows.add(cursor.getString(0));
				cursor.moveToNext();
			}
			Logger.debug("Data loaded " + rows.size() + " from DB");

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	/**
	 * Returns the data for an exact key match, or null when there is none. A null id becomes the
	 * text "null" through String.valueOf, so it matches only a row stored under that text.
	 */
	protected String getRowById(String id) {
		if (database == null)
			database = getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = database.query(getTableName(),
					new String[] { COLUMN_DATA }, COLUMN_ID + " = ?",
					new String[] { String.valueOf(id) }, null, null, null);
			// A return inside the try still runs the finally block, so the cursor is closed on
			// both paths.
			if (!cursor.moveToFirst()) {
				return null;
			}
			Logger.debug("Data loaded from DB");
			return cursor.getString(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	protected void deleteAllRows() {
		if (database == null)
			database = getWritableDatabase();
		database.delete(getTableName(), null, null);
	}

	protected void deleteRow(String id) {
		if (database == null)
			database = getWritableDatabase();

		database.delete(getTableName(), COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	protected void insertOrUpdateRow(String id, String data) {
		if (database == null)
			database = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, id);
		values.put(COLUMN_DATA, data);
		long insertId;
		// An existing row is replaced and a missing one is inserted, so either way the key ends up
		// holding exactly this data. insertId is the row id, or -1 if the write failed.
		if (getRowById(id) != null)
			insertId = database.replace(getTableName(), null, values);
		else
			insertId = database.insert(getTableName(), null, values);
		Logger.debug("Data saved to DB at row = " + insertId);
	}

	protected Map<String, String> getAllRows() {
		if (database == null)
			database = getWritableDatabase();
		Map<String, String> rows = new HashMap<String, String>();

		Cursor cursor = null;
		try {
			cursor = database.query(getTableName(), new String[] { COLUMN_ID,
					COLUMN_DATA }, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				rows.put(cursor.getString(0), cursor.getString(1));
				cursor.moveToNext();
			}
			Logger.debug("Data loaded " + rows.size() + " from DB");

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	/**
	 * count(*) always yields exactly one row, so an empty table gives 0 rather than an empty
	 * cursor.
	 */
	protected int getRowsCount() {
		if (database == null)
			database = getWritableDatabase();

		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select count(*) from "
					+ getTableName(), null);
			cursor.moveToFirst();
			return cursor.getInt(0);

		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Closes the helper and then the cached handle. The field is cleared, so a later accessor call
	 * opens the database again.
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (database != null)
			database.close();
		database = null;
	}

}
