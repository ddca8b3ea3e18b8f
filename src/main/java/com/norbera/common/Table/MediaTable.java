/*
 * Configures and queries the media table. The constructor registers the main table plus four
 * metadata index tables, sets the search, order and filter fields, preallocates reusable MediaData
 * rows and restores saved metaid filters from the user profile. The query methods build SQLite
 * statements by string concatenation, quote each value with DatabaseUtils.sqlEscapeString, and
 * pass the statement to the shared epDatabase helper, which fills lists or maps supplied by the
 * caller. Writes use an insert-then-update pair keyed on confid and mediaid. Some methods address
 * tables by their position in tableNameList, so they depend on the registration order set in the
 * constructor.
 */
package com.norbera.common.Table;

import android.database.DatabaseUtils;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;
import java.util.Map;

public class MediaTable extends EPTable
{
	protected MediaTable(NorbeRaDatabase epDatabase,String tablename)
	{
		super(epDatabase,tablename);

		precedingSearchChar.add("-");
		precedingSearchChar.add("[");
		precedingSearchChar.add("(");
		precedingSearchChar.add("/");
		precedingSearchChar.add(">");
		
		tablePrimaryKey					= "mediaid";
		tableQuickSearchFields.add("name");
		tablePrioritySearchFields.add("name");
		tableSearchFields.add("name");
		tableSearchFields.add("description");
		tableSearchField				= "name";
		tableOrderField					= "name";
		// Sets the size of the tableDataList buffer filled below to 50 MediaData objects.
		maxRowsToStore					= 50;
		
		// The methods below read tableNameList by position: 0 for the main table, and 1 to 3 in
		// AddMetadata1 to AddMetadata3. These positions match this call order, so keep the two in
		// step if tables are added or reordered.
		AddTable(tablename);
		AddTable(tablename+"_metadata1_index");
		AddTable(tablename+"_metadata2_index");
		AddTable(tablename+"_metadata3_index");
		AddTable(tablename+"_metadata4_index");
		
		// The three parallel lists get one entry per registered table in the same order, so each
		// group of three adds lines up with one AddTable call. Only the main table has an order-by
		// field (position).
		tablePrimaryDataFieldList.add("mediaid");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("position");
		
		tablePrimaryDataFieldList.add("metaid1");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("metaid2");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("metaid3");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");

		tablePrimaryDataFieldList.add("metaid4");
		tableAlternateNameFieldList.add("");
		tableOrderByFieldList.add("");
		
		tableFilterableFieldList.add("metaid1");
		tableFilterableFieldList.add("metaid2");
		tableFilterableFieldList.add("metaid3");
		tableFilterableFieldList.add("metaid4");
		
		// Fills both row buffers with empty MediaData objects before any query runs, giving
		// maxRowsToStore and searchMaxRowsToStore items respectively.
		for (int x=0; x < maxRowsToStore; x++)
			tableDataList.add(new MediaData());
		for (int x=0; x < searchMaxRowsToStore; x++)
			searchTableDataList.add(new MediaData());
		
		UserProfileItem up;
		// Restores filters saved in the user profile. Each metaidN is considered only if its name
		// occurs as a substring of the EP_MEDIA_FILTER_URN define. A selector is added only when
		// the profile item exists, its operation is "store" and its value is non-empty. For
		// example, a define naming metaid1 and metaid3, with only metaid1 stored as "7", adds just
		// the selector (metaid1, 7).
		String filterNames = App.data().getDefine("EP_MEDIA_FILTER_URN");
		if (filterNames.contains("metaid1")) {
			up = App.data().getUserProfile().GetItem("media", "filter", "metaid1", "0");
			if (up!=null && up.GetOper().equals("store")) {
				String id = up.GetVal();
				if (!id.equals("")) {
					AddSelector("metaid1", id);
				}
			}
		}
		if (filterNames.contains("metaid2")) {
			up = App.data().getUserProfile().GetItem("media", "filter", "metaid2", "0");
			if (up!=null && up.GetOper().equals("store")) {
				String id = up.GetVal();
				if (!id.equals("")) {
					AddSelector("metaid2", id);
				}
			}
		}
		if (filterNames.contains("metaid3")) {
			up = App.data().getUserProfile().GetItem("media", "filter", "metaid3", "0");
			if (up!=null && up.GetOper().equals("store")) {
				String id = up.GetVal();
				if (!id.equals("")) {
					AddSelector("metaid3", id);
				}
			}
		}
		if (filterNames.contains("metaid4")) {
			up = App.data().getUserProfile().GetItem("media", "filter", "metaid4", "0");
			if (up!=null && up.GetOper().equals("store")) {
				String id = up.GetVal();
				if (!id.equals("")) {
					AddSelector("metaid4", id);
				}
			}
		}
	};
	
	protected
	void ExcludeFromSearch(String[] sqlstring)
	{
		// Changes the caller's query in place through the one-element array. The clause refers to
		// alias a, so the enclosing query must name the media table a. It drops ad rows, and also
		// rows whose mediatype is NULL, since != against NULL is never true.
		sqlstring[0] = sqlstring[0]+" AND a.mediatype != 'ad' ";
	}

	public boolean GetTableSearchId(String fieldname,String idlike,ArrayList<String> list)
	{
		// Only the value is quoted. fieldname is pasted in as a column name, so it must be a real
		// column of this table. GetList's boolean result is returned unchanged.
		String sql = "SELECT mediaid FROM "+mTableName;
		 sql = sql+" WHERE ";
		 sql = sql+fieldname+" = ";
		 sql = sql+DatabaseUtils.sqlEscapeString(idlike);
		 return epDatabase.GetList(sql,tableOrderField,list,false);
	}

	public int GetTableDataLikeName(String namelike,ArrayList<MediaData> list,String[] sqlAppendage)
	{
		String sql = "SELECT * FROM "+mTableName;
		// Matches a prefix of mediaid, not name: namelike "info" becomes LIKE 'info%'.
		// sqlEscapeString only quotes the value, so a % or _ inside namelike still acts as a LIKE
		// wildcard.
		sql = sql+" WHERE mediaid LIKE ";
		sql = sql+DatabaseUtils.sqlEscapeString(namelike+"%");
		return epDatabase.GetItemList2(sql,list,new MediaData(),sqlAppendage);
	}
	
	public TableData createDataObject() {
		return new MediaData();
	}
	
	public String GetTitleFromData(TableData data)
	{
		// Throws ClassCastException if given anything other than a MediaData.
		return ((MediaData)data).GetName();
	}
	
	public int GetDistinctFieldMapFromIds(String fieldId,ArrayList<String> inputIds, Map<String,String> outputList)
	{
		// SELECT DISTINCT metaid1 FROM media WHERE mediaid IN ('info_66')
		String sl = "SELECT DISTINCT "+fieldId;
		sl=sl+" FROM ";
		sl=sl+tableNameList.get(0);
		sl=sl+" WHERE ";
		sl=sl+tablePrimaryKey;
		sl=sl+" IN (";
		// Quotes each id and puts a comma after every id except the last, so ["a","b"] yields IN
		// ('a','b') against mediaid on the main table. GetMap puts the distinct fieldId values
		// into outputList and its result is returned.
		for (int x=0; x < inputIds.size(); x++)
		{
			sl=sl+DatabaseUtils.sqlEscapeString(inputIds.get(x));
			if (x < inputIds.size()-1)
				sl=sl+",";
		}
		sl=sl+") ";
		return epDatabase.GetMap(sl, outputList);
	}
	
	public
	boolean GetTableDataOnlyNameAndMeta3(String id,MediaData mData)
	{
		// for proper sql, we must specify the fields to select
		// returns only the id, name, end time, url and metaid3 values
		String sl = "SELECT a.mediaid, a.name, a.endtime, a.mediaurl, GROUP_CONCAT(DISTINCT d.metaid3) AS metaid3 FROM ";
		// The LEFT OUTER JOIN keeps the media row even when it has no metadata3 entries, in which
		// case metaid3 comes back NULL. Otherwise GROUP_CONCAT folds all distinct metaid3 values
		// into one comma-separated string, so one media id gives one row.
		sl=sl+tableNameList.get(0);
		sl=sl+" a LEFT OUTER JOIN ";
		sl=sl+tableNameList.get(0);
		sl=sl+"_metadata3_index d ON a.mediaid = d.mediaid ";
		sl=sl+ "WHERE a.mediaid = ";
		sl=sl+DatabaseUtils.sqlEscapeString(id);
		
		ArrayList<String> mIds = new ArrayList<String>();
		ArrayList<String> mNames = new ArrayList<String>();
		ArrayList<String> mEnds = new ArrayList<String>();
		ArrayList<String> mURLs = new ArrayList<String>();
		ArrayList<String> mId3s = new ArrayList<String>();
		
		// GetFiveLists fills the five lists column by column. mData is initialised only when
		// exactly one row comes back, and is left untouched when the method returns false.
		int outputListSize = epDatabase.GetFiveLists(sl,mIds, mNames, mEnds, mURLs, mId3s);
		if (outputListSize==1) {
			mData.Init(mIds.get(0), mNames.get(0), mEnds.get(0), mURLs.get(0), mId3s.get(0));
			return true;
		} else
			return false;
	}

	public
	boolean AddMetadata1(String confid,String vid,ArrayList<String> metatagList)
	{
		// Each tag is written to the table at position 1, keyed on confid and mediaid. An insert
		// is tried first and an update only if the insert fails. The loop stops at the first tag
		// for which both fail and returns false, leaving tags written before it in place. An empty
		// list returns true without touching the database.
		ArrayList<String> wherelist = new ArrayList<String>();
		wherelist.add("confid");
		wherelist.add("mediaid");
		ArrayList<String> whereVals = new ArrayList<String>();
		whereVals.add(confid);
		whereVals.add(vid);
		
		for (int i=0; i < metatagList.size(); i++) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			fields.add("metaid1");
			values.add(metatagList.get(i));
			if (epDatabase.InsertItem(tableNameList.get(1),fields,values,wherelist,whereVals))
				continue;
			else if (epDatabase.UpdateItem(tableNameList.get(1),fields,values,wherelist,whereVals))
				continue;
			else
				return false;
		}
		return true;
	}
	
	public
	boolean AddMetadata2(String confid,String vid,ArrayList<String> metatagList)
	{
		// Same insert-then-update loop as AddMetadata1, writing metaid2 into the table at position
		// 2.
		ArrayList<String> wherelist = new ArrayList<String>();
		wherelist.add("confid");
		wherelist.add("mediaid");
		ArrayList<String> whereVals = new ArrayList<String>();
		whereVals.add(confid);
		whereVals.add(vid);
		
		for (int i=0; i < metatagList.size(); i++) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			fields.add("metaid2");
			values.add(metatagList.get(i));
			if (epDatabase.InsertItem(tableNameList.get(2),fields,values,wherelist,whereVals))
				continue;
			else if (epDatabase.UpdateItem(tableNameList.get(2),fields,values,wherelist,whereVals))
				continue;
			else
				return false;
		}
		return true;
	}
	
	public
	boolean AddMetadata3(String confid,String vid,ArrayList<String> metatagList)
	{
		// Same loop again, writing metaid3 into the table at position 3.
		ArrayList<String> wherelist = new ArrayList<String>();
		wherelist.add("confid");
		wherelist.add("mediaid");
		ArrayList<String> whereVals = new ArrayList<String>();
		whereVals.add(confid);
		whereVals.add(vid);
		
		for (int i=0; i < metatagList.size(); i++) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			fields.add("metaid3");
			values.add(metatagList.get(i));
			if (epDatabase.InsertItem(tableNameList.get(3),fields,values,wherelist,whereVals))
				continue;
			else if (epDatabase.UpdateItem(tableNameList.get(3),fields,values,wherelist,whereVals))
				continue;
			else
				return false;
		}
		return true;
	}
	
	public
	boolean AddItem(String confid,MediaData newData)
	{
		// Writes one media row keyed on confid and the data's id, trying insert and then update.
		// fields and values are paired by index, so a new column needs its value added at the same
		// position.
		ArrayList<String> wherelist = new ArrayList<String>();
		wherelist.add("confid");
		wherelist.add("mediaid");
		ArrayList<String> whereVals = new ArrayList<String>();
		whereVals.add(confid);
		whereVals.add(newData.GetId());
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		fields.add("name");
		fields.add("starttime");
		fields.add("endtime");
		fields.add("description");
		fields.add("mediatype");
		fields.add("mediaurl");
		fields.add("mediaimg");
		fields.add("mediaicon");
		fields.add("position");
		fields.add("active");
		fields.add("color");
		fields.add("height");
		fields.add("width");
		fields.add("edited");
		fields.add("added");
		values.add(newData.GetName());
		values.add(newData.GetStart());
		values.add(newData.GetStop());
		values.add(newData.GetDesc());
		values.add(newData.GetType());
		values.add(newData.GetURL());
		values.add(newData.GetImg());
		values.add(newData.GetIcon());
		values.add(newData.GetPos());
		// The last six columns take fixed defaults instead of values from newData.
		values.add("1");	// active
		values.add("FFFFFF");	// color
		values.add("80");	// height
		values.add("320");	// width
		values.add("0");	// edited
		values.add("0");	// added
		
		if (epDatabase.InsertItem(tableNameList.get(0),wherelist,whereVals,fields,values))
			return true;
		else if (epDatabase.UpdateItem(tableNameList.get(0),fields,values,wherelist,whereVals))
			return true;
		else
			return false;
						
	}
				
	public
	int GetIdsFromIdsWhereType(String type,
							ArrayList<String> inputIds,
							ArrayList<String> outputIds)
	{
			// SELECT DISTINCT mediaid FROM media WHERE mediatype = 'video' AND mediaid IN ('info_66') GROUP BY mediaid;
		String sl = "SELECT DISTINCT mediaid";
		sl=sl+" FROM ";
		sl=sl+mTableName;
		sl=sl+" WHERE ";
		sl=sl+"mediatype = "+DatabaseUtils.sqlEscapeString(type);
		sl=sl+" AND ";
		sl=sl+"mediaid ";
		sl=sl+" IN (";
		for (int x=0; x < inputIds.size(); x++)
		{
			sl=sl+DatabaseUtils.sqlEscapeString(inputIds.get(x));
			if (x < inputIds.size()-1)
				sl=sl+",";
		}
		sl=sl+") ";
		sl=sl+" GROUP BY ";
		sl=sl+"mediaid";
		// Returns outputIds.size() after GetList rather than GetList's own result, so the count is
		// whatever the list holds once the call returns.
		epDatabase.GetList(sl, outputIds);
		return outputIds.size();
	}
	
	public
	int GetIdsFromIdsWhereNotType(String type,
							ArrayList<String> inputIds,
							ArrayList<String> outputIds)
	{
			// SELECT DISTINCT mediaid FROM media WHERE mediatype <> 'ad' AND mediaid IN ('info_66') GROUP BY mediaid;
		String sl = "SELECT DISTINCT mediaid";
		sl=sl+" FROM ";
		sl=sl+mTableName;
		sl=sl+" WHERE ";
		// With type 'ad' and ids ['v1','a1'], where a1 is an ad, only v1 comes back. Rows with a
		// NULL mediatype are dropped too, because <> against NULL is never true.
		sl=sl+"mediatype <> "+DatabaseUtils.sqlEscapeString(type);
		sl=sl+" AND ";
		sl=sl+"mediaid ";
		sl=sl+" IN (";
		for (int x=0; x < inputIds.size(); x++)
		{
			sl=sl+DatabaseUtils.sqlEscapeString(inputIds.get(x));
			if (x < inputIds.size()-1)
				sl=sl+",";
		}
		sl=sl+") ";
		sl=sl+" GROUP BY ";
		sl=sl+"mediaid";
		epDatabase.GetList(sl, outputIds);
		return outputIds.size();
	}
	
	public
	int GetIdsFromIds(
							ArrayList<String> inputIds,
							ArrayList<String> outputIds)
	{
		// SELECT DISTINCT mediaid FROM media WHERE mediaid IN ('info_66') GROUP BY mediaid;
		String sl = "SELECT DISTINCT mediaid";
		sl=sl+" FROM ";
		sl=sl+mTableName;
		sl=sl+" WHERE ";
		// With no type test this keeps only the input ids that exist in the table: ['v1','gone']
		// yields ['v1'] when gone has no row.
		sl=sl+"mediaid ";
		sl=sl+" IN (";
		for (int x=0; x < inputIds.size(); x++)
		{
			sl=sl+DatabaseUtils.sqlEscapeString(inputIds.get(x));
			if (x < inputIds.size()-1)
				sl=sl+",";
		}
		sl=sl+") ";
		sl=sl+" GROUP BY ";
		sl=sl+"mediaid";
		epDatabase.GetList(sl, outputIds);
		return outputIds.size();
	}
				
}
