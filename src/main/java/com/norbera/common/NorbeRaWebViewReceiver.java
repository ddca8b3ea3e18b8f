/*
 * Relays app-internal broadcasts to one web view. Register and UnRegister attach the receiver to
 * LocalBroadcastManager under ACTION_WEBVIEW, and SendJavascript posts a script that every
 * registered receiver runs on its own page.
 */
package com.norbera.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Passes app-internal broadcasts to the page of a web view (a WebActivity or EPWebView2 page):
 * a broadcast of ACTION_WEBVIEW with the extra "js" runs that script on the page, and one with
 * the extra "reload" set reloads it. The receiver holds its web view weakly, so a forgotten
 * registration does not keep a closed screen alive. Registered with LocalBroadcastManager, as the
 * app's tab broadcasts are.
 */
public class NorbeRaWebViewReceiver extends BroadcastReceiver
{
    public static final String ACTION_WEBVIEW = "com.norbera.common.WEBVIEW_BROADCAST";
    public static final String EXTRA_JS = "js";
    public static final String EXTRA_RELOAD = "reload";

    /**
     * Once the web view is collected, onReceive ignores every broadcast, but the receiver stays
     * registered until UnRegister is called.
     */
    protected final WeakReference<WebView> webViewRef;

    public NorbeRaWebViewReceiver(WebView webView)
    {
        webViewRef = new WeakReference<WebView>(webView);
    }

    public void Register(Context context)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_WEBVIEW));
    }

    public void UnRegister(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Sends a script to every registered web view page.
     */
    public static void SendJavascript(Context context, String js)
    {
        Intent intent = new Intent(ACTION_WEBVIEW);
        intent.putExtra(EXTRA_JS, js);
        // LocalBroadcastManager delivers this on the main thread after sendBroadcast returns, so
        // the script has not run yet when this method ends.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        WebView webView = webViewRef.get();
        // The action test also drops an intent from any other filter this receiver might be
        // registered under.
        if (webView == null || intent == null || !ACTION_WEBVIEW.equals(intent.getAction()))
            return;

        String js = intent.getStringExtra(EXTRA_JS);
        if (js != null && js.length() > 0)
            webView.evaluateJavascript(js, null);
        // The script runs before the reload, so one broadcast carrying both runs it on the current
        // page and then reloads.
        if (intent.getBooleanExtra(EXTRA_RELOAD, false))
            webView.reload();
    }
}
