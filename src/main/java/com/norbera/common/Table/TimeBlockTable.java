package com.norbera.common.Table;

import com.norbera.common.App;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.TimeBlockData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;

/**
 * Table wrapper for time blocks, keyed by timeblockid and ordered by starttime.
 */
public class TimeBlockTable extends EPTable {
	
	TimeBlockTable(NorbeRaDatabase epdatabase, String tableName) {
		super(epdatabase, tableName);

		tablePrimaryKey = "timeblockid";
		tableOrderField = "starttime";
		
		maxRowsToStore = 50;
		
		AddTable("timeblock");
		AddTable("timeblock_category_index");
		
		tablePrimaryDataFieldList.add("timeblockid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tablePrimaryDataFieldList.add("category");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		

		
		// create table data objects to speed things up
		for (int i = 0; i < maxRowsToStore; i++) {
			// The caches are filled with UserData objects, while createDataObject returns
			// TimeBlockData.
			tableDataList.add(new UserData());
		}
		// create table data objects to speed things up
		for (int i = 0; i < searchMaxRowsToStore; i++) {
			searchTableDataList.add(new UserData());
		}
		
	}

	@Override
	public TableData createDataObject() {
		return new TimeBlockData();
	}

	/**
	 * Always returns 0 and leaves the list unchanged.
	 */
	public int GetIds(ArrayList<String> list) {
		return 0;
	}
	
	/**
	 * Lists time block ids for the current conference, ordered by start time; an empty date
	 * returns blocks for all dates, and a null date throws.
	 */
	public int GetIdsWithDate(String date,ArrayList<String> list) {
		// create sql statement
				String sql[] = {""};
				
				// setup fields list
				SelectId(tablePrimaryKey, sql);

				// get table name
				FromSelected(sql);
		

				// Indicate confid for where clause
				sql[0] += " WHERE a.confid='";
				String confid = App.data().getCurrentConfid();
				sql[0] += escapeLiteral(confid);
				sql[0] += "' ";
				
				//If there is a date apply a date clause.
				if (!date.equals("")) {
					sql[0] += "AND a.date='";
					sql[0] += escapeLiteral(date);
					sql[0] += "' ";
				}
				
				OrderBy(sql);
		
				// do the query
				epDatabase.GetList(sql[0], list);
				return list.size();
			}
		
		/**
		 * Returns the earliest start time for the given date
		 */
		public String GetFirstStartTime(String currDate) {
			// Returns the single earliest start time for the date, or whatever GetValue returns
			// when no row matches.
			String sql = 	"SELECT a.starttime "
						 +  "FROM timeblock a "
						 +  "WHERE a.confid='" + escapeLiteral(App.data().getCurrentConfid()) + "' "
						 +  "AND a.date='" + escapeLiteral(currDate) + "' "
						 +  "ORDER BY a.starttime ASC "
						 +  "LIMIT 1";
			return epDatabase.GetValue(sql);
		}
		
		boolean GetTableDataMainOnly(String confid,String docId, TableData tableData) {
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

}
