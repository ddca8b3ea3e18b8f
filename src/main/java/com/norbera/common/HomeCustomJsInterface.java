package com.norbera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Script bridge ("Android") of the custom HTML pages: lets a page keep small values of its own
 * (open sections, chosen tabs, dismissed notes) across visits. The values are stored in the app's
 * preferences under the page's preference key, "PREF_<table>_<id>", so each page sees only its own.
 */
public class HomeCustomJsInterface
{
    public static final String PREFS_NAME = "NorbeRaCustomPages";

    protected final Context context;
    protected final String preferenceKey;

    public HomeCustomJsInterface(Context context, String preferenceKey)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferenceKey = preferenceKey;
    }

    protected SharedPreferences Prefs()
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected String Key(String key)
    {
        return preferenceKey + "_" + key;
    }

    /**
     * The stored value, or "" when the page stored none under key.
     */
    @JavascriptInterface
    public String GetPreference(String key)
    {
        return Prefs().getString(Key(key), "");
    }

    @JavascriptInterface
    public void SetPreference(String key, String value)
    {
        Prefs().edit().putString(Key(key), value == null ? "" : value).apply();
    }

    @JavascriptInterface
    public void RemovePreference(String key)
    {
        Prefs().edit().remove(Key(key)).apply();
    }

    /**
     * Drops every value of this page.
     */
    @JavascriptInterface
    public void ClearPreferences()
    {
        SharedPreferences prefs = Prefs();
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = preferenceKey + "_";
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith(prefix))
                editor.remove(k);
        }
        editor.apply();
    }

    public String GetPreferenceKey()
    {
        return preferenceKey;
    }
}
