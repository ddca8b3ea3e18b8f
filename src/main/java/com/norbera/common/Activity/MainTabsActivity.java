package com.norbera.common.Activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.HomeCustomIntHtmlViewActivity;
import com.norbera.common.R;
import com.norbera.common.Table.LayoutTable;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsUtil;

import java.util.HashMap;

public class MainTabsActivity extends NorbeRaActivity implements View.OnClickListener, TabHost.OnTabChangeListener
{
	private static final String		TAG								= "MainTabsActivity";

	public static final String		LIFECYCLE_PREFS					= "Lifecycle";
	public static final String		PROMPT_RETURN_TO_SHELL			= "promptreturntoshell";
	public static final String		FORTYFIVEDAYPROMPTPREF			= "fortyfivedayprompt";

	public static int				maxTabs;
	private DefinesLayout			definesLayout;
	private boolean					bHighDensity;
	private TabHost					mTabHost;
	public int						curTab							= 0;
	private int						lastActiveTab					= -1;
	private String					lastActiveTag					= "";
	private LocalActivityManager	mLocalActivityManager;
	public static int				maxTabIndex;
	private HashMap<Integer, Integer>	tabIndexMap					= new HashMap<Integer, Integer>();
	private HashMap<String, Integer>	idTabMap					= new HashMap<String, Integer>();
	private boolean					tabsCreated						= false;
	public static int				bannerHeight;

	public static final String		TAB_BROADCAST					= "com.norbera.common.Activity.TAB_BROADCAST";
	public static final String		TAB_IDX							= "tab_index";
	public static final String		TAB_ACTION						= "tab_action";
	public static final int			TAB_PAUSE						= 0;
	public static final int			TAB_RESUME						= 1;

	private Handler singleTabHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Intent myIntent = NorbeRaLaunchFactory.CreateLayoutIntent(MainTabsActivity.this, 0);
			if(myIntent != null)
			{
				myIntent.putExtra("define", true);
				myIntent.putExtra("root", true);
				startActivityForResult(myIntent, 10); /*Use start activity for result in order to trigger onActivityResult*/
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogUtil.d(TAG, "••••• onCreate •••••");
		NorbeRaLaunchFactory.NotificationLaunch(this, getIntent(), false);

		super.onCreate(savedInstanceState);
		bRoot = true;

		try
		{
            // When savedInstanceState is null, the call throws, and the catch falls back to the
            // first tab.
            curTab = savedInstanceState.getInt("Tab");
        }
		catch(Exception e)
        {
        	curTab = 0;
        }

		if(!createTabs(this, savedInstanceState))
		{
			LogUtil.e(TAG, "createTabs() failure");
		}

		/* The root MainTabsActivity may be launched with a urn. Like all other layout items,
		 * tell the launch factory to display it.
		 */
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			mUrn = bundle.getString("urn");
			/* Launch any URN other than the event parent. */
			if(mUrn != null &&  EPUtility.IsURN(mUrn) && !mUrn.trim().equals("urn:norbera:all:event:parent:"))
			{
				NorbeRaLaunchFactory.LaunchURN(this, mUrn);
			}
		}

		App.data().setMainTabsActivity(this);

		// Show an alert if its Enterprise, Event, and its not been dismissed/prompted
		// before and its been 45 days
		if(App.data().getDefine("EP_PROJECT_TYPE").equals("Event") && App.data().getDefine("EP_EDITION").equals("Enterprise") && !(SettingsUtil.getSettingBool(LIFECYCLE_PREFS, App.data().getCurrentConfid() + FORTYFIVEDAYPROMPTPREF)))
		{
			if(isFortyFiveDaysOld())
			{
				fortyFiveDayOldPrompt();
			}
		}

		tabsCreated = true;
	}

	@Override
	public void onTabChanged(String tag)
	{
		String currentTabTag = "";

		// During onCreate and rebuilds, tabsCreated is false, so tab changes only record the tag.
		// After that, the newly shown tab is resumed and the previous tag's activity is paused.
		// "Home" uses the PublicResume/PublicPause pair instead of onTabResume/onTabPause.
		if(tabsCreated)
		{
			currentTabTag = mTabHost.getCurrentTabTag();
			Activity a = getLocalActivityManager().getActivity(currentTabTag);
			if(a instanceof HomeCustomIntHtmlViewActivity && currentTabTag.equals("Home"))
			{
				((HomeCustomIntHtmlViewActivity)a).PublicResume();
			}
			else if(a instanceof NorbeRaActivity)
			{
				((NorbeRaActivity)a).onTabResume();
			}

			if(lastActiveTag.equals("Home"))
			{
				Activity a1 = getLocalActivityManager().getActivity("Home");
				if(a1 instanceof HomeCustomIntHtmlViewActivity)
				{
					((HomeCustomIntHtmlViewActivity)a1).PublicPause();
				}
			}
			else
			{
				Activity a1 = getLocalActivityManager().getActivity(lastActiveTag);
				if(a1 instanceof NorbeRaActivity)
				{
					((NorbeRaActivity)a1).onTabPause();
				}
			}
		}

		lastActiveTag = tag;
	}

	/**
	 * Called when a new intent is delivered, e.g. from a notification
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		LogUtil.d(TAG, "New Intent Received");

		// Set the new Intent as the activities Intent.
		this.setIntent(intent);

		NorbeRaLaunchFactory.NotificationLaunch(this, intent, true);

		super.onNewIntent(intent);
	}

	public void onClick(View v)
	{
		super.onClick(v);
		if(v == null || v.getTag() == null)
		{
			try
			{
				sendTabBroadcast(lastActiveTab, TAB_PAUSE);

				/*
				 * Fire broadcast to resume tab activity. Since
				 * the tab view id is set to + 1, we use - 1 to
				 * reflect its true identity.
				 */
				sendTabBroadcast(v.getId() - 1, TAB_RESUME);

				lastActiveTab = v.getId() - 1;
				mTabHost.setCurrentTab(v.getId() - 1);

				// update the viewed counter
				if(v.getId() < maxTabs)
				{
					LayoutTable t = (LayoutTable)App.data().getTable("layout");
					String id = t.GetItem(v.getId() - 1).GetId();
					UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "layout", id);
				}
			}
			catch(Exception e)
			{
				LogUtil.d(TAG, e.getLocalizedMessage());
			}
		}
	}

	private void sendTabBroadcast(int aIndex, int aAction)
	{
		LogUtil.d(TAG, "••••• sendTabBroadcast •••••");
		Intent intent = new Intent(TAB_BROADCAST);
		intent.putExtra(TAB_IDX, aIndex);
		intent.putExtra(TAB_ACTION, aAction);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void CheckTabsStatus()
	{
		LogUtil.d(TAG, "••••• CheckTabsStatus •••••");
		/*
		 * Check on the UI thread whether the current user type requires
		 * a layout change.
		 */
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				CheckTabsStatusRun();
			}
		});
	}

	protected void CheckTabsStatusRun()
	{
		// tabsCreated is cleared while tabs may be rebuilt, so onTabChanged, which fires from
		// clearAllTabs and addTab, does not resume or pause tab activities during the rebuild.
		tabsCreated = false;
		LogUtil.d(TAG, "••••• CheckTabsStatusRun •••••");
		boolean bAddLayout = false;
		boolean bRemoveLayout = false;
		UserProfile up = App.data().getUserProfile();
		String userType = "";

		if(up.IsLoggedIn())
		{
			UserProfileItem item = up.GetItem("user", "profile", "type");

			if(item != null)
			{
				userType = item.GetVal();
			}
		}

		definesLayout.GetNumLayoutItems();

		// This walks every layout index up to the last one shown, including items skipped for the
		// user type, so a newly matching item before that point triggers a rebuild. Any single
		// mismatch rebuilds all tabs and stops the scan.
		for(int i = 0; i <= maxTabIndex; i++)
		{
			String id = definesLayout.GetLayoutId(i);

			/* If the layout item doesn't match the user type */
			if(!definesLayout.ItemMatchesUserType(i, userType))
			{
				if(idTabMap.get(id) != null)
				{
					bRemoveLayout = true;
				}
			}
			else
			{
				if(idTabMap.get(id) == null)
				{
					bAddLayout = true;
				}
			}

			if(bAddLayout)
			{
				/* One or more local layout items are missing. Recreate all
				 * of the tabs from scratch. */
				rebuildTabs();
				break;
			}

			if(bRemoveLayout)
			{
				/* One or more local layout items need to be removed. Recreate all
				 * of the tabs from scratch. */
				rebuildTabs();
				break;
			}
		}

		tabsCreated = true;
	}

	private boolean createTabs(Context ctx, Bundle savedInstanceState)
	{
		LogUtil.d(TAG, "••••• createTabs •••••");
		long startTime = System.currentTimeMillis();

		RelativeLayout ll = new RelativeLayout(ctx, null, android.R.style.Theme_Black_NoTitleBar);

		definesLayout = new DefinesLayout();

		//  The maximum number of tabs depends on the screen width
		maxTabs = 5;
		int nItems = definesLayout.GetNumLayoutItems();

		bHighDensity = (EPUtility.getDensity() > 160);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int width = displaymetrics.widthPixels;

		// Up to 7 if wide screen
		if(width > EPUtility.DP(1000))
		{
			maxTabs = 7;
		}
		else
		{
			maxTabs = 5;
		}

		// This caps maxTabs at the number of layout items, so the "More" slot is only used when
		// items exceed the 5 or 7 slots.
		if(maxTabs > nItems)
		{
			maxTabs = nItems;
		}

		EPUtility.updateResolutionSetting();

		mTabHost = new TabHost(this.getContextThemeWrapper(), null);

		mTabHost.setOnTabChangedListener(this);

		mTabHost.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout mainLinearLayout = new LinearLayout(this);
		mainLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setGravity(Gravity.START);

		mBannerLayout = new LinearLayout(ctx);

		mBannerLayout.setBackgroundColor(App.data().defines().BANNER_COLOR);

		mBannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		mBannerImgView = new ImageView(ctx);

		WindowManager wm = getWindowManager();

		EPUtility.adjustAndSetBannerImage(this, mBannerImgView, mBannerLayout, wm);

		bannerHeight = mBannerImgView.getMinimumHeight();

		mBannerLayout.addView(mBannerImgView);

		mainLinearLayout.addView(mBannerLayout);

		LinearLayout idl = new LinearLayout(ctx);
		idl.setBackgroundColor(Color.DKGRAY);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
		idl.setLayoutParams(lp);
		mainLinearLayout.addView(idl);

		// With a single layout item, no TabHost is attached. Only the banner is shown, and the
		// item opens as its own activity.
		if(nItems == 1)
		{
			// Send a message to create the launch intent for the first definesLayout item.
			// Do it from a handler message so the call is only made after this method returns.
			singleTabHandler.sendMessage(new Message());
		}
		else
		{
			FrameLayout fl = new FrameLayout(this);
			fl.setBackgroundColor(Color.WHITE);

			// the tab content fill the layout.
			fl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

			fl.setId(android.R.id.tabcontent);

			mainLinearLayout.addView(fl);

			LinearLayout tabDivider = new LinearLayout(ctx);
			tabDivider.setBackgroundColor(ContextCompat.getColor(ctx, R.color.tab_above_divider_line));
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
			tabDivider.setLayoutParams(lp);
			mainLinearLayout.addView(tabDivider);

			// add TabWidget at the bottom of the main linear layout.
			TabWidget tw = new TabWidget(this.getContextThemeWrapper());
			tw.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			tw.setGravity(Gravity.BOTTOM);
			tw.setId(android.R.id.tabs);

			mainLinearLayout.addView(tw);
			mTabHost.addView(mainLinearLayout);

			// The LocalActivityManager must be created and dispatched before setup(), which
			// TabHost needs in order to host intent-based tab content.
			getLocalActivityManager().dispatchCreate(savedInstanceState);

			mTabHost.setup(getLocalActivityManager());

			// rebuildTabs needs the TabWidget (android.R.id.tabs) and the content frame
			// (android.R.id.tabcontent) already inside mTabHost, so it must run after setup().
			rebuildTabs();

			// select the current tag activity. This enables the activity to be loaded on app startup.
			mTabHost.setCurrentTab(curTab);
			lastActiveTab = curTab;

			ll.addView(mTabHost);
		}

		this.setContentView(ll);

		long stopTime = System.currentTimeMillis();
		LogUtil.sql(TAG, "MainTabsActivity::createTabs(" + (stopTime - startTime) + "ms)");

		return true;
	}

	/* Add tabs according to the contents of the Layout table. */
	public void rebuildTabs()
	{
		LogUtil.d(TAG, "••••• rebuildTabs •••••");
		tabIndexMap.clear();
		idTabMap.clear();

		/* Remove the existing tabs. */
		if(mTabHost.getTabWidget() != null)
		{
			mTabHost.clearAllTabs();
		}

		int nItems = definesLayout.GetNumLayoutItems();

		// In test mode, one extra item is inserted into the layout list before counting, so it
		// takes a tab position like any other item.
		if(App.data().defines().EP_APP_TESTMODE)
		{
			LogUtil.v(TAG, "Inserting test activity into tabs");

			definesLayout.InsertTestItem();
			nItems++;
		}

		LogUtil.v(TAG, "----------- Create Tabs ------------");
		for(int i = 0; i < maxTabs; i++)
		{
			LogUtil.v(TAG, "  tab(" + i + ") " + definesLayout.GetLayoutTitle(i));
		}

		LogUtil.v(TAG, "----------- More Tabs ------------");
		// This starts at maxTabs - 1 because that slot is replaced by "More" when the items
		// overflow. The logs above and here are for diagnostics only.
		for(int i = maxTabs - 1; i < nItems; i++)
		{
			LogUtil.v(TAG, "  tab(" + i + ") " + definesLayout.GetLayoutTitle(i));
		}

		String userType = "";
		UserProfile up = App.data().getUserProfile();

		// determine if we are logged in
		if(up.IsLoggedIn())
		{
			UserProfileItem upi = up.GetItem("user", "profile", "type");
			if(upi != null)
			{
				userType = upi.GetVal();
			}
		}

		String tabFileTitle;
		String tabLabelTitle;
		int tabIndex = 0;
		/*
		 * Iterate through the tabs to search for user type restriction. Set up additional
		 * indexing for instances where restriction is on. Otherwise the tabs use their usual
		 * indexing for the definesLayout array.
		 */
		for(int i = 0; i < nItems; i++)
		{
			/* Draw the last tab as a "More" tab if there are too many layout items for regular display */
			if(tabIndex == maxTabs - 1 && maxTabs != nItems)
			{
				tabFileTitle = "images/tab_more_sta_" + "b" + ((!bHighDensity) ? ".png" : "@2x.png");
				tabLabelTitle = EPLocal.getString(73); // "More";
				buildTab(this, mTabHost, tabFileTitle, tabLabelTitle, "more", i, true, true);
			}
			else if(definesLayout.ItemMatchesUserType(i, userType))
			{
				// Icon file
				tabFileTitle = "images/" + definesLayout.GetLayoutImg(i) + "_sta_" + "b" + ((!bHighDensity) ? ".png" : "@2x.png");
				tabLabelTitle = definesLayout.GetLayoutTitle(i);
				buildTab(this, mTabHost, tabFileTitle, tabLabelTitle, definesLayout.GetLayoutName(i), i, false, true);
			}
			else
			{
				continue;
			}

			tabIndexMap.put(tabIndex, i);
			String id = definesLayout.GetLayoutId(i);
			idTabMap.put(id, i);
			tabIndex++;

			/* Don't exceed the maximum number of possible tabs. Remember the layout
			 * index of the last tab shown. */
			if(tabIndex == maxTabs)
			{
				maxTabIndex = i;
				return;
			}
		}

		maxTabIndex = nItems - 1;
	}

	private void buildTab(Context ctx, TabHost tab, String strIcon, String strTitle, String strTag, int index, boolean bMore, boolean bBottomLabels)
	{
		LogUtil.d(TAG, "••••• buildTab: " + strTitle + " •••••");
		Drawable drwImage = null;
		Drawable drwImageTapped = null;

		Intent intent = null;

		// If the icon asset is missing, no tab is added at all, which shifts the positions of any
		// later tabs.
		Bitmap bitmapImage = EPUtility.CreateBitmapFromAssets(strIcon);

		if(bitmapImage != null)
		{
			drwImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapImage, EPUtility.DP(30), EPUtility.DP(30), true));
			((BitmapDrawable)drwImage).setTargetDensity(EPUtility.getDensity());
			drwImageTapped = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapImage, EPUtility.DP(30), EPUtility.DP(30), true));
			((BitmapDrawable)drwImageTapped).setTargetDensity(EPUtility.getDensity());
			PorterDuffColorFilter filter = new PorterDuffColorFilter(EPUtility.GetPrimaryColor(), PorterDuff.Mode.SRC_IN);
			((BitmapDrawable)drwImageTapped).setColorFilter(filter);

			if(bMore)
			{
				intent = new Intent(ctx, MoreActivity.class);
			}
			else
			{
				intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, index);
			}

			if(intent != null)
			{
				// a "root layout" is a tab handle attached to the root MainTabsActivity.
				// add a flag to this intent that indicates that this intent is being used as a root tab.
				intent.putExtra("root", true);
				intent.putExtra(TAB_IDX, index);
			}
			else
			{
				LogUtil.e(TAG, "Unable to create intent: " + index);
				strTitle = EPLocal.getString(275);
				drwImage = null;
			}

			View tabIndicator = createTabIndicator(this, strTitle, drwImage, drwImageTapped, bBottomLabels);

			// Put the tab on to the TabHost
			TabHost.TabSpec ts = tab.newTabSpec(strTag).setIndicator(tabIndicator).setContent(intent);
			try
			{
				tab.addTab(ts);
			}
			catch(Exception e)
			{
				LogUtil.d(TAG, "Exception: " + e.getLocalizedMessage());
			}
		}
		else
		{
			LogUtil.e(TAG, "Unable to get drawable resource for: " + strIcon);
		}
	}

	private static View createTabIndicator(Context ctx, String strLabel, Drawable drwIcon, Drawable drwIconFocused, boolean bLightTheme)
	{
		// Add normal and selected icons
		StateListDrawable iconStateDrawable = new StateListDrawable();
		iconStateDrawable.addState(new int[] { -android.R.attr.state_selected }, drwIcon);
		iconStateDrawable.addState(new int[] { android.R.attr.state_selected }, drwIconFocused);

		// add normal and selected state colors.
		int[][] states = new int[][] { new int[] { -android.R.attr.state_selected }, new int[] { android.R.attr.state_selected } };
		int[] colors = new int[]
		{ ContextCompat.getColor(ctx, R.color.tab_unselected_icontext_color), EPUtility.GetPrimaryColor() };
		ColorStateList csl = new ColorStateList(states, colors);

		int layoutId = bLightTheme ? R.layout.tabs_bg_light : R.layout.tabs_bg_dark;

		// The returned view holds a StateListDrawable and a ColorStateList keyed on
		// state_selected, so the icon and label switch between the neutral color and the primary
		// color as the tab is selected, with no extra code per tab change.
		View v = LayoutInflater.from(ctx).inflate(layoutId, null);

		ImageView ii = (ImageView)v.findViewById(R.id.tabsIcon);
		ii.setImageDrawable(iconStateDrawable);

		TextView tt = (TextView)v.findViewById(R.id.tabsText);
		tt.setText(strLabel);
		tt.setTextColor(csl);

		return v;
	}

	/**
	 * Switch to the selected tab
	 */
	public void setTab(int tabIndex)
	{
		if(mTabHost != null)
		{
			mTabHost.setCurrentTab(tabIndex);
		}
	}

	protected void switchToTab(int idx)
	{
		LogUtil.d(TAG, "••••• switchToTab: " + idx + " •••••");
		// Indexes below maxTabs - 1 are real tabs on the bar; the last slot and anything past it
		// sits behind the "More" tab, so those items are opened as a separate activity or, for an
		// http URL, in an external viewer. tabIndexMap only holds entries up to maxTabs - 1, so a
		// larger idx is used as the layout index directly.
		if(idx < maxTabs - 1)
		{
			// When this instance is hosted inside another MainTabsActivity, that parent switches
			// tabs; on the root instance getParent() returns null, so this instance switches its own.
			MainTabsActivity parentActivity = (getParent() instanceof MainTabsActivity) ? (MainTabsActivity)getParent() : this;
			parentActivity.setTab(idx);
		}
		else
		{
			Integer mapped = tabIndexMap.get(idx);
			int layoutIdx = (mapped != null) ? mapped : idx;
			String layoutURL = definesLayout.GetLayoutURL(layoutIdx);
			if(EPUtility.IsHTTP(layoutURL))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(layoutURL));
				startActivity(intent);
				return;
			}

			Intent myIntent = NorbeRaLaunchFactory.CreateLayoutIntent(this, layoutIdx);
			if(myIntent != null)
			{
				LogUtil.v(TAG, "onOptionsItemSelected");
				String url = definesLayout.GetLayoutURL(layoutIdx);
				if(url.length() > 0)
				{
					myIntent.putExtra("url", url);
				}
				startActivityForResult(myIntent, 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.d(TAG, "••••• anActivityResult: " + requestCode + " •••••");
		if(resultCode == EP_RESULT_RESTART)
		{
			// Restart the app as requested
			restartApp(true);
		}
		else if(resultCode >= EP_MENU_BUTTON)
		{
			// Result codes from 100 upward carry a tab index offset by 100, so a child returning
			// 102 asks for tab index 2. EP_RESULT_RESTART is checked first, so it never reaches this branch.
			switchToTab(resultCode - EP_MENU_BUTTON);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume()
	{
		LogUtil.d(TAG, "••••• onResume •••••");
		super.onResume();
		// Hosted tab activities get lifecycle calls only through the LocalActivityManager, so
		// resume and pause are forwarded here.
		getLocalActivityManager().dispatchResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getLocalActivityManager().dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// onDestroy of this root activity also shuts down the app-wide data.
		App.data().exit();
	}

	private synchronized LocalActivityManager getLocalActivityManager()
	{
		// This is created lazily on first use, so onCreate's dispatchCreate and setup share one
		// instance.
		if(mLocalActivityManager == null)
		{
			mLocalActivityManager = new LocalActivityManager(this, false);
		}
		return mLocalActivityManager;
	}

	private ContextThemeWrapper getContextThemeWrapper()
	{
		return new ContextThemeWrapper(this, android.R.style.Theme_NoTitleBar);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// This reads the field directly; it is null when the single-item path never called
		// getLocalActivityManager.
		Activity activity = mLocalActivityManager.getActivity(mTabHost.getCurrentTabTag());

		if(activity != null)
		{
			activity.onConfigurationChanged(newConfig);
		}
	}

	/*
	 * Determines if the end of the event is at least 45 days old
	 */
	private boolean isFortyFiveDaysOld()
	{
		long time1 = EPUtility.GetTimeMs(App.data().getDefine("EP_STOP_DATE") + " 00:00:00");
		long time2 = System.currentTimeMillis();
		// This gives whole days since midnight of the stop date, truncated toward zero. For
		// example, 45.9 days gives 45, and a future stop date gives a negative value.
		long diff  = (time2 - time1) / (24 * 60 * 60 * 1000);

		LogUtil.d(TAG, "Days since end of event: " + diff);

		return (diff >= 45);
	}

	/*
	 * Method to prompt and return to shell for 45 day old events
	 */
	private void fortyFiveDayOldPrompt()
	{
		LogUtil.d(TAG, "Presenting 45 day dialog...");
		AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		builder.setTitle(EPLocal.getString(590));
		builder.setMessage(EPLocal.getString(591));
		builder.setPositiveButton(EPLocal.getString(588), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// remember the prompt and transition to the event parent URN
				dialog.dismiss();
				SettingsUtil.setSettingBool(LIFECYCLE_PREFS, App.data().getCurrentConfid() + FORTYFIVEDAYPROMPTPREF, true);
				NorbeRaLaunchFactory.LaunchURN(MainTabsActivity.this, "urn:norbera:all:event:parent:");
			}
		});

		builder.setNegativeButton(EPLocal.getString(589), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				SettingsUtil.setSettingBool(LIFECYCLE_PREFS, App.data().getCurrentConfid() + FORTYFIVEDAYPROMPTPREF, true);
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
