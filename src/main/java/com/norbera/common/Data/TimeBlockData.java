/*
 * Holds one time block row in the shared string map, keyed by column name, and copies itself
 * through CopyHelper with the same column list. The numeric accessors parse the stored text on
 * every call.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class TimeBlockData extends TableData {

	private String vals[] = {"confid", "timeblockid", "name", "type", "starttime", "endtime", "date", "colpos", "numcol", "edited", "added", "active", "color","subtitle", "category","count","blocktype"};
	private String listVals[] = {};

	public TimeBlockData copy() {
		TimeBlockData c = new TimeBlockData();
		CopyHelper(c, vals, listVals);
		return c;
	}
	
	@Override
	public boolean Init(Cursor c) {
		InitHelper(c, vals, listVals);
		return GetId() != null && !GetId().equals("");
	}

	public String GetId() {
		return tableMap.get("timeblockid");
	}

	public String GetDesc() {
		return "";
	}

	@Override
	public String GetTitle() {
		return GetName();
	}

	public String GetSubtitle(){
		return tableMap.get("subtitle");
	}

	public String GetName() {
		return tableMap.get("name");
	}

	public String GetDate() {
		return tableMap.get("date");
	}

	public String GetStart() {
		return tableMap.get("starttime");
	}

	public String GetEnd() {
		return tableMap.get("endtime");
	}

	/**
	 * Throws NumberFormatException when colpos is missing or not an integer; GetNumCol and
	 * GetCount behave the same way.
	 */
	public Integer GetColPos() {
		return Integer.parseInt(tableMap.get("colpos"));
	}

	public Integer GetNumCol() {
		return Integer.parseInt(tableMap.get("numcol"));
	}

	public String GetColor() {
		return tableMap.get("color");
	}

	public String GetBlocktype(){
		String blocktype = "normal";
		// "normal" comes back only when the key is absent. A copied object always has the key,
		// possibly with a null value.
		if(tableMap.containsKey("blocktype")){
			return tableMap.get("blocktype");
		} else {
			return blocktype;
		}
	}

	public Integer GetCount() {
		return Integer.parseInt(tableMap.get("count"));
	}

	public int GetNumCategories() {
		int numCat = 0;
		numCat = GetCategoryList().length;

		return numCat;
	}
	public String[] GetCategoryList() {
		// Without a category the result is a one-element array holding null, so GetNumCategories
		// reports 1; "a,b" gives two entries.
		String[] catList = new String[1];
		if (tableMap != null && tableMap.get("category") != null) {
			catList = tableMap.get("category").split(",");
		}
		return catList;
	}

	/**
	 * Calls GetColPos and GetNumCol, so it throws when either cannot be parsed. The category is
	 * wrapped in single quotes.
	 */
	public String Print() {
		return GetId() + "," + GetName() + "," + GetDate() + "," + GetStart() + "," + GetEnd() + "," + GetColPos() + "," + GetNumCol() + ",'" + tableMap.get("category") + "'";
	}
}
