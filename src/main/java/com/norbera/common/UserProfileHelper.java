/*
 * Static front end to the user profile held by App.data(). Each method turns a screen action into
 * one profile call: Add, AddWithPerm, Increment, Remove or a lookup, keyed by table, type and tid.
 * Methods that take the profile as an argument mostly return false or do nothing when it is null.
 * Methods that fetch it through profile() assume it exists. Time values are stored as epoch
 * seconds in text form.
 */
package com.norbera.common;

import android.app.Activity;
import android.util.Log;

import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.Utils.LocationUtil;
import com.norbera.common.Utils.LogUtil;

/**
 * Shortcuts over the user profile for the items the screens keep about the user: likes, notes
 * and My Schedule entries of table rows, use counters (viewed, clicked, export, ...), blocked
 * users, geofence notifications and start-up tracking, plus logging out.
 *
 * Counters are items of the counted table with the counter name as their type, the row id as
 * tid and the count as value; the first use adds the item with the given permission and value 1.
 */
public class UserProfileHelper {
    private static final String TAG = "UserProfileHelper";

    private UserProfileHelper() {}

    /**
     * Looked up on every call, so each method acts on whatever profile App.data() holds at that
     * moment.
     */
    private static UserProfile profile() {
        return App.data().getUserProfile();
    }

    // *****************************************************************
    //  Counters
    // *****************************************************************

    /**
     * Adds one to the counter type of table/tid, creating it with perm when new.
     */
    public static boolean increment(UserProfile up, String type, String perm, String table, String tid) {
        if (up == null) {
            return false;
        }
        // Single quotes in the row id become backticks, so "o'brien" is stored as "o`brien"; a
        // null tid counts under "".
        String id = (tid == null) ? "" : tid.replace("'", "`");
        // An existing counter is incremented by "1". A new one is created with the given perm and
        // the value "1".
        if (up.ItemExists(table, type, id)) {
            return up.Increment(table, type, id, "1");
        }
        return up.AddWithPerm(perm, table, type, id, "0", "store", "1");
    }

    public static boolean incrementViewed(UserProfile up, String perm, String table, String tid) {
        return increment(up, "viewed", perm, table, tid);
    }

    public static boolean incrementClicked(UserProfile up, String perm, String table, String tid) {
        return increment(up, "clicked", perm, table, tid);
    }

    /**
     * Counts the app start under app/restart (the count the rating prompt reads) for this install.
     */
    public static void trackAppStartup() {
        UserProfile up = profile();
        if (up == null) {
            return;
        }
        // All starts count into the same item: app/restart with an empty tid, incremented with the
        // profile's UID.
        if (up.ItemExists("app", "restart", "")) {
            up.Increment("app", "restart", "", up.GetUID(), "1");
        } else {
            up.AddWithPerm("privt", "app", "restart", "", up.GetUID(), "store", "1");
        }
    }

    /**
     * Records whether location permission is granted (app/permission/location = granted|denied).
     */
    public static void trackLocationPermissions() {
        UserProfile up = profile();
        if (up == null) {
            return;
        }
        String state = LocationUtil.locationPermissionGranted() ? "granted" : "denied";
        // Written on every call with the current state; the previous value is not compared.
        up.AddWithPerm("privt", "app", "permission", "location", "0", "store", state);
    }

    /**
     * Records a search: search/&lt;scope&gt;/&lt;term&gt; holds the number of results.
     */
    public static void trackSearch(UserProfile up, String scope, int numResults, String term) {
        // A null or blank term records nothing. The term is trimmed and its quotes swapped for
        // backticks, so " it's " is stored under tid "it`s".
        if (up == null || term == null || term.trim().length() == 0) {
            return;
        }
        String tid = term.trim().replace("'", "`");
        up.AddWithPerm("privt", "search", scope, tid, "0", "store", String.valueOf(numResults));
    }

    // *****************************************************************
    //  Likes, notes, schedule
    // *****************************************************************

    public static boolean itemExists(String table, String type, String tid) {
        return profile().ItemExists(table, type, tid);
    }

    /**
     * Stores the item (e.g. a like) for the row; the activity is the screen it was made on.
     */
    public static boolean itemAdd(Activity activity, String table, String type, String tid) {
        // The row id is also stored as the item's value.
        boolean added = profile().Add(table, type, tid, "0", "store", tid);
        if (!added) {
            LogUtil.e(TAG, "Unable to add " + table + "/" + type + "/" + tid);
        }
        return added;
    }

    public static boolean itemRemove(String table, String type, String tid) {
        return profile().Remove(table, type, tid);
    }

    /**
     * Adds the item when the row does not have it, removes it when it does.
     */
    public static boolean togglePrimaryField(Activity activity, String table, String field, String tid) {
        // Returns whether the remove or the add succeeded, not whether the item exists afterwards.
        if (itemExists(table, field, tid)) {
            return itemRemove(table, field, tid);
        }
        return itemAdd(activity, table, field, tid);
    }

    public static boolean noteExists(String table, String tid) {
        return profile().ItemExists(table, "note", tid);
    }

    /**
     * The note text of the row, "" when it has none.
     */
    public static String noteGet(String table, String tid) {
        UserProfileItem item = profile().GetItem(table, "note", tid);
        // A missing item and an item with a null value both give "".
        if (item == null || item.GetVal() == null) {
            return "";
        }
        return item.GetVal();
    }

    public static boolean SessionIdInSchedule(String sessionId) {
        // My Schedule entries are items of table agenda with type schedule and the session id as
        // tid.
        return profile().ItemExists("agenda", "schedule", sessionId);
    }

    // *****************************************************************
    //  Users
    // *****************************************************************

    public static boolean isUserBlocked(UserProfile up, String userId) {
        if (up == null) {
            return false;
        }
        return up.IsUserBlocked(userId);
    }

    // *****************************************************************
    //  Geofence notifications
    // *****************************************************************

    /**
     * Seconds since the boundary alert id was first notified (at least 1), 0 when never.
     */
    public static long notifiedSecAgo(UserProfile up, String id) {
        // Unlike the counter helpers, up must not be null here.
        UserProfileItem item = up.GetItem("boundary", "notified", id);
        if (item == null) {
            return 0;
        }
        try {
            long at = Long.parseLong(item.GetVal());
            long now = System.currentTimeMillis() / 1000L;
            // Clamped to at least 1, so an alert stored in the current second (stored 1000, now
            // 1000) still differs from the 0 that means never. A clock set backwards also gives 1.
            return Math.max(1, now - at);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores the time (UTC seconds) the boundary alert id was notified.
     */
    public static boolean markNotified(UserProfile up, String id) {
        // The current epoch seconds are stored as text, which notifiedSecAgo parses back.
        return up.AddWithSystem("boundary", "notified", id, String.valueOf(System.currentTimeMillis() / 1000L));
    }

    // *****************************************************************
    //  Logout
    // *****************************************************************

    /**
     * Marks the profile as logged out and clears the kickoff value. With the user profile and one
     * sign-on both on, every stored credential (download libraries and all realms) is cleared too.
     */
    public static void LogOutFromUserProfile() {
        UserProfile profMgr = profile();
        // Both values are items of system/uplogin, written with the priv permission.
        profMgr.AddWithPerm("priv", "system", "uplogin", "status", "0", "store", "loggedout");
        profMgr.AddWithPerm("priv", "system", "uplogin", "kickoff", "0", "store", "");

        String upEnabled = App.data().getDefine("EP_USERPROFILE_ENABLED");
        String singleSignOn = App.data().getDefine("EP_ONE_SIGN_ON_ENABLED");
        // equals is called on both define values directly, so both defines must be present.
        if (upEnabled.equals("true") && singleSignOn.equals("true")) {
            DownloadLibrary dl = App.data().getDownloadLibraryManager().getDownloadLibrary();
            // Every download library item loses its username and password, then each realm below
            // is cleared in App.data().
            for (int i = 0; i < dl.GetNumItems(); i++) {
                dl.GetItem(i).SetUsernamePassword("", "");
            }
            Log.d(TAG, "Clearing credentials");
            String[] realms = {
                    "urn:norbera:udent:ics",
                    "urn:norbera:udent:pdf",
                    "urn:norbera:udent:xpub",
                    "urn:norbera:udent:userprofile",
                    "urn:norbera:udent:oso"
            };
            for (String realm : realms) {
                App.data().setUsername(realm, "");
                App.data().setPassword(realm, "");
            }
        }
    }
}
