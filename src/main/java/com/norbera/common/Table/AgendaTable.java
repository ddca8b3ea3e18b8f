/*
 * Gives the agenda (session) table its schema settings and builds the SQL, by string
 * concatenation, for session lookups, time searches, day lists and map-region queries, which run
 * through the inherited epDatabase. The constructor fills the inherited search, filter, table and
 * field lists, preallocates row objects and turns filters stored in the user profile into
 * selectors. Most queries pull each session's related ids from the index tables with correlated
 * GROUP_CONCAT subselects, so one row comes back per session. The selector set is shared state:
 * AddSelector calls made here persist into later queries, and the WhereSelectors override writes
 * the agenda-specific extended modes before handing the normal selectors to the base class.
 */
package com.norbera.common.Table;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.LocationRegion;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SelectorSet;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class AgendaTable extends EPTable {

	/**
	 * Calls the base constructor before filling any inherited list. Every field added further down
	 * pushes exactly one entry onto each of four parallel lists, so index i describes the same
	 * field in all of them. A new field must add to all four together.
	 */
	protected AgendaTable(NorbeRaDatabase epdb, String tablename) { 
		super(epdb, tablename);
		
		precedingSearchChar.add("-");
		precedingSearchChar.add("[");
		precedingSearchChar.add("(");
		precedingSearchChar.add("/");
		precedingSearchChar.add(">");
				
		// sessionid is the key that GetIdListBlankLast selects and that GetIndexList filters on;
		// date then start give the default ordering.
		tablePrimaryKey = "sessionid";
		tableSearchField = "title";
		tableOrderField = "date";
		tableOrderField2 = "start";
		
		tableQuickSearchFields.add("title");
		
		tablePrioritySearchFields.add("title");
		
		tableSearchFields.add("title");
		tableSearchFields.add("description");
		// The same version check gates the summary search field, the summary index table, the
		// summary field entry and every summary subselect, so all of them appear or are absent
		// together.
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6")) {//determine if current app requires summary
			tableSearchFields.add("summary");
		}
		tableSearchFields.add("sessnum");
		tableSearchFields.add("location");

		// Fields that selectors may filter on; the metaid and categoryid entries match the profile
		// filters restored at the end of the constructor.
		tableFilterableFieldList.add("date");
		tableFilterableFieldList.add("parent");
		tableFilterableFieldList.add("categoryid");
		tableFilterableFieldList.add("metaid1");
		tableFilterableFieldList.add("metaid2");
		tableFilterableFieldList.add("metaid3");
		tableFilterableFieldList.add("metaid4");
		tableFilterableFieldList.add("time");

		// Create other table names associated with this table type
		AddTable("agenda");
		// Registration order matters: GetIdListBlankLast builds its FROM clause from
		// tableNameList.get(0), so "agenda" has to stay the first table added.
		AddTable("agenda_category_index");
		AddTable("agenda_exhibitor_index");
		AddTable("agenda_media_index");
		AddTable("agenda_speaker_index");
		AddTable("agenda_metadata1_index");
		AddTable("agenda_metadata2_index");
		AddTable("agenda_metadata3_index");
		AddTable("agenda_metadata4_index");
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6")) {//determine if current app requires summary
			AddTable("agenda_summary_index");
		}
		AddTable("agenda");
		AddTable("agenda_recommend_index");
		AddTable("agenda_recommend_index");
		
		// Data fields with their alternate names, order fields and sub-select flags
		tablePrimaryDataFieldList.add("sessionid");
		// An empty alternate name keeps the column under its own name; an empty order field leaves
		// the field without a position ordering.
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);
		
		tablePrimaryDataFieldList.add("categoryid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);
		
		tablePrimaryDataFieldList.add("orgid");
		tableAlternateNameFieldList.add("");
		// The exhibitor, media and speaker ids carry "position" as their order field, unlike the
		// category and metadata ids.
		tableOrderByFieldList.add("position");
		tableFieldSubSelect.add(false);
		
		tablePrimaryDataFieldList.add("mediaid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("position");
		tableFieldSubSelect.add(false);
		
		tablePrimaryDataFieldList.add("personid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("position");
		tableFieldSubSelect.add(false);
		
		tablePrimaryDataFieldList.add("metaid1");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);

		tablePrimaryDataFieldList.add("metaid2");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);

		tablePrimaryDataFieldList.add("metaid3");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);

		tablePrimaryDataFieldList.add("metaid4");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);
		
		// All four list additions sit inside the version check, so the parallel lists stay the
		// same length whichever way the check goes.
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6")) {//determine if current app requires summary
			tablePrimaryDataFieldList.add("summary");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			tableFieldSubSelect.add(false);
		}
		
		tablePrimaryDataFieldList.add("parent");
		// The alternate name "children" matches the alias of the subselect that gathers child
		// session ids (parent = a.sessionid) in the query builders below.
		tableAlternateNameFieldList.add("children");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);

		tablePrimaryDataFieldList.add("sessionid2");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(false);

		tablePrimaryDataFieldList.add("position");
		// This is the only field flagged as a sub-select, and its alternate name matches the
		// recposition column built from agenda_recommend_index.
		tableAlternateNameFieldList.add("recposition");
		tableOrderByFieldList.add("");
		tableFieldSubSelect.add(true);
		
		// Fills the row lists with empty AgendaData objects up front, so callers that use a list's
		// size as the row limit get the configured maximum.
		for (int i = 0; i < maxRowsToStore; i++) { 
			tableDataList.add(new AgendaData());
		}
		for (int i = 0; i < searchMaxRowsToStore; i++) {  
			searchTableDataList.add(new AgendaData());
		}

		// contains() does a substring test, so a define listing several fields restores each of
		// them. For example "metaid2,categoryid" runs only the metaid2 and categoryid blocks. Each
		// block turns a profile item with oper "store" and a non-empty value into a selector; a
		// missing item, another oper or an empty value adds nothing.
		String agendaFilteredField = App.data().getDefine("EP_SESSION_FILTER_URN");
		if (agendaFilteredField.contains("metaid1"))
		{
			UserProfileItem profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid1", "0");
			if (profileItem != null && profileItem.GetOper().equals("store"))
			{
				String itemVal = profileItem.GetVal();
				if (!itemVal.equals(""))
				{
					AddSelector("metaid1", itemVal);
				}
			}
		}
		if (agendaFilteredField.contains("metaid2"))
		{
			UserProfileItem profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid2", "0");
			if (profileItem != null && profileItem.GetOper().equals("store"))
			{
				String itemVal = profileItem.GetVal();
				if (!itemVal.equals(""))
				{
					AddSelector("metaid2", itemVal);
				}
			}
		}
		if (agendaFilteredField.contains("metaid3"))
		{
			UserProfileItem profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid3", "0");
			if (profileItem != null && profileItem.GetOper().equals("store"))
			{
				String itemVal = profileItem.GetVal();
				if (!itemVal.equals(""))
				{
					AddSelector("metaid3", itemVal);
				}
			}
		}
		if (agendaFilteredField.contains("metaid4"))
		{
			UserProfileItem profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "metaid4", "0");
			if (profileItem != null && profileItem.GetOper().equals("store"))
			{
				String itemVal = profileItem.GetVal();
				if (!itemVal.equals(""))
				{
					AddSelector("metaid4", itemVal);
				}
			}
		}
		if (agendaFilteredField.contains("categoryid"))
		{
			UserProfileItem profileItem = App.data().getUserProfile().GetItem("agenda", "filter", "categoryid", "0");
			if (profileItem != null && profileItem.GetOper().equals("store"))
			{
				String itemVal = profileItem.GetVal();
				if (!itemVal.equals("")) {
					AddSelector("categoryid", itemVal);
				}
			}
		}
		// Always runs, after any restored filters, with an empty value. Elsewhere in this class
		// top-level sessions are the ones matched by a.parent=''.
		AddSelector("parent", "");  

	}

	
	/**
	 * Returns the same row type that the constructor preallocates.
	 */
	public TableData createDataObject() {
	    return new AgendaData();
	}	

	// Select a specific subset of sessions that allow "blank" values at the end of the list
	public ArrayList<String> GetIdListBlankLast(String primaryOrderField, String secondaryOrderField, String thirdOrderField) {
		
		//Get command
		String[] query = new String[1];
		
		//Build select from from where
		query[0] = "SELECT a.";
		// The key is qualified with alias a, so the FROM built next has to alias the main table as
		// a.
		query[0] += tablePrimaryKey;
		query[0] += " ";
		
		From(tableNameList.get(0), query);
		
		//Build selector & category query
		SelectorSet selectors = getCurrentSelectorSet();
		// The selected key plus every selector field decides which tables get joined. categoryid
		// is added when no selector names it, because the ORDER BY below reads the category
		// table's position column.
		ArrayList<String> fieldList = new ArrayList<String>();
		fieldList.add(tablePrimaryKey);
	
		Boolean hasCategoryField = false;
		for (int i = 0; i < selectors.Num(); i++)
		{
			String field = selectors.GetField(i);
			fieldList.add(field);
			if (field.equals("categoryid")) {
				hasCategoryField = true;
			}
		}
		
		if (hasCategoryField == false) {
			fieldList.add("categoryid");
		}
		
		JoinSpecifiedTables(fieldList, query, false);
		
		//Is Selector or Searching?
		if (!SelectorsEmpty())
		{
			// Both branches finish with WhereIn(query, false). The selector clauses come first
			// only when selectors exist, and they are written in sub-select mode (true).
			WhereSelectors(query, true);
			WhereIn(query, false);
		}
		else
		{
			WhereIn(query, false);
		}

		//Group By
		GroupBy(query);

		// Add the ORDER BY statement
		query[0] += " ORDER BY UPPER(";
		// Each text field is wrapped in UPPER for case-insensitive ordering, with category
		// position as the second key. For example, with fields date, start and title the keys run
		// UPPER(date), category position, UPPER(start), UPPER(title), UPPER(parent), each
		// qualified by the alias resolved for that field.
		query[0] += GetTableAliasFromFieldName(primaryOrderField) + "." + primaryOrderField;
		query[0] += ")";

		query[0] += "," + GetTableAliasFromFieldName("categoryid") + ".position";

		query[0] += ",UPPER(" + GetTableAliasFromFieldName(secondaryOrderField) + "." + secondaryOrderField;
		query[0] += ")";

		query[0] += ",UPPER(" + GetTableAliasFromFieldName(thirdOrderField) + "." + thirdOrderField;
		query[0] += ")";

		query[0] += ",UPPER(" + GetTableAliasFromFieldName("parent") + "." + "parent" + ")";

		// Execute the query only if it's not the same query we used last time
		if (query[0].equals(lastIdQuery) == false) 
		{
			lastIdQuery = query[0];			
			idList.clear();
			
			epDatabase.GetList(query[0], idList, true);
		}
		return idList;
	}

	// Get the number of agenda days
	public int GetNumDays() {
		// Counts distinct date values, including a blank date if one exists; GetNumDays2 leaves
		// that blank out.
		return GetDistinctValueList("date").size();
	}
	
	// Get the agenda days
	public ArrayList<String> GetDays() {
		return GetDistinctValueList("date");
	}


	/**
	 * Reads the ascending distinct dates. An index at or past the end, or a null list, returns ""
	 * rather than throwing.
	 */
	public String GetDayDate(int i) {
		ArrayList<String> namesTable = GetDistinctValueListAsc("date");
		if (namesTable != null) {
			if ((i<namesTable.size()) && (namesTable.size()>0)) {
				return namesTable.get(i);
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	// Get the number of days that are not blank
	public int GetNumDays2() {
		// Only a blank in the first position is dropped. For example ["", "D1", "D2"] gives 2,
		// while a blank sorted anywhere else would still be counted.
		ArrayList<String> namesTable = GetDistinctValueList("date");
		if (namesTable.size()>0)
		{
			if (namesTable.get(0).isEmpty())
			{
				namesTable.remove(0);
			}
		}
		return namesTable.size();
	}

	// Get the day text, skipping a blank day
	public String GetDayDate2(int i) {
		// After dropping a leading blank the indexes shift by one: for ["", "D1", "D2"], i = 0
		// returns "D1". This list is ascending while GetNumDays2 uses GetDistinctValueList. The
		// count and the lookup agree when the blank comes first in both.
		ArrayList<String> namesTable = GetDistinctValueListAsc("date");
		if (namesTable != null)
		{
			if (namesTable.size()>0)
			{
				if (namesTable.get(0).isEmpty())
				{
					namesTable.remove(0);
				}
				if ((i<namesTable.size()) && (namesTable.size()>0)) {
					return namesTable.get(i);
				} else {
					return "";
				}
			}
			else
			{
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * The GROUP_CONCAT over the category join folds every category row of the session into one
	 * comma-separated categoryid value, so GetItem receives a single row. The summary is joined
	 * only under the version check. Returns whatever GetItem reports.
	 */
	public boolean GetTableDataWithPrimaryAndCategory(String primaryId, TableData tableData) {
		boolean ret = false;
		String[] query = new String[1];
		query[0] = "SELECT a.*, ";
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6")) {//determine if current app requires summary
			query[0] += "c.summary, ";
		}
		
		query[0] += "GROUP_CONCAT(DISTINCT b.categoryid) AS categoryid ";
		
		query[0] += "FROM agenda a ";
		
		query[0] += "LEFT OUTER JOIN agenda_category_index b ON a.sessionid = b.sessionid ";
		
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6")) {//determine if current app requires summary
			query[0] += "LEFT OUTER JOIN agenda_summary_index c ON a.sessionid = c.sessionid ";
		}
		
		WhereId(primaryId, query);
		
		ret = epDatabase.GetItem(query[0], tableData);
		
		return ret;
	}

	// Takes an primary key field value and builds a SQL select statement for it
	public String BuildQueryForId(String primaryKey) { 
	
		String query = "SELECT a.*, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT categoryid) FROM agenda_category_index WHERE sessionid = a.sessionid) AS categoryid, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT orgid) FROM agenda_exhibitor_index WHERE sessionid = a.sessionid) AS orgid, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT mediaid) FROM agenda_media_index WHERE sessionid = a.sessionid) AS mediaid, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT personid) FROM agenda_speaker_index WHERE sessionid = a.sessionid) AS personid, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT metaid1) FROM agenda_metadata1_index WHERE sessionid = a.sessionid) AS metaid1, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT metaid2) FROM agenda_metadata2_index WHERE sessionid = a.sessionid) AS metaid2, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT metaid3) FROM agenda_metadata3_index WHERE sessionid = a.sessionid) AS metaid3, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT metaid4) FROM agenda_metadata4_index WHERE sessionid = a.sessionid) AS metaid4, ";
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6"))//determine if current app requires summary
			query += "(SELECT GROUP_CONCAT(DISTINCT summary) FROM agenda_summary_index WHERE sessionid = a.sessionid) AS summary, ";
	
		query += "(SELECT GROUP_CONCAT(DISTINCT sessionid) FROM agenda WHERE parent = a.sessionid) AS children, ";

		query += "(SELECT GROUP_CONCAT(DISTINCT sessionid2) FROM agenda_recommend_index WHERE sessionid = a.sessionid) AS sessionid2, ";

		// Unlike the other subselects, this one filters on the requested key itself instead of
		// a.sessionid. It gathers the recommendation positions without DISTINCT, so repeated
		// positions are kept.
		query += "(SELECT GROUP_CONCAT(position) FROM agenda_recommend_index WHERE sessionid = '" + escapeLiteral(primaryKey) + "') AS recposition ";

		query += "FROM agenda a ";
	
		query += "WHERE a.sessionid = '";
		query += escapeLiteral(primaryKey);
		query += "'";
	
		return query;
	}

	// Takes an foreign key field name as well as a comma separated list of values and returns a SQL select 
	// statement containing all foreign keys
	String BuildQueryForFieldValues(String keyField, String valueList, boolean subSelect) {
		String[] query = new String[1];
		query[0] = "SELECT ";
		query[0] += "a.*, ";
		
		query[0] += "(SELECT GROUP_CONCAT(DISTINCT categoryid) FROM agenda_category_index WHERE sessionid = a.sessionid) AS categoryid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT orgid) FROM agenda_exhibitor_index WHERE sessionid = a.sessionid) AS orgid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT mediaid) FROM agenda_media_index WHERE sessionid = a.sessionid) AS mediaid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT personid) FROM agenda_speaker_index WHERE sessionid = a.sessionid) AS personid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid1) FROM agenda_metadata1_index WHERE sessionid = a.sessionid) AS metaid1, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid2) FROM agenda_metadata2_index WHERE sessionid = a.sessionid) AS metaid2, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid3) FROM agenda_metadata3_index WHERE sessionid = a.sessionid) AS metaid3, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid4) FROM agenda_metadata4_index WHERE sessionid = a.sessionid) AS metaid4, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT sessionid) FROM agenda WHERE parent = a.sessionid) AS children, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT sessionid2) FROM agenda_recommend_index WHERE sessionid = a.sessionid) AS sessionid2, ";

		query[0] += "(SELECT GROUP_CONCAT(position) FROM agenda_recommend_index WHERE sessionid = '') AS recposition ";

		query[0] += "FROM agenda a ";
		query[0] += "WHERE a.sessionid IN (";
		query[0] += valueList;
		query[0] += ")";
		
		GroupBy(query);

		return query[0];
	}
	
	
	// Builds query to search for concurrent dates/times
	String BuildTimeConcurrentQuery(String dateField, String dateValue, String startField, String startValue, String stopField, String stopValue, boolean applySelectors) {

		// Logs the inputs first; the finished SQL is logged again just before returning.
		LogUtil.sql("AgendaTable", "BuildTimeConcurrentQuery(" + startField + "," +startValue  + "," + stopField + "," + stopValue + ")");

		// Writes into the inherited searchQuery member, replacing whatever an earlier build left
		// there. The returned string stays valid, but searchQuery[0] holds only the latest query.
		searchQuery[0] = "SELECT ";
		searchQuery[0] += "a.*, ";
		
		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT categoryid) FROM agenda_category_index WHERE sessionid = a.sessionid) AS categoryid, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT orgid) FROM agenda_exhibitor_index WHERE sessionid = a.sessionid) AS orgid, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT mediaid) FROM agenda_media_index WHERE sessionid = a.sessionid) AS mediaid, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT personid) FROM agenda_speaker_index WHERE sessionid = a.sessionid) AS personid, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid1) FROM agenda_metadata1_index WHERE sessionid = a.sessionid) AS metaid1, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid2) FROM agenda_metadata2_index WHERE sessionid = a.sessionid) AS metaid2, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid3) FROM agenda_metadata3_index WHERE sessionid = a.sessionid) AS metaid3, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid4) FROM agenda_metadata4_index WHERE sessionid = a.sessionid) AS metaid4, ";
		
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6"))//determine if current app requires summary
			searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT summary) FROM agenda_summary_index WHERE sessionid = a.sessionid) AS summary, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT sessionid) FROM agenda WHERE parent = a.sessionid) AS children, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(DISTINCT sessionid2) FROM agenda_recommend_index WHERE sessionid = a.sessionid) AS sessionid2, ";

		searchQuery[0] += "(SELECT GROUP_CONCAT(position) FROM agenda_recommend_index WHERE sessionid = '') AS recposition ";

		searchQuery[0] += "FROM agenda a ";

		// The date test is appended with a bare " AND ", so WhereTimeConcurrent must leave the
		// query ending in a completed WHERE condition.
		WhereTimeConcurrent(startField, startValue, stopField, stopValue, searchQuery);

		searchQuery[0] += " AND ";
		searchQuery[0] += GetTableAliasFromFieldName(dateField);
		searchQuery[0] += ".";
		searchQuery[0] += dateField;
		searchQuery[0] += "='";
		searchQuery[0] += escapeLiteral(dateValue);
		searchQuery[0] += "'";

		
		
		// With selectors applied, WhereIn gets true only when no selector clause was written.
		// Without them, WhereIn still runs with false, so the inherited id restriction is always
		// considered.
		if (applySelectors == true)
		{
			searchQuery[0] += " AND ";
			WhereSelectors(searchQuery, false);
			
		
			if (SelectorsEmpty()) {
				WhereIn(searchQuery, true);
			} else {
				WhereIn(searchQuery, false);
			}
		}
		else
		{
			WhereIn(searchQuery, false);
		}
		
		GroupBy(searchQuery);
		
		LogUtil.sql("AgendaTable", "BuildTimeConcurrentQuery( " + searchQuery[0] + " )");
	
		return searchQuery[0];
	}
	
	/**
	 * Selects the direct children of parentId with all related id columns. Existing selectors are
	 * applied whatever applySelectors says; that flag only controls the WhereIn restriction.
	 * Returns 0 when there is no database.
	 */
	public int GetSubSessionList(String parentId, String orderField, ArrayList<TableData> tableDataList, boolean applySelectors) {
	
		if (epDatabase==null) 
			return 0;
		
		String[] query = new String[1];
		query[0] = "SELECT a.*, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT categoryid) FROM agenda_category_index WHERE sessionid = a.sessionid) AS categoryid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT orgid) FROM agenda_exhibitor_index WHERE sessionid = a.sessionid) AS orgid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT mediaid) FROM agenda_media_index WHERE sessionid = a.sessionid) AS mediaid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT personid) FROM agenda_speaker_index WHERE sessionid = a.sessionid) AS personid, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid1) FROM agenda_metadata1_index WHERE sessionid = a.sessionid) AS metaid1, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid2) FROM agenda_metadata2_index WHERE sessionid = a.sessionid) AS metaid2, ";

		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid3) FROM agenda_metadata3_index WHERE sessionid = a.sessionid) AS metaid3, ";

		// metaid4 ends without a comma, and the optional summary column supplies its own leading
		// comma, so the column list is valid either way.
		query[0] += "(SELECT GROUP_CONCAT(DISTINCT metaid4) FROM agenda_metadata4_index WHERE sessionid = a.sessionid) AS metaid4 ";
		
		if (App.data().AppVersionGreaterThanOrEqualTo("9.3.6"))//determine if current app requires summary
			query[0] += ", (SELECT GROUP_CONCAT(DISTINCT summary) FROM agenda_summary_index WHERE sessionid = a.sessionid) AS summary ";

		query[0] += "FROM agenda a ";
		query[0] += "WHERE a.parent = '" + escapeLiteral(parentId) + "' ";
			
		if (!SelectorsEmpty())
		{
			query[0] += " AND ";
			WhereSelectors(query, false);

			if (applySelectors)
				WhereIn(query, false);
		}
		else
		{
			if (applySelectors)
				WhereIn(query, false);
		}
		

		GroupBy(query);

		// Sorts by start, then puts blank values of orderField after non-blank ones via the CASE
		// (1 for ''), then by orderField. For example, three children at the same start titled
		// "B", "" and "A" come out A, B, blank.
		query[0] += " ORDER BY a.start, CASE WHEN ";
		query[0] += GetTableAliasFromFieldName(orderField) + "." + orderField;
		query[0] += " = '' THEN 1 ELSE 0 END, ";
		query[0] += GetTableAliasFromFieldName(orderField) + "." + orderField;
		
		
		// The caller's list size is the row limit, so the list must already hold as many row
		// objects as rows wanted.
		return epDatabase.GetItemList(query[0], "", 0, tableDataList.size(), tableDataList);

	}
	
	// Search for concurrent dates/times
	public int SearchConcurrentTime(String dateValue, String startValue, String stopValue,  ArrayList <TableData> returnDataList, boolean applySelectors) {

		// Fixes the field names to date, start and stop, and orders results by start. Like
		// GetSubSessionList, returnDataList.size() caps the rows, and the result is 0 when there
		// is no database.
		if (epDatabase == null)
			return 0;
		
		String query = BuildTimeConcurrentQuery("date", dateValue, "start", startValue, "stop", stopValue, applySelectors);
		
		return epDatabase.GetItemList(query, "start", 0, returnDataList.size(), returnDataList);

	}


	public boolean SearchTimeIds(String dateTarget, String startCompare, String start, String orderField, String startLimit, String maxItems, ArrayList <String> returnIdList, boolean applySelectors)
	{
		if (epDatabase == null)
			return false;
		
		// The date selector is added to the shared selector set before the query is built and is
		// not removed afterwards, so it also affects later queries on this table.
		AddSelector("date", dateTarget);
		
		String query = BuildTimeSearchQueryForIds("start", startCompare, "start", start, applySelectors);
	
		return epDatabase.GetList(query, orderField, startLimit, maxItems, returnIdList, true);
	}

	// Like SearchTimeIds, but builds the query from both the start and stop fields
	public boolean SearchInTimeIds(String dateTarget, String start, String orderField, String startLimit, String maxItems, ArrayList <String> returnIdList, boolean applySelectors)
	{
		if (epDatabase == null)
			return false;
		
		// Same order as SearchTimeIds: the date selector goes in first and persists, then the id
		// query is built from the start and stop fields.
		AddSelector("date", dateTarget);
		
		String query = BuildInTimeSearchQueryForIds("start", "stop", start, applySelectors);
	
		return epDatabase.GetList(query, orderField, startLimit, maxItems, returnIdList, true);
	}
	
	public int SearchConcurrentTimeCount(String dateValue, String startValue, String stopValue) {
		// Defaults to applySelectors false.
		return SearchConcurrentTimeCount(dateValue, startValue, stopValue, false);
	}
	
	public int SearchConcurrentTimeCount(String dateValue, String startValue, String stopValue, boolean applySelectors) {

		if (epDatabase == null)
			return 0;
		
		// The date is added as a persisting selector before the count query is built; the result
		// is the row count reported by GetNumItems.
		AddSelector("date", dateValue);

		String query = BuildConcurrentTimeCountQuery("start", startValue, "stop", stopValue);

		return epDatabase.GetNumItems(query);
	}

	public boolean GetIndexList(String primaryKey, String indexField, ArrayList <String> returnIdList)
	{
		// The table comes from GetTableNameFromFieldName and is aliased a. For example, indexField
		// personid produces SELECT DISTINCT a.personid FROM <resolved table> a WHERE a.sessionid =
		// '<key>'.
		String query = "SELECT DISTINCT a." + indexField;
		query += " FROM ";
		query += GetTableNameFromFieldName(indexField);
		query += " a WHERE a.";
		query += tablePrimaryKey;
		query += " = '";
		query += escapeLiteral(primaryKey);
		query += "'";
		return epDatabase.GetList(query, returnIdList);
	}
	
	public int GetLocationsFromIds(ArrayList<String> ids,ArrayList<String> locationlist) {
	
		String[] query = new String[1];
		// setWhereIn stores the ids on the table object, and the WhereIn call below renders them.
		// The returned count is locationlist's size after GetList, so it includes anything already
		// in the list.
		setWhereIn(ids);//set where in ids
		query[0]="SELECT a.location FROM agenda a";		
		WhereIn(query,true);//build where in ids in query

		epDatabase.GetList(query[0], locationlist, false);
		
		return locationlist.size();
	}
	
	public int GetRegionItems(LocationRegion region, String mapName, ArrayList <String> idList, ArrayList <String> roomList) {
		
		
		// The bounds are inclusive on both axes. For example x = 10 and xLen = 5 keep mapx from 10
		// through 15. The WHERE tests columns of b, so sessions whose location has no maps row
		// drop out despite the outer join. Returns roomList's size.
		String query="SELECT a.sessionid,a.location FROM agenda a"+" LEFT OUTER JOIN maps b ON a.location=b.roomname ";
		query+=" WHERE b.mapx >= ";
		query+=region.x;
		query+=" AND b.mapx <= ";
		query+=(region.x+region.xLen);
		query+=" AND ";
		query+="b.mapy >= ";
		query+=(region.y);
		query+=" AND b.mapy <= ";
		query+=(region.y+region.yLen);
		query+=" AND b.mapname = '";
		query+=escapeLiteral(mapName);
		query+="' ORDER BY a.title";
		
		epDatabase.GetTwoLists(query, idList, roomList);
		
		return roomList.size();
	}
	
	
	public int GetLocationInfoFromRegionWhereIn (LocationRegion region,ArrayList<String> locationlist,ArrayList<String> articleid, ArrayList<String> pictureList, ArrayList<String> titleList, ArrayList<String> mapxList, ArrayList<String> mapyList, ArrayList<String> mapNameList, ArrayList<String> roomList) {

		String[] query = new String[1];
		query[0]="SELECT GROUP_CONCAT(DISTINCT a.sessionid), a.title, z.mapx, z.mapy, z.roomname, z.mapname ";
		
		// The column list names a and z, so FromAll must alias the main table as a; maps is joined
		// by room name as z.
		FromAll(query);
		query[0] += " LEFT OUTER JOIN maps z"+" ON z.roomname = a.location ";
		
		query[0] += " WHERE ";
		query[0] += "z.mapx >= ";
		query[0] += region.x;
		query[0] += " AND z.mapx <= ";
		query[0] += (region.x+region.xLen);
		query[0] += " AND ";
		query[0] += "z.mapy >= ";
		query[0] += region.y;
		query[0] += " AND z.mapy <= ";
		query[0] += (region.y+region.yLen);

		// locationlist must be non-null, while articleid may be null. When both are non-empty they
		// become two ANDed IN tests on a.sessionid, so an id must appear in both lists.
		if (locationlist.size()>0) {
			query[0] += " AND ";
			InSpecifiedField(query,locationlist,"a.sessionid");
		}
		if (articleid!=null) {
			if (articleid.size()>0) {
				query[0] += " AND ";
				InSpecifiedField(query,articleid,"a.sessionid");
			}
		}

		if (SelectorsEmpty() == false)
		{
			query[0] += " AND ";
			WhereSelectors(query, false);
		}
		
		// The map names form one AND condition on z.mapname, any of them matching.
		for (int i = 0; i < mapNameList.size(); i++) {

			// For example ["m1", "m2"] adds AND ( z.mapname = 'm1'  OR  z.mapname = 'm2' ), and an
			// empty list adds no map-name condition at all.
			query[0] += (i == 0) ? " AND (" : " OR ";
			query[0] += " z.mapname = '";
			query[0] += escapeLiteral(mapNameList.get(i));
			query[0] += "' ";
		}
		if (mapNameList.size() > 0)
			query[0] += ")";
		// Grouping by room gives one row per room with its session ids concatenated, and at most
		// 20 rooms come back.
		query[0] += " GROUP BY z.roomname LIMIT 20";
		
		return epDatabase.GetFiveLists(query[0],pictureList,titleList,mapxList,mapyList,roomList);
	}

	// Gets the session ids in a time range on a date, skipping subsessions
	// that start at the same time as their parent
	public int SearchTimeFromIdsExcludeSubMatchingParentStart(String dateTarget, String startCompare, String start, boolean includeSubSessions, boolean sortByTitle, ArrayList <String> returnIdList, boolean applySelectors)
	{
		// Keeps sessions with startCompare <= start < start on dateTarget, so the range includes
		// its lower bound and excludes its upper bound. The self join z supplies the parent's
		// start time, and the category join supplies position for ordering; GROUP BY collapses the
		// duplicate rows that multiple categories create.
		String query[]= {"SELECT a.sessionid FROM agenda a "};

		// The selected-table FROM additions are made only when selectors are applied, before the
		// fixed joins are appended.
		if(applySelectors) FromSelected(query, false);

		query[0] += "LEFT OUTER JOIN agenda z ON a.parent = z.sessionid ";
		query[0] += "LEFT OUTER join agenda_category_index b ON a.sessionid = b.sessionid ";
		query[0] += "LEFT OUTER join categories c on b.categoryid = c.name ";
		query[0] += "WHERE a.start >= '" + escapeLiteral(startCompare) + "' AND a.start < '" + escapeLiteral(start) + "' AND a.date='" + escapeLiteral(dateTarget) + "' ";

		// With subsessions excluded only top-level rows remain, so the parent-start test at the
		// end always passes for them.
		if(!includeSubSessions) query[0] += " AND a.parent='' ";
		
		if(applySelectors)
		{
			if (!SelectorsEmpty())
			{
				query[0] += " AND ";
				WhereSelectors(query,false);
			}
			WhereIn(query, false);
		}

		// Drops a child whose start equals its parent's start. For example, with a parent at
		// 09:00, a child at 09:00 is skipped and a child at 09:30 is kept. Ties sort by category
		// position, then by title or sessnum.
		query[0] += " AND (a.parent='' OR a.start <> z.start) GROUP BY a.sessionid ORDER BY a.start, c.position";
		
		if (sortByTitle)
			query[0] +=  ", a.title";
		else 
			query[0] +=  ", a.sessnum";

		epDatabase.GetList(query[0], returnIdList, false);
		return returnIdList.size();
	}				


 	/**
 	 *  Retrieves the agenda day values: a morning and an afternoon time range
 	 *  in the format start##-##stop, followed by the distinct non-blank dates.
 	 */
	public void getAgendaDayValueList(ArrayList<String> data) {
		
		data.clear();
		
		if (GetNumDays() == 0)
		{
			return;
		}
		
		data.add("00:00" + "##" + "-" + "##" + "11:59:59");
		
		data.add("12:00" + "##" + "-" + "##" + "23:59:59");
		
		for (int i = 0; i < GetNumDays2(); i++) {
			data.add(GetDayDate2(i));//This will exclude days with "" value
		}
	}
	
	
	/**
	 * Retrieves the agenda day display names: the morning and afternoon labels,
	 * followed by each non-blank date as day of week plus short date.
	 * @param data
	 */	
	public void getAgendaDayDisplayList(ArrayList<String> data) {
		
		// Clear Data List...
		data.clear();
		
		// Retrieve Distinct Agenda Date Values...
		ArrayList<String> namesTable = GetDays();

    	// Empty dates leave the list empty, matching getAgendaDayValueList, so the two lists stay
    	// the same length.
    	if(namesTable.size() == 0)
    	{
   
    		return;
    	}
    	
    	
		// Add AM/PM sessions...
		data.add(EPLocal.getString(505));
		data.add(EPLocal.getString(506));
		
    	// Skips every blank date, not only a first one. Dates follow GetDays order, while the
    	// value list uses ascending order; the entries line up index for index when those orders
    	// match.
    	for(int i = 0; i < namesTable.size(); i++)
    	{
    		
    		// There is sometime an empty date value for on demand sessions
    		if(!namesTable.get(i).isEmpty())
    			data.add(EPUtility.ConvertDateToDayOfWeekPlusShortDate(namesTable.get(i)));

    	}
 	}
	
	//Get the number of items related with field and id list
		@Override
		public int GetNumItemIdsFromSelector(String field, String ids, ArrayList<String> idList) {
			
			
			// Only "loc" is handled here, and any other field goes to the base class. The selector
			// query is wrapped as a subquery whose rows are counted. ids goes in unescaped, so it
			// must be a ready, comma-separated list of mapfile ids, which are resolved to map
			// names and then to room names.
			if (field.equals("loc"))
			{
				int iNumItems = 0;		
				String query[] = new String[1];
				
				SelectCount(query);
				query[0] += " FROM (";
				SelectorQuery(query, field, "", idList, EPTable.EPTable_SelectType_e.EPTable_SelectType_Primary, true);
				// The test looks only for the upper-case " WHERE ", to decide whether the location
				// test opens the WHERE or extends it.
				if (query[0].contains(" WHERE "))
				{
					query[0] += " AND ";
				}
				else
				{
					query[0] += " WHERE ";
				}
				query[0] += GetTableAliasFromFieldName(field);
				query[0] += ".";
				query[0] += "location IN (SELECT b.roomname FROM maps b WHERE b.mapname IN (SELECT c.mapname FROM mapfiles c WHERE c.mapid IN (";
				query[0] += ids;
				query[0] += ")))) AS cnt ";
				iNumItems = epDatabase.GetNumItems(query[0]);
				return iNumItems;
			}
			
			return super.GetNumItemIdsFromSelector(field, ids, idList);
		}




	/**
	 *  Return number of On Demand Sessions in agenda
	 *  
	 */
	public int GetNumOnDemandSessions() {
		// Select counts query...
		String sessionDateCountQuery = "SELECT COUNT(*) FROM agenda a WHERE (a.date='' OR a.date IS NULL)";
		return epDatabase.GetNumItems(sessionDateCountQuery);
	}
	
	
	@Override
	protected AgendaSelectorSet createSelectorSet() {
		return new AgendaSelectorSet();
	}
	
	@Override
	boolean WhereSelectors(String query[], boolean inSubSelect, ArrayList<String> parmList, boolean inFilter) 
	{
		
		boolean addedExtended = false;

		boolean whereGoesFirst = true;
		boolean addedPrev = false;
		
		// containsWhere only spots a space-delimited WHERE or where, and decides whether the first
		// prefixed clause starts with WHERE.
		if (containsWhere(query[0]))
		{
			// We already have a "WHERE" so don't start ours with the word "WHERE"
			whereGoesFirst = false;
		}
		
		AgendaSelectorSet selectorSet = (AgendaSelectorSet)getCurrentSelectorSet();
		
		ArrayList<String> modeList = selectorSet.getExtendedModes();

		 for (int i = 0; i < modeList.size(); i++) 
		 {
			 String currentSelectorField = modeList.get(i);
			 // The mode value must split on a space into exactly two parts, date and time, or the
			 // mode is skipped. For example "D T" under now gives a.date='D' AND a.start<='T' AND
			 // a.stop>'T', sessions running at that moment. future gives a later start on D, or
			 // any later date. The comparisons are on strings, so dates and times must sort
			 // lexically.
			 if (currentSelectorField.equals("now") == true || currentSelectorField.equals("future") == true)
			 {
				 String timeWithin = selectorSet.getExtendedMode(currentSelectorField);
				 String[] splitTime = timeWithin.split(" ");
				 if (splitTime.length != 2) continue;
				 String dateTime = escapeLiteral(splitTime[0]);
				 String timeTime = escapeLiteral(splitTime[1]);

				 // Parsed as (!inSubSelect && addedPrev) || inSubSelect, the same rule the other
				 // modes use.
				 if (!inSubSelect && addedPrev || inSubSelect)
				 {
					 if (whereGoesFirst)
					 {
						 query[0] += "WHERE ";
					 }
					 else
					 {
						 query[0] += "AND ";
					 }
					 whereGoesFirst = false;
				 }
				 else if (inSubSelect == false && addedPrev == false)
				 {
					 addedPrev = true;
				 }

				 if (currentSelectorField.equals("now"))
				 {
					 query[0] += "a.date='";
					 query[0] += dateTime;
					 query[0] += "' ";
					 
					 query[0] += "AND a.start<='";
					 query[0] += timeTime;
					 query[0] += "' AND a.stop>'";
					 query[0] += timeTime;
					 query[0] += "' ";
				 }
				 else
				 {
					 query[0] += "((a.date='";
					 query[0] += dateTime;
					 query[0] += "' ";

					 query[0] += "AND a.start>'";
					 query[0] += timeTime;
					 query[0] += "') OR (a.date>'";
					 query[0] += dateTime;
					 query[0] +=  "')) ";
				 }
				 addedExtended = true;
			 }
			 else if (currentSelectorField.equals("ondemand"))
			 {
				 if (!inSubSelect && addedPrev || inSubSelect)
				 {
					 if (whereGoesFirst)
					 {
						 query[0] += "WHERE ";
					 }
					 else
					 {
						 query[0] += "AND ";
					 }
					 whereGoesFirst = false;
				 }
				 else if (inSubSelect == false && addedPrev == false)
				 {
					 addedPrev = true;
				 }

				 // On demand sessions have no date
				 query[0] += "a.date='' ";
				 addedExtended = true;
			 }
			 else if(currentSelectorField.equals("day"))
			 {
				 // An empty day list is skipped before any prefix is written, so it does not
				 // consume the first-clause slot.
				 String dayList = selectorSet.getExtendedMode(currentSelectorField);
				 if(dayList.length() <= 0) continue;
				 if(!inSubSelect && addedPrev || inSubSelect)
				 {
					 if (whereGoesFirst)
					 {
						 query[0] += "WHERE ";
					 }
					 else
					 {
						 query[0] += "AND ";
					 }
					 whereGoesFirst = false;
				 }
				 else if (inSubSelect == false && addedPrev == false)
				 {
					 addedPrev = true;
				 }
				 
				 // Semicolon-separated values each become an a.date test through BuildEqOrRange,
				 // joined by OR, with parentheses only when there are two or more, so the OR
				 // cannot leak past the surrounding ANDs.
				 String[] splitDayList = dayList.split(";");
				 
				 if (splitDayList.length > 1) query[0] += "( ";

				 for(int j = 0; j < splitDayList.length; j++)
				 {
					 query[0] += "a.date";
					 
					 BuildEqOrRange("date", splitDayList[j], query);
					 
					 if (j < splitDayList.length-1) query[0] += " OR ";
				 }
				 
				 if (splitDayList.length > 1) query[0] += ") ";
				 addedExtended = true;
			 }
			 else if(currentSelectorField.equals("mae"))
			 {
				 String maeList = selectorSet.getExtendedMode(currentSelectorField);
				 if(maeList.length() <= 0) continue;
				 if(!inSubSelect && addedPrev || inSubSelect)
				 {
					 if (whereGoesFirst)
					 {
						 query[0] += "WHERE ";
					 }
					 else
					 {
						 query[0] += "AND ";
					 }
					 whereGoesFirst = false;
				 }
				 else if (inSubSelect == false && addedPrev == false)
				 {
					 addedPrev = true;
				 }			 
				 
				 // Same pattern as day, applied to a.start: for example "A;B" gives ( a.start… OR
				 // a.start… ).
				 String[] splitMaeList = maeList.split(";");
				 
				 if (splitMaeList.length > 1) query[0] += "( ";

				 for(int j = 0; j < splitMaeList.length; j++)
				 {
					 query[0] += "a.start";
					 
					 BuildEqOrRange("start", splitMaeList[j], query);
					 
					 if (j < splitMaeList.length-1) query[0] += " OR ";
				 }

				 if (splitMaeList.length > 1) query[0] += ") ";
				 addedExtended = true;
			 }
			 else if (currentSelectorField.equals("loc"))
			 {
				 //get true locations from loc
				 String locList = selectorSet.GetLocRoomsValue();
				 boolean useRealLocations = false;
				 if(locList.length() == 0)
				 {
					 locList = selectorSet.getExtendedMode(currentSelectorField);
				 }
				 else
				 {
					 useRealLocations= true;
				 }
				 if(locList.length() <= 0) continue;
				 if((!inSubSelect && addedPrev) || inSubSelect)
				 {
					if (whereGoesFirst)
					 {
						 query[0] += "WHERE ";
					 }
					 else
					 {
						 query[0] += "AND ";
					 }
					whereGoesFirst = false;
				 }
				 else if (inSubSelect == false && addedPrev == false)
				 {
					 addedPrev = true;
				 }
				 
				 // Each id is quoted and escaped, then joined with commas: "7;9" becomes '7','9'.
				 String[] splitLocList = locList.split(";");
				 String combinedLocList = "";
				 
				 for(int j = 0; j < splitLocList.length; j++)
				 {
					 if (j > 0)
					 {
						 combinedLocList += ",";
					 }
					 combinedLocList += "'";
					 combinedLocList += escapeLiteral(splitLocList[j]);
					 combinedLocList += "'";
				 }
				 if (useRealLocations == true)
				 {
					 //we have real locations, use this
					 query[0] += "a.location IN (SELECT b.roomname FROM maps b WHERE b.mapid IN (";
					 query[0] += combinedLocList;
					 query[0] += ")) ";
				 }
				 else 
				 {
					 query[0] += "a.location IN (SELECT a.roomname FROM maps a WHERE a.mapname IN ";
					 query[0] += "(SELECT b.mapname FROM mapfiles b WHERE b.mapid IN (";
					 query[0] += combinedLocList;
					 query[0] += "))) ";
				 }
				 addedExtended = true;
			 }
			 else
			 {
				// Unknown modes are logged and add nothing to the query.
				LogUtil.e("AgendaTable", "AgendaTable::WhereSelectors - invalid extended mode type"); 
			 }
			 
		 }
		 
		 // When extended clauses exist and primary selectors follow, this writes the connecting
		 // "AND ", and forces inSubSelect false so the base class does not add its own WHERE or
		 // AND.
		 if(addedExtended && (selectorSet.NumPrimary() > 0)) 
			 	{inSubSelect = false; query[0] += "AND ";}

		 return super.WhereSelectors(query, inSubSelect, parmList, inFilter);
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL string literal
	private static String escapeLiteral(String value) {
		// String.valueOf turns null into the text "null". Doubling quotes keeps a value inside its
		// literal: O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	protected boolean containsWhere(String query) {
		// Matches only the space-delimited all-upper or all-lower spelling; a mixed-case Where, or
		// WHERE with no space on either side, is not detected.
		if (query.contains(" WHERE ") == true || query.contains(" where ") == true)
			return true;
		return false;
	}
	
}
