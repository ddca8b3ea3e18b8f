/*
 * Narrows the session list to today's sessions that the agenda time search places in a short
 * window after the current conference-local minute. It clears earlier filtering and installs a
 * fresh agenda selector set. It then searches a 15-minute window from now and, if that is empty,
 * the 30 minutes after it, collecting ids into mWhereInList, and reports an empty result through
 * the filter interface.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

import java.util.HashMap;

public class SessionUpcomingDataSource extends SessionTabDataSource {

    public static SessionUpcomingDataSource create(Context caller, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface) {
        SessionUpcomingDataSource dataSource = new SessionUpcomingDataSource(caller, urn, filterDataSourceInterface);
        dataSource.init();
        return dataSource;
    }

    //Constructor
    protected SessionUpcomingDataSource(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface) {
        super(caller, urn, filterDataSourceInterface);
    }

    @Override
    protected void setupPreFilters()
    {
        // Results are limited to the ids gathered below, so the old ids and the where-in are
        // cleared first.
        bUseWhereIn = true;
        mWhereInList.clear();
        getTable(0).clearWhereIn();

        // Special case that needs to be accounted for all children that extend
        // this class shares (e.g. Session Now, Upcoming, etc...)
        mPrefilterMap = new HashMap<String,String>();
        // No prefilter values are carried over from the URN.
        mPreFilterHidden = true;

        getTable(0).clearOverrideSelectorSet();

        bUseOverrideSelectorSet = true;
        // A fresh selector set replaces any selection taken from the URL.
        mOverrideSelectorSet[0] = new AgendaSelectorSet();

        getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);

        // The search runs on the agenda table fetched by name, while the override was set on
        // getTable(0).
        AgendaTable at = (AgendaTable) App.data().getTable("agenda");
        // Get current date
        String     tmpDate = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        // Minutes since midnight at the conference location; for example, 600 searches 600 to 615
        // and, if that is empty, 615 to 645.
        int iTime = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
        String     start = EPUtility.TsiTo24HourTime(iTime);
        String     end = EPUtility.TsiTo24HourTime(iTime + 15);

        // UPCOMING is from 'Now' to 'Now' + 15mins
        boolean showSubsessionsInUpcoming = App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS").equals("true");
        boolean orderByTitle = App.data().getDefine("EP_SUBSESSION_ORDERING").equals("Title");
        at.SearchTimeFromIdsExcludeSubMatchingParentStart(
                tmpDate,
                start,
                end,
                showSubsessionsInUpcoming,
                orderByTitle,
                mWhereInList,
                true);

        // If the results are empty then search from 'Now' + 15mins to 'Now' + 45mins
        if (mWhereInList.size() == 0) {
            // Runs only when the first window found nothing, and fills the same list.
            at.SearchTimeFromIdsExcludeSubMatchingParentStart(
                    tmpDate,
                    EPUtility.TsiTo24HourTime(iTime + 15),
                    EPUtility.TsiTo24HourTime(iTime + 45),
                    showSubsessionsInUpcoming,
                    orderByTitle,
                    mWhereInList,
                    true
            );
        }

        // When both windows are empty, onDataEmpty is called and setup stops.
        if (bUseWhereIn && (mWhereInList.size() <= 0)) {
            mEpFilterDataSourceInterface.onDataEmpty();
            return;
        }
    }

    @Override
    protected boolean ShowAllResults(){
        return false;
    }

    /**
     * The date is already fixed by the time search.
     */
    @Override
    protected boolean includeDayFilter()
    {
        return false;
    }
}
