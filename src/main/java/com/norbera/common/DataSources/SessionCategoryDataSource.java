/*
 * Lists agenda sessions of one category grouped by date: init stores the category, applyFilters
 * adds it as the categoryid selector, and buildIdList then builds one id list per non-empty date.
 * The date selector is cleared at the start of each build so all dates of the category are read
 * before each is applied in turn. Each date's list is ordered by start time, then by title and
 * session number in the order the EP_SESSION_ORDERING define picks.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;

import java.util.ArrayList;

// *****************************************************
public class SessionCategoryDataSource extends SessionDataSource {

	private ArrayList<String> mDateArray = new ArrayList<String>();
	private String mCategory = "";
	
	protected SessionCategoryDataSource(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface) {
		super(context, listName, epFilterDataSourceInterface);
	}
	
	public static SessionCategoryDataSource create(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface, String category) {
		SessionCategoryDataSource sessionCategoryDataSource = new SessionCategoryDataSource(context, listName, epFilterDataSourceInterface);
		sessionCategoryDataSource.init(category);
		return sessionCategoryDataSource;
	}
	
	// *****************************************************
	public void init(String category) {
		mCategory = category;

		// The category selector must be in place before the ids are built.
		applyFilters();
		buildIdList();
	}
	
	// *****************************************************
	@Override
	public void buildIdList() {
		getSelectorSet().Clear("date");

		SetShowSubsessions();
		mIdListList.clear();

		// With a where-in list the parent selector is cleared and the table limited to those ids.
		if (mWhereInList.size() > 0) {
			getSelectorSet().Clear("parent");

			getTable(0).setWhereIn(mWhereInList);
		}
		
		// Cached results are cleared so the date values and id lists follow the current selectors.
		getTable(0).ClearCachedResults();

		ArrayList<String> dateArray = getTable(0).getValueListFromCurrentSelectors("date");

		mDateArray = new ArrayList<String>();

		// Null and empty dates are dropped so they produce no group.
		for (int i = 0; i < dateArray.size(); i++) {
			if (dateArray.get(i) != null && !dateArray.get(i).equals(""))
				mDateArray.add(dateArray.get(i));
		}
		
		// one id list per date
		for (int i = 0, dayIdx = 0; i < mDateArray.size(); i++) {
			getTable(0).clearTableData();
			getSelectorSet().Add("date", mDateArray.get(i));
			String secondField = "title";
			String thirdField = "sessnum";
			// Session number sorts before title unless the define equals "Title".
			if ( !App.data().getDefine("EP_SESSION_ORDERING").equals("Title") ) {
				secondField = "sessnum";
				thirdField = "title";
			}
			ArrayList<String> list = getTable(0).GetIdListBlankLast("start", secondField, thirdField);

			ArrayList<String> array = new ArrayList<String>();
			mIdListList.add(array);
			
			for(int j=0; j<list.size(); j++){
				mIdListList.get(dayIdx).add(list.get(j));
			}
			// dayIdx moves with i, so the list at index i belongs to the date at index i of
			// mDateArray.
			dayIdx++;
		}
	}

	/**
	 * Reporting no active filters makes SetShowSubsessions clear the parent selector during
	 * buildIdList.
	 */
	@Override
	public boolean filtersActive() {
		return false; // still only filtered by category	
	}

	@Override
	protected void applyFilters() {
		getSelectorSet().Add("categoryid", mCategory);
	}
	

}
