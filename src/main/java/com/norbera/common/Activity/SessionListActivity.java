/*
 * Shows the agenda table as an expandable session list, and gives the EPListActivity base its
 * title, table, data source, adapter and filter set. The table, data source and adapter are each
 * created on first request and cached in the base class fields. The adapter is built over the same
 * data source that onResume later refreshes. Each resume re-derives the data from mUrn and tells
 * the adapter to redraw, so changes made while another screen was in front appear.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionDataSource;
import com.norbera.common.R;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;

public class SessionListActivity extends EPListActivity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after the base onResume, so base setup is done before the data is reset from the
        // URN and the adapter is told its rows changed.
        getDataSource().ResetDataBasedOnUrn();
        getExpListAdapter().notifyDataSetChanged();
    }
    
    @Override
    protected String getActivityTitle()
    {
        // The title is worked out once and cached in mTitle. An intent extra "title" wins;
        // otherwise the title comes from CaptionOverride for EP_CAPTION_SESSIONS, with localized
        // string 107 as its default argument.
        if(mTitle == null || mTitle.equals(""))
        {
            Bundle bun = getIntent().getExtras();
            if(bun != null)
            {
                mTitle = bun.getString("title");
            }

            if(mTitle == null || mTitle.equals(""))
            {
                mTitle = EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", EPLocal.getString(107));
            }
        }

        return mTitle;
    }

    @Override
    protected synchronized AgendaTable getTable()
    {
        // Synchronized, so concurrent callers of this method share one cached agenda table.
        if (mTable == null)
        {
            mTable = (AgendaTable)App.data().getTable("agenda");
        }
        return (AgendaTable)mTable;
    }

    @Override
    protected String getTableName()
    {
        return "agenda";
    }

    @Override
    protected synchronized SessionDataSource getDataSource()
    {
        if(mDataSource == null)
        {
            mDataSource = SessionDataSource.create(this, mUrn, this);
        }

        return (SessionDataSource)mDataSource;
    }

    @Override
    protected EPExpListAdapter getExpListAdapter()
    {
        if(mExpListAdapter == null)
        {
            mExpListAdapter = new EPExpListAdapter(this, getDataSource());
        }

        return mExpListAdapter;
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        List<FilterItem> test = new ArrayList<FilterItem>();
        return null;
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        List<FilterItem> items = new ArrayList<FilterItem>();
        items.add(new FilterItem("like", EPLocal.getString(556), R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("schedule", EPLocal.getString(311), R.drawable.menu_schedule_sel, FilterItem.Type.PRIMARY));

        // The credit filter is added only when the define equals "true" exactly. Its label joins
        // string 312, a space and the configured caption.
        if(App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true"))
        {
            String label = EPLocal.getString(312) + ' ';
            label += App.data().getDefine("EP_CREDIT_TRACKING_CAPTION");
            items.add(new  FilterItem("credit", label, R.drawable.menu_credits_sel, FilterItem.Type.PRIMARY));
        }

        return items;
    }

    @Override
    public List<FilterItem> setupMenuFilters()
    {
        return null;
    }
}
