package com.norbera.common;

import android.webkit.JavascriptInterface;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Script bridge for pages that call the event server themselves (epWebAuthListener, used by the
 * page's epWebAuth object): the credentials such a request carries, i.e. the event, the login
 * state and the user's sign-on account, with a fresh pair of app credentials (as the ##APP_AUTH##
 * codes of the templates), and a way to ask for the login page.
 */
public class EPWebAuthListener extends EPScriptListener
{
    private static final String TAG = "EPWebAuthListener";

    public EPWebAuthListener(EPWebView2 epWebView2, LaunchInterface launchInterface)
    {
        super(epWebView2, launchInterface);
    }

    /**
     * epWebAuth.GetAuthResponse(callId, authJSON, loggedIn). The account is only handed out while
     * the user is logged in, and only to the app's own pages, not to a remote page the view shows.
     */
    @JavascriptInterface
    public void GetAuth(String callId)
    {
        boolean loggedIn = App.data().getUserProfile().IsLoggedIn();
        boolean account = loggedIn && !EPUtility.IsHTTP(epWebView2.pageUrl);
        JSONObject auth = new JSONObject();
        try {
            auth.put("confid", App.data().getCurrentConfid());
            auth.put("loggedin", loggedIn ? "true" : "false");
            auth.put("username", account ? App.data().getUsername("urn:norbera:udent:oso") : "");
            auth.put("password", account ? App.data().getPassword("urn:norbera:udent:oso") : "");
            auth.put("app_auth_1", EPUtility.genAuthParam1());
            auth.put("app_auth_2", EPUtility.genAuthParam2());
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
        }
        RunJavascript("epWebAuth.GetAuthResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(auth.toString()) + ", "
                + loggedIn + ");");
    }

    /**
     * Opens the login page.
     */
    @JavascriptInterface
    public void Login()
    {
        if (launchInterface == null)
            return;
        launchInterface.executeOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                launchInterface.Launch("urn:norbera:all:login::");
            }
        });
    }
}
