/*
 * Reads one row into tableMap through InitHelper, using the column names given to the constructor
 * and no list columns. Init succeeds only when the id column ends up non-empty, and GetId reads
 * that column through Column.
 */
package com.norbera.common.Data;

import android.database.Cursor;

/**
 * A row read column by column into tableMap: the named columns the cursor has are kept, and a row
 * counts only when its id column is set. Column() gives a kept value, "" when it is missing.
 */
public abstract class ColumnRowData extends TableData {
    private final String idColumn;
    private final String vals[];
    private final String listVals[] = {};

    protected ColumnRowData(String idColumn, String... vals) {
        this.idColumn = idColumn;
        this.vals = vals;
    }

    @Override
    public boolean Init(Cursor c) {
        if (c == null)
            return false;
        // Clearing first keeps a reused object from carrying values of the previous row.
        tableMap.clear();
        InitHelper(c, vals, listVals);
        return !GetId().equals("");
    }

    @Override
    public String GetId() {
        return Column(idColumn);
    }

    protected String Column(String name) {
        String value = tableMap.get(name);
        return value == null ? "" : value;
    }
}
