/*
 * Queries the mapfiles table and its links to venues and agenda sessions: map names and ids in
 * position order, map file rows for given ids or names, maps that belong to no venue, and the
 * sessions held in a map's rooms. Each method builds one SQL string, optionally narrowed to one
 * eptable, and passes it to the database. Results go into caller lists, whose size is returned, or
 * come back as one value. Quoted inputs go through escapeQuotes.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.MapFilesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class MapFilesTable extends EPTable{

    private MapFilesData nullData;

    protected MapFilesTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "mapname";
        tableSearchField = "mapname";
        tableOrderField = "position";
        tableQuickSearchFields.add("mapname");
        tablePrioritySearchFields.add("mapname");
        tableSearchFields.add("mapname");
        tableFilterableFieldList.add("maps");
        // The 50 cached MapFilesData objects are allocated below using this value.
        maxRowsToStore = 50;

        nullData = new MapFilesData();
        nullData.Init(null);
        String table;

        table = "mapfiles";
        AddTable(table);


        tablePrimaryDataFieldList.add("mapname");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("mapid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");


        for (int i=0;i< maxRowsToStore;i++)
            tableDataList.add(new MapFilesData());
        for (int i = 0; i< searchMaxRowsToStore; i++)
            searchTableDataList.add(new MapFilesData());
    }

    // doubles the quote character so the value stays inside an SQL string literal
    private static String escapeQuotes(String value, char quote)
    {
        if (value == null)
            return null;
        String q = String.valueOf(quote);
        return value.replace(q, q + q);
    }

    public TableData createDataObject() {
        return new MapFilesData();
    }

    public int GetAllMapNames(ArrayList<String> mapNames) {
        String sql = "SELECT mapname FROM mapfiles ORDER by position ASC";
        epDatabase.GetList(sql,mapNames, false);
        return mapNames.size();
    }

    public int GetAllMapIds(ArrayList<String> mapIds) {
        String sql = "SELECT a.mapid FROM mapfiles a ORDER by a.position ASC";
        epDatabase.GetList(sql,mapIds, false);
        return mapIds.size();
    }

    public String GetMapNameFromMapId(String mapId) {
        String mapName;
        String sql = "SELECT a.mapname FROM mapfiles a WHERE a.mapid='" + escapeQuotes(mapId, '\'') + "'";
        mapName = epDatabase.GetValue(sql);
        return mapName;
    }

    /**
     * Fills the caller's tableDataList, reading no more rows than that list already holds. A
     * non-null table keeps only map files whose eptable equals it.
     */
    public int GetMapFilesForMapIdsBasedOnTable(ArrayList<String> mapIDs, String table, ArrayList<TableData> tableDataList)
    {
        String sql;

        sql = "SELECT * FROM mapfiles a WHERE a.mapid IN ("+EPUtility.CreateSeparatedString(mapIDs,",",false)+")";

        if(table != null)
        {
            sql += " AND a.eptable='";
            sql += escapeQuotes(table, '\'');
            sql += "' ";
        }

        sql += " ORDER by a.position ASC";
        return epDatabase.GetItemList(sql,"",0,tableDataList.size(),tableDataList);
    }

    public int GetMapFilesForMapNamesBasedOnTable(ArrayList<String> mapNames, String table, ArrayList<TableData> tableDataList)
    {
        // The where-in list is set before WhereIn builds the clause and cleared afterwards, so it
        // does not affect later queries.
        setWhereIn(mapNames);
        String sql[] = new String[1];

        sql[0] = "SELECT * FROM mapfiles a";
        WhereIn(sql,true);

        if(table != null)
        {
            sql[0] += " AND a.eptable='";
            sql[0] += escapeQuotes(table, '\'');
            sql[0] += "' ";
        }

        OrderBy(sql);

        clearWhereIn();

        return epDatabase.GetItemList(sql[0],"",0,tableDataList.size(),tableDataList);
    }


    /**
     * Runs two queries: the first collects every map id linked to a venue, and the second returns
     * map names outside that set. When no venue maps exist there is no NOT IN clause, and
     * whereAdded then makes the table filter start with WHERE rather than AND.
     */
    public int GetMapFilesNamesNoVenueBasedOnTable(ArrayList<String> mapNames, String table) {

        ArrayList<String> venueMapIDs = new ArrayList<String>();
        boolean whereAdded = false;
        String sql = "SELECT mapid FROM venues_maps_index";
        epDatabase.GetList(sql,venueMapIDs, false);

        if(venueMapIDs.size() > 0)
        {
            sql = "SELECT a.mapname from mapfiles a WHERE a.mapid NOT IN (" + EPUtility.CreateSeparatedString(venueMapIDs,",",true) + ")";
            whereAdded = true;
        }
        else
        {
            sql = "SELECT a.mapname from mapfiles a ";
        }

        if(table != null)
        {
            if(whereAdded)
            {
                sql += " AND ";
            }
            else
                sql += " WHERE ";

            sql += "a.eptable='";
            sql += escapeQuotes(table, '\'');
            sql += "' ";
        }

        epDatabase.GetList(sql,mapNames, false);
        return mapNames.size();
    }

    /**
     * Uses the same two queries as GetMapFilesNamesNoVenueBasedOnTable but returns map ids, sorted
     * by position.
     */
    public int GetMapFilesIdsNoVenueBasedOnTable(ArrayList<String> mapIds, String table) {

        ArrayList<String> venueMapIDs = new ArrayList<String>();
        boolean whereAdded = false;
        String sql = "SELECT mapid FROM venues_maps_index";
        epDatabase.GetList(sql,venueMapIDs, false);

        if(venueMapIDs.size() > 0)
        {
            sql = "SELECT a.mapid from mapfiles a WHERE a.mapid NOT IN (" + EPUtility.CreateSeparatedString(venueMapIDs,",",true) + ")";
            whereAdded = true;
        }
        else
        {
            sql = "SELECT a.mapid from mapfiles a ";
        }

        if(table != null)
        {
            if(whereAdded)
            {
                sql += " AND ";
            }
            else
                sql += " WHERE ";

            sql += "a.eptable='";
            sql += escapeQuotes(table, '\'');
            sql += "' ";
        }

        sql += " ORDER BY a.position ASC";
        epDatabase.GetList(sql,mapIds, false);
        return mapIds.size();
    }

    /**
     * Resolves the map id to its map name, then to the rooms on that map, and returns the agenda
     * sessions whose location is one of those rooms.
     */
    public int GetSessionIdsForMapId(String mapId, ArrayList<String> sessionIds) {
        String sql = "SELECT a.sessionid FROM agenda a WHERE a.location IN (SELECT b.roomname FROM " +
                "maps b WHERE b.mapname=(SELECT c.mapname FROM mapfiles c WHERE c.mapid='" + escapeQuotes(mapId, '\'') + "'))";

        epDatabase.GetList(sql,sessionIds, false);
        return sessionIds.size();
    }

    /**
     * Runs one session query per map id and keeps input order. The returned count is the size of
     * mapIdsWithSessions, so it includes any entries already in that list.
     */
    public int GetMapIdsWithSessions(ArrayList<String> mapIds, ArrayList<String> mapIdsWithSessions) {

        for (int i=0; i<mapIds.size(); i++) {
            ArrayList<String> sessionIdsFromSpecificMap = new ArrayList<String>();

            int foundSessionIds = GetSessionIdsForMapId(mapIds.get(i), sessionIdsFromSpecificMap);
            if (foundSessionIds > 0) {
                mapIdsWithSessions.add(mapIds.get(i));
            }
        }

        return mapIdsWithSessions.size();
    }

    public String GetVenueIdFromMapId(String mapId) {
        String sql = "SELECT venueid FROM venues_maps_index WHERE mapid='" + escapeQuotes(mapId, '\'') + "' ";

        return epDatabase.GetValue(sql);
    }

    /**
     * Returns the map file whose eptable is exhibitors, as the single value GetValue gives back.
     */
    public String GetExpoMapName()
    {
        String sql = "SELECT mapname FROM mapfiles WHERE eptable='exhibitors'";

        return epDatabase.GetValue(sql);
    }
}
