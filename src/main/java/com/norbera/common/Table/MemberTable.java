/*
 * Reconfigures the setup inherited from SpeakerTable for the members tables. It sets person id as
 * the key, case-insensitive ordering by last name then first name, a wider set of search fields
 * and the filterable metadata fields. The third and fourth metadata tables, fields and filters are
 * registered only when the app version is at least 8.3.0, giving five or seven tables. Saved
 * filter selectors are restored from the user profile, and the alphabet indexer is built from a
 * last-name query.
 */
package com.norbera.common.Table;

import android.widget.AlphabetIndexer;

import com.norbera.common.App;
import com.norbera.common.Data.MemberData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.NorbeRaDatabase;

public class MemberTable extends SpeakerTable
{
		protected 
		MemberTable(NorbeRaDatabase epDatabase,String tablename)	
		{
			// tablename goes only to the superclass. The tables registered below are always
			// members and its index tables, whatever name is passed.
			super(epDatabase,tablename);
			
			tablePrimaryKey					= "personid";
			tableOrderField				= "lastname";
			tableOrderField2				= "firstname";
			tableSearchField				= "lastname";
			tableQuickSearchFields.add("lastname");
			tableQuickSearchFields.add("firstname");
			tablePrioritySearchFields.add("lastname");
			tablePrioritySearchFields.add("firstname");
			tableSearchFields.add("lastname");
			tableSearchFields.add("firstname");
			tableSearchFields.add("title");
			tableSearchFields.add("org");
			tableSearchFields.add("description");
			// Turns on case-insensitive ordering. getAlphabetIndexer applies UPPER to match.
			orderNoCase = true;
			tableFilterableFieldList.add("metaid1");
			tableFilterableFieldList.add("metaid2");
			// The three version checks must agree so that each registered table gets one entry in
			// each parallel field list: five entries below 8.3.0, seven from 8.3.0 on.
			if (App.data().AppVersionGreaterThanOrEqualTo("8.3.0")) {
				tableFilterableFieldList.add("metaid3");
				tableFilterableFieldList.add("metaid4");
			}
			
			AddTable("members");
			AddTable("members_upid_index");
			AddTable("members_media_index");
			AddTable("members_metadata1_index");
			AddTable("members_metadata2_index");
			if (App.data().AppVersionGreaterThanOrEqualTo("8.3.0")) {
				AddTable("members_metadata3_index");
				AddTable("members_metadata4_index");
			}
			
			tablePrimaryDataFieldList.add("personid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			
			tablePrimaryDataFieldList.add("upid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			
			tablePrimaryDataFieldList.add("mediaid");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			
			tablePrimaryDataFieldList.add("metaid1");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			
			tablePrimaryDataFieldList.add("metaid2");
			tableAlternateNameFieldList.add("");
			tableOrderByFieldList.add("");
			
			if (App.data().AppVersionGreaterThanOrEqualTo("8.3.0")) {
				tablePrimaryDataFieldList.add("metaid3");
				tableAlternateNameFieldList.add("");
				tableOrderByFieldList.add("");
				
				tablePrimaryDataFieldList.add("metaid4");
				tableAlternateNameFieldList.add("");
				tableOrderByFieldList.add("");
			}
				
			// maxRowsToStore is not set here, so the inherited value sets how many MemberData rows
			// are preallocated.
			for (int x=0; x < maxRowsToStore; x++) 
				tableDataList.add(new MemberData());
			for (int x=0; x < searchMaxRowsToStore; x++)
				searchTableDataList.add(new MemberData());
			
			UserProfileItem up;
			// Restores stored filters with the same rules as the media table, but reads the
			// EP_MEMBERS_FILTER_URN define and the members section of the profile.
			String filterNames = App.data().getDefine("EP_MEMBERS_FILTER_URN");
			if (filterNames.contains("metaid1")) {
				up = App.data().getUserProfile().GetItem("members", "filter", "metaid1", "0");
				if (up!=null && up.GetOper().equals("store")) {
					String id = up.GetVal();
					if (!id.equals("")) {
						AddSelector("metaid1", id);
					}
				}
			}
			if (filterNames.contains("metaid2")) {
				up = App.data().getUserProfile().GetItem("members", "filter", "metaid2", "0");
				if (up!=null && up.GetOper().equals("store")) {
					String id = up.GetVal();
					if (!id.equals("")) {
						AddSelector("metaid2", id);
					}
				}
			}
			if (filterNames.contains("metaid3")) {
				up = App.data().getUserProfile().GetItem("members", "filter", "metaid3", "0");
				if (up!=null && up.GetOper().equals("store")) {
					String id = up.GetVal();
					if (!id.equals("")) {
						AddSelector("metaid3", id);
					}
				}
			}
			if (filterNames.contains("metaid4")) {
				up = App.data().getUserProfile().GetItem("members", "filter", "metaid4", "0");
				if (up!=null && up.GetOper().equals("store")) {
					String id = up.GetVal();
					if (!id.equals("")) {
						AddSelector("metaid4", id);
					}
				}
			}
			
		};
		
		@Override
		public AlphabetIndexer getAlphabetIndexer() {
			// Queries the members table directly, ordered by UPPER(lastname) then UPPER(firstname)
			// to match orderNoCase, and passes the query to the inherited GetLastNameIndexer.
			String sql = "SELECT lastname, firstname FROM members ORDER BY UPPER(lastname), UPPER(firstname) ASC";
			return GetLastNameIndexer(sql);
		}

}
