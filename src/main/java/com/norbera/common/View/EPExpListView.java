/*
 * Extends ExpandableListView with one entry point, setEPAdapter, which makes the EP adapter the
 * list's adapter and its child-click and item long-click listener. It also keeps a reference to
 * the adapter so expandAll can read the group count. expandAll needs setEPAdapter first; before
 * that it returns without expanding anything.
 */
package com.norbera.common.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;

import com.norbera.common.Adapter.EPExpListAdapter;

/**
 * The expandable list of the list screens. setEPAdapter wires the adapter's child-click and
 * long-press handling; a SectionIndexer adapter gets fast scrolling.
 */
public class EPExpListView extends ExpandableListView {

    /**
     * Same object as the list's adapter; it stays null until setEPAdapter is called, and becomes
     * null again if setEPAdapter is called with null.
     */
    private EPExpListAdapter mAdapter = null;

    public EPExpListView(Context context) {
        super(context);
    }

    public EPExpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPExpListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEPAdapter(EPExpListAdapter adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
        // With a null adapter the list is emptied, but the listeners and fast scroll keep their
        // earlier settings.
        if (adapter != null) {
            setOnChildClickListener(adapter);
            setOnItemLongClickListener(adapter);
            // Fast scroll is switched off for adapters that are not SectionIndexers, so replacing
            // an indexing adapter also removes the thumb.
            setFastScrollEnabled(adapter instanceof SectionIndexer);
        }
    }

    public EPExpListAdapter getEPAdapter() {
        return mAdapter;
    }

    /**
     * Groups stay open: a tap on a group header is consumed.
     */
    public void noCollapse() {
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true tells ExpandableListView the click is handled, so its default
                // expand or collapse toggle never runs.
                return true;
            }
        });
    }

    public void expandAll() {
        if (mAdapter == null)
            return;
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            // Skips groups that are already open; the group count is read from the adapter on
            // every pass.
            if (!isGroupExpanded(i))
                expandGroup(i);
        }
    }
}
