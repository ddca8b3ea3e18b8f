/*
 * Builds an exhibitor list with one group per exhibitor category, in the order the exhibitors
 * table reports the categories. For each category it adds a "type" entry with the category title
 * to the active selector set, reads the matching ids from table 0, and then clears that entry, so
 * the selector set holds no "type" values between builds. At init, setupPreFilters reads the URN:
 * a "filter" URN installs an override selector set and a visible prefilter label, while an "id"
 * URN turns the listed ids into search results. Group titles and preview flags are cached by group
 * position in two maps.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.ExhCategoriesData;
import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.ExhCategoriesTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExhibitorDataSource extends EPFilterDataSource
{
    /**
     * Keyed by group position; filled during builds and, for positions not yet seen, by
     * getGroupTitle.
     */
    private Map<Integer, String> mGroupTitleMap = new HashMap<>();
    /**
     * True when the category's type is "preview".
     */
    private Map<Integer, Boolean> mGroupPreviewTypeMap = new HashMap<>();

    public static ExhibitorDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        ExhibitorDataSource eds = new ExhibitorDataSource(context, urn, filterDataSourceInterface);
        eds.init();
        return eds;
    }
    protected ExhibitorDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        super(context, urn, filterDataSourceInterface);
    }

    @Override
    public String getTableName(int tableIndex)
    {
        return "exhibitors";
    }

    @Override
    protected String getIdListQuery()
    {
        // Returning null makes the base fetchIdList skip, so the groups come only from
        // buildIdList.
        return null;
    }

    /**
     * Stores the search results in a local copy and then forces a re-build
     * of the id list.
     * @param a_SearchIdList    The search result id list
     */
    @Override
    public void setSearchResults(ArrayList<String> a_SearchIdList)
    {
        if (mSearchIdList == null)
        {
            mSearchIdList = new ArrayList<>();
        }

        mSearchIdList.clear();
        mSearchIdList.addAll(a_SearchIdList);

        bSearching = true;

        // Unlike the base version, mIdListList is not replaced with the results; the rebuild
        // produces the category groups.
        buildIdList("");
    }

    /**
     * Re-builds the id list with one group per exhibitor category.
     * @param a_sSearchTerm The string used as the search criteria.
     */
    public void buildIdList(String a_sSearchTerm)
    {
        prepBuildIdList(a_sSearchTerm);
        mIdListList = new ArrayList<>();
        ExhibitorTable et = (ExhibitorTable) App.data().getTable("exhibitors");
        ArrayList<String> categories = new ArrayList<>();
        // The returned count bounds the loop below and the later emptiness check, and categories
        // is filled in position order.
        int numCategories = et.GetCategoriesByPosition(categories);
        ExhCategoriesTable ect = (ExhCategoriesTable) App.data().getTable("exhcategories");
        for (int i = 0; i < numCategories; ++i)
        {
            ExhCategoriesData ecd = new ExhCategoriesData();
            ect.GetTableDataByName(categories.get(i), ecd);
            String groupTitle = ecd.GetTitle();
            mGroupTitleMap.put(i, groupTitle);
            String groupType = ecd.GetType();
            mGroupPreviewTypeMap.put(i, groupType.equals("preview"));

            // The type entry is added just before the query and cleared just after, so each query
            // sees only this category.
            getSelectorSet().Add("type", groupTitle);

            ArrayList<String> urnList = new ArrayList<>();
            // When the URN lists exhibitor ids, the where-in restriction is set again for each
            // category's query.
            if (EPUtility.ParseURN(mUrn, "exhibitors", "id", urnList))
                getTable(0).setWhereIn(urnList);

            ArrayList<String> list = getTable(0).GetUpperIdList("title");
            // The group keeps its own list object rather than the one the table returned.
            ArrayList<String> groupIdList = new ArrayList<>(list);
            Collections.copy(groupIdList, list);

            getSelectorSet().Clear("type");

            mIdListList.add(groupIdList);

        }

        // mIdListList was just assigned a new list, so this branch is reached only when there are
        // zero categories, and then empty is reported.
        if (mIdListList == null || mIdListList.size() <= 0)
        {
            if (mIdListList != null)
            {
                mEpFilterDataSourceInterface.onDataEmpty();
            }
        }
        else
        {
            boolean isEmpty = true;
            // Otherwise empty is reported only when every category group has no ids.
            for (int i = 0; i < numCategories; ++i)
            {
                if (mIdListList.get(i).size() > 0)
                {
                    isEmpty = false;
                    break;
                }
            }

            if (isEmpty)
            {
                mEpFilterDataSourceInterface.onDataEmpty();
            }
        }
    }

    @Override
    protected void initFilters()
    {
        // Prefilters are set before the base filter setup runs.
        setupPreFilters();
        super.initFilters();
    }

    protected void setupPreFilters()
    {
        // Get the record data for the
        // current urn that we might have.
        mPrefilterMap = new HashMap<>();

        // The prefilter stays hidden unless a filter URN is found below.
        mPreFilterHidden = true;

        getTable(0).clearOverrideSelectorSet();
        ArrayList<String> urnFilterList = new ArrayList<>();
        String tableName = getTableName(0);
        // URNs that contain "old_exhibitors" are parsed against that name instead of "exhibitors".
        if(mUrn != null && mUrn.contains("old_exhibitors") )
            tableName = "old_exhibitors";

        if(mUrn != null && !mUrn.isEmpty() &&
                EPUtility.ParseURN(mUrn, tableName, "filter", urnFilterList))
        {
            // we have an override set so use it!
            // and add it to our list to represent
            // the pre filter.
            bUseOverrideSelectorSet = true;
            mOverrideSelectorSet[0] = new SelectorSet();
            mOverrideSelectorSet[0].initWithURN(mUrn, getTable(0).filterableFieldList(), true);

            getDisabledMetafilters();

            // Copies each selector key and its value into mPrefilterMap.
            Iterator it = mOverrideSelectorSet[0].GetMap().entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();
                mPrefilterMap.put((String)pair.getKey(), ((SelectorVal)pair.getValue()).GetValue() );
            }

            // Moves table 0's where-in ids into mWhereInList, then clears them on the table.
            getTable(0).GetWhereIn(mWhereInList);
            getTable(0).clearWhereIn();

            mPreFilterHidden = false;
            // The label joins a localized string with the override set's values.
            mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();

            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
        }
        else if(mUrn != null && !mUrn.isEmpty() &&
                EPUtility.ParseURN(mUrn, tableName, "id", urnFilterList))
        {
            bUseOverrideSelectorSet = false;
            // With an id URN there is no override set, and the filter settings are not stored.
            bStoreSettings = false;

            // the urn's ids are treated as search results
            // rather than using the selector set
            bUseWhereIn = true;
            mWhereInList.clear();
            if (mSearchIdList == null)
                mSearchIdList = new ArrayList<>();
            // addAll appends to any search ids already held.
            mSearchIdList.addAll(urnFilterList);
            bSearching = true;
        }
    }

    public String getGroupTitle(int position)
    {
        // A position not yet seen is looked up by position in the categories table and cached;
        // later builds overwrite these entries.
        if (!mGroupTitleMap.containsKey(position))
        {
            ExhCategoriesTable ect = (ExhCategoriesTable) App.data().getTable("exhcategories");
            ExhCategoriesData ecd = new ExhCategoriesData();
            ect.GetTableDataByPos(position, ecd);
            String groupTitle = ecd.GetTitle();
            mGroupTitleMap.put(position, groupTitle);
        }
        return mGroupTitleMap.get(position);
    }

    public boolean isPreviewType(int position)
    {
        if (!mGroupPreviewTypeMap.containsKey(position))
        {
            ExhCategoriesTable ect = (ExhCategoriesTable) App.data().getTable("exhcategories");
            ExhCategoriesData ecd = new ExhCategoriesData();
            ect.GetTableDataByPos(position, ecd);
            boolean groupType = ecd.GetType().equals("preview");
            mGroupPreviewTypeMap.put(position, groupType);
        }
        return mGroupPreviewTypeMap.get(position);
    }

    @Override
    protected void applyFilters()
    {
    }

    private SelectorSet getSelectorSet()
    {
        // The override set is used only when its flag is on; otherwise the table's global selector
        // set is used.
        if( bUseOverrideSelectorSet && mOverrideSelectorSet.length > 0 )
            return mOverrideSelectorSet[0];
        return getTable(0).getGlobalSelectorSet();
    }
}
