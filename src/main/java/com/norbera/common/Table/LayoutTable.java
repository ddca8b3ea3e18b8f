/*
 * Loads the enabled layout rows, each with its user types, into a preallocated cache of up to 125
 * row objects, and serves them by index. GetItem checks the index against numItems, which only
 * GetNumItems and InsertTestItem set. One of them must run before items can be read.
 * InsertTestItem places a test row right after the counted rows.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.LayoutData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

public class LayoutTable extends EPTable {

    private int numItems;
    private LayoutData nullData;

    protected LayoutTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "layoutid";
        tableSearchField = "label";
        tableSearchFields.add("label");
        tableQuickSearchFields.add("label");
        tablePrioritySearchFields.add("label");
        tableFilterableFieldList.add("label");
        tableOrderField = "position";
        // Set before the allocation loop below, so the cache gets 125 LayoutData objects.
        maxRowsToStore = 125;

        nullData = new LayoutData();
        nullData.Init(null);

        String table;

        table = "layout_usertype_index";
        AddTable(table);


        tablePrimaryDataFieldList.add("layoutid");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        tablePrimaryDataFieldList.add("usertype");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i=0;i< maxRowsToStore;i++)
            tableDataList.add(new LayoutData());
        for (int i = 0; i< searchMaxRowsToStore; i++)
            searchTableDataList.add(new LayoutData());
    }

    public TableData createDataObject() {

        return new LayoutData();
    }

    /**
     * Counts rows not marked disabled and caches the count, which GetItem uses as its upper bound.
     */
    public int GetNumItems()
    {
        String sql = "SELECT COUNT(*) FROM layout a WHERE a.disabled!='true' ORDER by a.position";
        String count = epDatabase.GetValue(sql);
        numItems = Integer.parseInt(count);
        return numItems;
    }

    // get all the items and store in our table data objects
    public int LoadAllItems()
    {
        String sql = "SELECT a.* ";
        String order = " ORDER BY a.position ";
        String usertypes = ", GROUP_CONCAT(DISTINCT b.usertype) AS usertype ";
        String groupBy = " GROUP BY a.layoutid ";
        String table = "layout a LEFT OUTER JOIN layout_usertype_index b ON a.layoutid = b.layoutid";
        String where = " WHERE a.disabled!='true'";

        sql += usertypes;

        sql += " FROM ";
        sql += table;

        sql += where;

        sql += groupBy;

        sql += order;

        return epDatabase.GetItemList(sql, "", 0, maxRowsToStore, tableDataList);
    }

    public LayoutData GetItem(int index)
    {
        // Indexes from 0 up to numItems minus 1 return a cached row; any other index returns null.
        if(index < numItems && index >= 0) {
            return (LayoutData) tableDataList.get(index);
        }

        return null;
    }

    public void InsertTestItem()
    {
        LayoutData testInsert = new LayoutData();
        testInsert.SetAsTestItem();
        // For example, with numItems 3 and 125 cached objects, slot 3 is overwritten and numItems
        // becomes 4. With all 125 in use, the test row is appended instead.
        if(numItems == tableDataList.size()) {
            tableDataList.add(testInsert);
        }
        else
            tableDataList.set(numItems, testInsert);
        numItems++;
    }

}
