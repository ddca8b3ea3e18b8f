/*
 * Handles the login page. A submit is stored and processed later on the UI thread by mRunInUI,
 * which logs in, returns from the no-internet page or stores a kickoff answer and closes. DoLogin
 * checks the fields and the connection, stores the credentials and registers with UserProfile
 * before calling Login. Exactly one of UserProfileSyncSuccess or UserProfileSyncFailure then
 * unregisters: success stores the login state, opens a pending http link and closes, and failure
 * clears the password and reloads the page with an error class. ReplaceInPage fills the page's
 * ##…## tokens from the error list, the stored username and localized strings.
 */
package com.norbera.common.WebAction;

import android.app.Activity;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.EPWebView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.UserProfile;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Login page handler (login_login.html, login_kickoff.html, page_nointernet.html). A login stores
 * the credentials for the user profile and runs UserProfile.Login; when the server accepts it the
 * user is marked logged in (system/uplogin/status = "loggedin") and the kickoff prompt is
 * answered. The kickoff page's answers "later" and "nothanks" are stored here too, for
 * NorbeRaLaunchFactory.LaunchUserProfileLogin. The error list (constructor string, ':'-separated)
 * names the CSS classes the page shows; "hide_cancel" hides the cancel button.
 */
public class UPLoginWebAction extends EPWebActionHandler implements UserProfile.UserProfileHandler
{
    private static final String TAG = "UPLoginWebAction";

    /**
     * URNs the page submits in its "urn" field; mRunInUI picks the action by them.
     */
    public static final String URN_LOGIN = "urn:norbera:all:webview:action:ep_up_login";
    public static final String URN_RETRY = "urn:norbera:all:webview:action:ep_up_login_retry";
    public static final String URN_KICKOFF_LATER = "urn:norbera:all:webview:action:ep_up_kickoff_later";
    public static final String URN_KICKOFF_NOTHANKS = "urn:norbera:all:webview:action:ep_up_kickoff_nothanks";

    // the username last typed, given back to the page when it is reloaded after an error
    protected static String user = "";

    /**
     * Fields set by the last submit and read later by mRunInUI; bLoginRunning is true only while
     * registered with UserProfile.
     */
    protected String urn = null;
    protected JSONObject jsonObj = null;
    protected boolean bLoginRunning = false;

    UPLoginWebAction(String error, String opt)
    {
        super(error);
        SetOpt(opt);
    }

    protected boolean DisplayCancel()
    {
        return !HasErrorItem("hide_cancel");
    }

    /**
     * Overridable targets for reloads and for the submit URN; mRunInUI accepts both LoginUrn() and
     * URN_LOGIN.
     */
    protected String LoginUrl()
    {
        return "urn:norbera:all:webview:link:login_login.html";
    }

    protected String NoInternetUrl()
    {
        return "urn:norbera:all:webview:link:page_nointernet.html";
    }

    protected String LoginUrn()
    {
        return URN_LOGIN;
    }

    /**
     * The error argument for reloading a login page: err, plus "hide_cancel" when this flow has
     * no cancel, so the reloaded page keeps it hidden.
     */
    protected String CreateErrorString(String err)
    {
        if (err == null) err = "";
        // Example: "error_missing" stays as is when cancel is shown and becomes
        // "error_missing:hide_cancel" when it is hidden; an empty err becomes ":hide_cancel",
        // which still contains the item after splitting.
        if (DisplayCancel()) return err;
        return err + ":hide_cancel";
    }

    protected boolean HasErrorItem(String item)
    {
        if (errorList == null) return false;
        for (String e : errorList) {
            if (e.equals(item)) return true;
        }
        return false;
    }

    @Override
    public String GetRunningMessage(String identifier)
    {
        // Only the login submit shows a running text (string 394 plus " ..."); all other URNs get
        // an empty message.
        if (identifier != null && identifier.equals(LoginUrn())) {
            return EPLocal.getString(394) + " ...";
        }
        return "";
    }

    @Override
    public String ReplaceInPage(EPWebView epw, String htmlPage)
    {
        // kept for the cancel request, which may come before any submit
        epWebView = epw;

        List<String> vals = new ArrayList<String>();
        List<String> reps = new ArrayList<String>();

        // Each error item that is a CSS class name is shown on page ready.
        StringBuilder onReady = new StringBuilder();
        if (errorList != null) {
            for (String e : errorList) {
                // Only names made of letters, digits, '_' and '-' become selectors; "error_login"
                // adds "$('.error_login').show();", while an item holding a space or quote is
                // skipped, and hide_cancel is handled by ##CANCEL_DISPLAY## instead.
                if (e.length() > 0 && !e.equals("hide_cancel") && e.matches("[A-Za-z0-9_-]+")) {
                    onReady.append("$('.").append(e).append("').show();");
                }
            }
        }
        vals.add("##ONREADY##");
        reps.add(onReady.toString());

        // The name typed last comes before the stored profile username; it is static, so it lasts
        // across the reload of the page after an error.
        String name = user;
        if (name.length() == 0) name = App.data().getUsername("urn:norbera:udent:userprofile");
        if (name == null) name = "";
        vals.add("##USERNAME##");
        // HTML-escaped, since the typed name is written into the page markup.
        reps.add(StringEscapeUtils.escapeHtml4(name));

        vals.add("##LOGIN_URN##");
        reps.add(LoginUrn());
        vals.add("##CANCEL_DISPLAY##");
        reps.add(DisplayCancel() ? "" : "display:none;");

        vals.add("##LOGIN##");
        reps.add(EPLocal.getString(394));
        vals.add("##EMAIL##");
        reps.add(EPLocal.getString(35));
        vals.add("##PASS##");
        reps.add(EPLocal.getString(85));
        vals.add("##CANCEL##");
        reps.add(EPLocal.getString(13));
        vals.add("##REGISTER##");
        reps.add(EPLocal.getString(401));
        vals.add("##LATER##");
        reps.add(EPLocal.getString(264));
        vals.add("##LOGINREQUIRED##");
        reps.add(EPLocal.getString(218));
        vals.add("##NOINTERNET##");
        reps.add(EPLocal.getString(457));
        vals.add("##NOINTERNETTRYLATER##");
        reps.add(EPLocal.getString(458));
        vals.add("##OK##");
        reps.add(EPLocal.getString(82));

        vals.add("##CASE_SENSITIVE##");
        // Unless the define is exactly "true", the field gets a CSS text-transform and only looks
        // lower-case; the typed value itself is not changed.
        if (App.data().getDefine("EP_CONNECT_LOGIN_CASE_SENSITIVE").equals("true"))
            reps.add("");
        else
            reps.add("style=\"text-transform:lowercase\"");

        // replaceEach replaces all tokens in one pass, so a localized string that itself contains
        // a ##…## token is not replaced again.
        return StringUtils.replaceEach(htmlPage, vals.toArray(new String[] {}), reps.toArray(new String[] {}));
    }

    @Override
    public boolean ActionSubmitDict(JSONObject jsonObj, EPWebView epWebView)
    {
        this.epWebView = epWebView;
        this.jsonObj = jsonObj;
        // A missing urn gives null, and mRunInUI then does nothing.
        this.urn = jsonObj.optString("urn", null);

        // The submit is processed later on the UI thread; until then only these fields are set.
        epWebView.runOnUIThreadDelayed(mRunInUI);

        return false;
    }

    final Runnable mRunInUI = new Runnable()
    {
        public void run()
        {
            if (urn == null) {
                return;
            }
            if (urn.equals(LoginUrn()) || urn.equals(URN_LOGIN)) {
                DoLogin();
            } else if (urn.equals(URN_RETRY)) {
                // back to the login page from the no-internet page
                epWebView.StopActivityIndicator();
                // Reloads the login page with no error class, keeping hide_cancel when cancel is
                // hidden.
                epWebView.RequestLoadURN(LoginUrl(), CreateErrorString(""));
            } else if (urn.equals(URN_KICKOFF_LATER)) {
                StoreKickoff("later");
                Close();
            } else if (urn.equals(URN_KICKOFF_NOTHANKS)) {
                StoreKickoff("nothanks");
                Close();
            } else {
                // An unknown URN only stops the indicator; the current page stays.
                LogUtil.e(TAG, "Invalid URN: " + urn);
                epWebView.StopActivityIndicator();
            }
        }
    };

    protected void DoLogin()
    {
        // The username is trimmed but the password is not, so a password of spaces counts as
        // present.
        String username = jsonObj.optString("username", "").trim();
        String password = jsonObj.optString("password", "");
        // Stored before validation, so a page reloaded for a missing field shows what was typed.
        user = username;

        if (username.length() == 0 || password.length() == 0) {
            epWebView.StopActivityIndicator();
            epWebView.RequestLoadURN(LoginUrl(), CreateErrorString("error_missing"));
            return;
        }
        // An offline device goes to the no-internet page before any credential is stored.
        if (!ConnectivityUtil.isOnline()) {
            epWebView.StopActivityIndicator();
            epWebView.RequestLoadURN(NoInternetUrl(), CreateErrorString(""));
            return;
        }

        App.data().setUsername("urn:norbera:udent:userprofile", username);
        App.data().setPassword("urn:norbera:udent:userprofile", password);

        UserProfile up = App.data().getUserProfile();
        // Registering before Login lets the result callback reach this handler; Login returning
        // false goes to the failure path with code 0, which maps to "error_login".
        up.Register(this);
        bLoginRunning = true;
        if (!up.Login()) {
            UserProfileSyncFailure(0, "Login request failed");
        }
    }

    protected void StoreKickoff(String answer)
    {
        // Kept under system/uplogin/kickoff with perm "priv" and store "store"; each answer is
        // stored under the same item.
        App.data().getUserProfile().AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", answer);
    }

    protected void Close()
    {
        // Closing finishes the activity with RESULT_OK; without a view or activity nothing
        // happens.
        if (epWebView != null && epWebView.activity != null) {
            epWebView.activity.setResult(Activity.RESULT_OK);
            epWebView.activity.finish();
        }
    }

    @Override
    public void UserProfileUpdate(UserProfileItem item)
    {
    }

    /**
     * The server accepted the login: the user is logged in, the kickoff prompt is answered, and the
     * login page closes (opening a link that waited for the login, if any).
     */
    @Override
    public void UserProfileSyncSuccess()
    {
        LogUtil.i(TAG, "UserProfileSyncSuccess");
        UserProfile up = App.data().getUserProfile();
        // Unregisters first, so this handler gets no further profile callbacks.
        up.UnRegister(this);
        bLoginRunning = false;

        up.AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedin");
        up.AddWithPerm("priv", "system", "uplogin", "user", "0", "store", user);
        // A successful login also answers the kickoff prompt, with "login".
        StoreKickoff("login");
        // Cleared so the next login page starts from the stored username.
        user = "";

        App.data().CheckTabBarStatus();
        epWebView.StopActivityIndicator();

        String pending = up.GetURLSchemeData();
        // The pending link is opened only if it is http and an activity exists; it is cleared
        // before launching so it is not opened twice.
        if (EPUtility.IsHTTP(pending) && epWebView.activity != null) {
            up.StoreURLSchemeData("");
            NorbeRaLaunchFactory.LaunchURN(epWebView.activity, pending);
        }
        Close();
    }

    /**
     * The login was refused: the password is dropped and the login page comes back with the error
     * class for the code (1001 unknown user, 1002 wrong password, 1012 deferred).
     */
    @Override
    public void UserProfileSyncFailure(int errcode, String errmsg)
    {
        LogUtil.i(TAG, "UserProfileSyncFailure: " + errcode + ", " + errmsg);
        App.data().getUserProfile().UnRegister(this);
        bLoginRunning = false;
        // The stored password is cleared on every failure, so only the username is kept.
        App.data().setPassword("urn:norbera:udent:userprofile", "");

        String err;
        // Maps the code to the CSS class the reloaded page shows; any other code, including 0,
        // gives "error_login".
        switch (errcode) {
            case UserProfile.UP_ERRCODE_NO_USER_EXISTS:
                err = "error_nouser";
                break;
            case UserProfile.UP_ERRCODE_INCORRECT_PASSWORD:
                err = "error_password";
                break;
            case UserProfile.UP_ERRCODE_SERVER_ERR:
                err = "error_deferred";
                break;
            default:
                err = "error_login";
                break;
        }
        epWebView.StopActivityIndicator();
        epWebView.RequestLoadURN(LoginUrl(), CreateErrorString(err));
    }

    @Override
    public void Destroy()
    {
        // Unregisters only when a login is still waiting for its result.
        if (bLoginRunning) {
            App.data().getUserProfile().UnRegister(this);
            bLoginRunning = false;
        }
    }
}
