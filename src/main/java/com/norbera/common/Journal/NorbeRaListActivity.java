/*
 * Adapts the DefinesExpListView handler callbacks to three abstract questions a subclass answers:
 * how many sections there are, how many rows each has, and each section's title.
 * NorbeRaViewFactory draws the section headers with that title. Row views and taps are left to
 * subclasses; the defaults return the recycled view unchanged and ignore the tap.
 */
package com.norbera.common.Journal;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.norbera.common.Defines.DefinesExpListView;
import com.norbera.common.NorbeRaDefinesActivity;
import com.norbera.common.NorbeRaViewFactory;

/**
 * A defines activity built around one sectioned list (a DefinesExpListView the subclass places
 * in its layout as expListView). The subclass gives the sections, their titles and rows.
 */
public abstract class NorbeRaListActivity extends NorbeRaDefinesActivity
        implements DefinesExpListView.DefinesExpListViewHandler {

    /**
     * Null until the subclass creates it; GetExpListViewAdapter needs it to be set.
     */
    protected DefinesExpListView expListView = null;
    /**
     * The header title, which a subclass fills before building its header view.
     */
    protected String title = "";

    protected abstract int GetNumberOfSections();

    protected abstract int GetNumberOfRows(int section);

    protected abstract String GetSectionTitle(int section);

    public BaseExpandableListAdapter GetExpListViewAdapter() {
        return expListView.GetAdapter();
    }

    // DefinesExpListViewHandler

    @Override
    public int DefinesExpListViewNumberOfSections() {
        return GetNumberOfSections();
    }

    @Override
    public int DefinesExpListViewNumberOfRows(int section) {
        return GetNumberOfRows(section);
    }

    @Override
    public View CreateGroupView(int groupPosition, boolean isExpanded) {
        return NorbeRaViewFactory.CreateGroupView(this);
    }

    @Override
    public View FillGroupView(int groupPosition, View convertView, boolean isExpanded) {
        // The second text of every group view is empty.
        return NorbeRaViewFactory.FillGroupView(this, convertView, GetSectionTitle(groupPosition), "");
    }

    @Override
    public View DefinesExpListViewItemView(View convertView, int section, int row, boolean isLast) {
        return convertView;
    }

    @Override
    public void DefinesExpListViewOnItemClick(View view, int section, int row) {
    }
}
