package com.norbera.common.Table;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.AlphabetIndexer;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * Table wrapper for the "speakers" table, adding full-text name and organization search,
 * per-session speaker lists and alphabetical indexing.
 */
public class SpeakerTable extends EPTable {
	private static final String TAG = "SpeakerTable";
	private ArrayList<TableData> mSpeakerDataList;		// speakers for session
	/**
	 * Upper bound on speakers listed per session: GetSpeakersStringForSession reads at most this
	 * many rows into the preallocated objects.
	 */
	private int mSpeakerListSize = 20;							// number of speakers for the session we can show

	/**
	 * Field, table and filter setup only runs when tableName is "speakers"; any other name still
	 * gets the metaid selectors below.
	 */
	protected SpeakerTable(NorbeRaDatabase epdatabase, String tableName) {
		super(epdatabase, tableName);
		mSpeakerDataList = new ArrayList<TableData>();
	
		// if this is speakers, then setup table details
		if (tableName.equals("speakers")) {
			tablePrimaryKey = "personid";
			tableOrderField = "lastname";
			tableOrderField2 = "firstname";
			tableSearchField = "lastname";
			tableQuickSearchFields.add("lastname");
			tableQuickSearchFields.add("firstname");
			tablePrioritySearchFields.add("lastname");
			tablePrioritySearchFields.add("firstname");
			tableSearchFields.add("lastname");
			tableSearchFields.add("firstname");
			tableSearchFields.add("title");
			tableSearchFields.add("org");
			tableSearchFields.add("description");
			tableOrderField = "lastname";
			orderNoCase = true;

			tableFilterableFieldList.add("metaid1");
			tableFilterableFieldList.add("metaid2");
			// metaid3 and metaid4 exist only from app version 8.3.0 on, so this check is repeated
			// for the filter fields, index tables and data field lists.
			if(App.data().AppVersionGreaterThanOrEqualTo("8.3.0")){
				tableFilterableFieldList.add("metaid3");
				tableFilterableFieldList.add("metaid4");
			}

			
			AddTable("speakers");
			AddTable("speakers_upid_index");
			AddTable("speakers_media_index");
			AddTable("speakers_metadata1_index");
			AddTable("speakers_metadata2_index");
			if(App.data().AppVersionGreaterThanOrEqualTo("8.3.0")){
				AddTable("speakers_metadata3_index");
				AddTable("speakers_metadata4_index");
			}
			
			// These three lists are filled in step, one entry per field, so an index refers to the
			// same field in all of them; add or remove all three together.
			tablePrimaryDataFieldList.add("personid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			tablePrimaryDataFieldList.add("upid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("position");
			tablePrimaryDataFieldList.add("mediaid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("position");
			tablePrimaryDataFieldList.add("metaid1");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			tablePrimaryDataFieldList.add("metaid2");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");			
			if(App.data().AppVersionGreaterThanOrEqualTo("8.3.0")){
				tablePrimaryDataFieldList.add("metaid3");
				tableAlternateNameFieldList.add("");
				tableOrderByFieldList.add("");
				tablePrimaryDataFieldList.add("metaid4");
				tableAlternateNameFieldList.add("");
				tableOrderByFieldList.add("");
			}			

			
			// create table data objects to speed things up
			for (int i = 0; i < maxRowsToStore; i++) {
				tableDataList.add(new SpeakerData());
			}

			// create table data objects to speed things up
			for (int i = 0; i < searchMaxRowsToStore; i++) {
				searchTableDataList.add(new SpeakerData());
			}

			// create speaker data objects to speed things up
			for (int i = 0; i < mSpeakerListSize; i++) {
				mSpeakerDataList.add(new SpeakerData());
			}						
		}
		
		
		// filter for meta ids if required
		String defineStr = App.data().getDefine("EP_SPEAKERS_FILTER_URN");

		// Each metaid filter applies only when the define names it and the user profile stores a
		// non-empty value; a missing item or empty value leaves the table unfiltered.
		if (defineStr.contains("metaid1")) {
			UserProfileItem item = App.data().getUserProfile().GetItem("speakers","filter","metaid1","0");
			if (item != null && item.GetOper().equals("store")) {
				String val = item.GetVal();
				if (val.equals("") == false) {
					AddSelector("metaid1",val);
				}
			}
		}

		if (defineStr.contains("metaid2")) {
			UserProfileItem item = App.data().getUserProfile().GetItem("speakers","filter","metaid2","0");
			if (item != null && item.GetOper().equals("store")) {
				String val = item.GetVal();
				if (val.equals("") == false) {
					AddSelector("metaid2",val);
				}
			}
		}
		if (defineStr.contains("metaid3")) {
			UserProfileItem item = App.data().getUserProfile().GetItem("speakers","filter","metaid3","0");
			if (item != null && item.GetOper().equals("store")) {
				String val = item.GetVal();
				if (val.equals("") == false) {
					AddSelector("metaid3",val);
				}
			}
		}
		if (defineStr.contains("metaid4")) {
			UserProfileItem item = App.data().getUserProfile().GetItem("speakers","filter","metaid4","0");
			if (item != null && item.GetOper().equals("store")) {
				String val = item.GetVal();
				if (val.equals("") == false) {
					AddSelector("metaid4",val);
				}
			}
		}		
	}

	@Override
	public int GetItemIdsFromSearch(String cs, ArrayList<String> fields, ArrayList<String> outputList) {

		String sql = "SELECT personid FROM " + getTableName();

		// Searches the companion "_fts" full-text table; the trailing "*" in the MATCH term makes
		// it a prefix match.
		sql += "_fts WHERE fullname MATCH '";
		// escape quotes so the search term stays inside the literal
		sql += cs != null ? cs.replace("'", "''") : cs;
		sql += "*'";
		sql += " ORDER BY UPPER(lastname), UPPER(firstname) ASC LIMIT 50 OFFSET 0 ";
		epDatabase.GetList(sql, outputList, true);		
		
		// force a search on the org field
		GetItemIdsFromOrg(cs, outputList);
		return outputList.size();
	}


	/**
	 * Prefix search on the org column of the full-text table, limited to 30 rows; returns the list
	 * size, including entries added earlier.
	 */
	int GetItemIdsFromOrg(String cs, ArrayList<String> outputList) {

		// A null or empty term returns 0 even when outputList already holds results.
		if (cs == null || cs.equals("")) {
			return 0;
		}

		cs = escapeLiteral(EPUtility.ConditionSearchTermForQuery(cs));

		// create sql statement
		String sql[] = {""};
		// setup fields list
		SelectId(tablePrimaryKey, sql);
		// get table name
		sql[0] += " FROM ";
		sql[0] += getTableName();

		// check for full text search table 
		sql[0] += "_fts ";		

		// we are selecting out of the main table
		sql[0] += " a";

		// setup the beginning WHERE clause
		sql[0] += " WHERE a.org MATCH '";

		sql[0] += cs;
		sql[0] += "*' ORDER BY a.org LIMIT 30 OFFSET 0";

		// The query only runs for terms longer than two characters after conditioning, so short
		// terms add no organization matches.
		if (cs.length() > 2) {
			epDatabase.GetList(sql[0], outputList, false);
		}

		return outputList.size();
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * Builds a comma-separated list of speaker names for a session in position order, for example
	 * "A, B, C"; it is empty when the session has no speakers.
	 */
	public String GetSpeakersStringForSession(AgendaData agendaData) {
		String sql = "SELECT b.* FROM agenda_speaker_index a LEFT OUTER JOIN speakers b ON a.personid=b.personid";
		sql += " WHERE a.sessionid='";
		sql += escapeLiteral(agendaData.GetId());
		sql += "'";
		sql += " ORDER BY a.position";

		String speakers = "";
		// Rows beyond the size of mSpeakerDataList (20) are not read, and the preallocated objects
		// are reused on every call.
		int cnt = epDatabase.GetItemList(sql, "", 0, mSpeakerDataList.size(), mSpeakerDataList);
		for (int i = 0; i < cnt; i++) {
			if (i > 0) {
				speakers += ", ";
			}
			SpeakerData speakerData = (SpeakerData) mSpeakerDataList.get(i);
			speakers += speakerData.GetName();
		}
		return speakers;
	}

	/**
	 * Get alphabet indexer for this table
	 * 
	 */
	public AlphabetIndexer getAlphabetIndexer() {
		// This sort must match the list the indexer is attached to, or section positions will
		// point at the wrong rows.
		String query = "SELECT lastname, firstname FROM speakers ORDER BY UPPER(lastname), UPPER(firstname) ASC";
		return GetLastNameIndexer(query);
	}

	/**
	 * Indexes the lastname column of the rows the query gives. The rows are copied, so the
	 * database cursor is closed here.
	 */
	protected AlphabetIndexer GetLastNameIndexer(String query) {
		Cursor cursor = epDatabase.GetCursor(query);
		MatrixCursor rows = new MatrixCursor(new String[] {"lastname", "firstname"});
		try {
			while (cursor.moveToNext()) {
				rows.addRow(new Object[] {cursor.getString(0), cursor.getString(1)});
			}
		} finally {
			cursor.close();
		}

        int sectionNameIndex = rows.getColumnIndex("lastname");
        // The leading space gives a section for names that sort before "A".
        return new AlphabetIndexer(rows, sectionNameIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ"); 		
	}

	
	
	@Override
	public String BuildIdListQuery(String orderField) {
		String sql[] = {""};
		
		//
		// build the sql
		//
		
		// start SELECT 
		sql[0] += "SELECT ";
		
		// build a query where we list the ids into a single field
		sql[0] += "a.";				
		sql[0] += tablePrimaryKey;
		
		sql[0] += " ";
		
		// set up from statement
		FromSelected(sql);

		// do we have selectors yet?
		if (SelectorsEmpty() == false) {
			// apply selectors
			WhereSelectors(sql, true);
			// apply a IN clause with ids
			WhereIn(sql,false);			  
		} else {
			// The boolean tells WhereIn whether it opens the WHERE clause; with selectors present,
			// WhereSelectors has already opened it.
			WhereIn(sql,true);
		}
		 
		// apply any group by
		GroupBy(sql);
			
		// Sorting is case-insensitive, and firstname breaks ties between equal values of
		// orderField.
		sql[0] += " ORDER BY ";
		sql[0] += "UPPER(";
		sql[0] += "a.";
		sql[0] += orderField;
		sql[0] += "), UPPER(";
		sql[0] += "a.";
		sql[0] += "firstname";
		sql[0] += ") ";

		return sql[0];
	}

	@Override
	public TableData createDataObject() {
		return new SpeakerData();
	}

	@Override
	public String GetTitleFromData(TableData tableData) {
		SpeakerData speakerData = (SpeakerData) tableData;
		return speakerData.GetName();
	}

	@Override
	String OrderBy(String sql[]) {
		sql[0] += " ORDER BY ";

		sql[0] += "UPPER(";
		sql[0] += GetTableAliasFromFieldName(tableOrderField);
		sql[0] += ".";
		sql[0] += tableOrderField;
		sql[0] += ")";

		// also apply a secondary order by?
		if (tableOrderField2 != null && tableOrderField2.equals("") == false) {
			// append an order by field
			sql[0] += ", UPPER(";
			// The alias is looked up from the primary order field, so tableOrderField2 is assumed
			// to live in the same table as tableOrderField.
			sql[0] += GetTableAliasFromFieldName(tableOrderField);
			sql[0] += ".";
			sql[0] += tableOrderField2;
			sql[0] += ")";
		}
		
		return sql[0];
	}

	/**
	 * Returns true when at least one row exists in the table's "_upid_index" table.
	 */
	public boolean UseAsNetworking() {
		// if at least one speaker in this table has a upid then we use this list for
		// networking
		String sql = "SELECT COUNT(*) as cnt FROM ";
		sql += getTableName();
		sql += "_upid_index";
		int cnt = epDatabase.GetNumItems(sql);
		if (cnt > 0) {
			return true;
		}
		return false;
	}
	

}
