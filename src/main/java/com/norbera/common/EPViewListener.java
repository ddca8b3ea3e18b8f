/*
 * Exposes navigation actions to page script. Each call is forwarded to the LaunchInterface or, for
 * URN launches, to NorbeRaLaunchFactory, using the activity of whichever web view this instance
 * was built with.
 */
package com.norbera.common;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.norbera.common.Defines.DefinesWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class EPViewListener {
    private static final String TAG = "EPViewListener";

    /**
     * Request code placed in the launch bundle by LaunchURNForResult, so the returning result can
     * be recognised.
     */
    public static final int EP_VIEW_DATA_REQUEST = 4252019;

    //  Only one of epWebView2 or definesWebView is set, depending on the constructor used.
    private EPWebView2 epWebView2;
    private DefinesWebView definesWebView;
    private int resultUid;

    protected LaunchInterface launchInterface;

    public EPViewListener(EPWebView2 epWebView2, LaunchInterface launchInterface)
    {
        this.epWebView2 = epWebView2;
        this.launchInterface = launchInterface;
    }

    public EPViewListener(DefinesWebView definesWebView, LaunchInterface launchInterface)
    {
        this.definesWebView = definesWebView;
        this.launchInterface = launchInterface;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Log(String message)
    {
        // Writes to standard output, not to the Android log.
        System.out.println(message);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Close()
    {
        this.launchInterface.Close();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Login()
    {
        this.launchInterface.Launch("urn:norbera:all:login::");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void CloseAndLaunch(String urn)
    {
        // Launches the new URN before closing the current view.
        this.launchInterface.Launch(urn);
        this.launchInterface.Close();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Redraw(String info)
    {
        this.launchInterface.Redraw(info);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void PostMessage(String info)
    {
        this.launchInterface.PostMessage(info);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void LaunchURNForResult(String urn, String options)
    {
        String title = "";

        // options must be a JSON object with a string title; malformed JSON or a missing title
        // leaves title empty.
        try {
            title = new JSONObject(options).getString("title");
        }
        catch (JSONException e) {
            //  Do Nothing if can't get options title
        }

        Bundle bundle = new Bundle();

        bundle.putInt("requestCode", EP_VIEW_DATA_REQUEST);

        // An empty title is left out of the bundle instead of being stored as "".
        if (title.length() > 0) {
            bundle.putString("title", title);
        }

        // If neither web view is set, nothing is launched.
        if (this.epWebView2 != null) {
            NorbeRaLaunchFactory.LaunchURN(this.epWebView2.getActivity(), urn, bundle);
        }
        else if (this.definesWebView != null) {
            NorbeRaLaunchFactory.LaunchURN(this.definesWebView.GetActivity(), urn, bundle);
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void Download(String urn)
    {
        Log.d(TAG, "!!! Download: " + urn);

        // Launches without a bundle, so no request code or title is passed.
        if (this.epWebView2 != null) {
            NorbeRaLaunchFactory.LaunchURN(this.epWebView2.getActivity(), urn);
        }
        else if (this.definesWebView != null) {
            NorbeRaLaunchFactory.LaunchURN(this.definesWebView.GetActivity(), urn);
        }
    }
}
