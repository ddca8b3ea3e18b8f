package com.norbera.common;

import com.norbera.common.Activity.EPListActivity;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.NetworkDataSource;
import com.norbera.common.Utils.EPLocal;

import java.util.List;

/**
 * The attendee network: the users of the current event from the user table (NetworkDataSource),
 * one NETWORK row each. A tap opens the user's messaging screen through the detail launcher. The
 * launcher passes a URN in the "urn" extra, an http link in "url".
 */
public class NetworkActivity extends EPListActivity
{
    private static final String TAG = "NetworkActivity";

    @Override
    protected String getActivityTitle()
    {
        mTitle = NorbeRaViewFactory.ListTitle(mTitle, "Network");
        return mTitle;
    }

    @Override
    protected String getTableName()
    {
        return "user";
    }

    @Override
    protected synchronized NetworkDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            mDataSource = NetworkDataSource.create(this, NorbeRaViewFactory.ListUrnExtra(this, mUrn), this);
        }
        return (NetworkDataSource) mDataSource;
    }

    @Override
    protected synchronized EPExpListAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            mExpListAdapter = new EPExpListAdapter(this, getDataSource());
        }
        return mExpListAdapter;
    }

    @Override
    protected boolean allowCollapsibleGroups()
    {
        return false;
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        return null;
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        return null;
    }

    @Override
    public List<FilterItem> setupMenuFilters()
    {
        return null;
    }

    @Override
    public void onDataEmpty()
    {
        if (mDataSource == null || getDataSource().getAutoSearching())
        {
            return;
        }
        ShowDialog(EPLocal.getString(235), EPLocal.getString(236), false);
    }
}
