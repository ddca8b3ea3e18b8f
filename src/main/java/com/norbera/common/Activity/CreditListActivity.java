/*
 * Lists credits through a CreditAdapter over a CreditDataSource, both created on first use. The
 * table and table name are taken from the data source's first table. No filter lists are supplied,
 * so the filter drawer is closed and locked. The action bar becomes a fixed-height login prompt
 * that hides once the user is logged in. The data source is paused along with the activity, and an
 * empty result shows a dialog.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.norbera.common.Adapter.CreditAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.CreditDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.List;

public class CreditListActivity extends EPListActivity {

	private static final String TAG = "CreditListActivity";

	@Override
	protected String getActivityTitle() {
		// The title comes from the "title" extra, with a caption override defaulting to "Credits"
		// as fallback, and it is cached in mTitle after the first call.
		if ((mTitle == null) || mTitle.equals("")) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mTitle = extras.getString("title");
			}

			if ((mTitle == null) || mTitle.equals("")) {
				mTitle = EPUtility.CaptionOverride("EP_CREDIT_TRACKING_CAPTION", "Credits");
			}
		}

		return mTitle;
	}

	@Override
	protected EPTable getTable() {
		// Both this method and getTableName read index 0 of the data source.
		return getDataSource().getTable(0);
	}

	@Override
	protected String getTableName() {
		return getDataSource().getTableName(0);
	}

	@Override
	protected synchronized CreditAdapter getExpListAdapter() {
		// The getters are synchronized, so the adapter and the data source are each created only
		// once.
		if (mExpListAdapter == null) {
			mExpListAdapter = new CreditAdapter(this, getDataSource());
		}

		return (CreditAdapter) mExpListAdapter;
	}

	@Override
	protected synchronized CreditDataSource getDataSource() {
		if (mDataSource == null) {
			mDataSource = CreditDataSource.create(this, mUrn, this);
		}

		return (CreditDataSource) mDataSource;
	}

	@Override
	public boolean isActionBarHidden() {
		// The bar hides only when it exists and the user is logged in. Before mActionBar is set,
		// this returns false.
		return (mActionBar != null) && (App.data().getUserProfile().IsLoggedIn());
	}

	@Override
	public String getActionBarIcon() {
		return "button_login_xml";
	}

	@Override
	public String getActionBarTitleText() {
		return "";
	}

	@Override
	public String getActionBarText() {
		return "";
	}

	@Override
	public String getActionBarCenterText() {
		return EPLocal.getString(136);
	}

	@Override
	public void onActionBarClick() {
		// Clicks do nothing once the user is logged in.
		if (!App.data().getUserProfile().IsLoggedIn()) {
			NorbeRaLaunchFactory.LaunchEPWebActivity(CreditListActivity.this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
		}
	}

	@Override
	public List<FilterItem> setupPrimaryFilters() {
		return null;
	}

	@Override
	public List<FilterItem> setupMyFilters() {
		return null;
	}

	@Override
	public List<FilterItem> setupMenuFilters() {
		return null;
	}

	@Override
	protected void updateFilterButton() {
		// Runs whenever the parent updates the filter button. It closes the drawer and locks it
		// shut, so a swipe cannot open it.
		closeFilterDrawer();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	protected void onPause() {
		// The data source is paused before super.onPause.
		getDataSource().onPause();
		super.onPause();
	}

	@Override
	public void onDataEmpty() {
		ShowDialog("", EPLocal.getString(235), false);
	}

	@Override
	public int getActionBarHeight() {
		return 50;
	}
}
