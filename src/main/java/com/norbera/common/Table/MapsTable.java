/*
 * Locates rooms on event maps and provides the zone data used to plan walking routes. Location
 * lookups read maps joined with mapfiles and venues. Access-point and connection lookups read
 * maps_access and maps_connections, and return rows as column maps with the same key set. The zone
 * methods read the rectangles in maps_zones for one map image (mappath) and turn them into EPZone
 * objects with ConvertMapDataToZone. GetNearestWalkableZone snaps an outside point onto the
 * closest zone, then reuses GetZonesForPoint. Failing lookups put a message in error[0] and return
 * false.
 */
package com.norbera.common.Table;

import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.TableData;
import com.norbera.common.EPZone;
import com.norbera.common.EPZonePoint;
import com.norbera.common.Manifest.NorbeRaDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map locations (rooms with their pin position on a map), keyed by roomname; the location's own
 * id is maps.mapid. The routing data sits beside it: maps_zones holds the walkable rectangles of
 * each map image (by mappath), maps_access the entrances and exits on each map (by
 * mapfiles.mapid) and maps_connections the links from an exit of one map to an entrance of
 * another.
 */
public class MapsTable extends EPTable {

    // Location data: the maps row with its map file and venue
    private static final String LOCATION_QUERY =
            "SELECT m.mapid AS locationid, m.roomname AS roomname, m.roomname AS name, m.mapx AS x, m.mapy AS y,"
                    + " f.mapid AS mapid, f.mapname AS mapname, f.mappath AS mappath, f.scale AS scale,"
                    + " v.venueid AS venueid, v.name AS venuename, v.address AS venueaddress, v.gps AS venuegps"
                    + " FROM maps m LEFT OUTER JOIN mapfiles f ON f.mapname=m.mapname"
                    + " LEFT OUTER JOIN venues_maps_index vm ON vm.mapid=f.mapid"
                    + " LEFT OUTER JOIN venues v ON v.venueid=vm.venueid";

    // Access point data: the maps_access row with its map file and venue
    private static final String ACCESS_QUERY =
            "SELECT s.accessid AS accessid, s.name AS name, s.name AS roomname, s.type AS type, s.x AS x, s.y AS y,"
                    + " s.contiguous AS contiguous,"
                    + " f.mapid AS mapid, f.mapname AS mapname, f.mappath AS mappath, f.scale AS scale,"
                    + " v.venueid AS venueid, v.name AS venuename, v.address AS venueaddress, v.gps AS venuegps"
                    + " FROM maps_access s LEFT OUTER JOIN mapfiles f ON f.mapid=s.mapid"
                    + " LEFT OUTER JOIN venues_maps_index vm ON vm.mapid=s.mapid"
                    + " LEFT OUTER JOIN venues v ON v.venueid=vm.venueid";

    /**
     * Coordinates come back as text and are turned into integers by ParseCoord when converted.
     */
    private static final String ZONE_QUERY =
            "SELECT zoneid, x1, y1, x2, y2 FROM maps_zones";

    /**
     * Locations whose pins lie within this many map pixels of a location count as near it.
     */
    static final int NEAR_DISTANCE = 300;

    /**
     * The key and search field are roomname; the numeric mapid is read only by
     * GetRoomnameFromMapId and GetLocationData.
     */
    protected MapsTable(NorbeRaDatabase epDatabase, String name)
    {
        super(epDatabase, name);

        tablePrimaryKey = "roomname";
        tableSearchField = "roomname";
        tableSearchFields.add("roomname");
        tableQuickSearchFields.add("roomname");
        tablePrioritySearchFields.add("roomname");
        tableOrderField = "roomname";
        maxRowsToStore = 50;

        AddTable("maps");

        tablePrimaryDataFieldList.add("roomname");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");

        for (int i = 0; i < maxRowsToStore; i++)
            tableDataList.add(new MapsData());
        for (int i = 0; i < searchMaxRowsToStore; i++)
            searchTableDataList.add(new MapsData());
    }

    @Override
    public TableData createDataObject() {
        return new MapsData();
    }

    // **************************************************
    //    Locations
    // **************************************************

    public boolean GetItemFromRoomname(String roomname, MapsData mapsData)
    {
        // A null or empty room name returns false without running a query.
        if (roomname == null || roomname.equals(""))
            return false;
        return EPTableFactory.queryItem(epDatabase, "SELECT * FROM maps WHERE roomname=? LIMIT 1", mapsData, roomname);
    }

    /**
     * The image path of the named map, from mapfiles.
     */
    public boolean GetMapPathFromMapName(String mapName, String[] mapPath)
    {
        if (mapName == null)
            return false;
        String path = EPTableFactory.queryValue(epDatabase, "SELECT mappath FROM mapfiles WHERE mapname=? LIMIT 1", mapName);
        if (path.equals(""))
            return false;
        // mapPath[0] is left unchanged when no path is found.
        mapPath[0] = path;
        return true;
    }

    /**
     * The room name of the location with this id, "" when there is none.
     */
    public String GetRoomnameFromMapId(String id)
    {
        if (id == null)
            return "";
        // Returns "" both when no row matches and when the room name is NULL.
        return EPTableFactory.queryValue(epDatabase, "SELECT roomname FROM maps WHERE mapid=?", id);
    }

    /**
     * Appends the distinct names of the maps that hold any of the locations. False only when no
     * location is given.
     */
    public boolean GetMapNamesForLocations(ArrayList<String> locations, ArrayList<String> mapNames)
    {
        if (locations == null || locations.size() == 0)
            return false;
        String sql = "SELECT DISTINCT mapname FROM maps WHERE roomname IN (" + EPTableFactory.placeholders(locations.size()) + ")"
                + " AND mapname IS NOT NULL AND mapname!='' ORDER BY mapname";
        // One '?' per location, so each room name is bound to its own placeholder. Finding no map
        // still returns true.
        EPTableFactory.queryList(epDatabase, sql, mapNames, locations.toArray(new String[0]));
        return true;
    }

    /**
     * Appends the other locations on the same map whose pins lie within NEAR_DISTANCE of the
     * location's pin, nearest first, and returns how many were added.
     */
    public int GetLocationsNearLoc(String location, ArrayList<String> nearLocations)
    {
        if (location == null || location.equals(""))
            return 0;
        // Both sides are compared squared, so the SQL needs no square root: 300 becomes 90000. For
        // example, pins at (100,100) and (280,340) differ by 180 and 240, giving 32400 + 57600 =
        // 90000, which is exactly on the limit and included.
        String d = String.valueOf(NEAR_DISTANCE * NEAR_DISTANCE);
        // Rows with an empty mapx on either side are skipped. GROUP BY merges a room that appears
        // in several rows, and MIN orders it by its nearest pin. Ties are broken by room name.
        String sql = "SELECT b.roomname FROM maps a JOIN maps b ON b.mapname=a.mapname"
                + " WHERE a.roomname=? AND b.roomname!=a.roomname AND a.mapx!='' AND b.mapx!=''"
                + " AND ((b.mapx-a.mapx)*(b.mapx-a.mapx)+(b.mapy-a.mapy)*(b.mapy-a.mapy)) <= CAST(? AS INTEGER)"
                + " GROUP BY b.roomname"
                + " ORDER BY MIN((b.mapx-a.mapx)*(b.mapx-a.mapx)+(b.mapy-a.mapy)*(b.mapy-a.mapy)), b.roomname";
        return EPTableFactory.queryList(epDatabase, sql, nearLocations, location, d);
    }

    /**
     * Fills data with the location's id (locationid), room name (roomname and name), pin (x, y),
     * map (mapid, mapname, mappath, scale) and venue (venueid, venuename, venueaddress,
     * venuegps).
     */
    public boolean GetLocationData(String locationId, Map<String, String> data, String[] error)
    {
        if (locationId == null) {
            error[0] = "No location id";
            return false;
        }
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // LIMIT 1 means only the first matching row is used, even if several share the id.
        if (EPTableFactory.queryMaps(epDatabase, LOCATION_QUERY + " WHERE m.mapid=? LIMIT 1", rows, locationId) == 0) {
            error[0] = "No location with id " + locationId;
            return false;
        }
        // putAll adds to the caller's map, so keys already present are overwritten and others are
        // kept.
        data.putAll(rows.get(0));
        return true;
    }

    /**
     * Fills data with the access point (accessid, name, roomname, type, x, y, contiguous) and its
     * map and venue, the same keys as GetLocationData.
     */
    public boolean GetLocationDataFromAccessId(String accessId, Map<String, String> data, String[] error)
    {
        if (accessId == null) {
            error[0] = "No access id";
            return false;
        }
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (EPTableFactory.queryMaps(epDatabase, ACCESS_QUERY + " WHERE s.accessid=? LIMIT 1", rows, accessId) == 0) {
            error[0] = "No access point with id " + accessId;
            return false;
        }
        data.putAll(rows.get(0));
        return true;
    }

    /**
     * Appends the access points of the given type ("enter" or "exit") on the venue's maps, each
     * with the keys of GetLocationDataFromAccessId.
     */
    public boolean GetVenueAccessPoints(String venueId, ArrayList<Map<String, String>> accessPoints, String[] error, String type)
    {
        // Both arguments are required. A venue with no matching access points still returns true,
        // leaving the list unchanged.
        if (venueId == null || type == null) {
            error[0] = "No venue id or access type";
            return false;
        }
        EPTableFactory.queryMaps(epDatabase, ACCESS_QUERY + " WHERE vm.venueid=? AND s.type=? ORDER BY s.accessid", accessPoints, venueId, type);
        return true;
    }

    /**
     * Appends the connections leaving the map (mapfiles.mapid): exitid (access point on this
     * map), entranceid (access point on the map entered), entering_mapid, type and traveltime.
     */
    public boolean GetConnectionsFromMap(String mapId, ArrayList<Map<String, String>> connections, String[] error)
    {
        if (mapId == null) {
            error[0] = "No map id";
            return false;
        }
        // The list is ordered by exitid. An empty result still returns true; only a null mapId
        // returns false.
        EPTableFactory.queryMaps(epDatabase,
                "SELECT mapid, exitid, entranceid, entering_mapid, type, traveltime FROM maps_connections WHERE mapid=? ORDER BY exitid",
                connections, mapId);
        return true;
    }

    // **************************************************
    //    Walkable zones
    // **************************************************

    /**
     * The number of walkable zones drawn on the map image; a map with none cannot be routed.
     */
    public int GetWalkableZoneCount(String mapPath)
    {
        // A null path counts as no zones, so the map cannot be routed.
        if (mapPath == null)
            return 0;
        String count = EPTableFactory.queryValue(epDatabase, "SELECT COUNT(*) FROM maps_zones WHERE mappath=?", mapPath);
        if (count.equals(""))
            return 0;
        return Integer.parseInt(count);
    }

    public void ConvertMapDataToZone(Map<String, String> zoneData, EPZone zone)
    {
        // A missing or empty coordinate becomes 0 through ParseCoord. zoneid is copied as it is,
        // so it is null when the key is absent.
        zone.zoneid = zoneData.get("zoneid");
        zone.rect.x1 = ParseCoord(zoneData.get("x1"));
        zone.rect.y1 = ParseCoord(zoneData.get("y1"));
        zone.rect.x2 = ParseCoord(zoneData.get("x2"));
        zone.rect.y2 = ParseCoord(zoneData.get("y2"));
    }

    /**
     * Fills zones with the zones that contain the point (edges included).
     */
    public boolean GetZonesForPoint(String mapPath, int x, int y, ArrayList<EPZone> zones, String[] error)
    {
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String sx = String.valueOf(x);
        String sy = String.valueOf(y);
        // Casting both sides to INTEGER makes the tests numeric. The <= and >= make edges count,
        // so a point on a border is inside the zone. x and y are each bound twice, once per bound.
        EPTableFactory.queryMaps(epDatabase, ZONE_QUERY
                        + " WHERE mappath=? AND CAST(x1 AS INTEGER)<=CAST(? AS INTEGER) AND CAST(x2 AS INTEGER)>=CAST(? AS INTEGER)"
                        + " AND CAST(y1 AS INTEGER)<=CAST(? AS INTEGER) AND CAST(y2 AS INTEGER)>=CAST(? AS INTEGER) ORDER BY zoneid",
                rows, mapPath, sx, sx, sy, sy);
        AddZones(rows, zones);
        // The empty check covers the whole zones list, including any entries the caller put in
        // before the call.
        if (zones.size() == 0) {
            error[0] = "No zone contains " + x + "," + y;
            return false;
        }
        return true;
    }

    /**
     * For a point outside every zone: sets nearest to the closest point of any zone of the map
     * (its zoneid that zone's id) and fills zones with the zones containing that point.
     */
    public boolean GetNearestWalkableZone(String mapPath, int x, int y, EPZonePoint nearest, ArrayList<EPZone> zones, String[] error)
    {
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        EPTableFactory.queryMaps(epDatabase, ZONE_QUERY + " WHERE mappath=? ORDER BY zoneid", rows, mapPath);
        if (rows.size() == 0) {
            error[0] = "No walkable zones on " + mapPath;
            return false;
        }

        double best = -1;
        int bestX = 0;
        int bestY = 0;
        String bestZone = "";
        for (Map<String, String> row : rows) {
            EPZone zone = new EPZone();
            ConvertMapDataToZone(row, zone);
            // Clamps the point into the rectangle to get the rectangle's nearest point; this
            // assumes x1 <= x2 and y1 <= y2. For example, point (50,500) and zone
            // (100,0)-(200,400) clamp to (100,400), a distance of about 111.8.
            int px = Math.max(zone.rect.x1, Math.min(x, zone.rect.x2));
            int py = Math.max(zone.rect.y1, Math.min(y, zone.rect.y2));
            double dist = Math.sqrt((double) (px - x) * (px - x) + (double) (py - y) * (py - y));
            // The strict < keeps the first zone in zoneid order when two zones are equally close.
            if (best < 0 || dist < best) {
                best = dist;
                bestX = px;
                bestY = py;
                bestZone = zone.zoneid;
            }
        }
        nearest.x = bestX;
        nearest.y = bestY;
        nearest.zoneid = bestZone;

        // The snapped point lies on the chosen zone's edge, and GetZonesForPoint counts edges as
        // inside, so it finds at least that zone.
        return GetZonesForPoint(mapPath, bestX, bestY, zones, error);
    }

    public boolean GetZoneById(String mapPath, String zoneId, EPZone zone, String[] error)
    {
        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Both mappath and zoneid must match, since zone ids are looked up within one map image.
        EPTableFactory.queryMaps(epDatabase, ZONE_QUERY + " WHERE mappath=? AND zoneid=? LIMIT 1", rows, mapPath, zoneId);
        if (rows.size() == 0) {
            error[0] = "No zone " + zoneId + " on " + mapPath;
            return false;
        }
        ConvertMapDataToZone(rows.get(0), zone);
        return true;
    }

    /**
     * Fills zones with the zones (zoneid, x1, y1, x2, y2) that overlap or touch the rectangle.
     */
    public boolean GetIntersectingZones(String mapPath, int x1, int y1, int x2, int y2, ArrayList<Map<String, String>> zones, String[] error)
    {
        // Overlap test: a zone meets the rectangle when its x1 is at most the rectangle's larger x
        // and its x2 at least the smaller x, and the same for y. Taking min and max lets the
        // corners be given in any order: (300,50)-(100,200) tests x1 <= 300, x2 >= 100, y1 <= 200
        // and y2 >= 50.
        EPTableFactory.queryMaps(epDatabase, ZONE_QUERY
                        + " WHERE mappath=? AND CAST(x1 AS INTEGER)<=CAST(? AS INTEGER) AND CAST(x2 AS INTEGER)>=CAST(? AS INTEGER)"
                        + " AND CAST(y1 AS INTEGER)<=CAST(? AS INTEGER) AND CAST(y2 AS INTEGER)>=CAST(? AS INTEGER) ORDER BY zoneid",
                zones, mapPath, String.valueOf(Math.max(x1, x2)), String.valueOf(Math.min(x1, x2)),
                String.valueOf(Math.max(y1, y2)), String.valueOf(Math.min(y1, y2)));
        // Rows are appended to zones, so this check also counts any entries already in the list
        // before the call.
        if (zones.size() == 0) {
            error[0] = "No zone meets the rectangle";
            return false;
        }
        return true;
    }

    private void AddZones(List<Map<String, String>> rows, ArrayList<EPZone> zones)
    {
        for (Map<String, String> row : rows) {
            EPZone zone = new EPZone();
            ConvertMapDataToZone(row, zone);
            zones.add(zone);
        }
    }

    private static int ParseCoord(String value)
    {
        if (value == null || value.equals(""))
            return 0;
        // Decimal text is rounded to the nearest integer: "12.5" becomes 13 and "12.4" becomes 12.
        return (int) Math.round(Double.parseDouble(value));
    }
}
