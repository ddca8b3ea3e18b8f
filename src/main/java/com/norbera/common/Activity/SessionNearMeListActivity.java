/*
 * Lists the sessions near a room at the same time. The activity reads room, day and times from its
 * extras once and builds a SessionNearMeDataSource from them. On each setup, the data source drops
 * the URN and custom filters by using an empty AgendaSelectorSet, and limits the agenda table to a
 * where-in list of session ids. That list comes from the rooms maps reports near the room, crossed
 * with the sessions AgendaTable finds overlapping the time range. An empty list calls onDataEmpty,
 * which shows a dialog.
 */
package com.norbera.common.Activity;

import android.content.Context;
import android.os.Bundle;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPFilterDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.EPLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sessions held at the same time as a given session in the rooms near its room. The launcher
 * (NorbeRaLaunchFactory.LaunchSessionsNearMeActivity) passes the room in "loc", the date in "day"
 * and the session's times in "start"/"stop" (and as minutes in "tsi"/"tei").
 */
public class SessionNearMeListActivity extends SessionTabListActivity
{
    private static final String TAG = "SessionNearMeListActivity";

    /**
     * The sessions overlapping day/start/stop whose room is near loc (the room itself excluded),
     * nearest rooms first.
     */
    public static class SessionNearMeDataSource extends SessionTabDataSource
    {
        /**
         * Only this many concurrent sessions are examined: SearchConcurrentTime fills preallocated
         * slots, and only the first 200 are read.
         */
        private static final int MAX_CONCURRENT_SESSIONS = 200;

        private String mLoc = "";
        private String mDay = "";
        private String mStart = "";
        private String mStop = "";

        public static SessionNearMeDataSource create(Context caller, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface,
                String loc, String day, String start, String stop)
        {
            SessionNearMeDataSource dataSource = new SessionNearMeDataSource(caller, urn, filterDataSourceInterface);
            // Missing extras arrive as null and become "". An empty room or day then gives no
            // nearby rooms, and so an empty list.
            dataSource.mLoc = (loc == null) ? "" : loc;
            dataSource.mDay = (day == null) ? "" : day;
            dataSource.mStart = (start == null) ? "" : start;
            dataSource.mStop = (stop == null) ? "" : stop;
            // The fields are assigned before init(), so anything init runs sees the extras rather
            // than the empty defaults.
            dataSource.init();
            return dataSource;
        }

        protected SessionNearMeDataSource(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface)
        {
            super(caller, urn, filterDataSourceInterface);
        }

        @Override
        protected void setupPreFilters()
        {
            // As for the Now and Upcoming lists, the where-in list is rebuilt on every call and the
            // URN and custom filters are replaced by an empty override selector set.
            bUseWhereIn = true;
            // The id list is cleared on every setup, so ids from an earlier run cannot linger.
            mWhereInList.clear();
            getTable(0).clearWhereIn();

            mPrefilterMap = new HashMap<String, String>();
            mPreFilterHidden = true;

            getTable(0).clearOverrideSelectorSet();
            bUseOverrideSelectorSet = true;
            mOverrideSelectorSet[0] = new AgendaSelectorSet();
            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);

            ArrayList<String> nearLocations = new ArrayList<String>();
            MapsTable maps = (MapsTable) App.data().getTable("maps");
            // If there is no maps table, no room or no day, the list of nearby rooms stays empty,
            // which leads to the empty-data path below.
            if (maps != null && mLoc.length() > 0 && mDay.length() > 0)
            {
                maps.GetLocationsNearLoc(mLoc, nearLocations);
            }

            if (nearLocations.size() > 0)
            {
                AgendaTable at = (AgendaTable) getTable(0);
                ArrayList<TableData> concurrent = new ArrayList<TableData>();
                // The slots are allocated up front because the search fills existing AgendaData
                // objects.
                for (int i = 0; i < MAX_CONCURRENT_SESSIONS; i++)
                {
                    concurrent.add(new AgendaData());
                }
                // n is the number of slots the search filled; the i < concurrent.size() bound
                // below keeps reads within the allocated slots.
                int n = at.SearchConcurrentTime(mDay, mStart, mStop, concurrent, false);
                // Ids are added room by room in the order GetLocationsNearLoc returned, each only
                // once. For example, nearby rooms [B, C] with s1 in C and s2 in B give [s2, s1].
                for (String loc : nearLocations)
                {
                    for (int i = 0; i < n && i < concurrent.size(); i++)
                    {
                        AgendaData ad = (AgendaData) concurrent.get(i);
                        if (loc.equals(ad.GetLocation()) && !mWhereInList.contains(ad.GetId()))
                        {
                            mWhereInList.add(ad.GetId());
                        }
                    }
                }
            }

            // Nothing nearby: the listener is told the data is empty and setup stops.
            if (bUseWhereIn && (mWhereInList.size() <= 0))
            {
                mEpFilterDataSourceInterface.onDataEmpty();
                return;
            }
        }

        @Override
        protected boolean ShowAllResults()
        {
            return false;
        }

        @Override
        protected boolean includeDayFilter()
        {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getActivityTitle()
    {
        if (mTitle == null || mTitle.equals(""))
        {
            mTitle = App.data().GetDefinesLayout().GetLayoutTitleFromActivityName("AgendaNearMe");
            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = "Near Me";
            }
        }
        return mTitle;
    }

    @Override
    public void onDataEmpty()
    {
        // Uses the same empty dialog, with the same true flag, as the Upcoming list.
        ShowDialog(EPLocal.getString(226), "", true);
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        // An empty list, not null, so no primary filters are offered.
        return new ArrayList<FilterItem>();
    }

    @Override
    protected SessionTabDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            // The extras are read only when the data source is first created; later calls reuse
            // that source.
            Bundle extras = getIntent().getExtras();
            String loc = "", day = "", start = "", stop = "";
            if (extras != null)
            {
                loc = extras.getString("loc");
                day = extras.getString("day");
                start = extras.getString("start");
                stop = extras.getString("stop");
            }
            mDataSource = SessionNearMeDataSource.create(this, mUrn, this, loc, day, start, stop);
        }

        return (SessionNearMeDataSource) mDataSource;
    }

    @Override
    protected boolean showFullSearch()
    {
        return false;
    }
}
