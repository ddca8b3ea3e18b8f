/*
 * Holds one media item, filled either from a cursor by column name through InitHelper or directly
 * through the two string-based Init overloads. Width and height are kept as text and parsed on
 * first request, then cached. Some accessors depend on the app version or replace null values, and
 * metaid1 can be split on commas into a list the caller supplies.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.App;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class MediaData extends TableData {
	private static final String TAG = "MediaData";

	private String vals[] = {"mediaid", "name", "subtitle", "starttime", "endtime","description", "mediatype", "mediaurl", "mediaimg", "mediaicon", "position", "active", "color", "height", "width", "metaid1", "metaid2", "metaid3"};
	/**
	 * These three also get parsed list items in tableListMap, besides their plain string in
	 * tableMap.
	 */
	private String listVals[] = {"metaid1", "metaid2", "metaid3"};

	protected String idVal = "";
	protected String name = "";
	protected String subtitle = "";
	protected String start = "";
	protected String stop = "";
	protected String desc = "";
	protected String type = "";
	protected String url = "";
	protected String img = "";
	protected String icon = "";
	protected String color = "";
	protected String pos = "";
	protected String widthStr = "";
	/**
	 * -1 means not parsed yet. GetWidth replaces it with the parsed value, or with 0 when the text
	 * is empty.
	 */
	protected int width = -1;
	protected String heightStr = "";
	protected int height = -1;
	protected String metaid1 = "";
	protected String metaid2 = "";
	protected String metaid3 = "";

	@Override
	public boolean Init(Cursor c) {
		InitHelper(c, vals, listVals);
		// tableMap.get returns null for columns absent from the cursor, so these fields can become
		// null instead of their empty-string defaults.
		idVal = tableMap.get("mediaid");
		name = tableMap.get("name");
		subtitle = tableMap.get("subtitle");
		start = tableMap.get("starttime");
		stop= tableMap.get("endtime");
		desc = tableMap.get("description");
		type = tableMap.get("mediatype");
		url = tableMap.get("mediaurl");
		img = tableMap.get("mediaimg");
		icon = tableMap.get("mediaicon");
		color = tableMap.get("color");
		pos = tableMap.get("position");
		widthStr = tableMap.get("width");
		heightStr = tableMap.get("height");
		metaid1 = tableMap.get("metaid1");
		metaid2 = tableMap.get("metaid2");
		metaid3 = tableMap.get("metaid3");
		return idVal != null && !idVal.equals("");
	}

	/**
	 * Sets only these five fields and leaves the rest as they were; the third argument is what
	 * GetStop then returns.
	 */
	public void Init(String id, String name, String _pos, String url, String metaid3){
		idVal = id;
		this.name = name;
		stop = _pos;
		this.url = url;
		this.metaid3 = metaid3;
	}

	/**
	 * Always returns true without checking any argument; subtitle, the size strings and the meta
	 * ids keep their current values.
	 */
	public boolean Init(String id, String name, String start, String stop, String desc, String type, String url, String img, String icon, String color, String pos) {
		this.idVal = id;
		this.name = name;
		this.start = start;
		this.stop = stop;
		this.desc = desc;
		this.type = type;
		this.url = url;
		this.img = img;
		this.icon = icon;
		this.color = color;
		this.pos = pos;
		
		return true;
	}
	
	/**
	 * The parsed width and height ints are not copied, so the copy starts at -1 and parses its own
	 * strings on first request.
	 */
	public MediaData copy() {
		MediaData c = new MediaData();
		
		c.idVal = this.idVal;
		c.name = this.name;
		c.subtitle = this.subtitle;
		c.start = this.start;
		c.stop = this.stop;
		c.desc = this.desc;
		c.type = this.type;
		c.url = this.url;
		c.img = this.img;
		c.icon = this.icon;
		c.color = this.color;
		c.pos = this.pos;
		c.widthStr = this.widthStr;
		c.heightStr = this.heightStr;
		c.metaid1 = this.metaid1;
		c.metaid2 = this.metaid2;
		c.metaid3 = this.metaid3;
		return c;
	}
	
	@Override
	public String GetId() {
		return idVal;
	}

	public String GetTitle() {
		return GetName();
	}
	
	public String GetName(){
		return name;
	}
	
	/**
	 * From app version 9.3.0 the separate subtitle field is returned; older versions return the
	 * description instead.
	 */
	public String GetSubtitle() {
		if(App.data().AppVersionGreaterThanOrEqualTo("9.3.0"))
			return subtitle;
		else
			return desc;
	}
	public String GetStart(){
		return start;
	}
	
	public String GetStop(){
		return stop;
	}
	
	@Override
	public String GetDesc() {
		return desc;
	}
	
	public void SetDesc(String s){
		desc = s;
	}

	public String GetType(){
		return type;
	}
	
	public String GetURL(){
		return url;
	}
	
	public void SetURL(String s){
		url = s;
	}
	
	public String GetImg(){
		return img;
	}
	
	/**
	 * A null icon is logged and returned as "" while the field stays null; a null id is set to ""
	 * on this object before logging.
	 */
	public String GetIcon(){
	    if(icon != null)
            return icon;
        else {
	        if(idVal==null)
	            idVal = "";
	        LogUtil.i(TAG, "Media Item has null Icon. Id = "+idVal);
	        return "";
        }
	}

	public void SetIcon(String imageName) {
		icon = imageName;
	}
	
	public String GetColor(){
		return color;
	}
	
	public String GetPos() {
		return pos;
	}

	public int GetWidth() {
		// Parsing happens only while width is -1. A bad number leaves it at -1, so each later call
		// retries and returns -1. Example: "abc" logs and returns -1, while "" caches and returns
		// 0.
		if (width == -1) {
			if (widthStr != null && !widthStr.equals("")) {
				try {
					width = Integer.parseInt(widthStr);
				} catch (NumberFormatException e) {
					LogUtil.e(TAG, "NumberFormatException: " + e.getLocalizedMessage());
				} catch (Exception e) {
					LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
				}
			} else {
				width = 0;
			}
		}
		return width;
	}

	public int GetHeight() {
		// Same rule as GetWidth: empty or null text caches 0, and a bad number leaves -1, which is
		// retried on the next call.
		if (height == -1) {
			if (heightStr != null && !heightStr.equals("")) {
				try {
					height = Integer.parseInt(heightStr);
				} catch (NumberFormatException e) {
					LogUtil.e(TAG, "NumberFormatException: " + e.getLocalizedMessage());
				} catch (Exception e) {
					LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
				}
			} else {
				height = 0;
			}
		}
		return height;
	}

	public String GetMetaId1() {
		return metaid1;
	}

	/**
	 * Clears and fills the given list only when metaid1 is non-empty; otherwise the list is left
	 * untouched. Example: "4,7" fills ["4","7"] and returns true. "," clears the list, adds
	 * nothing and returns false, because split drops trailing empty strings.
	 */
	public boolean GetMetaId1(ArrayList<String> metaIdList) {
		if(metaid1 != null && metaid1.length() > 0){
			String[] metaArray = metaid1.split(",");
			metaIdList.clear();
			for (int i = 0; i < metaArray.length; i++) {
				metaIdList.add(metaArray[i]);
			}
			if (metaIdList.size() > 0) return true;
		};
		return false;
	}

	public String GetMetaId2() {
		return metaid2;
	}

	public String GetMetaId3() {
		return metaid3;
	}
}
