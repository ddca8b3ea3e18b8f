/*
 * Base for the row objects. Subclasses either copy named cursor columns into a string map and a
 * parsed-list map through InitHelper, or keep their own fields and only implement id, description
 * and Init. Set, Get and CopyHelper act on those same maps. Two helpers turn delimited keys into
 * looked-up values and clock times into minutes.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class TableData {

	protected Map<String, String> tableMap;
	protected Map<String, TableDataListItem> tableListMap;

	public TableData() {
		tableMap = new HashMap<String, String>();
		tableListMap = new HashMap<String, TableDataListItem>();

	}

	public abstract String GetId();

	public abstract String GetDesc();

	public abstract boolean Init(Cursor c);

	public String GetTitle() {
		return "";
	}

	public ArrayList<String> GetFieldList() {
		return null;
	}

	public ArrayList<String> GetValList() {
		return null;
	}

	public Map<String, String> GetTableMap() {
		// Returns a shallow copy, so callers can change the map without touching this object.
		return new HashMap<String, String>(tableMap);
	}

	/**
	 * Columns absent from the cursor are skipped, so their keys are never added and Get returns
	 * null for them.
	 */
	protected void InitHelper(Cursor c, String vals[], String listVals[]) {
		for (String v : vals) {
			if (c.getColumnIndex(v) != -1)
				tableMap.put(v, c.getString(c.getColumnIndex(v)));
		}
		for (String v : listVals) {
			if (c.getColumnIndex(v) != -1)
				tableListMap.put(v, new TableDataListItem(c.getString(c.getColumnIndex(v))));
		}
	}

	/**
	 * dst starts with empty maps, so Set stores every key, with null for keys this object lacks.
	 * List items are shared by reference, not duplicated.
	 */
	protected void CopyHelper(TableData dst, String vals[], String listVals[]) {
		for (String v : vals) {
			dst.Set(v, tableMap.get(v));
		}
		for (String v : listVals) {
			dst.tableListMap.put(v, tableListMap.get(v));
		}
	}

	/**
	 * Returns true only for a key already present; a key in both maps is updated in tableMap only.
	 */
	public boolean Set(String key, String val) {
		if (tableMap.containsKey(key)) {
			tableMap.put(key, val);
			return true;
		} else if (tableListMap.containsKey(key)) {
			tableListMap.put(key, new TableDataListItem(val));
			return true;
		}
		tableMap.put(key, val);	// Unknown keys are still stored, so copies keep their values.
		return false;
	}

	public String Get(String key) {
		return tableMap.get(key);
	}

	public TableDataListItem GetListItem(String key) {
		return tableListMap.get(key);
	}

	/**
	 * delim is a regular expression. Each piece adds every value whose key equals it, duplicates
	 * included. Example: "2,5" with keys [2,5] and values [a,b] adds a then b; a null keyVal adds
	 * one "".
	 */
	void TableLookup(String keyVal, String delim, ArrayList<String> keyStrings, ArrayList<String> valStrings, ArrayList<String> selectedVals) {
		if (keyVal == null) {
			selectedVals.add("");
			return;
		}

		String id[] = keyVal.split(delim);
		if (id.length == 0)
			return;
		
		for (int i = 0; i < id.length; i++) {
			for(int k=0;k<keyStrings.size();k++) {
				if (id[i].equals(keyStrings.get(k))) {
					selectedVals.add(valStrings.get(k));
				}
			}
		}
	}

	/**
	 * Gives minutes after midnight from "HH:MM:SS" or "<date> HH:MM:SS", ignoring seconds, so
	 * "13:45:00" gives 825. Any other shape returns 0, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public int TimeSinceMidnight(String time) {

		int timeInt = 0;
		if (time == null)
			return timeInt;

		String[] date_time = time.split(" ");
		if (date_time.length == 1) {
			String[] hoursMins = date_time[0].split(":");
			if (hoursMins.length != 3)
				return timeInt;
			timeInt = Integer.parseInt(hoursMins[0]) * 60 + Integer.parseInt(hoursMins[1]);
		}
		else if (date_time.length == 2) {
			String[] hoursMins = date_time[1].split(":");
			if (hoursMins.length != 3)
				return timeInt;
			timeInt = Integer.parseInt(hoursMins[0]) * 60 + Integer.parseInt(hoursMins[1]);
		}

		return timeInt;
	}

}
