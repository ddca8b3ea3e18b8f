/*
 * Reads exhibitor categories, each found by its name or by its index in position order. Both
 * lookups fill a caller-supplied ExhCategoriesData through EPTableFactory.queryItem, which returns
 * whether a row was found and loaded.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.ExhCategoriesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

/**
 * Exhibitor categories, keyed by name (the exhibitors' type), ordered by position.
 */
public class ExhCategoriesTable extends EPTable {

    protected ExhCategoriesTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "name";
        tableSearchField = "name";
        tableSearchFields.add("name");
        tableQuickSearchFields.add("name");
        tablePrioritySearchFields.add("name");
        tableOrderField = "position";
        maxRowsToStore = 50;

        AddTable("exhcategories");

        tablePrimaryDataFieldList.add("name");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new ExhCategoriesData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new ExhCategoriesData());
    }

    @Override
    public TableData createDataObject() {
        return new ExhCategoriesData();
    }

    public boolean GetTableDataByName(String name, ExhCategoriesData data)
    {
        // Null is rejected here, before it can be bound to the query.
        if (name == null)
            return false;
        return EPTableFactory.queryItem(epDatabase, "SELECT * FROM exhcategories WHERE name=? LIMIT 1", data, name);
    }

    /**
     * The category at index pos (0 based) in position order.
     */
    public boolean GetTableDataByPos(int pos, ExhCategoriesData data)
    {
        // A negative index is rejected before the query. An index at or beyond the row count finds
        // no row, so the method returns false.
        if (pos < 0)
            return false;
        // The order must match GetCategories-style ordering, numeric position and then name, so
        // the same index always picks the same row. For example, pos 2 gives OFFSET 2, the third
        // category.
        return EPTableFactory.queryItem(epDatabase, "SELECT * FROM exhcategories ORDER BY CAST(position AS INTEGER), name LIMIT 1 OFFSET ?", data, String.valueOf(pos));
    }
}
