/*
 * Asks ConnectivityManager for the active network on every call and classifies it. All three
 * network checks return false when no network is connected. Airplane mode is read from the global
 * settings.
 */
package com.norbera.common.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.norbera.common.App;

/**
 * State of the device's data connection: whether any network is connected, whether it is a
 * cellular or a wifi (or wired) connection, and whether airplane mode is on.
 */
public class ConnectivityUtil {

    private ConnectivityUtil() {}

    private static NetworkInfo getActiveNetworkInfo() {
        // A missing connectivity service is treated as having no network.
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo ni = getActiveNetworkInfo();
        return (ni != null) && ni.isConnected();
    }

    /**
     * True when the connected network is a mobile (cellular) one.
     */
    public static boolean onCellData() {
        NetworkInfo ni = getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        int type = ni.getType();
        // WiMAX counts as cellular here.
        return type == ConnectivityManager.TYPE_MOBILE
                || type == ConnectivityManager.TYPE_MOBILE_DUN
                || type == ConnectivityManager.TYPE_WIMAX;
    }

    /**
     * True when the connected network is wifi or ethernet.
     */
    public static boolean onWifiData() {
        NetworkInfo ni = getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        int type = ni.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean airplaneMode() {
        // The setting defaults to 0, so a missing value means airplane mode is off.
        return Settings.Global.getInt(App.getAppContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
