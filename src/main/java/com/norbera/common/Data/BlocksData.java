/*
 * Holds one time-block row read from a Cursor by position: columns 1 through 8 fill the id,
 * category, start, end, date, subsession, overlap and count strings, and column 0 is not read.
 */
package com.norbera.common.Data;

import android.database.Cursor;

public class BlocksData extends TableData
{
    protected String idVal = "";				// id string
    protected String categoryId = "";
    protected String start = "";              // start time
    protected String end = "";                // end time
    protected String date = "";               // date
    protected String subsession = "";
    protected String overlap = "";
    protected String count = "";

    public boolean Init(Cursor data)
    {
        // A null cursor reports failure and leaves the fields as they were. Any non-null cursor
        // counts as success, whatever id was read.
        if(data == null)
            return false;

        idVal = data.getString(1);
        categoryId = data.getString(2);
        start = data.getString(3);
        end = data.getString(4);
        date = data.getString(5);
        subsession = data.getString(6);
        overlap = data.getString(7);
        count = data.getString(8);
        return true;
    }

    public String GetId(){return idVal;}   // get user defined id value

    public void SetId( String id){idVal = id; }

    public String GetDesc() { return ""; }

    /**
     * The id doubles as the title.
     */
    public String GetTitle()
    {
        return idVal;
    }

    public String GetCategoryId(){return categoryId;}

    public String GetStartTime() {
        return start;
    }

    public String GetEndTime() {
        return end;
    }

    public String GetDate() {
        return date;
    }

    public String GetSubsession() { return subsession; }

    public String GetOverlap() { return overlap; }

    public String GetCount() { return count; }
}
