/*
 * Builds SQLite SELECT text piece by piece for a table and its related tables, runs it through
 * NorbeRaDatabase, and returns ids, counts, value lists or filled TableData rows. Each query grows
 * in a single-element String array that the builders append to in turn. The order is a SELECT
 * segment, then FROM with LEFT OUTER JOINs to related tables aliased a, b, c and so on. Then come
 * WHERE clauses from the current selector set, where-in id lists, search terms or time windows.
 * Last come GROUP BY on the primary key and optional ORDER BY, LIMIT and OFFSET. Related tables
 * are described by parallel lists indexed by table position, with the primary table at position 0
 * and alias a. Counts, value lists, id lists and a cached row window are all keyed on the exact
 * query text or row position that produced them.
 */
package com.norbera.common.Table;

import android.database.Cursor;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SelectorSet;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

///*********************************************************
//		Database table class
//*****************************************************************************/

public abstract class EPTable
{
    /**
     * Tag passed to LogUtil.sql for the query logging done throughout.
     */
    private static final String TAG = "EPTable";
    /**
     * Database every query runs against; Init replaces it, and the GetTableData forms return false
     * while it is null.
     */
    protected NorbeRaDatabase epDatabase;
    /**
     * Key used when getCurrentSelectorSet fetches the app's search selector set for this table.
     */
    protected String mTableName = "";
    /**
     * Column of the primary table that every builder selects, groups by and joins on; it is
     * concatenated into SQL as is and must be set before any query is built.
     */
    String tablePrimaryKey;
    /**
     * Number of leading tableNameList entries that SelectConcat and FromAll include; AddTable and
     * ClearTrim set it to the full count, and SetTrim lowers it.
     */
    protected int tableTrim;

    /**
     * Global selector set, created on first use by getGlobalSelectorSet.
     */
    SelectorSet mSelectorSet;
    /**
     * Single-element arrays so GetCachedTableData can move the cached window's bounds by
     * reference; lower is the first cached row index and upper is one past the last.
     */
    int[] lower;
    int[] upper;
    /**
     * Rows of the current window; entry k holds row lower[0] + k.
     */
    ArrayList<TableData> tableDataList;
    /**
     * Window size for GetCachedTableData; a window always starts at a multiple of this value.
     */
    int maxRowsToStore;
    /**
     * Same window state as lower, upper and tableDataList, kept separately for the search rows
     * read by GetSearchTableData.
     */
    int[] searchLower;
    int[] searchUpper;
    ArrayList<TableData> searchTableDataList;
    int searchMaxRowsToStore;
    ArrayList<String> tableFilterableFieldList;
    ArrayList<String> tableSearchFields;
    /**
     * Table names by position, with index 0 the primary table; the per-table lists below are
     * indexed by the same position.
     */
    ArrayList<String> tableNameList;
    /**
     * Per table, the field that links it or that it contributes; alias, index and name lookups
     * search this list by field name and read one entry per table.
     */
    ArrayList<String> tablePrimaryDataFieldList;
    /**
     * Per table, the field OrderByOrderByFields sorts that table's values by; an empty string
     * means no sorting pass for that table.
     */
    ArrayList<String> tableOrderByFieldList;
    /**
     * Per table, the column alias SelectConcat uses when non-empty, otherwise the field name; it
     * is read for every included related table.
     */
    ArrayList<String> tableAlternateNameFieldList;
    /**
     * Aliases assigned by AddTable in order of addition; the primary table is 'a', which many
     * builders write literally.
     */
    ArrayList<String> tableNameAliasList;
    /**
     * Per table, true when its field is produced by a GROUP_CONCAT sub-select instead of a join;
     * it may be shorter than tableNameList, and missing entries count as false.
     */
    ArrayList<Boolean> tableFieldSubSelect;
    ArrayList<String> tableQuickSearchFields;
    ArrayList<String> tablePrioritySearchFields;
    /**
     * Text of the last query built by the list form of GetTableSearch, returned by
     * GetTableSearchQuery.
     */
    String tableSearchQuery;
    String tableOrderField;
    String tableOrderField2;
    boolean orderNoCase;
    /**
     * Characters that may precede a word; WhereSearchFindExclude adds one LIKE per entry so an
     * include term also matches at the start of later words, not only at the start of the value.
     */
    ArrayList<String> precedingSearchChar;
    private boolean bUseSearchSelectorSet;
    String tableSearchField;

    /**
     * Query text that produced valueList; identical text means the list is returned without going
     * to the database.
     */
    String valueListQuery;
    ArrayList<String> valueList;
    /**
     * Cache key for distinctValueList, shared by the plain and ascending distinct-value lookups.
     */
    String[] distinctValueListQuery;
    ArrayList<String> distinctValueList;
    /**
     * Single-element arrays used as string buffers that builders append to; they are instance
     * state, so each build on this object overwrites the text of the previous one.
     */
    String[] selectorQuery;
    String[] listQuery;
    /**
     * Result of getIdList for lastIdQuery.
     */
    ArrayList<String> idList;
    String[] idQuery;
    String lastIdQuery;
    String[] searchQuery;
    String lastSelectorQuery;
    String[] countQuery;
    /**
     * Together with queryCount, caches the last result of GetNumItems.
     */
    String lastCountQuery;
    String lastListQuery;

    /**
     * Set once DataIndexExists has seen status "1"; after that the status table is not read again.
     */
    protected boolean bDataIndexExists;
    /**
     * Ids that the WhereIn forms restrict the primary key to.
     */
    ArrayList<String> whereInList;
    /**
     * Extra ids that every WhereIn form adds with AND after whereInList or whereInQuery.
     */
    ArrayList<String> addWhereInList;
    /**
     * Sub-query text; when non-empty, every list form of WhereIn uses it in place of the id list
     * it was given.
     */
    String whereInQuery;
    /**
     * Holds zero or one selector set; when non-empty it replaces the global set in
     * getCurrentSelectorSet.
     */
    ArrayList<SelectorSet> overrideSelectorSet;
    int queryCount;
    
    /**
     * Chooses the SELECT segment that SelectorQuery writes: distinct values of a field, a row
     * count, or the primary key.
     */
    public enum EPTable_SelectType_e {
		EPTable_SelectType_Distinct,
		EPTable_SelectType_Count,
		EPTable_SelectType_Primary,
		Num_EPTable_SelectType};

    /**
     * Factory for the row object that subclasses fill from a query row.
     */
    public abstract TableData createDataObject();


    /**
     * Creates every list and buffer empty so later calls never meet a null field, and starts both
     * caches with 50-row windows at zero. tableNameList stays empty, so getTableName and every
     * builder need AddTable to have run first.
     */
    protected EPTable(NorbeRaDatabase tableDatabase, String name)
    {
        lower = new int[1];
        upper = new int[1];
        tableDataList = new ArrayList<TableData>();
        searchLower = new int[1];
        searchUpper = new int[1];
        searchTableDataList = new ArrayList<TableData>();
       	tableFilterableFieldList = new ArrayList<String>();
       	tableNameList = new ArrayList<String>();
        tablePrimaryDataFieldList = new ArrayList<String>();
        tableOrderByFieldList = new ArrayList<String>();
        tableAlternateNameFieldList = new ArrayList<String>();
     	tableNameAliasList = new ArrayList<String>();
        tableFieldSubSelect = new ArrayList<Boolean>();
       	tableQuickSearchFields = new ArrayList<String>();
       	tablePrioritySearchFields = new ArrayList<String>();
        tableSearchQuery = "";
        bUseSearchSelectorSet = false;
        orderNoCase = false;
        precedingSearchChar = new ArrayList<String>();
        valueListQuery = "";
        valueList = new ArrayList<String>();
        distinctValueListQuery = new String[1];
        distinctValueList = new ArrayList<String>();
        selectorQuery = new String[1];
        listQuery = new String[1];
        idList = new ArrayList<String>();
        idQuery = new String[1];
        lastIdQuery = new String();
        searchQuery = new String[1];
        countQuery = new String[1];
        bDataIndexExists = false;
        whereInList = new ArrayList<String>();
        addWhereInList = new ArrayList<String>();
        whereInQuery = "";
        overrideSelectorSet = new ArrayList<SelectorSet>();

        epDatabase = tableDatabase;
        mTableName = name;

        // Space and newline are the word boundaries that include-term searches look for.
        precedingSearchChar.add(" ");
        precedingSearchChar.add("\n");		// indicates newline in data
        maxRowsToStore = 50;
        lower[0] = 0;
        upper[0] = 0;
        searchMaxRowsToStore = 50;
        searchLower[0] = 0;
        searchUpper[0] = 0;
        tableSearchFields= new ArrayList<String>();
        distinctValueListQuery[0] = "";
    }

    /**
     * Swaps the database without touching any cache, so cached lists and counts from the previous
     * database remain until their query text changes.
     */
    public void Init(NorbeRaDatabase tableDatabase)
    {
        epDatabase = tableDatabase;
    }

    /**
     * Accepts only 1 <= trim < table count and ignores other values, so ClearTrim is the way back
     * to all tables. With three tables, SetTrim(2) keeps a and b, while SetTrim(3) changes
     * nothing.
     */
    public void SetTrim(int trim)
    {
        if ((trim < tableNameList.size()) && (trim > 0))
            tableTrim = trim;
    }

    public void ClearTrim()
    {
        tableTrim = tableNameList.size();
    }

    
    /**
     * Empties the list held until now, then keeps a reference to the caller's list rather than a
     * copy. Later changes the caller makes appear in queries, and clearAdditionalWhereIn empties
     * the caller's list.
     */
    public void setAdditionalWhereIn(ArrayList<String> list)
    {
        addWhereInList.clear();
    	addWhereInList = list;
    }
 
    public ArrayList<String> getAdditionalWhereIn()
    {
    	return addWhereInList;
    }
    
    public void clearAdditionalWhereIn()
    {
        addWhereInList.clear();
    }
    
    public boolean isAdditionalWhereInSet()
    {
        boolean bSet = false;

        if (addWhereInList.size() > 0)
            bSet = true;

        return bSet;
    }
    
	/**
	 * Takes a copy, unlike setAdditionalWhereIn, so the caller can change its list afterwards
	 * without affecting queries.
	 */
	public void setWhereIn(ArrayList<String> whereIn)
	{
        whereInList = new ArrayList<>(whereIn);
	}

    public ArrayList<String> getWhereIn()
    {
    	return whereInList;
    }

    public boolean isWhereInSet()
    {
        boolean bSet = false;

        if ((whereInList != null) && (whereInList.size() > 0))
            bSet = true;

        return bSet;
    }
    
    public void clearWhereIn()
    {
        whereInList.clear();
    }

    /**
     * The text is placed inside IN (...) as is, so it must be a complete id sub-query or value
     * list.
     */
    public void SetWhereInQuery(String inQuery)
    {
    	whereInQuery = inQuery;
    }

    public void ClearWhereInQuery()
    {
        whereInQuery = "";
    }
    
    public boolean UseSearchSelector()
    {
        return bUseSearchSelectorSet;
    }

    /**
     * True when the current set reports Empty; BuildCountQuery uses it to choose the unfiltered
     * count.
     */
    boolean SelectorsNotSet()
    {
        boolean bNotSet = true;

        if (!getCurrentSelectorSet().Empty())
            bNotSet = false;

        return bNotSet;
    }
    
    public boolean SelectorsEmpty()
    {
        boolean bEmpty = true;
        SelectorSet selSet = getCurrentSelectorSet();
        if (selSet != null)
            bEmpty = selSet.Empty();

        return bEmpty;
    }
    
    /**
     * Resets both value-list caches so the next lookup reruns its query even when the text is
     * unchanged; the lists are cleared in place, so callers holding them see them empty.
     */
    public boolean ClearCachedResults()
    {
		valueList.clear();
		valueListQuery = "";
        distinctValueList.clear();
        distinctValueListQuery[0] = "";
        
        return true;
    }


    public int GetNumSelectors()
    {
        SelectorSet selSet = getCurrentSelectorSet();
        return selSet.Num();
    }

    /**
     * An index at or above Num gives an empty string instead of reaching GetField.
     */
    public String GetSelectorFieldName(int i)
    {
        String field = "";

        SelectorSet selSet = getCurrentSelectorSet();

        if (i < selSet.Num())
            field = selSet.GetField(i);

        return field;
    }

    /**
     * Needs at least one prior AddTable call.
     */
    public String getTableName()
    {
        return tableNameList.get(0);
    }

    /**
     * Appends a table and gives it the next letter as its alias: first 'a', second 'b', third 'c'.
     * Resets tableTrim so every table is included.
     */
    boolean AddTable(String name)
    {
        tableNameList.add(name);
        StringBuffer aliasBuf = new StringBuffer();
        char ch = 'a';
        // Example: with three tables after the add, 'a' + 2 gives 'c'.
        ch = (char)(ch + (char)(tableNameList.size() - 1));
        aliasBuf.append(ch);
        tableNameAliasList.add(aliasBuf.toString());
        tableTrim = tableNameList.size();

        return true;
    }

    public ArrayList<String> filterableFieldList()
    {
        return tableFilterableFieldList;
    }

    public boolean isOverrideSelectorSetSet()
    {
    	return (overrideSelectorSet.size() > 0);
    }
    
    /**
     * Only the first element of the array is used, and an empty array throws.
     */
    public void SetOverrideSelectorSet(SelectorSet[] selSet)
    {
        overrideSelectorSet.clear();
    	overrideSelectorSet.add(selSet[0]);
    }
    
    public void clearOverrideSelectorSet()
    {
    	overrideSelectorSet.clear();
    }
    
    public SelectorSet getGlobalSelectorSet()
    {
        if (mSelectorSet == null) {
            mSelectorSet = createSelectorSet();
        }
        return mSelectorSet;
    }

    protected SelectorSet createSelectorSet() {
        return new AgendaSelectorSet();
    }

    /**
     * Normally returns the global set. When an override is present or the search-selector flag is
     * on, it returns the override instead. If none was given, it first seeds the override with the
     * app's search selector set for mTableName. That seeding leaves the override list non-empty,
     * so isOverrideSelectorSetSet reports true until clearOverrideSelectorSet runs.
     */
    public SelectorSet getCurrentSelectorSet()
    {
        SelectorSet set = null;

        if ((overrideSelectorSet.size() <= 0) && !bUseSearchSelectorSet)
            set = getGlobalSelectorSet();
        else {
            if (overrideSelectorSet == null)
                overrideSelectorSet = new ArrayList<>();
            if (overrideSelectorSet.size() == 0)
                overrideSelectorSet.add(App.data().getSearchSelectorSet(mTableName));
            set = overrideSelectorSet.get(0);
        }

        return set;
    }
    
    public boolean isSelectorSet(String field)
    {
        SelectorSet selSet = getCurrentSelectorSet();
        return selSet.IsSet(field);
    }

    /**
     * Edits go to whichever set getCurrentSelectorSet picks, so while an override is active the
     * global set is untouched.
     */
    boolean AddSelector(String field, String value, String wrapper)
    {
        boolean bSucceeded = true;
        SelectorSet selSet = getCurrentSelectorSet();
        if (!selSet.Add(field, value, wrapper))
            bSucceeded = false;

        return bSucceeded;
    }

    
    public boolean AddSelector(String field, String value)
    { return AddSelector(field, value, ""); }

    public boolean clearSelector(String field)
    {
        boolean bCleared = true;
        SelectorSet selSet = getCurrentSelectorSet();
        if (!selSet.Clear(field))
            bCleared = false;

        return bCleared;
    }
    
    public String GetSelectorValue(String field)
    {
        SelectorSet selSet = getCurrentSelectorSet();
        return selSet.GetValue(field);
    }

    public boolean setSelectorValue(String field, String value)
    {
        SelectorSet selSet = getCurrentSelectorSet();
        return selSet.Set(field, value);    	
    }

    
    // **************************************************
    //    Query Builders
    // **************************************************
    
    boolean FieldsOfPrimaryTableOnly(ArrayList<String> fieldList)
    {
        // A null list counts as primary-only. A field counts as primary when
        // GetTableNameFromFieldName maps it to table 0, which includes any field not found in
        // tablePrimaryDataFieldList.
        if (fieldList == null)
            return true;

        for (int i = 0; i < fieldList.size(); i++) {
            String field = fieldList.get(i);
            if (!tableNameList.get(0).equals(GetTableNameFromFieldName(field)))
                return false;
        }
        return true;
    }

    boolean SelectorsOfPrimaryTableOnly()
    {
        // True when every selector field resolves to the primary table, and also when there are no
        // selectors.
        SelectorSet selSet = getCurrentSelectorSet();
        for (int i = 0; i < selSet.Num(); i++) {
            if (!tableNameList.get(0).equals(GetTableNameFromFieldName(selSet.GetField(i))))
                return false;
        }
        return true;
    }

    boolean FieldOfPrimaryTableOnly(String field)
    {
        if (field == null)
            return true;

        if (!tableNameList.get(0).equals(GetTableNameFromFieldName(field)))
            return false;

        return true;
    }

    String GetTableAliasFromFieldName(String field)
    { return GetTableAliasFromFieldName(field, false); }

    /**
     * Returns the alias of the first table whose linking field equals field. Unless includePrimary
     * is set, matches naming the primary table again are skipped so the primary's own columns stay
     * on 'a'. Unmatched fields fall back to 'a'. Example: tables [event, speaker], fields
     * [eventId, speakerId], aliases [a, b]; "speakerId" gives "b" and "title" gives "a".
     */
    String GetTableAliasFromFieldName(String field, boolean includePrimary)
    {
        String alias = tableNameAliasList.get(0);
        
        for (int i = 0; i < tableNameList.size(); i++) {
			if (tablePrimaryDataFieldList.get(i).equals(field)) {
				if (includePrimary || !tableNameList.get(i).equals(tableNameList.get(0))) {
					alias = tableNameAliasList.get(i);
					break;
				}
			}
		}
        return alias;
    }

    String GetTableAliasFromTableIndex(int index, boolean includePrimary)
    {
        // Called by JoinSpecifiedTables with a position from GetTableIndexFromFieldName, so the
        // index is a valid table position there.
        String alias = tableNameAliasList.get(index);

        if (index < tableNameAliasList.size()) {
            if (includePrimary || !tableNameList.get(index).equals(tableNameList.get(0)))
                alias = tableNameAliasList.get(index);
        }
        return alias;
    }
    
    /**
     * Same matching rule as the alias lookup, but returns the position; 0, the primary table, when
     * nothing matches.
     */
    int GetTableIndexFromFieldName(String field, boolean includePrimary)
    {
        int index = 0;

        for (int i = 0; i < tableNameList.size(); i++) {
			//	Is record for specified Field
			if (tablePrimaryDataFieldList.get(i).equals(field)) {
                if (includePrimary || !tableNameList.get(i).equals(tableNameList.get(0))) {
                    index = i;
                    break;
                }
			}
		}
        return index;
    }
    
    /**
     * Unlike the alias lookup, this takes the first match even when it names the primary table,
     * and falls back to the primary table name.
     */
    String GetTableNameFromFieldName(String field)
    {
        String name = tableNameList.get(0);

        for (int i = 0; i < tableNameList.size(); i++) {
			//	Is record for specified Field
			if (tablePrimaryDataFieldList.get(i).equals(field)) {
				name = tableNameList.get(i);
				break;
			}
		}
        return name;
    }

    String GetTableNameFromTableIndex(int index)
    {
        String name = tableNameList.get(0);

        // An out-of-range index falls back to the primary table name.
        if (index < tableNameList.size()) {
            name = tableNameList.get(index);
        }
        return name;
    }
    // *************************************************
    //    Query Segments
    // *************************************************
    String SelectCount(String[] query)
    {
        // Resets the buffer, so SelectCount must come first in any query it starts.
        query[0] = "";

        query[0] += "SELECT ";
        query[0] += "COUNT(*) ";

        return query[0];
    }

    String SelectId(String field, String[] query)
    {
        // Appends rather than resets, so callers start it on an empty buffer.
        query[0] += "SELECT a.";
        query[0] += tablePrimaryKey;
        query[0] += " ";

        return query[0];
    }

    /**
     * Resets the buffer and writes SELECT DISTINCT alias.field, wrapped as extra(...) when extra
     * is non-empty; extra must not be null here. Example: field "city" with extra "UPPER" gives
     * "SELECT DISTINCT UPPER(a.city) ".
     */
    String SelectDistinctFieldFromTable(String field, String[] query, String extra)
    {
        query[0] = "";
        query[0] = "";
        query[0] += "SELECT DISTINCT ";
        if (extra.length() != 0) {
            query[0] += extra;
            query[0] += "(";
        }
        query[0] += GetTableAliasFromFieldName(field);
        query[0] += ".";
        query[0] += field;
        if (extra.length() != 0)
            query[0] += ")";
        query[0] += " ";

        return query[0];
    }

    String SelectDistinctField(String field, String[] query, String extra)
    {
        // Appending variant that also accepts a null extra, which getCountForField passes.
        query[0] += "SELECT DISTINCT ";
        if (extra != null) {
            if (extra.length() != 0) {
                query[0] += extra;
                query[0] += "(";
            }
        }
        query[0] += GetTableAliasFromFieldName(field);
        query[0] += ".";
        query[0] += field;
        if (extra != null) {
            if (extra.length() != 0)
                query[0] += ")";
        }
        query[0] += " ";

        return query[0];
    }

    String SelectAll(String[]query, String fieldId)
    { return SelectAllConcat(query, fieldId, ""); }

    String SelectAllConcat(String[] query, String fieldId, String id)
    {
        return SelectConcat(query, fieldId, id, null);
    }

    /**
     * Writes a.* for the primary table, then one column for each related table among the first
     * tableTrim, limited to otherFields when given. A related field equal to fieldId is selected
     * plainly. A sub-select table gets a GROUP_CONCAT sub-query filtered on the literal id. Any
     * other table gets GROUP_CONCAT(DISTINCT alias.field), so the rows a join multiplies collapse
     * into one comma-joined value per record; this relies on the GROUP BY added later.
     */
    String SelectConcat(String[] query, String fieldId, String id, ArrayList<String> otherFields)
    {
        query[0] = "";

        query[0] += "SELECT ";

        for (int i = 0; i < tableTrim; i++) {
            //  Need to check other table for any fields that were added to table record
            if (i == 0) {
                query[0] += "a.*";
            }
            else if ((otherFields == null) || otherFields.contains(tablePrimaryDataFieldList.get(i))) {
                query[0] += " ,";
                if ((fieldId.length() > 0) && tablePrimaryDataFieldList.get(i).equals(fieldId)) {
                    query[0] += " ";
                    query[0] += tableNameAliasList.get(i);
                    query[0] += ".";
                    query[0] += tablePrimaryDataFieldList.get(i);
                    query[0] += "";
                    query[0] += " AS ";
                    query[0] += tablePrimaryDataFieldList.get(i);
                } else {
                    // Sub-select tables are never joined, so their values come from this
                    // standalone sub-query. It filters on the id argument rather than on the outer
                    // row, so it gives per-record values only when a single record is requested by
                    // id.
                    if ((i < tableFieldSubSelect.size()) && tableFieldSubSelect.get(i).booleanValue()) {
                        query[0] += " (";
                        query[0] += " SELECT GROUP_CONCAT(";
                        query[0] += tableNameList.get(i);
                        query[0] += ".";
                        query[0] += tablePrimaryDataFieldList.get(i);
                        query[0] += ")";
                        query[0] += " FROM ";
                        query[0] += tableNameList.get(0);
                        query[0] += " LEFT OUTER JOIN ";
                        query[0] += tableNameList.get(i);
                        query[0] += " ON ";
                        query[0] += tableNameList.get(0);
                        query[0] += ".";
                        query[0] += tablePrimaryDataFieldList.get(0);
                        query[0] += "=";
                        query[0] += tableNameList.get(i);
                        query[0] += ".";
                        query[0] += tablePrimaryDataFieldList.get(0);
                        query[0] += " WHERE ";
                        query[0] += tableNameList.get(i);
                        query[0] += ".";
                        query[0] += tablePrimaryDataFieldList.get(0);
                        query[0] += "=";
                        query[0] += "'";
                        query[0] += id;
                        query[0] += "'";
                    } else {
                        query[0] += " GROUP_CONCAT(";
                        query[0] += "DISTINCT ";
                        query[0] += tableNameAliasList.get(i);
                        query[0] += ".";
                        // A table entry that is the primary table again reads the primary's
                        // linking field through its own alias.
                        if (tableNameList.get(i).equals(tableNameList.get(0)))
                            query[0] += tablePrimaryDataFieldList.get(0);
                        else
                            query[0] += tablePrimaryDataFieldList.get(i);
                    }
                    // Closes both the GROUP_CONCAT call and a sub-query's opening parenthesis,
                    // then names the column by its alternate name when one is set. Example: field
                    // speakerId with alternate "speakers" gives "GROUP_CONCAT(DISTINCT
                    // b.speakerId) AS speakers".
                    query[0] += ")";
                    query[0] += " AS ";
                    if (tableAlternateNameFieldList.get(i).length() > 0)
                        query[0] += tableAlternateNameFieldList.get(i);
                    else
                        query[0] += tablePrimaryDataFieldList.get(i);
                }
            }
        }

        return query[0];
    }

    String GroupBy(String[] query)
    {
        // One row per primary record; needed whenever joins or GROUP_CONCAT appear, since joined
        // tables otherwise multiply rows.
        query[0] += " GROUP BY a.";
        query[0] += tablePrimaryKey;
        query[0] += " ";

        return query[0];
    }

    String Limit(String[] query, int limit)
    {
        // Appended as is at the end of the buffer, so it must follow GROUP BY and ORDER BY.
        query[0] += " LIMIT ";
        query[0] += limit;

        return query[0];
    }

    String Offset(String[] query, int offset)
    {
        query[0] += " OFFSET ";
        query[0] += offset;

        return query[0];
    }

    String From(String field, String[] query)
    {
        // Uses the table that owns field and the alias GetTableAliasFromFieldName picks. A name
        // not in tablePrimaryDataFieldList, such as the primary table name that FromSelected
        // passes, gives the primary table and 'a'.
        String alias = GetTableAliasFromFieldName(field);
        query[0] += "FROM ";
        query[0] += GetTableNameFromFieldName(field);
        query[0] += " ";
        query[0] += alias;
        query[0] += " ";

        return query[0];
    }

    String FromMain(String[] query)
    {
        // Writes no alias; callers append " a " themselves when a-qualified clauses follow.
        query[0] += "FROM ";
        query[0] += tableNameList.get(0);
        query[0] += " ";

        return query[0];
    }

    String FromCorrespondingTable(String field, String[] query)
    {
        query[0] += "FROM ";
        query[0] += GetTableNameFromFieldName(field);
        query[0] += " ";
        query[0] += GetTableAliasFromFieldName(field);
        query[0] += " ";

        return query[0];
    }

    String FromSpecifiedTables(ArrayList<String> fieldNames, String[] query)
    {
        // An empty list returns "" and leaves the buffer untouched; otherwise it writes FROM for
        // the first field's table and joins for the rest.
        if (fieldNames.size() == 0)
            return "";

        From(fieldNames.get(0), query);
        JoinSpecifiedTables(fieldNames, query, false);

        return query[0];
    }

    String FromSelected(String[] query)
    { return FromSelected(query, true); }

    String FromSelected(String[] query, boolean bFirst)
    {
        // Joins only the tables that current selector fields need, so WhereSelectors can reference
        // their aliases. The primary key leads the list so JoinSpecifiedTables anchors on 'a' and
        // skips it.
        if (bFirst)
            From(tableNameList.get(0), query);
        SelectorSet selSet = getCurrentSelectorSet();

        //  Build the selector field name list so that selector fields belonging
        //      to other tables get a join added
        ArrayList<String> fieldList = new ArrayList<String>();
        fieldList.add(tablePrimaryKey);
        if (selSet != null)
        {
            for (int i = 0; i < selSet.Num(); i++)
                fieldList.add(selSet.GetField(i));
        }
        JoinSpecifiedTables(fieldList, query, false);

        return query[0];
    }

    String FromAll(String[] query)
    {
        return From(query, null);
    }


    String From(String[] query, ArrayList<String> whereFieldList)
    {
        query[0] += " FROM ";
        query[0] += tableNameList.get(0);
        query[0] += " a ";

        //  Create list of fields to make joins including those that are restricted
        //      by the following WHERE
        ArrayList<String> fieldList;
        // With no list, joins every linking field of the first tableTrim tables. With a list, it
        // inserts the primary linking field at the front of the caller's list in place, growing it
        // by one per call, so that field becomes the join anchor.
        if (whereFieldList == null) {
            fieldList = new ArrayList<String>();
            for (int i = 0; i < tableTrim; i++) {
				if (i < tablePrimaryDataFieldList.size())
	           	    	fieldList.add(tablePrimaryDataFieldList.get(i));
	        	}
        } else {
            fieldList = whereFieldList;
            fieldList.add(0, tablePrimaryDataFieldList.get(0));
        }

        // Where-field mode: self-references to the primary table are matched and get their own
        // alias and ON column.
        JoinSpecifiedTables(fieldList, query, true);

        return query[0];
    }

    String JoinSpecifiedTables(List<String> fieldNameList, String[] query, boolean bWhereFields)
    {
        // The first field picks the anchor alias that every ON clause joins from; when that alias
        // is 'a' the first field itself is skipped.
        String alias = GetTableAliasFromFieldName(fieldNameList.get(0));
        int start = 0;
        if (alias.equals("a"))
            start = 1;
        HashSet<String> addedTableHash = new HashSet<String>();

        for (int i = start; i < fieldNameList.size(); i++) {
            int subSelectIndex = GetTableIndexFromFieldName(fieldNameList.get(i), bWhereFields);
            // Sub-select fields add no join, because SelectConcat reads them through their own
            // sub-query.
            if ((subSelectIndex < tableFieldSubSelect.size()) && tableFieldSubSelect.get(subSelectIndex)) {
                //  Field is not from a new referenced table but a derived subselect based on a one to many
                //      relationship with the main table so do not include a join to that table
            } else {
                int tableIndex = GetTableIndexFromFieldName(fieldNameList.get(i), bWhereFields);
                String tableName = GetTableNameFromTableIndex(tableIndex);
                String tableAlias = GetTableAliasFromTableIndex(tableIndex, bWhereFields);
                String str = "LEFT OUTER JOIN " + tableName + " " + tableAlias;
                // With anchor 'a', joins are added for non-primary aliases, and in where-field
                // mode for every field; with another anchor, only tables whose alias differs from
                // it. Example: anchor a and field speakerId give "LEFT OUTER JOIN speaker b ON
                // a.pk = b.pk".
                boolean bWhereField = (start == 1) && (!tableAlias.equals("a") || bWhereFields);
                boolean bMissingWhereTable = (start == 0) && !alias.equals(tableAlias);
                // A join whose text is already in the buffer is not added again, so FromSelected
                // and a later call can both ask for the same table.
                if ((bWhereField || bMissingWhereTable) && !query[0].contains(str)) {
                    addedTableHash.add(tableAlias);
                    query[0] += "LEFT OUTER JOIN ";
                    query[0] += tableName;
                    query[0] += " ";
                    query[0] += tableAlias;
                    query[0] += " ON ";

                    query[0] += alias;
                    query[0] += ".";
                    query[0] += tablePrimaryKey;
                    query[0] += " = ";
                    query[0] += tableAlias;
                    query[0] += ".";
                    // In where-field mode a repeat of the primary table joins on its own linking
                    // field instead of the primary key.
                    if (bWhereFields && tableNameList.get(0).equals(tableName))
                        query[0] += tablePrimaryDataFieldList.get(tableIndex);
                    else
                        query[0] += tablePrimaryKey;
                    query[0] += " ";
                }
            }
        }
        return query[0];
    }


    String OrderBy(String[] query)
    {
        // Both order fields are qualified with tableOrderField's alias, so the second field is
        // read from the same table as the first.
        query[0] += " ORDER BY ";
		query[0] += GetTableAliasFromFieldName(tableOrderField);
		query[0] += ".";
        query[0] += tableOrderField;
        if (tableOrderField2 != null && !tableOrderField2.equals("")) {
            query[0] += ", ";
            query[0] += GetTableAliasFromFieldName(tableOrderField);
            query[0] += ".";
            query[0] += tableOrderField2;
        }

        return query[0];
    }

    String WhereIn(String[] query, boolean bFirstWhere)
    {
        return WhereIn(query, whereInList, bFirstWhere, null);
    }

    String WhereIn(String[] query, List<String> inList, boolean bFirstWhere)
    {
        return WhereIn(query, inList, bFirstWhere, null);
    }

    String WhereIn(String[] query, List<String> inList, boolean bFirstWhere, String fieldName)
    {
		return WhereIn(query, inList, bFirstWhere, fieldName, false);
    }
    
    String WhereIn(String[] query, List<String> inList, boolean bFirstWhere, String fieldName, boolean bOr)
    {
		// When whereInQuery is set, the sub-query form is used instead, and inList and bOr are
		// ignored.
		if (whereInQuery.length() > 0)
	    	return WhereIn(query, whereInQuery, bFirstWhere, fieldName);

		boolean bLast = false;

    	// Writes WHERE, OR or AND, then key IN ('v1','v2') with each single quote doubled.
    	// Example: inList [7, O'Hara] with bFirstWhere gives " WHERE a.pk IN ('7','O''Hara') ". A
    	// null or empty list writes nothing, so callers must not write a connector in advance.
    	if ((inList != null) && (inList.size() > 0)) {
            if (bFirstWhere)
                query[0] += " WHERE ";
            else if (bOr)
            	query[0] += " OR ";
            else
                query[0] += " AND ";
            // The key is qualified with fieldName's alias when one is given, otherwise with a.
            if (fieldName != null) {
			    query[0] += GetTableAliasFromFieldName(fieldName);
			    query[0] += ".";
            } else
            	query[0] += "a.";
            query[0] += tablePrimaryKey;
            query[0] += " IN (";

            for (int i = 0; i < inList.size(); i++) {
             	if (i != 0)
                    query[0] += ",";
                query[0] += "'";
 				String value = inList.get(i).replaceAll("'", "''");
                query[0] += value;
                query[0] += "'";
            }
            query[0] += ") ";
            bLast = true;
        }

        // bLast joins the extra ids onto a just-written IN with AND instead of starting a new
        // WHERE; with both lists empty the buffer is unchanged.
        if (addWhereInList.size() > 0) {
            if (bLast)
                query[0] += " AND ";
            else if (bFirstWhere)
                query[0] += " WHERE ";
            else if (bOr)
            	query[0] += " OR ";
           else
                query[0] += " AND ";
            if (fieldName != null) {
			    query[0] += GetTableAliasFromFieldName(fieldName);
			    query[0] += ".";
            } else
            	query[0] += "a.";
            query[0] += tablePrimaryKey;
            query[0] += " IN (";

            for (int i = 0; i < addWhereInList.size(); i++) {
             	if (i != 0)
                    query[0] += ",";
                query[0] += "'";
				String value = addWhereInList.get(i).replaceAll("'", "''");
                query[0] += value;
                query[0] += "'";
            }
            query[0] += ") ";
        }

        return query[0];
    }

    String WhereIn(String[] query, String inQuery, boolean bFirstWhere, String fieldName)
    {
    	// Same shape as the list form, but the IN body is the inQuery text as is, and the only
    	// connectors are WHERE and AND.
    	boolean bLast = false;

    	if (inQuery.length() > 0) {
            if (bFirstWhere)
                query[0] += " WHERE ";
           else
                query[0] += " AND ";
            if (fieldName != null) {
			    query[0] += GetTableAliasFromFieldName(fieldName);
			    query[0] += ".";
            } else
            	query[0] += "a.";
            query[0] += tablePrimaryKey;
            query[0] += " IN (";
            query[0] += inQuery;
            query[0] += ") ";
            bLast = true;
        }

        if (addWhereInList.size() > 0) {
            if (bLast)
                query[0] += " AND ";
            else if (bFirstWhere)
                query[0] += " WHERE ";
           else
                query[0] += " AND ";
            if (fieldName != null) {
			    query[0] += GetTableAliasFromFieldName(fieldName);
			    query[0] += ".";
            } else
            	query[0] += "a.";
            query[0] += tablePrimaryKey;
            query[0] += " IN (";

            for (int i = 0; i < addWhereInList.size(); i++) {
             	if (i != 0)
                    query[0] += ",";
                query[0] += "'";
				String value = addWhereInList.get(i).replaceAll("'", "''");
                query[0] += value;
                query[0] += "'";
            }
            query[0] += ") ";
        }

        return query[0];
    }

    String InSpecifiedField(String[] query, ArrayList<String> valueList, String fieldName)
    {
        // Writes no connector and no alias, and quotes values without doubling single quotes; an
        // empty list writes nothing.
        if (valueList.size() > 0) {
		    query[0] += fieldName;
            query[0] += " IN (";

            for (int i = 0; i < valueList.size(); i++) {
                if (i != 0)
                    query[0] += ",";
                query[0] += "'";
                query[0] += valueList.get(i);
                query[0] += "'";
            }
            query[0] += ") ";
        }

        return query[0];
    }

    String WhereNotIn(String[] query, List<String> idList, boolean bFirstWhere, String fieldName)
    {
    	// NOT IN counterpart of WhereIn, without quote doubling and without addWhereInList.
    	if (idList.size() > 0) {
            if (bFirstWhere)
                query[0] += " WHERE ";
            else
                query[0] += " AND ";
            if (fieldName != null) {
			    query[0] += GetTableAliasFromFieldName(fieldName);
			    query[0] += ".";
            } else
            	query[0] += "a.";
            query[0] += tablePrimaryKey;
            query[0] += " NOT IN (";

            for (int i = 0; i < idList.size(); i++) {
                if (i != 0)
                    query[0] += ",";
                query[0] += "'";
                query[0] += idList.get(i);
                query[0] += "'";
            }
            query[0] += ") ";
        }

        return query[0];
    }

    String WhereSearchFindExclude(List<String> includeTermList,
								  List<String> exactTermList,
									 List<String> excludeTermList,
                                     List<String> fieldNameList, boolean bWordRestricted, Integer[] conditionCount, String[] query)
    {
    	// Three kinds of condition group are ANDed after a single WHERE: one group for all include
    	// terms, one per exact term and one per exclude term. conditionCount receives the number
    	// of groups, which tells the caller whether a WHERE was written. Terms go into LIKE
    	// patterns as is.
    	ArrayList<String> conditionList = new ArrayList<String>();

    	String condition = "";
        for (int i = 0; i < includeTermList.size(); i++) {
        	// Each include term becomes an OR over fields: the field starts with the term, or the
        	// term follows a space or a newline. Example, term cat on a.title: (a.title LIKE
        	// 'cat%' OR a.title LIKE '% cat%' OR a.title LIKE '%' || x'0a' || 'cat%').
        	if (i == 0)
            	condition += " (";
            for (int j = 0; j < fieldNameList.size(); j++) {				// For each field
            	if (j == 0)
                	condition += " (";
                condition += " (";
                condition += GetTableAliasFromFieldName(fieldNameList.get(j));
				condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '";
                condition += includeTermList.get(i);
                condition += "%'";
                for (int k = 0; k < precedingSearchChar.size(); k++) {
                    condition += " OR ";
                    condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                    condition += ".";
                    condition += fieldNameList.get(j);
                    if (precedingSearchChar.get(k).equals("\n"))
	                    condition += " LIKE '%' || x'0a' || '";
                    else {
	                    condition += " LIKE '%";
                        condition += precedingSearchChar.get(k);
                    }
                    condition += includeTermList.get(i);
                    condition += "%'";
				}
                condition += ")";
                if (j < fieldNameList.size() - 1)
                    condition += " OR ";
				else
                	condition += ") ";
            }
            // Terms are joined by OR when bWordRestricted, otherwise by AND so every term must
            // match; the last term closes the group.
            if (i == includeTermList.size() - 1)
            	condition += ") ";
            else if (bWordRestricted)
            	condition += " OR ";
            else
            	condition += " AND ";
        }
        // No include terms means no include group, so the count can be zero.
        if (!condition.isEmpty())
        	conditionList.add(condition);

        // An exact term must stand as a whole word. It can be the whole value, sit between spaces,
        // end the value after a space, or start it before a space. It can also follow '>' or
        // precede '<', or be followed by a period or comma. Example: "art" matches "fine art." but
        // not "artist".
        for (int i = 0; i < exactTermList.size(); i ++) {
            String exactTerm = exactTermList.get(i);
            condition = " ( ";
            for (int j = 0; j < fieldNameList.size(); j++) {
                if (j > 0)
                    condition += " OR ";
				condition += "(";
				// Exact term match
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '";
                condition += exactTerm;
                condition += "'";
				// " exactTerm "
				condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '% ";
                condition += exactTerm;
                condition += " %'";
				// END exactTerm
				condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '% ";
                condition += exactTerm;
                condition += "'";
                // exactTerm START
                condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '";
                condition += exactTerm;
                condition += " %'";
                // Term after a closing tag
				condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '%>";
                condition += exactTerm;
                condition += " %'";
                // Term before an opening tag
                condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '% ";
                condition += exactTerm;
                condition += "<%'";
                // Term followed by a period
				condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '% ";
                condition += exactTerm;
                condition += ".%'";
				// Term followed by a comma
                condition += " OR ";
				condition += GetTableAliasFromFieldName(fieldNameList.get(j));
                condition += ".";
                condition += fieldNameList.get(j);
                condition += " LIKE '% ";
                condition += exactTerm;
                condition += ",%'";
				condition += ")";
            }
            condition += " ) ";
            conditionList.add(condition);
        }

        // An exclude term must be absent from every listed field: NOT LIKE '%term%' ANDed across
        // fields.
        for (String listItem: excludeTermList) {
        	condition = " (";
        	for (int i = 0; i < fieldNameList.size(); i++) {
            	condition += GetTableAliasFromFieldName(fieldNameList.get(i));
                condition += ".";
                condition += fieldNameList.get(i);
                condition += " NOT LIKE '%";
                condition += listItem;
                condition += "%' ";
                if (i < fieldNameList.size() - 1)
                	condition += " AND ";
				else
                	condition += ") ";
            }
            conditionList.add(condition);
        }

        // When there are no groups, nothing is written and the buffer gets no WHERE.
        if (!conditionList.isEmpty()) {
        	query[0] += "WHERE ";
            for (int i = 0; i < conditionList.size(); i++) {
            	query[0] += conditionList.get(i);
                if (i < conditionList.size() - 1)
                	query[0] += " AND ";
            }
        }
		conditionCount[0] = conditionList.size();

        return query[0];
    }


    String WhereSearch(String[] fieldNames, String[] searchTerms, String[] query)
    {
        // Pairs fieldNames[i] with searchTerms[i] as substring matches joined by OR, so
        // searchTerms needs at least as many entries; WHERE is written unconditionally.
        query[0] += "WHERE ";

        for (int i = 0; i < fieldNames.length; i++) {
            query[0] += GetTableAliasFromFieldName(fieldNames[i]);
            query[0] += ".";
            query[0] += fieldNames[i];
            query[0] += " LIKE '%";
            query[0] += searchTerms[i];
            query[0] += "%'";
            if (i < fieldNames.length - 1)
                query[0] += " OR ";
        }

        return query[0];
    }

    String WhereTimeBetween(String startField, String startTime, String endField, String endTime, String[] query)
    {
    	// Rows that start at or after startTime and end before endTime, so they lie inside the
    	// window with its end exclusive; this always opens the WHERE.
    	query[0] += "WHERE a.";	//  Using alias "a" for main table throughout query
    	query[0] += startField;
        query[0] += " >= '";
        query[0] += startTime;
        query[0] += "' AND ";
    	query[0] += "a.";
    	query[0] += endField;
        query[0] += " < '";
        query[0] += endTime;
        query[0] += "' ";

        return query[0];
    }

    String WhereInTime(String startField, String endField, String time, String[] query)
    {
    	// Rows whose span contains time: start <= time and end > time.
    	query[0] += "WHERE a.";	//  Using alias "a" for main table throughout query
    	query[0] += startField;
        query[0] += " <= '";
        query[0] += time;
        query[0] += "' AND ";
    	query[0] += "a.";
    	query[0] += endField;
        query[0] += " > '";
        query[0] += time;
        query[0] += "' ";

        return query[0];
    }

    String WhereTimeConcurrent(String startField, String startTime, String endField, String endTime, String[] query)
    {
    	// Rows that overlap the window at all: start before endTime and end after startTime.
    	// Example: a 10 to 12 window matches a row from 11 to 13 but not one from 12 to 14.
    	query[0] += "WHERE a.";	//  Using alias "a" for main table throughout query
    	query[0] += startField;
        query[0] += " < '";
        query[0] += endTime;
        query[0] += "' AND ";
    	query[0] += "a.";
    	query[0] += endField;
        query[0] += " > '";
        query[0] += startTime;
        query[0] += "' ";

        return query[0];
    }

    String WhereId(String id, String[] query)
    {
        // An id containing a single quote is written in double quotes so the quote does not end
        // the literal. Example: O'Neil gives ="O'Neil"; other ids use single quotes.
        query[0] += "WHERE  a.";
        query[0] += tablePrimaryKey;
        if (id.contains("'")) {
            query[0] += " =\"";
            query[0] += id;
            query[0] += "\" ";
        } else {
            query[0] += " ='";
            query[0] += id;
            query[0] += "' ";
        }

        return query[0];
    }

    String WhereId(String fieldName, String id, String[] query)
    {
        // Field-qualified equality that writes id without any quote handling.
        String alias = GetTableAliasFromFieldName(fieldName);
        query[0] += "WHERE ";
        query[0] += alias;
        query[0] += ".";
        query[0] += fieldName;
        query[0] += " ='";
        query[0] += id;
        query[0] += "' ";

        return query[0];
    }

    String WhereIds(String fieldName, String ids, String[] query)
    {
        // ids goes into IN (...) as is, so it must already be a comma list of SQL literals.
        String alias = GetTableAliasFromFieldName(fieldName);
        query[0] += "WHERE ";
        query[0] += alias;
        query[0] += ".";
        query[0] += fieldName;
        query[0] += " IN (";
        query[0] += ids;
        query[0] += ") ";

        return query[0];
    }

    // WhereSelectors
    boolean WhereSelectors(String[] query, boolean bFirstWhere)
    {
    	// Starts the WHERE itself when bFirstWhere is true, and returns whether it did.
    	return WhereSelectors(query, bFirstWhere, null);
    }
    

	boolean WhereSelectors(String[] query, boolean bFirstWhere, ArrayList<String> otherFieldNames)
	{
		return WhereSelectors(query, bFirstWhere, otherFieldNames, false);
	}

    boolean WhereSelectors(String[] query, boolean bFirstWhere, ArrayList<String> otherFieldNames, boolean bOr)
    {
        boolean bWhere = false;

        //  Build field list
        SelectorSet selSet = getCurrentSelectorSet();
        ArrayList<String> fieldList = new ArrayList<String>();
		if (otherFieldNames != null)
                selSet.SetMatchingFieldList(otherFieldNames, fieldList);
        else
            selSet.SetSelectorFieldList(fieldList);

        // WHERE is written only when bFirstWhere is set and fields exist, so an empty set adds
        // nothing; callers passing false must write their own connector first.
        if ((fieldList.size() > 0) && bFirstWhere) {
            query[0] += "WHERE ";
            bWhere = true;
        }

        for (int i = 0; i < fieldList.size(); i++) {
            String wrapper = selSet.GetWrapper(fieldList.get(i));
            String fieldName = fieldList.get(i);
            
            String selectorValue = selSet.GetValue(fieldList.get(i));
            // A null value compares against "", so an unset value still adds a condition.
            if (selectorValue == null)
                selectorValue = "";
            ArrayList<String> valueList = new ArrayList<String>();
            // The value is split by EPUtility.ParseURNSubValue; no parts means one comparison with
            // the whole value, and several parts form an OR group in parentheses.
            EPUtility.ParseURNSubValue(selectorValue, valueList); 
            if (valueList.size() == 0) {
				// A non-empty wrapper wraps the column. Example: wrapper UPPER on city gives
				// UPPER(a.city) = "X".
				if (!wrapper.equals("")) {
                	query[0] += wrapper;
                	query[0] += "(";
	            }
	            query[0] += GetTableAliasFromFieldName(fieldName);
	            query[0] += ".";
	            query[0] += fieldName;
	            if (!wrapper.equals(""))
	                query[0] += ")";
	                
                BuildEqOrRange(fieldName, selectorValue, query);
            } else {
                if (valueList.size() > 1)
                    query[0] += "( ";
                for (int j = 0; j < valueList.size(); j++) {
					if (!wrapper.equals("")) {
    	                query[0] += wrapper;
        	            query[0] += "(";
            	    }
                	query[0] += GetTableAliasFromFieldName(fieldName);
                	query[0] += ".";
                	query[0] += fieldName;
                	if (!wrapper.equals(""))
                    	query[0] += ")";
                        
                    BuildEqOrRange(fieldName, valueList.get(j), query);
                    if (j < valueList.size() - 1) 
                    	query[0] += " OR ";
                }
                if (valueList.size() > 1)
                    query[0] += ") ";
            }

            // Field conditions are joined by AND, or by OR when bOr is set.
            if (i != fieldList.size() - 1) {
                if (bOr)
                    query[0] += " OR ";
                else
	                query[0] += " AND ";
            }
        }

        return bWhere;
    }

    public ArrayList<String> GetIdListBlankLast(String orderField, String orderFieldAlt, String orderFieldLast)
    {
        // Keys come from BuildIdListQueryBlankLast; the true flag is passed through to GetList.
        String query = BuildIdListQueryBlankLast(orderField, orderFieldAlt, orderFieldLast);
        ArrayList<String> alIds = new ArrayList<String>();
        epDatabase.GetList(query, alIds, true);

        return alIds;
    }

    public ArrayList<String> GetUpperIdList(String orderField)
    {
        String query = BuildUpperIdListQuery(orderField);
        ArrayList<String> alIds = new ArrayList<String>();
        epDatabase.GetList(query, alIds);

        return alIds;
    }

    public boolean GetIdList(String orderField, ArrayList<String> alIds)
    {
        String query = BuildIdListQuery(orderField);
    	// Clears the caller's list first; the result is GetList's success flag.
    	alIds.clear();
		return epDatabase.GetList(query, alIds);
    }
    
	public boolean GetIdListCollateUnicode(String orderField1, String orderField2, List<String> alIds)
	{
    	alIds.clear();
    	
		String query = BuildIdListQueryCollateUnicode(orderField1, orderField2);
		return epDatabase.GetList(query, alIds);
	}
  
    public int GetNumItems()
    {
        // Cached on query text. When selectors, where-in ids and trim produce the same text as the
        // last call, the stored count is returned without a query, even if rows have changed
        // since.
        String query = BuildCountQuery();

 		if (query.equals(lastCountQuery)) {
			return queryCount;
		}
		else {
			LogUtil.sql(TAG,"GetNumCourses Query: " + query);
			lastCountQuery = query;
			queryCount = epDatabase.GetNumItems(query);
		}
        return queryCount;
    }

    public int GetNumItemsFromIdPrimaryTable(String field, String value)
    {
        String query = BuildCountQueryForFieldValueFromPrimaryTable(field, value);
		return epDatabase.GetNumItems(query);
    }

    public int GetListFromIds(String ids, ArrayList<TableData> al, boolean bUseSelectors)
    {
        // Fetches from row 0, passing the caller list's current size as the row count.
        String query = BuildQueryForFieldValues(tablePrimaryKey, ids, bUseSelectors);
        return epDatabase.GetItemList(query, tableOrderField, 0, al.size(), al);
    }

    public int GetListFromOrderedIds(String ids, ArrayList<TableData> al, boolean bUseSelectors)
    {
    	
        // Keeps the order of ids by sorting on a CASE that maps each id to its position. Example:
        // "7,3,9" gives ORDER BY CASE a.pk WHEN 7 THEN 0 WHEN 3 THEN 1 WHEN 9 THEN 2 END. Each id
        // is inserted as is, so string ids must arrive quoted. An empty ids string falls back to
        // key order.
        String query = BuildQueryForFieldValues(tablePrimaryKey, ids, bUseSelectors);
        if (ids.length() > 0) {
            query += " ORDER BY CASE a.";
            query += tablePrimaryKey;
            if (ids.length() > 0) {
                String[] idList = ids.split(",");

                for (int i = 0; i < idList.length; i++) {
                    query += " WHEN ";
                    query += idList[i];
                    query += " THEN ";
                    query += i;
                }
            }
		    query += " END";
        } else {
            query += " ORDER BY a.";
            query += tablePrimaryKey;
        }
		return epDatabase.GetItemList(query, "", 0, al.size(), al);
    }

	public int GetItemFromId(int lower, int maxRowsToStore, String fieldId, String id, ArrayList<TableData> al, String offset, String order, String query2)
	{
		// Fetches from row 0, up to maxRowsToStore rows; offset, order and query2 go straight to
		// GetItemList.
		String query = BuildQueryForFieldValue(fieldId, id);
		return epDatabase.GetItemList(query, offset, order, query2, 0, maxRowsToStore, al);
	}

    public int GetItemFromId(int lower, int maxRowsToStore, String fieldId, String id, ArrayList<TableData> al)
    {
        String query = BuildQueryForFieldValue(fieldId, id);
        return epDatabase.GetItemList(query, tableOrderField, 0, maxRowsToStore, al);
    }
    
    public boolean GetItemFromId(String id, TableData dataItem)
    {
        // A single row by primary key, with no selector filtering.
        String query = BuildQueryForFieldValue(tablePrimaryKey, id);
		return epDatabase.GetItem(query, tableOrderField, 0, dataItem);
    }

	// **********************************************
	//      Query String Builders
	// **********************************************
    public String BuildIdListQuery(String orderField)
    {
        // Lists primary keys of records that pass the current selectors and where-in ids. With
        // selectors, they open the WHERE and the id lists follow with AND; without selectors, the
        // id lists open it. The ORDER BY on a.orderField is added only for a non-empty field.
        String[] query = {"SELECT a."};
        query[0] += tablePrimaryKey;
        query[0] += " ";

        FromSelected(query);
        if (!SelectorsEmpty()) {
            WhereSelectors(query, true);
            WhereIn(query, false);
        }
        else
            WhereIn(query, true);
        GroupBy(query);

 		if ((orderField != null) && (!orderField.isEmpty())) {	// Order by is optional
    	    query[0] += " ORDER BY a.";
 	        query[0] += orderField;
			query[0] += " ";
		}

        return query[0];
    }

    String BuildIdListQuery(String orderField, String orderFieldAlt, String orderFieldLast)
    {
        // Same filtering as the one-field form, but always ordered by three a-qualified fields.
        String[] query = {"SELECT a."};
        query[0] += tablePrimaryKey;
        query[0] += " ";

        FromSelected(query);
        if (!SelectorsEmpty()) {
            WhereSelectors(query, true);
            WhereIn(query, false);
        }
        else
            WhereIn(query, true);
        GroupBy(query);

	    query[0] += " ORDER BY a.";
        query[0] += orderField;
	    query[0] += ", a.";
        query[0] += orderFieldAlt;
	    query[0] += ", a.";
        query[0] += orderFieldLast;

        return query[0];
    }

    //  BuildIdListQueryBlankLast
    //      Places blank orderFieldAlt values at end of list
    String BuildIdListQueryBlankLast(String orderField, String orderFieldAlt, String orderFieldLast)
    {
        // The CASE gives 1 for blank orderFieldAlt values and 0 for the rest. Within one
        // orderField value, rows with an empty alt value therefore sort after the others.
        String[] query = {"SELECT a."};
        query[0] += tablePrimaryKey;
        query[0] += " ";

        FromSelected(query);
        if (!SelectorsEmpty()) {
            WhereSelectors(query, true);
            WhereIn(query, false);
        }
        else
            WhereIn(query, true);
        GroupBy(query);

	    query[0] += " ORDER BY a.";
        query[0] += orderField;
	    query[0] += ", ";
	    query[0] += "CASE WHEN";
	    query[0] += " a.";
        query[0] += orderFieldAlt;
        query[0] += " = '' THEN 1 ELSE 0 END";
	    query[0] += ", a.";
        query[0] += orderFieldAlt;
	    query[0] += ", a.";
        query[0] += orderFieldLast;

        return query[0];
    }

	public String BuildIdListQueryCollateUnicode(String orderField1, String orderField2)
	{
		// Same filtering, ordered case-insensitively by uppercasing both fields.
		String[] query = {"SELECT a."};
		query[0] += tablePrimaryKey;
		query[0] += " ";
		
		FromSelected(query);
		if (!SelectorsEmpty()) {
			WhereSelectors(query, true);
			WhereIn(query, false);
		}
		else
			WhereIn(query, true);
		GroupBy(query);
		
		query[0] += " ORDER BY UPPER(a.";
		query[0] += orderField1;
		query[0] += "), UPPER(a.";
        query[0] += orderField2;
        query[0] += ")";
        
   		return query[0];
	}

    //  BuildUpperIdListQuery
    //      Sorts without case sensitivity
    String BuildUpperIdListQuery(String orderField)
    {
        String[] query = {"SELECT a."};
        query[0] += tablePrimaryKey;
        query[0] += " ";

        FromSelected(query);
        if (!SelectorsEmpty()) {
            WhereSelectors(query, true);
            WhereIn(query, false);
        }
        else
            WhereIn(query, true);
        GroupBy(query);

	    query[0] += " ORDER BY UPPER(a.";
        query[0] += orderField;
        query[0] += ") ";

        return query[0];
    }

    String BuildCountQueryForFieldValueFromPrimaryTable(String fieldName, String id)
    {
        // Counts rows of the primary table alone, aliased a, where the field equals id; no joins,
        // selectors or where-in ids.
        String[] query = {""};

        SelectCount(query);
        		
        FromMain(query);
        query[0] += " a ";
        WhereId(fieldName, id, query);

        return query[0];
    }

    String BuildCountQueryForFieldValue(String fieldName, String id)
    {
        // Joins all trimmed tables, matches the field to id, then ANDs on the selectors when any
        // are set.
        String[] query = {""};

        SelectCount(query);

        FromAll(query);
        WhereId(fieldName, id, query);
        if (!SelectorsEmpty()) {
            query[0] += " AND ";
            WhereSelectors(query, false);
        }

        return query[0];
    }

    String BuildCountQuery()
    {
        // Counts distinct primary keys by wrapping a grouped key query in SELECT COUNT(*) FROM
        // (...) AS cnt, so joined rows do not inflate the total. With no selectors, the inner
        // query covers the whole primary table and where-in ids are not applied.
        countQuery[0] = "";

        SelectCount(countQuery);
        countQuery[0] += " FROM (SELECT a.";
        countQuery[0] += this.tablePrimaryKey;
        countQuery[0] += " ";

		if (SelectorsNotSet())
	        countQuery[0] = FromMain(countQuery) + " a ";
		else {
		    FromSelected(countQuery);
		    WhereSelectors(countQuery, true);
	    	WhereIn(countQuery, false);
    		GroupBy(countQuery);
  		}
 		countQuery[0] += ") AS cnt ";

        return countQuery[0];
    }

    String BuildConcurrentTimeCountQuery(String startField, String startTime, String endField, String endTime)
    {
        // Uses the bare primary table when there are no selectors, otherwise the selector joins
        // followed by the selector conditions.
        countQuery[0] = "";

        SelectCount(countQuery);

        if (SelectorsEmpty()) {
	        FromMain(countQuery);
	    	WhereTimeConcurrent(startField, startTime, endField, endTime, countQuery);
        } else {
		    FromSelected(countQuery);
	    	WhereTimeConcurrent(startField, startTime, endField, endTime, countQuery);
	        countQuery[0] += " AND ";
	        WhereSelectors(countQuery, false);
        }
        LogUtil.sql(TAG, "BuildConcurrentTimeCountQuery: " + countQuery[0]);

        return countQuery[0];
    }

    String BuildQueryForIdMainOnly(String id)
    {
        // Selects only the primary table's own columns, with no joins; used by
        // GetTableDataMainOnly.
        idQuery[0] = "";

        idQuery[0] += "SELECT ";
        idQuery[0] += "* ";
        idQuery[0] += "FROM ";
        idQuery[0] += tableNameList.get(0);
        idQuery[0] += " a ";
        WhereId(id, idQuery);
        LogUtil.sql(TAG, "BuildQueryForIdMainOnly(" + id + ") " + idQuery[0]);

        return idQuery[0];
    }

    String BuildQueryForId(String id)
    {
        // A full record: a.* plus related values over all joins, filtered on the key. id is passed
        // both as the field to select plainly and as the literal for sub-selects.
        idQuery[0] = "";

		SelectAllConcat(idQuery, id, id);
        FromAll(idQuery);
        WhereId(id, idQuery);

        return idQuery[0];
    }

    String BuildQueryForId(String id, ArrayList<String> fieldList)
    {
        // Related columns and joins are limited to fieldList, and From inserts the primary linking
        // field into that list.
        idQuery[0] = "";

        SelectConcat(idQuery, id, id, fieldList);
        this.From(idQuery, fieldList);
        WhereId(id, idQuery);

        return idQuery[0];
    }

    String BuildQueryForFieldValue(String fieldName, String fieldValue, boolean bUseSelectors)
    {
    	LogUtil.sql(TAG, "BuildQueryForFieldValue(" + fieldName + "," + fieldValue + ")");

        // SelectAll resets idQuery. The query selects full rows where fieldName equals fieldValue,
        // optionally ANDs the selectors, and groups per primary key.
        SelectAll(idQuery, fieldName);
        FromAll(idQuery);
        WhereId(fieldName, fieldValue, idQuery);
        if (bUseSelectors && !SelectorsEmpty()) {
            idQuery[0] += " AND ";
            WhereSelectors(idQuery, false);
        }

        GroupBy(idQuery);

        return idQuery[0];
    }

    String BuildQueryForFieldValue(String fieldName, String fieldValue)
    { return BuildQueryForFieldValue(fieldName, fieldValue, false); }

    String BuildQueryForFieldValues(String fieldName, String fieldValues, boolean bUseSelectors)
    {
        LogUtil.sql("NorbeRaTable", "BuildQueryForFieldValue(" + fieldName + "," + fieldValues + ")");

        // Same as the single-value form, but fieldValues goes into an IN list as is.
        SelectAll(idQuery, fieldName);
        FromAll(idQuery);
        WhereIds(fieldName, fieldValues, idQuery);
        if (bUseSelectors && !SelectorsEmpty()) {
            idQuery[0] += " AND ";
            WhereSelectors(idQuery, false);
        }

        GroupBy(idQuery);

        return idQuery[0];
    }

    String BuildDistinctFieldQuery(String distinctFieldName, String transform)
    {
    	// Distinct values of a field from its own table only, ignoring selectors and where-in ids.
    	selectorQuery[0] = "";
        SelectDistinctFieldFromTable(distinctFieldName, selectorQuery, transform);
    	FromCorrespondingTable(distinctFieldName, selectorQuery);

        return selectorQuery[0];
    }
    String BuildDistinctFieldQueryAsc(String distinctFieldName, String transform)
    {
        // Sorted ascending and case-insensitively; the ORDER BY uses the bare field name.
        SelectDistinctFieldFromTable(distinctFieldName, selectorQuery, transform);
        FromCorrespondingTable(distinctFieldName, selectorQuery);
        selectorQuery[0] += " ORDER BY " + distinctFieldName + " COLLATE NOCASE ASC";

        return selectorQuery[0];
    }

    // Appends to query[0] an equality comparison for value, or a range comparison
    // when value has the form "low##-##high".
    void BuildEqOrRange(String fieldName, String value, String[] query)
    {
        boolean bRange = false;

        String[] rangeValues = null;
        // Example: "10##-##20" gives ' >= "10" AND a.f < "20" ', a half-open range. "10##-##"
        // splits into just ["10"] because Java drops trailing empty strings, so it falls back to
        // equality on the whole text.
        if (value.contains("##-##")) {
            rangeValues = value.split("##-##");
            if (rangeValues.length == 2)
                bRange = true;
        }
        if (bRange) {
            query[0] += " >= \"";
            query[0] += rangeValues[0];
            query[0] += "\" AND ";
            query[0] += GetTableAliasFromFieldName(fieldName);
            query[0] += ".";
            query[0] += fieldName;
            query[0] += " < \"";
            query[0] += rangeValues[1];
        } else {
            query[0] += " = \"";
            // Doubling double quotes keeps the value inside its double-quoted literal.
            value = value.replace("\"", "\"\"");
            query[0] += value;
        }
        query[0] += "\" ";
    }

    String SelectorQuery(String[] query, String distinctFieldName, String transform, ArrayList<String> otherFields, EPTable_SelectType_e selectType, boolean bWhereRestrict)
    {
        // Takes a simple path when selectors, other fields and the distinct field all belong to
        // the primary table. That path uses one FROM, always applies selectors, and adds where-in
        // ids when bWhereRestrict is set. Otherwise it joins all tables, or only those of
        // otherFields. It then applies selectors matched to otherFields, and where-in ids, only
        // when bWhereRestrict is set.
        if (SelectorsOfPrimaryTableOnly() && FieldsOfPrimaryTableOnly(otherFields) && FieldOfPrimaryTableOnly(distinctFieldName)) {       	
	        if (selectType == EPTable_SelectType_e.EPTable_SelectType_Distinct)
	            SelectDistinctFieldFromTable(distinctFieldName, query, transform);
	        else if (selectType == EPTable_SelectType_e.EPTable_SelectType_Count)
	            SelectCount(query);
	        else if (selectType == EPTable_SelectType_e.EPTable_SelectType_Primary) {
	            query[0] += "SELECT ";
				query[0] += GetTableAliasFromFieldName(distinctFieldName);
	            query[0] += ".";
	            query[0] += tablePrimaryKey;
	            query[0] += " ";
         	}
		    FromCorrespondingTable(distinctFieldName, query);
		    WhereSelectors(query, true);
	    	if (bWhereRestrict)
                if (SelectorsEmpty())
		    		WhereIn(query, whereInList, true, distinctFieldName);
                else
		    		WhereIn(query, whereInList, false, distinctFieldName);
		} else {
	        if (selectType == EPTable_SelectType_e.EPTable_SelectType_Distinct)
	            SelectDistinctField(distinctFieldName, query, transform);
	        else if (selectType == EPTable_SelectType_e.EPTable_SelectType_Count)
	            SelectCount(query);
	        else if (selectType == EPTable_SelectType_e.EPTable_SelectType_Primary) {
	            query[0] += "SELECT ";
				query[0] += GetTableAliasFromFieldName(distinctFieldName);
	            query[0] += ".";
	            query[0] += tablePrimaryKey;
	            query[0] += " ";
         	}
        	if (otherFields == null)
                FromAll(query);
            else
        		FromSpecifiedTables(otherFields, query);
           if (bWhereRestrict) {
		    	WhereSelectors(query, true, otherFields);
		    	// Whether a WHERE already exists is read from the buffer text, so the where-in
		    	// clause opens one only if the selectors did not.
		    	WhereIn(query, whereInList, query[0].contains("WHERE") == false, distinctFieldName);
		    }
		}

        return query[0];
    }
    
    String BuildSelectorQuery (String distinctFieldName, ArrayList<String> otherFields, boolean bWhereRestrict)
    {
		return BuildSelectorQuery(distinctFieldName, "", otherFields, null, bWhereRestrict);
	}

    String BuildSelectorQuery(String distinctFieldName, String transform, ArrayList<String> otherFields, String orderFieldName, boolean bWhereRestrict)
    {
    	// GROUP BY UPPER(...) collapses case variants, so "Paris" and "PARIS" give one value. The
    	// optional ORDER BY uses the order field's alias.
    	selectorQuery[0] = "";

       	SelectorQuery(selectorQuery, distinctFieldName, transform, otherFields, EPTable_SelectType_e.EPTable_SelectType_Distinct, bWhereRestrict);
       	
       	selectorQuery[0] += " GROUP BY UPPER(";
       	selectorQuery[0] += GetTableAliasFromFieldName(distinctFieldName);
       	selectorQuery[0] += ".";
       	selectorQuery[0] += distinctFieldName;
       	selectorQuery[0] += ")";
       	
        if ((orderFieldName != null) && (orderFieldName.length() > 0))
        	selectorQuery[0] += " ORDER BY " + GetTableAliasFromFieldName(orderFieldName) + "." + orderFieldName;

        return selectorQuery[0];
	}

    String BuildListQuery()
    {
		// Full rows filtered only by selectors, without where-in ids.
		listQuery[0] = "";

		SelectAll(listQuery, "");
		FromAll(listQuery);
		WhereSelectors(listQuery, true);
		GroupBy(listQuery);

        return listQuery[0];
    }

    String BuildExactTableSearchQuery(ArrayList<String> fieldNameList, ArrayList<String> termList, int limit, int offset)
    {
        // Keys of records where any searched field equals any term exactly; every field-term pair
        // is compared and joined by OR, so 2 fields and 3 terms give 6 comparisons. Results are
        // grouped and ordered by tableOrderField, and paged only when limit or offset is positive.
        // Terms are quoted as is.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

        ArrayList<String> fieldList = new ArrayList<String>();
        // The key leads the list so the joins anchor on a; joins already added by FromSelected are
        // not repeated.
        fieldList.add(tablePrimaryKey);		// Need to trim other tables to ones searched and currently selected
		for (int i = 0; i < fieldNameList.size(); i++) {
            fieldList.add(fieldNameList.get(i));
        }
        JoinSpecifiedTables(fieldList, searchQuery, false);

        searchQuery[0] += " WHERE ";
        for (int i = 0; i < fieldNameList.size(); i++) {
            for (int j = 0; j < termList.size(); j++) {
                searchQuery[0] += GetTableAliasFromFieldName(fieldNameList.get(i));
                searchQuery[0] += ".";
                searchQuery[0] += fieldNameList.get(i);
                searchQuery[0] += " = '";
                searchQuery[0] += termList.get(j);
                searchQuery[0] += "' ";
                if ((j < termList.size() - 1) || (i < fieldNameList.size() - 1))
                    searchQuery[0] += " OR ";
            }
        }

        GroupBy(searchQuery);
        OrderBy(searchQuery);
        if (limit > 0)
            Limit(searchQuery, limit);
		if (offset > 0)
            Offset(searchQuery, offset);

        return searchQuery[0];
    }

    String BuildSearchFindExcludeQuery(List<String> includeTermList,
									 List<String> exactTermList,
    							    List<String> excludeTermList,
    							    List<String> excludeIdList,
    							    List<String> inQueryIdList,
    							    List<String> inTermList,
                                    List<String> fieldNameList, int limit, int offset, boolean bLimitWordRestrict, boolean bUseSelectors, boolean bSort)
    {
        // Clauses follow a fixed order: search conditions, excluded ids, selectors, then the
        // caller's id list. After those come the term id list and, only when neither list was
        // given, the where-in sub-query. Last are the ExcludeFromSearch hook, grouping, the
        // optional sort and paging. Each later clause checks the text for WHERE to choose between
        // WHERE and AND.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

        JoinSpecifiedTables(fieldNameList, searchQuery, false);

        Integer[] includeTermCount = new Integer[1];
      	WhereSearchFindExclude(includeTermList, exactTermList, excludeTermList, fieldNameList, bLimitWordRestrict, includeTermCount, searchQuery);
      	// includeTermCount shows whether WhereSearchFindExclude wrote a WHERE, so excluded ids
      	// open one only when it did not; an empty exclude list writes nothing.
      	if ((includeTermCount[0].intValue() > 0) || (excludeIdList.size() > 0))
	        WhereNotIn(searchQuery, excludeIdList, includeTermCount[0].intValue() == 0, tablePrimaryKey);

    	if (bUseSelectors && !SelectorsEmpty()) {
	    	if (searchQuery[0].contains("WHERE"))
				searchQuery[0] += " AND ";
			else
				searchQuery[0] += " WHERE ";
	        WhereSelectors(searchQuery, false);
    	}

        if (inQueryIdList != null) {
	      	// An empty but non-null id list adds IN (), which matches no row, so an empty
	      	// restriction yields no results rather than no restriction.
	      	if (inQueryIdList.size() == 0) {
	      		if (searchQuery[0].contains("WHERE"))
					searchQuery[0] += " AND a." + tablePrimaryKey + " IN () ";
	      		else
					searchQuery[0] += " WHERE a." + tablePrimaryKey + " IN () ";
	      	} else {
		      	// When whereInQuery is set, WhereIn uses it in place of this list.
		      	if (searchQuery[0].contains("WHERE"))
			        WhereIn(searchQuery, inQueryIdList, false);
		      	else
			        WhereIn(searchQuery, inQueryIdList, true);
	      	}
        }

		if (inTermList != null) {
			if (searchQuery[0].contains("WHERE"))
        	    WhereIn(searchQuery, inTermList, false);
	      	else
	            WhereIn(searchQuery, inTermList, true);
		}

		if (inQueryIdList == null && inTermList == null && whereInQuery.length() > 0) {
			if (searchQuery[0].contains("WHERE"))
				WhereIn(searchQuery, whereInQuery, false, null);
			else
				WhereIn(searchQuery, whereInQuery, true, null);
		}
		
		// Hook for subclasses to append their own clauses; it writes nothing here.
		ExcludeFromSearch(searchQuery);

        GroupBy(searchQuery);
        if (bSort)
            OrderBy(searchQuery);
        // A limit of -1 means no paging; any other value also writes the OFFSET.
        if (limit != -1) {
            Limit(searchQuery, limit);
            Offset(searchQuery, offset);
       	}

        return searchQuery[0];
    }


    String BuildSearchQuery(String[] fieldNames, String[] searchTerms)
    {
        // fieldNames and searchTerms must be non-empty, because element 0 of each is logged.
        LogUtil.sql(TAG, "BuildSearchQuery(" + fieldNames[0] + "," + searchTerms[0] + "...)\n");
        searchQuery[0] = "";

        SelectAll(searchQuery, "");
        FromAll(searchQuery);
        WhereSearch(fieldNames, searchTerms, searchQuery);
        GroupBy(searchQuery);

        return searchQuery[0];
    }

    String BuildDateTimeSearchQueryForIds(String fieldName, String date, String startTimeField, String startTime, String endTimeField, String endTime, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildDateTimeSearchQuery(" + date + "," + startTimeField + "," + startTime + "," + endTimeField + "," + endTime + ")");
        // Keys of selector-joined records inside the time window on the given date; selectors and
        // then where-in ids are ANDed on.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

       	WhereTimeBetween(startTimeField, startTime, endTimeField, endTime, searchQuery);
       	searchQuery[0] += " AND ";
		searchQuery[0] += GetTableAliasFromFieldName(fieldName);
		searchQuery[0] += ".";
		searchQuery[0] += fieldName;
		searchQuery[0] += "='";
		searchQuery[0] += date;
		searchQuery[0] += "' ";
       	if (bUseSelectors && !SelectorsEmpty()) {
			searchQuery[0] += " AND ";
        	WhereSelectors(searchQuery, false);
       	}

    	WhereIn(searchQuery, false);

        GroupBy(searchQuery);

        return searchQuery[0];
    }
    String BuildTimeSearchQueryForIds(String fieldName, String date, String startTimeField, String startTime, String endTimeField, String endTime, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildTimeSearchQuery(" + startTimeField + "," + startTime + "," + endTimeField + "," + endTime + ")");
        // Same kind of result as BuildDateTimeSearchQueryForIds, but the selectors come before the
        // date match.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

       	WhereTimeBetween(startTimeField, startTime, endTimeField, endTime, searchQuery);
       	if (bUseSelectors) {
			searchQuery[0] += " AND ";
        	WhereSelectors(searchQuery, false);
       	}

		searchQuery[0] += " AND ";
		searchQuery[0] += GetTableAliasFromFieldName(fieldName);
		searchQuery[0] += ".";
		searchQuery[0] += fieldName;
		searchQuery[0] += "='";
		searchQuery[0] += date;
		searchQuery[0] += "'";

    	WhereIn(searchQuery, false);

        GroupBy(searchQuery);

        return searchQuery[0];
    }

    String BuildTimeSearchQueryForIds(String startTimeField, String startTime, String endTimeField, String endTime, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildTimeSearchQuery(" + startTimeField + "," + startTime + "," + endTimeField + "," + endTime + ")");
        // Keys of records inside the time window, with no date restriction.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

       	WhereTimeBetween(startTimeField, startTime, endTimeField, endTime, searchQuery);
       	if (bUseSelectors) {
			searchQuery[0] += " AND ";
        	WhereSelectors(searchQuery, false);
       	}

    	WhereIn(searchQuery, false);

        GroupBy(searchQuery);

        return searchQuery[0];
    }

    String BuildInTimeSearchQueryForIds(String startTimeField, String endTimeField, String time, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildTimeSearchQuery(" + startTimeField + "," + endTimeField + "," + time + ")");
        // Keys of records whose span contains time.
        searchQuery[0] = "SELECT a.";
        searchQuery[0] += tablePrimaryKey;
        searchQuery[0] += " ";

        FromSelected(searchQuery);

       	WhereInTime(startTimeField, endTimeField, time, searchQuery);
       	if (bUseSelectors) {
			searchQuery[0] += " AND ";
        	WhereSelectors(searchQuery, false);
       	}

    	WhereIn(searchQuery, false);

        GroupBy(searchQuery);

        return searchQuery[0];
    }

    String BuildTimeSearchQuery(String fieldName, String date, String startTimeField, String startTime, String endTimeField, String endTime, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildTimeSearchQuery(" + startTimeField + "," + startTime + "," + endTimeField + "," + endTime + ")");
        // Full rows inside the window on date, always ANDed with where-in ids. In the selector
        // branch SelectorsEmpty has just been found false, so the AND form of WhereIn is taken.
        SelectAll(searchQuery, "");
        FromAll(searchQuery);
       	WhereTimeBetween(startTimeField, startTime, endTimeField, endTime, searchQuery);
       	searchQuery[0] += " AND ";
		searchQuery[0] += GetTableAliasFromFieldName(fieldName);
		searchQuery[0] += ".";
		searchQuery[0] += fieldName;
		searchQuery[0] += "='";
		searchQuery[0] += date;
		searchQuery[0] += "'";
       	if (bUseSelectors && !SelectorsEmpty()) {
            searchQuery[0] += " AND ";
	        WhereSelectors(searchQuery, false);
    	    if (SelectorsEmpty())
		    	WhereIn(searchQuery, true);
		    else
		    	WhereIn(searchQuery, false);
        } else
	    	WhereIn(searchQuery, false);
        GroupBy(searchQuery);

        return searchQuery[0];
    }

	String BuildTimeConcurrentQuery(String fieldName, String date, String startTimeField, String startTime, String endTimeField, String endTime, boolean bUseSelectors)
    {
        LogUtil.sql(TAG, "BuildTimeConcurrentQuery(" + startTimeField + "," + startTime + "," + endTimeField + "," + endTime + ")");
        // Full rows overlapping the window on date, grouped per record.
        SelectAll(searchQuery, "");
        FromAll(searchQuery);
       	WhereTimeConcurrent(startTimeField, startTime, endTimeField, endTime, searchQuery);
       	searchQuery[0] += " AND ";
		searchQuery[0] += GetTableAliasFromFieldName(fieldName);
		searchQuery[0] += ".";
		searchQuery[0] += fieldName;
		searchQuery[0] += "='";
		searchQuery[0] += date;
		searchQuery[0] += "'";
       	if (bUseSelectors) {
            searchQuery[0] += " AND ";
	        WhereSelectors(searchQuery, false);
    	    if (SelectorsEmpty())
		    	WhereIn(searchQuery, true);
		    else
		    	WhereIn(searchQuery, false);
        } else
	    	WhereIn(searchQuery, false);
        GroupBy(searchQuery);
        LogUtil.sql(TAG, "BuildTimeConcurrentQuery( " + searchQuery[0] + " )");

        return searchQuery[0];
    }

	public boolean DataIndexExists()
	{
		boolean bExists = false;

		// Reads dataindex_status only until it reports "1". A positive answer is remembered for
		// the life of this object, and a negative one is asked again on every call.
		if (!bDataIndexExists) {
			String query = "SELECT status FROM dataindex_status";
			String status = epDatabase.GetValue(query);
			if (status.equals("1")) {
				bExists = true;
				bDataIndexExists = true;
			}
		} else
			bExists = true;

		return bExists;
	}

	public boolean WillRunDataIndexSearch(ArrayList<String> includeTermList, ArrayList<String> exactTerms, ArrayList<String> excludeTermList)
	{
		// Only include terms decide whether the data index search runs
		boolean bRun = false;

		// Exact and exclude terms do not affect the decision.
		if (DataIndexExists()) {
			if (includeTermList.size() > 0)
				bRun = true;
		}

		return bRun;
	}

	public int GetTableSearch(List<String> includeTermList,
							  List<String> exactTerms,
							  List<String> excludeTermList,
							  List<String> idList,
							  List<String> inQueryIdList,
							  List<String> inTermList,
							  List<String> fieldNameList, int limit, int offset, boolean bWordRestriction, boolean bUseSelectors, boolean bSort)
	{
        // idList supplies the ids to exclude and also receives the ids GetList finds; the return
        // value is its size afterwards. The query text is kept for GetTableSearchQuery.
        tableSearchQuery = BuildSearchFindExcludeQuery(includeTermList, exactTerms, excludeTermList, idList, inQueryIdList, inTermList, fieldNameList, limit, offset, bWordRestriction, bUseSelectors, bSort);

		epDatabase.GetList(tableSearchQuery, idList, false);
        LogUtil.sql(TAG, "GetTableSearch (Found " + idList.size() + "): " + tableSearchQuery);

		return idList.size();
	}

	public int GetTableSearch(String[] fieldName, String[] terms, String orderField, ArrayList<TableData> al)
	{
        // Terms are conditioned in the caller's array, which keeps the changed values.
        for (int i = 0; i < terms.length; i++)
            terms[i] = EPUtility.ConditionSearchTermForQuery(terms[i]);
        String query = BuildSearchQuery(fieldName, terms);
        return epDatabase.GetItemList(query, orderField, 0, al.size(), al);
	}

    public String GetTableSearchQuery()
    { return tableSearchQuery; }

	public int GetNumItemIdsFromSelector(String distinctFieldName, String idField, ArrayList<String> otherFields)
	{
        // Counts distinct primary keys from the selector query where the distinct field equals
        // idField, or lies in its range for the low##-##high form. It wraps a grouped key query in
        // COUNT(*).
        String[] query = new String[1];
		int count = 0;

        SelectCount(query);
        query[0] += " FROM (";
   		SelectorQuery(query, distinctFieldName, "", otherFields, EPTable_SelectType_e.EPTable_SelectType_Primary, true);
   		if (query[0].contains(" WHERE "))
	   		query[0] += " AND ";
   		else
	   		query[0] += " WHERE ";
        query[0] += GetTableAliasFromFieldName(distinctFieldName);
        query[0] += ".";
        query[0] += distinctFieldName;

       	BuildEqOrRange(distinctFieldName, idField, query);

		query[0] += "GROUP BY ";
    	query[0] += GetTableAliasFromFieldName(distinctFieldName);
    	query[0] += ".";
    	query[0] += this.tablePrimaryKey;
 		query[0] += ") AS cnt ";

   		count = epDatabase.GetNumItems(query[0]);

		return count;
	}

	public int getCountForField(String selectorField, String value)
	{
   		// Counts distinct primary keys that match the selectors, the where-in ids, or field =
   		// value. No parentheses group the selector conditions, so SQL's AND-before-OR precedence
   		// applies, as in "s1 AND s2 OR a.pk IN (...) OR f = v".
   		String[] query = {""};

   		SelectDistinctField(tablePrimaryKey, query, null);
       	FromAll(query);
        boolean bWhere = WhereSelectors(query, true, null);
        if (bWhere)
            WhereIn(query, whereInList, false, null, true);
        else
            WhereIn(query, whereInList, true, null, true);

        if (query[0].contains(" WHERE "))
        	query[0] += " OR ";
  		else
	   		query[0] += " WHERE ";
        query[0] += GetTableAliasFromFieldName(selectorField);
        query[0] += ".";
        query[0] += selectorField;

       	BuildEqOrRange(selectorField, value, query);

        query[0] = "SELECT COUNT(*) FROM (" + query[0] + ") AS cnt";

        return epDatabase.GetNumItems(query[0]);
	}

	public int GetItemIdsFromSearch(String searchTerm, ArrayList<String> fieldNameList, ArrayList<String> idList)
	{
    	int count = 0;

        // An empty term returns 0 without querying or touching idList.
        if (searchTerm.equals(""))
            return count;

        // Matches the conditioned term anywhere in any listed field, narrowed by selectors and
        // where-in ids and ordered by tableOrderField; the count is idList's size after GetList.
        searchTerm = EPUtility.ConditionSearchTermForQuery(searchTerm);

    	String[] query = {""};

       	SelectId(tablePrimaryKey, query);

       	FromSelected(query);

    	query[0] += " WHERE (";
    	for (int i = 0; i < fieldNameList.size(); i++) {
       		if (i != 0)
       			query[0] += " OR ";
       		query[0] += GetTableAliasFromFieldName(fieldNameList.get(i));
       		query[0] += ".";
       		query[0] += fieldNameList.get(i);
       		query[0] += " like '%";
			query[0] += searchTerm;
       		query[0] += "%'";
       	}
    	query[0] += ") ";

		if (!SelectorsEmpty()) {
			query[0] += " AND ";
	       	WhereSelectors(query, false);
		}

    	WhereIn(query, false);

		OrderBy(query);

		LogUtil.sql(TAG, "" + query[0]);

       	epDatabase.GetList(query[0], idList);

       	count = idList.size();

        return count;
	}

	TableData GetCachedTableData(String query, String orderByField, ArrayList<TableData> al, int index, int[] lower, int[] upper, int maxRows)
    {
      	// Serves row index from a window of maxRows rows held in al, fetching a new window when
      	// index falls outside lower to upper. Windows start at multiples of maxRows. Example:
      	// maxRows 50, cache 0 to 50, index 120; lower becomes 100, rows from 100 are fetched,
      	// upper becomes 100 plus the count, and al.get(20) is returned.
      	TableData tableData = null;
      	 // First time called
		int nUpper = upper[0];
		int nLower = lower[0];
      	// Both bounds at zero mean an empty cache. The first fetch starts at row 0, so index must
      	// be below the number of rows it returns.
      	if ((nUpper == nLower) && (nUpper == 0)) {
        	upper[0] = epDatabase.GetItemList(query, orderByField, nUpper, maxRows, al);
        	tableData = al.get(index);
      	}
      	// Index is within current cached range
      	else if ((index < nUpper) && (index >= nLower))
            tableData = al.get(index - nLower);
      	// Index is above cached range
      	else if (index >= nUpper) {
          	lower[0] = (index / maxRows) * maxRows;
        	int count = epDatabase.GetItemList(query, orderByField, lower[0], maxRows, al);
        	upper[0] = lower[0] + count;
			tableData = al.get(index - lower[0]);
      	// Index is below cached range
      	} else if (index < nLower) {
       		lower[0] = (index / maxRows) * maxRows;
			int count;
			// A negative index is clamped to the window at row 0.
			if (index >= 0)
				count = epDatabase.GetItemList(query, orderByField, lower[0], maxRows, al);
			else {
				lower[0] = 0;
				count = epDatabase.GetItemList(query, orderByField, lower[0], maxRows, al);
			}
			upper[0] = lower[0] + count;
			tableData = al.get(index - lower[0]);
      	}

      	return tableData;
   	}

   	TableData GetSearchTableData(int index, String[] fieldName, String[] searchTerms, String orderByField)
    {
       // The cached window is keyed only by position, not by query, so ClearTableSearchData must
       // run when the terms change, or rows from the earlier search are returned.
       TableData tableData = null;

       String query = BuildSearchQuery(fieldName, searchTerms);
        LogUtil.sql(TAG, "GetSearchTableData(" + index + ") Query: " + query);
       tableData = GetCachedTableData(query, orderByField, searchTableDataList, index, searchLower, searchUpper, searchMaxRowsToStore);

       return tableData;
    }

	public int GetExactTableSearch(ArrayList<String> fieldNameList, ArrayList<String> termList, ArrayList<String> fileIdList, int limit, int offset)
	{
		// Exact-match ids go into fileIdList, and the return is its size afterwards.
		String query = BuildExactTableSearchQuery(fieldNameList, termList, limit, offset);
		epDatabase.GetList(query, fileIdList, false);

		return fileIdList.size();
	}

	public boolean GetTableDataMainOnly(String id, TableData tableData)
	{
		// Returns false when id or the database is null; otherwise fills only the primary row,
		// with no related values.
		boolean bSucceeded = false;

		if ((id == null) || (epDatabase == null))
			bSucceeded = false;
		else
		{
       		String query = BuildQueryForIdMainOnly(id);
			bSucceeded = epDatabase.GetItem(query, tableData);
		}

		return bSucceeded;
	}

    public boolean GetTableData(String id, TableData tableData)
    { return GetTableData(id, tableData, false); }

    public boolean GetTableData(String id, TableData tableData, boolean bOrderByFields)
    {
        // With bOrderByFields, related values are then replaced by OrderByOrderByFields' sorted
        // lists, and success depends on that step as well.
        boolean bSucceeded = false;

        if ((id == null) || (epDatabase == null))
            bSucceeded = false;
        else
        {
            String query = BuildQueryForId(id);
            if (epDatabase.GetItem(query, tableData)) {
                if (bOrderByFields)
                    bSucceeded = OrderByOrderByFields(id, tableData);
                else
                    bSucceeded = true;
            }
        }

        return bSucceeded;
    }

    public boolean GetTableData(String id, TableData tableData, ArrayList<String> fieldNames)
    {
        boolean bSucceeded = false;

        if ((id == null) || (epDatabase == null))
            bSucceeded = false;
        else
        {
            // Fails before querying if any requested field is not a linking field of some table;
            // the list then grows by From's insert.
            for (String field : fieldNames) {
                if (!tablePrimaryDataFieldList.contains(field)) {
                    bSucceeded = false;
                    return bSucceeded;
                }
            }
            String query = BuildQueryForId(id, fieldNames);
            if (epDatabase.GetItem(query, tableData))
                bSucceeded = true;
        }

        return bSucceeded;
    }

    boolean OrderByOrderByFields(String id, TableData tableData)
    {
        // For each table with an order-by field, queries that table's values for id sorted by that
        // field and stores them comma-joined, replacing the GROUP_CONCAT value; ["x","y"] becomes
        // "x,y". Stops at the first field tableData refuses, and a failed list query leaves that
        // field as it was.
        boolean bSucceeded = true;

        //  For each table with an order by field, set its field to the values
        //      of that table sorted by the order by field

        for (int i = 0; i < tableOrderByFieldList.size(); i++) {
            if (!tableOrderByFieldList.get(i).equals("")) {
                // The related table is aliased a here and filtered on the primary linking field,
                // so it must carry that column.
                String query = "SELECT a.";
                query += tablePrimaryDataFieldList.get(i);
                query += " FROM ";
                query += tableNameList.get(i);
                query += " a";
                query += " WHERE ";
                query += "a.";
                query += tablePrimaryDataFieldList.get(0);
                query += "='";
                query += id;
                query += "'";
                query += " GROUP BY ";
                query += "a.";
                query += tablePrimaryDataFieldList.get(i);
                query += " ORDER BY ";
                query += "a.";
                query += tableOrderByFieldList.get(i);

                ArrayList<String> valueList = new ArrayList<String>();
                if (epDatabase.GetList(query, valueList)) {
                    String value = "";
                    Iterator<String> listIterator = valueList.iterator();
                    while (listIterator.hasNext()) {
                        if (value != "") {
                            value += ",";
                        }
                        value += listIterator.next();
                    }
                    if (!tableData.Set(tablePrimaryDataFieldList.get(i), value)) {
                        bSucceeded = false;
                        break;
                    }
                }
            }
        }

        return bSucceeded;
    }

	public boolean clearTableData()
	{
		// Zeroing both bounds makes the next GetCachedTableData call fetch from row 0.
		lower[0] = 0;
		upper[0] = 0;

		return true;
	}

	boolean ClearTableSearchData()
	{
		searchLower[0] = 0;
		searchUpper[0] = 0;

		return true;
	}

    public ArrayList<String> GetValueList(String timeField)
    {
        // Distinct values under the current selectors, without applying where-in ids.
        return getValueListFromCurrentSelectors(timeField, null, false);
    }
    
	public ArrayList<String> getValueListFromCurrentSelectors(String distinctFieldName)
	{
		return getValueListFromCurrentSelectors(distinctFieldName, null, true);
	}
	
	public ArrayList<String> getValueListFromCurrentSelectors(String distinctFieldName, ArrayList<String> otherFieldNames)
	{
		return getValueListFromCurrentSelectors(distinctFieldName, otherFieldNames, true);
	}
	
    public ArrayList<String> getValueListFromCurrentSelectors(String distinctFieldName, ArrayList<String> otherFieldNames, boolean bWhereRestrict)
    {
       	// The query text is the cache key, so identical text returns valueList without a fetch.
       	// The same list object is returned every time and passed to GetList again, so callers
       	// should copy it before keeping it across calls.
       	String query = BuildSelectorQuery(distinctFieldName, otherFieldNames, bWhereRestrict);
		if (!this.valueListQuery.equals(query)) {
			this.valueListQuery = query;
			epDatabase.GetList(query, valueList);
		}
               
        return valueList;
    }

	public ArrayList<String> getValueListFromCurrentSelectors(String distinctFieldName, String transform, ArrayList<String> otherFieldNames, String orderField) 
	{
       	String query = BuildSelectorQuery(distinctFieldName, transform, otherFieldNames, orderField, true);
		if (!this.valueListQuery.equals(query)) {
			epDatabase.GetList(query, valueList);
			this.valueListQuery = query;
		}

       	return valueList;
	}

	ArrayList<String> GetDistinctValueList(String distinctFieldName, String transform)
	{
		// The key is recorded only after a successful fetch, so a failed one is retried on the
		// next call. List and key are shared with the ascending form, so alternating the two
		// refetches each time.
		String query = BuildDistinctFieldQuery(distinctFieldName, transform);
		if (!distinctValueListQuery[0].equals(query)) {
			if (epDatabase.GetList(query, distinctValueList))
				distinctValueListQuery[0] = query;
		}

		return distinctValueList;
	}
	ArrayList<String> GetDistinctValueListAsc(String distinctFieldName, String transform)
	{
		String query = BuildDistinctFieldQueryAsc(distinctFieldName, transform);
		if (!distinctValueListQuery[0].equals(query)) {
			if (epDatabase.GetList(query, distinctValueList))
				distinctValueListQuery[0] = query;
		}

		return distinctValueList;
	}

	public boolean GetValueListForId(String fieldname, String id, ArrayList<String> alTimes)
    {
       	// Reads the field from its own table where the unqualified primary key equals id; no
       	// joins, selectors or grouping.
       	String query = "SELECT " + fieldname;
        query += " FROM ";
        query += GetTableNameFromFieldName(fieldname);
        query += " WHERE ";
        query += tablePrimaryKey;
        query += " = '";
		query += id;
        query += "' ";

		return epDatabase.GetList(query, alTimes);
    }

    public ArrayList<String> GetDistinctValueList(String distinctFieldName)
    { return GetDistinctValueList(distinctFieldName, ""); }

    public ArrayList<String> GetDistinctValueListAsc(String distinctFieldName)
    { return GetDistinctValueListAsc(distinctFieldName, ""); }

	public ArrayList<String> GetTableSearchFields()
	{ return this.tableSearchFields; }

	public ArrayList<String> GetTableQuickSearchFields()
	{ return this.tableQuickSearchFields; }

	public ArrayList<String> GetTablePrioritySearchFields()
	{ return this.tablePrioritySearchFields; }

   	public String GetTitleFromData(TableData tableData)
   	{
       	// The base version has no title to give and returns an empty string; subclasses can
       	// override it.
       	return "";
   	}

   	public void GetWhereIn(ArrayList<String> ids)
   	{
   	}

	public List<String> getIdList(String query)
	{
    	// Reuses idList when query equals the last one. Otherwise it builds a fresh list from
    	// column 0 of a cursor, so lists returned earlier keep their contents. A null cursor
    	// leaves an empty list. Elapsed time is logged in whole milliseconds; 2,400,000 ns logs
    	// 2ms.
    	if (!lastIdQuery.equals(query)) {
			long start = System.nanoTime();
			idList = new ArrayList<String>();
			Cursor cursor = epDatabase.GetCursor(query);
			if (cursor != null) {
				while (cursor.moveToNext()) {
			        idList.add(cursor.getString(0));
				}
				cursor.close();
			}
			long elapsed = System.nanoTime() - start;
			LogUtil.sql(TAG, "getIdList(" + elapsed / 1000000 + "ms): " + query);
			lastIdQuery = query;
    	}
        return idList;
	}

   	protected void ExcludeFromSearch(String[] query)
   	{
   	}

    public String GetFullNameFromFieldItem(String tableName, String item)
    {
        // The base version returns the item unchanged.
        return item;
    }

    
}
