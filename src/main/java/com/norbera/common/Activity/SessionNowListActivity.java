/*
 * Narrows the tabbed session list to what is happening now. It swaps in SessionNowDataSource, a
 * fixed title, no primary filters and no full search, and shows one dialog with localized string
 * 510 when data is empty.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionNowDataSource;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.List;

public class SessionNowListActivity extends SessionTabListActivity
{
    private static final String TAG = "SessionNowListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getActivityTitle()
    {
        return "What's happening now?";
    }

    @Override
    public void onDataEmpty()
    {
        // Unlike the parent, this shows the message on every empty result without checking the
        // auto-search state.
        ShowDialog("", EPLocal.getString(510), true);
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        return new ArrayList<FilterItem>();
    }

    @Override
    protected SessionTabDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            // The cast on return works because SessionNowDataSource is stored in the shared
            // mDataSource field as a SessionTabDataSource.
            mDataSource = SessionNowDataSource.create(this, mUrn, this);
        }

        return (SessionNowDataSource) mDataSource;
    }

    @Override
    protected boolean showFullSearch()
    {
        return false;
    }
}
