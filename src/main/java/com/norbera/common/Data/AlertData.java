/*
 * Gives ColumnRowData its column names in the constructor. Each getter reads one of them through
 * Column, and GetTitle returns the same value as GetName.
 */
package com.norbera.common.Data;

/**
 * Row of the alert table in alert.jet: an alert, banner or ad with its display window
 * (start/stop), the devices and user types it targets, and how it is shown (img, icon, color).
 * Missing values read as "".
 */
public class AlertData extends ColumnRowData
{
    public AlertData()
    {
        super("id", "id", "name", "desc", "type", "url", "img", "icon", "color", "start", "stop", "device", "usertype", "version");
    }

    public String GetName() { return Column("name"); }

    public String GetTitle() { return GetName(); }

    public String GetDesc() { return Column("desc"); }

    public String GetType() { return Column("type"); }

    public String GetURL() { return Column("url"); }

    public String GetImg() { return Column("img"); }

    public String GetIcon() { return Column("icon"); }

    public String GetColor() { return Column("color"); }

    public String GetStart() { return Column("start"); }

    public String GetStop() { return Column("stop"); }

    public String GetDevice() { return Column("device"); }

    public String GetUserType() { return Column("usertype"); }
}
