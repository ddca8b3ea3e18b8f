package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Table.UserTable;

public class NetworkDataSource extends EPFilterDataSource {

    public static NetworkDataSource create(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        final NetworkDataSource ds = new NetworkDataSource(c, urn, epFilterDataSourceInterface);
        ds.init();
        return ds;
    }

    protected NetworkDataSource(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        super(c, urn, epFilterDataSourceInterface);
    }

    @Override
    protected void applyFilters() {
    }

    @Override
    protected String getIdListQuery() {
        UserTable table = (UserTable) getTable(0);
        // The later branch sets this again, so the user's own id is excluded whether or not filters
        // are active.
        table.SetMyId(App.data().getUserProfile().GetMyId());   //set ignore my entry

        String myId = App.data().getUserProfile().GetMyId();
        if (filtersActive()) {
            table.SetMyId(myId);
        } else {
            // The user's own entry stays excluded without filters too.
            table.SetMyId(myId);
        }

        return table.buildUserIdListQuery(App.data().getCurrentConfid(), "name");
    }

    @Override
    public String getTableName(int i) {
        return "user";
    }
}
