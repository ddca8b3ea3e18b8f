/*
 * Builds the placeholder substitutions for the map_view page template from the handler's URN.
 * HashCodeReplace first picks a map name, either the only map on file when there is no URN or one
 * derived from the URN's type, activity and IDs. It then looks that name up again: one match gets
 * its download started or reused, an optional venue directions banner and the full key set, while
 * no match gets a small fallback set. The parent's mapInfoList and venueInfoList fields carry
 * results between these steps.
 */
package com.norbera.common;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class MapViewEPWebView2Handler extends MapsEPWebView2Handler {

    public MapViewEPWebView2Handler()
    {
    }

    public MapViewEPWebView2Handler(String Name, BaseEPWebView2Interface listener, InterfaceMgr mgr, String URN, LocationDataSource dataSource)
    {
        super(Name, listener, mgr, URN, dataSource);

        urn = URN;
        locationDataSource = dataSource;
    }


    /**
     * Keys and values are parallel lists, so each key must be added together with its value for
     * the template to pair them. Every path returns true, including the early return when several
     * maps match and nothing is added.
     */
    @Override
    public boolean HashCodeReplace(HashMap<String, String> map, ArrayList<String> keys, ArrayList<String> values)
    {
        template_name = "map_view";
        // One-element arrays act as out-parameters so the parse and data-source calls can write a
        // string back.
        String []mapName = new String [1];

        String []type = new String [1];
        String []activity = new String[1];
        ArrayList<String> ID = new ArrayList<String>();
        String initAction = "";
        String pins = "";

        // With no URN, a map is chosen only when exactly one map exists; otherwise mapName stays
        // null and the fallback set is used.
        if (urn.isEmpty()) {
            mapInfoList.clear();

            if (locationDataSource.GetMapFiles(mapInfoList, null)) {
                if (mapInfoList.size() == 1) {
                    mapName[0] = mapInfoList.get(0).mapname;
                }
            }
        }
        else {
            if (EPUtility.ParseURNForTypeAndActivity(urn, type, activity, ID)) {
                initAction = "resize";
                if (!activity[0].equals("map") && !activity[0].equals("mapid")) {
                    if (activity[0].contains("location"))
                    {
                        if (locationDataSource.GetMapNameFromLocations(ID, mapName))
                        {
                            // Location IDs are joined with '|', so IDs 4, 7 and 9 become the pins
                            // value 4|7|9.
                            for (int i = 0; i < ID.size(); i++) {
                                if (i > 0) {
                                    pins += "|";
                                }
                                pins += ID.get(i);
                            }

                            initAction = "pindrop";
                        }
                        else {
                            initAction = "";
                        }
                    }
                    else {
                        if (type[0].equals("exhibitors")) {
                            locationDataSource.FetchExpoMapName(mapName);
                        } else {
                            // The lookup counts only when it yields exactly one map; otherwise
                            // initAction is cleared.
                            if (locationDataSource.GetMapFiles(mapInfoList, mapName[0]) && mapInfoList.size() == 1) {
                                mapName[0] = mapInfoList.get(0).mapname;
                            } else {
                                initAction = "";
                            }
                        }
                    }
                }
                else {
                    // For map and mapid activities, the first ID is replaced by the stored map
                    // name when one is found and is used as the name otherwise.
                    mapName[0] = ID.get(0);
                    FetchMapNameFromId(mapName);
                }
            }
        }

        boolean mapFound = false;

        if(mapName[0] != null && mapName[0].length() > 0) {
            mapInfoList.clear();
            // A single match is used, several matches return with no keys added, and zero matches
            // or a failed lookup fall through to the fallback set.
            if (locationDataSource.GetMapFiles(mapInfoList, mapName[0])) {
                if (mapInfoList.size() == 1) {
                    DownloadAndUpdatePath(mapInfoList);
                    mapFound = true;
                } else if (mapInfoList.size() != 0) {
                    return true;
                }
            }
        }

        // no single map resolved: only the basic substitutions
        if (!mapFound) {
            keys.add("##ROUTING_BANNER##");
            values.add("");
            keys.add("##MAP_VALID_FOR_ROUTING##");
            values.add("false");
            keys.add("##IS_NATIVE##");
            values.add("true");
            keys.add("##PLATFORM##");
            values.add("Android");

            return true;
        }

        String mapSource;

        String address = "";
        String banner = "";

        // A banner is built only for a map with a venue whose address is non-empty; the
        // URL-encoded address becomes a Google Maps directions link.
        if(!mapInfoList.get(0).venueid.isEmpty()) {
            String venueId = mapInfoList.get(0).venueid;
            locationDataSource.GetVenueInfoByTable(venueInfoList, venueId);

            if(venueInfoList.size() > 0){
                if(!(address = venueInfoList.get(0).address).isEmpty()){
                    String href = "https://www.google.com/maps/dir/?api=1&destination=" + EPUtility.URLEncodeStr(address);
                    String title = venueInfoList.get(0).name;
                    banner = locationDataSource.GetNavBannerHTML(href,"file:///android_asset/images/ep_directions_w.png", title, true);
                }
            }
        }


        App.data().getDefine("ROOT_DOMAIN");

        if(mapInfoList.get(0).path.indexOf("event_images") == 0)
        {
            mapSource = "file:///android_asset/" + mapInfoList.get(0).path;
        }
        else if(mapInfoList.get(0).path.startsWith("http"))
        {//new map that is not yet downloaded yet
            mapSource = mapInfoList.get(0).path;
        }else
        {
            mapSource = "file://" + mapInfoList.get(0).path;
        }

        // Gives the string true when the maps table has at least one walkable zone for this map
        // file, and false otherwise.
        String hasWalkZone = GetMapValidForRouting(mapInfoList.get(0).mapfile);

        // make substitutions
        keys.add("##TITLE##");
        values.add(mapName[0]);
        keys.add("##MAP_SOURCE##");
        values.add(mapSource);
        keys.add("##MAPPATH##");
        values.add(mapInfoList.get(0).mapfile);
        keys.add("##MAP_FILE##");
        values.add(mapInfoList.get(0).mapname);
        keys.add("##INIT_ACTION##");
        values.add(initAction);
        keys.add("##INDEX_ICON##");
        values.add("");
        keys.add("##PLATFORM##");
        values.add("Android");
        keys.add("##TRANSFORM_CSS##");
        values.add("-webkit-transform: translate(0,0,0);transform: translate(0,0,0);" +
                "- android:hardwareAccelerated='true';");
        keys.add("##IS_NATIVE##");
        values.add("true");
        keys.add("##TABLE##");
        values.add("");
        keys.add("##PIN_TID##");
        values.add("");
        keys.add("##PIN_LOCATIONS##");
        values.add(pins);
        keys.add("##ROUTING_BANNER##");
        values.add(banner);
        keys.add("##MAP_VALID_FOR_ROUTING##");
        values.add(hasWalkZone);

        // The interface manager appends its own script snippets to the same lists.
        interfaceMgr.GetReplacementStrings(keys, values);

        return true;
    }
}
