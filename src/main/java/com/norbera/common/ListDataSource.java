/*
 * Turns the exhibitors table into rows for a list view, in one of two modes fixed at construction.
 * Sectioned mode has one header per category with that category's exhibitor ids beneath it. Flat
 * mode has one row per exhibitor location, sorted by location. Update clears everything, rebuilds
 * the id lists from either the search results or the table query, then fills a parallel cache with
 * null placeholders of the same shape. GetRowData fills each placeholder on first access, so the
 * id lists and the cache must keep the same shape between updates.
 */
package com.norbera.common;

import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListDataSource extends DataSource
{
	
   /**
    * True when a non-empty header field name was given; it selects which set of lists below is
    * created and used, and the other set stays null.
    */
   protected boolean bUseHeaders = false;
   /**
    * Sectioned mode: one list of exhibitor ids per kept category, in the same order as
    * sectionData.
    */
   protected ArrayList<ArrayList<String>> rowDataIDs;
   /**
    * Sectioned mode: lazily filled row cache shaped exactly like rowDataIDs, with each slot null
    * until that row is first read.
    */
   protected ArrayList<ArrayList<TableData>> rowData;
   /**
    * Sectioned mode: one header record per category that has rows, holding the category id under
    * headerFieldName, ChildCount and the category type.
    */
   protected ArrayList<TableData> sectionData;
   protected String headerFieldName;
   
   private final String tableName = "exhibitors";
   
   private final String catType = "categoryType";
	private AlphaCompare2 alphaCompare2 = new AlphaCompare2();
	private NumCompare numCompare = new NumCompare();
		
	protected ArrayList<String> rowDataIDsList = null;
	/**
	 * Flat mode: lazy row cache with one slot per entry of rowDataByLocList.
	 */
	protected ArrayList<TableData> rowDataList = null;
	/**
	 * Flat mode: one entry per exhibitor location, so an exhibitor with two locations yields two
	 * rows.
	 */
	private ArrayList<ExhibitorListItem> rowDataByLocList = null;	
	
	
   
   /**
    * headerFieldName_ must be non-null; an empty string selects flat mode.
    */
   public ListDataSource(String strName, String headerFieldName_, boolean bUsesSelectorSet_)
   {
      super(strName, bUsesSelectorSet_);
      headerFieldName = headerFieldName_;
      bUseHeaders = (headerFieldName_.length() > 0);
      if(bUseHeaders)
      {
         sectionData = new ArrayList<TableData>();
		   rowDataIDs = new ArrayList<ArrayList<String>>();
         rowData = new ArrayList<ArrayList<TableData>>();		
      }
      else
      {		
		   rowDataIDsList = new ArrayList<String>();
	      rowDataList = new ArrayList<TableData>();
		   rowDataByLocList = new ArrayList<ExhibitorListItem>();
      }		   
   }

	/**
	 * Returns the exhibitor's title, or an empty string when the id is not found; only the
	 * location comparator calls it, to break ties.
	 */
	private String GetExhibitorTitle(String idStr)
	{
		ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(tableName);   		
		ExhibitorData data = new ExhibitorData();  		
		String title = "";
		if(exhibitorTable.GetTableDataMainOnly(idStr, data))
		{	
			 title = data.GetTitle();
		}
		else
		{		
			title = "";
		}
		return title;			 
	}

   /**
    * Order matters: clear first, then rebuild the ids, then InitTableData, which sizes the row
    * cache from the new id lists; until InitTableData runs, GetRowData returns null for every row.
    */
   public void Update()
   {
      ClearData();
				
		if(mSearching)
			UpdateFromSearch();
		else
			UpdateFromQuery();
			
		InitTableData();	   
   }
	
	/**
	 * Empties the id lists, section headers and location entries for the current mode, then the
	 * row cache.
	 */
	public void ClearData() 
	{
		if(bUseHeaders)
		{
			sectionData.clear();
			for(int i=0; i < rowDataIDs.size(); i++)
			{
				rowDataIDs.get(i).clear();
			}
			rowDataIDs.clear();		
		}
		else
		{
			rowDataIDsList.clear();
			rowDataByLocList.clear();
		}
		ClearTableData();		
	} 
	
	/**
	 * Flat mode is presented as a single section.
	 */
	public int GetNumSections()
	{
		if(!bUseHeaders)
			return 1;
			
		return sectionData.size();
	}
	
   public TableData GetSection(int index)
   {
      if(!bUseHeaders || index < 0 || index >= sectionData.size())
         return null;
      return sectionData.get(index);
   }   

   /**
    * Returns 1 for a section whose category type is "text" and 0 otherwise, which includes every
    * row in flat mode.
    */
   public int GetRowType(int section, int row)
   {
   	if(bUseHeaders && section >= 0 && section < sectionData.size())   	
   	{
   		TableData sectionTable = sectionData.get(section);   
   		String categoryType = sectionTable.Get(catType); 
   		if(categoryType.equals("text"))
   			return 1;   	
   	}
   	   	
   	return 0;   // default type
   }

	/**
	 * Sections past the end report zero rows instead of failing; flat mode ignores section.
	 */
	public int GetNumRows(int section)
	{		
		if(bUseHeaders)
		{
			if(rowDataIDs == null || section >= rowDataIDs.size())
		   	return 0;
		   	
		   return rowDataIDs.get(section).size();
		}
		else
		{
			return rowDataByLocList.size();
		}		
	}
	
	
	/**
	 * Returns null for out-of-range indices; otherwise it builds the row on first request and
	 * caches it, so later calls reuse the same object until the next Update. Flat mode ignores
	 * section.
	 */
	public TableData GetRowData(int index, int section)
	{
		if(bUseHeaders)
		{
			if(section < 0 || section >= rowData.size() || index < 0 || index >= rowData.get(section).size())
				return null;
		}
		else if(index < rowDataList.size())
		{
			if(rowDataList.get(index) == null)
				rowDataList.set(index, GetItemDataByIndex(index));		
			return rowDataList.get(index);
		}
		else
			return null;
				
		// Reached only in sectioned mode, because every flat-mode path has already returned above.
		if(rowData.get(section).get(index) == null)
			rowData.get(section).set(index, GetItemData(rowDataIDs.get(section).get(index), section));
			
		return rowData.get(section).get(index);
	}
	
	
	/**
	 * Builds a sectioned row from the exhibitor's main fields and all of its locations, with the
	 * category type copied from its section header. Note and Like are set to "1" when the user
	 * profile has a note or a like for it.
	 */
	protected TableData GetItemData(String rowId, int section)
	{
		ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(tableName);   		
		ExhibitorData data = new ExhibitorData();
		 
		exhibitorTable.GetTableDataMainOnly(rowId, data);	        
		ArrayList<String> locList = new ArrayList<String>();
		exhibitorTable.GetLocationsFromId(rowId, locList); 			
		data.SetLoc(locList);
		TableData sectionData_ = sectionData.get(section);
		String st = sectionData_.Get(catType);
		data.Set(catType, st);
		if(UserProfileHelper.noteExists(tableName, rowId))
	   	data.Set("Note", "1");
	   if(UserProfileHelper.itemExists(tableName, "like", rowId))
	   	data.Set("Like", "1");
		
		return data;
	}
	
	
	/**
	 * Builds a flat row for the index-th location entry, carrying only that entry's single
	 * location rather than all of the exhibitor's locations.
	 */
	protected TableData GetItemDataByIndex(int index)
	{
		ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(tableName);   		
		ExhibitorData data = new ExhibitorData();
		
		String rowId = rowDataByLocList.get(index).idStr;
		
		exhibitorTable.GetTableDataMainOnly(rowId, data);
			        
		ArrayList<String> locList = new ArrayList<String>();
		locList.add(rowDataByLocList.get(index).loc); 			
		data.SetLoc(locList);
		data.Set(catType, "text");   // dummy category type, for selected background color
		if(UserProfileHelper.noteExists(tableName, rowId))
	   	data.Set("Note", "1");
	   if(UserProfileHelper.itemExists(tableName, "like", rowId))
	   	data.Set("Like", "1");
		
		return data;	
	}	
	
   /**
    * Sectioned mode: for each category in position order, it narrows the table to that type and
    * reads its ids with GetUpperIdList on the title field. A category is kept only if it has ids.
    */
   protected void UpdateFromQuery()
   {   
   	if(bUseHeaders == false)
   	{
      	UpdateList(false);   	
   		return;
   	}   
      rowDataIDs = new ArrayList<ArrayList<String>>();      
      
      ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(tableName);      
      // Applies this source's where-in list to the table, or clears any earlier one when there is
      // none.
      if (whereInList != null)
      {
	      exhibitorTable.setWhereIn(whereInList);
      }
      else
      {	
      	exhibitorTable.clearWhereIn();
      }
		
	   // Merges the table's current selector set into a copy of this source's first selector set
	   // and installs the result as the table's override.
	   if(bUseSelectorSet)
	   {
	      SelectorSet curSet[] = new SelectorSet[1];
	      curSet[0] = curSelectorSet[0].Copy();
	      SelectorSet tblSet = exhibitorTable.getCurrentSelectorSet();
	      curSet[0].Merge(tblSet);
	      exhibitorTable.SetOverrideSelectorSet(curSet);
	   }
      
      ArrayList<String> sectionIDs = new ArrayList<String>();		
		int num = exhibitorTable.GetCategoriesByPosition(sectionIDs);		
      for(int i = 0; i < num; i++)
      {
         String sectionID = sectionIDs.get(i);
         // The type selector is removed right after the id query, so the next category, or any
         // later query, is not narrowed to this one.
         exhibitorTable.AddSelector("type", sectionID);
         ArrayList<String> rowIdList = exhibitorTable.GetUpperIdList("title");         
         exhibitorTable.clearSelector("type");						

         // only include categories with items in them
         if(rowIdList.size() != 0)
         {      	
	         ArrayList<String> sectionList = new ArrayList<String>(rowIdList);
	 			Collections.copy(sectionList,rowIdList);			
	         rowDataIDs.add(sectionList);
	            
	         ExhibitorData sectionTable = new ExhibitorData();		
	         sectionTable.Set(headerFieldName, sectionID);
	         // ChildCount is stored as a decimal string, e.g. 3 ids give "3".
	         sectionTable.Set("ChildCount", ""+ sectionList.size() );	
	         String type = exhibitorTable.GetCategoryType(sectionID);
	         sectionTable.Set(catType, type);
	         sectionData.add(sectionTable);
         }   		         
      }
   }
	
   /**
    * Uses the same category walk as UpdateFromQuery, but keeps only ids found in the search
    * results, in the table's order. It applies neither the where-in list nor the selector set, and
    * an empty result list leaves no sections.
    */
   protected void UpdateFromSearch()
   {
   	if(bUseHeaders == false)
   	{
      	UpdateList(true);   	
   		return;
   	}   	
      if(searchIdList.size() == 0) return;
      
      ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(tableName);      
      ArrayList<String> sectionIDs = new ArrayList<String>();
      
		int num = exhibitorTable.GetCategoriesByPosition(sectionIDs);
		for(int i = 0; i < num; i++)
      {      
         String sectionID = sectionIDs.get(i);
         exhibitorTable.AddSelector("type", sectionID);
         ArrayList<String> rowIdList = exhibitorTable.GetUpperIdList("title");					
			exhibitorTable.clearSelector("type");
			
			
			
         int listSize = rowIdList.size();
         ArrayList<String> listPartIds = new ArrayList<String>();
         for(int j = 0; j < listSize; j++)
         {
         	if(IDInSearchResults(rowIdList.get(j)))
         	{
         		listPartIds.add(rowIdList.get(j));
			   }
         }            	

		   // only include categories with items in them               
         if(listPartIds.size() > 0)
         {      	
				rowDataIDs.add(listPartIds);
	            
	         ExhibitorData sectionTable = new ExhibitorData();  		
	         sectionTable.Set(headerFieldName, sectionID);
	         sectionTable.Set("ChildCount", ""+ listPartIds.size() );
	         String type = exhibitorTable.GetCategoryType(sectionID);
	         sectionTable.Set(catType, type);
	         sectionData.add(sectionTable);
         }   			      
      }   	
   }
	
   /**
    * Flat mode: reads every exhibitor's id, location string and category type in matching order,
    * then arranges them by location; bSearch limits them to search results.
    */
   protected void UpdateList(boolean bSearch)
   {
   	String exhibitTbl = "exhibitors";
      ExhibitorTable exhibitorTable = (ExhibitorTable)App.data().getTable(exhibitTbl); 
	   if(bUseSelectorSet)
	   {
	      SelectorSet curSet[] = new SelectorSet[1];
	      curSet[0] = curSelectorSet[0].Copy();
	      SelectorSet tblSet = exhibitorTable.getCurrentSelectorSet();
	      curSet[0].Merge(tblSet);
	      exhibitorTable.SetOverrideSelectorSet(curSet);
	   }
	
	
		ArrayList<String> idList = new ArrayList<String>(); 
		ArrayList<String> tableLocList = new ArrayList<String>(); 
		ArrayList<String> catList = new ArrayList<String>(); 

		exhibitorTable.GetIdsLocationsCatTypes(idList, tableLocList, catList, -1);
		ArrangeByLocation(idList, tableLocList, catList, bSearch);
	}
	
	
	/**
	 * The three lists are parallel by index. Each kept exhibitor adds one entry per
	 * comma-separated location, or a single entry with an empty location, so "12,14A" gives
	 * entries "12" and "14A" for the same id.
	 */
	protected void ArrangeByLocation(ArrayList<String> idList, ArrayList<String> tableLocList, ArrayList<String> catList, boolean bSearch)
	{	
		int len = idList.size();
		boolean isAlpha = false;		
		for(int i = 0; i < len; i++)
      {
			if(!bSearch  || IDInSearchResults(idList.get(i)))
         {
				String loc = tableLocList.get(i);
					
				if(loc.length() == 0)	
				{			
					ExhibitorListItem locItem = new ExhibitorListItem(idList.get(i), loc, catList.get(i));				
					rowDataByLocList.add(locItem);					
				}				
				else
				{			
					String[] locArr = loc.split(",");
		 			for(int j = 0; j < locArr.length; j++)
		 			{
		 				ExhibitorListItem locItem = new ExhibitorListItem(idList.get(i), locArr[j], catList.get(i));
		 				rowDataByLocList.add(locItem);
		 			}
	 			}	 						
				       		
	 			// A single location string that EPUtility.IsNumber rejects switches the whole list
	 			// to the mixed number-and-letter comparator; otherwise the integer comparator is
	 			// used.
	 			if((isAlpha == false) && (EPUtility.IsNumber(loc) == false))
	 				isAlpha = true;	 			
				}			
		}
	   if(isAlpha)
	    	Collections.sort(rowDataByLocList, alphaCompare2);
	    else
	    	Collections.sort(rowDataByLocList, numCompare);
	}

   /**
    * Drops cached rows only; the id lists are left as they are.
    */
   protected void ClearTableData()
   {   	
   	if(bUseHeaders)
   	{
		   for(int j=0; j < rowData.size(); j++)
		   {
		      rowData.get(j).clear();
		   }		
		   rowData.clear();
		}
		else
		{
			rowDataList.clear();
		}
   }

   /**
    * Fills the cache with one null per id, mirroring rowDataIDs section by section, or
    * rowDataByLocList in flat mode, so GetRowData can index into it and build rows on demand.
    */
   protected void InitTableData()
   {	
   	ClearTableData();
   	
   	if(bUseHeaders)
   	{   	
	   	rowData.ensureCapacity(rowDataIDs.size());
	   	
	   	for(int i = 0; i < rowDataIDs.size(); i++)
	   	{
	   		ArrayList<TableData> section = new ArrayList<TableData>(rowDataIDs.get(i).size()); 
	   		for(int j = 0; j < rowDataIDs.get(i).size(); j++)
	   			section.add(null);
	   		
	   		rowData.add(section);
	   	}
	   }
	   else
	   {
	   	int size = rowDataByLocList.size();
	   	rowDataList.ensureCapacity(size);
	   	for(int j = 0; j < size; j++)
	   	{	   		
	   		rowDataList.add(null);
	   	}	   	
      }
   }

	
	
	private class ExhibitorListItem
	{
	    public String loc;
		 public String idStr;
	
	    public ExhibitorListItem(String idVal, String locVal, String catType)
	    {
	       idStr = idVal;       
	       loc = locVal;
	    }
	}

	
	/**
	 * Orders by the leading digits of each location as a number, then by the rest of the location
	 * ignoring case, then by exhibitor title. A location starting with a non-digit is compared
	 * whole against the other, ignoring case, which puts digit-led ones before letter-led ones.
	 * Examples: "5" before "12", "12A" before "12B".
	 */
	private class AlphaCompare2 implements Comparator<ExhibitorListItem>
	{    
		@Override
	    /// number first and alpha second.
	    public int compare(ExhibitorListItem e1, ExhibitorListItem e2)
	    {    	  	  
	    	
	    	// i stops at the first non-digit or at the length, marking the end of e1's numeric
	    	// prefix; it is read after the loop.
	    	int i=0; 
				
			 for(i=0; i < e1.loc.length(); i++)
			 {
				 if((e1.loc.charAt(i) < '0') || (e1.loc.charAt(i) > '9'))
				 {
					 if(i > 0)
					 {
						 break;
					 }
					 else
					 {
		       			int alphaCompare = e1.loc.compareToIgnoreCase(e2.loc);
		       			if(alphaCompare == 0)
		       			{			       				
							
		       				String title1 = GetExhibitorTitle(e1.idStr);
		       				String title2 = GetExhibitorTitle(e2.idStr);
		       				return title1.compareTo(title2);
		       				         				
		       			}
		       			else				
		       				return alphaCompare;
	       			}
       			}    			 
       		}
			
			 // j marks the end of e2's numeric prefix the same way.
			 int j=0;
			 for(j=0; j < e2.loc.length(); j++)
			 {
				 if((e2.loc.charAt(j) < '0') || (e2.loc.charAt(j) > '9'))
				 {
					 if(j > 0)
					 {
						 break;
					 }
					 else
					 {
		       			int alphaCompare = e1.loc.compareToIgnoreCase(e2.loc);
		       			if(alphaCompare == 0)
		       			{			       				
							            				  
		       				String title1 = GetExhibitorTitle(e1.idStr);
		       				String title2 = GetExhibitorTitle(e2.idStr);
		       				return title1.compareTo(title2);			       				
		       			}
		       			else				
		       				return alphaCompare;        				
	       			}
       			}    			 
       		}   		
       		
			// An empty prefix, from an empty location, or one too long for a long fails to parse
			// and leaves Long.MAX_VALUE, which places that entry after normally numbered ones.
			long num1, num2;
			num1 = Long.MAX_VALUE;		 			
			try{
				String sub1 = e1.loc.substring(0, i);	 
				num1 = Long.parseLong(sub1);
			}catch (NumberFormatException e) {
		      LogUtil.e("Expo-ListDataSource", "NumberFormatException: " + e.getLocalizedMessage());
		   }
	 			
	 		num2 = Long.MAX_VALUE;
	 		try{
				String sub2 = e2.loc.substring(0, j);
				num2 = Long.parseLong(sub2);
			}catch (NumberFormatException e) {
		      LogUtil.e("Expo-ListDataSource", "NumberFormatException: " + e.getLocalizedMessage());
		   }
			// Equal numbers go on to compare the remaining suffixes, with an empty suffix becoming
			// "0". So "12" against "12A" compares "0" with "A" and puts "12" first.
			if (num1 == num2) {	 			
				String sub1 = e1.loc.substring(i, e1.loc.length());
				if(sub1.length() == 0)
	    			sub1 = "0";
	    		
	    		String sub2 = e2.loc.substring(j, e2.loc.length());
				if(sub2.length() == 0)
	    			sub2 = "0";
	    			
				int compareStr = sub1.compareToIgnoreCase(sub2);     				
				if(compareStr == 0)
				{					
		       			String title1 = GetExhibitorTitle(e1.idStr);
		       			String title2 = GetExhibitorTitle(e2.idStr);
		       			return title1.compareTo(title2);
				}
				return compareStr;	    		
	    	} 
	 		else if(num1 < num2)
				return -1;
			else
				return 1;
  	}
	}
	
	/**
	 * Compares whole locations as int values; it is chosen only when no location string failed
	 * EPUtility.IsNumber.
	 */
	private class NumCompare implements Comparator<ExhibitorListItem>
	{
		@Override
	   public int compare(ExhibitorListItem e1, ExhibitorListItem e2)
	   {
	      int x = Integer.parseInt(e1.loc);
	      int y = Integer.parseInt(e2.loc);
	      if(x == y)		
				return 0;
			else if(x < y)
				return -1;
			else
				return 1;
	   }
	}	
}
