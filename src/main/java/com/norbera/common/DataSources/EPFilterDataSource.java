/*
 * Keeps the filter drawer model for a list and turns filter choices into restrictions on the
 * shared EPTable of group 0. initFilters builds the four groups from the interface and the table's
 * filter URN define. restoreFilters and applyFilters sync the groups with the user profile and
 * selector set, and buildIdList runs prepBuildIdList, applyPreFilters, fetchIdList and
 * finishBuildIdList in that order. Drawer clicks go through onFilterClick, which updates items,
 * selectors and stored state, rebuilds and notifies the interface. mSelectedSecondaryFilter
 * switches the drawer getters between the top-level groups and that filter's meta lists, and
 * onPause removes the where-in restrictions this list put on the shared table.
 */
package com.norbera.common.DataSources;

import android.content.Context;
import android.text.TextUtils;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.EPTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data source with a filter drawer. The drawer has four groups: the "my" filters (like, note,
 * schedule, credit), the primary filters (now, future, on demand, or menu-like actions), the
 * secondary filters (one per filterable field, each opening a list of meta filters) and the menu
 * entries. While a secondary filter is selected, the drawer shows that filter's meta lists
 * instead.
 */
public abstract class EPFilterDataSource extends EPDataSource
{
    private static final String TAG = "EPFilterDataSource";

    /**
     * Id used for a "my" filter that has no stored ids, so the where-in matches nothing.
     */
    private static final String NO_MATCH_ID = "NOTAVALIDIDTOUSE";

    /**
     * Fixed size of mFilterGroups; the menu group always takes the last index.
     */
    private static final int NUM_FILTER_GROUPS = 4;

    /**
     * Implemented by the screen: it supplies the "my", primary and menu items during initFilters
     * and receives drawer and data events.
     */
    public interface EPFilterDataSourceInterface
    {
        void onDataUpdate();

        void onDataEmpty();

        void onSearchDataEmpty();

        void closeFilterDrawer();

        void showFilterBack();

        void showFilterDone();

        void clearAllFilters();

        void onFilterMenuClick(String id);

        List<FilterItem> setupPrimaryFilters();

        List<FilterItem> setupMyFilters();

        List<FilterItem> setupMenuFilters();
    }

    /**
     * May be null; every call to it in this class is guarded.
     */
    protected EPFilterDataSourceInterface mEpFilterDataSourceInterface;

    // Prefilters come from the URN; they are shown in the prefilter bar and re-applied on every
    // build.
    protected HashMap<String, String> mPrefilterMap = new HashMap<String, String>();
    /**
     * Only read in this class, through preFiltersHidden and getPreFilterString.
     */
    protected boolean mPreFilterHidden = true;
    protected String mPrefilterStr = "";

    // False for URN-driven lists, whose filter choices are not kept in the user profile.
    protected boolean bStoreSettings = true;
    // A selector field the data source sets itself (e.g. the day of a tab); clearing filters
    // leaves it alone.
    protected String mIgnoreSelectorField = "";
    // The SQL where-in fragment of the last build.
    protected String mSearchQuery = "";

    // Meta filter lists per secondary filter id; each secondary filter has one or more lists.
    protected Map<String, List<List<FilterItem>>> mMetaFilterItems = new HashMap<String, List<List<FilterItem>>>();

    /**
     * Indexed by the Get...FilterIndex methods; initFilters replaces the whole list.
     */
    private List<List<FilterItem>> mFilterGroups = new ArrayList<List<FilterItem>>();
    /**
     * When set, the drawer getters show this filter's meta lists instead of the groups; null shows
     * the top level.
     */
    private FilterItem mSelectedSecondaryFilter = null;
    // Fields fixed by the URN's override selector set; their filters cannot be changed.
    private Set<String> mDisabledFilterFields = new HashSet<String>();

    protected EPFilterDataSource(Context context, String urn, EPFilterDataSourceInterface filterDataSourceInterface)
    {
        super(context, urn);
        mEpFilterDataSourceInterface = filterDataSourceInterface;
        // Empty groups exist from construction, so the drawer getters work before initFilters
        // runs.
        for (int i = 0; i < NUM_FILTER_GROUPS; i++)
            mFilterGroups.add(new ArrayList<FilterItem>());
    }

    @Override
    public void init()
    {
        super.init();
    }

    // ********************************************************************
    // Filter group indices
    // ********************************************************************
    protected int GetAuxFilterIndex()
    {
        // Overridable, so a subclass may reorder the first three groups; the menu index stays
        // NUM_FILTER_GROUPS - 1.
        return 0;
    }

    protected int GetPrimaryFilterIndex()
    {
        return 1;
    }

    protected int GetSecondaryFilterIndex()
    {
        return 2;
    }

    private int GetMenuFilterIndex()
    {
        return NUM_FILTER_GROUPS - 1;
    }

    /**
     * An out-of-range index gives an empty throwaway list, so loops over that group do nothing.
     */
    private List<FilterItem> getGroup(int index)
    {
        if (index < 0 || index >= mFilterGroups.size())
            return new ArrayList<FilterItem>();
        return mFilterGroups.get(index);
    }

    // ********************************************************************
    // Setup
    // ********************************************************************

    /**
     * Builds the drawer groups. Active states of items that existed before (a second init after a
     * pause) are kept; restoreFilters may then replace them from the user profile.
     */
    @Override
    protected void initFilters()
    {
        // Keyed by type and id together, so a primary and a secondary item sharing an id keep
        // separate states.
        Map<String, Boolean> previousState = new HashMap<String, Boolean>();
        for (List<FilterItem> group : mFilterGroups)
            for (FilterItem item : group)
                previousState.put(item.mType + ":" + item.mId, item.mActive);

        // The new groups are built apart and swapped in only at the end.
        List<List<FilterItem>> groups = new ArrayList<List<FilterItem>>();
        for (int i = 0; i < NUM_FILTER_GROUPS; i++)
            groups.add(new ArrayList<FilterItem>());

        if (mEpFilterDataSourceInterface != null)
        {
            addItems(groups, GetAuxFilterIndex(), mEpFilterDataSourceInterface.setupMyFilters());
            addItems(groups, GetPrimaryFilterIndex(), mEpFilterDataSourceInterface.setupPrimaryFilters());
            addItems(groups, GetMenuFilterIndex(), mEpFilterDataSourceInterface.setupMenuFilters());
        }
        // Secondary items come from this class or a subclass override, not from the interface, so
        // they appear even when the interface is null.
        addItems(groups, GetSecondaryFilterIndex(), setupSecondaryFilters());

        for (List<FilterItem> group : groups)
        {
            for (FilterItem item : group)
            {
                Boolean wasActive = previousState.get(item.mType + ":" + item.mId);
                if (wasActive != null)
                    item.mActive = wasActive;
                // Fields pinned by the override selector set are disabled; this depends on
                // getDisabledMetafilters having run before.
                if (item.mType == FilterItem.Type.SECONDARY && mDisabledFilterFields.contains(item.mId))
                    item.disable();
            }
        }

        mFilterGroups = groups;
        // The old selected item belongs to the replaced groups, so the drawer goes back to the top
        // level.
        mSelectedSecondaryFilter = null;
        resetFilterCounts();
    }

    private void addItems(List<List<FilterItem>> groups, int index, List<FilterItem> items)
    {
        // Null lists from the interface are skipped.
        if (items == null || index < 0 || index >= groups.size())
            return;
        groups.get(index).addAll(items);
    }

    /**
     * Puts the primary and "my" filters into effect in the selector set.
     */
    @Override
    protected void applyFilters()
    {
        // Iterates over copies, so a subclass's processPrimaryFilters can change a group without
        // breaking the loop; with the default one, each item's current on/off state is written to
        // the user profile.
        for (FilterItem item : new ArrayList<FilterItem>(getGroup(GetAuxFilterIndex())))
            processPrimaryFilters(item);
        for (FilterItem item : new ArrayList<FilterItem>(getGroup(GetPrimaryFilterIndex())))
            processPrimaryFilters(item);
    }

    /**
     * Reloads the filter state saved in the user profile ("filter" items of this table) and puts
     * it back into the selector set.
     */
    protected void restoreFilters()
    {
        if (!bStoreSettings)
            return;

        // Group 0's table name keys every stored filter entry.
        String tableName = getTableName(0);
        if (tableName == null || tableName.isEmpty())
            return;

        UserProfile up = App.data().getUserProfile();
        for (int g : new int[]{GetAuxFilterIndex(), GetPrimaryFilterIndex()})
        {
            for (FilterItem item : getGroup(g))
            {
                // Items of other types in these groups have no stored state and are skipped.
                if (item.mType != FilterItem.Type.PRIMARY)
                    continue;
                UserProfileItem stored = up.GetItem(tableName, "filter", item.mId);
                // Anything but a stored "true" switches the item off, so a missing entry clears a
                // state kept from an earlier init.
                item.mActive = (stored != null && "true".equals(stored.GetVal()));
            }
        }

        for (FilterItem secondary : new ArrayList<FilterItem>(getGroup(GetSecondaryFilterIndex())))
        {
            // Disabled secondaries are skipped, so a field pinned by the override selector set
            // keeps its value.
            if (!secondary.bEnabled)
                continue;
            // Rebuilt on each restore, so the item states reflect the current selector and the
            // stored value.
            setupMetaFilters(secondary);
            List<List<FilterItem>> metaLists = mMetaFilterItems.get(secondary.mId);
            if (metaLists == null)
                continue;
            for (List<FilterItem> metaList : metaLists)
            {
                for (FilterItem meta : new ArrayList<FilterItem>(metaList))
                {
                    // addSelector puts each active value into the selector set and stores the
                    // joined value again.
                    if (meta.mActive)
                        addSelector(secondary.mId, meta);
                }
            }
        }
    }

    /**
     * Default secondary filters: the fields named in the table's filter URN define
     * ("urn:...:selections:table:Title|field|icon"), when filtering is enabled for the table.
     */
    protected List<FilterItem> setupSecondaryFilters()
    {
        List<FilterItem> list = new ArrayList<FilterItem>();
        EPTable table = getTable(0);
        String tableName = getTableName(0);
        if (table == null || tableName == null)
            return list;

        // Each table has its own URN define and enable flag; any other table gets no secondary
        // filters.
        String defineName = null;
        boolean enabled = false;
        if (tableName.equals("agenda")) {
            defineName = "EP_SESSION_FILTER_URN";
            enabled = App.data().defines().EP_ENABLE_SESSION_FILTERING;
        } else if (tableName.equals("speakers")) {
            defineName = "EP_SPEAKERS_FILTER_URN";
            enabled = App.data().defines().EP_ENABLE_SPEAKERS_FILTERING;
        } else if (tableName.equals("exhibitors") || tableName.equals("old_exhibitors")) {
            defineName = "EP_EXHIBITORS_FILTER_URN";
            enabled = App.data().defines().EP_ENABLE_EXHIBITORS_FILTERING;
        } else if (tableName.equals("members")) {
            defineName = "EP_MEMBERS_FILTER_URN";
            enabled = App.data().defines().EP_ENABLE_MEMBERS_FILTERING;
        } else if (tableName.equals("media")) {
            defineName = "EP_MEDIA_FILTER_URN";
            enabled = App.data().defines().EP_ENABLE_MEDIA_FILTERING;
        }
        if (defineName == null || !enabled)
            return list;

        String filterUrn = App.data().getDefine(defineName);
        ArrayList<String> params = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];
        // A missing or unparsable define gives no secondary filters.
        if (filterUrn == null || !EPUtility.ParseURNForTypeAndActivity(filterUrn, type, activity, params))
            return list;

        // A null filterable list allows any field, and a null excluded list excludes none.
        ArrayList<String> filterable = table.filterableFieldList();
        ArrayList<String> excluded = excludeFieldsFromFiltering();
        Set<String> added = new HashSet<String>();
        for (String param : params)
        {
            // Title|field|icon
            String[] parts = param.split("\\|");
            // For example "Track|track|ic_track" gives the title Track, the field track and the
            // icon name ic_track; an entry with a title only is skipped.
            if (parts.length < 2)
                continue;
            String title = parts[0].trim();
            String field = parts[1].trim();
            // Duplicate fields keep their first entry.
            if (field.isEmpty() || added.contains(field))
                continue;
            if (filterable != null && !filterable.contains(field))
                continue;
            if (excluded != null && excluded.contains(field))
                continue;
            int drawable = -1;
            // A part with no icon, or an unknown icon name, leaves drawable at -1.
            if (parts.length > 2)
                drawable = getDrawableId(parts[2].trim());
            // An empty title falls back to the field name.
            list.add(new FilterItem(field, title.isEmpty() ? field : title, drawable, FilterItem.Type.SECONDARY));
            added.add(field);
        }
        return list;
    }

    private int getDrawableId(String name)
    {
        if (mContext == null || name == null || name.isEmpty())
            return -1;
        // getIdentifier returns 0 when no drawable has that name, and 0 is mapped to -1 like the
        // other no-icon cases.
        int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        return id > 0 ? id : -1;
    }

    /**
     * Hook for subclasses; the default excludes nothing.
     */
    protected ArrayList<String> excludeFieldsFromFiltering()
    {
        return new ArrayList<String>();
    }

    /**
     * Default meta filters: one META item per distinct value of the field. An item is active when
     * the selector set or the stored filter holds its value.
     */
    protected void setupMetaFilters(FilterItem filterItem)
    {
        String field = filterItem.mId;
        List<List<FilterItem>> metaItemList = new ArrayList<List<FilterItem>>();
        List<FilterItem> items = new ArrayList<FilterItem>();
        metaItemList.add(items);

        EPTable table = getTable(0);
        if (table != null)
        {
            // selectorValues returns a fresh list, so stored values can be appended to it;
            // duplicates between the two do not matter because only contains is used.
            List<String> selected = selectorValues(field);
            if (bStoreSettings)
            {
                UserProfileItem stored = App.data().getUserProfile().GetItem(getTableName(0), "filter", field);
                // The stored value is ';'-joined, as addSelector writes it.
                if (stored != null)
                    selected.addAll(splitValues(stored.GetVal()));
            }
            // When the field is pinned by the override selector set, all its items are shown
            // disabled.
            boolean fixed = mDisabledFilterFields.contains(field);

            ArrayList<String> values = new ArrayList<String>();
            // A cell may hold several comma-separated values, e.g. "A, B" gives A and B as
            // separate items.
            for (String value : new ArrayList<String>(table.GetDistinctValueListAsc(field)))
            {
                if (value == null)
                    continue;
                for (String single : value.split(","))
                {
                    String v = single.trim();
                    // Blank parts and values already seen in other rows are dropped.
                    if (!v.isEmpty() && !values.contains(v))
                        values.add(v);
                }
            }
            // Case-insensitive, so "banana" and "Apple" sort as Apple, banana.
            Collections.sort(values, String.CASE_INSENSITIVE_ORDER);

            for (String value : values)
            {
                // The raw value is the item id; the title comes from the table's full-name lookup
                // for that field.
                FilterItem item = new FilterItem(value, table.GetFullNameFromFieldItem(field, value), -1, FilterItem.Type.META);
                // An exact, case-sensitive match against the selected values.
                item.mActive = selected.contains(value);
                if (fixed)
                    item.disable();
                items.add(item);
            }
        }
        // Stored even when the table is missing, as one empty list, so the drawer shows no items
        // and setSelectedSecondaryFilter does not call this again.
        mMetaFilterItems.put(field, metaItemList);
    }

    /**
     * Records the fields the URN fixes in the override selector set, so their filters are shown
     * disabled.
     */
    protected void getDisabledMetafilters()
    {
        mDisabledFilterFields.clear();
        if (mOverrideSelectorSet == null || mOverrideSelectorSet[0] == null)
            return;
        // Every key of the override selector set counts as pinned, whether or not it is a
        // secondary filter field.
        mDisabledFilterFields.addAll(mOverrideSelectorSet[0].GetMap().keySet());
    }

    // ********************************************************************
    // Selector handling
    // ********************************************************************

    private SelectorSet currentSelectorSet()
    {
        EPTable table = getTable(0);
        if (table == null)
            return null;
        // The override set is put on the table only when the table has none yet; from then on the
        // table's current set is used.
        if (bUseOverrideSelectorSet && mOverrideSelectorSet[0] != null && !table.isOverrideSelectorSetSet())
            table.SetOverrideSelectorSet(mOverrideSelectorSet);
        return table.getCurrentSelectorSet();
    }

    private String currentSelectorValue(String key)
    {
        SelectorSet ss = currentSelectorSet();
        if (ss == null)
            return "";
        String value = ss.GetValue(key);
        // A missing selector reads as "".
        return value == null ? "" : value;
    }

    /**
     * The values of the selector: several are kept as URN sub-values, the form EPTable reads.
     */
    private List<String> selectorValues(String key)
    {
        ArrayList<String> list = new ArrayList<String>();
        // Gives a fresh list each call, which callers change freely.
        EPUtility.ParseURNSubValue(currentSelectorValue(key), list);
        return list;
    }

    private static List<String> splitValues(String value)
    {
        List<String> list = new ArrayList<String>();
        if (value == null)
            return list;
        // Empty parts are skipped, e.g. "a;;b" gives a and b.
        for (String v : value.split(";"))
            if (!v.isEmpty())
                list.add(v);
        return list;
    }

    /**
     * Adds the meta item's value to the selector of the secondary filter, and stores the new
     * selector value.
     */
    protected void addSelector(String key, FilterItem filterItem)
    {
        SelectorSet ss = currentSelectorSet();
        if (ss == null)
            return;
        filterItem.mActive = true;

        List<String> values = selectorValues(key);
        // A value already present is not added twice.
        if (!values.contains(filterItem.mId))
            values.add(filterItem.mId);
        // The stored form is ';'-joined, while the selector holds the URN sub-value form of the
        // same values.
        String joined = TextUtils.join(";", values);
        // Removed before Add, so the key ends up holding just the new value.
        ss.Remove(key);
        ss.Add(key, EPUtility.CreateURNSubValue(new ArrayList<String>(values)));

        if (bStoreSettings)
            storeSecondaryFilterState(getTableName(0), "filter", key, joined);
        // Marks the parent secondary item active, so filtersActive and getCurrentFilters see it.
        setSecondaryFilter(key, true);
    }

    /**
     * Takes the meta item's value out of the selector of the secondary filter; the selector and
     * the stored value go when nothing is left.
     */
    protected void removeSelector(String key, FilterItem filterItem)
    {
        SelectorSet ss = currentSelectorSet();
        if (ss == null)
            return;
        filterItem.mActive = false;

        List<String> values = selectorValues(key);
        // Removing a value that is not present changes nothing.
        values.remove(filterItem.mId);
        ss.Remove(key);
        // With no values left, the key stays out of the selector set, and the stored filter goes
        // too.
        if (values.isEmpty())
        {
            if (bStoreSettings)
                App.data().getUserProfile().Remove(getTableName(0), "filter", key);
            setSecondaryFilter(key, false);
        }
        else
        {
            String joined = TextUtils.join(";", values);
            ss.Add(key, EPUtility.CreateURNSubValue(new ArrayList<String>(values)));
            if (bStoreSettings)
                storeSecondaryFilterState(getTableName(0), "filter", key, joined);
            setSecondaryFilter(key, true);
        }
    }

    protected void setSecondaryFilter(String id, boolean active)
    {
        for (FilterItem item : getGroup(GetSecondaryFilterIndex()))
        {
            // Every secondary item with that id is updated.
            if (item.mId.equals(id))
                item.mActive = active;
        }
    }

    protected void storeSecondaryFilterState(String table, String type, String key, String val)
    {
        App.data().getUserProfile().AddWithPerm("priv", table, type, key, "0", "store", val);
    }

    /**
     * Default handling of a primary or "my" filter: its on/off state is kept in the user profile.
     * The restriction of a "my" filter is applied in prepBuildIdList.
     */
    protected void processPrimaryFilters(FilterItem filterItem)
    {
        // URN-driven lists store nothing, so a primary switch there lives only in the item.
        if (!bStoreSettings)
            return;
        String tableName = getTableName(0);
        if (tableName == null || tableName.isEmpty())
            return;
        UserProfile up = App.data().getUserProfile();
        if (filterItem.mActive)
        {
            // Stored as the string "true", which restoreFilters compares against.
            up.AddWithPerm("priv", tableName, "filter", filterItem.mId, "0", "store", "true");
        }
        else
        {
            // Switching off removes the entry rather than storing false.
            up.Remove(tableName, "filter", filterItem.mId);
        }
    }

    // ********************************************************************
    // Building the id list
    // ********************************************************************

    /**
     * Prepares the table for a query. searchQuery is an SQL where-in fragment (e.g.
     * " a.sessionid IN (...) ") or empty. The override selector set, the where-in list (search
     * results first) and the "my" filter ids are put on the table as well.
     */
    public void prepBuildIdList(String searchQuery)
    {
        // Null becomes "", so the where-in query below is cleared.
        mSearchQuery = (searchQuery == null) ? "" : searchQuery;
        EPTable table = getTable(0);
        if (table == null)
            return;

        if (mSearchQuery.length() > 0)
            table.SetWhereInQuery(mSearchQuery);
        else
            table.ClearWhereInQuery();

        // Put on the table on every build, unlike currentSelectorSet, which does it only once.
        if (bUseOverrideSelectorSet && mOverrideSelectorSet[0] != null)
            table.SetOverrideSelectorSet(mOverrideSelectorSet);

        // Search ids win over the plain where-in list; with neither, the table's where-in is
        // cleared so an earlier list's restriction does not remain.
        if (bSearching && mSearchIdList != null)
            table.setWhereIn(mSearchIdList);
        else if (bUseWhereIn)
            table.setWhereIn(mWhereInList);
        else
            table.clearWhereIn();

        // Only the "my" group is checked; the item id also serves as the user profile type whose
        // ids are read.
        FilterItem myFilter = getActivePrimaryFilter();
        if (myFilter != null)
        {
            ArrayList<String> ids = new ArrayList<String>();
            App.data().getUserProfile().GetFieldArrayFromType(getTableName(0), myFilter.mId, ids);
            // For example, a "my" filter with nothing stored gets only the placeholder id, so the
            // list comes out empty rather than unfiltered.
            if (ids.isEmpty())
                ids.add(NO_MATCH_ID);
            table.setAdditionalWhereIn(ids);
        }
        else
        {
            // Cleared so that a "my" filter switched off since the last build no longer restricts.
            table.clearAdditionalWhereIn();
        }
    }

    /**
     * Puts the URN prefilters back into the table's current selector set.
     */
    public void applyPreFilters()
    {
        if (mPrefilterMap == null || mPrefilterMap.isEmpty())
            return;
        SelectorSet ss = currentSelectorSet();
        if (ss == null)
            return;
        for (Map.Entry<String, String> entry : mPrefilterMap.entrySet())
        {
            // Only differing values are rewritten; a user choice on a prefiltered field is
            // replaced by the URN value on every build.
            String current = ss.GetValue(entry.getKey());
            if (entry.getValue() != null && !entry.getValue().equals(current))
            {
                ss.Remove(entry.getKey());
                ss.Add(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void buildIdList(String searchQuery)
    {
        // The order matters: the table must be prepared and the prefilters back in the selector
        // set before fetchIdList reads them, and counts are reset only after the fetch.
        prepBuildIdList(searchQuery);
        applyPreFilters();
        fetchIdList();
        finishBuildIdList();
    }

    /**
     * Called at the end of a build: the counts shown in the drawer are recomputed on next display.
     */
    protected void finishBuildIdList()
    {
        resetFilterCounts();
    }

    private void resetFilterCounts()
    {
        // -1 marks a count as not yet computed.
        for (List<List<FilterItem>> metaLists : mMetaFilterItems.values())
            for (List<FilterItem> list : metaLists)
                for (FilterItem item : list)
                    item.mCount = -1;
    }

    /**
     * Rebuilds after a filter change, keeping a running search.
     */
    private void rebuildIdList()
    {
        // sCurrentSearchQuery carries the running search's where-in fragment; without one, the
        // no-argument build is used.
        if (bSearching && sCurrentSearchQuery != null && sCurrentSearchQuery.length() > 0)
            buildIdList(sCurrentSearchQuery);
        else
            buildIdList();
    }

    public void notifyDataUpdate()
    {
        if (mEpFilterDataSourceInterface != null)
            mEpFilterDataSourceInterface.onDataUpdate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The table objects are shared, so this list's restrictions must not leak into other
        // screens; the next build puts them back.
        EPTable table = getTable(0);
        if (table != null)
        {
            table.ClearWhereInQuery();
            table.clearAdditionalWhereIn();
        }
    }

    // ********************************************************************
    // Drawer model
    // ********************************************************************

    public int getNumFilterGroups()
    {
        // While a secondary is selected, the group count is its number of meta lists, 0 when they
        // were never loaded.
        if (mSelectedSecondaryFilter != null)
        {
            List<List<FilterItem>> metaLists = mMetaFilterItems.get(mSelectedSecondaryFilter.mId);
            return metaLists == null ? 0 : metaLists.size();
        }
        return mFilterGroups.size();
    }

    public int getNumFilterItems(int group)
    {
        List<FilterItem> list = getFilterList(group);
        return list == null ? 0 : list.size();
    }

    public FilterItem getFilterItem(int group, int position)
    {
        List<FilterItem> list = getFilterList(group);
        if (list == null || position < 0 || position >= list.size())
            return null;
        return list.get(position);
    }

    private List<FilterItem> getFilterList(int group)
    {
        // A negative or out-of-range group gives null, which the callers turn into 0 items or no
        // item.
        if (group < 0)
            return null;
        if (mSelectedSecondaryFilter != null)
        {
            List<List<FilterItem>> metaLists = mMetaFilterItems.get(mSelectedSecondaryFilter.mId);
            if (metaLists == null || group >= metaLists.size())
                return null;
            return metaLists.get(group);
        }
        if (group >= mFilterGroups.size())
            return null;
        return mFilterGroups.get(group);
    }

    public void onFilterClick(int group, int position)
    {
        FilterItem item = getFilterItem(group, position);
        // Disabled items ignore clicks.
        if (item == null || !item.bEnabled)
            return;

        switch (item.mType)
        {
            case MENU:
                // A menu item changes no filter; the screen handles its id.
                if (mEpFilterDataSourceInterface != null)
                    mEpFilterDataSourceInterface.onFilterMenuClick(item.mId);
                break;

            case PRIMARY:
            {
                // One active item per group: the others are switched off first.
                boolean activate = !item.mActive;
                // Only other PRIMARY items in the same visible list are switched off; the "my" and
                // primary groups are separate lists, so one item in each can be on.
                List<FilterItem> list = getFilterList(group);
                if (activate && list != null)
                {
                    for (FilterItem other : list)
                    {
                        if (other != item && other.mActive && other.mType == FilterItem.Type.PRIMARY)
                        {
                            other.mActive = false;
                            // Each item switched off is stored too, so the profile matches the
                            // drawer.
                            processPrimaryFilters(other);
                        }
                    }
                }
                item.mActive = activate;
                processPrimaryFilters(item);
                // The rebuild comes before the notify, so the screen reads the new id list.
                rebuildIdList();
                notifyDataUpdate();
                break;
            }

            case SECONDARY:
                // Drills into the filter's meta lists, loading them on first use; there is no
                // rebuild because no filter has changed yet.
                setSelectedSecondaryFilter(item);
                if (mEpFilterDataSourceInterface != null)
                    mEpFilterDataSourceInterface.showFilterBack();
                notifyDataUpdate();
                break;

            case META:
            {
                // Meta items are shown only while a secondary is selected; without one the click
                // is ignored.
                FilterItem secondary = mSelectedSecondaryFilter;
                if (secondary == null)
                    break;
                // The state after toggle decides between adding and removing the value.
                item.toggle();
                if (item.mActive)
                    addSelector(secondary.mId, item);
                else
                    removeSelector(secondary.mId, item);
                rebuildIdList();
                notifyDataUpdate();
                break;
            }
        }
    }

    public void onFilterBackClick()
    {
        // Back returns to the top-level groups; the chosen filters stay.
        setSelectedSecondaryFilter(null);
        notifyDataUpdate();
    }

    public void onFilterDoneClick()
    {
        if (mEpFilterDataSourceInterface != null)
            mEpFilterDataSourceInterface.closeFilterDrawer();
    }

    public void onFilterClearClick()
    {
        clearAllFilters();
    }

    public FilterItem getSelectedSecondaryFilter()
    {
        return mSelectedSecondaryFilter;
    }

    public void setSelectedSecondaryFilter(FilterItem item)
    {
        mSelectedSecondaryFilter = item;
        if (item != null)
        {
            // Meta lists are loaded once per field and then reused; restoreFilters reloads them.
            if (!mMetaFilterItems.containsKey(item.mId))
                setupMetaFilters(item);
        }
        else if (mEpFilterDataSourceInterface != null)
        {
            mEpFilterDataSourceInterface.showFilterDone();
        }
    }

    public void setFilterEnabled(String id, boolean enabled)
    {
        // Matches by id in every group, so items of different types sharing the id all change.
        for (List<FilterItem> group : mFilterGroups)
        {
            for (FilterItem item : group)
            {
                if (item.mId.equals(id))
                {
                    if (enabled)
                        item.enable();
                    else
                        item.disable();
                }
            }
        }
    }

    /**
     * Switches every filter off (primary, "my" and secondary), forgets the stored state, tells the
     * interface and rebuilds the list. URN prefilters stay.
     */
    public void clearAllFilters()
    {
        // Each active item is switched off and unstored through processPrimaryFilters.
        for (int g : new int[]{GetAuxFilterIndex(), GetPrimaryFilterIndex()})
        {
            for (FilterItem item : new ArrayList<FilterItem>(getGroup(g)))
            {
                if (item.mType == FilterItem.Type.PRIMARY && item.mActive)
                {
                    item.mActive = false;
                    processPrimaryFilters(item);
                }
            }
        }

        for (FilterItem secondary : new ArrayList<FilterItem>(getGroup(GetSecondaryFilterIndex())))
        {
            // Disabled secondaries, pinned by the URN, keep their selector.
            if (!secondary.bEnabled)
                continue;
            List<List<FilterItem>> metaLists = mMetaFilterItems.get(secondary.mId);
            if (metaLists != null)
            {
                for (List<FilterItem> metaList : metaLists)
                {
                    for (FilterItem meta : new ArrayList<FilterItem>(metaList))
                    {
                        if (meta.mActive)
                        {
                            // Cleared before removeSelector, which clears it again and drops the
                            // value from the selector and the stored filter.
                            meta.mActive = false;
                            removeSelector(secondary.mId, meta);
                        }
                    }
                }
            }
            String key = secondary.mId;
            // This also covers secondaries whose meta lists were never loaded; only the data
            // source's own field and the URN prefilter fields keep their selector.
            if (!key.equals(mIgnoreSelectorField) && (mPrefilterMap == null || !mPrefilterMap.containsKey(key)))
            {
                SelectorSet ss = currentSelectorSet();
                if (ss != null)
                    ss.Remove(key);
                if (bStoreSettings && getTableName(0) != null && !getTableName(0).isEmpty())
                    App.data().getUserProfile().Remove(getTableName(0), "filter", key);
            }
            // Set off even when a prefilter kept its selector.
            secondary.mActive = false;
        }

        mSelectedSecondaryFilter = null;
        resetFilterCounts();

        // The interface resets its own filter state and shows done before the rebuild.
        if (mEpFilterDataSourceInterface != null)
        {
            mEpFilterDataSourceInterface.clearAllFilters();
            mEpFilterDataSourceInterface.showFilterDone();
        }

        // rebuildIdList keeps a running search.
        rebuildIdList();
        notifyDataUpdate();
    }

    // ********************************************************************
    // Filter state
    // ********************************************************************

    /**
     * The active "my" filter (like, note, schedule, credit); its id is the user profile type.
     */
    public FilterItem getActivePrimaryFilter()
    {
        // The first active item found is returned.
        for (FilterItem item : getGroup(GetAuxFilterIndex()))
        {
            if (item.mType == FilterItem.Type.PRIMARY && item.mActive)
                return item;
        }
        return null;
    }

    private boolean isSecondaryActive(FilterItem secondary)
    {
        // An active flag counts even for a prefiltered field.
        if (secondary.mActive)
            return true;
        String key = secondary.mId;
        // The data source's own field and prefiltered fields never count as user filters.
        if (key.equals(mIgnoreSelectorField) || (mPrefilterMap != null && mPrefilterMap.containsKey(key)))
            return false;
        // Pinned fields do not count as user choices either.
        if (mDisabledFilterFields.contains(key))
            return false;
        // Otherwise a non-empty selector value counts, which covers fields whose meta lists were
        // never loaded.
        return currentSelectorValue(key).length() > 0;
    }

    public boolean filtersActive()
    {
        for (int g : new int[]{GetAuxFilterIndex(), GetPrimaryFilterIndex()})
        {
            for (FilterItem item : getGroup(g))
            {
                if (item.mType == FilterItem.Type.PRIMARY && item.mActive)
                    return true;
            }
        }
        for (FilterItem secondary : getGroup(GetSecondaryFilterIndex()))
        {
            if (isSecondaryActive(secondary))
                return true;
        }
        return false;
    }

    /**
     * The titles of the active filters: primary and "my" items, then the chosen meta items of
     * each secondary filter (or the secondary title when its meta items are not loaded).
     */
    public ArrayList<String> getCurrentFilters()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (int g : new int[]{GetAuxFilterIndex(), GetPrimaryFilterIndex()})
        {
            for (FilterItem item : getGroup(g))
            {
                if (item.mType == FilterItem.Type.PRIMARY && item.mActive)
                    names.add(item.mTitle);
            }
        }
        for (FilterItem secondary : getGroup(GetSecondaryFilterIndex()))
        {
            if (!isSecondaryActive(secondary))
                continue;
            boolean added = false;
            List<List<FilterItem>> metaLists = mMetaFilterItems.get(secondary.mId);
            if (metaLists != null)
            {
                for (List<FilterItem> metaList : metaLists)
                {
                    for (FilterItem meta : metaList)
                    {
                        if (meta.mActive)
                        {
                            names.add(meta.mTitle);
                            added = true;
                        }
                    }
                }
            }
            // When the meta lists are missing or none is active, for example with a selector set
            // elsewhere, the secondary's title stands in.
            if (!added)
                names.add(secondary.mTitle);
        }
        return names;
    }

    public String getCurrentFilterString()
    {
        return TextUtils.join(", ", getCurrentFilters());
    }

    /**
     * A fresh list each call; the drawer adapter changes it while counting.
     */
    public ArrayList<String> getTableCountFieldList()
    {
        EPTable table = getTable(0);
        if (table == null || table.filterableFieldList() == null)
            return new ArrayList<String>();
        return new ArrayList<String>(table.filterableFieldList());
    }

    public boolean hasCuratedList()
    {
        return false;
    }

    public boolean preFiltersHidden()
    {
        return mPreFilterHidden;
    }

    public String getPreFilterString()
    {
        return mPrefilterStr;
    }

    public String getPreFilterColor()
    {
        return "#555555";
    }
}
