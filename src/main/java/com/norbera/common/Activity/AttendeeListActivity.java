/*
 * Specializes the speaker list to show members from the "members" table, through an
 * AttendeeDataSource that is created on first use. Whether the list may be shown depends on app
 * defines and login state. When no filters are active, the action bar serves as a login prompt if
 * IsPeerFinder() is true. When filters are active, the action bar methods defer to the parent. The
 * title comes from the intent's "title" extra, with a localized caption as fallback.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.App;
import com.norbera.common.DataSources.AttendeeDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;

public class AttendeeListActivity extends SpeakerListActivity {
	private static final String TAG = "AttendeeListActivity";

	@Override
	public String getTableName() { return "members"; }

	@Override
	protected boolean canDisplay() {
		// Any one condition is enough. Only an exact "false" for EP_BLOCK_ATTENDEES counts as
		// unblocked, while the profile define matters only when it is exactly "true".
		return (App.data().getDefine("EP_BLOCK_ATTENDEES").equals("false")) || (!App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) || (App.data().getUserProfile().IsLoggedIn());
	}

	@Override
	public AttendeeDataSource getDataSource() {
		// Created once and cached in mDataSource. The cast below assumes no other data source type
		// was stored there.
		if (mDataSource == null) {
			mDataSource = AttendeeDataSource.create(this, mUrn, this);
		}

		return (AttendeeDataSource) mDataSource;
	}

	@Override
	protected String getActivityTitle() {
		// The title is resolved once and then cached in mTitle.
		if ((mTitle == null) || mTitle.equals("")) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mTitle = extras.getString("title");
			}

			// A missing extra and an empty string both fall back to the caption.
			if ((mTitle == null) || mTitle.equals("")) {
				mTitle = EPUtility.CaptionOverride("EP_CAPTION_MEMBER", EPLocal.getString(60));
			}
		}

		return mTitle;
	}

	@Override
	public List<FilterItem> setupMenuFilters() {
		// The "myprofile" item appears only when both conditions hold. Otherwise null means there
		// are no menu filters.
		if (IsPeerFinder() && App.data().getDefine("EP_USER_PROFILE_EDIT").equals("true")) {
			ArrayList<FilterItem> filterList = new ArrayList<FilterItem>();

			filterList.add(new FilterItem("myprofile", EPLocal.getString(294), R.drawable.menu_profile, FilterItem.Type.MENU));

			return filterList;
		}

		return null;
	}

	@Override
	public boolean isActionBarHidden() {
		// Active filters force the bar visible. Otherwise it shows only when IsPeerFinder() is
		// true and the user is logged out.
		if (getDataSource().filtersActive()) return false;

		return (!IsPeerFinder()) || (App.data().getUserProfile().IsLoggedIn());
	}

	@Override
	public String getActionBarTitleText() {
		if (getDataSource().filtersActive()) return super.getActionBarTitleText();

		return "";
	}

	@Override
	public String getActionBarCenterText() {
		if (getDataSource().filtersActive()) return "";

		return EPLocal.getString(136);
	}

	@Override
	public void onActionBarClick() {
		// This uses the same filtersActive split as the title methods: with filters active the
		// parent handles the click, otherwise peer-finder mode opens login and refreshes the bar.
		if (getDataSource().filtersActive()) {
			super.onActionBarClick();
		} else {
			if (IsPeerFinder()) {
				NorbeRaLaunchFactory.LaunchEPWebActivity(AttendeeListActivity.this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
				mActionBar.UpdateActionBar();
			}
		}
	}

	@Override
	protected boolean buildIdListOnResume() {
		// The id list is rebuilt on resume only when no stored list state exists.
		if (storeListState == null) return true;
		return false;
	}
}
