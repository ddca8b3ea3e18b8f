/*
 * Turns on sessions but not exhibitors and names "agenda" as the map table; the table name and
 * selector-set flag go straight to LocationDataSource.
 */
package com.norbera.common;

/**
 * Locations of the sessions: pins for the agenda on the agenda's maps.
 */
public class AgendaLocationDataSource extends LocationDataSource
{
    public AgendaLocationDataSource(String tableName, boolean usesSelectorSet)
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
        return false;
    }

    @Override
    protected String GetMapTable()
    {
        return "agenda";
    }
}
