/*
 * Handles the logout actions posted from the web view and fills in the logout page.
 * ActionSubmitDict saves the web view and the posted URN, then mRunInUI handles one of three URNs.
 * The first syncs the user profile before logout: this object registers for the sync callbacks,
 * and the success or failure callback reloads the logout page in a matching mode. The second logs
 * out locally. The third logs out locally, then opens the service's logout URL in a custom tab,
 * and Resume checks the saved URN when the app comes back. ReplaceInPage picks either the plain or
 * the SSO logout link for the page's logout button.
 */
package com.norbera.common.WebAction;

import android.os.Handler;
import android.util.Log;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.EPWebView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a web action handler and as a UserProfile sync listener. It is registered as a
 * listener only from the start of a sync until the success or failure callback runs.
 */
public class UPLogoutWebAction extends EPWebActionHandler implements UserProfile.UserProfileHandler {
	private static final String TAG = "UPLogoutWebAction";

    /**
     * This is a compile-time constant, so every Log.d call guarded by it is written while it is
     * true.
     */
    private static final boolean INTENSE_DEBUG = true;

	String user = "";
    /**
     * Set from the posted JSON by ActionSubmitDict and kept after the action ends. Resume reads it
     * later to tell that the sso_logout path launched the custom tab. If the JSON has no "urn"
     * key, the value from the previous action stays.
     */
    String urn = null;

	UPLogoutWebAction(String WebAction) {
		super(WebAction);
		if (INTENSE_DEBUG) Log.d(TAG, "constructor...");
	}

    /**
     * Runs when the web view resumes. A custom tab opened by the sso_logout path may bring the app
     * back here. urn may still be null at this point, so the equals call below is made on the
     * constant.
     */
    public void Resume() {
        if (INTENSE_DEBUG) Log.d(TAG, "+|+|+|+|+|+Resume()");
        // Nothing happens until ActionSubmitDict has attached a web view.
        if (this.epWebView != null) {

            // If action URN for successful sso logout detected, clean up UI
            if ("urn:norbera:all:webview:action:sso_logout".equals(urn)) {
                LogUtil.d(TAG, "+|+|+|+|+|+| successful sso logout captured");

                // The sso_logout path in mRunInUI already wrote these logged-out values before
                // opening the tab. Writing them again here leaves the same state.
                LogOutFromUserProfile();

                // When the app requires login or authentication, wiping the data and restarting
                // takes the place of loading the login page. The return also skips the URL scheme
                // handling below.
                if (App.data().defines().userMustLogin() || App.data().defines().userMustAuthenticate()) {
                    HandleAppPwLogout();
                    return;
                } else {
                    App.data().CheckTabBarStatus();
                    epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_login.html", "display_loggedout");
                }
            } else {
                LogUtil.d(TAG, " urn not caught: " + urn);
            }

            // Load any pending URL scheme data
            String url2 = App.data().getUserProfile().GetURLSchemeData();
            if (EPUtility.IsHTTP(url2) == false) {
                LogUtil.d(TAG, "+-+-+-+-+-+-+ In not HTTP data...");
                return;
            }
            if ((( url2 != null) & (url2.length() > 0))) {
                App.data().getUserProfile().StoreURLSchemeData("");
                PageLoading(epWebView.activity, url2);
            } else {
                LogUtil.e(TAG, "Invalid URL Scheme");
            }
        }
    }

    /**
     * Only the sync URN gets a progress text; any other URN gets "". The urn must not be null,
     * because equals is called on it.
     */
    public String GetRunningMessage(String urn) {
        if (INTENSE_DEBUG) Log.d(TAG, "GetRunningMessage: " + urn);
        if (urn.equals("urn:norbera:all:webview:action:ep_up_logout_sync")) {
            return EPLocal.getString(383) +" ...";
        } else {
            return "";
        }
    }

	/**
	 * Required by UserProfileHandler. Item updates are ignored during logout.
	 */
	public void UserProfileUpdate(UserProfileItem upItem) {
		if (INTENSE_DEBUG) Log.d(TAG, "UserProfileUpdate... empty...");
		return;
	}
	
	/**
	 * Unregisters first so that later sync events no longer reach this action. The logout page is
	 * then reloaded in "error_deferred" mode for UP_ERRCODE_SERVER_ERR and in "error_sync" mode
	 * for any other code.
	 */
	public void UserProfileSyncFailure(int errcode, String errmsg) {

        if (INTENSE_DEBUG) Log.d(TAG, "UserProfileSyncFailure: " + errcode + ": " + errmsg);
        if (App.data().defines().EP_DEBUG) Log.i("UPLoginWebAction", "UserProfileSyncFailure: " + errcode + ", " + errmsg);
	
        App.data().getUserProfile().UnRegister(this);

		// Go to the logout URN
		epWebView.StopActivityIndicator();
		String st;
	    if (errcode == UserProfile.UP_ERRCODE_SERVER_ERR)
	        st = "error_deferred";
	    else st = "error_sync";
        epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_logout.html", st);

	}
	
	/**
	 * Mirrors the failure path: it unregisters, stops the indicator and shows the logout page in
	 * "display_sync_success" mode.
	 */
	public void UserProfileSyncSuccess() {
		LogUtil.i("UPLoginWebAction", "UserProfileSyncSuccess");
        App.data().getUserProfile().UnRegister(this);
        epWebView.StopActivityIndicator();
        epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_logout.html", "display_sync_success");
	}

	/**
	 * Builds two parallel lists for StringUtils.replaceEach, which pairs tokens and replacements
	 * by position. Each token must therefore be followed by exactly one replacement, in the same
	 * order.
	 */
	public String ReplaceInPage(EPWebView epw, String htmlPage) {
		if (INTENSE_DEBUG) Log.d(TAG, "ReplaceInPage, htmlPage length: " + htmlPage.length());
		
		List<String> vals = new ArrayList<String>();
		List<String> reps = new ArrayList<String>();
		
		vals.add("##ONREADY##");
		// error comes from the base class. If it is empty, no script is added. If error is "x",
		// the page gets "$('.x').show();", which shows the elements with that class.
		if (this.error.length() == 0) {
			reps.add("");
		} else {
			reps.add("$('." + this.error + "').show();");
		}

		vals.add("##SYNCERROR##");
		reps.add(EPLocal.getString(435));
		
		vals.add("##SYNCSUCCESS##");
		reps.add(EPLocal.getString(436));
		
		vals.add("##SYNCBEFORELOGOUT##");
		reps.add(EPLocal.getString(437));
		
		vals.add("##SYNCHRONIZE##");
		reps.add(EPLocal.getString(438));
		
		vals.add("##LOGOUT##");
		reps.add(EPLocal.getString(346));
		
		vals.add("##LOGOUT_TAG_INFO##");

        // "" when no SSO service was stored (a plain login)
        String sso_service = GetSSOService();

        String sso_logout_url = App.data().getDefine("EP_SSO_PRIVATE_LOGOUT_URL");

        // The button posts sso_logout only when the stored service is exactly "private" and the
        // private logout URL define is not empty. For example, an empty service from a plain login
        // gets the ep_up_logout link.
        if (!sso_service.equals("private") || sso_logout_url.isEmpty()) {
            reps.add("href=\"urn:norbera:all:webview:action:ep_up_logout\" class=\"ep_button_cancel\" onclick=\"javascript: settype('logout');return retrieve('false');\"");
        } else {
            reps.add("href=\"urn:norbera:all:webview:action:sso_logout\" class=\"ep_button_cancel\" onclick=\"javascript: settype('sso_logout');return retrieve('true');\"");
        }
		
		vals.add("##CANCEL##");
		reps.add(EPLocal.getString(13));
		
		// All tokens are replaced in a single pass over the page.
		return StringUtils.replaceEach(htmlPage, vals.toArray(new String[] {}), reps.toArray(new String[] {}));
	}

    /**
     * Marks the uplogin status as "loggedout" and clears the kickoff value. Stored credentials are
     * cleared only when both the user-profile define and the one-sign-on define are exactly
     * "true".
     */
    private void LogOutFromUserProfile() {
        UserProfile profMgr = App.data().getUserProfile();
        profMgr.AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedout");
        profMgr.AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "");

        String up_enable_def = App.data().getDefine("EP_USERPROFILE_ENABLED");
        String singlesignon_def = App.data().getDefine("EP_ONE_SIGN_ON_ENABLED");
        if ((up_enable_def.equals("true")) && (singlesignon_def.equals("true"))) {
            DownloadLibrary dl = App.data().getDownloadLibraryManager().getDownloadLibrary();
            // Blanks the username and password on every item in the download library. After that,
            // both are blanked for each of the five udent URNs.
            for (int i = 0; i < dl.GetNumItems(); i++) {
                dl.GetItem(i).SetUsernamePassword("", "");
            }
            Log.d(TAG, "Clearing credentials...............");
            App.data().setUsername("urn:norbera:udent:ics", "");
            App.data().setUsername("urn:norbera:udent:pdf", "");
            App.data().setUsername("urn:norbera:udent:xpub", "");
            App.data().setUsername("urn:norbera:udent:userprofile", "");
            App.data().setUsername("urn:norbera:udent:oso", "");
            App.data().setPassword("urn:norbera:udent:ics", "");
            App.data().setPassword("urn:norbera:udent:pdf", "");
            App.data().setPassword("urn:norbera:udent:xpub", "");
            App.data().setPassword("urn:norbera:udent:userprofile", "");
            App.data().setPassword("urn:norbera:udent:oso", "");
        }

    }

    /**
     * ResetAllUserData runs only if DeleteAllUserData returns true. The authenticated flag is
     * cleared either way. The restart branch casts the web view's activity, so that activity must
     * be a NorbeRaActivity.
     */
    protected void HandleAppPwLogout() {
        UserProfile profMgr = App.data().getUserProfile();

        boolean rCode = profMgr.DeleteAllUserData();
        if (rCode)
            profMgr.ResetAllUserData();
        // Update the Preferences so they reflect that the user is not authenticated
        SettingsHelper.setAppAuthenticatedBool(SettingsHelper.getConfid(), false);

        if (App.data().defines().isEvent()) {
            // Event so launch parent event
            NorbeRaLaunchFactory.LaunchURN(epWebView.activity, "urn:norbera:all:event:parent:");
        } else {
            // Restart the app
            ((NorbeRaActivity) epWebView.activity).restartApp(false);
        }
    }

    /**
     * Reads the SSO service name stored at system/uplogin_sso/name/0. Returns "" when no item
     * exists, so callers can compare or uppercase the result without a null check.
     */
    public String GetSSOService() {
        UserProfileItem upi = App.data().getUserProfile().GetItem("system",
                                                                "uplogin_sso",
                                                                "name",
                                                                "0");
        if (upi != null) {
            return upi.GetVal();
        } else {
            return "";
        }
    }

    /**
     * Saves the web view and the URN, then hands the real work to mRunInUI. Returns false.
     */
    @Override
	public boolean ActionSubmitDict(JSONObject jsonObj, EPWebView epWebView) {
        if (INTENSE_DEBUG) Log.d(TAG, "ActionSubmitDict");

        this.epWebView = epWebView;

        try {
            this.urn = jsonObj.getString("urn");
        } catch (JSONException e) {
            LogUtil.e("UPLoginWebAction", "JSONException: " + e.getLocalizedMessage());
        }

        epWebView.runOnUIThreadDelayed(mRunInUI);

		return false;
	}

    /**
     * Handles the saved URN. A null URN or an unknown URN does nothing.
     */
    final Runnable mRunInUI = new Runnable() {
        public void run() {
            if (INTENSE_DEBUG) Log.d(TAG, "mRunInUI - running...");
            if ((UPLogoutWebAction.this.urn != null) && UPLogoutWebAction.this.urn.equals("urn:norbera:all:webview:action:ep_up_logout_sync")) {
                // Manual sync during logout
                if (ConnectivityUtil.isOnline()) {
                    UserProfile upLogout = App.data().getUserProfile();
                    // Registration must come before Sync so that the success and failure callbacks
                    // reach this object. Each callback unregisters it again.
                    upLogout.Register(UPLogoutWebAction.this);
                    upLogout.Sync("normal");
                } else {
                    // When offline, no sync is attempted and the no-internet page is shown.
                    UPLogoutWebAction.this.epWebView.RequestLoadURN("urn:norbera:all:webview:link:page_nointernet.html", "");
                }
            } else if ((UPLogoutWebAction.this.urn != null) && UPLogoutWebAction.this.urn.equals("urn:norbera:all:webview:action:ep_up_logout")) {
                // Logout
                UPLogoutWebAction.this.LogOutFromUserProfile();

                App.data().CheckTabBarStatus();
                // Unlike Resume, this path still requests the login page after HandleAppPwLogout
                // has run.
                if (App.data().defines().userMustLogin()) {
                    UPLogoutWebAction.this.HandleAppPwLogout();
                }
                UPLogoutWebAction.this.epWebView.RequestLoadURN("urn:norbera:all:webview:link:login_login.html",
                        "display_loggedout");
            } else if ((UPLogoutWebAction.this.urn != null) && UPLogoutWebAction.this.urn.equals("urn:norbera:all:webview:action:sso_logout")) {
                // SSO Logout handling
                if (INTENSE_DEBUG) {
                    Log.d(TAG, "+------------------------------+");
                    Log.d(TAG, "| Caught the sso_logout urn... |");
                    Log.d(TAG, "+------------------------------+");
                }
                // Shows the activity indicator and hides the content while the custom tab is being
                // prepared.
                UPLogoutWebAction.this.epWebView.evaluateJavascript( "$('.activity_indicator').css('display','block');", null );
                UPLogoutWebAction.this.epWebView.evaluateJavascript( "$('.content_area').css('display','none');", null );

                String ssoOrg = UPLogoutWebAction.this.GetSSOService();
                // The define name is built from the uppercased service name. For example,
                // "private" gives EP_SSO_PRIVATE_LOGOUT_URL, the same define ReplaceInPage
                // checked.
                String logoutUrl = App.data().getDefine("EP_SSO_" + ssoOrg.toUpperCase() + "_LOGOUT_URL");

                //------------------------------------------------------------------------------------------
                // Replace "localhost:8888" with "10.0.2.2:8888" in logout url if needed.
                String local_ip = "localhost:8888";
                String emu_ip = com.norbera.common.HttpConnection.EmulatorHost();
                // Make sure logout URL started with local IP
                if (logoutUrl.startsWith("http://" + local_ip + "/")) {
                    logoutUrl = logoutUrl.replace(local_ip,emu_ip);
                    logoutUrl = logoutUrl.replace(local_ip.replace(":", "%3A"), emu_ip.replace(":", "%3A"));
                }
                //------------------------------------------------------------------------------------------

                // Replace the the ++OS++ keyword with 'android' for mobile pages
                logoutUrl = logoutUrl.replace("++OS++", "android");

                // Logout of event pilot before launching the custom tab
                UPLogoutWebAction.this.LogOutFromUserProfile();

                boolean extraLogout = false;
                if (App.data().defines().userMustLogin() || App.data().defines().userMustAuthenticate()) {
                    extraLogout = true;
                }

                // A Handler created with no arguments is bound to the looper of the thread running
                // mRunInUI. Both delayed tasks run on that thread.
                Handler h = new Handler();
                class DelayCustomTabRunnable implements Runnable {
                    String url;
                    boolean needsLogout;

                    DelayCustomTabRunnable(String url, boolean needsLogout) {
                        this.url=url;
                        this.needsLogout = needsLogout;
                    }

                    public void run() {

                        // Launch chrome tab
                        UPLogoutWebAction.this.openCustomTab(url);

                        // Opens the tab after 500 ms. When needsLogout is true, the data wipe and
                        // restart follow 2000 ms after that, so the tab opens before the app
                        // restarts.
                        if (needsLogout) {
                            // Delay 2 seconds after launching the custom tab
                            h.postDelayed(new Runnable() {
                                public void run() {
                                    UPLogoutWebAction.this.HandleAppPwLogout();
                                }
                            }, 2000);
                        }
                    }
                }

                // Delay launching the custom tab
                h.postDelayed(new DelayCustomTabRunnable(logoutUrl, extraLogout), 500);
            }
        }
    };
}
