/*
 * Holds a speaker row in two maps filled by InitHelper: single values by column name in tableMap,
 * and the multi-valued upid and mediaid columns in tableListMap. Every single-value getter goes
 * through Value, so a missing column reads as "" rather than null. copy fills a new object through
 * CopyHelper with the same column lists.
 */
package com.norbera.common.Data;

import android.database.Cursor;

/**
 * Speaker row (speakers table, also the base of member and user rows). Values are kept by
 * column name, so rows built by hand through Set (contacts) read back the same way.
 */
public class SpeakerData extends TableData
{
    /**
     * Both img and image are read; GetImage prefers img.
     */
    protected String vals[] = { "personid", "firstname", "lastname", "title", "org", "description", "email", "url", "img", "image" };
    /**
     * Columns that can hold several values per speaker, read back from tableListMap.
     */
    protected String listVals[] = { "upid", "mediaid" };

    public boolean Init(Cursor data)
    {
        if (data == null)
            return false;
        // Both maps are cleared, so a reused object keeps nothing from the previous row.
        tableMap.clear();
        tableListMap.clear();
        InitHelper(data, vals, listVals);
        // A row without a personid is reported as not initialised; Value never returns null, so
        // the null check never triggers.
        return GetId() != null && !GetId().equals("");
    }

    public SpeakerData copy()
    {
        SpeakerData tmp = new SpeakerData();
        CopyHelper(tmp, vals, listVals);
        return tmp;
    }

    private String Value(String key)
    {
        String val = tableMap.get(key);
        return (val == null) ? "" : val;
    }

    public String GetId() { return Value("personid"); }

    public String GetFirstName() { return Value("firstname"); }

    public String GetLastName() { return Value("lastname"); }

    /**
     * "First Last"; either part may be missing, e.g. only a last name gives "Smith".
     */
    public String GetName()
    {
        // Trimming makes a blank part such as "  " count as missing; "Ann" and "Lee" give "Ann
        // Lee".
        String first = GetFirstName().trim();
        String last = GetLastName().trim();
        if (first.length() == 0)
            return last;
        if (last.length() == 0)
            return first;
        return first + " " + last;
    }

    public String GetTitle() { return Value("title"); }

    public String GetOrg() { return Value("org"); }

    public String GetDescription() { return Value("description"); }

    public String GetDesc() { return GetDescription(); }

    public String GetEmail() { return Value("email"); }

    public String GetURL() { return Value("url"); }

    public String GetImage()
    {
        String img = Value("img");
        // Falls back to the image column when img is empty; both empty gives "".
        return (img.length() > 0) ? img : Value("image");
    }

    /**
     * The user profile id of the speaker, the first entry of the upid list; "" when there is
     * none.
     */
    public String GetUpId()
    {
        TableDataListItem item = tableListMap.get("upid");
        if (item == null || item.GetNum() == 0)
            return "";
        // Only the first upid is used, even when the list holds several.
        String upid = item.Get(0);
        return (upid == null) ? "" : upid;
    }

    /**
     * The media ids as a quoted SQL list, e.g. "'m1','m2'"; "" when there are none.
     */
    public String GetMedia()
    {
        // An absent mediaid list gives "" without calling Get.
        TableDataListItem item = tableListMap.get("mediaid");
        if (item == null)
            return "";
        return item.Get();
    }
}
