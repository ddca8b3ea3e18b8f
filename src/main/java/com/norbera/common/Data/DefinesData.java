/*
 * Holds one name/value define row read by position from columns 1 to 3. GetId returns the name, so
 * the row is keyed by name, while Init succeeds only when the id column is non-empty.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class DefinesData extends TableData
{
    protected String idVal = "";				// id string
    protected String name = "";             // name of define
    protected String value = "";            // value of define

    public boolean Init(Cursor data)
    {
        // There is no null check here, so data must be non-null.
        idVal = data.getString(1);
        name = data.getString(2);
        value = data.getString(3);
        return idVal != null && !idVal.equals("");
    }

    public String GetId(){return name;}   // get user defined id value

    public String GetDesc() { return ""; }

    public DefinesData copy()
    {
        DefinesData data = new DefinesData();
        data.idVal = idVal;
        data.name = name;
        data.value = value;
        return data;
    }

}
