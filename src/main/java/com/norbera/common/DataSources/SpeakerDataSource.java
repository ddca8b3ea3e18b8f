package com.norbera.common.DataSources;

import android.content.Context;
import android.widget.AlphabetIndexer;

import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Speaker list ordered by last name and then first name. A URN can narrow it with a filter or with
 * an explicit id list.
 */
public class SpeakerDataSource extends EPFilterDataSource {
    private static final String TAG = "SpeakerDataSource";

    private AlphabetIndexer mAlphaIndexer;

    public static SpeakerDataSource create(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface) {
        SpeakerDataSource dataSource = new SpeakerDataSource(caller, urn, filterDataSourceInterface);
        dataSource.init();
        return dataSource;
    }

    // Constructor
    protected SpeakerDataSource(Context caller, String urn, EPFilterDataSourceInterface filterDataSourceInterface) {
        super(caller, urn, filterDataSourceInterface);
    }

    // If speaker data is loaded from a link we use override selectorset, otherwise nothing
    protected void setupPreFilters()
    {
        ArrayList<String>    selectorStr=new ArrayList<String>();

        mPrefilterMap = new HashMap<String,String>();
        mPreFilterHidden = true;

        // If speaker list comes from link then use filter selector from urn
        getTable(0).clearOverrideSelectorSet();
        // The override selector set is used only when the URN has a filter for this table.
        // Otherwise any earlier override stays cleared and bUseOverrideSelectorSet is left
        // unchanged.
        if ((mUrn != null && !mUrn.isEmpty()) && EPUtility.ParseURN(mUrn, getTableName(0), "filter", selectorStr)) {
            bUseOverrideSelectorSet=true;
            mOverrideSelectorSet[0] = new SelectorSet();
            mOverrideSelectorSet[0].initWithURN(mUrn, getTable(0).filterableFieldList(), true);
            getDisabledMetafilters();

            // Every URN filter key and value is copied into the prefilter map so the active
            // prefilters can be shown.
            for (Map.Entry<String, SelectorVal> entry : mOverrideSelectorSet[0].GetMap().entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().GetValue().toString();

                mPrefilterMap.put(key, value);
            }

            // TODO: Do we need mWhereInList in LoadTableData class?
            getTable(0).GetWhereIn(mWhereInList);
            getTable(0).clearWhereIn();
            mPreFilterHidden=false; // TODO: This needs to be removed, if we want to allow the pre-filter to display 'like' metafilters.

            // TODO: does LoadTableData mPrefilter string need to be set too?
            mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();

            getTable(0).SetOverrideSelectorSet(mOverrideSelectorSet);
        }
    }

    @Override
    protected void initFilters()
    {
        // The prefilters must be set up before the base initialisation so the override selector
        // set is already in place.
        setupPreFilters();
        super.initFilters();
    }

    @Override
    protected void applyFilters()
    {
        ArrayList<String>    list=new ArrayList<String>();
        String                type[]=new String[1];
        String                activity[]=new String[1];

        // When the URN has a type and activity, the URN-driven filters are kept. Otherwise
        // restoreFilters turns them off.
        if ((mUrn != null && !mUrn.isEmpty()) && EPUtility.ParseURNForTypeAndActivity(mUrn, type, activity, list)) {
            // Filtering comes from the url (If filters are there) (turned on and off from the url)
        } else {
            // Turn OFF any metafilters initiated from the urn
            restoreFilters();
        }

        super.applyFilters();
    }

    @Override
    public void buildIdList(String searchText) {
        prepBuildIdList(searchText);

        applyPreFilters();

        // Check for the Where In List clause..
        ArrayList<String> list=new ArrayList<String>();
        String tmpStr=mUrn;
        // An "id" list in the URN limits the query to those speaker ids. The where-in is set after
        // the prefilters are applied.
        if (EPUtility.ParseURN(tmpStr, "speakers", "id", list) == true) {
            getTable(0).setWhereIn(list);
        }

        fetchIdList();
    }

    @Override
    protected String getIdListQuery() {
        return getTable(0).BuildIdListQueryCollateUnicode("lastname", "firstname");
    }

    @Override
    public String getTableName(int groupPosition) {
        return "speakers";
    }

    public AlphabetIndexer getAlphaIndexer() {
        // The indexer is built once, on first request, and then reused.
        if(mAlphaIndexer == null) {
            mAlphaIndexer = ((SpeakerTable)getTable(0)).getAlphabetIndexer();
        }
        return mAlphaIndexer;
    }


    private SelectorSet getSelectorSet()
    {
        // Create the override selector set on demand if not already done
        if (mOverrideSelectorSet[0] == null) {
            mOverrideSelectorSet[0]=new SelectorSet();
        }
        // Context should override currently selected context
        if (bUseOverrideSelectorSet) {
            return (mOverrideSelectorSet[0]);
        }
        // Multi table selection is all done at a higher level
        //todo: determine why this is null
      return getTable(0).getGlobalSelectorSet();
    }

    private SelectorSet[] getSelectorSet2()
    {
        SelectorSet[] ss = new SelectorSet[1];

        ss[0]=getSelectorSet();

        return ss;
    }

    public void cleanup()
    {
        // Remove override filtering...
        if (bUseOverrideSelectorSet) {
            // The saved where-in list is put back and the override is cleared, but only if an
            // override was used.
            getTable(0).setWhereIn(mWhereInList);
            getTable(0).clearOverrideSelectorSet();
        }
    }
}
