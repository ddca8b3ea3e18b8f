/*
 * Renders exhibitor groups and rows for an expandable list, taking titles and row data from an
 * ExhibitorDataSource that the base adapter holds as mDataSource. Groups with no children get a
 * hidden, empty header. Other groups get a header from the view factory, tinted with the banner
 * colour. Each row becomes either a preview view, with an image and locations looked up by id, or
 * a plain text view, and both carry the user's like and note state. Of the download callbacks,
 * only a table update does anything: it rebinds the list.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbera.common.App;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.DataSources.ExhibitorDataSource;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.UserProfileHelper;

import java.util.ArrayList;

public class ExhibitorAdapter extends EPExpListAdapter implements DownloadLibraryItem.DownloadLibraryHandler
{
	public ExhibitorAdapter(Activity activity, EPDataSource dataSource)
	{
		super(activity, dataSource);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		Context context = parent.getContext();
		
		// A group with no children gets a bare FrameLayout tagged "hidden" so the header takes no
		// visible space; the tag lets a later call spot it and build a real header instead of
		// reusing it.
		if (getChildrenCount(groupPosition) == 0)
		{
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setTag("hidden");
			return frameLayout;
		}
		
		// if there is no view to reuse, or it is a hidden placeholder, create a new group view
		if (view == null || (view.getTag() != null && view.getTag().equals("hidden")))
		{
			view = NorbeRaViewFactory.CreateGroupView(context);
		}
		
		// FillGroupView's result replaces view, and the count text is left empty for exhibitor
		// groups.
		view = NorbeRaViewFactory.FillGroupView(context, view, ((ExhibitorDataSource)mDataSource).getGroupTitle(groupPosition), "");
		
		// change the color of the view
		view.setBackgroundColor(App.data().defines().BANNER_COLOR);

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Like and note state are read from the user profile under the "exhibitors" table on every
		// bind, so rows reflect changes after notifyDataSetChanged.
		ExhibitorData exhibitorData = (ExhibitorData)mDataSource.getTableDataMainOnly(groupPosition, childPosition);
		String id = exhibitorData.GetId();
		boolean isPreviewable = ((ExhibitorDataSource)mDataSource).isPreviewType(groupPosition);
		boolean isLiked = UserProfileHelper.itemExists("exhibitors", "like", id);
		boolean isNoted = UserProfileHelper.noteExists("exhibitors", id);
		View view = null;

		// Preview rows need a non-empty id: locations are fetched from table 0 by id and stored on
		// the data object before being formatted, so a location string "A1,B2" is shown as "A1,
		// B2".
		if (isPreviewable && id != null && !id.equals(""))
		{
			ArrayList<String> locationIds = new ArrayList<String>();
			((ExhibitorTable)mDataSource.getTable(0)).GetLocationsFromId(id, locationIds);
			exhibitorData.SetLoc(locationIds);
			String location = exhibitorData.GetLoc().replace(",", ", ");
			view = NorbeRaViewFactory.CreateExhibitorPreviewView(mContext, this, exhibitorData.GetImg(), exhibitorData.GetTitle(), location, isNoted, isLiked);
		}
		else
		{
			// Text rows use the location the data object already carries, with no lookup or comma
			// spacing.
			view = NorbeRaViewFactory.CreateExhibitorTextView(mContext, exhibitorData.GetTitle(), exhibitorData.GetLoc(), isNoted, isLiked);
		}
		
		return view;
	}


	@Override
	public void DownloadLibraryUpdate(String tableName) { notifyDataSetChanged(); }


	@Override
	public void DownloadLibraryUpdateFailed(String tableName, boolean retry) {}


	@Override
	public void DownloadLibraryUpdatePercent(String tableName, int percent) {}


	@Override
	public void DownloadLibraryAuthenticationError(String tableName) {}


	@Override
	public void DownloadLibraryFileNotFoundError(String tableName) {}


	@Override
	public void DownloadLibraryPermissionError(String tableName) {}
}
