/*
 * Chooses a URN, builds a header-only page when the activity is a root tab, and hands the URN to
 * NorbeRaLaunchFactory.LaunchURN. A non-root instance finishes right after the launch. For a root
 * tab, bJustCreated together with onTabResume and onPause makes each new selection of the tab
 * launch once.
 */
package com.norbera.common.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.LogUtil;

/**
 * Launches the URN it is given (the "urn" extra, or for a tab of type Activity/LaunchURN the
 * layout's "url"). Started on its own it closes right after the launch; as a root tab it stays as
 * an empty titled page and launches the URN again each time its tab is selected anew.
 */
public class URNActivity extends NorbeRaActivity
{
    private static final String TAG = "URNActivity";

    private String mLaunchUrn = "";
    /**
     * True from creation until the first tab resume or pause, so the resume that follows the
     * first selection of the tab does not launch a second time.
     */
    private boolean bJustCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The "urn" extra takes precedence over mUrn; with neither, mLaunchUrn stays "" and
        // LaunchTarget only logs.
        if (extras != null && extras.getString("urn") != null)
        {
            mLaunchUrn = extras.getString("urn");
        }
        else if (mUrn != null)
        {
            mLaunchUrn = mUrn;
        }

        if (bRoot)
        {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            DefinesTitleButtonHeaderView header = new DefinesTitleButtonHeaderView(this, true);
            header.SetTitle(mTitle);
            layout.addView(header.BuildView(this));
            setContentView(layout);
        }

        // The launch happens before finish(), while this activity is still the live context for
        // the launch.
        LaunchTarget();
        bJustCreated = true;

        if (!bRoot)
        {
            finish();
        }
    }

    private void LaunchTarget()
    {
        if (mLaunchUrn == null || mLaunchUrn.equals(""))
        {
            LogUtil.e(TAG, "No URN to launch");
            return;
        }
        NorbeRaLaunchFactory.LaunchURN(this, mLaunchUrn);
    }

    @Override
    protected void onTabResume()
    {
        // Selecting the tab again launches its URN again.
        if (!bJustCreated)
        {
            LaunchTarget();
        }
        bJustCreated = false;
        super.onTabResume();
    }

    @Override
    protected void onPause()
    {
        // Clearing on pause also covers the case where no tab resume came after creation, so the
        // next selection launches.
        bJustCreated = false;
        super.onPause();
    }
}
