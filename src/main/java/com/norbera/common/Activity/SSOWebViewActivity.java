/*
 * Opens the URL from the "url" extra in a Chrome Custom Tab once the user is logged in. onCreate
 * reads the URL and, for localhost:8888 addresses, points it at the emulator host over plain http.
 * On the first onResume while logged out, onResume starts the login screen; the resume after
 * returning either opens the tab or finishes if the user is still logged out.
 */
package com.norbera.common.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.EPUtility;

public class SSOWebViewActivity extends NorbeRaActivity
{
    private static final String TAG = "SSOWebViewActivity";
    private String url;
    private boolean bInitialLoginCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent.hasExtra("url"))
        {
            url = intent.getStringExtra("url");
            if (url.startsWith("https://localhost:8888") || url.startsWith("http://localhost:8888"))
            {
                url = url.replace("localhost:8888", com.norbera.common.HttpConnection.EmulatorHost());
                url = url.replace("https://", "http://");
            }
            Log.d(TAG, "Url found: " + url);
        }
        else
        {
            Log.d(TAG, "No url found...");
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (App.data().getUserProfile().IsLoggedIn())
        {
            launchCustomTabIntent();
        }
        else
        {
            // The flag lets login be launched once; the next logged-out resume finishes instead of
            // looping.
            if (bInitialLoginCheck)
            {
                bInitialLoginCheck = false;
                launchLogin();
            }
            else
            {
                //only allow onResume to loop back once for the login
                finish();
            }
        }
    }



    public void launchCustomTabIntent()
    {
        if (EPUtility.isApplicationEnabled("com.android.chrome"))
        {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage("com.android.chrome");
            url = EPUtility.ModifyURLWithHashCodes(url, false);
            // The tab is pinned to Chrome's package and gets the URL as changed by
            // ModifyURLWithHashCodes.
            customTabsIntent.launchUrl(this, Uri.parse(url));
        }
        else
        {
            Toast.makeText(this, "Please install and/or enable Chrome!", Toast.LENGTH_SHORT).show();
        }
        // Finishes whether or not the tab opened, so this activity never stays on screen.
        finish();
    }

    public void launchLogin()
    {
        Intent intent = NorbeRaLaunchFactory.CreateEPWebIntent(this, "urn:norbera:all:webview:link:login_login.html");
        // The login outcome is not read from this result; the next onResume checks IsLoggedIn
        // instead.
        startActivityForResult(new Intent(intent), 1040);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
