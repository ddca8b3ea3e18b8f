/*
 * Looks up session categories (tracks), read by name and listed in position order. GetCategories
 * gives the ordered names, GetNumCategories their count, and GetFullNameFromFieldItem maps a name
 * or a categoryid to the stored name. All reads go through the EPTableFactory query helpers on the
 * course database the factory passes in.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.CategoriesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * Session categories (tracks), keyed by name: the agenda's category index holds the category
 * name, so a session's categoryid is looked up here by name. Ordered by position.
 */
public class CategoriesTable extends EPTable {

    /**
     * Protected, so only classes in this package, such as EPTableFactory, can create it.
     */
    protected CategoriesTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "name";
        tableSearchField = "name";
        tableSearchFields.add("name");
        tableQuickSearchFields.add("name");
        tablePrioritySearchFields.add("name");
        tableOrderField = "position";
        maxRowsToStore = 50;

        AddTable("categories");

        tablePrimaryDataFieldList.add("name");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new CategoriesData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new CategoriesData());
    }

    @Override
    public TableData createDataObject() {
        return new CategoriesData();
    }

    public int GetNumCategories()
    {
        String count = EPTableFactory.queryValue(epDatabase, "SELECT COUNT(*) FROM categories");
        // COUNT(*) always returns a row, so "" means the query itself gave no cursor, and the
        // count is taken as 0.
        if (count.equals(""))
            return 0;
        return Integer.parseInt(count);
    }

    /**
     * Appends the category names in position order; true when there is at least one.
     */
    public boolean GetCategories(ArrayList<String> categories)
    {
        // Casting position sorts numerically, so position 10 comes after 2. Equal positions are
        // ordered by name. Names are appended, so categories already in the list stay ahead of
        // them.
        int count = EPTableFactory.queryList(epDatabase, "SELECT name FROM categories ORDER BY CAST(position AS INTEGER), name", categories);
        return count > 0;
    }

    /**
     * The display name of a category given by name or by categoryid; the item itself when no
     * category matches.
     */
    @Override
    public String GetFullNameFromFieldItem(String field, String item)
    {
        // A null item is returned as null and never reaches the query.
        if (item == null)
            return item;
        // The same item is bound to both '?', so it matches either column. Because the name column
        // is returned, passing a name gives the name back unchanged. The field argument is not
        // used.
        String name = EPTableFactory.queryValue(epDatabase, "SELECT name FROM categories WHERE name=? OR categoryid=? LIMIT 1", item, item);
        if (name.equals(""))
            return item;
        return name;
    }
}
