package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.CreditDataSource;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Table.EPTable;

import java.util.ArrayList;

/**
 * The credited sessions in two groups, pending (not yet synced) and synced. Empty groups are not
 * shown, so each visible group is mapped to its section of the credit data source; rows are
 * session rows and a tap opens the session.
 */
public class CreditAdapter extends EPExpListAdapter
{
	private static final String TAG = "CreditAdapter";

	private final CreditDataSource mCreditDataSource;

	public CreditAdapter(Activity activity, CreditDataSource dataSource)
	{
		super(activity, new VisibleGroupDataSource(activity, dataSource));
		mCreditDataSource = dataSource;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		int count = getChildrenCount(groupPosition);
		if (count == 0)
			return new FrameLayout(mContext);

		if (parent instanceof ExpandableListView && !isExpanded)
			((ExpandableListView) parent).expandGroup(groupPosition);

		// Section 0 holds the credits waiting to be synced, section 1 the synced ones.
		String title = (mCreditDataSource.getSection(groupPosition) == 0) ? "Pending" : "Synced";
		View view = NorbeRaViewFactory.CreateGroupView(mContext);
		return NorbeRaViewFactory.FillGroupView(mContext, view, title, String.valueOf(count));
	}

	/**
	 * Visible group g is section getSection(g) of the credit data source.
	 */
	private static class VisibleGroupDataSource extends EPDataSource
	{
		private final CreditDataSource mSource;

		VisibleGroupDataSource(Context context, CreditDataSource source)
		{
			super(context, source.getUrn());
			mSource = source;
		}

		@Override
		public int getGroupCount()
		{
			return mSource.getGroupCount();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return mSource.getChildrenCount(groupPosition);
		}

		@Override
		public String getId(int groupPosition, int childPosition)
		{
			return mSource.getId(mSource.getSection(groupPosition), childPosition);
		}

		@Override
		public TableData getTableData(int groupPosition, int childPosition)
		{
			return mSource.getTableData(mSource.getSection(groupPosition), childPosition);
		}

		@Override
		public TableData getTableData(int groupPosition, int childPosition, ArrayList<String> recordFields)
		{
			return mSource.getTableData(mSource.getSection(groupPosition), childPosition, recordFields);
		}

		@Override
		public TableData getTableDataMainOnly(int groupPosition, int childPosition)
		{
			return mSource.getTableDataMainOnly(mSource.getSection(groupPosition), childPosition);
		}

		@Override
		public EPTable getTable(int tableIndex)
		{
			return mSource.getTable(0);
		}

		@Override
		public String getTableName(int tableIndex)
		{
			return mSource.getTableName(0);
		}

		@Override
		public String getUrn()
		{
			return mSource.getUrn();
		}

		@Override
		public String GetSearchTerm()
		{
			return mSource.GetSearchTerm();
		}

		@Override
		protected String getIdListQuery()
		{
			return null;
		}

		@Override
		protected void applyFilters()
		{
		}

		@Override
		protected void initFilters()
		{
		}
	}
}
