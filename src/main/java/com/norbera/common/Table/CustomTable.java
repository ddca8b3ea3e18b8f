/*
 * Reads records of the custom table, a MediaTable whose inherited table and field lists are reset
 * to this one table with the mediaid and description fields. Loading a record by id first asks the
 * database for the description's length. Descriptions over 2,000,000 characters are read in
 * 1,000,000-character substr pieces, with the other columns fetched by a separate query; shorter
 * ones go through the inherited single query.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.CustomData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.EPUtility;

/**
 * Gestisce il db della tabella "Custom"
 */
public class CustomTable extends MediaTable
{
	/**
	 * Overridden with an empty body, so no search terms are removed here.
	 */
	@Override
	protected void ExcludeFromSearch(String[] searchTerms) {}
	
	protected CustomTable(NorbeRaDatabase db, String name)
	{
		super(db, name);
		// Clearing the lists first keeps the three field lists aligned index by index: entry 0 is
		// mediaid and entry 1 is description, each with no alternate name or ordering.
		// BuildListQuery runs last so it sees the new lists.
		tableNameList.clear();
		tableNameAliasList.clear();
		AddTable(name);
		tablePrimaryDataFieldList.clear();
		tableAlternateNameFieldList.clear();
		tableOrderByFieldList.clear();
		tablePrimaryDataFieldList.add("mediaid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		tablePrimaryDataFieldList.add("description");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		BuildListQuery();
	}
	
	@Override
	public TableData createDataObject() { return new CustomData(); }	
	
	String GetSubStrColumnValue(String colName, String mediaId, int len) {
		String retVal = "";
		// read the column in chunks of 1000000 characters and join them
		
		for(int i = 1; i < len; i += 1000000)
		{
			String query = "SELECT substr(";
			query += colName;
			query += ", " + i + ", " + 1000000 + ")";
			query += " FROM custom";
			query += " WHERE mediaid='" + EPUtility.ConditionSearchTermForQuery(mediaId) + "'";
			retVal += this.epDatabase.GetValue(query);
		}
		return retVal;
	}
	
	@Override
	public boolean GetTableDataMainOnly(String id, TableData data)
	{
		boolean ret = false;
		if(id != null && this.epDatabase != null)
		{
			String lenDetail = "SELECT length(description) FROM custom WHERE mediaid='" + EPUtility.ConditionSearchTermForQuery(id) + "'";
			String lenDetailVal = this.epDatabase.GetValue(lenDetail);
			// An empty length reply, as when no row matches, skips straight to the normal query.
			if(lenDetailVal.length() > 0)
			{
				int lenLong = Integer.parseInt(lenDetailVal);
				if(lenLong > 2000000)//use this as cut off point, anything less than this dont substr it.
				{
					String columnDescription = GetSubStrColumnValue("description", id, lenLong);
					//query on additional info
					String queryAddInfo = "SELECT mediaid, name, starttime, endtime, mediatype, mediaurl, mediaimg, mediaicon FROM custom";
					queryAddInfo += " WHERE mediaid='" + EPUtility.ConditionSearchTermForQuery(id) + "'";
				
					this.epDatabase.GetItem(queryAddInfo, data);
					// The description is set both in the generic field map and through SetDesc,
					// which requires data to be a MediaData.
					data.Set("description", columnDescription);
					((MediaData)data).SetDesc(columnDescription);
					ret = true;
				}
			}
			if(ret == false)
			{
				
				String query = BuildQueryForIdMainOnly(id);
				ret = this.epDatabase.GetItem(query, data);
			}
		}
		return ret;
	}
}
