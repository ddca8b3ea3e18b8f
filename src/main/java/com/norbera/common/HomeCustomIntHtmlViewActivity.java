/*
 * Builds the home page of an HTML web view and keeps its live sections current. On the first
 * render, DoStringReplacements fills ##TOKEN## placeholders with alerts, alert banners, upcoming
 * and scheduled sessions, messages, email notes and a Base64 web link. Later changes are pushed as
 * jQuery html() calls, and only for sections whose generated script differs from the one last
 * sent. A 10-second Handler task calls UpdateFeeds, and a query-rate task clears those caches and
 * reloads alerts. Alert-data observers, an ALERT_UPDATE broadcast and finished image downloads all
 * lead to UpdateAlerts and then UpdateFeeds. onResume registers listeners and timers, onPause
 * removes them, and network problems are shown as system status messages from the source
 * "network".
 */
package com.norbera.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.CategoriesData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Manager.AlertDataMgr;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.CategoriesTable;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;
import com.norbera.common.XmlData.AlertDbData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HomeCustomIntHtmlViewActivity extends CustomIntHtmlViewActivity
        implements Observer, DownloadLibraryItem.DownloadLibraryHandler {

    private static final String TAG = "HomeCustIntHtmlViewAct";

    /**
     * Interval of the short refresh task, which calls UpdateFeeds and then reposts itself after
     * the same delay.
     */
    private final int SHORT_REFRESH_RATE_MS = 10000;

    /**
     * One Handler is shared by both refresh tasks, so removeCallbacks on a task only cancels that
     * task's pending posts.
     */
    private Handler mHandler = new Handler();

    /**
     * Current HTML fragments, regenerated before they are pushed; an empty string renders an empty
     * section.
     */
    private String alertsHtml = "";
    private String alertBannersHtml = "";
    private String upcomingSessions = "";
    private String myScheduledSessions = "";

    /**
     * The exact script last sent for each section. Clearing one to "" forces the next UpdateFeeds
     * to send that section again.
     */
    private String lastAlertsHtml = "";
    private String lastAlertBannersHtml = "";
    /**
     * Alert banner signature at the last banner injection; a matching signature cancels a pending
     * banner reload.
     */
    private String lastAlertBannersSignature = "";
    /**
     * Starts true and is set again on each long-timer update; banners are only re-injected while
     * it is true.
     */
    private boolean bAlertBannersHtmlReload = true;
    private String lastUpcomingSessionsHtml = "";
    private String lastScheduledSessionsHtml = "";
    private String lastMessagesHtml = "";

    /**
     * Each field holds the message currently posted, or null; a non-null value keeps the matching
     * systemStatus method from posting a duplicate on every refresh.
     */
    private SystemStatusMessage airplaneModeSysStatusMessage;
    private SystemStatusMessage noNetWorkSysStatusMessage;
    private SystemStatusMessage ConnectToWifiSysStatusMessage;

    /**
     * HTTP category image URLs queued for download by this activity; DownloadLibraryUpdate
     * refreshes only for keys in this list.
     */
    private ArrayList<String> mImgDls = new ArrayList<String>();

    /**
     * True until the first onResume, which only posts network status; the first feed push then
     * comes from PageFinished.
     */
    private boolean bFirstLoad = true;
    /**
     * Shared by GetAlertsAsHtml and GetAlertBannersAsHtml, so whichever runs first does the
     * one-time Setup and notify.
     */
    private boolean bFirstLoadAlertDbData = true;

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the exception is ignored so the rest of the teardown still runs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        // Both tasks must be removed, or the Handler keeps calling into the paused activity.
        TimerStop();
        ShortTimerStop();

        DownloadLibrary dlImgLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
        dlImgLibrary.UnRegister(this);

        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        // Stops alert notifications while paused and lowers the manager's update rate; onResume
        // reverses both.
        alertDbData.deleteObserver(this);
        alertDataMgr.setUpdateSlow();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        // Prepares the alert data before observing it and starting the manager.
        // java.util.Observable ignores an observer that is already added, so the second
        // addObserver in onResume does not double notifications.
        alertDbData.Setup();
        alertDbData.addObserver(this);

        alertDataMgr.run();
    }

    /**
     * Posts at most one "network unavailable" status message, with priority 5 and a help link;
     * clearSystemStatusMessage nulls the field so it can be posted again later.
     */
    public void systemStatusNoNetwork() {
        if (noNetWorkSysStatusMessage != null) return;
        final String kImageName = "nowifi";
        final String kHelpLinkId = "urn:norbera:all:custom:id:statushelp#internetoffline";

        LogUtil.d(TAG, "SSM: Creating no network message");
        noNetWorkSysStatusMessage = new SystemStatusMessage("network", "Network unavailable - cannot update", 5, "#de1623", kImageName, kHelpLinkId);
        App.getSystemStatusManager().addMessage(noNetWorkSysStatusMessage);
    }

    /**
     * Same as systemStatusNoNetwork, but for airplane mode, which is checked first whenever the
     * device is offline.
     */
    public void systemStatusAirplaneMode() {
        if (airplaneModeSysStatusMessage != null) return;
        final String kImageName = "airplane";
        final String kHelpLinkId = "urn:norbera:all:system:wifisettings:";

        LogUtil.d(TAG, "SSM: Creating airplane mode message");
        airplaneModeSysStatusMessage = new SystemStatusMessage("network", "Airplane mode - cannot update", 5, "#de1623", kImageName, kHelpLinkId);
        App.getSystemStatusManager().addMessage(airplaneModeSysStatusMessage);
    }

    /**
     * Posted when online but not on WiFi and updates over cell data are turned off in settings.
     */
    public void systemStatusConnectToWifi() {
        if (ConnectToWifiSysStatusMessage != null) return;
        final String kImageName = "alert";
        final String kHelpLinkId = "urn:norbera:all:custom:id:statushelp#connecttowifi";

        LogUtil.d(TAG, "SSM: Creating No WiFi, Minimize Cell message");
        ConnectToWifiSysStatusMessage = new SystemStatusMessage("network", "Connect to WiFi for updates", 5, "#de1623", kImageName, kHelpLinkId);
        App.getSystemStatusManager().addMessage(ConnectToWifiSysStatusMessage);
    }

    public void alertNoWifiOnStart() {}


    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter inf;
        // Alert-update broadcast; the receiver refreshes alerts and clears network status
        // messages.
        inf = new IntentFilter("com.norbera.AlertDataMgr.ALERT_UPDATE");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33, and it limits delivery to broadcasts
        // from this app; older versions use the flag-less overload.
        if(Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, inf, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, inf);
        }

        // On the first resume the page has not loaded yet, so only the network status is posted;
        // PageFinished pushes the feeds. Later resumes refresh at once.
        if (bFirstLoad) {
            if (!ConnectivityUtil.isOnline()) {
                if (ConnectivityUtil.airplaneMode()) {
                    systemStatusAirplaneMode();
                }
                else {
                    systemStatusNoNetwork();
                }
            }
            else if (!ConnectivityUtil.onWifiData() && !SettingsHelper.getUpdateOverCellData()) {
                systemStatusConnectToWifi();
            }
            bFirstLoad = false;
        }
        else {
            UpdateFeeds();
        }

        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        alertDbData.addObserver(this);
        // Fast alert polling while the home page is visible; onPause switches back to slow.
        alertDataMgr.setUpdateFast();

        DownloadLibrary dlImgLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
        dlImgLibrary.Register(this);

        // Starts the long cycle that clears the section caches and reloads alerts, and the short
        // cycle that only pushes changed sections.
        TimerStart(App.data().getQueryRate());
        ShortTimerStart(SHORT_REFRESH_RATE_MS);

        EPUtility.PromptToRateApp(this);
    }

    /**
     * Nulls all three message fields and removes every "network" message in one call, so the next
     * connectivity check can post a fresh message if needed.
     */
    private void clearSystemStatusMessage() {
        // Nothing to clear
        if (airplaneModeSysStatusMessage == null && noNetWorkSysStatusMessage == null && ConnectToWifiSysStatusMessage == null){
            return;
        }
        if (airplaneModeSysStatusMessage != null) {
            airplaneModeSysStatusMessage = null;
        }
        if (noNetWorkSysStatusMessage != null) {
            noNetWorkSysStatusMessage = null;
        }
        if (ConnectToWifiSysStatusMessage != null){
            ConnectToWifiSysStatusMessage = null;
        }
        LogUtil.d(TAG, "SSM: Clearing network system status message(s)");
        App.getSystemStatusManager().clearMessageFromSource("network");
    }

    public void ShortTimerUpdate() {
        UpdateFeeds();
    }

    /**
     * Removing pending posts first keeps exactly one short task queued, even if this is called
     * twice.
     */
    void ShortTimerStart(int milliseconds) {
        mHandler.removeCallbacks(mUpdateShortTimeTask);
        mHandler.postDelayed(mUpdateShortTimeTask, milliseconds);
    }

    void ShortTimerStop() {
        mHandler.removeCallbacks(mUpdateShortTimeTask);
    }

    /**
     * Clearing the caches makes the following UpdateFeeds resend every section, and setting the
     * banner flag lets banners reload unless their signature is unchanged.
     */
    public void TimerUpdate() {
        LogUtil.i(TAG, "Timer Update Has Occurred");

        lastAlertsHtml = "";
        bAlertBannersHtmlReload = true;
        lastUpcomingSessionsHtml = "";
        lastScheduledSessionsHtml = "";
        lastMessagesHtml = "";
        UpdateAlerts();
    }

    /**
     * Reschedules itself after each run, giving a refresh every SHORT_REFRESH_RATE_MS until
     * ShortTimerStop.
     */
    private Runnable mUpdateShortTimeTask = new Runnable() {
        @Override
        public void run() {
            ShortTimerUpdate();
            ShortTimerStart(SHORT_REFRESH_RATE_MS);
        }
    };

    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            TimerUpdate();
            // The query rate is read again on each run and multiplied by 1000 for postDelayed, so
            // a changed rate applies from the next cycle.
            int nQueryRate = App.data().getQueryRate();
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(this, nQueryRate * 1000);
        }
    };

    void TimerStart(int milliseconds) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, milliseconds);
    }

    void TimerStop() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public AlertDbData GetAlertData() {
        return App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData();
    }

    void RunJavascript(WebView webView, String js) {
        // Scripts are posted to the UI thread through mWebView's launchInterface, so callers on
        // other threads can use this.
        mWebView.launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(js));
    }

    /**
     * Makes HTML fit inside a single-quoted JavaScript string. Backslashes are doubled first so
     * later escapes are not doubled again, quotes become &#39; so they cannot end the literal, \n
     * is dropped, \r is escaped, and U+2028/U+2029 are escaped because older JavaScript treats
     * them as line ends inside literals. Example: a'b\c becomes a&#39;b\\c.
     */
    private static String toJsHtmlLiteral(String html) {
        return html.replace("\\", "\\\\")
                .replace("'", "&#39;")
                .replace("\n", "")
                .replace("\r", "\\r")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    void UpdateFeeds() {
        // Rebuilds both session fragments on every call, because which sessions show depends on
        // the current minute.
        GetUpcomingAndScheduledSessionsAsHtml();

        boolean bAlertsUpdate = false;
        String content = "$('#ALERTS').html('" + toJsHtmlLiteral(alertsHtml) + "');";
        // A section is injected only when its script differs from the last one sent; SetupAlerts
        // must follow the alerts injection to act on the new DOM.
        if (!content.equals(lastAlertsHtml)) {
            bAlertsUpdate = true;
            lastAlertsHtml = content;
            RunJavascript(mWebView, content);
            RunJavascript(mWebView, "SetupAlerts(true)");
        }

        if(alertBannersHtml != null) {
            String alertBannerSignature = App.data().getBackgroundMgr().getAlertDataManager().getAlertDbData().getLastAlertBannerSignature();
            if (alertBannerSignature == null) alertBannerSignature = "";
            // Skip the banner reload when the signature has not changed
            if (bAlertBannersHtmlReload && alertBannerSignature.equals(lastAlertBannersSignature)) {
                bAlertBannersHtmlReload = false;
            }
            content = "$('#ALERT_BANNERS').html('" + toJsHtmlLiteral(alertBannersHtml) + "');";
            // A reload needs both the flag and changed HTML. The flag is then cleared, so later
            // short ticks do not re-inject banners until the next TimerUpdate.
            if (bAlertBannersHtmlReload && !content.equals(lastAlertBannersHtml)) {
                bAlertBannersHtmlReload = false;
                lastAlertBannersSignature = alertBannerSignature;
                lastAlertBannersHtml = content;
                RunJavascript(mWebView, content);
                // Trigger banner animation only after DOM injection.
                RunJavascript(mWebView, "try{ if(window.EPHomeBannerDidUpdate){ window.EPHomeBannerDidUpdate(); } }catch(e){};");
                bAlertsUpdate = true;
            }
        }


        content = "$('#UPCOMING_SESSIONS').html('" + toJsHtmlLiteral(upcomingSessions) + "');";
        if (!content.equals(lastUpcomingSessionsHtml)) {
            lastUpcomingSessionsHtml = content;
            RunJavascript(mWebView, content);
            bAlertsUpdate = true;
        }

        content = "$('#SCHEDULED_SESSIONS').html('" + toJsHtmlLiteral(myScheduledSessions) + "');";
        if (!content.equals(lastScheduledSessionsHtml)) {
            lastScheduledSessionsHtml = content;
            RunJavascript(mWebView, content);
            bAlertsUpdate = true;
        }

        content = "$('#MESSAGES').html('" + toJsHtmlLiteral(GetMessagesAsHtml()) + "');";
        if (!content.equals(lastMessagesHtml)) {
            lastMessagesHtml = content;
            RunJavascript(mWebView, content);
            bAlertsUpdate = true;
        }

        // Runs on every short tick. Offline, it posts the airplane or no-network message (each
        // only once). Online, it clears old network messages and posts "connect to WiFi" if cell
        // updates are off.
        if (!ConnectivityUtil.isOnline()) {
            if (ConnectivityUtil.airplaneMode()) {
                systemStatusAirplaneMode();
            }
            else {
                systemStatusNoNetwork();
            }
        }
        else {
            clearSystemStatusMessage();
            if (!ConnectivityUtil.onWifiData() && !SettingsHelper.getUpdateOverCellData()) {
                systemStatusConnectToWifi();
            }
        }

        // Initialize() runs once after any section changed, not once per section.
        if(bAlertsUpdate && mWebView != null) {
            LogUtil.i(TAG, "Initialize");
            RunJavascript(mWebView, "Initialize()");
        }
    }

    public String GetAlertsAsHtml() {
        String ret = "";
        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        // The first call in the activity's life sets up the alert data and notifies its observers
        // before the fragment is read.
        if (bFirstLoadAlertDbData) {
            alertDbData.Setup();
            alertDbData.NotifyObservers();
            bFirstLoadAlertDbData = false;
        }
        ret = GetAlertData().GetAlertItemsAsHtmlFragment();

        return ret;
    }

    public String GetAlertBannersAsHtml() {
        String ret = "";
        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        if (bFirstLoadAlertDbData) {
            alertDbData.Setup();
            alertDbData.NotifyObservers();
            bFirstLoadAlertDbData = false;
        }
        // Banners can reference images, so the fragment is built against the image download
        // library.
        DownloadLibrary dlImgLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
        ret = GetAlertData().GetAlertBannersAsHtmlFragment(dlImgLibrary);

        return ret;
    }


    protected String GetSpeakersLocation(AgendaData record) {
        boolean bSpeaker;
        String provider = null;
        // Sub-sessions (non-empty parent id) read SESSION_CELL_SPEAKER_SUB, and other sessions
        // read SESSION_CELL_SPEAKER. Only the value "true" selects the speaker list; anything else
        // returns the location.
        if( record.GetParentId() != null && record.GetParentId().length() > 0 ) {
            provider = App.data().getDefine("SESSION_CELL_SPEAKER_SUB");
        } else {
            provider = App.data().getDefine("SESSION_CELL_SPEAKER");
        }
        bSpeaker = provider.equals("true");

        if( bSpeaker ) {
            return ((SpeakerTable) App.data().getTable("speakers")).GetSpeakersStringForSession(record);
        }

        return record.GetLocation();
    }


    /**
     * Resets both fragments to "" and rebuilds them from today's agenda. The search covers
     * sessions matching the window from now to now plus 15; at most the first 10 ids are examined.
     */
    public void GetUpcomingAndScheduledSessionsAsHtml() {
        boolean bUpcomingOpen = false;
        boolean bMyScheduledOpen = false;
        upcomingSessions = "";
        myScheduledSessions = "";

        String today = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

        int now = EPTime.GetMinuteOfDay(EPTime.LOC_CONF);
        String nowFormatted = EPUtility.TsiTo24HourTime(String.valueOf(now));
        String begintime = nowFormatted;
        String endtime = EPUtility.TsiTo24HourTime(String.valueOf(now + 15));

        AgendaTable agenda = (AgendaTable)App.data().getTable("agenda");
        CategoriesTable categories = (CategoriesTable)App.data().getTable("categories");
        // Whether sub-sessions appear in the search, and whether they are ordered by title, both
        // come from defines.
        boolean showSessions = App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS").equals("true") ? true : false;
        boolean sortByTitle = App.data().getDefine("EP_SUBSESSION_ORDERING").equals("Title");
        ArrayList<String> ids = new ArrayList<>( 30 );
        agenda.SearchTimeFromIdsExcludeSubMatchingParentStart( today, begintime, endtime, showSessions, sortByTitle, ids, false );
        if(!App.data().getDefine("EP_SHOW_SUBSESSIONS_IN_UPCOMING_SESSIONS").equals("true")){
            agenda.clearOverrideSelectorSet();
        }

        // Look at up to 10 sessions
        for(int i=0; i<ids.size() && i<10; i++) {
            AgendaData record = new AgendaData();
            String sessionTitle = App.data().getDefine("EP_SUBSESSION_TITLE");
            String key = ids.get(i);
            if (agenda != null && agenda.GetTableData(key, record)) {
                // Calculate record start & stop time
                int recordStartInt = record.GetStartInt();
                int recordStopInt = record.GetStopInt();
                // Lead time for the "my schedule" section. Integer.valueOf throws
                // NumberFormatException if the define is not numeric.
                int alertBefore = Integer.valueOf(App.data().getDefine("EP_SCHEDULE_ITEM_ALERT_MINUTES_BEFORE"));

                // Only sessions taking place today
                if(today.equals( record.GetDate()) ) {
                    String calendarImage, calendarColor, calendarItem;
                    if (record.GetCategory() != null && record.GetCategory().length() > 0) {
                        CategoriesData categoriesData = new CategoriesData();
                        if (categories.GetTableData(record.GetCategory(), categoriesData)) {
                            calendarItem = categoriesData.GetTitle();
                            calendarColor = categoriesData.GetColor();
                            // A color stored without "#" is prefixed, so "de1623" becomes
                            // "#de1623" for the inline background-color.
                            if (!calendarColor.contains("#"))
                                calendarColor = "#" + calendarColor;
                            calendarImage = categoriesData.GetImage();
                            calendarItem = categoriesData.GetTitle();

                            String file;
                            String imageURL = "";
                            if (EPUtility.IsURN(calendarImage)) {
                                ArrayList<String> params = new ArrayList<>();
                                if (EPUtility.ParseURN(calendarImage, "file", "res", params)) {
                                    if (params.size() == 1) {
                                        file = params.get(0);
                                        imageURL = "event_images/" + file + "@2x.png";
                                    }
                                }
                            } else if (EPUtility.IsHTTP(calendarImage)) {
                                DownloadLibrary dlLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
                                DownloadLibraryItem dlItem = dlLibrary.GetItem(calendarImage);
                                // A downloaded HTTP image uses its local path. Otherwise it is
                                // queued, and its URL is recorded so that finishing the download
                                // triggers a refresh.
                                if (dlItem != null && dlItem.Local()) {
                                    imageURL = dlItem.GetFilePath();
                                } else {
                                    boolean bSuccess = dlLibrary.AddItem(calendarImage);
                                    if (bSuccess) {
                                        dlLibrary.Register(this);
                                        mImgDls.add(calendarImage);
                                        LogUtil.e(TAG, "Add to waiting for image list: " + calendarImage);
                                    } else {
                                        LogUtil.e(TAG, "Unable to download event image " + calendarImage);
                                    }
                                }
                            }
                        } else {
                            calendarItem = "";
                            calendarColor = "";
                        }
                    } else {
                        calendarItem = "";
                        calendarColor = "";
                    }


                    // Upcoming window: from 15 before the start until 5 after the stop, in the
                    // units of GetMinuteOfDay. Example: start 600 and stop 660 show the session
                    // for now = 585 through 664.
                    if(now >= recordStartInt-15 && now < recordStopInt+5) {
                        // The wrapper div opens only when the first item is added, so an empty
                        // section stays "".
                        if(!bUpcomingOpen) {
                            bUpcomingOpen = true;
                            upcomingSessions += "<div class=\"home_sessions\">";
                        }
                        String startTime = EPUtility.GetLocalizedTime2(record.GetStart());
                        String stopTime = EPUtility.GetLocalizedTime2(record.GetStop());
                        String sessionStartStop = startTime + "-" + stopTime;

                        String when = EPUtility.GetLocalizedShortDate2(record.GetDate());
                        String dateTime = sessionStartStop + " " + when;
                        String speakerLine = GetSpeakersLocation( record );


                        upcomingSessions += "<div class=\"home_session\" data-id=\""  + record.GetId() + "\" ";
                        // Tapping a card opens the agenda item through its URN link.
                        upcomingSessions += " onclick=\"window.location.href='urn:norbera:all:agenda:id:" + record.GetId() + "'\">";
                        if( !record.GetParentId().equals( "" ) ) {
                            upcomingSessions += "<div class=\"sub-session\">";
                            upcomingSessions += sessionTitle;
                            upcomingSessions += "</div>";
                        }

                        upcomingSessions += "<div class=\"category_label\" style=\"background-color:" + calendarColor + ";\">";
                        upcomingSessions += calendarItem;
                        upcomingSessions += "</div>";

                        upcomingSessions += "<div style=\"clear:both;\"></div>";
                        upcomingSessions += "<div class=\"home_session_title\">";
                        upcomingSessions += record.GetTitle();
                        upcomingSessions += "</div>";
                        upcomingSessions += "<div class=\"home_session_date_time\">";
                        upcomingSessions += dateTime;
                        upcomingSessions += "</div>";
                        upcomingSessions += "<div class=\"home_session_location\">";
                        upcomingSessions += speakerLine;
                        upcomingSessions += "</div>";
                        upcomingSessions += "</div>"; //home_session
                    }

                    // Scheduled window: from alertBefore before the start until the stop. Example:
                    // alertBefore 10 with start 600 and stop 660 covers now = 590 through 659, and
                    // only items in the user's agenda schedule are shown.
                    if(now >= (recordStartInt-alertBefore) && now < recordStopInt) {
                        UserProfile userProfile = App.data().getUserProfile();
                        boolean bSched = userProfile.ItemExists( "agenda", "schedule", record.GetId() );

                        if(bSched) {
                            if(!bMyScheduledOpen) {
                                bMyScheduledOpen = true;
                                myScheduledSessions += "<div class=\"home_schedule\">";
                            }
                            String startTime = EPUtility.GetLocalizedTime2(record.GetStart());
                            String stopTime = EPUtility.GetLocalizedTime2(record.GetStop());
                            String sessionStartStop = startTime + "-" + stopTime;
                            String when = EPUtility.GetLocalizedShortDate2(record.GetDate());
                            String dateTime = sessionStartStop + " " + when;
                            String speakerLine = GetSpeakersLocation(record);

                            myScheduledSessions += "<div class=\"home_schedule_item\" data-id=\""  + record.GetId()
                                    + "\" data-parent=\"" + record.GetParentId()
                                    + "\" onclick=\"window.location.href='urn:norbera:all:agenda:id:" + record.GetId() + "'\">";
                            if( !record.GetParentId().equals( "" ) ) {
                                myScheduledSessions += "<div class=\"sub-session\">";
                                myScheduledSessions += sessionTitle;
                                myScheduledSessions += "</div>";
                            }

                            myScheduledSessions += "<div class=\"category_label\" style=\"background-color:" + calendarColor + ";\">";
                            myScheduledSessions += calendarItem;
                            myScheduledSessions += "</div>";
                            myScheduledSessions += "<div style=\"clear:both;\"></div>";
                            myScheduledSessions += "<div class=\"home_schedule_item_title\">";
                            myScheduledSessions += record.GetTitle();
                            myScheduledSessions += "</div>";
                            myScheduledSessions += "<div class=\"home_schedule_item_date_time\">";
                            myScheduledSessions += dateTime;
                            myScheduledSessions += "</div>";
                            myScheduledSessions += "<div class=\"home_schedule_item_location\">";
                            myScheduledSessions += speakerLine;
                            myScheduledSessions += "</div>";
                            myScheduledSessions += "</div>"; //home_schedule_item
                        }
                    }
                }

            }
        }

        // Closes the wrappers opened above; each flag ensures the closing tag is added only if the
        // opening tag was.
        if(bUpcomingOpen) {
            upcomingSessions += "</div>"; //home_sessions
        }

        if(bMyScheduledOpen) {
            myScheduledSessions += "</div>"; //home_schedule
        }
    }

    /**
     * Builds the new-message notice from distinct senders. One unblocked sender links to that
     * user's conversation. Several senders give a count of unblocked ones, e.g. 3 senders with 1
     * blocked gives "2 " plus string 278. With no senders, inbox notifications are cleared and ""
     * is returned.
     */
    String GetMessagesAsHtml() {
        ArrayList<String> senders = new ArrayList<String>();
        UserProfile userProfile = App.data().getUserProfile();
        userProfile.GetDistinctFieldArrayFromTypeAndPerm("message", "from", "nfrom", senders);
        String messages = "";

        if(senders.size() == 1) {
            if (!UserProfileHelper.isUserBlocked(userProfile, senders.get(0))) {
                UserData user = new UserData();
                userProfile.GetUserDataFromId(senders.get(0), user);
                String url = "<div class=\"message\" onclick=\"window.location.href='urn:norbera:all:messaging:id:" + user.GetId();
                url += "'\">";
                String message = url + EPLocal.getString(277) + "</div>";
                messages = message;
            }
        }
        else if(senders.size() > 1) {
            int unblockCount = 0;
            for (String sender : senders) {
                if(!UserProfileHelper.isUserBlocked(userProfile, sender)){
                    ++unblockCount;
                }
            }
            // If every sender is blocked, no notice is shown.
            if(unblockCount > 0) {
                String url = "<div class=\"message\" onclick=\"window.location.href='urn:norbera:all:network:prefilter:newmsg'\">";
                String message = unblockCount + " " + EPLocal.getString(278);
                messages = url + message + "</div>";
            }
        } else {
            App.data().getBackgroundMgr().getMessageNotificationMgr().ClearInboxNotifications();
        }

        return messages;
    }

    /**
     * Shows the favorites link only when EP_STOP_DATE equals today's conference date. It is a
     * plain string compare, so the define must be in the same yyyy-mm-dd format.
     */
    public String GetEmailNotesAsHtml() {
        String emailNotes = "";
        String out = "";
        String stopDateStr = App.data().getDefine("EP_STOP_DATE");
        String stopDate = stopDateStr;
        String now = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);
        if( (stopDate.equals( now ) ) ) {
            String downloadNotes = EPLocal.getString(37);
            emailNotes = "<div class='email_notes'><a href='urn:norbera:all:favorites::'>" + downloadNotes + "</a></div>";
            out = emailNotes;
        }
        return out;
    }

    @Override
    public void PageFinished(WebView view, String URL) {
        super.PageFinished( view, URL );
        // The page is now loaded, so the first push can run; the caches start empty, so every
        // section is sent once.
        UpdateFeeds();
    }

    @Override
    protected String DoStringReplacements(String view, boolean bDoIt) {

        // Cleared first so repeated renders do not pile up duplicate placeholder pairs.
        mOrigStrings.clear();
        mReplStrings.clear();


        // Passes false so the substitution waits until the home placeholders below have been added
        // to the shared lists.
        String out = super.DoStringReplacements(view, false);

        GetUpcomingAndScheduledSessionsAsHtml();

        alertsHtml = GetAlertsAsHtml().replace("'", "&#39;").replace("\n","");
        // Each fragment is wrapped in a div whose id matches the jQuery selector used by
        // UpdateFeeds, so later updates replace only its inner HTML.
        String alerts = "<div id=\"ALERTS\">" + alertsHtml + "</div>";

        alertBannersHtml = GetAlertBannersAsHtml().replace("'", "&#39;").replace("\n","");
        String alertBanners = "<div id=\"ALERT_BANNERS\">" + alertBannersHtml + "</div>";

        String upcomingSessions = "<div id=\"UPCOMING_SESSIONS\">" + this.upcomingSessions.replace("'", "&#39;").replace("\n","") + "</div>";

        String scheduledSessions = "<div id=\"SCHEDULED_SESSIONS\">" + myScheduledSessions.replace("'", "&#39;").replace("\n","") + "</div>";
        String messages = "<div id=\"MESSAGES\">" + GetMessagesAsHtml().replace("'", "&#39;").replace("\n","") + "</div>";

        mOrigStrings.add("##ALERTS##");
        mReplStrings.add(alerts);

        mOrigStrings.add("##ALERT_BANNERS##");
        mReplStrings.add(alertBanners);

        mOrigStrings.add("##UPCOMING_SESSIONS##");
        mReplStrings.add(upcomingSessions);

        mOrigStrings.add("##SCHEDULED_SESSIONS##");
        mReplStrings.add(scheduledSessions);

        mOrigStrings.add("##MESSAGES##");
        mReplStrings.add(messages);

        mOrigStrings.add("##EMAIL_NOTES##");
        mReplStrings.add(GetEmailNotesAsHtml());

        // Replace web link - query command needs to contain project
        String webUrl = App.data().getDefine("ROOT_DOMAIN") + "/web/index.php" + "?project=" + App.data().getDefine("EP_PROJECT_NAME");
        if(App.data().defines().isProof()) webUrl += "&proof=true";

        webUrl += "&nav=true";
        String browseLinkBase64 = Base64.encodeToString( webUrl.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        mOrigStrings.add("##WEB_LINK##");
        mReplStrings.add(browseLinkBase64);

        // Substitution happens only when the caller asks for it; otherwise the lists stay filled
        // for the caller to use.
        if (bDoIt)
            out = EPUtility.DoHtmlReplacements(out, mOrigStrings, mReplStrings);

        return out;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any alert broadcast refreshes alerts and clears all network status messages, since a
            // broadcast means the data was updated.
            UpdateAlerts();

            LogUtil.d(TAG, "SSM: Clearing network system status message(s)");
            App.getSystemStatusManager().clearMessageFromSource("network");
        }
    };

    void UpdateAlerts() {
        LogUtil.i(TAG,"UpdateAlerts");
        AlertDataMgr alertDataMgr = App.data().getBackgroundMgr().getAlertDataManager();
        AlertDbData alertDbData = alertDataMgr.getAlertDbData();
        // Sets up the alert data before both fragments are read, then pushes them, and the
        // sessions and messages, through UpdateFeeds.
        alertDbData.Setup();
        alertsHtml = GetAlertsAsHtml().replace("'", "&#39;").replace("\n","");
        alertBannersHtml = GetAlertBannersAsHtml().replace("'", "&#39;").replace("\n","");
        UpdateFeeds();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update( observable, data );
        // Any notification clears the airplane and no-network messages, because data arriving
        // implies the network works. The connect-to-WiFi message is not checked here.
        if (airplaneModeSysStatusMessage != null || noNetWorkSysStatusMessage != null){
            clearSystemStatusMessage();
            airplaneModeSysStatusMessage = null;
            noNetWorkSysStatusMessage = null;
        }

        if (observable instanceof AlertDbData) {
            LogUtil.i(TAG,"update: AlertDbData");
            UpdateAlerts();
        }
    }

    //----------------------------------------------------------------------------------
    // DownloadLibraryItem.DownloadLibraryHandler
    //----------------------------------------------------------------------------------
    @Override
    public void DownloadLibraryUpdatePercent(String key, int percent) {}

    @Override
    public void DownloadLibraryUpdate(String key) {
        LogUtil.i(TAG,"DownloadLibraryUpdate: " + key);
        // Only downloads queued by the session builder trigger a refresh; the key is removed first
        // so each queued download refreshes once.
        if (mImgDls.contains(key)) {
            mImgDls.remove(key);

            LogUtil.i(TAG, "DownloadLibraryUpdate: Update Alerts: " + key);
            UpdateAlerts();
        }
    }

    @Override
    public void DownloadLibraryAuthenticationError(String key) {}

    @Override
    public void DownloadLibraryPermissionError(String key) {}

    @Override
    public void DownloadLibraryUpdateFailed(String key, boolean fileNotFound) {}

    @Override
    public void DownloadLibraryFileNotFoundError(String key) {}

    @Override
    public void onManifestCorruptDownloadEvent(ManifestUpdateHandler.ManifestCorruptDownloadEvent event) {

    }

    @Override
    public void onManifestInsufficientMemory(ManifestUpdateHandler.ManifestInsufficientMemoryEvent event) {

    }
}
