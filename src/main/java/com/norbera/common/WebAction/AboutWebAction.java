package com.norbera.common.WebAction;

import android.content.pm.PackageManager;

import com.norbera.common.App;
import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.EPWebView;
import com.norbera.common.EmailLog;
import com.norbera.common.Manifest.Defines;
import com.norbera.common.Manifest.ManifestParser;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutWebAction extends EPWebActionHandler {
    private static final String TAG = "AboutWebAction";
    /**
     * Last urn submitted from the page; written by ActionSubmitDict and read later on the UI
     * thread.
     */
    private String mUrn = null;

    /**
     * Any urn other than the two matched below does nothing.
     */
    final Runnable mRunInUI = new Runnable() {
        @Override
        public void run() {
            if (mUrn != null) {
                if (mUrn.equals("urn:norbera:all:webview:action:ep_email_log")) {
                    EmailLog.EmailLogHiddenClick( epWebView.activity );
                }
                else if (mUrn.equals("urn:norbera:all:webview:action:ep_log_debug")) {
                    // Acts as a toggle. Turning it off disables LogUtil's general and SQL debug
                    // logging and colours the page's #log_debug element red; turning it on enables
                    // that logging and colours it green.
                    if (App.data().defines().bWarningMessagesEnabled)
                    {
                        App.data().defines().bWarningMessagesEnabled = false;
                        LogUtil.EP_DEBUG = false;
                        LogUtil.EP_SQL_DEBUG = false;
                        App.data().defines().EP_SQL_DEBUG = false;
                        epWebView.RunJavascript("$('#log_debug').css('color','red')");
                    }
                    else
                    {
                        App.data().defines().bWarningMessagesEnabled = true;
                        LogUtil.EP_DEBUG = true;
                        LogUtil.EP_SQL_DEBUG = true;
                        App.data().defines().EP_SQL_DEBUG = false;
                        epWebView.RunJavascript("$('#log_debug').css('color','green')");

                    }
                }
            }
        }
    };

    public AboutWebAction(String html) {
        super(html);
    }

    /**
     * Wraps content in an anchor tag, with url and content inserted exactly as given.
     */
    private String href(String url, String content) {
        return "<a href=\"" + url + "\"/>" + content + "</a>";
    }

    @Override
    public String ReplaceInPage(EPWebView epWebView, String html) {
        // An empty EP_ABOUT_TITLE define falls back to a logo image linked to the ep_about urn.
        // The subtitle and description fall back to EPLocal strings 2 and 0 in the same way.
        html = html.replace( "##TITLE##", App.data().getDefine("EP_ABOUT_TITLE").equals("") ? "<a onclick=\"javascript:return retrieve();\" href=\"urn:norbera:all:webview:action:ep_about\" style=\"text-decoration:none;\"/><img src=\"images/logo_ep.png\" width=\"200\"></a>" : App.data().getDefine("EP_ABOUT_TITLE"));
        html = html.replace( "##SUBTITLE##", App.data().getDefine("EP_ABOUT_SUB_TITLE").equals("") ? EPLocal.getString( 2 ) : App.data().getDefine("EP_ABOUT_SUB_TITLE") );

        // The system block is HTML accumulated in version and inserted at ##SYSTEM## only after
        // the user, time and rate lines are added.
        String version = App.data().getCurrentConfid() + "<br/>";
        version += App.data().getDefine( "CONFERENCE_NAME" ) + "<br/>";
        // Any manifest URL containing proof marks the build as a proof version.
        if (App.data().getDefine("MANIFEST_URL_LOCATION").contains( "proof" ))
            version += "<b>(PROOF VERSION), do not release!</b>";
        else
            version += "<b>(Release Version)</b>";
        int currVersion = App.getManifestManager().currentManifestVersion();
        int queuedVersion = App.data().getManifestUpdateVersion();
        // Checks run in priority order: lack of space, then an install error, then no queued
        // update (equal versions or -1). Otherwise the queued number is shown, so current 12 with
        // queued 14 prints 12 (Update Queued 14).
        if (App.data().bInsufficientSpace)
            version += "<br/><b>Manifest Publish: </b>" + currVersion + " (Error downloading update)";
        else if (App.data().manifestUpdateError())
            version += "<br/><b>Manifest Publish: </b>" + currVersion + " (Error installing update)";
        else if (currVersion == queuedVersion || queuedVersion == -1)
            version += "<br/><b>Manifest Publish: </b>" + currVersion;
        else
            version += "<br/><b>Manifest Publish: </b>" + currVersion + " (Update Queued " + queuedVersion + ")";
        html = html.replace( "##DESC##", App.data().getDefine("EP_ABOUT_DESC").equals("") ? EPLocal.getString( 0 ) : App.data().getDefine("EP_ABOUT_DESC") );

        String buildDate = App.data().getBuildString();

        String sVerNumber = "";
        // A missing package leaves the version name empty and the code 0 instead of failing the
        // page.
        try {
            sVerNumber  = epWebView.activity.getPackageManager().getPackageInfo( epWebView.activity.getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e ) {
        }
        int sVerCode = 0;
        try {
            sVerCode = epWebView.activity.getPackageManager().getPackageInfo( epWebView.activity.getPackageName(), 0 ).versionCode;
        }
        catch( PackageManager.NameNotFoundException e ) {
        }

        // One-element arrays act as out-parameters filled by parseManifestLocalForVersion; only
        // the app version slot is displayed.
        String[] sAppVersion = new String[1];
        int[] nAppVersionCode = new int[1];
        int[] nManifestVersion = new int[1];
        ManifestParser.parseManifestLocalForVersion( App.data().getCurrentConfid(), sAppVersion, nAppVersionCode, nManifestVersion);

        String sLastManifestAppVersion = App.data().lastRemoteAppVersion;
        // A null or empty last remote version prints None.
        if (sLastManifestAppVersion == null || sLastManifestAppVersion.length() == 0)
            sLastManifestAppVersion = "None";

        version += "<br/><b>App Version:</b> 9.3.8<br/>";
        version += "<b>Manifest App Version (last):</b> " + sLastManifestAppVersion + "<br/>";
        version += "<b>Manifest App Version (curr):</b> " + sAppVersion[0] + "<br/>";
        version += "<b>Version Number: </b>" + sVerNumber  + "<br/>";
        version += "<b>Version Code: </b>" + sVerCode  + "<br/>";
        // Revision and build date appear only when the build string splits into exactly three
        // dash-separated parts. For A-B-C, B is the revision and C the date; any other part count
        // omits both lines.
        String[] buildDateArr = buildDate.split("-");
        if( buildDateArr.length == 3 ) {
            String currentSRCRevision = buildDateArr[1];
            buildDate = buildDateArr[2];

            version += "<b>Revision: </b>" + currentSRCRevision + "<br/>";
            version += "<b>Build Date: </b>" + buildDate + "<br/>";
        }
        String timezone = App.data().getDefine("TIMEZONE");
        version += "<b>Timezone: </b>" + timezone + "<br/>";

        //fill the user information
        String sUser = App.data().getUsername("urn:norbera:udent:userprofile");
        UserData ud = new UserData();
        UserProfile up = App.data().getUserProfile();
        // There are three outcomes. If user data is found and the user is logged in, the name
        // prints in green with the profile type, blank if that item is missing. If data is found
        // but the user is not logged in, no user line prints. If no data is found, NA prints in
        // gray.
        if(up.GetUserDataFromId(up.GetMyId(), ud))
        {
            if(up.IsLoggedIn()) {
                version += "<b>User: </b><span style='color:green'>" + sUser + "</span><br/>";
                UserProfileItem item = up.GetItem("user", "profile", "type");
                version += "<b>User Type: </b>";
                if (item != null)
                    version += item.GetVal();
                version += "<br/>";
            }
        }
        else
            version += "<b>User: </b><span style='color:gray'>NA</span><br/>";
        version += "<b>Time: </b>" + EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_HH_MM) + "<br/>";
        version += "<b>Server Rate: </b>" + App.data().getQueryRate() + "<br/>";

        html = html.replace("##SYSTEM##", version);
        String scriptInfo="";
        // A non-empty error value from the base handler becomes a CSS class whose elements the
        // ready script shows.
        if(error.length()>0)
        {
            scriptInfo+="$('."+error+"').show();";
        }
        String sCopyright = "";
        sCopyright += "<b>EventPilot</b><br/>";
        sCopyright += "copyright 2025 Sample Software LLC. All rights reserved.<br/>";
        sCopyright += "<b>"+ href( "https://github.com/googolmo/AndroidUn7z", "AndUn7z" ) +"</b><br/>";
        sCopyright += "copyright 2014 Alex Example. " + href( "http://www.apache.org/licenses/LICENSE-2.0", "Apache License, Version 2.0" ) + "<br/>";
        sCopyright += "<b>"+ href( "https://github.com/81813780/AVLoadingIndicatorView", "AVLoadingIndicatorView" ) +"</b><br/>";
        sCopyright += "copyright 2015 Sam Example. Apache License, Version 2.0<br/>";
        sCopyright += "<b>"+ href( "http://greenrobot.org/", "greenrobot" ) +"</b><br/>";
        sCopyright += "copyright 2012-2017 Kim Example. Apache License, Version 2.0<br/>";
        sCopyright += "<b>Gson</b><br/>";
        sCopyright += "copyright 2008 Google, Inc. Apache License, Version 2.0<br/>";
        sCopyright += "<b>LeakCanary</b><br/>";
        sCopyright += "copyright 2015 Square, Inc. Apache License, Version 2.0<br/>";
        sCopyright += "<b>Radaee</b><br/>";
        sCopyright += "copyright 2011-2012 GEAR.it - PDFViewer. All rights reserved.<br/>";
        sCopyright += "<b>Sentry</b><br/>";
        sCopyright += "copyright 2019 Functional Software, Inc. "+ href("https://github.com/getsentry/sentry/blob/master/LICENSE","Business Source License 1.1")+"<br/>";
        sCopyright += "<b>SLF4J</b><br/>";
        sCopyright += "copyright 2004-2017 QOS.ch. MIT License<br/>";
        sCopyright += "<b>"+ href( "https://dev.twitter.com/twitterkit/android/overview", "Twitter Kit for Android" ) +"</b><br/>";
        sCopyright += "copyright 2017 Twitter, Inc. Apache License, Version 2.0<br/>";
        sCopyright += "<b>"+ href( "https://github.com/zxing/zxing", "ZXing" ) +"</b><br/>";
        sCopyright += "copyright 2008 ZXing authors. Apache License, Version 2.0<br/>";


        html = html.replace("##COPYRIGHT##", sCopyright);

        String debugStr="";
        // The alarm listing is added only when the EP_DEBUG define is on; otherwise ##DEBUG##
        // becomes empty.
        if(App.data().defines().EP_DEBUG)
            debugStr+= App.data().getBackgroundMgr().getAlertDataManager().printCurrentAlarms();

        html = html.replace("##DEBUG##", debugStr);

        //This is an item that has a requirement (Acceptance Policy date)
        if(App.data().getDefine("EP_USERPROFILE_ENABLED").equals("true")) {
            scriptInfo+="$('.display_acceptpolicy').show();";
        }
        // String.replace changes every occurrence of a token, and a token absent from the template
        // leaves the page unchanged.
        html = html.replace("##ONREADY##", scriptInfo);

        return html;
    }

    @Override
    public boolean ActionSubmitDict(JSONObject dict, EPWebView epWebView) {
        // Stored on the shared field so the runnable can use the web view later on the UI thread.
        this.epWebView = epWebView;

        try {
            mUrn = dict.getString("urn");

        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
        }
        epWebView.activity.runOnUiThread(mRunInUI);

        // Returns false whatever the urn or parse result.
        return  false;
    }
}
