/*
 * Abstract detail screen built on the list activity. Before creation it reads tid, url, title and
 * searchterm from the intent extras. It turns off filters, search, popover and collapsible groups,
 * keeping only the credit filter when its define is "true". On every resume it records a view of
 * the item in the user profile.
 */
package com.norbera.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.LogUtil;

public abstract class EPBaseDetailActivity extends EPBaseListActivity {

	private static final String TAG = "EPBaseDetailActivity";

	/**
	 * Only mSearchTerm starts as "". mTid and mUrn stay null until BeforeActivityCreated reads the
	 * extras.
	 */
	protected String mTid, mUrn, mSearchTerm = "";

	@Override
	protected boolean BeforeActivityCreated(Bundle bundle) {
		// Any failure, such as having no extras at all, is logged, and creation still continues
		// with whatever fields were set.
		try {
			Bundle b = getIntent().getExtras();
			mTid = b.getString("tid");

			mUrn = b.getString("url");
			if (mUrn == null)
				mUrn = "";

			// A missing title or searchterm leaves mTitle or mSearchTerm unchanged.
			String title = b.getString("title");
			if (null != title) {
				mTitle = title;
			}

			String searchTerm = b.getString("searchterm");
			if (null != searchTerm) {
				mSearchTerm = searchTerm;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
		}
		return true;
	}

	@Override
	protected View EmptyView() {
		return null;
	}

	@Override
	protected boolean CreateList(Context context) {
		// The transparent selector removes the press highlight from rows. It is skipped when the
		// superclass built no list view.
		final boolean ret = super.CreateList(context);
		if (expListView != null) {
			expListView.setSelector(android.R.color.transparent);
		}
		return ret;
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated() {
		return true;
	}

	@Override
	protected boolean showDateFilterOption() {
		return false;
	}

	@Override
	protected boolean showScheduleFilterOption() {
		return false;
	}

	@Override
	protected boolean showQuickSearch() {
		return false;
	}

	@Override
	protected boolean showFullSearch() {
		return false;
	}

	@Override
	protected boolean showCreditFilterOption() {
		// Only the exact string "true" enables the credit filter.
		return App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true");
	}

	@Override
	protected boolean showMyProfileFilterOption() {
		return false;
	}

	@Override
	protected boolean showEmailFilterOption() {
		return false;
	}

	@Override
	protected boolean HasHandler() {
		return false;
	}

	@Override
	protected DefinesView SetHandler(DefinesView view) {
		return null;
	}

	@Override
	protected boolean focusOnSearch() {
		return false;
	}

	@Override
	protected boolean allowCollapsibleGroups() {
		return false;
	}

	@Override
	protected String pinnedGroupViewTitle() {
		return null;
	}

	@Override
	protected boolean hasPopover() {
		return false;
	}

	/**
	 * Marking runs on every resume, so returning to the screen counts as another view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MarkViewed();
	}

	/**
	 * Increments the profile's "privt" view counter for this table and tid, and only when both are
	 * non-empty.
	 */
	public void MarkViewed() {
		UserProfile pf = App.data().getUserProfile();
		String todo = "privt";
		if (getTableName() != null && !getTableName().equals("") && mTid != null && !mTid.equals(""))
			UserProfileHelper.incrementViewed(pf, todo, getTableName(), mTid);
	}
}
