/*
 * Holds one exhibitor row. Plain columns go into tableMap through InitHelper, while the media and
 * location columns are also kept as comma-separated strings that are split into arrays on demand
 * for indexed access. SetMedia and SetLoc replace those strings and clear the split caches, so the
 * next indexed read splits again.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import java.util.ArrayList;

public class ExhibitorData extends TableData
{
    private String vals[] = { "orgid","title","description","type","url","email","img"};		// vals for data
    private String listVals[] = { "mediaid", "location" };
    private String media;
    /**
     * Column indexes are looked up on the first Init and reused afterwards, so later cursors must
     * have the same column layout.
     */
    private int mediaCol = -1;
    private String mediaList[] = null;
    private String mediaListStr;
    private String loc;
    private int locCol = -1;
    private String locList[] = null;


    public ExhibitorData copy()
    {
        ExhibitorData tmp = new ExhibitorData();
        CopyHelper( tmp, vals, listVals);
        tmp.media = media;
        tmp.loc = loc;
        return tmp;
    }

    public boolean Init(Cursor data)
    {
        InitHelper(data, vals, listVals);
        if( mediaCol == -1 )
            mediaCol = data.getColumnIndex("mediaid");
        if( locCol == -1 )
            locCol = data.getColumnIndex("location");
        // An index of 0, or -1 for a column that was not found, is skipped, which leaves the
        // previous media and location strings in place.
        if(mediaCol > 0 && mediaCol < data.getColumnCount())
            media = data.getString(mediaCol);
        if(locCol > 0 && locCol < data.getColumnCount())
            loc = data.getString(locCol);
        return GetId() != null && !GetId().equals("");
    }

    /**
     * These getters read tableMap directly and return null for a missing column.
     */
    public String GetId(){return tableMap.get("orgid");}

    public String GetTitle(){return tableMap.get("title");}

    public String GetDesc(){return tableMap.get("description");}

    public String GetType(){return tableMap.get("type");}

    public String GetURL(){return tableMap.get("url");}

    public String GetImg(){return tableMap.get("img");}

    public String GetEmail(){return tableMap.get("email");}

    public String GetUpId(){return "";}

    /**
     * Joins with commas, e.g. [a,b] gives "a,b"; the cached mediaList is reset, so it is
     * rebuilt on demand.
     */
    public void SetMedia(ArrayList<String> data)
    {
        mediaList = null;
        media = "";
        for( int i=0; i<data.size(); i++)
        {
            if(i!=0)
                media = media + ",";
            media += data.get(i);
        }
    }

    /**
     * Wraps each id in single quotes: media "a,b" gives "'a','b'", and no media gives "".
     */
    public String GetMedia()
    {
        mediaListStr = "";
        for (int i=0; i < GetNumMedia(); ++i) {
            if (i > 0) {
                mediaListStr += ",";
            }
            mediaListStr += "'";
            mediaListStr += GetMedia(i);
            mediaListStr += "'";
        }

        return mediaListStr;
    }

    public int GetNumMedia()
    {
        GetMedia(0); 	// Make sure list is cached
        if(mediaList != null)
            return mediaList.length;
        return 0;
    }

    /**
     * Splits once and caches the result; an index past the end gives "".
     */
    public String GetMedia(int idx)
    {
        if( mediaList == null && media != null && !media.equals("") )
        {
            mediaList = media.split(",");
        }
        if( mediaList != null && idx < mediaList.length )
            return mediaList[idx];
        return "";
    }

    // Locations
    public void SetLoc(ArrayList<String> data)
    {
        locList = null;
        loc = "";
        for( int i=0; i<data.size(); i++)
        {
            if(i!=0)
                loc = loc + ",";
            loc += data.get(i);
        }
    }

    /**
     * A null location string is returned as "".
     */
    public String GetLoc()
    {
        if( loc == null ) {
            return "";
        }
        else {
            return loc;
        }
    }

    public int GetNumLoc() {
        GetLoc(0); 	// Make sure list is cached
        if (locList != null)
        {
            return locList.length;
        }
        return 0;
    }

    /**
     * idx -1 returns the whole unsplit string, which may be null. Other indexes read the cached
     * split: "Hall 1,Hall 2" gives "Hall 2" for 1 and "" for 2.
     */
    public String GetLoc(int idx)
    {
        if( locList == null && loc != null && !loc.equals("") )
        {
            locList = loc.split(",");
        }
        if(idx == -1)
            return loc;
        else if( locList != null && idx < locList.length )
            return locList[idx];
        else
            return "";
    }
}
