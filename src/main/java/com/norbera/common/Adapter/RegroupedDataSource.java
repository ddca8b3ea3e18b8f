/*
 * Wraps one EPDataSource so that its rows can be listed under different groups. Every row-level
 * call passes through the two abstract mappings and then goes to the wrapped source. Table, table
 * name, URN and search term are always read live from that source. The filter and query hooks are
 * left empty, so filtering and loading happen only in the wrapped source.
 */
package com.norbera.common.Adapter;

import android.content.Context;

import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.Table.EPTable;

import java.util.ArrayList;

/**
 * Shows another data source's rows in other groups: each (group, row) of this source is
 * (sourceGroup(group), sourceRow(group, row)) of the wrapped one, which also serves the table,
 * URN and search term. Subclasses say how many groups and rows there are and how they map.
 */
abstract class RegroupedDataSource extends EPDataSource
{
	/**
	 * The wrapped source owns the rows. This class only holds it and never changes it.
	 */
	protected final EPDataSource mSource;

	RegroupedDataSource(Context context, EPDataSource source)
	{
		// The wrapped source's URN is given to the base constructor, so both report the same URN.
		super(context, source.getUrn());
		mSource = source;
	}

	/**
	 * Turns this source's group into a group of the wrapped source.
	 */
	protected abstract int sourceGroup(int groupPosition);

	/**
	 * Turns this source's (group, row) into a row index inside the wrapped group returned by
	 * sourceGroup.
	 */
	protected abstract int sourceRow(int groupPosition, int childPosition);

	@Override
	public String getId(int groupPosition, int childPosition)
	{
		return mSource.getId(sourceGroup(groupPosition), sourceRow(groupPosition, childPosition));
	}

	@Override
	public TableData getTableData(int groupPosition, int childPosition)
	{
		return mSource.getTableData(sourceGroup(groupPosition), sourceRow(groupPosition, childPosition));
	}

	@Override
	public TableData getTableData(int groupPosition, int childPosition, ArrayList<String> recordFields)
	{
		return mSource.getTableData(sourceGroup(groupPosition), sourceRow(groupPosition, childPosition), recordFields);
	}

	@Override
	public TableData getTableDataMainOnly(int groupPosition, int childPosition)
	{
		return mSource.getTableDataMainOnly(sourceGroup(groupPosition), sourceRow(groupPosition, childPosition));
	}

	@Override
	public EPTable getTable(int tableIndex)
	{
		// Whatever tableIndex is asked for, the wrapped source's table 0 is returned.
		return mSource.getTable(0);
	}

	@Override
	public String getTableName(int tableIndex)
	{
		// As in getTable, the index is ignored and table 0's name is returned.
		return mSource.getTableName(0);
	}

	@Override
	public String getUrn()
	{
		// Asked each time rather than taken from the base class, so a change of URN in the wrapped
		// source shows here.
		return mSource.getUrn();
	}

	@Override
	public String GetSearchTerm()
	{
		return mSource.GetSearchTerm();
	}

	@Override
	protected String getIdListQuery()
	{
		// This source has no id query of its own; every row is fetched from the wrapped source.
		return null;
	}

	@Override
	protected void applyFilters()
	{
	}

	@Override
	protected void initFilters()
	{
	}
}
