/*
 * Shows global search results grouped by table, reading each group's id list and result limit from
 * a SearchDataSource that it keeps beside the base adapter's copy. Once a group reaches its limit,
 * it lists that many results plus one extra "more" row. Clicking the more row raises the limit by
 * five, searches that group again and asks the SearchInterface to show progress and refresh. Other
 * clicks open a detail screen. A long press toggles a like, or a schedule entry for dated
 * sessions. The indicator and toast callbacks are empty.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.DataSources.SearchDataSource;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesTextView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.ToastHandler;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPItemViews;

public class SearchAdapter extends EPExpListAdapter implements ActivityIndicatorInterface, ToastHandler
{
	private static final String TAG = "GlobalSearchAdapter";

	// searchInterface
	public interface SearchInterface
	{
		/**
		 * Implemented by the hosting screen; the adapter calls showActivityIndicator and then
		 * updateList(false) when more results are requested.
		 */
		public abstract void showActivityIndicator(String groupTitle);
		public abstract void hideActivityIndicator();

		public abstract void updateList(boolean bInit);
	}

	private Activity mActivity;
	private Context mContext;
	private SearchDataSource mDataSource;
	private SearchInterface mSearchInterface;
	
	public SearchAdapter(Activity activity, SearchDataSource dataSource, SearchInterface searchInterface)
	{
		super(activity, dataSource);
		mActivity = activity;
		// The activity's base context is used to build every view here.
		mContext = mActivity.getBaseContext();
		mDataSource = dataSource;
		mSearchInterface = searchInterface;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public Object getGroup(int in_group)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		// When no group has any result, no groups are reported, so even the headers disappear.
		if (totalChildrenAllGroups() == 0)
			return 0;

		return super.getGroupCount();
	}

	@Override
	public long getGroupId(int in_group)
	{
		return in_group;
	}

	@Override
	public int getGroupType(int in_group)
	{
		return 0;
	}

	@Override
	public int getGroupTypeCount()
	{
		return 1;
	}

	@Override
	public View getGroupView(int in_group, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Empty groups get an empty FrameLayout, so no header shows for them.
		if (getChildrenCount(in_group) == 0)
		{
			return new FrameLayout(mContext);
		}
		
		String title = mDataSource.getGroupTitle(in_group);

		View view = NorbeRaViewFactory.CreateGroupView(mContext);

		String count = "" + mDataSource.getIdListItem(in_group).size();
		// A group whose id list size equals its limit shows a plus sign: 10 ids with a limit of 10
		// give "10+".
		if (mDataSource.getIdListItem(in_group).size() == mDataSource.getMaxListItem(in_group))
			count = mDataSource.getIdListItem(in_group).size() + "+";

		return NorbeRaViewFactory.FillGroupView(mContext, view, title, count);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		String tableName = mDataSource.getTableName(groupPosition);
		String tableId = mDataSource.getId(groupPosition, childPosition);

		// more items can exist
		if (childPosition == mDataSource.getMaxListItem(groupPosition))
		{
			// The limit grows by five, for example from 10 to 15, and the group is searched again
			// before the host shows progress and redraws.
			mDataSource.setMaxListItem(groupPosition, mDataSource.getMaxListItem(groupPosition) + 5);
			mDataSource.searchIndex(groupPosition);

			mSearchInterface.showActivityIndicator(mDataSource.getGroupTitle(groupPosition));
			mSearchInterface.updateList(false);
			return true;
		}

		// The group's whole id list and the search term are passed to the launch, and its return
		// value becomes the click result.
		return NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, tableName, tableId, mDataSource.getIdListItem(groupPosition), null, mDataSource.getSearchTerm());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		// The id argument is decoded as a packed position to get the group and child indexes.
		int in_child = ExpandableListView.getPackedPositionChild(id);
		int in_group = ExpandableListView.getPackedPositionGroup(id);

		LogUtil.i(TAG, "onChildLongClick(" + in_group + ", " + in_child + ")");

		String tableName = mDataSource.getTableName(in_group);
		String tableId = mDataSource.getId(in_group, in_child);

		// a press on the more item does nothing
		if (in_child != mDataSource.getMaxListItem(in_group))
		{
			// For these tables the like is toggled in the user profile, and the id is also passed
			// as the stored value.
			if (tableName.equals("mediaext") || tableName.equals("media") || tableName.equals("speakers") || tableName.equals("members") || tableName.equals("exhibitors"))
			{
				if (App.data().getUserProfile().ItemExists(tableName, "like", tableId))
					App.data().getUserProfile().Remove(tableName, "like", tableId);
				else
					App.data().getUserProfile().Add(tableName, "like", tableId, "0", "store", tableId);
			}
			else if (tableName.equals("agenda"))
			{
				AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");
				AgendaData agendaItem = new AgendaData();
				agendaTable.GetTableDataMainOnly(tableId, agendaItem);

				// item is a session
				if (agendaItem.GetDate().length() > 0)
				{
					if (SessionDetailActivity.ScheduleSessionExists(agendaItem.GetId()))
						SessionDetailActivity.ScheduleSessionRemove(agendaItem.GetId());
					else
						SessionDetailActivity.ScheduleSessionAdd(agendaItem.GetId());
				}
				else
				{
					// agenda item without a date, toggle its like
					if (App.data().getUserProfile().ItemExists("agenda", "like", agendaItem.GetId()))
						App.data().getUserProfile().Remove("agenda", "like", agendaItem.GetId());
					else
						App.data().getUserProfile().Add("agenda", "like", agendaItem.GetId(), "0", "store", agendaItem.GetId());
				}
			}
			// Rebinding shows the new like or schedule state.
			notifyDataSetChanged();
		}

		return true;
	}

	public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition)
	{
		// The row whose index equals the limit is the more row; other rows take their view type
		// from the table name and id.
		if (childPosition == mDataSource.getMaxListItem(groupPosition))
			return EPItemViews.TYPE.SEARCH_MORE;
		else
			return EPItemViews.getViewEnum(mDataSource.getTableName(groupPosition), mDataSource.getId(groupPosition, childPosition), null);
	}

	public int getChildrenCount(int groupPosition)
	{
		int len = mDataSource.getIdListItem(groupPosition).size();

		// Once results reach the limit, the count becomes the limit plus one: 12 ids with a limit
		// of 10 give 11 rows, and the last one is the more row.
		if (len >= mDataSource.getMaxListItem(groupPosition))
			// add one for the more view
			len = mDataSource.getMaxListItem(groupPosition) + 1;
		return len;
	}

	public int totalChildrenAllGroups()
	{
		int total = 0;

		// Adds up the raw id list sizes across groups, ignoring limits and the more row.
		for (int i = 0; i < mDataSource.getIdListSize(); i++)
		{
			total += mDataSource.getIdListItem(i).size();
		}

		return total;
	}

	/**
	 * Builds the more row as a padded horizontal layout holding an image and a localized label,
	 * drawn at 40% opacity.
	 */
	protected View createMoreView()
	{
		LinearLayout view = new LinearLayout(mContext);
		view.setPaddingRelative(EPUtility.DP(10), EPUtility.DP(10), EPUtility.DP(10), EPUtility.DP(10));
		view.setId(1000);

		// alignment: start, vertically centered
		view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		// add image
		DefinesImageView img = new DefinesImageView();
		img.SetDimensions(EPUtility.DP(50), EPUtility.DP(50));
		img.SetImage("images/tab_findprogram_sta_b@2x");
		view.addView(img.BuildView(mContext));

		// add text
		DefinesTextView label = new DefinesTextView();
		label.SetBackgroundColor(0);
		label.SetTextSize(26);
		label.SetText(EPLocal.getString(319));
		view.addView(label.BuildView(mContext));

		view.setAlpha(0.4f);

		return view;
	}

	@Override
	public void startActivityIndicator(String message)
	{

	}

	@Override
	public void stopActivityIndicator()
	{

	}

	@Override
	public void displayToast(String in_message, View in_view)
	{

	}
}
