/*
 * Lists every session category as a row, behind a first "All" row. BeforeActivityCreated fills
 * mCategories from the "categories" table before the list is built, and the list view asks this
 * activity for its rows through CustomViewAdapter. Row position 0 is "All" and position p is
 * mCategories entry p-1. A click turns that row into an agenda launch with its own title.
 */
package com.norbera.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.AgendaCategoryItemView;

import java.util.ArrayList;

/**
 * The program by track: an "All" row, then each session category (track) in position order with
 * its colour. A tap opens the session list, filtered to the category
 * (urn:norbera:all:agenda:filter:categoryid=NAME) or, for "All", unfiltered.
 */
public class AgendaCategoriesActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler
{
    private static final String TAG = "AgendaCategoriesActivity";

    private final ArrayList<String> mCategories = new ArrayList<String>();
    private DefinesListView mListView = null;
    private BaseAdapter mAdapter = null;

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        // Cleared first so that running this again does not add the categories twice.
        mCategories.clear();
        CategoriesTable table = (CategoriesTable) App.data().getTable("categories");
        // Without a categories table the list has no categories and only the "All" row is shown.
        if (table != null)
        {
            table.GetCategories(mCategories);
        }
        return true;
    }

    protected String getActivityTitle()
    {
        // An explicit title wins, then the layout's title for "AgendaCategories", then the
        // sessions caption, whose fallback is local string 107.
        if (mTitle != null && !mTitle.equals(""))
        {
            return mTitle;
        }
        String title = App.data().GetDefinesLayout().GetLayoutTitleFromActivityName("AgendaCategories");
        if (title == null || title.equals(""))
        {
            title = EPUtility.CaptionOverride("EP_CAPTION_SESSIONS", EPLocal.getString(107));
        }
        return title;
    }

    @Override
    protected boolean HasHandler()
    {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView body)
    {
        // This activity is the list's handler, so the list takes its rows and clicks from the
        // DefinesListViewHandler methods below.
        mListView = NorbeRaViewFactory.SetupListView(body, this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(getActivityTitle());

        return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, mListView);
    }

    // DefinesListViewHandler

    @Override
    public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
    {
        String title = (position == 0) ? "All" : mCategories.get(position - 1);
        return AgendaCategoryItemView.getView(this, convertView, parent, title);
    }

    @Override
    public boolean DefinesListViewOnItemLongClick(View view, int position)
    {
        // Long presses do nothing but are consumed.
        return true;
    }

    @Override
    public void DefinesListViewOnItemClick(View view, int position)
    {
        Bundle bundle = new Bundle();
        if (position == 0)
        {
            bundle.putString("title", getActivityTitle());
            // As LaunchURN does for agenda:day, the whole program is an empty url.
            NorbeRaLaunchFactory.LaunchAgendaDayActivity(this, "", bundle);
        }
        else
        {
            String category = mCategories.get(position - 1);
            bundle.putString("title", category);
            // URL encoded, so names with '&' or '|' stay one value of the filter.
            String urn = EPUtility.CreateURN("agenda", "filter", EPUtility.CreateURNValue("categoryid", EPUtility.URLEncodeStr(category)));
            NorbeRaLaunchFactory.LaunchAgendaDayActivity(this, urn, bundle);
        }
    }

    @Override
    public BaseAdapter GetListViewAdapter()
    {
        if (mAdapter == null)
        {
            // Created once and kept, so repeated calls return the same adapter. It reads from this
            // activity on every refresh.
            mAdapter = new CustomViewAdapter(this);
        }
        return mAdapter;
    }

    @Override
    public int NumDefinesListViewItems()
    {
        // One more than the categories, for the "All" row at position 0.
        return mCategories.size() + 1;
    }
}
