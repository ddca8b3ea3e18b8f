package com.norbera.common;

/**
 * Locations of the exhibitors: pins for the exhibitors on the exhibit maps. The exhibitors
 * screen narrows the pins to its filtered exhibitors with a where-in list, and asks for every
 * map (bGetIndexMaps) when it shows the map index.
 */
public class ExhibitorsLocationDataSource extends LocationDataSource
{
    public boolean bGetIndexMaps = false;

    public ExhibitorsLocationDataSource(String tableName, boolean usesSelectorSet)
    {
        super(tableName, usesSelectorSet);
    }

    @Override
    protected boolean IncludeAgenda()
    {
        return false;
    }

    @Override
    protected boolean IncludeExhibitors()
    {
        return true;
    }

    @Override
    protected String GetMapTable()
    {
        return bGetIndexMaps ? null : "exhibitors";
    }
}
