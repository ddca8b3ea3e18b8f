/*
 * Builds grouped lists of item ids and timestamps from the user profile's history across six
 * content tables, one group per table. buildIdList sets up the table, title, id and timestamp
 * lists on its first call, all in the same index order. It then empties them and fills each id and
 * timestamp pair from the profile, using the "viewed" type or the active primary filter's id.
 * getTableName and getGroupTitle read by that same index.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataSource extends EPFilterDataSource {

    public static HistoryDataSource create(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        final HistoryDataSource ds = new HistoryDataSource(c, urn, epFilterDataSourceInterface);
        ds.init();
        return ds;
    }

    protected HistoryDataSource(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        super(c, urn, epFilterDataSourceInterface);
    }

    /**
     * Parallel to mTitleList, mIdListList and mTsListList: index i in each refers to the same
     * table.
     */
    protected ArrayList<String> mTableList;
    protected ArrayList<ArrayList<String>> mTsListList;
    private ArrayList<String> mTitleList;

    /**
     * There are no secondary filters, and getIdListQuery returns null; the ids come from the
     * profile queries in buildIdList instead.
     */
    @Override
    protected List<FilterItem> setupSecondaryFilters() {
        return null;
    }

    @Override
    public String getTableName(int i) {
        // Null until buildIdList has run once, so before that every index yields an empty name.
        if (mTableList != null) {
            return mTableList.get(i);
        }

        return "";
    }

    @Override
    protected void processPrimaryFilters(FilterItem item) {

    }

    @Override
    protected void applyFilters() {

    }

    @Override
    public void buildIdList(String fullNameStartsWith) {
        // Must run first, because it creates the lists that the clearing loop and the queries
        // index into.
        buildTableList();
        // The profile queries append, so each rebuild starts from empty lists.
        for (int i=0; i<mTableList.size(); i++) {
            mIdListList.get(i).clear();
            mTsListList.get(i).clear();
        }

        // With no active primary filter, the whole viewed history is loaded; otherwise the
        // filter's id is passed as the profile type for every table.
        FilterItem primaryFilter = getActivePrimaryFilter();
        if (primaryFilter == null) {
            getCompleteList();
        } else {
            String type = primaryFilter.mId;
            UserProfile up = App.data().getUserProfile();
            for (int i=0; i<mTableList.size(); i++) {
                up.GetDistinctFieldArrayFromTypeOrderedByTs(mTableList.get(i), type, mIdListList.get(i), mTsListList.get(i));
            }
        }
    }

    private void buildTableList() {
        // Runs only on the first call. The order of the adds fixes the shared index, so a table
        // added here needs its title at the same position.
        if (mTableList == null) {
            mTableList = new ArrayList<>();
            mTitleList = new ArrayList<>();
            mTableList.add("agenda");
            mTableList.add("speakers");
            mTableList.add("members");
            mTableList.add("exhibitors");
            mTableList.add("mediaext");
            mTableList.add("media");
            String title = App.data().GetDefinesLayout().GetLayoutTitleFromActivityName("Agenda");
            // An empty layout title, or the value Program, falls back to a localized string.
            if (title.equals("") || title.equals("Program")) {
                title = EPLocal.getString(91);
            }
            mTitleList.add(title);
            title = App.data().defines().getActivityTitle("Speakers");
            mTitleList.add(title);
            title = App.data().defines().getActivityTitle("Members");
            mTitleList.add(title);
            title = App.data().defines().getActivityTitle("Expo");
            mTitleList.add(title);
            // The mediaext group gets a fixed title instead of a looked-up one.
            mTitleList.add("Articles");
            title = App.data().defines().getActivityTitle("Media");
            mTitleList.add(title);

            mIdListList = new ArrayList<>();
            for (int i=0; i<mTableList.size(); i++) {
                mIdListList.add(new ArrayList<>());
            }
            mTsListList = new ArrayList<>();
            for (int i=0; i<mTableList.size(); i++) {
                mTsListList.add(new ArrayList<>());
            }
        }
    }

    /**
     * Relies on buildTableList and the clearing loop having run, since the profile calls add to
     * the existing lists.
     */
    protected void getCompleteList() {
        UserProfile up = App.data().getUserProfile();
        for (int i=0; i<mTableList.size(); i++) {
            up.GetDistinctFieldArrayFromTypeOrderedByTs(mTableList.get(i), "viewed", mIdListList.get(i), mTsListList.get(i));
        }
        // The listener hears about emptiness only after all tables are queried, and only on this
        // unfiltered path.
        boolean bEmpty = true;
        for (int i=0; i<mIdListList.size(); i++) {
            if (mIdListList.get(i).size() > 0) {
                bEmpty = false;
            }
        }
        if (bEmpty) {
            mEpFilterDataSourceInterface.onDataEmpty();
        }
    }

    /**
     * Valid only after buildIdList, since mTitleList stays null until then.
     */
    public String getGroupTitle(int i) {
        return mTitleList.get(i);
    }

    @Override
    protected String getIdListQuery() {
        return null;
    }
}
