package com.norbera.common.WebAction;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.norbera.common.App;
import com.norbera.common.EPWebView;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for per-page web view hooks. Every method is a default no-op or a pass-through that
 * subclasses override.
 */
public abstract class EPWebActionHandler {
  private static final boolean INTENSE_DEBUG = false;
  private static final String TAG = "EPWebActionHandler";

  EPWebActionHandler(String errorString) {
    // The constructor string is colon-separated, and its first segment becomes the initial error.
    // For example, "a:b" gives the error "a".
    errorList = errorString.split(":");
    if (errorList.length > 0) error = errorList[0];
  }

  protected EPWebView epWebView;

  protected String error;
  protected String[] errorList = null;
  protected String opt;

  /**
   * Null is stored as an empty string, so error and opt are never null after a setter has run.
   */
  public void SetError(String err) {
    error = "";
    if (err != null) error = err;
  }

  public void SetOpt(String opt_) {
    opt = "";
    if (opt_ != null) opt = opt_;
  }

  public void onWindowVisibilityChanged(int visibility) {}

  public void Destroy() {}

  public void openCustomTab(String url) {
    // Bail if there is no Chrome to open the URI with.
    if (!EPUtility.isApplicationEnabled("com.android.chrome")) {
      Toast.makeText(epWebView.activity, "Please install and/or enable Chrome!", Toast.LENGTH_SHORT)
          .show();
      epWebView.activity.finish();
      return;
    }

    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    builder.setToolbarColor(App.data().defines().BANNER_COLOR);

    builder.setCloseButtonIcon(EPUtility.CreateBitmapFromAssets("images/ic_arrow_back.png"));

    CustomTabsIntent customTabsIntent = builder.build();
    // Pinned to the Chrome package so that the tab never opens in another browser.
    customTabsIntent.intent.setPackage("com.android.chrome");
    customTabsIntent.launchUrl(epWebView.activity, Uri.parse(url));
  }

  // Display a running message
  public String GetRunningMessage(String identifier) {
    return "";
  }

  /* Called when a page starts loading */
  public void PageLoading(Context c, String url) {}

  // Called when the user presses back or up button
  public boolean CancelActionRequested(EPWebView epWebView) {
    Log.d(TAG, "+|+|+|+|+|+|CancelActionRequested....");
    return true;
  }

  /* Called when user hits the back or up buttons */
  public void OnCancel() {
    Log.d(TAG, "+|+|+|+||++OnCancel");
    // Do things like pause and unhook listeners
  }

  // Called when returns to view this webview
  public void Resume() {}

  // Called when navigates away from this webview
  public void Pause() {}

  /* The following public method are for events to happen */

  /* Allow to modify the html of the page before it gets shown */
  public String ReplaceInPage(EPWebView epWebView, String html) {
    return html;
  }

  /* After the page load has finished */
  public void onPageFinished(Context context, WebView view, String url) {}

  /* Called when the page load fails */
  public boolean DidFailWithError(String err) {
    return true;
  }

  /* EPViewReload override for a custom adapter */
  public void EPViewReload() {}

  /* Do custom submit actions from the webview */
  public boolean Action(String v, EPWebView epWebView) {
    return false;
  }

  public boolean ActionSubmitDict(JSONObject jsonObject, EPWebView epWebView) {
    String v;
    this.epWebView = epWebView;
    try {
      v = jsonObject.getString("urn");
    } catch (JSONException jsonException) {
      v = null;
      LogUtil.e(TAG, "JSONException: " + jsonException.getLocalizedMessage());
    }
    // The base implementation only reports whether the JSON carried a "urn" string.
    return v != null;
  }

  public String ReadHtml(Context c, String fName) {
    AssetManager manager = c.getAssets();
    try {
      // Names are resolved under the "html/" asset folder.
      fName = "html/" + fName;
      InputStream input = manager.open(fName);

      if (input != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder builder = new StringBuilder();
        String str;
        while ((str = reader.readLine()) != null) {
          // readLine strips line terminators, so each line is rejoined with "\n". The result ends
          // with a trailing newline.
          builder.append(str).append("\n");
        }
        return builder.toString();
      }
    } catch (Exception e) {
    }
    // A missing or unreadable asset yields an empty string instead of an exception.
    return "";
  }
}
