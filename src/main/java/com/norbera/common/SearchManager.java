/*
 * Runs text searches against one configured table and reports results to a list of
 * SearchManagerHandler listeners. A search term is first split into find, required and exclude
 * lists, which every search path shares. Search queues work on searchMsgHandler, which calls
 * RunSearchTable and then SearchTable, and finally calls SearchComplete on each listener.
 * GetAutoComplete and RunExactSearch pass the lists to the DataIndexMgr, which answers later
 * through AutoCompleteResults and ExactSearchResults. Those two methods post the listener
 * notifications to the main looper.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.Manager.DataIndexMgrHandler;
import com.norbera.common.Table.DataIndexTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the DataIndexMgr callback target, so any request sent with this object gets its answer
 * back through AutoCompleteResults or ExactSearchResults.
 */
public class SearchManager implements DataIndexMgrHandler
{
   private static final String TAG = "SearchManager";

   private static final int MAX_NUMBER_RESULTS = 10;

   /**
    * Holds at most one name, because SetTableName clears the list before adding; every lookup uses
    * index 0.
    */
   private ArrayList<String> tableList = new ArrayList<String>();
   protected String tableName;
   protected String searchTerm;

   protected String lastSearchTerm = "";
   protected String lastSuccessfulSearchTerm = "";

   protected String curWord = "";
   protected String acText = "";
   protected String esText = "";

   //ArrayList of terms
   protected ArrayList<String> find = new ArrayList<String>();
   /**
    * required holds quoted phrases and exclude the words that start with a dash; each non-blank
    * ScanSearchTerm on these fields clears and refills all three.
    */
   protected ArrayList<String> required = new ArrayList<String>();
   protected ArrayList<String> exclude = new ArrayList<String>();
   /**
    * Every ScanSearchTerm run sets this, including scans into lists passed in by the caller, so it
    * reflects the most recent scan; when true, the index searches are asked for non-exact
    * matching.
    */
   protected boolean bFoundQuotedString = false;

   protected boolean bUseSelectorSet = false;
   protected boolean bUseWhereInList = false;
   protected ArrayList<String> whereInList = null;

   /**
    * GetTableSearch fills this during SearchTable, and GetIdList returns this same list, so
    * callers see it change on later searches.
    */
   protected ArrayList<String> idList = new ArrayList<String>();

   public ArrayList<String> GetIdList()
   {
      return idList;
   }

   /**
    * The constructor seeds both lists with one entry so that ResetSearchParameters can set index
    * 0.
    */
   private ArrayList<Integer> maxList = new ArrayList<Integer>();
   private ArrayList<Boolean> priorityList = new ArrayList<Boolean>();

   private ArrayList<String> splitList = new ArrayList<String>();

   /**
    * GetAutoComplete reuses these ids when the current words only extend lastSuccessfulSearchTerm.
    */
   protected ArrayList<String> lastSuccessfulSearchIdList = new ArrayList<String>();
   protected ArrayList<String> wordList = new ArrayList<String>();
   protected ArrayList<String> resultsList = new ArrayList<String>();

   protected String resultsQuery = "";

   public String GetSearchQuery()
   {
      // Reads index 0 directly, so SetTableName must be called first; with an empty tableList,
      // get(0) throws IndexOutOfBoundsException.
      EPTable table = App.data().getTable(tableList.get(0));
      if (table != null)
         return table.GetTableSearchQuery();
      else
         return "";
   }

   public void SetTableName(String tableName)
   {
      this.tableName = tableName;
      tableList.clear();
      tableList.add(tableName);
   }

   protected ArrayList<SearchManagerHandler> searchHandlers = null;

   public SearchManager(ArrayList<SearchManagerHandler> handlerList)
   {
      searchHandlers = new ArrayList<SearchManagerHandler>();
      for (int i = 0; i < handlerList.size(); i++)
         searchHandlers.add(handlerList.get(i));
      // One entry each matches the single table that SetTableName allows, giving set(0) a slot.
      priorityList.add(false);
      maxList.add(1000000);
   }

   public void Search(String searchTerm, ArrayList<String> whereInList)
   {
      // An empty list is treated the same as null; the list itself still reaches GetTableSearch
      // through the field.
      bUseWhereInList = (whereInList != null && whereInList.size() > 0) ? true : false;
      this.whereInList = whereInList;
      PrepSearch(searchTerm);
      ResetSearchParameters();
      // The message what value 0 is the table index, and the search runs later on the handler's
      // looper, so results arrive through SearchComplete rather than on return.
      searchMsgHandler.sendEmptyMessage(0);
   }

   public boolean GetAutoComplete(String curWord)
   {
      // Falls back to the "agenda" table when no table name has been set.
      String table = "";
      if (tableList.size() > 0)
         table = tableList.get(0);
      if (table == null || table.length() == 0)
         table = "agenda";
      EPTable searchTable = App.data().getTable(table);

      this.curWord = curWord;
      this.curWord = this.curWord.replaceAll("\"", "");
      // A limit of -1 keeps a trailing empty string: "red ap" gives [red, ap] and "red " gives
      // [red, ""], so the last element is always the word being typed.
      String splitString[] = this.curWord.split(" ", -1);

      splitList.clear();
      splitList = new ArrayList<String>(Arrays.asList(splitString));
      String addWord;
      boolean bResultsSoCloseWeDontNeedToScanForMoreOptions = false;
      if (splitList.size() > 0)
      {
         addWord = splitList.get(splitList.size() - 1);

         // Don't autocomplete if the last word is a "+" or "-"
         if (addWord.equals("+") || addWord.equals("-"))
            return false;

         ScanSearchTerm(this.curWord);

         if (exclude.size() > 0)
            return false;

         ArrayList<String> find2 = new ArrayList<String>();
         ArrayList<String> required2 = new ArrayList<String>();
         ArrayList<String> exclude2 = new ArrayList<String>();

         // When the data index will be used, the previous successful term is compared with the
         // current one. An equal count of find words, equal words except the last, and a new last
         // word that contains the old one (e.g. "red ap" after "red a") let the previous ids
         // narrow the lookup.
         if (searchTable.WillRunDataIndexSearch(find, required, exclude))
         {
            ScanSearchTerm(lastSuccessfulSearchTerm, find2, required2, exclude2);

            if (find.size() == find2.size())
            {
               bResultsSoCloseWeDontNeedToScanForMoreOptions = true;
               for (int z = 0; z < find.size() - 1; z++)
                  if (!find.get(z).equals(find2.get(z)))
                     bResultsSoCloseWeDontNeedToScanForMoreOptions = false;
               if (find.get(find.size() - 1).indexOf(find2.get(find2.size() - 1)) == -1)
                  bResultsSoCloseWeDontNeedToScanForMoreOptions = false;
            }
         }

         ArrayList<String> idList = null;

         if (bResultsSoCloseWeDontNeedToScanForMoreOptions)
            idList = lastSuccessfulSearchIdList;

         if (this.curWord.length() > 0)
         {
            char lastChar = this.curWord.charAt(this.curWord.length() - 1);
            // A trailing space means the last word is finished, so nothing partial is completed;
            // blank input ends here and returns false.
            if (lastChar == ' ')
               addWord = "";
         }

         if (addWord.length() == 0 && splitList.size() <= 1)
            return false;

         // The request is asynchronous and answers come back through AutoCompleteResults on this
         // object; returning true only means a request was sent.
         App.data().getDataIndexMgr().AutoComplete(table, addWord, splitList, idList, this.curWord, this);
      }
      return true;
   }

   public void RunExactSearch(String searchTerm, ArrayList<String> whereInList)
   {
      this.searchTerm = searchTerm;
      PrepSearch(searchTerm);

      // Quoted phrases switch the index search to non-exact matching.
      boolean bExactMatch = !bFoundQuotedString;

      App.data().getDataIndexMgr().ExactSearch(tableName, searchTerm, find, exclude, this, false, true, bExactMatch, false);
   }


   protected int SearchTable(int tableIndex, String term, boolean priorityResults)
   {
      EPTable epTable = App.data().getTable(tableList.get(tableIndex));
      if (epTable == null)
      {
         LogUtil.i(TAG, "SearchTable - no valid tables");
         return 0;
      }

      DataIndexTable dit = (DataIndexTable)App.data().getTable("dataindex");

      int numResults = 0;

      // The parent and date selectors are removed for the length of the search so they do not
      // narrow it, and are put back before returning.
      boolean clearParent = false;
      String curParentSelector = "";
      if (epTable.isSelectorSet("parent"))
      {
         clearParent = true;
         curParentSelector = epTable.GetSelectorValue("parent");
         epTable.clearSelector("parent");
      }

      String curDateSelector = "";
      if (epTable.isSelectorSet("date"))
      {
         curDateSelector = epTable.GetSelectorValue("date");
         epTable.clearSelector("date");
      }

      // Checked after removing parent and date, so only the other selectors decide whether the
      // selector set is used.
      bUseSelectorSet = epTable.getCurrentSelectorSet().Empty() ? false : true;

      ArrayList<String> searchIds = new ArrayList<String>();

      // This path runs only when an index exists for the table and the table agrees to use it;
      // required phrases are merged into findLower together with the find words.
      if (dit.DataIndexExists(tableList.get(tableIndex)) && epTable.WillRunDataIndexSearch(find, required, exclude))
      {
         ArrayList<String> findLower = new ArrayList<String>();
         for (int z = 0; z < find.size(); z++)
            findLower.add(find.get(z).toLowerCase());
         for (int z = 0; z < required.size(); z++)
            findLower.add(required.get(z).toLowerCase());
         ArrayList<String> excludeLower = new ArrayList<String>();
         for (int z = 0; z < exclude.size(); z++)
            excludeLower.add(exclude.get(z).toLowerCase());

         boolean bExactMatch = !bFoundQuotedString;

         // The one-element array works as an output parameter: ExactSearch2 writes its where-in
         // clause into slot 0.
         String whereQueryList[] = new String[1];

         numResults = dit.ExactSearch2(tableList.get(tableIndex), findLower, excludeLower, whereQueryList, false, true, bExactMatch, false);
         if (numResults > 0)
            epTable.SetWhereInQuery(whereQueryList[0]);
      }

      // On index hits, find and exclude are emptied so they are not applied a second time, while
      // required is kept; with no hits the term is scanned again to rebuild the lists.
      if (numResults > 0)
      {
         // ExactSearch2 searched these terms so empty them
         find.clear();
         exclude.clear();
      } else
         ScanSearchTerm(term);

      List<String> nullString = null;
      epTable.GetTableSearch(find, required, exclude, idList, this.whereInList, nullString, epTable.GetTableSearchFields(), 1000000, 0, false, bUseSelectorSet, true);
      if (clearParent)
         epTable.AddSelector("parent", curParentSelector);
      // The date selector is restored only if its saved value was non-empty.
      if (curDateSelector.length() > 0)
         epTable.AddSelector("date", curDateSelector);

      // Removed after the search so that later queries on this shared table are not limited by it.
      epTable.ClearWhereInQuery();

      return idList.size();
   }

   void RunSearchTableComplete(int tableIndex, int numResults)
   {
      for (int i = 0; i < searchHandlers.size(); i++) searchHandlers.get(i).SearchComplete();
   }

   void RunSearchTable(int tableIndex)
   {
      // A null searchTerm would throw here, so a term must have been set through PrepSearch or
      // RunExactSearch first.
      if (tableIndex < tableList.size() && !searchTerm.isEmpty())
      {
         int numResults = SearchTable(tableIndex, searchTerm, priorityList.get(tableIndex));

         RunSearchTableComplete(tableIndex, numResults);
      }
   }

   void PrepSearch(String term)
   {
      searchTerm = term;
      ScanSearchTerm(searchTerm);
   }

   public void Search()
   {
      ResetSearchParameters();

      searchMsgHandler.sendEmptyMessage(0);
   }

   void SearchIndex(int tableIndex)
   {
      // msg.what carries the table index into RunSearchTable after a 10 ms delay.
      searchMsgHandler.sendEmptyMessageDelayed(tableIndex, 10);
   }

   protected void ResetSearchParameters()
   {
      LogUtil.i(TAG, "ResetSearchParameters");
      // idList is cleared inside the loop, so with no table set the previous ids remain.
      for (int i = 0; i < tableList.size(); i++)
      {
         maxList.set(i, MAX_NUMBER_RESULTS);
         priorityList.set(i, true);
         idList.clear();
      }
   }

   protected void ScanSearchTerm(String searchTerm)
   {
      ScanSearchTerm(searchTerm, find, required, exclude);
   }

   protected void ScanSearchTerm(String searchTerm, ArrayList<String> find, ArrayList<String> required, ArrayList<String> exclude)
   {
      // Blank input returns before anything is cleared, leaving the lists and bFoundQuotedString
      // as the previous scan left them.
      if(searchTerm == null || searchTerm.trim().isEmpty()) return;

      String term = searchTerm.trim();
      find.clear();
      required.clear();
      exclude.clear();

      bFoundQuotedString = false;
      try {
         // look for quoted strings
         Pattern p = Pattern.compile("\"([^\"]+)\"");
         Matcher m = p.matcher(term);
         while (m.find()) {
            String temp = m.group(1);
            if (!temp.isEmpty()) {
               required.add(temp);
               bFoundQuotedString = true;
            }
         }
      } catch (Exception e) { ; }

      // Remove quoted strings
      for (String q : required)
         term = term.replace("\"" + q + "\"", "");

      // Look for include and exclude terms that are not surrounded by quotes
      String terms[] = term.split("\\s+");
      // Example: `apple "red pie" -green` gives required [red pie]; removing the quoted part
      // leaves `apple  -green`, which is split into find [apple] and exclude [green], each run
      // through ConditionSearchTermForQuery.
      for (String t : terms) {
         if (t.isEmpty()) continue;

         if (t.startsWith("-")) {
            // Just exclude the dash and any spaces that follow
            t = t.substring(1).trim();
            // A lone "-" leaves an empty string, which is dropped.
            if (!t.isEmpty()) {
               exclude.add(EPUtility.ConditionSearchTermForQuery(t));
            }
         } else {
            // trims spaces, just in case
            t = t.trim();
            if (!t.isEmpty()) {
               find.add(EPUtility.ConditionSearchTermForQuery(t));
            }
         }
      }
   }

   public void AutoCompleteResults(ArrayList<String> results, String acText)
   {
      this.acText = acText;

      wordList.clear();
      wordList.ensureCapacity(results.size());

      // An empty curWord has no last character, so it takes the else branch.
      if (splitList.size() >= 1 && curWord.length() > 0 && curWord.charAt(curWord.length() - 1) == ' ')
      {
         // When the input ends in a space, each result is appended after all of splitList joined
         // with spaces.
         for (int b = 0; b < results.size(); b++)
         {
            String autoCompleteWord = EPUtility.CreateSeparatedString(splitList, " ", false);
            autoCompleteWord += (" " + results.get(b));
            wordList.add(autoCompleteWord);
         }
      } else
      {
         if (splitList.size() > 1)
         {
            // Drops the partly typed last word: for "red ap" the prefix is built from [red] and
            // each result is added after a space.
            List<String> subList = splitList.subList(0, splitList.size() - 1);
            ArrayList<String> sList = new ArrayList<String>();
            sList.addAll(subList);
            for (int b = 0; b < results.size(); b++)
            {
               String autoCompleteWord = EPUtility.CreateSeparatedString(sList, " ", false);
               autoCompleteWord += (" " + results.get(b));
               wordList.add(autoCompleteWord);
            }
         } else
            for (int b = 0; b < results.size(); b++)
               wordList.add(results.get(b));
      }

      // Posting to the main looper means listeners are always called on the main thread, whichever
      // thread delivered the results.
      Handler handler = new Handler(App.getAppContext().getMainLooper());
      handler.post(new Runnable() {
         public void run() {
            NotifyAutoComplete();
         }
      });
   }

   public void ExactSearchResults(String resultsQuery, String esText)
   {
      this.esText = esText;
      this.resultsQuery = resultsQuery;

      // As with autocomplete, listeners are notified on the main thread.
      Handler handler = new Handler(App.getAppContext().getMainLooper());
      handler.post(new Runnable() {
         public void run() {
            NotifyExactSearch();
         }
      });

   }

   protected void NotifyAutoComplete()
   {
      // Listeners receive the wordList field itself, which the next AutoCompleteResults call
      // clears and refills.
      for (int i = 0; i < searchHandlers.size(); i++) searchHandlers.get(i).AutoCompleteResults(wordList, acText);
   }

   protected void NotifyExactSearch()
   {
      for (int i = 0; i < searchHandlers.size(); i++) searchHandlers.get(i).ExactSearchResults(resultsQuery, esText);
   }

   /**
    * A Handler made without arguments binds to the looper of the thread that constructs this
    * SearchManager, so table searches run on that thread.
    */
   public Handler searchMsgHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         RunSearchTable(msg.what);
      }
   };

   /**
    * AutoCompleteResults and ExactSearchResults are called on the main thread; SearchComplete is
    * called on searchMsgHandler's thread.
    */
   public interface SearchManagerHandler
   {
      public void SearchComplete();

      public void AutoCompleteResults(ArrayList<String> results, String acText);

      public void ExactSearchResults(String resultsQuery, String acText);
   }

}
