/*
 * Stores parked vehicles as text under their id in the "park" table, through one shared instance
 * created on the first request. close clears that instance, so the next getInstnace call creates a
 * new one.
 */
package com.caltaVio.data;

import android.content.Context;

import java.util.List;
import java.util.Set;

public class AutosPark extends AbstractStorageHandler {
	private static AutosPark autosPark;

	public static AutosPark getInstnace(Context context) {
		if (autosPark == null)
			autosPark = new AutosPark(context);
		return autosPark;
	}

	public AutosPark(Context context) {
		super(context, "park");
	}

	@Override
	protected String getTableName() {
		return "park";
	}

	public List<String> getParkedAutos() {
		return getAllValues();
	}

	public Set<String> getParkedAutosIds() {
		return getAllKeys();
	}

	public void unparkAll() {
		deleteAllRows();
	}

	public void unpark(String autoId) {
		deleteRow(autoId);
	}

	public boolean isParked(String autoId) {
		return getRowById(autoId) != null;
	}

	/**
	 * Parking an id that is already stored replaces its text.
	 */
	public void park(String autoId, String auto) {
		insertOrUpdateRow(autoId, auto);
	}
	
	public int getCount() {
		return getRowsCount();
	}

	@Override
	public synchronized void close() {
		autosPark = null;
		super.close();
	}

}
