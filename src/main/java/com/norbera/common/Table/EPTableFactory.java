/*
 * Maps a table name to its table object and holds the query helpers the tables in this package
 * share. The user, alert and feed tables come from their own managers and do not need the course
 * database. Every other known name builds a new table on the current course database on each call.
 * The helpers take SQL with '?' placeholders plus string values, run it through query, copy out a
 * value, list, item or row maps, and always close the cursor themselves. Each helper returns an
 * empty or zero result when no cursor is returned.
 */
package com.norbera.common.Table;

import android.database.Cursor;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.XmlData.FeedDbData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the table objects by table name. The course tables are built on the current event's
 * course database; "user" is the user table of the user profile database, "alert" the table of
 * the alert database and "feed" the feed table FeedDbData keeps. An unknown or empty name, or a
 * course database that cannot be opened, gives null.
 */
public class EPTableFactory
{
    /**
     * The private constructor stops instances being made; every member is static.
     */
    private EPTableFactory() {}

    public static EPTable getTable(String name)
    {
        if (name == null || name.equals(""))
            return null;

        // These three are checked before the course database is fetched, so they are found even
        // when no course database is open. Unlike the switch below, they return the instance their
        // manager already holds.
        if (name.equals("user"))
            return App.data().getUserProfile().GetTable();
        if (name.equals("alert") || name.equals("alerts"))
            return App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().GetAlertTable();
        if (name.equals("feed"))
            return FeedDbData.Get().GetFeedTable();

        // Every table built below gets this database and the name as it was asked for, so names
        // that share a class (for example "media", "mediaext" and "templates") each still get
        // their own name.
        NorbeRaDatabase db = App.getManifest().getDatabase();
        if (db == null)
            return null;

        switch (name) {
            case "agenda":
                return new AgendaTable(db, name);
            case "speakers":
                return new SpeakerTable(db, name);
            case "members":
                return new MemberTable(db, name);
            case "exhibitors":
            case "old_exhibitors":
                return new ExhibitorTable(db, name);
            case "media":
            case "mediaext":
            case "templates":
                return new MediaTable(db, name);
            case "custom":
            case "customsrch":
                return new CustomTable(db, name);
            case "dataindex":
                return new DataIndexTable(db, name);
            case "defines":
                return new DefinesTable(db, name);
            case "layout":
                return new LayoutTable(db, name);
            case "mapfiles":
                return new MapFilesTable(db, name);
            case "maps":
                return new MapsTable(db, name);
            case "venues":
                return new VenuesTable(db, name);
            case "categories":
                return new CategoriesTable(db, name);
            case "exhcategories":
                return new ExhCategoriesTable(db, name);
            case "image":
                return new ImageTable(db, name);
            case "blocks":
                return new BlocksTable(db, name);
            case "timeblock":
                return new TimeBlockTable(db, name);
            default:
                return null;
        }
    }

    // **************************************************
    //    Queries with bound values, used by the tables of this package
    // **************************************************

    /**
     * Runs sql with each '?' bound to the matching arg; the caller closes the cursor. Null when
     * the query fails.
     */
    static Cursor query(NorbeRaDatabase db, String sql, String... args)
    {
        if (db == null)
            return null;
        // args may be empty when the SQL has no placeholders; varargs then passes a zero-length
        // array.
        return db.GetCursor(sql, args);
    }

    /**
     * First column of the first row, "" when there is no row or the value is NULL.
     */
    static String queryValue(NorbeRaDatabase db, String sql, String... args)
    {
        // A stored NULL and a missing row both give "", so callers cannot tell them apart from a
        // stored empty string.
        String value = "";
        Cursor c = query(db, sql, args);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0))
                value = c.getString(0);
            c.close();
        }
        return value;
    }

    /**
     * Appends the first column of each row to list and returns the number of rows added.
     */
    static int queryList(NorbeRaDatabase db, String sql, List<String> list, String... args)
    {
        int count = 0;
        Cursor c = query(db, sql, args);
        if (c != null) {
            while (c.moveToNext()) {
                // NULL becomes "" rather than being skipped, so the list gains exactly one entry
                // per row.
                list.add(c.isNull(0) ? "" : c.getString(0));
                count++;
            }
            c.close();
        }
        return count;
    }

    /**
     * Fills data from the first row; false when there is no row or the row does not load.
     */
    static boolean queryItem(NorbeRaDatabase db, String sql, TableData data, String... args)
    {
        boolean bFound = false;
        Cursor c = query(db, sql, args);
        if (c != null) {
            if (c.moveToFirst())
                bFound = data.Init(c);
            c.close();
        }
        return bFound;
    }

    /**
     * Appends one column-name to value map per row (NULL gives "") and returns the number of
     * rows added.
     */
    static int queryMaps(NorbeRaDatabase db, String sql, List<Map<String, String>> list, String... args)
    {
        int count = 0;
        Cursor c = query(db, sql, args);
        if (c != null) {
            while (c.moveToNext()) {
                // Keys are the result column names, so AS aliases in the SQL become the map keys.
                // If two columns share a name, HashMap keeps the later one.
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
                list.add(row);
                count++;
            }
            c.close();
        }
        return count;
    }

    /**
     * "?,?,?" with one placeholder per value, for an IN list.
     */
    static String placeholders(int count)
    {
        // For example, 3 gives "?,?,?". 0 gives "", which would leave an empty IN (), so callers
        // check for an empty list first, as MapsTable.GetMapNamesForLocations does.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }
}
