/*
 * Builds a list screen in CreateList. It asks the subclass for a data source and an adapter, then
 * stacks a title bar, an expandable list and an optional empty view in a white vertical layout.
 * Each resume resumes the data source, notifies the adapter and expands every group again; each
 * pause only pauses the data source. The fields stay null until CreateList runs, so every later
 * method checks them before use.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.View.EPExpListView;

/**
 * A defines activity whose content is a title bar above one expandable list. The subclass supplies
 * the table, the data source and the adapter; the list is filled from the data source on every
 * resume.
 */
public abstract class EPBaseListActivity extends NorbeRaDefinesActivity {

    protected EPExpListView expListView = null;
    protected EPDataSource mDataSource = null;
    protected EPExpListAdapter mExpListAdapter = null;
    protected LinearLayout mListLayout = null;

    protected abstract String getActivityTitle();

    protected abstract EPTable getTable();

    protected abstract String getTableName();

    protected abstract EPExpListAdapter getExpListAdapter();

    protected abstract EPDataSource getDataSource();

    /**
     * Shown in place of the list while it is empty; null shows nothing.
     */
    protected View EmptyView() {
        return null;
    }

    /**
     * These are default feature switches for subclasses to override. Of this group, only
     * allowCollapsibleGroups is read in this class.
     */
    protected boolean showDateFilterOption() {
        return true;
    }

    protected boolean showScheduleFilterOption() {
        return true;
    }

    protected boolean showQuickSearch() {
        return true;
    }

    protected boolean showFullSearch() {
        return true;
    }

    protected boolean showCreditFilterOption() {
        return false;
    }

    protected boolean showMyProfileFilterOption() {
        return false;
    }

    protected boolean showEmailFilterOption() {
        return false;
    }

    protected boolean focusOnSearch() {
        return false;
    }

    protected boolean allowCollapsibleGroups() {
        return true;
    }

    protected String pinnedGroupViewTitle() {
        return null;
    }

    protected boolean hasPopover() {
        return false;
    }

    protected boolean storePopoverSetting() {
        return true;
    }

    /**
     * Builds the title bar and the list and sets them as the content.
     */
    @Override
    protected boolean CreateList(Context context) {
        mListLayout = new LinearLayout(context);
        mListLayout.setOrientation(LinearLayout.VERTICAL);
        mListLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mListLayout.setBackgroundColor(Color.WHITE);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(getActivityTitle());
        mListLayout.addView(mDefinesTitleButtonHeaderView.BuildView(context));

        // The data source is fetched before the adapter, so mDataSource is already set when a
        // subclass's getExpListAdapter runs.
        mDataSource = getDataSource();
        mExpListAdapter = getExpListAdapter();

        expListView = new EPExpListView(context);
        // A height of 0 with weight 1 makes the list fill all the height left below the title bar.
        expListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        expListView.setGroupIndicator(null);
        expListView.setDivider(null);
        expListView.setBackgroundColor(Color.WHITE);
        expListView.setEPAdapter(mExpListAdapter);
        // noCollapse is applied only when the subclass forbids collapsing. Groups are expanded by
        // expandAll either way.
        if (!allowCollapsibleGroups())
            expListView.noCollapse();
        mListLayout.addView(expListView);

        // The empty view is added to the layout as well as registered, because setEmptyView only
        // switches the visibility of a view that must already be in the hierarchy.
        View empty = EmptyView();
        if (empty != null) {
            mListLayout.addView(empty);
            expListView.setEmptyView(empty);
        }

        setContentView(mListLayout);
        // Expands at once so the list opens with every group showing.
        expandAll();
        return true;
    }

    /**
     * Expands each group that is still closed. Before CreateList, with no view or adapter, it does
     * nothing. The group count is read at call time, so groups added later open only on the next
     * call.
     */
    protected void expandAll() {
        if (expListView == null || mExpListAdapter == null)
            return;
        int count = mExpListAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (!expListView.isGroupExpanded(i))
                expListView.expandGroup(i);
        }
    }

    /**
     * Rebuilds the data and redraws the list.
     */
    public void updateList() {
        // buildIdList rebuilds the rows before the adapter is notified, so the redraw shows the
        // new data. expandAll then opens any groups that appeared.
        if (mDataSource != null)
            mDataSource.buildIdList();
        if (mExpListAdapter != null)
            mExpListAdapter.notifyDataSetChanged();
        expandAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data source resumes before the adapter is notified, so the redraw uses its current
        // state. Expanding again on every resume reopens groups the user had collapsed.
        if (mDataSource != null)
            mDataSource.onResume();
        if (mExpListAdapter != null)
            mExpListAdapter.notifyDataSetChanged();
        expandAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the data source is paused; the adapter and the view are left as they are.
        if (mDataSource != null)
            mDataSource.onPause();
    }
}
