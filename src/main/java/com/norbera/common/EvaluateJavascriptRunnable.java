/*
 * Evaluates a JavaScript snippet in an EPWebView2 when run, typically posted to the UI thread,
 * discarding the result.
 */
package com.norbera.common;

public class EvaluateJavascriptRunnable implements Runnable
{

	EPWebView2 epWebView2;
	String code;
	public EvaluateJavascriptRunnable(EPWebView2 epWebView2, String code)
	{
		this.epWebView2 = epWebView2;
		this.code = code;
	}

	@Override
	public void run()
	{
		epWebView2.evaluateJavascript(code, null);
	}
}
