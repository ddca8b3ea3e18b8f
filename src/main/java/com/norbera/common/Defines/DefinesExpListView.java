package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

/**
 * An ExpandableListView whose sections, rows and row views all come from its handler. All
 * sections are expanded when the list is built and whenever the data changes.
 */
public class DefinesExpListView extends DefinesView implements ExpandableListView.OnChildClickListener {

    public interface DefinesExpListViewHandler {
        int DefinesExpListViewNumberOfSections();

        int DefinesExpListViewNumberOfRows(int section);

        View CreateGroupView(int groupPosition, boolean isExpanded);

        View FillGroupView(int groupPosition, View convertView, boolean isExpanded);

        View DefinesExpListViewItemView(View convertView, int section, int row, boolean isLast);

        void DefinesExpListViewOnItemClick(View view, int section, int row);
    }

    private DefinesExpListViewHandler handler = null;
    private boolean dividers = true;
    private ExpandableListView elv = null;

    private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return handler == null ? 0 : handler.DefinesExpListViewNumberOfSections();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return handler == null ? 0 : handler.DefinesExpListViewNumberOfRows(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = handler.CreateGroupView(groupPosition, isExpanded);
            v = handler.FillGroupView(groupPosition, v, isExpanded);
            if (v == null)
                v = new View(parent.getContext());
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = handler.DefinesExpListViewItemView(convertView, groupPosition, childPosition, isLastChild);
            if (v == null)
                v = new View(parent.getContext());
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            ExpandAll();
        }
    };

    public DefinesExpListView() {
        super();
        bgColor = Color.WHITE;
    }

    public void SetHandler(DefinesExpListViewHandler handler) {
        this.handler = handler;
    }

    public void HideDividers() {
        dividers = false;
        if (elv != null) {
            elv.setDivider(null);
            elv.setChildDivider(null);
            elv.setDividerHeight(0);
        }
    }

    public BaseExpandableListAdapter GetAdapter() {
        return adapter;
    }

    public ExpandableListView GetListView() {
        return elv;
    }

    public void ExpandAll() {
        if (elv == null)
            return;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (!elv.isGroupExpanded(i))
                elv.expandGroup(i);
        }
    }

    @Override
    public View BuildView(Context context) {
        elv = new ExpandableListView(context);
        elv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        elv.setGroupIndicator(null);
        elv.setCacheColorHint(Color.TRANSPARENT);
        if (!dividers)
            HideDividers();
        elv.setAdapter(adapter);
        elv.setOnChildClickListener(this);
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        view = elv;
        ApplyCommon();
        ExpandAll();
        return view;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (handler != null)
            handler.DefinesExpListViewOnItemClick(v, groupPosition, childPosition);
        return true;
    }
}
