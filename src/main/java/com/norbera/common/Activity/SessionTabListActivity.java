/*
 * Drives the main session list: the agenda table shown with a tab bar, over a SessionTabDataSource
 * and SessionTabListAdapter created on first request and kept in the base class fields. The tab
 * bar and the adapter receive the same data source. A tab click sets the current tab on that
 * source, and onDataUpdate then refreshes the tabs first and the list second. The current URN
 * decides whether filters and full search appear and whether day or location prefilters apply.
 * Subclasses change the screen by overriding the data source, title, filters and tab bar.
 */
package com.norbera.common.Activity;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.norbera.common.Adapter.SessionTabListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SessionTabDataSource;
import com.norbera.common.R;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.View.AgendaTabBar;

import java.util.ArrayList;
import java.util.List;

public class SessionTabListActivity extends EPListActivity implements AgendaTabBar.AgendaTabBarListener
{
    private static final String TAG = "SessionTabListAct";

    protected AgendaTabBar mTabBar;
    protected boolean bShown = false;
    protected boolean bDataEmpty = false;
    /**
     * True until the first onResume. This skips the schedule override reset when the screen first
     * opens, so the reset runs only when the user comes back to the screen.
     */
    protected boolean initialOnResume = true;
    
    @Override
    protected AgendaTabBar getTabBar()
    {
        if (mTabBar == null)
        {
            mTabBar = new AgendaTabBar(this, getDataSource(), this);
        }

        return mTabBar;
    }

    @Override
    protected void onResume()
    {
        if (initialOnResume)
        {
            initialOnResume = false; 
        }
        else if (mUrn != null && mUrn.equals("urn:norbera:all:agenda:schedule:"))
        {
            // Cleared before super.onResume, so the base resume runs with the override selector
            // set already reset.
            getDataSource().nullifyOverrideSelectorSet();
        }

        super.onResume();

        UserProfile userProfile = App.data().getUserProfile();
        ArrayList<String> array = new ArrayList<String>();
        // Fills the array with the user's agenda schedule entries. The informational overlay is
        // launched only when at least one entry exists, through launchUrnFirstTimeOnly under the
        // given key.
        userProfile.GetFieldArrayFromType("agenda", "schedule", array);
        if (array.size() > 0)
        {
            SettingsHelper.launchUrnFirstTimeOnly(this, "SessionTabListActInformationalOverlay", "urn:norbera:all:overlay:transparent:image=ol_list");
        }
    }

    @Override
    public void onDataEmpty()
    {
        // While auto-searching, an empty result shows nothing. Otherwise bDataEmpty is set and a
        // dialog shows the data source's title and message; a null title falls back to localized
        // string 226 and a null message to string 227.
        if (!getDataSource().getAutoSearching())
        {
            bDataEmpty = true;
            String emptyMsgTitle = getDataSource().GetOnEmptyTitle();
            String emptyMsg = getDataSource().GetOnEmptyMsg();
            boolean defaults = true;
            if (emptyMsgTitle != null || emptyMsg != null)
            {
                defaults = false;
            }
            ShowDialog(emptyMsgTitle == null ? EPLocal.getString(226) : emptyMsgTitle,
                    emptyMsg == null ? EPLocal.getString(227) : emptyMsg,
                    false);
            // bDialogShown is reset only when both texts were defaults. For example, a custom
            // message with a null title gives defaults false, so the title uses string 226 and the
            // flag keeps whatever ShowDialog left in it.
            if (defaults)
            {
                bDialogShown = false;
            }
        }
    }

    @Override
    public void onActionBarClick()
    {
        super.onActionBarClick();

        // After the base click handling, the data source is initialized again.
        this.getDataSource().init();
    }

    @Override
    protected String getActivityTitle()
    {
        return EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", EPLocal.getString(107));
    }

    @Override
    protected AgendaTable getTable()
    {
        if (mTable == null)
        {
            mTable = (AgendaTable) App.data().getTable("agenda");
        }
        return (AgendaTable) mTable;
    }

    @Override
    protected String getTableName()
    {
        return "agenda";
    }

    @Override
    protected SessionTabListAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            mExpListAdapter = new SessionTabListAdapter(this, getDataSource());
        }

        return (SessionTabListAdapter) mExpListAdapter;
    }

    @Override
    protected synchronized SessionTabDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            mDataSource = SessionTabDataSource.create(this, mUrn, this);
        }

        return (SessionTabDataSource) mDataSource;
    }

    @Override
    protected boolean ShowFilters()
    {
        ArrayList<String> info = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];
        // Filters are hidden for agenda URNs whose activity is schedule or id. Any other parsed
        // URN shows them, and so does a URN that fails to parse.
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, info))
        {
            // Turn off the filters if we are showing a custom schedule
            if (type[0].equals("agenda") && activity[0].equals("schedule"))
            {
                return false;
            }
            else if (type[0].equals("agenda") && activity[0].equals("id"))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        List<FilterItem> items = new ArrayList<FilterItem>();

        items.add(new FilterItem("now", EPLocal.getString(81), R.drawable.menu_now, R.drawable.menu_now_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("future", EPLocal.getString(539), R.drawable.menu_future, R.drawable.menu_future_sel, FilterItem.Type.PRIMARY));

        AgendaTable t = (AgendaTable) App.data().getTable("agenda");
        // The on-demand entry appears only when the agenda table reports at least one on-demand
        // session. Its label is a literal string.
        if(t.GetNumOnDemandSessions() > 0)
        {
            items.add(new FilterItem("ondemand", "On Demand", R.drawable.menu_play, R.drawable.menu_play_sel, FilterItem.Type.PRIMARY));
        }

        return items;
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        List<FilterItem> items = new ArrayList<FilterItem>();

        items.add(new FilterItem("like", EPLocal.getString(556), R.drawable.menu_star, R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note, R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("schedule", EPLocal.getString(311), R.drawable.menu_schedule, R.drawable.menu_schedule_sel, FilterItem.Type.PRIMARY));

        // The credit filter appears only when the define equals "true" exactly; its label is
        // string 312, a space and the configured caption.
        if(App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true"))
        {
            String label = EPLocal.getString(312) + ' ';
            label += App.data().getDefine("EP_CREDIT_TRACKING_CAPTION");
            items.add(new  FilterItem("credit", label, R.drawable.menu_credits, R.drawable.menu_credits_sel, FilterItem.Type.PRIMARY));
        }

        return items;
    }

    @Override
    public List<FilterItem> setupMenuFilters()
    {
        return null;
    }

    protected boolean dayPrefilters()
    {
        // Returns true only for an agenda URN whose activity is morning, afternoon or evening. A
        // null, empty or unparseable URN gives false.
        if (mUrn == null || mUrn.length() == 0)
        {
            return false;
        }

        ArrayList<String> descriptions = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, descriptions))
        {
            if (type[0].equals("agenda") && (activity[0].equals("morning") || activity[0].equals("afternoon") || activity[0].equals("evening")))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    protected boolean locPrefilters()
    {
        // Only the activity is checked, so a venue, map or location URN of any type turns on
        // location prefilters. A null, empty or unparseable URN gives false.
        if (mUrn == null || mUrn.length() == 0)
        {
            return false;
        }

        ArrayList<String> descriptions = new ArrayList<String>();
        String[] type = new String[1];
        String[] activity = new String[1];
        if (EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, descriptions))
        {
            if (activity[0].equals("venue") || activity[0].equals("map") || activity[0].equals("location"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onTabClick(int tabIndex)
    {
        // Autocomplete is hidden even when the tapped tab is already the current one.
        hideAutocomplete();

        if (getDataSource().getCurrentTab() == tabIndex)
        {
            return;
        }
        
        // Changing the tab refreshes the tabs and the list through onDataUpdate, then scrolls the
        // list back to the first row after the header.
        getDataSource().setCurrentTab(tabIndex);
        onDataUpdate();
        mExpListView.setSelectionAfterHeaderView();
    }

    @Override
    protected void hideAutocomplete()
    {
        if(mAutoCompleteView != null) mAutoCompleteView.setVisibility(View.GONE);
    }

    @Override
    protected boolean showFullSearch()
    {
        // Full search follows the filter rule, so schedule and id views get neither filters nor
        // full search.
        return ShowFilters();
    }

    @Override
    protected boolean showQuickSearch()
    {
        return false;
    }

    @Override
    public void onDataUpdate()
    {
        // update the tabs before the list
        if (getTabBar() != null)
        {
            // Tabs are refreshed before the base list update. Subclasses that return null from
            // getTabBar skip this step.
            getTabBar().updateTabs();
        }

        super.onDataUpdate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first closes an open drawer on the end side and consumes the key. Otherwise the
            // key goes to the default handling.
            if (mDrawerLayout.isDrawerOpen(Gravity.END))
            {
                mDrawerLayout.closeDrawer(Gravity.END);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
