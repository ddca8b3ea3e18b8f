/*
 * Builds the filter drawer as an expandable list of divider headers and filter rows read from an
 * EPFilterDataSource, and sends row clicks back to that data source. Each header expands its own
 * group as it is drawn, so the list behaves as a single level. For META rows whose count is -1,
 * the count is worked out from a copy of table 0's selector set that omits selectors of the same
 * filter kind. That copy is set as a temporary override, the table counts matching items, and then
 * the earlier override state is put back. Rows with the ids now, future and ondemand are greyed
 * and disabled when the agenda table has no matching days or sessions.
 */
package com.norbera.common.Adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.LocFilterItem;
import com.norbera.common.DataSources.TimeFilterItem;
import com.norbera.common.DataSources.TrackFilterItem;
import com.norbera.common.R;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

public class FilterListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener
{
	private EPFilterDataSource mDataSource;

	public FilterListAdapter(EPFilterDataSource dataSource)
	{
		mDataSource = dataSource;
	}

	@Override
	public int getGroupCount()
	{
		if (mDataSource != null)
			return mDataSource.getNumFilterGroups();

		return 0;
	}
	
	@Override
	public Object getGroup(int position) { return null; }
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		if (mDataSource != null)
			return mDataSource.getNumFilterItems(groupPosition);

		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) { return null; }

	@Override
	public long getGroupId(int groupPosition) { return groupPosition; }

	@Override
	public long getChildId(int groupPosition, int childPosition) { return childPosition; }

	@Override
	public boolean hasStableIds() { return false; }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// we always want the group expanded, since we support single depth trees
		((ExpandableListView)parent).expandGroup(groupPosition);
		// Headers carry no data; each one is a plain divider layout.
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) { return true; }

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		FilterItem filterItem = mDataSource.getFilterItem(groupPosition, childPosition);

		// Only views already tagged SECONDARY are reused, and each freshly inflated row gets that
		// tag, so any other recycled view is replaced.
		if (view == null || view.getTag() == null || !view.getTag().equals(FilterItem.Type.SECONDARY))
		{
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_filter_item, parent, false);
			view.setTag(FilterItem.Type.SECONDARY);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView count = (TextView) view.findViewById(R.id.count);
		ImageView carrot = (ImageView) view.findViewById(R.id.carrot);

		// track filter
		View track = view.findViewById(R.id.track);

		// Text colour is first set from bEnabled; META rows set it again further down based on
		// their count.
		if (filterItem.bEnabled == false)
		{
			title.setTextColor(Color.GRAY);
			count.setTextColor(Color.GRAY);
		}
		else
		{
			title.setTextColor(Color.BLACK);
			count.setTextColor(Color.BLACK);
		}

		// show track icon
		if (filterItem instanceof TrackFilterItem)
		{
			icon.setVisibility(View.GONE);
			track.setVisibility(View.VISIBLE);

			// set the color of the track
			GradientDrawable drawable = (GradientDrawable)track.getBackground();
			drawable.setColor(((TrackFilterItem)filterItem).mColor);
		}
		else
		{
			track.setVisibility(View.GONE);

			// show filter icon
			if (filterItem.mDrawable > 0)
			{
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(filterItem.mDrawable);
			}
			else if (filterItem instanceof LocFilterItem 
					 && ((LocFilterItem)filterItem).mLocType == LocFilterItem.LocMapType.mt_venue_map)
			{
				// venue map items keep the icon's visibility as it is
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		
		title.setText(filterItem.mTitle);

		// Icon tint is grey when disabled, a fixed highlight colour when active (switching to the
		// selected drawable if one is set), and black otherwise.
		if (filterItem.bEnabled == false)
		{
			icon.setColorFilter(Color.GRAY);
		}
		else if (filterItem.mActive)
		{
			icon.setColorFilter(0xFFFF8800);
			
			if (filterItem.mDrawableSel > 0)
				icon.setImageResource(filterItem.mDrawableSel);
		}
		else
		{
			icon.setColorFilter(Color.BLACK);
		}

		// META rows show a count and an LTGRAY background when active; other rows hide the count
		// and show the carrot only for SECONDARY items.
		if (filterItem.mType == FilterItem.Type.META)
		{
			if (filterItem.mActive)
			{
				view.setBackgroundColor(Color.LTGRAY);
			}
			else
			{
				
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			carrot.setVisibility(View.GONE);
			count.setVisibility(View.VISIBLE);

			// A count of -1 means not yet computed; once the result is stored in mCount, later
			// binds skip this block.
			if (filterItem.mCount == -1)
			{
			// The selected secondary filter's id becomes the selector key and this item's id the
			// value; for a loc filter the value is replaced by the item's mFieldValue.
			String filterType = ((FilterItem) mDataSource.getSelectedSecondaryFilter()).mId;
			String filterId = filterItem.mId;
			ArrayList<String> fieldList = mDataSource.getTableCountFieldList();
			String key = filterType;
			String value = filterId;
			boolean bExc = false;

			// Day filters count on "date", or on "start" with mTimeValue for the "mae" item; bExc
			// then drops every day-related selector so only this item's choice narrows the count.
			if (filterType.equals("day") && filterId.equals("mae"))
			{
				value = ((TimeFilterItem) filterItem).mTimeValue;
				fieldList.remove("date");
				key = "start";
				bExc = true;
			}
			else if (filterType.equals("day"))
			{
				key = "date";
				bExc = true;
			}
			else if (filterType.equals("loc"))
			{
				if (((LocFilterItem) filterItem).mLocType == LocFilterItem.LocMapType.mt_venue)
				{
					value = ((LocFilterItem) filterItem).mFieldValue;
				}
				else
				{
					value = ((LocFilterItem) filterItem).mFieldValue;
					if (((LocFilterItem) filterItem).mLocType == LocFilterItem.LocMapType.mt_venue_map)
					{
						icon.setVisibility(View.VISIBLE);
						icon.setImageResource(0);
					}
				}

			}
			
				// remove all other of this type of filter
				boolean bOverride = mDataSource.getTable(0).isOverrideSelectorSetSet();
				SelectorSet saveSelectors = mDataSource.getTable(0).getCurrentSelectorSet().Copy();
				SelectorSet[] newSelectors = new SelectorSet[1];
				newSelectors[0] = mDataSource.getTable(0).getCurrentSelectorSet().Copy();
				// Dropping the key's own selector makes the count reflect this item alone, not
				// this item combined with the choice already made for the same filter kind.
				newSelectors[0].Remove(key);

			if (bExc)
			{
				newSelectors[0].Remove("date");
				newSelectors[0].Remove("start");
				newSelectors[0].Remove("mae");
				newSelectors[0].Remove("day");
			}

				if (filterType.equals("loc"))
			{
				newSelectors[0].Remove("loc");
			}

				// agenda counts need a parent selector
				if (mDataSource.getTableName(0).equals("agenda"))
				{
					boolean bHasParent = false;
					// The scan checks every field, so an existing parent selector is not added a
					// second time.
					for (int j = 0; j < newSelectors[0].Num(); j++)
					{
						if (newSelectors[0].GetField(j).equals("parent"))
							bHasParent = true;
					}
					if (!bHasParent)
						newSelectors[0].Add("parent", "");
				}

				// Each remaining selector field is added to the count field list without
				// duplicates, so the query covers every field the override filters on.
				for (int j = 0; j < newSelectors[0].Num(); j++)
				{
							if (!fieldList.contains(newSelectors[0].GetField(j)))
									fieldList.add(newSelectors[0].GetField(j));
				}

				// The override must be in place before GetNumItemIdsFromSelector, because the
				// count is taken with it applied.
				mDataSource.getTable(0).SetOverrideSelectorSet(newSelectors);

					filterItem.mCount = mDataSource.getTable(0).GetNumItemIdsFromSelector(key, value, fieldList);

				// remove the temporary selector set if there was not already an override select set
					if (!bOverride)
					mDataSource.getTable(0).clearOverrideSelectorSet();
					else
				{
					// An override that existed before is restored from the copy saved earlier.
					newSelectors[0] = saveSelectors;
					mDataSource.getTable(0).SetOverrideSelectorSet(newSelectors);
				}
			}
			
			// A zero count greys the row even when it is enabled; the row still passes clicks to
			// the data source.
			if (filterItem.mCount == 0 || !filterItem.bEnabled)
			{
				title.setTextColor(Color.GRAY);
				count.setTextColor(Color.GRAY);
			}
			else
			{
				title.setTextColor(Color.BLACK);
				count.setTextColor(Color.BLACK);
			}
			
			count.setText("" + filterItem.mCount);
		}
		else
		{
			if (filterItem.mType == FilterItem.Type.SECONDARY)
				carrot.setVisibility(View.VISIBLE);
			else
				carrot.setVisibility(View.GONE);

			view.setBackgroundColor(Color.TRANSPARENT);
			count.setVisibility(View.GONE);
		}

		// special case for filter items that have no days associated with it
		if (filterItem.mId == "now")
		{
			// Today's conference-local date in year-month-day form is checked against the day
			// strings returned by GetDays.
			String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
			if (!((AgendaTable)mDataSource.getTable(0)).GetDays().contains(today))
			{
				title.setTextColor(Color.GRAY);
				// bEnabled is changed on the item itself, so the disabled state carries into later
				// binds and into the colour choices at the top of this method.
				filterItem.bEnabled = false;
			}
		}
		else if (filterItem.mId == "future")
		{
			String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
			ArrayList<String> days = ((AgendaTable)mDataSource.getTable(0)).GetDays();
			// The last entry of GetDays is taken as the final day, or an empty string when there
			// are none; the item is disabled once today compares after it.
			String lastDay = days.size() > 0 ? days.get(days.size() - 1) : "";
			if (EPUtility.CompareDate2(today, lastDay) > 0)
			{
				title.setTextColor(Color.GRAY);
				filterItem.bEnabled = false;
			}
		}
		else if (filterItem.mId == "ondemand")
		{
			// The on-demand item is disabled when the agenda table reports no on-demand sessions.
			if (((AgendaTable)mDataSource.getTable(0)).GetNumOnDemandSessions() == 0)
			{
				title.setTextColor(Color.GRAY);
				filterItem.bEnabled = false;
			}
		}

		return view;
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The data source handles the click, and returning true marks it as consumed.
		mDataSource.onFilterClick(groupPosition, childPosition);
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() { return true; }

	@Override
	public boolean isEmpty() { return false; }
}
