/*
 * Shows one exhibitor's detail screen as a single list whose rows are built on demand.
 * BeforeActivityCreated finds the exhibitor by id or by name, loads its locations, media and up to
 * 30 sessions, and prepares the title card and description view. It also sets the row count of
 * each section, where every non-empty section gets one extra banner row. NumDefinesListViewItems
 * adds these counts to four fixed rows, and the item-view, click and long-click callbacks all map
 * a position to a section with the same offset arithmetic. Handout and detail-button taps both go
 * through onHandoutButtonClick.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesDetailButtonsView;
import com.norbera.common.Defines.DefinesExpoDetailView;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.DefinesTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.CommentItemView;
import com.norbera.common.View.SessionItemView;

import java.util.ArrayList;

public class ExhibitorDetailActivity extends BaseDetailActivity
        implements DefinesListView.DefinesListViewHandler, ImageReceiver.ImageReceivedCallback,
        DefinesHandoutView.DefinesHandoutViewHandler,
        LaunchInterface, DefinesDescriptionView.DefinesDescriptionViewInterface,
        DefinesDetailButtonsView.DefinesDetailButtonsViewHandler {

    private static final String TAG = "ExhibitorDetailActivity";
    protected DefinesListView definesListView;
    /**
     * Table key used for profile items (likes, notes), the description view, launches and view
     * counting.
     */
    private String mTable = "exhibitors";
    /**
     * Exhibitor id; while it is empty or null, the exhibitor is looked up by name instead.
     */
    private String mTid = "";
    private String name = "";
    private int exhibitorIndex = -1;
    /**
     * Row counts per section, each including its banner row; 0 hides the section. numLocations is
     * only set while row 0 is being built.
     */
    private int numMediaData = 0;
    private int numComments = 0;
    private int numLocations = 0;
    private int numSessions = 0;
    /**
     * Pre-filled with MAX_NUM_ORG_SESSIONS placeholders; the session rows read entries from it by
     * index.
     */
    private  ArrayList<TableData> sessionDataList = new ArrayList<TableData>();
    private  ArrayList<TableData> mediaDataList = new ArrayList<TableData>();
    private String activityTitle = "";
    private String url = "";
    private String email = "";
    /**
     * Set while row 0 is built and read when row 1 is built, so it only takes effect if row 0 is
     * built first.
     */
    private boolean locationMapAvailable = false;

    /**
     * Caps the sessions fetched and sets the size of every pre-filled placeholder list.
     */
    private static final int MAX_NUM_ORG_SESSIONS = 30;

    /**
     * Placeholder list that the name search writes into; its first entry becomes the exhibitor.
     */
    protected ArrayList<TableData> exhibitorDataList =
            new ArrayList<TableData>();

    private ExhibitorData exhibitorData;

    /**
     * Reads the launch extras, resolves the exhibitor, fills the section lists and builds the
     * header and description views. The counts set here decide the rows the list shows.
     */
    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        ExhibitorTable exhibitorTable = (ExhibitorTable) App.data().getTable("exhibitors");

        // initialize the data list
        for (int i = 0; i < MAX_NUM_ORG_SESSIONS; i++) {
            exhibitorDataList.add(new ExhibitorData());
        }

        // The media rows later read this list by index, so it gets the same placeholder size as
        // the other lists.
        for (int i = 0; i < MAX_NUM_ORG_SESSIONS; i++) {
            mediaDataList.add(new MediaData());
        }

        Bundle extras;
        // Any failure while reading extras, such as a missing bundle, is only logged, so the
        // screen still opens with empty id and name.
        try {
            extras = getIntent().getExtras();
            mTid = extras.getString("tid");
            name = extras.getString("exhibitorName");
            exhibitorIndex = extras.getInt("exhibitorIndex");
            if (extras.getString("title") != null) {
                activityTitle = extras.getString("title");
            }
            if (extras.getString("searchterm") != null) {
                searchTerm = extras.getString("searchterm");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
        exhibitorData = new ExhibitorData();

        // A non-empty id takes precedence: the main record, then its location strings and media
        // ids are loaded onto exhibitorData.
        if (mTid != null && !mTid.equals("")) {
            exhibitorTable.GetTableDataMainOnly(mTid, exhibitorData);

            ArrayList<String> locationStrings = new ArrayList<String>();
            exhibitorTable.GetLocationsFromId(mTid,locationStrings);
            exhibitorData.SetLoc(locationStrings);
            ArrayList<String> mediaList = new ArrayList<>();
            exhibitorTable.GetMediaFromId(mTid,mediaList);
            exhibitorData.SetMedia(mediaList);
        } else if (name != null && !name.equals("")) {
            exhibitorTable.GetTableData(mTid, exhibitorData);
            LogUtil.i(TAG, "Looking up exhibitor: " + name);
            String[] fields = new String[1];
            fields[0] = "title";
            String[] keywords = new String[1];
            keywords[0] = name;
            exhibitorTable.GetTableSearch(fields, keywords, "name",
                    exhibitorDataList);
            if (exhibitorDataList.size() > 0) {
                exhibitorData = (ExhibitorData) exhibitorDataList.get(0);
                mTid = exhibitorData.GetId();
            }
        }
        // Cached so that row 2 only offers website and email buttons when these are non-empty, and
        // so that the handlers know their targets.
        url = exhibitorData.GetURL();
        email = exhibitorData.GetEmail();

        titleView = new DefinesExpoDetailView();
        titleView.setStoreImages(false);

        titleView.SetDefaultIconImage("default_expo");
        titleView.SetIconImage(exhibitorData.GetImg());

        // parseColor returns -1 for opaque white (#FFFFFF), so the rounded-corner background is
        // used for every other background colour.
        if (Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) != -1) {
            titleView.SetBgImg("default_roundedcornerbg");
        }
        titleView.SetBackgroundBack();
        titleView.SetTitle(exhibitorData.GetTitle());
        titleView.SetSubTitle(exhibitorData.GetLoc());


        descriptionView = new DefinesDescriptionView(mTable, mTid,  this, this);
        descriptionView.SetSearchTerm(searchTerm);
        descriptionView.SetDescription(exhibitorData.GetDesc());


        AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
        for (int i = 0; i < MAX_NUM_ORG_SESSIONS; i++) {
            sessionDataList.add(new AgendaData());
        }

        // Fetches up to MAX_NUM_ORG_SESSIONS agenda items whose orgid equals this exhibitor's id
        // and returns how many were found.
        numSessions = agendaTable.GetItemFromId(0,MAX_NUM_ORG_SESSIONS,
                "orgid",
                mTid,sessionDataList,"date","start","sessnum");
        if (numSessions > 0) {
            // For example, 3 sessions give 4 rows: the banner, then the three sessions.
            numSessions++; // For Title
        }

        // The exhibitor's media ids decide which media items are listed; the returned count
        // becomes the media section size.
        String orderedId = exhibitorData.GetMedia();
        MediaTable mediaTable = (MediaTable)App.data().getTable("media");
        numMediaData =
                mediaTable.GetListFromOrderedIds(orderedId,mediaDataList,false);
        if (numMediaData > 0) {
            numMediaData++; // For Title
        }

        // Both defines must read exactly "true" for the discussion section to appear.
        if (App.data().getDefine("EP_WIDGET_CHAT").equals("true")) {
            if (App.data().getDefine("EP_CHAT_EXHIBITOR_ENABLED").equals("true")) {
                numComments = 2; // Title + Join Now
            }
        }

        return true;
    }

    @Override
    protected String GetTable() {
        return mTable;
    }

    @Override
    protected String GetUid() {
        return mTid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows read like, note and schedule state from the profile when built, so refreshing here
        // shows changes made in launched screens. This assumes the adapter already exists.
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected DefinesView SetHandler(DefinesView baseView) {

        DefinesLinearView defLinearView = new DefinesLinearView(false);
        defLinearView.SetWidthWrap(false);
        definesListView = (DefinesListView) baseView;

        definesListView.SetSeparator(false);
        definesListView.SetClickable(false);

        definesListView.SetHandler(this);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(
                this, isRoot());

        // With no title passed in, the header falls back to the exhibitor's type.
        if (activityTitle.equals("")) {
            activityTitle = exhibitorData.GetType();
        }
        mDefinesTitleButtonHeaderView.SetTitle(activityTitle);

        defLinearView.AddDefinesView(mDefinesTitleButtonHeaderView);

        defLinearView.AddDefinesView(definesListView);

        return defLinearView;
    }

    private DefinesExpoDetailView titleView;

    private DefinesHandoutView handoutView;

    private DefinesDescriptionView descriptionView;


    @Override
    public View DefinesListViewItemView(View convertView, ViewGroup parent,
                                        int position) {


        Context context = getBaseContext();

        if (position == 0) {
            // handout view
            handoutView = new DefinesHandoutView(this);

            handoutView.setPaddingRelative(0, 0, 0, EPUtility.DP(10));
            // A single location is already shown in the title's subtitle, so it gets no section (0
            // rows). For n > 1 there is a banner plus n rows, e.g. 3 locations give 4 rows.
            numLocations = exhibitorData.GetNumLoc();
            if (numLocations > 0) {
                if (numLocations > 1) {
                    numLocations = numLocations + 1;
                } else {
                    numLocations = 0;
                }
                // Remembered only for the log line in the map handler.
                loc = exhibitorData.GetLoc(0);
                MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
                ArrayList<String> locations = new ArrayList<String>();
                locations.add(exhibitorData.GetLoc(0));
                ArrayList<String> mapList = new ArrayList<>();
                // The map button and highlight appear only when the first location resolves to at
                // least one map.
                if (mapsTable != null && mapsTable.GetMapNamesForLocations(locations, mapList)) {
                    if (mapList.size() > 0) {
                        handoutView.AddMap(true);
                        locationMapAvailable = true;
                    }
                }
            }

            // Like state 1 or 0 comes from the user profile, unless likes are hidden by the
            // defines.
            if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS) {
                if (UserProfileHelper.itemExists(mTable, "like", mTid)) {
                    handoutView.AddLike(true, 1);
                } else {
                    handoutView.AddLike(true, 0);
                }
            }

            return handoutView.BuildView(this);
        } else if (position == 1) {
            // Depends on row 0 having been built earlier, because that is where
            // locationMapAvailable is set.
            if (locationMapAvailable) {
                titleView.SetSubTitleColor(App.data().defines().BANNER_COLOR);
                titleView.SetLocationMapAvailable(locationMapAvailable);
            }
            return titleView.BuildView(this);
        } else if (position == 2) {
            ArrayList<String> imageNames = new ArrayList<>();
            ArrayList<String> imageFunctions = new ArrayList<>();
            ArrayList<Integer> imageStates = new ArrayList<>();
            // Three parallel lists: image name, the function key later passed to
            // onDetailButtonClick, and state. For notes, state 1 means a note already exists.
            if (url != null && !url.equals("")) {
                imageNames.add("btn-website");
                imageFunctions.add("url");
                imageStates.add(0);
            }
            if (email != null && !email.equals("")) {
                imageNames.add("btn-email");
                imageFunctions.add("email");
                imageStates.add(0);
            }
            if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS) {
                imageNames.add("btn-notes");
                imageFunctions.add("notes");
                String note = NoteGet(mTid);
                if (note != null && !note.equals("")) {
                    imageStates.add(1);
                } else {
                    imageStates.add(0);
                }
            }
            // Adds a missing # so the value can be parsed as a colour, e.g. "1A2B3C" becomes
            // "#1A2B3C".
            String color = App.data().getDefine("BANNER_COLOR");
            if (!color.contains("#")) {
                color = "#" + color;
            }
            DefinesDetailButtonsView buttonsView = new DefinesDetailButtonsView(this,
                    color);
            buttonsView.SetImageArray(imageNames, imageFunctions, imageStates);
            View buttonBarView = buttonsView.BuildView(this);
            buttonBarView.setPadding(0, EPUtility.DP(15f), 0, 0);
            return buttonBarView;
        } else if (position == 3) {
            View descView = descriptionView.BuildView(this);
            descView.setPadding(0, EPUtility.DP(15f), 0, 0);
            return descView;
        } else if (position >= (4) && position < ((4) + numLocations)) {
            if ((position - (4)) == 0) {
                return NorbeRaViewFactory.CreateIconBannerCellView(context, null, "Locations", "", true);
            } else {
                String location = exhibitorData.GetLoc(position - (4) - 1);
                return NorbeRaViewFactory.CreateIconTitleCellView(context, null, location, true);
            }
        } else if (position >= ((4) + numLocations) && position < numLocations + 4 + numMediaData) { // Media
            if ((position - (numLocations + 4)) == 0) {
                return NorbeRaViewFactory.CreateIconBannerCellView(context, null,
                        App.data().defines().getActivityTitle("Media"), "", true);
            } else {
                String id = mediaDataList.get(position-(numLocations + 4)-1).GetId();
                // Note and like flags are looked up per row so the cell can show its indicators.
                boolean userNote = App.data().getUserProfile().ItemExists("media", "note", id);
                boolean userLike = App.data().getUserProfile().ItemExists("media", "like", id);
                return NorbeRaViewFactory.CreateMediaCell(this, (MediaData) mediaDataList.get(position-(numLocations + 4)-1), true, userLike, userNote, null);
            }
        } else if (position >= ((4) + numLocations + numMediaData) && position < numLocations + 4 + numMediaData + numSessions) { // Sessions
            if ((position - (numLocations + 4 + numMediaData)) == 0) {
                return NorbeRaViewFactory.CreateIconBannerCellView(context, null,
                        EPUtility.CaptionOverride("EP_CAPTION_SESSIONS",
                                EPLocal.getString(107)), "", true);
            } else {
                // The boolean is true at even offsets within the section, counting the banner as
                // offset 0.
                return SessionItemView.getView(this, convertView, null, (AgendaData) sessionDataList.get(position-(numLocations + 4 + numMediaData)-1), ((position - (numLocations + 4 + numMediaData)) % 2 == 0), null);
            }
        } else if (position >= ((4) + numLocations + numMediaData + numSessions)) { // Discussion
            // Discussion takes every remaining position: a banner and one comment row, matching
            // numComments 2.
            if ((position - (numLocations + 4 + numMediaData + numSessions)) == 0) {
                return NorbeRaViewFactory.CreateIconBannerCellView(this, null,
                        "Discussion", "");
            } else {
                View view = CommentItemView.ViewHolder.CreateView(this, null);
                CommentItemView.ViewHolder holder = (CommentItemView.ViewHolder) view.getTag();
                holder.fill(this, "", null);
                return view;
            }
        }

        // Reached only for negative positions, since the branches above cover every position from
        // 0 upward.
        return null;
    }

    private void JoinDiscussion() {
        // Opens the group chat keyed by this exhibitor's table and id.
        NorbeRaLaunchFactory.LaunchGroupChat(this, mTable, mTid);
    }


    @Override
    public void DefinesListViewOnItemClick(View convertView, int position) {
        if (position == 0) { // Handout View
            // Opens the map for the first location only when its string is non-empty.
            String loc = exhibitorData.GetLoc(0);
            if (loc.length() > 0) {
                NorbeRaLaunchFactory.LaunchMapEPWebIntent(this, "urn:norbera:all:mapview:exh_location:" + loc, null);
            }
        } else if (position == 1) { // Title View
            // A tap on the title card acts like the map button.
            onHandoutButtonClick("map", 0, 0);
        } else if (position >= (4) && position < ((4) + numLocations)) {
            if ((position - (4)) == 0) {

            } else {
                String location = exhibitorData.GetLoc(position - (4) - 1);
                MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
                MapsData mapsData = new MapsData();
                // Only rooms known to the maps table open a map; any other location shows an alert
                // instead.
                if (mapsTable.GetItemFromRoomname(location,mapsData)) {
                    NorbeRaLaunchFactory.LaunchMapEPWebIntent(this, "urn:norbera:all:mapview:exh_location:" + location, null);
                } else {
                    MissingLocationAlert();
                }
            }
        } else if (position >= (4 + numLocations) && position < numLocations + 4 + numMediaData) {
            if ((position - (numLocations + 4)) == 0) {

            } else {
                // CURRENTID holds the exhibitor id only while the media item is launched and is
                // cleared right after.
                NorbeRaLaunchFactory.SetLaunchHashCodes("CURRENTID", mTid);
                NorbeRaLaunchFactory.LaunchMediaItem(this, (MediaData) mediaDataList.get(position-(numLocations + 4)-1));
                NorbeRaLaunchFactory.ClearLaunchHashCodes();
            }
        } else if (position >= (4 + numLocations) + numMediaData && position < numLocations + 4 + numMediaData + numSessions) {
            if ((position - (numLocations + 4 + numMediaData)) == 0) {

            } else {
                // Opens the agenda detail screen for the tapped session's id.
                NorbeRaLaunchFactory.LaunchDetailActivity(this, "agenda", ((AgendaData) sessionDataList.get(position-(numLocations + 4 + numMediaData)-1)).GetId(), null);
            }
        } else if (position >= ((4) + numLocations + numMediaData + numSessions)) { // Discussion
            if ((position - (numLocations + 4 + numMediaData + numSessions)) == 0) {

            } else {
                JoinDiscussion();
            }
        }
    }

    private BaseAdapter listViewAdapter;

    @Override
    public BaseAdapter GetListViewAdapter() {
        // Created once, on first request. onResume, Redraw and the long-click handler use the
        // field directly and rely on it having been created here.
        if (listViewAdapter == null) {
            listViewAdapter = new CustomViewAdapter(this);
        }
        return listViewAdapter;
    }

    @Override
    public int NumDefinesListViewItems() {
        // Total rows. It grows once row 0 has set numLocations.
        return 4 + numLocations + numMediaData + numSessions + numComments;
    }

    @Override
    public void CallDidYouKnow(Context context, int id) {

    }

    @Override
    public void onContentLoadFinished(WebView webView, String url) {

    }

    @Override
    public void onImageReceived(ImageDisplayer imageDisplayer) {
        // The callback may arrive off the main thread, so the displayer runnable is posted to the
        // main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(imageDisplayer);
    }

    @Override
    public void PostMessage(String msg) {

    }

    @Override
    public int onHandoutButtonClick(String function, int state, int likeId) {
        if (function.equals("notes")) {
            NorbeRaLaunchFactory.LaunchNotesActivity(this, mTable, "note",mTid);
        } else if (function.equals("url")) {
            NorbeRaLaunchFactory.LaunchExternalWebActivity(this, url);
        } else if (function.equals("email")) {
            NorbeRaLaunchFactory.LaunchEmailActivity(this, email, "", "");
        } else if (function.equals("like")) {
            // With user profiles enabled, the login screen is launched before the like is toggled,
            // whatever the outcome.
            if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
                NorbeRaLaunchFactory.LaunchUserProfileLogin(this, new boolean[1]);
            }

            // State 0 adds the like and returns 1. Any other state removes it. The like or unlike
            // operation runs only when the profile change succeeded.
            if (state == 0) {
                if (UserProfileHelper.itemAdd(this, mTable, "like", mTid)) {
                    NorbeRaLaunchFactory.LaunchLikeOperation(this, mTid);
                }
                return 1;
            } else {
                if (UserProfileHelper.itemRemove(mTable, "like", mTid)) {
                    NorbeRaLaunchFactory.LaunchUnLikeOperation(this, mTid);
                }
            }
        } else if (function.equals("map")) {
            if (exhibitorData.GetNumLoc() > 0) {
                MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
                ArrayList<String> mapsDataList = new ArrayList<>();
                // GetLoc(-1) is split on commas into the full location list, e.g. "Hall 1,Hall 2"
                // gives two locations.
                String[] locs = exhibitorData.GetLoc(-1).split(",");
                ArrayList<String> locArray = new ArrayList<>();
                for (int i = 0; i < locs.length; i++) {
                    locArray.add(locs[i]);
                }
                mapsTable.GetMapNamesForLocations(locArray, mapsDataList);
                // With exactly one map, the URN gets every location joined by "|" with colons
                // escaped, e.g. "Hall 1|Hall 2".
                if (mapsDataList.size() == 1) {
                    LogUtil.i(TAG, "LaunchMapActivity: " + loc);
                    NorbeRaLaunchFactory.LaunchMapEPWebIntent(this, "urn:norbera:all:mapview:exh_location:" + exhibitorData.GetLoc(-1).replaceAll(",", "|").replace(":", "\\:"), null);

                } else {
                    // Several maps: scroll down to the location list instead
                    int num = locs.length;
                    // Scrolls to 3 + the location count, capped at 5. With 2 locations this is
                    // position 5, the first location row under the banner at 4.
                    if (num > 5) num = 5;
                    ListView listView = definesListView.GetLv();
                    listView.smoothScrollToPosition(3 + num);
                }
            }
        } else if (function.equals("message")) {
            return OnHandoutButtonClickMessage();

        }
        return 0;
    }

    /**
     * Returns the stored note text for the id in this table, or "" when there is none.
     */
    public String NoteGet(String id) {
        String ret = "";
        UserProfile userProfile = App.data().getUserProfile();
        UserProfileItem item = userProfile.GetItem(mTable, "note", id);
        if (item != null) {
            ret = item.GetVal();
        }
        return ret;
    }

    @Override
    public boolean DefinesListViewOnItemLongClick(View v, int position) {
        // Toggles the like of a media item, or the schedule or like of a session
        if (position >= (4 + numLocations) && position < numLocations + 4 + numMediaData) {
            // When likes are hidden, the press is consumed with no change and no refresh.
            if (App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true")) {
                return true;
            }
            int index = position - (numLocations + 4);
            if (index == 0) { // Banner

            } else {
                String id = mediaDataList.get(position - (numLocations + 4) - 1).GetId();
                MediaTable mediaTable = (MediaTable) App.data().getTable("media");
                MediaData mediaData = new MediaData();
                if (mediaTable.GetTableData(id, mediaData)) {
                    String type = mediaData.GetType();
                    // xpub and pdf media are never liked from here, and the handler returns before
                    // refreshing.
                    if (type.equals("xpub") || type.equals("pdf")) {
                        return true;
                    }
                }
                // Toggles the like on the media item in the user profile.
                if (App.data().getUserProfile().ItemExists("media", "like", id)) {
                    App.data().getUserProfile().Remove("media", "like", id);
                } else {
                    App.data().getUserProfile().Add("media", "like", id, "0", "store", id);
                }
            }
        } else if (position >= (4 + numLocations + numMediaData)
                && position < numLocations + 4 + numMediaData + numSessions) { // Sessions
            int index = position - (4 + numLocations + numMediaData);
            if (index == 0) {

            } else {
                AgendaData agendaData;
                agendaData = (AgendaData) sessionDataList.get((position - (4 + numLocations + numMediaData)) - 1);
                // A session with a date is toggled in or out of the schedule; a session without
                // one gets its like toggled.
                if (agendaData.GetDate().length() > 0) {
                    // Toggle schedule
                    if (SessionDetailActivity.ScheduleSessionExists(agendaData.GetId())) {
                        SessionDetailActivity.ScheduleSessionRemove(agendaData.GetId());
                    } else {
                        SessionDetailActivity.ScheduleSessionAdd(agendaData.GetId());
                    }
                } else {
                    // Toggle like
                    if (App.data().getUserProfile().ItemExists("agenda", "like", agendaData.GetId())) {
                        App.data().getUserProfile().Remove("agenda", "like", agendaData.GetId());
                    } else {
                        App.data().getUserProfile().Add("agenda", "like", agendaData.GetId(), "0", "store", agendaData.GetId());
                    }
                }
            }
        }
        // Redraws rows so changed indicators show. Every path returns true, so the long press is
        // always consumed.
        listViewAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean Launch(String url) {
        // Hands any URN launched from embedded views to the launch factory.
        return NorbeRaLaunchFactory.LaunchURN(this, url);
    }

    @Override
    public void Close() {
        finish();
    }

    @Override
    public void Redraw(String table) {
        // The table argument is ignored; the whole list is redrawn.
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void executeOnUIThread(Runnable r) {
        runOnUiThread(r);
    }

    /**
     * First location, set while row 0 is built and only used in logging.
     */
    private String loc = "";

    /**
     * Opens messaging with the exhibitor's linked user. If the current user's profile has an empty
     * name, an alert is shown instead and nothing is launched.
     */
    private int OnHandoutButtonClickMessage() {
        UserProfile userProfile = App.data().getUserProfile();
        UserData mUserData = new UserData();
        if (userProfile.GetUserDataFromId(userProfile.GetMyId(),
                mUserData)) {
            String firstname = mUserData.GetName();
            if (firstname == null || firstname.equals("")) {
                AlertDialog alertDialog = new AlertDialog.Builder(this,
                        App.data().GetDialogTheme()).create();
                alertDialog.setTitle(EPLocal.getString(41));
                alertDialog
                        .setMessage(EPLocal
                                .getString(283));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        EPLocal.getString(82),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                alertDialog.show();

                return 0;
            }

        }

        // Login is launched when logged out. Messaging opens only if the second check finds the
        // user logged in.
        if (!App.data().getUserProfile().IsLoggedIn()) {
            NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
        }
        if (App.data().getUserProfile().IsLoggedIn()) {
            NorbeRaLaunchFactory.LaunchEPMessagingActivity(this, exhibitorData.GetUpId(), mTable, mTid);
        }
        return 0;
    }

    @Override
    public int onDetailButtonClick(String function, int state) {
        // Detail buttons reuse the handout handler with likeId 0.
        return this.onHandoutButtonClick(function, state, 0);
    }

    @Override
    public void MarkViewed() {
        UserProfile userProfile = App.data().getUserProfile();
        // The "privt" view count is incremented only when both table and id are non-empty.
        if (!GetTable().equals("") && (GetUid() != null)
                && !GetUid().equals("")) {
            UserProfileHelper.incrementViewed(userProfile, "privt",
                    GetTable(), GetUid());
        }
    }

    protected void MissingLocationAlert() {
        // Single-button alert; the button only closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();
        alertDialog.setTitle(EPLocal.getString(246));
        alertDialog.setMessage(EPLocal.getString(247));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, EPLocal.getString(82), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        alertDialog.show();

    }

    @Override
    public boolean UseWidget(String temp) {
        // The filter widget is used only when EP_EXHIBITOR_FILTER_WIDGET_ENABLED is defined as
        // "true"; every other widget key returns true.
        if (temp.equals("EP_WIDGET_FILTER")) {
            DefinesTable definesTable = (DefinesTable) App.data().getTable("defines");
            String[] val = new String[1];
            if (definesTable.GetDefine("EP_EXHIBITOR_FILTER_WIDGET_ENABLED", val)) {
                if (val[0].equals("true")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    @Override
    protected boolean HasHandler() {
        return true;
    }

}
