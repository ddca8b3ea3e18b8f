package com.norbera.common.Table;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Table wrapper for conference users, keyed by userid and sorted by last name.
 */
public class UserTable extends EPTable {
	private String myid = "";
	
	public UserTable(NorbeRaDatabase epdatabase, String tableName) {
		super(epdatabase, tableName);
		
		tablePrimaryKey = "userid";
		tableOrderField = "last";
		tableSearchField = "last";
		tableSearchFields.add("first");
		tableSearchFields.add("last");
		tableQuickSearchFields.add("last");
		tableQuickSearchFields.add("first");
		tablePrioritySearchFields.add("last");
		tablePrioritySearchFields.add("first");
		
		maxRowsToStore = 50;
		
		AddTable("user");
		
		tablePrimaryDataFieldList.add("userid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		
		// create table data objects to speed things up
		for (int i = 0; i < maxRowsToStore; i++) {
			tableDataList.add(new UserData());
		}
		
		// create table data objects to speed things up
		for (int i = 0; i < searchMaxRowsToStore; i++) {
			searchTableDataList.add(new UserData());
		}
	}

	// allow a user id to be set
	public void SetMyId(String userid) {
		// The id set here is excluded from buildUserIdListQuery results, so the current user does
		// not list themselves.
		myid = userid;
	}


	public AlphabetIndexer GetAlphabetIndexer(String confidFinal) {
		String sql = "SELECT last, first FROM user WHERE confid='" + escapeLiteral(confidFinal) + "' ORDER BY UPPER(last), UPPER(first) ASC";
		Cursor cursor = epDatabase.GetCursor(sql);
        int sectionNameIndex = cursor.getColumnIndex("last");
        // The index string includes extra section characters between O/P and U/V; keep it in step
        // with the sort order of the last column.
        return new AlphabetIndexer(cursor, sectionNameIndex, " ABCDEFGHIJKLMNO\ufffd\ufffd\ufffdPQRSTU\ufffd\ufffd\ufffdVWXYZ");
	}

	@Override
	public TableData createDataObject() {
		return new UserData();
	}

	@Override
	public String GetTitleFromData(TableData tableData) {
		UserData userData = (UserData) tableData;
		return userData.GetName();
	}
	
	public boolean GetTableDataMainOnly(String confid,String docId, TableData tableData) {
		// validate input
		if (docId == null || epDatabase == null) {
			return false;
		}
		// build query
		String sql = BuildQueryForIdMainOnly(docId) + " AND a.confid = '" + escapeLiteral(confid) + "'";

		return epDatabase.GetItem(sql, tableData);
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public int GetItemIdsFromSearch(String cs, ArrayList<String> fields, ArrayList<String> outputList) {

		String confid = escapeLiteral(App.data().getCurrentConfid());

		String sql;
		// escape quotes so the search term stays inside the literal
		cs = cs.replace("'", "''");
		// build query, filter out any special people
		String []token =  cs.split(" ");
		// A two-word term matches either word order; for example "ann lee" matches names
		// containing "ann%lee" or "lee%ann".
		if(token.length == 2) {
			String token0 = token[0] + "%";
			token0+=token[1];
			String token1 = token[1] + "%";
			token1+=token[0];
			// Hidden users and other conferences are excluded, and at most 15 rows are returned.
			sql = "SELECT userid, name FROM " + tableNameList.get(0);
			sql += " WHERE (name LIKE '%" + token0;
			sql += "%' OR name LIKE '%" + token1;
			sql += "%') AND state != 'hide' AND confid = '" + confid + "' ORDER BY UPPER(name) ASC LIMIT 15 OFFSET 0 " ;

				} else {
			sql = "SELECT userid, name FROM " + tableNameList.get(0);
			sql += " WHERE name LIKE '%" + cs;
			sql += "%' AND state != 'hide' AND confid = '" + confid + "' ORDER BY UPPER(name) ASC LIMIT 15 OFFSET 0 " ;

	
		}
		
		epDatabase.GetList(sql, outputList);		
		return outputList.size();

	}

	/**
	 * Gets a list of userIds for the given orderField
	 * @return true if successful
	 */
	public boolean getUserIdList(String confid, String orderField, List<String> userIdList) {
		// build query
		String sql = buildUserIdListQuery(confid, orderField);

		// do query
		return epDatabase.GetList(sql, userIdList);	
	}
	
	/**
	 * Builds sql statement
	 * @return sql statement
	 */
	public String buildUserIdListQuery(String confid, String orderField) {
		// Same shape as the shared id list query, plus user-specific filters appended after the
		// selector and IN clauses.
		String sql[] = {""};
		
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
			WhereIn(sql,true);
		}

		// check for existing previous where clause
		if (sql[0].contains("WHERE")) {
			sql[0] += " AND ";
		} else {
			sql[0] += " WHERE ";	
		}
		
		// check not them
		sql[0] += "userid != '" + escapeLiteral(myid) + "' ";
		
		// users who don't have a name
		sql[0] += " AND a.name != '' ";
		
		// but not the hide
		sql[0] += " AND a.state != 'hide' ";
		
		// stop at right confid
		sql[0] += " AND a.confid = '" + escapeLiteral(confid) + "' ";
		
		// apply any group by
		GroupBy(sql);
		

		// sort it
		sql[0] += "ORDER BY ";
		// Sorts by orderField only, with no secondary tie-break field.
		sql[0] += " UPPER(";
		sql[0] += "a.";
		sql[0] += orderField;
		sql[0] += ")";
		
		return sql[0];
	}

}
