/*
 * A filter data source with one filter group and no table query or filter state of its own; its
 * role is to route filter clicks. Menu items go to the generic filter listener if one is set, and
 * primary items go to the day-schedule listener before the filter drawer closes.
 */
package com.norbera.common.DataSources;

import android.content.Context;

public class DayScheduleDataSource extends EPFilterDataSource
{
    private static final String TAG = "DayScheduleDataSource";
    protected DayScheduleDataSourceInterface mDayScheduleDataSourceInterface;

    /**
     * Construction does not run init, so filter setup happens only if something calls it later.
     */
    public DayScheduleDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface, DayScheduleDataSourceInterface dayScheduleDataSourceInterface)
    {
        super(context, urn, filterDataSourceInterface);
        mDayScheduleDataSourceInterface = dayScheduleDataSourceInterface;
    }


    public String getTableName(int tableIndex)
    {
        return "";
    }

    @Override
    public int getNumFilterGroups()
    {
        return 1;
    }

    public void applyPreFilters()
    {

    }
    protected void applyFilters()
    {

    }

    protected String getIdListQuery()
    {
        // An empty string is not null, so the base fetchIdList passes it to getTable(0).getIdList
        // instead of skipping the fetch.
        return "";
    }

    protected void restoreFilters()
    {

    }

    public @Override
    void onFilterClick(int filterGroupId, int filterPosition)
    {
        FilterItem fi = getFilterItem(filterGroupId, filterPosition);
        if (!fi.bEnabled)
            return;

        if (fi.mType == FilterItem.Type.MENU)
        {
            if (mEpFilterDataSourceInterface != null)
                mEpFilterDataSourceInterface.onFilterMenuClick(fi.mId);
        }
        else if (fi.mType == FilterItem.Type.PRIMARY)
        {
            // The day-schedule listener gets the item before the drawer closes; both listeners
            // must be non-null here.
            mDayScheduleDataSourceInterface.onFilterItem(fi);
            mEpFilterDataSourceInterface.closeFilterDrawer();
        }
    }

    public interface DayScheduleDataSourceInterface
    {
        void onFilterItem(FilterItem fi);
    }
}
