/*
 * Lists on-demand sessions using the tabbed session screen's behaviour, but with no tab bar, no
 * primary filters and no day or location prefilters. The "my" filters keep like and note plus the
 * optional credit filter, and drop the schedule filter that the parent offers.
 */
package com.norbera.common.Activity;

import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.R;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.View.AgendaTabBar;

import java.util.ArrayList;
import java.util.List;

public class SessionOnDemandListActivity extends SessionTabListActivity implements AgendaTabBar.AgendaTabBarListener
{
    private static final String TAG = "SessionOnDemandListAct";

    protected AgendaTabBar mTabBar;
    protected boolean bShown = false;
    private boolean bDataEmpty = false;

    @Override
    protected AgendaTabBar getTabBar()
    {
        // Returning null makes the parent's onDataUpdate skip the tab refresh. The data source's
        // date array is still requested first.
        getDataSource().getDateArray();

        // no tab bar for on-demand sessions
        return null;
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        return new ArrayList<FilterItem>();
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        List<FilterItem> items = new ArrayList<FilterItem>();

        // These use the five-argument FilterItem form, which takes both a normal and a selected
        // icon for each filter.
        items.add(new FilterItem("like", EPLocal.getString(556), R.drawable.menu_star, R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note, R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));

        if(App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true"))
        {
            String label = EPLocal.getString(312) + ' ';
            label += App.data().getDefine("EP_CREDIT_TRACKING_CAPTION");
            items.add(new  FilterItem("credit", label, R.drawable.menu_credits, R.drawable.menu_credits_sel, FilterItem.Type.PRIMARY));
        }

        return items;
    }

    @Override
    protected boolean dayPrefilters()
    {
        // Always false, whatever mUrn holds; the parent works this out from the URN instead.
        return false;
    }

    @Override
    protected boolean locPrefilters()
    {
        return false;
    }
}
