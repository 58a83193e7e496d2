/*
 * Keeps saved searches in one SQLite table, one row per key, behind a single shared instance from
 * getInstnace. Writes go through insertOrUpdateRow, which picks replace or insert. Reads come back
 * as SaveSearchComponent objects or as a map from the base class. close clears the shared
 * instance, so the next getInstnace builds a new one.
 */
package com.caltaVio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltaVio.ui.component.SaveSearchComponent;
import com.caltaVio.util.Logger;

import java.util.LinkedList;
import java.util.Map;

public class SavedSearch extends AbstractStorageHandler {

    /**
     * Shared instance; null until the first getInstnace call and again after close.
     */
    private static SavedSearch savedSearch;

    protected SavedSearch(Context context) {
        super(context, "savedSearch");
    }

    /**
     * Creates the instance only when none exists, so a context passed on any later call is
     * ignored.
     */
    public static SavedSearch getInstnace(Context context) {
        if (savedSearch == null)
            savedSearch = new SavedSearch(context);
        return savedSearch;
    }

    /**
     * key is the primary key, so each key has at most one row; only digest and ids may be null.
     */
    public void onCreate(SQLiteDatabase db) {
        String SAVED_SEARCHES_TABLE_CREATE = "CREATE TABLE " + getTableName() +
                "(key TEXT PRIMARY KEY, data TEXT NOT NULL,count INTEGER NOT NULL,digest TEXT  NULL,ids TEXT  NULL,inserted_date TEXT  NOT NULL);";
        db.execSQL(SAVED_SEARCHES_TABLE_CREATE);
    }

    protected String getTableName() {
        return "savedSearch";
    }

    /**
     * Opens the writable database on first use. If getRowById finds the key the row is replaced,
     * otherwise inserted; SQLiteDatabase returns -1 as rid when either fails.
     */
    private void insertOrUpdateRow(String key, String data, int counter, String digest, String ids, String insertedDate) {
        if (database == null)
            database = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("data", data);
        row.put(COLUMN_COUNT, counter);
        row.put(COLUMN_DIGEST, digest);
        row.put(COLUMN_IDS, ids);
        row.put(COLUMN_INSERTED_DATE, insertedDate);
        long rid;
        if (getRowById(key) != null)
            rid = database.replace(getTableName(), null, row);
        else
            rid = database.insert(getTableName(), null, row);
        Logger.debug("Data saved to DB at row = " + rid);
    }

    public void saveSearch(String key, String data, int counter, String digest, String ids, String insertedDate) {
        insertOrUpdateRow(key, data, counter, digest, ids, insertedDate);
    }

    public LinkedList<SaveSearchComponent> getSavedSearchesWithDigest() {
        if (database == null)
            database = getWritableDatabase();
        Cursor cursor = null;
        LinkedList<SaveSearchComponent> rows = new LinkedList<SaveSearchComponent>();
        try {
            // Column order matches the SaveSearchComponent arguments, read below by index 0 to 5.
            cursor = database.query(getTableName(), new String[]{"key", "data", COLUMN_COUNT, COLUMN_DIGEST, COLUMN_IDS, COLUMN_INSERTED_DATE}, null, null, null, null, null);
            // On an empty table moveToFirst finds no row and isAfterLast is true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rows.add(new SaveSearchComponent(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                cursor.moveToNext();
            }
            Logger.debug("Data loaded " + rows.size() + " from DB");
            return rows;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Map<String, String> getSavedSearches() {
        return getAllRows();
    }

    public void deleteSearches() {
        deleteAllRows();
    }

    public void deleteSearch(String key) {
        deleteRow(key);
    }

    public boolean isSaved(String key) {
        return getRowById(key) != null;
    }

    public String getSavedSearch(String key) {
        return getRowById(key);
    }

    public int getCount() {
        return getRowsCount();
    }

    /**
     * Clears the shared instance before closing so a stale, closed helper is never handed out.
     */
    public synchronized void close() {
        savedSearch = null;
        super.close();
    }

    /**
     * These must equal the column names written literally in onCreate.
     */
    static final String COLUMN_COUNT = "count";
    static final String COLUMN_DIGEST = "digest";
    static final String COLUMN_IDS = "ids";
    static final String COLUMN_INSERTED_DATE = "inserted_date";
}
