/*
 * Keeps a table name and record id beside the base EPDataSource state and marks itself as a detail
 * source. initFilters is left to each subclass.
 */
package com.norbera.common.DataSources;

import android.content.Context;

/**
 * Data source for a detail screen: the regions of one record (table plus id) instead of a list.
 */
public abstract class EPDetailDataSource extends EPDataSource
{
    protected String mTable;
    protected String mTid;

    protected EPDetailDataSource(Context context, String table, String tid, String urn)
    {
        super(context, urn);
        mTable = table;
        mTid = tid;
        // Adapters check this flag to take the record id and table from getDetailId/getDetailTable.
        bDetailType = true;
    }

    public String getDetailId()
    {
        return mTid;
    }

    public String getDetailTable()
    {
        return mTable;
    }

    @Override
    public void init()
    {
        // Adds nothing to the base init; subclasses extend it.
        super.init();
    }

    @Override
    public abstract void initFilters();
}
