package com.norbera.common.Manager;

import java.util.ArrayList;

/**
 * Receives the results of DataIndexMgr searches, possibly on a background thread.
 */
public interface DataIndexMgrHandler {
    /**
     * @param results the completions found for the last word
     * @param acText  the text the autocomplete ran for
     */
    void AutoCompleteResults(ArrayList<String> results, String acText);

    /**
     * @param resultsQuery the SQL id query selecting the matching rows
     * @param esText       the search text the query was built for
     */
    void ExactSearchResults(String resultsQuery, String esText);
}
