/*
 * Adapts a ListDataSource to an ExpandableListView: sections become groups, rows become children,
 * and a ViewAdapter builds their views. Initialize must run first. Until then GetListView returns
 * null, and ExpandAll and RestoreExpandState return at once. Expand and collapse events record
 * each group's state in expandState, which RestoreExpandState later applies to the current group
 * count. Reload asks the data source to update and then notifies the adapter, while Redraw only
 * notifies.
 */
package com.norbera.common;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.norbera.common.Data.TableData;

import java.util.ArrayList;

/**
 * A list of one ListDataSource drawn by a ViewAdapter: sections with headers (when the source
 * uses headers) or one flat section without header. Taps and long presses report the row's data.
 * The open/closed state of the sections is kept so it can be restored after reloads.
 */
public class EPListView implements EPViewInterface {

    public interface EPListViewSelectionHandler {
        void OnListItemSelection(TableData data);

        void OnListItemLongPress(TableData data);
    }

    private final Activity activity;
    private final boolean bHeaders;
    private final ListDataSource dataSource;
    private final ViewAdapter viewAdapter;
    private final EPListViewSelectionHandler handler;
    /**
     * The number of child view types reported to the list; values below 1 are reported as 1.
     */
    private int numViewTypes = 1;
    private boolean bActive = true;
    private ExpandableListView listView = null;
    /**
     * Indexed by group position. A group with no entry yet counts as open.
     */
    private final ArrayList<Boolean> expandState = new ArrayList<Boolean>();

    private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return dataSource.GetNumSections();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return dataSource.GetNumRows(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return dataSource.GetSection(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // GetRowData takes the row first and the section second, the reverse of the adapter's
            // argument order.
            return dataSource.GetRowData(childPosition, groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so the list keeps no row identity
            // across data changes.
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
            if (!bHeaders) {
                // The flat list has no header to show.
                View empty = new View(parent.getContext());
                // Zero-size layout params make the placeholder take no space in the list.
                empty.setLayoutParams(new android.widget.AbsListView.LayoutParams(0, 0));
                return empty;
            }
            View v = viewAdapter.GetSectionView(activity, dataSource.GetSection(groupPosition), groupPosition, null);
            // A null view from the ViewAdapter is replaced by an empty View, because the list
            // cannot accept null.
            return v != null ? v : new View(parent.getContext());
        }

        @Override
        public int getChildTypeCount() {
            // At least one type is always reported, because the list needs a positive count.
            return Math.max(1, numViewTypes);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            int type = dataSource.GetRowType(groupPosition, childPosition);
            // A type outside 0 to count-1 falls back to 0, which keeps view recycling in range.
            // With numViewTypes 3, a row type of 5 or -1 becomes 0.
            return (type >= 0 && type < getChildTypeCount()) ? type : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TableData data = dataSource.GetRowData(childPosition, groupPosition);
            // The ViewAdapter receives the raw type from GetRowType, not the value limited by
            // getChildType.
            View v = viewAdapter.GetRowView(activity, data, dataSource.GetRowType(groupPosition, childPosition), convertView);
            return v != null ? v : new View(parent.getContext());
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    public EPListView(Activity activity, boolean bHeaders, ListDataSource dataSource, ViewAdapter viewAdapter,
                      EPListViewSelectionHandler handler) {
        this.activity = activity;
        this.bHeaders = bHeaders;
        this.dataSource = dataSource;
        // A null ViewAdapter is replaced by a default one, so building views never calls through
        // null.
        this.viewAdapter = (viewAdapter != null) ? viewAdapter : new ViewAdapter();
        this.handler = handler;
    }

    public void SetNumViewTypes(int num) {
        numViewTypes = num;
    }

    /**
     * Creates the list view and wires taps, long presses and section open/close tracking.
     */
    public void Initialize() {
        listView = new ExpandableListView(activity);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setGroupIndicator(null);
        listView.setBackgroundColor(Color.WHITE);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (handler != null)
                    handler.OnListItemSelection(dataSource.GetRowData(childPosition, groupPosition));
                // Returns true to mark the tap as handled, even when there is no handler.
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long-click listener gets a flat position. Converting it to a packed group
                // and child position lets presses on section headers return false and be left to
                // the list.
                long packed = listView.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                    return false;
                int group = ExpandableListView.getPackedPositionGroup(packed);
                int child = ExpandableListView.getPackedPositionChild(packed);
                if (handler != null)
                    handler.OnListItemLongPress(dataSource.GetRowData(child, group));
                return true;
            }
        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                SetExpandState(groupPosition, true);
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                SetExpandState(groupPosition, false);
            }
        });
        if (!bHeaders) {
            // Without headers the single section always stays open.
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the header tap, so the list never collapses the
                    // single section.
                    return true;
                }
            });
        }
    }

    private void SetExpandState(int group, boolean expanded) {
        // Pads the list with open entries up to the group. For example, collapsing group 3 on an
        // empty list stores open, open, open, closed.
        while (expandState.size() <= group)
            expandState.add(Boolean.TRUE);
        expandState.set(group, expanded);
    }

    public View GetListView() {
        return listView;
    }

    public ExpandableListView getExpListView() {
        return listView;
    }

    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void ExpandAll() {
        if (listView == null)
            return;
        // The group count is read on every pass, so the loop follows the adapter's current
        // sections.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (!listView.isGroupExpanded(i))
                listView.expandGroup(i);
        }
    }

    /**
     * Opens the sections as they were left; sections never seen before open.
     */
    public void RestoreExpandState() {
        if (listView == null)
            return;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Groups beyond the stored entries count as open.
            boolean expanded = i >= expandState.size() || expandState.get(i);
            if (expanded && !listView.isGroupExpanded(i))
                listView.expandGroup(i);
            else if (!expanded && listView.isGroupExpanded(i))
                listView.collapseGroup(i);
        }
    }

    /**
     * An inactive list (its screen is paused) ignores taps.
     */
    public void ViewActive(boolean active) {
        bActive = active;
        // Works through setEnabled on the view. Before Initialize, only the flag changes.
        if (listView != null)
            listView.setEnabled(active);
    }

    @Override
    public void Redraw() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void Reload() {
        // Update runs before the adapter is notified, so the redraw shows the new sections and
        // rows. The stored expand state is not reapplied here.
        dataSource.Update();
        adapter.notifyDataSetChanged();
    }
}
