/*
 * Turns agenda blocks and their sessions into groups of blocks for a schedule grid.
 * GetOrganizedBlocksForSessions loads the blocks for a list of session ids into the table's
 * reusable row objects, trims subsessions, and hands them to GetOrganizedBlocks.
 * GetOrganizedBlocks uses GetIntersections to split them into runs of blocks that overlap in time.
 * In track mode it merges same-category blocks at each time point and, above maxBlocks, folds
 * those with the highest category position together. CombineBlocks then merges blocks that share a
 * session. SortBlocks, PackBlocks and SplitBlocks afterwards order a group, lay it out in rows, or
 * expand it, with much of the work done by SQL through the inherited epDatabase.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.BlocksData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SessionBlock;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BlocksTable extends EPTable
{
	private BlocksData nullData;  
	/**
	 * A single comparator instance is reused by every SortBlocks call, and it runs
	 * category-position queries while comparing.
	 */
	private BlockTrackCompare blockTrackCompare = new BlockTrackCompare();
	
	protected BlocksTable(NorbeRaDatabase db, String name)
	{
		super(db, name);
		tablePrimaryKey = "blockid";
		tableOrderField = "starttime";
		maxRowsToStore = 200;
		nullData = new BlocksData();
		nullData.Init(null);
		// These 200 SessionBlock objects are the buffer that GetBlocksForSessions fills through
		// GetItemList, and GetOrganizedBlocksForSessions reads the first count of them back.
		for(int i = 0; i < maxRowsToStore; ++i)
		{
			tableDataList.add(new SessionBlock());
		}

		// GetBlocksForSessions and GetAgendaItemAndCategory build their id lists with
		// GROUP_CONCAT, whose result length this setting caps.
		String cmd = "SET AGENDA group_concat_max_len = 10000000;";
		db.Execute(cmd);
		
	}
	
	public TableData createDataObject() { return new BlocksData(); }
	
	public int GetBlocksForSessions(String sessionIds, ArrayList<TableData> outputList)
	{
		// sessionIds is pasted into the IN clause as given, so it must already be a
		// comma-separated SQL list. Because the WHERE runs before grouping, each block's
		// sessionids column lists only the requested sessions linked to it.
		String query = "SELECT *, GROUP_CONCAT(DISTINCT b.sessionid) AS sessionids FROM blocks a LEFT OUTER JOIN agenda_blocks_index b ON a.blockid = b.blockid LEFT OUTER JOIN agenda_category_index c ON b.sessionid = c.sessionid";
		query += " WHERE b.sessionid IN (";
		query += sessionIds;
		query += ") GROUP BY b.blockid";
		// The rows are written into outputList, and the returned count tells callers how many
		// entries to read back.
		return epDatabase.GetItemList(query, "", 0, outputList.size(), outputList);
	}

	public void TrimSubsessions(ArrayList<SessionBlock> outputList)
	{
		for(int i = 0; i < outputList.size(); ++i)
		{
			if(outputList.get(i).IsSubsession())
			{
				// Only subsession blocks whose overlap value is the string "0" or "1" get their
				// times recomputed; every other block keeps the times loaded from the blocks
				// table.
				if(outputList.get(i).GetOverlap().equals("0") || outputList.get(i).GetOverlap().equals("1"))
					TrimBlock(outputList.get(i));
			}
		}
	}

	public void TrimBlocks(ArrayList<SessionBlock> outputList)
	{
		for(int i = 0; i < outputList.size(); ++i)
		{
			TrimBlock(outputList.get(i));
		}
	}

	// sets the block's start and end to the earliest start and latest stop of its sessions
	public void TrimBlock(SessionBlock block)
	{
		// Two queries pick the earliest start and the latest stop among the block's sessions. With
		// no sessions, or when a query returns no row, the block is left as it is; if only the
		// second query is empty, the new start is kept with the old end.
		if(block.sessionIDs.size() == 0)
			return;

		String query = "SELECT start FROM agenda WHERE sessionid IN (" + EPUtility.CreateSeparatedString(new ArrayList<String>(block.sessionIDs), ",", true);
		query += ") ORDER BY start ASC LIMIT 1";
		ArrayList<String> startList = new ArrayList<String>();
		this.epDatabase.GetList(query, startList);
		if(startList.size() < 1)
			return;

		block.SetStart(startList.get(0));

		query = "SELECT stop FROM agenda WHERE sessionid IN (" + EPUtility.CreateSeparatedString(new ArrayList<String>(block.sessionIDs), ",", true);
		query += ") ORDER BY stop DESC LIMIT 1";
		startList.clear();
		this.epDatabase.GetList(query, startList);
		if(startList.size() < 1)
			return;
		block.SetEnd(startList.get(0));
	}
	
	public void GetOrganizedBlocksForSessions(String sessionIds, int maxBlocks, ArrayList<ArrayList<SessionBlock>> oldSetOfBlocks)
	{
		// An empty id string returns before any query, so oldSetOfBlocks receives no group.
		if(sessionIds.length() == 0)
			return;
		int count = GetBlocksForSessions(sessionIds, tableDataList);
		// rawBlocks holds references into the table's shared row buffer, not copies, so a later
		// call overwrites these objects. GetIntersections builds its own copies before anything is
		// combined.
		ArrayList<SessionBlock> rawBlocks = new ArrayList<SessionBlock>(count);
		for(int i = 0; i < count; ++i)
			rawBlocks.add((SessionBlock)tableDataList.get(i));
		TrimSubsessions(rawBlocks);
		GetOrganizedBlocks(rawBlocks, maxBlocks, oldSetOfBlocks, true);
	}

	public void GetOrganizedBlocksForMeetings(ArrayList<SessionBlock> rawBlocks, int maxBlocks, ArrayList<ArrayList<SessionBlock>> oldSetOfBlocks)
	{
		// Meeting blocks skip subsession trimming and per-category merging: each time point's
		// result is its blocks as they are, and only session-sharing merges apply.
		GetOrganizedBlocks(rawBlocks, maxBlocks, oldSetOfBlocks, false);
	}
	
	protected void GetOrganizedBlocks(ArrayList<SessionBlock> rawBlocks, int maxBlocks, ArrayList<ArrayList<SessionBlock>> oldSetOfBlocks, boolean byTrack)
	{
		ArrayList<ArrayList<Intersection> > setOfIntersectionLists = new ArrayList<ArrayList<Intersection> >();
		
		// group the blocks into runs of blocks that overlap in time
		GetIntersections(rawBlocks, setOfIntersectionLists);
		
		// blockCount runs across every group of one call, so track-mode ids become 0, 1, 2 and so
		// on, unique over the whole result and replacing the database block ids.
		int blockCount = 0;
		for(int k = 0; k < setOfIntersectionLists.size(); k++)
		{
			// for each intersection list
			if(byTrack)
			{
				// Each Intersection is one time point. A count of zero keeps the empty result from
				// its constructor, a single block is used alone, and several blocks are merged per
				// category.
				for(int i = 0; i < setOfIntersectionLists.get(k).size(); ++i)
				{
					// combine blocks which share a category
					if(setOfIntersectionLists.get(k).get(i).count == 0)
					{
					}
					else
					{ 
						ArrayList<SessionBlock> blocksToCombine = new ArrayList<SessionBlock>();
						if(setOfIntersectionLists.get(k).get(i).count == 1)
						{
							setOfIntersectionLists.get(k).get(i).result = setOfIntersectionLists.get(k).get(i).blocks;
							setOfIntersectionLists.get(k).get(i).result.get(0).Flatten();
							setOfIntersectionLists.get(k).get(i).result.get(0).SetId("" + blockCount);
							blockCount++;

						}
						else
						{
							CombineByTrack(setOfIntersectionLists.get(k).get(i).blocks, blocksToCombine);
							// At or under maxBlocks the category merge is final. Above it,
							// CombineByTrackPriority folds further, still looking blocks up by
							// their database ids, which have not been renumbered at this point.
							if(blocksToCombine.size() <= maxBlocks)
							{
								for(SessionBlock block: blocksToCombine)
								{
									block.SetId("" + blockCount);
									blockCount++;
									
								}
								setOfIntersectionLists.get(k).get(i).result = blocksToCombine;
							}
							else
							{
								ArrayList<SessionBlock> blocksToCombine2 = new ArrayList<SessionBlock>();
								CombineByTrackPriority(blocksToCombine, maxBlocks, blocksToCombine2);
								for(SessionBlock block: blocksToCombine2)
								{
									block.SetId("" + blockCount);
									blockCount++;
									
								}
								setOfIntersectionLists.get(k).get(i).result = blocksToCombine2;
							}
						}
					}
				}
			}
			else
			{
				for(int i = 0; i < setOfIntersectionLists.get(k).size(); ++i)
				{
					//non-track modes don't combine into blocks -- they use sessions directly
					setOfIntersectionLists.get(k).get(i).result = setOfIntersectionLists.get(k).get(i).blocks;
				}
			}

			// Both maps are keyed by the renumbered id, or by the database id outside track mode.
			// The first block seen for an id is kept, while the stored session set is the last
			// seen block's own sessionIDs object, so CombineBlocks grows that set in place.
			HashMap<String, SessionBlock> blockLookupTable = new HashMap<String, SessionBlock>();
			
			HashMap<String, HashSet<String> > sessionLookupTable = new HashMap<String, HashSet<String> >();
			
			// collect the resulting blocks and the sessions each of them holds
			for(Intersection intersection: setOfIntersectionLists.get(k))
			{
				for(SessionBlock block: intersection.result)
				{
					if(!blockLookupTable.containsKey(block.GetId()))
					{
						blockLookupTable.put(block.GetId(), block);
					}
					sessionLookupTable.put(block.GetId(), block.sessionIDs);
				}
			}
			
			CombineBlocks(sessionLookupTable, blockLookupTable);
			ArrayList<SessionBlock> finalBlockSet = new ArrayList<SessionBlock>();
			// One list is appended per overlap group, in the order the groups end in time. The
			// blocks inside it follow HashMap order, not time or category.
			finalBlockSet.addAll(blockLookupTable.values());
			oldSetOfBlocks.add(finalBlockSet);
		}
	}
	
	protected boolean CombineByTrack(ArrayList<SessionBlock> blocks, ArrayList<SessionBlock> outputList)
	{
		// With nothing to combine, it logs and returns false without touching outputList.
		if(blocks.size() == 0)
		{
			LogUtil.e("BlocksTable", "TrackBlockCombineAlgorithm - no blocks to combine");
			return false;
		}
        // Blocks are bucketed by category id. The first block of each bucket absorbs the rest
        // through AddBlock and is flattened even when alone, so outputList gets one block per
        // distinct category, in HashMap order. Example: categories X, Y, X at one time point give
        // two blocks, the first X holding both X blocks.
        HashMap<String, ArrayList<SessionBlock> > categoryToBlocks = new HashMap<String, ArrayList<SessionBlock> >();
		for(int j = 0; j < blocks.size(); j++)
		{
			if(!categoryToBlocks.containsKey(blocks.get(j).GetCategoryId()))
			{
				ArrayList<SessionBlock> candidateBlocks = new ArrayList<SessionBlock>();
				categoryToBlocks.put(blocks.get(j).GetCategoryId(), candidateBlocks);
			}
			categoryToBlocks.get(blocks.get(j).GetCategoryId()).add(blocks.get(j));
		}

		// merge all blocks of a category into the first one
		for(ArrayList<SessionBlock> candidateBlockList: categoryToBlocks.values())
		{
			if(candidateBlockList.size() > 1)
			{
				int elem = 1;
				while (elem < candidateBlockList.size())
				{
					candidateBlockList.get(0).AddBlock(candidateBlockList.get(elem));
					elem++;
				}
			}
			candidateBlockList.get(0).Flatten();
			outputList.add(candidateBlockList.get(0));
		}
		return true;
	}

	protected boolean CombineByTrackPriority(ArrayList<SessionBlock> blocks, int MAX_BLOCKS, ArrayList<SessionBlock> outputList)
	{
		if(blocks.size() == 0)
		{
			LogUtil.e("BlocksTable", "CombineByTrackPriority - no blocks to combine");
			return false;
		}
		
		ArrayList<String> blockIDs = new ArrayList<String>();
		HashMap<String, SessionBlock> idLookupTable = new HashMap<String, SessionBlock>();
		// The lookup maps the ids the query returns back to the passed objects, and blockIDs is
		// then reused to receive the query's result.
		for(int i = 0; i < blocks.size(); ++i)
		{
			blockIDs.add(blocks.get(i).GetId());
			idLookupTable.put(blocks.get(i).GetId(), blocks.get(i));
		}
		
		// Blocks come back ordered by their category's position, highest first, and GROUP BY keeps
		// one row per block despite the join.
		String query = "SELECT b.blockid from blocks b " + "LEFT JOIN categories c ON b.categoryid = c.name WHERE b.blockid IN (" + EPUtility.CreateSeparatedString(blockIDs, ",", false);
		query += ") GROUP BY b.blockid ";
		query += "ORDER BY c.position DESC";
		blockIDs.clear();
		epDatabase.GetList(query, blockIDs);
		HashSet<String> foundBlocks = new HashSet<String>();
		// If the query returns MAX_BLOCKS ids or fewer, the merge loop is skipped and outputList
		// stays as it was passed in.
		int size = blockIDs.size();
        // Example: 7 ids with MAX_BLOCKS 4 give blocksToGo 3. The first id creates the candidate
        // without counting, the next three each count down, and at zero the candidate, now holding
        // four blocks, is flattened and emitted. The last three ids are emitted as they are, so 4
        // blocks result. The candidate has no id; the caller assigns one.
        if(size > MAX_BLOCKS)
        {
        	// merge the highest positioned blocks into one so that at most MAX_BLOCKS remain
        	int elem = 0;
        	int blocksToGo = size - MAX_BLOCKS;
        	SessionBlock candidateBlock = null;
        	while (elem < blockIDs.size())
        	{
        		// foundBlocks skips any id the query returns twice.
        		if(foundBlocks.contains(blockIDs.get(elem)))
        		{
        			
        		}
        		else
        		{
        			foundBlocks.add(blockIDs.get(elem));
        			if(blocksToGo > 0)
        			{
        				if(candidateBlock == null)
        				{
        					candidateBlock = new SessionBlock();
        					
        				}
        				else
        				{
        					blocksToGo--;
        				}
        				candidateBlock.AddBlock(idLookupTable.get(blockIDs.get(elem)));
        				if(blocksToGo == 0)
        				{
                			candidateBlock.Flatten();
                			outputList.add(candidateBlock);
        				}
        			}
        			else 
        			{
        				outputList.add(idLookupTable.get(blockIDs.get(elem)));
        			}
        		}	
        		elem++;
        	}
        }
		return true;
	}
	
	// merges blocks that share a session until no more merges happen
	protected void CombineBlocks(HashMap<String, HashSet<String> > sessionLookupTable, HashMap<String, SessionBlock> blockLookupTable)
	{
		// Each pass rebuilds a session-to-block index. For a session listed under several blocks,
		// the first id in HashMap iteration order becomes the seed and the rest are marked
		// deprecated. Any id that is a seed for some session is taken back out of deprecated, so
		// it stays in blockLookupTable even if it was merged into another seed. Passes repeat
		// while some deprecated block still present in blockLookupTable gets merged.
		boolean changes = true;
		while(changes)
		{
			changes = false;
			HashMap<String, String> replacements = new HashMap<String, String>();
			HashMap<String, String> deprecated = new HashMap<String, String>();
			HashMap<String, ArrayList<String> > blocksToDeprecated = new HashMap<String, ArrayList<String> >();
			HashMap<String, ArrayList<String> > sessionBlocksToBlockIds = new HashMap<String, ArrayList<String> >();
			
			Set<String> keys = sessionLookupTable.keySet();
			for(String key: keys)
			{
				for(String sessionid: sessionLookupTable.get(key))
				{
					if(!sessionBlocksToBlockIds.containsKey(sessionid))
					{
						sessionBlocksToBlockIds.put(sessionid, new ArrayList<String>());
						
					}
					sessionBlocksToBlockIds.get(sessionid).add(key);
				}
			}
			
			// Example: A holds s1,s2 and B holds s2,s3. If A is listed first, A absorbs B, owns
			// s1,s2,s3, and B leaves blockLookupTable. The next pass still finds B in
			// sessionLookupTable, but B is no longer a block, so changes stays false and the loop
			// ends.
			for(ArrayList<String> related: sessionBlocksToBlockIds.values())
			{	
				if(related.size() > 1)
				{
					boolean first = true;
					String seed = "";
					for(String relation: related)
					{
						if(first)
						{
							replacements.put(relation, relation);
							seed = relation;
							first = false;
						}
						else
						{
							deprecated.put(relation, relation);
							if(!blocksToDeprecated.containsKey(seed))
							{
								blocksToDeprecated.put(seed, new ArrayList<String>());
							}
							blocksToDeprecated.get(seed).add(relation);
						}
					}
				}
			}
			for(String replacement: replacements.keySet())
			{
				deprecated.remove(replacement);
			}
			for(String replacement: replacements.values())
			{
				if(blocksToDeprecated.get(replacement) != null)
				{
					for(String deprecatedBlockID: blocksToDeprecated.get(replacement))
					{
						if(blockLookupTable.containsKey(deprecatedBlockID))
						{
							changes = true;
							blockLookupTable.get(replacement).AddBlock(blockLookupTable.get(deprecatedBlockID));
							blockLookupTable.get(replacement).Flatten();
						}
						// Session sets are unioned even for ids already dropped from
						// blockLookupTable, because sessionLookupTable keeps entries for those
						// ids.
						sessionLookupTable.get(replacement).addAll(sessionLookupTable.get(deprecatedBlockID));
					}
				}
			}
			for(String deprecatedBlockID: deprecated.values())
			{
				blockLookupTable.remove(deprecatedBlockID);
			}
		}
	}
	
	public void SortBlocks(ArrayList<SessionBlock> blocks)
	{
		// Collections.sort is stable, so blocks with equal category positions keep their input
		// order.
		Collections.sort(blocks, blockTrackCompare);
	}

	// places blocks into rows without overlaps and returns the number of rows used
	public int PackBlocks(ArrayList<SessionBlock> blocks, int maxWindow)
	{
		//assume blocks have already been ordered by track
        ArrayList<ArrayList<SessionBlock> > trackRows = new ArrayList<ArrayList<SessionBlock> >();
        // Only maxWindow rows exist. Blocks that fit none of them stay unplaced and get no column
        // index or width here.
        trackRows.ensureCapacity(maxWindow);
        for(int k = 0; k < maxWindow; k++)
        {
            trackRows.add(new ArrayList<SessionBlock>());
        }
        HashSet<Integer> indexesOfItemsAssigned = new HashSet<Integer>();
        int elem = 0;
        int size = 0;
        // Rows are filled one after another by first fit: a block joins the current row if the row
        // is empty or none of the row's blocks Overlap it. A row can start empty only once every
        // block is placed, so the used rows are exactly the first size rows.
        while(elem < trackRows.size())
        {
            for(int i = 0; i < blocks.size(); i++)
            {
                if(indexesOfItemsAssigned.contains(i))
                {

                }
                else if(!(trackRows.get(elem).size() == 0))
                {
                    boolean itemReadyForPlacement = true;
                    for(int j = 0; j < trackRows.get(elem).size(); j++)
                    {
                        if(trackRows.get(elem).get(j).Overlap(blocks.get(i)))
                        {
                            itemReadyForPlacement = false;
                            break;
                        }
                    }
                    if(itemReadyForPlacement)
                    {
                        trackRows.get(elem).add(blocks.get(i));
                        indexesOfItemsAssigned.add(i);
                    }
                }
                else
                {
                    trackRows.get(elem).add(blocks.get(i));
                    indexesOfItemsAssigned.add(i);
                    size++;
                }
             }
            elem++;
        }

        // a block spans the following rows until one of them holds an overlapping block
        for(int k = 0; k < trackRows.size(); k++)
        {
        	for(int i = 0; i < trackRows.get(k).size(); i++)
	        {
	        	boolean foundOverlap = false;
	            elem = k + 1;
	            // Width is counted over used rows only: elem stops at the first later row holding
	            // an overlapping block, or at size. Example with 3 used rows: a row-0 block
	            // clashing only with a block in row 2 gets width 2, and any block in the last used
	            // row gets width 1.
	            while(elem < size)
	            {
	                for(int j = 0; j < trackRows.get(elem).size(); j++)
	                {
	                    if(trackRows.get(k).get(i).Overlap(trackRows.get(elem).get(j)))
	                    {
	                        foundOverlap = true;
	                        break;
	                    }
	                }
	                
	                
	                if(foundOverlap)
	                {
	                    break;
	                }
	
	                elem++;
	            }
	            trackRows.get(k).get(i).SetColumnIndex(k);
	            trackRows.get(k).get(i).SetColumnWidth(elem-k);
	        }
        }

		return size;
	}

    public void SplitBlocks(ArrayList<SessionBlock> outputList, int maxBlocks)
    {
        // Splitting is tried only when there are fewer blocks than maxBlocks, some block holds
        // several sessions, and the total session count fits maxBlocks. Example: blocks holding 1
        // and 2 sessions with maxBlocks 4 give count 3, so they become three single-session
        // blocks.
        if(outputList.size() < maxBlocks)
        {
            int count = 0;
            boolean foundMultiple = false;

            for(int i = 0; i < outputList.size(); i++)
            {
                if(outputList.get(i).sessionIDs.size() > 1)
                    foundMultiple = true;
                count += outputList.get(i).sessionIDs.size();
            }

            if(foundMultiple && count <= maxBlocks)
            {
                SplitIntoSessions(outputList, maxBlocks);
            }
        }

    	// Every block, split or not, then has its times recomputed from its sessions by TrimBlock.
    	TrimBlocks(outputList);

    }

    protected void SplitIntoSessions(ArrayList<SessionBlock> outputList, int maxBlocks)
    {
        long i = 0;
        // blockCount is fixed before the loop, so blocks appended during splitting are not
        // revisited.
        long blockCount = outputList.size();
        while(i < blockCount)
        {
        	if(outputList.get((int)i).sessionIDs.size() > 1)
            {
                // create a temp list of those items which have been pulled out, and
                // then remove them in order to prevent concurrency problems
                HashSet<String> removeCache = new HashSet<String>();
                int j = 0;
                for(String sessionid: outputList.get((int)i).sessionIDs)
                {
                    if(j > 0)
                    {
                        // first one should remain, so we leave it where it is
                        // this one gets a block of its own
                        SessionBlock block = new SessionBlock();
                        block.sessionIDs.add(sessionid);
                     	// Category, start and stop come from the session's agenda row, where
                     	// categoryid is the GROUP_CONCAT of its categories.
                     	AgendaData tmpData = new AgendaData();
                     	this.GetAgendaItemAndCategory(sessionid, tmpData);
                     	block.SetCategory(tmpData.GetCategory());
                     	block.SetStart(tmpData.GetStart());
                     	block.SetEnd(tmpData.GetStop());
                     	
                    	outputList.add(block);
                        removeCache.add(sessionid);
                    }
                    j++;
                    // Reaching maxBlocks stops at once, even partway through a block's sessions;
                    // the sessions already moved out are still removed from it below.
                    if(outputList.size() == maxBlocks)
                        break;
                }
                // now that we're done, we can actually remove the items
                for(String sessionid: removeCache)
                {
                    outputList.get((int)i).sessionIDs.remove(sessionid);
                }
            }
            if (outputList.size() == maxBlocks)
                break;
            i++;
        }
    }

    protected boolean GetIntersections(ArrayList<SessionBlock> inputBlockList, ArrayList<ArrayList<Intersection> > intersections)
	{
		// tmp_blocks is a temporary table, kept per database connection, and it is emptied on
		// every call so it holds only this call's blocks. Its time columns are text, so the
		// comparisons below are string comparisons.
		String create_query = "CREATE TEMPORARY TABLE IF NOT EXISTS tmp_blocks(";
		create_query += "blockid int NOT NULL,";
		create_query += "categoryid varchar(200)  NOT NULL,";
		create_query += "starttime varchar(20)  NOT NULL,";
		create_query += "endtime varchar(20)  NOT NULL,";
		create_query += "date varchar(20)  NOT NULL,";
		create_query += "subsession int(1) NOT NULL,";
		create_query += "overlap int(2) NOT NULL,";
		create_query += "count int NOT NULL,";
		create_query += "PRIMARY KEY (blockid, categoryid, starttime, endtime, date, subsession)";
		create_query += ")";
		epDatabase.Execute(create_query);
		epDatabase.Execute("DELETE FROM tmp_blocks");
		
		HashMap<String, SessionBlock> IDmap = new HashMap<String, SessionBlock>();
		// ids is the comma-separated list of every input block id and limits each later query.
		// IDmap maps the returned ids back to the input objects.
		String ids = "";
		for(int i = 0; i < inputBlockList.size(); ++i)
		{
			String query;
			if(ids.length() > 0)
				ids += ",";
			ids += inputBlockList.get(i).GetId();
			IDmap.put(inputBlockList.get(i).GetId(), inputBlockList.get(i));
			SessionBlock data = inputBlockList.get(i);
			query = "INSERT INTO tmp_blocks (blockid, categoryid, starttime, endtime, date, subsession, overlap, count) VALUES ('" + data.GetId();
			query += "','" + EPUtility.ConditionSearchTermForQuery(data.GetCategoryId());
			query += "','" + data.GetStartTime();
			query += "','" + data.GetEndTime();
			query += "','" + data.GetDate();
			query += "','" + data.GetSubsession();
			query += "','" + data.GetOverlap();	
			query += "','" + data.GetCount();
			query += "')";
			epDatabase.Execute(query);
		}
        
		// The time points are the distinct start times plus the end times that are not also start
		// times, and the merged list is sorted again as strings. Time values must therefore sort
		// as text in time order.
		String getTempStartTimesQuery = "SELECT DISTINCT starttime FROM tmp_blocks WHERE blockid IN ("+ ids + ") AND starttime != '' ORDER BY starttime";
		ArrayList<String> startTimes = new ArrayList<String>();
		epDatabase.GetList(getTempStartTimesQuery, startTimes);
		String temp = EPUtility.CreateSeparatedString(startTimes, ",", true);
		String getTempEndTimesQuery = "SELECT DISTINCT endtime FROM tmp_blocks WHERE blockid IN ("+ ids + ") AND endtime NOT IN (";
		getTempEndTimesQuery += temp;
		getTempEndTimesQuery += ") AND endtime != '' ORDER BY endtime";
		ArrayList<String> endTimes = new ArrayList<String>();
		epDatabase.GetList(getTempEndTimesQuery, endTimes);
		ArrayList<String> allTimes = new ArrayList<String>();
		allTimes.addAll(startTimes);
		allTimes.addAll(endTimes);
		Collections.sort(allTimes);
		
		ArrayList<Intersection> currentIntersections = new ArrayList<Intersection>();
		// Example: A 09:00–10:00, B 09:30–11:00 and C 12:00–13:00 give intersections {A}, {A,B}
		// and {B}. At 11:00 nothing is ongoing, so that group closes; {C} then starts a new group,
		// closed at 13:00. The latest point is at least every non-empty end time, so the last
		// group is closed there.
		for(int j = 0; j < allTimes.size(); j++)
		{
			// blocks running at this time
			ArrayList<String> activeIds = new ArrayList<String>();
            epDatabase.GetList("SELECT blockid FROM tmp_blocks WHERE blockid IN (" + ids + ")" + " AND starttime <= '" + allTimes.get(j) + "' AND endtime > '" + allTimes.get(j) + "'", activeIds);

			// blocks that started earlier and are still running at this time
			ArrayList<String> ongoingIds = new ArrayList<String>();
            epDatabase.GetList("SELECT blockid FROM tmp_blocks WHERE blockid IN (" + ids + ")" + " AND starttime < '" + allTimes.get(j) + "' AND endtime > '" + allTimes.get(j) + "'", ongoingIds);

            // nothing carries over past this time, so the current group is complete
            if(ongoingIds.size() == 0 && currentIntersections.size() > 0)
            {
                intersections.add(new ArrayList<Intersection>(currentIntersections));
                currentIntersections.clear();
            }
            if(activeIds.size() != 0)
            {
             	ArrayList<SessionBlock> intersectingBlocks = new ArrayList<SessionBlock>();
            	for(int i = 0; i < activeIds.size(); i++)
                {
                    // Each intersection gets new SessionBlock objects built from the inputs, so a
                    // block active at several points appears as several objects with the same id.
                    intersectingBlocks.add(new SessionBlock(IDmap.get(activeIds.get(i))));
                }
                Intersection availableOverlap = new Intersection();
            	availableOverlap.count = activeIds.size();
            	availableOverlap.blocks = intersectingBlocks;
            	currentIntersections.add(availableOverlap);
            }
        }
        return true;
	}
	
	

	/**
	 * Holds one time point of a group: count is how many blocks were active there, blocks holds
	 * their copies, and result is what GetOrganizedBlocks settles on for that point.
	 */
	private class Intersection
	{
		public Intersection()
		{
			count = 0;
			blocks = new ArrayList<SessionBlock>();
			result = new ArrayList<SessionBlock>();
		}
		
		public int count;
		public ArrayList<SessionBlock> blocks;
		public ArrayList<SessionBlock> result;
		
	}

	protected int GetCategoryPosition(String id)
	{
		String query = "SELECT position FROM categories WHERE name = '" + EPUtility.ConditionSearchTermForQuery(id) + "'";
		 
		// An empty reply, as when no category has that name, yields position 0, which sorts ahead
		// of any positive position. A non-numeric value makes parseInt throw.
		String s = this.epDatabase.GetValue(query);
		if(s.length() > 0)
			return Integer.parseInt(s);
		return 0;
	}
	
    protected boolean GetAgendaItemAndCategory(String id, AgendaData data)
    {
    	// Fills data with the agenda row for one session plus its category ids joined into
    	// categoryid, and returns GetItem's result.
    	return this.epDatabase.GetItem("SELECT a.*, GROUP_CONCAT(DISTINCT b.categoryid) AS categoryid FROM agenda a LEFT OUTER JOIN agenda_category_index b ON a.sessionid = b.sessionid WHERE a.sessionid = '" + EPUtility.ConditionSearchTermForQuery(id) + "'", data);
    }
    
    private class BlockTrackCompare implements Comparator<SessionBlock>
    {
    	@Override
        public int compare(SessionBlock a, SessionBlock b)
    	{
            // Only a's sessions are checked here; when a has none, the pair is ordered by id.
            if(a.sessionIDs.size() == 0)
            {
            	// blocks without sessions are ordered by id
            	return a.GetId().compareTo(b.GetId());
            }
            else
            {
            	// An empty category id ranks at 1000000, after every category positioned below
            	// that, and each comparison can run up to two position queries.
            	int aId = 1000000;
            	if(a.GetCategoryId().length() > 0)
            		aId = GetCategoryPosition(a.GetCategoryId());
            	int bId = 1000000;
            	if(b.GetCategoryId().length() > 0)
            		bId = GetCategoryPosition(b.GetCategoryId());
            	if(aId < bId)
            		return -1;
            	if(aId > bId)
            		return 1;
            	return 0;
            }
            
        }
    }
}
