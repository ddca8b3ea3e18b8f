/*
 * Opens a media item when its row is clicked; all other list behaviour comes from
 * EPExpListAdapter.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.norbera.common.Data.MediaData;
import com.norbera.common.DataSources.MediaDataSource;
import com.norbera.common.NorbeRaLaunchFactory;

public class MediaAdapter extends EPExpListAdapter
{
	private static final String			TAG = "MediaAdapter";

	
	public MediaAdapter(Activity activity, MediaDataSource dataSource)
	{
		super(activity, dataSource);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The clicked row's media data and the data source's current search term go to the launch
		// factory, and returning true consumes the click.
		MediaData mediaData = (MediaData)mDataSource.getTableData(groupPosition, childPosition);
		NorbeRaLaunchFactory.LaunchMediaItem(mActivity, mediaData, mDataSource.GetSearchTerm());
		return true;
	}
}
