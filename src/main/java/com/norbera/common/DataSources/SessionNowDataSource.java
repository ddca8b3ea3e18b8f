/*
 * Narrows the session list to sessions that match the current conference-local minute on today's
 * date. setupPreFilters drops URN and custom filtering in favour of a fresh agenda selector set.
 * It then gathers the matching ids into mWhereInList through the agenda table, and reports empty
 * data through the filter interface when nothing matches.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

import java.util.HashMap;

public class SessionNowDataSource extends SessionTabDataSource {

    public static SessionNowDataSource create(Context caller, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface) {
        SessionNowDataSource dataSource = new SessionNowDataSource(caller, urn, filterDataSourceInterface);
        dataSource.init();
        return dataSource;
    }

    // Constructor
    protected SessionNowDataSource(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface) {
        super(caller, urn, filterDataSourceInterface);
    }

    @Override
    protected void setupPreFilters()
    {
        // Results are limited to the ids gathered below, so the old ids and the table's where-in
        // are cleared first.
        bUseWhereIn = true;
        mWhereInList.clear();
        getTable(0).clearWhereIn();

        // Special case that needs to be accounted for all children that extend
        // this class shares (e.g. Session Full, Upcoming, etc...)
        mPrefilterMap = new HashMap<String,String>();
        // No prefilter values are carried over from the URN.
        mPreFilterHidden = true;

        getTable(0).clearOverrideSelectorSet();

        // Time selection overrides whatever is in the url and clears all custom filters.
        bUseOverrideSelectorSet = true;
        // A fresh selector set replaces any selection taken from the URL.
        mOverrideSelectorSet[0] = new AgendaSelectorSet();

        getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
        // Clearing the parent selector leaves sub-session inclusion to the setting checked below.
        getTable(0).getCurrentSelectorSet().Clear("parent");

        // Get minutes, string date
        String upcomingMinutes = EPUtility.TsiTo24HourTime(String.valueOf(EPTime.GetMinuteOfDay(EPTime.LOC_CONF)));
        // The date and the minute of day both come from the conference-local clock.
        String dayOfYear = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

        // Grab primary and secondary ordering.
        String primaryOrdering;
        String secondaryOrdering;

        // Title ordering puts session number second, and the default does the reverse.
        if (App.data().getDefine("EP_SUBSESSION_ORDERING").equals("Title")) {
            primaryOrdering = "title";
            secondaryOrdering = "sessnum";
        } else {
            primaryOrdering = "sessnum";
            secondaryOrdering = "title";
        }

        // When sub-sessions are excluded, an empty parent selector is added in place of the
        // cleared one.
        if ((App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS")).equals("true")) {
            ((AgendaTable)getTable(0)).clearSelector("parent");
        } else {
            ((AgendaTable)getTable(0)).AddSelector("parent", "");

        }

        ((AgendaTable) getTable(0)).SearchInTimeIds(dayOfYear, upcomingMinutes, "start",primaryOrdering, secondaryOrdering, mWhereInList, true);

        // When nothing is found, onDataEmpty is called and setup stops.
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
     * The time search already fixes the day.
     */
    @Override
    protected boolean includeDayFilter()
    {
        return false;
    }
}
