/*
 * Bridges system status, app diagnostics and the clipboard between native code and page script in
 * an EPWebView2. Each JavascriptInterface reply is built as a line of JavaScript and evaluated
 * through launchInterface on the UI thread. Page scripts call Register and Unregister to keep a
 * count; the first Register subscribes this object to the default EventBus. While it is
 * subscribed, each SystemStatusBroadcastEvent is pushed to the page through SetStatus. GetStatus
 * and GetData answer on request: GetStatus echoes the caller's callbackId, and GetData replies
 * through epSystem.GetDataResponse with one JSON object gathered from App data, the manifest and
 * package information.
 */
package com.norbera.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Manifest.ManifestParser;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class EPSystemListener {
    private static final String TAG = "EPSystemListener";

    protected EPWebView2 epWebView2;
    protected LaunchInterface launchInterface;

    /**
     * Listener that bus events are forwarded to; set by registerEventBus and cleared by
     * unregisterEventBus, so it is non-null only while subscribed.
     */
    private EPSystemListener mEPSystemListener;

    /**
     * Number of outstanding Register calls from the page; the bus subscription follows this count
     * as it passes through 1 and 0.
     */
    private int registeredListeners = 0;

    public EPSystemListener(EPWebView2 epWebView, LaunchInterface launchInterface)
    {
        this.epWebView2 = epWebView;
        this.launchInterface = launchInterface;
    }

    public void registerEventBus(EPSystemListener epSystemListener)
    {
        mEPSystemListener = epSystemListener;

        // The isRegistered check keeps a repeated call from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            LogUtil.d(TAG, "SSM: REGistering EventBus");
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus()
    {
        // Cleared first, so handleSystemStatusBroadcast stops forwarding before the subscription
        // is removed.
        mEPSystemListener = null;

        if (EventBus.getDefault().isRegistered(this)) {
            LogUtil.d(TAG, "SSM: UNregistering EventBus");
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Called by EventBus for each posted SystemStatusBroadcastEvent; since Register passes this
     * object, the message reaches the page through this instance's own SetStatus.
     */
    @Subscribe
    public void handleSystemStatusBroadcast(SystemStatusManager.SystemStatusBroadcastEvent event)
    {
        if (mEPSystemListener != null) {
            LogUtil.d(TAG, "SSM: handleSystemStatusBroadcast: " + event.message);
            mEPSystemListener.SetStatus(event.message);
        }
    }

    @JavascriptInterface
    public void Register()
    {
        LogUtil.d(TAG, "SSM: Register");
        // Only the step from 0 to 1 subscribes, so several page components share one subscription;
        // e.g. three Register calls subscribe once and need three Unregister calls before the bus
        // is left.
        ++registeredListeners;

        if (registeredListeners == 1) {
            registerEventBus(this);
        }
    }

    @JavascriptInterface
    public void Unregister()
    {
        LogUtil.d(TAG, "SSM: Unregister");
        --registeredListeners;

        if (registeredListeners == 0) {
            unregisterEventBus();
        }
    }

    @JavascriptInterface
    public void GetStatus(String callbackId)
    {
        LogUtil.d(TAG, "SSM: GetStatus");

        // JSONObject.quote turns both values into escaped, double-quoted string literals that
        // JavaScript accepts, so status text and callbackId cannot break the generated call; the
        // callbackId lets the page match this reply to its request.
        String javascript = "epSystem.ReturnStatus(" + JSONObject.quote(String.valueOf(App.getSystemStatusManager().getStatus())) + ", " + JSONObject.quote(callbackId) + ");";

        // JavascriptInterface methods run on a WebView background thread, while script evaluation
        // in the WebView must happen on the UI thread, hence the posted runnable.
        launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, javascript));
    }

    @JavascriptInterface
    public void SetStatus(String message)
    {
        LogUtil.d(TAG, "SSM: SetStatus");

        String javascript = "epSystem.SetStatus(" + JSONObject.quote(message) + ");";

        launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, javascript));
    }

    @JavascriptInterface
    public void GetData()
    {
        // The manifest location define decides the server type: any value containing "proof" keeps
        // "proof", and every other value gives "live".
        String serverType = "proof";
        String cluster = "";

        if (!App.data().getDefine("MANIFEST_URL_LOCATION").contains("proof")) {
            serverType = "live";
        }

        String startupManifestVersion = String.valueOf(App.getManifestManager().currentManifestVersion());
        String currentManifestVersion = String.valueOf(App.data().getManifestUpdateVersion());
        String appInfo = App.data().getBuildString();
        String versionNumber = "";
        int versionCode = 0;

        // If the app's own package can't be found, versionNumber stays "" and versionCode stays 0.
        try {
            PackageInfo versionInfo = epWebView2.getActivity().getPackageManager().getPackageInfo(epWebView2.getActivity().getPackageName(), 0);
            versionNumber = versionInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        try {
            PackageInfo versionInfo = epWebView2.getActivity().getPackageManager().getPackageInfo(epWebView2.getActivity().getPackageName(), 0);
            versionCode = versionInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        String manifestCurrentVersion[] = new String[1];
        int manifestCurrentVersionCode[] = new int[1];
        int manifestCurrentVersionRevision[] = new int[1];
        // The one-element arrays act as out parameters filled by the parser; only the version
        // string in slot 0 is reported, as CURR_MANIFEST_VERSION.
        ManifestParser.parseManifestLocalForVersion(App.data().getCurrentConfid(), manifestCurrentVersion, manifestCurrentVersionCode, manifestCurrentVersionRevision);
        String remoteVersion = App.data().lastRemoteAppVersion;
        int remoteVersionLength = 0;

        if (remoteVersion != null) {
            remoteVersionLength = remoteVersion.length();
        }

        Map<String, Object> map = new HashMap<>();
        map.put("CONFID", App.data().getCurrentConfid());
        map.put("APP_NAME", App.data().getDefine("CONFERENCE_NAME"));
        map.put("MANIFEST_TYPE", serverType);
        map.put("STARTUP_MANIFEST_VERSION", startupManifestVersion);
        // A manifest update version of -1 leaves CURRENT_MANIFEST_VERSION out of the map.
        if (!currentManifestVersion.equals("-1")) {
            map.put("CURRENT_MANIFEST_VERSION", currentManifestVersion);
        }
        // Insufficient space takes priority over an install error: when both hold, only
        // MANIFEST_DOWNLOAD_ERROR is reported.
        if (App.data().bInsufficientSpace) {
            map.put("MANIFEST_DOWNLOAD_ERROR", "true");
        }
        else {
            if (App.data().manifestUpdateError()) {
                map.put("MANIFEST_INSTALL_ERROR", "true");
            }
        }
        map.put("APP_VERSION", "9.3.8");
        map.put("CURR_MANIFEST_VERSION", manifestCurrentVersion[0]);
        map.put("VERSION_NUMBER", versionNumber);
        map.put("VERSION_CODE", versionCode);
        // The build string is used only if splitting on '-' yields exactly three parts; e.g.
        // "app-512-abc" gives REVISION "512" and BUILD_DATE "abc", and any other shape adds
        // neither key.
        String appInfoArray[] = appInfo.split("-");
        if (appInfoArray.length == 3) {
            map.put("REVISION", appInfoArray[1]);
            map.put("BUILD_DATE", appInfoArray[2]);
        }
        map.put("TIMEZONE", App.data().getDefine("TIMEZONE"));

        String username = App.data().getUsername("urn:norbera:udent:userprofile");

        //  See if we have a user profile id
        UserProfile userProfile = App.data().getUserProfile();
        UserData udata = new UserData();
        // Three outcomes: no user data for the own id gives USERNAME "NA". Data that is present
        // while not logged in adds no USERNAME key. A logged-in user adds USERNAME and, when the
        // user/profile/type item exists, USERTYPE.
        if (userProfile.GetUserDataFromId(userProfile.GetMyId(), udata)) {
            //  Check if we are logged in
            if (userProfile.IsLoggedIn()) {
                map.put("USERNAME", username);

                UserProfileItem profile;

                //  Pickup the usertype from the logged in user
                if (null != (profile = userProfile.GetItem("user", "profile", "type"))) {
                    map.put("USERTYPE", profile.GetVal());
                }
            }
        }
        else {
            map.put("USERNAME", "NA");
        }
        map.put("TIME", EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_HH_MM));
        map.put("SERVER_RATE", App.data().getQueryRate());
        String rootDomain = App.data().getDefine("ROOT_DOMAIN");
        // Checked in order, so the first of "01", "02" and "03" found in the root domain wins; a
        // domain containing none leaves CLUSTER as "".
        if (rootDomain.contains("01")) {
            cluster = "01";
        }
        else if (rootDomain.contains("02")) {
            cluster = "02";
        }
        else if (rootDomain.contains("03")) {
            cluster = "03";
        }
        map.put("CLUSTER", cluster);
        map.put("WEBVIEW_VERSION", EPSystemListener.getWebViewVersion(epWebView2.getActivity().getPackageManager()));

        String jsonStr = new JSONObject(map).toString();
        String returnStr = EPUtility.PrepareJsonStringForJavascriptCommand(jsonStr);

        // The prepared JSON is placed inside single quotes, so the page receives it as one string
        // argument.
        String javascript = String.format("epSystem.GetDataResponse('%s');", returnStr);

        launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, javascript));
    }

    /**
     * Looks up the system WebView package by its fixed package name and returns its versionName,
     * or "Unknown" when that package isn't installed.
     */
    public static String getWebViewVersion(PackageManager pm) {
        PackageInfo webViewPackage = null;
        try {
            webViewPackage = pm.getPackageInfo("com.google.android.webview", 0);
            return webViewPackage.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Unknown";
    }

    //------------------------- CopyToClipboard --------------------------

    @JavascriptInterface
    public void CopyToClipboard(String str)
    {
        // Runs directly on the bridge thread and replaces the clipboard's primary clip with plain
        // text labelled "ClipboardData".
        ClipboardManager cm = (ClipboardManager)App.getAppContext().getSystemService(App.getAppContext().CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("ClipboardData", str));
    }
}
