/*
 * Searches and autocompletes words against a SQLite word index table, dataindex, by building SQL
 * text and running it through GetDataindexDb. ExactSearch and ExactSearch2 blank out stop words
 * and then, for each remaining word, call CreateAssociativeQuery. That query unions hits on the
 * main table's rows (by tid) with hits on linked tables' rows (by tid2), and can add exclude and
 * tid-restriction clauses; the tids found for one word restrict the query for the next word.
 * AutoComplete first finds tids for the earlier typed words through ExactSearch, then asks
 * BuildAutocompleteQuery for prefix matches, and falls back to one-edit variants from DisturbWord.
 * Table names become integer eptable codes through GetTableEnum, and "agenda" is the only name
 * with linked tables.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.DefinesData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DataIndexTable extends EPTable
{
	/**
	 * Separate connection for index queries, set by SetAutoCompleteDatabase; while it is null,
	 * GetDataindexDb falls back to the inherited epDatabase.
	 */
	protected NorbeRaDatabase acDatabase = null;
	
	/**
	 * JSON array text of field names keyed by table name, created lazily by SetupTableFieldsMaps;
	 * this map is used for the main table and assocTableFieldsMap for linked tables.
	 */
	protected HashMap <String, String> tableFieldsMap = null;
	protected HashMap <String, String> assocTableFieldsMap = null;
	/**
	 * Per-name cache for DataIndexExists; entries are only added, so a later change to dataindex
	 * is not seen for a name already cached.
	 */
	protected HashMap <String, Boolean> dataIndexExists = new HashMap <String, Boolean>();
	
	/**
	 * Values stored in the eptable column of dataindex; GetTableEnum maps names to them and
	 * returns -1 for any other name.
	 */
	protected final int AgendaTableEnum = 0;
	protected final int SpeakersTableEnum = 1;
	protected final int ExhibitorsTableEnum = 2;
	protected final int MediaTableEnum = 3;
	protected final int MembersTableEnum = 4;
	protected final int CustomTableEnum = 5;
	
    public DataIndexTable(NorbeRaDatabase database, String tableName)
    {
        super(database, tableName);
        
        tablePrimaryKey = "";
    }
    
    @Override
    public TableData createDataObject()
    {
        return new DefinesData();
    }

	public void SetAutoCompleteDatabase(NorbeRaDatabase database)
	{
		if(database == null)
			return;

		acDatabase = database;
		database.Execute("PRAGMA case_sensitive_like=ON;");
	}
	
	/**
	 * Builds a JSON object from table names to field arrays. The first entry takes the full field
	 * list and the rest take the associative list, as the queries match them. For "agenda" the
	 * result is {"agenda":[...], "speakers":[...], ...}. A name missing from the maps produces the
	 * literal null.
	 */
	public String GetAssociativeJSON(String tableName)
	{
		// Fills both maps on first use, since tableFieldsMap and assocTableFieldsMap are null
		// until then.
		if(tableFieldsMap == null)
			SetupTableFieldsMaps();
		
		ArrayList <String> dataIndexTableList = new ArrayList<String>();
		// The order of this list decides which entry counts as the main table: index 0 gets the
		// full field list.
		GetAssociativeTables(tableName, dataIndexTableList);
		
		String retValue = "{";
		
		for(int i = 0; i < dataIndexTableList.size(); i++)
		{
			String fields = "";
			if(i > 0)
			{
				fields = assocTableFieldsMap.get(dataIndexTableList.get(i));
				retValue += ", ";
			}
			else
				fields = tableFieldsMap.get(dataIndexTableList.get(i));
			
			retValue += "\"";
			retValue += dataIndexTableList.get(i);
			retValue += "\"";
			retValue += ":";
			retValue += fields;
		}
		
		retValue += "}";
		
		return retValue;
	}
	
	/**
	 * Runs through epDatabase, not GetDataindexDb. The first call for a name queries the database
	 * and later calls return the cached answer.
	 */
	public boolean DataIndexExists(String tableName)
	{
		if(dataIndexExists.containsKey(tableName))
			return dataIndexExists.get(tableName);
		
		// An unknown name yields eptable=-1, so the query finds no row and false is cached for
		// that name.
		String select = "SELECT * FROM dataindex WHERE eptable=" + GetTableEnum(tableName) + " LIMIT 1 OFFSET 0";
		ArrayList <String> listData = new ArrayList<String>();
		
		epDatabase.GetList(select, listData);
		
		boolean retValue = false;
		
		if(listData.size() > 0)
			retValue = true;
		
		dataIndexExists.put(tableName, retValue);
		
		return retValue;
	}
	
	/**
	 * Appends a condition to retStr[0], which must already hold text ending in WHERE, that drops
	 * tids having any exclude word. For "agenda" it gives: tid NOT IN (... eptable=0 AND word IN
	 * (...) GROUP BY tid) AND tid NOT IN (SELECT DISTINCT tid2 as tid ... AND (eptable=1 OR
	 * eptable=2 OR eptable=3 OR eptable=4) GROUP by tid2).
	 */
	protected void CreateExcludeQuery(ArrayList <String> excludeWords, ArrayList <String> dataIndexTableList, String [] retStr)
	{
		String excludeStr = EPUtility.CreateSeparatedString(excludeWords, ",", true);
		for(int i = 0; i < dataIndexTableList.size(); i++)
		{
			int tableId = GetTableEnum(dataIndexTableList.get(i));
			
			if(i == 0)
			{
				retStr[0] += "tid NOT IN (SELECT DISTINCT tid FROM dataindex WHERE eptable=" + tableId;
				retStr[0] += " AND word IN (";
				retStr[0] += excludeStr;
				retStr[0] += ") GROUP BY tid)";
			}
			else if(i == 1)
			{
				retStr[0] += " AND tid NOT IN (SELECT DISTINCT tid2 as tid FROM dataindex WHERE word IN (";
				retStr[0] += excludeStr;
				retStr[0] += ") AND (eptable=" + tableId;
			}
			else
			{
				retStr[0] += " OR eptable=" + tableId;
			}
		}
		// The second subquery is opened only at i == 1, so its closing parentheses are added only
		// when a linked table exists.
		if(dataIndexTableList.size() > 1)
			retStr[0] += ") GROUP by tid2)";
	}
	
	/**
	 * Builds one SELECT for a single word and stores it in retStr[0]. The result is a list of
	 * distinct tids: exact-word hits come before prefix-only hits, and within each, lower field
	 * numbers come first. existingTids narrows the result when it is non-empty, excludeWords
	 * removes tids, and a non-null tidsToUse restricts the final set.
	 */
	protected void CreateAssociativeQuery(String word, ArrayList <String> excludeWords, String tableFilter, ArrayList <String> existingTids, ArrayList <String> tidsToUse, String [] retStr, boolean needFullWord, boolean isAssociativeTableQuery, boolean showHiddenValues, boolean matchTruncatedWords)
	{
		ArrayList <String> dataIndexTableList = new ArrayList<String>();
		
		if(isAssociativeTableQuery == true)
			GetAssociativeTables(tableFilter, dataIndexTableList);
		else
		{
			dataIndexTableList.add(tableFilter);
		}

		String existingTidStr = EPUtility.CreateSeparatedString(existingTids, ",", true);
		
		String wordStr = word;
		// Exact-match form by default; single quotes are doubled to keep the word inside the SQL
		// string literal.
		String baseSelect = "word='" + wordStr.replace("'", "''") + "'";
		String matchRankSelect = "1";

		// Prefix mode. % is stripped from the word and _ is escaped so that both stay literal in
		// the LIKE pattern; the ESCAPE clause is added only when a backslash ends up in the
		// pattern.
		if(matchTruncatedWords == true)
		{
			wordStr = word.replace("%", "");
			String escapedWordStr = wordStr.replace("'", "''");
			wordStr = wordStr.replace("%", "\\%");
			wordStr = wordStr.replace("_", "\\_");
			wordStr = wordStr.replace("'", "''");
			baseSelect = "word LIKE '" + wordStr + "%'";
			if(wordStr.contains("\\"))
				baseSelect += " ESCAPE '\\'";
			// Gives 1 when any row in the group holds the exact word and 2 otherwise. For "conf",
			// a tid indexed under "conf" ranks 1 and a tid indexed only under "conference" ranks
			// 2.
			matchRankSelect = "MIN(CASE WHEN word = '" + escapedWordStr + "' THEN 1 ELSE 2 END)";
		}

		StringBuilder select = new StringBuilder();
		
		for(int i = 0; i < dataIndexTableList.size(); i++)
		{
			String where = "";
			// The eptable filter is applied only when a table name is given; otherwise every
			// table's rows are searched.
			if(tableFilter != null && tableFilter.isEmpty() == false)
				where = " eptable='" + GetTableEnum(dataIndexTableList.get(i)) + "' AND ";
			if(i > 0)
				select.append(" UNION ");
			
			if(i == 0)
			{
				select.append("SELECT tid AS myTid, MIN(field) AS minField, eptable, ");
				select.append(matchRankSelect).append(" AS matchRank FROM dataindex WHERE ");
				select.append(where).append(baseSelect).append(" ");

				if(showHiddenValues == false)
					select.append("AND freq <> 0 ");

				if(existingTids.size() > 0)
					select.append("AND tid IN (").append(existingTidStr).append(") ");

				select.append("GROUP BY tid, eptable ");
			}
			else
			{
				// Associated tables rank after the main table's fields
				select.append("SELECT tid2 AS myTid, MIN(field+10) AS minField, eptable, ");
				select.append(matchRankSelect).append(" AS matchRank FROM dataindex WHERE ");
				// Rows with an empty tid2 are skipped because the linked table's hit is reported
				// under tid2, the tid of the main-table row it belongs to.
				select.append(where).append("tid2 <> '' AND ").append(baseSelect).append(" ");

				if(showHiddenValues == false)
					select.append("AND freq <> 0 ");

				if(existingTids.size() > 0)
					select.append("AND tid2 IN (").append(existingTidStr).append(") ");

				// The field filter applies only when GetAssocTableFieldCount is positive, so
				// linked "members" rows get no field restriction here.
				if(GetAssocTableFieldCount(dataIndexTableList.get(i)) > 0)
				{	
					select.append("AND (");
					select.append(GetAssocTableFieldStr(dataIndexTableList.get(i)));
					select.append(") ");
				}

				select.append("GROUP BY tid2, eptable ");
			}
		}
		
		// The same tid can come out of several UNION branches with different ranks; the outer
		// DISTINCT on tid collapses them while ordering by rank and then by field.
		StringBuilder selectWrapper = new StringBuilder("SELECT DISTINCT T.myTid AS tid FROM ( ");
		selectWrapper.append(select).append(") T ORDER BY T.matchRank ASC, T.minField ASC");
		select = selectWrapper;

		retStr[0] = select.toString();

		// Wrapping the query as Q lets CreateExcludeQuery refer to the outer tid column.
		if(excludeWords.isEmpty() == false)
		{
			retStr[0] = "SELECT * FROM (" + retStr[0] + ") AS Q ";
			retStr[0] += "WHERE ";
			CreateExcludeQuery(excludeWords, dataIndexTableList, retStr);
		}
		
		// A non-null but empty tidsToUse gives "tid IN ()", which SQLite accepts and which matches
		// no rows.
		if(tidsToUse != null)
		{
			String tidsInList = EPUtility.CreateSeparatedString(tidsToUse, ",", true);
			
			if(excludeWords.isEmpty() == false)
				retStr[0] += " AND ";
			else
				retStr[0] = "SELECT * FROM (" + retStr[0] + ") AS Q WHERE ";
			if(tidsInList.isEmpty() == false)
				retStr[0] += "tid IN (" + tidsInList + ")";
			else
				retStr[0] += "tid IN ()";
		}
	}
	
	/**
	 * Words are ANDed. The results of each word feed the next query as existingTids. Stop words
	 * are blanked and skipped, except "back". Once the results are empty after the first word
	 * searched, later words are skipped, and the empty result is returned. Returns the number of
	 * tids found and leaves the tids in results.
	 */
	public int ExactSearch(String table, ArrayList <String> wordsInput, ArrayList <String> excludedWords, ArrayList <String> results, ArrayList <String> tidsInput, boolean needFullWord, boolean isAssociativeTableQuery, boolean showHiddenValues, boolean matchTruncatedWords)
	{
		// Works on a copy, so blanking stop words does not change the caller's list.
		ArrayList <String> words = new ArrayList<String>();

		words.addAll(wordsInput);

		if(wordsInput.size() > 0)
		{
			ArrayList <String> wordIsStopWord = new ArrayList<String>();

			// A single query finds which of the input words are stop words.
			String select = "SELECT word FROM dataindex_stopwords WHERE word IN (";
			select += EPUtility.CreateSeparatedString(wordsInput, ",", true);
			select += ") GROUP BY word";

			GetDataindexDb().GetList(select, wordIsStopWord, false);

			for(int i = 0; i < wordIsStopWord.size(); i++)
			{
				for(int j = 0; j < words.size(); j++)
				{
					if(words.get(j).equals(wordIsStopWord.get(i)) && words.get(j).equals("back") == false)
						words.set(j, "");
				}
			}
		}

		boolean searched = false;
		// results is both input and output. Before each query it is passed as existingTids, so the
		// first word is narrowed by whatever the caller left in it. Example: "data" finds tids 5
		// and 7, and "base" then searches only tid IN (5,7) and keeps 7.
		for(int i = 0; i < words.size(); i++)
		{
			if(words.get(i).length() == 0)
				continue;

			String [] selectHolder = new String[1];

			CreateAssociativeQuery(words.get(i), excludedWords, table, results, tidsInput, selectHolder, needFullWord, isAssociativeTableQuery, showHiddenValues, matchTruncatedWords);
			// Skips the query once a search has left results empty; an empty existingTids would
			// otherwise let the next query run unrestricted.
			if(searched && results.size() <= 0)
				continue;
			results.clear();
			GetDataindexDb().GetList(selectHolder[0], results, false);
			searched = true;
		}
		// When every word is a stop word, no query runs and the count is the size results had on
		// entry.
		return(results.size());
	}
	
	/**
	 * Runs the same per-word chain without tidsToUse and on a local result list, stopping at the
	 * first empty result. selectOutput[0] receives the last SQL built, and the return value is the
	 * row count of that query; selectOutput is left untouched when every word is a stop word.
	 */
	public int ExactSearch2(String table, ArrayList <String> wordsInput, ArrayList <String> excludedWords, String [] selectOutput, boolean needFullWord, boolean isAssociativeTableQuery, boolean showAll, boolean matchTruncatedWords)
	{
		ArrayList <String> results = new ArrayList<String>();
		ArrayList <String> words = new ArrayList<String>();
		
		words.addAll(wordsInput);

		if(wordsInput.size() > 0)
		{
			ArrayList <String> wordIsStopWord = new ArrayList<String>();

			String select = "SELECT word FROM dataindex_stopwords WHERE word IN (";
			select += EPUtility.CreateSeparatedString(wordsInput, ",", true);
			select += ") GROUP BY word";

			GetDataindexDb().GetList(select, wordIsStopWord, false);

			for(int i = 0; i < wordIsStopWord.size(); i++)
			{
				for(int j = 0; j < words.size(); j++)
				{
					if(words.get(j).equals(wordIsStopWord.get(i)) && words.get(j).equals("back") == false)
						words.set(j, "");
				}
			}
		}
		
		for(int i = 0; i < words.size(); i++)
		{
			if(words.get(i).length() == 0)
				continue;

			String [] selectHolder = new String[1];
			
			// results holds the previous word's tids, and it starts empty, so the first word is
			// unrestricted.
			CreateAssociativeQuery(words.get(i), excludedWords, table, results, null, selectHolder, needFullWord, isAssociativeTableQuery, showAll, matchTruncatedWords);
			results.clear();

			selectOutput[0] = selectHolder[0];
			GetDataindexDb().GetList(selectHolder[0], results, false);
			if(results.size() == 0)
				break;
		}
		
		return(results.size());
	}
	
	/**
	 * Appends every single-edit variant of query over the letters a to z, with quotes doubled: n
	 * deletions, n-1 adjacent swaps, 26n substitutions and 26(n+1) insertions. For "cat" that is
	 * 3+2+78+104 = 187 entries, with repeats such as the unchanged word among the substitutions.
	 * An empty query yields only the 26 one-letter insertions.
	 */
	protected void DisturbWord(String query, ArrayList <String> disturbedWords)
	{
		// Check for missing letter
		for(int i = 0; i < query.length(); i++)
		{
		    String disturbedWord = query.substring(0, i) + query.substring(i + 1);
		    disturbedWord = disturbedWord.replace("'", "''");
		    
			disturbedWords.add(disturbedWord);
		}
		
		// Check for swapped letter
		for(int i = 0; i < query.length() - 1; i++)
		{
	    	String originalLetter = query.substring(i, i + 1);
			String endLetter = query.substring(i + 1, i + 2);
		    String disturbedWord = query.substring(0, i) + endLetter + originalLetter + query.substring(i + 2);
		    disturbedWord = disturbedWord.replace("'", "''");
		    
			disturbedWords.add(disturbedWord);
		}
		
		// Check for wrong letter
		for(char disturbedChar = 'a'; disturbedChar <= 'z'; disturbedChar++)
		{
			// Mis-type letter
			for(int i = 0; i < query.length(); i++)
			{
			    String disturbedWord = query.substring(0, i) + disturbedChar + query.substring(i + 1);
			    disturbedWord = disturbedWord.replace("'", "''");
			    
				disturbedWords.add(disturbedWord);
			}

			// Added letter
			for(int i = 0; i < query.length() + 1; i++)
			{
			    String disturbedWord = query.substring(0, i) + disturbedChar + query.substring(i);
			    disturbedWord = disturbedWord.replace("'", "''");

				disturbedWords.add(disturbedWord);
			}
		}
	}
	
	/**
	 * Returns SQL for the five words with the highest total freq. A single entry becomes a LIKE
	 * prefix match; several entries become an IN list. The WHERE prefix comes from
	 * GetAssociativeFieldQueryStr when a table name is given.
	 */
	protected String BuildAutocompleteQuery(String tableFilter, ArrayList <String> queriesToAttempt, ArrayList <String> usedWords, ArrayList <String> tids)
	{
	    int tableId = GetTableEnum(tableFilter);
	    boolean tableFilterValid = tableFilter != null && tableFilter.isEmpty() == false;

	    String [] query = new String[1];
	    
	    query[0] = "SELECT DISTINCT word, SUM(freq) FROM dataindex";
	    
	    if(tableFilter.length() > 0)
	    {
		    String ftsWhereClause = GetAssociativeFieldQueryStr(tableFilter);
		    query[0] += ftsWhereClause;
		    query[0] += " AND ";
	    }
	    else
	    	query[0] += " WHERE ";

	    if(queriesToAttempt.size() == 1)
	    {
	    	String matchModeWord = queriesToAttempt.get(0).replace("%", "\\%");
	    	matchModeWord = matchModeWord.replace("_", "\\_");
	    	matchModeWord = matchModeWord.replace("'", "''");
		    query[0] += "word LIKE '";
		    query[0] += matchModeWord;
		    query[0] += "%'";
		    if(matchModeWord.contains("\\"))
		    	query[0] += " ESCAPE '\\'";
	    }
	    else
	    {
		    String queriesStr = EPUtility.CreateSeparatedString(queriesToAttempt, ",", true);
		    query[0] += "word IN (";
		    query[0] += queriesStr;
		    query[0] += ")";
	    }
	    
	    // With a valid table name, main-table rows must have a tid in the set and linked-table
	    // rows a tid2 in the set; without a table name, only tid is checked.
	    if(tids.size() > 0)
	    {
		    String tidSetStr = EPUtility.CreateSeparatedString(tids, ",", true);
		    query[0] += " AND ((tid IN (";
		    query[0] += tidSetStr;
		    query[0] += ") ";
		    if(tableFilterValid)
		    {
		    	query[0] += " AND eptable=" + tableId + ") OR (tid2 IN (";
		    	query[0] += tidSetStr;
		    	query[0] += ") AND eptable<>" + tableId;
		    }
		    query[0] += "))";
	    }

	    query[0] += " GROUP BY word ORDER BY SUM(freq) DESC LIMIT 5";
	    query[0] += " OFFSET 0";
	    
	    return(query[0]);
	}
	
	/**
	 * usedWords holds the typed words, with the last one assumed to be the word being completed.
	 * Suggestions fill result and the count is returned. attemptedSelect[0] is written only with a
	 * failure message, and the function returns 0 in that case.
	 */
	public int AutoComplete(String table, String queryInput, ArrayList <String> usedWords, ArrayList <String> queriesToAttempt, ArrayList <String> result, String [] attemptedSelect)
	{
		ArrayList <String> tids = new ArrayList<String>();
		
		if(usedWords.size() > 1)
		{
			ArrayList <String> emptyWords = new ArrayList<String>();
			ArrayList <String> previousWords = new ArrayList<String>();
			for(int i = 0; i < usedWords.size() - 1; i++)
				previousWords.add(usedWords.get(i));
			// Earlier words are searched in prefix mode with hidden rows included, and the tids
			// found narrow the suggestions for the current word.
			ExactSearch(table, previousWords, emptyWords, tids, null, false, false, true, true);
		}

		ArrayList <String> inputWords = new ArrayList<String>();
		inputWords.add(queryInput);

		String query = BuildAutocompleteQuery(table, inputWords, usedWords, tids);

		String [] attemptedSelectHolder = new String[1];
		attemptedSelectHolder[0] = query;
		boolean result1 = GetDataindexDb().GetList(attemptedSelectHolder[0], result, true);
		if(result1)
		{
			if(result.size() > 0)
			{
				return(result.size());
			}
			
			// It worked, but didn't get any words. Try misspelled variants of the word
			ArrayList <String> disturbedWordsToAttempt = new ArrayList<String>();
			DisturbWord(queryInput, disturbedWordsToAttempt);
			query = BuildAutocompleteQuery(table, disturbedWordsToAttempt, usedWords, tids);
			attemptedSelectHolder[0] = query;
			boolean result2 = GetDataindexDb().GetList(attemptedSelectHolder[0], result, true);
			if(result2)
			{
				if(result.size() > 0)
					return(result.size());
				else
					attemptedSelect[0] = "GetList misspelled failed";
			}
			else
			{
				attemptedSelect[0] = "GetList misspelled error";
			}
		}
		else
		{
			attemptedSelect[0] = "GetList autocomplete failed";
		}
		return(0);
	}
	
	protected int GetTableEnum(String tableFilter)
	{
		if(tableFilter.equals("agenda"))
			return(AgendaTableEnum);
		else if(tableFilter.equals("speakers"))
			return(SpeakersTableEnum);
		else if(tableFilter.equals("exhibitors"))
			return(ExhibitorsTableEnum);
		else if(tableFilter.equals("media"))
			return(MediaTableEnum);
		else if(tableFilter.equals("members"))
			return(MembersTableEnum);
		else if(tableFilter.equals("custom"))
			return(CustomTableEnum);
		return(-1);
	}
	
	/**
	 * Null and unknown names give 0.
	 */
	protected int GetTableFieldCount(String tableFilter)
	{
		if(tableFilter == null)
			return(0);
		else if(tableFilter.equals("agenda"))
			return(4);
		else if(tableFilter.equals("speakers"))
			return(5);
		else if(tableFilter.equals("exhibitors"))
			return(4);
		else if(tableFilter.equals("media"))
			return(2);
		else if(tableFilter.equals("members"))
			return(5);
		else if(tableFilter.equals("custom"))
			return(2);
		return(0);
	}
	
	/**
	 * Decides whether GetAssocTableFieldStr is applied to a linked table; 0 for "agenda" and
	 * "members" means all their fields count.
	 */
	protected int GetAssocTableFieldCount(String tableFilter)
	{
		if(tableFilter == null)
			return(0);
		else if(tableFilter.equals("agenda"))
			return(0);
		else if(tableFilter.equals("speakers"))
			return(4);
		else if(tableFilter.equals("exhibitors"))
			return(1);
		else if(tableFilter.equals("media"))
			return(1);
		else if(tableFilter.equals("members"))
			return(0);
		else if(tableFilter.equals("custom"))
			return(1);
		return(0);
	}
	
	/**
	 * Field numbers of a linked table's rows that may match.
	 */
	protected String GetAssocTableFieldStr(String tableFilter)
	{
		if(tableFilter == null)
			return("");
		else if(tableFilter.equals("agenda"))
			return("");
		else if(tableFilter.equals("speakers") || tableFilter.equals("members"))
			return(" field IN (0,1,2,3) ");
		else if(tableFilter.equals("exhibitors"))
			return(" field IN (0,2) ");
		else if(tableFilter.equals("media"))
			return(" field IN (0,6) ");
		else if(tableFilter.equals("custom"))
			return(" field IN (0) ");
		return("");
	}
	
	/**
	 * Appends without clearing. The given name always comes first, and only "agenda" adds the four
	 * linked tables, in a fixed order.
	 */
	protected void GetAssociativeTables(String tableFilter, ArrayList <String> includedAssociativeTables)
	{
		includedAssociativeTables.add(tableFilter);
		
		if(tableFilter.equals("agenda"))
		{
			includedAssociativeTables.add("speakers");
			includedAssociativeTables.add("exhibitors");
			includedAssociativeTables.add("media");
			includedAssociativeTables.add("members");
		}
	}
	
	/**
	 * For "agenda" this yields: WHERE ((eptable=0) OR (epTable=1 AND tid2 <> '' AND ( field IN
	 * (0,1,2,3) )) OR (epTable=2 ... ( field IN (0,2) )) OR (epTable=3 ... ( field IN (0,6) )) OR
	 * (epTable=4 AND tid2 <> '')). For "speakers" it is just WHERE ((eptable=1)).
	 */
	protected String GetAssociativeFieldQueryStr(String tableFilter)
	{
		ArrayList <String> dataIndexTableList = new ArrayList<String>();
		GetAssociativeTables(tableFilter, dataIndexTableList);
		
		String ftsWhereClause = "";

		for(int i = 0; i < dataIndexTableList.size(); i++)
		{
			int fieldCount = 0;
			
			if(i == 0)
			{
				fieldCount = GetTableFieldCount(dataIndexTableList.get(i));
				ftsWhereClause += " WHERE ((eptable=" + GetTableEnum(dataIndexTableList.get(i));
			}
			else
			{
				fieldCount = GetAssocTableFieldCount(dataIndexTableList.get(i));
				ftsWhereClause += " OR (epTable=" + GetTableEnum(dataIndexTableList.get(i));
				ftsWhereClause += " AND tid2 <> ''";
			}
			
			// The main table's count is read, but only linked tables get a field clause.
			if(fieldCount > 0 && i > 0)
			{
				ftsWhereClause += " AND (";
				ftsWhereClause += GetAssocTableFieldStr(dataIndexTableList.get(i));
				ftsWhereClause += ")";
			}
			
			ftsWhereClause += ")";
		}
		
		ftsWhereClause += ")";
		
		return(ftsWhereClause);
	}

	/**
	 * The values are inserted as raw JSON text by GetAssociativeJSON, so each one must stay a
	 * valid JSON array.
	 */
	protected void SetupTableFieldsMaps()
	{
		if(tableFieldsMap == null)
			tableFieldsMap = new HashMap <String, String>();
		if(assocTableFieldsMap == null)
			assocTableFieldsMap = new HashMap <String, String>();

		tableFieldsMap.put("agenda", "[\"title\",\"description\",\"sessnum\",\"location\"]");
		assocTableFieldsMap.put("agenda", "[\"title\",\"description\",\"sessnum\",\"location\"]");
		
		tableFieldsMap.put("speakers", "[\"lastname\",\"firstname\",\"title\",\"org\",\"description\"]");
		tableFieldsMap.put("members", "[\"lastname\",\"firstname\",\"title\",\"org\",\"description\"]");
		
		assocTableFieldsMap.put("speakers", "[\"lastname\",\"firstname\",\"title\",\"org\"]");
		assocTableFieldsMap.put("members", "[\"lastname\",\"firstname\",\"title\",\"org\"]");
		
		tableFieldsMap.put("exhibitors", "[\"title\",\"type\",\"description\",\"location\"]");
		assocTableFieldsMap.put("exhibitors", "[\"title\"]");
		
		tableFieldsMap.put("media", "[\"name\",\"description\",\"subtitle\"]");
		assocTableFieldsMap.put("media", "[\"name\",\"description\",\"subtitle\"]");
		
		tableFieldsMap.put("custom", "[\"name\",\"description\"]");
		assocTableFieldsMap.put("custom", "[\"name\",\"description\"]");
	}

	/**
	 * Every index and stop-word query in this class goes through here; DataIndexExists is the only
	 * one that uses epDatabase directly.
	 */
	private NorbeRaDatabase GetDataindexDb()
	{
		return acDatabase == null ? epDatabase : acDatabase;
	}
}
