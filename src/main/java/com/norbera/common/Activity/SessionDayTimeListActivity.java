/*
 * Shows a session list narrowed to one day, a time window and a category list, all read from
 * intent extras. The extras are captured before base creation and passed to
 * SessionDayTimeDataSource when it is first created. The search bar is hidden, and a prefilter bar
 * describes the active filters.
 */
package com.norbera.common.Activity;

import android.os.Bundle;

import com.norbera.common.DataSources.SessionDayTimeDataSource;
import com.norbera.common.Utils.EPUtility;

/**
 * Builds this view using Session data. Data must be supplied via Intent
 * Intent Key: "day"        value: YYYY-MM-DD
 * Intent Key: "categoryList"   value: String[]
 * Intent Key: "tsi"        value: HH:MM:SS
 * Intent Key: "tei"        value: HH:MM:SS
 * */
public class SessionDayTimeListActivity extends SessionTabListActivity
{
    //Data
    private String mDay = "";
    /**
     * Null entries are allowed and are skipped when the bar text is built.
     */
    private String[] mCategoryList;
    private String mStart="";
    private String mStop="";

    //Construction
    //--------------------------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState)
    {
        // Extras are read before super.onCreate so the fields are already set during the base
        // class's creation steps.
        Bundle data = getIntent().getExtras();
        if(data != null)
        {
            // A missing key sets the field to null, replacing the initial "".
            mDay = data.getString("day");
            mCategoryList = data.getStringArray("categoryList");
            mStart = data.getString("tsi");
            mStop = data.getString("tei");
        }
        super.onCreate(savedInstanceState);
    }

    /* ============================================================================== */
    protected SessionDayTimeDataSource getDataSource()
    {
        if( mDataSource == null )
        {
            // The data source is created once with the filter values held at that moment; later
            // changes to the fields do not reach it.
            mDataSource = SessionDayTimeDataSource.create(this, mUrn, this, mDay, mCategoryList, mStart, mStop);
        }

        return (SessionDayTimeDataSource) mDataSource;
    }

    /**
     * Turns off the search bar
     */
    /* ============================================================================== */
    @Override
    protected void setSearchBar() {
        if (mSearchBar != null) {
            mSearchBar.hide();
        }
    }

    //Support and Behavior Overrides
    //--------------------------------------------------------------------------------------------
    /**
     * Returns the display string to put into the top bar describing filter settings
     */
    /* ============================================================================== */
    public String getPrefilterBarText()
    {
        String text = "";

        // The day string is converted to a weekday plus short date, which always starts the bar
        // text.
        text = EPUtility.ConvertDateToDayOfWeekPlusShortDate(mDay);

        // A full-day window of 00:00:00 to 23:59:59 adds no time part; e.g. 09:00:00 to 12:00:00
        // appends " | ", both localized times and a "-" between them.
        if(!mStart.equals("00:00:00") ||
                !mStop.equals("23:59:59"))
        {
            text += " | ";
            text += EPUtility.GetLocalizedTime2(mStart);
            text += "-";
            text += EPUtility.GetLocalizedTime2(mStop);
        }

        if(mCategoryList != null && mCategoryList.length > 0)
        {
            String cat = "";
            // e.g. ["Keynote", null, "Workshop"] gives "Keynote, Workshop": the null is skipped
            // and the comma depends on the index, not on an earlier name being added.
            for( int i = 0; i < mCategoryList.length; i++ )
            {
                if( mCategoryList[i] != null )
                {
                    if(i > 0)
                    {
                        cat += ", ";
                    }
                    cat += mCategoryList[i];
                }
            }
            // A list made only of nulls adds no category segment.
            if(!cat.isEmpty())
            {
                text += " | ";
                text += cat;
            }
        }

        return text;
    }

    @Override
    public boolean isPrefilterBarHidden() {
        // Returning false keeps the prefilter bar visible on this screen.
        return false;
    }

    /* ============================================================================== */
    protected boolean ShowFilters()
    {
        return false;
    }
}
