/*
 * Supplies ids from the single media table, narrowed according to the URN. initFilters runs
 * setupPreFilters first, which reads the URN as a filter map with an override selector set, as a
 * list of media types, or as neither. buildIdList then applies the pre-filters, limits rows to any
 * ids in the URN and fetches. With no URN, applyFilters restricts rows to a fixed list of media
 * types instead. cleanup puts back the where-in list saved during setup and drops the override set
 * when one is in use.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaDataSource extends EPFilterDataSource {

    @SuppressWarnings("unused")
    private static final String TAG = "MediaDataSource";

    public static MediaDataSource create(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        final MediaDataSource ds = new MediaDataSource(c, urn, epFilterDataSourceInterface);
        ds.init();
        return ds;
    }

    protected MediaDataSource(Context c, String urn, EPFilterDataSourceInterface epFilterDataSourceInterface) {
        super(c, urn, epFilterDataSourceInterface);
    }

    @Override
    protected String getIdListQuery() {
        // Table 0 is the only table this class uses.
        return getTable(0).BuildIdListQuery("name");
    }

    @Override
    public void buildIdList(String fullNameStartsWith) {
        prepBuildIdList(fullNameStartsWith);
        applyPreFilters();

        ArrayList<String> prefilterIdList = new ArrayList<>();
        // Any ids listed in the URN restrict the table just before fetching, after the pre-filters
        // are applied.
        if (EPUtility.ParseURN(mUrn, "media", "id", prefilterIdList)) {
            getTable(0).setWhereIn(prefilterIdList);
        }

        fetchIdList();
    }

    @Override
    public String getTableName(int i) {
        return "media";
    }

    @Override
    protected ArrayList<String> excludeFieldsFromFiltering() {
        ArrayList<String> list = new ArrayList<>();
        list.add("mediatype");
        return list;
    }

    @Override
    protected void initFilters() {
        // Pre-filters go first so the override set or the mediatype selector is on the table
        // before the base filter setup runs.
        setupPreFilters();
        super.initFilters();
    }

    protected void setupPreFilters() {
        // A null or empty URN skips this step, leaving applyFilters to set the default type
        // filter.
        if (mUrn != null && !mUrn.equals("")) {         //prefilter by custom filter map or by type
            MediaTable mediaTable = (MediaTable) getTable(0);
            ArrayList<String> prefilterFieldList = new ArrayList<>();
            if (EPUtility.ParseURN(mUrn, "media", "filter", prefilterFieldList)) {
                mPrefilterMap = new HashMap<>();
                // Filter lists driven by the URN do not store their settings.
                bStoreSettings = false;
                setUseSelectorSet(true);
                mOverrideSelectorSet[0] = new SelectorSet();
                // The selector set is built from the URN, limited to the table's filterable
                // fields.
                mOverrideSelectorSet[0].initWithURN(mUrn, mediaTable.filterableFieldList(), true);

                getDisabledMetafilters();
                mPreFilterHidden = false;
                // The label is a localized prefix followed by the selected values.
                mPrefilterStr = EPLocal.getString(540) + ": " + mOverrideSelectorSet[0].GetValueListAsString();
                // Copies each selector key and its value as plain strings into mPrefilterMap.
                for (Map.Entry<String, SelectorVal> entry : mOverrideSelectorSet[0].GetMap().entrySet()) {
                    mPrefilterMap.put(entry.getKey().toString(), entry.getValue().GetValue().toString());
                }
                mediaTable.SetOverrideSelectorSet(mOverrideSelectorSet);
                // The table's current where-in list is kept in mWhereInList and then cleared, so
                // that cleanup can restore it.
                mediaTable.GetWhereIn(mWhereInList);
                mediaTable.clearWhereIn();
            } else if (EPUtility.ParseURN(mUrn, "media", "type", prefilterFieldList)) {
                bStoreSettings = false;
                mediaTable.clearOverrideSelectorSet();
                mPreFilterHidden = true;
                mPrefilterStr = EPLocal.getString(540) + ": " + EPLocal.getString(507) + " ";
                String type = "";
                // Joins the types with commas for the label only, e.g. pdf and youtube become
                // "pdf,youtube"; the selector value is built separately by CreateURNSubValue.
                for (int i = 0; i < prefilterFieldList.size(); i++) {
                    if (type.length() > 0) {
                        type += ",";
                    }
                    type += prefilterFieldList.get(i);
                }
                mPrefilterStr += type;
                processTypeSelector(mediaTable, prefilterFieldList);
            } else {
                mediaTable.clearOverrideSelectorSet();
                // a type left on the shared table by an earlier list must not narrow an id URN
                mediaTable.getCurrentSelectorSet().Remove("mediatype");
            }
        }
    }

    @Override
    protected void applyFilters() {
        MediaTable mediaTable = (MediaTable)getTable(0);
        ArrayList<String> prefilterFieldList = new ArrayList<>();
        // Runs only without a URN; a URN's type or filter map was already applied in
        // setupPreFilters.
        if (mUrn == null || mUrn.equals("")) {      //show all and only apply type filter
            mediaTable.clearOverrideSelectorSet();
            mIgnoreSelectorField = "mediatype";
            prefilterFieldList.add("xpub");
            prefilterFieldList.add("pdf");
            prefilterFieldList.add("int/html");
            prefilterFieldList.add("youtube");
            prefilterFieldList.add("ad");
            prefilterFieldList.add("message");
            prefilterFieldList.add("html");
            prefilterFieldList.add("ext/html");
            prefilterFieldList.add("sso/html");
            processTypeSelector(mediaTable, prefilterFieldList);
        }
    }

    private void processTypeSelector(MediaTable mediaTable, ArrayList<String> prefilterFieldList) {
        String key = "mediatype";
        String value = EPUtility.CreateURNSubValue(prefilterFieldList);
        // An empty type list adds no selector, so the rows are not restricted by type.
        if (value.length() > 0) {
            mediaTable.AddSelector(key, value);
        }
    }

    @SuppressWarnings("unused")
    public void cleanup() {
        // Undoes setupPreFilters' filter-map branch, putting the saved where-in list back on the
        // shared table and removing the override set.
        if (bUseOverrideSelectorSet) {
            MediaTable mediaTable = (MediaTable) getTable(0);
            mediaTable.setWhereIn(mWhereInList);
            mediaTable.clearOverrideSelectorSet();
        }
    }

}
