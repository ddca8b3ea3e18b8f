/*
 * Search screen built on EPListActivity's expandable list, with search state kept in
 * SearchDataSource. It passes itself to the adapter and data source as a callback. The search
 * bar's "ok" and "cancel" commands set the term and then either run or reset the search. onCreate
 * can start a search at once from a base64 term carried in a search/all URN; otherwise it hands
 * the "search" extra to the data source as the initial search. Group expansion is saved on pause
 * and restored by expandAll while the section count still matches.
 */
package com.norbera.common.Activity;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.norbera.common.Adapter.SearchAdapter;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.DataSources.SearchDataSource;
import com.norbera.common.Defines.DefinesActivityIndicatorView;
import com.norbera.common.R;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchListActivity extends EPListActivity implements SearchAdapter.SearchInterface
{
    /**
     * Created in getAdditionalViews; until then the show and hide methods do nothing.
     */
    private DefinesActivityIndicatorView mActivityIndicatorView;
    private String mInitWithSearch = "";
    /**
     * Holds one entry per section, 1 for expanded and 0 for collapsed; it is empty until the first
     * pause.
     */
    private ArrayList<Integer> expandState = new ArrayList<Integer>();

    /* ============================================================================== */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Does the intent include search query?
        Bundle data = getIntent().getExtras();
        if(data != null)
        {
            // getString returns null when the "search" extra is absent.
            mInitWithSearch = data.getString("search");

            // see if the data string represents a fully formed search URL
            String sURN = data.getString("url");

            String[] type = new String[1];
            String[] activity = new String[1];
            ArrayList<String> params = new ArrayList<String>();

            // The parser fills the one-element arrays and the params list; a term is decoded only
            // when the type is "search", the activity is "all" and at least one parameter exists.
            if(EPUtility.ParseURNForTypeAndActivity(sURN, type, activity, params)
                    &&  type[0].equals("search")
                    &&  activity[0].equals("all")
                    &&  params.size() > 0)
            {
                // e.g. a first parameter of "cmVkIGFwcGxlcw==" decodes to the bytes of "red
                // apples", which are read as UTF-8.
                byte[] decoded = Base64.decode(params.get(0), Base64.DEFAULT);

                // build a string from the search byte array
                String s = new String(decoded, StandardCharsets.UTF_8);

                // put the decoded term into the search bar and start the search
                mSearchBar.SetText(s);
                mSearchBar.StartSearch();
                // Returning skips setInitialSearch, so the decoded term is the only search
                // applied.
                return;
            }
        }

        // pass the initial search into the data source
        getDataSource().setInitialSearch(mInitWithSearch);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getDataSource().onPause();
        // The sections are counted from the data source after it is paused; the saved list is what
        // expandAll compares against.
        SaveExpandState();
    }

    /* ============================================================================== */
    public void SaveExpandState()
    {
        if(mExpListView != null)
        {
            expandState.clear();
            // Sections are counted from mDataSource cast to SearchDataSource, so one section count
            // bounds the saved list.
            int num_sections = ((SearchDataSource) mDataSource).GetNumSections();
            for (int i = 0; i < num_sections; i++)
            {
                expandState.add(mExpListView.isGroupExpanded(i) ? 1 : 0);
            }
        }
    }

    /* ============================================================================== */
    protected String getActivityTitle()
    {
        // The title comes from the "title" extra and then from a localized default when it is
        // still null or empty.
        if( mTitle == null || mTitle.equals("") )
        {
            Bundle data = getIntent().getExtras();
            if(data != null)
                mTitle = data.getString("title");
        }

        if(mTitle == null || mTitle.equals("") )
        {
            mTitle = EPLocal.getString(102);
        }

        return mTitle;
    }

    /**
     * Returns null if the table name is empty
     */
    /* ============================================================================== */
    protected EPTable getTable()
    {
        // getTableName below always returns "", so this class returns null unless a subclass
        // overrides the name.
        if( getTableName().equals("") )
            return null;
        else
            return EPTableFactory.getTable( getTableName() );
    }

    @Override
    protected String getTableName()
    {
        return "";
    }

    /* ============================================================================== */
    protected SearchAdapter getExpListAdapter()
    {
        if( mExpListAdapter == null )
        {
            // The adapter is created lazily on first use and receives this activity as its
            // SearchInterface.
            mExpListAdapter = new SearchAdapter(this, getDataSource(), this);
        }
        return (SearchAdapter) mExpListAdapter;
    }

    /* ============================================================================== */
    protected SearchDataSource getDataSource()
    {
        if( mDataSource == null )
        {
            // The data source is created lazily with this activity passed for two of its listener
            // arguments, and is then reused.
            mDataSource = SearchDataSource.create(this, mUrn, this, this);
        }
        return (SearchDataSource) mDataSource;
    }

    @Override
    public List<FilterItem> setupPrimaryFilters() {
        return null;
    }

    /* ============================================================================== */
    public List<FilterItem> setupMyFilters()
    {
        // Adds two PRIMARY filters keyed "like" and "note", each with a localized label and a
        // selected-state icon.
        ArrayList<FilterItem> items = new ArrayList<FilterItem>();
        items.add( new FilterItem( "like", EPLocal.getString(556), R.drawable.menu_star_sel, FilterItem.Type.PRIMARY) );
        items.add( new FilterItem( "note", EPLocal.getString(145), R.drawable.menu_note_sel, FilterItem.Type.PRIMARY) );
        return items;
    }

    @Override
    public List<FilterItem> setupMenuFilters() {
        return null;
    }

    /* ============================================================================== */
    protected android.view.View getEmptyView()
    {
        // With no results, a WebView shows static tips on search syntax: multiple terms, quoted
        // exact match and excluding a term with "-".
        WebView webView = new WebView( this );
        String textHTML = "<div style='margin:20px;margin-bottom:5px;margin-top:5px;height:100%%; width:90%%; font-family:HelveticaNeue-Light,Helvetica Neue Light,Helvetica Neue,Helvetica,Arial,Lucida Grande,sans-serif;'>\n" +
                "        <div style='font-size:1.2em;'>Search Tips</div>\n" +
                "        <div style='margin-top:12px'>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>Multiple terms: term1 term2</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;red apples</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results with all terms like:</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Fructose levels in <strong>red</strong> and green <strong>apples</strong></em></div>\n" +
                "        </div>\n" +
                "        <div style='margin-top:12px'>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-:20px;'>Precise match in quotes: \"term1 term2\"</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"red apples\"</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results matching exactly like:</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Anthocyanin biosynthesis in <strong>red apples</strong></em></div>\n" +
                "        </div>\n" +
                "        <div style='margin-top:12px'>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>Exclude a term with -: term1 -term2</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;apples -red</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;'>returns results containing <em>apples</em> but not <em>red</em>:</div>\n" +
                "        <div style='margin-bottom:5px;font-size:0.8em;margin-right:20px;color:#888;'><em>Malic acid in green <strong>apples</strong></em></div>\n" +
                "        </div>\n" +
                "        </div>";
        // A null base URL loads the HTML as inline data with UTF-8 text.
        webView.loadDataWithBaseURL(null, textHTML, "text/html", "UTF-8", null);
        return webView;
    }

    protected boolean focusOnSearch()
    {
        return true;
    }

    @Override
    protected boolean showFullSearch()
    {
        return true;
    }

    /**
     * Add views if needed to be displayed
     */
    /* ============================================================================== */
    protected android.view.View getAdditionalViews()
    {
        mActivityIndicatorView = new DefinesActivityIndicatorView();
        // The header is localized and the label stays empty until showActivityIndicator supplies
        // the search text.
        mActivityIndicatorView.SetHeader( EPLocal.getString(103));
        mActivityIndicatorView.SetLabel( "" );
        return mActivityIndicatorView.BuildView(this);
    }

    /**
     * Shows the activity indicator with the given label
     * @param search The string to display for the search type
     */
    /* ============================================================================== */
    public void showActivityIndicator( String search )
    {
        if( mActivityIndicatorView != null )
        {
            mActivityIndicatorView.SetLabel( search );
            mActivityIndicatorView.SetVisible( true );
        }
    }

    /**
     * Turns off activity indicator
     */
    /* ============================================================================== */
    public void hideActivityIndicator()
    {
        if( mActivityIndicatorView != null )
        {
            mActivityIndicatorView.SetVisible( false );
        }
    }

    /* ============================================================================== */
    public void updateList( boolean expand )
    {
        // The filter button and action bar are refreshed before the adapter is notified; expanding
        // last lets expandAll apply the saved state to the new groups.
        updateFilterButton();

        if( mActionBar != null )
            mActionBar.UpdateActionBar();

        getExpListAdapter().notifyDataSetChanged();

        if( expand )
        {
            expandAll();
        }
    }

    /**
     * Rebuilds the full data set and refreshes the action bar
     */
    /* ============================================================================== */
    @Override
    public void onActionBarClick()
    {
        super.onActionBarClick();

        // buildIdListOnResume returns false here, so this click is where the ID list is rebuilt
        // explicitly.
        getDataSource().buildIdList();
        updateList();
        mActionBar.UpdateActionBar();
    }

    /**
     *
     * @param command
     *          A string representing the command
     * @param term
     *          A string representing the generated search term
     */
    /* ============================================================================== */
    public int onSearchBarButtonClick( String command, String term )
    {
        // "cancel" clears the term and the search parameters and redraws, "ok" sets the term and
        // runs the search, and any other command is ignored; the return is 0 in every case.
        if(command.equals("cancel") )
        {
            // flush search items from data source (Search Tags, Search Objects)
            getDataSource().setSearchTerm("");
            getDataSource().resetSearchParameters();

            updateList();
        }
        else if( command.equals("ok") )
        {
            getDataSource().setSearchTerm(term);
            getDataSource().search();
        }

        return 0;
    }

    /* ============================================================================== */
    protected void expandAll()
    {
        if(mExpListView == null)
            return;

        if (mExpListView != null) {
            // With nothing saved, every group is expanded.
            if ( expandState.size() == 0 )
            {
                super.expandAll();
                return;
            }


            int num_sections = ((SearchDataSource) mDataSource).GetNumSections();
            // If the section count changed since saving, the saved flags no longer line up, so
            // every group is expanded.
            if (expandState.size() != num_sections) {
                super.expandAll();
                return;
            }

            // e.g. saved [1,0,1] with 3 sections expands groups 0 and 2 and collapses group 1.
            for( int i = 0; i < num_sections; i++)
            {
                if( expandState.get(i) == 1)
                    mExpListView.expandGroup(i);
                else
                    mExpListView.collapseGroup(i);
            }
        }
    }

    /**
     * @return boolean
     *          True to block showing manifest prompt, false otherwise
     */
    /* ============================================================================== */
    protected boolean blockManifestUpdatePrompt()
    {
        // Returning true blocks the manifest update prompt on this screen.
        return true;
    }


    @Override
    protected boolean buildIdListOnResume() {
        // for search we will not build the id on resume, needs to be explicitly built
        return false;
    }
}
