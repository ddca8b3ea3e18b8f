/*
 * Horizontal date tab bar for agenda screens, built in code as a swipeable row above a
 * header-colored strip and a one-pixel separator. The host supplies the dates and the selected
 * index through AgendaTabBarInterface. Every tap and swipe reaches it as onTabClick through
 * AgendaTabBarListener. updateTabs rebuilds the Tab list from the host's dates, optionally
 * starting with an All Results tab. drawTabs then recreates the tab views, highlighting the
 * selected one and centering it with a spacer. Tab views change only through drawTabs, which runs
 * from updateTabs and once from the first onDraw.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.SwipeLinearLayout;
import com.norbera.common.Utils.EPUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class AgendaTabBar extends LinearLayout implements SwipeLinearLayout.OnSwipeListener {
	/**
	 * Width of every tab view, and also the unit for the centering spacer computed in drawTabs.
	 */
	private int mTabWidth = EPUtility.DP(70);
	private SwipeLinearLayout mHorLayout;
	private Context mContext;
	private ArrayList<Tab> mTabs = new ArrayList<Tab>();
	public interface AgendaTabBarListener {
		public void onTabClick(int index);
	}
	
	public interface AgendaTabBarInterface {
		public ArrayList<String> getDateArray();
		public int getCurrentTab();
	}
	
	private AgendaTabBarListener mListener;
	private AgendaTabBarInterface mTabBarInterface;
	
	/**
	 * Starts true so the first onDraw rebuilds the tab views once; nothing here sets it back to
	 * true.
	 */
	private boolean bRedraw = true;
	/**
	 * Index of the highlighted tab. drawTabs refreshes it from getCurrentTab, and the swipe
	 * handlers step it before sending it to the listener.
	 */
	private int mIndex = 0;
	
	// -----------------------------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------------------------

	public AgendaTabBar(Context context, AgendaTabBarInterface tabBarInterface, AgendaTabBarListener listener) {
		super(context);
		mContext = context;
		mTabBarInterface = tabBarInterface;
		mListener = listener;
		
    	this.setOrientation(LinearLayout.VERTICAL);
    	this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.BOTTOM);

    	mHorLayout = new SwipeLinearLayout(context, null);
    	// The row and each tab view register this bar as swipe listener, so a swipe on either
    	// reaches onSwipeLeft or onSwipeRight.
    	mHorLayout.setOnSwipeListener(this);
    	mHorLayout.setOrientation(SwipeLinearLayout.HORIZONTAL);
    	mHorLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	// HEADER_COLOR is a color string parsed here; an unparseable value makes Color.parseColor
    	// throw and construction fail.
    	mHorLayout.setBackgroundColor(Color.parseColor(App.data().defines().HEADER_COLOR));
    	mHorLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    	addView(mHorLayout);
    	
    	LinearLayout lowerLayout = new LinearLayout(context);
    	lowerLayout.setOrientation(LinearLayout.HORIZONTAL);
    	lowerLayout.setBackgroundColor(Color.parseColor(App.data().defines().HEADER_COLOR));
    	lowerLayout.setMinimumHeight(EPUtility.DP(4));
    	lowerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	addView(lowerLayout);

    	View separator = new LinearLayout(context);
    	separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    	separator.setBackgroundColor(Color.DKGRAY);
    	addView(separator);
    	
    	// Tabs are built during construction, so the interface must already return a non-null date
    	// list and a current tab at this point.
    	updateTabs();
	}

	/**
	 * Hosts are told apart by their runtime simple class name: the All Results tab is left out for
	 * the five listed names and added for any other implementation.
	 */
	private boolean AddAllResultsTab() {
		mTabBarInterface.getClass().getSimpleName();
		return (!mTabBarInterface.getClass().getSimpleName().equals("DayScheduleActivity") && !mTabBarInterface.getClass().getSimpleName().equals("SessionOnDemandListActivity") &&  !mTabBarInterface.getClass().getSimpleName().equals("SessionUpcomingDataSource") &&  !mTabBarInterface.getClass().getSimpleName().equals("SessionNowDataSource") &&  !mTabBarInterface.getClass().getSimpleName().equals("SessionDayTimeDataSource") );
	}

	/**
	 * Only a host whose simple class name is DayScheduleActivity drops the On Demand tab for empty
	 * date entries.
	 */
	private boolean AddOnDemandTab() {
		mTabBarInterface.getClass().getSimpleName();
		return (!mTabBarInterface.getClass().getSimpleName().equals("DayScheduleActivity"));
	}
	
	/**
	 * Tabs are ordered as the All Results tab, if added, then one tab per date entry in the host's
	 * order. A null or empty entry becomes an On Demand tab or is dropped, so tab positions can
	 * differ from dateArray positions. For example, with All Results added, the dates d0, empty,
	 * d1 become tabs 0 all, 1 d0, 2 on demand, 3 d1.
	 */
	private void setupTabs() {
		
		mTabs.clear();
		
		if (AddAllResultsTab()) {
			mTabs.add(new Tab("all"));
		}
		ArrayList<String> dateArray = mTabBarInterface.getDateArray();
		
		for (int i = 0; i < dateArray.size(); i++) {
			String dateStr = dateArray.get(i);
			if (dateStr == null || dateStr.length() <= 0) {
				if (AddOnDemandTab())
					mTabs.add(new Tab(""));
			}
			else {
				mTabs.add(new Tab(dateStr));
			}
		}
	}
	
	/**
	 * Call after the host's dates or current tab change; it replaces both mTabs and every tab
	 * view.
	 */
	public void updateTabs() {
		setupTabs();
		drawTabs();
	}
	
	// -----------------------------------------------------------------------------------------------
	// draws
	// -----------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		if (bRedraw) {
			drawTabs();
			bRedraw = false;
		}
		super.onDraw(canvas);
	}

	private void drawTabs() {
		int index;
		mHorLayout.removeAllViews();

		// getCurrentTab indexes mTabs, counting the All Results tab when present; a value outside
		// the list leaves every tab unselected.
		index = mTabBarInterface.getCurrentTab();
		mIndex = index;
		
		// spacer width that keeps the selected tab centered
		int ofs = mTabWidth * (mTabs.size() - ((index * 2) + 1));
		
		// The spacer evens out the tab count on both sides of the selected tab. With 5 tabs and
		// index 0, ofs is 4 tab widths, placed before the tabs. With index 4, ofs is -4 widths, so
		// a 4-width spacer goes after. With index 2 it is 0 and no spacer is added. The row's
		// center gravity then puts the selected tab mid-row.
		if (ofs > 0) {
			LinearLayout ll = new LinearLayout(mContext);
			ll.setLayoutParams(new LinearLayout.LayoutParams(ofs, 1));
			mHorLayout.addView(ll);
		}

		for (int i = 0; i < mTabs.size(); i++) {
			boolean bSelected = false;
			if (i == index)
				bSelected = true;
			
			// Each tab view gets its position as view id, which both tap paths hand back as the
			// tab index.
			SwipeLinearLayout tabView = mTabs.get(i).getView(mContext, i, bSelected);
			mHorLayout.addView(tabView);
		}
		
		if (ofs < 0) {
			LinearLayout ll = new LinearLayout(mContext);
			ll.setLayoutParams(new LinearLayout.LayoutParams(0 - ofs, 1));
			mHorLayout.addView(ll);
		}
	}
	
	// -----------------------------------------------------------------------------------------------
	// onClick
	// -----------------------------------------------------------------------------------------------

	@Override
	public void onSingleTapUp(int x, int y, View view) {

		// Only tab views carry a non-negative id; the row keeps the default NO_ID of -1, so taps
		// between tabs are ignored.
		if (view == null || view.getId() < 0)
			return;

		int index = view.getId();
		// mIndex is not changed here; the next drawTabs refreshes it from the host.
		mListener.onTabClick(index);
	}

	@Override
	public void onSwipeLeft() {
		// Clamped at the first tab, so a left swipe there resends the current index instead of
		// moving.
		if (mIndex > 0)
			--mIndex;
		
		mListener.onTabClick(mIndex);
	}

	@Override
	public void onSwipeRight() {

		// Clamped at the last tab; for example, with 4 tabs and mIndex 3 the listener receives 3
		// again.
		if (mIndex < mTabs.size() - 1)
			++mIndex;
		
		mListener.onTabClick(mIndex);
	}

	// -----------------------------------------------------------------------------------------------
	// Class Tab
	// -----------------------------------------------------------------------------------------------

	private class Tab {
		/**
		 * mDateStr holds the raw date or a fixed label; mTitle and mSubtitle are the two text
		 * lines, and mDesc becomes the content description.
		 */
		private String mDateStr;
		private String mTitle;
		private String mSubtitle;
		private String mDesc;
		/**
		 * Never assigned outside setIndex, which nothing here calls.
		 */
		private int index = 0;

		/**
		 * The literal all gives the All Results tab, a non-empty string is parsed as yyyy-MM-dd,
		 * and null or empty gives the On Demand tab. A date that fails to parse falls back to the
		 * current date while mDateStr keeps the original string. Dated tabs show the short weekday
		 * over the day of month. mDesc spells out the full weekday, month name and day, in the
		 * default locale.
		 */
		public Tab(String dateStr) {
			java.text.SimpleDateFormat sqf = new java.text.SimpleDateFormat(
					"yyyy-MM-dd");
			java.text.SimpleDateFormat dayOfWeek = new java.text.SimpleDateFormat(
					"EEE");
			java.text.SimpleDateFormat fullDayOfWeek = new java.text.SimpleDateFormat(
					"EEEE");
			java.text.SimpleDateFormat month = new java.text.SimpleDateFormat(
					"MMMM");
			Date dt = null;

			if (dateStr != null && dateStr.equals("all")) {
				mDateStr = "All Results";
				mTitle = "All";
				mSubtitle = "Results";
				mDesc = "All Results";
			} else if (dateStr != null && dateStr.length() > 0) {
				try {
					dt = sqf.parse(dateStr);
				} catch (Exception e) {
					dt = new Date();
				}
				mDateStr = dateStr;
				mTitle = dayOfWeek.format(dt);
				mSubtitle = String.valueOf(dt.getDate());
				mDesc = fullDayOfWeek.format(dt) + ", " + month.format(dt)
						+ ", " + mSubtitle;
			} else {
				mDateStr = "On Demand";
				mTitle = "On";
				mSubtitle = "Demand";
				mDesc = "On Demand";
			}
		}

		/**
		 * Builds a fresh view on every call, with no reuse; index becomes the view id read by both
		 * the click listener and onSingleTapUp.
		 */
		public SwipeLinearLayout getView(Context context, int index, boolean bSelected) {
			SwipeLinearLayout view = new SwipeLinearLayout(context, null);
			view.setId(index);
			view.setOnSwipeListener(AgendaTabBar.this);

			view.setOrientation(SwipeLinearLayout.VERTICAL);
			view.setLayoutParams(new LinearLayout.LayoutParams(
					mTabWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.BOTTOM);
			
			TextView titleTv = new TextView(context);
			titleTv.setText(mTitle);
			titleTv.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			
			TextView subtitleTv = new TextView(context);
			subtitleTv.setText(mSubtitle);
			subtitleTv.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			subtitleTv.setTextSize(14f);
			
			// The selected tab gets a 20 title and BANNER_COLOR on both lines; the others get a 16
			// title in gray. The subtitle stays at 14 either way.
			if (bSelected) {
				titleTv.setTextSize(20f);
				titleTv.setTextColor(App.data().defines().BANNER_COLOR);
				subtitleTv.setTextColor(App.data().defines().BANNER_COLOR);
			}
			else {
				titleTv.setTextSize(16f);
				titleTv.setTextColor(Color.GRAY);
				subtitleTv.setTextColor(Color.GRAY);
			}
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onTabClick(v.getId());
				}
			});
			view.addView(titleTv);
			view.addView(subtitleTv);
			view.setContentDescription(mDesc);
			
			return view;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}
	
	// -----------------------------------------------------------------------------------------------

	private class TabDateComparator implements Comparator<Tab> {

		@Override
		public int compare(Tab arg0, Tab arg1) {
			return arg0.mDateStr.compareTo(arg1.mDateStr);
		}
	}

}
