/*
 * Builds the rows of an expandable detail list, mainly for a session, by asking the data source
 * for each child's item type and record, then building a matching view. Types with no branch here
 * go to the parent adapter. Two pieces of state carry over between calls: the description view is
 * created on first use and then reused, and the near-me lookup runs once and its result is kept in
 * two flags. The class also acts as the handler for its child views. Several of those callbacks
 * are empty, forward to the hosting activity, or return fixed values.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.BaseEPWebView2Interface;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPDetailDataSource;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesDetailButtonsView;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTimeLocCellView;
import com.norbera.common.Defines.DefinesTitleView;
import com.norbera.common.EPWebView2;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.LaunchInterface;
import com.norbera.common.R;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.ToastHandler;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.CommentItemView;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.View.SpeakerItemView;
import com.norbera.common.View.TrackBannerItemView;
import com.norbera.common.XmlData.AdData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract, so a concrete subclass supplies whatever the parent adapter and these interfaces still
 * need. This class passes itself as the callback handler to the button, time/location, description
 * and handout views and to ad requests.
 */
public abstract class EPDetailAdapter extends EPExpListAdapter
        implements DefinesMessageItemView.DefinesMessageItemViewHandler, BaseEPWebView2Interface,
        ActivityIndicatorInterface, ToastHandler, LaunchInterface, DefinesDetailButtonsView.DefinesDetailButtonsViewHandler {
    private static final String TAG = "EPDetailAdapter";
    /**
     * Set from the data source in the constructor. Joined with mTable as "table:id" to form the
     * key for the cached description lookup.
     */
    protected String mTid = "";
    protected String mTable = "";
    /**
     * Read only when the description view is first created, so it must be set before that row is
     * first bound.
     */
    protected String mSearchTerm = "";
    /**
     * Keeps the near-me lookup to one run per adapter instance. bNearMeAvailable stores its result
     * for every later handout row.
     */
    boolean bCheckedNearMe = false;
    boolean bNearMeAvailable = false;

    public EPDetailAdapter(Activity activity, EPDetailDataSource dataSource) {
        super(activity, dataSource);
        this.mTid = dataSource.getDetailId();
        this.mTable = dataSource.getDetailTable();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        EPItemViews.TYPE itemType = getChildEnum(groupPosition, childPosition);
        AgendaData agendaData;
        TableData tableData = mDataSource.getTableData(groupPosition, childPosition);
        AgendaTable agendaTable = (AgendaTable) App.data().getTable("agenda");
        String trackUrnId = "";

        String color;

        // Matches the exact simple class name, so a subclass of AgendaData would not match. For
        // other records agendaData stays null and trackUrnId stays empty, so the track color below
        // is looked up with an empty id.
        if (tableData.getClass().getSimpleName().equals("AgendaData")) {
            agendaData = (AgendaData) tableData;
            trackUrnId = agendaData.GetCategory();
        } else {
            agendaData = null;
        }
        // Shared by the banner, button and time/location rows. The handout row looks up its own
        // color again.
        color = EPUtility.getTrackColor(trackUrnId);
        switch (itemType) {
            case SPEAKER:
                // The view holder is kept in the view's tag, so a recycled view is refilled rather
                // than inflated again.
                view = SpeakerItemView.ViewHolder.createView(mContext, convertView, false);
                ((SpeakerItemView.ViewHolder) view.getTag()).fill(mContext, "speakers", (SpeakerData) tableData);

                break;

            case SESSION_BANNER_TRACK:
                String trackText = agendaData.GetCategory();
                if (trackText != null && !trackText.equals("")) {
                    // Gray fallback so the banner still renders when the track has no configured
                    // color.
                    if (color == null) {
                        color = "#888888";
                    }
                    view = new TrackBannerItemView(mContext, trackText, color, "#B3FFFFFF", false);

                } else {
                    // Create placeholder for empty view
                    view = new FrameLayout(mContext);
                }
                break;
            case SESSION_BANNER_SUBSESSION:
                // The banner reads as "prefix | parent title". For example, a prefix of
                // "Sub-session" and a parent titled "Keynote" give "Sub-session | Keynote".
                String subSessionHeading = App.data().defines().EP_SUBSESSION_TITLE + " | ";
                // Get the session title
                AgendaData agendaDataParent = new AgendaData();
                agendaTable.GetTableDataMainOnly(agendaData.GetParentId(), agendaDataParent);
                subSessionHeading = subSessionHeading + agendaDataParent.GetTitle();
                view = new TrackBannerItemView(mContext, subSessionHeading, "#444444", "#B3FFFFFF", false);
                break;
            case DETAIL_AD:
                // A new ad request goes out each time this row is bound, with this adapter as the
                // AdData callback.
                AdData adData = new AdData(this);
                String adURL = App.data().defines().getDomain() + App.data().getDefine("AD_URL");
                adData.Request(adURL);
                view = createAdView(mContext, AdData.GetAdXml(adData));
                break;
            case MEDIA_AD:
                // When convertView is already a LinearLayout it is returned as it is, without
                // being refilled from this row's MediaData.
                if (!(convertView != null && (convertView instanceof LinearLayout))) {
                    view = createBannerView(mContext, (MediaData) tableData);
                }
                break;

            case SESSION_DETAIL_TITLE:
                DefinesTitleView titleView = new DefinesTitleView();
                titleView.SetTitle(tableData.GetTitle());
                // The two gravity constants use separate bits, so adding them gives the same value
                // as OR-ing them, i.e. Gravity.CENTER.
                titleView.SetGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                titleView.setPaddingRelative(
                        (int) mContext.getResources().getDimension(R.dimen.StandardStartPadding),
                        EPUtility.DP(30),
                        (int) mContext.getResources().getDimension(R.dimen.StandardEndPadding),
                        EPUtility.DP(30));

                titleView.SetTextColor(Color.BLACK);
                titleView.SetTextSize(22);
                Typeface tf = Typeface.create("sans-serif-light", Typeface.NORMAL);

                titleView.SetTypeface(tf);
                view = titleView.BuildView(mContext);


                break;
            case SESSION_DETAIL_BUTTONS:

                String id = mDataSource.getId(groupPosition, childPosition);
                // The three lists are parallel: each button adds exactly one entry to each, so
                // index i describes one button. The order is schedule, then notes, then credits. A
                // state of 1 means active.
                ArrayList<String> buttonUrnArray = new ArrayList<String>();
                ArrayList<String> typeArray = new ArrayList<String>();
                ArrayList<Integer> stateArray = new ArrayList<Integer>();
                // Schedule is offered only for sessions that have a date. State 1 means the
                // session is already in the user's schedule.
                if (!App.data().defines().EP_HIDE_SCHEDULE_BUTTON && agendaData.GetDate().length() > 0) {
                    buttonUrnArray.add("btn-schedule");
                    typeArray.add("schedule");
                    if (SessionDetailActivity.ScheduleSessionExists(id)) {
                        stateArray.add(1);
                    } else {
                        stateArray.add(0);
                    }
                }

                if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS) {
                    buttonUrnArray.add("btn-notes");
                    typeArray.add("notes");
                    // An empty note string counts as no note (state 0). Any text gives state 1.
                    if (UserProfileHelper.noteGet("agenda", id).equals("")) {
                        stateArray.add(0);
                    } else {
                        stateArray.add(1);
                    }
                }

                // If credit tracking is on and there is CE info then add the button
                if (App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true")) {
                    ArrayList<String> searchResult = new ArrayList<String>();
                    String creditMetaField = App.data().getDefine("EP_CREDIT_META_FIELD");

                    // The credit button appears only if the first value stored for the configured
                    // meta field is non-empty.
                    agendaTable.GetIndexList(agendaData.GetId(), creditMetaField, searchResult);
                    if (searchResult.size() > 0 && searchResult.get(0).length() > 0) {
                        buttonUrnArray.add("btn-credits");
                        typeArray.add("credit");
                        if (SessionDetailActivity.CreditSessionExists(id)) {
                            stateArray.add(1);
                        } else {
                            stateArray.add(0);
                        }
                    }
                }

                DefinesDetailButtonsView definesDetailButtonsView = new DefinesDetailButtonsView(this, color);
                definesDetailButtonsView.SetImageArray(buttonUrnArray, typeArray, stateArray);
                view = definesDetailButtonsView.BuildView(mContext);
                break;

            case SESSION_DETAIL_TIME_LOC:
                DefinesTimeLocCellView definesTimeLocCell = new DefinesTimeLocCellView();
                AgendaData detailAgendaData = (AgendaData) tableData;

                // Set parameters on the definesTimeLocCellView

                String location = detailAgendaData.GetLocation();
                String fmtGlobalStartTime = "";
                String fmtGlobalStopTime = "";
                String fmtDate = "";
                // Times and date are formatted only when a date exists. Otherwise the cell gets
                // empty strings for them.
                if (detailAgendaData.GetDate().length() > 0) {
                    // Localize the times for the display
                    fmtGlobalStartTime = EPUtility.GetLocalizedTime2(detailAgendaData.GetStart());
                    fmtGlobalStopTime = EPUtility.GetLocalizedTime2(detailAgendaData.GetStop());

                    String dateTime = detailAgendaData.GetDate();
                    fmtDate = EPUtility.ConvertDateToDayOfWeekPlusShortDate(dateTime);
                }

                String sessionNumDetail = detailAgendaData.GetSessionNum();

                // If either the location or the session number is null, no parameters or activity
                // are set, and the cell is built with only the location data below.
                if (location != null && sessionNumDetail != null) {
                    definesTimeLocCell.SetParameters(fmtGlobalStartTime, fmtGlobalStopTime, detailAgendaData.GetDate(),
                            fmtDate, location, sessionNumDetail, this, null, color);
                    definesTimeLocCell.SetActivity(mActivity);
                }

                // The cast requires the data source to be a SessionDetailDataSource.
                ArrayMap<String, String> locationData = ((SessionDetailDataSource) mDataSource).GetLocationData();
                if (locationData != null) {
                    definesTimeLocCell.SetLocationData(locationData);
                }
                view = definesTimeLocCell.BuildView(mContext);
                break;

            case SESSION_DETAIL_DESCRIPTION:
                // Created once and kept in the field. Later bindings reuse the description and
                // search term captured the first time.
                if (descriptionView == null) {
                    Log.d(TAG, "creating new descriptionView");
                    descriptionView = new DefinesDescriptionView(mTable, mTid, this);
                    descriptionView.SetDescription(tableData.GetDesc());
                    descriptionView.SetSearchTerm(mSearchTerm);
                }
                // Cache key example: table "agenda" and id "123" give "agenda:123". With no cached
                // entry, BuildNewView is used; otherwise BuildView builds from the cache.
                if (App.data().getDesc(mTable + ":" + mTid) == null) {
                    Log.d(TAG, "building new view");
                    view = descriptionView.BuildNewView(mContext);
                } else {
                    Log.d(TAG, "building cached view");
                    view = descriptionView.BuildView(mContext);
                }
                break;

            case COMMENT_NEW:
                view = CommentItemView.ViewHolder.CreateView(mContext, convertView);
                ((CommentItemView.ViewHolder) view.getTag()).fill(mContext, "", null);
                break;

            case SESSION_DETAIL_HANDOUT:
                DefinesHandoutView definesHandoutView = new DefinesHandoutView(this);
                // 10dp of vertical padding above and below the handout buttons.
                int padding = EPUtility.DP(10);
                definesHandoutView.setPaddingRelative(0, padding, 0, padding);

                id = mDataSource.getId(groupPosition, childPosition);
                AgendaData agendaDataHandout = (AgendaData) tableData;

                // Get the color from the agenda data category using the EPUtility getTrackColor method

                color = EPUtility.getTrackColor(agendaDataHandout.GetCategory());

                // Blue fallback when the track has no color or an empty one.
                if (color == null || color.length() == 0) {
                    color = "#1a80b6";
                }

                if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS) {
                    // State 1 marks the session as already liked by the user.
                    if (UserProfileHelper.itemExists("agenda", "like", id)) {
                        definesHandoutView.AddLike(true, 1);
                    } else {
                        definesHandoutView.AddLike(true, 0);
                    }
                }

                MapsData mapData = new MapsData();
                MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
                String mapLabel = agendaDataHandout.GetLocation();
                // Without a location the row is an empty View. This skips every button set up
                // after this point, including share and comment; the like setting made above is
                // never built.
                if (mapLabel == null) {
                    // Build dummy view
                    view = new View(mContext);
                    break;
                }
                // Fills mapData and records in foundMapLocation whether the location label matched
                // a maps entry.
                foundMapLocation = mapsTable.GetTableData(mapLabel, mapData);

                if (mapLabel != null && !mapLabel.equals("") && foundMapLocation) {
                    definesHandoutView.AddMap(true);
                    // Only whether any near-me URN groups exist is kept. The lists are cleared
                    // right away, and the flag stops the lookup from running again for later rows.
                    if (bCheckedNearMe == false) {
                        ArrayList<TableData> nearMeDataArray = new ArrayList<TableData>();
                        ArrayList<ArrayList<String>> nearMeUrnArray = new ArrayList<ArrayList<String>>();
                        EPUtility.getNearMeList(agendaDataHandout, nearMeDataArray, nearMeUrnArray);

                        bNearMeAvailable = (nearMeUrnArray.size() > 0);

                        nearMeDataArray.clear();
                        nearMeUrnArray.clear();
                        bCheckedNearMe = true;
                    }
                }

                // Near-me needs a matched map location and a non-empty near-me result, and must
                // not be hidden by configuration.
                if (!App.data().defines().EP_HIDE_NEAR_ME && mapLabel != null && !mapLabel.equals("") && foundMapLocation && bNearMeAvailable) {
                    definesHandoutView.AddNearMe(bNearMeAvailable);
                }

                if (App.data().getDefine("SHARE_HANDOUT_OPTION_ENABLED").equals("true")) {
                    definesHandoutView.AddShare(true, 0);
                }

                // Comments need the chat widget turned on. Session chat then counts as on unless
                // it is set to exactly "false".
                if (App.data().getDefine("EP_WIDGET_CHAT").equals("true") && !(App.data().getDefine("EP_CHAT_SESSIONS_ENABLED").equals("false"))) {
                    definesHandoutView.AddComment(true, true);
                }

                view = definesHandoutView.BuildView(mContext);
                // The button color is applied after BuildView.
                definesHandoutView.SetBtnBackgroundColor(color);
                break;

            default:
                // Any item type not handled above is built by the parent adapter.
                view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
        }
        return view;
    }


    @Override
    public void executeOnUIThread(Runnable aRunnable) {
        // Runs the runnable on the hosting activity's UI thread, for callbacks that may arrive
        // from another thread.
        mActivity.runOnUiThread(aRunnable);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // No group header view is supplied here.
        return null;
    }

    @Override
    public EPWebView2 GetWebView() {
        return null;
    }

    @Override
    public void HeightUpdated(int aHeight) {

    }

    @Override
    public void Close() {
        // Closing from a child view finishes the whole hosting activity.
        mActivity.finish();
    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> thisFullHash, ArrayList<String> thisURNs, ArrayList<String> thisFullURNs) {
        // Forwards to dataMgr and reports true whatever that call did.
        dataMgr.HashCodeReplace(thisFullHash, thisURNs, thisFullURNs);
        return true;
    }

    @Override
    public boolean Launch(String Urn) {
        // Opening a URN is passed to the launch factory with the hosting activity.
        return NorbeRaLaunchFactory.LaunchURN(mActivity, Urn);
    }

    @Override
    public void showContextMenu(int idx) {
        return;
    }

    @Override
    public void onMessageItemClick(int position) {

    }

    @Override
    public void onProfileImageClick(int groupPosition) {
        // Profile image taps take the same path as message taps, so a subclass that overrides
        // onMessageItemClick handles both.
        onMessageItemClick(groupPosition);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Returning false leaves the click unhandled, so the list's default handling still
        // applies.
        return false;
    }

    @Override
    public void onContentLoadFinished(WebView view, String url) {

    }

    @Override
    public boolean UseWidget(String nameOfWidget) {

        // Reports every widget name as usable.
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Affects the description only if called before that row is first bound, because the term is
     * read only when descriptionView is created.
     */
    public void setSearchTerm(String searchTerm) {
        mSearchTerm=searchTerm;
    }

    public String getSearchTerm() {
        return mSearchTerm;
    }
    /**
     * Public and held for the adapter's lifetime. It is the cache that the description row checks
     * before creating a new view.
     */
    public DefinesDescriptionView descriptionView = null;
}
