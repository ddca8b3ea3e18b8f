/*
 * Presents the signed-in user's own contact card and their saved contacts, both read from the user
 * profile, as one list of entries. buildIdList refills two private lists of string maps from the
 * profile and reports each empty result through its own callback. getChildrenCount and
 * getContactData then read the contacts list, decoding each entry's MECard text into a SpeakerData
 * record. Filter clicks go either to the generic filter menu callback or to the contact-specific
 * listener.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.MECard;
import com.norbera.common.UserProfile;

import java.util.ArrayList;
import java.util.Map;

public class ContactListDataSource extends EPFilterDataSource
{
    private static final String TAG = "ContactListDataSource";
    protected ContactListDataSourceInterface mContactListDataSourceInterface;
    /**
     * Contacts from the profile, one map per contact; getContactData reads each map's "idx" and
     * "val" keys.
     */
    private ArrayList<Map<String, String> > mapDataList = new ArrayList<>();
    /**
     * The user's own contact info; only its size is read, by userDataPresent.
     */
    private ArrayList<Map<String, String> > myDataList = new ArrayList<>();

    /**
     * Runs init right after construction, so filters are set up before the object is returned;
     * callers use this instead of the protected constructor.
     */
    public static ContactListDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface, ContactListDataSourceInterface contactListDataSourceInterface)
    {
        ContactListDataSource dataSource = new ContactListDataSource(context, urn, filterDataSourceInterface, contactListDataSourceInterface);
        dataSource.init();
        return dataSource;

    }
    protected ContactListDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface filterDataSourceInterface, ContactListDataSourceInterface contactListDataSourceInterface)
    {
        super(context, urn, filterDataSourceInterface);
        mContactListDataSourceInterface = contactListDataSourceInterface;
    }

    @Override
    public String getTableName(int tableIndex)
    {
        return "";
    }

    @Override
    public int getNumFilterGroups()
    {
        // Two filter groups are reported to the base filter handling.
        return 2;
    }

    protected void applyFilters()
    {

    }

    protected String getIdListQuery()
    {
        return getTable(0).BuildIdListQuery("name");
    }

    public void prepBuildIdList(String searchTerm)
    {

    }

    /**
     * Both lists are cleared before refilling so repeated builds do not append duplicates. A zero
     * count from either profile call fires its matching empty callback, but the remaining steps
     * still run.
     */
    public void buildIdList(String searchTerm)
    {
        UserProfile up = App.data().getUserProfile();
        myDataList.clear();

        mapDataList.clear();
        int rval = up.GetMyContactInfo(myDataList);
        if(rval == 0)
            mContactListDataSourceInterface.onUserDataEmpty();

        rval = up.GetContacts(mapDataList);
        if(rval == 0)
            mEpFilterDataSourceInterface.onDataEmpty();

        prepBuildIdList(searchTerm);
        applyPreFilters();
        fetchIdList();
    }

    @Override
    protected void fetchIdList()
    {
        // Unlike the base version, this does not query a table. It only reports empty when a first
        // id list exists and holds no ids, so a null or empty mIdListList reports nothing.
        if(mIdListList != null && mIdListList.size() > 0 && mIdListList.get(0).size() == 0)
            super.mEpFilterDataSourceInterface.onDataEmpty();
    }


    @Override
    public void applyPreFilters()
    {
    }
    @Override
    protected void restoreFilters()
    {
    }

    public int getChildrenCount(int iGroupPosition)
    {
        return mapDataList.size();
    }

    public SpeakerData getContactData(int position)
    {
        // Positions at or past the end of the contacts return null, so callers must handle null.
        if(position >= mapDataList.size())
            return null;
        MECard mec = new MECard();
        // The "val" entry holds MECard-encoded text; the decoded card fills every field below
        // except "idx", which is copied straight from the map.
        mec.Decode(mapDataList.get(position).get("val") );

        SpeakerData sd = new SpeakerData();
        sd.Set("idx", mapDataList.get(position).get("idx") );
        sd.Set("firstname", mec.GetFirstName());
        sd.Set("lastname", mec.GetLastName());
        sd.Set("org", mec.GetOrg() );
        sd.Set("title", mec.GetTitle() );
        sd.Set("url", mec.GetURL() );
        sd.Set("email", mec.GetEmail() );
        sd.Set("description", mec.GetNote());
        return sd;
    }

    public boolean userDataPresent()
    {
        return (myDataList.size() > 0);
    }

    public @Override
    void onFilterClick(int filterGroupId, int filterPosition)
    {
        FilterItem fi = getFilterItem(filterGroupId, filterPosition);
        // Disabled items ignore the click entirely.
        if (!fi.bEnabled)
            return;

        if (fi.mType == FilterItem.Type.MENU)
        {
            // Menu items go to the generic listener only if it is set. Primary items go to the
            // contact listener and then close the drawer, which needs both listeners to be
            // non-null.
            if (mEpFilterDataSourceInterface != null)
                mEpFilterDataSourceInterface.onFilterMenuClick(fi.mId);
        }
        else if (fi.mType == FilterItem.Type.PRIMARY)
        {
            mContactListDataSourceInterface.onFilterItem(fi);
            mEpFilterDataSourceInterface.closeFilterDrawer();
        }
    }

    public interface ContactListDataSourceInterface
    {
        void onFilterItem(FilterItem fi);

        void onUserDataEmpty();
    }
}
