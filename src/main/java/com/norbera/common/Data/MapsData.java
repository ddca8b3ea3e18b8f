/*
 * Holds one room-on-map record read from fixed cursor columns 1 to 6. The room name is the title
 * and column 6 is the id; copy gives a separate object with the same strings.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class MapsData extends TableData {

	private String idVal = "";
	private String mapx = "";
	private String mapy = "";
	private String roomname = "";
	private String mapname = "";
	private String mappath = "";

	public MapsData copy() {
		MapsData c = new MapsData();

		c.idVal = this.idVal;
		c.mapx = this.mapx;
		c.mapy = this.mapy;
		c.roomname = this.roomname;
		c.mapname = this.mapname;
		c.mappath = this.mappath;

		return c;
	}

	@Override
	public boolean Init(Cursor c) {
		if (c == null)
			return false;
		mapx = c.getString(1);
		mapy = c.getString(2);
		roomname = c.getString(3);
		mapname = c.getString(4);
		mappath = c.getString(5);

		// Validity rests on this column-6 id, not on the map name, so an empty id makes Init
		// return false.
		idVal = c.getString(6);
		return idVal != null && !idVal.equals("");
	}

	@Override
	public String GetId() {
		return idVal;
	}

	@Override
	public String GetTitle() {
		return GetRoomName();
	}

	@Override
	public String GetDesc() {
		return "";
	}

	/**
	 * An empty coordinate yields -1, meaning no position. Otherwise the text must parse as an
	 * integer, for example "120" gives 120. GetMapY works the same way.
	 */
	public int GetMapX() {
		if (mapx.length() > 0)
			return Integer.parseInt(mapx);
		return -1;
	}

	public int GetMapY() {
		if (mapy.length() > 0)
			return Integer.parseInt(mapy);
		return -1;
	}
	
	public String GetRoomName() {
		return roomname;
	}

	public String GetMapName() {
		return mapname;
	}
	
	public String GetMapPath() {
		return mappath;
	}
}
