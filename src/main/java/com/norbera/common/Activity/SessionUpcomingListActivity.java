/*
 * Connects the session tab list to SessionUpcomingDataSource, which is created once from mUrn. The
 * screen offers no primary filters and no full search. Its title is always localized string 539,
 * and an empty result shows a dialog.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.DataSources.SessionUpcomingDataSource;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * Session tab list restricted to the sessions starting soon (SessionUpcomingDataSource), with no
 * primary filters and no full search.
 */
public class SessionUpcomingListActivity extends SessionTabListActivity
{
    private static final String TAG = "SessionUpcomingListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getActivityTitle()
    {
        // Any title passed at launch is ignored.
        return EPLocal.getString(539);
    }

    @Override
    public void onDataEmpty()
    {
        // As for the Now list, nothing starting soon shows a dialog that closes the screen on OK.
        ShowDialog(EPLocal.getString(226), "", true);
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        // An empty list, not null, so no primary filters are offered.
        return new ArrayList<FilterItem>();
    }

    @Override
    protected SessionTabDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            // Created once per activity from the launch URN; later calls reuse it.
            mDataSource = SessionUpcomingDataSource.create(this, mUrn, this);
        }

        return (SessionUpcomingDataSource) mDataSource;
    }

    @Override
    protected boolean showFullSearch()
    {
        return false;
    }
}
