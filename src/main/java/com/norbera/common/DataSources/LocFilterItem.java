/*
 * Keeps the ids behind one location entry of the filter drawer. The constructor sets the item's
 * id, kind and active state. Then SetId (one map) or SetMaps (a venue's maps) fills mMapId,
 * mNumMaps and mFieldValue together, so the three agree once either setter has run.
 */
package com.norbera.common.DataSources;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Location meta filter: a map, a venue, or a map listed under its venue.
 * FilterItem.mId stays the field name ("loc"); this class's own mId holds the map or venue id.
 * mFieldValue is the value counted and selected for the item: a map id, or the ";"-joined map
 * ids of a venue.
 */
public class LocFilterItem extends FilterItem
{
    public enum LocMapType {mt_map, mt_venue, mt_venue_map}

    public String mId;
    public LocMapType mLocType;
    public int mNumMaps = 0;
    public String mMapId = "";
    public String mFieldValue = "";

    public LocFilterItem(String id, String title, FilterItem.Type type, LocMapType locType, boolean active)
    {
        // The same id reaches both the parent's mId and this class's own mId, which hides the
        // parent's field inside this class; -1 goes to the parent as the icon value.
        super(id, title, -1, type);
        mId = id;
        mLocType = locType;
        mActive = active;
    }

    /**
     * Sets the map id of a single-map item; it is also the value the item selects.
     */
    public void SetId(String id)
    {
        mId = id;
        mMapId = id;
        mNumMaps = 1;
        mFieldValue = id;
    }

    /**
     * Sets the maps of a venue; the item then selects all of them.
     */
    public void SetMaps(ArrayList<String> maps)
    {
        // mId is left as the constructor set it. An empty list gives zero maps, an empty mMapId
        // and an empty mFieldValue. Maps a and b give mMapId a and mFieldValue "a;b".
        mNumMaps = maps.size();
        mMapId = maps.size() > 0 ? maps.get(0) : "";
        mFieldValue = TextUtils.join(";", maps);
    }
}
