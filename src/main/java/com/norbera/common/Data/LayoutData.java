/*
 * Wraps one layout row from a cursor in the shared key/value map. It exposes the row's id and
 * label, plus a comma-separated usertype list that decides which user types see it. Init must run
 * before MatchesUserType can filter by type.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class LayoutData extends TableData {
	private String vals[] = {"confid", "layoutid", "label", "url", "image", "activity", "usertype", "position"};
	private String listVals[] = {};
	private TableDataListItem usertypeList;

	@Override
	public boolean Init(Cursor c) {
		if (c == null)
			return false;

		InitHelper(c, vals, listVals);
		// If the cursor had no usertype column, this value is null, the list counts zero entries
		// and every user type matches.
		usertypeList = new TableDataListItem(Get("usertype"));
		return GetId() != null && !GetId().equals("");
	}

	public String GetId() {
		return Get("layoutid");
	}

	public String GetTitle() {
		return Get("label");
	}

	public String GetDesc() {
		return "";
	}

	/**
	 * Returns true when Init has not run or the list is empty. Otherwise perm must equal one entry
	 * exactly, so for "admin,staff" only "admin" or "staff" match.
	 */
	public boolean MatchesUserType(String perm) {
		if (usertypeList == null)
			return true;
		if (usertypeList.GetNum() == 0)
			return true;

		for (int i = 0; i < usertypeList.GetNum(); i++) {
			if (perm.equals(usertypeList.Get(i)))
				return true;
		}
		return false;
	}

	public void SetAsTestItem() {
		Set("label", "Test");
		Set("image", "tab_checkbox");
		
		Set("activity", "UnitTest");
		Set("layoutid", "-1");
		Set("position", "1000");
		Set("url", "");
	}
}
