/*
 * Shows the exhibitors table in three tabs: a grouped list, a map rendered in a web view, and a
 * text-only list. It adds a search bar with optional autocomplete, a right-hand filter drawer, a
 * prefilter bar and an action bar for clearing filters. The inner filter data source reads the
 * launch URN for filter and tab parameters and seeds a selector set. Reload then applies those
 * prefilters to the shared exhibitors table and reloads whichever child view currentTab selects.
 * Searches go through one SearchManager shared by the search bar and the three list/map data
 * sources. Results return through DataUpdateComplete or searchResults, which set the table's
 * where-in list and call Reload. CreateList must build the views before any reload, and list
 * scroll state saved in onSaveInstanceState is reapplied by LoadContent.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norbera.common.Adapter.FilterListAdapter;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesActionBarView;
import com.norbera.common.Defines.DefinesActivityIndicatorView;
import com.norbera.common.Defines.DefinesEPPopoverView;
import com.norbera.common.Defines.DefinesPrefilterBarView;
import com.norbera.common.Defines.DefinesSearchBarView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.AutoCompleteView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is passed as the handler or callback to its own views, data sources, tab bar,
 * drawer and web view, so most of the interface methods below are called back by those objects
 * rather than by this class.
 */
public class ExhibitorsViewActivity extends NorbeRaDefinesActivity implements EPFilterDataSource.EPFilterDataSourceInterface,
        DefinesActionBarView.DefinesActionBarViewHandler, TabBar.TabBarHandler, View.OnClickListener,
        DefinesSearchBarView.DefinesSearchBarViewHandler, DataSource.DataSourceHandler, EPListView.EPListViewSelectionHandler,
        DefinesSearchBarView.EnhancedSearchHandler, DefinesPrefilterBarView.DefinesPrefilterBarViewHandler,
        ActivityIndicatorInterface, ToastHandler, DrawerLayout.DrawerListener, LaunchInterface, BaseEPWebView2Interface,
        View.OnApplyWindowInsetsListener {
    /**
     * Written only by CreateAndLoadHTML, which stores "map_view", "map_index", "venue_index" or an
     * empty string depending on how the map URN was resolved.
     */
    private String currentViewName = "";


    /**
     * An inner (non-static) class, so it can write the activity's currentTab and bUseSelectorSet
     * and read typeView and locsView directly.
     */
    public class ExhibitorFilterDataSource extends EPFilterDataSource {
        /**
         * Stays true unless initFilters finds filter parameters in the URN; the prefilter bar asks
         * for it through preFiltersHidden.
         */
        protected boolean mPreFilterHidden = true;
        protected String mPrefilterStr = "";

        /**
         * mUrn captured here is the URN read in BeforeActivityCreated, because getDataSource only
         * builds this object on first use.
         */
        protected ExhibitorFilterDataSource(Context c,String urn, EPFilterDataSourceInterface epfdsi) {
            super(c,urn, epfdsi);
        }

        @Override
        protected void initFilters() {
            // The prefilter map is rebuilt on each initFilters call, so entries from an earlier
            // URN do not carry over.
            mPrefilterMap = new HashMap<>();
            mPreFilterHidden = true;

            ArrayList<String> filterlist = new ArrayList<>();
            if (EPUtility.ParseURN(mUrn, "exhibitors", "filter", filterlist)) {
                // This is the only place the activity flag is set to true. CreateDataSources,
                // CreateList, SetFilterButton, LoadContent and onPause read it, so they only see
                // true if this data source was built before they run.
                ExhibitorsViewActivity.this.bUseSelectorSet = true;
                bUseOverrideSelectorSet = true;
                mOverrideSelectorSet[0] = new SelectorSet();
                // The override selector set is built from the URN and limited to the table's
                // filterable fields.
                mOverrideSelectorSet[0].initWithURN(mUrn, getTable(0).filterableFieldList(), true);

                // get disabled metafilters
                getDisabledMetafilters();

                // Each selector entry is copied into mPrefilterMap as key to value string, so
                // applyPreFilters can re-add them to the table's selector set on every Reload.
                Iterator it = mOverrideSelectorSet[0].GetMap().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    // Map values are cast to SelectorVal; the map returned by GetMap is expected
                    // to hold only that type.
                    mPrefilterMap.put(pairs.getKey().toString(), ((SelectorVal) pairs.getValue()).GetValue().toString());
                }
                mPreFilterHidden = false;
                // The prefilter bar text is a localized label, a colon, then the selector set's
                // values joined into one string.
                mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();
                // set these filters for now
                getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
            }
            // The base initialization runs only after any URN-derived override has been installed
            // on the table.
            super.initFilters();
        }

        @Override
        public void applyFilters() {
            super.applyFilters();
        }

        /**
         * Reload calls this on every reload. The tab part runs only while mUrn still holds a tab
         * parameter. The selector part adds every prefilter entry to the table's current selector
         * set each time.
         */
        @Override
        public void applyPreFilters() {
            //	tab#type tab#map tab#locs
            ArrayList<String> params = new ArrayList<>();
            if (EPUtility.ParseURN(mUrn, "exhibitors", "tab", params)) {
                // The URN is only acted on with exactly one tab parameter; an unrecognized value
                // such as "foo" leaves currentTab as it was but still clears mUrn.
                if (params.size() == 1) {
                    if (params.get(0).equals("type")) {
                        ExhibitorsViewActivity.this.currentTab = EA_TAB_TYPE;
                    } else if (params.get(0).equals("map")) {
                        ExhibitorsViewActivity.this.currentTab = EA_TAB_MAP;
                    } else if (params.get(0).equals("locs")) {
                        ExhibitorsViewActivity.this.currentTab = EA_TAB_LOCS;
                    }
                    // Clearing mUrn makes the tab choice a one-time jump: later Reload calls find
                    // no tab parameter and leave the user's tab alone.
                    mUrn = "";
                }
            }

            // Prefilter pairs are merged into whatever selector set the table currently holds,
            // alongside filters picked in the drawer.
            SelectorSet s = getTable(0).getCurrentSelectorSet();
            if (mPrefilterMap != null) {
                Iterator it = mPrefilterMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    s.Add(pairs.getKey().toString(), pairs.getValue().toString());
                }
            }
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
        public String getTableName(int version) {
            return "exhibitors";
        }

        /**
         * Instead of returning an SQL fragment, this refreshes everything through the activity's
         * onDataUpdate and hands back an empty query string.
         */
        @Override
        protected String getIdListQuery() {
            mEpFilterDataSourceInterface.onDataUpdate();
            return "";
        }

        @Override
        public void fetchIdList() {
            // LoadContent reloads and re-expands the views, so the group counts checked next
            // reflect the current filters.
            LoadContent();
            // notify when nothing was found
            if (typeView.getGroupCount() == 0 && locsView.getGroupCount() == 0) {
                onDataEmpty();
            }
        }

        /**
         * An empty result list rebuilds the id list with an IN clause holding no ids, so nothing
         * matches. A non-empty list, for example three ids, falls through to the default
         * buildIdList.
         */
        @Override
        public void setSearchResults(ArrayList<String> reqIdList) {
            super.setSearchResults(reqIdList);
            if (reqIdList.size() == 0) {
                String query = " a.orgid IN () ";
                // setup query to rebuild the IDList so you get no records
                buildIdList(query);
            } else {
                buildIdList();
            }
        }
    }

    ////// **********************************************
    // filter fragment callback
    ////// ***********************************************
    @Override
    public void onDrawerOpened(View view) {
        //hide Keyboard so for readability reasons
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the default hide behaviour; the drawer view's window token identifies
        // the window whose keyboard is hidden.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // block descendant focus while the drawer is open
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    @Override
    public void onDrawerSlide(View view, float v) {
        // nothing here
    }
    /**
     * Closing the drawer drops the secondary filter selection, and the adapter is notified so the
     * drawer list is redrawn without it.
     */
    @Override
    public void onDrawerClosed(View view) {
        // need to clear some filter related fields here
        EPFilterDataSource ds = getDataSource();
        ds.setSelectedSecondaryFilter(null);
        mFilterListAdapter.notifyDataSetChanged();
        // once drawer is closed allow descendant focus again
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }
    @Override
    public void onDrawerStateChanged(int i) {
        //nothing here
    }
    /**
     * Both the table's where-in list and the map data source's id list are cleared, so list tabs
     * and map tab lose the same restriction together.
     */
    @Override
    public void clearAllFilters() {
        if (exhibitorsTable != null) {
            exhibitorsTable.clearWhereIn();
            getMapDataSource().ClearWhereInList();
        }
    }
    @Override
    public void closeFilterDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }
    /**
     * Built lazily on the first call and then reused. Every other method reaches the filter data
     * source through here except Reload, which reads mExhibitorFilterDataSource directly and so
     * needs this to have run first.
     */
    public EPFilterDataSource getDataSource() {
        if (mExhibitorFilterDataSource == null) {
            mExhibitorFilterDataSource = new ExhibitorFilterDataSource(this, mUrn, this);
            mExhibitorFilterDataSource.init();
        }
        return mExhibitorFilterDataSource;
    }
    /**
     * Skipped while the data source reports auto-searching, so the empty-result dialog appears
     * only for explicit filtering.
     */
    @Override
    public void onDataEmpty() {
        if (!getDataSource().getAutoSearching()) {
            ShowDialog(EPLocal.getString(77), EPLocal.getString(236), false);
        }
    }
    /**
     * typeView, locsView and mapView are used without null checks, so this must not run before
     * CreateList has built them.
     */
    @Override
    public void onDataUpdate() {
        //load all the table data
        LoadContent();

        // display filter name
        EPFilterDataSource ds = getDataSource();
        FilterItem item = ds.getSelectedSecondaryFilter();
        // set the text on the title textview
        if (item != null) {
            mFilterTitleTv.setText(item.mTitle);
            mFilterTitleTv.setVisibility(View.VISIBLE);
            mFilterHeader.setPadding(mFilterHeader.getPaddingLeft(), statusBarHeight, mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
            // The buttons row takes its left, right and bottom padding from mFilterHeader, so both
            // rows stay horizontally aligned.
            mButtonsLayout.setPadding(mFilterHeader.getPaddingLeft(), 0, mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
        } else {
            mFilterTitleTv.setText("");
            mFilterTitleTv.setVisibility(View.GONE);
            mFilterHeader.setPadding(mFilterHeader.getPaddingLeft(), 0, mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
            mButtonsLayout.setPadding(mFilterHeader.getPaddingLeft(), statusBarHeight, mFilterHeader.getPaddingRight(), mFilterHeader.getPaddingBottom());
        }
        // make sure the view is updated
        if (mFilterListAdapter != null) {
            mFilterListAdapter.notifyDataSetChanged();
        }
        typeView.notifyDataSetChanged();
        locsView.notifyDataSetChanged();
        // Runs the page's epMap.ForceResizeAction script so the map redraws after filter changes.
        mapView.loadUrl("javascript:epMap.ForceResizeAction();");
        SetFilterButton();
        if (mActionBar != null) {
            mActionBar.UpdateActionBar();
        }
    }
    /**
     * Back and done share one localized label in CreateList; only which of the two views is
     * visible changes.
     */
    @Override
    public void showFilterBack() {
        mDoneTv.setVisibility(View.GONE);
        mBackTv.setVisibility(View.VISIBLE);
    }
    @Override
    public void showFilterDone() {
        mDoneTv.setVisibility(View.VISIBLE);
        mBackTv.setVisibility(View.GONE);
    }

    /**
     * Two primary drawer filters, keyed "like" and "note", each with a normal and a selected icon;
     * the "like" key matches the profile entries OnListItemLongPress toggles.
     */
    @Override
    public List<FilterItem> setupMyFilters() {
        List<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem("like", EPLocal.getString(556),
                R.drawable.menu_star, R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("note", EPLocal.getString(145),
                R.drawable.menu_note, R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
        return items;
    }



    protected TextView mBackTv;
    protected TextView mDoneTv;

    /**
     * Bundle keys for the two expandable lists' saved state, first visible position and pixel
     * offset, written in onSaveInstanceState and read in onRestoreInstanceState.
     */
    private static final String TYPE_LIST_STATE_KEY = "typeListState";
    private static final String TYPE_LIST_POSITION_KEY = "typeListPosition";
    private static final String TYPE_ITEM_POSITION_KEY = "typeItemPosition";
    private static final String LOCS_LIST_STATE_KEY = "locsListState";
    private static final String LOCS_LIST_POSITION_KEY = "locsListPosition";
    private static final String LOCS_ITEM_POSITION_KEY = "locsItemPosition";

    protected ExhibitorFilterDataSource mExhibitorFilterDataSource = null;
    protected TabBar tabBar = null;

    protected LinearLayout viewContainer = null;

    protected LinearLayout mainLayout = null;

    protected RelativeLayout relLayout = null;
    protected DefinesEPPopoverView popover = null;

    protected DefinesPrefilterBarView mPrefilterBar = null;
    protected DefinesActionBarView mActionBar =null;
    protected DefinesSearchBarView searchBar = null;
    protected DefinesActivityIndicatorView activityIndicatorView;

    protected ListDataSource typeDataSource;
    protected ListDataSource locsDataSource;
    protected ExhibitorsLocationDataSource mapDataSource;

    /**
     * typeView and locsView are created together in initListViews and are non-null after
     * CreateList.
     */
    protected EPListView typeView = null;     // Types View
    protected EPListView locsView = null;     // Lists View
    protected EPWebView2 mapView = null;		// Maps View
    /**
     * Indexed by currentTab in Redraw and Reload. CreateList adds typeView, mapView and locsView
     * in that order, which must keep matching EA_TAB_TYPE 0, EA_TAB_MAP 1 and EA_TAB_LOCS 2.
     */
    protected ArrayList<EPViewInterface> childViews = new ArrayList<EPViewInterface>();

    protected AutoCompleteView autoCompleteView = null;

    /**
     * Looked up from App.data() in the constructor and again in LoadContent and onDestroy, so
     * filter state set on it is shared with anything else using that table.
     */
    protected ExhibitorTable exhibitorsTable = null;

    protected ExhibitorListViewAdapter typeViewAdapter = null;
    protected ExhibitorListViewAdapter locsViewAdapter = null;

    protected String tableName = "exhibitors";

    // Tags
    protected String backgroundTag = "background";

    // flags
    protected boolean bInitialized = false;
    /**
     * Makes SetActiveTab load the map page only on the first switch to the map tab; CreateList
     * sets it when the map is the starting tab.
     */
    protected boolean bLoadedMaps = false;

    // commands
    protected boolean bUseAutocomplete = false;

    // strings
    protected String title = "";
    protected String searchTerm;

    private final int EA_TAB_TYPE = 0;
    private final int EA_TAB_MAP = 1;
    private final int EA_TAB_LOCS = 2;
    /**
     * Starts on the type tab; applyPreFilters can change it from a URN tab parameter before the
     * view container is filled.
     */
    private int currentTab = EA_TAB_TYPE;


    /**
     * The table is fetched in the constructor because bUseAutocomplete must be known before
     * CreateList decides whether to add the autocomplete view.
     */
    public ExhibitorsViewActivity() {
        exhibitorsTable = (ExhibitorTable) App.data().getTable("exhibitors");
        bUseAutocomplete = exhibitorsTable.DataIndexExists();
    }

    protected MapsEPWebView2Handler mapsEPWebView2Handler;
    protected InterfaceMgr interfaceMgr;


    // to handle manuel filters
    protected ArrayList<String> whereInList = new ArrayList<>();
    /**
     * Holds whatever getDataSource().getWhereInList() last returned, refreshed by
     * enhancedSearchGetWhereInList.
     */
    protected ArrayList<String> metafilterList = new ArrayList<>();
    private boolean bUseSelectorSet = false;

    // Filter Drawer
    protected DrawerLayout mDrawerLayout;
    protected ExpandableListView mDrawerListView;
    protected TextView mFilterTitleTv;
    protected LinearLayout mButtonsLayout;
    protected LinearLayout mFilterHeader;
    /**
     * Top system-bar inset in pixels, updated by each onApplyWindowInsets call and read by
     * onDataUpdate; it is 0 until insets are first delivered.
     */
    protected int statusBarHeight;
    protected FilterListAdapter mFilterListAdapter;




    //////////////////////////
    /// Used in prefilter launch
    //////////////////////////
    private SelectorSet selectorSet = new SelectorSet();



    ////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		// Get the parameters passed to us, check for a title
        Bundle extras = this.getIntent().getExtras();
        // A missing or empty "title" extra falls back to the configured exhibitor caption, with a
        // localized string as its default.
        title = extras.getString("title");
        if (title == null)
            title = "";
        if (title.equals("")) {
            title = EPUtility.CaptionOverride("EP_CAPTION_EXHIBITOR", EPLocal.getString(45));
        }

        // The launch URN comes from the "url" extra; an empty string means no filter, tab or map
        // target.
        mUrn = extras.getString("url");
        if (mUrn == null) {
            mUrn = "";
        }

        return true;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    @Override
    protected boolean ExpensiveOperationExists(Bundle savedInstanceState) {
        return false;
    }

    /**
     * The locations list uses a text-only adapter while the type list uses the default, matching
     * the one versus two view types set in initListViews.
     */
    protected void CreateAdapters() {
        typeViewAdapter = new ExhibitorListViewAdapter();

        locsViewAdapter = new ExhibitorListViewAdapter();
        locsViewAdapter.SetTextOnly(true);
    }

    /**
     * searchBar must already exist because it is added to the SearchManager and given it here.
     * CreateList builds the search bar before initListViews calls this. Each call replaces all
     * three data sources at once.
     */
    protected void CreateDataSources() {
        // The type list groups on the "title" field; the locations list is given an empty grouping
        // field.
        typeDataSource = new ListDataSource("exhibitors", "title", bUseSelectorSet);
        locsDataSource = new ListDataSource("exhibitors", "", bUseSelectorSet);
        mapDataSource = new ExhibitorsLocationDataSource("exhibitors", bUseSelectorSet);

        ArrayList<SearchManager.SearchManagerHandler> searchHandlerList = new ArrayList<SearchManager.SearchManagerHandler>();
        searchHandlerList.add(searchBar);
        searchHandlerList.add(typeDataSource);
        searchHandlerList.add(locsDataSource);
        searchHandlerList.add(mapDataSource);
        SearchManager searchManager = new SearchManager(searchHandlerList);
        searchBar.SetSearchManager(searchManager);
        searchBar.SetTableName("exhibitors");
        typeDataSource.SetSearchManager(searchManager);
        locsDataSource.SetSearchManager(searchManager);
        mapDataSource.SetSearchManager(searchManager);
        typeDataSource.SetHandler(this);
        locsDataSource.SetHandler(this);
        mapDataSource.SetHandler(this);

        // All three sources receive the same selectorSet object, the one LoadContent copies and
        // merges into the table's override.
        if (bUseSelectorSet) {
            typeDataSource.SetSelectorSet(selectorSet);
            locsDataSource.SetSelectorSet(selectorSet);
            mapDataSource.SetSelectorSet(selectorSet);
        }
    }

    /**
     * Each tab caption comes from a define; if the define still holds the literal English default
     * ("Type", "Map" or "List"), a localized string is used instead.
     */
    protected void CreateTabBar() {
        tabBar = new TabBar(this, this);
        tabBar.Initialize();
        String sType = App.data().getDefine("EP_CAPTION_EXPO_TAB_TYPE");
        if (sType.equals("Type"))
            sType = EPLocal.getString(507);
        String sMap = App.data().getDefine("EP_CAPTION_EXPO_TAB_MAP");
        if (sMap.equals("Map"))
            sMap = EPLocal.getString(57);
        String sList = App.data().getDefine("EP_CAPTION_EXPO_TAB_LIST");
        if (sList.equals("List"))
            sList = EPLocal.getString(508);

        EPUtility.useHighDensity();

        // Tabs are added in type, map, list order, so tab indices match the EA_TAB constants and
        // childViews positions.
        tabBar.AddTab(sType, "tab_list_sta_b_xml", 22);
        EPUtility.useHighDensity();

        tabBar.AddTab(sMap, "tab_maps_sta_b_xml", 22);
        EPUtility.useHighDensity();

        tabBar.AddTab(sList, "tab_listsort_sta_b_xml", 22);

        // Put the TabBar at the top/bottom of the UI
        int height = tabBar.GetHeight();
        // FILL_PARENT is the older name for MATCH_PARENT, so the tab bar spans the full width at
        // its own reported height.
        tabBar.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                height));

        // Set the default tab
        tabBar.setTab(currentTab);
    }

    /**
     * The null check makes repeat calls, such as the one in restoreListStates, do nothing once
     * both lists exist. If either is null, data sources, adapters and both lists are rebuilt.
     */
    protected void initListViews() {
        if (typeView == null || locsView == null) {
            // data source
            CreateDataSources();
            CreateAdapters();
            typeView = new EPListView(this, true, this.getTypeDataSource(), typeViewAdapter, this);
            // The type list declares two row view types and the locations list one, in line with
            // the text-only adapter given to the latter.
            typeView.SetNumViewTypes(2);
            typeView.Initialize();

            locsView = new EPListView(this, false, this.getLocDataSource(), locsViewAdapter, this);
            locsView.SetNumViewTypes(1);
            locsView.Initialize();
        }
    }

    @Override
    protected boolean CreateList(Context context) {
        ////
        // Create the activityIndicatorView -- it gets forced to be created
        ////
        CreateActivityIndicator();

        ////
        // Draw the overall view
        ////
        relLayout = new RelativeLayout(context);
        // relLayout is the full-screen white root; it is later placed inside the drawer layout's
        // content view rather than set as the content view itself.
        relLayout.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        relLayout.setBackgroundColor(Color.WHITE);
        // The root is tagged with backgroundTag and routes its clicks to this activity's click
        // listener.
        relLayout.setTag(backgroundTag);
        relLayout.setOnClickListener(this);

        ////
        // Setup the top of window
        ////
        LinearLayout llayout = new LinearLayout(context);
        llayout.setOrientation(LinearLayout.VERTICAL);
        llayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relLayout.addView(llayout);// add to parent view

        android.widget.LinearLayout.LayoutParams llayoutparams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout vllayout = new LinearLayout(context);
        vllayout.setOrientation(LinearLayout.VERTICAL);
        vllayout.setLayoutParams(llayoutparams);
        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(title);

        // The header filter button exists only when no URN selector set is active; SetFilterButton
        // follows the same rule.
        if(!bUseSelectorSet)
            mDefinesTitleButtonHeaderView.SetButtonTxt("results:filter", EPLocal.getString(321),
                    DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, false);

        vllayout.addView(mDefinesTitleButtonHeaderView.BuildView(this));
        mPrefilterBar = new DefinesPrefilterBarView(this);
        vllayout.addView(mPrefilterBar.BuildView(this));
        mActionBar = new DefinesActionBarView(this);
        vllayout.addView(mActionBar.BuildView(this));

        llayout.addView(vllayout);

        ////
        // Setup the main mainLayout
        ////
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        searchBar = new DefinesSearchBarView(this, false);
        searchBar.SetBackgroundColor(App.data().defines().BANNER_COLOR);
        searchBar.SetForegroundColor(Color.BLACK);
        searchBar.SetFocus(false);
        searchBar.SetClearButton(true);
        // The search bar is told the status bar height directly, since it is the first row under
        // the header.
        searchBar.SetStatusBarHeight(EPUtility.getStatusBarHeight(this,isRoot()));
        searchBar.SetEnhancedSearchHandler(this);
        mainLayout.addView(searchBar.BuildView(this));

        ////////////////////////////////////
        // Setup the First Tab
        // Build up all the list views
        ////////////////////////////////////
        initListViews();
        // keep track of all the views
        childViews.add(typeView);

        // mapView needs the interface manager, and mapDataSource must already exist from
        // initListViews because CreateAndLoadHTML reads its map files next.
        interfaceMgr = new MapsInterfaceMgr(this);
        ////////////////////////////////////
        // Setup the map view
        ////////////////////////////////////
        mapView = new EPWebView2(this, mapDataSource, this, this, this, interfaceMgr);
        mapView.activity = this;
        mapView.setTag("WebView");
        mapView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        CreateAndLoadHTML(mUrn);
        childViews.add(mapView);

        ////////////////////////////////////
        // Setup the second Tab
        // Build up all the weighted list view
        ////////////////////////////////////
        childViews.add(locsView);

        ////////////////////////////////////
        // Setup the bottom mainLayout
        // tabBar
        ////////////////////////////////////
        CreateTabBar();
        mainLayout.addView(tabBar);

        ////////////////////////////////////
        // Build up all the Views
        ////////////////////////////////////

        // create the view container
        viewContainer = new LinearLayout(context);
        viewContainer.setBackgroundColor(Color.TRANSPARENT);
        viewContainer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the current tab's view is placed in the container; SetActiveTab swaps it later. The
        // map counts as loaded when it is the first tab shown.
        if (currentTab == EA_TAB_TYPE) {
            viewContainer.addView(typeView.GetListView());
        } else if (currentTab == EA_TAB_MAP) {
            viewContainer.addView(mapView);
            bLoadedMaps = true;
        } else if (currentTab == EA_TAB_LOCS) {
            viewContainer.addView(locsView.GetListView());
        }
        mainLayout.addView(viewContainer);

        ////////////////////////////////////
        // Done building the Views
        ////////////////////////////////////
        llayout.addView(mainLayout);

        //////////
        // Here we add the AutoCustomView if we have a DataIndex
        //////////
        if (bUseAutocomplete) {
            autoCompleteView = new AutoCompleteView(this);
            autoCompleteView.SetHandler(searchBar);
            relLayout.addView(autoCompleteView);// we add it to the outer view
            autoCompleteView.setVisibility(View.GONE);
            searchBar.SetUseAutocomplete(this, true);
            searchBar.SetAutoCompleteView(autoCompleteView);
        }

        // The drawer layout becomes the content view, and relLayout is inserted into its content
        // container below.
        setContentView(R.layout.activity_filter_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The drawer's status bar area is painted a fixed light grey, matching the light status
        // bar icons set further down.
        mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#F7F7F7"));
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.setOnApplyWindowInsetsListener(this);

        // filter
        mFilterTitleTv = (TextView) mDrawerLayout.findViewById(R.id.filter_title);
        mDoneTv = (TextView) mDrawerLayout.findViewById(R.id.filter_done);
        mDoneTv.setText(EPLocal.getString(26));
        mDoneTv.setOnClickListener(this);
        mDoneTv.setTextColor(App.data().defines().BANNER_COLOR);

        mBackTv = (TextView) mDrawerLayout.findViewById(R.id.filter_back);
        mBackTv.setText(EPLocal.getString(26));
        mBackTv.setOnClickListener(this);
        mBackTv.setTextColor(App.data().defines().BANNER_COLOR);

        TextView clear = (TextView) mDrawerLayout.findViewById(R.id.filter_clear);
        clear.setOnClickListener(this);
        clear.setTextColor(App.data().defines().BANNER_COLOR);

        // then setup navigation drawer
        mDrawerListView = (ExpandableListView) findViewById(R.id.drawer_list_view);
        // Returning true consumes group clicks, so tapping a group header neither expands nor
        // collapses it.
        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {
                return true;
            }
        });
        mDrawerListView.setDivider(null);
        mFilterListAdapter = new FilterListAdapter(getDataSource());
        mDrawerListView.setAdapter(mFilterListAdapter);
        // The same adapter object renders the drawer rows and handles child clicks.
        mDrawerListView.setOnChildClickListener(mFilterListAdapter);
        mButtonsLayout = (LinearLayout) findViewById(R.id.filter_buttons);
        // Three views share this insets listener; onApplyWindowInsets tells them apart by
        // identity.
        mButtonsLayout.setOnApplyWindowInsetsListener(this);
        mFilterHeader = (LinearLayout) findViewById(R.id.filter_header);
        mFilterHeader.setOnApplyWindowInsetsListener(this);

        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        content.addView(relLayout);

        // Window.getInsetsController exists from API level 30. Setting
        // APPEARANCE_LIGHT_STATUS_BARS for both value and mask switches the status bar to dark
        // icons.
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }

        bInitialized = true;
        return true;
    }

    /**
     * Example with a 63 px top and 48 px bottom inset: the drawer layout gets top 63 and bottom
     * 48. With the title visible, mFilterHeader gets top 63 and bottom 0, and mButtonsLayout is
     * left unchanged; with it hidden, the two swap roles. Insets are always returned unconsumed,
     * so children still receive them.
     */
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // return the original insets
        if (view == mButtonsLayout) {
            if (mFilterTitleTv.getVisibility() == View.VISIBLE) {
                // let title view handle insets
                return insets;
            }
        } else if (view == mFilterHeader) {
            if (mFilterTitleTv.getVisibility() != View.VISIBLE) {
                // the header only handles the insets while the title is visible
                return insets;
            }
        }

        // Every call overwrites statusBarHeight, including calls for the drawer layout, so
        // onDataUpdate uses the most recent top inset.
        statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        if (view != mDrawerLayout) {
            bottom = 0;
        }
        view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), bottom);
        return insets;
    }




    ///////////////////////////////////////
    // local methods
    ///////////////////////////////////////
    public boolean CreateAndLoadHTML(String urn) {
        ArrayList<MapInfo> maps = new ArrayList<>();
        mapDataSource.GetMapFiles(maps, null);
        // Parse first
        // determine which mapsEPWebView2Handler Type to use
        String view = "map_view";
        String[] type = new String[1];
        String[] action = new String[1];
        ArrayList<String> params = new ArrayList<>();
        // is blank, default
        if(urn.isEmpty() || urn.equals("about:blank")) {
            // With more than one map, load up the MapIndex instead
            if (maps.size() == 1) {
                // The default branch passes mUrn, not the urn argument, to the handler.
                mapsEPWebView2Handler = new MapViewEPWebView2Handler("map_view", this, interfaceMgr, mUrn, mapDataSource);
            } else {
                view = "map_index";
                mapsEPWebView2Handler = new MapIndexEPWebView2Handler("map_index", this, interfaceMgr, mUrn, mapDataSource, "");
            }
        } else if (EPUtility.ParseURNForTypeAndActivity(urn, type, action, params)) {
            String sText = "";
            // For a venue action the first URN parameter is read without a size check, so such
            // URNs must carry one.
            if (action[0].equals("venue")) {
                // e.g.
                // urn:norbera:all:mapview:locations:venue:12345
                sText = params.get(0);
            }
            // && binds tighter than ||. A single map always gets a map view; otherwise a map view
            // is used only for a non-empty, non-venue action.
            if (sText.isEmpty() && !action[0].isEmpty() || maps.size() == 1) {
                // Load the map and navigate to the specified action
                mapsEPWebView2Handler = new MapViewEPWebView2Handler("map_view", this, interfaceMgr, urn, mapDataSource);
            } else {
                // If venue is not empty, then we'll need to construct the MapIndex with a venue-as-index
                if (!sText.isEmpty()) {
                    view = "venue_index";
                } else {
                    view = "map_index";
                }
                // The map index handler is constructed with the name "map_index" even when view
                // becomes "venue_index"; the venue text is passed as its last argument.
                mapsEPWebView2Handler = new MapIndexEPWebView2Handler("map_index", this, interfaceMgr, urn, mapDataSource, sText);
            }
        } else {
            view = "";
        }

        ////////////////
        // Load the html into mapView
        ////////////////
        String[] html = new String[1];
        String[] error = new String[1];
        // GetHTML fills html[0] through the one-element array; on failure a plain message is
        // loaded instead.
        if (mapsEPWebView2Handler.GetHTML(html, error)) {
            mapView.loadString(html[0]);
        } else {
            mapView.loadString("Unable to load content");
        }
        currentViewName = view;
        return true;
    }

    /**
     * hide location autocomplete if needed
     */
    protected void HideAutocomplete() {
        if (autoCompleteView != null) {
            autoCompleteView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the two list views are switched; the map web view is not part of this.
     */
    protected void SetViewsActive(boolean bState) {
        if (typeView != null) {
            typeView.ViewActive(bState);
        }
        if (locsView != null) {
            locsView.ViewActive(bState);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // we need to init the active view
        getDataSource().onResume();

        // The locations tab is made current first so the locations list is reloaded and expanded,
        // then the saved tab is restored and reloaded. If the saved tab is the locations tab, it
        // is reloaded twice.
        int tab = currentTab;
        currentTab = EA_TAB_LOCS;

        SetViewsActive(true);
        Reload();
        ExpandCurView();

        //now reactivate the view that should be active
        currentTab = tab;
        SetViewsActive(true);

        Reload();
        ExpandCurView();

        SetFilterButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // allow the active view to pause
        getDataSource().onPause();

        SetViewsActive(false);

        // The override installed by initFilters or LoadContent is removed from the shared table
        // while the activity is paused; LoadContent installs it again.
        if (bUseSelectorSet) {
            exhibitorsTable.clearOverrideSelectorSet();
        }
    }

    protected void LoadContent() {
        // The result is discarded; the call ensures the filter data source and its table exist
        // before the override is built.
        getDataSource().getTable(0);

        exhibitorsTable = (ExhibitorTable) App.data().getTable("exhibitors");

        if (bUseSelectorSet) {
            // The activity's selectorSet is copied before merging, so the table's current
            // selections are merged into the copy and the shared selectorSet itself stays
            // unchanged.
            SelectorSet s = selectorSet.Copy();
            s.Merge(exhibitorsTable.getCurrentSelectorSet());// merge them
            SelectorSet[] selectorSets = new SelectorSet[1];
            selectorSets[0] = s;
            exhibitorsTable.SetOverrideSelectorSet(selectorSets);
        } else {
            exhibitorsTable.clearOverrideSelectorSet();
        }


        SetFilterButton();
        if (mActionBar != null) {
            mActionBar.UpdateActionBar();
        }

        SetViewsActive(true);

        Reload();
        ExpandCurView();

        // Saved scroll positions are reapplied on every LoadContent, not only after recreation;
        // they stay at their last saved values until onSaveInstanceState runs again.
        restoreListStates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The table is fetched again and its where-in list cleared, so a search restriction does
        // not outlive the activity on the shared table.
        exhibitorsTable = (ExhibitorTable) App.data().getTable("exhibitors");
        exhibitorsTable.clearWhereIn();
    }

    /**
     * Any of these three getters triggers CreateDataSources when its own source is null, which
     * rebuilds all three and needs searchBar to exist.
     */
    public ListDataSource getTypeDataSource() {
        if (typeDataSource == null) {
            CreateDataSources();
        }
        return typeDataSource;
    }
    public ListDataSource getLocDataSource() {
        if (locsDataSource == null) {
            CreateDataSources();
        }
        return locsDataSource;
    }
    public ExhibitorsLocationDataSource getMapDataSource() {
        if (mapDataSource == null) {
            CreateDataSources();
        }
        return mapDataSource;
    }

    /**
     * Redraws only the child view of the current tab.
     */
    public void Redraw() {
        EPViewInterface view = childViews.get(currentTab);
        view.Redraw();
    }
    public void Reload() {
        int theTab = currentTab;

        // Prefilters are reapplied on each reload, so drawer filter clearing does not remove URN
        // prefilters.
        mExhibitorFilterDataSource.applyPreFilters();

        // a tab prefilter may have changed the current tab
        if (currentTab != theTab) {
            // SetActiveTab returns early when currentTab already equals the requested tab. So
            // currentTab is put back to the old value before tabBar.setTab is given the new one.
            int tmp = currentTab;
            currentTab = theTab;
            tabBar.setTab(tmp);
        }
        // check if manual search is active
        if (!getDataSource().getSearching()) {
            getTypeDataSource().ClearSearch();
            getLocDataSource().ClearSearch();
            getMapDataSource().ClearSearch();
        }

        EPTable epTable = getDataSource().getTable(0);

        if (currentTab == EA_TAB_MAP) {
            // The map only gets an id restriction when the table has selector values, a where-in
            // list or an additional where-in list; the location and category lists filled beside
            // the ids are not used here.
            if (!epTable.getCurrentSelectorSet().Empty() || epTable.isWhereInSet() || epTable.isAdditionalWhereInSet()) {
                ArrayList<String> idlist = new ArrayList<>();
                ArrayList<String> locationlist = new ArrayList<>();
                ArrayList<String> catTypeList = new ArrayList<>();
                exhibitorsTable.GetIdsLocationsCatTypes(idlist, locationlist, catTypeList, 100);
                getMapDataSource().SetWhereInList(idlist);
            } else {
                // need to clear some filters
                getMapDataSource().ClearWhereInList();
            }
            String urn = "urn:norbera:all:mapview:exhibitors:";
            // The map page is reloaded on each Reload while the map tab is current, so it picks up
            // the id list just set.
            mapView.LoadPage("", urn, "", "");
        } else {
            // the only time we care is when returning to map
            getMapDataSource().ClearWhereInList();
        }
        // map needs to load the filtered data
        EPViewInterface view = childViews.get(currentTab);
        view.Reload();
    }

    /**
     * The type list restores its saved expand state, the locations list is fully expanded, and the
     * map tab needs nothing.
     */
    public void ExpandCurView() {
        if (currentTab == EA_TAB_TYPE) {
            typeView.RestoreExpandState();
            typeView.GetListView().invalidate();
        } else if (currentTab == EA_TAB_LOCS) {
            locsView.ExpandAll();
        }
    }

    // DefinesPrefilterBarViewHandler
    @Override
    public boolean isPrefilterBarHidden() {
        return getDataSource().preFiltersHidden();
    }

    @Override
    public String getPrefilterBarText() {
        return getDataSource().getPreFilterString();
    }

    @Override
    public String getPrefilterBarColor() {
        return getDataSource().getPreFilterColor();
    }

    ///////////////////////////////////////
    // EPListViewSelectionHandler
    ///////////////////////////////////////
    @Override
    public void OnListItemSelection(TableData data) {
        // hide the autocompleted view if visible
        HideAutocomplete();
        if (data != null) {
            // The item's id is passed as the URN of the detail screen and its type as the title;
            // the current search term is passed along too.
            ExhibitorData item = (ExhibitorData) data;
            String urn = item.GetId();
            String title = item.GetType();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            NorbeRaLaunchFactory.LaunchDetailActivity(this, "exhibitors", urn, null, bundle, searchTerm);
        }
    }

    @Override
    public void OnListItemLongPress(TableData data) {
        // Casting null yields null, so the null check after the cast still catches a missing item.
        ExhibitorData item = (ExhibitorData) data;
        // Toggle a 'like' on this object
        if (data != null) {
            // The define disables like toggling entirely when it equals the string "true".
            if (App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true"))
                return;
            String id = item.GetId();
            // Toggles the item in the user profile's exhibitors "like" list, then Reload refreshes
            // the views so the change shows.
            if (App.data().getUserProfile().ItemExists("exhibitors", "like", id)) {
                // untoggle
                App.data().getUserProfile().Remove("exhibitors", "like", id);
            } else {
                App.data().getUserProfile().Add("exhibitors", "like", id, "0", "store", id);
            }
            this.Reload();
        }
    }


    @Override
    public void DataUpdateComplete(DataSource source) {
        // A non-empty search id list from the reporting source becomes the table's where-in
        // restriction; null or empty clears it. Either way the views are rebuilt from the table.
        EPTable epTable = getDataSource().getTable(0);

        // re-apply idlist from DataSource.searchIdList
        if (source.searchIdList != null && source.searchIdList.size() > 0) {
            // set that list as the where statement
            epTable.setWhereIn(source.searchIdList);
        } else {
            // need to clear some filters
            epTable.clearWhereIn();
        }
        // Go back to rebuilding the views
        Reload();
        ExpandCurView();
    }

    /**
     * Re-selecting the current tab only reloads the map page when it is the map tab. A real change
     * swaps the container's child, loads the map page on its first display, then reloads and
     * expands the new view.
     */
    @Override
    public void SetActiveTab(int tab) {
        // always hide the autoview
        HideAutocomplete();

        // nothing is necessary here
        if (currentTab == tab) {
            // instead reload the url
            if (currentTab == EA_TAB_MAP) {
                // maps needs to load the filtered data
                mapView.LoadPage("", "urn:norbera:all:mapview:exhibitors:", "", "");
            }
            return;
        }

        currentTab = tab;

        // switch the view out
        viewContainer.removeAllViews();
        if (currentTab == EA_TAB_TYPE) {
            viewContainer.addView(typeView.GetListView());
        } else if (currentTab == EA_TAB_MAP) {
            viewContainer.addView(mapView);
            // Reload also calls LoadPage while the map tab is current, so on the first switch to
            // the map the page is requested twice.
            if (!bLoadedMaps) {
                String urn = "urn:norbera:all:mapview:exhibitors:";
                mapView.LoadPage("", urn, "", "");
                bLoadedMaps = true;
            }
        } else if (currentTab == EA_TAB_LOCS) {
            viewContainer.addView(locsView.GetListView());
        }
        // Go back to rebuilding the views
        Reload();
        // expand
        ExpandCurView();
    }

    ///////////////
    // DefinesActionBarViewHandler
    //////////////
    @Override
    public void onActionBarClick() {
        // The list can also be filtered
        if (getDataSource().filtersActive()) {
            getDataSource().clearAllFilters();
            if (getDataSource().getSearching()) {
                // reset search
                searchBar.Search();
                onDataUpdate();
            }
        }
        HideAutocomplete();
        SetFilterButton();
        Reload();
        ExpandCurView();
        mActionBar.UpdateActionBar();
    }


    @Override
    public String getActionBarTitleText() {
        return EPLocal.getString(257) + ": ";
    }

    /**
     * The bar is hidden while a where-in list is set even if filters are active, and otherwise
     * shown only while filters are active.
     */
    @Override
    public boolean isActionBarHidden() {
        if (getDataSource().isWhereInSet()) {
            return true;
        }
        return !getDataSource().filtersActive();
    }

    @Override
    public String getActionBarText() {
        return getDataSource().filtersActive() ?
                getDataSource().getCurrentFilterString() : "";
    }

    @Override
    public String getActionBarIcon() {
        return "delete_x_b_xml";
    }

    @Override
    public String getActionBarCenterText() {
        return "";
    }

    @Override
    public int getActionBarHeight() {
        return 50;
    }

    ////
    // DefinesSearchBarViewHandler
    ////
    @Override
    public int onSearchBarButtonClick(String button, String searchString) {
        if (button.equals("ok")) {
            searchTerm = searchString;
            if (searchString.length() > 0) {
                Search();
            }
            searchBar.HideKeyboard(this);
        } else if (button.equals("cancel")) {
            CancelSearch();
            searchBar.HideKeyboard(this);
            searchTerm = "";
        }
        return 0;
    }

    /**
     * Refreshes the header filter button with the active flag; with a URN selector set no button
     * was added, so nothing is updated.
     */
    void SetFilterButton() {
        if(bUseSelectorSet)
            return;

        if(mDefinesTitleButtonHeaderView != null)
            mDefinesTitleButtonHeaderView.SetButtonTxt("results:filter", EPLocal.getString(321),
                    DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, getDataSource().filtersActive());
    }

    /**
     * Every keystroke stores the term, and clearing the field to length 0 drops all three source
     * searches and reloads.
     */
    @Override
    public int onSearchBarButtonKeyInput(String searchString) {
        // an emptied search field clears the search
        if (searchString.length() == 0) {
            getTypeDataSource().ClearSearch();
            getLocDataSource().ClearSearch();
            getMapDataSource().ClearSearch();
            Reload();
            ExpandCurView();
        }

        searchTerm = searchString;
        return 0;
    }

    @Override
    public void onSearchBarSelect(String searchString) {
        // store the searchString
        searchTerm = searchString;
        // hide it
        HideAutocomplete();
        Reload();
        ExpandCurView();
    }

    /**
     * Returns the data source's where-in list, or null rather than an empty list when it is empty
     * or missing.
     */
    @Override
    public ArrayList<String> enhancedSearchGetWhereInList() {
        whereInList = getDataSource().getWhereInList();
        if (whereInList != null && whereInList.size() > 0) {
            return whereInList;
        }
        return null;
    }

    /**
     * The filter data source rebuilds its id list first (no records for an empty list), then the
     * term is read back from the search bar; an empty result also shows a dismiss-only dialog.
     */
    @Override
    public void searchResults(ArrayList<String> list) {
        // manually set list
        getDataSource().setSearchResults(list);

        searchTerm = searchBar.GetSearchTerm();

        if (list.size() == 0) {
            // pop up message
            AlertDialog.Builder builder = new AlertDialog.Builder(this,App.data().GetDialogTheme());

            builder.setMessage(EPLocal.getString(78))
                    .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing, just close
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void searchResults(String searchTerm) {
    }

    @Override
    public void autoSearchResults(String searchTerm) {
    }

    @Override
    public void onSearchDataEmpty() {
    }

    ///////////
    // Search Functions
    ///////////
    protected void Search() {
        ShowActivityIndicator(EPLocal.getString(103));

        if (currentTab == 0) {
            getTypeDataSource().Search(searchTerm, tableName, this);
        } else if (currentTab == 1) {
            getMapDataSource().Search(searchTerm, tableName, this);
        } else if (currentTab == 2) {
            getLocDataSource().Search(searchTerm, tableName, this);
        }
    }

    /**
     * Clears all three source searches, the table's where-in list and where-in query, and the map
     * id list, so no part of the search restriction remains before reloading.
     */
    protected void CancelSearch() {
        getTypeDataSource().ClearSearch();
        getLocDataSource().ClearSearch();
        getMapDataSource().ClearSearch();
        // clear old whereInList
        getDataSource().getTable(0).clearWhereIn();
        getDataSource().getTable(0).ClearWhereInQuery();
        // whenever search is done on table reset maplist search
        getMapDataSource().ClearWhereInList();
        Reload();
        ExpandCurView();
    }
    // Activity Indicator View
    DefinesView CreateActivityIndicator() {
        // Built at the start of CreateList because ShowActivityIndicator and HideActivityIndicator
        // use it without a null check.
        activityIndicatorView = new DefinesActivityIndicatorView();
        activityIndicatorView.SetHeader(EPLocal.getString(103));
        activityIndicatorView.SetLabel("");
        return activityIndicatorView;
    }

    void ShowActivityIndicator(String text) {
        activityIndicatorView.SetLabel(text);
        activityIndicatorView.SetVisible(true);
    }

    void HideActivityIndicator() {
        activityIndicatorView.SetVisible(false);
    }

    ////////
    // Activity Indicator Interface methods
    ////////
    @Override
    public void startActivityIndicator(String text) {
        ShowActivityIndicator(text);
    }

    @Override
    public void stopActivityIndicator() {
        HideActivityIndicator();
    }

    ////////
    // Toast Handling Handler methods
    // Note: the View is the 'trigger'
    ////////
    @Override
    public void displayToast(String text, View trigger) {
        // A toast is shown only when the triggering view is the current tab's view; any other
        // trigger, or an unknown tab, is ignored.
        if (currentTab == EA_TAB_TYPE) {
            if (trigger != typeView.GetListView()) {
                return;
            }
        } else if (currentTab == EA_TAB_LOCS) {
            if (trigger != locsView.GetListView()) {
                return;
            }
        } else if (currentTab == EA_TAB_MAP) {
            if (trigger != mapView) {
                return;
            }
        } else {
            return;
        }
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // getInt returns 0 for a missing key. The values are only stored here, and
        // restoreListStates applies them during a later LoadContent.
        super.onRestoreInstanceState(savedInstanceState);

        mTypeListState = savedInstanceState.getParcelable(TYPE_LIST_STATE_KEY);
        mTypeListPosition = savedInstanceState.getInt(TYPE_LIST_POSITION_KEY);
        mTypeItemPosition = savedInstanceState.getInt(TYPE_ITEM_POSITION_KEY);

        mLocsListState = savedInstanceState.getParcelable(LOCS_LIST_STATE_KEY);
        mLocsListPosition = savedInstanceState.getInt(LOCS_LIST_POSITION_KEY);
        mLocsItemPosition = savedInstanceState.getInt(LOCS_ITEM_POSITION_KEY);


    }

    private Parcelable mTypeListState = null;
    private int mTypeListPosition = 0;
    private int mTypeItemPosition = 0;

    private Parcelable mLocsListState = null;
    private int mLocsListPosition = 0;
    private int mLocsItemPosition = 0;

    /**
     * initListViews makes sure both lists exist. setSelectionFromTop(position, y) restores the
     * first visible row and its offset; for example, 12 and -40 puts row 12 forty pixels above the
     * list's top edge.
     */
    private void restoreListStates() {
        initListViews();

        if (mTypeListState != null) {
            typeView.getExpListView().onRestoreInstanceState(mTypeListState);
        }
        typeView.getExpListView().setSelectionFromTop(mTypeListPosition, mTypeItemPosition);

        if (mLocsListState != null) {
            locsView.getExpListView().onRestoreInstanceState(mLocsListState);
        }
        locsView.getExpListView().setSelectionFromTop(mLocsListPosition, mLocsItemPosition);
    }

    /**
     * The first visible row's top is saved as its offset, or 0 when the list has no child views,
     * so restoreListStates can return to the same pixel position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ExpandableListView lv = typeView.getExpListView();
        mTypeListState = lv.onSaveInstanceState();
        mTypeListPosition = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        mTypeItemPosition = (v == null) ? 0 : v.getTop();

        outState.putParcelable(TYPE_LIST_STATE_KEY, mTypeListState);
        outState.putInt(TYPE_LIST_POSITION_KEY, mTypeListPosition);
        outState.putInt(TYPE_ITEM_POSITION_KEY, mTypeItemPosition);

        ExpandableListView llv = locsView.getExpListView();
        mLocsListState = llv.onSaveInstanceState();
        mLocsListPosition = llv.getFirstVisiblePosition();
        View lv2 = llv.getChildAt(0);
        mLocsItemPosition = (lv2 == null) ? 0 : lv2.getTop();

        outState.putParcelable(LOCS_LIST_STATE_KEY, mLocsListState);
        outState.putInt(LOCS_LIST_POSITION_KEY, mLocsListPosition);
        outState.putInt(LOCS_ITEM_POSITION_KEY, mLocsItemPosition);
    }

    /**
     * Back closes an open filter drawer and consumes the key; otherwise normal back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                // close filters drawer
                mDrawerLayout.closeDrawer(GravityCompat.END);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Placeholder replacement is delegated to whichever map handler CreateAndLoadHTML last
     * created.
     */
    @Override
    public boolean HashCodeReplace(HashMap<String, String> replace, ArrayList<String> search, ArrayList<String> doc) {
        mapsEPWebView2Handler.HashCodeReplace(replace, search, doc);
        return true;
    }

    @Override
    public boolean HashCodeStandardReplace(ArrayList<String> search, ArrayList<String> doc) {
        return true;
    }

    @Override
    public EPWebView2 GetWebView() {
        return mapView;
    }

    @Override
    public boolean UseWidget(String widget) {
        return true;
    }

    @Override
    public void HeightUpdated(int height) {
    }

    @Override
    public void PostMessage(String id) {
    }

    /**
     * A "mapview" or "maps" URN is shown in this activity's map view, with index maps requested
     * only when the URN has no action. CreateAndLoadHTML always returns true, so only other URN
     * types or unparsable URNs reach the launch factory.
     */
    @Override
    public boolean Launch(String urn) {
        // check if it is a map first
        String[] type = new String[1];
        String[] action = new String[1];
        ArrayList<String> params = new ArrayList<>();
        if (EPUtility.ParseURNForTypeAndActivity(urn, type, action, params)) {
            if(type[0].equals("mapview") || type[0].equals("maps")){
                mapDataSource.bGetIndexMaps = false;
                if(action[0].isEmpty())
                    mapDataSource.bGetIndexMaps = true;
                if(CreateAndLoadHTML(urn)) {
                    return true;
                }
            }
        }
        return NorbeRaLaunchFactory.LaunchURN(this, urn);
    }

    @Override
    public void Redraw(String urn) {
    }

    @Override
    public void Close() {
        finish();
    }

    /**
     * Runs the task on the main thread through the activity's runOnUiThread.
     */
    @Override
    public void executeOnUIThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    public void onContentLoadFinished(WebView webView, String urn) {
        // not needed here as of this time
    }


    @Override
    public void CallDidYouKnow(Context context, int fsno) {
    }

    /**
     * No handler is used, and SetHandler returns the given view unchanged.
     */
    @Override
    protected boolean HasHandler() {
        return false;
    }

    @Override
    protected DefinesView SetHandler(DefinesView view) {
        return view;
    }


    /**
     * No primary or menu filters are supplied, so the drawer's filters come from setupMyFilters
     * and the data source itself.
     */
    @Override
    public List<FilterItem> setupPrimaryFilters() {
        return null;
    }

    @Override
    public List<FilterItem> setupMenuFilters() {
        return null;
    }

    @Override
    public void onFilterMenuClick(String headerItemName) {}
}
