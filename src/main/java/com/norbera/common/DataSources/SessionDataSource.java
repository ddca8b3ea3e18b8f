/*
 * Agenda-only data source: every table index names "agenda", and selectors come from the table's
 * global selector set or, when bUseOverrideSelectorSet is set, from a private AgendaSelectorSet.
 * ResetDataBasedOnUrn reads mUrn to switch mode: showing all categories of a day, listing given
 * ids, listing the user's schedule or credit entries through mWhereInList, or loading filter
 * selectors from the URN. SetShowSubsessions then uses the id mode and filtersActive to clear or
 * set the parent selector.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.SelectorSet;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

// *****************************************************
public class SessionDataSource extends EPFilterDataSource {

	private boolean bIdList = false;
	
	protected SessionDataSource(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface) {
		super(context, listName, epFilterDataSourceInterface);
	}

	/**
	 * Returned by getSelectorSet only while bUseOverrideSelectorSet is set; filter URNs initialise
	 * it.
	 */
	private AgendaSelectorSet selectorSet = new AgendaSelectorSet();
	
	
	public static SessionDataSource create(Context context, String listName, EPFilterDataSourceInterface epFilterDataSourceInterface) {
		SessionDataSource dataSource = new SessionDataSource(context, listName, epFilterDataSourceInterface);
		dataSource.init();
		return dataSource; 
	}

	@Override
	public String getTableName(int index) {
		return "agenda";
	}
	
	public SelectorSet getSelectorSet() {
		if (bUseOverrideSelectorSet) 
			return selectorSet;
		else
			return getTable(0).getGlobalSelectorSet();
	}

	// ***************************************************
	// allow subsession display if no filter is active
	public void SetShowSubsessions() {
		// Id-list mode or no active filter clears the parent selector; otherwise an empty parent
		// selector is added.
		if (bIdList) {
			getSelectorSet().Clear("parent");
		} else if (!filtersActive()) {
			getSelectorSet().Clear("parent");
		} else {
			getSelectorSet().Add("parent", "");
		}
	}

	// ***************************************************
	public void ResetDataBasedOnUrn() {
//	urn might be a day or a track
		ArrayList<String> aList = new ArrayList<String>();
		String[] table = new String[1];
		String[] activity = new String[1];

		// table[0] and activity[0] receive the parsed type and activity, aList the remaining
		// values.
		if ( EPUtility.ParseURNForTypeAndActivity(mUrn, table, activity, aList) ) {
			if (table[0].equals("agenda") && activity[0].equals("day") ) {
				// Only the "all" day value clears the category selector; any other day changes
				// nothing here.
				String selector = aList.size() > 0 ? aList.get(0) : "";
				if ( selector.length() > 0 ) {
					if ( selector.equals("all") ) {
						getSelectorSet().Clear("categoryid");
					}
				}
			} else if (table[0].equals("agenda") && activity[0].equals("id") && aList.size() > 0 ) {
				// Id mode lists exactly the URN's ids through mWhereInList and uses the override
				// selector set.
				bIdList = true;
				bUseOverrideSelectorSet = true;
				mWhereInList.clear();
				for(int i=0; i<aList.size(); i++)
					mWhereInList.add(aList.get(i));

			} else if (table[0].equals("agenda") && activity[0].equals("schedule") ) {
				ArrayList<String> schedList = new ArrayList<String>(); 
				// The schedule and credit branches replace mWhereInList with a new list from the
				// user profile rather than filling the old one.
				App.data().getUserProfile().GetFieldArrayFromType("agenda", "schedule", schedList);
				mWhereInList = schedList; 
				int sCount = mWhereInList.size(); 
			} else if ( EPUtility.ParseURN(mUrn, "agenda", "credit", aList) ) {
				// The credit check parses the URN again and is reached only when the earlier
				// branches do not match.
				ArrayList<String> credlist = new ArrayList<String>(); 
				App.data().getUserProfile().GetFieldArrayFromType("agenda", "credit", credlist);
				mWhereInList = credlist; 
				int cCount = mWhereInList.size(); 
			} else if (table[0].equals("agenda") && activity[0].equals("filter") ) {
				bUseOverrideSelectorSet = true;
				// The override set takes its selectors from the URN, limited to the table's
				// filterable fields.
				selectorSet.initWithURN(mUrn, getTable(0).filterableFieldList());
			}
		}
	}
	
	// *****************************************************
	public void clearSessions() {
		// Inner lists are cleared before the outer one, so lists handed out earlier also become
		// empty.
		for(int i=0; i<mIdListList.size(); i++)
			mIdListList.get(i).clear();
		mIdListList.clear();
	}
	
	

	@Override
	protected String getIdListQuery() {
		
		return null;
	}

	// *****************************************************
	@Override
	protected void applyFilters() {
	}
	
}
