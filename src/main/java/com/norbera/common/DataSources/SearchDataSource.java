/*
 * Runs a global keyword search across a fixed set of content tables, keeping one id list, title,
 * ts list and result limit per table, all addressed by the same index. A non-blank term is split
 * into plain, required (quoted) and excluded words, then the tables are searched one at a time
 * through mSearchHandler. Each message searches the table whose index is msg.what and, during a
 * full pass, queues the next index 10 ms later. A table first tries the data index and falls back
 * to its own table search when that returns no ids. The per-table lists are built by addTables via
 * applyFilters, so onPause and the search paths need that to have run.
 */
package com.norbera.common.DataSources;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.Toast;

import com.norbera.common.Adapter.SearchAdapter;
import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// *****************************************************
public class SearchDataSource extends EPFilterDataSource {
	
	/**
	 * Starting per-table result limit; resetSearchParameters puts every table back to it before
	 * each new search.
	 */
	private static final int MAX_NUMBER_RESULTS = 10;
	
	/**
	 * One list per table, filled with ts values by the user-profile lookup in
	 * retrieveWhereInListForFilterState alongside mWhereInList.
	 */
	private ArrayList<ArrayList<String>>	mTsListList							= new ArrayList<ArrayList<String>>();
	
	// searched one table at a time
	private ArrayList<String>				mTableList;
	/**
	 * Table queried by the fallback search for the matching mTableList entry; the two differ only
	 * for custom, which is searched through customsrch.
	 */
	private ArrayList<String>				mTableSearchList;
	private ArrayList<String>				mTitleList;
	/**
	 * Per-table limit passed to the searches; after each search it becomes the list size, or the
	 * size plus one when fewer ids came back, so a limit above the size shows the table ran out of
	 * matches.
	 */
	private ArrayList<Integer>				mMaxList;
	/**
	 * True only while the chained pass over all tables runs; it decides whether
	 * runSearchTableComplete moves on to the next table or ends a single-table search.
	 */
	private boolean							bPerformingAllIndexSearch			= false;
	private String							mInitWithSearch						= "";

	private String							mSearchTerm							= "";
	/**
	 * Last parsed term; prepSearch skips rescanning when the term is unchanged and reuses the
	 * earlier word lists.
	 */
	private String							mLastSearchTerm						= "";

	/**
	 * Filled by scanSearchTerm: plain words, quoted phrases as required words, and words prefixed
	 * with '-' as excluded words.
	 */
	private ArrayList<String>				mFindList							= new ArrayList<String>();
	private ArrayList<String>				mRequiredList						= new ArrayList<String>();
	private ArrayList<String>				mExcludeList						= new ArrayList<String>();
	
	/**
	 * Set when the term held a quoted phrase; it turns off exact matching in the data-index
	 * search.
	 */
	private boolean							bFoundQuotedString					= false;
	
	// for tracking search results
	private SparseArray<Integer> mNumResultsArray = new SparseArray<Integer>();
	
	/**
	 * Receives the activity-indicator and list-refresh calls as each table is searched.
	 */
	private SearchAdapter.SearchInterface mSearchInterface;

	
	protected SearchDataSource(Context context, String listName, SearchAdapter.SearchInterface searchInterface, EPFilterDataSourceInterface epFilterDataSourceInterface) {
		super(context, listName, epFilterDataSourceInterface);
		mSearchInterface = searchInterface;
	}
	
	/**
	 * Builds the source and runs the base class init() before handing it out.
	 */
	public static SearchDataSource create(Context context, String listName, SearchAdapter.SearchInterface searchInterface, EPFilterDataSourceInterface epFilterDataSourceInterface) {
		SearchDataSource searchDataSource = new SearchDataSource(context, listName, searchInterface, epFilterDataSourceInterface);
		searchDataSource.init();
		return searchDataSource;
	}

	// ***************************************************
	@Override
	public void onPause() {
		// Clears the where-in restrictions on every search table; mTableList must already have
		// been built by addTables.
		super.onPause();
		for (int i = 0; i < mTableList.size(); i++) {
			EPTable table = App.data().getTable(mTableList.get(i));
			table.clearWhereIn();
			table.clearAdditionalWhereIn();
		}
	}
	
	// ***************************************************
	@Override
	public String getTableName(int index) {
		// An out-of-range index, or a call before the tables are built, gives an empty name.
		if (mTableList != null && mTableList.size() > index)
			return mTableList.get(index);
		return "";
	}

	// ***************************************************
	@Override
	public TableData getTableData(int index, int position) {
		ArrayList<String> altTableList = new ArrayList<String>();
		String tableName = getTableName(index);
		// Only agenda passes an extra "categoryid" entry in the alternate table list to the base
		// lookup.
		if (getTableName(index).equals("agenda")) {
			altTableList.add("categoryid");
		}

		return super.getTableData(index, position, altTableList);
	}

	// ***************************************************
	@Override
	protected void applyFilters() {
		// Search uses no filter selectors here; applying filters only builds the per-table lists.
		addTables();
	}
	
	// ***************************************************
	public int GetNumSections() {
		// Counts only tables holding at least one id, so empty tables add no section.
		int count = 0;
		for (int i = 0; i < mIdListList.size(); i++)
			if (mIdListList.get(i).size() > 0)
				++count;
		return count;
	}

	// *****************************************************
	@Override
	protected String getIdListQuery() {
		return null;
	}
	
	@Override
	protected List<FilterItem> setupSecondaryFilters() {
		return null;
	}
	
	// *****************************************************
	private void addTables() {
		if (mTableList == null)
			mTableList = new ArrayList<String>();
		if (mTableSearchList == null)
			mTableSearchList = new ArrayList<String>();
		
		// Tables are added only while the list is empty, so repeated calls leave every per-table
		// list as it is.
		if (mTableList.size() == 0) {
			DefinesLayout dl = null;
			if (App.getManifest() != null && App.getManifest().getDatabase() != null)
			 dl = App.data().GetDefinesLayout();

			if (mTitleList == null)
				mTitleList = new ArrayList<String>();
			
			// The call order fixes each table's index: 0 speakers, 1 agenda, 2 media, 3
			// exhibitors, 4 custom, 5 mediaext.
			addSpeakers();
			addAgenda(dl);
			addMedia();
			addExhibitors();
			addCustom();
			addJournal();

			// one id list, ts list and result limit per table
			mIdListList = new ArrayList<>();
			for (int i = 0; i < mTableList.size(); i++)
				mIdListList.add(new ArrayList<String>());
			mTsListList = new ArrayList<ArrayList<String>>();
			for(int i=0; i<mTableList.size(); i++)
				mTsListList.add(new ArrayList<String>());

			// mMaxList is appended to, not reset, so it stays aligned with mTableList only because
			// this block runs once.
			if (mMaxList == null)
				mMaxList = new ArrayList<Integer>();
			for(int i=0; i<mTableList.size(); i++)
				mMaxList.add(MAX_NUMBER_RESULTS);
		}
	}
	
	// *****************************************************
	void addAgenda(DefinesLayout dl) {
		mTableList.add("agenda");
		mTableSearchList.add("agenda");
		String title = "";
		if (dl != null)
			title = dl.GetLayoutTitleFromActivityName("Agenda");
		// Falls back to localized string 91 when the layout gives no title or the title "Program".
		if (title.equals("") || title.equals("Program"))
			title = EPLocal.getString(91);
		mTitleList.add(title);
	}
	
	// *****************************************************
	private void addSpeakers() {
		mTableList.add("speakers");
		mTableSearchList.add("speakers");
		String title = App.data().defines().getActivityTitle("Speakers");
		mTitleList.add(title);
	}
	
	// *****************************************************
	private void addExhibitors() {
		mTableList.add("exhibitors");
		mTableSearchList.add("exhibitors");
		String title = App.data().defines().getActivityTitle("Expo");
		mTitleList.add(title);
	}

	// *****************************************************
	private void addMedia() {
		mTableList.add("media");
		mTableSearchList.add("media");
		String title = App.data().defines().getActivityTitle("Media");
		mTitleList.add(title);
	}

	// *****************************************************
	private void addMembers() {
		mTableList.add("members");
		mTableSearchList.add("members");
		String title = App.data().defines().getActivityTitle("Members");
		mTitleList.add(title);
	}

	// *****************************************************
	private void addCustom() {
		mTableList.add("custom");
		mTableSearchList.add("customsrch");
		String title = App.data().defines().getActivityTitle("Custom");
		mTitleList.add(title);
	}

	// *****************************************************
	private void addJournal() {
		mTableList.add("mediaext");
		mTableSearchList.add("mediaext");
		mTitleList.add("Articles");
	}

	// *****************************************************
	public void setInitialSearch(String s) {
		mInitWithSearch = s;
	}
	
	// *****************************************************
	@Override
	public void setSearchTerm(String term) {
		// A new term also clears the per-table counts that trackSearch totals.
		mSearchTerm = term;
		mNumResultsArray.clear();
	}
	
	// *****************************************************
	public String getSearchTerm() {
		return mSearchTerm;
	}
	
	// *****************************************************
	@Override
	public void buildIdList() {
		// The where-in list is cleared first; a blank or whitespace-only term runs no search and
		// leaves the id lists as they are.
		clearWhereInList();
		if (!getSearchTerm().trim().equals(""))
			search();
	}
	
	// *****************************************************
	public void search() {
		// Every id list is emptied and each limit set back to 10 before any table is searched.
		resetSearchParameters();
		boolean bEmptySearchTerm = mSearchTerm.trim().equals("");
		if (!bEmptySearchTerm) {
			prepSearch(mSearchTerm);

			// Marks a full pass and starts it at table 0; runSearchTableComplete chains the
			// remaining tables.
			bPerformingAllIndexSearch = true;
			mSearchInterface.showActivityIndicator(mTitleList.get(0));
			mSearchHandler.sendEmptyMessage(0);
		} else {
			// A blank term only empties the id lists and refreshes the list.
			for (int i = 0; i < mIdListList.size(); i++) {
				mIdListList.get(i).clear();
			}
			mSearchInterface.updateList(true);
		}
	}
	
	/**
	 * Refreshing right after emptying the lists removes stale results from the list while the new
	 * search runs.
	 */
	public void resetSearchParameters() {
		for (int i=0; i<mTableList.size(); i++) {
			mMaxList.set(i, MAX_NUMBER_RESULTS);
			mIdListList.get(i).clear();
		}
		mSearchInterface.updateList(true);
	}
	
	// *****************************************************
	private void prepSearch(String searchTerm) {
		mSearchTerm = searchTerm;
		
		// Only a changed term is rescanned, which also avoids clearing the word lists for a repeat
		// of the same term.
		if (!mLastSearchTerm.equals(mSearchTerm)) {
			scanSearchTerm(mSearchTerm);	
			mLastSearchTerm = mSearchTerm;
		}
	}

	// *****************************************************
	private void scanSearchTerm(String searchTerm) {
		// drilldown into find and exclude items
		mFindList.clear();
		mExcludeList.clear();
		mRequiredList.clear();
		bFoundQuotedString = false;

		// quoted phrases become required terms
		Pattern p = Pattern.compile("\"([^\"]*)\"");
        // Each pair of double quotes captures the text between them; an unmatched quote stays in
        // the term and ends up inside a plain word.
        Matcher m = p.matcher(searchTerm);
        List<String> cList = new ArrayList<String>();
        while (m.find()) {
        	cList.add(m.group(1));
        	bFoundQuotedString = true;
        }
		// For foo "bar baz" -qux, "bar baz" becomes required and is cut out, leaving "foo  -qux";
		// splitting on single spaces gives "foo", "" and "-qux", so foo is found, qux excluded and
		// the empty piece dropped.
		for (String s : cList) {
		    mRequiredList.add(s);
		    searchTerm = searchTerm.replace("\"" + s + "\"", "");
		}

			// Required phrases are kept as typed, while find and exclude words pass through
			// ConditionSearchTermForQuery; a lone "-" leaves an empty word and is skipped.
			String[] lparms = searchTerm.split(" ");
			for (int i = 0; i < lparms.length; i++) {
				if (lparms[i].startsWith("-")) {
					String term = lparms[i].substring(1);	// remove the '-'
					if (term.length() > 0) {
						mExcludeList.add(EPUtility.ConditionSearchTermForQuery(term));
					}
				} else {
					String term = lparms[i];
					if (term.length() > 0) {
						mFindList.add(EPUtility.ConditionSearchTermForQuery(term));
					}
				}
			}
	}
	
	// *****************************************************
	public Handler mSearchHandler = new Handler() {
	    // Each message searches one table on the thread owning this Handler, so the looper handles
	    // other messages between tables.
	    @Override
	    public void handleMessage(Message msg) {
	    	runSearchTable(msg.what);	// just use msg.what as index into arrays
	    }  
	};

	// *****************************************************
	private void runSearchTable(int tableIndex) {
		// An index past the last table is ignored and ends the chain silently.
		if (tableIndex < mTableList.size()){
			int count = searchTable(tableIndex, mSearchTerm, mIdListList.get(tableIndex));
			
			runSearchTableComplete(tableIndex, count);
		}
	}
	
	private int searchTable(int tableIndex, String searchTerm, List<String> idList){
		// The display table supplies selectors and search fields; the search-table entry runs the
		// fallback query.
		EPTable currentTable = EPTableFactory.getTable(mTableList.get(tableIndex));
		EPTable currentTableIdx = EPTableFactory.getTable(mTableSearchList.get(tableIndex));
		DataIndexTable indexTbl = (DataIndexTable) App.data().getTable("dataindex");
		
		// app feature selection
		boolean bUseWhereInList = retrieveWhereInListForFilterState(tableIndex);
		
		// The override selector set is used only when a single table is searched and its current
		// selector set has values.
		bUseOverrideSelectorSet = mTableList.size() == 1 && !currentTable.getCurrentSelectorSet().Empty();
		
		// secondary ordering only for agenda and media
		boolean bOmitOrdering = !(mTableList.get(tableIndex).equals("agenda") || mTableList.get(tableIndex).equals("media"));
		
		
		// Subsessions apply only when showSubsessions holds and the parent selector is "true"; the
		// selector is cleared for this search and set to an empty value at the end.
		boolean bShowSubsessions = false;
		if ( showSubsessions() && currentTable.GetSelectorValue("parent").equals("true") ) {
			bShowSubsessions = true;
			currentTable.clearSelector("parent");
		}
		
		ArrayList<String> allIndexIdList = new ArrayList<String>();
		
		// try data index search first
		
		int orgCount = 0;
		
		// The data index runs only when one exists for the table and the table agrees to use it;
		// otherwise allIndexIdList stays empty and the fallback search runs.
		if (indexTbl.DataIndexExists(mTableList.get(tableIndex))
				&& currentTable.WillRunDataIndexSearch(mFindList, mRequiredList, mExcludeList)){
		
			// concat mFindList and mRequiredList, then call ExactSearch
			ArrayList<String> fText = new ArrayList<String>();
			for(int i=0; i < mFindList.size(); i++){
				fText.add(mFindList.get(i).toLowerCase());
			}
			for(int i=0; i < mRequiredList.size(); i++){
				fText.add(mRequiredList.get(i).toLowerCase());
			}
			ArrayList<String> nText = new ArrayList<String>();
			for(int i=0; i < mExcludeList.size(); i++){
				nText.add(mExcludeList.get(i).toLowerCase());
			}
			
			// Quoted phrases switch off exact matching for the whole query.
			boolean exactSearch = !bFoundQuotedString;
			
			ArrayList<String> whereInList = null;
			if(bUseWhereInList) {
				whereInList = mWhereInList;
			}
			indexTbl.ExactSearch(mTableList.get(tableIndex), fText, nText, allIndexIdList, whereInList, false, true, exactSearch, true);		
			
		}
		// With an empty list, limit 10 and 25 index hits, 25 >= 0 + 10 so hits 0 to 9 are added;
		// with 7 hits, 7 is below 10 but above 0, so all 7 are added.
		orgCount = mIdListList.get(tableIndex).size();
		if(allIndexIdList.size() > 0){
			if(allIndexIdList.size() >= mIdListList.get(tableIndex).size() + mMaxList.get(tableIndex))
				mIdListList.get(tableIndex).addAll(allIndexIdList.subList(orgCount, mMaxList.get(tableIndex)));
			else if(allIndexIdList.size() > mIdListList.get(tableIndex).size())
				mIdListList.get(tableIndex).addAll(allIndexIdList.subList(orgCount, allIndexIdList.size()));
		}
		else{
			// No index hits: the search table's own query appends up to the limit into the id
			// list, restricted by the where-in list when a primary filter is active.
			currentTableIdx.GetTableSearch(mFindList, mRequiredList, mExcludeList, mIdListList.get(tableIndex), bUseWhereInList ? mWhereInList : null, null, currentTable.GetTableSearchFields(),
					mMaxList.get(tableIndex), 0, false, bUseOverrideSelectorSet, bOmitOrdering);
		}
		
		// For example 7 ids under a limit of 10 set the limit to 8, while 10 ids set it to 10.
		if(mIdListList.get(tableIndex).size() < mMaxList.get(tableIndex))
			mMaxList.set(tableIndex, mIdListList.get(tableIndex).size() + 1);
		else
			mMaxList.set(tableIndex, mIdListList.get(tableIndex).size());
		
		if ( bShowSubsessions ) {
			currentTable.AddSelector("parent", "");
		}
		// Clearing the where-in query keeps this search's restriction off the table afterwards.
		currentTable.ClearWhereInQuery();
		return mIdListList.get(tableIndex).size();
	}
	
	// *****************************************************
	private void runSearchTableComplete(int tableIndex, int count) {
		
		// SparseArray.append replaces the value of an existing key, so searching a table again
		// keeps only its latest total.
		mNumResultsArray.append(tableIndex, count);

		// In a full pass the next table is queued and its title shown; after the last, the pass
		// ends.
		if (bPerformingAllIndexSearch) {
			int nextTableIndex = tableIndex + 1;
			
			if (nextTableIndex < mTableList.size()) {
				mSearchInterface.showActivityIndicator(mTitleList.get(nextTableIndex));
				searchIndex(nextTableIndex);
	        } else {
	        	bPerformingAllIndexSearch = false;
	        	
				trackSearch();
				mSearchInterface.hideActivityIndicator();
				mSearchInterface.updateList(true);
				
				// Localized string 78 is shown as a toast only when no table found any id.
				int resultCount = 0;
				for (int i = 0; i < mIdListList.size(); i++)
					if (mIdListList.get(i).size() > 0)
						++resultCount;
				if (resultCount == 0) {
					Toast.makeText(mContext, EPLocal.getString(78), Toast.LENGTH_LONG).show();
				}
	        }
		}
		else {
			// A single-table search, such as one queued by searchIndex for more results, refreshes
			// with updateList(false).
			trackSearch();
			mSearchInterface.hideActivityIndicator();
			mSearchInterface.updateList(false);
		}
	}
	
	// *****************************************************
	private void trackSearch() {
		// user profile track search
		int orgCount = 0;
		
		UserProfile userProfile = App.data().getUserProfile();
		
		// Sums the latest count of each searched table and records them as one "global" search for
		// the term.
		for(int i=0; i<mNumResultsArray.size(); i++) {
			int key = mNumResultsArray.keyAt(i);
			orgCount += mNumResultsArray.get(key);
		}
		
		UserProfileHelper.trackSearch(userProfile, "global", orgCount, mSearchTerm);
	}
	
	// *****************************************************
	public void searchIndex(int index) {
		// Queued 10 ms later, so the search runs on a later handler message, not within this call.
		mSearchHandler.sendEmptyMessageDelayed(index, 10);
	}

	// *****************************************************
	protected boolean showSubsessions(){
		// show subsessions if there is only one table search - and the agenda
		boolean bShowSubsessions = mTableList.size() == 1 && mTableList.get(0).equals("agenda");
		return bShowSubsessions;	// only one table and table is agenda
	}
	
	// *****************************************************
	public boolean retrieveWhereInListForFilterState(int tableIndex) {
		// Where-in use is reset first; only an active primary filter fills mWhereInList and this
		// table's ts list from the user profile and sets the flag, restricting both index and
		// fallback searches to those ids.
		setUseWhereInList(false);
		
		FilterItem item = getActivePrimaryFilter();
		if (item != null) {
			UserProfile userProfile = App.data().getUserProfile();
			String tableName = getTableName(tableIndex);
			
			userProfile.GetDistinctFieldArrayFromTypeOrderedByTs(tableName, item.mId, mWhereInList, mTsListList.get(tableIndex));
			
			bUseWhereIn = true;
		}
		
		return bUseWhereIn;
	}

public int getIdListSize() {
	return mIdListList.size();
}

/**
 * Returns the list held for that table itself, so callers see later searches update it.
 */
public List<String> getIdListItem(int groupNum) {
	return mIdListList.get(groupNum);
}

public String getGroupTitle(int groupNum) {
	return mTitleList.get(groupNum);
}

public int getMaxListItem(int groupNum) {
	return mMaxList.get(groupNum);
}

/**
 * Raising a table's limit and then calling searchIndex on that index appends results beyond those
 * already held.
 */
public void setMaxListItem(int groupNum, int maxListItem) {
	mMaxList.set(groupNum, maxListItem);
}

}
