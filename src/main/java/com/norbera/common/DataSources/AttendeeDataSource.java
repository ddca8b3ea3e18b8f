/*
 * Reuses SpeakerDataSource unchanged, except that every group reads the members table. create
 * builds the object and runs init, so callers get an initialised source.
 */
package com.norbera.common.DataSources;

import android.content.Context;

/**
 * The members (attendees) list: the speaker list's filters and A-Z order over the members table.
 */
public class AttendeeDataSource extends SpeakerDataSource
{
    public static AttendeeDataSource create(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface)
    {
        AttendeeDataSource dataSource = new AttendeeDataSource(caller, urn, filterDataSourceInterface);
        dataSource.init();
        return dataSource;
    }

    protected AttendeeDataSource(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface)
    {
        super(caller, urn, filterDataSourceInterface);
    }

    @Override
    public String getTableName(int groupPosition)
    {
        // groupPosition is ignored; every group maps to members.
        return "members";
    }
}
