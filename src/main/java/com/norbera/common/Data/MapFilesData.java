/*
 * Holds one map file record read from fixed cursor positions. From app version 8.1.0 a map id
 * column comes ahead of the others. The map name serves as both id and title, and copy gives a
 * separate object with the same field values.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.App;

public class MapFilesData extends TableData {

	private String mapid = "";
	private String mapname = "";
	private String mappath = "";
	private String width = "";
	private String height = "";
	private String version = "";
	private String position = "";
	private String proof_version = "";

	private String scale = "", thumbnail = "";

	public MapFilesData copy() {
		MapFilesData c = new MapFilesData();

		c.mapid = this.mapid;
		c.mapname = this.mapname;
		c.mappath = this.mappath;

		c.width = this.width;
		c.height = this.height;
		c.version = this.version;
		c.position = this.position;
		c.proof_version = this.proof_version;
		c.scale = this.scale;
		c.thumbnail = this.thumbnail;
		return c;
	}

	@Override
	public boolean Init(Cursor c) {
		if (c == null)
			return false;
		// Column 0 is never read: reading starts at column 1 and idx advances after each field.
		int idx = 1;

		if (App.data().AppVersionGreaterThanOrEqualTo("8.1.0"))
			mapid = c.getString(idx++);
		mapname = c.getString(idx++);
		mappath = c.getString(idx++);
		width = c.getString(idx++);
		height = c.getString(idx++);
		version = c.getString(idx++);
		position = c.getString(idx++);
		proof_version = c.getString(idx++);

		// The seven columns after proof_version are not read
		scale = c.getString(idx + 7);
		// With the map id column idx is 9 here, so scale came from column 16 and thumbnail comes
		// from 17. Without that column idx is 8, giving 15 and 16.
		thumbnail = c.getString(idx + 8);

		// A row counts as valid only with a non-empty map name, since that name is its id.
		return mapname != null && !mapname.equals("");
	}

	@Override
	public String GetId() {
		return GetMapName();
	}

	public String GetMapId() {
		return mapid;
	}

	@Override
	public String GetDesc() {
		return "";
	}

	public String GetTitle() {
		return GetMapName();
	}

	/**
	 * Throws NumberFormatException when the stored width is empty or not an integer; GetHeight
	 * behaves the same.
	 */
	public int GetWidth() {
		return Integer.parseInt(width);
	}

	public int GetHeight() {
		return Integer.parseInt(height);
	}

	public String GetMapName() {
		return mapname;
	}

	public String GetMapPath() {
		return mappath;
	}

	public String GetVersion() {
		return version;
	}

	public String GetPosition() {
		return position;
	}

	public String GetProofVersion() {
		return proof_version;
	}

	public String GetScale() {
		return scale;
	}

	public String GetThumbnail() {
		return thumbnail;
	}
}
