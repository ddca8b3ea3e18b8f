/*
 * Passes every question the list asks straight to the DefinesListViewHandler it was built with.
 * Nothing is cached, so a call to notifyDataSetChanged shows the handler's current rows.
 */
package com.norbera.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbera.common.Defines.DefinesListView;

/**
 * Adapter of a DefinesListView: the row count and the row views come from the list's handler.
 */
public class CustomViewAdapter extends BaseAdapter {
    private final DefinesListView.DefinesListViewHandler handler;

    public CustomViewAdapter(DefinesListView.DefinesListViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return handler.NumDefinesListViewItems();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are just the position, since the handler keeps its own row data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are rebuilt each time, since the handler decides per position what to show. A row the
     * handler does not provide is an empty view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = handler.DefinesListViewItemView(convertView, parent, position);
        if (v == null)
            v = new View(parent.getContext());
        return v;
    }
}
