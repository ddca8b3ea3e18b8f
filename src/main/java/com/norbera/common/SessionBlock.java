/*
 * Extends BlocksData with the block's session ids, a queue of blocks waiting to be merged, and its
 * layout column. AddBlock only queues, so Flatten must run before the merged sessions, span or
 * count are read. Times and dates are compared as strings, so their order is lexical.
 */
package com.norbera.common;

import android.database.Cursor;

import com.norbera.common.Data.BlocksData;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A block of the day schedule grid: a time span (start to end on a date) of one track
 * (category) holding one or more sessions. BlocksTable fills blocks from the blocks table,
 * merges them (AddBlock, then Flatten) and lays them out in columns (SetColumnIndex/Width).
 */
public class SessionBlock extends BlocksData
{
    /** The sessions in this block. */
    public HashSet<String> sessionIDs = new HashSet<String>();

    /** Blocks added with AddBlock and not yet merged in by Flatten. */
    private ArrayList<SessionBlock> addedBlocks = new ArrayList<SessionBlock>();

    private int columnIndex = 0;
    private int columnWidth = 1;

    public SessionBlock()
    {
    }

    public SessionBlock(SessionBlock other)
    {
        idVal = other.idVal;
        categoryId = other.categoryId;
        start = other.start;
        end = other.end;
        date = other.date;
        subsession = other.subsession;
        overlap = other.overlap;
        count = other.count;
        // The session set is copied, but the queued blocks are the same objects as in other, so
        // flattening either copy changes them for both.
        sessionIDs.addAll(other.sessionIDs);
        addedBlocks.addAll(other.addedBlocks);
        columnIndex = other.columnIndex;
        columnWidth = other.columnWidth;
    }

    /**
     * Reads a row of the blocks query (blocks columns by position, then the GROUP_CONCAT column
     * "sessionids"). Null values read as "".
     */
    @Override
    public boolean Init(Cursor data)
    {
        if (!super.Init(data))
            return false;
        // Null columns become "" so that the string comparisons in Flatten and Overlap never meet
        // null.
        idVal = NotNull(idVal);
        categoryId = NotNull(categoryId);
        start = NotNull(start);
        end = NotNull(end);
        date = NotNull(date);
        subsession = NotNull(subsession);
        overlap = NotNull(overlap);
        count = NotNull(count);

        // Resets the state that BlocksData does not load, so a reused block keeps nothing from an
        // earlier row.
        sessionIDs = new HashSet<String>();
        addedBlocks.clear();
        columnIndex = 0;
        columnWidth = 1;
        int col = data.getColumnIndex("sessionids");
        if (col != -1) {
            String ids = data.getString(col);
            if (ids != null && ids.length() > 0) {
                for (String id : ids.split(",")) {
                    if (id.length() > 0)
                        sessionIDs.add(id);
                }
            }
        }
        return idVal.length() > 0;
    }

    private static String NotNull(String s)
    {
        return (s == null) ? "" : s;
    }

    public void SetId(String id) { idVal = NotNull(id); }

    public void SetCategory(String category) { categoryId = NotNull(category); }

    public void SetStart(String startTime) { start = NotNull(startTime); }

    public void SetEnd(String endTime) { end = NotNull(endTime); }

    public void SetColumnIndex(int index) { columnIndex = index; }

    public int GetColumnIndex() { return columnIndex; }

    public void SetColumnWidth(int width) { columnWidth = width; }

    public int GetColumnWidth() { return columnWidth; }

    public boolean IsSubsession()
    {
        return subsession != null && (subsession.equals("1") || subsession.equalsIgnoreCase("true"));
    }

    /**
     * Queues block to be merged into this one by the next Flatten.
     */
    public void AddBlock(SessionBlock block)
    {
        // Null and the block itself are ignored, so a block cannot queue itself.
        if (block != null && block != this)
            addedBlocks.add(block);
    }

    /**
     * Merges the added blocks into this one: the sessions are joined, the span grows to the
     * earliest start and latest end, and the count becomes the number of sessions. A block built
     * empty takes the date and track of the first block merged in; blocks of different tracks
     * leave the track empty.
     */
    public void Flatten()
    {
        for (SessionBlock block : addedBlocks) {
            // Each queued block is flattened first, so blocks queued on it are merged in as well.
            block.Flatten();
            // Checked before each merge: true only while nothing has been merged yet and the block
            // was built without sessions or times.
            boolean bEmpty = sessionIDs.isEmpty() && start.length() == 0 && end.length() == 0;
            sessionIDs.addAll(block.sessionIDs);
            // An empty start of the merged block never replaces a set one; e.g. this block at
            // 09:30-11:00 plus a block at 09:00-10:00 gives start 09:00 and end 11:00.
            if (start.length() == 0 || (block.start.length() > 0 && block.start.compareTo(start) < 0))
                start = block.start;
            if (end.length() == 0 || block.end.compareTo(end) > 0)
                end = block.end;
            if (date.length() == 0)
                date = block.date;
            if (bEmpty && categoryId.length() == 0) {
                categoryId = block.categoryId;
                subsession = block.subsession;
                overlap = block.overlap;
            } else if (!categoryId.equals(block.categoryId)) {
                categoryId = "";
            }
        }
        addedBlocks.clear();
        // Duplicate sessions count once, since the ids are kept in a set.
        count = String.valueOf(sessionIDs.size());
    }

    /**
     * True when the two blocks share time on the same date; blocks that only touch (one ends
     * when the other starts) do not overlap.
     */
    public boolean Overlap(SessionBlock other)
    {
        if (other == null)
            return false;
        if (date.length() > 0 && other.date.length() > 0 && !date.equals(other.date))
            return false;
        // Strict comparisons make touching spans miss: for 09:00-10:00 and 10:00-11:00 the test
        // "10:00" < "10:00" fails. A block with an empty date is compared on times alone.
        return start.compareTo(other.end) < 0 && other.start.compareTo(end) < 0;
    }
}
