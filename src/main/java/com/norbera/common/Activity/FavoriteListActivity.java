/*
 * Reuses the whole history list screen and changes only the title and the data source.
 * FavoriteDataSource is built from the same URN extra the history list uses.
 */
package com.norbera.common.Activity;

import com.norbera.common.App;
import com.norbera.common.DataSources.FavoriteDataSource;
import com.norbera.common.Utils.EPLocal;

/**
 * The items the user has liked or written a note on, in one group per table, newest first.
 */
public class FavoriteListActivity extends HistoryListActivity
{
    private static final String TAG = "FavoriteListActivity";

    @Override
    protected String getActivityTitle()
    {
        if (mTitle == null || mTitle.equals(""))
        {
            // The title comes from the launch title first, then the layout title for "Favorites",
            // then localized string 556.
            mTitle = App.data().GetDefinesLayout().GetLayoutTitleFromActivityName("Favorites");
            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = EPLocal.getString(556);
            }
        }
        return mTitle;
    }

    @Override
    protected synchronized FavoriteDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            // The data source is created once, on first request; synchronized so concurrent first
            // calls share one instance. The cast relies on mDataSource being set only here.
            mDataSource = FavoriteDataSource.create(this, getUrnExtra(), this);
        }
        return (FavoriteDataSource) mDataSource;
    }
}
