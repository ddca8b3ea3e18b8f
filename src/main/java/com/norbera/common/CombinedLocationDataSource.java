/*
 * Turns both LocationDataSource flags on and gives null as the map table, so no single table is
 * named. The constructor arguments pass straight through.
 */
package com.norbera.common;

/**
 * Locations of sessions and exhibitors together, on every map.
 */
public class CombinedLocationDataSource extends LocationDataSource
{
    public CombinedLocationDataSource(String tableName, boolean usesSelectorSet)
    {
        super(tableName, usesSelectorSet);
    }

    @Override
    protected boolean IncludeAgenda()
    {
        return true;
    }

    @Override
    protected boolean IncludeExhibitors()
    {
        return true;
    }

    @Override
    protected String GetMapTable()
    {
        return null;
    }
}
