/*
 * Holds one user row read from fixed cursor columns 1, 4, 5 and 6, and splits the stored full name
 * into first and last parts. confid is never assigned here, so GetConfId returns "".
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class UserData extends SpeakerData {
	private String confid = "";
	private String idVal = "";
	private String first = "";
	private String last = "";
	private String image = "";
	private String name = "";
	private String state = "";

	@Override
	public boolean Init(Cursor c) {
		idVal = c.getString(1);
		image = c.getString(4);
		String fullName = c.getString(5);
		SetName(fullName);
		state = c.getString(6);
		return idVal != null && !idVal.equals("");

	}

	// Name is stored as "last:first"
	void SetName(String lastFirst) {
		// Example: "Smith:Ann" gives first "Ann", last "Smith" and name "Ann Smith". "Smith" sets
		// only last and appends it to name. Three or more parts change nothing.
		String name_parts[] = lastFirst.split(":");

		if (name_parts.length == 2) {
			first = name_parts[1];
			last = name_parts[0];

			name = first;
			name += " " + last;
		} else if (name_parts.length == 1) {
			last = name_parts[0];
			name += last;
		}
	}

	public String GetConfId() {
		return confid;
	}

	public String GetId() {
		return idVal;
	}

	public String GetDesc() {
		return "";
	}

	public String GetTitle() {
		return name;
	}

	public String GetFirst() {
		return first;
	}

	public String GetState() {
		return state;
	}

	public String GetLast() {
		return last;
	}

	public String GetImage() {
		return image;
	}

	/**
	 * Built from the parts, so a one-part name returns " Smith" with a leading space, while
	 * GetTitle returns "Smith".
	 */
	public String GetName() {
		return first + " " + last;
	}
}
