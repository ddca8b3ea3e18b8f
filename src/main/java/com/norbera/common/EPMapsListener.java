/*
 * Turns calls from the map page into queries on the LocationDataSource or the PositionMgr, and
 * replies by building a script call that RunJavascript runs on the UI thread. Every reply starts
 * with the page's callId so the page can match it to its request. String arguments go through
 * JSONObject.quote, so they arrive as quoted script literals. Pin lists are gathered as
 * LocationInfo objects, turned into JSON by LocationInfoToJSON and LocationListToJSON, and passed
 * as one quoted string that the page must parse itself. Index clicks and pin links all end in
 * Launch, which hands a URN to the launcher.
 */
package com.norbera.common;

import android.webkit.JavascriptInterface;

import com.norbera.common.Data.MapsData;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Script bridge of the map pages (epMapsListener, used by the page's epMap object): the pins
 * inside the viewed part of a map, the pin under a tap, the pins for named rooms, the map and
 * venue index clicks, and walking routes through PositionMgr. Answers go back to the page as
 * epMap.*Response calls.
 */
public class EPMapsListener extends EPScriptListener
{
    private static final String TAG = "EPMapsListener";

    /**
     * May be null: the pin lookups then answer with an empty list and ok false, but GetRoute and
     * GetShortestRoute still work because they use only the PositionMgr.
     */
    protected LocationDataSource locationDataSource;
    protected PositionMgr positionMgr = null;

    public EPMapsListener(EPWebView2 epWebView2, LaunchInterface launchInterface, LocationDataSource locationDataSource)
    {
        super(epWebView2, launchInterface);
        this.locationDataSource = locationDataSource;
    }

    /**
     * Made on the first route request and then reused for the life of this listener. Both route
     * methods reach the manager only through this getter.
     */
    protected PositionMgr GetPositionMgr()
    {
        if (positionMgr == null)
            positionMgr = new PositionMgr();
        return positionMgr;
    }

    /**
     * The four flags are written as the strings "true" and "false", not JSON booleans, so the page
     * has to compare them as text. The room's tid goes out under the key "id".
     */
    static JSONObject LocationInfoToJSON(LocationInfo info) throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("title", info.title);
        obj.put("subtitle", info.subtitle);
        obj.put("link", info.link);
        obj.put("location", info.location);
        obj.put("x", info.x);
        obj.put("y", info.y);
        obj.put("id", info.tid);
        obj.put("starred", info.starred ? "true" : "false");
        obj.put("noted", info.note ? "true" : "false");
        obj.put("scheduled", info.scheduled ? "true" : "false");
        obj.put("cme", info.cme ? "true" : "false");
        return obj;
    }

    /**
     * If one entry fails to convert, the loop stops and the array built so far is returned, so the
     * page can get a shortened list with no sign of the error.
     */
    static String LocationListToJSON(ArrayList<LocationInfo> list)
    {
        JSONArray array = new JSONArray();
        try {
            for (LocationInfo info : list)
                array.put(LocationInfoToJSON(info));
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException: " + e.getLocalizedMessage());
        }
        return array.toString();
    }

    /**
     * The pins inside the region (map pixels) of the named map:
     * epMap.GetPinsResponse(callId, mapName, pinsJSON, ok).
     */
    @JavascriptInterface
    public void GetPins(String callId, String mapName, int minX, int minY, int xLen, int yLen)
    {
        ArrayList<LocationInfo> pins = new ArrayList<LocationInfo>();
        boolean ok = false;
        if (locationDataSource != null) {
            ArrayList<String> mapNames = new ArrayList<String>();
            mapNames.add(mapName);
            // GetViewablePins takes a list of map names, so the single name is wrapped in one. It
            // fills pins in place, and ok only records that a data source exists, not that any pin
            // was found.
            locationDataSource.GetViewablePins(new LocationRegion(minX, minY, xLen, yLen), mapNames, pins);
            ok = true;
        }
        // The pin array is quoted again as a string, so the page receives text like "[{...}]" and
        // not a script array.
        RunJavascript("epMap.GetPinsResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(mapName) + ", "
                + JSONObject.quote(LocationListToJSON(pins)) + ", " + ok + ");");
    }

    /**
     * The pin under a tap, the region being the tap's surroundings, with the location id of its
     * room for routing: epMap.MapClickResponse(callId, pinJSON, ok).
     */
    @JavascriptInterface
    public void MapClick(String callId, String mapName, int minX, int minY, int xLen, int yLen)
    {
        LocationInfo info = new LocationInfo();
        // Thanks to the short circuit, GetLocationInfo is never called when there is no data
        // source. ok is false both then and when nothing lies under the tap.
        boolean ok = locationDataSource != null
                && locationDataSource.GetLocationInfo(new LocationRegion(minX, minY, xLen, yLen), mapName, info);
        String json = "";
        if (ok) {
            try {
                JSONObject pin = LocationInfoToJSON(info);
                MapsData room = new MapsData();
                // The room name stored on the pin is looked up in the maps table. When no room
                // matches, "locationid" is an empty string, so the page can tell that the pin
                // cannot be routed to.
                pin.put("locationid", ((MapsTable) App.data().getTable("maps")).GetItemFromRoomname(info.location, room) ? room.GetId() : "");
                json = pin.toString();
            } catch (JSONException e) {
                // A JSON failure turns the answer into ok false with an empty pin string.
                ok = false;
            }
        }
        RunJavascript("epMap.MapClickResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(json) + ", " + ok + ");");
    }

    /**
     * Pins for rooms given by name, joined with "|": epMap.GetPinsResponse(callId, "", pinsJSON, ok).
     * Rooms without a position on their map are left out.
     */
    @JavascriptInterface
    public void GetPinsForLocations(String callId, String locations)
    {
        ArrayList<LocationInfo> pins = new ArrayList<LocationInfo>();
        if (locationDataSource != null && locations != null) {
            // split takes a regular expression, so the bar is escaped. For example "Hall A|Room 2"
            // gives two names. An empty input gives one empty name, which simply finds nothing.
            for (String room : locations.split("\\|")) {
                LocationInfo info = new LocationInfo();
                // A pin is kept only when both of its coordinate strings are non-empty, because a
                // room can be known without having a place on any map.
                if (locationDataSource.GetLocationInfoForRoomName(room, info) && info.x.length() > 0 && info.y.length() > 0)
                    pins.add(info);
            }
        }
        // The map name argument is always empty here, and ok means that at least one pin was
        // found.
        RunJavascript("epMap.GetPinsResponse(" + JSONObject.quote(callId) + ", '', " + JSONObject.quote(LocationListToJSON(pins))
                + ", " + !pins.isEmpty() + ");");
    }

    /**
     * The route between two access points (map locations) across maps and venues:
     * epMap.GetRouteResponse(callId, routeJSON, ok, error).
     */
    @JavascriptInterface
    public void GetRoute(String callId, String startAccessId, String destAccessId)
    {
        // One-element arrays act as out parameters, which GetRouteObject fills with the route and
        // an error text.
        JSONObject[] route = new JSONObject[1];
        String[] error = new String[1];
        error[0] = "";
        boolean ok;
        try {
            ok = GetPositionMgr().GetRouteObject(startAccessId, destAccessId, route, error);
        } catch (JSONException e) {
            ok = false;
            error[0] = e.getLocalizedMessage();
        }
        // The route is sent only on success. A successful call that leaves the route null still
        // sends an empty string, with ok true.
        String json = (ok && route[0] != null) ? route[0].toString() : "";
        RunJavascript("epMap.GetRouteResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(json) + ", " + ok + ", "
                + JSONObject.quote(error[0] == null ? "" : error[0]) + ");");
    }

    /**
     * The shortest walk between two points of one map:
     * epMap.GetShortestRouteResponse(callId, pointsJSON, ok, error).
     */
    @JavascriptInterface
    public void GetShortestRoute(String callId, String mapPath, int startX, int startY, int endX, int endY)
    {
        String[] route = new String[1];
        String[] error = new String[1];
        route[0] = "";
        error[0] = "";
        // The two EPPoint values are map pixel positions, as the page passed them in. The route
        // comes back already as a string in route[0].
        boolean ok = GetPositionMgr().GetShortestRoute(mapPath, new EPPoint(startX, startY), new EPPoint(endX, endY), route, error);
        RunJavascript("epMap.GetShortestRouteResponse(" + JSONObject.quote(callId) + ", " + JSONObject.quote(route[0] == null ? "" : route[0])
                + ", " + ok + ", " + JSONObject.quote(error[0] == null ? "" : error[0]) + ");");
    }

    /**
     * A map picked on the map index opens that map.
     */
    @JavascriptInterface
    public void IndexMapClick(String mapId)
    {
        ArrayList<String> values = new ArrayList<String>();
        values.add(mapId);
        Launch(EPUtility.CreateURN("mapview", "mapid", values));
    }

    /**
     * A venue picked on the map index opens the venue's maps.
     */
    @JavascriptInterface
    public void IndexVenueClick(String venueId)
    {
        ArrayList<String> values = new ArrayList<String>();
        values.add(venueId);
        Launch(EPUtility.CreateURN("mapview", "venue", values));
    }

    /**
     * A pin's link (its session or exhibitor) or any other URN from the map.
     */
    @JavascriptInterface
    public void Launch(final String urn)
    {
        // Without a launcher, the request is dropped silently.
        if (launchInterface == null)
            return;
        // Script interface methods are called on a WebView background thread, so launching has to
        // be posted to the UI thread.
        launchInterface.executeOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                launchInterface.Launch(urn);
            }
        });
    }
}
