/*
 * Carries one message whose fields arrive only through the inherited Set, since Init ignores the
 * cursor and always returns false. GetIsNew is true only when perm equals "nfrom".
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class MessageData extends TableData {

	@Override
	public boolean Init(Cursor c) {
		return false;
	}

	public String GetId() {
		return "";
	}

	public String GetDesc() {
		return "";
	}

	public String GetTitle() {
		return "";
	}

	public String GetMsg() {
		return Get("val");
	}
	
	public String GetType() {
		return Get("type");
	}

	public String GetTs() {
		return Get("ts");
	}

	public String GetPerm() {
		return Get("perm");
	}
	
	public boolean GetIsNew() {
		String perm = GetPerm();
		if(perm.equals("nfrom")) {
			return true;
		} else {
			return false;
		}
	}

}
