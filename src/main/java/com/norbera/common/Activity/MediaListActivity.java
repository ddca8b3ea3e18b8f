/*
 * Media list screen. The title comes from the "title" extra, then the defines title for "Media",
 * then localized string 59. A MediaDataSource is created once from mUrn, and the MediaAdapter is
 * built on top of it. Groups cannot be collapsed and only the like/note filters are offered. On
 * destroy, the data source's cleanup runs after the base teardown.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.Adapter.MediaAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.MediaDataSource;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPLocal;

import java.util.List;

/**
 * The media list (layout name "Media"): media items from MediaDataSource, shown and opened by
 * MediaAdapter. The "url" extra is an optional media URN (filter, type or ids); empty lists all.
 */
public class MediaListActivity extends EPListActivity
{
    private static final String TAG = "MediaListActivity";

    @Override
    protected String getActivityTitle()
    {
        // Read from the extras because the base onCreate asks for the title before anything else.
        if (mTitle == null || mTitle.equals(""))
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                // A title passed at launch takes precedence over the defines title.
                mTitle = extras.getString("title");
            }
            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = App.data().defines().getActivityTitle("Media");
            }
            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = EPLocal.getString(59);
            }
        }
        return mTitle;
    }

    @Override
    protected String getTableName()
    {
        return "media";
    }

    @Override
    protected synchronized MediaDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            // The data source is created once per activity; synchronized so the list and other
            // callers share one instance.
            mDataSource = MediaDataSource.create(this, mUrn, this);
        }
        return (MediaDataSource) mDataSource;
    }

    @Override
    protected synchronized MediaAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            // The adapter is built from getDataSource(), so asking for it first also creates the
            // data source.
            mExpListAdapter = new MediaAdapter(this, getDataSource());
        }
        return (MediaAdapter) mExpListAdapter;
    }

    @Override
    protected boolean allowCollapsibleGroups()
    {
        return false;
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        return NorbeRaViewFactory.LikeNoteFilters();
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
        // Empty callbacks that arrive while the data source is still being created, or during an
        // auto search, show nothing.
        if (mDataSource == null || getDataSource().getAutoSearching())
        {
            return;
        }
        ShowDialog(EPLocal.getString(235), EPLocal.getString(236), false);
    }

    @Override
    public void onDestroy()
    {
        // getDataSource() creates a data source if none was ever made, so the cleanup call never
        // meets null.
        super.onDestroy();
        // Restores the media table state that a filter URN changed.
        getDataSource().cleanup();
    }
}
