/*
 * Is extended by each page's script bridge, which calls RunJavascript to answer the page. That
 * method wraps the script in an EvaluateJavascriptRunnable and posts it to the UI thread.
 */
package com.norbera.common;

/**
 * Base of the script bridges a page's web view calls into: holds the web view and the launcher,
 * and sends answers back to the page as script run on the UI thread (through the launcher when
 * there is one, else posted to the web view).
 */
public abstract class EPScriptListener
{
    protected EPWebView2 epWebView2;
    protected LaunchInterface launchInterface;

    protected EPScriptListener(EPWebView2 epWebView2, LaunchInterface launchInterface)
    {
        this.epWebView2 = epWebView2;
        this.launchInterface = launchInterface;
    }

    protected void RunJavascript(String js)
    {
        EvaluateJavascriptRunnable runnable = new EvaluateJavascriptRunnable(epWebView2, js);
        // Bridge methods run off the UI thread, and the web view has to be used from the UI
        // thread, so the script is always posted and never run directly.
        if (launchInterface != null)
            launchInterface.executeOnUIThread(runnable);
        else
            epWebView2.post(runnable);
    }
}
