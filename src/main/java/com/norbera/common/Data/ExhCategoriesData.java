/*
 * Holds one exhibitor category row, read by position from columns 1 through 7 and also through
 * InitHelper over the named columns, with getters for the id, name, type and both versions.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class ExhCategoriesData extends TableData
{
    private String idVal = "";
    private String name = "";
    private String type = "";
    private String position = "";
    private String active = "";
    private String version = "";
    private String proof_version = "";
    private String vals[] = { "confid","categoryid","name","type","position","active","version","proof_version"};
    private String listVals[] = {};

    /**
     * Copies only the positional fields, not the map that InitHelper filled.
     */
    public ExhCategoriesData copy()
    {
        ExhCategoriesData tmp = new ExhCategoriesData();
        tmp.idVal = idVal;
        tmp.name = name;
        tmp.type = type;
        tmp.position = position;
        tmp.active = active;
        tmp.version = version;
        tmp.proof_version = proof_version;

        return tmp;
    }

    public boolean Init(Cursor data)
    {
        if(data == null)
            return false;

        idVal = data.getString(1);
        name = data.getString(2);
        type = data.getString(3);
        position = data.getString(4);
        active = data.getString(5);
        version = data.getString(6);
        proof_version = data.getString(7);
        InitHelper(data, vals, listVals);
        // Success requires a non-empty category id; a null cursor fails before anything is read.
        return GetId() != null && !GetId().equals("");
    }

    public String GetId()
    {
        return idVal;
    }

    public String GetDesc() { return ""; }

    public String GetTitle()
    {
        return name;
    }

    public String GetType()
    {
        return type;
    }

    public String GetVersion()
    {
        return version;
    }

    public String GetProofVersion()
    {
        return proof_version;
    }

}
