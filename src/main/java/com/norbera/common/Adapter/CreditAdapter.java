/*
 * Splits credited sessions into the two sections of CreditDataSource and hides any section that is
 * empty. The base adapter reads rows through VisibleGroupDataSource, which turns a visible group
 * into its section; the adapter itself only draws the group headers. The same CreditDataSource
 * object answers counts and section numbers for both classes, so they always agree.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbera.common.DataSources.CreditDataSource;
import com.norbera.common.NorbeRaViewFactory;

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
		// The base class gets the wrapper, so every row lookup it makes goes through sourceGroup
		// and sourceRow below.
		super(activity, new VisibleGroupDataSource(activity, dataSource));
		mCreditDataSource = dataSource;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// getChildrenCount here goes through the wrapper to the credit data source, so a section
		// with no credits has a count of 0.
		int count = getChildrenCount(groupPosition);
		if (count == 0)
			return new FrameLayout(mContext);

		// Section 0 holds the credits waiting to be synced, section 1 the synced ones.
		String title = (mCreditDataSource.getSection(groupPosition) == 0) ? "Pending" : "Synced";
		// The group's row count is shown as text next to the title.
		return NorbeRaViewFactory.CreateOpenGroupView(mContext, parent, groupPosition, isExpanded, title, String.valueOf(count));
	}

	/**
	 * Visible group g is section getSection(g) of the credit data source.
	 */
	private static class VisibleGroupDataSource extends RegroupedDataSource
	{
		private final CreditDataSource mCredits;

		VisibleGroupDataSource(Context context, CreditDataSource source)
		{
			super(context, source);
			mCredits = source;
		}

		@Override
		public int getGroupCount()
		{
			return mCredits.getGroupCount();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return mCredits.getChildrenCount(groupPosition);
		}

		@Override
		protected int sourceGroup(int groupPosition)
		{
			// If getSection(0) is 1, then row r of visible group 0 is read from row r of section
			// 1.
			return mCredits.getSection(groupPosition);
		}

		@Override
		protected int sourceRow(int groupPosition, int childPosition)
		{
			// Rows keep their index; only the group is remapped.
			return childPosition;
		}
	}
}
