/*
 * Like EvaluateJavascriptRunnable but for any WebView: run on the UI thread to evaluate code,
 * ignoring the result.
 */
package com.norbera.common;

import android.webkit.WebView;

public class EvaluateJavascriptRunnableWebView implements Runnable
{

	WebView webview;
	String code;
	public EvaluateJavascriptRunnableWebView(WebView webview, String code)
	{
		this.webview = webview;
		this.code = code;
	}

	@Override
	public void run()
	{
		webview.evaluateJavascript(code, null);
	}
}
