/*
 * Collects build and device facts into a Bundle keyed by the public string constants: revision and
 * build date from a bundled text asset, a Proof or Live channel from the manifest URL define, the
 * manifest version, device model, Android release, a UTC timestamp, free external storage in
 * megabytes, and the storage state. A failed read of the build asset or of the storage statistics
 * is logged and leaves that value as an empty string.
 */
package com.norbera.common.Utils;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.norbera.common.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class BuildInfoHelper {
    private static final String TAG = "BuildInfoHelper";

    public static final String RELEASE = "release";
    public static final String MANIFEST = "getManifest";
    public static final String DEVICE = "device";
    public static final String APP_VERSION = "app_version";
    public static final String REV_NUM = "revision_number";
    public static final String BUILD_DATE = "build_date";
    public static final String ANDROID_VERSION = "android_version";
    public static final String TIMESTAMP = "timestamp";
    public static final String SD_CARD_FREE_MB = "sd_card_free_mb";
    public static final String EXT_STORAGE_STATE = "external_storage_state";

    public static Bundle getInfo(){
        String revNumber = "";
        String buildDate = "";
        String line;
        String releaseString;

        AssetManager am = App.getAppContext().getAssets();
        try {
            InputStream inputStream = am.open("data/build.txt");
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                inputStream.close();
                // The text needs at least two hyphens, since the catch below handles only
                // IOException. Example: "r-512-stamp\n" splits to ["r", "512", "stamp\n"], so
                // buildDate keeps the newline appended on each line above.
                String[] split = sb.toString().split("-");  // expected format: <prefix>-<revision>-<date>
                revNumber = split[1];
                buildDate = split[2];

            } else {
                LogUtil.e(TAG, "open asset data/build.txt failed");
            }
        }
        catch (IOException e) {
            LogUtil.e(TAG, "Unable to get build.txt from assets");
        }

        // UTC time with a 24-hour clock, so values from devices in different zones compare
        // directly.
        String timestampString = EPTime.GetDateTime(EPTime.LOC_UTC, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);

        String manifestUrl = App.data().getDefine("MANIFEST_URL_LOCATION");

        // Any manifest URL containing "proof" reports Proof; every other URL reports Live.
        if (manifestUrl.contains("proof")) {
            releaseString = "Proof";

        } else {
            releaseString = "Live";
        }

        String manifestVersion = App.getManifest().getManifestVersion();

        String deviceString = android.os.Build.MODEL;

        String deviceAndroidVer = android.os.Build.VERSION.RELEASE;

        String sdFreeSpace = "";
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast to long comes before the multiply so large volumes do not overflow int:
            // 4096-byte blocks times 2,000,000 blocks is about 8.19e9 bytes.
            long sdAvailSize = (long)stat.getBlockSize() * stat.getAvailableBlocks();
            // Divides by 1024 × 1024 and truncates, so 5,368,709,120 bytes becomes 5120.
            long megAvailable = sdAvailSize / 1048576L;
            // The value being formatted is a whole number, so the result never shows decimals.
            DecimalFormat df = new DecimalFormat("#.##");
            sdFreeSpace = df.format(megAvailable);
        }
        catch (Exception e) {
            LogUtil.w(TAG, "Error checking sd card space: " + e.getLocalizedMessage());
        }
        String externalStorageString = Environment.getExternalStorageState();

        Bundle info = new Bundle();
        info.putString(REV_NUM, revNumber);
        info.putString(BUILD_DATE, buildDate);
        info.putString(RELEASE, releaseString);
        info.putString(MANIFEST, manifestVersion);
        info.putString(DEVICE, deviceString);
        info.putString(APP_VERSION, "9.3.8");
        info.putString(ANDROID_VERSION, deviceAndroidVer);
        info.putString(TIMESTAMP, timestampString);
        info.putString(SD_CARD_FREE_MB, sdFreeSpace);
        info.putString(EXT_STORAGE_STATE, externalStorageString);

        return info;
    }
}
