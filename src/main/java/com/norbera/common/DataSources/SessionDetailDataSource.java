/*
 * Backs a session detail screen as an expandable list whose groups are the Region values and whose
 * children come from the agenda row for mTid and the rows linked to it. initFilters loads that row
 * and then its speakers, exhibitors, sub-sessions, parent session and media into member lists, so
 * it must run before the count, type and data methods read them. Every position-based method goes
 * through getRegion, so the order swap there moves each region for all of them at once. The class
 * also builds map location data for the session room and holds a remote schedule manager for ICS.
 */
package com.norbera.common.DataSources;

import android.app.Activity;
import android.util.ArrayMap;

import com.norbera.common.AgendaSelectorSet;
import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MapFilesData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.IcsManager;
import com.norbera.common.MessageInfo;
import com.norbera.common.RemoteScheduleManager;
import com.norbera.common.SelectorSet;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPItemViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SessionDetailDataSource extends EPDetailDataSource {
    /* Region Enum *********************************************************/
    public enum Region {
        /**
         * Ordinals are the default group positions, 0 to 12; getRegion may swap the positions of
         * MediaRegion, ParentRegion and SubsessionRegion.
         */
        AdRegion,
        BannerRegion,
        HandoutsRegion,
        TitleRegion,
        SessionButtonsRegion,
        TimeLocRegion,
        SpeakerRegion,
        ExhibitorRegion,
        DescriptionRegion,
        MediaRegion,
        ParentRegion,
        SubsessionRegion,
        CommentRegion,
    }

    private static final String TAG = "SessionDetailDataSource";

    // Agenda Data
    private AgendaData mAgendaData=new AgendaData();
    /**
     * Filled only when the session has a parent id, and returned as the single child of
     * ParentRegion.
     */
    private AgendaData mParentData=new AgendaData();
    /**
     * Assigned in initFilters before loadSubSessionData runs, which depends on it being set.
     */
    private AgendaTable mAgendaTable=null;

    /**
     * Each list holds the rows shown as children of one region, and getChildrenCount returns their
     * sizes.
     */
    private ArrayList<TableData> mediaDataList=new ArrayList<TableData>();
    private ArrayList<TableData> speakerDataList=new ArrayList<TableData>();
    private ArrayList<TableData> orgDataList =new ArrayList<TableData>();
    private ArrayList<TableData> subSessionDataList =new ArrayList<TableData>();

    /**
     * Set to 2 when the session has a parent and 1 otherwise; the banner region shows this many
     * children.
     */
    private int numTrackBanners=0;
    private int numSpeakers=0;
    private int numOrg=0;
    private int numMedia=0;
    private int numSubSession=0;
    private int numComments=0;
    /**
     * Set by loadSubSessionData when the parent id is non-empty, and gives ParentRegion one child.
     */
    private boolean bHasParent=false;
    /**
     * Read by getMessageInfo under the keys val, userid and ts.
     */
    private Map<String, String> commentData= new HashMap<String, String>();
    /**
     * Passed to the remote schedule manager created at the end of initFilters.
     */
    private IcsManager.IcsManagerHandler mIcsManagerHandler;
    private RemoteScheduleManager icsManager;

    public SessionDetailDataSource(Activity caller, String tid, IcsManager.IcsManagerHandler h, String urn)
    {
        // Binds the base data source to the agenda table with this session id and URN.
        super(caller.getBaseContext(), "agenda", tid, urn);

        mIcsManagerHandler=h;
    }

    // DataSource initialization
    @Override
    public void init()
    {
        super.init();
    }

    @Override
    public void initFilters()
    {
        SpeakerTable speakerTable = (SpeakerTable) App.data().getTable("speakers");
        MediaTable mTable = (MediaTable) App.data().getTable("media");
        ExhibitorTable eTable = (ExhibitorTable) App.data().getTable("exhibitors");
        // Get agenda data for this session
        mAgendaTable = (AgendaTable) App.data().getTable("agenda");

        // On failure mAgendaData stays a fresh empty row, and the steps below still run against
        // it.
        if (!mAgendaTable.GetTableData(mTid, mAgendaData, true)) {
            LogUtil.e(TAG, "Unable to get agenda data");
        } else {
            // Cached under "agenda" followed by the id, for example agenda42 for id 42.
            cacheTableData(mAgendaData, "agenda" + mTid);
        }

        numSpeakers = mAgendaData.GetNumSpeaker();
        // The list is first filled with one empty placeholder per speaker, which the ordered-id
        // lookup then fills in.
        for (int i = 0; i < numSpeakers; i++) {
            speakerDataList.add(new SpeakerData());
        }
        // numSpeakers takes the count the lookup returns, while getChildrenCount uses the list
        // size.
        numSpeakers = speakerTable.GetListFromOrderedIds(mAgendaData.GetSpeaker(), speakerDataList, true);

        numOrg = mAgendaData.GetNumOrg();
        // Exhibitors are fetched one at a time with main fields only and added whatever the lookup
        // returns, so the list length equals GetNumOrg.
        for (int i = 0; i < numOrg; i++) {
            ExhibitorData e = new ExhibitorData();
            eTable.GetTableDataMainOnly(mAgendaData.GetOrg(i), e);
            orgDataList.add(e);
        }

        // Grab sub-session data.
        loadSubSessionData();

        numMedia=mAgendaData.GetNumMedia();

        // Grab all media items one time
        for (int i=0;i < numMedia; i++) {
            mediaDataList.add(new MediaData());
        }
        // getChildrenCount uses the list size for media, so every placeholder added above is
        // reported as a child.
        mTable.GetListFromOrderedIds(mAgendaData.GetMedia(), mediaDataList, false);

        // Stores 0 or 1 at load time; getChildrenCount calls fetchComments again rather than
        // reading this field.
        numComments=fetchComments();

        // Remote schedule manager for ICS (agenda only)
        icsManager= EPUtility.getRemoteScheduleManager(mIcsManagerHandler,true);
    }

    /**
     * Runs only while subSessionDataList is empty, so a later call keeps the earlier result.
     */
    protected void loadSubSessionData()
    {
        // Use Session's URN if it has one.
        // Make the setting check.
        if (subSessionDataList.size() == 0) {
            // ss[0] stays null unless the URN filter below applies, and the array is passed as the
            // override either way.
            SelectorSet    ss[] = new SelectorSet[1];

            //Apply filtering from the URN if needed
            if (mUrn != null && !mUrn.isEmpty() && App.data().getDefine("EP_APPLY_SUBSESSION_FILTERS").equals("true")) {
                ss[0] = new AgendaSelectorSet();
                ss[0].initWithURN(mUrn, null);
            }

            // Clear existing subSessionDataList
            subSessionDataList.clear();
            // Pre-sizes the list with empty rows; GetSubSessionList fills them and returns how
            // many it found, ordered by title when EP_SUBSESSION_ORDERING is Title and by session
            // number otherwise.
            numSubSession = mAgendaData.GetNumSubSession();
            for (int i = 0; i < numSubSession; i++) {
                subSessionDataList.add(new AgendaData());
            }

            //todo: set namespace value to "subsessions"

            String subsessionOrdering = App.data().getDefine("EP_SUBSESSION_ORDERING").equals("Title") ? "title" : "sessnum";

            //todo: apply filters from set to filters here mAgendaTable.??
            mAgendaTable.SetOverrideSelectorSet(ss);

            numSubSession = mAgendaTable.GetSubSessionList(mAgendaData.GetId(), subsessionOrdering, subSessionDataList, false);

            // Drop unused entries when the override selectorset returns fewer sub-sessions
            subSessionDataList.subList(numSubSession, subSessionDataList.size()).clear();

            //todo: need to restoreFilters();
            mAgendaTable.clearOverrideSelectorSet();

            // When any rows are kept, numSubSession ends one above the kept count (3 kept gives
            // 4); with none kept it stays 0.
            if (numSubSession > 0) {
                numSubSession++;
            }

            // A null and an empty parent id both mean there is no parent.
            if (mAgendaData.GetParentId() != null && mAgendaData.GetParentId().length() > 0) {
                bHasParent = true;
                mAgendaTable.GetTableDataWithPrimaryAndCategory(mAgendaData.GetParentId(), mParentData);
            }

            // A parent adds a sub-session banner above the track banner.
            if (bHasParent)
                numTrackBanners = 2;
            else
                numTrackBanners = 1;
        }
    }

    public int fetchComments()
    {
        // Returns 1 only when EP_WIDGET_CHAT is "true" and EP_CHAT_SESSIONS_ENABLED is any value
        // other than "false".
        boolean bShowChat=App.data().getDefine("EP_WIDGET_CHAT").equals("true");

        // First one is the new comment view
        if ((bShowChat == true) && (App.data().getDefine("EP_CHAT_SESSIONS_ENABLED").equals("false") == false)) {
            return 1;
        }

        return 0;
    }

    /**
     * Builds the preview for the comment row from commentData, giving each missing field an empty
     * string or 0.
     */
    public MessageInfo getMessageInfo()
    {
        MessageInfo m=new MessageInfo();

        String message;

        String value=commentData.get("val");
        if (value != null) {
            // Values longer than 80 characters are cut to 80 and get " ..." appended, so 120
            // characters become 84.
            if (value.length() > 80) {
                value=value.substring(0, 80);
                value += " ...";
            }
            message=value;
        } else {
            message="";
        }

        String first="";
        String last="";
        String photo="";
        String name="";
        UserData u=new UserData();
        UserProfile userProfile=App.data().getUserProfile();

        String id=commentData.get("userid");
        if (id != null) {
            // The user fields stay empty when the profile does not know the id.
            if (userProfile.GetUserDataFromId(id, u)) {
                name=u.GetName();
                first=u.GetFirst();
                last=u.GetLast();
                photo=u.GetImage();
            }
        }

        String ts=commentData.get("ts");
        int dateTime=0;
        if (ts != null) {
            // ts must be a decimal integer string, because Integer.valueOf throws
            // NumberFormatException otherwise.
            dateTime=Integer.valueOf(ts);
        }

        m.Init(message, name, first, last, photo, dateTime, -1, false, false, false, false);

        return m;
    }

    /* GetLocationData ************************************************/
    public ArrayMap<String, String> GetLocationData() {
        ArrayMap<String, String> result;

        // Stays null unless map display is on, the session has a location, that room maps to a
        // map, and the map has a path. After that, an empty map is returned when the map file row
        // is missing or the file is not on disk.
        result=null;

        if (App.data().getDefine("EP_SESSION_MAP").equals("true") == true) {
            String location=mAgendaData.GetLocation();
            if ((location != null) && (location.length() > 0)) {
                MapsData md=new MapsData();
                MapsTable mt=(MapsTable) EPTableFactory.getTable("maps");
                if (mt.GetItemFromRoomname(location, md) == true) {
                    String mappath[]=new String[1];

                    if (mt.GetMapPathFromMapName(md.GetMapName(), mappath) == true) {
                        result = new ArrayMap<String, String>();
                        MapFilesTable mft=(MapFilesTable) EPTableFactory.getTable("mapfiles");
                        MapFilesData mfd=new MapFilesData();
                        if (mft.GetTableData(md.GetMapName(), mfd) == true) {

                            // Proof builds use the proof version, others the normal version.
                            // Either one is appended as a query suffix unless it is empty or "0",
                            // so path p with version 7 gives p?7.
                            if (App.data().defines().isProof())
                            {
                                if((mfd.GetProofVersion().length() > 0) &&
                                        (mfd.GetProofVersion().equals("0") == false)) {
                                    mappath[0] += "?" + mfd.GetProofVersion();
                                }
                            }
                            else
                            {
                                if ((mfd.GetVersion().length() > 0) &&
                                        (mfd.GetVersion().equals("0") == false)) {
                                    mappath[0] += "?" + mfd.GetVersion();
                                }
                            }

                            // The existence check receives the path with its version suffix.
                            String fullPath = App.data().getDownloadLibraryManager().getEventImagePath(mappath[0]);
                            if (FilesUtil.fileExists(fullPath)) {
                                // The coordinates, path and routing keys are added together, so
                                // the result holds all four or none.
                                result.put("mapx", String.valueOf(md.GetMapX()));
                                result.put("mapy", String.valueOf(md.GetMapY()));
                                result.put("mappath", mappath[0]);

                                // Check if the map is valid for routing (has polygons drawn on them)
                                result.put("routing", GetMapValidForRouting(md.GetMapPath()));
                            }
                        }
                    }
                }
            }
        }


        return result;
    }

    /**
     * Returns "true" or "false" as a string so the value fits the string map built by
     * GetLocationData; "true" needs at least one walkable zone.
     */
    public String GetMapValidForRouting(String mapName) {
        String result="false";

        MapsTable mt=(MapsTable) App.data().getTable("maps");
        int walkableZones = mt.GetWalkableZoneCount(mapName);
        if (walkableZones > 0) {
            result="true";
        }

        return result;
    }

    // Region Methods -------------------------------------------------------------------------------------------------
    public Region getRegion(int groupPosition)
    {
        // When MEDIA_ABOVE_SUBSESSIONS is "false", positions 9, 10 and 11 show Parent, Subsession
        // and Media in place of Media, Parent and Subsession, which moves media below the
        // sub-sessions.
        if (App.data().getDefine("MEDIA_ABOVE_SUBSESSIONS").equals("false")) {
            if (groupPosition == Region.MediaRegion.ordinal()) groupPosition = Region.ParentRegion.ordinal();
            else if (groupPosition == Region.ParentRegion.ordinal()) groupPosition = Region.SubsessionRegion.ordinal();
            else if (groupPosition == Region.SubsessionRegion.ordinal()) groupPosition = Region.MediaRegion.ordinal();
        }

        // A position outside 0 to 12 throws ArrayIndexOutOfBoundsException.
        return Region.values()[groupPosition];
    }

    public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition)
    {
        //todo: Deprecate EPRegionDataSource.VIEW and start using TYPE everywhere
        Region region = getRegion(groupPosition);
        EPItemViews.TYPE vt = EPItemViews.TYPE.OTHER;

        switch (region) {
            case AdRegion:
                vt = EPItemViews.TYPE.DETAIL_AD;
                break;
            case BannerRegion:
                // With two banners, child 0 is the sub-session banner and child 1 the track
                // banner; with one banner, child 0 is the track banner.
                if (childPosition == 0 && numTrackBanners > 1) {
                    vt = EPItemViews.TYPE.SESSION_BANNER_SUBSESSION;
                } else {
                    vt = EPItemViews.TYPE.SESSION_BANNER_TRACK;
                }
                break;
            case HandoutsRegion:
                vt = EPItemViews.TYPE.SESSION_DETAIL_HANDOUT;
                break;
            case TitleRegion:
                vt = EPItemViews.TYPE.SESSION_DETAIL_TITLE;
                break;
            case SessionButtonsRegion:
                vt = EPItemViews.TYPE.SESSION_DETAIL_BUTTONS;
                break;
            case TimeLocRegion:
                vt = EPItemViews.TYPE.SESSION_DETAIL_TIME_LOC;
                break;
            case SpeakerRegion:
                vt = EPItemViews.TYPE.SPEAKER;
                break;
            case ExhibitorRegion:
                vt = EPItemViews.TYPE.EXHIBITOR;
                break;
            case DescriptionRegion:
                vt = EPItemViews.TYPE.SESSION_DETAIL_DESCRIPTION;
                break;
            case MediaRegion:
                // The child's type comes from its own media record, looked up by id; with no media
                // the type stays OTHER.
                if (mediaDataList.size() > 0) {
                    TableData    t;
                    String        recordId;
                    recordId = mediaDataList.get(childPosition).GetId();
                    t = getTableData("media", recordId);
                    vt = EPItemViews.getViewEnum("media", recordId, (MediaData) t);
                }
                break;
            case ParentRegion:
                vt = EPItemViews.TYPE.SESSION_PARENT;
                break;
            case SubsessionRegion:
                vt = EPItemViews.TYPE.SESSION;
                break;
            case CommentRegion:
                vt = EPItemViews.TYPE.COMMENT_NEW;
                break;
            default:
                break;
        }

        return vt;
    }

    @Override
    public int getGroupCount()
    {
        // Every region is a group even when it has no children.
        return Region.values().length;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count=0;

        switch (getRegion(groupPosition)) {
            case BannerRegion:
                count=numTrackBanners;
                break;
            case MediaRegion:
                count=mediaDataList.size();
                break;
            case AdRegion:
            case HandoutsRegion:
            case TitleRegion:
            case SessionButtonsRegion:
            case TimeLocRegion:
                count=1;
                break;
            case SpeakerRegion:
                count=speakerDataList.size();
                break;
            case ExhibitorRegion:
                count=orgDataList.size();
                break;
            case DescriptionRegion:
                // A null description gives 0 children, while an empty non-null one still gives 1.
                if (mAgendaData.GetDesc() != null)
                    count = 1;
                break;
            case SubsessionRegion:
                count=subSessionDataList.size();
                break;
            case ParentRegion:
                count=bHasParent ? 1 : 0;
                break;
            case CommentRegion:
                // Recomputed from the defines on each call.
                count=fetchComments();
                break;
        }

        return count;
    }

    @Override
    protected String getIdListQuery() {
        return null;
    }

    @Override
    protected void applyFilters() {
    }

    @Override
    public String getId(int groupPosition, int childPosition)
    {
        // Every child reports the session id, whatever region it belongs to.
        return mTid;
    }

    @Override
    public String getTableName(int groupPosition) {
        String table;

        // Regions not listed here, including parent and sub-sessions, map to agenda.
        switch (getRegion(groupPosition)) {
            case MediaRegion:
                table = "media";
                break;
            case SpeakerRegion:
                table = "speakers";
                break;
            case ExhibitorRegion:
                table = "exhibitors";
                break;
            default:
                table = "agenda";
                break;
        }

        return table;
    }

    @Override
    public TableData getTableData(int groupPosition, int childPosition) {
        TableData result;

        switch (getRegion(groupPosition)) {
            case MediaRegion:
                result = mediaDataList.get(childPosition);
                break;
            case SpeakerRegion:
                result = speakerDataList.get(childPosition);
                break;
            case ExhibitorRegion:
                result = orgDataList.get(childPosition);
                break;
            case ParentRegion:
                result = mParentData;
                break;
            case SubsessionRegion:
                result = subSessionDataList.get(childPosition);
                break;
            default:
                // Regions without their own list fall back to the base class lookup.
                result = super.getTableData(groupPosition, childPosition);
                break;
        }

        return result;
    }

    public void runICS()
    {
        // Does nothing when getRemoteScheduleManager returned null or initFilters has not run.
        if (icsManager!=null) {
            icsManager.Run();
        }
    }

    // EPDataSourceBase Overrides --------------------------------------------------------------------------------------
    @Override
    public EPTable getTable(int groupPosition) {
        // Resolving the table through getTableName keeps it in step with that mapping.
        String tableName = getTableName(groupPosition);
        return App.data().getTable(tableName);
    }
}
