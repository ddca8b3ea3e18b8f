/*
 * Lists agenda sessions of one day between a start and stop time, optionally limited to given
 * categories, by computing the matching ids once in setupPreFilters and storing them in
 * mWhereInList. It installs a fresh AgendaSelectorSet override and stores no settings, so the view
 * starts from an empty override selector set. Pre-filters are reported hidden and ShowAllResults
 * is false.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Table.AgendaTable;

import java.util.HashMap;

// *****************************************************
public class SessionDayTimeDataSource extends SessionTabDataSource {

	private String mDay;
	private String[] mCategoryList;
	private String mStart;
	private String mStop;
	
	public static SessionDayTimeDataSource create(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface, String day, String[] categoryList, String start, String stop) {
		SessionDayTimeDataSource dataSource = new SessionDayTimeDataSource(context, listName, epFilterDataSourceInterface, day, categoryList, start, stop);
		// init runs only after the constructor has stored day, categories and time range, so setup
		// started from it sees them.
		dataSource.init();
		return dataSource; 
	}
	
	protected SessionDayTimeDataSource(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface, String day, String[] categoryList, String start, String stop) {
		super(context, listName, epFilterDataSourceInterface);
		
		mDay = day;
		mCategoryList = categoryList;
		mStart = start;
		mStop = stop;
	}
	
	// *****************************************************
	@Override
	protected void setupPreFilters() {
		// The where-in list is emptied here and refilled by SearchTimeIds at the end of this
		// method.
		bUseWhereIn = true;
		mWhereInList.clear();
		getTable(0).clearWhereIn();
		
		mPrefilterMap = new HashMap<>();
		mPreFilterHidden = true;

		getTable(0).clearOverrideSelectorSet();
		bStoreSettings = false;
		bUseOverrideSelectorSet = true;
		mOverrideSelectorSet[0] = new AgendaSelectorSet();
		getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
		
		
		AgendaTable table = (AgendaTable)App.data().getTable("agenda");
		
		// An active primary filter clears the parent selector; otherwise an empty parent selector
		// is added.
		FilterItem item = getActivePrimaryFilter();
		if (item != null) {
			table.clearSelector("parent");
		}
		else{
			table.AddSelector("parent", "");
		}
		
		// join the categories with ';'
		String catStr = "";
		String curCat = table.getCurrentSelectorSet().GetValue("categoryid");

		// Categories {"12","15"} join to "12;15"; the selector is added only when no categoryid
		// selector is already current.
		if (mCategoryList != null) {
			if (mCategoryList[0] != null) {
				for (int i = 0; i < mCategoryList.length; i++) {
					if (i != 0)
						catStr += ";";
					catStr += mCategoryList[i];
				}
				if (curCat.length() == 0)
					table.AddSelector("categoryid", catStr);
			}
			// With no categories and no current category, the category selector is cleared.
			if (catStr.length() == 0 && curCat.length() == 0)
				table.clearSelector("categoryid");
		}
		
		String secondField = "title";
		String thirdField = "sessnum";
		// Session number sorts before title unless EP_SESSION_ORDERING equals "Title".
		if ( !App.data().getDefine("EP_SESSION_ORDERING").equals("Title") ) {
			secondField = "sessnum";
			thirdField = "title";
		}

		// Fills mWhereInList with the day's session ids between start and stop, ordered by start
		// and the two fields above.
		table.SearchTimeIds(mDay, mStart, mStop, "start", secondField, thirdField, mWhereInList, true);
		// The category selector is removed after the search so later queries on the table are not
		// limited by it.
		table.clearSelector("categoryid");

		int cnt = mWhereInList.size();
	}

	// *****************************************************
	@Override
	protected boolean ShowAllResults() {
		return false;
	}
	
	@Override
	public boolean preFiltersHidden() {
		return true;
	}

}
