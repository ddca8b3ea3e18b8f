/*
 * Lists the user's credit entries for the agenda table in two groups. Group 0 holds ids whose
 * change has not yet synced, with pending removals first and pending stores after; group 1 holds
 * synced ids. The source registers with the user profile at construction and on resume and
 * unregisters on pause, and each successful sync rebuilds the lists on the UI thread.
 * getGroupCount, getSection and getChildrenCount skip empty groups, so adapter positions map only
 * onto non-empty groups.
 */
package com.norbera.common.DataSources;

import android.app.Activity;
import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.UserProfile;

import java.util.ArrayList;

public class CreditDataSource extends EPFilterDataSource implements UserProfile.UserProfileHandler
{
    private Activity mActivity;

    public static CreditDataSource create(Context context, String urn,
                                              EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        CreditDataSource cs = new CreditDataSource(context, urn, filterDataSourceInterface);
        cs.init();
        return cs;
    }

    protected CreditDataSource(Context context, String urn,
                              EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface)
    {
        super(context, urn, filterDataSourceInterface);
        // The context must be an Activity, or this cast throws; the activity is used to post
        // sync-triggered rebuilds to the UI thread.
        mActivity = (Activity) context;
        /* register for UP sync action */
        App.data().getUserProfile().Register(this);
    }

    @Override
    protected void applyFilters()
    {

    }

    @Override
    public String getTableName(int tableIndex)
    {
        return "agenda";
    }

    @Override
    protected String getIdListQuery()
    {
        return null;
    }

    @Override
    public int getGroupCount()
    {
        // Counts only groups holding at least one id; for example, group sizes [0, 3] give 1.
        int rval = 0;
        for(int i = 0; i < mIdListList.size(); i++)
            if(mIdListList.get(i).size() > 0)
                rval++;
        return rval;
    }

    @Override
    public int getChildrenCount(int iGroupPosition)
    {
        int adjGroupPosition = getSection(iGroupPosition);
        return mIdListList.get(adjGroupPosition).size();
    }

    /**
     * Maps a visible group position to its index in mIdListList by skipping empty groups. With
     * sizes [0, 3], position 0 maps to index 1, and a position past the last non-empty group falls
     * back to 0.
     */
    public int getSection(int iGroupPosition)
    {
        int cnt = 0;
        for(int i = 0; i < mIdListList.size(); i++)
        {
            if(mIdListList.get(i).size() > 0)
            {
                if(cnt == iGroupPosition)
                    return i;
                cnt++;
            }
        }
        return 0;
    }

    public void clearIdList()
    {
        // empties every group's id list but keeps the groups
        for(int i = 0; i < mIdListList.size(); i++)
        {
            mIdListList.get(i).clear();
        }
    }

    public void buildIdList(String searchTerm)
    {
        prepBuildIdList(searchTerm);
        // The two groups are created on the first build only; later builds reuse them after
        // clearIdList empties them.
        if(mIdListList.size() == 0)
        {
            mIdListList.add(new ArrayList<>());
            mIdListList.add(new ArrayList<>());
        }

        clearIdList();

        UserProfile up = App.data().getUserProfile();
        // Both unsynced calls append into the same group, so removals come before stores in group
        // 0.
        up.GetUnSyncedIds("agenda", "credit", "remove", mIdListList.get(0), false);
        up.GetUnSyncedIds("agenda", "credit", "store", mIdListList.get(0), false);
        up.GetSyncedIds("agenda", "credit", mIdListList.get(1), false);
        // Empty is reported only when both groups have no ids; notifyDataUpdate still runs
        // afterwards in either case.
        if(mIdListList.get(0).size() == 0 && mIdListList.get(1).size() == 0)
            mEpFilterDataSourceInterface.onDataEmpty();

        notifyDataUpdate();
    }

    @Override
    public void UserProfileUpdate(UserProfileItem upi)
    {

    }

    public class UPRunnable implements Runnable
    {
        public void run()
        {
            // The rebuild passes an empty search term.
            buildIdList("");
        }
    }

    @Override
    public void UserProfileSyncSuccess()
    {
        // rebuild the id list on the UI thread
        mActivity.runOnUiThread(new UPRunnable());

    }

    @Override
    public void UserProfileSyncFailure(int errorCode, String errorMessage)
    {

    }

    public void onPause()
    {
        // Unregisters before the base pause, so no sync callback triggers a rebuild while paused.
        App.data().getUserProfile().UnRegister(this);
        super.onPause();
    }

    public void onResume()
    {
        // Registers again, so syncs rebuild the list while it shows.
        App.data().getUserProfile().Register(this);
        super.onResume();
    }
}
