/*
 * Reports whether the app holds location permission by asking ContextCompat about the fine
 * permission and then the coarse one, against the application context.
 */
package com.norbera.common.Utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norbera.common.App;

/**
 * Location permission state of the app. Either fine or coarse location counts as granted, as in
 * SplashActivity.
 */
public class LocationUtil {

    private LocationUtil() {}

    public static boolean locationPermissionGranted() {
        // The check short-circuits, so the coarse permission is asked about only when fine
        // location is not granted.
        return ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
