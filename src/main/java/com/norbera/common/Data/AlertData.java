package com.norbera.common.Data;

import android.database.Cursor;

/**
 * Row of the alert table in alert.jet: an alert, banner or ad with its display window
 * (start/stop), the devices and user types it targets, and how it is shown (img, icon, color).
 * Missing values read as "".
 */
public class AlertData extends TableData
{
    private String vals[] = { "id", "name", "desc", "type", "url", "img", "icon", "color", "start", "stop", "device", "usertype", "version" };
    private String listVals[] = {};

    public boolean Init(Cursor data)
    {
        if (data == null)
            return false;
        tableMap.clear();
        InitHelper(data, vals, listVals);
        return GetId().length() > 0;
    }

    private String Value(String key)
    {
        String val = tableMap.get(key);
        return (val == null) ? "" : val;
    }

    public String GetId() { return Value("id"); }

    public String GetName() { return Value("name"); }

    public String GetTitle() { return GetName(); }

    public String GetDesc() { return Value("desc"); }

    public String GetType() { return Value("type"); }

    public String GetURL() { return Value("url"); }

    public String GetImg() { return Value("img"); }

    public String GetIcon() { return Value("icon"); }

    public String GetColor() { return Value("color"); }

    public String GetStart() { return Value("start"); }

    public String GetStop() { return Value("stop"); }

    public String GetDevice() { return Value("device"); }

    public String GetUserType() { return Value("usertype"); }
}
