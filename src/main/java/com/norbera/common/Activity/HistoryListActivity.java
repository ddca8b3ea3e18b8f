/*
 * Grouped list screen over HistoryDataSource, whose groups are drawn by HistoryAdapter.
 * EPListActivity calls these hooks. The data source and the adapter are each created once, on
 * first request, and the adapter wraps the data source. Only the like/note filters are offered,
 * with no primary or menu filters, no full search and no collapsible groups. Subclasses swap in
 * another data source and title.
 */
package com.norbera.common.Activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.HistoryDataSource;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPLocal;

import java.util.List;

/**
 * The items the user has viewed, newest first, in one group per table (sessions, speakers,
 * members, exhibitors, articles, media). The launcher passes the URN in the "urn" extra.
 */
public class HistoryListActivity extends EPListActivity
{
    private static final String TAG = "HistoryListActivity";

    /**
     * Draws each table's group under its title; tables with nothing in them get no header.
     */
    protected static class HistoryAdapter extends EPExpListAdapter
    {
        private final HistoryDataSource mHistoryDataSource;

        public HistoryAdapter(Activity activity, HistoryDataSource dataSource)
        {
            super(activity, dataSource);
            mHistoryDataSource = dataSource;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // An empty group gets an empty FrameLayout instead of a header, so it takes no visible
            // space.
            int count = getChildrenCount(groupPosition);
            if (count == 0)
            {
                return new FrameLayout(mContext);
            }
            // The header shows the table's title and its item count as text; for example, three
            // speakers give "3".
            return NorbeRaViewFactory.CreateOpenGroupView(mContext, parent, groupPosition, isExpanded,
                    mHistoryDataSource.getGroupTitle(groupPosition), String.valueOf(count));
        }
    }

    @Override
    protected String getActivityTitle()
    {
        mTitle = NorbeRaViewFactory.ListTitle(mTitle, "History");
        return mTitle;
    }

    /**
     * The list spans several tables, so there is no single table name.
     */
    @Override
    protected String getTableName()
    {
        return "";
    }

    @Override
    protected synchronized HistoryDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            mDataSource = HistoryDataSource.create(this, getUrnExtra(), this);
        }
        return (HistoryDataSource) mDataSource;
    }

    /**
     * The launcher puts a URN in "urn" (an http link goes in "url", which the base reads into
     * mUrn).
     */
    protected String getUrnExtra()
    {
        return NorbeRaViewFactory.ListUrnExtra(this, mUrn);
    }

    @Override
    protected synchronized EPExpListAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            // The adapter is built from getDataSource(), so asking for the adapter first also
            // creates the data source.
            mExpListAdapter = new HistoryAdapter(this, getDataSource());
        }
        return mExpListAdapter;
    }

    @Override
    protected boolean showFullSearch()
    {
        return false;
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
        // Null here means the screen offers no primary filters.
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
        // The data source reports empty while it is still being created; no dialog then.
        if (mDataSource == null)
        {
            return;
        }
        ShowDialog(EPLocal.getString(235), "", false);
    }
}
