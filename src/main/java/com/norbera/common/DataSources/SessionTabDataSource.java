/*
 * Serves agenda sessions to a tabbed, grouped list, with one tab per distinct session date and,
 * when ShowAllResults is true, a leading "all" tab at index 0. The URN is parsed first, in
 * setupPreFilters via initFilters, to fix an override selector set, an explicit id list or a
 * preset time or location range. buildIdList then reads the distinct dates under the current
 * selectors into mDateArray and fills mIdListList with one sorted id list per date, at the same
 * indices. The tab bar and list adapter read these through the tab, group and child methods.
 * Day/time, location, category and now/future/on-demand filters change extended modes on the
 * selector set and, when bStoreSettings is true, mirror their state into the user profile.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.R;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.VenuesTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.AgendaTabBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab index mapping is the main invariant: with ShowAllResults true, tab 0 shows every day as its
 * own group and tab n shows mIdListList entry n-1. With it false, tab n shows entry n. mDateArray
 * and mIdListList are rebuilt together in buildIdList, so their indices match.
 */
public class SessionTabDataSource extends EPFilterDataSource implements
		AgendaTabBar.AgendaTabBarInterface {

	/**
	 * Date string of the selected tab, "all" for the all tab, or "" when there are no dates.
	 * setCurrentTab() uses it to keep the same day selected across rebuilds.
	 */
	private String mCurrentTabStr;
	/**
	 * Selected tab index as the tab bar sees it, including the +1 offset for the all tab when
	 * ShowAllResults is true.
	 */
	private int mCurrentTabInt;
	/**
	 * Set for agenda/id and credit URNs. It makes setShowSubsessions clear the parent selector, so
	 * sessions in the explicit id list show whatever their parent is.
	 */
	private boolean bIdList = false;
	/**
	 * Set only for the agenda/ondemand URN. It stops buildIdList from reading dates from the
	 * table, blanks group titles and drops the day filter.
	 */
	protected boolean bOnDemand = false;
    /**
     * Distinct date values under the current selectors, one per day tab and group, with null
     * entries removed. An empty string stands for sessions with no date and is titled "On Demand".
     */
    protected ArrayList<String> mDateArray = new ArrayList<String>();
    // Empty States
    protected String onEmptyDataTitle = null; // Optional
    /**
     * Only the agenda/schedule URN branch of setupPreFilters fills onEmptyDataTitle and
     * onEmptyDataMsg. They stay null otherwise.
     */
    protected String onEmptyDataMsg = null; // require

    /**
     * The constructor is protected so that instances come from create, which also calls init. The
     * date field is ignored for selector filtering because this class applies the date selector
     * itself, one day at a time.
     */
    protected SessionTabDataSource(Context _context, String _urn, EPFilterDataSourceInterface _interface) {
        super(_context, _urn, _interface);
        mIgnoreSelectorField = "date";
	}

    /**
     * Factory that pairs construction with the inherited init call, so no caller gets an
     * uninitialised source.
     */
    public static SessionTabDataSource create(Context _context, String _urn, EPFilterDataSourceInterface _interface) {
        SessionTabDataSource sessionTabDataSource = new SessionTabDataSource(_context, _urn, _interface);
        sessionTabDataSource.init();
        return sessionTabDataSource;
    }
    
    public String GetOnEmptyTitle() {
        return onEmptyDataTitle;
    }
    
    public String GetOnEmptyMsg() {
        return onEmptyDataMsg;
    }
    
    public boolean GetOnDemand() {
        return bOnDemand;
    }
    
    /**
     * Picks the tab after mDateArray changes. An empty array gives "" and 0. An existing "all" or
     * index 0 stays "all", and searching also forces "all". Otherwise the previous date string is
     * looked up again. For example, with dates [d1,d2,d3], a previous d2 and the all tab shown,
     * index 1 becomes tab 2. On first use (mCurrentTabStr null), today's date is matched, or the
     * code falls back to "all" or the first date at tab 0.
     */
    private void setCurrentTab() {
        // Today's date in FORMAT_YYYY_MM_DD, so it compares directly with the date strings held in
        // mDateArray.
        String dateString = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        if (mDateArray == null  || mDateArray.size() == 0) {
            mCurrentTabStr = "";
            mCurrentTabInt = 0;
            return;
        }
        if (mCurrentTabStr != null
                && (mCurrentTabStr.equals("all") || mCurrentTabInt == 0)) {
            mCurrentTabStr = "all";
            mCurrentTabInt = 0;
            return;
        }
        if (mCurrentTabStr != null) {
            if (bSearching) {
                mCurrentTabStr = "all";
                mCurrentTabInt = 0;
                return;
            }
            //try to set based on datestring
            int index = mDateArray.indexOf(mCurrentTabStr);
            if (index != -1) {
                mCurrentTabInt = index;
                if (ShowAllResults()) {
                    ++mCurrentTabInt;
                }
                mCurrentTabStr = mDateArray.get(index);
                return;
            }
        }
        
        //set based on todays date (or first element)
        int index = mDateArray.indexOf(dateString);
        if (index != -1) {
            // Today's tab is always index+1 here, whichever way ShowAllResults answers.
            mCurrentTabInt = index+1;
            mCurrentTabStr = mDateArray.get(index);
        }
        else {
            mCurrentTabInt = 0;
            if (ShowAllResults()) {
                mCurrentTabStr = "all";
            }
            else {
                mCurrentTabStr = mDateArray.get(0);
            }
        }
    }
    
    /**
     * The date field is left out of generic filtering because each day tab already constrains the
     * date.
     */
    @Override
    protected ArrayList<String> excludeFieldsFromFiltering() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("date");
        return ret;
    }
    
    @Override
    public boolean preFiltersHidden() {
        return mPreFilterHidden;
    }

    @Override
    public String getPreFilterString() {
        return mPrefilterStr;
    }

    @Override
    public String getPreFilterColor() {

        // Only a single categoryid prefilter gets a colour. The track colour is used only if it
        // has exactly 7 characters and starts with '#', like "#1A2B3C". Any other prefilter map,
        // including null, empty or multi-entry, and any malformed colour fall back to "#555555".
        if ((mPrefilterMap == null) || (mPrefilterMap.size() != 1)) {
            return "#555555";
        } else if (mPrefilterMap.containsKey("categoryid")) {
            // Get the track color for the single category prefilter.
            String tableColor = EPUtility.getTrackColor(mPrefilterMap.get("categoryid"));
            if ((tableColor == null) || (tableColor.length() != 7)
                    || !tableColor.startsWith("#")) {
                return "#555555";
            }
            return tableColor;
        }
        else
        {
            return "#555555";
        }
    }


	/**
	 * The source has one table, and every section reads from "agenda".
	 */
	@Override
	public String getTableName(int index) {
		return "agenda";
	}

	@Override
	public TableData getTableData(int section, int row) {
		// categoryid is asked for as an extra field on each row, so the row data carries the
		// session's category alongside the inherited fields.
		ArrayList<String> fieldList = new ArrayList<String>();
		fieldList.add("categoryid");
		return super.getTableData(section, row, fieldList);
	}

	@Override
	public String getId(int section, int row) {
		// On a day tab with the all tab shown there is a single group, so section is ignored and
		// the tab picks the list. For example, tab 2 reads mIdListList entry 1.
		if (mCurrentTabInt>0 && ShowAllResults())
		{
			return mIdListList.get(mCurrentTabInt-1).get(row);
		}
		return mIdListList.get(section).get(row);
	}

	@Override
	public int getGroupCount() {
		// Only the all tab splits into groups, one per day list. Every other tab shows one group.
		if (mCurrentTabInt == 0 && ShowAllResults()) //'ALL' tab - group count is day count
		{
			return mIdListList.size();
		}
		//DEFAULT is to show one group
		return 1;
	}

	public String getGroupTitle(int section) {
		// Titles appear only on the all tab of a dated view, and only for sections that have a
		// matching date. A blank date is titled "On Demand". Other dates are formatted by
		// EPUtility as weekday plus short date.
		if (!bOnDemand && mCurrentTabInt == 0 && ShowAllResults() && section < mDateArray.size())
		{
			if (mDateArray.get(section).length() == 0)
			{
				return "On Demand";
			}
			return EPUtility.ConvertDateToDayOfWeekPlusShortDate(mDateArray.get(section));
		}
		return "";
	}

	@Override
	public int getChildrenCount(int section) {

		// On the all tab, section indexes the per-day lists directly.
		if (mCurrentTabInt == 0 && ShowAllResults()) //'ALL' tab - number of items for a given day
		{
			return mIdListList.get(section).size();
		}
		//All tabs that are not ALL have only 1 group, so section should always be 0

		if (ShowAllResults())
		{
			// The size check guards against a tab index left over from an earlier, longer date
			// list. For example, with 3 lists, tab 3 reads entry 2 and tab 4 returns 0.
			if (mIdListList.size() > mCurrentTabInt-1)
				return mIdListList.get(mCurrentTabInt-1).size(); // -1 because of ALL tab.
		}
		else
		{
			if (mIdListList.size() > mCurrentTabInt)
				return mIdListList.get(mCurrentTabInt).size();
		}
		return 0;
	}

	@Override
    public int getCurrentTab() {
        return mCurrentTabInt;
    }

    /**
     * Called by the tab bar. It keeps mCurrentTabStr in step with the new index so that
     * setCurrentTab() can restore the same day after a rebuild. With the all tab shown, index must
     * be 0 or 1..mDateArray.size(), because only the no-all-tab path checks bounds.
     */
    public void setCurrentTab(int index) {
        mCurrentTabInt = index;
        if (index == 0 && ShowAllResults())
        {
        	mCurrentTabStr = "all";
        }
        else if (ShowAllResults()){
        	mCurrentTabStr = mDateArray.get(mCurrentTabInt-1);
        }
        else if (mDateArray.size() > mCurrentTabInt){
        	mCurrentTabStr = mDateArray.get(mCurrentTabInt);
        }
    }
	
    /**
     * Returns the override set when bUseOverrideSelectorSet is true, after pushing it to the table
     * on every call so the table queries with it. Otherwise it returns the table's global set.
     * Slot 0 of the override array is created on first use, so callers can cast the result to
     * AgendaSelectorSet even before any prefilter is set up.
     */
    protected AgendaSelectorSet getSelectorSet() {
        if (mOverrideSelectorSet[0] == null) {
            mOverrideSelectorSet[0] = new AgendaSelectorSet();
        }

        if (bUseOverrideSelectorSet) {
            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
            return (AgendaSelectorSet) mOverrideSelectorSet[0];
        } else {
            return (AgendaSelectorSet) getTable(0)
                    .getGlobalSelectorSet();
        }
    }
	
	/**
	 * searchIdList must be non-null. An empty result is turned into an "IN ()" clause so the lists
	 * rebuild with no sessions, instead of falling back to an unfiltered query. The text query is
	 * cleared because the id list now carries the search.
	 */
	@Override
	public void setSearchResults(ArrayList<String> searchIdList)
	{
		super.setSearchResults(searchIdList);
	    sCurrentSearchQuery = ""; //clear any searches
		if (searchIdList.size() == 0)
		{
			//no search results, don't display anything!
			buildIdList(" a.sessionid IN () ");
		}
		else
		{
			buildIdList();
		}
	}
	
	
	/**
	 * The day, mae, loc and locdisplay profile entries belong to this class's secondary filters,
	 * so they are removed here before the inherited clearing runs. They are touched only when
	 * settings are stored.
	 */
	@Override
	public void clearAllFilters() {
        // New filter types need to be handled here as well.
        if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            up.Remove(getTable(0).getTableName(), "filter", "day");
            up.Remove(getTable(0).getTableName(), "filter", "mae"); // Morning, Afternoon, Evening
            up.Remove(getTable(0).getTableName(), "filter", "loc"); // Location
            up.Remove(getTable(0).getTableName(), "filter", "locdisplay"); // Location display names
        }

        super.clearAllFilters();
    }

	/**
	 * A search with an explicitly empty hit list only notifies the interface and leaves the
	 * current lists as they were. Every other case rebuilds with the current text query.
	 */
	@Override
    public void buildIdList() {
	    if (bSearching && (mSearchIdList != null)
	            && (mSearchIdList.size() == 0)) {
			mEpFilterDataSourceInterface.onSearchDataEmpty();
	    } else {
	        buildIdList(sCurrentSearchQuery);
	    }
    }

	/**
	 * Rebuilds mDateArray and mIdListList from the current filters. Every path ends in
	 * finishBuildIdList, including the empty ones, so the all tab is always refreshed.
	 */
	@Override
    public void buildIdList(String sessionQuery) {
		prepBuildIdList(sessionQuery); // filter table searches

		setShowSubsessions(); // add parent=0 if we are not viewing a subset of
								// relations (MUST BE CALLED AFTER
								// prepBuildIdList)

		if (bUseWhereIn) {
			getSelectorSet().Clear("parent");
			if (mWhereInList.size() == 0) {
				mDateArray.clear();
	            mIdListList.clear();
				finishBuildIdList();
				return; // NOTE should still set the 'ALL' tab (just empty).
			}
			getTable(0).setWhereIn(mWhereInList);
		} else {
			// With no where-in of either kind and no search, an empty parent selector is added,
			// per the subset rule noted above. Any restricted view removes it so child sessions
			// can match.
			if (!getTable(0).isWhereInSet()
					&& !getTable(0).isAdditionalWhereInSet()
					&& mSearchQuery.isEmpty())
				getSelectorSet().Add("parent", "");
			else
				getSelectorSet().Remove("parent");
		}

        applyPreFilters();

		// The date selector is removed first so the distinct dates span every day.
		// singletonList(null) with removeAll drops every null entry, not just the first. On-demand
		// views keep the single blank date that getDateArray set.
		if (bOnDemand == false) {
			getSelectorSet().Remove("date");
			ArrayList<String> columnList = new ArrayList<String>();
			columnList.add("date");
            columnList.add("parent");
            columnList.add("metaid1");
            columnList.add("metaid2");
            columnList.add("metaid3");
            columnList.add("metaid4");
            columnList.add("categoryid");
			ArrayList<String> values = getTable(0).getValueListFromCurrentSelectors("date", columnList);
			mDateArray = new ArrayList<String>(values);
		    mDateArray.removeAll(Collections.singletonList(null));
		}

        // With no dates, the lists are cleared and tab 0 is selected. onDataEmpty fires only
        // outside search, because empty searches are reported through onSearchDataEmpty in
        // buildIdList().
        if (mDateArray.size() == 0) {
            mIdListList.clear();
            if (bSearching == false) {
                mEpFilterDataSourceInterface.onDataEmpty();
            }
            finishBuildIdList(); // call in 'finish' so we can set the 'ALL' tab
                                    // to empty result.
            setCurrentTab(0);
            return;
        }

		// This must follow the mDateArray rebuild, because setCurrentTab() looks up indices in it.
		setCurrentTab(); // after setting mDateArray
		mIdListList.clear(); // one list per day, rebuilt below

		// Per day, the table data is cleared, the date selector is set to that day, the ids are
		// fetched, and the date selector is removed again. This keeps entry i of mIdListList for
		// mDateArray entry i and leaves no date selector behind for later queries.
		for (int i = 0; i < mDateArray.size(); i++) {
            getTable(0).clearTableData();
            getSelectorSet().Add("date", mDateArray.get(i));

            boolean sortByTitle = false;
            String firstSort = "sessnum";
            String secondSort = "title";

            // The EP_SESSION_ORDERING define must be non-null. Its value "Title" sorts by title
            // then sessnum, and any other value sorts by sessnum then title. Start time is passed
            // to GetIdListBlankLast as the first key in both cases.
            if (App.data().getDefine("EP_SESSION_ORDERING").equals("Title")) {
                sortByTitle = true;
                firstSort = "title";
                secondSort = "sessnum";
            }
            
            ArrayList<String> list = new ArrayList<String>();
            
            // Both branches add the same call's result. Only the key order chosen above differs.
            if (sortByTitle) {
            	ArrayList<String> sortedList = getTable(0).GetIdListBlankLast("start", firstSort, secondSort);
            	list.addAll(sortedList);
            } else {
            	list.addAll(getTable(0).GetIdListBlankLast("start", firstSort, secondSort));
            }
            mIdListList.add(list);

            getSelectorSet().Remove("date");
		}

		finishBuildIdList(); // call in 'finish' so we can set the 'ALL' tab to
								// empty result.
	}
	

	
	/**
	 * Curated id lists always clear the parent selector. Otherwise an active primary filter adds
	 * an empty parent selector and no primary filter clears it. buildIdList must call this after
	 * prepBuildIdList, as noted there.
	 */
	public void setShowSubsessions() {
		if (bIdList) {
			getSelectorSet().Clear("parent");
			return;
		}

		if (getActivePrimaryFilter() != null) {
			getSelectorSet().Add("parent", "");
		} else {
			getSelectorSet().Clear("parent");
		}
	}


	// Prefilters derived from the URN of this stream
    protected void setupPreFilters() {
        if (mOverrideSelectorSet != null)
        {
                if (mOverrideSelectorSet.length == 1 && mOverrideSelectorSet[0] != null) {
                return; // prefilter already applied
            }
        }
        
        // The where-in list, the override on the table, the prefilter map and the banner state are
        // all reset before the URN is examined. A URN that matches no branch therefore leaves an
        // unfiltered view.
        bUseWhereIn = false;
        mWhereInList.clear();
        getTable(0).clearWhereIn();
        mPrefilterMap = new HashMap<String, String>();
        mPreFilterHidden = true;
        getTable(0).clearOverrideSelectorSet();
        // Called for its side effect of filling override slot 0 when it is empty.
        getSelectorSet();

        ArrayList<String> paramList = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];


        // type and activity are one-element arrays used as out-parameters. paramList receives the
        // URN's remaining parameters. A false return means no type and activity were found, and
        // every branch below is skipped.
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, paramList)) {
            // On demand selects sessions with an empty date. Settings are not stored, so this view
            // never writes into the user's saved filters.
            if (type[0].equals("agenda") && activity[0].equals("ondemand")) {
                bOnDemand = true;
            	bUseOverrideSelectorSet = true;
            	bStoreSettings = false;
                getSelectorSet().Add("date",  "");
            } else if (type[0].equals("agenda") && activity[0].equals("id") && (paramList.size() > 0)) {
                bIdList = true;
            	bUseOverrideSelectorSet = true;
            	bStoreSettings = false;
            	bUseWhereIn = true;
                mWhereInList.clear();
                for (int i = 0; i < paramList.size(); i++) {
                	mWhereInList.add(paramList.get(i));
                }
            	// clear our override selector set
            	bUseOverrideSelectorSet = true;
            	mOverrideSelectorSet[0] = new AgendaSelectorSet();
            	getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet); // restore selector set.
            } else if (type[0].equals("agenda") && activity[0].equals("schedule")) {
                // schedule with no selections yet - use an id that matches nothing
                ArrayList<String> list = new ArrayList<String>();
                App.data().getUserProfile().GetFieldArrayFromType("agenda","schedule",list);
                if (list.size() == 0)
                {
                    list.add("NOTAVALIDIDTOUSE");
                }
                bUseWhereIn = true;
                // This assigns the profile-filled list itself rather than copying it into the
                // existing mWhereInList.
                mWhereInList = list;
            	bUseWhereIn = true;
            	bStoreSettings = false;
            	bUseOverrideSelectorSet = true;
            	mOverrideSelectorSet[0] = new AgendaSelectorSet();
            	getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet); // restore selector set.
                onEmptyDataTitle = "";
                onEmptyDataMsg = EPLocal.getString(99);
            } else if (type[0].equals("agenda") && activity[0].equals("filter")) {
                bUseOverrideSelectorSet = true;
                bStoreSettings = false;
                mOverrideSelectorSet[0] = new AgendaSelectorSet();
                ((AgendaSelectorSet) mOverrideSelectorSet[0]).initWithURN(mUrn, getTable(0).filterableFieldList(), true);
                getDisabledMetafilters();

                // Save the prefilters for later
                for (Map.Entry<String, SelectorVal> entry : mOverrideSelectorSet[0].GetMap().entrySet()) {
                    mPrefilterMap.put(entry.getKey().toString(), entry.getValue().GetValue().toString());
                }

                mPreFilterHidden = false;
                mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();
                getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet); // restore selector set.
            } else if (type[0].equals("agenda") && activity[0].equals("morning")) {
                String str = EPLocal.getString(505);
                String val = "00:00:00##-##11:59:59";
                SetMaeOverride(str, val);
            } else if (type[0].equals("agenda") && activity[0].equals("afternoon")) {
                String str = EPLocal.getString(506);
                String val = "12:00:00##-##16:59:59";
                SetMaeOverride(str, val);
            } else if (type[0].equals("agenda") && activity[0].equals("evening")) {
                String str = EPLocal.getString(538);
                String val = "17:00:00##-##23:59:59";
                SetMaeOverride(str, val);
            } else if (activity[0].equals("venue") || activity[0].equals("map") || activity[0].equals("location")) {
                SetLocOverride(activity[0], paramList);
			} else if (EPUtility.ParseURN(mUrn,"agenda","credit",paramList))
			{
				bIdList = true;
				bStoreSettings = false;
				ArrayList<String> list = new ArrayList<String>();
				App.data().getUserProfile().GetFieldArrayFromType("agenda","credit",list);
				bUseWhereIn = true;
				mWhereInList = list;
			}
        }
    }

    /**
     * Clearing before adding leaves exactly one mae range on the fresh override set. The banner
     * shows the localized range name after the shared prefix string.
     */
    protected void SetMaeOverride(String str, String val) {
        bUseOverrideSelectorSet = true;
        bStoreSettings = false;
        mOverrideSelectorSet[0] = new AgendaSelectorSet();
        ((AgendaSelectorSet) mOverrideSelectorSet[0]).clearExtendedMode("mae");
        ((AgendaSelectorSet) mOverrideSelectorSet[0]).addExtendedMode("mae", val);

               
        mPreFilterHidden = false;
        mPrefilterStr = EPLocal.getString(540) + ": " + str;
        getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
    }

    /**
     * Builds a ";"-joined id string for the loc extended mode and a ","-joined name list for the
     * banner. For example, map params 12 and 15 give loc "12;15" and a banner of prefix, then the
     * two map names. Venue params add every map id of each venue. Location params also set the
     * rooms value.
     */
    protected void SetLocOverride(String activity, ArrayList<String> paramList) {
        mPreFilterHidden = false;
        mPrefilterStr = EPLocal.getString(540) + ": ";
        bStoreSettings = false;
        bUseOverrideSelectorSet = true;
        mOverrideSelectorSet[0] = new AgendaSelectorSet();
        getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
        if (activity.equals("venue")) {
        	VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");
        	String str = "";
            for (int x=0; x < paramList.size(); x++) {
                if (x > 0) {
                    str += ";";
                    mPrefilterStr += ",";
                }
                String venueName = venuesTable.GetVenueNameFromId(paramList.get(x));
                mPrefilterStr += venueName;
                // Get map ids for specified venue.
                ArrayList<String> mapIds = new ArrayList<String>();
                venuesTable.GetMapIdsForVenueIdByTable(paramList.get(x), mapIds, "");
                str += EPUtility.CreateSeparatedString(mapIds, ";", false);
            }
            ((AgendaSelectorSet) mOverrideSelectorSet[0]).addExtendedMode("loc", str);
        } else if (activity.equals("map")) {
        	MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable("mapfiles");
            String str = "";
            for (int x=0; x < paramList.size(); x++) {
                if (x > 0) {
                    str += ";";
                    mPrefilterStr += ",";
                }
                String id = paramList.get(x);
                str += id;
                String mapName = mapFilesTable.GetMapNameFromMapId(id);
                mPrefilterStr += mapName;
            }
            ((AgendaSelectorSet) mOverrideSelectorSet[0]).addExtendedMode("loc", str);
        } else if (activity.equals("location")) {
        	MapsTable mapTable = (MapsTable) App.data().getTable("maps");
            String mapIds = "";
            for (int x=0; x < paramList.size(); x++) {
                if (x > 0) {
                    mapIds += ";";
                    mPrefilterStr += ",";
                }
                mapIds += paramList.get(x);
                String roomName = mapTable.GetRoomnameFromMapId(paramList.get(x));
                mPrefilterStr += roomName;
            }
            ((AgendaSelectorSet) mOverrideSelectorSet[0]).addExtendedMode("loc", mapIds);
            ((AgendaSelectorSet) mOverrideSelectorSet[0]).SetLocRoomsValue(mapIds);
        }
    }

    /**
     * Prefilters are set up before the inherited filter initialisation, so that step already sees
     * the override set and flags.
     */
    @Override
    protected void initFilters() {
        setupPreFilters();
        super.initFilters();
    }

    /**
     * Saved filters are restored only for a URN without type and activity. Any URN-driven view
     * keeps to the URN's own constraints.
     */
    @Override
    protected void applyFilters() {
        ArrayList<String> paramList = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];

        // Restore stored filters when the URN has no type and activity.
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, paramList) == false) {
            restoreFilters();
        }
        super.applyFilters();
    }

	/**
	 * Returns the cached array when it is non-empty, so callers see the same list until
	 * buildIdList replaces it. An empty result is computed again on each call. On demand caches a
	 * single blank date. A search with no hits returns a new empty list.
	 */
	@Override
	public ArrayList<String> getDateArray()
	{
	    if (mDateArray.size() != 0) //already cached!
	    {
	        return mDateArray;
	    }
		// cache not ready
	    if (bOnDemand) {
			getSelectorSet().Add("date", "");
	        mDateArray.add("");
	        return mDateArray;
		}
		getSelectorSet().Remove("date");

		boolean removedParent = false;

		// Search hits go in as a where-in list with parent cleared, so matching sub-sessions still
		// give their dates.
		if (bSearching && (mSearchIdList!= null) && (mSearchIdList.size()>0))
		{
			getTable(0).clearSelector("parent");
			getTable(0).setWhereIn(mSearchIdList);
		}
		else if (bSearching) // api call with an empty result
		{
			mDateArray = new ArrayList<String>();
			return mDateArray;
		}
		else
		{
			setShowSubsessions();
            // For a curated list, the table's parent selector is dropped for this query only.
            // removedParent records this so it can be put back at the end.
            if (bUseWhereIn) {
                if (getTable(0).isSelectorSet("parent")) {
			        getTable(0).clearSelector("parent");
                    removedParent = true;
                }
		        getTable(0).setWhereIn(mWhereInList);
			}		

            // The selector set's parent entry follows the table. It is removed when any where-in
            // is active and added as empty otherwise.
            if (getTable(0).isWhereInSet()) {
				getSelectorSet().Remove("parent");
            } else {
				getSelectorSet().Add("parent", "");
            }
		}

		
		ArrayList<String> columnList = new ArrayList<String>();
		columnList.add("date");
        columnList.add("parent");
        columnList.add("metaid1");
        columnList.add("metaid2");
        columnList.add("metaid3");
        columnList.add("metaid4");
        columnList.add("categoryid");
		ArrayList<String> values = getTable(0).getValueListFromCurrentSelectors("date", columnList);
		mDateArray = new ArrayList<String>(values);

	    //remove any null objects, NOTE: must do after we convert to a non-const array
	    mDateArray.removeAll(Collections.singletonList(null));
	    
	    // This follows the array rebuild so the selected tab refers to the new dates.
	    setCurrentTab(); //after creating the datearray

		if (removedParent) //add parent back to where clause
		{
			getTable(0).setSelectorValue("parent", "");
		}
		
		return mDateArray;
	}
		
    /**
     * Uses the same condition as the agenda/id branch of setupPreFilters: a curated list needs at
     * least one id parameter.
     */
    @Override
    public boolean hasCuratedList() {
        boolean isCurated = false;
        
        String[] type = new String[1];
        String[] activity = new String[1];
        ArrayList<String> paramList = new ArrayList<String>();
        
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, paramList)) {
            if (type[0].equals("agenda") && activity[0].equals("id") && (paramList.size() > 0)) {
                isCurated = true;
            }
        }
        
        return isCurated;
    }
	
    /**
     * The comparison is made before the inherited update changes bSearching. The lists are rebuilt
     * only on the change from searching to not searching. Entering search does not rebuild here.
     */
    @Override
	public void setSearching(boolean searching,String searchStr)
	{
        boolean bChange = (bSearching != searching);
        
        super.setSearching(searching, searchStr); //update searching status
        if (bChange && !searching)
        {
            buildIdList();
        }
	}

	/**
	 * The day filter is dropped where day or time is already fixed: on demand, the three
	 * time-of-day presets and the saved schedule. A missing or unparsable URN keeps it.
	 */
	protected boolean includeDayFilter() {
        if (bOnDemand) { // on demand has no map or time attached
            return false;
        }

        if (mUrn == null || mUrn.length() == 0) { // If there's no urn, then we're fine.
            return true;
        }

        // We have a urn
        ArrayList<String> paramList = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];

        if (!EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, paramList)) {
            return true; // no valid url
        }

        if (type[0].equals("agenda") && (activity[0].equals("morning") || activity[0].equals("afternoon") || activity[0].equals("evening"))) {
            return false;
        }

        if (type[0].equals("agenda") && activity[0].equals("schedule")) {
            return false;
        }

        return true;
    }

	/**
	 * The location filter can be turned off by the EP_ENABLE_LOCATION_FILTER define set to
	 * "false". It is also dropped for venue, map or location URNs, whose location is already
	 * fixed.
	 */
	protected boolean includeLocFilter() {
        if (App.data().getDefine("EP_ENABLE_LOCATION_FILTER").equals("false") ) {
            return false;
        }
        
        if (mUrn == null || mUrn.length() == 0) { // If there's no urn, then we're fine.
            return true;
        }

        // We have a urn
        ArrayList<String> paramList = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];

        if (!EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, paramList)) {
            return true; // no valid url
        }

        if (activity[0].equals("venue") || activity[0].equals("map") || activity[0].equals("location")) {
            return false;
        }

        return true;
    }

	// Override in child class
	@Override
	protected List<FilterItem> setupSecondaryFilters() {
		List<FilterItem> filterList = new ArrayList<FilterItem>();

		if (includeDayFilter()) {
			// Schedule by day
			FilterItem filter0 = new FilterItem("day", EPLocal.getString(498),R.drawable.menu_schedule, R.drawable.menu_schedule_sel, FilterItem.Type.SECONDARY);
			filterList.add(filter0);
		}

		if (includeLocFilter()) {
			// Location
			FilterItem filter4 = new FilterItem("loc", EPLocal.getString(554),R.drawable.menu_location, R.drawable.menu_location_sel, FilterItem.Type.SECONDARY);
			filterList.add(filter4);
		}

		List<FilterItem> superFilterList = super.setupSecondaryFilters();
		if (superFilterList != null) {
			filterList.addAll(superFilterList);
		}

		if (filterList.size() > 0) {
			return filterList;
		}

		return null;
    }


	/**
	 * The stored mae value is a ";"-separated list of exact range strings. For example, a stored
	 * "00:00:00##-##11:59:59;17:00:00##-##23:59:59" marks Morning and Evening active. Without
	 * stored settings it always returns false.
	 */
	protected boolean timeFilterIsActive(String timeStr) {

        // Get the activated filters from user profile
        if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            UserProfileItem activeMAEFilters = up.GetItem(getTableName(0),"filter","mae");
            if (activeMAEFilters != null) {
                List<String> storedMAE = Arrays.asList(activeMAEFilters.GetVal().split(";"));
                if (storedMAE.contains(timeStr)) {
                    return true;
                }
            }
        }

        return false;
    }
    
	/**
	 * Stored day values are ";"-separated date strings, compared for exact equality.
	 */
	protected boolean dayFilterIsActive(String day) {
        // Get the activated filters from user profile
        if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            UserProfileItem activeDayFilters = up.GetItem(getTableName(0),"filter","day");
            if (activeDayFilters != null) {
            	List<String> storedDays = Arrays.asList(activeDayFilters.GetVal().split(";"));
                if (storedDays.contains(day)) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Two stored lists are checked because callers pass either a map id, matched against
	 * ";"-separated loc ids, or a venue title, matched against ","-separated locdisplay names.
	 */
	protected boolean locFilterIsActive(String locTitle) {

        if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            UserProfileItem activeFilters = up.GetItem(getTableName(0),"filter","loc");
            if (activeFilters != null) {
                List<String> storedLoc = Arrays.asList(activeFilters.GetVal().split(";"));
                if (storedLoc.contains(locTitle)) {
                    return true;
                }
            }
            UserProfileItem displayNameFilters = up.GetItem(getTableName(0),"filter","locdisplay");
            if (displayNameFilters != null) {
                List<String> displayNames = Arrays.asList(displayNameFilters.GetVal().split(","));
                if (displayNames.contains(locTitle)) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Stored category values are the full names, the same strings setupMetaFilters passes in.
	 */
	protected boolean catFilterIsActive(String catText) {

        // Get the activated filters from user profile
        if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            UserProfileItem activeMAEFilters = up.GetItem(getTableName(0),"filter","categoryid");
            if (activeMAEFilters != null) {
                List<String> storedCat = Arrays.asList(activeMAEFilters.GetVal().split(";"));
                if (storedCat.contains(catText)) {
                    return true;
                }
            }
        }

        return false;
    }
    
 	// Override in child class for custom types.
    @Override
    protected void setupMetaFilters(FilterItem filterItem) {
		String filterId = filterItem.mId;

        // Categories make one section. Null or empty ids are skipped. Active state comes from the
        // stored full names.
        if (filterId.equals("categoryid")) { // Categories
            CategoriesTable categoryTable = (CategoriesTable) EPTableFactory.getTable("categories");
            
            List<List<FilterItem>> metaItemList = new ArrayList<List<FilterItem>>();
            List<FilterItem> tempItemList2 = new ArrayList<FilterItem>();
            metaItemList.add(tempItemList2);

            ArrayList<String> fieldList = new ArrayList<String>();

            if (categoryTable.GetCategories(fieldList)) {
                for (int i = 0; i < fieldList.size(); i++) {
                    String mId = fieldList.get(i);
                    if ((mId != null) && !mId.equals("")) {
                    	String fullName = categoryTable.GetFullNameFromFieldItem(filterId, mId);
                        FilterItem tempItem = new TrackFilterItem(mId, fullName, FilterItem.Type.META);
                        if (catFilterIsActive(fullName)) {
                            tempItem.mActive = true;
                        }
                        tempItemList2.add(tempItem);
                    }
                }
            }
            mMetaFilterItems.put(filterId, metaItemList);
        }
        else if (filterId.equals("day")) { // Morning, afternoon, evening, then the days
            List<List<FilterItem>> metaItemList = new ArrayList<List<FilterItem>>();
            List<FilterItem> tempItemList1 = new ArrayList<FilterItem>();
            metaItemList.add(tempItemList1);

            tempItemList1.add(new TimeFilterItem("mae", "Morning", R.drawable.menu_coffee, R.drawable.menu_coffee_sel, "00:00:00##-##11:59:59", timeFilterIsActive("00:00:00##-##11:59:59")));
            tempItemList1.add(new TimeFilterItem("mae", "Afternoon", R.drawable.menu_sun, R.drawable.menu_sun_sel, "12:00:00##-##16:59:59", timeFilterIsActive("12:00:00##-##16:59:59")));
            tempItemList1.add(new TimeFilterItem("mae", "Evening", R.drawable.menu_moon, R.drawable.menu_moon_sel, "17:00:00##-##23:59:59", timeFilterIsActive("17:00:00##-##23:59:59")));

            ArrayList<String> daysStringList = ((AgendaTable) getTable(0)).GetDays();
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df2 = new SimpleDateFormat("EEE MMM dd");
            
            if (daysStringList.size() > 0) {
            	metaItemList.add(new ArrayList<FilterItem>());
            }
       
            for (int i = 0; i < daysStringList.size(); i++) {
            	String dateString = daysStringList.get(i);
            	if (!dateString.isEmpty()) {
	            	Date date;
					try {
						date = df1.parse(dateString);
					} catch (Exception e) {
						// A date that fails to parse gets the current date only in its label. The
						// item id keeps the raw string.
						date = new Date();
					}
	            	String formattedDate = df2.format(date);
	            	
	                TimeFilterItem tempItem = new TimeFilterItem(dateString, formattedDate, R.drawable.menu_schedule, R.drawable.menu_schedule_sel, dateString, dayFilterIsActive(dateString));
	                metaItemList.get(1).add(tempItem);
            	}
            }

            mMetaFilterItems.put(filterId, metaItemList);
        }
        else if (filterId.equals("loc")) { // Location. Venues, Map, Room
            List<List<FilterItem>> metaItemList = new ArrayList<List<FilterItem>>();
            List<FilterItem> tempItemList = new ArrayList<FilterItem>();
            metaItemList.add(tempItemList);

            VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");
            MapFilesTable mapFilesTable = (MapFilesTable) App.data().getTable("mapfiles");

            // Get list of all map ids where there is no venue.
            ArrayList<String> maps = new ArrayList<String>();
            mapFilesTable.GetMapFilesIdsNoVenueBasedOnTable(maps, null);

            ArrayList<String> mapsWithRoomsList = new ArrayList<String>();
            mapFilesTable.GetMapIdsWithSessions(maps, mapsWithRoomsList);
            for (int i = 0; i < mapsWithRoomsList.size(); i++) {
            	String mapTitle = mapFilesTable.GetMapNameFromMapId(mapsWithRoomsList.get(i));
            	LocFilterItem tempItem = new LocFilterItem("loc", mapTitle, FilterItem.Type.META, LocFilterItem.LocMapType.mt_map, locFilterIsActive(mapsWithRoomsList.get(i)));
            	tempItem.SetId(mapsWithRoomsList.get(i));
                tempItemList.add(tempItem);
            }

            // Step 1: get each venue with only one map, add venue title and map title to list
            ArrayList<String> venueList = new ArrayList<String>();
            venuesTable.GetAllVenueIds(venueList);
            for (int i = 0; i < venueList.size(); i++) {
                ArrayList<String> venueMapsList = new ArrayList<String>();
                venuesTable.GetMapIdsForVenueIdByTable(venueList.get(i), venueMapsList, null);
                ArrayList<String> mapWithRoomList = new ArrayList<String>();
                mapFilesTable.GetMapIdsWithSessions(venueMapsList, mapWithRoomList);
                if (mapWithRoomList.size() == 1) {
                    String venueTitle = venuesTable.GetVenueNameFromId(venueList.get(i));
                    LocFilterItem venueItem = new LocFilterItem("loc", venueTitle, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue, locFilterIsActive(venueTitle));
                    // A single-map venue carries its map id in mMapId. UpdateLocSelectors uses it,
                    // because no separate map item is listed for it.
                    venueItem.mId = venueList.get(i);
                    venueItem.mNumMaps = 1;
                    venueItem.mMapId = mapWithRoomList.get(0);
                    venueItem.mFieldValue = mapWithRoomList.get(0);
                    tempItemList.add(venueItem);
                }
            }

            // Step 2: Get each venue with more than one map, add venue title to list, then add list of maps.

            for (int i = 0; i < venueList.size(); i++) {
                ArrayList<String> venueMapsList = new ArrayList<String>();
                venuesTable.GetMapIdsForVenueIdByTable(venueList.get(i), venueMapsList, null);
                ArrayList<String> mapWithRoomList = new ArrayList<String>();
                mapFilesTable.GetMapIdsWithSessions(venueMapsList, mapWithRoomList);
                if (mapWithRoomList.size() > 1) {
                    String venueTitle = venuesTable.GetVenueNameFromId(venueList.get(i));
                    LocFilterItem venueItem = new LocFilterItem("loc", venueTitle, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue, locFilterIsActive(venueTitle));
                    venueItem.mId = venueList.get(i);
                    // A multi-map venue stores its map list. Its own map items follow it directly,
                    // and the loops below add them before the next venue.
                    venueItem.SetMaps(mapWithRoomList);
                    tempItemList.add(venueItem);

                    for (int m = 0; m < mapWithRoomList.size(); m++) {
                    	String mapTitle = mapFilesTable.GetMapNameFromMapId(mapWithRoomList.get(m));
                        LocFilterItem mapItem = new LocFilterItem("loc", mapTitle, FilterItem.Type.META, LocFilterItem.LocMapType.mt_venue_map, locFilterIsActive(mapWithRoomList.get(m)));
                        mapItem.SetId(mapWithRoomList.get(m));
                        tempItemList.add(mapItem);
                    }
                }
            }
            mMetaFilterItems.put(filterId, metaItemList);
        } else {
            super.setupMetaFilters(filterItem);
        }
    }

    // Custom ones
    private boolean canDisplayNow() {
        String dateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        AgendaTable agendaTable = (AgendaTable) getTable(0);
        ArrayList<String> days = agendaTable.GetDays();
        
        if (days.contains(dateTime)) {
            return true;
        }
        return false;
    }

    /**
     * GetDistinctValueListAsc gives ascending dates, so the last entry is the final day. The
     * filter is offered only while today is before it, and an empty table never offers it.
     */
    private boolean canDisplayFuture() {
        String dateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        AgendaTable agendaTable = (AgendaTable) getTable(0);
        ArrayList<String> days = agendaTable.GetDistinctValueListAsc("date");
        if (days.isEmpty()) {
            return false;
        }
        
        // If date time < last day, then return true
        if (EPUtility.CompareDate2(dateTime, days.get(days.size() - 1)) < 0) {
            return true;
        }
        return false;
    }

    /**
     * The on-demand filter is offered only when at least one on-demand session exists.
     */
    private boolean canDisplayOnDemand() {
        AgendaTable agendaTable = (AgendaTable) getTable(0);
        int onDemandSessions = agendaTable.GetNumOnDemandSessions();
        
        if (onDemandSessions > 0) {
            return true;
        }
        return false;
    }
    
	// Override in child class for custom types.
	@Override
	protected void processPrimaryFilters(FilterItem filterItem) {
		if (filterItem.mId.equals("now")) {
            if (canDisplayNow()) {
                if (bStoreSettings) {
                // Get the activated filters from user profile
                    UserProfile up = App.data().getUserProfile();
                    UserProfileItem activeFilters = up.GetItem("agenda","filter", "now");
                    if ((activeFilters != null) && (activeFilters.GetVal().equals("true"))) {
                        setNowActive(true);
                    } else {
                        setNowActive(false);
                    }
                }
            } else {
                filterItem.disable();
            }

            if (filterItem.mActive) {
                String dateTime = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
                if (!getDateArray().contains(dateTime)) {
                    setNowActive(false);
                }

                // future and ondemand auto off
                setNowActive(true);
                setFutureActive(false);
                setOnDemandActive(false);
            } else {
                setNowActive(false);
            }
        } else if (filterItem.mId.equals("future")) {
            if (canDisplayFuture()) {
                if (bStoreSettings) {
                // Get the activated filters from user profile
                    UserProfile up = App.data().getUserProfile();
                    UserProfileItem activeFilters = up.GetItem("agenda","filter", "future");
                    if ((activeFilters != null) && activeFilters.GetVal().equals("true")) {
                        setFutureActive(true);
                    } else {
                        setFutureActive(false);
                    }
                }
            } else {
                filterItem.disable();
            }

            if (filterItem.mActive) {
                setNowActive(false);
                setFutureActive(true);
                setOnDemandActive(false);
            } else {
                setFutureActive(false);
            }
        } else if (filterItem.mId.equals("ondemand")) {
            if (canDisplayOnDemand()) {
                if (bStoreSettings) {
                // Get the activated filters from user profile
                    UserProfile up = App.data().getUserProfile();
                    UserProfileItem activeFilters = up.GetItem("agenda","filter", "ondemand");
                    if ((activeFilters != null) && activeFilters.GetVal().equals("true")) {
                        setOnDemandActive(true);
                    } else {
                        setOnDemandActive(false);
                    }
                }
            } else {
                filterItem.disable();
            }

            if (filterItem.mActive) {
                setNowActive(false);
                setFutureActive(false);
                setOnDemandActive(true);
            } else {
                setOnDemandActive(false);
            }
        } else {
            super.processPrimaryFilters(filterItem);
        }
	}

	/**
	 * The now mode holds the current timestamp to the second, cleared first so only one value
	 * remains. With stored settings it is saved as "true" under filter/now, matching what
	 * processPrimaryFilters reads back.
	 */
	protected void setNowActive(boolean active) {
        AgendaSelectorSet ass = getSelectorSet();
        
        if (active) {
            ass.clearExtendedMode("now");
            ass.addExtendedMode("now", EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS));
            if (bStoreSettings) {
                App.data().getUserProfile().AddWithPerm("priv",getTable(0).getTableName(), "filter", "now", "0", "store", "true");
            }
        } else {
            ass.clearExtendedMode("now");
            ass.removeExtendedMode("now", null);
            if (bStoreSettings) {
                App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "now");
            }
        }
    }
	
	/**
	 * Works like setNowActive but with the future mode and the filter/future profile entry.
	 */
	protected void setFutureActive(boolean active) {
        AgendaSelectorSet ass = getSelectorSet();

        if (active) {
            ass.clearExtendedMode("future");
            ass.addExtendedMode("future", EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS));
            if (bStoreSettings) {
                App.data().getUserProfile().AddWithPerm("priv",getTable(0).getTableName(), "filter", "future", "0", "store", "true");
            }
        } else {
            ass.clearExtendedMode("future");
            ass.removeExtendedMode("future", null);
            if (bStoreSettings) {
                App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "future");
            }
        }
    }

	/**
	 * The on-demand mode takes an empty value and is added without clearing first. It is saved as
	 * "true" under filter/ondemand.
	 */
	protected void setOnDemandActive(boolean active) {
        AgendaSelectorSet ass = getSelectorSet();
        if (active) {
            ass.addExtendedMode("ondemand", "");
            if (bStoreSettings) {
                App.data().getUserProfile().AddWithPerm("priv", getTable(0).getTableName(), "filter", "ondemand", "0", "store", "true");
            }
        } else {
            ass.clearExtendedMode("ondemand");
            ass.removeExtendedMode("ondemand", null);
            if (bStoreSettings) {
                App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "ondemand");
            }
        }
    }

	/**
	 * True while any day or mae extended mode remains. removeSelector uses it to decide whether
	 * the day secondary filter stays on.
	 */
	protected boolean DayTimeActive() {
        AgendaSelectorSet ass = getSelectorSet();
        ArrayList<String> Names = ass.getExtendedModes();
        for (int i = 0; i < Names.size(); i++) {
            if (Names.get(i).equals("day")) {
                return true;
            }
            if (Names.get(i).equals("mae")) {
                return true;
            }
        }
        return false;
	}

	/**
	 * A time item is stored under key "mae" with its range string. Day items have the date as
	 * their id, so the key passed in and the id are used unchanged. Any earlier constraints are
	 * read from the profile when settings are stored, and from the selector set otherwise.
	 */
	protected void addSelectorDayTime(AgendaSelectorSet ass, String key, FilterItem filterItem) {
	    String filterConstraint = filterItem.mId;
		String currentConstraints = null;

		// Fix up key and constraint for days and time
		if (filterConstraint.equals("mae")) {
	        filterConstraint = ((TimeFilterItem) filterItem).mTimeValue;
			key = "mae";
		}
		else if (filterConstraint.equals("day")) {
	        filterConstraint = ((TimeFilterItem) filterItem).mId;
			key = "day";
		}

	    // Get any previously applied conditions
		if (bStoreSettings) {
            UserProfile up = App.data().getUserProfile();
            UserProfileItem userProfileSelectorItem = up.GetItem(getTable(0).getTableName(),"filter",key);
            if (userProfileSelectorItem != null) {
                currentConstraints = userProfileSelectorItem.GetVal();
            } else {
                currentConstraints = "";
            }
        }
        else {
            currentConstraints = ass.GetValue(key);
        }

	    filterItem.mActive = true;

		List<String> constraintArray = new ArrayList<String>(Arrays.asList(currentConstraints.split(";")));
		constraintArray.remove("");

	    // Add new filter constraint if not present already
		if (!constraintArray.contains(filterConstraint)) {
            constraintArray.add(filterConstraint);
	    }

	    // The new value is added to the key's extended mode. The profile then gets the whole mode
	    // read back from the set, so it lists every active value for that key, and the day
	    // secondary filter is switched on.
	    ass.addExtendedMode(key, filterConstraint);

        // Update user profile filter set
        if (bStoreSettings) {
            storeSecondaryFilterState(getTable(0).getTableName(),"filter",key,ass.getExtendedMode(key));
        }

	    // Activate primary day filter
		setSecondaryFilter("day", true);
	}

	/**
	 * Selecting a multi-map venue also marks its map items active. They are found by the venue's
	 * title, then each item after it up to the next venue. For example, with [mapA, V1, V2, m1,
	 * m2, V3], selecting V2 marks m1 and m2. The loc selectors are then rebuilt from all active
	 * items.
	 */
	protected void addSelectorLoc(AgendaSelectorSet ass, String key, FilterItem filterItem) {
        filterItem.mActive = true;
        LocFilterItem locFilterItem = (LocFilterItem)filterItem;

        if ((locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) && (locFilterItem.mNumMaps > 1)) {
            List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
            int index = 0;
            for (int i = 0; i < filterItems.size(); i++) {
                if ((filterItems.get(i).mTitle).equals(filterItem.mTitle)) {
                    index = i + 1; // Location after the venue rec
                    break;
                }
            }
            for (int i = index; i < filterItems.size(); i++) {
                locFilterItem = (LocFilterItem)filterItems.get(i);
                if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) {
                    break; // Done with this venue's maps
                }
                locFilterItem.mActive = true;
            }
        }
        
        // Now set the extended selectors
        UpdateLocSelectors(ass);
	}

	@Override
	protected void addSelector(String key, FilterItem filterItem) {
		String filterConstraint = filterItem.mId;
		// Day and time items are sent to addSelectorDayTime and switch off the now filter, since a
		// chosen day or range replaces it. Location items are routed to addSelectorLoc, and other
		// keys use the inherited handling.
		if (key.equals("day") || filterConstraint.equals("mae") || filterConstraint.equals("loc")) {
			AgendaSelectorSet ass = getSelectorSet();
		    if (filterConstraint.equals("mae")) { // Day/time filter
                addSelectorDayTime(ass, key, filterItem);
                setNowActive(false); // Toggle off the now button
            }
            else if (key.equals("day")) { // Day filter
                addSelectorDayTime(ass, key, filterItem);
                setNowActive(false); // Toggle off the now button
            }
            else if (key.equals("loc")) { // Loc filter
                addSelectorLoc(ass, key, filterItem);
            }
		}
		else {
			super.addSelector(key, filterItem); // Call superclass
		}
	}

	@Override
	protected void removeSelector(String key, FilterItem filterItem) {
		String filterConstraint = filterItem.mId;

		if (key.equals("day") || filterConstraint.equals("mae")) {
            AgendaSelectorSet ass = getSelectorSet();
		    // Only the one range or date is removed from the selector set, but the whole profile
		    // entry for that key is deleted. The day secondary filter is switched off only when no
		    // day or mae mode remains.
		    if (filterConstraint.equals("mae")) {
		        ass.removeExtendedMode("mae", ((TimeFilterItem) filterItem).mTimeValue);
                if (bStoreSettings) {
                    App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "mae");
                }
		    } else if (key.equals("day")) {
		        ass.removeExtendedMode("day", ((TimeFilterItem) filterItem).mId);
                if (bStoreSettings) {
                    App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "day");
                }
                
		    }
		    if (!DayTimeActive()) {
		        setSecondaryFilter("day", false);
		    }
		}
		else if (key.equals("loc")) {
            AgendaSelectorSet ass = getSelectorSet();
            filterItem.mActive = false;
            LocFilterItem locFilterItem = (LocFilterItem)filterItem;

            if ((locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) && (locFilterItem.mNumMaps > 1)) {
                List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
                int index = 0;
                for (int i = 0; i < filterItems.size(); i++) {
                    if (((FilterItem) filterItems.get(i)).mTitle.equals(filterItem.mTitle)) {
                        index = i + 1; // Location after the venue rec
                        break;
                    }
                }
                for (int i = index; i < filterItems.size(); i++) {
                    locFilterItem = (LocFilterItem)filterItems.get(i);
                    if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) {
                        break; // Done with this venue's maps
                    }
                    locFilterItem.mActive = false;
                }
            } else if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue_map) {
                List<FilterItem> filterItems = mMetaFilterItems.get("loc").get(0);
                int index = 0;
                for (int i = 0; i < filterItems.size(); i++) {
                    if ((filterItems.get(i).mTitle).equals(filterItem.mTitle)) {
                        index = i - 1; // Location before this map, is the venue name rec
                        break;
                    }
                }
                for (int i = index; i >= 0; i--) {
                    locFilterItem = (LocFilterItem)filterItems.get(i);
                    if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) {
                        locFilterItem.mActive = false;
                        break; // Found the owning venue
                    }
                }
            }
            UpdateLocSelectors(ass);
        }
		else {
			super.removeSelector(key, filterItem); // Call superclass
		}
	}

	/**
	 * Scans back from index to the nearest venue item and returns its active state, or false if no
	 * venue item comes before it.
	 */
	protected boolean MapVenueSelected(int index) {
        List<FilterItem> mapItemList = mMetaFilterItems.get("loc").get(0);
        
        LocFilterItem mapItem;
        for (int i = index; i >= 0; i--) {
            mapItem = (LocFilterItem)mapItemList.get(i);
            if (mapItem.mLocType == LocFilterItem.LocMapType.mt_venue) {
                return mapItem.mActive;
            }
        }
        return false;
	}

	/**
	 * Rebuilds the loc mode and display text from the active items whose mId is "loc". A
	 * single-map venue adds its mMapId and title. A multi-map venue adds only its title, because
	 * its maps add their own ids. A venue map adds its name only when its venue is not selected,
	 * so a fully selected venue shows once. For example, V2 with m1 and m2 active gives both map
	 * ids and the text "V2".
	 */
	protected void UpdateLocSelectors(AgendaSelectorSet ass) {
        List<FilterItem> metaItemList = mMetaFilterItems.get("loc").get(0);
        String mapIds = "";
        String displayTextStr = "";
        
        LocFilterItem locFilterItem;
        for (int i = 0; i < metaItemList.size(); i++) {
            // Accumulate the map ids for the active filters
            if (metaItemList.get(i).mId.equals("loc")) {
                locFilterItem = (LocFilterItem)metaItemList.get(i);
                // item is roughly a venue names rec
                if (locFilterItem.mActive) {
                    if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue) {
                        // display text venue always show
                        if (displayTextStr.length() > 0) {
                            displayTextStr += ",";
                        }
                        displayTextStr += locFilterItem.mTitle;
                        if (locFilterItem.mNumMaps == 1) {
                            if (mapIds.length() > 0) {
                                mapIds += ";";
                            }
                            mapIds += locFilterItem.mMapId;
                        }
                    } else if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_venue_map) {
                        // item is roughly a map names rec
                        if (mapIds.length() > 0) {
                            mapIds += ";";
                        }
                        mapIds += locFilterItem.mId;

                        if (MapVenueSelected(i) == false) {
                            if (displayTextStr.length() > 0) {
                                displayTextStr += ",";
                            }
                            displayTextStr += locFilterItem.mTitle;
                        }
                    } else if (locFilterItem.mLocType == LocFilterItem.LocMapType.mt_map) {
                        // item is roughly a map names rec
                        if (displayTextStr.length() > 0) {
                            displayTextStr += ",";
                        }
                        if (mapIds.length() > 0) {
                            mapIds += ";";
                        }

                        displayTextStr += locFilterItem.mTitle;
                        mapIds += locFilterItem.mId;
                    }
                }
            }
        }

	    // With no map ids, the loc filter is switched off and its stored entries are removed.
	    // Otherwise the ids and display text are applied and, when settings are stored, saved
	    // under loc and locdisplay.
	    ass.clearExtendedMode("loc");
        
        if (mapIds.length() == 0) {
	        setSecondaryFilter("loc", false);
            ass.SetLocDisplayValue("");
            if (bStoreSettings) {
                App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "loc");
                App.data().getUserProfile().Remove(getTable(0).getTableName(), "filter", "locdisplay");
            }
        } else {
	        setSecondaryFilter("loc", true);
            ass.addExtendedMode("loc", mapIds);
            ass.SetLocDisplayValue(displayTextStr);
            if (bStoreSettings) {
                storeSecondaryFilterState(getTable(0).getTableName(), "filter", "loc", mapIds);
                storeSecondaryFilterState(getTable(0).getTableName(), "filter", "locdisplay", displayTextStr);
            }
        }
    }

    /**
     * Emptying slot 0 lets the next setupPreFilters run past its early return and apply the URN
     * again. getSelectorSet will then create a fresh empty set.
     */
    public void nullifyOverrideSelectorSet() {
		if (mOverrideSelectorSet == null) return;
		
		if (mOverrideSelectorSet[0] != null) {
			mOverrideSelectorSet[0] = null;
		}
		
		return;
	}

	// Override in children where needed.
	protected boolean ShowAllResults()
	{
		return true;
	}

    // Filter section indices.
    @Override
    protected int GetAuxFilterIndex() {
        return 0;
    }

    @Override
    protected int GetPrimaryFilterIndex() {
        return 1;
    }

    @Override
    protected int GetSecondaryFilterIndex() {
        return 2;
    }

    @Override
    protected String getIdListQuery() {
        return null;
    }
}
