/*
 * Reads feed entries for the web pages from a table whose name comes from the caller. GetFeed is a
 * simple read of one feed type newer than a timestamp. GetFeed822 builds its WHERE clause from
 * whichever filters are set and reports the newest ts it found. Both append row maps, keyed by
 * column name, through EPTableFactory.queryMaps. FeedData is the row object the inherited lists
 * are filled with.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.ColumnRowData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;
import java.util.Map;

/**
 * Feed entries for the web pages' epFeed interface:
 * feed(feedid, feedtype, ts, eptable, type, typeid, idx, rank, userid, val), where ts is a unix
 * time in seconds, eptable/type/typeid name the item an entry refers to and val holds the
 * entry's content.
 */
public class FeedTable extends EPTable {

    public FeedTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "feedid";
        tableSearchField = "val";
        tableSearchFields.add("val");
        tableOrderField = "ts";
        maxRowsToStore = 50;

        // Unlike the other tables, the table name is taken from the caller instead of being fixed
        // here.
        AddTable(name);

        tablePrimaryDataFieldList.add("feedid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new FeedData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new FeedData());
    }

    @Override
    public TableData createDataObject() {
        return new FeedData();
    }

    /**
     * Appends the entries of feed type newer than ts, newest first, at most limit of them (no
     * limit when limit <= 0). False when the query finds nothing.
     */
    public boolean GetFeed(String type, ArrayList<Map<String, String>> feed, int ts, int limit)
    {
        // The table name is joined into the SQL text because it cannot be bound as a parameter. ts
        // is cast on both sides so the comparison is numeric: as text, "999" would sort above
        // "1000".
        String sql = "SELECT * FROM " + getTableName() + " WHERE feedtype=? AND CAST(ts AS INTEGER)>CAST(? AS INTEGER)"
                + " ORDER BY CAST(ts AS INTEGER) DESC";
        int count;
        if (limit > 0)
            count = EPTableFactory.queryMaps(epDatabase, sql + " LIMIT ?", feed, type == null ? "" : type, String.valueOf(ts), String.valueOf(limit));
        else
            count = EPTableFactory.queryMaps(epDatabase, sql, feed, type == null ? "" : type, String.valueOf(ts));
        return count > 0;
    }

    /**
     * Appends the entries of feed type reqType that match every given filter: newer than ts,
     * referring to epTable/refType/refTypeId/idx, with ts from start to stop and rank at least
     * rank; newest first, at most limit. A null, empty or "undefined" filter is not applied.
     * feedLatest[0] gets the newest ts found ("" when none). The callback id data is not used
     * here. False when nothing matches.
     */
    public boolean GetFeed822(ArrayList<Map<String, String>> feed, String data, String reqType, String ts, String epTable,
                              String refType, String refTypeId, String idx, String start, String stop, String rank,
                              String limit, String[] feedLatest)
    {
        ArrayList<String> args = new ArrayList<String>();
        // WHERE 1=1 lets every filter below begin with " AND", whichever filters are set. Each
        // filter adds its value to args in the same order as its '?', so the two must stay in
        // step.
        String sql = "SELECT * FROM " + getTableName() + " WHERE 1=1";

        if (IsSet(reqType)) {
            sql += " AND feedtype=?";
            args.add(reqType);
        }
        if (IsSet(ts)) {
            // ts is exclusive (strictly newer), while start and stop below are inclusive. All
            // three can apply together.
            sql += " AND CAST(ts AS INTEGER)>CAST(? AS INTEGER)";
            args.add(ts);
        }
        if (IsSet(epTable)) {
            sql += " AND eptable=?";
            args.add(epTable);
        }
        if (IsSet(refType)) {
            sql += " AND type=?";
            args.add(refType);
        }
        if (IsSet(refTypeId)) {
            sql += " AND typeid=?";
            args.add(refTypeId);
        }
        if (IsSet(idx)) {
            sql += " AND idx=?";
            args.add(idx);
        }
        if (IsSet(start)) {
            sql += " AND CAST(ts AS INTEGER)>=CAST(? AS INTEGER)";
            args.add(start);
        }
        if (IsSet(stop)) {
            sql += " AND CAST(ts AS INTEGER)<=CAST(? AS INTEGER)";
            args.add(stop);
        }
        if (IsSet(rank)) {
            sql += " AND CAST(rank AS INTEGER)>=CAST(? AS INTEGER)";
            args.add(rank);
        }
        sql += " ORDER BY CAST(ts AS INTEGER) DESC";
        if (IsSet(limit)) {
            sql += " LIMIT CAST(? AS INTEGER)";
            args.add(limit);
        }

        // Remembers where this call's rows begin, so the scan for the newest ts ignores entries
        // already in feed.
        int first = feed.size();
        int count = EPTableFactory.queryMaps(epDatabase, sql, feed, args.toArray(new String[0]));

        String latest = "";
        for (int i = first; i < feed.size(); i++) {
            String t = feed.get(i).get("ts");
            // The comparison is done as long, not as text, so "1000" beats "999" even though the
            // SQL already sorts newest first.
            if (t != null && !t.equals("") && (latest.equals("") || Long.parseLong(t) > Long.parseLong(latest)))
                latest = t;
        }
        // feedLatest is optional; a null or empty array is left alone.
        if (feedLatest != null && feedLatest.length > 0)
            feedLatest[0] = latest;

        return count > 0;
    }

    private static boolean IsSet(String value)
    {
        // Besides null, "" and "undefined", the literal text "null" also counts as not set.
        return value != null && !value.equals("") && !value.equals("undefined") && !value.equals("null");
    }

    /**
     * One feed row.
     */
    static class FeedData extends ColumnRowData {
        FeedData() {
            super("feedid", "feedid", "feedtype", "ts", "eptable", "type", "typeid", "idx", "rank", "userid", "val");
        }

        @Override
        public String GetDesc() {
            // Gives the content column as the row's description.
            return Column("val");
        }
    }
}
