/*
 * Holds the search and narrowing state for a list. Search marks the source as searching, clears
 * old ids and hands the term, table and where-in list to the shared SearchManager. The manager
 * calls back SearchComplete, which copies its id list into searchIdList, calls the subclass's
 * Update and then notifies the DataSourceHandler. ClearSearch drops the results and rebuilds.
 * Nothing is searched until SetSearchManager has been called, and subclasses decide in Update how
 * mSearching, searchIdList, whereInList and the selector set shape the data.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * Base of the list data sources of the exhibitor screen (ListDataSource, the location data
 * sources). It keeps the optional where-in id list and selector set the data is narrowed by, and
 * runs searches through a shared SearchManager: Search starts one, and when it completes the ids
 * found are kept in searchIdList, the data is rebuilt and the handler is told.
 */
public abstract class DataSource implements SearchManager.SearchManagerHandler
{
    public interface DataSourceHandler
    {
        void DataUpdateComplete(DataSource source);
    }

    protected String name;
    protected boolean mSearching = false;
    public ArrayList<String> searchIdList = new ArrayList<String>();
    /**
     * null means no narrowing, and it is passed as is to SearchManager.Search.
     */
    protected ArrayList<String> whereInList = null;
    protected boolean bUseSelectorSet;
    /**
     * A one-element array; SetSelectorSet replaces the entry rather than the array, so any holder
     * of the array sees the new set.
     */
    protected SelectorSet[] curSelectorSet = new SelectorSet[1];
    protected SearchManager searchManager = null;
    protected DataSourceHandler handler = null;

    public DataSource(String name, boolean bUsesSelectorSet)
    {
        this.name = name;
        this.bUseSelectorSet = bUsesSelectorSet;
    }

    /**
     * Rebuilds the data, from the search results while searching, from the table otherwise.
     */
    public abstract void Update();

    protected abstract void UpdateFromQuery();

    protected abstract void UpdateFromSearch();

    protected abstract void ClearTableData();

    protected abstract void InitTableData();

    public void SetHandler(DataSourceHandler handler)
    {
        this.handler = handler;
    }

    public void SetSearchManager(SearchManager searchManager)
    {
        this.searchManager = searchManager;
    }

    public void SetSelectorSet(SelectorSet selectorSet)
    {
        curSelectorSet[0] = selectorSet;
    }

    public void SetWhereInList(ArrayList<String> list)
    {
        whereInList = list;
    }

    public void ClearWhereInList()
    {
        whereInList = null;
    }

    public boolean IDInSearchResults(String id)
    {
        return searchIdList.contains(id);
    }

    /**
     * Starts a search for term in table; the result arrives through SearchComplete.
     */
    public void Search(String term, String table, DataSourceHandler handler)
    {
        // A null handler keeps the one set earlier through SetHandler.
        if (handler != null)
            this.handler = handler;
        // Set before the manager check, so with no manager the source stays searching with an
        // empty result list until ClearSearch.
        mSearching = true;
        searchIdList.clear();
        if (searchManager == null)
            return;
        searchManager.SetTableName(table);
        searchManager.Search(term, whereInList);
    }

    /**
     * Ends searching and rebuilds the data without the search results.
     */
    public void ClearSearch()
    {
        mSearching = false;
        searchIdList.clear();
        Update();
    }

    @Override
    public void SearchComplete()
    {
        // The search manager is shared, so only the source that started the search takes the
        // result.
        if (!mSearching || searchManager == null)
            return;
        // A new list is made from the manager's ids, so this source holds its own list, not the
        // manager's.
        searchIdList = new ArrayList<String>(searchManager.GetIdList());
        // Update runs before the handler is told, so the handler sees the rebuilt data.
        Update();
        if (handler != null)
            handler.DataUpdateComplete(this);
    }

    @Override
    public void AutoCompleteResults(ArrayList<String> results, String acText)
    {
        // Completions are shown by the search bar; the data does not change.
    }

    @Override
    public void ExactSearchResults(String resultsQuery, String acText)
    {
        // Index searches narrow the table through its where-in query; the data is rebuilt when
        // the search completes.
    }
}
