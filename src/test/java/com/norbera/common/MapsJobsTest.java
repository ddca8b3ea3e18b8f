package com.norbera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.norbera.common.Activity.MainTabsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Maps: the map index and a map view with its pins (MapEPWeb2Activity, reached by the
 * mapview URN), the pins the page asks for through epMapsListener, the directions banner of the
 * venue, and indoor routing between rooms of the sample event (PositionMgr over the maps tables).
 * Robolectric's WebView runs no script: the tests call the page's Java bridge as the page would
 * and read the answers the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest
{
    private MainTabsActivity main;

    @Test
    public void mapIndexListsBothMapsAndAPickOpensThatMap() throws Exception
    {
        MapEPWeb2Activity index = open("urn:norbera:all:mapview::");
        String page = page(index);
        assertTrue(page, page.contains(">Conference Level<") && page.contains(">Expo Hall<"));
        assertTrue(page.contains("epMap.IndexMapClick('', '2')"));

        listener(index).IndexMapClick("2");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(MapEPWeb2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("urn:norbera:all:mapview:mapid:2", next.getStringExtra("url"));
        MapEPWeb2Activity expo = Robolectric.buildActivity(MapEPWeb2Activity.class, next).setup().get();
        assertTrue(page(expo).contains("<title>Expo Hall</title>"));
    }

    @Test
    public void mapViewShowsPinsOfItsRoomsAndTheVenueDirections() throws Exception
    {
        MapEPWeb2Activity map = open("urn:norbera:all:mapview:mapid:1");
        String page = page(map);
        assertTrue(page.contains("<title>Conference Level</title>"));
        assertTrue(page.contains("map_conference.png"));
        // the page's scripts may read no other file and no other origin
        android.webkit.WebSettings settings = ((WebView) map.GetWebView()).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // directions to the venue's address in the maps app
        assertTrue(page.contains("https://www.google.com/maps/dir/?api=1&amp;destination=100%20Main%20Street%2C%20Springfield")
                || page.contains("https://www.google.com/maps/dir/?api=1&destination=100%20Main%20Street%2C%20Springfield"));

        EPMapsListener bridge = listener(map);
        bridge.GetPins("c1", "Conference Level", 0, 0, 1000, 600);
        JSONArray pins = new JSONArray(arg(map, 2));
        assertEquals(2, pins.length());
        JSONObject hallA = pins.getJSONObject(0).getString("location").equals("Hall A") ? pins.getJSONObject(0) : pins.getJSONObject(1);
        assertEquals("250", hallA.getString("x"));
        assertEquals("8 Sessions", hallA.getString("subtitle"));
        assertTrue(hallA.getString("link").startsWith("urn:norbera:all:agenda:id:1001:"));

        // a tap on Room 101 gives its pin; a tap on empty floor none
        bridge.MapClick("c2", "Conference Level", 480, 180, 40, 40);
        assertEquals("Room 101", new JSONObject(arg(map, 1)).getString("location"));
        bridge.MapClick("c3", "Conference Level", 800, 500, 40, 40);
        assertTrue(js(map).endsWith("false);"));

        // a session's room dropped as a pin; unknown rooms are left out
        bridge.GetPinsForLocations("c4", "Room 101|Nowhere");
        pins = new JSONArray(arg(map, 2));
        assertEquals(1, pins.length());
        assertEquals("500", pins.getJSONObject(0).getString("x"));

        // the pin of a session opens the sessions of the room
        bridge.Launch(hallA.getString("link"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void sessionRoomURNDropsItsPinOnTheRightMap() throws Exception
    {
        MapEPWeb2Activity map = open("urn:norbera:all:mapview:agenda_location:Room 101");
        String page = page(map);
        assertTrue(page.contains("<title>Conference Level</title>"));
        assertTrue(page.contains("var initAction = 'pindrop';"));
        assertTrue(page.contains("var pinLocations = 'Room 101';"));
    }

    @Test
    public void indoorRouteBetweenRoomsAndAcrossMaps() throws Exception
    {
        MapEPWeb2Activity map = open("urn:norbera:all:mapview:mapid:1");
        EPMapsListener bridge = listener(map);

        // Hall A to Room 101: one walk on the conference level, through the corridor zone
        bridge.GetRoute("r1", "101", "102");
        assertTrue(js(map).endsWith("true, \"\");"));
        JSONArray steps = new JSONObject(arg(map, 1)).getJSONArray("steps");
        assertEquals(1, steps.length());
        JSONArray walk = steps.getJSONObject(0).getJSONArray("route");
        assertEquals(250, walk.getJSONObject(0).getInt("x"));
        assertEquals(500, walk.getJSONObject(walk.length() - 1).getInt("x"));
        assertEquals(200, walk.getJSONObject(walk.length() - 1).getInt("y"));
        for (int i = 1; i < walk.length() - 1; i++)
            assertEquals(300, walk.getJSONObject(i).getInt("y"));

        // Hall A to Booth 1 of the expo hall: to the stairs, then on the other map
        bridge.GetRoute("r2", "101", "201");
        steps = new JSONObject(arg(map, 1)).getJSONArray("steps");
        assertEquals(2, steps.length());
        assertEquals("Stairs to Expo Hall", steps.getJSONObject(0).getJSONObject("stop").getString("name"));
        assertEquals("Expo Hall", steps.getJSONObject(1).getString("mapname"));
        assertEquals("Booth 1", steps.getJSONObject(1).getJSONObject("stop").getString("name"));

        // an unknown room: no route and the reason
        bridge.GetRoute("r3", "101", "999");
        assertTrue(js(map).contains(", false, \"Unable to get end location data\");"));

        // a point-to-point walk on one map
        bridge.GetShortestRoute("r4", "map_conference.png", 250, 200, 500, 200);
        JSONArray points = new JSONArray(arg(map, 1));
        assertEquals("goal", points.getJSONObject(points.length() - 1).getString("zoneid"));
    }

    @Test
    public void routeSearchWeighsEveryLegAndPassesClosedOrSimilarlyNumberedMaps() throws Exception
    {
        MapEPWeb2Activity map = open("urn:norbera:all:mapview:mapid:1");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getManifest().getDatabase().GetFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // a ramp beside the stairs, nearer the start but far from the booths
        db.execSQL("INSERT INTO maps_access VALUES ('a5', '1', 'Ramp to Expo Hall', 'connection', 880, 350, '1'),"
                + " ('a6', '2', 'Ramp to Conference Level', 'connection', 900, 350, '1')");
        db.execSQL("INSERT INTO maps_connections VALUES ('1', 'a5', 'a6', '2', 'ramp', '60')");
        // a terrace (map 3) with a door to a closed wing (map 7, no map file) and one to the annex
        // (map 12), which leads on to the expo hall (map 2)
        db.execSQL("INSERT INTO mapfiles (confid, mapid, mapname, mappath) VALUES ('sampleevent', '3', 'Terrace', 'map_terrace.png'),"
                + " ('sampleevent', '12', 'Annex', 'map_annex.png')");
        db.execSQL("INSERT INTO maps_access VALUES ('t1', '3', 'Wing Door', 'connection', 10, 10, '1'), ('t2', '7', 'Terrace Door', 'connection', 10, 10, '1'),"
                + " ('t3', '3', 'Annex Door', 'connection', 20, 10, '1'), ('t4', '12', 'Terrace Door', 'connection', 10, 10, '1'),"
                + " ('t5', '12', 'Expo Door', 'connection', 50, 10, '1'), ('t6', '2', 'Annex Door', 'connection', 100, 300, '1')");
        db.execSQL("INSERT INTO maps_connections VALUES ('3', 't1', 't2', '7', 'door', '10'), ('3', 't3', 't4', '12', 'door', '10'),"
                + " ('12', 't5', 't6', '2', 'door', '10')");
        db.close();

        // Hall A to Booth 1 still takes the stairs: the ramp's walk on the expo hall counts too
        listener(map).GetRoute("r1", "101", "201");
        JSONArray steps = new JSONObject(arg(map, 1)).getJSONArray("steps");
        assertEquals("Stairs to Expo Hall", steps.getJSONObject(0).getJSONObject("stop").getString("name"));

        // from the terrace to the conference level: past the closed wing, through the annex
        PositionMgr positions = new PositionMgr();
        JSONObject[] out = { new JSONObject() };
        String[] error = new String[1];
        assertTrue(error[0], positions.FindRouteInVenue2(place("3"), place("1"), out, error));
        assertEquals("[\"12\",\"2\",\"1\"]", out[0].getJSONArray("mapids").toString());
        // no connection enters map 99
        assertFalse(positions.FindRouteInVenue2(place("1"), place("99"), out, error));
        assertEquals("Route helper found no routes", error[0]);
    }

    @Test
    public void routeToHereOnAPinDrawsTheWalkFromTheStartPin() throws Exception
    {
        MapEPWeb2Activity map = open("urn:norbera:all:mapview:mapid:1");
        String page = page(map);
        assertTrue(page.contains("var validForRouting = true;") && page.contains("Route to here")
                && page.contains("epMap.GetRoute(routeFrom.locationid, p.locationid, drawRoute)"));

        // the page's taps: Hall A ("Route from here"), then Room 101 ("Route to here")
        EPMapsListener bridge = listener(map);
        bridge.MapClick("c1", "Conference Level", 230, 180, 40, 40);
        JSONObject from = new JSONObject(arg(map, 1));
        bridge.MapClick("c2", "Conference Level", 480, 180, 40, 40);
        JSONObject to = new JSONObject(arg(map, 1));
        bridge.GetRoute("r1", from.getString("locationid"), to.getString("locationid"));

        // drawRoute draws the steps of the page's own map: a walk from pin to pin
        JSONObject step = new JSONObject(arg(map, 1)).getJSONArray("steps").getJSONObject(0);
        assertTrue(page.contains("var mapName = '" + step.getString("mapname") + "';"));
        JSONArray walk = step.getJSONArray("route");
        JSONObject first = walk.getJSONObject(0), last = walk.getJSONObject(walk.length() - 1);
        assertEquals(from.getString("x") + "," + from.getString("y"), first.getInt("x") + "," + first.getInt("y"));
        assertEquals(to.getString("x") + "," + to.getString("y"), last.getInt("x") + "," + last.getInt("y"));
    }

    @Test
    public void olderMapPageSendsThePinsOfTheViewedRegion() throws Exception
    {
        main = StartTest.launch(MainTabsActivity.class);
        Intent intent = new Intent(main, MapEPWebActivity.class);
        intent.putExtra("url", "urn:norbera:all:mapview:mapid:1");
        intent.putExtra("nodialog", true);
        MapEPWebActivity map = Robolectric.buildActivity(MapEPWebActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EPWebView web = (EPWebView) find(map.getWindow().getDecorView(), EPWebView.class);
        String page = shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Conference Level"));

        // the page asks for the pins of what it shows (MapEPWebAction, map_resize)
        web.SubmitAction(new JSONObject("{\"urn\": \"urn:norbera:all:webview:action:map_resize\", \"mapName\": \"Conference Level\","
                + " \"region\": {\"minX\": 0, \"minY\": 0, \"xLen\": 1000, \"yLen\": 600}}"));
        shadowOf(Looper.getMainLooper()).idle();
        String sent = shadowOf((WebView) web).getLastLoadedUrl();
        assertTrue(sent, sent.startsWith("javascript: SendData('{\"resize\""));
        assertTrue(sent.contains("Hall A") && sent.contains("Room 101"));

        // a tap on Room 101
        web.SubmitAction(new JSONObject("{\"urn\": \"urn:norbera:all:webview:action:map_click\", \"mapName\": \"Conference Level\","
                + " \"region\": {\"minX\": 480, \"minY\": 180, \"xLen\": 40, \"yLen\": 40}}"));
        shadowOf(Looper.getMainLooper()).idle();
        sent = shadowOf((WebView) web).getLastLoadedUrl();
        assertTrue(sent, sent.startsWith("javascript: SendData('{\"click\"") && sent.contains("Room 101") && !sent.contains("Hall A"));
    }

    // ---------------------------------------------------------------------------------------

    /** A place at the corner of the map. */
    private static java.util.Map<String, String> place(String mapId)
    {
        java.util.Map<String, String> place = new java.util.HashMap<String, String>();
        place.put("mapid", mapId);
        place.put("x", "0");
        place.put("y", "0");
        return place;
    }

    private static android.view.View find(android.view.View view, Class<?> type)
    {
        if (type.isInstance(view))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(String urn) throws Exception
    {
        if (main == null)
            main = StartTest.launch(MainTabsActivity.class);
        Intent intent = NorbeRaLaunchFactory.CreateIntent(main, urn, null);
        assertNotNull(urn, intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    private static String page(MapEPWeb2Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.GetWebView()).getLastLoadDataWithBaseURL().data;
    }

    private static EPMapsListener listener(MapEPWeb2Activity activity)
    {
        return (EPMapsListener) shadowOf((WebView) activity.GetWebView()).getJavascriptInterface("epMapsListener");
    }

    /** The last script the bridge evaluated on the page. */
    private static String js(MapEPWeb2Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.GetWebView()).getLastEvaluatedJavascript();
    }

    /** The n-th argument (a JSON string literal) of the last answer to the page. */
    private static String arg(MapEPWeb2Activity activity, int n) throws Exception
    {
        String call = js(activity);
        JSONArray args = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
        return args.getString(n);
    }
}
