/*
 * Drives an ExpandableListView from an EPDataSource: group rows render as empty placeholders, and
 * each child row is given a view type from its group's table name and its own id. getChildView
 * switches on that type to build and fill the row, and getChildType uses the same lookup so
 * recycled views match. Taps open a detail screen for the row. Long presses toggle a schedule or
 * like flag in the user profile and then refresh the list. For detail data sources, the
 * constructor also picks a data manager and builds a web view handler from a description template
 * define, and the handler callbacks here mostly refresh, close or launch.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.BaseEPWebView2Handler;
import com.norbera.common.BaseEPWebView2Interface;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.BaseDataMgr;
import com.norbera.common.Data.DataMgrFactory;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.DataSources.EPDataSource;
import com.norbera.common.DataSources.EPDetailDataSource;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesImageView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTimeLocCellView;
import com.norbera.common.Defines.DefinesTitleView;
import com.norbera.common.EPWebView2;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.InterfaceMgr;
import com.norbera.common.LaunchInterface;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.MessageInfo;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.ToastHandler;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.AttendeeItemView;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.View.EPListItemHandler;
import com.norbera.common.View.ExhibitorItemView;
import com.norbera.common.View.MediaAdItemView;
import com.norbera.common.View.MediaCacheHtmlItemView;
import com.norbera.common.View.MediaExtHtmlItemView;
import com.norbera.common.View.MediaHtmlItemView;
import com.norbera.common.View.MediaIntHtmlItemView;
import com.norbera.common.View.MediaPdfItemView;
import com.norbera.common.View.MediaStandardItemView;
import com.norbera.common.View.MediaXpubItemView;
import com.norbera.common.View.MediaYoutubeItemView;
import com.norbera.common.View.SearchMoreItemView;
import com.norbera.common.View.SessionItemView;
import com.norbera.common.View.SpeakerItemView;
import com.norbera.common.View.TrackBannerItemView;
import com.norbera.common.View.UserItemView;
import com.norbera.common.XmlData.AdData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The adapter implements the handler interfaces so it can pass itself as the handler to the row
 * views and helpers it builds (attendee, media, handout and time/location views, ads, the web view
 * handler); most of those callbacks do nothing here.
 */
public class EPExpListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener,
		AdapterView.OnItemLongClickListener, EPListItemHandler, DefinesHandoutView.DefinesHandoutViewHandler,
		DefinesImageView.DefinesImageViewHandler, DefinesTimeLocCellView.DefinesTimeLocCellViewHandler,
		AdData.AdDataHandler, ActivityIndicatorInterface, ToastHandler, BaseEPWebView2Interface, LaunchInterface
{
	private static final String TAG = "EPExpListAdapter";

	protected Activity mActivity;
	protected Context mContext;
	protected EPDataSource mDataSource;
	protected String mTid = "";
	protected String mTable = "";
	/**
	 * Overwritten each time a handout row is built, so it holds the map lookup result for the most
	 * recently built handout row only.
	 */
	protected boolean foundMapLocation = false;
	/**
	 * Built only in the constructor's detail branch; for list data sources it stays null.
	 */
	protected BaseEPWebView2Handler baseEPWebView2Handler;
	/**
	 * Chosen from the detail table and id; HashCodeReplace forwards to it.
	 */
	protected BaseDataMgr dataMgr;

	public EPExpListAdapter(Activity activity, EPDataSource datasource) {
		super();
		mActivity = activity;
		mContext = mActivity;
		mDataSource = datasource;

		// The description template, data manager and web view handler are set up only for detail
		// data sources; for list sources they stay null and mTid and mTable stay empty.
		if (datasource.bDetailType) {
			// This cast assumes that every source with bDetailType set is an EPDetailDataSource.
			EPDetailDataSource epdatasource = (EPDetailDataSource) datasource;

			mTid = epdatasource.getDetailId();
			mTable = epdatasource.getDetailTable();
			dataMgr = DataMgrFactory.getMgr(mTable, mTid);

			// Singular table name, e.g. "sessions" -> "EP_SESSION"
			String table = mTable.endsWith("s") ? (table = "EP_" + mTable.substring(0, mTable.length() - 1).toUpperCase()) : (table = "EP_"
					+ mTable.toUpperCase());
			// A table that doesn't end in "s" is only upper-cased, so "agenda" gives
			// "EP_AGENDA_DESCRIPTION_TEMPLATE".
			table += "_DESCRIPTION_TEMPLATE";
			String templateName = App.getManifest().getDefinesXml().getDefine(table);
			// The InterfaceMgr wraps this adapter, so the web view handler's callbacks come back
			// to the BaseEPWebView2Interface methods below.
			InterfaceMgr interfaceMgr = new InterfaceMgr(this);
			baseEPWebView2Handler = new BaseEPWebView2Handler(templateName, this, interfaceMgr);
		}
	}

	public EPDataSource getDataSource() {
		return mDataSource;
	}

	@Override
	public int getGroupCount() {
		return mDataSource.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mDataSource.getChildrenCount(groupPosition);
	}

	/**
	 * Adds up the child counts of all groups, asking the data source once per group; with no
	 * groups it returns 0.
	 */
	public int totalChildrenAllGroups() {
		int total = 0;
		for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
			total += getChildrenCount(groupPosition);
		}
		return total;
	}

	/**
	 * No group object is exposed; rows read their TableData from the data source by position
	 * instead.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	/**
	 * Returns null for the same reason: getChildView and the click handlers look up data by group
	 * and child position.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only the child position, so child 0 of every group reports id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Groups have no visible header: a new empty FrameLayout is returned each time, and
	 * convertView is ignored.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return new FrameLayout(mContext);
	}

	/**
	 * The type comes from getChildEnum, the same lookup getChildType uses, so any recycled
	 * convertView handed to a ViewHolder factory was built for the same type. Each case casts data
	 * to the subclass its view expects.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		EPItemViews.TYPE type = getChildEnum(groupPosition, childPosition);
		String tableName = mDataSource.getTableName(groupPosition);
		TableData data = mDataSource.getTableData(groupPosition, childPosition);
		View v = null;
		switch (type) {
		case SPEAKER: {
			v = SpeakerItemView.ViewHolder.createView(mContext, convertView, true);
			((SpeakerItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (SpeakerData) data);
			break;
		}
		// The attendee view also gets this adapter as its handler before its holder is filled.
		case ATTENDEE: {
			v = AttendeeItemView.ViewHolder.CreateView(mContext, convertView);
			AttendeeItemView sv = (AttendeeItemView) v;
			sv.setHandler(this);
			((AttendeeItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (SpeakerData) data);
			break;
		}
		// Network rows are built fresh from the user data; convertView is not reused.
		case NETWORK: {
			v = UserItemView.getView(mContext, (UserData) data);
			break;
		}
		case EXHIBITOR: {
			v = ExhibitorItemView.ViewHolder.CreateView(mContext, convertView);
			((ExhibitorItemView.ViewHolder) v.getTag()).fill((ExhibitorData) data);
			break;
		}
		case SESSION_PARENT:
		case SESSION: {
			v = SessionItemView.getView(mContext, convertView, parent, (AgendaData) data, false, null);
			// Zebra striping by position within the group: for example, child 3 gives 3 % 2 = 1,
			// so that row gets #FAFAFA. Counting restarts at white in each group.
			if (childPosition % 2 == 0)
				v.setBackgroundColor(Color.WHITE);
			else
				v.setBackgroundColor(Color.parseColor("#FAFAFA"));
			break;
		}
		case MEDIAEXT: {
			v = MediaExtHtmlItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaExtHtmlItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_AD: {
			v = MediaAdItemView.ViewHolder.CreateView(mContext, this, convertView);
			((MediaAdItemView.ViewHolder) v.getTag()).fill(mContext, (MediaData) data);
			break;
		}
		case MEDIA_YOUTUBE: {
			v = MediaYoutubeItemView.ViewHolder.CreateView(mContext, this, convertView);
			((MediaYoutubeItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_ALERT: {
			// Looks up whether the user has a note and a like on this media item and passes both
			// flags to the factory cell; convertView is not reused here.
			boolean notes = App.data().getUserProfile().ItemExists("media", "note", data.GetId());
			boolean likes = App.data().getUserProfile().ItemExists("media", "like", data.GetId());
			v = NorbeRaViewFactory.CreateMediaCell(mActivity, (MediaData) data, false, likes, notes, this);
			break;
		}
		case MEDIA_XPUB: {
			v = MediaXpubItemView.ViewHolder.CreateView(mContext, this, convertView);
			((MediaXpubItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_PDF: {
			v = MediaPdfItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaPdfItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_VIDEO:
		case MEDIA_STANDARD: {
			v = MediaStandardItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaStandardItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_HTML: {
			v = MediaHtmlItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaHtmlItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		case MEDIA_CACHE_HTML: {
			v = MediaCacheHtmlItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaCacheHtmlItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		// External and SSO HTML media share one holder, so both render alike.
		case MEDIA_EXT_HTML:
		case MEDIA_SSO_HTML: {
			v = MediaExtHtmlItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaExtHtmlItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		// CUSTOM rows use the internal HTML holder, and their data is cast to MediaData like the
		// other media cases.
		case MEDIA_INT_HTML:
		case CUSTOM: {
			v = MediaIntHtmlItemView.ViewHolder.CreateView(mContext, convertView);
			((MediaIntHtmlItemView.ViewHolder) v.getTag()).fill(mContext, tableName, (MediaData) data);
			break;
		}
		// The "search more" row is only created; it has no data to fill.
		case SEARCH_MORE: {
			v = SearchMoreItemView.ViewHolder.CreateView(mContext, convertView);
			break;
		}
		// These cases have no braces, so category, textColor and backgroundColor are declared here
		// and reused by the track banner case below, which shares the switch scope. The subsession
		// banner takes its title from a define.
		case SESSION_BANNER_SUBSESSION:
			String category = App.data().defines().EP_SUBSESSION_TITLE;
			String textColor = "#444444";
			String backgroundColor = "#FFFFFF";
			v = new TrackBannerItemView(mContext, category, textColor, backgroundColor, true);
			break;
		case SESSION_BANNER_TRACK:
			category = ((AgendaData) data).GetCategory();
			// A track banner appears only for a non-empty category, and its colour falls back to
			// #888888 when getTrackColor gives null. With no category the row is an empty
			// FrameLayout.
			if (null != category && !category.equals("")) {
				backgroundColor = EPUtility.getTrackColor(category);
				if (null == backgroundColor)
					backgroundColor = "#888888";
				textColor = "#B3FFFFFF";
				v = new TrackBannerItemView(mContext, category, backgroundColor, textColor, false);
			} else {
				v = new FrameLayout(mContext);
			}
			break;
		// Requests ad data from the domain joined with the AD_URL define and reads its AdXml, but
		// createAdView in this class returns an empty FrameLayout.
		case DETAIL_AD:
			AdData adData = new AdData(this);

			String url = App.data().defines().getDomain() + App.data().getDefine("AD_URL");
			adData.Request(url);

			AdXml adxml = AdData.GetAdXml(adData);
			v = createAdView(mContext, adxml);
			break;

		case SESSION_DETAIL_TITLE:
			// The session title is start-aligned, black, size 20, with padding converted from dp.
			DefinesTitleView dtv = new DefinesTitleView();
			dtv.SetTitle(data.GetTitle());
			dtv.SetGravity(Gravity.START);
			dtv.setPaddingRelative(EPUtility.DP(16), EPUtility.DP(25), EPUtility.DP(5), EPUtility.DP(10));
			dtv.SetTextColor(Color.BLACK);
			dtv.SetTextSize(20);
			v = dtv.BuildView(mContext);
			break;

		case SESSION_DETAIL_TIME_LOC:
			// The time/location cell gets localized start and stop times, a day-of-week short date
			// plus the raw date, the location and the session number. This adapter is its handler,
			// so the on*ButtonPress callbacks below receive its presses.
			DefinesTimeLocCellView dtlcv = new DefinesTimeLocCellView();
			AgendaData ad = (AgendaData) data;
			String start = EPUtility.GetLocalizedTime2(ad.GetStart());
			String stop = EPUtility.GetLocalizedTime2(ad.GetStop());
			String shortDate = EPUtility.ConvertDateToDayOfWeekPlusShortDate(ad.GetDate());
			String date = ad.GetDate();
			String location = ad.GetLocation();
			String sessionNumber = ad.GetSessionNum();
			dtlcv.SetParameters(start, stop, date, shortDate, location, sessionNumber, this, null, null);
			v = dtlcv.BuildView(mContext);
			break;

		case SESSION_DETAIL_DESCRIPTION:
			// The description view uses mTable and mTid, which are set only when the adapter was
			// built for a detail source.
			DefinesDescriptionView ddv = new DefinesDescriptionView(mTable, mTid, this);
			ddv.SetDescription(data.GetDesc());
			v = ddv.BuildView(mContext);
			break;

		case DETAIL_COMMENT:
			DefinesMessageItemView dmiv = new DefinesMessageItemView();
			// The comment row reads its MessageInfo by casting the data source to
			// SessionDetailDataSource.
			SessionDetailDataSource thd = (SessionDetailDataSource) mDataSource;
			MessageInfo info = thd.getMessageInfo();
			v = NorbeRaViewFactory.FillMessageItemView(mContext, dmiv.BuildView(mContext), info, null);
			break;

		case SESSION_DETAIL_HANDOUT:
			// The handout bar gets only the buttons whose conditions below hold, then builds its
			// view.
			DefinesHandoutView dhv = new DefinesHandoutView(this);
			dhv.setPaddingRelative(0, EPUtility.DP(10), 0, EPUtility.DP(10));
			String id = mDataSource.getId(groupPosition, childPosition);
			AgendaData session = (AgendaData) data;
			AgendaTable table = (AgendaTable) App.data().getTable("agenda");
			// Unless likes are hidden by define, the like button is added with a count of 1 if
			// this session is liked, else 0.
			if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS) {
				boolean like = UserProfileHelper.itemExists("agenda", "like", id);
				if (like)
					dhv.AddLike(true, 1);
				else
					dhv.AddLike(true, 0);

			}

			MapsData mapData = new MapsData();
			MapsTable maps = (MapsTable) App.data().getTable("maps");
			String loc = session.GetLocation();
			// GetTableData reports whether the session location exists in the maps table; that
			// result is stored in foundMapLocation.
			foundMapLocation = maps.GetTableData(loc, mapData);
			boolean bFound = false;
			// The map button needs a non-empty location that was found in the maps table; then
			// bFound turns true only if at least one nearby location is returned.
			if (!loc.equals("") && foundMapLocation) {
				dhv.AddMap(true);
				loc = session.GetLocation();
				ArrayList<String> locations = new ArrayList<String>();
				maps = (MapsTable) App.data().getTable("maps");
				if (maps != null && maps.GetLocationsNearLoc(loc, locations) > 0) {
					bFound = true;
				}
			}
			// The near-me button also needs EP_HIDE_NEAR_ME to be off, plus a map match with
			// nearby locations.
			if (!App.data().defines().EP_HIDE_NEAR_ME && !loc.equals("") && foundMapLocation && bFound) {
				dhv.AddNearMe(bFound);
			}
			// The share button is added only when the define is exactly "true".
			String shareOn = App.data().getDefine("SHARE_HANDOUT_OPTION_ENABLED");
			if (shareOn.equals("true"))
				dhv.AddShare(true, 0);

			// When commenting is enabled, the comment button's flag is true only if fetching
			// comments returns more than zero.
			if (App.data().getDefine("EP_USERPROFILE_ENABLE_COMMENTING").equals("true"))
				dhv.AddComment(true, ((SessionDetailDataSource) mDataSource).fetchComments() > 0);
			v = dhv.BuildView(mContext);
			break;

		default:
			v = new FrameLayout(mContext);
			break;
		}
		return v;
	}

	/**
	 * Returns an empty FrameLayout built on mContext; the context and data arguments are not used.
	 */
	public View createBannerView(Context context, MediaData data) {
		return new FrameLayout(mContext);
	}

	public View createAdView(Context context, AdXml adxml) {
		return new FrameLayout(mContext);
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 0;
	}

	/**
	 * One view type per enum constant, so the ordinal from getChildType always falls within 0 to
	 * count-1, as the list's view recycling requires.
	 */
	@Override
	public int getChildTypeCount() {
		return EPItemViews.TYPE.values().length;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		EPItemViews.TYPE type = getChildEnum(groupPosition, childPosition);
		return type.ordinal();
	}

	/**
	 * Maps the group's table name and the child's id through EPItemViews.getViewEnum, with null as
	 * the third argument, so the same child always gets the same type.
	 */
	public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition) {
		String tag = mDataSource.getTableName(groupPosition);
		String id = mDataSource.getId(groupPosition, childPosition);
		EPItemViews.TYPE type = EPItemViews.getViewEnum(tag, id, null);
		return type;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A "urn" extra is sent only when the data source has a non-empty urn. The detail screen is
	 * opened for the group's table and the row's id, with the current search term, and returning
	 * true marks the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
		TableData data = mDataSource.getTableData(groupPosition, childPosition);

		Bundle paramBundle = null;
		if (mDataSource != null && mDataSource.getUrn() != null && !mDataSource.getUrn().isEmpty()) {
			paramBundle = new Bundle();
			paramBundle.putString("urn", mDataSource.getUrn());
		}

		String search = mDataSource.GetSearchTerm();
		NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, mDataSource.getTableName(groupPosition), data.GetId(), null, paramBundle,
				search);
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ExpandableListView list = (ExpandableListView) parent;
		// The long-pressed flat position is converted to a packed group/child position; on a group
		// header the child index is -1, so the press is consumed with no action.
		long packedPosition = list.getExpandableListPosition(position);
		int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
		if (childPosition == -1) {
			return true;
		}

		int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		String tableName = mDataSource.getTableName(groupPosition);
		TableData data = mDataSource.getTableData(groupPosition, childPosition);
		String tid = data.GetId();
		String field;
		// Agenda rows with a non-empty date toggle "schedule". The alarm is removed if the session
		// is already scheduled, or added if not, before the profile flag itself flips below. Other
		// rows toggle "like".
		if (tableName.equals("agenda") && data.Get("date").length() > 0) {
			String scheduleDisabled = App.data().getDefine("EP_HIDE_SCHEDULE_BUTTON");
			if (scheduleDisabled.equals("true")) {
				return true;
			}
			UserProfile up = App.data().getUserProfile();
			field = "schedule";
			if (up.ItemExists(tableName, field, tid)) {
				EPUtility.RemoveAgendaAlarm(tid);
			} else {
				EPUtility.AddAgendaAlarm(tid);
			}
		} else {
			String likesDisabled = App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS");
			if (likesDisabled.equals("true")) {
				return true;
			}
			field = "like";
		}

		// xpub and pdf media are not toggled
		if (tableName.equals("media")) {
			MediaTable table = (MediaTable) App.data().getTable(tableName);
			MediaData mediaData = new MediaData();
			// The skip applies only when the media row is found; xpub and pdf items get a refresh
			// but no toggle.
			if (table.GetTableData(tid, mediaData)) {
				String type = mediaData.GetType();
				if (type.equals("xpub") || type.equals("pdf")) {
					notifyDataSetChanged();
					return true;
				}
			}
		}

		// Flips the chosen profile field for this row, then refreshes so row views show the new
		// state.
		UserProfileHelper.togglePrimaryField(mActivity, tableName, field, tid);
		notifyDataSetChanged();
		return true;
	}

	// ActivityIndicatorInterface

	@Override
	public void startActivityIndicator(String w) {
	}

	@Override
	public void stopActivityIndicator() {
	}

	/**
	 * Runs the given work on the host activity's UI thread.
	 */
	@Override
	public void executeOnUIThread(Runnable run) {
		mActivity.runOnUiThread(run);
	}

	// ToastHandler

	@Override
	public void displayToast(String s, View view) {
	}

	@Override
	public void onDateButtonPress() {

	}

	@Override
	public void onTimeButtonPress() {

	}

	@Override
	public void onLocationButtonPress() {

	}

	// AdData.AdDataHandler

	@Override
	public void adDataUpdate() {

	}

	@Override
	public void adDataUpdateFailed() {

	}

	// DefinesImageView.DefinesImageViewHandler

	@Override
	public void onDefinesImageViewUpdate(String fname) {

	}

	@Override
	public void onDefinesImageViewUpdateFailed(String fname) {

	}

	// EPListItemHandler

	@Override
	public void onListItemImageClick() {

	}

	@Override
	public void onListItemClick(Activity activity, String url) {

	}

	@Override
	public void onListItemImageUpdate(String fname) {
		// A finished image download rebinds every row so the new image can show.
		LogUtil.d(TAG, "-_-_-_ NOTIFYING DATA SET CHANGED: " + fname);
		notifyDataSetChanged();
	}

	@Override
	public void onListItemImageUpdateFailed(String fname) {

	}

	// DefinesHandoutView.DefinesHandoutViewHandler

	@Override
	public int onHandoutButtonClick(String id, int btnId, int feature) {
		// Handout button presses are not handled here: nothing is done and 0 is returned.
		return 0;
	}

	@Override
	public void Redraw(String templateName) {
		// The template name is ignored; the whole list is refreshed.
		notifyDataSetChanged();
	}

	@Override
	public void Close() {
		// Closing finishes the host activity.
		mActivity.finish();
	}

	@Override
	public boolean Launch(String urn) {
		// Opens the urn from the host activity and returns whether that launch succeeded.
		return NorbeRaLaunchFactory.LaunchURN(mActivity, urn);
	}

	@Override
	public boolean HashCodeReplace(HashMap<String, String> hash, ArrayList<String> params, ArrayList<String> values) {
		// Replacement is done by the data manager; true is returned whatever the result.
		dataMgr.HashCodeReplace(hash, params, values);
		return true;
	}

	@Override
	public EPWebView2 GetWebView() {
		// No web view is supplied to the handler.
		return null;
	}

	@Override
	public boolean HashCodeStandardReplace(ArrayList<String> params, ArrayList<String> values) {
		// Standard replacement does nothing here and reports true.
		return true;
	}

	@Override
	public void PostMessage(String s) {

	}

	@Override
	public boolean UseWidget(String widget) {
		// Every widget name is accepted.
		return true;
	}

	@Override
	public void HeightUpdated(int height) {

	}

	@Override
	public void onContentLoadFinished(WebView view, String url) {

	}

}
