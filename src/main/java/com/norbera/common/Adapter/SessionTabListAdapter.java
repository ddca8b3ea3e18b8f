/*
 * Draws session tab group headers and records each group's expanded or collapsed state in
 * groupState, so that redrawing a header can expand its group again. Groups with an empty title
 * are forced open and show no header. Groups with no children get an empty FrameLayout. Other
 * headers show the title and the child count.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.View.EPExpListView;

import java.util.ArrayList;

public class SessionTabListAdapter extends EPExpListAdapter
{

	protected ArrayList<Boolean> groupState = new ArrayList<Boolean>();


	public SessionTabListAdapter(Activity activity, EPDataSource dataSource)
	{
		super(activity, dataSource);
	}

	@Override
	public View getGroupView(int in_group, boolean isExpanded, View convertView, ViewGroup parent)
	{
		boolean bstate = true;

		// record the group state if not done so
		if (in_group >= groupState.size())
			groupState.add(true);
		else
			// get the previous state to determine whether to expand or not
			bstate = groupState.get(in_group);

		String title = ((SessionTabDataSource)getDataSource()).getGroupTitle(in_group);

		// An empty title means the group's rows show without a header, so the group is expanded at
		// once.
		if (title.equals(""))
		{
			EPExpListView expandableListView = (EPExpListView) parent;
			if (!expandableListView.isGroupExpanded(in_group))
				expandableListView.expandGroup(in_group);

			return new FrameLayout(mContext);
		}

		int childCount = getDataSource().getChildrenCount(in_group);
		if (childCount == 0)
		{
			return new FrameLayout(mContext);
		}

		// title handling
		View layout = NorbeRaViewFactory.CreateGroupView(mContext);

		// A group whose recorded state is true is expanded again on every redraw.
		if (bstate)
		{
			EPExpListView expandableListView = (EPExpListView) parent;
			expandableListView.expandGroup(in_group);
		}

		layout = NorbeRaViewFactory.FillGroupView(mContext, layout, title, String.valueOf(childCount));
		return layout;
	}

	// record group state changes (expand/collapse)
	public void onGroupExpanded(int groupPosition)
	{
		// Changes for groups that have no entry yet are ignored, since there is nothing to update.
		if (groupPosition < groupState.size())
			groupState.set(groupPosition, true);
	}

	public void onGroupCollapsed(int groupPosition)
	{
		if (groupPosition < groupState.size())
			groupState.set(groupPosition, false);
	}

}
