/*
 * Queues dataindex searches on one daemon worker thread. Each public method copies and lowercases
 * its word lists on the caller's thread, then submits a task that finds the DataIndexTable, runs
 * the query, catches any exception and always calls the handler, so a caller gets an answer even
 * when the table is missing or the search fails. Because the executor has a single thread, tasks
 * run one after another in submission order and their results arrive in that order.
 */
package com.norbera.common.Manager;

import com.norbera.common.App;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs word-index (dataindex) searches for the search bar off the main thread, one at a time in
 * the order asked, and hands each result to the DataIndexMgrHandler on the worker thread.
 */
public class DataIndexMgr {
    private static final String TAG = "DataIndexMgr";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    public DataIndexMgr() {
    }

    private DataIndexTable GetDataIndexTable() {
        EPTable table = App.data().getTable("dataindex");
        // Returns null when "dataindex" is missing or is another table type; both tasks then
        // report an empty result.
        if (table instanceof DataIndexTable)
            return (DataIndexTable) table;
        return null;
    }

    /**
     * Completes the last typed word, word, within table: the five most frequent index words
     * starting with it among the rows the earlier words (usedWords minus its last entry) match,
     * or close misspellings of it. The results go to handler.AutoCompleteResults with acText.
     * idList may hold ids of an earlier result that still applies; it may be null.
     */
    public void AutoComplete(final String table, final String word, ArrayList<String> usedWords, ArrayList<String> idList,
                             final String acText, final DataIndexMgrHandler handler) {
        // Copies are taken before queuing, so later changes to the caller's lists do not reach the
        // worker.
        final ArrayList<String> words = new ArrayList<String>();
        if (usedWords != null)
            for (String w : usedWords)
                words.add(w.toLowerCase());
        final ArrayList<String> ids = (idList == null) ? new ArrayList<String>() : new ArrayList<String>(idList);
        final String prefix = (word == null) ? "" : word.toLowerCase();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> results = new ArrayList<String>();
                DataIndexTable dit = GetDataIndexTable();
                if (dit != null) {
                    // One-slot out-parameter: AutoComplete may leave a description of what it
                    // tried, which is logged only when nothing was found.
                    String[] attempted = new String[1];
                    try {
                        dit.AutoComplete(table == null ? "" : table, prefix, words, ids, results, attempted);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "AutoComplete failed: " + e.getMessage());
                        // Results from a failed call are discarded, so the handler never gets a
                        // half-filled list.
                        results.clear();
                    }
                    if (results.size() == 0 && attempted[0] != null)
                        LogUtil.i(TAG, "AutoComplete: " + attempted[0]);
                }
                // Called on the worker thread even with an empty list; a handler that updates the
                // UI must move to the main thread itself.
                handler.AutoCompleteResults(results, acText);
            }
        });
    }

    /**
     * Looks up the rows of table whose index words match every word of find and none of exclude.
     * handler.ExactSearchResults gets the SQL query selecting the matching ids, or "" when
     * nothing matched, together with searchText.
     */
    public void ExactSearch(final String table, final String searchText, ArrayList<String> find, ArrayList<String> exclude,
                            final DataIndexMgrHandler handler, final boolean needFullWord, final boolean isAssociativeTableQuery,
                            final boolean showAll, final boolean matchTruncatedWords) {
        final ArrayList<String> findLower = new ArrayList<String>();
        if (find != null)
            for (String w : find)
                findLower.add(w.toLowerCase());
        final ArrayList<String> excludeLower = new ArrayList<String>();
        if (exclude != null)
            for (String w : exclude)
                excludeLower.add(w.toLowerCase());

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String query = "";
                DataIndexTable dit = GetDataIndexTable();
                // An empty find list skips the search and reports "" without touching the table.
                if (dit != null && findLower.size() > 0) {
                    String[] select = new String[1];
                    try {
                        int num = dit.ExactSearch2(table == null ? "" : table, findLower, excludeLower, select,
                                needFullWord, isAssociativeTableQuery, showAll, matchTruncatedWords);
                        // A count of zero, or no query written to select[0], leaves the result as
                        // "".
                        if (num > 0 && select[0] != null)
                            query = select[0];
                    } catch (Exception e) {
                        // On failure the query stays "" and the handler is still called.
                        LogUtil.e(TAG, "ExactSearch failed: " + e.getMessage());
                    }
                }
                handler.ExactSearchResults(query, searchText);
            }
        });
    }
}
