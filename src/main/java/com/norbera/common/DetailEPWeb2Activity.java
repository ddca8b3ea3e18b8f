/*
 * Turns the activity's URN into a table name and an item id before anything is built, and refuses
 * to start when either is missing. BuildView stacks a title header above a scroll view that holds
 * the description content, and keeps references to both so Redraw can replace that content later.
 * The title comes from mTitle when it is set; otherwise it is read from the item's table data. The
 * LaunchInterface methods let the description page open URNs, close the activity and run work on
 * the UI thread.
 */
package com.norbera.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.norbera.common.Data.TableData;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * The detail of one item drawn as a web page (CreateDetailWebIntent): the "url" extra is the
 * item's URN, urn:norbera:all:TABLE:id:ID, and the page is the table's description template
 * (EP_<TABLE>_DESCRIPTION_TEMPLATE) filled for the item by DefinesDescriptionView. Links in the
 * page are launched as URNs.
 */
public class DetailEPWeb2Activity extends BaseDetailActivity implements LaunchInterface
{
    private static final String TAG = "DetailEPWeb2Activity";

    private String mTable = "";
    private String mTid = "";
    private DefinesDescriptionView mDescriptionView = null;
    private LinearLayout mContentLayout = null;
    private View mDescriptionContent = null;

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        // One-element arrays act as out parameters filled by ParseURNForTypeAndActivity; only the
        // "id" command with at least one value is accepted as naming an item.
        String[] type = new String[1];
        String[] command = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        if (mUrn != null && EPUtility.ParseURNForTypeAndActivity(mUrn, type, command, values)
                && command[0].equals("id") && values.size() > 0)
        {
            mTable = type[0];
            mTid = values.get(0);
        }
        // Both fields start as "", so a failed parse, a null URN or another command leaves them
        // empty and the method returns false.
        if (mTable.equals("") || mTid.equals(""))
        {
            LogUtil.e(TAG, "No item in: " + mUrn);
            return false;
        }
        return true;
    }

    @Override
    protected String GetTable()
    {
        return mTable;
    }

    @Override
    protected String GetUid()
    {
        return mTid;
    }

    private String GetItemTitle()
    {
        // A title already held in mTitle wins, and no table lookup is made.
        if (mTitle != null && !mTitle.equals(""))
        {
            return mTitle;
        }
        // Any exception from the table lookup is logged and turns into an empty title, so building
        // the view goes on.
        try
        {
            EPTable table = App.data().getTable(mTable);
            if (table != null)
            {
                TableData data = table.createDataObject();
                // GetTableData fills data for mTid; false means the item was not found, which also
                // gives "".
                if (table.GetTableData(mTid, data))
                {
                    String title = table.GetTitleFromData(data);
                    // tables without their own title rule (agenda) keep it in the "title" column
                    if (title == null || title.equals(""))
                        title = data.Get("title");
                    // Never returns null, so SetTitle always gets a string.
                    return (title == null) ? "" : title;
                }
            }
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GetItemTitle: " + e.getLocalizedMessage());
        }
        return "";
    }

    @Override
    protected View BuildView()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(GetItemTitle());
        layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

        ScrollView scrollView = new ScrollView(this);
        // A height of 0 with a weight of 1 makes the scroll view take all the height left below
        // the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mContentLayout = new LinearLayout(this);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mContentLayout);
        layout.addView(scrollView);

        // Kept in fields so that Redraw can rebuild the same description and swap it in.
        mDescriptionView = new DefinesDescriptionView(mTable, mTid, this);
        mDescriptionContent = mDescriptionView.BuildView(this);
        mContentLayout.addView(mDescriptionContent);

        return layout;
    }

    // LaunchInterface

    @Override
    public boolean Launch(String urn)
    {
        // Links from the page go through the general URN launcher with this activity as the
        // context.
        return NorbeRaLaunchFactory.LaunchURN(this, urn);
    }

    @Override
    public void Close()
    {
        finish();
    }

    @Override
    public void PostMessage(String message)
    {
        LogUtil.i(TAG, "PostMessage: " + message);
    }

    @Override
    public void Redraw(String data)
    {
        // Redraw before BuildView has run does nothing.
        if (mDescriptionView == null || mContentLayout == null)
            return;
        // The old content is removed first, so the scroll view's layout only ever holds one
        // description.
        if (mDescriptionContent != null)
            mContentLayout.removeView(mDescriptionContent);
        // BuildNewView makes fresh content, which is added at the end of mContentLayout in place
        // of the old one.
        mDescriptionContent = mDescriptionView.BuildNewView(this);
        mContentLayout.addView(mDescriptionContent);
    }

    @Override
    public void executeOnUIThread(Runnable runnable)
    {
        runOnUiThread(runnable);
    }

    @Override
    public void onContentLoadFinished(WebView view, String url)
    {
    }
}
