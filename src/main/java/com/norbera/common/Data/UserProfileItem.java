/*
 * Holds one user profile entry, filled from a cursor by column name or directly through the
 * ten-argument Init. It is read back as two parallel lists of column names and values, with the
 * cursor column "eptable" held in the table field.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import java.util.ArrayList;

public class UserProfileItem extends TableData {
	String confid = "";
	String user = "";
	String perm = "";
	String table = "";
	String type = "";
	String tid = "";
	String idx = "";
	String ts = "";
	String oper = "";
	String val = "";

	@Override
	public boolean Init(Cursor c) {
		// Columns are found by name, so their order in the query does not matter.
		confid = c.getString(c.getColumnIndex("confid"));
		user = c.getString(c.getColumnIndex("user"));
		perm = c.getString(c.getColumnIndex("perm"));
		table = c.getString(c.getColumnIndex("eptable"));
		type = c.getString(c.getColumnIndex("type"));
		tid = c.getString(c.getColumnIndex("tid"));
		idx = c.getString(c.getColumnIndex("idx"));
		ts = c.getString(c.getColumnIndex("ts"));
		oper = c.getString(c.getColumnIndex("oper"));
		val = c.getString(c.getColumnIndex("val"));

		// Validity rests on confid alone, while GetId returns tid.
		return confid != null && !confid.equals("");
	}

	/**
	 * Replaces all ten fields without checks, null included, and reports nothing back.
	 */
	public void Init(String c, String u, String p, String t, String ty, String tID, String id, String timestamp,
					 String op, String v) {
		confid = c;
		user = u;
		perm = p;
		table = t;
		type = ty;
		tid = tID;
		idx = id;
		ts = timestamp;
		oper = op;
		val = v;

	}

	public String GetId() {
		return GetTid();
	}

	public String GetDesc() {
		return "";
	}

	public String GetTitle() {
		return "";
	}

	public String GetConfid() {
		return confid;
	}

	public String GetUser() {
		return user;
	}

	public String GetPerm() {
		return perm;
	}

	public String GetTable() {
		return table;
	}

	public String GetType() {
		return type;
	}

	public String GetTid() {
		return tid;
	}

	public String GetIdx() {
		return idx;
	}

	public String GetTS() {
		return ts;
	}

	public String GetOper() {
		return oper;
	}

	public String GetVal() {
		return val;
	}
	
	public void SetConfid(String c) {
		confid = c;
	}

	public void SetUser(String u) {
		user = u;
	}

	public void SetPerm(String p) {
		perm = p;
	}
	
	public void SetTS(String t) {
		ts = t;
	}
	
	public void SetVal(String v) {
		val = v;
	}
	
	/**
	 * Names come in the same order as GetValList, so index i of both lists describes one column;
	 * "eptable" pairs with the table field.
	 */
	@Override
	public ArrayList<String> GetFieldList() {
		ArrayList<String> a = new ArrayList<String>();
		a.add("confid");
		a.add("user");
		a.add("perm");
		a.add("eptable");
		a.add("type");
		a.add("tid");
		a.add("idx");
		a.add("ts");
		a.add("oper");
		a.add("val");
		return a;
	}
	
	@Override
	public ArrayList<String> GetValList() {
		ArrayList<String> a = new ArrayList<String>();
		a.add(confid);
		a.add(user);
		a.add(perm);
		a.add(table);
		a.add(type);
		a.add(tid);
		a.add(idx);
		a.add(ts);
		a.add(oper);
		a.add(val);
		return a;
	}
}
