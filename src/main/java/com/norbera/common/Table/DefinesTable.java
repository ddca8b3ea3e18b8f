/*
 * Table of definitions keyed by name: the constructor sets up search, ordering and the primary key
 * on the name column and preallocates DefinesData rows, and GetDefine reads the value column for a
 * given name.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.DefinesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

public class DefinesTable extends EPTable {

    DefinesTable(NorbeRaDatabase database, String tableName) {
        super(database, tableName);

        precedingSearchChar.add("-");
        precedingSearchChar.add("[");
        precedingSearchChar.add("(");
        precedingSearchChar.add("/");
        precedingSearchChar.add(">");

        tablePrimaryKey = "name";

        tableQuickSearchFields.add("name");

        tablePrioritySearchFields.add("name");
        tableSearchFields.add("name");

        tableSearchField = "name";
        tableOrderField = "name";

        // Must be set before the loop below, which preallocates exactly this many rows.
        maxRowsToStore = 50;
        AddTable(tableName);
        tablePrimaryDataFieldList.add("name");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new DefinesData());

        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new DefinesData());
    }

    @Override
    public TableData createDataObject() {
        return new DefinesData();
    }

    /**
     * data[0] is written only when the lookup succeeds: the first value, or an empty string when
     * no row matched. On failure it is left as it was, and the lookup's own result is returned.
     */
    public boolean GetDefine(String defineString, String[] data) {
        String field = "value";
        ArrayList<String> returnList = new ArrayList<>();

        boolean result = GetValueListForId(field, defineString, returnList);
        if (result) {
            if (returnList.size() > 0) {
                data[0] = returnList.get(0);
            } else {
                data[0] = "";
            }
        }

        return result;
    }
}
