/*
 * Collects the ids the user has liked or noted in each table, ordered by timestamp, and reports
 * empty when no table has any. It reuses the inherited mTableList and mTsListList, and
 * getCompleteList fills each id group from the user profile.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.UserProfile;

import java.util.ArrayList;

public class FavoriteDataSource extends HistoryDataSource
{
    public static FavoriteDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        FavoriteDataSource fvds = new FavoriteDataSource(context, urn, filterDataSourceInterface);
        fvds.init();
        return fvds;
    }
    protected FavoriteDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        super(context, urn, filterDataSourceInterface);
    }

    protected void getCompleteList()
    {
        UserProfile up = App.data().getUserProfile();
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("like");
        fields.add("note");

        boolean datalist = false;
        for(int i = 0; i < mTableList.size(); i++)
        {
            // Only tables that already have a group in mIdListList are filled, and the timestamp
            // list at the same index is passed alongside.
            if( mIdListList.size() > i )
                up.GetDistinctFieldArrayFromTypesOrderedByTs(mTableList.get(i), fields, mIdListList.get(i), mTsListList.get(i));
        }

        // if we don't have any likes or notes at all then
        // we are considered empty.
        for (int i = 0; i < mIdListList.size(); ++i)
        {
            if( mIdListList.get(i).size() > 0)
            {
                datalist = true;
            }
        }
        // Empty is reported only when every group has no ids.
        if(!datalist)
            mEpFilterDataSourceInterface.onDataEmpty();
    }

    @Override
    protected void applyFilters()
    {

    }
    @Override
    protected String getIdListQuery()
    {
        // Returning null makes the base fetchIdList leave these groups alone.
        return null;
    }
}
