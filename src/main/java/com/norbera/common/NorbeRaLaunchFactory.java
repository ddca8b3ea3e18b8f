/*
 * Turns URNs, web links and tab layout entries into Android intents, and starts activities from
 * them. There are two parallel dispatchers. CreateIntent parses a link and returns an Intent
 * without starting it. LaunchURN parses the same kinds of link and starts activities itself
 * through the Launch helpers, sometimes calling itself again with a URN it has built. Many
 * builders write their extras into the caller's Bundle (a new one when null) and then copy it into
 * the intent, so a Bundle passed in keeps those keys afterwards. Layout tabs go through
 * CreateLayoutIntent, BuildIntent and SetIntentClassName, which map a manifest activity name to a
 * class.
 */
package com.norbera.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.norbera.common.Activity.AttendeeListActivity;
import com.norbera.common.Activity.ContactListActivity;
import com.norbera.common.Activity.CreditListActivity;
import com.norbera.common.Activity.EventFindActivity;
import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Activity.ExhibitorListActivity;
import com.norbera.common.Activity.FavoriteListActivity;
import com.norbera.common.Activity.HistoryListActivity;
import com.norbera.common.Activity.MainTabsActivity;
import com.norbera.common.Activity.MediaListActivity;
import com.norbera.common.Activity.OverlayActivity;
import com.norbera.common.Activity.SSOWebViewActivity;
import com.norbera.common.Activity.SearchListActivity;
import com.norbera.common.Activity.SessionDayTimeListActivity;
import com.norbera.common.Activity.SessionNearMeListActivity;
import com.norbera.common.Activity.SessionNowListActivity;
import com.norbera.common.Activity.SessionOnDemandListActivity;
import com.norbera.common.Activity.SessionTabListActivity;
import com.norbera.common.Activity.SessionUpcomingListActivity;
import com.norbera.common.Activity.SpeakerListActivity;
import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Activity.URNActivity;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.AlertData;
import com.norbera.common.Data.ExhibitorData;
import com.norbera.common.Data.LayoutData;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.MemberData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Defines.DefinesActivity;
import com.norbera.common.Defines.DefinesActivityList;
import com.norbera.common.Journal.IssueActivity;
import com.norbera.common.Journal.JournalActivity;
import com.norbera.common.Journal.JournalManager;
import com.norbera.common.Manager.EmbargoMgr;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.AlertTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.LayoutTable;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Table.MemberTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Table.VenuesTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.unittest.UnitTestActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory to create certain intents. designed to avoid duplication and encapsulate common launches. 
 *
 */
public class NorbeRaLaunchFactory {
	/**
	 * Log tag for this class; the favorites export path and the caught-exception logs in the
	 * IntHtml launchers pass their own tag strings instead.
	 */
	private final  static String TAG = "NorbeRaLaunchFact";

	// static-only class
	private NorbeRaLaunchFactory() { }

	/**
	 * Launch hash codes live in static fields, so they are shared by every caller in the process
	 * until SetLaunchHashCodes overwrites one or ClearLaunchHashCodes empties all four. CURRENTID
	 * is passed to EPUtility.ModifyURLWithHashCodesPlusID when a media item is launched.
	 */
	private static String CURRENTID    = "";
	private static String IDTYPE       = "";
	private static String CONFID       = "";
	private static String USERNAME     = "";
	
	// Set one of the launch hash codes
	public static void SetLaunchHashCodes(String token, String value) {
		// Each token is matched exactly and case-sensitively, and an unknown token changes
		// nothing. A null token throws NullPointerException at the first equals. The value is
		// stored as given, null included, and replaces any earlier value for that token.
		if(token.equals("CURRENTID"))    { CURRENTID = value; }
		if(token.equals("IDTYPE"))       { IDTYPE = value; }
		if(token.equals("CONFID"))       { CONFID = value; }
		if(token.equals("USERNAME"))     { USERNAME = value; }
	}

	public static void ClearLaunchHashCodes() {
		// All four codes go back to empty strings, the same values they hold at class load.
		CURRENTID = ""; IDTYPE = ""; CONFID = ""; USERNAME = "";
	}

	// build query and launch search activity
	public static void launchGlobalSearchActivity(Activity activity, String searchQuery) {
		// The search list is started with request code 0, as most launches in this class are, so
		// the result comes back to the caller's onActivityResult.
		activity.startActivityForResult(createSearchListIntent(activity, searchQuery), 0);
	}
	
	public static Intent createSearchListIntent(Context context, String searchQuery) {
		// The query travels under the "search" extra. The URN dispatcher passes the single URN
		// value here, or an empty string when a search URN has zero or several values.
		final Intent intent = new Intent(context, SearchListActivity.class);
		intent.putExtra("search", searchQuery);
		
		return intent;
	}
	
	/**
	 * Decides whether to open a login or kickoff web page, using two defines and the user
	 * profile's system/uplogin entries. A launch is reported by setting launched[0] to true. The
	 * array is an out-parameter that is only ever set, never cleared, so the caller must
	 * initialise it. Nothing happens when offline or when EP_USERPROFILE_ENABLED is not exactly
	 * "true".
	 */
	public static void LaunchUserProfileLogin(Activity activity, boolean[] launched) {
		// If appropriate launch sign-on activity
		if (ConnectivityUtil.isOnline() && App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
			// One profile object is used both to read the kickoff and later entries and to write
			// the updated later count back.
			UserProfile needloginUserProfile = App.data().getUserProfile();
			// with external auth, go straight to the login page unless the user declined
			if( App.data().getDefine("EP_CONNECT_EXTERNAL_AUTH_ENABLED").equals("true") ){
				// With external auth on, any kickoff value other than "nothanks" opens the login
				// page through LaunchEPWebActivity, and so does a missing entry. The later counter
				// is never read on this path.
				UserProfileItem item = needloginUserProfile.GetItem("system", "uplogin", "kickoff");
				if (item == null || !item.GetVal().equals("nothanks")) {
					NorbeRaLaunchFactory.LaunchEPWebActivity(activity,
							"urn:norbera:all:webview:link:login_login.html", "");
					launched[0] = true;
			    }
			}else{		
				// Number of launches since the user chose "later". It is read from and written
				// back to the later_cnt entry as decimal text.
				int laterCount = 0;
		
				UserProfileItem item = needloginUserProfile.GetItem("system", "uplogin", "kickoff");
				// A missing kickoff entry or an empty value means the user has never been asked,
				// so the kickoff page opens.
				if (item == null || item.GetVal().equals("")) {
					// This is checking for the first login prompt
					NorbeRaLaunchFactory.LaunchWebActivity(activity,
							"urn:norbera:all:webview:link:login_kickoff.html");
					launched[0] = true;
				} else if (item.GetVal().equals("nothanks")) {
					// user declined, nothing to do
				} else if (item.GetVal().equals("later")) {
					UserProfileItem laterItem = needloginUserProfile.GetItem("system", "uplogin", "later_cnt");
					if (laterItem != null) {
						if (!laterItem.GetVal().equals("")) {
							// later_cnt must hold a decimal integer, because parseInt throws
							// NumberFormatException on anything else. Example: "2" becomes 3 and
							// is saved as "3" with no prompt. "5" becomes 6, which is over 5, so
							// the kickoff page opens and "0" is saved. After a reset, the prompt
							// therefore returns on the sixth pass.
							laterCount = Integer.parseInt(laterItem.GetVal());
							laterCount++;
							if (laterCount > 5) {
								// prompt again and restart the count
								laterCount = 0;
								NorbeRaLaunchFactory.LaunchWebActivity(activity,
										"urn:norbera:all:webview:link:login_kickoff.html");
								launched[0] = true;
							}
			
							// update later count
							needloginUserProfile.AddWithPerm("priv", "system", "uplogin", "later_cnt", "0", "store", "" + laterCount);
						} else {
							// initialize later count
							needloginUserProfile.AddWithPerm("priv", "system", "uplogin", "later_cnt", "0", "store", "0");
						}
					} else {
						// With no later_cnt entry at all, the count is created as "0" so that the
						// next pass has something to increment.
						LogUtil.e(TAG, "LaunchUserProfileLogin: Unable to get UserProfileData");
						needloginUserProfile.AddWithPerm("priv", "system", "uplogin", "later_cnt", "0", "store", "0");
					}
				}
			}
		}  // end if online
	}

	// Creates date/time (meeting) Intent
	public static Intent CreateDateTimeIntent(Context context, String date, String startDate, String stopDate, String start, String stop,
			String meetingTitle, String meetingLocation, String meetingNotes, boolean editable) {
		// Every argument goes straight into an extra. Several keys differ from the parameter
		// names: meetingTitle is stored as meetingtitle, meetingLocation as location, meetingNotes
		// as notes, and editable as editing. define is always true.
		final Intent intent = new Intent(context, DateTimeActivity.class);
		intent.putExtra("define",     true);
		intent.putExtra("date",       date);
		intent.putExtra("startDate",  startDate);
		intent.putExtra("stopDate",   stopDate);
		intent.putExtra("start",      start);
		intent.putExtra("stop",       stop);
		intent.putExtra("meetingtitle", meetingTitle);
		intent.putExtra("location",     meetingLocation);
		intent.putExtra("notes",        meetingNotes);
		intent.putExtra("editing",      editable);
		
		return intent;
	}
	
	public static Intent CreateAddMeetingIntent(Context context, String urn) {
		// date and startDate both take EP_START_DATE. The start and stop times stay empty, so the
		// intent carries the event's first date with no times.
		String date      = App.data().getDefine("EP_START_DATE");
		String startDate = App.data().getDefine("EP_START_DATE");
		String stopDate  = App.data().getDefine("EP_STOP_DATE");
		String title     = "";
		String location  = "";
		
		ArrayList<String> value = new ArrayList<String>();
		// Only a URN with exactly one exhibitor_id value fills title and location from the
		// exhibitors table. Any other URN, a missing table or an unknown id leaves both empty.
		if( EPUtility.ParseURN(urn, "add_meeting", "exhibitor_id", value) ) {
			if (value.size() == 1) {
				ExhibitorTable exhibitorTable = (ExhibitorTable) App.data().getTable("exhibitors");
				if (exhibitorTable != null) {
					ExhibitorData exData = new ExhibitorData();
					if (exhibitorTable.GetTableData(value.get(0), exData)) {
						title = exData.GetTitle();
						location = exData.GetLoc();
					}
				}
			}
		}
		
		// Notes are empty and editable is false for a meeting created from a URN.
		return CreateDateTimeIntent(context, date, startDate, stopDate, "", "", title, location, "", false);
	}
	
	public static boolean LaunchDateTimeActivity(Activity activity, String date, String startDate, String stopDate, String start, String stop,
			String meetingTitle, String meetingLocation, String meetingNotes, boolean editable) {
		// Returns true as soon as the activity is requested. If no activity can handle the intent,
		// startActivityForResult throws ActivityNotFoundException rather than returning.
		activity.startActivityForResult(CreateDateTimeIntent(activity, date, startDate, stopDate, start, stop, meetingTitle, meetingLocation, meetingNotes, editable), 0);
        
		return true;
	}
	
	public static boolean LaunchAddMeeting(Activity activity, String urn) {
		activity.startActivityForResult(CreateAddMeetingIntent(activity, urn), 0);
        
		return true;
	}
	
	public static boolean launchSearchOverlay(Activity activity, String table, boolean bPost) {
		// The shorter overloads pass an empty hint and false for replaceApostrophe.
		return launchSearchOverlay(activity, table, "", bPost, false);
	}
	
	public static boolean launchSearchOverlay(Activity activity, String table) {
		return launchSearchOverlay(activity, table, "", false, false);
	}
	
	public static boolean launchSearchOverlay(Activity activity, String table, String sHint, boolean bPost, boolean bReplaceApostrophe) {
		final Intent intent = new Intent(activity, SearchOverlayActivity.class);
		intent.putExtra("define",      true);
		intent.putExtra("activityName","SearchOverlay");
		intent.putExtra("table", table);
		intent.putExtra("bPost", bPost);
		intent.putExtra("replaceApostrophe", bReplaceApostrophe);
		
		// A null or empty hint puts no "hint" extra on the intent at all.
		if(sHint != null && !sHint.equals("")) {
			intent.putExtra("hint", sHint);
		}

        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	public static boolean LaunchEPMessagingActivity(Activity activity, String userid) {
		// Uses request code 0.
		return LaunchEPMessagingActivity(activity,userid,0);
	}

	public static boolean LaunchEPMessagingActivity(Activity activity, String userid, int code) {
        // Only this overload lets the caller choose the request code, so its onActivityResult can
        // tell the messaging result apart from others.
        activity.startActivityForResult(CreateEPMessagingIntent(activity,userid,"",""), code);
		return true;
	}

	public static boolean LaunchEPMessagingActivity(Activity activity, String userid, String title, String tid) {
        activity.startActivityForResult(CreateEPMessagingIntent(activity,userid,title, tid), 0);
		return true;
	}

	public static Intent CreateEPMessagingIntent(Context context, String userid, String title, String tid) {
		// The title argument is stored under the "table" extra, not under a title key. The thread
		// id goes under "tid".
		Intent intent = new Intent(context, EPMessagingActivity.class);
        intent.putExtra("define", true);
        intent.putExtra("userid", userid);
        intent.putExtra("table", title);
        intent.putExtra("tid", tid);
        intent.putExtra("activityName", "Messaging");

		return intent;
	}

	public static boolean LaunchEPCommentingActivity(Activity activity, String userid, String title, String tid) {
		// Same extra layout as CreateEPMessagingIntent, with title under "table", but it starts
		// EPCommentingActivity at once with request code 0.
		Intent intent = new Intent(activity, EPCommentingActivity.class);
        intent.putExtra("define", true);
        intent.putExtra("userid", userid);
        intent.putExtra("table", title);
        intent.putExtra("tid", tid);
        intent.putExtra("activityName", "EPCommentingActivity");
		
        activity.startActivityForResult(intent, 0);
		return true;
	}

	// Call Selector activity
	public static boolean LaunchSelector(Activity activity, String url, Bundle savedInstanceState) {
		// The define, url and activityName keys are written into the caller's Bundle before it is
		// copied into the intent, so the caller's Bundle keeps them. A null Bundle throws
		// NullPointerException; LaunchURN always passes a non-null one.
		Intent intent = new Intent(activity, SelectorActivity.class);
		savedInstanceState.putBoolean("define", true);
		savedInstanceState.putString("url",     url);
		savedInstanceState.putString("activityName", "Selector");
		intent.putExtras(savedInstanceState);
		activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Call Selections activity
	public static boolean LaunchSelections(Activity activity, String urn) {
		// Unlike LaunchSelector, this one builds its extras straight on the intent and leaves no
		// Bundle changed.
		Intent intent = new Intent(activity, SelectionsActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     urn);
		intent.putExtra("activityName", "Selections");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Call Events activity
	public static boolean LaunchEventSelectionActivity(Activity activity, String url) {
		Intent intent = new Intent(activity, EventSelectionActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     url);
		intent.putExtra("activityName", "EventSelection");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}
	

	// Call Event Detail activity
	public static boolean LaunchEventDetailActivity(Activity activity, String url) {
		Intent intent = new Intent(activity, EventDetailActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     url);
		intent.putExtra("activityName", "EventDetail");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Event Find activity
	public static boolean LaunchEventFindActivity(Activity activity, String url) {
		Intent intent = new Intent(activity, EventFindActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     url);
		intent.putExtra("activityName", "EventFind");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	
	// Create Selector Intent
	public static Intent CreateSelectorIntent(Context context, String url) {
		// Unlike LaunchSelector, no activityName is set and no Bundle is merged in. This is the
		// form CreateIntent returns for selector URNs.
		Intent intent = new Intent(context, SelectorActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     url);
		
		return intent;
	}
	
	// Create Selections Intent
	public static Intent CreateSelectionsIntent(Context context, String url) {
		Intent intent = new Intent(context, SelectionsActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("url",     url);
		
		return intent;
	}
	
    // Create Session Detail Intent
	public static Intent CreateSessionViewIntent(Context context, String id, Bundle savedInstanceState) {
		// The Bundle must be non-null; CreateIntent always provides one. The session id goes under
		// "tid", and list is set to true.
		final Intent intent = new Intent(context, SessionDetailActivity.class);
		savedInstanceState.putBoolean("list", true);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Session");
		savedInstanceState.putString("tid",        id);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
    // Create Agenda Categories Intent
	public static Intent CreateAgendaCategoriesIntent(Context context, Bundle savedInstanceState) {
		// Writes define and activityName into the Bundle, which must be non-null.
		final Intent intent = new Intent(context, AgendaCategoriesActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "AgendaCategories");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}

	public static Intent CreateAgendaDayIntent(Context context, String url, Bundle savedInstanceState) {
		// This overload also stores the URN under "url", which the filtered, scheduled and
		// time-of-day agenda URNs in CreateIntent rely on.
		final Intent intent = new Intent(context, SessionTabListActivity.class);
		savedInstanceState.putString("activityName", "AgendaCategory");
		savedInstanceState.putString("type", "");
		savedInstanceState.putString("url", url);
		intent.putExtras(savedInstanceState);

		return intent;
	}

	public static Intent CreateAgendaDayIntent(Context context, Bundle savedInstanceState) {
		// Without a url argument, any "url" already in the Bundle is left untouched. CreateIntent
		// uses this form for the agenda day command.
		final Intent intent = new Intent(context, SessionTabListActivity.class);
		savedInstanceState.putString("activityName", "AgendaCategory");
		savedInstanceState.putString("type", "");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	public static Intent CreateAgendaOnDemandIntent(Context context, String url, Bundle savedInstanceState) {
		// Same shape as CreateAgendaDayIntent, but it targets SessionOnDemandListActivity with
		// type "OnDemand" instead of an empty type.
		final Intent intent = new Intent(context, SessionOnDemandListActivity.class);
		
		savedInstanceState.putString("activityName", "AgendaOnDemand");
		savedInstanceState.putString("url", url);
		savedInstanceState.putString("type", "OnDemand");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	public static Intent CreateDetailWebIntent(Context context, String urn, Bundle savedInstanceState) {
		// Stores the URN under "url" and sets activityName "Detail" with an empty type for
		// DetailEPWeb2Activity.
		final Intent intent = new Intent(context, DetailEPWeb2Activity.class);
		savedInstanceState.putString("activityName", "Detail");
		savedInstanceState.putString("type", "");
		savedInstanceState.putString("url", urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	public static Intent CreateCreditIntent(Context context, String urn, Bundle savedInstanceState) {
		// Sets only "url"; no define or activityName extras are added to the Bundle.
		final Intent intent = new Intent(context, CreditListActivity.class);
		savedInstanceState.putString("url", urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Schedule Intent
	public static Intent CreateScheduleIntent(Context context, Bundle savedInstanceState) {
		final Intent intent = new Intent(context, DayScheduleActivity.class);
		// The Bundle must be non-null. list true and activityName "Schedule" match the Schedule
		// branch of SetIntentClassName and LaunchScheduleActivity.
		savedInstanceState.putBoolean("list", true);
		savedInstanceState.putString("activityName",   "Schedule");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Maps Intent
	public static Intent CreateMapsIntent(Context context, Bundle savedInstanceState) {
		final Intent intent = new Intent(context, MapEPWeb2Activity.class);
		// define false and the fixed map view URN with empty command and value match the Maps
		// branch of SetIntentClassName.
		savedInstanceState.putBoolean("define",  false);
		savedInstanceState.putString("url",         "urn:norbera:all:mapview::");
		savedInstanceState.putString("activityName", "Maps");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Exhibitor List Intent
	public static Intent CreateOldExhibitorListIntent(Context context, String urn) {
		final Intent intent = new Intent(context, ExhibitorListActivity.class);
		intent.putExtra("define",      true);
		intent.putExtra("activityName",   "Expo");
		
		// An empty URN adds no url extra, so the legacy list gets no filter. A null URN throws at
		// length().
		if(urn.length() > 0)
			intent.putExtra("url", urn);
		
		return intent;
	}
	
	// Create Exhibitor List Intent
    public static Intent CreateExhibitorListIntent(Context context, String urn, Bundle savedInstanceState) {
        // Plain exhibitors URNs, exhibitors tab URNs and exhibitors filter URNs open
        // ExhibitorsViewActivity with list true. Anything else falls back to the legacy
        // ExhibitorListActivity with only the url. The Bundle is copied first, so the list, url
        // and activityName extras put afterwards override any keys of the same name in it.
        Intent intent;
        ArrayList<String> value = new ArrayList<String>();

        if (EPUtility.ParseURN(urn, "exhibitors", "", value) || EPUtility.ParseURN(urn, "exhibitors", "tab", value)) {
            intent = new Intent(context, ExhibitorsViewActivity.class);
            if (savedInstanceState != null)
                intent.putExtras(savedInstanceState);
            intent.putExtra("list", true);
            intent.putExtra("url", urn);
            intent.putExtra("activityName", "Expo");
        } else {
        	String[] type = new String[1];
            String[] command = new String[1];
            // Cleared so that no entries left by the ParseURN calls above mix with the values the
            // second parser collects.
            value.clear();
            if (EPUtility.ParseURNForTypeAndActivity(urn, type, command, value) &&
                    type[0].equals("exhibitors") && command[0].equals("filter")) {
                intent = new Intent(context, ExhibitorsViewActivity.class);
                if (savedInstanceState != null) 
                    intent.putExtras(savedInstanceState);
                intent.putExtra("list", true);
                intent.putExtra("url", urn);
                intent.putExtra("activityName", "Expo");
            } else {
                intent = new Intent(context, ExhibitorListActivity.class);
                intent.putExtra("url",     urn);
            }
        }

        return intent;
    }
	
	// Create Members List Intent
	public static Intent CreateMembersIntent(Context context, String urn, Bundle savedInstanceState) {
		// A null Bundle is replaced with a new one. A given Bundle is changed in place and keeps
		// define, activityName and url afterwards.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, AttendeeListActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "Members");
		savedInstanceState.putString("url",          urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Speaker Intent
	public static Intent CreateSpeakerIntent(Context context, String table, String tid, Bundle savedInstanceState) {
		// CreateIntent passes "members" or "speakers" as table, so this one detail activity serves
		// both kinds of entry. The Bundle must be non-null.
		final Intent intent = new Intent(context, SpeakerDetailActivity.class);
		savedInstanceState.putString("tid",        tid);
		savedInstanceState.putString("table",        table);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Speaker");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Speaker List Intent
	public static Intent CreateSpeakerListIntent(Context context, Bundle savedInstanceState) {
		// Any url already in the Bundle passes through unchanged. For a speakers URN with several
		// ids, CreateIntent puts that url there before calling this.
		final Intent intent = new Intent(context, SpeakerListActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "Speakers");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Share Contact Info Intent
	public static Intent CreateShareContactIntent(Context context) {
		// Builds only define and activityName "Share"; nothing from a Bundle is merged.
		final Intent intent = new Intent(context, ShareContactActivity.class);
		intent.putExtra("define",      true);
		intent.putExtra("activityName",   "Share");
		
		return intent;
	}
	
	// Create Email Notes Intent
	public static Intent CreateEmailNotesIntent(Context context, Bundle savedInstanceState) {
		// A null Bundle becomes a new one. The given Bundle keeps define and activityName
		// "EmailNotes" afterwards.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, EmailNotesActivity.class);
		savedInstanceState.putBoolean("define",        true);
		savedInstanceState.putString("activityName",  "EmailNotes");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
    // Create Custom Html
	public static Intent CreateCustomIntHtmlIntent(Context context, String uid) {
		// Every custom page reads from the "custom" table. uid chooses the page inside it.
		final Intent intent = new Intent(context, CustomIntHtmlViewActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("table",         "custom");
		intent.putExtra("uid",         uid);
		intent.putExtra("activityName",  "CustomIntHtml");
			
		return intent;
	}

    // Create Custom Data Html
	public static Intent CreateDataCustomIntHtmlIntent(Context context, String uid, String data) {
		// The whole URN comes in as data, and the view value's uid chooses the page. CreateIntent
		// passes the data-id URN itself.
		final Intent intent = new Intent(context, CustomIntHtmlViewActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("table",         "custom");
		intent.putExtra("uid",           uid);
		intent.putExtra("data",        data);
		intent.putExtra("activityName",  "CustomIntHtml");
			
		return intent;
	}
	
	// Create Custom Home Html
	public static Intent CreateHomeCustomIntHtmlIntent(Context context, String uid) {
		final Intent intent = new Intent(context, HomeCustomIntHtmlViewActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("table",         "custom");
		
		// Only the uid "customhome" is swapped, becoming "customhomelite" when
		// App.data().ShouldUseCustomLite() is true. Every other uid passes through as given, and a
		// null uid throws at equals.
		if(uid.equals("customhome")) {
    		// see if we should use custom lite instead
    		if(App.data().ShouldUseCustomLite())
    			intent.putExtra("uid",         "customhomelite");
    		else
    			intent.putExtra("uid",         "customhome");
		} else {
			intent.putExtra("uid",         uid);
		}

		intent.putExtra("activityName",  "HomeCustomIntHtml");
			
		return intent;
	}
	
	// Create Media List Intent
	public static Intent CreateMediaListIntent(Context context, String urn, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, MediaListActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Media");
		// The bare media URN, with empty command and value, is turned into an empty url. Any other
		// URN is passed on whole.
		if( urn.equals("urn:norbera:all:media::") )
			intent.putExtra("url", "");  // No params at all
		else
			intent.putExtra("url", urn);
		// putExtras runs after the url is set, so a "url" key already in the Bundle replaces the
		// value chosen above.
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Now Intent
	public static Intent CreateNowIntent(Context context, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// Now and share-media both use ShareActivity. They differ by activityName, and only the
		// share-media form carries a urn.
		final Intent intent = new Intent(context, ShareActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Now");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Share Intent
	public static Intent CreateShareIntent(Context context, String urn, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, ShareActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "ShareMedia");
		savedInstanceState.putString("urn",           urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
    // Create QR Intent
	public static Intent CreateQRIntent(Context context, Bundle savedInstanceState) {
		// contact false plus activityName "QR" gives the plain scan mode. The same flags are built
		// without a Bundle in LaunchQRActivity.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, QRActivity.class);
		savedInstanceState.putBoolean("contact",     false);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "QR");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create QRHistory Intent
	public static Intent CreateQRHistoryIntent(Context context, Bundle savedInstanceState, boolean isContact) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, QRHistoryActivity.class);
		// isContact chooses between the history list (false) and the contact list (true).
		// CreateIntent maps the history and contact commands onto these two values.
		savedInstanceState.putBoolean("contact",     isContact);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "QRHistory");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	
	public static Intent CreateQRTrackIntent(Context context, Bundle savedInstanceState, String urn) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// contact is true, the whole URN goes under "urn", and no define extra is set, unlike the
		// other QR builders.
		final Intent intent = new Intent(context, QRTrackActivity.class);
		savedInstanceState.putBoolean("contact",     true);
		savedInstanceState.putString("activityName",  "QR Track");
		savedInstanceState.putString("urn", urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	public static Intent CreateQRRawDataIntent(Context context, Bundle savedInstanceState, String urn) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// Same activity as the plain scan, flagged rawdata and given the URN. LaunchRawQRActivity
		// starts it with a request code taken from the Bundle.
		final Intent intent = new Intent(context, QRActivity.class);
		savedInstanceState.putBoolean("rawdata",     true);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "QR Scan");
		savedInstanceState.putString("urn", urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	public static Intent CreateQRWebNoHistoryIntent(Context context, Bundle savedInstanceState, String urn) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// Same activity as the raw-data form, but flagged webOnly true and history false instead
		// of rawdata.
		final Intent intent = new Intent(context, QRActivity.class);
		savedInstanceState.putBoolean("webOnly", true);
		savedInstanceState.putBoolean("history",     false);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "QR Scan");
		savedInstanceState.putString("urn", urn);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	

    // Create Contacts Intent
	public static Intent CreateContactsIntent(Context context, Bundle savedInstanceState) {
		// A null Bundle becomes a new one; define and activityName "Contacts" are written into it.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, ContactListActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Contacts");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Create Event Detail Intent
	public static Intent CreateEventDetailIntent(Context context, String url) {
		// Event detail, finder and selection builders share one layout: define, the whole URN
		// under "url", and an activityName matching SetIntentClassName.
		final Intent intent = new Intent(context, EventDetailActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("url",         url);
		intent.putExtra("activityName",  "EventDetail");
			
		return intent;
	}
	
	// Create Event Find Intent
	public static Intent CreateEventFindIntent(Context context, String url) {
		final Intent intent = new Intent(context, EventFindActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("url",         url);
		intent.putExtra("activityName",  "EventFind");
			
		return intent;
	}
	
	// Create Event Selections Intent
	public static Intent CreateEventSelectionIntent(Context context, String url) {
		final Intent intent = new Intent(context, EventSelectionActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("url",         url);
		intent.putExtra("activityName",  "EventSelection");
			
		return intent;
	}
	
	//
	// URN functions
	//
	public static String GetUserProfileUrn(String type, String command, ArrayList<String> value) {
		// Builds an html post URN. Its b64url value is the Base64 of ROOT_DOMAIN followed by
		// attendee/index.php with subpage, confid and os=android. It also carries the confid, then
		// the literal ++USERNAME++ and ++PASSWORD++ tokens as written. Example: with the single
		// value "edit" the subpage is editprofile; any other value list gives profile.
		String id  = App.data().getCurrentConfid();
		String pre;
		
		// check if edit mode
		if(value.size() == 1 && value.get(0).equals("edit")) {
			pre = "subpage=editprofile";
		} else {
			pre = "subpage=profile";
		}

		// The address is encoded as UTF-8 bytes, so characters outside ASCII in the root domain or
		// confid survive the Base64 step.
		String url = 
			Base64.encodeToString((App.data().getDefine("ROOT_DOMAIN")+"attendee/index.php?"+pre+"&confid="+id+"&os=android").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("b64url", url));
		values.add(EPUtility.CreateURNValue("confid", id));
		values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
		values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
		return EPUtility.CreateURN("html", "post", values);
	}
	
	public static String GetUserSettingsUrn(String type, String command, ArrayList<String> value) {
		// Same URN shape as GetUserProfileUrn, but always with subpage=settings whatever the value
		// list holds.
		String id  = App.data().getCurrentConfid();
		String pre = "subpage=settings";

		String url = 
			Base64.encodeToString((App.data().getDefine("ROOT_DOMAIN")+"attendee/index.php?"+pre+"&confid="+id+"&os=android").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("b64url", url));
		values.add(EPUtility.CreateURNValue("confid", id));
		values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
		values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
		return EPUtility.CreateURN("html", "post", values);
	}

	public static String GetCreditUrn(String type, String command, ArrayList<String> value) {
		// Starts from the EP_CREDIT_URL_CREDITS template, replacing ++OS++ with android and
		// ++CURRENTID++ with the first value of an id command. Example: template
		// "c?o=++OS++&i=++CURRENTID++", command id and value [42] give "c?o=android&i=42", which
		// is then Base64 encoded into b64url. Without an id command, ++CURRENTID++ becomes empty.
		String pre = "";
		String id  = "";

		if( command.equals("id") && value.size() > 0 ) {
			id = value.get(0);
		}

		String cid  = App.data().getCurrentConfid();
		String credit = App.data().getDefine("EP_CREDIT_URL_CREDITS");
		// replace swaps every occurrence of each token, not only the first.
		pre = credit.replace("++OS++", "android");
		pre = pre.replace("++CURRENTID++", id);
		String url =
				Base64.encodeToString(pre.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("b64url", url));
		values.add(EPUtility.CreateURNValue("confid", cid));
		values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
		values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
		return EPUtility.CreateURN("html", "post", values);
	}

	public static String GetCertificateUrn(String type, String command, ArrayList<String> value) {
		// Identical to GetCreditUrn except that the template comes from
		// EP_CREDIT_URL_CERTIFICATES.
		String pre = "";
		String id  = "";
		
		if( command.equals("id") && value.size() > 0 ) {
			id = value.get(0);
		}

        String cid  = App.data().getCurrentConfid();
		String credit = App.data().getDefine("EP_CREDIT_URL_CERTIFICATES");
		pre = credit.replace("++OS++", "android");
		pre = pre.replace("++CURRENTID++", id);
		String url =
				Base64.encodeToString(pre.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("b64url", url));
		values.add(EPUtility.CreateURNValue("confid", cid));
		values.add(EPUtility.CreateURNValue("username", "++USERNAME++"));
		values.add(EPUtility.CreateURNValue("password", "++PASSWORD++"));
		return EPUtility.CreateURN("html", "post", values);
	}

    // Generic function call to generate call based on activity name and url
	public static Intent CreateIntent(Context context, String url, Bundle savedInstanceState) {
		// Maps a link to an Intent without starting it. Returns null for an empty url, an
		// unparsable URN, or a type and command with no match, so callers must check for null.
		// http links give a PDF intent when they end in .pdf and a WebActivity intent otherwise.
		// For URNs, ParseURNForTypeAndActivity fills type[0], command[0] and the value list; the
		// chain below tests type, then command, and the first match wins.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		if( url == null || url.equals("") ) {
			return null;
		} else if( EPUtility.IsHTTP(url) ) {
			// endsWith is case-sensitive, so a link ending in ".PDF" gets the web intent.
			if( url.endsWith(".pdf") ) {
				return CreatePdfIntent(context, url, false);
			}
			
			return CreateWebIntent(context, url);
		} else {
			String[] type = new String[1];
			String[] command = new String[1];
			ArrayList<String> value = new ArrayList<String>();
			
			if( EPUtility.ParseURNForTypeAndActivity(url, type, command, value) ) {
				if( type[0].equals("selector") ) {
					// Selector - used to launch from custom html page
					return CreateSelectorIntent(context, url);
				}else if( type[0].equals("issue") && command[0].equals("volissue") ) {
					//
					// Launch issue for exact volume and issue numbers
					//
					if (value.size() == 2) {
						// Both values must be decimal integers, because parseInt throws
						// NumberFormatException otherwise. Any value count other than two drops to
						// the final null.
						return CreateIssueIntent(context, Integer.parseInt(value.get(0)), Integer.parseInt(value.get(1)));
					}
				} else if( type[0].equals("selections") ) {
					//
					// Launch Selections for Selector URN
					//
			        return CreateSelectionsIntent(context, url);
				} else if( type[0].equals("agenda") && command[0].equals("schedule") ) {
					return CreateAgendaDayIntent(context, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("ondemand") ) {
					return CreateAgendaOnDemandIntent(context, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("id") ) {
					// With several ids, the agenda tab list is filtered by the URN. With one id,
					// that session's detail opens; this path needs at least one id value.
					if (value.size() > 1) {
						// more than one item
						return CreateAgendaDayIntent(context, url, savedInstanceState);
					} else {
						return CreateSessionViewIntent(context, value.get(0), savedInstanceState);
					}
				} else if( type[0].equals("agenda") && command[0].equals("track") ) {
					//
					// Main agenda page to select categories
					//
			        return CreateAgendaCategoriesIntent(context, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("filter") ) {
					//
					// Pre-filtered agenda page showing list of items
					//
					return CreateAgendaDayIntent(context, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("day") ) {
					// The day command drops the URN and leaves any "url" already in the Bundle.
					return CreateAgendaDayIntent(context, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("credit") ) {
					//
					// Category list of associated credit items
					//
			        return CreateCreditIntent(context, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("upcoming") ) {
					//
					// Shortcut to launch upcoming..
					//
					return CreateAgendaUpcomingIntent(context, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("now") ) {
					//
					// Shortcut to launch now..
					//
					return CreateAgendaNowIntent(context, savedInstanceState);
				} else if( type[0].equals("agenda") && (command[0].equals("morning") || command[0].equals("afternoon")|| command[0].equals("evening")) ) {
					//
					// Time of day filtered agenda list
					//
					return CreateAgendaDayIntent(context, url, savedInstanceState);
				} else if( type[0].equals("agenda") && (command[0].equals("venue") || 
						command[0].equals("map") || command[0].equals("location") ) ) {
					//
					// For scheduling.. 
					//
					return CreateAgendaDayIntent(context, url, savedInstanceState);
				} else if( type[0].equals("user") ) {
					//
					// User Specific Actions
					//
					if( command[0].equals("profile") ) {
						// Profile and settings pages open in WebActivity with zoom "0", loading
						// the html post URN built by the helper. Any other user command gives
						// null.
						Intent intent = CreateWebIntent(context, GetUserProfileUrn(type[0], command[0], value));
						intent.putExtra("zoom", "0");
						return intent;
					} else if( command[0].equals("settings") ) {
						Intent intent = CreateWebIntent(context, GetUserSettingsUrn(type[0], command[0], value));
						intent.putExtra("zoom", "0");
						return intent;
					}
				} else if( type[0].equals("credit") ) {
					// Credit and certificate URNs both become WebActivity intents for the post URN
					// built from their defines' templates, with zoom "0".
					Intent intent = CreateWebIntent(context, GetCreditUrn(type[0], command[0], value));
					intent.putExtra("zoom", "0");
					return intent;
				} else if( type[0].equals("certificate") ) {
					Intent intent = CreateWebIntent(context, GetCertificateUrn(type[0], command[0], value));
					intent.putExtra("zoom", "0");
					return intent;
				} else if ( type[0].equals("virtual_session") ) {
					return CreateVirtualSessionIntent(context, url, savedInstanceState);
				} else if ( type[0].equals("schedule") ) {
					return CreateScheduleIntent(context, savedInstanceState);
				} else if ( type[0].equals("maps") ) {
					return CreateMapsIntent(context, savedInstanceState);
				} else if ((type[0].equals("exhibitors")) && (command[0].equals("filter"))) {
					return CreateExhibitorListIntent(context, url, savedInstanceState);
				} else if ((type[0].equals("old_exhibitors")) && (command[0].equals("filter"))) {
					return CreateOldExhibitorListIntent(context, url);
				} else if ((type[0].equals("old_exhibitors")) && (command[0].equals(""))) {
					return CreateOldExhibitorListIntent(context, url);
				} else if ( type[0].equals("exhibitors") ) {
					// Any exhibitors command other than id opens the list. An id with one value
					// opens the detail only when the exhibitors table holds that row; otherwise an
					// error is logged and null is returned. An id with several values opens the
					// list filtered by the URN.
					if ( !command[0].equals("id") ) {
						return CreateExhibitorListIntent(context, url, savedInstanceState);
					} else if ( value.size() == 1 ) {
                        ExhibitorTable et = (ExhibitorTable) App.data().getTable("exhibitors");
                        ExhibitorData ed  = new ExhibitorData();
                        if (et.GetTableData(value.get(0), ed)) {
    						// The detail uses the id stored in the table row and an empty search
    						// term.
    						return CreateDetailIntent(context, "exhibitors", ed.GetId(), savedInstanceState, "");
                        } else {
                        	LogUtil.e(TAG, "Unable to find media item to launch: "+value.get(0));
                        }
					} else if ( value.size() > 1 ) {
						return CreateExhibitorListIntent(context, url, savedInstanceState);
					}
				} else if ( type[0].equals("members") ) {
					// A members id with one value opens SpeakerDetailActivity under table
					// "members". A members id with several values matches no inner branch and
					// gives null.
					if ( !command[0].equals("id") ) {
						return CreateMembersIntent(context, url, savedInstanceState);
					} else if ( value.size() == 1 ) {
						MemberTable mt = (MemberTable) App.data().getTable("members");
						MemberData md  = new MemberData();
						if (mt.GetTableData(value.get(0), md)) {
							return CreateSpeakerIntent(context, "members", md.GetId(), savedInstanceState);
						} else {
							LogUtil.e(TAG, "Unable to find member item to launch: "+value.get(0));
						}
					}
				} else if ( type[0].equals("speakers") ) {
					if ( !command[0].equals("id") ) {
						return CreateSpeakerListIntent(context, savedInstanceState);
					} else if ( value.size() == 1 ) {
                        SpeakerTable st = (SpeakerTable) App.data().getTable("speakers");
                        SpeakerData sd  = new SpeakerData();
                        if (st.GetTableData(value.get(0), sd)) {
    						return CreateSpeakerIntent(context, "speakers", sd.GetId(), savedInstanceState);
                        } else {
                        	LogUtil.e(TAG, "Unable to find speaker to launch: "+value.get(0));
                        }
					} else if ( value.size() > 1 ) {
						// With several speaker ids, the URN is put into the Bundle so that
						// CreateSpeakerListIntent carries it to the list.
						if( url != null && url.length() > 0 )
							savedInstanceState.putString("url", url);
						return CreateSpeakerListIntent(context, savedInstanceState);
					} else {
						LogUtil.e(TAG, "Launching speaker failed, incorrect number of parameters");
					}
				} else if( type[0].equals("settings") ) {
					// EP_ONE_SIGN_ON_ENABLED chooses which local settings page loads. Both open
					// through CreateEPWebIntentFullScreen with launchLinksExternal and nodialog
					// set.
					if( App.data().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true") ) {
						return CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:oso_settings.html", "");
					} else {
						return CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:page_settings.html", "");
					}
				} else if( type[0].equals("sharecontact") ) {
					return CreateShareContactIntent(context);
				} else if( type[0].equals("emailnotes") ) {
					return CreateEmailNotesIntent(context, savedInstanceState);
				} else if( type[0].equals("custom") ) {
					// With one value, the id and home-id forms open the home custom page, which
					// may swap customhome for customhomelite. With several values, only the
					// data-id form opens a page: ParseURNValue must split its first value into
					// type2 "view" and a uid in command2. The whole URN is passed along as data.
					if( value.size() == 1 ) {
						// uid
						if( EPUtility.ParseURN(url, "custom", "id", value) ) {
							return CreateHomeCustomIntHtmlIntent(context, value.get(0));				
						} else if( EPUtility.ParseURN(url, "custom", "home-id", value) ) {
							return CreateHomeCustomIntHtmlIntent(context, value.get(0));				
						}
					} else if( value.size() > 1 ) {
						// data based
						if( EPUtility.ParseURN(url, "custom", "data-id", value) ) {
							String[] type2 = new String[1];
							String[] command2 = new String[1];
							if( EPUtility.ParseURNValue(value.get(0), type2, command2) ) {
								if( type2[0].equals("view") ) {
									return CreateDataCustomIntHtmlIntent(context, command2[0], url);
								}
							}
						}
					}
				} else if( type[0].equals("media") ) {
					// A media id with one value opens the item only when the media table has it,
					// and CreateMediaIntent picks the viewer from the row's type, name,
					// description, URL and id. Several ids give the filtered list. Any other
					// command opens the list for the URN.
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
	                        MediaTable mt = (MediaTable) App.data().getTable("media");
	                        MediaData md  = new MediaData();
	                        if (mt.GetTableData(value.get(0), md)) {
		                        return CreateMediaIntent(context, md.GetType(), md.GetName(), md.GetDesc(), md.GetURL(), md.GetId());                        	
	                        } else {
	                        	LogUtil.e(TAG, "Unable to find media item to launch: "+value.get(0));
	                        }
						} else if( value.size() > 1 ) {
							return CreateMediaListIntent(context, url, savedInstanceState);
						} else {
							LogUtil.e(TAG, "Launching media item failed, incorrect number of parameters");
						}
					} else {
						return CreateMediaListIntent(context, url, savedInstanceState);
					}
				} else if( type[0].equals("now") ) {
					return CreateNowIntent(context, savedInstanceState);
				} else if( type[0].equals("search") ) {					
					String searchQuery = value.size() == 1 ? value.get(0) : "";
					return createSearchListIntent(context, searchQuery);
				} else if( type[0].equals("share") ) {
					return CreateShareIntent(context, url, savedInstanceState);
				} else if( type[0].equals("qr") ) {
					// The history and contact commands both open QRHistoryActivity, with contact
					// false and true. qrtrack, rawdata and new pass the URN on. Any other command
					// gives the plain scan intent.
					if ( command[0].equals("history")) {
				        return CreateQRHistoryIntent(context, savedInstanceState, false);
					} else if ( command[0].equals("contact")) {
				        return CreateQRHistoryIntent(context, savedInstanceState, true);
					} else if ( command[0].equals("qrtrack")) {
				        return CreateQRTrackIntent(context, savedInstanceState, url);
					} else if ( command[0].equals("rawdata")) {
						return CreateQRRawDataIntent(context, savedInstanceState, url);
					} else if ( command[0].equals("new")) {
				        return CreateQRWebNoHistoryIntent(context, savedInstanceState, url);
					} else {
						return CreateQRIntent(context, savedInstanceState);
					}
				} else if ( type[0].equals("contacts")) {
			        return CreateContactsIntent(context, savedInstanceState);
				} else if ( type[0].equals("contact")) {
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
		                    return CreateContactActivity(context, value.get(0));                        	
						}
					}
				} else if( type[0].equals("pdf") ) {
					return CreatePdfIntent(context, url, false);
				} else if( type[0].equals("history") ) {
					return CreateHistoryIntent(context, url, savedInstanceState);
				} else if( type[0].equals("favorites") ) {
					return CreateFavoritesIntent(context, url, savedInstanceState);
				} else if( type[0].equals("journal") ) {
					return CreateJournalIntent(context, url, savedInstanceState);
				} else if( type[0].equals("external") ) {
					// The first value becomes the intent's action, with the launcher category
					// added, so it must name an action another app answers. The launch command
					// expects at least one value.
					if( command[0].equals("launch") ) {
						// Launch external
						Intent intent = new Intent(Intent.ACTION_MAIN);
					    intent.setAction(value.get(0));
					    intent.addCategory(Intent.CATEGORY_LAUNCHER);
						return intent;
					}
				} else if( type[0].equals("login") ) {	
					// The bypass command passes "bypass" as the login page's opt extra; any other
					// command passes an empty option.
					if( command[0].equals("bypass") ) {
						return CreateEPWebIntent(context, "urn:norbera:all:webview:link:login_login.html", "", "bypass");						
					} else {
						return CreateEPWebIntent(context, "urn:norbera:all:webview:link:login_login.html", "", "");
					}	
				} else if( type[0].equals("event") ) {
					// value is cleared, then the event forms are tried in order until one parses.
					// An id or start form opens the detail only with exactly one value. An empty
					// command or nosearch opens the selection list, and find opens the finder. The
					// parent form gives a soft restart intent carrying this URN.
					value.clear();
					if( EPUtility.ParseURN(url, "event", "id", value) ) {
						if( value.size() == 1 ) {
							// Launch event detail
							return CreateEventDetailIntent(context, url);
						}
					} else if( EPUtility.ParseURN(url, "event", "start", value) ) {
						if( value.size() == 1 ) {
							// Launch event detail
							return CreateEventDetailIntent(context, url);
						}
					} else if( EPUtility.ParseURN(url, "event", "", value) ) {
						return CreateEventSelectionIntent(context, url);
					} else if( EPUtility.ParseURN(url, "event", "nosearch", value) ) {
						return CreateEventSelectionIntent(context, url);
					} else if( EPUtility.ParseURN(url, "event", "find", value) ) {
						return CreateEventFindIntent(context, url);
					} else if( EPUtility.ParseURN(url, "event", "", value) || 
							EPUtility.ParseURN(url, "event", "parent", value) ) {
						return createSoftRestartIntent(context, url, false);
					}
				} else if( type[0].equals("alert") ) {	
					// Launch from alert item
                    if( value.size() == 1 ) {
                        // The alert table is reached through the background manager's alert data.
                        // A found alert becomes BuildAlertHtml markup under the "str" extra of
                        // EPWebActivity, with no url. A missing alert, or a value count other than
                        // one, gives null.
                        AlertTable at = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().GetAlertTable();
                        AlertData ad  = new AlertData();
                        if (at.GetTableData(value.get(0), ad)) {
                    		Intent intent = new Intent(context, EPWebActivity.class);
                    		intent.putExtra("define",       true);
                    		intent.putExtra("activityName", "Web");
   						    intent.putExtra("str", BuildAlertHtml(ad.GetName(), ad.GetDesc()));	
    						return intent;
                        }
                    }
				} else if( type[0].equals("network") ) {
					return CreateNetworkIntent(context, url, savedInstanceState);
				} else if( type[0].equals("html") ) {	
					// Only post html URNs give an intent; they go to WebActivity without the zoom
					// extra that the user and credit branches add.
					if( command[0].equals("post") ) {
						return CreateWebIntent(context, url);
					}					
				} else if( type[0].equals("messaging") ) {	
					// The URN is parsed again with command id to get the user id. This branch
					// makes no login or user check, unlike LaunchURN's messaging branch.
					if( command[0].equals("id") ) {
						String userid = "";
						value.clear();
						if( EPUtility.ParseURN(url, "messaging", "id", value) ) {
							if (value.size() == 1) {
								// Check if we have userid
								userid = value.get(0);
								return CreateEPMessagingIntent(context, userid, "", "");
							}
						}
					}
				} else if( type[0].equals("mapview") ) {
					// Map view URNs keep the Bundle and get a title, and a data source for
					// location URNs, from CreateMapEPWebIntent.
					return CreateMapEPWebIntent(context, url, savedInstanceState);
				} else if( type[0].equals("add_meeting") ) {
					return CreateAddMeetingIntent(context, url);
				} else if( type[0].equals("webview") ) {
					// Every webview URN opens in EPWebActivity with the fixed error text
					// "malformed WebView URN error" and an empty option.
					return CreateEPWebIntent(context, url, "malformed WebView URN error", "");
				} else {
					// Log if we couldn't create an intent
					LogUtil.i(TAG, "Invalid URN context: "+url);
				}
			} else {
				LogUtil.i(TAG, "Invalid URN: "+url);
			}
		}
		
		// Also reached when a matched type's inner checks all fail, for example a media id whose
		// row is missing.
		return null;
	}
	
	// Generic function call to generate call based on activity name and url
	public static boolean LaunchURN(Activity activity, String url) {
		// The short forms pass a null Bundle, replaced below by a new one, and an empty search
		// term.
		return LaunchURN(activity, url, null, "");
	}

	public static boolean LaunchURN(Activity activity, String url, Bundle savedInstanceState) {
		return LaunchURN(activity, url, savedInstanceState, "");
	}

	public static boolean LaunchURN(Activity activity, String url, Bundle savedInstanceState, String searchTerm) {
		// Starts the activity for a link and returns false for an empty url, an unparsable URN or
		// an unknown type. After any matched branch it returns true, even when that branch's own
		// checks launched nothing. The exceptions return their own result: http links, exhibitor
		// detail, favorites send and add_meeting. A null url throws at equals, whereas
		// CreateIntent returns null for it.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		if( url.equals("") ) {
			return false;
		} else if( EPUtility.IsHTTP(url) ) {
			if( url.endsWith(".pdf") ) {
				return LaunchPdfActivity(activity, url);
			}
			
			// Hosts are compared ignoring case, so a link whose host differs from ROOT_DOMAIN's
			// host only in letter case still opens inside the app. If ROOT_DOMAIN has no parsable
			// host, every http link goes to LaunchExternalWebActivity.
			String rootHost = Uri.parse(App.data().getDefine("ROOT_DOMAIN")).getHost();
			if( rootHost != null && rootHost.equalsIgnoreCase(Uri.parse(url).getHost()) ) {
				return LaunchEPWebActivity(activity, url, "", "");
			} else {
				return LaunchExternalWebActivity(activity, url);
			}
		} else {
			String[] type = new String[1];
			String[] command = new String[1];
			ArrayList<String> value = new ArrayList<String>();
			
			if( EPUtility.ParseURNForTypeAndActivity(url, type, command, value) ) {
				// Same rule as in CreateIntent: two integer values are required, and parseInt
				// throws on anything else. Unlike CreateIntent, a wrong count still returns true
				// at the end.
				if( type[0].equals("issue") && command[0].equals("volissue") ) {
					//
					// Launch issue for exact volume and issue numbers
					//
					if (value.size() == 2) {
						LaunchIssueActivity(activity, Integer.parseInt(value.get(0)), Integer.parseInt(value.get(1)));
					}
				} else if( type[0].equals("selector") ) {								
					// new compact list selector
					LaunchSelector(activity, url, savedInstanceState);
				} else if( type[0].equals("selections") ) {								
					LaunchSelections(activity, url);
				} else if( type[0].equals("agenda") && command[0].equals("id") ) {		
					// Several ids open the day list filtered by the URN. A single id goes to
					// LaunchDetailActivity for the agenda table, which needs at least one id
					// value.
					if (value.size() > 1) {
						// more than one item
						LaunchAgendaDayActivity(activity, url, savedInstanceState);
					} else {
						LaunchDetailActivity(activity, "agenda", value.get(0), null, savedInstanceState);
					}
				} else if( type[0].equals("view") ) {
					String url2 = "";
					// When the first value contains "url", ParseURNValue splits it and the second
					// part is URL-decoded into url2. The pdf command opens url2, or the whole URN
					// when url2 was never set. The hybrid command opens url2 in a custom tab when
					// the package named by CUSTOM_TAB_PACKAGE_NAME is enabled, and shows a toast
					// otherwise.
					if( value.get(0).contains("url") ) {
						String[] type2 = new String[1];
						String[] command2 = new String[1];
						EPUtility.ParseURNValue(value.get(0), type2, command2);
						url2 = EPUtility.URLUnencodeStr(command2[0]);
					}

					if( command[0].equals("pdf") ) {
						LaunchPdfActivity(activity, url2 != "" ? url2 : url);
					} else if( command[0].equals("hybrid") ) {
						if( EPUtility.isApplicationEnabled("com.android.chrome") ) {
							CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
							customTabsIntent.intent.setPackage(CUSTOM_TAB_PACKAGE_NAME);
							customTabsIntent.launchUrl(activity, Uri.parse(url2));
						} else {
							Toast.makeText(activity, "Please install and/or enable Chrome!", Toast.LENGTH_SHORT).show();
						}
					}
				} else if( type[0].equals("user") ) {	
					// Profile and settings need a connection; offline, the no-internet dialog is
					// shown instead. Online, the html post URN from the helper is launched by
					// calling LaunchURN again, which lands in the html post branch further down.
					if( ConnectivityUtil.isOnline() ) {
						if( command[0].equals("profile") ) {
							LaunchURN(activity, GetUserProfileUrn(type[0], command[0], value), savedInstanceState);
						} else if( command[0].equals("settings") ) {
							LaunchURN(activity, GetUserSettingsUrn(type[0], command[0], value), savedInstanceState);
						}
					} else {
						LaunchAlertDialogNoInternet(activity);
					}
				} else if( type[0].equals("credit") ) {
					// Credit and certificate URNs recurse the same way, but without the
					// connectivity check the user branch makes.
					LaunchURN(activity, GetCreditUrn(type[0], command[0], value), savedInstanceState);
				} else if( type[0].equals("certificate") ) {
					LaunchURN(activity, GetCertificateUrn(type[0], command[0], value), savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("schedule") ) {
					LaunchAgendaDayActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("ondemand") ) {
					LaunchAgendaOnDemandActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("track") ) {
					LaunchAgendaCategoriesActivity(activity, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("day") ) {
					LaunchAgendaDayActivity(activity, "", savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("filter") ) {
					LaunchAgendaDayActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && (command[0].equals("morning") || command[0].equals("afternoon")|| command[0].equals("evening")) ) {
					LaunchAgendaDayActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && (command[0].equals("venue") || 
						command[0].equals("map") || command[0].equals("location") ) ) {
					//
					// For scheduling.. 
					//
					LaunchAgendaDayActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("credit") ) {
					LaunchCreditActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("add_sched") ) {
					// Adding and removing a session from the schedule are done by
					// SessionDetailActivity's static helpers, which receive the whole value list;
					// no activity is started here.
					SessionDetailActivity.ScheduleSessionAdd(activity,value);
				} else if( type[0].equals("agenda") && command[0].equals("rem_sched") ) {
					SessionDetailActivity.ScheduleSessionRemove(activity,value);
				} else if( type[0].equals("agenda") && command[0].equals("now") ) {
					LaunchNowAgendaActivity(activity, savedInstanceState);
				} else if( type[0].equals("agenda") && command[0].equals("upcoming") ) {
					LaunchUpcomingAgendaActivity(activity, savedInstanceState);
				} else if( type[0].equals("virtual_session") ) {
					LaunchVirtualSession(activity, url);
				} else if( type[0].equals("exhibitors") && (command[0].equals("filter") || command[0].equals("tab"))) {
					LaunchExhibitorListActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("old_exhibitors") && command[0].equals("filter") ) {
					LaunchOldExhibitorListActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("old_exhibitors") && (command[0].equals("")) ) {
					LaunchOldExhibitorListActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("schedule") ) {
					LaunchScheduleActivity(activity, savedInstanceState);
				} else if( type[0].equals("maps") ) {
					LaunchMapsActivity(activity, savedInstanceState);
				} else if( type[0].equals("mapview") ) {
					LaunchMapViewActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("overlay") ) {
					LaunchOverlayActivity(activity, url);
				} else if( type[0].equals("userprofile") ) {
					// Opens the profile of the signed-in user's own id under type "user".
					UserProfile up = App.data().getUserProfile();
					LaunchUserProfileActivity(activity, up.GetMyId(), "user");
				} else if( type[0].equals("exhibitors") ) {
					// An id with one found row opens the detail and returns that result. An id
					// with several values opens the legacy list filtered by the URN. Any other
					// command opens ExhibitorsViewActivity with no URN.
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
	                        ExhibitorTable et = (ExhibitorTable) App.data().getTable("exhibitors");
	                        ExhibitorData ed  = new ExhibitorData();
	                        if (et.GetTableData(value.get(0), ed)) {
								return LaunchDetailActivity(activity, "exhibitors", ed.GetId(), null, savedInstanceState);
	                        } else {
	                        	LogUtil.e(TAG, "Unable to find media item to launch: "+value.get(0));
	                        }
						} else if( value.size() > 1 ) {
							LaunchOldExhibitorListActivity(activity, url, savedInstanceState);
						}
					} else {
						LaunchExhibitorListActivity(activity, savedInstanceState);
					}
				} else if( type[0].equals("members") ) {
					// A members id with one value opens the members detail through
					// LaunchDetailActivity. Other counts do nothing. Any other command opens the
					// attendee list with the URN.
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
							LaunchDetailActivity(activity, "members", value.get(0), null, savedInstanceState);
						}
					} else {
						LaunchAttendeeActivity(activity, url, savedInstanceState);
					}
				} else if( type[0].equals("speakers") ) {
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
							LaunchDetailActivity(activity, "speakers", value.get(0), null, savedInstanceState);
						} else if( value.size() > 1 ) {
							LaunchSpeakerListActivity(activity, url, savedInstanceState);
						}
					} else {
						LaunchSpeakerListActivity(activity, url, savedInstanceState);
					}
				} else if( type[0].equals("settings") ) {
					if( App.data().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true") ) {
						LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:oso_settings.html", "");
					} else {
						LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:page_settings.html", "");
					}
				} else if( type[0].equals("sharecontact") ) {
					LaunchShareContactActivity(activity);
				} else if( type[0].equals("emailnotes") ) {
					LaunchEmailNotesActivity(activity);
				} else if( type[0].equals("custom") ) {
					// The id, home-id and data-id forms are tried in that order on the same value
					// list. The search term is passed to the page in each case.
					if( EPUtility.ParseURN(url, "custom", "id", value) ) {
						LaunchHomeCustomIntHtmlView(activity, value.get(0), searchTerm);
					} else if( EPUtility.ParseURN(url, "custom", "home-id", value) ) {
						LaunchHomeCustomIntHtmlView(activity, value.get(0), searchTerm);
					} else if( EPUtility.ParseURN(url, "custom", "data-id", value) ) {
						String[] type2 = new String[1];
						String[] command2 = new String[1];
						if( EPUtility.ParseURNValue(value.get(0), type2, command2) ) {
							if( type2[0].equals("view") ) {
								LaunchDataCustomIntHtmlView(activity, command2[0], url, searchTerm);
							}
						}
					}
				} else if( type[0].equals("alert") ) {	
					// Opening an alert first adds one to its clicked counter. An alert with a
					// non-empty url, unless its type is xpub, is launched as a URN, with the alert
					// name as the Bundle title. Otherwise LaunchAlertItem shows it as a media item
					// of the alert's type. A missing table or an unknown id launches nothing, and
					// true is still returned.
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
	                        AlertData ad = new AlertData();
							AlertTable at = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().GetAlertTable();
							if (at != null) {
								if (at.GetTableData(value.get(0), ad)) {
									UserProfileHelper.incrementClicked(App.data().getUserProfile(), "privt", "alert", ad.GetId());

									// Use url if exists, otherwise show text
									String alertUrl = ad.GetURL();
									String alertType = ad.GetType();
									if (alertUrl != null && alertUrl.length() > 0 && !alertType.equals("xpub")) {
										Bundle bundle = new Bundle();
										bundle.putString("title", ad.GetName());
										LaunchURN(activity, alertUrl, bundle);
									} else {
										LaunchAlertItem(activity, ad);
									}
								}
							}
						}
					}
				} else if( type[0].equals("media") ) {	
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
	                        MediaTable mt = (MediaTable) App.data().getTable("media");
	                        MediaData md = new MediaData();
	                        if (mt.GetTableData(value.get(0), md)) {
	                        
	                        	// must substitute username and confid for media items that need passed in (but don't have escaping)
	                    		final String userName = App.data().getUsername("urn:norbera:udent:oso").replace("+", "%2B").replace("@", "%40").replace(":", "%3A");
	                    		md.SetURL(md.GetURL().replace("##CONFID##", App.data().getCurrentConfid()).replace("++CONFID++", App.data().getCurrentConfid()));   
	                    		md.SetURL(md.GetURL().replace("##USERNAME##", userName).replace("++USERNAME++", userName));  

								// The Bundle is passed on so that a "title" in it can replace the
								// media name.
								LaunchMediaItem(activity, md, savedInstanceState);	        	
			                } else {
	                        	LogUtil.e(TAG, "Unable to find media item to launch: "+value.get(0));
			                }
		                } else {
							LaunchMediaListActivity(activity, url, savedInstanceState);
						}
					} else {
						LaunchMediaListActivity(activity, url, savedInstanceState);
					}
				} else if( type[0].equals("externalbrowser") ) {	
					if( command[0].equals("url") ) {
						// Launch external
						String url2 = "";
						if( value.size() > 0 ) {
							// A value containing a colon is taken as an address with a scheme.
							// Otherwise it is treated as Base64 text and decoded as UTF-8, and the
							// raw value is kept when decoding throws. With no values, url2 stays
							// empty.
							if( value.get(0).contains(":") ) {
								url2 = value.get(0);
							} else {
								try {
									byte[] data = Base64.decode(value.get(0), Base64.DEFAULT);
									url2 = new String(data, "UTF-8");
								} catch( Exception e ) {
									url2 = value.get(0);
								}
							}
						}
						// map localhost to the emulator's host address
						if( url2.contains("https://localhost:8888") ) {
							// The https form is replaced first so that its scheme turns into http;
							// the second replace then catches any remaining localhost:8888
							// occurrence with any other scheme.
							url2 = url2.replace("https://localhost:8888", "http://" + HttpConnection.EmulatorHost());
						}
						if( url2.contains("localhost:8888") ) {
							url2 = url2.replace("localhost:8888", HttpConnection.EmulatorHost());
						}
						// Hash codes are substituted after the host swap, then the address goes to
						// any ACTION_VIEW handler.
						url2 = EPUtility.ModifyURLWithHashCodes(url2, false);
						LaunchExternalWebIntent(activity, url2);
					}
				} else if( type[0].equals("now") ) {
					LaunchNowActivity(activity);
				} else if( type[0].equals("search") ) {
					launchSearchActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("share") ) {
					LaunchShareActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("qr") ) {
					// Here the history command has no branch of its own: it falls to the default,
					// opening QR history with contact false, as any unknown command does.
					if( command[0].equals("contact")) {
						LaunchQRHistoryActivity(activity, url, true);
					} else if( command[0].equals("qrtrack") ) {
						LaunchQRTrackActivity(activity, url);
					} else if ( command[0].equals("new")) {
						LaunchQRWebNoHistoryActivity(activity, url);
					} else if ( command[0].equals("rawdata")) {
						LaunchRawQRActivity(activity, savedInstanceState, url);
					} else {
						LaunchQRHistoryActivity(activity, url, false);
					}
				} else if( type[0].equals("contacts") ) {
					LaunchContactsActivity(activity, savedInstanceState);
				} else if( type[0].equals("contact") ) {
					if( command[0].equals("id") ) {
						if( value.size() == 1 ) {
							LaunchContactActivity(activity, value.get(0));
						}
					}
				} else if( type[0].equals("unittest") ) {
					LaunchUnitTestActivity(activity);
				} else if( type[0].equals("pdf") ) {
					LaunchPdfActivity(activity, url);
				} else if( type[0].equals("history") ) {
					LaunchHistoryActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("favorites") ) {
					// Builds the JSON export of all favorites, then an email URN titled with
					// EP_EMAIL_REPORT_TITLE, and launches that URN by calling LaunchURN again. The
					// export counter goes up only when that launch returns true. Every failure
					// logs and returns false, so this branch gives its own result instead of the
					// shared true.
					if( command[0].equals("send") ) {
						// email
						EmailNotes notes = new EmailNotes();
						String filelist[] = new String[1];
						String message[] = new String[1];
						if( notes.BuildAllJSON(filelist, message) ) {
							String[] urn = new String[1];
							if( notes.BuildURN("favorites", App.data().getDefine("EP_EMAIL_REPORT_TITLE"), filelist[0], urn, message, false) ) {
								if( LaunchURN(activity, urn[0]) ) {
									// if successful (not if it fails), increment exported
									UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "all", "favorites");
									return true;
								}
								LogUtil.e("FavoritesListActivity", urn[0]);
							} else {
								LogUtil.e("FavoritesListActivity", "BuildURN failed: "+filelist[0]);
							}
						} else {
							LogUtil.e("FavoritesListActivity", "BuildAllJSON failed: "+message[0]);
						}
						return false;
					} else {
						LaunchFavoritesActivity(activity, url, savedInstanceState);
					}
				} else if( type[0].equals("journal") ) {
					LaunchJournalActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("alert") ) {	
					if( value.size() == 1 ) {
                        AlertData ad = new AlertData();
                        AlertTable at = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().GetAlertTable();
                        if (at.GetTableData(value.get(0), ad)) {
                    		Intent intent = new Intent(activity, EPWebActivity.class);
                    		intent.putExtra("define",       true);
                    		intent.putExtra("activityName", "Web");
   						    intent.putExtra("str", BuildAlertHtml(ad.GetName(), ad.GetDesc()));	
   						    activity.startActivityForResult(intent, 0);
                        }
					}
				} else if( type[0].equals("urn_error") ) {
					// Shows a fixed invalid-link page built with BuildAlertHtml, titled with
					// localized string 41.
					Intent intent = new Intent(activity, EPWebActivity.class);
					intent.putExtra("define",       true);
					intent.putExtra("activityName", "Web");
					intent.putExtra("str", BuildAlertHtml(EPLocal.getString(41), "This link appears to be invalid."));
					activity.startActivityForResult(intent,0);
				} else if( type[0].equals("network") ) {
					LaunchNetworkActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("messaging") ) {	
					// Messaging requires login, and the URN must parse with command id and exactly
					// one user id. A user with an empty trimmed name, or with state "hide", gets
					// the same localized toast. Unknown users get "Invalid user id". Every case
					// returns true.
					if(!App.data().getUserProfile().IsLoggedIn()) {
		  	            Toast.makeText(activity, "You must login to access messaging", Toast.LENGTH_LONG).show();
					} else {										
						value.clear();
						UserProfile up = App.data().getUserProfile();
						if( EPUtility.ParseURN(url, "messaging", "id", value) ) {
							if (value.size() == 1) {
								// Check if we have userid
								String userid = value.get(0);
								if (!up.UserExists(userid)) {
						            Toast.makeText(activity, "Invalid user id", Toast.LENGTH_LONG).show();
								} else {
									UserData data = new UserData();
									if (up.GetUserDataFromId(userid, data)) {
										String sName  = data.GetName().trim();
										
										// check if someone is cloaked-away or in the hide lists or null
										if (sName.equals("")) {
								            Toast.makeText(activity, EPLocal.getString(283), Toast.LENGTH_LONG).show();
										} else if (data.GetState().equals("hide")) {
								            Toast.makeText(activity, EPLocal.getString(283), Toast.LENGTH_LONG).show();
										} else {
											LaunchEPMessagingActivity(activity, value.get(0));
										}
									} else {
										Toast.makeText(activity, "Invalid user id", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else if( type[0].equals("external") ) {	
					// The first value is used as the action. A missing handler is caught and
					// ignored, and the branch still returns true.
					if( command[0].equals("launch") ) {
						// Launch external
						Intent intent = new Intent(Intent.ACTION_MAIN);
					    intent.setAction(value.get(0));
					    intent.addCategory(Intent.CATEGORY_LAUNCHER);
					    try { activity.startActivity(intent); } catch (ActivityNotFoundException anfe) {}
					}		
				} else if( type[0].equals("uploads") ) {		
					LaunchUploadsActivity(activity, url, savedInstanceState);
				} else if( type[0].equals("login") ) {	
					if( command[0].equals("bypass") ) {
						LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:login_login.html", "", "bypass");
					} else {
						LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:login_login.html", "", "");
					}
				} else if( type[0].equals("event") ) {
					// Tried in the same order as in CreateIntent. Here only the parent form
					// triggers LaunchSoftRestart, which resets app data before restarting.
					value.clear();
					if( EPUtility.ParseURN(url, "event", "id", value) ) {
						if( value.size() == 1 ) {
							LaunchEventDetailActivity(activity, url);
						}
					} else if( EPUtility.ParseURN(url, "event", "start", value) ) {
						if( value.size() == 1 ) {
							LaunchEventDetailActivity(activity, url);
						}
					} else if( EPUtility.ParseURN(url, "event", "", value) ) {
						LaunchEventSelectionActivity(activity, url);
					} else if( EPUtility.ParseURN(url, "event", "nosearch", value) ) {
						LaunchEventSelectionActivity(activity, url);
					} else if( EPUtility.ParseURN(url, "event", "find", value) ) {
						LaunchEventFindActivity(activity, url);
					} else if( EPUtility.ParseURN(url, "event", "parent", value) ) {
						LaunchSoftRestart(activity, url, false);
					}
				} else if( type[0].equals("html") ) {	
					// Post html URNs open in WebActivity with zoom "0" and request code 0.
					if( command[0].equals("post") ) {
						Intent intent = CreateWebIntent(activity, url);
						intent.putExtra("zoom", "0");
						activity.startActivityForResult(intent, 0);
					}
				} else if( type[0].equals("add_meeting") ) {
					return LaunchAddMeeting(activity, url);
				} else if( type[0].equals("system") ) {
					// Softboot stores the current UTC time in seconds as the last manifest time,
					// records a positive prompt response, marks the manifest as notified, then
					// starts the splash intent with an empty URN. The casts require the calling
					// Activity to be of the cast type; any other throws ClassCastException.
					// appsettings and wifisettings open the system screens.
					if( command[0].equals("softboot") ) {
						// true soft boot
						((NorbeRaActivity)activity).SetLastTimeManifest(EPTime.GetTimeSec(EPTime.LOC_UTC));
						((NorbeRaActivity)activity).incrementManifestPromptResponse(true);
			            App.getManifestManager().setNotified();
						activity.startActivity(createSoftRestartIntent(activity, "", false));
					} else if( command[0].equals("appsettings") ) {
						LaunchAndroidDataSettings(activity);
					} else if( command[0].equals("wifisettings") ) {
						LaunchAndroidConnectivitySettings(activity);
					}
				} else if( type[0].equals("webview") ) {
					// Every webview URN (a local page) opens in EPWebActivity, as in CreateIntent.
					LaunchEPWebActivity(activity, url, "malformed WebView URN error");
				} else {
					// An unknown type is the only parsed URN that logs and returns false here.
					LogUtil.i(TAG, "Invalid URN Activity: "+url);
					return false;
				}
				
				return true;
			} else {
				LogUtil.i(TAG, "Invalid URN: "+url);
			}
		}
		
		return false;
	}
	
	/**
	 * start and stop keep the times as passed, while tsi and tei carry the same times converted to
	 * minutes by EPUtility.GetTimeInMinutesFromTime.
	 */
	public static boolean LaunchSessionsNearMeActivity(Activity activity, String day, String tsi, String tei, String loc) {
		final Intent intent = new Intent(activity, SessionNearMeListActivity.class);
		intent.putExtra("define",       true);
		intent.putExtra("activityName", "AgendaNearMe");
		intent.putExtra("loc",          loc);
		intent.putExtra("day",          day);
		intent.putExtra("start",        tsi);
		intent.putExtra("stop",         tei);
		intent.putExtra("tsi",          EPUtility.GetTimeInMinutesFromTime(tsi));
		intent.putExtra("tei",          EPUtility.GetTimeInMinutesFromTime(tei));

        activity.startActivityForResult(intent, 0);
        
		return true;
	}	
	
	// Create Now Agenda Intent
	public static Intent CreateAgendaNowIntent(Context context, Bundle savedInstanceState) {
		// A null Bundle becomes a new one. CreateIntent uses this for the agenda now command, and
		// LaunchNowAgendaActivity starts it directly.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();		
		
		final Intent intent = new Intent(context, SessionNowListActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "AgendaNow");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Launch Now Agenda Activity
	public static boolean LaunchNowAgendaActivity(Activity activity, Bundle savedInstanceState) {
        activity.startActivityForResult(CreateAgendaNowIntent(activity, savedInstanceState), 0);
        
		return true;
	}
	
	// Create Upcoming Agenda Intent
	public static Intent CreateAgendaUpcomingIntent(Context context, Bundle savedInstanceState) {
		// Same pattern as the now builder, for the upcoming sessions list.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();		
		
		final Intent intent = new Intent(context, SessionUpcomingListActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "AgendaUpcoming");
		intent.putExtras(savedInstanceState);
		
		return intent;
	}
	
	// Launch Upcoming Agenda Activity
	public static boolean LaunchUpcomingAgendaActivity(Activity activity, Bundle savedInstanceState) {		
        activity.startActivityForResult(CreateAgendaUpcomingIntent(activity, savedInstanceState), 0);

		return true;
	}

	// Call Agenda Categories activity
	public static boolean LaunchAgendaCategoriesActivity(Activity activity, Bundle savedInstanceState) {
		// Same extras as CreateAgendaCategoriesIntent, but it accepts a null Bundle and starts the
		// activity itself.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, AgendaCategoriesActivity.class);
		savedInstanceState.putBoolean("define", true);
		savedInstanceState.putString("activityName", "AgendaCategories");
		intent.putExtras(savedInstanceState);		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Agenda Day activity
	public static boolean LaunchAgendaDayActivity(Activity activity, String url, Bundle savedInstanceState) {
		// The url is always written, even when empty. The agenda day command in LaunchURN passes
		// "", which overwrites any url already in the Bundle.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, SessionTabListActivity.class);
		savedInstanceState.putString("activityName", "AgendaCategory");
		savedInstanceState.putString("url", url);
		savedInstanceState.putString("type", "");
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Agenda OnDemand activity
	public static boolean LaunchAgendaOnDemandActivity(Activity activity, String url, Bundle savedInstanceState) {
		// Same extras as CreateAgendaOnDemandIntent, including type "OnDemand", then started with
		// request code 0.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, SessionOnDemandListActivity.class);
		savedInstanceState.putString("activityName", "AgendaOnDemand");
		savedInstanceState.putString("url", url);
		savedInstanceState.putString("type", "OnDemand");
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Schedule activity
	public static boolean LaunchScheduleActivity(Activity activity, Bundle savedInstanceState) {
		// Builds the intent from the base context rather than the activity. The Bundle must be
		// non-null, and LaunchURN always supplies one.
		final Intent intent = new Intent(activity.getBaseContext(), DayScheduleActivity.class);
		savedInstanceState.putBoolean("list", true);
		savedInstanceState.putString("activityName", "Schedule");
		intent.putExtras(savedInstanceState);
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Virtual Session activity
	public static boolean LaunchVirtualSession(Activity activity, String urn) {
        activity.startActivityForResult(CreateVirtualSessionIntent(activity, urn, null), 0);
        
		return true;
	}
	
	// Create Contact intent
	public static Intent CreateContactActivity(Context context, String id) {
    	// Builds the same extras as LaunchContactActivity below without starting anything; the
    	// contact id goes under "id".
    	final Intent intent = new Intent(context, ContactActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("activityName",  "Contact");
		intent.putExtra("id",            id);
		
		return intent;
	}
	
	// Call Contact activity
	public static boolean LaunchContactActivity(Activity activity, String id) {
    	final Intent intent = new Intent(activity, ContactActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("activityName",  "Contact");
		intent.putExtra("id",            id);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Call Share Contact Info activity
	public static boolean LaunchShareContactActivity(Activity activity) {
		// Same extras as CreateShareContactIntent, started with request code 0.
		final Intent intent = new Intent(activity, ShareContactActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("activityName", "Share");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Call Email Notes activity
	public static boolean LaunchEmailNotesActivity(Activity activity) {
		// Starts email notes without a Bundle, so nothing from the caller's state is passed on.
		final Intent intent = new Intent(activity, EmailNotesActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("activityName", "EmailNotes");
		activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Call Media List activity
	public static boolean LaunchMediaListActivity(Activity activity, String url, Bundle savedInstanceState) {
		// The bare media URN is stored as an empty url, as in CreateMediaListIntent, and the
		// Bundle must be non-null. The layout title lookup runs only when the Bundle already has a
		// "title" key.
		final Intent intent = new Intent(activity, MediaListActivity.class);
		savedInstanceState.putBoolean("define",       true);
		savedInstanceState.putString("activityName",  "Media");
		savedInstanceState.putString("url", url.equals("urn:norbera:all:media::") ? "" : url);
		// set current tab's title into intent
		if (savedInstanceState.get("title") != null) {
			String item = App.data().GetDefinesLayout().GetLayoutTitleFromActivityName("Media");
			String sTitle  = item.equals("") ? EPLocal.getString(59) : item;
			intent.putExtra("title", sTitle);
		}
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	public static boolean LaunchOverlayActivity(Activity activity, String urn) {
		// Only EP_SHOW_OVERLAYS set to exactly "false" blocks overlays; any other value, empty
		// included, lets them show. The overlay is started without a result and slides in from the
		// left.
		String s = App.data().getDefine("EP_SHOW_OVERLAYS");
		if( s.equals("false") )
			return false;
		
		Intent intent = new Intent(activity, OverlayActivity.class);
		intent.putExtra("urn",     urn);
		
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        
		return true;
	}


    // Call QR History activity
	public static boolean LaunchQRHistoryActivity(Activity activity, String url, boolean isContact) {
		Intent intent = new Intent(activity, QRHistoryActivity.class);
		intent.putExtra("url",         url);
		intent.putExtra("define",      true);
		intent.putExtra("contact",     isContact);
		intent.putExtra("activityName","QR");
        activity.startActivityForResult(intent, 0);
		return true;
	}

	// For camera access and back button directly to parent activity data
	public static boolean LaunchRawQRActivity(Activity activity, Bundle savedInstanceState, String urn) {
		// The request code comes from the Bundle's requestCode entry when present, and is 0
		// otherwise, so the caller's onActivityResult can match the scan. The Bundle must be
		// non-null, and CreateQRRawDataIntent writes into it.
		final Intent intent = CreateQRRawDataIntent(activity, savedInstanceState, urn);
		int callback = 0;
		
		if( savedInstanceState.containsKey("requestCode") )
			callback = savedInstanceState.getInt("requestCode");
		
		activity.startActivityForResult(intent, callback);
        
		return true;
	}

	// Call QR Track activity
	public static boolean LaunchQRTrackActivity(Activity activity, String urn) {
		// Without login, the login page opens with the error_logintoaccess error and the method
		// still returns true. With login, a new Bundle is made for the track intent.
		if(!App.data().getUserProfile().IsLoggedIn()) {
			LaunchEPWebActivity(activity, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
			return true;
		}
		final Intent intent = CreateQRTrackIntent(activity, null, urn);
        activity.startActivityForResult(intent, 0);
		return true;
	}

	// Call QR activity, but from URN and read-once per app/page... no history, no contacts saved, etc..
	public static boolean LaunchQRWebNoHistoryActivity(Activity activity, String urn) {
		// A null Bundle is passed, so the builder makes a fresh one and no caller state travels
		// with the scan.
		final Intent intent = CreateQRWebNoHistoryIntent(activity, null, urn);
        activity.startActivityForResult(intent, 0);
		return true;
	}

	// Call QR activity
	public static boolean LaunchQRActivity(Activity activity) {
		// Builds the plain scan intent inline, with the same extras CreateQRIntent writes.
		Intent intent = new Intent(activity, QRActivity.class);
		intent.putExtra("define",         true);
		intent.putExtra("contact",        false);
		intent.putExtra("activityName",   "QR");
        activity.startActivityForResult(intent, 0);
		return true;
	}

	// Call QR receive activity
	public static boolean LaunchQRReceiveActivity(Activity activity, boolean isContact) {
		Intent intent = new Intent(activity, QRActivity.class);
		intent.putExtra("define",     true);
		intent.putExtra("contact",    isContact);
		intent.putExtra("activityName",     "QR");
		// The receive URN travels under "url", with the contact flag chosen by the caller.
		intent.putExtra("url", "urn:norbera:all:qr:type:receive");
        activity.startActivityForResult(intent, 0);
		return true;
	}
	
	// Call QR send activity
	public static boolean LaunchQRSendActivity(Activity activity) {
		Intent intent = new Intent(activity, QRSendActivity.class);
		intent.putExtra("define",     true);
		intent.putExtra("activityName",     "QRSend");
        activity.startActivityForResult(intent, 0);
		return true;
	}
			
	/**
	 * Wraps the dialog call so that it can be posted to an activity's UI thread. The activity is
	 * kept in a package-private field until run executes.
	 */
	public static class AlertNoInternetRunnable implements Runnable {
		Activity activity;
		
		public AlertNoInternetRunnable(Activity _activity) {
			activity = _activity;
		}
		
		@Override
		public void run() {
		    NorbeRaLaunchFactory.LaunchAlertDialogNoInternetUi(activity);
		}
	}
	
	public static boolean LaunchAlertDialogNoInternet(Activity activity) {
		// Can be called from any thread, because the dialog is built on the activity's UI thread.
		// Returns true as soon as the task is queued.
		activity.runOnUiThread(new AlertNoInternetRunnable(activity));
		return true;
	}
	
	public static boolean LaunchAlertDialogNoInternetUi(final Activity activity) {    	
		// create dialog view
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, App.data().GetDialogTheme());
		builder.setTitle("Not connected")
		       .setMessage("Check your internet connection and try again.")
		       .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		       });
		
		AlertDialog dialog = builder.create();
		dialog.show();
        		
		return false;
	}
	
	public static boolean LaunchPhone(Activity activity, String url) {
		// Only the first "tel:" is removed, the rest is trimmed, then "tel:" is added back. So
		// "tel: 555" and "555" both dial tel:555. ACTION_DIAL opens the dialer without placing the
		// call. Any exception, such as a missing dialer, is logged and false is returned.
		url = url.replaceFirst("tel:", "").trim();
		
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+url));
			activity.startActivity(intent);
			return true;
		} catch(Exception e) {
			LogUtil.e(TAG, "Exception: "+e.getLocalizedMessage());	
		}
		
		return false;
	}
	
	public static boolean LaunchEmail(Activity activity, String url) {
		// The leading "mailto:" is stripped the same way, and the bare address becomes the single
		// EXTRA_EMAIL entry. Subject and text are empty, so only the recipient is filled in.
		url = url.replaceFirst("mailto:", "").trim();
		
		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("plain/text");
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url });
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		    activity.startActivity(emailIntent);    
			return true;
		} catch(Exception e) {
			LogUtil.e(TAG, "Exception: "+e.getLocalizedMessage());	
		}
		
		return false;
	}
	
	public static boolean LaunchEmailActivity(Activity activity, String email, String subject, String body) {
		// -1 as callback means the chooser starts without a result.
		return LaunchEmailActivity(activity, email, subject, body, null, -1);
	}
	
	public static boolean LaunchEmailActivity(Activity activity, String email, String subject, String body, Uri attachment, int callback) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("text/html");
	    // The body is parsed with Html.fromHtml, so it is sent as styled text. An empty address
	    // adds no recipient, and a null attachment adds no stream. A callback of 0 or more starts
	    // the chooser for a result with that request code.
	    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	    if( !email.equals("") )
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
	    
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    if( attachment != null )
	    	emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
	
	    if( callback >= 0 ) {
		    activity.startActivityForResult(Intent.createChooser(emailIntent, "Share with:"), callback);
	    } else {
	    	activity.startActivity(Intent.createChooser(emailIntent, "Share with:"));    
	    }

		return true;
	}

	
	public static Intent CreateEPWebIntent(Context context, String url) {
		// Two-argument form without error or option extras, used by LaunchWebActivity for URNs.
		final Intent intent = new Intent(context, EPWebActivity.class);
	    intent.putExtra("define", true);
	    intent.putExtra("activityName", "Web");
	    intent.putExtra("url", url); 
	    
	    return intent;
	}

	public static Intent CreateMapEPWebIntent(Context context, String urn, Bundle savedInstanceState) {
		// exh_location and agenda_location URNs set a data source and a title built from the URN
		// values. Other URNs containing ":map:" get only the title. The checks run in this order,
		// so a URN containing both location words counts as exh_location.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, MapEPWeb2Activity.class);
		savedInstanceState.putString("activityName",  "Web");
		savedInstanceState.putString("url",  urn);
		
		if( urn.contains("exh_location") ) {
			savedInstanceState.putString("dataSource", "exhibitors");			
			savedInstanceState.putString("title", GetTitleFromLocationURN(urn));			
		} else if( urn.contains("agenda_location") ) {
			savedInstanceState.putString("dataSource", "agenda");
			savedInstanceState.putString("title", GetTitleFromLocationURN(urn));
		} else if (urn.contains(":map:")) {
			savedInstanceState.putString("title", GetTitleFromLocationURN(urn));
		}
		
		intent.putExtras(savedInstanceState);
		
		return intent;
	}


	public static Intent CreateEPWebIntent(Context context, String url, String error, String option) {
		// The error and option travel as "error" and "opt". The three-argument LaunchEPWebActivity
		// passes a null option.
		final Intent intent = new Intent(context, EPWebActivity.class);
	    intent.putExtra("define", true);
	    intent.putExtra("activityName", "Web");
	    intent.putExtra("url", url); 
	    intent.putExtra("error", error);
	    intent.putExtra("opt", option);
	    
	    return intent;
	}
	
	public static Intent CreateEPWebIntentFullScreen(Context context, String url, String error) {
		// Adds launchLinksExternal and nodialog on top of the normal web extras. The settings and
		// about pages use this form.
		final Intent intent = new Intent(context, EPWebActivity.class);
	    intent.putExtra("define", true);
	    intent.putExtra("activityName", "Web");
	    intent.putExtra("url", url); 
	    intent.putExtra("error", error);
	    intent.putExtra("launchLinksExternal", true);
	    intent.putExtra("nodialog", true);
	    
	    return intent;
	}

	
	public static Intent CreateWebIntent(Context context, String url) {
		// WebActivity, unlike EPWebActivity, is what CreateIntent uses for http links and post
		// URNs.
		Intent intent = new Intent(context, WebActivity.class);
	    intent.putExtra("define", true);
	    intent.putExtra("activityName", "Web");
	    intent.putExtra("url", url);
	        	    
	    return intent;
	}
	
	public static boolean LaunchMapEPWebIntent(Activity activity, String urn, Bundle savedInstanceState) {		
		// Starts the map view intent with request code 0. A null Bundle is accepted because
		// CreateMapEPWebIntent replaces it.
		Intent intent = CreateMapEPWebIntent(activity, urn, savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
		
	public static boolean LaunchEPWebActivity(Activity activity, String url, String error) {
		return LaunchEPWebActivity(activity, url, error, null);
	}
	
	public static boolean LaunchEPWebActivity(Activity activity, String url, String error, String option) {
		// Only URNs and http links are accepted, and both build the same intent. Anything else,
		// such as a mailto address, returns false without launching.
		if( EPUtility.IsURN(url) ) {
			activity.startActivityForResult(CreateEPWebIntent(activity, url, error, option), 0);
			return true;
		} else if( EPUtility.IsHTTP(url) ) {
			activity.startActivityForResult(CreateEPWebIntent(activity, url, error, option), 0);
			return true;
		}
		
		return false;
	}
	

	public static boolean LaunchWebActivity(Activity activity, String url) {
		// IsHTTP is checked first, so an http link goes to any ACTION_VIEW handler, while a URN
		// opens in EPWebActivity without error or option extras.
		if( EPUtility.IsHTTP(url)) {
			activity.startActivityForResult(CreateExternalWebIntent(url), 0);
			return true;
		} else if( EPUtility.IsURN(url)) {
			activity.startActivityForResult(CreateEPWebIntent(activity, url), 0);
			return true;
		}
		
		return false;
	}
	
	public static Intent CreateExternalWebIntent(String url) {
		// A plain ACTION_VIEW intent, so the system picks the app that handles the link's scheme.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static void LaunchExternalWebIntent(Activity activity, String url) {
		// Started without a result. With no handler, startActivity throws
		// ActivityNotFoundException to the caller.
		Intent intent = CreateExternalWebIntent(url);
		activity.startActivity(intent);
	}
	
	public final static String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
	
	/**
	 * getApplicationEnabledSetting throws IllegalArgumentException for a package that is not
	 * installed, which maps to false. The default and enabled states count as installed; the
	 * disabled states do not.
	 */
	private static boolean isAppInstalled(Activity activity, String uri) {
	    PackageManager pm = activity.getPackageManager();
	    boolean isInstalled = false;
	    try {
	    	int state = pm.getApplicationEnabledSetting(uri);

	       if( state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
	  		   state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED )	{
	    	   isInstalled = true;
	       } 
	    } catch (IllegalArgumentException e) {
	    }
	    
	    return isInstalled;
	}
	
	public static void LaunchExternalBrowser(Activity activity, String url) {
		// Direct ACTION_VIEW without a chooser, so a default browser opens with no prompt.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}	
	
	public static void LaunchExternalBrowserChooser(Activity activity, String url) {
		// Wraps the view intent in a chooser titled "Choose Browser", so the user picks the app
		// each time.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(Intent.createChooser(intent, "Choose Browser"));

	}
	
	public static boolean LaunchExternalWebActivity(Activity activity, String url) {
		// When the custom-tab package is enabled, the link opens in a custom tab tinted with
		// BANNER_COLOR, with a back-arrow close icon from the assets. Otherwise a plain
		// ACTION_VIEW starts with request code 0. Returns true even when the custom tab failed to
		// start and was only logged.
		if( isAppInstalled(activity, CUSTOM_TAB_PACKAGE_NAME) ) {
			CustomTabsIntent.Builder intentBuilder =  new CustomTabsIntent.Builder();
			intentBuilder.setToolbarColor(App.data().defines().BANNER_COLOR); 
			intentBuilder.setCloseButtonIcon(EPUtility.CreateBitmapFromAssets("images/ic_arrow_back.png"));
			CustomTabsIntent customTabsIntent = intentBuilder.build();	
			customTabsIntent.intent.setPackage(CUSTOM_TAB_PACKAGE_NAME);			
			try {				
				customTabsIntent.launchUrl(activity, Uri.parse(url));
			}
			catch (ActivityNotFoundException e) {
				LogUtil.d(TAG, "com.android.chrome set up, but activity not found... confusing!!");
				LogUtil.d(TAG, e.getLocalizedMessage());
			}
		}
		else {
			Intent intent = CreateExternalWebIntent(url);
			activity.startActivityForResult(intent, 0);
		}
		return true;
	}

    // Time block activity
	public static boolean LaunchAgendaTimeBlockActivity(Activity activity, String day, String[] categoryList, String tsi, String tei) {
		// Passes an empty title to the full overload.
		return LaunchAgendaTimeBlockActivity(activity, "", day, categoryList, tsi, tei);
	}
	
    // Time block activity
	public static boolean LaunchAgendaTimeBlockActivity(Activity activity, String title, String day, String[] categoryList, String tsi, String tei) {
		// tsi and tei are passed as given here, unlike the near-me launcher, which also converts
		// them to minutes. categoryList travels as a string array.
		final Intent intent = new Intent(activity, SessionDayTimeListActivity.class);
		intent.putExtra("define",          true);
		intent.putExtra("list",            true);
		intent.putExtra("activityName",    "AgendaDayTime");
		intent.putExtra("day",             day);
		intent.putExtra("categoryList",    categoryList);
		intent.putExtra("tsi",             tsi);
		intent.putExtra("tei",             tei);
		intent.putExtra("title",           title);
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	// Call Issue Archive activity
	public static boolean LaunchIssueActivity(Activity activity, int volume, int issue) {
		// Volume and issue travel as ints under "vol" and "issue". CreateIssueIntent builds the
		// same extras without starting.
		final Intent intent = new Intent(activity,IssueActivity.class);
		intent.putExtra("define",         true);
		intent.putExtra("activityName",  "Issue");
		intent.putExtra("vol",           volume);
		intent.putExtra("issue",         issue);
        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	// Create detail intent for the given table
	public static Intent CreateDetailIntent(Context context, String type, String tid, Bundle savedInstanceState, String searchTerm) {
		// Writes tid and table into the Bundle, then picks the class by table name. Media
		// delegates to getMediaLaunchClass, which also fills the Bundle from the media row. The
		// table must be agenda, members, exhibitors, media, speakers or user for a class to be
		// chosen.
		Class activityClass = null;
		
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		savedInstanceState.putString("tid",      tid);
		savedInstanceState.putString("table",    type);
		
		if( type.equals("agenda") ) {
			activityClass = SessionDetailActivity.class;
			savedInstanceState.putBoolean("list", true);
			savedInstanceState.putString("searchterm", searchTerm);
		} else if( type.equals("members") ) {
			activityClass = AttendeeDetailActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Attendee");
			savedInstanceState.putString("searchterm", searchTerm);
		} else if( type.equals("exhibitors") ) {
			activityClass = ExhibitorDetailActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Exhibitor");
			savedInstanceState.putString("searchterm", searchTerm);
		} else if( type.equals("media") ) {
			activityClass = getMediaLaunchClass(type, tid, savedInstanceState);
		} else if( type.equals("speakers") ) {
			activityClass = SpeakerDetailActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Speaker");
			savedInstanceState.putString("searchterm", searchTerm);
		} else if( type.equals("user") ) {
			activityClass = EPMessagingActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("userid",   tid);
			savedInstanceState.putString("activityName",  "Messaging");
		}
		
		final Intent intent = new Intent(context,activityClass);
		intent.putExtras(savedInstanceState);
		
		return intent;
	}

	/**
	 * Loads the row through the generic table interface and resolves hash codes in its URL, then
	 * chooses the viewer by the row's type. PDFs follow EP_INT_PDF_VIEWER_ANDROID. amazon and book
	 * put the domain and EP_AMAZON_BOOK_LINK_GEN_URL in front of the URL. The int/html family
	 * stores the media activity title and uid, plus the description only when it contains
	 * "<html>". An unknown type logs and returns null.
	 */
	private static Class getMediaLaunchClass(String type, String tid, Bundle savedInstanceState) {
		Class activityClass = null;
		EPTable table = App.data().getTable(type);
		MediaData data = (MediaData)table.createDataObject();
		table.GetTableData(tid, data);
		
		String ft  = data.GetType();
		String n   = data.GetName();
		String d   = data.GetDesc();
		String url = EPUtility.ModifyURLWithHashCodes(data.GetURL(), false);

		if( ft.equals("pdf") ) {
			if( App.data().getDefine("EP_INT_PDF_VIEWER_ANDROID").equals("true") ) {
				activityClass = IntPdfActivity.class;
				savedInstanceState.putString("activityName",  "IntPdfActivity");
			} else {
				activityClass = PdfActivity.class;
				savedInstanceState.putString("activityName",  "PdfActivity");	
			}
			savedInstanceState.putString("uid", tid);		
		} else if( ft.equals("alert") ) {
			activityClass = EPWebActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Web");
			savedInstanceState.putString("str", BuildAlertHtml(n, d));
		} else if( ft.equals("message") ) {
			activityClass = EPWebActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Web");
			savedInstanceState.putString("str", BuildMessageHtml(n, d));
		} else if( ft.equals("amazon") || ft.equals("book") ) {
			String str = App.data().defines().getDomain() + App.data().getDefine("EP_AMAZON_BOOK_LINK_GEN_URL");
			str += url;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Web");
			savedInstanceState.putString("url",  str);	
			activityClass = WebActivity.class;
		} else if( ft.equals("xpub") ) {
			activityClass = SlidesActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Slides");
			savedInstanceState.putString("url", url);	
			savedInstanceState.putString("uid", tid);	
		} else if( ft.equals("html") ) {
			activityClass = EPWebActivity.class;
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "Web");
			savedInstanceState.putString("url", url);	
		} else if( ft.equals("int/html") || ft.equals("cache/html") || ft.equals("int/xpub") ) {
			// Store in media table
			savedInstanceState.putString("title", App.data().defines().getActivityTitle("Media"));
			// The table key set earlier by CreateDetailIntent is overwritten with "media". int/pdf
			// below overwrites it with "mediaext".
			savedInstanceState.putString("table", "media");
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "IntHtml");
			savedInstanceState.putString("uid", tid);	
			if (d.contains("<html>")){
				savedInstanceState.putString("desc", d);
			}
			activityClass = IntHtmlViewActivity.class;
		} else if( ft.equals("int/pdf") ) {
			activityClass = IntHtmlViewActivity.class;
			// Store in mediaext table
			savedInstanceState.putString("table", "mediaext");
			savedInstanceState.putBoolean("define",       true);
			savedInstanceState.putString("activityName",  "IntHtml");
			savedInstanceState.putString("uid", tid);	
		} else {
			LogUtil.i(TAG, "No media type found to create intent: "+ft);
		}
		return activityClass;
	}

	public static boolean LaunchDetailActivity(Activity activity, String type, String tid, Bundle savedInstanceState) {
		// Both short overloads pass an empty search term. The first also passes a null id list.
		return LaunchDetailActivity(activity, type, tid, null, savedInstanceState, "");
	}
	
	public static boolean LaunchDetailActivity(Activity activity, String type, String tid, List<String> idList, Bundle savedInstanceState) {
		return LaunchDetailActivity(activity, type, tid, idList, savedInstanceState, "");
	}
	
	// Launch detail view for the given table
	public static boolean LaunchDetailActivity(Activity activity, String type, String tid, List<String> idList, Bundle savedInstanceState, String searchTerm) {
		// mediaext rows open only when the journal manager finds the issue for the row's icon and
		// returns its title, which becomes the issue label. Any miss returns false. Media rows are
		// checked for embargo. custom and customsrch become a custom id URN. Every other table
		// goes through CreateDetailIntent.
		if( type.equals("mediaext") ) {
			JournalManager jm = App.data().getJournalManager(null);
			MediaTable mt = (MediaTable) App.data().getTable("mediaext");
			MediaData data = new MediaData();
			if( mt.GetTableData(tid, data) ) {
				int[] vol = new int[1];
				int[] issue = new int[1];
			    if( jm.FindIssue(data.GetIcon(), vol, issue) ) {
			    	String[] stitle = new String[1];
			    	String[] smonth = new String[1];
			    	String[] ts = new String[1];
			    	if( jm.GetIssue(vol[0], issue[0], stitle, smonth, ts) ) {						
			    		return LaunchMediaItemWithAssociatedIds(activity, "mediaext", stitle[0], data, idList);
			    	}
			    }
			}
			return false;
		} else if( type.equals("media") ) {
			MediaData data = new MediaData();
			MediaTable table = (MediaTable) App.data().getTable(type);
			table.GetTableData(tid, data);
			// An embargo state of true blocks the launch and returns false, before any view is
			// counted.
			if (!EmbargoMgr.get().getEmbargoState(data, activity)) {
				return LaunchMediaItem(activity, data, searchTerm);
			} else {
				return false;
			}
		} else if( type.equals("custom") || type.equals("customsrch") ) {
				// The search term is passed on so that the custom page receives it as
				// "searchTerm".
				return LaunchURN(activity, "urn:norbera:all:custom:id:"+tid, null, searchTerm);
		} else {
			final Intent intent = CreateDetailIntent(activity, type, tid, savedInstanceState, searchTerm);

			activity.startActivityForResult(intent, 0);
        
			return true;
		}
	}

	public static boolean LaunchUserProfileActivity(Activity activity, String id, String type) {
		// The id goes under "userid" and the type under "table".
		final Intent intent = new Intent(activity, UserProfileActivity.class);
		intent.putExtra("define",        true);
		intent.putExtra("activityName",  "UserProfile");
		intent.putExtra("userid",        id);
		intent.putExtra("table",         type);
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	

	public static boolean LaunchDetailViewActivity(Activity activity, String tid, ArrayList<String> idList, String TABLE,boolean editable ) {
		// Exhibitors, speakers and members go to the detail launcher with no id list and a null
		// Bundle. user opens messaging with tid as the user id. Any other table returns false.
		if (TABLE.equals("exhibitors") || TABLE.equals("speakers") || TABLE.equals("members")) {
			return LaunchDetailActivity(activity, TABLE, tid, null,null);
		} else if( TABLE.equals("user") ) {
			return LaunchEPMessagingActivity(activity, tid);
		} else if( TABLE.equals("media") ) {
		    MediaTable mt = (MediaTable) App.data().getTable(TABLE);
		    MediaData  md = new MediaData();
			mt.GetTableData(tid, md);
		    return LaunchMediaItem(activity, md);
		} else if( TABLE.equals("mediaext") ) {
		    MediaTable mt = (MediaTable) App.data().getTable(TABLE);
		    MediaData  md = new MediaData();
			mt.GetTableData(tid, md);
			
			JournalManager jm = App.data().getJournalManager(null);

			int[] vol = new int[1];
			int[] issue = new int[1];
			String uid = "";
			
		    // When the journal lookup fails, the issue label stays empty and the item is still
		    // launched, whereas LaunchDetailActivity returns false in that case.
		    if( jm.FindIssue(md.GetIcon(), vol, issue) ) {
		    	String[] stitle = new String[1];
		    	String[] smonth = new String[1];
		    	String[] ts = new String[1];
		    	if( jm.GetIssue(vol[0], issue[0], stitle, smonth, ts) ) {						
		    		uid = stitle[0];
		    	}
		    }
		    
		    return LaunchMediaItemWithAssociatedIds(activity, TABLE, uid, md, idList, editable);
		} else {
			return false;
		}
	}
	
	public static boolean LaunchNotesActivity(Activity activity, String table, String type, String uid) {
		// The index defaults to "0".
		return LaunchNotesActivity(activity, table, type, uid, "0");
	}
	
	public static boolean LaunchNotesActivity(Activity activity, String table, String type, String uid, String idx) {
        final Intent intent = new Intent(activity,NotesViewActivity.class);
        intent.putExtra("define",        true);
        intent.putExtra("activityName",  "Notes");
        intent.putExtra("table", table);
        intent.putExtra("type",  type);
        intent.putExtra("uid",   uid);
        intent.putExtra("idx",   idx);
        activity.startActivityForResult(intent, 0);
        return true;
	}
	
	
	public static boolean LaunchLikeOperation(Activity activity, String urn) {
		ConnectivityUtil.isOnline();
		return false;
	}
	
	public static boolean LaunchUnLikeOperation(Activity activity, String urn) {
		ConnectivityUtil.isOnline();
		return false;
	}
	

	public static boolean LaunchMapsActivity(Activity activity, Bundle savedInstanceState) {
		// Delegates with the fixed map view URN. The Bundle must be non-null, because
		// LaunchMapViewActivity writes into it.
		LaunchMapViewActivity(activity, "urn:norbera:all:mapview::", savedInstanceState);
		return true;
	}
	
	public static boolean LaunchCreditActivity(Activity activity, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, CreditListActivity.class);
		// The URN goes under "urn" in a Bundle that may be new.
		savedInstanceState.putString("urn", url);
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
    // launches the legacy exhibitor list
	public static boolean LaunchOldExhibitorListActivity(Activity activity, String urn, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, ExhibitorListActivity.class);
		
		// An empty URN adds no url; the Bundle, new when null, is copied whole.
		if(urn.length() > 0)
			savedInstanceState.putString("url", urn);

		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	public static boolean LaunchExhibitorListActivity(Activity activity, String urn, Bundle savedInstanceState) {
		// The Bundle must be non-null. The URN is put on the intent before putExtras, so a "url"
		// already in the Bundle replaces it. An empty URN adds no url.
		final Intent intent = new Intent(activity, ExhibitorsViewActivity.class);

		savedInstanceState.putBoolean("list", true);
		savedInstanceState.putString("activityName",   "Expo");
		if(urn.length() > 0)
			intent.putExtra("url", urn);
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	public static boolean LaunchExhibitorIDListActivity(Activity activity, String urn, Bundle savedInstanceState) {
		// Legacy exhibitor list for id lists. It follows the same order as above, so a url in the
		// Bundle wins.
		final Intent intent = new Intent(activity, ExhibitorListActivity.class);

		if(urn.length() > 0)
			intent.putExtra("url", urn);
		intent.putExtras(savedInstanceState);

		activity.startActivityForResult(intent, 0);

		return true;
	}

	public static boolean LaunchExhibitorListActivity(Activity activity, Bundle savedInstanceState) {
		// Empty URN, so ExhibitorsViewActivity gets no url and shows the unfiltered list.
		return LaunchExhibitorListActivity(activity, "", savedInstanceState);
	}
	
	public static boolean LaunchMapViewActivity(Activity activity, String urn, Bundle savedInstanceState) {
		// The caller's title is read before anything changes, and a non-empty one replaces any
		// title derived from the URN at the end. A venue URN's title is the venue name found for
		// the joined URN values. The Bundle must be non-null.
		Intent intent = new Intent(activity, MapEPWeb2Activity.class);
		savedInstanceState.putString("activityName",   "MapView");
		
		String title = savedInstanceState.getString("title");

		if(urn.length() > 0) {
			savedInstanceState.putString("url", urn);
			if( urn.contains("exh_location") ) {
				savedInstanceState.putString("dataSource", "exhibitors");			
				savedInstanceState.putString("title", GetTitleFromLocationURN(urn));			
			} else if( urn.contains("agenda_location") ) {
				savedInstanceState.putString("dataSource", "agenda");
				savedInstanceState.putString("title", GetTitleFromLocationURN(urn));
			} else if (urn.contains(":map:")) {
				savedInstanceState.putString("title", GetTitleFromLocationURN(urn));
			} else if (urn.contains(":venue:")) {
				savedInstanceState.putString("title", GetVenueNameFromId(GetTitleFromLocationURN(urn)));							
			}
		} 
		
		// if we have passed in a title, use it instead
		if (title != null && title.length() > 0) {
			savedInstanceState.putString("title", title);
		}	

		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	public static boolean LaunchAttendeeActivity(Activity activity, String url, Bundle savedInstanceState) {
		// A null or empty url leaves any "url" already in the Bundle in place.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, AttendeeListActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "Members");
		if( url != null && url.length() > 0 )
			savedInstanceState.putString("url", url);	
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}

	public static boolean LaunchSpeakerListActivity(Activity activity, String url, Bundle savedInstanceState) {
		// Same rule as the attendee list: only a non-empty url overwrites the Bundle's "url".
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(activity, SpeakerListActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "Speakers");
		if( url != null && url.length() > 0 )
			savedInstanceState.putString("url", url);	
		intent.putExtras(savedInstanceState);
		
        activity.startActivityForResult(intent, 0);
        
		return true;
	}
	
	
	public static String BuildBasicHtml(String title, String desc, String iconPath) {
		// The page is built by string concatenation: viewport meta, a style block, a 60 by 45 icon
		// from iconPath, the title as a centred heading and the description as a paragraph.
		// String.valueOf turns a null title into the text "null". A null description throws at
		// replace.
		String sHtml = "";

		sHtml = sHtml + "<html><head><meta name=\"viewport\" content=\"width=device-width\" /><body text=\"000000\">";
		sHtml = sHtml + "<style type=\"text/css\">body {margin: 0; padding:0; word-wrap:break-word;} ";
		sHtml = sHtml + "p {margin:10} h1 {margin:10} </style>";
		
		// The title is HTML-escaped. The description has &lt; and &gt; turned back into '<' and
		// '>', so its markup renders. For example, "&lt;b&gt;Hi&lt;/b&gt;" shows as bold "Hi".
		sHtml = sHtml+ "<img width=\"60\" height=\"45\" src=\""+iconPath+"\"/>";
		sHtml = sHtml+ "<h1 style='color:#000; font-weight: normal; border-bottom:1px solid #CE0018; padding-bottom: 1em;text-align:center'>"+Html.escapeHtml(String.valueOf(title))+"</h1>";
		sHtml = sHtml+ "<p>"+desc.replace("&lt;","<").replace("&gt;",">")+"</p>";
		sHtml += "</body></html>";
		
		return sHtml;
	}
		
	public static String BuildAlertHtml(String title, String desc) {
		// Alerts and messages differ only in the asset image used as the icon.
		return BuildBasicHtml(title, desc, "file:///android_asset/images/bg_cell_alert_view.png");
	}
		
	public static String BuildMessageHtml(String title, String desc) {
		return BuildBasicHtml(title, desc, "file:///android_asset/images/bg_cell_info.png");
	}

	public static Intent CreateMediaIntent(Context context, String mediaType, String title, String description, String url, String uid) {
		// The short form passes bPost false, which only reaches the PDF intent.
		return CreateMediaIntent(context, mediaType, title, description, url, uid, false);
	}

	public static Intent CreateMediaIntent(Context context, String mediaType, String title, String description, String url, String uid, boolean bPost) {
		Intent intent = null;
		
		// must resolve media item before encoding
		String str = EPUtility.ModifyURLWithHashCodes(url, false);
		// some media items have localhost:8888 in them, and the emulator needs to be mapped to use 10.0.2.2 as loc
		str = str.replace("http://localhost:8888/", "http://" + HttpConnection.EmulatorHost() + "/");
		
		if( mediaType.equals("ad") ) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
		} else if( mediaType.equals("youtube") ) {		
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
        } else if ( mediaType.equals("pdf") ) {
            intent = CreatePdfIntent(context, str, bPost);
			// The uid travels alongside the PDF so the viewer can relate it to the media row.
			intent.putExtra("uid", uid);
		} else if( mediaType.equals("alert") ) {
		    intent = new Intent(context, EPWebActivity.class);
 		    intent.putExtra("define",       true);
		    intent.putExtra("activityName", "Web");
		    intent.putExtra("str", BuildAlertHtml(title, description));	            
		} else if( mediaType.equals("message") ) {
		    intent = new Intent(context, EPWebActivity.class);
 		    intent.putExtra("define",       true);
		    intent.putExtra("activityName", "Web");
		    intent.putExtra("str", BuildMessageHtml(title, description));	 	
		} else if( mediaType.equals("amazon") || mediaType.equals("book") ) {
			String sTemp = App.data().defines().getDomain() + App.data().getDefine("EP_AMAZON_BOOK_LINK_GEN_URL");
			sTemp += str; 
	    	intent = new Intent(context, WebActivity.class);
	    	intent.putExtra("define",       true);
	    	intent.putExtra("activityName", "Web");
			intent.putExtra("url", sTemp);
		} else if( mediaType.equals("xpub") ) {
            intent = new Intent(context, SlidesActivity.class);
			intent.putExtra("define",        true);
			intent.putExtra("activityName",  "Slides");
            intent.putExtra("url",           str);
            intent.putExtra("uid",           uid);
		} else if( mediaType.equals("video") ) {
			// Every ".m4v" in the address becomes ".mp4". Example: clip.m4v is sent as clip.mp4
			// with the type set to video/mp4.
			url = str.replace(".m4v", ".mp4");
			intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse(url), "video/mp4");
		} else if( mediaType.equals("html") ) {	 
			if (str.contains(".pdf")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			} else {
				intent = new Intent(context, EPWebActivity.class);
	 		    intent.putExtra("define",       true);
			    intent.putExtra("activityName", "Web");
				intent.putExtra("url", str);
			
				if( uid.length() > 0 )
					UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "media", uid);
			}
        } else if( mediaType.equals("ext/html") ) {
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
 		} else if ( mediaType.equals("int/html") || mediaType.equals("cache/html") || mediaType.equals("int/xpub") ) {
 	        	
			String sTitle = App.data().defines().getActivityTitle("Media");
			// fall back to the media activity title when no title is given
			if (title == null || title.length() <= 0){
			    title = sTitle;
			}
			// Store in media table
            intent = new Intent(context, IntHtmlViewActivity.class);
			intent.putExtra("title", title);
            intent.putExtra("table", "media");
            intent.putExtra("define", true);
	        intent.putExtra("activityName", "IntHtml");
            intent.putExtra("uid", uid);	 	            
			if (description.contains("<html>")){
				intent.putExtra("desc", description);
			}	    			
		}  else if ( mediaType.equals("int/pdf") ) {
            // Store in mediaext table
            intent = new Intent(context, IntHtmlViewActivity.class);
		    intent.putExtra("table", "mediaext");
			intent.putExtra("define", true);
            intent.putExtra("activityName", "IntHtml");
		    intent.putExtra("uid", uid);	           
		} else if (mediaType.equals("sso/html")) {
			intent = new Intent(context, SSOWebViewActivity.class);
			intent.putExtra("url", str);
		} else {
			LogUtil.i(TAG, "No media type found to create intent: "+mediaType);
		}
		
		return intent;
	}
	
	public static boolean LaunchMediaItemWithAssociatedIds(Activity activity, String table, String sIssue, MediaData mediaData, List<String> ids) {
		// Passes editable false to the full overload.
		return LaunchMediaItemWithAssociatedIds(activity, table, sIssue, mediaData, ids, false);
	}
	
	public static boolean LaunchMediaItemWithAssociatedIds(Activity activity, String table, String sIssue, MediaData mediaData, List<String> ids, boolean editable ) {
		// must check embargo state here, or all calls that even send in mediaData;
		if (EmbargoMgr.get().getEmbargoState(mediaData, activity)) {
			return false;
		} else if( mediaData.GetType().equals("xpub") ) {
			return LaunchXpubView(activity, mediaData.GetId());
		} else if( mediaData.GetType().equals("cache/html") || mediaData.GetType().equals("int/html") || mediaData.GetType().equals("int/pdf") ) {
			return LaunchIntHtmlViewWithAssociatedIds(activity, table, sIssue, mediaData.GetId(), ids, editable);
		} else if (mediaData.GetType().equals("int/xpub")){
		    return LaunchIntHtmlView(activity, table, mediaData.GetId());
		} else {
		    return LaunchMediaItem(activity, mediaData.GetType(), mediaData.GetName(), mediaData.GetDesc(), mediaData.GetURL(), mediaData.GetId());
		}
	}
	
	public static boolean LaunchMediaItem(Activity activity, String mediaType, String title, String description, String url, String uid) {				
		// The short form passes bPost false and an empty search term.
		return LaunchMediaItem(activity, mediaType, title, description, url, uid, false, "");
	}
	
	/**
	 * A view is counted before anything else, even when nothing launches afterwards. Hash codes,
	 * CURRENTID included, are resolved. Then pdf or mp4 items whose address is a URN, every ad and
	 * html item, and int/html items with a URN address go back through LaunchURN. Everything else
	 * builds a media intent, adding a non-empty search term as "searchTerm".
	 */
	public static boolean LaunchMediaItem(Activity activity, String mediaType, String title, String description, String url, String uid, boolean bPost, String term) {
		// Check before encoding
		UserProfileHelper.incrementViewed(App.data().getUserProfile(), "privt", "media", uid);

		// must resolve media item before encoding
		String str = EPUtility.ModifyURLWithHashCodesPlusID(url, false, CURRENTID);
		if( ((mediaType.equals("pdf") || mediaType.equals("mp4")) && EPUtility.IsURN(str)) || 
			mediaType.equals("ad") || mediaType.equals("html") || (mediaType.equals("int/html") && str.length() > 0 && EPUtility.IsURN(str)) ) {
			LaunchURN(activity, str);			
		} else {
			Intent intent = CreateMediaIntent(activity, mediaType, title, description, str, uid, bPost); 
			if (intent != null) {
				if (term != null && term.length() > 0) {
					intent.putExtra("searchTerm", term);
				}
				activity.startActivityForResult(intent, 0);
				return true;
			}
		} 
		return false;
	}
	
	public static boolean LaunchMediaItem(Activity activity, MediaData mediaData) {
    	// must check embargo state here, or all calls that even send in mediaData;
    	if (!EmbargoMgr.get().getEmbargoState(mediaData, activity)) {
    		// Passes an empty search term after the embargo check.
    		return LaunchMediaItem(activity, mediaData, "");
    	} else {
    		return false;
    	}
	}

	public static boolean LaunchMediaItem(Activity activity, MediaData mediaData, String term) {
    	// must check embargo state here, or all calls that even send in mediaData;
    	if (!EmbargoMgr.get().getEmbargoState(mediaData, activity)) {
    		// The embargo check runs here too, and then again inside LaunchMediaItem's nested path
    		// through its own counters, so every MediaData path is gated.
    		return LaunchMediaItem(activity, mediaData.GetType(), mediaData.GetName(), mediaData.GetDesc(), mediaData.GetURL(), mediaData.GetId(), false, term);
	    } else {
		    return false;
	    }
	}

	public static boolean LaunchMediaItem(Activity activity, MediaData mediaData, Bundle savedInstancedState) {
    	// must check embargo state here, or all calls that even send in mediaData;
    	if (!EmbargoMgr.get().getEmbargoState(mediaData, activity)) {
			String name = mediaData.GetName();
			// A present, non-empty "title" in the Bundle replaces the item's name for the launched
			// view.
			if (savedInstancedState != null) {
				if (savedInstancedState.containsKey("title")) {
					String title = savedInstancedState.getString("title");
					if (title.length() > 0) {
						name = title;
					}
				}
			}
			return LaunchMediaItem(activity, mediaData.GetType(), name, mediaData.GetDesc(), mediaData.GetURL(), mediaData.GetId());
    	} else {
		    return false;
	    }
	}

	public static boolean LaunchAlertItem(Activity activity, AlertData alertData) {
		// The alert's type, name, description, URL and id are used as if it were a media item, so
		// alert types are handled by CreateMediaIntent's branches.
		return LaunchMediaItem(activity, alertData.GetType(), alertData.GetName(), alertData.GetDesc(), alertData.GetURL(), alertData.GetId());
	}
	
	// LaunchShareActivity
	public static boolean LaunchShareActivity(Activity activity, String url, Bundle savedInstanceState) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// An optional "subject" from the Bundle becomes EXTRA_SUBJECT. The text comes from
		// ShareActivity.CreateTweetWithLink, and a chooser titled "Share:" picks the app.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("subject")) {
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, savedInstanceState.getString("subject"));
			}
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, ShareActivity.CreateTweetWithLink(url));
		sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share:"));

		return true;
	}

	// Tweet composer: hands the tweet text to the sharing apps (Twitter among them)
	public static boolean LaunchEPTweetComposerActivity(Activity activity, String tweetText) {
		// Sends the text as plain text through a chooser titled "Tweet:", so any app that accepts
		// text can take it.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
		sendIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(sendIntent, "Tweet:"));
		return true;
	}

	// Call Now activity
	public static boolean LaunchNowActivity(Activity activity) {
		// Same activity and activityName as CreateNowIntent, but without merging a Bundle.
		Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra("define",      true);
		intent.putExtra("activityName",   "Now");
		activity.startActivityForResult(intent, 0);
		return true;
	}
	
	// Call Search activity
	public static boolean launchSearchActivity(Activity activity, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// The URN goes under "url", and the Bundle, new when null, is copied into the intent.
		final Intent intent = new Intent(activity, SearchListActivity.class);
		savedInstanceState.putString("url", url);
		intent.putExtras(savedInstanceState);
		
	    activity.startActivityForResult(intent, 0);
		
        return true;
	}
	
	// Call Contact List
	public static boolean LaunchContactsActivity(Activity activity, Bundle savedInstanceState) {
		// Same extras as CreateContactsIntent, started with request code 0.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		Intent intent = new Intent(activity, ContactListActivity.class);
		savedInstanceState.putBoolean("define", true);
		savedInstanceState.putString("activityName", "Contacts");
		intent.putExtras(savedInstanceState);
		
		activity.startActivityForResult(intent, 0);
		
		return true;
	}
	
	// Unit Test List
	public static boolean LaunchUnitTestActivity(Activity activity) {
		// Starts the unit test list with define and activityName "UnitTest".
		Intent intent = new Intent(activity, UnitTestActivity.class);
		intent.putExtra("define", true);
		intent.putExtra("activityName", "UnitTest");
		activity.startActivityForResult(intent, 0);
		
		return true;
	}
	
	
	// Create PDF Intent
	public static Intent CreatePdfIntent(Context context, String url, boolean bPost) {
		// EP_INT_PDF_VIEWER_ANDROID chooses the in-app viewer or PdfActivity. http addresses go
		// under "url" and everything else under "urn", so the viewer can tell a link from a URN.
		Intent intent = null;
		if( App.data().getDefine("EP_INT_PDF_VIEWER_ANDROID").equals("true") ) {
			intent = new Intent(context, IntPdfActivity.class);
			intent.putExtra("activityName", "IntPdfActivity");
		} else {
			intent = new Intent(context, PdfActivity.class);
			intent.putExtra("activityName", "PdfActivity");
		}
		intent.putExtra("define", true);
		intent.putExtra("bPost", bPost);
		
		if( EPUtility.IsHTTP(url)) {
			intent.putExtra("url",  url);	
		} else {
			intent.putExtra("urn",  url);			
		}

		return intent;
	}
	
	// Call PDF Activity
	public static boolean LaunchPdfActivity(Activity activity, String url) {
		// Always passes bPost false.
		activity.startActivityForResult(CreatePdfIntent(activity, url, false), 0);
		
		return true;
	}
	
	// Create History Activity
	public static Intent CreateHistoryIntent(Context context, String url, Bundle savedInstanceState) {
		// The history, favorites, network and journal builders share one rule: http links go under
		// "url" and URNs under "urn" in a Bundle that is new when null.
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, HistoryListActivity.class);
		savedInstanceState.putString("activityName", "HistoryActivity");
		
		if( EPUtility.IsHTTP(url) ) {
			savedInstanceState.putString("url", url);
		} else {
			savedInstanceState.putString("urn", url);	
		}
		
		intent.putExtras(savedInstanceState);
		return intent;
	}	
	
	// Create Favorites Activity
	public static Intent CreateFavoritesIntent(Context context, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, FavoriteListActivity.class);
		savedInstanceState.putBoolean("define", true);
		savedInstanceState.putString("activityName", "FavoritesActivity");
		
		if( EPUtility.IsHTTP(url) ) {
			savedInstanceState.putString("url", url);
		} else {
			savedInstanceState.putString("urn", url);	
		}

		intent.putExtras(savedInstanceState);
		return intent;
	}	
	

	// Create Network Activity
	public static Intent CreateNetworkIntent(Context context, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// Sets define true and activityName "NetworkActivity" before the url or urn is stored.
		final Intent intent = new Intent(context, NetworkActivity.class);
		savedInstanceState.putString("activityName", "NetworkActivity");
		savedInstanceState.putBoolean("define", true);
		
		if( EPUtility.IsHTTP(url) ) {
			savedInstanceState.putString("url", url);
		} else {
			savedInstanceState.putString("urn", url);	
		}

		intent.putExtras(savedInstanceState);
		return intent;
	}	
	
	// Create Uploads Activity
	public static Intent CreateUploadsIntent(Context context, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		// The url is not stored; only define and activityName are written into the Bundle.
		final Intent intent = new Intent(context, UploadsActivity.class);
		savedInstanceState.putString("activityName", "UploadsActivity");
		savedInstanceState.putBoolean("define",      true);

		intent.putExtras(savedInstanceState);
		
		return intent;
	}	
	
	// LaunchHistoryActivity
	public static boolean LaunchHistoryActivity(Activity activity, String url, Bundle savedInstanceState) {
		// A null Bundle is replaced before the builder runs, which then cannot replace it again.
		activity.startActivityForResult(CreateHistoryIntent(activity, url, (savedInstanceState == null) ? new Bundle() : savedInstanceState), 0);
		return true;
	}	
	
	// LaunchFavoritesActivity
	public static boolean LaunchFavoritesActivity(Activity activity, String url, Bundle savedInstanceState) {
		activity.startActivityForResult(CreateFavoritesIntent(activity, url, (savedInstanceState == null) ? new Bundle() : savedInstanceState), 0);
		return true;
	}	
	
	
	
	// Create Issue list activity
	public static Intent CreateIssueIntent(Context context, int volume, int issue) {
		// Carries the volume and issue as ints, the form CreateIntent returns for volume and issue
		// URNs.
		final Intent intent = new Intent(context, IssueActivity.class);
		intent.putExtra("define",         true);
		intent.putExtra("activityName",  "Issue");
		intent.putExtra("vol",           volume);
		intent.putExtra("issue",         issue);
        
		return intent;
	}	
	
	/**
	 * Stores define and activityName "JournalActivity", with the link under url or urn by the same
	 * http test.
	 */
	public static Intent CreateJournalIntent(Context context, String url, Bundle savedInstanceState) {
		if(savedInstanceState == null)
			savedInstanceState = new Bundle();
		
		final Intent intent = new Intent(context, JournalActivity.class);
		savedInstanceState.putBoolean("define",      true);
		savedInstanceState.putString("activityName", "JournalActivity");
		
		if( EPUtility.IsHTTP(url) ) {
			savedInstanceState.putString("url", url);
		} else {
			savedInstanceState.putString("urn", url);
		}

		intent.putExtras(savedInstanceState);
		return intent;
	}	
	
	// LaunchJournalActivity
	public static boolean LaunchJournalActivity(Activity activity, String url, Bundle savedInstanceState) {
		activity.startActivityForResult(CreateJournalIntent(activity, url, (savedInstanceState == null) ? new Bundle() : savedInstanceState), 0);
		return true;
	}	
	
	// LaunchNetworkActivity
	public static boolean LaunchNetworkActivity(Activity activity, String url, Bundle savedInstanceState) {
		activity.startActivityForResult(CreateNetworkIntent(activity, url, (savedInstanceState == null) ? new Bundle() : savedInstanceState), 0);
		return true;
	}	
	
	// LaunchUploadsActivity
	public static boolean LaunchUploadsActivity(Activity activity, String url, Bundle savedInstanceState) {
		activity.startActivityForResult(CreateUploadsIntent(activity, url, (savedInstanceState == null) ? new Bundle() : savedInstanceState), 0);
		return true;
	}	
	
	
	/**
	 * True for any media URN with exactly one value, whatever the command. uid[0] receives that
	 * value and is left untouched when false is returned.
	 */
	public static boolean URN_IsMedia(String urn, String[] uid) {
		String[] type    = new String[1];
		String[] command = new String[1];
		ArrayList<String> value = new ArrayList<String>();
		
		if( EPUtility.ParseURNForTypeAndActivity(urn, type, command, value) ) {
			if( type[0].equals("media") && value.size() == 1 ) {
				uid[0] = value.get(0);
				return true;
			}
		}
		
		return false;
	}
	public static String RetrieveValueFromURN (String urn) {
		// The parse result is ignored, so an unparsable URN reaches the size check with an empty
		// list and returns "". Only session, media, IntHtml and custom URNs with command title and
		// one id give a title. Example: a session title URN with one id returns that agenda row's
		// title. IntHtml reads the media table too.
		ArrayList<String> value = new ArrayList<String>();
		String[] type    = new String[1];
		String[] command = new String[1];
		EPUtility.ParseURNForTypeAndActivity(urn, type, command, value);
		
		if( value.size() == 1 ) {
			if( type[0].equals("session")) {
				AgendaTable at = (AgendaTable) App.data().getTable("agenda");
				
				if( command[0].equals("title") ) {
					AgendaData ad = new AgendaData();
					if (at.GetTableData(value.get(0), ad)) {
						return ad.GetTitle();
					}
				}
			} else if( type[0].equals("media") || type[0].equals("IntHtml") ) {
				MediaTable mt = (MediaTable) App.data().getTable("media");
				
				if( command[0].equals("title") ) {
					MediaData md = new MediaData();
					if (mt.GetTableData(value.get(0), md)) {
						return md.GetName();
					}
				}
			} else if( type[0].equals("custom") ) {
				MediaTable mt = (MediaTable) App.data().getTable("custom");
				
				if( command[0].equals("title") ) {
					MediaData md = new MediaData();
					if (mt.GetTableData(value.get(0), md)) {
						return md.GetName();
					}
				}
			}
		}
		return "";
	}
	
	
	/**
	 * The ids are copied into a new ArrayList because putExtra accepts an ArrayList as
	 * Serializable but not a List. The last argument, which LaunchMediaItemWithAssociatedIds fills
	 * with its editable flag, is stored as bPost. Exceptions, including one from a null id list,
	 * are logged and swallowed, and true is returned either way.
	 */
	public static boolean LaunchIntHtmlViewWithAssociatedIds(Activity activity, String table, String title, String uid, List<String> ids, boolean bPost) {
    	try{
    		final Intent intent = new Intent(activity, IntHtmlViewActivity.class);
    		intent.putExtra("define",        true);
    		intent.putExtra("activityName",  "IntHtml");
    		intent.putExtra("table",         table);
    		intent.putExtra("title",         title);
            intent.putExtra("uid",           uid);
            intent.putExtra("idList",        new ArrayList<String>(ids));
            intent.putExtra("bPost",         bPost);

            activity.startActivityForResult(intent, 0);
    	} catch(Exception e){
    		LogUtil.e("Exception:", e.getLocalizedMessage());
    	}
        
		return true;
	}
	
	/**
	 * No title or id list is sent; exceptions are logged and true is returned.
	 */
	public static boolean LaunchIntHtmlView(Activity activity, String table, String uid) {
    	try{
    		final Intent intent = new Intent(activity, IntHtmlViewActivity.class);
            intent.putExtra("table", table);
            intent.putExtra("define", true);                
	        intent.putExtra("activityName", "IntHtml");
            intent.putExtra("uid", uid);
            activity.startActivityForResult(intent, 0);
    	} catch(Exception e){
    		LogUtil.e("Exception:", e.getLocalizedMessage());
    	}
        
		return true;
	}
	
	public static String CreateGroupChatURN(String table, String tid) {
		// Builds a custom data-id URN whose first value pairs view with groupchat, followed by the
		// table and the tid. LaunchURN's custom branch opens it as a data page.
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("view", "groupchat"));
		values.add(EPUtility.CreateURNValue("TABLE", table));
		values.add(EPUtility.CreateURNValue("EPTID", tid));
		return EPUtility.CreateURN("custom", "data-id", values);
	}
	
	public static String CreateChatDashboardURN() {
		// A fixed custom id URN for the chat dashboard page.
		return "urn:norbera:all:custom:id:chatdashboard";
	}
	
	public static boolean LaunchGroupChat(Activity activity, String table, String tid) {		
		// Offline, the no-internet dialog is shown and false returned without building the URN.
		if( !ConnectivityUtil.isOnline() ) {
			LaunchAlertDialogNoInternet(activity);
			return false;
		}

		return LaunchURN(activity, CreateGroupChatURN(table, tid));
	}
	
	public static String CreatePrivateMessagingURN(String uid, String fname_, String lname_) {
		// Names are Base64 encoded from UTF-8, and the newline characters that Base64.DEFAULT
		// inserts are removed, so each name stays one unbroken value inside the URN.
		String fname = Base64.encodeToString(fname_.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n","");
		String lname = Base64.encodeToString(lname_.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).replaceAll("\n","");
		
		ArrayList<String> values = new ArrayList<String>();
		values.add(EPUtility.CreateURNValue("view", "privatechat"));
		values.add(EPUtility.CreateURNValue("USERID", uid));
		values.add(EPUtility.CreateURNValue("FIRST", fname));
		values.add(EPUtility.CreateURNValue("LAST", lname));
		return EPUtility.CreateURN("custom", "data-id", values);
	}
	
	public static boolean LaunchPrivateMessaging(Activity activity, String uid, String fname, String lname) {
    	// Same offline gate as LaunchGroupChat.
    	if( !ConnectivityUtil.isOnline() ) {	
			LaunchAlertDialogNoInternet(activity);
			return false;
		}

		return LaunchURN(activity, CreatePrivateMessagingURN(uid, fname, lname));
	}
	
	public static boolean LaunchCustomIntHtmlView(Activity activity, String uid, String term) {
    	try{
    		// Opens a custom page with the search term under "searchTerm". Exceptions are logged
    		// and true is returned.
    		final Intent intent = new Intent(activity, CustomIntHtmlViewActivity.class);
    		intent.putExtra("define",        true);
    		intent.putExtra("activityName",  "IntHtml");
    		intent.putExtra("table",         "custom");
    		intent.putExtra("uid",           uid);
    		intent.putExtra("searchTerm",    term);
            activity.startActivityForResult(intent, 0);
	    } catch(Exception e){
	    	LogUtil.e("Exception:", e.getLocalizedMessage());
	    }
        
		return true;
	}
	
	public static boolean LaunchDataCustomIntHtmlView(Activity activity, String uid, String data, String term) {
    	try{
    		// Like LaunchCustomIntHtmlView, but the whole URN travels under "data" for the page to
    		// read.
    		final Intent intent = new Intent(activity, CustomIntHtmlViewActivity.class);
    		intent.putExtra("define",        true);
    		intent.putExtra("activityName",  "IntHtml");
    		intent.putExtra("table",         "custom");
    		intent.putExtra("uid",         uid);
    		intent.putExtra("data",        data);
    		intent.putExtra("searchTerm",   term);
            activity.startActivityForResult(intent, 0);
	    } catch(Exception e){
	    	LogUtil.e("Exception:", e.getLocalizedMessage());
	    }
        
		return true;
	}
	
	public static boolean LaunchHomeCustomIntHtmlView(Activity activity, String uid, String term) {
    	try{
    		final Intent intent = new Intent(activity, HomeCustomIntHtmlViewActivity.class);
    		intent.putExtra("define",        true);
    		intent.putExtra("activityName",  "IntHtml");
    		intent.putExtra("table",         "custom");
    		// Only "customhome" is swapped, for "customhomelite" when ShouldUseCustomLite is true.
    		// This matches CreateHomeCustomIntHtmlIntent but adds the search term.
    		if(uid.equals("customhome")) {
        		// see if we should use custom lite instead
        		if(App.data().ShouldUseCustomLite())
        			intent.putExtra("uid",         "customhomelite");
        		else
        			intent.putExtra("uid",         "customhome");
    		} else {
    			intent.putExtra("uid",         uid);
    		}
    		intent.putExtra("searchTerm",    term);

            activity.startActivityForResult(intent, 0);
	    } catch(Exception e){
	    	LogUtil.e("Exception:", e.getLocalizedMessage());
	    }
        
		return true;
	}
	
	// GetTitleFromLocationURN
	public static String GetTitleFromLocationURN(String urn) {
		// Joins every URN value with commas and passes the result to EPUtility.TruncateString with
		// length 16. An unparsable URN gives the truncation of an empty string. Example: values
		// [Hall A, Booth 12] join to "Hall A,Booth 12", which is 15 characters.
		String[] type    = new String[1];
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		String title = "";
		
		if( EPUtility.ParseURNForTypeAndActivity(urn, type, command, values) ) {
			for( int i=0; i<values.size(); i++ ) {
				if( i > 0 )
					title+=",";
				title+=values.get(i);
			}
		}

		return EPUtility.TruncateString(title, 16, true);
	}
	
	// GetVenueNameFromId
	public static String GetVenueNameFromId(String id) {
		// The venues table is cast without a null check, so it must be loaded before this is
		// called.
		VenuesTable vt = (VenuesTable) App.data().getTable("venues");		
		return vt.GetVenueNameFromId(id);
	}
	
	////////////////////////////////
	// These are device functions
	////////////////////////////////
	public static boolean IsPdfCapable(Activity activity) {
		// Asks the package manager for activities that handle ACTION_VIEW of application/pdf with
		// the default category. True when at least one exists.
		PackageManager packageManager = activity.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;//is ok
	}

	public static boolean IsAmazonDevice() {
		// return true if app running on kindle fire
		return Build.MANUFACTURER.equals("Amazon");			
	}
	
	public static void LaunchMarketplace(final Activity factivity, final String termName, final String termApk) { 
		// The message ends with a store name chosen by IsAmazonDevice. Ok opens a market details
		// link for termApk, and the negative button, labelled with localized string 13, dismisses.
		// setCancelable(false) keeps back presses and outside taps from closing the dialog.
		AlertDialog.Builder build = new AlertDialog.Builder(factivity, App.data().GetDialogTheme());

		String message = "No installed application can complete this task. "+termName+" is the recommended application. Click Ok to be directed to the ";
		if (IsAmazonDevice()) {			
			message = message+"Kindle App store.";
		} else {
			message = message+"Google Play store.";	
		}

		final String path = "market://details?id="+termApk;
		build.setMessage(message).setCancelable(false)
		    .setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
			       	@Override
			       	public void onClick(DialogInterface dialog, int id) {
			       		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
			       		factivity.startActivity(browserIntent);      		
			       	}
			})
			.setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		    });
		
		AlertDialog alert = build.create();
		alert.show();
	}
	
	public static void RateApp(Activity activity, String message) {
		
		if( EPUtility.isEmulator() ) {
			AlertDialog alertDialog = new AlertDialog.Builder(activity, App.data().GetDialogTheme()).create();
			alertDialog.setMessage("Not available in emulator");
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			String path = App.data().getDefine("ANDROID_DL_LINK");
			int idx = path.indexOf("id=");

			if( idx == -1 ) {
				AlertDialog alertDialog = new AlertDialog.Builder(activity, App.data().GetDialogTheme()).create();
				alertDialog.setMessage("Android download link not valid");
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();					
			} else {
				path = "market://details?"+path.substring(idx);	    		
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
				activity.startActivity(browserIntent);
			}
		}
	}
	
	public static void UpdateApp(Activity activity, String path) {

		// On an emulator only a notice dialog is shown. Otherwise the path is opened as given with
		// ACTION_VIEW.
		if( EPUtility.isEmulator() ) {
			AlertDialog alertDialog = new AlertDialog.Builder(activity, App.data().GetDialogTheme()).create();
			alertDialog.setMessage("Not available in emulator");
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
			activity.startActivity(browserIntent);
		}
	}
	
	
	public static void LaunchMainTabsActivity(final Activity activity, String urn) {
    	// A null urn adds no extra. The tabs screen fades in, and the caller is finished only when
    	// it is the splash activity, so the splash drops out of the back stack.
    	Intent intentMain = new Intent(activity, MainTabsActivity.class);
    	if( urn != null ) {
    		intentMain.putExtra("urn", urn);
    	}
		intentMain.putExtra("activityName",  "NorbeRaMain");
		activity.startActivity(intentMain);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		if( activity instanceof SplashActivity )
			activity.finish();
	}
	
	public static Intent createSoftRestartIntent(Context context, String urn, boolean homeOnly) {
		// CLEAR_TOP with NEW_TASK brings the splash to the top and removes the activities above it
		// in its task. homeOnly adds NO_HISTORY, so the splash does not stay in the back stack. An
		// empty or null urn adds no extra.
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("activityName", "SplashActivity");
		intent.putExtra("softRestart",   true);
		if( urn != null && urn.length() > 0 )
			intent.putExtra("urn", urn);	
		
		if( homeOnly ) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
							Intent.FLAG_ACTIVITY_NEW_TASK);			
		}	
		
		return intent;
	}
	
	public static void LaunchSoftRestart(final Activity activity, String urn, boolean homeOnly) {
		// Clears both event-inactive flags, drops the alert database data and calls
		// App.data().exit() before starting the splash. The splash therefore comes up after app
		// data has been reset.
		Intent intent = createSoftRestartIntent(activity, urn, homeOnly);
		
		// Clear event inactive state
		App.data().setEventInactive( false );
        App.data().setShowingEventInactive( false );
        App.data().getBackgroundMgr().getAlertDataManager().nullifyAlertDbData();
        App.data().exit();
        
		activity.startActivity(intent);   				
	}
	
	// Build intent from layout xml
	public static Intent CreateLayoutIntent(final Activity activity, String activityName) {
		// Looks the name up in the manifest activity list. May return null when the name, or its
		// base activity, is missing.
		Intent intent = new Intent();
		return BuildIntent(activityName, App.getManifest().getActivityXml().GetActivityList(), intent, activity);
	}
	
	public static Intent CreateLayoutIntent(final Activity activity, int idx) {
		// Reads activity, label and url from the layout row at idx, and stores the index as
		// "tab_index". A LaunchURN row needs a non-empty URN that passes both validity checks;
		// otherwise a toast shows and null is returned. BuildIntent makes the intent, and the tab
		// label becomes its title.
		Intent intent = new Intent();
		intent.putExtra("tab_index", idx);
		
		LayoutTable lt = (LayoutTable) App.data().getTable("layout");
		LayoutData ld  = lt.GetItem(idx);
		
		String acl = ld.Get("activity");
		String tab = ld.Get("label");
		String url = ld.Get("url");

		String[] type    = new String[1];
		String[] command = new String[1];
		ArrayList<String> value = new ArrayList<String>();
		
		// An empty URN on a LaunchURN row gets its own message before the validity checks. A null
		// url skips this test and the next.
		if( url != null && url.equals("") && acl.equals("LaunchURN")) {
			Toast.makeText(activity, "Invalid urn, cannot be blank.", Toast.LENGTH_LONG).show();
			return null;
		} else if( acl != null && acl.equals("LaunchURN") ) {
			if( !EPUtility.isUrnIdValid(url) ) {
				Toast.makeText(activity, "Invalid urn id number.", Toast.LENGTH_LONG).show();
				return null;
			} else if( !EPUtility.ParseURNForTypeAndActivity(url, type, command, value) ) {
				Toast.makeText(activity, "Invalid urn id number.", Toast.LENGTH_LONG).show();
				return null;
			}			
		}
		
		Intent intentReturn = null;
		if( url == null || url.equals("") ) {
			intentReturn = BuildIntent(tab, acl, intent, activity, url);
			intentReturn.putExtra("title", tab);	
		} else {
			intentReturn = BuildIntent(tab, acl, intent, activity, url);	
			
			// A media id URN whose row is youtube is replaced by a URNActivity intent that
			// launches the URN. For any found media row, url becomes the row's resolved address.
			if( url.startsWith("urn:norbera:all:media:") ) {
				//
				// check if we have a link to a youtube, and if so, launch as a URN vs. a HTML target
				//
				String[] type2    = new String[1];
				String[] command2 = new String[1];
				ArrayList<String> value2 = new ArrayList<String>();
				if( EPUtility.ParseURNForTypeAndActivity(url, type2, command2, value2) && 
					type2[0].equals("media") && command2[0].equals("id") && value2.size() == 1 ) {
					MediaTable mt = (MediaTable) App.data().getTable("media");
					MediaData  md = new MediaData();
					if( mt.GetTableData( value2.get(0), md ) ) {
						if( md.GetType().equals("youtube") ) {
							intentReturn = CreateLaunchUrnIntent(activity, url);
						}
						url = EPUtility.ModifyURLWithHashCodes(md.GetURL(), false);
					}
				}
			}
			
			intentReturn.putExtra("title", tab);
			// getExtras is non-null here because title was just put. url is added only when the
			// builder set none, and for media rows it is the resolved media address rather than
			// the URN.
			if( !intentReturn.getExtras().containsKey("url") ) {
				intentReturn.putExtra("url", url);
			}
		}
		
		return intentReturn;
	}

	/**
	 * Looks the tab label up in the activity list. When that entry names a base activity in its
	 * activity attribute, the base entry's name chooses the class and is stored as
	 * baseActivityName. A base name that cannot be found returns null. A label with no entry logs
	 * and returns null.
	 */
	private static Intent BuildIntent(String tabLabel, DefinesActivityList activityList, Intent intent, Activity activity) {
		LogUtil.i(TAG, "Create activity: "+tabLabel);
	
		// add tab label to intent as activityName string so we can retrieve it on tab's activity deep linking. 
		intent.putExtra("activityName", tabLabel);
		intent.putExtra("define", true);
		
		// Search based on tab label, which is always set. 
		Intent intentReturn = null;
		DefinesActivity tabActivity = activityList.GetActivity(tabLabel, activity);
		if( tabActivity != null ) {
			String baseAcl = tabActivity.GetAttr("activity");
			if( baseAcl != null && !baseAcl.equals("") ) {
				LogUtil.i(TAG, "Base Activity Exists: "+baseAcl);
				DefinesActivity baseActivity = activityList.GetActivity(baseAcl, activity);
				if( baseActivity != null ) {
					intent.putExtra("baseActivityName", baseActivity.GetName());
					LogUtil.i(TAG, "Creating Intent: "+baseActivity.GetName());
					intentReturn = SetIntentClassName(intent, baseActivity.GetName(), tabActivity, activity);
				} else {
					LogUtil.e(TAG, "Unable to create base activity: "+baseAcl);
					return null;
				}
			} else {
				intentReturn = SetIntentClassName(intent, tabLabel, tabActivity, activity);
			}
		} else {
			LogUtil.e(TAG, "Unable to create activity: "+tabLabel);
			return null;
		}
		
		return intentReturn;
	}
	
	/**
	 * CreateIntent on the url is tried first, and a non-null result is returned as is. The name,
	 * activityName and define extras just set stay on the other intent and are not used. Only when
	 * CreateIntent gives null does the activity list lookup run.
	 */
	private static Intent BuildIntent(String tabLabel, String activity_, Intent intent, Activity activity, String url) {
		LogUtil.i(TAG, "Create activity: "+activity_);
		
		// PUT TAB LABEL FOR ACTION BAR TAB TITLE
		intent.putExtra("name", tabLabel);
		// ADD activity to intent as activityName string so we can retrieve it on tab's activity deep linking. 
		intent.putExtra("activityName", activity_);
		intent.putExtra("define", true);
		
		// check if we can build intent directly, otherwise default to activity lookup
		Intent rv = CreateIntent(activity, url, null);
		if( rv != null ) {
			return rv;
		}
		
		// Search based on tab label, which is always set. 
		Intent intentReturn = null;
		DefinesActivityList activityList = App.getManifest().getActivityXml().GetActivityList();
		DefinesActivity tabActivity = activityList.GetActivity(activity_, activity);
		// A name missing from the list still gets a class through SetIntentClassName, except
		// ExternalAppURL, which becomes a plain ACTION_VIEW of the url. A null tab label returns
		// null at once.
		if( tabActivity == null ) {
			if( tabLabel != null ) {
				if( activity_.equals("ExternalAppURL") ) {
					// external app URLs are opened with a plain view intent
		            intent.setAction(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(url));
		            return intent;
				}
				intentReturn = SetIntentClassName(intent, activity_, tabActivity, activity);
				if( intentReturn != null ) {
					LogUtil.w(TAG, "Unable to create activity from activityList, defaulting to SetIntentClassName : "+activity_);
					return intentReturn;
				} else {
					LogUtil.w(TAG, "Unable to create activity from activityList, defaulting to SetIntentClassName : "+activity_);
				}
			}
			return null;
		} 

		String baseAcl = tabActivity.GetAttr("activity");
		// As in the list-based BuildIntent, a base activity entry chooses the class, and a base
		// name that cannot be found returns null.
		if( baseAcl != null && !baseAcl.equals("") ) {
			LogUtil.i(TAG, "Base Activity Exists: "+baseAcl);
			DefinesActivity baseActivity = activityList.GetActivity(baseAcl, activity);
			if( baseActivity != null ) {
				intent.putExtra("baseActivityName", baseActivity.GetName());
				LogUtil.i(TAG, "Creating Intent: "+baseActivity.GetName());
				intentReturn = SetIntentClassName(intent, baseActivity.GetName(), tabActivity, activity);
			} else {
				LogUtil.e(TAG, "Unable to create base activity: "+baseAcl);
				return null;
			}
		} else {
			intentReturn = SetIntentClassName(intent, activity_, tabActivity, activity);
		}
		
		return intentReturn;
	}
		
	// Map a layout activity name onto the activity class that shows it
	private static Intent SetIntentClassName(Intent intent, String acl2, DefinesActivity acl, Context context) {
		// Most names set the class on the given intent and keep its extras. About, AtivInfo and
		// Settings instead return a new full-screen EPWebActivity intent, so extras already on the
		// given intent are dropped. Unknown names fall back to WebActivity. The Web branch reads
		// the url attribute from the activity entry, so that entry must be present.
		if( acl2.equals("Activity") ) {					
			// URN Activity
			intent.setClass(context, URNActivity.class);
		} else if( acl2.equals("LaunchURN") ) {		
			// URN Activity	
			intent.setClass(context, URNActivity.class);			
		} else if( acl2.equals("Web") ) {
			intent.putExtra("url", acl.GetAttr("url"));
	        intent.putExtra("zoom", "50");
	        intent.putExtra("progOn", "true");
			intent.setClass(context, WebActivity.class);
		} else if( acl2.equals("Media") ) {
			intent.setClass(context, MediaListActivity.class);
		} else if( acl2.equals("Slides") ) {
			intent.setClass(context, SlidesActivity.class);
		} else if( acl2.equals("About") ) {
			intent = CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:about.html", "");
		} else if( acl2.equals("Network") ) {
			intent.setClass(context, NetworkActivity.class);
		} else if( acl2.equals("Messaging") || acl2.equals("EPMessaging") ) {
			intent.setClass(context, EPMessagingActivity.class);
		} else if( acl2.equals("Commenting") || acl2.equals("EPCommenting") ) {
			intent.setClass(context, EPCommentingActivity.class);
		} else if( acl2.equals("AtivInfo") ) {
			intent = CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:about.html", "");
		} else if( acl2.equals("QR") ) {
			intent.setClass(context, QRHistoryActivity.class);
		} else if( acl2.equals("QRSend") ) {
			intent.setClass(context, QRSendActivity.class);
		} else if( acl2.equals("Share") ) {
			intent.setClass(context, ShareContactActivity.class);
		} else if( acl2.equals("ShareMedia") ) {
			intent.setClass(context, ShareActivity.class);
		} else if( acl2.equals("Contacts") ) {
			intent.setClass(context, ContactListActivity.class);
		} else if( acl2.equals("Search") ) {
			intent.setClass(context, SearchListActivity.class);
		} else if( acl2.equals("Expo") ) {
			intent.setClass(context, ExhibitorsViewActivity.class);
			intent.putExtra("list", true);
		} else if( acl2.equals("Exhibitor") ) {
			intent.setClass(context, ExhibitorDetailActivity.class);
		} else if( acl2.equals("EmailNotes") ) {
			intent.setClass(context, EmailNotesActivity.class);
		} else if( acl2.equals("Speakers") ) {
			intent.setClass(context, SpeakerListActivity.class);
		} else if( acl2.equals("Members") ) {
			intent.setClass(context, AttendeeListActivity.class);
		} else if( acl2.equals("Speaker") ) {
			intent.setClass(context, SpeakerDetailActivity.class);
		} else if( acl2.equals("AgendaCategories") ) {
			intent.setClass(context, AgendaCategoriesActivity.class);
		} else if( acl2.equals("Agenda") ) {
			intent.setClass(context, AgendaCategoriesActivity.class);
		} else if( acl2.equals("Schedule") ) {
			intent.setClass(context, DayScheduleActivity.class);
			intent.putExtra("list", true);
		} else if( acl2.equals("Maps") ) {
			intent.setClass(context, MapEPWeb2Activity.class);
			intent.putExtra("define",  false);
			intent.putExtra("url", "urn:norbera:all:mapview::");
		} else if( acl2.equals("AgendaCategory") ) {
			intent.setClass(context, SessionTabListActivity.class);
		} else if( acl2.equals("AgendaNearMe") ) {
			intent.setClass(context, SessionNearMeListActivity.class);				
		} else if( acl2.equals("Session") ) {
			intent.setClass(context, SessionDetailActivity.class);
			intent.putExtra("list", true);
		} else if( acl2.equals("Settings") ) {
			if ( App.data().getDefine("EP_ONE_SIGN_ON_ENABLED").equals("true")) {
				intent = CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:oso_settings.html", "");
			} else {
				intent = CreateEPWebIntentFullScreen(context, "urn:norbera:all:webview:link:page_settings.html", "");
			}
		} else if( acl2.equals("EventSelection") ) {
			intent.setClass(context, EventSelectionActivity.class);
		} else if( acl2.equals("EventDetail") ) {
			intent.setClass(context, EventDetailActivity.class);			
		} else if( acl2.equals("EventFind") ) {
			intent.setClass(context, EventFindActivity.class);						
		} else if( acl2.equals("UnitTest") ) {
			intent.setClass(context, UnitTestActivity.class);
		} else if( acl2.equals("Journal") ) {
			intent.setClass(context, JournalActivity.class);
		} else if( acl2.equals("Issue") ) {
			intent.setClass(context, IssueActivity.class);
		} else {
			LogUtil.i(TAG, "SetIntentClassName: Default-Web");
			intent.setClass(context, WebActivity.class);
		}
					
		return intent;
	}
	
	public static void NotificationLaunch(final Activity activity, Intent mainIntent, boolean readyToLaunch) {
		// Acts only on intents whose extras carry event "NotificationPressed"; an empty or missing
		// event returns at once. A missing urn becomes an empty string.
		String urn = "", event = "";
		
		LogUtil.i(TAG, "Getting intent...");
		
		if( mainIntent != null ) {
			LogUtil.i(TAG, "Getting extras...");
			Bundle extras = mainIntent.getExtras();
			if( extras != null ) {
				event = extras.getString("event");
				urn   = extras.getString("urn");
				
				if( event == null ) {
					event = "";
				}
				
				LogUtil.i(TAG, "Event extra: " + event);
				
				if( event.equals("") ) {
					return;
				}
				
				if( urn == null ) {
					urn = "";
				}
				
				LogUtil.i(TAG, "URN extra: " + urn);
				
				if( event.equals("NotificationPressed") ) {
					// The urn is launched only when readyToLaunch is true and neither login nor
					// authentication is required at app open. Otherwise the launch is skipped and
					// only logged.
					if( readyToLaunch ) {
						// Do login check here.. if required on app opens, don't launch the intent is doOnResume is going to handle a re-login
						if ( !App.data().defines().userMustLogin() && !App.data().defines().userMustAuthenticate() ) {												
							LogUtil.i(TAG, "Launching urn: " + urn);
							LaunchURN(activity, urn);
						}
						else {
							LogUtil.i(TAG, "Launch skipped, user must login/authenticate");
						}
					}
				}
			} else {
				LogUtil.i(TAG, "Unable to retrieve extras");				
			}
		} else {
			LogUtil.i(TAG, "Unable to retrieve intent");	
		}
	}

	public static Intent CreateLaunchUrnIntent(Context context, String urn) {
		// URNActivity receives the URN under "urn". CreateLayoutIntent uses this for youtube media
		// tabs.
		final Intent intent = new Intent(context, URNActivity.class);
		intent.putExtra("urn", urn);
		
		return intent;
	}	
	
	public static boolean LaunchAndroidNotificationSettings(Context context) {
		// Opens the app's notification settings, naming the package through the APP_PACKAGE extra
		// by its string key.
		Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
		intent.putExtra("android.provider.extra.APP_PACKAGE", App.data().getPackageName());
		
	    context.startActivity(intent);
	    
	    return true;
	}
	
	public static boolean LaunchAndroidDataSettings(Context context) {
		// Opens the app details screen for this package. A missing screen is caught and reported
		// as false.
		try {
		    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		    intent.setData(Uri.parse("package:" + App.data().getPackageName()));
		    context.startActivity(intent);
			
		    return true;
		} catch (ActivityNotFoundException anfe) {
		}
		
		return false;
	}
	
	public static boolean LaunchAndroidConnectivitySettings(Context context) {
	    // Starts the wireless settings screen and returns true.
	    context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));	    
		return true;
	}

	public static Intent CreateVirtualSessionIntent(Context context, String url, Bundle savedInstanceState) {
		return null;
	}

	public static boolean LaunchXpubView(Activity activity, String id) {
		return true;
	}

}
