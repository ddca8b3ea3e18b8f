package com.norbera.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.text.HtmlCompat;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Hosts a DefinesWebView and acts as its handler. definesWebView is built either in SetHandler or
 * in BuildActivityAfterViewsCreated, and the page is then loaded from the "url" or "str" intent
 * extras, or from onResume when the url is a URN.
 */
public class WebActivity extends NorbeRaDefinesActivity implements DefinesWebView.DefinesWebViewHandler, ActivityIndicatorInterface, ToastHandler, LaunchInterface {

    private static final String TAG = "WebActivity";

    public void PostMessage(String msg) {
    }

    public void WebError() {
        HandleNoInternet("Not Available", "The page you tried to access is currently not available.");
    }

    public boolean WebLoad(String url) {
        return true;
    }

    public boolean WebLink(String url) {
        return true;
    }

    public void ReloadBaseURL() {
        definesWebView.clearHistory();
        if (!LoadURL()) {
            LogUtil.e(TAG, "ReloadBaseURL failed");
        }
    }

    public void WebViewCreated(WebView view) {
        InterfaceMgr ifMgr = new InterfaceMgr(this);
        definesWebView.SetInterfaceMgr(ifMgr);
    }

    public void CallDidYouKnow(Context context, int screenID) {

    }

    // Close the webview
    @Override
    public void Close() {
        finish();
    }

    @Override
    public boolean LoadURN(String url) {
        definesWebView.SetProgOn(false);
        definesWebView.StopActivityIndicator();
        return NorbeRaLaunchFactory.LaunchURN(this, url, null);
    }

    public boolean Launch(String url) {
        return NorbeRaLaunchFactory.LaunchURN(this, url);
    }

    @Override
    public void Redraw(String game) {
        definesWebView.Redraw();
    }


    // The web view is driving all of the params (url or string) unlike any other view, so be very careful when changing anything below

    protected DefinesWebView definesWebView = null;

    /**
     * Back first cancels any work in progress in the web view, then steps back through its
     * history, and finishes the activity only when there is no history left. It returns false for
     * every key, so no key is reported as consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (definesWebView != null) {
                definesWebView.Cancel();
                if (definesWebView.canGoBack()) {
                    definesWebView.goBack();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        return false;
    }

    // Shows a "no internet" page; always returns true
    protected boolean HandleNoInternet(String title, String msg) {
        if (title.length() == 0) {
            title = "No Internet";
        }
        if (msg.length() == 0) {
            msg = "You currently do not have Internet access.<br>Please try again later.";
        }

        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />");
        html.append("<style type=\"text/css\">");
        html.append("body {");
        html.append("margin: 0; ");
        html.append("padding: 0; ");
        html.append("background-color: #FFFFFF; "); // White background
        html.append("font-family: Arial, sans-serif; "); // Set the font-family to Arial, sans-serif
        html.append("color: #333333; "); // Set text color to a dark gray
        html.append("text-align: center;"); // Center-align text
        html.append("} ");
        html.append("h1 {");
        html.append("margin:0px 0; ");
        html.append("color: #000000; "); // Change text color to black
        html.append("font-size: 18px; "); // Set font size to 18px
        html.append("background-color: #f0f0f0; "); // Light gray background
        html.append("padding: 15px 0;");
        html.append("font-weight:300;");
        html.append("} ");
        html.append("p {");
        html.append("margin: 20px 0; "); // Add some margin to the paragraph
        html.append("margin-top:40px; ");
        html.append("font-size: 16px;"); // Set font size to 16px
        html.append("} ");
        html.append("button {");
        html.append("width:180px; ");
        html.append("background-color: #1A80B6; "); // Button background color
        html.append("color: #ffffff; "); // Button text color
        html.append("border: none; "); // No border
        html.append("padding: 10px 20px; "); // Button padding
        html.append("text-align: center; "); // Center-align button text
        html.append("text-decoration: none; "); // No underline
        html.append("display: inline-block; "); // Inline-block display
        html.append("font-size: 16px; "); // Button text font size
        html.append("margin: 20px 0; "); // Add some margin to the button
        html.append("cursor: pointer; "); // Set cursor to pointer
        html.append("border-radius: 5px;"); // Rounded corners
        html.append("}");
        html.append("</style>");
        html.append("</head><body>");
        html.append("<h1>" + title + "</h1>");
        html.append("<p>" + msg + "</p>");
        html.append("<button onclick=\"EPViewInterface.GetInstance().Close();\">OK</button>");
        html.append("</body></html>");

        String htmlContent = html.toString();

        if (definesWebView != null) {
            definesWebView.loadString(htmlContent);
        }

        return true;
    }

    /**
     * Handles an "html"/"post" URN. Each "url" or "b64url" part sets the post target, and every
     * other part becomes a form field. Only parts whose sub-value parses to exactly one item are
     * used. It returns false when offline or when the URN does not parse.
     */
    protected boolean LoadPageWithPost(String url) {

        // Check if the device is connected to the Internet
        if (!ConnectivityUtil.isOnline()) {
            HandleNoInternet("", "");
        } else {
            ArrayList<String> list = new ArrayList();
            if (EPUtility.ParseURN(url, "html", "post", list)) {
                ArrayList<String> keys = new ArrayList();
                ArrayList<String> values = new ArrayList();
                String str = "";
                String postURL = "";
                for (int i = 0; i < list.size(); i++) {
                    String[] typ = new String[1];
                    String[] value = new String[1];
                    if (EPUtility.ParseURNValue(list.get(i), typ, value)) {
                        ArrayList<String> list2 = new ArrayList();
                        if (EPUtility.ParseURNSubValue(value[0], list2)) {
                            if (list2.size() == 1) {
                                value[0] = list2.get(0);
                                if (typ[0].compareTo("url") == 0) {

                                    if (value[0].contains("10.0.2.2") || value[0].contains("localhost:8888")) {
                                        // url fix since the device is running on a simulator
                                        str = "http://";
                                    } else {
                                        str = "https://";
                                    }

                                    // Unescape =
                                    value[0] = value[0].replace("%3D", "=");
                                    postURL = str + value[0];
                                    postURL = EPUtility.ModifyURLWithHashCodes(postURL, false);
                                    if (postURL.contains("localhost:8888"))
                                        postURL = postURL.replace("localhost:8888", HttpConnection.EmulatorHost());
                                } else if (typ[0].compareTo("b64url") == 0) {
                                    // The code uses UTF8
                                    String strFixed = value[0];
                                    byte[] b64Bytes = Base64.decode(strFixed, 0);
                                    strFixed = new String(b64Bytes, StandardCharsets.UTF_8);

                                    if (strFixed.contains("https://localhost:8888"))
                                        strFixed = strFixed.replace("https://localhost:8888", "http://" + HttpConnection.EmulatorHost());
                                    if (strFixed.contains("localhost:8888"))
                                        strFixed = strFixed.replace("localhost:8888", HttpConnection.EmulatorHost());

                                    postURL = EPUtility.ModifyURLWithHashCodes(HtmlCompat.fromHtml(strFixed, 0).toString(), false);
                                } else {
                                    // Handle = and other incompatible URI chars within the params
                                    String strFixed = value[0];

                                    // If decoding fails, for example on a stray "%" that is not
                                    // followed by two hex digits, the raw value is kept instead of
                                    // dropping the field.
                                    try {
                                        // A literal '+' (the ++USERNAME++ hash codes) stays '+'
                                        strFixed = URLDecoder.decode(strFixed.replace("+", "%2B"), "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        strFixed = value[0];
                                        LogUtil.e(TAG, e.getLocalizedMessage());
                                    } catch (Exception ex) {
                                        strFixed = value[0];
                                        LogUtil.e(TAG, ex.getLocalizedMessage());
                                    }

                                    // The hash codes get the credentials as typed: the whole value is encoded once below
                                    str = EPUtility.ModifyURLWithHashCodes(strFixed, false);

                                    keys.add(typ[0]);

                                    // Encode the value for the post body
                                    String encoded = EPUtility.URLEncodeStr(str);       // handles params
                                    if (str == null) {
                                        return false;
                                    }
                                    values.add(encoded);
                                }
                            }
                        }
                    }
                }

                // The fields are joined in URN order as "k1=v1&k2=v2". The keys and values lists
                // always grow together, so index i pairs each key with its value. The body is then
                // converted to bytes for loadPostUrl.
                String postData = "";
                for (int i = 0; i < keys.size(); i++) {
                    if (i == 0) {
                        postData += keys.get(i) + "=";
                    } else {
                        postData += "&" + keys.get(i) + "=";
                    }
                    postData += values.get(i);
                }

                // If no "url" or "b64url" part was present, postURL is still an empty string at
                // this point.
                definesWebView.loadPostUrl(postURL, EncodingUtils.getBytes(postData, "BASE64"));
                return true;
            }
        }

        return false;
    }

    /**
     * When offline, this shows the "no internet" page and reports success, because
     * HandleNoInternet always returns true. Otherwise the URL comes from the activity's "url"
     * attribute, or from the web view's own default when there is no base activity.
     */
    protected boolean LoadURL() {
        if (!ConnectivityUtil.isOnline()) {
            return HandleNoInternet("", "");
        }
        if (mBaseActivity != null) {
            final String loadURL = GetActivity(this).GetAttr("url");
            LogUtil.i(TAG, "DefinesWebView.loadUrl(" + loadURL + ")");
            return definesWebView.loadUrl(loadURL);
        } else {
            LogUtil.i(TAG, "DefinesWebView.loadUrl()");
            return definesWebView.loadUrl();
        }
    }

    @Override
    protected boolean HasHandler() {
        return true;
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        return true;
    }

    protected String _url;
    protected boolean bShownLogin = false;
    protected boolean bPost = false;
    protected boolean bLoaded = false;

    /**
     * The extras must contain a bundle, because extras is dereferenced without a check. A null
     * "url" or "str" extra becomes "". A non-empty "str" lets the page render even while offline.
     */
    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        LogUtil.v(TAG, "BuildActivityAfterViewsCreated");

        Bundle extras = getIntent().getExtras();
        _url = extras.getString("url");
        String str = extras.getString("str");

        if (_url == null) {
            _url = "";
        } else {
            definesWebView.setURL(_url);
        }
        if (str == null) {
            str = "";
        }

        // Need to handle the websites that use a post queries for the url
        boolean isURN = EPUtility.IsURN(_url);

        // When the URN parses as type "html" with activity "post", bPost is set. That flag
        // suppresses the plain LoadURL below, and onResume then performs the POST instead.
        if (isURN) {
            String[] typ = new String[1];
            String[] value = new String[1];
            ArrayList<String> list = new ArrayList();

            // If yes, handle as a post url
            if (EPUtility.ParseURNForTypeAndActivity(_url, typ, value, list)) {
                if (typ[0].equals("html") && value[0].equals("post")) {
                    bPost = true;
                }
            }
        }

        if (definesWebView != null) {
            definesWebView.SetPost(bPost);
        }

        if (!ConnectivityUtil.isOnline() && str.equals("")) {
            HandleNoInternet("", "");
        } else {

            // The InterfaceMgr has to be attached before the first load. Otherwise the page would
            // run without its JavaScript bridge.
            if (definesWebView == null) {
                //Create an InterfaceMgr and pass it to the DefinesWeb.  This needs to be done before the initial loadUrl is called
                InterfaceMgr ifMgr = new InterfaceMgr(this);
                definesWebView = new DefinesWebView(getParent(), this, ifMgr);

                definesWebView.SetActivity(this);
                definesWebView.SetHandler(this);
                definesWebView.SetProgOn(true);
                definesWebView.SetBackgroundColor(Color.WHITE);

                View v = definesWebView.BuildView(this);
                setContentView(v);
            }

            // load this URL no matter what
            if (EPUtility.IsHTTP(_url)) {
                //Check for any redirects to YouTube first
                if (!DefinesWebView.LaunchIfYouTube(this, _url)) {
                    //load URL not handled by LaunchActivity
                    LogUtil.i(TAG, "BuildView: Loading URL/STR");
                    definesWebView.loadUrl(_url);
                }
            } else if (!str.equals("")) {
                definesWebView.loadString(str);
            } else {
                if (!bPost) {
                    // Only attempt for non-post requests
                    if (!LoadURL()) {
                        LogUtil.e(TAG, "LoadURL failed");
                    }
                }
            }
        }

        return true;
    }

    protected NorbeRaWebViewReceiver webViewReceiver;

    public void setWebViewReceiver(final NorbeRaWebViewReceiver o) {
        this.webViewReceiver = o;
    }

    public NorbeRaWebViewReceiver getWebViewReceiver() {
        return webViewReceiver;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The parent is reused when it is already a DefinesWebView. Otherwise a new web view is
     * created, but the original parent is still what gets returned. A "zoom" value of "0" turns
     * zoom off. An empty value defaults to 125 in landscape and 75 in portrait. Any other value
     * must be a numeric string, or parseInt throws.
     */
    @Override
    protected DefinesView SetHandler(DefinesView parent) {
        if (parent != null && parent instanceof DefinesWebView)
            definesWebView = (DefinesWebView) parent;
        else
            definesWebView = new DefinesWebView(this, null, null);

        definesWebView.SetActivity(this);
        definesWebView.SetHandler(this);
        definesWebView.SetLaunchInterface(this);

        Bundle extras = getIntent().getExtras();
        String zoom = extras.getString("zoom");
        if (zoom == null)
            zoom = "";
        definesWebView.SetProgOn(true);
        definesWebView.SetZoomOn();
        definesWebView.SetPost(bPost);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Width and height are compared only to tell landscape from portrait.
        float w = display.getWidth();
        float h = display.getHeight();

        LogUtil.v(TAG, "zoom = " + zoom);

        if (zoom.equals("0")) {
            definesWebView.SetZoomOff();
            definesWebView.SetZoomFactor(0);
        } else {
            int iZoom = 75;
            if (zoom.equals(""))
                if (w > h)
                    iZoom = 125;
                else
                    iZoom = 75;
            else
                iZoom = Integer.parseInt(zoom);

            definesWebView.SetZoomFactor(iZoom);
        }

        return parent;
    }

    // Clean up stuff
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (definesWebView != null) {
            definesWebView.Cancel();
        }
    }

    // Need to call the same functions in the web view that are called in the web view activity's onPause/onResume methods
    public void onPause() {
        // Pause the web view along with this activity
        if (definesWebView != null)
            definesWebView.OnPause();

        // The web view is paused before the activity, and on resume it is resumed after the
        // activity, so the two always mirror each other.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the web view along with this activity
        if (definesWebView != null)
            definesWebView.OnResume();

        // bLoaded is set only after a URN post load. Plain URLs therefore reload on every resume.
        if (bLoaded) {
            // Don't reload the view, if we were redisplayed
            return;
        }

        // Check for login before making the webview call for all web views if the login has not been completed
        if (EPUtility.IsURN(_url) && EPUtility.ContainsUsernameHashCode(_url) && !App.data().getUserProfile().IsLoggedIn()) {
            // The login screen is launched once. On the next resume, if the user is still logged
            // out, the flag is reset and a non-root activity finishes. The login screen is never
            // shown when the database has reported low disk space.
            if (!bShownLogin && !NorbeRaDatabase.bDatabaseError_LowDiskSpace) {
                // Launch Login screen
                bShownLogin = true;
                NorbeRaLaunchFactory.LaunchEPWebActivity(this, "urn:norbera:all:webview:link:login_login.html", "error_logintoaccess");
            } else {
                // Returned from the login screen without logging in, so close unless this is the root
                bShownLogin = false;
                if (!bRoot) {
                    finish();
                }
            }
        } else {
            if (EPUtility.IsURN(_url)) {
                LoadPageWithPost(_url);
                bLoaded = true;
            } else {
                // If EPActivity was passed a URL and not a URN, just load it
                if (!LoadURL()) {
                    LogUtil.e(TAG, "LoadURL failed");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Uri result;
        // Request code INTENT_GET_FILEPATH carries the file chooser result. Any other result, a cancel, or missing
        // data clears the pending chooser so the page's callback is not left waiting.
        if (resultCode == RESULT_OK && intent != null && requestCode == DefinesWebView.INTENT_GET_FILEPATH) {
            //get the new uri from the result intent
            result = intent.getData();
            definesWebView.UpdateChooser(result);
        } else {
            definesWebView.ClearChooser();
        }// cancel the new value callback
    }

    @Override
    public void OnCancel() {

    }

    @Override
    public void onContentLoadFinished(WebView webView, String url) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public boolean LoadURN(String url, String mapPointId) {
        return true;
    }

    @Override
    public void startActivityIndicator(String msg) {
        // To be implemented by the parent base class
    }

    @Override
    public void stopActivityIndicator() {
        // To be implemented by the parent base class
    }

    @Override
    public void displayToast(String message, View anchorView) {
        // To be implemented by the parent base class
    }

    @Override
    public void executeOnUIThread(final Runnable r) {
        // Lets web view callbacks that arrive on other threads post their UI work to the main
        // thread.
        runOnUiThread(r);
    }

}  // class WebActivity
