/*
 * Base class for list data sources that expose ids as a list of groups, mIdListList, where each
 * group's index also picks its table through getTableName. Subclasses supply the id query, the
 * table names and the filter setup. init runs initFilters then applyFilters, and onResume reruns
 * init after a pause before rebuilding the id list. Record objects for an id are built from the
 * table on first request and kept in weak-reference caches keyed by table name plus id, so they
 * may be rebuilt after being collected. Search state, a where-in id list and an override selector
 * set are held as flags and lists for subclasses and table queries.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.EPTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EPDataSource
{
    protected String mUrn = "";
    public boolean bDetailType = false;
    protected boolean bOnPauseCalled = false;

    protected boolean bUseWhereIn = false;
    protected ArrayList<String> mWhereInList = new ArrayList<String>();

    protected boolean bUseOverrideSelectorSet = false;
    /**
     * Only slot 0 is used; the array itself is what subclasses hand to a table's
     * SetOverrideSelectorSet.
     */
    protected SelectorSet mOverrideSelectorSet[] = new SelectorSet[1];

    protected boolean bSearching = false;
    protected String sCurrentSearchQuery = "";
    protected String sSearchTerm = "";
    protected boolean bAutoSearching = false;           // a search flag that can be set true if we want to catch when a search is happening vs. filtering

    /**
     * Stays null until search results are set.
     */
    protected ArrayList<String> mSearchIdList = null;
    protected List<List<String>> mIdListList = new ArrayList<>();
    /**
     * Keys are the table name joined to the id, plus any field names. Values are weak, so a hit
     * must also check get() for null before use.
     */
    protected Map<String, WeakReference<TableData> > mTableIdDataMap = new HashMap<>();
    /**
     * A separate cache for main-only records, so a main-only record and a full record with the
     * same key do not replace each other.
     */
    protected Map<String, WeakReference<TableData> > mTableIdDataMapMainOnly = new HashMap<>();

    protected Context mContext;

    protected abstract String getIdListQuery();
    protected abstract void applyFilters();
    protected abstract void initFilters();

    protected EPDataSource(Context context, String urn)
    {
        super();
        mContext = context;
        mUrn = urn;
    }

    protected void init()
    {
        initFilters();
        applyFilters();
    }

    public void onResume()
    {
        // The first resume after creation skips init because the factory already ran it; after a
        // pause, filters are rebuilt before the list.
        if( bOnPauseCalled )
        {
            init();
        }
        buildIdList();
    }

    public void onPause()
    {
        bOnPauseCalled = true;
        // Clears table 0's override selector set, so that table does not keep this source's
        // override filter while paused.
        if( getTable(0) != null )
            getTable(0).clearOverrideSelectorSet();
    }

    public int getGroupCount()
    {
        return mIdListList.size();
    }

    public int getChildrenCount(int iGroupPosition)
    {
        return mIdListList.get(iGroupPosition).size();
    }

    protected void fetchIdList()
    {
        // A null query leaves the current groups untouched; otherwise they are replaced by one
        // group read from table 0.
        String sIdListQuery = getIdListQuery();
        if (sIdListQuery != null)
        {
            mIdListList = new ArrayList<>();
            mIdListList.add(getTable(0).getIdList(sIdListQuery));
        }
    }

    public void buildIdList()
    {
        buildIdList("");
    }

    public void buildIdList(String a_sSearchTerm)
    {
        fetchIdList();
    }

    public EPTable getTable(int tableIndex)
    {
        return App.data().getTable(getTableName(tableIndex));
    }

    public EPTable getTable(String tablename)
    {
        return App.data().getTable(tablename);
    }

    public String getId(int group, int child)
    {
        // A child index past the end of its group gives ""; a group index out of range still
        // throws.
        if (mIdListList != null && mIdListList.get(group).size() > child)
        {
            return mIdListList.get(group).get(child);
        }
        return "";
    }

    public TableData getTableData(int group, int child)
    {
        String newId = getId(group, child);
        // The table is chosen by group index, so group 1 reads from getTableName(1).
        return getTableData(getTableName(group), newId);
    }

    public TableData getTableData(String tableName, String id)
    {
        TableData retVal = null;

        // Table "agenda" with id "12" uses the key "agenda12".
        if (mTableIdDataMap.containsKey(tableName + id) && mTableIdDataMap.get(tableName + id).get() != null)
        {
            return mTableIdDataMap.get(tableName + id).get();
        }

        EPTable table = getTable(tableName);
        retVal = table.createDataObject();
        table.GetTableData(id, retVal);
        mTableIdDataMap.put(tableName + id, new WeakReference<TableData>(retVal));

        return retVal;
    }

    public boolean cacheTableData(TableData tableData, String cacheKey)
    {
        // Stores under a key the caller supplies and always returns true.
        mTableIdDataMap.put(cacheKey, new WeakReference<TableData>(tableData));
        return true;
    }

    //makes a check to see if there is saved tableData that can be returned. If not then it creates it and saves the data according to table name + id
    public TableData getTableDataMainOnly(int group, int child)
    {
        String newId = getId(group, child);
        String tableName = getTableName(group);
        TableData retVal = null;

        if (mTableIdDataMapMainOnly.containsKey(tableName + newId) &&
                mTableIdDataMapMainOnly.get(tableName + newId).get() != null)
        {
            return mTableIdDataMapMainOnly.get(tableName + newId).get();
        }

        EPTable table = getTable(group);
        retVal = table.createDataObject();
        table.GetTableDataMainOnly(newId, retVal);
        mTableIdDataMapMainOnly.put(tableName + newId, new WeakReference<TableData>(retVal));
        return retVal;
    }

    public TableData getTableData(int group, int child, ArrayList<String> recordFields)
    {
        //null implies no field key added, so the main-only data is returned
        if(recordFields == null)
            return getTableDataMainOnly(group, child);

        String newId = getId(group, child);
        String cacheKey = getTableName(group) + newId;

        //add the field key to the cached key
        for(String tempString : recordFields)
        {
            // Field names are appended in order, so "agenda12" with fields ["like", "note"]
            // becomes "agenda12likenote"; the same fields in another order use a different key.
            // These keys share mTableIdDataMap with getTableData(tableName, id).
            cacheKey += tempString;
        }
        //already saved? return it
        if (mTableIdDataMap.containsKey(cacheKey) &&
                mTableIdDataMap.get(cacheKey).get() != null)
        {
            return mTableIdDataMap.get(cacheKey).get();
        }

        //not saved yet, create it and store it in the cache
        EPTable table = getTable(group);
        TableData retVal = table.createDataObject();
        table.GetTableData(newId, retVal, recordFields);
        mTableIdDataMap.put(cacheKey, new WeakReference<TableData>(retVal));

        return retVal;
    }

    public ArrayList<String> getSearchResults()
    {
        return mSearchIdList;
    }

    public String GetSearchTerm()
    {
        return sSearchTerm;
    }

    public void setSearchResults(ArrayList<String> searchIdList)
    {
        // The results are copied into mSearchIdList, but the passed list itself becomes the single
        // group, so later changes to the caller's list also show in mIdListList.
        if (mSearchIdList == null)
            mSearchIdList = new ArrayList<>();
        mSearchIdList.clear();
        mSearchIdList.addAll(searchIdList);
        // Any existing groups are dropped first, leaving the results as the only group.
        if (mIdListList.size() > 0)
            mIdListList.clear();
        mIdListList.add(searchIdList);
        bSearching = true;
    }

    public void setSearchTerm(String aTerm)
    {
        sSearchTerm = aTerm;
    }

    public boolean getSearching()
    {
        return bSearching;
    }

    public void setSearching(boolean val, String term)
    {
        bSearching = val;
        sCurrentSearchQuery = term;
    }

    public void setAutoSearching(boolean val)
    {
        bAutoSearching = val;
    }

    public boolean getAutoSearching()
    {
        return bAutoSearching;
    }

    public String getUrn()
    {
        return mUrn;
    }

    public boolean useSelectorSet()
    {
        return bUseOverrideSelectorSet;
    }
    public void setUseSelectorSet(boolean val)
    {
        bUseOverrideSelectorSet = val;
    }

    public ArrayList<String> getWhereInList()
    {
        return mWhereInList;
    }

    public void setUseWhereInList(boolean val)
    {
        bUseWhereIn = val;
    }

    public void clearWhereInList() {
        mWhereInList.clear();
    }

    public boolean isWhereInSet()
    {
        return bUseWhereIn;
    }

    public abstract String getTableName(int tableIndex);
}
