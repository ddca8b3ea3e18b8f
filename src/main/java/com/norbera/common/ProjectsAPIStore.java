/*
 * Loads the bundled event listing once and answers searches from memory. On its first call
 * getStore creates the single instance, whose constructor reads and parses the asset. A missing or
 * malformed asset leaves events null, and every search then returns null. getSearchData maps the
 * action to one JSON key and collects the events whose value for that key equals the search term
 * exactly.
 */
package com.norbera.common;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Event listings the app ships with, so ProjectsAPI can answer event searches without the network.
 * The asset data/projects.json holds a JSON array of event objects in the web API's own format
 * (confid, appname, orgname or orgid/domain/projectid/appversion, startdate, enddate, and the keys
 * searched here: orgid, parent, code). A search with no match, or an app without the asset,
 * returns null and the request goes to the server.
 */
public class ProjectsAPIStore {
    private static final String TAG = "ProjectsAPIStore";
    private static final String ASSET = "data/projects.json";

    /**
     * The single instance for the process, created under the class lock in getStore.
     */
    private static ProjectsAPIStore store = null;
    private JSONArray events = null;

    public static synchronized ProjectsAPIStore getStore() {
        if (store == null) {
            store = new ProjectsAPIStore();
        }
        return store;
    }

    private ProjectsAPIStore() {
        try {
            InputStream in = App.getAppContext().getAssets().open(ASSET);
            byte[] data = EPUtility.ReadAllBytes(in);
            in.close();
            // The asset is decoded as UTF-8 before being parsed as a JSON array.
            events = new JSONArray(new String(data, "UTF-8"));
        } catch (IOException e) {
            LogUtil.i(TAG, "No bundled event listing: " + e.getLocalizedMessage());
        } catch (JSONException e) {
            LogUtil.e(TAG, "Invalid " + ASSET + ": " + e.getLocalizedMessage());
        }
    }

    /** Returns the matching events as a JSON array string, or null when none is stored. */
    public synchronized String getSearchData(String action, String searchterm) {
        if (events == null || action == null || searchterm == null) {
            return null;
        }
        String key;
        if (action.equals("get_event_by_confid")) {
            key = "confid";
        } else if (action.equals("get_events_by_parent_confid")) {
            key = "parent";
        } else if (action.equals("get_event_by_code")) {
            key = "code";
        } else if (action.equals("get_events_by_orgid")) {
            key = "orgid";
        } else {
            // An unknown action also returns null, so that request goes to the server.
            return null;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject obj = events.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // optString with a null fallback means an event without the key never matches. The
            // comparison is exact and case-sensitive; for example, a searchterm of "abc" does not
            // match "ABC".
            boolean match = searchterm.equals(obj.optString(key, null));
            // events listed by org name rather than org id
            if (!match && key.equals("orgid")) {
                match = searchterm.equals(obj.optString("orgname", null));
            }
            if (match) {
                result.put(obj);
            }
        }
        // An empty result gives null rather than "[]", so the caller treats it as not stored.
        return result.length() > 0 ? result.toString() : null;
    }
}
