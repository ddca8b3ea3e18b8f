/*
 * Callbacks a page host implements, from launching a URN with a boolean result to being told by
 * onContentLoadFinished which WebView finished loading which URL.
 */
package com.norbera.common;

import android.webkit.WebView;

/**
 * Host of an EPWebView2 page and of the JavaScript bridges (epView, epConnect, epSystem, ...):
 * launches URNs, closes or redraws the page's screen, passes page messages and runs bridge work
 * on the UI thread.
 */
public interface LaunchInterface {
    boolean Launch(String urn);

    void Close();

    void PostMessage(String message);

    void Redraw(String data);

    void executeOnUIThread(Runnable runnable);

    void onContentLoadFinished(WebView view, String url);
}
