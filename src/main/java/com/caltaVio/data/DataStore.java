/*
 * Keeps raw response text under its request path in the "cache" table of the "app" database.
 * DataProvider reads it before a PERMANENT download and writes to it afterwards. close drops the
 * shared instance.
 */
package com.caltaVio.data;

import android.content.Context;

public class DataStore extends AbstractStorageHandler {
	private static DataStore dataStore;

	public static DataStore getInstnace(Context context) {
		if (dataStore == null)
			dataStore = new DataStore(context);
		return dataStore;
	}

	public DataStore(Context context) {
		super(context, "app");
	}

	@Override
	protected String getTableName() {
		return "cache";
	}

	public String getData(String url) {
		return getRowById(url);
	}

	public void removeData(String url) {
		deleteRow(url);
	}

	/**
	 * Saving a path that is already stored overwrites its text.
	 */
	public void saveData(String url, String data) {
		insertOrUpdateRow(url, data);
	}

	@Override
	public synchronized void close() {
		dataStore = null;
		super.close();
	}
}
