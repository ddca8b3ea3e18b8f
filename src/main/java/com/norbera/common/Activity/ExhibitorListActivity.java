/*
 * Shows the list screen for exhibitors by plugging exhibitor-specific parts into EPListActivity.
 * The table, data source and adapter are each built on first request and cached in inherited
 * fields, and the adapter reads from the same cached data source. The title comes from the launch
 * extras or falls back to a caption override. Filters and full search appear unless the URN points
 * at a single exhibitor by id. Two "my" filters, "like" and "note", are offered.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.Adapter.ExhibitorAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.ExhibitorDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.R;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorListActivity extends EPListActivity {
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getActivityTitle() {
		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mTitle = extras.getString("title");;
		}
		if (mTitle == null){
			mTitle = "";
		}
		// An empty title, whether missing from the extras or passed as "", falls back to the
		// exhibitor caption that EPUtility.CaptionOverride picks, using a localized default.
		if (mTitle.equals("")) {
			mTitle = EPUtility.CaptionOverride("EP_CAPTION_EXHIBITOR", EPLocal.getString(45));
		}
		
		return mTitle;
	}

	@Override
	protected ExhibitorTable getTable() {
		// Created on first call and kept in the inherited field, so later calls return the same
		// instance; the cast expects the table registered under "exhibitors" to be an
		// ExhibitorTable.
		if (mTable == null) {
			mTable = App.data().getTable(getTableName());
		}
		return (ExhibitorTable)mTable;
	}

	@Override
	protected String getTableName() {
		return "exhibitors";
	}

	@Override
	protected ExhibitorDataSource getDataSource() {
		if (mDataSource == null) {
			mDataSource = ExhibitorDataSource.create(this, mUrn, this);
		}
		return (ExhibitorDataSource)mDataSource;
	}

	@Override
	protected ExhibitorAdapter getExpListAdapter() {
		if (mExpListAdapter == null) {
			mExpListAdapter = new ExhibitorAdapter(this, this.getDataSource());
		}
		return (ExhibitorAdapter)mExpListAdapter;
	}
	
	@Override
	protected boolean ShowFilters() {
		final ArrayList<String> richUrns = new ArrayList<>();
		final String[] table = new String[1];
		final String[] act = new String[1];
		// Filters are hidden only when mUrn parses and names the exhibitors table with the id
		// action, as in urn:norbera:confid:exhibitors:id:1234; a failed parse, another table or
		// another action shows them.
		if (!EPUtility.ParseURNForTypeAndActivity(mUrn, table, act, richUrns) || !table[0].equals("exhibitors") || !act[0].equals("id")) {
			return true;
		}
		return false;
	}

	@Override
    protected boolean showFullSearch() {
    	return ShowFilters();
    }

	@Override
	public boolean isPrefilterBarHidden() {
		return true;
	}

	@Override
	public List<FilterItem> setupMyFilters() {
		final List<FilterItem> filterMyList = new ArrayList<>();
		filterMyList.add(new FilterItem("like", EPLocal.getString(556), R.drawable.menu_star, R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
		filterMyList.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note, R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
		return filterMyList;
	}

	@Override
	public List<FilterItem> setupMenuFilters() {
		return null;
	}

	@Override
	public List<FilterItem> setupPrimaryFilters() {
		return null;
	}

	@Override
	public void onDataEmpty() {
		// While the data source is auto-searching, an empty result gets no dialog; otherwise
		// ShowDialog is called with bCloseActivity false, so the screen stays open.
		if (getDataSource().getAutoSearching()) {
			return;
		}
		ShowDialog(EPLocal.getString(77), EPLocal.getString(236), false);
	}
}
