/*
 * Wraps SettingsUtil's named-preference getters and setters in static helpers, most of which read
 * and write keys in the PREFS_MAIN file. Rating prompts use a two-stage check: promptForRating
 * compares the app restart count from the user profile with two thresholds, and promptedForRating
 * records which stage has been shown, so callers pair the two calls. One-time tips and one-time
 * URN launches each keep their flags in a separate preferences file keyed by the caller's ID. The
 * app-auth helpers build namespaced keys and store them as ordinary main booleans.
 */
package com.norbera.common.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.norbera.common.App;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.NorbeRaLaunchFactory;

public class SettingsHelper extends SettingsUtil {

    private static final String TAG = "SettingsUtil";

    /**
     * Public so other code can name the main preferences file that most helpers here use.
     */
    public static final String PREFS_MAIN = "NorbeRa";

    private static final String PREFS_DID_YOU_KNOW = "DidYouKnowPrefs";
    private static final String PREFS_SINGLE_LAUNCH = "SingleLaunchPrefs";

    /**
     * First stage: asked once the app has restarted at least 5 times.
     */
    private static final int RATE_NUM_STARTS_1 = 5;
    private static final String RATE_KEY_PROMPT_1 = "RatingPrompt1";

    /**
     * Second stage: asked again from 10 restarts on, once the first prompt has been recorded.
     */
    private static final int RATE_NUM_STARTS_2 = 10;
    private static final String RATE_KEY_PROMPT_2 = "RatingPrompt2";

    private static final String RATE_KEY_RATED = "RatingAgreed";

    private static final String MINIMUM_VERSION_FOR_UPDATE = "MINIMUM_VERSION_FOR_UPDATE";

    private static final String LOCATION_PERMISSION_DENIED = "LOCATION_PERMISSION_DENIED";
    private static final String NOTIFY_PERMISSION_DENIED = "NOTIFY_PERMISSION_DENIED";

    private static final String PROMPTED_FOR_CELL_DATA_UPDATES = "PROMPTED_FOR_CELL_DATA_UPDATES";
    private static final String UPDATE_OVER_CELL_DATA = "UPDATE_OVER_CELL_DATA";


    private static final String CONFID = "confid";



    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private SettingsHelper() {}

    public static boolean setConfid( String confid ) {
        return(setSettingString( PREFS_MAIN, CONFID, confid));
    }


    public static String getConfid() {
        return(getSettingString(PREFS_MAIN, CONFID));
    }





    /**
     * Example: with 7 restarts and the first prompt recorded, 7 is below 10, so this returns
     * false; at 12 restarts with only the first prompt recorded, it returns true.
     */
    public static boolean promptForRating() {

        if (App.data().defines().EP_DISABLE_PROMPT_RATE_APP) {
            return(false);
        }

        String URL_GooglePlay = App.data().getDefine("ANDROID_DL_LINK");
        // An empty download link turns rating prompts off entirely.
        if (URL_GooglePlay.length() == 0) {
            return(false);
        }

        if (!getSettingBool(PREFS_MAIN, RATE_KEY_RATED)) {
            // pull the use stats and count how many times this app has been run
            UserProfileItem restartsItem = App.data().getUserProfile().GetItem("app", "restart", "",
                    App.data().getUserProfile().GetUID(), false);

            if (restartsItem == null) {
                return(false);
            }

            // The profile value must be a decimal integer string, or parseInt throws.
            int num_restarts = Integer.parseInt(restartsItem.GetVal());

            if ((num_restarts >= RATE_NUM_STARTS_1) && (!getSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_1))) {
                return(true);
            } else if ((num_restarts >= RATE_NUM_STARTS_2) && (!getSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_2))) {
                return(true);
            }
        }

        return(false);
    }

    /**
     * Marks the earliest unrecorded stage; once both stages are recorded, this does nothing.
     */
    public static void promptedForRating() {
        // determine the correct prompt key to set
        if (!getSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_1)) {
            setSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_1, true);
        }
        else if (!getSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_2)) {
            setSettingBool(PREFS_MAIN, RATE_KEY_PROMPT_2, true);
        }
    }



    /**
     * Shows each tipID's toast at most once per install and returns true only when it was shown or
     * tips are disabled.
     */
    public static boolean didYouKnow(Context context, String tipID, String tipText) {
        // When EP_HIDE_DID_YOU_KNOW is true, no toast is shown and the method still returns true.
        if (App.data().defines().EP_HIDE_DID_YOU_KNOW) {
            return(true);
        }

        SharedPreferences did_you_know = context.getSharedPreferences(PREFS_DID_YOU_KNOW, android.content.Context.MODE_PRIVATE);

        if (did_you_know.getBoolean(tipID, false) == false) {
            Toast.makeText(context, tipText, Toast.LENGTH_LONG).show();

            SharedPreferences.Editor edit = did_you_know.edit();
            edit.putBoolean(tipID, true);
            // commit writes synchronously, so the flag is on disk before this returns.
            edit.commit();
            return(true);
        }

        return(false);
    }



    public static boolean launchUrnFirstTimeOnly( Activity activity, String launchID, String urn ) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_SINGLE_LAUNCH, android.content.Context.MODE_PRIVATE);
        if (prefs.getBoolean(launchID, false) == false) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(launchID, true);
            // The flag is set before the launch, so a launch that fails is not retried on a later
            // call.
            edit.apply();
            NorbeRaLaunchFactory.LaunchURN(activity, urn);
            return(true);
        }

        return(false);
    }






    public static int getMinimumManifestForUpdate() {
        // Returns -1 when no minimum has been stored.
        return(getSettingInt(PREFS_MAIN, MINIMUM_VERSION_FOR_UPDATE, -1));
    }

    public static boolean setMinimumManifestForUpdate(int minVersion) {
        return(setSettingInt(PREFS_MAIN, MINIMUM_VERSION_FOR_UPDATE, minVersion));
    }




    public static boolean setLocationPermissionDenied() {
        return(setSettingBool(PREFS_MAIN, LOCATION_PERMISSION_DENIED, true));
    }

    public static boolean locationPermissionDenied() {
        return(getSettingBool(PREFS_MAIN, LOCATION_PERMISSION_DENIED));
    }



    public static boolean setNotifyPermissionDenied() {
        return(setSettingBool(PREFS_MAIN, NOTIFY_PERMISSION_DENIED, true));
    }

    public static boolean notifyPermissionDenied() {
        return(getSettingBool(PREFS_MAIN, NOTIFY_PERMISSION_DENIED));
    }



    public static boolean setPromptedForCellData() {
        return(setSettingBool(PREFS_MAIN, PROMPTED_FOR_CELL_DATA_UPDATES, true));
    }

    public static boolean getPromptedForCellData() {
        return(getSettingBool(PREFS_MAIN, PROMPTED_FOR_CELL_DATA_UPDATES));
    }


    public static boolean setUpdateOverCellData(boolean onOff) {
        return(setSettingBool(PREFS_MAIN, UPDATE_OVER_CELL_DATA, onOff));
    }

    public static boolean getUpdateOverCellData() {
        // Uses the three-argument getter so that cell-data updates default to true until a value
        // is stored.
        return(getSettingBool(PREFS_MAIN, UPDATE_OVER_CELL_DATA, true));
    }




    public static boolean removeSetting(String key) {
        return removeSetting(PREFS_MAIN, key);
    }

    public static boolean setMainSettingBool(String key, boolean val) {
        return setSettingBool(PREFS_MAIN, key, val);
    }

    public static boolean getMainSettingBool(String key) {
        return getSettingBool(PREFS_MAIN, key);
    }

    public static boolean setMainSettingString(String key, String val) {
        return setSettingString(PREFS_MAIN, key, val);
    }

    public static String getMainSettingString(String key) {
        return getSettingString(PREFS_MAIN, key);
    }





    /**
     * Namespaces per-app authentication flags inside the main file; for example, name "mail"
     * becomes "urn:norbera:udent:app_auth:mail".
     */
    public static String createAppAuthenticatedIdentifier(String name) {
        return "urn:norbera:udent:app_auth:" + name;
    }


    public static void setAppAuthenticatedBool(String name, boolean val) {
        setMainSettingBool(createAppAuthenticatedIdentifier(name), val);
    }


    public static boolean getAppAuthenticatedBool(String name) {
        return getMainSettingBool(createAppAuthenticatedIdentifier(name));
    }
}
