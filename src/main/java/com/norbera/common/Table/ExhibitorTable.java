/*
 * Builds and runs SQL for exhibitor records and their category, media, location and metadata index
 * tables, on top of the search, selector and where-in helpers of EPTable. The constructor
 * registers the tables with their key columns, fills the row caches and applies any stored
 * metadata filters from the user profile as selectors. The query methods write into
 * caller-supplied lists and return their size, a single value or a success flag. Helpers that take
 * a one-element String array append to sql[0]. That lets them extend the caller's query string in
 * place. A where-in list set with setWhereIn stays in effect until clearWhereIn.
 */
package com.norbera.common.Table;

import com.norbera.common.App;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.LocationRegion;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

public class ExhibitorTable extends EPTable {

    protected ExhibitorTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        precedingSearchChar.add("-");
        precedingSearchChar.add("[");
        precedingSearchChar.add("(");
        precedingSearchChar.add("/");
        precedingSearchChar.add(">");
        precedingSearchChar.add("-");

        // Exhibitors are keyed, searched and ordered by orgid and title; the four metaid columns
        // are the fields that can be filtered on.
        tablePrimaryKey = "orgid";
        tableSearchField = "title";
        tableQuickSearchFields.add("title");
        tablePrioritySearchFields.add("title");
        tableSearchFields.add("title");
        tableSearchFields.add("type");
        tableSearchFields.add("description");
        tableSearchFields.add("location");

        tableOrderField = "title";
        tableFilterableFieldList.add("metaid1");
        tableFilterableFieldList.add("metaid2");
        tableFilterableFieldList.add("metaid3");
        tableFilterableFieldList.add("metaid4");
        String table;

        // Eight tables are registered here, and each gets one entry below in the primary-data,
        // alternate-name and order-by lists, in the same order. This keeps the three lists aligned
        // index by index with the tables, so a new table needs its own triple in the matching
        // position.
        table = "exhibitors";
        AddTable(table);
        table = "exhibitors_category_index";
        AddTable(table);
        table = "exhibitors_media_index";
        AddTable(table);
        table = "exhibitors_location_index";
        AddTable(table);

        table = "exhibitors_metadata1_index";
        AddTable(table);
        table = "exhibitors_metadata2_index";
        AddTable(table);
        table = "exhibitors_metadata3_index";
        AddTable(table);
        table = "exhibitors_metadata4_index";
        AddTable(table);

        tablePrimaryDataFieldList.add("orgid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("category");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        // Media rows are the only ones with an order column, so the media ids of an exhibitor come
        // back sorted by position.
        tablePrimaryDataFieldList.add("mediaid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("position");

        tablePrimaryDataFieldList.add("location");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("metaid1");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("metaid2");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("metaid3");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("metaid4");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");


        // Row objects are allocated up front: maxRowsToStore for normal results and
        // searchMaxRowsToStore for search results.
        for (int i=0;i< maxRowsToStore;i++)
            tableDataList.add(new ExhibitorData());
        for (int i = 0; i< searchMaxRowsToStore; i++)
            searchTableDataList.add(new ExhibitorData());

        // look into the user profile for the default filter
        String filterUrn = App.data().getDefine("EP_EXHIBITORS_FILTER_URN");

        // The define is matched as a substring, so a value naming several metaid fields restores
        // each of them. A stored profile item becomes a selector only when its operation is
        // "store" and its value is not empty.
        if (filterUrn.contains("metaid1"))
        {
            UserProfileItem item = App.data().getUserProfile().GetItem("exhibitors", "filter", "metaid1", "0");
            if (item != null && item.GetOper().equals("store"))
            {
                String val = item.GetVal();
                if (!val.equals(""))
                {
                    AddSelector("metaid1",val);
                }
            }
        }

        if (filterUrn.contains("metaid2"))
        {
            UserProfileItem item = App.data().getUserProfile().GetItem("exhibitors", "filter", "metaid2", "0");
            if (item != null && item.GetOper().equals("store"))
            {
                String val = item.GetVal();
                if (!val.equals(""))
                {
                    AddSelector("metaid2",val);
                }
            }
        }

        if (filterUrn.contains("metaid3"))
        {
            UserProfileItem item = App.data().getUserProfile().GetItem("exhibitors", "filter", "metaid3", "0");
            if (item != null && item.GetOper().equals("store"))
            {
                String val = item.GetVal();
                if (!val.equals(""))
                {
                    AddSelector("metaid3",val);
                }
            }
        }

        if (filterUrn.contains("metaid4"))
        {
            UserProfileItem item = App.data().getUserProfile().GetItem("exhibitors", "filter", "metaid4", "0");
            if (item != null && item.GetOper().equals("store"))
            {
                String val = item.GetVal();
                if (!val.equals(""))
                {
                    AddSelector("metaid4",val);
                }
            }
        }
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
        return new ExhibitorData();
    }

    /**
     * Runs the base title search, then adds exhibitors whose location equals the pattern exactly,
     * ignoring case. Ids from both passes land in the third list, and its final size is returned.
     */
    public int GetItemIdsFromSearch(String searchPattern, ArrayList<String> locationValues,
             ArrayList<String> recentlyViewed)
    {
        // do the normal search first
        super.GetItemIdsFromSearch(searchPattern, locationValues, recentlyViewed);

        // add the ids whose location matches the received searchPattern
        GetItemIdsFromLocation(searchPattern, recentlyViewed);

        return recentlyViewed.size();
    }

    /**
     * The orgid is matched exactly, and at most 15 rows come back, sorted by location name.
     */
    public int GetLocationsFromId(String orgId,ArrayList<String> locations)
    {
        String sql[] = new String[1];

        sql[0] = "SELECT a.location FROM exhibitors_location_index a WHERE orgid='";

        sql[0] += escapeQuotes(orgId, '\'');
        sql[0] += "' ORDER BY a.location LIMIT 15 OFFSET 0";

        epDatabase.GetList(sql[0], locations, false);

        return locations.size();
    }

    public int GetLocationsFromIds(ArrayList<String> orgIds, ArrayList<String> locations)
    {
        // The id list must be set before WhereIn builds the clause, and it is cleared afterwards
        // so later queries are not limited by it.
        setWhereIn(orgIds);

        String sql[] = new String[1];

        sql[0] = "SELECT location FROM exhibitors_location_index a";

        WhereIn(sql, true);

        epDatabase.GetList(sql[0], locations, false);

        clearWhereIn();

        return locations.size();
    }

    public int GetMediaFromId(String orgId,ArrayList<String> mediaId)
    {
        String sql[] = new String[1];

        sql[0] = "SELECT a.mediaid FROM exhibitors_media_index a WHERE orgid='";

        sql[0] += escapeQuotes(orgId, '\'');
        sql[0] += "' ORDER BY a.position LIMIT 15 OFFSET 0";

        epDatabase.GetList(sql[0], mediaId, false);

        return mediaId.size();
    }

    /**
     * An empty or null pattern returns 0 without a query. Otherwise both sides are lowercased, so
     * "Hall A" matches a stored "hall a", and at most 15 ids are appended.
     */
    int GetItemIdsFromLocation(String searchPattern,ArrayList<String> ids)
    {
        if(searchPattern == null || searchPattern.equals(""))
            return 0;

        String sql[] = new String[1];

        // select the primary key column
        SelectId(tablePrimaryKey,sql);

        sql[0] += " FROM exhibitors_location_index a WHERE LOWER(a.location) = \"";
        sql[0] += escapeQuotes(searchPattern.toLowerCase(), '"');
        sql[0] +="\" ORDER BY a.location LIMIT 15 OFFSET 0";

        epDatabase.GetList(sql[0], ids, false);

        return ids.size();
    }

    public String GetTitleFromData(TableData data)
    {
        return ((ExhibitorData) data).GetTitle();
    }

    /**
     * Looks up the type for a category in the category type index; the result is whatever single
     * value GetValue returns for the query.
     */
    public String GetCategoryType(String category)
    {
        String sql = "SELECT type FROM exhibitors_category_type_index WHERE category=\"";
        sql = sql + escapeQuotes(category, '"');
        sql = sql + '"';

        return epDatabase.GetValue(sql);
    }

    /**
     * Returns parallel lists of orgid, location and category type, one entry per location row,
     * joined through the exhibitor's type column. The current selectors and where-in list narrow
     * the rows, and rows with an empty location are dropped. A limit of 0 or less means no LIMIT
     * clause.
     */
    public int GetIdsLocationsCatTypes(ArrayList<String> orgIds, ArrayList<String> locations, ArrayList<String> types, int limit) {
        String sql[] = new String[1];

        sql[0] = "SELECT a.orgid,a.location,c.type FROM exhibitors_location_index a";

        sql[0] += " LEFT OUTER JOIN exhibitors b on a.orgid = b.orgid LEFT OUTER JOIN exhibitors_category_type_index c ON b.type = c.category ";


        FromSelected(sql, false);
        // Only the first of the selector and where-in clauses is called with true.
        if(!SelectorsEmpty())
        {
            WhereSelectors(sql, true);
            WhereIn(sql, false);
        }
        else{
            WhereIn(sql, true);
        }

        // The empty-location filter uses AND when an earlier step already wrote a WHERE, and
        // starts one otherwise.
        if (sql[0].contains("WHERE"))
            sql[0] += " AND a.location<>'' ";
        else
            sql[0] += " WHERE a.location<>'' ";

        if (limit > 0)
            Limit(sql, limit);

        return epDatabase.GetThreeLists(sql[0],orgIds,locations,types);
    }

    /**
     * Uses the same selector and where-in filtering as GetIdsLocationsCatTypes but returns only
     * orgids, with the success flag from GetList.
     */
    public boolean GetCurrentIdsWithLocations(ArrayList<String> ids)
    {
        String sql[] = new String[1];

        sql[0] = "SELECT a.orgid FROM exhibitors_location_index a ";

        FromSelected(sql, false);
        if(!SelectorsEmpty())
        {
            WhereSelectors(sql, true);
            WhereIn(sql, false);
        }
        else{
            WhereIn(sql, true);
         }

        return epDatabase.GetList(sql[0], ids);
    }

    /**
     * Finds exhibitors in rooms whose map point lies inside the region on the named map, with both
     * bounds inclusive. For example, x=10 and xLen=5 accept mapx from 10 to 15. Rows come back as
     * orgid and room pairs ordered by the category position of each exhibitor's type.
     */
    public int GetRegionItemsByCatPosition(LocationRegion region,String mapName, ArrayList<String> orgIds, ArrayList<String> roomNames)
    {
        String sql = "SELECT a.orgid,b.location FROM exhibitors a LEFT OUTER JOIN exhibitors_location_index b ON a.orgid=b.orgid LEFT OUTER JOIN maps c ON b.location=c.roomname LEFT OUTER JOIN exhibitors_category_type_index d ON a.type=d.category WHERE ";

        sql = sql + "c.mapx >= ";
        sql = sql + region.x;
        sql = sql + " AND c.mapx <= ";
        sql = sql + (region.x + region.xLen);
        sql = sql + " AND ";
        sql = sql + "c.mapy >= ";
        sql = sql + region.y;
        sql = sql + " AND c.mapy <= ";
        sql = sql + (region.y + region.yLen);
        sql = sql + " AND c.mapname = \"";
        sql = sql + escapeQuotes(mapName, '"');
        sql = sql + "\"";

        sql += " ORDER BY d.position";

        return epDatabase.GetTwoLists(sql,orgIds,roomNames);
    }

    public String GetCategoryById(String itemId)
    {
        String sql;
        char quoteChar = '\'';

        sql = "SELECT category FROM exhibitors_category_index WHERE orgid=";
        sql += quoteChar;
        sql += escapeQuotes(itemId, quoteChar);
        sql += quoteChar;

        return epDatabase.GetValue(sql);
    }


    public int GetCategoriesFromIds(ArrayList<String> categories, ArrayList<String> ids) {
        String sql[] = new String[1];

        sql[0] = "SELECT DISTINCT(category) FROM exhibitors_category_index a";
        WhereIn(sql, ids, true);

        epDatabase.GetList(sql[0],categories, false);

        return categories.size();
    }

    public int GetCategoriesByPosition(ArrayList<String> categories)
    {
        String sql = "SELECT category FROM exhibitors_category_type_index ORDER BY position";
        epDatabase.GetList(sql, categories);

        return categories.size();
    }

    /**
     * Returns one row per room inside the region, limited to 100 rooms. The orgid column holds the
     * distinct orgids in that room, joined by GROUP_CONCAT. The id lists and current selectors
     * narrow the rows with AND.
     */
    public int GetLocationInfoFromRegionWhereIn(LocationRegion region, ArrayList<String> whereInVar, ArrayList<String> extraWhere, ArrayList<String> returnOrgIds,
       ArrayList<String> returnTitles, ArrayList<String> mapX, ArrayList<String> mapY, ArrayList<String> mapNames,ArrayList<String> roomNames)
    {
        String sql[] = new String[1];

        sql[0] = "SELECT GROUP_CONCAT(DISTINCT a.orgid), a.title, i.mapx, i.mapy, i.mapname, i.roomname ";
        // The join is built from orgid, each current selector key, and location, so that the
        // selector clauses and the join to maps on d.location refer to tables that are present.
        ArrayList<String> selectors =  new ArrayList<String>();
        selectors.add("orgid");
        ArrayList<String> keys = getCurrentSelectorSet().GetKeys();
        for(int i = 0; i < keys.size(); i++)
        {
            selectors.add(keys.get(i));
        }
        selectors.add("location");
        FromSpecifiedTables(selectors, sql);
        sql[0] += " LEFT OUTER JOIN maps i ON i.roomname = d.location ";
        sql[0] += " WHERE ";

        sql[0] += "i.mapx >= ";
        sql[0] += region.x;
        sql[0] += " AND i.mapx <= ";
        sql[0] += (region.x + region.xLen);
        sql[0] += " AND ";
        sql[0] += "i.mapy >= ";
        sql[0] += region.y;
        sql[0] += " AND i.mapy <= ";
        sql[0] += (region.y + region.yLen);

        if(whereInVar.size() > 0) {
            sql[0] += " AND ";
            InSpecifiedField(sql, whereInVar, "a.orgid");
        }
        if(extraWhere != null && extraWhere.size() > 0) {
            sql[0] += " AND ";
            InSpecifiedField(sql, extraWhere, "a.orgid");
        }

        if(!SelectorsEmpty())
        {
            sql[0] += " AND ";
            WhereSelectors(sql, false);
        }

        // The map names form one AND condition on i.mapname, any of them matching.
        for(int i = 0; i < mapNames.size(); i++)
        {
            sql[0] += (i == 0) ? " AND (" : " OR ";
            sql[0] += " i.mapname = \"";
            sql[0] += escapeQuotes(mapNames.get(i), '"');
            sql[0] += "\" ";
        }
        if(mapNames.size() > 0)
            sql[0] += ")";

        sql[0] += " GROUP BY i.roomname LIMIT 100";
        ArrayList<String> mapNameArray =  new ArrayList<String>();

        return epDatabase.GetSixLists(sql[0], returnOrgIds, returnTitles, mapX, mapY, mapNameArray, roomNames);
    }

    // Gets titles of mapped exhibitors whose title starts with the given string
    public boolean GetExhibitorLocationFromNameLike(String name, ArrayList<String> returnData, String[] error)
    {
        String sql = "SELECT a.title FROM exhibitors a LEFT OUTER JOIN exhibitors_location_index b ON a.orgid=b.orgid LEFT OUTER JOIN maps c ON b.location=c.roomname WHERE b.location IS NOT NULL AND c.roomname IS NOT NULL AND a.title LIKE '";
        sql += escapeQuotes(name, '\'');
        sql += "%'";
        if (epDatabase.GetList(sql, returnData))
            return true;

        error[0] = "GetLocationNamesLike failed";
        return false;
    }

    /**
     * The title match ignores case. The id goes into idStr[0], and the method returns true only
     * when it is not empty.
     */
    public boolean GetIdFromNameStr(String name, String[] idStr)
    {
        String sql = "SELECT orgid FROM exhibitors WHERE title='";
        sql += escapeQuotes(name, '\'');
        sql += "' COLLATE NOCASE";
        idStr[0] = epDatabase.GetValue(sql);
        return (!idStr[0].isEmpty());
    }

    /**
     * Returns up to 15 locations of one exhibitor, skipping rows with no location.
     */
    public int GetMappedLocationsFromId(String orgId,ArrayList<String> locations)
    {
        String sql[] = new String[1];

        sql[0] = "SELECT b.location FROM exhibitors a ";
        sql[0] += "LEFT OUTER JOIN exhibitors_location_index b ON a.orgid=b.orgid ";

        sql[0] +="WHERE b.location IS NOT NULL AND a.orgid='";

        sql[0] += escapeQuotes(orgId, '\'');
        sql[0] += "' ORDER BY b.location LIMIT 15 OFFSET 0";

        epDatabase.GetList(sql[0], locations, false);

        return locations.size();
    }
}
