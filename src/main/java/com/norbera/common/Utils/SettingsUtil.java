/*
 * Wraps SharedPreferences with static getters and setters keyed by file name and key. Every call
 * looks the file up again through the application context, so no handle is cached here. Subclasses
 * can also reach getPrefs and the three-argument string getter, which are protected.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbera.common.App;

/**
 * Static access to the app's SharedPreferences files by name (the main file is "NorbeRa", see
 * SettingsHelper.PREFS_MAIN). Missing strings read as "", missing bools as false unless a default
 * is given. Setters commit synchronously and return the commit result.
 */
public class SettingsUtil {

    /**
     * The constructor is protected rather than private so the class can be subclassed; it holds no
     * state.
     */
    protected SettingsUtil() {}

    protected static SharedPreferences getPrefs(String prefsName) {
        return App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static String getSettingString(String prefsName, String key) {
        return getSettingString(prefsName, key, "");
    }

    protected static String getSettingString(String prefsName, String key, String defValue) {
        String val = getPrefs(prefsName).getString(key, defValue);
        // Falls back to defValue when getString returns null, so callers get a non-null string
        // whenever defValue is non-null.
        return (val == null) ? defValue : val;
    }

    public static boolean setSettingString(String prefsName, String key, String val) {
        // commit writes before returning, so this blocks the calling thread; false means the write
        // did not succeed.
        return getPrefs(prefsName).edit().putString(key, val).commit();
    }

    public static boolean getSettingBool(String prefsName, String key) {
        return getSettingBool(prefsName, key, false);
    }

    public static boolean getSettingBool(String prefsName, String key, boolean defValue) {
        return getPrefs(prefsName).getBoolean(key, defValue);
    }

    public static boolean setSettingBool(String prefsName, String key, boolean val) {
        return getPrefs(prefsName).edit().putBoolean(key, val).commit();
    }

    public static int getSettingInt(String prefsName, String key, int defValue) {
        return getPrefs(prefsName).getInt(key, defValue);
    }

    public static boolean setSettingInt(String prefsName, String key, int val) {
        return getPrefs(prefsName).edit().putInt(key, val).commit();
    }

    /**
     * After a key is removed, the getters return their defaults again, e.g. "" for strings and
     * false for bools.
     */
    public static boolean removeSetting(String prefsName, String key) {
        return getPrefs(prefsName).edit().remove(key).commit();
    }
}
