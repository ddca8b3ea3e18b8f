/*
 * Search stores the request as pending and starts the data source's search on the UI thread with
 * this listener as its handler. DataUpdateComplete then answers the page with the found ids. Clear
 * runs on the UI thread too, and answers once the data source's search is dropped.
 */
package com.norbera.common;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Script bridge of the map page's search (epSearchListener, used by the page's epSearch object):
 * a search narrows the page's location data source to the items found, so only their pins are
 * drawn, and clearing it shows every pin again. Answers go back as epSearch.SearchResponse and
 * epSearch.ClearResponse calls.
 */
public class EPSearchListener extends EPScriptListener implements DataSource.DataSourceHandler
{
    protected LocationDataSource locationDataSource;
    /**
     * Only one search is tracked at a time: the answer uses whatever callId and term the latest
     * Search stored here.
     */
    protected String pendingCallId = "";
    protected String pendingTerm = "";

    public EPSearchListener(EPWebView2 epWebView2, LaunchInterface launchInterface, LocationDataSource locationDataSource)
    {
        super(epWebView2, launchInterface);
        this.locationDataSource = locationDataSource;
    }

    /**
     * Searches the items of the data source's table for term; the answer,
     * epSearch.SearchResponse(callId, term, idsJSON, ok), comes when the search completes.
     */
    @JavascriptInterface
    public void Search(String callId, String term)
    {
        // A missing data source or a blank term is answered at once with an empty list and ok
        // false, and no search starts.
        if (locationDataSource == null || term == null || term.trim().isEmpty()) {
            RunJavascript("epSearch.SearchResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(term == null ? "" : term)
                    + ", '[]', false);");
            return;
        }
        pendingCallId = callId;
        // The trimmed term is what gets searched and what is echoed back in the answer.
        pendingTerm = term.trim();
        final String table = locationDataSource.mTableName;
        final String searchTerm = pendingTerm;
        // The search manager posts to the main looper, so it is made and run on the UI thread.
        Runnable search = new Runnable()
        {
            @Override
            public void run()
            {
                // The search manager is made once, with the data source as its only handler, and
                // then reused for later searches.
                if (locationDataSource.searchManager == null) {
                    ArrayList<SearchManager.SearchManagerHandler> handlers = new ArrayList<SearchManager.SearchManagerHandler>();
                    handlers.add(locationDataSource);
                    locationDataSource.SetSearchManager(new SearchManager(handlers));
                }
                // This listener is passed as the handler, so DataUpdateComplete is called when the
                // search finishes.
                locationDataSource.Search(searchTerm, table, EPSearchListener.this);
            }
        };
        if (launchInterface != null)
            launchInterface.executeOnUIThread(search);
        else
            epWebView2.post(search);
    }

    /**
     * Drops the search, so every pin shows again: epSearch.ClearResponse(callId, true).
     */
    @JavascriptInterface
    public void Clear(final String callId)
    {
        Runnable clear = new Runnable()
        {
            @Override
            public void run()
            {
                if (locationDataSource != null)
                    locationDataSource.ClearSearch();
                // This already runs on the UI thread, so the script is evaluated directly, not
                // through RunJavascript.
                epWebView2.evaluateJavascript("epSearch.ClearResponse(" + JSONObject.quote(callId) + ", true);", null);
            }
        };
        if (launchInterface != null)
            launchInterface.executeOnUIThread(clear);
        else
            epWebView2.post(clear);
    }

    @Override
    public void DataUpdateComplete(DataSource source)
    {
        JSONArray ids = new JSONArray();
        // The ids come from the searchIdList of the source that finished and are sent to the page
        // as a quoted JSON array string.
        for (String id : source.searchIdList)
            ids.put(id);
        RunJavascript("epSearch.SearchResponse(" + JSONObject.quote(pendingCallId) + ", " + JSONObject.quote(pendingTerm) + ", "
                + JSONObject.quote(ids.toString()) + ", true);");
    }
}
