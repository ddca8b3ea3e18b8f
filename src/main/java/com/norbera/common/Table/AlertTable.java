/*
 * Wraps the alert table of its own database for ads, banners and alert messages, one row per
 * alert. Callers create it with a database and name, then use it to count rows, read the data
 * version, or list candidate alert ids for a moment in time. Each query goes through the shared
 * helpers in EPTableFactory, which bind values and close the cursor. The final start/stop, device
 * and user checks on each returned id are left to the caller.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * The alerts of alert.jet (ads, banners and alert messages), keyed by id:
 * alert(id, name, desc, type, url, img, icon, color, start, stop, device, usertype, version),
 * start and stop as "yyyy-MM-dd HH:mm:ss". The alert data's version is the highest
 * row version.
 */
public class AlertTable extends EPTable {

    /**
     * Public, unlike the other tables here, which the factory builds inside this package.
     */
    public AlertTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "id";
        tableSearchField = "name";
        tableSearchFields.add("name");
        tableQuickSearchFields.add("name");
        tablePrioritySearchFields.add("name");
        tableOrderField = "start";
        maxRowsToStore = 50;

        AddTable("alert");

        tablePrimaryDataFieldList.add("id");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        // Fills the row lists with empty AlertData objects, maxRowsToStore (50) for listing and
        // searchMaxRowsToStore for search results.
        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new AlertData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new AlertData());
    }

    @Override
    public TableData createDataObject() {
        return new AlertData();
    }

    public int GetNumItems()
    {
        String count = EPTableFactory.queryValue(epDatabase, "SELECT COUNT(*) FROM alert");
        // COUNT(*) always yields a row, so "" comes only from a failed query and is treated as no
        // alerts.
        if (count.equals(""))
            return 0;
        return Integer.parseInt(count);
    }

    /**
     * Sets version[0] to the alert data version; false when no alert has a version.
     */
    public boolean GetVersion(int[] version)
    {
        // CAST to INTEGER makes MAX compare numbers: as text "9" beats "10", as integers 10 wins.
        // When no row has a version, MAX gives NULL, which queryValue turns into "" and the method
        // returns false.
        String value = EPTableFactory.queryValue(epDatabase, "SELECT MAX(CAST(version AS INTEGER)) FROM alert WHERE version IS NOT NULL AND version!=''");
        if (value.equals(""))
            return false;
        try {
            version[0] = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Appends the ids of the alerts that have not ended at dateTime ("yyyy-MM-dd HH:mm:ss") and
     * have begun by then, of the given type (null for every type), in start order.
     * The caller applies the exact start/stop, device and user rules to each.
     */
    public int SearchTimeAndType(String dateTime, String type, ArrayList<String> ids)
    {
        // The fixed-width "yyyy-MM-dd HH:mm:ss" format sorts as text in time order, so plain
        // string comparison works. A NULL or empty start or stop leaves that side of the window
        // open. dateTime is bound twice, once for each '?'.
        String sql = "SELECT id FROM alert WHERE (start IS NULL OR start='' OR start<=?) AND (stop IS NULL OR stop='' OR stop>=?)";
        String order = " ORDER BY start, id";
        if (type == null)
            return EPTableFactory.queryList(epDatabase, sql + order, ids, dateTime, dateTime);
        // The type filter is added before the ORDER BY, so its '?' comes third, after the two
        // dateTime values.
        return EPTableFactory.queryList(epDatabase, sql + " AND type=?" + order, ids, dateTime, dateTime, type);
    }
}
