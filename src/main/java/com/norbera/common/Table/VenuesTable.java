/*
 * Configures a venue table for the shared EPTable machinery. The constructor sets the key, search
 * and order fields and registers two tables: venues, and the venues_maps_index table that links
 * venues to maps. It also fills the row caches with empty VenueData objects. The query methods
 * skip those caches: they read the database through EPTableFactory and append the ids they find to
 * the caller's list. VenueData maps a row to a title (name) and a description (address).
 */
package com.norbera.common.Table;

import com.norbera.common.Data.ColumnRowData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * Venues keyed by venueid; venues_maps_index links each venue to the maps (mapfiles.mapid) it
 * holds.
 */
public class VenuesTable extends EPTable {

    protected VenuesTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "venueid";
        tableSearchField = "name";
        tableSearchFields.add("name");
        tableQuickSearchFields.add("name");
        tablePrioritySearchFields.add("name");
        tableOrderField = "position";
        maxRowsToStore = 50;

        // The three lists filled below are indexed in step with these AddTable calls. Index 0
        // belongs to venues and index 1 to venues_maps_index, so the calls and the list entries
        // must keep the same order.
        AddTable("venues");
        AddTable("venues_maps_index");

        tablePrimaryDataFieldList.add("venueid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("mapid");
        tableAlternateNameFieldList.add("");
        // Map ids of a venue are ordered by the position column.
        tableOrderByFieldList.add("position");

        // Both caches are filled up front with empty VenueData objects: maxRowsToStore (50) for
        // table rows and searchMaxRowsToStore for search results.
        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new VenueData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new VenueData());
    }

    @Override
    public TableData createDataObject() {
        return new VenueData();
    }

    /**
     * Appends every venue id in position order and returns how many were added.
     */
    public int GetAllVenueIds(ArrayList<String> venueIds)
    {
        // position is compared as an integer, so "10" sorts after "9" instead of before it; venues
        // with the same position fall back to name order.
        return EPTableFactory.queryList(epDatabase, "SELECT venueid FROM venues ORDER BY CAST(position AS INTEGER), name", venueIds);
    }

    /**
     * Appends the map ids of a venue in map position order. A non-empty table keeps only the
     * maps whose mapfiles row is for that table (for example "exhibitors"); null or "" keeps all.
     */
    public int GetMapIdsForVenueIdByTable(String venueId, ArrayList<String> mapIds, String table)
    {
        if (venueId == null)
            return 0;
        // With no table filter, the LEFT OUTER JOIN keeps index rows that have no mapfiles row.
        // With a filter, b.eptable=? drops those rows, because their eptable is NULL.
        if (table == null || table.equals("")) {
            return EPTableFactory.queryList(epDatabase,
                    "SELECT a.mapid FROM venues_maps_index a LEFT OUTER JOIN mapfiles b ON a.mapid=b.mapid"
                            + " WHERE a.venueid=? ORDER BY CAST(b.position AS INTEGER)", mapIds, venueId);
        }
        return EPTableFactory.queryList(epDatabase,
                "SELECT a.mapid FROM venues_maps_index a LEFT OUTER JOIN mapfiles b ON a.mapid=b.mapid"
                        + " WHERE a.venueid=? AND b.eptable=? ORDER BY CAST(b.position AS INTEGER)", mapIds, venueId, table);
    }

    /**
     * The venue's name, "" when there is no such venue.
     */
    public String GetVenueNameFromId(String venueId)
    {
        if (venueId == null)
            return "";
        return EPTableFactory.queryValue(epDatabase, "SELECT name FROM venues WHERE venueid=?", venueId);
    }

    /**
     * One venues row: confid, venueid, name, address, gps, position.
     */
    static class VenueData extends ColumnRowData {
        VenueData() {
            super("venueid", "confid", "venueid", "name", "address", "gps", "position");
        }

        @Override
        public String GetTitle() {
            return Column("name");
        }

        @Override
        public String GetDesc() {
            return Column("address");
        }
    }
}
