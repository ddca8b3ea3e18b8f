/*
 * Builds a list screen by inflating a shared layout and filling its placeholders with a title
 * header, a tab bar or separator, a prefilter bar, an action bar, an optional search bar and an
 * expandable list. Search, filter and click callbacks update the filter data source returned by
 * getDataSource(), then call updateList. updateList refreshes the action bar, runs onDataUpdate
 * and expands every group. onResume registers with the default EventBus, optionally rebuilds the
 * data source's ids and reapplies any saved scroll position; onPause reverses the registration.
 * Subclasses supply the table name, adapter and title, and can override the hook methods that
 * return null or fixed flags.
 */
package com.norbera.common.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.App;
import com.norbera.common.Data.UserData;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesPrefilterBarView;
import com.norbera.common.Defines.DefinesSearchBarView;
import com.norbera.common.Defines.DefinesSeparatorView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.SearchManager;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.AutoCompleteView;
import com.norbera.common.View.EPExpListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the action bar, search bar, enhanced search and prefilter bar handler interfaces, so
 * those views call back here for their text, icon, visibility and events.
 */
public abstract class EPListActivity extends EPFilterDrawerActivity implements DefinesActionBarView.DefinesActionBarViewHandler,
DefinesSearchBarView.DefinesSearchBarViewHandler, DefinesSearchBarView.EnhancedSearchHandler, DefinesPrefilterBarView.DefinesPrefilterBarViewHandler
 {
	protected RelativeLayout					mRelativeLayout;
	protected DefinesPrefilterBarView  			mPrefilterBar;
	protected DefinesActionBarView      		mActionBar;
	protected DefinesTitleButtonHeaderView      mTitleButtonHeaderView;
	protected EPExpListAdapter                  mExpListAdapter;
	protected EPExpListView         			mExpListView;
	protected AutoCompleteView        			mAutoCompleteView;
    protected EPFilterDataSource				mDataSource;
	/**
	 * Set by ShowDialog, which then shows nothing more until the flag is cleared again.
	 */
	protected boolean                           bDialogShown = false;
	/**
	 * Carries the finish flag into the anonymous subclass built in ShowDialog. This onClick does
	 * nothing; the behaviour comes from that override.
	 */
	public class EPDialogOnClickListener implements DialogInterface.OnClickListener
	{
		boolean bCloseActivity = false;
		public EPDialogOnClickListener(boolean bFinishActivity)
		{
			bCloseActivity = bFinishActivity;
		}
		
		@Override
        public void onClick(DialogInterface dialog, int which) 
        {
        }
	}
	/**
	 * Cleared and refilled on each retrieveWhereInList call. enhancedSearchGetWhereInList hands it
	 * out only when it is non-empty.
	 */
	protected ArrayList<String>					mWhereInList = new ArrayList<String>();
    protected EPTable mTable = null;
    /**
     * Looks up the table by getTableName() on the first call and caches it, so a later change in
     * the table name is not picked up. Synchronized so that concurrent first calls do not both
     * assign mTable.
     */
    protected synchronized EPTable getTable()
    {
        if (mTable == null)
        {
            mTable = App.data().getTable(getTableName());
        }
        return mTable;
    }
	protected abstract String getTableName();
    protected abstract EPExpListAdapter getExpListAdapter();
    protected DefinesSearchBarView					mSearchBar = null;
    protected boolean                               bUseAutocomplete = false;
    protected View getAdditionalViews()
    {
        return null;
    }
    protected View getEmptyView()
    {
    	return null;
    }
    protected View getTabBar()
    {
        return null;
    }

	protected boolean allowCollapsibleGroups() {
		return true;
	}
    /**
     * By default quick search is off and full search is on. The search bar is built if either is
     * true, onSearchBarSelect acts only with quick search, and useAutoComplete needs full search.
     */
    protected boolean showQuickSearch()
    {
        return false;
    }
	protected boolean showFullSearch()
	{
		return true;
	}
	protected boolean focusOnSearch()
	{
		return false;
	}
	/**
	 * When false, onResume skips getDataSource().onResume() but still refreshes the list.
	 */
	protected boolean buildIdListOnResume() {
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup vg = (ViewGroup) findViewById(R.id.content);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The content_list layout must be inflated into R.id.content before any placeholder below
		// is replaced, because replaceView looks those ids up in this activity.
		inflater.inflate(R.layout.content_list, vg);
    	mTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		if(!mTitle.isEmpty()){
				mTitleButtonHeaderView.SetTitle(mTitle);
		}
		else{
			mTitleButtonHeaderView.SetTitle(getActivityTitle());
		}
        // Must run after mTitleButtonHeaderView exists, since updateFilterButton writes the filter
        // button into it.
        updateFilterButton();
	    EPUtility.replaceView(this, R.id.placeholder_tool_bar, mTitleButtonHeaderView.BuildView(this));
	    View tabBar = getTabBar();
	    if (tabBar != null)
	        EPUtility.replaceView(this, R.id.placeholder_tab_bar, tabBar);
	    else
	    {
	    	DefinesSeparatorView dsv = new DefinesSeparatorView();
	    	EPUtility.replaceView(this, R.id.placeholder_tab_bar, dsv.BuildView(this));
	    }
		mPrefilterBar = new DefinesPrefilterBarView(this);
		EPUtility.replaceView(this, R.id.placeholder_prefilter_bar, mPrefilterBar.BuildView(this));
		mActionBar = new DefinesActionBarView(this);		
		EPUtility.replaceView(this, R.id.placeholder_action_bar, mActionBar.BuildView(this));
		// When both search modes are off, mSearchBar stays null, and every later use of it checks
		// for that.
		if (this.showQuickSearch() || this.showFullSearch())
		{
			mSearchBar = new DefinesSearchBarView(this,false);
			mSearchBar.SetFocus(focusOnSearch());
	        mSearchBar.SetBackgroundColor(App.data().defines().BANNER_COLOR);
	        mSearchBar.SetForegroundColor(Color.BLACK);
	        mSearchBar.SetClearButton(true);
            mSearchBar.SetStatusBarHeight(EPUtility.getStatusBarHeight(this, isRoot()));
	        EPUtility.replaceView(this, R.id.placeholder_search_bar, mSearchBar.BuildView(this));
		}
		mExpListView = (EPExpListView) findViewById(R.id.list_view);
		// expandAll calls getExpListAdapter() again to get the group count, so the count comes
		// from whatever that later call returns.
		EPExpListAdapter expListAdapter = getExpListAdapter();
		mExpListView.setEPAdapter(expListAdapter);
		View emptyView = getEmptyView();
		if (null != emptyView)
		{
			EPUtility.replaceView(this, R.id.empty_view, emptyView);
			mExpListView.setEmptyView(emptyView);
		}
		if (!allowCollapsibleGroups())
			mExpListView.noCollapse();
		DrawerLayout p_drawer = (DrawerLayout) findViewById(R.id.drawer);
		p_drawer.setFitsSystemWindows(true);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.content);
		// The SearchManager gets the search bar as its only handler. The autocomplete view is
		// added to the content layout hidden, and hideAutocomplete sets it back to GONE.
		if (null != mSearchBar)
		{
			ArrayList<com.norbera.common.SearchManager.SearchManagerHandler> searchHandlers = new ArrayList<com.norbera.common.SearchManager.SearchManagerHandler>();
			searchHandlers.add(mSearchBar);
			SearchManager manager = new SearchManager(searchHandlers);
			mSearchBar.SetSearchManager(manager);
			mSearchBar.SetTableName(getTableName());
			mSearchBar.SetEnhancedSearchHandler(this);
			if (useAutoComplete())
			{
				mAutoCompleteView = new AutoCompleteView(this);
				mAutoCompleteView.SetHandler(mSearchBar);
				mRelativeLayout.addView(mAutoCompleteView);
				mAutoCompleteView.setVisibility(View.GONE);
				mSearchBar.SetUseAutocomplete(this, true);
				mSearchBar.SetAutoCompleteView(mAutoCompleteView);
			}
		}
		View additionalViews = getAdditionalViews();
		if ( null != additionalViews )
			mRelativeLayout.addView(additionalViews);		
	}
	    /**
	     * Runs on every onStart, so the search bar is hidden whenever the data source reports a
	     * curated list.
	     */
	    protected void setSearchBar()
	    {
	        // Hide the search bar when the data source has a curated list
	        if (null == mSearchBar)
	            return;
	        if (getDataSource().hasCuratedList())
	        {
	        	mSearchBar.hide();
	        }
	    }
	@Override
	protected void onStart()
	{
		super.onStart();
		setSearchBar();
	}
	/**
	 * Tab switches run the full onResume path, including the EventBus check and the list refresh.
	 */
	@Override
	protected void onTabResume()
	{
		onResume();   
	}
	@Override
	protected void onResume() {
		super.onResume();
        // greenrobot EventBus throws if a subscriber registers twice. onTabResume can reach
        // onResume again without an onPause, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

		if (buildIdListOnResume()) {
			getDataSource().onResume();
		}
		updateList();
        updateFilterButton();
		// Applied after updateList so the saved position lands on the refreshed rows.
		// storeListState is non-null only after a state restore or save.
		if (null != storeListState && null != mExpListView)
		{
			mExpListView.onRestoreInstanceState(storeListState);
			mExpListView.setSelectionFromTop(storeListPosition, storeItemPosition);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
        getDataSource().onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
	}

	/**
	 * Dispatches on view id for the drawer's clear, back and done buttons. The back button puts
	 * the top-level filter adapter back into the drawer before telling the data source. The
	 * "results:filter" tag matches the header button set in updateFilterButton.
	 */
	@Override
	public void onClick(View v)
	{
        if(v.getId() == R.id.filter_clear){
            getDataSource().onFilterClearClick();
        }
        else if(v.getId() == R.id.filter_back){
            mDrawerListView.setAdapter(mFilterListAdapter);
            getDataSource().onFilterBackClick();
        }
        else if(v.getId() == R.id.filter_done){
            getDataSource().onFilterDoneClick();
		}
		else if (v.getTag() != null && (v.getTag()).equals("results:filter")) {
            EPUtility.TrackFilter(getTableName());
            toggleDrawerState();
        }
        else
            super.onClick(v);
	}

    /**
     * Closing the end drawer also clears the selected secondary filter, so the next onDataUpdate
     * hides the filter title.
     */
    private void toggleDrawerState() {
        if(mDrawerLayout.isDrawerOpen(Gravity.END)){
            mDrawerLayout.closeDrawer(Gravity.END);
            getDataSource().setSelectedSecondaryFilter(null);
        }
        else
            mDrawerLayout.openDrawer(Gravity.END);
    }

	@Override
	public boolean isPrefilterBarHidden()
	{
		return getDataSource().preFiltersHidden();
	}
	@Override
	public String getPrefilterBarText()
	{
		return getDataSource().getPreFilterString();
	}
	@Override
	public String getPrefilterBarColor()
	{
		return getDataSource().getPreFilterColor();
	}
	protected abstract String getActivityTitle();

	/**
	 * Refreshes the action bar and list data, then expands all groups
	 */
	public void updateList()
	{
		// onDataUpdate also calls UpdateActionBar, so the action bar is refreshed twice per
		// updateList.
		if ( mActionBar != null )mActionBar.UpdateActionBar();

		onDataUpdate();

		expandAll();
	}
	/**
	 * Expands only the collapsed groups. For example, with 3 groups where group 1 is already open,
	 * groups 0 and 2 are expanded.
	 */
	protected void expandAll()
	{
		if ( null == mExpListView ) return;
		int gCnt = getExpListAdapter().getGroupCount();
		for (int i = 0; i < gCnt; i++) {
			boolean expanded = mExpListView.isGroupExpanded(i);
			if ( ! expanded ) {
				mExpListView.expandGroup(i);
			}
		}
	}
	
	/**
	 * Returns true only when an active primary filter has the id "like" or "note". mWhereInList is
	 * then filled by the user profile lookup for that id, and the second list, wis, is discarded.
	 * In every other case the list is left empty and the result is false.
	 */
	protected boolean retrieveWhereInList()
	{
        mWhereInList.clear();
        FilterItem selectedItem = getDataSource().getActivePrimaryFilter();
        if (selectedItem != null)
        {
        	UserProfile userProfile = App.data().getUserProfile();
	        ArrayList<String> wis = new ArrayList<String>();
        	// Only "like" and "note" filters build a "where in" list
			if (Arrays.asList(new String[]{"like", "note"}).contains(selectedItem.mId))
			{
		        userProfile.GetDistinctFieldArrayFromTypeOrderedByTs(getTableName(), selectedItem.mId, mWhereInList, wis);
		        return true;
			}
        }
		return false;
	}
	/**
	 * Clears every filter. If a search is running, it searches again and refreshes, then hides the
	 * soft keyboard from the search bar's window.
	 */
	@Override
	public void onActionBarClick()
	{
		hideAutocomplete();
		getDataSource().clearAllFilters();
		if (getDataSource().getSearching())
		{
			if (null != mSearchBar)
				mSearchBar.Search();
			onDataUpdate();
		}
		if (null != mSearchBar)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchBar.GetView().getWindowToken(), 0);
		}
	}
	@Override
	public int getActionBarHeight()
	{
		return 50;
	}
	/**
	 * The action bar shows only while filters are active. The icon name below switches on the same
	 * check.
	 */
	@Override
	public boolean isActionBarHidden()
	{
		return !getDataSource().filtersActive();
	}
	@Override
	public String getActionBarIcon()
	{
		if(getDataSource().filtersActive())
			return "delete_x_b_xml";
		else
			return "button_login_xml";
	}
	@Override
	public String getActionBarTitleText()
	{
		return EPLocal.getString(257) + ": ";
	}
	/**
	 * Joins the current filter names with ", ". For example, ["Today", "Hall A"] gives "Today,
	 * Hall A", and an empty list gives "".
	 */
	@Override
	public String getActionBarText()
	{        
        ArrayList<String> currentFilterNames = getDataSource().getCurrentFilters();
        @SuppressWarnings("UnusedAssignment") String filterName = "";
        for (int i = 0; i < currentFilterNames.size(); i++) {
            if (i != 0)
                filterName += ", ";
            filterName = filterName + currentFilterNames.get(i);
        }
        return filterName;
	}

    @Override
    public String getActionBarCenterText() {
        return "";
    }

    /**
     * "cancel" turns searching off, clears the term and rebuilds the id list with an empty string
     * before refreshing. "ok" runs a search whose results come back through the searchResults
     * callbacks. The return value is always 0.
     */
    @Override
    public int onSearchBarButtonClick(String button, String searchString) {
        if(button.equals("cancel"))
        {
            getDataSource().setSearching(false, "");
            getDataSource().setSearchTerm("");
            getDataSource().buildIdList("");
            updateList();
        }
        else if (button.equals("ok"))
        {
        	mSearchBar.Search();
        }
        return 0;
    }

    /**
     * Emptying the text field resets the search in the same way as the cancel button.
     */
    @Override
    public int onSearchBarButtonKeyInput(String searchString) {
    	if( searchString.length() == 0 )
    	{
    		getDataSource().setSearching(false, "");
    		getDataSource().setSearchTerm("");
    		getDataSource().buildIdList("");
    		updateList();
    	}
    	return 0;
    }
	/**
	 * Acts only with quick search enabled and a table available; it then clears the table's
	 * where-in restriction.
	 */
	@Override
	public void onSearchBarSelect(String searchString)
	{
		if (!showQuickSearch() || null == getTable())
			return;
		getTable().clearWhereIn();
	}
	@Override
	public ArrayList<String> enhancedSearchGetWhereInList()
	{
		// Returns null rather than an empty list when no filter produced ids.
		retrieveWhereInList();
		return (null != mWhereInList && mWhereInList.size() > 0) ? mWhereInList : null;
	}
	/**
	 * With an empty string, the auto-search flag is still set, but the searching flag and the term
	 * are left as they were before the id list is built from "".
	 */
	@Override
	public void autoSearchResults(String searchString)
	{
		getDataSource().setAutoSearching(true);
		if (!searchString.isEmpty())
		{
			getDataSource().setSearching(true, searchString);
			getDataSource().setSearchTerm(mSearchBar.GetSearchTerm());
		}
		getDataSource().buildIdList(searchString);
		updateList();
	}
	/**
	 * An empty result list raises the no-results dialog before the list refresh.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void searchResults(ArrayList<String> results)
	{
		getDataSource().setAutoSearching(false);
		getDataSource().setSearchResults(results);
		getDataSource().setSearchTerm(mSearchBar.GetSearchTerm());
		if(results.size() == 0){
			onSearchDataEmpty();
		}
		updateList();
	}
	@Override
	public void searchResults(String searchString)
	{
		getDataSource().setAutoSearching(false);
		getDataSource().setSearching(true, searchString);
		getDataSource().setSearchTerm(mSearchBar.GetSearchTerm());
		getDataSource().buildIdList(searchString);
		updateList();
	}
	protected void hideAutocomplete()
	{
		if (null != mAutoCompleteView)
			mAutoCompleteView.setVisibility(View.GONE);
	}
	/**
	 * Caches only a true result. A false result is computed again on each call. A null or empty
	 * table name falls back to the "agenda" table for the data index check.
	 */
	protected boolean useAutoComplete()
	{
		if (bUseAutocomplete) return true;
		if (!showFullSearch()) return false;
		String table = getTableName();
		if (null == table || table.length() == 0)
			table = "agenda";
		bUseAutocomplete = App.data().getTable(table).DataIndexExists();
		return bUseAutocomplete;
	}
	/**
	 * Both positions default to 0, so a restore without saved values scrolls to the top.
	 */
	protected Parcelable storeListState = null;
	protected int storeListPosition = 0;
	protected int storeItemPosition = 0;
	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only stores the values. onResume applies them after the list is refreshed.
		super.onRestoreInstanceState(savedInstanceState);
		storeListState =  savedInstanceState.getParcelable(LIST_STATE_KEY);
		storeListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
		storeItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
	}
	
	/**
	 * Saves the list state, the first visible position and the pixel top of the first child, so
	 * setSelectionFromTop can restore the exact scroll. For example, item 12 with its top at -40
	 * restores to item 12 offset by -40. With no child, the offset is 0.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (null != mExpListView)
		{
			storeListState = mExpListView.onSaveInstanceState();
			outState.putParcelable(LIST_STATE_KEY, storeListState);
			storeListPosition = mExpListView.getFirstVisiblePosition();
			outState.putInt(LIST_POSITION_KEY, storeListPosition);
			View v = mExpListView.getChildAt(0);
			int itemTop = (v == null)  ? 0 : v.getTop();
			storeItemPosition = itemTop;
			outState.putInt(ITEM_POSITION_KEY, storeItemPosition);
		}
	}

    /**
     * Skipped when ShowFilters() is false. Otherwise it passes filtersActive() as the button's
     * last argument.
     */
    protected void updateFilterButton() {
        if(!ShowFilters())
            return;
        mTitleButtonHeaderView.SetButtonTxt("results:filter", EPLocal.getString(321), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, getDataSource().filtersActive());
    }

    /**
     * Skipped when the window has no focus, so no dialog is raised for a screen that is not
     * focused.
     */
    @Override
    public void onSearchDataEmpty() {
        if(!this.hasWindowFocus())
            return;

        AlertDialog.Builder noResultsDlg = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        noResultsDlg.setMessage(EPLocal.getString(78))
                .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog aDialog = noResultsDlg.create();

        aDialog.show();
    }

    /**
     * With a secondary filter selected, the drawer title is shown, the header gets statusBarHeight
     * top padding and the buttons row gets 0 top padding, reusing the header's side and bottom
     * padding. Without one, the title is hidden and the header ends with statusBarHeight top
     * padding, since the second setPadding overrides the first.
     */
    @Override
    public void onDataUpdate() {
        FilterItem item = getDataSource().getSelectedSecondaryFilter();
        if (item != null) {
            mFilterTitleTv.setText(item.mTitle);
            mFilterTitleTv.setVisibility(View.VISIBLE);
            mFilterHeader.setPadding(mFilterHeader.getPaddingLeft(), statusBarHeight,
                    mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
            mButtonsLayout.setPadding(mFilterHeader.getPaddingLeft(), 0,
                    mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
        }
        else{
            mFilterTitleTv.setText("");
            mFilterTitleTv.setVisibility(View.GONE);
            mFilterHeader.setPadding(mFilterHeader.getPaddingLeft(), 0,
                    mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
            mFilterHeader.setPadding(mFilterHeader.getPaddingLeft(), statusBarHeight,
                    mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
        }
        if(mFilterListAdapter != null)
            mFilterListAdapter.notifyDataSetChanged();
        mExpListAdapter.notifyDataSetChanged();
        updateFilterButton();
        if ( mActionBar != null )mActionBar.UpdateActionBar();
    }

    @Override
    public void onDataEmpty() {
        return;
    }

    protected boolean ShowFilters(){
        return true;
    }

    /**
     * Handles only the "myprofile" entry. A blank stored name shows an alert. Otherwise a
     * non-empty user id opens the profile, and a logged-out user is sent to the login page. A
     * logged-in user with an empty id gets no action.
     */
    @Override
    public void onFilterMenuClick(String urn)
    {
        if(urn.equals("myprofile")){

			UserProfile profile = App.data().getUserProfile();
		    String userId = profile.GetMyId();
		    UserData data = new UserData();
		    boolean showErrorAlert = false;
		    String alertMessage = "";
		    
		    if (profile.GetUserDataFromId(userId, data)) 
		    {
		    	// Display alert if name blank
		        String name = data.GetName();
		        if (name.trim().equals("")) 
		        {
		            alertMessage = EPLocal.getString(283);
		            showErrorAlert = true;
		        }
		    }
		    if (showErrorAlert) 
		    {
		        AlertDialog alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
		        alertDialog.setTitle(EPLocal.getString(41));
		        alertDialog.setMessage(alertMessage);
		        alertDialog.setButton(-1, EPLocal.getString(82),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        return;
		                    }
		                });
		        alertDialog.show();
		    }
		    else
		    {
		    	if (userId != null && !userId.isEmpty())
		    		NorbeRaLaunchFactory.LaunchURN(this,"urn:norbera:all:user:profile:");
		    	else if(!profile.IsLoggedIn())
		    		NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html","error_logintoaccess");
		    }
		}
    }

    /**
     * The dialog cannot be cancelled. Its OK button finishes the activity only when it is not a
     * root screen, no filters are active and killActivity was true.
     */
    @Override
    public void ShowDialog(String title, String message, boolean killActivity){
        if(!bDialogShown){
            bDialogShown = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme());
            alertDialog.setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(EPLocal.getString(82), new EPDialogOnClickListener(killActivity) {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!bRoot && !getDataSource().filtersActive() && bCloseActivity) {
                                finish();
                            }
                        }
                    });
            AlertDialog dlg = alertDialog.create();
            dlg.show();
        }
    }
    /**
     * Overridden as a no-op. Clearing filters goes through getDataSource().clearAllFilters() in
     * onActionBarClick.
     */
    @Override
    public void clearAllFilters() {}
}
