/*
 * Holds one agenda session row read from a Cursor: the inherited InitHelper stores the plain
 * columns in tableMap and the list-valued columns in tableListMap, and getters read them back. Get
 * turns a missing value into "", and the list accessors give 0 or "" when a list is absent. Init
 * must run before the getters, because it clears the cached start and stop minutes and the split
 * category list, and it may add "summary" to the list columns. Times and categories are computed
 * lazily on first use and kept until the next Init.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.App;

import java.util.Arrays;

public class AgendaData extends TableData
{
    /**
     * Column names that InitHelper and CopyHelper copy into tableMap; GetId and the other getters
     * look up these same keys.
     */
    private String vals[] = { "confid", "sessionid", "sessnum", "title","description","start","stop","location","active","parent","date","edited","added","categoryid","metaid1","metaid2","metaid3","metaid4","summary","sessionid2","recposition"};		// vals for data

    /**
     * Columns kept as lists in tableListMap. Init may append "summary" to this array, and copy()
     * uses the array as it stands at that moment.
     */
    private String listVals[] = { "orgid", "personid", "mediaid", "children" };
    private String [] categoryList;
    /**
     * -1 means "not computed yet"; GetStartInt and GetStopInt fill these on first call and Init
     * resets them.
     */
    private int startInt = -1;
    private int stopInt = -1;

    public AgendaData copy()
    {
        AgendaData tmp = new AgendaData();
        CopyHelper(tmp, vals, listVals);
        return tmp;
    }

    public boolean Init(Cursor data)
    {
        // The caches are cleared first so that a reused object never reports the previous row's
        // times or categories.
        startInt = -1;
        stopInt = -1;
        categoryList = null;
        // The contains check stops "summary" from being appended again each time the same object
        // is re-initialised. The append only happens when App.data() reports an app version at or
        // above the one given.
        if( App.data().AppVersionGreaterThanOrEqualTo("9.3.6") && !Arrays.asList(listVals).contains("summary") ) {
            listVals = Arrays.copyOf(listVals, listVals.length + 1);
            listVals[listVals.length - 1] = "summary";
        }
        InitHelper(data, vals, listVals);
        // A row counts as valid only when its sessionid is non-empty.
        return GetId() != null && !GetId().equals("");
    }

    public String GetId(){return Get("sessionid");}

    public String GetSessionNum(){return Get("sessnum");}

    public String GetTitle(){return Get("title");}

    public String GetDesc(){return Get("description");}

    public String GetSummary(){return Get("summary");}

    public String GetStart(){return Get("start");}
    /**
     * Converts the start string with TimeSinceMidnight once and reuses the result. If the computed
     * value is -1, it looks the same as "not computed", so it is recalculated on every call.
     */
    public int GetStartInt(){
        if( startInt == -1) {
            startInt = TimeSinceMidnight(GetStart());
        }
        return startInt;
    }

    public String GetStop(){return Get("stop");}
    public int GetStopInt(){
        if( stopInt == -1) {
            stopInt = TimeSinceMidnight(GetStop());
        }
        return stopInt;
    }

    /**
     * Puts the location in front when there is one. Location "Hall B" with title "Keynote" gives
     * "Hall B: Keynote"; with no location the result is just "Keynote".
     */
    public String GetTitleLocation()
    {
        String loc = GetLocation();
        String title = "";
        if(loc != null && loc.length() > 0)
            title = title + loc + ": ";
        title = title + GetTitle();
        return title;
    }

    /**
     * A missing key comes back as "", so the getters built on this never return null.
     */
    public String Get(String name)
    {
        String val = tableMap.get(name);
        if( val != null )
            return val;
        else
            return "";
    }

    public String GetLocation(){return Get("location");}

    public String GetActive(){return Get("active");}

    public String GetDate(){return Get("date");}

    public String GetParentId(){return Get("parent");}

    /**
     * GetCategory(0) is called only for its side effect of splitting and caching categoryid. An
     * absent categoryid gives 0, while an empty one splits into a single "" entry and gives 1.
     */
    public int GetNumCategories()
    {
        GetCategory(0);
        if( categoryList != null )
            return categoryList.length;
        return 0;
    }

    /**
     * Splits categoryid on commas: "3,7" gives "3" for index 0, "7" for index 1, and "" for index
     * 2 or higher.
     */
    public String GetCategory(int idx)
    {
        // The split is cached until the next Init.
        if( categoryList == null && tableMap.get("categoryid") != null ) {
            categoryList = tableMap.get("categoryid").split(",");
        }
        if( categoryList != null && idx < categoryList.length )
            return categoryList[idx];
        return "";
    }

    public String GetCategory(){return Get("categoryid");}

    /**
     * Each list accessor below returns 0 or "" when its list column was not loaded; otherwise it
     * passes the call to the stored list object.
     */
    public int GetNumOrg()
    {
        if( tableListMap.get("orgid") == null )
            return 0;
        return tableListMap.get("orgid").GetNum();
    }

    public String GetOrg(int idx)
    {
        if( tableListMap.get("orgid") == null )
            return "";
        return tableListMap.get("orgid").Get(idx);
    }

    public String GetOrg()
    {
        if( tableListMap.get("orgid") == null )
            return "";
        return tableListMap.get("orgid").Get();
    }

    public int GetNumMedia()
    {
        if( tableListMap.get("mediaid") == null )
            return 0;
        return tableListMap.get("mediaid").GetNum();
    }

    public String GetMedia(int i)
    {
        if( tableListMap.get("mediaid") == null )
            return "";
        return tableListMap.get("mediaid").Get(i);
    }

    public String GetMedia()
    {
        if( tableListMap.get("mediaid") == null )
            return "";
        return tableListMap.get("mediaid").Get();
    }

    public int GetNumSpeaker()
    {
        if( tableListMap.get("personid") == null )
            return 0;
        return tableListMap.get("personid").GetNum();
    }

    public String GetSpeaker(int i)
    {
        if( tableListMap.get("personid") == null )
            return "";
        return tableListMap.get("personid").Get(i);
    }

    public String GetSpeaker()
    {
        if( tableListMap.get("personid") == null )
            return "";
        return tableListMap.get("personid").Get();
    }

    public int GetNumSubSession()
    {
        if( tableListMap.get("children") == null )
            return 0;
        return tableListMap.get("children").GetNum();
    }

    public String GetSubSession(int i)
    {
        if( tableListMap.get("children") == null )
            return "";
        return tableListMap.get("children").Get(i);
    }

    public String GetSubSession()
    {
        if( tableListMap.get("children") == null )
            return "";
        return tableListMap.get("children").Get();
    }
}
