/*
 * Backs the expandable list on a session detail screen: group headers, child rows, taps,
 * long-presses, handout buttons and the ad and banner cells for one agenda session. The
 * constructor loads the session's AgendaData and looks up its slides ("xpub") and "ext/html" media
 * once, and later handlers read those fields. Clicks and long-presses dispatch on the data
 * source's region for the group, opening detail screens or toggling like and schedule entries in
 * the user profile. createAdView picks and caches the ad; onChildClick reads the index it chose,
 * so an ad tap matches the ad that was drawn. adDataUpdate prefetches ad images and runs at most
 * once.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.AgendaDataMgr;
import com.norbera.common.Data.CategoriesData;
import com.norbera.common.Data.DataMgrFactory;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Manager.EmbargoMgr;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Table.EPTableFactory;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPImageView;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.View.SpeakerItemView;
import com.norbera.common.XmlData.AdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;

public class SessionDetailAdapter extends EPDetailAdapter implements EPImageView.Interface {
	private static final String TAG = "SessionDetailAdapter";

	// Ad Support
	private AdData adData = null;
	/**
	 * Makes adDataUpdate prefetch images at most once; createAdView also sets it when the chosen
	 * ad's image is already local, which makes that prefetch skip.
	 */
	private boolean adUpdated = false;
	/**
	 * Index of the chosen ad among the children of ad group 0, set by createAdView; -1 means no ad
	 * passed the category filter.
	 */
	private int mAdIndex = -1;
	/**
	 * Static, so every adapter instance draws from the same clock-seeded generator.
	 */
	private static Random rand = new Random(System.currentTimeMillis());
	/**
	 * Once built, this view is returned for every later createAdView call, whatever adxml is
	 * passed.
	 */
	private View mAdView;
	private AgendaData mAgendaData = new AgendaData();
	/**
	 * True when the session has no date; long-pressing a parent or subsession row then toggles a
	 * like instead of the schedule.
	 */
	private boolean mOnDemand = false;
	/**
	 * Filled by MediaIdForSession in the constructor and launched by the "slides" button; it stays
	 * a blank MediaData in large data mode.
	 */
	private MediaData xpubMediaData;
	private MediaData buyMediaData;

	public SessionDetailAdapter(Activity activity, SessionDetailDataSource data) {
		super(activity, data);
		// Must run before the MediaIdForSession calls below, because they read this session's
		// media ids; the field initializer is replaced here.
		mAgendaData = (AgendaData) data.getTableData("agenda", data.getDetailId());

		if (mAgendaData.GetDate().length() == 0) {
			mOnDemand = true;
		}

		// xpub
		xpubMediaData = new MediaData();
		MediaIdForSession("xpub", xpubMediaData);

		// ext/html
		buyMediaData = new MediaData();
		MediaIdForSession("ext/html", buyMediaData);

	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// A group with no children gets an empty FrameLayout, so its header takes no visible
		// space.
		if (mDataSource.getChildrenCount(groupPosition) == 0) {
			return new FrameLayout(mContext);
		}

		// Only ParentRegion, SubsessionRegion and CommentRegion return a banner; the other regions
		// break out to the empty FrameLayout at the end.
		switch (((SessionDetailDataSource) mDataSource).getRegion(groupPosition)) {
			case ParentRegion:
				String s = EPLocal.getString(208);
				s = EPUtility.CaptionOverride("EP_MAIN_SESSION_TITLE", s);
				return NorbeRaViewFactory.CreateIconBannerCellView(mContext, null, s);
			case ExhibitorRegion:
				break;
			case SubsessionRegion:
				String title = App.data().defines().EP_SUBSESSION_TITLE;
				// The header is made plural by appending "s", so a define of "Talk" shows "Talks".
				title += "s";

				String filterstr = "";
				String urnStr = ((SessionDetailDataSource) mDataSource).getUrn();
				// One-element arrays serve as out-parameters for ParseURNForTypeAndActivity; the
				// second part is compared with "filter" below.
				String urnParts[] = new String[1];
				String urnParts2[] = new String[1];
				ArrayList<String> urnReplaceList = new ArrayList<String>();

				// The banner gets a filter sub-title only when the URN parses, its second part is
				// "filter" and EP_APPLY_SUBSESSION_FILTERS is "true"; every other case gets the
				// plain subsession banner.
				if ((urnStr != null) && !urnStr.isEmpty() && EPUtility.ParseURNForTypeAndActivity(urnStr, urnParts, urnParts2, urnReplaceList) && urnParts2[0].equals("filter")) {

					if (App.data().getDefine("EP_APPLY_SUBSESSION_FILTERS").equals("true")) {
						AgendaDataMgr mgr = (AgendaDataMgr) DataMgrFactory.getMgr("agenda", "");
						String[] outtitle = new String[1];
						// GetFilterTitle writes its result into outtitle[0], which becomes the
						// sub-banner text.
						mgr.GetFilterTitle(urnStr, outtitle);
						filterstr = outtitle[0];
						return NorbeRaViewFactory.CreateIconBannerWithSubBannerCellView(mContext, title, filterstr);
					} else {
						return NorbeRaViewFactory.CreateIconBannerCellView(mContext, null, title, "", true);
					}
				} else {
					return NorbeRaViewFactory.CreateIconBannerCellView(mContext, null, title, "", true);
				}
			case SpeakerRegion:
				break;
			case AdRegion:
				break;
			case MediaRegion:
				break;
			case CommentRegion:
				return NorbeRaViewFactory.CreateIconBannerCellView(mContext, null, "Discussion", "");
			default:
				break;
		}

		return new FrameLayout(mContext);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// The data source decides the row type; speaker rows are built here and every other type
		// is left to EPDetailAdapter.
		EPItemViews.TYPE childEnum = getChildEnum(groupPosition, childPosition);

		TableData t = mDataSource.getTableData(groupPosition, childPosition);

		switch (childEnum) {
			case SPEAKER:
				convertView = SpeakerItemView.ViewHolder.createView(mContext, convertView, true);

				// The holder is read back from the returned view's tag, so createView must leave a
				// SpeakerItemView.ViewHolder there.
				SpeakerItemView.ViewHolder h = (SpeakerItemView.ViewHolder) convertView.getTag();

				h.fill(mContext, "speakers", (SpeakerData) t);
				break;
			default:
				convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
		}

		return convertView;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The return value tells the list whether the tap was handled; it stays false when nothing
		// was launched.
		boolean launch = false;
		SessionDetailDataSource data = (SessionDetailDataSource) mDataSource;

		TableData t = data.getTableData(groupPosition, childPosition);
		String tid = t.GetId();

		switch (data.getRegion(groupPosition)) {
			// Parent, subsession, exhibitor and speaker rows all open the detail screen for the
			// row's table name and id.
			case ParentRegion:
			case SubsessionRegion:
				final String className = mDataSource.getTableName(groupPosition);
				launch = NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, className, tid, null);
				break;
			case ExhibitorRegion:
				final String className2 = mDataSource.getTableName(groupPosition);
				launch = NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, className2, tid, null);
				break;
			case SpeakerRegion:
				final String className3 = mDataSource.getTableName(groupPosition);
				launch = NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, className3, tid, null);
				break;
			case AdRegion:
				if (adData == null) {
					adData = new AdData(this);
				}

				launch = false;
				// The ad shown comes from mAdIndex, chosen when createAdView built the cell, so
				// the click matches the displayed ad.
				AdXml adxml = AdData.GetAdXml(adData);

				if (adxml != null) {
					NorbeRaElement e = adxml.GetElement(0, mAdIndex);
					NorbeRaElement url = e.GetSubElement("URL");

					if (url != null) {
						String u = url.GetAttribute("s");
						String adId = e.GetAttribute("id");

						// The click is counted before launching, even when the URL is neither HTTP
						// nor a URN and nothing opens.
						UserProfileHelper.incrementClicked(App.data().getUserProfile(), "privt", "ad", adId);

						if (EPUtility.IsHTTP(u)) {
							launch = NorbeRaLaunchFactory.LaunchExternalWebActivity(mActivity, u);
						} else if (EPUtility.IsURN(u)) {
							launch = NorbeRaLaunchFactory.LaunchURN(mActivity, u);
						}
					}
				}

				break;
			case MediaRegion:
				// A media row found in the media table is launched with CURRENTID set to this
				// session's id; a row not found there opens as a detail screen instead.
				MediaTable mtable = (MediaTable) App.data().getTable("media");
				MediaData data2 = new MediaData();
				if (mtable.GetTableData(tid, data2)) {

					NorbeRaLaunchFactory.SetLaunchHashCodes("CURRENTID", mTid);

					if (EPUtility.IsURN(data2.GetURL())) {
						// Media under embargo returns false straight away without launching.
						if (!EmbargoMgr.get().getEmbargoState(data2, mActivity)) {
							launch = NorbeRaLaunchFactory.LaunchURN(mActivity, data2.GetURL());
							NorbeRaLaunchFactory.ClearLaunchHashCodes();
						} else {
							return false;
						}
					} else {
						// Non-URN media is launched from the row's own TableData cast to
						// MediaData, not from the freshly read data2.
						launch = NorbeRaLaunchFactory.LaunchMediaItem(mActivity, (MediaData) t);
						NorbeRaLaunchFactory.ClearLaunchHashCodes();
					}
				} else {
					final String className4 = mDataSource.getTableName(groupPosition);
					launch = NorbeRaLaunchFactory.LaunchDetailActivity(mActivity, className4, tid, null);
				}
				break;
			case CommentRegion:
				// Comment rows open the group chat and always report the tap as handled.
				OnHandoutButtonClickComment();
				return true;
			default:
				break;
		}

		return launch;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// The id is a packed position; a group header yields INVALID_POSITION (-1) as its child,
		// so header long-presses fall through with false.
		int childPosition = ExpandableListView.getPackedPositionChild(id);
		int groupPosition = ExpandableListView.getPackedPositionGroup(id);

		if (childPosition == AdapterView.INVALID_POSITION) {
			return false;
		}

		SessionDetailDataSource data = (SessionDetailDataSource) mDataSource;

		TableData t = data.getTableData(groupPosition, childPosition);
		String tid = t.GetId();

		switch (data.getRegion(groupPosition)) {
			case ParentRegion:
			case SubsessionRegion:
				// The choice between schedule and like depends on this adapter's session
				// (mOnDemand), not on the pressed row, although the row's id is what gets toggled.
				if (!mOnDemand) {
					if (SessionDetailActivity.ScheduleSessionExists(tid)) {
						SessionDetailActivity.ScheduleSessionRemove(tid);
					} else {
						SessionDetailActivity.ScheduleSessionAdd(tid);
					}
				} else {
					if (App.data().getUserProfile().ItemExists("agenda", "like", tid)) {
						App.data().getUserProfile().Remove("agenda", "like", tid);
					} else {
						App.data().getUserProfile().Add("agenda", "like", tid, "0", "store", tid);
					}
				}

				// Redraws the list so row markers show the new schedule or like state.
				notifyDataSetChanged();
				return true;
			case ExhibitorRegion:
				// When EP_HIDE_ALL_LIKE_HANDOUTS is "true" the press is consumed but nothing
				// changes.
				if (App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true")) {
					return true;
				}
				if (App.data().getUserProfile().ItemExists("exhibitors", "like", tid)) {
					App.data().getUserProfile().Remove("exhibitors", "like", tid);
				} else {
					App.data().getUserProfile().Add("exhibitors", "like", tid, "0", "store", tid);
				}

				notifyDataSetChanged();
				return true;
			case SpeakerRegion:
				if (App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true")) {
					return true;
				}
				if (App.data().getUserProfile().ItemExists("speakers", "like", tid)) {
					App.data().getUserProfile().Remove("speakers", "like", tid);
				} else {
					App.data().getUserProfile().Add("speakers", "like", tid, "0", "store", tid);
				}

				notifyDataSetChanged();
				return true;
			case AdRegion:
				return false;
			case MediaRegion:
				if (App.data().getDefine("EP_HIDE_ALL_LIKE_HANDOUTS").equals("true")) {
					return true;
				}
				MediaTable mtable = (MediaTable) App.data().getTable("media");
				MediaData mdata = new MediaData();

				// Only media with a known type other than "xpub" or "pdf" can be liked; other
				// media still consume the press.
				if (mtable.GetTableData(tid, mdata) && mdata.GetType() != null && !mdata.GetType().equals("xpub") && !mdata.GetType().equals("pdf")) {
					if (App.data().getUserProfile().ItemExists("media", "like", tid)) {
						App.data().getUserProfile().Remove("media", "like", tid);
					} else {
						App.data().getUserProfile().Add("media", "like", tid, "0", "store", tid);
					}

					notifyDataSetChanged();
				}
				return true;
			case CommentRegion:
				return false;
			default:
				break;
		}

		return false;
	}

	@Override
	public EPItemViews.TYPE getChildEnum(int groupPosition, int childPosition) {
		return ((SessionDetailDataSource) mDataSource).getChildEnum(groupPosition, childPosition);
	}

	@Override
	public int onDetailButtonClick(String cmd, int selected) {
		// Detail buttons share the handout dispatcher with a background color of 0.
		return onHandoutButtonClick(cmd, selected, 0);
	}

	@Override
	public int onHandoutButtonClick(String cmd, int selected, int bkcolor) {
		if (cmd.equals("notes")) {
			NorbeRaLaunchFactory.LaunchNotesActivity(mActivity, "agenda", "note", mTid);
		} else if (cmd.equals("slides")) {
			// "slides" and "mic" launch the media found at construction, which may be an empty
			// MediaData in large data mode.
			NorbeRaLaunchFactory.LaunchMediaItem(mActivity, xpubMediaData);
		} else if (cmd.equals("mic")) {
			NorbeRaLaunchFactory.LaunchMediaItem(mActivity, buyMediaData);
		} else if (cmd.equals("share")) {
			// The share URN carries this session's id, and the title goes in the bundle as the
			// subject.
			String urn = "urn:norbera:all:share:session:" + mTid;
			Bundle b = new Bundle();
			b.putString("subject", mAgendaData.GetTitle());
			NorbeRaLaunchFactory.LaunchURN(mActivity, urn, b);
		} else if (cmd.equals("like")) {
			return OnHandoutButtonClickLike(selected);
		} else if (cmd.equals("schedule")) {
			return OnHandoutButtonClickSchedule(selected);
		} else if (cmd.equals("credit")) {
			return OnHandoutButtonClickCredit(selected);
		} else if (cmd.equals("map")) {
			LogUtil.i(TAG, "LaunchMapActivity: " + mAgendaData.GetLocation());
			String urn = "urn:norbera:all:mapview:agenda_location:" + mAgendaData.GetLocation();
			NorbeRaLaunchFactory.LaunchMapEPWebIntent(mActivity, urn, null);
		} else if (cmd.equals("nearme")) {
			NorbeRaLaunchFactory.LaunchSessionsNearMeActivity(mActivity, mAgendaData.GetDate(), mAgendaData.GetStart(), mAgendaData.GetStop(), mAgendaData.GetLocation());
		} else if (cmd.equals("comment")) {
			return OnHandoutButtonClickComment();
		} else {
			LogUtil.i(TAG, "No handout button found");
		}

		return 0;
	}

	/**
	 * selected 0 means not yet liked: the like is added and 1 is returned, otherwise it is removed
	 * and 0 is returned. The return value follows selected, not whether the add or remove
	 * succeeded. The login screen is launched first when profiles are enabled, without waiting for
	 * it.
	 */
	public int OnHandoutButtonClickLike(int selected) {

		if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
			NorbeRaLaunchFactory.LaunchUserProfileLogin(mActivity, new boolean[1]);
		}

		if (selected == 0) {
			if (UserProfileHelper.itemAdd(mActivity, "agenda", "like", mTid)) {
				NorbeRaLaunchFactory.LaunchLikeOperation(mActivity, mTid);
			}
			return 1;
		} else { // is liked, needs to un-like it
			if (UserProfileHelper.itemRemove("agenda", "like", mTid)) {
				NorbeRaLaunchFactory.LaunchUnLikeOperation(mActivity, mTid);
			}
			return 0;
		}
	}

	/**
	 * Confirming marks the credit, syncs the profile with "normal" and then opens this session's
	 * credit URN; cancelling does nothing.
	 */
	public void ConfirmCreditAddDialog() {
		final String caption = App.data().getDefine("EP_CREDIT_TRACKING_CAPTION");
		final String desc = App.data().getDefine("EP_CREDIT_TRACKING_DLG_DESC");

		// Setup dialog to confirm claim
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, App.data().GetDialogTheme());
		builder.setMessage(desc).setCancelable(true).setTitle(caption).setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OnClick confirm credit
				SessionDetailActivity.CreditSessionAdd(mTid);
				App.data().getUserProfile().Sync("normal");
				String urn = "urn:norbera:all:agenda:credit:" + mTid;
				NorbeRaLaunchFactory.LaunchURN(mActivity, urn);
			}
		}).setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OnClick cancel button
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same flow as the add dialog, but it removes the credit and has an empty title.
	 */
	public void ConfirmCreditRemoveDialog() {
		final String desc = App.data().getDefine("EP_CREDIT_REMOVE_TRACKING_DLG_DESC");

		// Setup dialog to confirm removal
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, App.data().GetDialogTheme());
		builder.setMessage(desc).setCancelable(true).setTitle("").setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OnClick confirm credit removal
				SessionDetailActivity.CreditSessionRemove(mTid);
				App.data().getUserProfile().Sync("normal");
				String urn = "urn:norbera:all:agenda:credit:" + mTid;
				NorbeRaLaunchFactory.LaunchURN(mActivity, urn);
			}
		}).setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OnClick cancel button
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Set only on the credit-module path of OnHandoutButtonClickCredit, and stays set until
	 * ClearCreditClicked.
	 */
	private boolean creditClicked = false;

	public boolean GetCreditClicked() {
		return creditClicked;
	}

	public void ClearCreditClicked() {
		creditClicked = false;
	}

	/**
	 * With EP_CREDIT_MODULE_ENABLED "true" it hands the session id to the credit URN and returns
	 * 0. Otherwise a logged-in user gets a confirmation dialog. The dialog returns before the user
	 * answers, so the result is the state before confirmation: 1 while removal is pending, 0 while
	 * an add is pending.
	 */
	private int OnHandoutButtonClickCredit(int selected) {

		boolean useUrn = App.data().getDefine("EP_CREDIT_MODULE_ENABLED").equals("true");

		if (useUrn) {
			creditClicked = true;

			ArrayList<String> id_list = new ArrayList<String>();

			id_list.add(mAgendaData.GetId());

			// Builds a "credit" URN keyed by "id" from a one-element list holding this session's
			// id.
			String urn = EPUtility.CreateURN("credit", "id", id_list);

			NorbeRaLaunchFactory.LaunchURN(mActivity, urn);

			return 0;
		} else {
			if (App.data().getUserProfile().IsLoggedIn()) {
				if (selected != 0) {
					// Confirm credit removal
					ConfirmCreditRemoveDialog();
					return 1;
				} else {
					ConfirmCreditAddDialog();
					return 0;
				}
			} else {
				// User not logged in, display message and offer to
				// login
				Toast.makeText(mContext, "You must login to claim CME credits. See the Settings tab.", Toast.LENGTH_LONG).show();

				if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
					NorbeRaLaunchFactory.LaunchUserProfileLogin(mActivity, new boolean[1]);
				}

				return 0;
			}
		}
	}

	/**
	 * selected 0 tries to add the schedule entry and returns 1 on success; otherwise it tries to
	 * remove it and returns 1 only if removal failed, so the button stays on. runICS runs after
	 * either outcome.
	 */
	private int OnHandoutButtonClickSchedule(int selected) {

		boolean scheduled = false;

		if (selected == 0) {
			if (SessionDetailActivity.ScheduleSessionAdd(mTid)) {
				scheduled = true;
			} else {
				LogUtil.i(TAG, "Unable to schedule session: " + mTid);
			}
		} else {
			if (!SessionDetailActivity.ScheduleSessionRemove(mTid)) {
				LogUtil.i(TAG, "Unable to un-schedule session: " + mTid);
				scheduled = true;
			}
		}

		((SessionDetailDataSource) mDataSource).runICS();

		if (App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
			NorbeRaLaunchFactory.LaunchUserProfileLogin(mActivity, new boolean[1]);
		}

		if (scheduled) {
			return 1;
		} else {
			return 0;
		}
	}
	
    private int OnHandoutButtonClickComment() {
        JoinDiscussion();
        return 0;
    }

    private void JoinDiscussion() {
        NorbeRaLaunchFactory.LaunchGroupChat(mActivity,"agenda", mAgendaData.GetId());
    }

	/**
	 * The caller's MediaData goes in as the list's first entry, and the constructor later launches
	 * that same object. The mediatype selector is cleared right after the query, so later queries
	 * on the same table are not limited by it. In large data mode it returns false without
	 * querying.
	 */
	private boolean MediaIdForSession(String type, MediaData media_data) {
		boolean largeDataMode = App.data().getDefine("EP_LARGE_DATA_MODE").equals("true");

		if (largeDataMode) {
			return false;
		}

		ArrayList<TableData> media_list = new ArrayList<TableData>();

		media_list.add(media_data);

		MediaTable mediaTable = (MediaTable) App.data().getTable("media");

		mediaTable.AddSelector("mediatype", type);
		boolean b = mediaTable.GetListFromIds(mAgendaData.GetMedia(), media_list, true) > 0;
		mediaTable.clearSelector("mediatype");

		return b;
	}

	@Override
	public void onTimeButtonPress() {
		// Sessions without a date (on-demand) have no time block, so the button does nothing.
		if (mAgendaData.GetDate().isEmpty())
			return;

		String date = mAgendaData.GetDate();
		String startDate = mAgendaData.GetStart();
		String endDate = mAgendaData.GetStop();

		NorbeRaLaunchFactory.LaunchAgendaTimeBlockActivity(mActivity, date, null, startDate, endDate);
	}

	@Override
	public void onDateButtonPress() {
		if (mAgendaData.GetDate().isEmpty())
			return;

		String date = mAgendaData.GetDate();

		// The date button opens the whole day, from 00:00:00 to 23:59:59.
		NorbeRaLaunchFactory.LaunchAgendaTimeBlockActivity(mActivity, date, null, "00:00:00", "23:59:59");
	}

	@Override
	public void onLocationButtonPress() {
		// The map opens only for a non-empty location and when the inherited foundMapLocation flag
		// is set.
		if (!mAgendaData.GetLocation().equals("")) {
			if (foundMapLocation) {
				String urn = "urn:norbera:all:mapview:agenda_location:" + mAgendaData.GetLocation();

				NorbeRaLaunchFactory.LaunchMapEPWebIntent(mActivity, urn, null);
			}
		}
	}

	@Override
	public void adDataUpdate() {
		// adUpdated is set before the loop, so even an early return stops any later prefetch.
		if (!adUpdated) {
			adUpdated = true;
            
			AdXml adxml = AdData.GetAdXml(adData);
			if (adxml != null) {
                int n = adxml.getNumSubItems(0);
    			for (int i=0; i<n; ++i) {
    				NorbeRaElement ad = adxml.GetElement(0, i);
    				DownloadLibrary lib = App.data().getDownloadLibraryManager().getImageLibrary();
                    // The first ad without an Img element ends the loop, so ads after it are not
                    // prefetched.
                    if (ad.GetSubElement("Img") == null) {
                        return;
                    }
    				String adImgUrl = ad.GetSubElement("Img").GetAttribute("s");
    				// Only images not yet in the library are added and downloaded; if AddItem
    				// fails, no download starts.
    				if (lib.GetItem(adImgUrl) == null) {
    					if (lib.AddItem(adImgUrl)) {
    						lib.GetItem(adImgUrl).Download();
    					}
    				}
    			}
			}
		}
	}

	@Override
	public View createAdView(final Context context, final AdXml adxml) {

		// A cached view skips selection, so the view count below happens once per adapter.
		if (mAdView != null) {
			return mAdView;
		}

		if (adxml == null) {
			return new View(context);
		}

		int n = adxml.getNumSubItems(0);
		if (n == 0) {
			return new View(context);
		} else if (n > 1) {
			// This random pick is overwritten when any ad passes the category filter and reset to
			// -1 when none does.
			mAdIndex = rand.nextInt(n);
		} else {
			mAdIndex = 0;
		}

		CategoriesTable catTable = (CategoriesTable) EPTableFactory.getTable("categories");
		CategoriesData catData = new CategoriesData();
		catTable.GetTableData(mAgendaData.GetCategory(), catData);

		ArrayList<Integer> okIndices = new ArrayList<Integer>();
		for (int i = 0; i < n; ++i) {
			// Each ad's description holds a JSON list of category ids. Example with session
			// category "12": ["12","7"] keeps the ad, ["3"] drops it, and [] or a first entry ""
			// keeps it for every category. A missing description keeps the ad, and unparseable
			// JSON skips it.
			String catIds = adxml.GetDescriptionFirst(i);
			if (catIds != null && catIds.length() != 0) {
				ArrayList<String> cids;
				try {
					cids = EPUtility.ParseJSONToArrayList(catIds);

					// This ad will be shown for all the categories
					if (cids.size() == 0 || cids.get(0).equals("")) {
						okIndices.add(i);
					}
				} catch (JSONException e) {
					continue;
				}

				// This ad appears in the list of category ids
				if (cids.contains(catData.GetId())) {
					okIndices.add(i);
				}
			} else {
				// no category was specified in the ad so add it
				okIndices.add(i);
			}
		}

		if (okIndices.size() > 0) {

			if (okIndices.size() == 1) {
				mAdIndex = okIndices.get(0);
			} else {
				mAdIndex = okIndices.get(rand.nextInt(okIndices.size()));
			}

			NorbeRaElement ad = adxml.GetElement(0, mAdIndex);

			if (ad == null) {
				return new View(context);
			}

			String adId = "";
			if (ad.GetAttribute("id") != null) {
				adId = ad.GetAttribute("id");
			}

			String img = "";
			String color = "";
			if (ad.GetSubElement("Img") != null) {
				img = ad.GetSubElement("Img").GetAttribute("s");
				color = ad.GetSubElement("Img").GetAttribute("c");
			}

			LogUtil.i(TAG, "Color: " + color + "    Ad: " + img);

			// Only colors starting with "#" are parsed, such as "#FF0000"; anything else, or a
			// value Color.parseColor rejects, leaves white.
			int background = Color.WHITE;

			if (color != null && !color.equals("") && color.startsWith("#")) {
				try {
					background = Color.parseColor(color);
				} catch (IllegalArgumentException e) {
					LogUtil.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
					background = Color.WHITE;
				}
			}

			// The cell spans the default display's full width and is 80dp high.
			int w1 = mActivity.getWindowManager().getDefaultDisplay().getWidth();
			int h1 = EPUtility.DP(80);

			DownloadLibrary lib = App.data().getDownloadLibraryManager().getImageLibrary();
			DownloadLibraryItem item = lib.GetItem(img);

			// An image already downloaded means adDataUpdate has nothing to fetch, so it is marked
			// done.
			if (item != null && item.GetLocal()) {
				adUpdated = true;
			}

			// Counted once per adapter, since the built view is cached in mAdView.
			UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "ad", adId);

			mAdView = NorbeRaViewFactory.CreateAdCell(context, img, background, w1, h1, this);

			return mAdView;
		} else {
			mAdIndex = -1;
			return new View(context);
		}
	}

	@Override
	public View createBannerView(final Context context, final MediaData media) {

		String str = media.GetImg();
		String color = media.GetColor();

		int background = Color.WHITE;

		int w = mActivity.getWindowManager().getDefaultDisplay().getWidth();
		int h = EPUtility.DP(80);

		if (color != null && !color.equals("") && color.startsWith("#")) {
			try {
				background = Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				LogUtil.e(TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
				background = Color.WHITE;
			}
		}

		if (background == Color.WHITE) {
			background = Color.WHITE;
		}

		DownloadLibraryItem item = null;
		DownloadLibrary lib = App.data().getDownloadLibraryManager().getImageLibrary();
		item = lib.GetItem(str);
		View v = null;

		if (item == null) {
			if (lib.AddItem(str)) {
				lib.GetItem(str).Download();
			}
			v = NorbeRaViewFactory.CreateAdCell(context, str, background, w, h, this);
		} else if (!item.GetLocal()) {
			item.Download();
			v = NorbeRaViewFactory.CreateAdCell(context, str, background, w, h, this);
		} else if (item.GetLocal()) {
			v = NorbeRaViewFactory.CreateAdCell(context, str, background, w, h, this);
		} else {
			v = new View(context);
		}

		return v;
	}

	@Override
	public boolean HashCodeReplace(HashMap<String, String> launchInfo, ArrayList<String> idreplace, ArrayList<String> urnreplace) {
		if (dataMgr != null) {
			return dataMgr.HashCodeReplace(launchInfo, idreplace, urnreplace);
		} else {
			return false;
		}
	}

	@Override
	public void HeightUpdated(int height) {
	}

	@Override
	public void onMessageItemClick(int position) {
		// Any message item opens commenting for this session under the current user's id; position
		// is not used.
		NorbeRaLaunchFactory.LaunchEPCommentingActivity(mActivity, App.data().getUserProfile().GetMyId(), "agenda", mTid);
	}

	@Override
	public void startActivityIndicator(final String str) {
	}

	@Override
	public void stopActivityIndicator() {
	}

	@Override
	public void displayToast(String str, View view) {
	}

	@Override
	public void onIconImageViewUpdate(String cellid) {
		// A finished icon image redraws the whole list, whatever cell id is passed.
		notifyDataSetChanged();
	}

	@Override
	public void onDefinesImageViewUpdate(String cellid) {
	}
}
