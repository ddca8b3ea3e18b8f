/*
 * Splits a comma-separated id string into entries the first time an entry or the count is asked
 * for, and can render them as a quoted list. Init drops the cached split.
 */
package com.norbera.common.Data;

public class TableDataListItem {
	private String ids = "";
	private String[] idList;
	private String idListStr;

	TableDataListItem() {
	}

	TableDataListItem(String _ids) {
		Init(_ids);
	}

	void Init(String _ids) {
		ids = _ids;
		idList = null;
		idListStr = "";
	}

	public int GetNum() {
		// Forces the split before counting; null or empty ids leave idList null and the count 0.
		Get(0);
		return idList != null ? idList.length : 0;
	}

	public String Get(int i) {
		if (idList == null && ids != null) {
			if (ids.length() == 0) {
				idList = null;
			} else {
				idList = ids.split(",");
			}
		}

		if (idList != null && i < idList.length)
			return idList[i];
		return "";
	}

	/**
	 * Example: "3,8" becomes "'3','8'", and an empty list gives "".
	 */
	String Get() {
		idListStr = "";
		for (int i = 0; i < GetNum(); i++) {
			if (i > 0)
				idListStr += ",";
			idListStr += "'";
			idListStr += Get(i);
			idListStr += "'";
		}
		return idListStr;
	}

}
