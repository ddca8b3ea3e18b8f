/*
 * Shows one day's sessions as a time grid and keeps that grid in step with the filter drawer.
 * onCreate loads the event's days, restores the chosen day and the my-schedule flag, starts the
 * data source and builds the fixed frame: header, day banner and a scrolling grid container. Every
 * resume, filter tap, clear and data update rebuilds the grid from scratch. GetDaySessions picks
 * the session ids, GetBands turns them into time-sorted bands, and BuildGrid lays each band out as
 * a row of absolutely placed blocks. mDays, mDay and bMySchedule drive both the grid and the
 * drawer items' active states.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.EPFilterDrawerActivity;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.DataSources.DayScheduleDataSource;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Manifest.EPManifest;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.BlocksTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The day schedule grid: the sessions of one day laid out on a time line. The sessions are grouped
 * into the blocks of the blocks table (BlocksTable combines the sessions of a track that share a
 * time into one block); each run of blocks that overlap in time is a band of the grid, its blocks
 * placed side by side in columns (BlocksTable.PackBlocks) and sized by their start and end times.
 * Sessions that have no block are shown one block per session. The filter drawer
 * (DayScheduleDataSource) picks the day and can narrow the grid to the sessions of my schedule.
 * A tap on a block opens its session, or lists the block's sessions to choose from.
 */
public class DayScheduleActivity extends EPFilterDrawerActivity implements DayScheduleDataSource.DayScheduleDataSourceInterface
{
	private static final String TAG = "DayScheduleActivity";

	/** Blocks side by side in one band at most. */
	private static final int MAX_BLOCKS = 4;
	/**
	 * Id of the my-schedule drawer item. onFilterItem and UpdateFilterStates tell it apart from
	 * the day items, whose ids are the day strings, by this id.
	 */
	private static final String SCHEDULE_ID = "schedule";

	private DayScheduleDataSource mDataSource = null;
	private DefinesTitleButtonHeaderView mHeaderView = null;
	private TextView mDayView = null;
	private LinearLayout mGridLayout = null;

	private final ArrayList<String> mDays = new ArrayList<String>();
	/**
	 * Stays "" when the agenda has no dates; GetDaySessions then returns nothing and the grid
	 * shows its empty message.
	 */
	private String mDay = "";
	private boolean bMySchedule = false;

	@Override
	protected EPFilterDataSource getDataSource()
	{
		if (mDataSource == null)
			mDataSource = new DayScheduleDataSource(this, mUrn, this, this);
		return mDataSource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Days load before the restore, so a saved day is taken only if it is still one of the
		// event's days; otherwise LoadDays's choice stands.
		LoadDays();
		if (savedInstanceState != null)
		{
			String day = savedInstanceState.getString("day");
			if (day != null && mDays.contains(day))
				mDay = day;
			bMySchedule = savedInstanceState.getBoolean("myschedule", false);
		}
		mDataSource.init();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mHeaderView.SetTitle(mTitle.length() > 0 ? mTitle : EPLocal.getString(311));
		layout.addView(mHeaderView.BuildView(this));

		mDayView = new TextView(this);
		mDayView.setTextColor(Color.WHITE);
		mDayView.setBackgroundColor(App.data().defines().BANNER_COLOR);
		mDayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mDayView.setPaddingRelative(EPUtility.DP(16), EPUtility.DP(5), EPUtility.DP(10), EPUtility.DP(5));
		layout.addView(mDayView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(this);
		mGridLayout = new LinearLayout(this);
		mGridLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(mGridLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The built layout goes into the base layout's content container rather than being set as
		// the content view.
		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		content.addView(layout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("day", mDay);
		outState.putBoolean("myschedule", bMySchedule);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// a session added to or removed from my schedule meanwhile shows
		BuildGrid();
	}

	@Override
	protected void onTabResume()
	{
		// Shown as a tab, the screen rebuilds its grid just as on a normal resume.
		onResume();
	}

	/**
	 * The event's days in order; the day shown first is today when the event is on, else the first.
	 */
	private void LoadDays()
	{
		// Cleared first because clearAllFilters runs this again; clearing avoids duplicate days
		// and puts mDay back to today or the first day.
		mDays.clear();
		EPTable table = App.data().getTable("agenda");
		if (table != null)
		{
			for (String day : table.GetDistinctValueListAsc("date"))
			{
				if (day != null && day.length() > 0)
					mDays.add(day);
			}
		}
		// Today as EPTime gives it; it is compared as text with the agenda's date values, so it
		// must share their yyyy-MM-dd form.
		String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
		if (mDays.contains(today))
			mDay = today;
		else if (mDays.size() > 0)
			mDay = mDays.get(0);
	}

	/**
	 * The sessions of the shown day (only those of my schedule when that filter is on).
	 */
	private ArrayList<String> GetDaySessions()
	{
		ArrayList<String> ids = new ArrayList<String>();
		EPManifest manifest = App.getManifest();
		NorbeRaDatabase db = (manifest == null) ? null : manifest.getDatabase();
		if (db == null || mDay.length() == 0)
			return ids;
		// Rows come in start order. A session with several rows on the day is kept once, at its
		// first position.
		Cursor c = db.GetCursor("SELECT sessionid FROM agenda WHERE date = ? ORDER BY start", mDay);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					String id = c.getString(0);
					if (id != null && id.length() > 0 && !ids.contains(id))
						ids.add(id);
				}
			} finally
			{
				c.close();
			}
		}
		if (bMySchedule)
		{
			ArrayList<String> mine = new ArrayList<String>();
			App.data().getUserProfile().GetFieldArrayFromType("agenda", "schedule", mine);
			// retainAll keeps the day's order and drops every id not listed in the profile's
			// agenda schedule field.
			ids.retainAll(mine);
		}
		return ids;
	}

	/**
	 * The bands of the grid: the blocks of the day's sessions, in runs of blocks that overlap.
	 */
	private ArrayList<ArrayList<SessionBlock>> GetBands(ArrayList<String> ids)
	{
		ArrayList<ArrayList<SessionBlock>> bands = new ArrayList<ArrayList<SessionBlock>>();
		BlocksTable blocksTable = (BlocksTable) App.data().getTable("blocks");
		AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
		if (blocksTable == null || agendaTable == null || ids.size() == 0)
			return bands;

		ArrayList<ArrayList<SessionBlock>> found = new ArrayList<ArrayList<SessionBlock>>();
		// The ids go to the table as one comma-separated string; the table fills found with its
		// own bands.
		blocksTable.GetOrganizedBlocksForSessions(EPUtility.CreateSeparatedString(ids, ",", true), MAX_BLOCKS, found);

		// the table reuses its block objects for the next query, so the bands keep copies
		ArrayList<String> inBlocks = new ArrayList<String>();
		ArrayList<SessionBlock> all = new ArrayList<SessionBlock>();
		for (ArrayList<SessionBlock> band : found)
		{
			for (SessionBlock block : band)
			{
				all.add(new SessionBlock(block));
				// Records every session a table block already covers, so the next loop does not
				// give it a second block.
				inBlocks.addAll(block.sessionIDs);
			}
		}
		// sessions without a block get one each
		for (String id : ids)
		{
			if (inBlocks.contains(id))
				continue;
			AgendaData data = new AgendaData();
			// a subsession shows within its parent's time
			if (!agendaTable.GetTableData(id, data) || data.GetParentId().length() > 0)
				continue;
			SessionBlock block = new SessionBlock();
			block.SetCategory(data.GetCategory());
			block.SetStart(data.GetStart());
			block.SetEnd(data.GetStop());
			block.sessionIDs.add(id);
			all.add(block);
		}
		// the blocks are grouped again, as they are, into runs that overlap; their ids are the
		// table's integer block ids, so they are numbered anew
		for (int i = 0; i < all.size(); i++)
			all.get(i).SetId(String.valueOf(i));
		// Regroups all blocks, table copies and single-session ones alike, into the bands that are
		// returned.
		blocksTable.GetOrganizedBlocksForMeetings(all, MAX_BLOCKS, bands);

		Collections.sort(bands, new Comparator<ArrayList<SessionBlock>>()
		{
			public int compare(ArrayList<SessionBlock> a, ArrayList<SessionBlock> b)
			{
				// Subtraction cannot overflow because both starts lie between 0 and 1440 minutes.
				return BandStart(a) - BandStart(b);
			}
		});
		return bands;
	}

	private static int Minutes(String time)
	{
		return EPUtility.GetTimeInMinutesFromDateTime(time);
	}

	private static int BandStart(ArrayList<SessionBlock> band)
	{
		// Starts at 1440 and BandEnd at 0, so an empty band gives 1440 and 0.
		int start = 24 * 60;
		for (SessionBlock block : band)
			start = Math.min(start, Minutes(block.GetStartTime()));
		return start;
	}

	private static int BandEnd(ArrayList<SessionBlock> band)
	{
		int end = 0;
		for (SessionBlock block : band)
			end = Math.max(end, Minutes(block.GetEndTime()));
		return end;
	}

	private void BuildGrid()
	{
		// BuildGrid is also reached through the data-source callbacks; until onCreate has made the
		// views there is nothing to fill.
		if (mGridLayout == null)
			return;
		mGridLayout.removeAllViews();

		String dayText = (mDay.length() > 0) ? EPUtility.ConvertDateToDayOfWeekPlusShortDate(mDay) : "";
		if (bMySchedule)
			dayText = dayText + " - " + EPLocal.getString(311);
		mDayView.setText(dayText);
		// The header button is set again on every build so that its last argument follows
		// bMySchedule.
		mHeaderView.SetButtonTxt("results:filter", EPLocal.getString(321), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, bMySchedule);

		ArrayList<ArrayList<SessionBlock>> bands = GetBands(GetDaySessions());
		if (bands.size() == 0)
		{
			TextView empty = new TextView(this);
			empty.setText(EPLocal.getString(226));
			empty.setTextColor(Color.GRAY);
			empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(0, EPUtility.DP(40), 0, 0);
			mGridLayout.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return;
		}

		BlocksTable blocksTable = (BlocksTable) App.data().getTable("blocks");
		int timeWidth = EPUtility.DP(64);
		// The blocks share the screen width left after the 64dp time column and a 4dp margin.
		int gridWidth = getResources().getDisplayMetrics().widthPixels - timeWidth - EPUtility.DP(4);
		// At 1.5dp a minute, a 60-minute block is 90dp tall; a 20-minute block would be 30dp and
		// is raised to the 44dp minimum.
		float pxPerMinute = EPUtility.DP(1.5f);
		int minBlockHeight = EPUtility.DP(44);

		for (ArrayList<SessionBlock> band : bands)
		{
			blocksTable.SortBlocks(band);
			// The band is sorted and then packed; packing sets the column index and width read
			// below. Its count is the column divisor and is kept at least 1 so the divisions never
			// divide by zero.
			int columns = Math.max(1, blocksTable.PackBlocks(band, band.size()));
			int bandStart = BandStart(band);
			// Example: a band from 540 to 630 is 90 × 1.5 = 135dp tall before any block stretches
			// it.
			int bandHeight = Math.max(minBlockHeight, (int) ((BandEnd(band) - bandStart) * pxPerMinute));

			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(0, EPUtility.DP(2), 0, EPUtility.DP(2));

			TextView time = new TextView(this);
			time.setText(EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(bandStart)));
			time.setTextColor(Color.DKGRAY);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			time.setPaddingRelative(EPUtility.DP(6), 0, EPUtility.DP(4), 0);
			row.addView(time, new LinearLayout.LayoutParams(timeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			FrameLayout frame = new FrameLayout(this);
			for (final SessionBlock block : band)
			{
				// Offset from the band's top: a block starting at 570 in a band starting at 540
				// sits 30 × 1.5 = 45dp down.
				int top = (int) ((Minutes(block.GetStartTime()) - bandStart) * pxPerMinute);
				int height = Math.max(minBlockHeight, (int) ((Minutes(block.GetEndTime()) - Minutes(block.GetStartTime())) * pxPerMinute));
				// The minimum block height can reach past the band's end, so the band grows to
				// contain the block.
				if (top + height > bandHeight)
					bandHeight = top + height;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						gridWidth * block.GetColumnWidth() / columns - EPUtility.DP(2), height);
				lp.leftMargin = gridWidth * block.GetColumnIndex() / columns;
				lp.topMargin = top;
				frame.addView(CreateBlockView(block), lp);
			}
			row.addView(frame, new LinearLayout.LayoutParams(gridWidth, bandHeight));
			mGridLayout.addView(row);
		}
	}

	private View CreateBlockView(final SessionBlock block)
	{
		TextView tv = new TextView(this);
		tv.setBackgroundColor(App.data().defines().BANNER_COLOR);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tv.setPadding(EPUtility.DP(4), EPUtility.DP(2), EPUtility.DP(4), EPUtility.DP(2));
		tv.setEllipsize(TextUtils.TruncateAt.END);

		String times = EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(Minutes(block.GetStartTime())))
				+ " - " + EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(Minutes(block.GetEndTime())));
		if (block.sessionIDs.size() == 1)
		{
			AgendaData data = new AgendaData();
			EPTable agenda = App.data().getTable("agenda");
			// The title stays empty when the agenda table or the session cannot be found.
			String title = (agenda != null && agenda.GetTableData(block.sessionIDs.iterator().next(), data)) ? data.GetTitle() : "";
			tv.setText(title + "\n" + times);
		}
		else
		{
			String track = "";
			EPTable categories = App.data().getTable("categories");
			if (categories != null && block.GetCategoryId().length() > 0)
				track = categories.GetFullNameFromFieldItem("categoryid", block.GetCategoryId());
			tv.setText(track + (track.length() > 0 ? "\n" : "") + block.sessionIDs.size() + " " + EPLocal.getString(107) + "\n" + times);
		}
		tv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				OpenBlock(block);
			}
		});
		return tv;
	}

	/**
	 * One session opens directly; several are listed by start time to choose from.
	 */
	private void OpenBlock(SessionBlock block)
	{
		if (block.sessionIDs.size() == 1)
		{
			NorbeRaLaunchFactory.LaunchDetailActivity(this, "agenda", block.sessionIDs.iterator().next(), null);
			return;
		}
		EPTable agenda = App.data().getTable("agenda");
		final ArrayList<AgendaData> sessions = new ArrayList<AgendaData>();
		for (String id : block.sessionIDs)
		{
			AgendaData data = new AgendaData();
			// Sessions that fail to load are left out, so the list can be shorter than the block's
			// ids.
			if (agenda != null && agenda.GetTableData(id, data))
				sessions.add(data);
		}
		Collections.sort(sessions, new Comparator<AgendaData>()
		{
			public int compare(AgendaData a, AgendaData b)
			{
				// Orders by the start text and breaks ties by title.
				int c = a.GetStart().compareTo(b.GetStart());
				return (c != 0) ? c : a.GetTitle().compareTo(b.GetTitle());
			}
		});
		String[] titles = new String[sessions.size()];
		for (int i = 0; i < sessions.size(); i++)
			titles[i] = EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(Minutes(sessions.get(i).GetStart()))) + "  " + sessions.get(i).GetTitleLocation();

		// which indexes sessions, because titles was built in the same order.
		new AlertDialog.Builder(this, App.data().GetDialogTheme())
				.setItems(titles, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						NorbeRaLaunchFactory.LaunchDetailActivity(DayScheduleActivity.this, "agenda", sessions.get(which).GetId(), null);
					}
				})
				.setNegativeButton(EPLocal.getString(13), null)
				.create()
				.show();
	}

	private void UpdateFilterStates()
	{
		// Only group 0 exists. The schedule item follows bMySchedule, and exactly the one day item
		// whose id equals mDay is marked active.
		for (int i = 0; i < mDataSource.getNumFilterItems(0); i++)
		{
			FilterItem fi = mDataSource.getFilterItem(0, i);
			if (fi.mId.equals(SCHEDULE_ID))
				fi.mActive = bMySchedule;
			else
				fi.mActive = fi.mId.equals(mDay);
		}
		mFilterListAdapter.notifyDataSetChanged();
	}

	// DayScheduleDataSourceInterface

	@Override
	public void onFilterItem(FilterItem fi)
	{
		// The schedule item toggles the filter; any other item is a day and becomes the shown day.
		// The drawer states are updated before the grid is rebuilt.
		if (fi.mId.equals(SCHEDULE_ID))
			bMySchedule = !bMySchedule;
		else
			mDay = fi.mId;
		UpdateFilterStates();
		BuildGrid();
	}

	// EPFilterDataSourceInterface

	@Override
	public List<FilterItem> setupMyFilters()
	{
		// The schedule's drawer has one group: my schedule, then the days.
		List<FilterItem> list = new ArrayList<FilterItem>();
		FilterItem schedule = new FilterItem(SCHEDULE_ID, EPLocal.getString(311), R.drawable.menu_schedule, R.drawable.menu_schedule_sel, FilterItem.Type.PRIMARY);
		schedule.mActive = bMySchedule;
		list.add(schedule);
		for (String day : mDays)
		{
			// Day items carry their date as the id, which onFilterItem copies straight into mDay.
			FilterItem item = new FilterItem(day, EPUtility.ConvertDateToDayOfWeekPlusShortDate(day), 0, FilterItem.Type.PRIMARY);
			item.mActive = day.equals(mDay);
			list.add(item);
		}
		return list;
	}

	@Override
	public List<FilterItem> setupPrimaryFilters()
	{
		// The drawer has no other filter groups, so this and the menu filters are empty.
		return new ArrayList<FilterItem>();
	}

	@Override
	public List<FilterItem> setupMenuFilters()
	{
		return new ArrayList<FilterItem>();
	}

	@Override
	public void onDataUpdate()
	{
		BuildGrid();
	}

	@Override
	public void onDataEmpty()
	{
	}

	@Override
	public void clearAllFilters()
	{
		// Resets to the defaults: the schedule filter off and the day back to today or the first
		// day.
		bMySchedule = false;
		LoadDays();
		UpdateFilterStates();
		BuildGrid();
	}

	@Override
	public void onFilterMenuClick(String id)
	{
		NorbeRaLaunchFactory.LaunchURN(this, id);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.filter_clear)
		{
			clearAllFilters();
		}
		else if (v.getId() == R.id.filter_done || v.getId() == R.id.filter_back)
		{
			closeFilterDrawer();
		}
		else if ("results:filter".equals(v.getTag()))
		{
			// The header's filter button toggles the drawer on the END side.
			if (mDrawerLayout.isDrawerOpen(Gravity.END))
				closeFilterDrawer();
			else
				mDrawerLayout.openDrawer(Gravity.END);
		}
		else
		{
			super.onClick(v);
		}
	}
}
