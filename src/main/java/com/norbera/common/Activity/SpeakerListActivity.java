/*
 * Lists entries from the "speakers" table, using a SpeakerDataSource and SpeakerAdapter created on
 * first request and kept in the base class fields. When canDisplay returns false, an overlay added
 * to the list screen becomes visible and a login web page opens once per visit. The displayedLogin
 * and loggingIn flags carry that "once per visit" state across onResume and onPause. The action
 * bar either clears active filters or, for logged-out lists of subclasses whose table name is
 * "members", prompts the user to log in.
 */
package com.norbera.common.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norbera.common.Adapter.SpeakerAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SpeakerDataSource;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListActivity extends EPListActivity
{

    private static final String TAG = "SpeakerListActivity";
    protected FrameLayout disabledView;
    /**
     * displayedLogin records that the login page was opened during the current visit. loggingIn
     * marks that the next onPause comes from opening that page.
     */
    protected boolean displayedLogin = false;
    protected boolean loggingIn = false;

    @Override
    public synchronized SpeakerAdapter getExpListAdapter()
    {
        if (mExpListAdapter == null)
        {
            mExpListAdapter = new SpeakerAdapter(this, getDataSource());
        }

        return (SpeakerAdapter) mExpListAdapter;
    }

    @Override
    public synchronized SpeakerDataSource getDataSource()
    {
        if (mDataSource == null)
        {
            mDataSource = SpeakerDataSource.create(this, mUrn, this);
        }

        return (SpeakerDataSource) mDataSource;
    }

    @Override
    protected synchronized String getActivityTitle()
    {
        if (mTitle == null || mTitle.equals(""))
        {
            Bundle bun = getIntent().getExtras();

            if (bun != null)
            {
                mTitle = bun.getString("title");
            }

            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = EPUtility.CaptionOverride("EP_CAPTION_SPEAKER", EPLocal.getString(115));
            }
            if (mTitle == null || mTitle.equals(""))
            {
                mTitle = EPLocal.getString(115);
            }

        }

        return mTitle;
    }

    @Override
    public String getTableName()
    {
        return "speakers";
    }

    @Override
    public void onPause()
    {
        // Trace: a resume with canDisplay false opens login and sets both flags. The pause caused
        // by that page keeps displayedLogin true and clears loggingIn, so returning to this screen
        // does not reopen login. A later pause with no login launch clears displayedLogin, so the
        // next visit prompts again.
        if (!loggingIn)
        {
            displayedLogin = false;
        }
        loggingIn = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Overlay visibility is updated before super.onResume. canDisplay is always true here, so
        // the login launch happens only when a subclass overrides it.
        setDisabledVisibility();
        if (!canDisplay())
        {
            if (!displayedLogin)
            {
                displayedLogin = true;
                loggingIn = true;
                NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                        "error_logintoaccess");
            }
        }
        super.onResume();
    }

    protected boolean canDisplay()
    {
        return true;
    }

    protected void setDisabledVisibility()
    {
        // Does nothing until getAdditionalViews has built the overlay.
        if (disabledView == null)
            return;
        if (canDisplay())
            disabledView.setVisibility(View.INVISIBLE);
        else
            disabledView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        // Taps on the overlay text, which is tagged "login", open the login page and set
        // loggingIn, so the pause that follows keeps displayedLogin. Any other view goes to the
        // base handler.
        if (view.getTag() != null && view.getTag().equals("login"))
        {
            loggingIn = true;
            NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                    "error_logintoaccess");
        }
        else
        {
            super.onClick(view);
        }
    }

    @Override
    protected boolean showQuickSearch()
    {
        return false;
    }

    @Override
    protected boolean showFullSearch()
    {
        return true;
    }

    @Override
    public List<FilterItem> setupMenuFilters()
    {
        return null;
    }

    @Override
    public List<FilterItem> setupPrimaryFilters()
    {
        return null;
    }

    @Override
    protected View getEmptyView()
    {
        return null;
    }

    @Override
    protected View getAdditionalViews()
    {
        // Builds the blocking overlay: full-size centred grey text made of strings 513 and 525
        // separated by a blank line. The text is padded 40dp on each side, sits in a frame offset
        // 50dp from the top, and starts login through onClick when tapped.
        TextView text = new TextView(this.getBaseContext());
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams layoutParam;
        layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(layoutParam);
        text.setPaddingRelative(EPUtility.DP(40), 0, EPUtility.DP(40), 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        text.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
        text.setTextColor(Color.DKGRAY);
        text.setTag("login");
        text.setClickable(true);
        text.setOnClickListener(this);
        String msg = EPLocal.getString(513) + "\n\n";
        msg += EPLocal.getString(525);
        text.setText(msg);

        disabledView = new FrameLayout(this.getBaseContext());
        layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        disabledView.setLayoutParams(layoutParam);
        disabledView.setPaddingRelative(0, EPUtility.DP(50), 0, 0);
        disabledView.addView(text);

        // Visibility is set at once, so the overlay starts invisible when canDisplay is true.
        setDisabledVisibility();

        return disabledView;
    }

    public boolean IsPeerFinder()
    {
        SpeakerTable speakerTable = (SpeakerTable) getTable();
        return speakerTable.UseAsNetworking();
    }

    @Override
    public boolean isActionBarHidden()
    {
        // getTableName here returns "speakers", so this branch, like the other members checks
        // below, applies only to subclasses that return "members". For those, the bar is forced
        // visible for a logged-out user on a networking table.
        if (super.isActionBarHidden() && getTableName().equals("members")
                && IsPeerFinder() && !App.data().getUserProfile().IsLoggedIn())
        {
            return false;
        }
        else
        {
            return super.isActionBarHidden();
        }
    }

    @Override
    public String getActionBarCenterText()
    {
        String msg = "";
        // Active filters leave the centre text empty. Otherwise a logged-out networking members
        // list shows string 136, and every other case stays empty.
        if (getDataSource().filtersActive())
        {
            msg = "";
        }
        else if (getTableName().equals("members") && IsPeerFinder() && !App.data().getUserProfile().IsLoggedIn())
        {
            msg = EPLocal.getString(136);
        }

        return msg;
    }

    @Override
    public void onActionBarClick()
    {
        // With filters active, the bar is hidden and the filters are cleared; if a search is
        // running, it is run again and the list refreshed. Otherwise a members list with
        // ATTENDEES_AS_NETWORK set to "true" opens the login page.
        if (getDataSource().filtersActive())
        {
            mActionBar.SetHidden(true);
            getDataSource().clearAllFilters();
            if (getDataSource().getSearching())
            {
                mSearchBar.Search();
                onDataUpdate();
            }
        }
        else if (getTableName().equals("members") && App.data().getDefine("ATTENDEES_AS_NETWORK").equals("true"))
        {
            // peer finder
            NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html",
                    "error_logintoaccess");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The data source's cleanup runs after the base destroy.
        getDataSource().cleanup();
    }

    @Override
    public List<FilterItem> setupMyFilters()
    {
        List<FilterItem> items = new ArrayList<FilterItem>();

        items.add(new FilterItem("like", EPLocal.getString(556), R.drawable.menu_star, R.drawable.menu_star_sel, FilterItem.Type.PRIMARY));
        items.add(new FilterItem("note", EPLocal.getString(145), R.drawable.menu_note, R.drawable.menu_note_sel, FilterItem.Type.PRIMARY));

        return items;
    }

    @Override
    public void onDataEmpty()
    {
        // Checks the field instead of calling getDataSource, so an empty-data callback never
        // creates a new data source.
        if (mDataSource == null)
        {
            return;
        }

        if (!getDataSource().getAutoSearching())
        {
            ShowDialog(EPLocal.getString(235), EPLocal.getString(236), false);
        }
    }

    @Override
    protected boolean allowCollapsibleGroups()
    {
        return false;
    }

    @Override
    protected boolean focusOnSearch()
    {
        return false;
    }

}
