/*
 * Answers the map page's queries directly from the map, venue, agenda and exhibitor tables rather
 * than from rows it keeps. Map lookups build MapInfo and VenueInfo objects, and retry without the
 * GetMapTable filter when the filtered query finds nothing. Pin lookups query the agenda or
 * exhibitor table for a region, narrowed by GetPinIdRestriction, with the source's selector set
 * placed on the table only for that query. Update loads nothing; it only clears the map files
 * table's cached results, and its search and query steps are empty hooks.
 */
package com.norbera.common;

import android.text.TextUtils;

import com.norbera.common.Data.MapFilesData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Table.ExhibitorTable;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Table.VenuesTable;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * Map and venue lookups for the map screens: the map files (with their venue), the venues with
 * their maps, and the pins (sessions or exhibitors grouped by room) inside a region of a map.
 * The table name ("agenda" or "exhibitors") decides which items are pinned; a search or a where-in
 * list narrows the pins to those ids.
 */
public class LocationDataSource extends DataSource
{
    private static final String TAG = "LocationDataSource";

    // A region large enough to cover a whole map image, used to count a map's locations.
    private static final int WHOLE_MAP = 1000000;

    protected String mTableName;

    public LocationDataSource(String tableName, boolean usesSelectorSet)
    {
        super(tableName, usesSelectorSet);
        // A null name becomes "", so the equals checks below never throw and neither table is
        // included.
        mTableName = (tableName == null) ? "" : tableName;
    }

    // ********************************************************************
    // What this source covers
    // ********************************************************************

    protected boolean IncludeAgenda()
    {
        // For any one name at most one of IncludeAgenda and IncludeExhibitors is true, so pin
        // queries here touch at most one table.
        return mTableName.equals("agenda");
    }

    protected boolean IncludeExhibitors()
    {
        return mTableName.equals("exhibitors");
    }

    /**
     * The mapfiles table ("eptable") whose maps this source lists; null lists every map.
     */
    protected String GetMapTable()
    {
        // Returning null disables every retry-without-table branch below, because they run only
        // when this value is non-null.
        return null;
    }

    // ********************************************************************
    // Maps
    // ********************************************************************

    protected MapFilesTable GetMapFilesTable()
    {
        // The cast assumes the "mapfiles" table is a MapFilesTable.
        return (MapFilesTable) App.data().getTable("mapfiles");
    }

    /**
     * Fills mapInfoList with the named map, or with every map of this source when mapName is null
     * or empty (every map at all when none belongs to this source's table). True when any map was
     * found.
     */
    public boolean GetMapFiles(ArrayList<MapInfo> mapInfoList, String mapName)
    {
        MapFilesTable mapFilesTable = GetMapFilesTable();
        if (mapFilesTable == null)
            return false;

        ArrayList<String> names = new ArrayList<String>();
        String table = null;
        // Only the list-all case uses the table filter; a named map is always looked up
        // unfiltered.
        if (mapName == null || mapName.isEmpty())
        {
            mapFilesTable.GetAllMapNames(names);
            table = GetMapTable();
        }
        else
        {
            names.add(mapName);
        }
        if (names.isEmpty())
            return false;

        // Results are appended to mapInfoList, so the before count shows what this call added, and
        // the return value ignores entries the caller already had.
        int before = mapInfoList.size();
        AddMapInfos(mapFilesTable, names, table, mapInfoList);
        // If the filtered query added no maps, the same names are queried with no table filter.
        // For example, a source whose table owns no maps still shows every map.
        if (mapInfoList.size() == before && table != null)
            AddMapInfos(mapFilesTable, names, null, mapInfoList);

        return mapInfoList.size() > before;
    }

    private void AddMapInfos(MapFilesTable mapFilesTable, ArrayList<String> names, String table, ArrayList<MapInfo> mapInfoList)
    {
        ArrayList<TableData> dataList = new ArrayList<TableData>();
        // One empty data object per requested name is supplied for the table to fill. Only the
        // first count objects are read, and never more than were supplied.
        for (int i = 0; i < names.size(); i++)
            dataList.add(mapFilesTable.createDataObject());
        int count = mapFilesTable.GetMapFilesForMapNamesBasedOnTable(names, table, dataList);
        for (int i = 0; i < count && i < dataList.size(); i++)
            mapInfoList.add(CreateMapInfo(mapFilesTable, (MapFilesData) dataList.get(i)));
    }

    /**
     * Works like AddMapInfos but by map id and with no table filter; an empty id list skips the
     * query.
     */
    private void AddMapInfosForIds(MapFilesTable mapFilesTable, ArrayList<String> mapIds, ArrayList<MapInfo> mapInfoList)
    {
        if (mapIds.isEmpty())
            return;
        ArrayList<TableData> dataList = new ArrayList<TableData>();
        for (int i = 0; i < mapIds.size(); i++)
            dataList.add(mapFilesTable.createDataObject());
        int count = mapFilesTable.GetMapFilesForMapIdsBasedOnTable(mapIds, null, dataList);
        for (int i = 0; i < count && i < dataList.size(); i++)
            mapInfoList.add(CreateMapInfo(mapFilesTable, (MapFilesData) dataList.get(i)));
    }

    /**
     * The path is the image URL when the map is on the server, otherwise its bundled
     * "event_images/" asset; mapfile is the image file name, which also keys the map's zones.
     */
    private MapInfo CreateMapInfo(MapFilesTable mapFilesTable, MapFilesData data)
    {
        MapInfo info = new MapInfo();
        String mapPath = NonNull(data.GetMapPath());
        info.mapname = NonNull(data.GetMapName());
        info.mapid = NonNull(data.GetMapId());
        info.mapfile = mapPath;
        // Paths starting with "http", "event_images" or "/" are kept as they are, while a bare
        // name such as "hall.png" becomes "event_images/hall.png".
        if (mapPath.startsWith("http") || mapPath.startsWith("event_images") || mapPath.startsWith("/"))
            info.path = mapPath;
        else
            info.path = "event_images/" + mapPath;
        info.thumbnail = NonNull(data.GetThumbnail());
        // The venue is looked up only for a map that has an id; otherwise venueid is "".
        info.venueid = info.mapid.isEmpty() ? "" : NonNull(mapFilesTable.GetVenueIdFromMapId(info.mapid));
        return info;
    }

    /**
     * The maps of this source that belong to no venue.
     */
    public void GetNonVenueMapInfoByTable(ArrayList<MapInfo> mapInfoList)
    {
        MapFilesTable mapFilesTable = GetMapFilesTable();
        if (mapFilesTable == null)
            return;
        ArrayList<String> names = new ArrayList<String>();
        // The names are already filtered here, so AddMapInfos is then called without a table
        // filter.
        mapFilesTable.GetMapFilesNamesNoVenueBasedOnTable(names, GetMapTable());
        // This is the same fallback as in GetMapFiles: when the table has no maps without a venue,
        // all such maps are used.
        if (names.isEmpty() && GetMapTable() != null)
            mapFilesTable.GetMapFilesNamesNoVenueBasedOnTable(names, null);
        if (!names.isEmpty())
            AddMapInfos(mapFilesTable, names, null, mapInfoList);
    }

    /**
     * The venue with venueId, or every venue when venueId is empty, each with its maps of this
     * source. Venues without such maps are left out.
     */
    public void GetVenueInfoByTable(ArrayList<VenueInfo> venueInfoList, String venueId)
    {
        VenuesTable venuesTable = (VenuesTable) App.data().getTable("venues");
        MapFilesTable mapFilesTable = GetMapFilesTable();
        if (venuesTable == null || mapFilesTable == null)
            return;

        ArrayList<String> venueIds = new ArrayList<String>();
        // A null or empty id means every venue, in the order the venues table returns them.
        if (venueId == null || venueId.isEmpty())
            venuesTable.GetAllVenueIds(venueIds);
        else
            venueIds.add(venueId);

        for (String id : venueIds)
        {
            ArrayList<String> mapIds = new ArrayList<String>();
            venuesTable.GetMapIdsForVenueIdByTable(id, mapIds, GetMapTable());
            // Checked per venue: a venue whose maps all belong to other tables falls back to all
            // of its maps.
            if (mapIds.isEmpty() && GetMapTable() != null)
                venuesTable.GetMapIdsForVenueIdByTable(id, mapIds, null);

            ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
            AddMapInfosForIds(mapFilesTable, mapIds, maps);
            // A venue with no resolvable map is left out of the list entirely.
            if (maps.isEmpty())
                continue;

            TableData venueData = venuesTable.createDataObject();
            venuesTable.GetTableData(id, venueData);

            VenueInfo venue = new VenueInfo();
            venue.venueid = id;
            venue.name = NonNull(venuesTable.GetVenueNameFromId(id));
            // The address shown is the venue row's description.
            venue.address = NonNull(venueData.GetDesc());
            venue.maps = maps;
            venueInfoList.add(venue);
        }
    }

    public String GetMapNameFromId(String mapId)
    {
        MapFilesTable mapFilesTable = GetMapFilesTable();
        // A null or empty id, or a missing table, gives "" rather than null.
        if (mapFilesTable == null || mapId == null || mapId.isEmpty())
            return "";
        return NonNull(mapFilesTable.GetMapNameFromMapId(mapId));
    }

    /**
     * The map holding the first of the given rooms.
     */
    public boolean GetMapNameFromLocations(ArrayList<String> locations, String[] mapName)
    {
        MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
        if (mapsTable == null || locations == null)
            return false;
        ArrayList<String> mapNames = new ArrayList<String>();
        // Rooms are queried one at a time, so the answer is the map of the first room in list
        // order that has one. mapName is left untouched when no room has a map.
        for (String location : locations)
        {
            mapNames.clear();
            ArrayList<String> one = new ArrayList<String>();
            one.add(location);
            if (mapsTable.GetMapNamesForLocations(one, mapNames) && !mapNames.isEmpty())
            {
                mapName[0] = mapNames.get(0);
                return true;
            }
        }
        return false;
    }

    /**
     * The exhibit hall map: the map file of the exhibitors table.
     */
    public void FetchExpoMapName(String[] mapName)
    {
        MapFilesTable mapFilesTable = GetMapFilesTable();
        if (mapFilesTable == null)
            return;
        // Without the table, mapName is left as it was; otherwise a missing expo map gives "".
        mapName[0] = NonNull(mapFilesTable.GetExpoMapName());
    }

    /**
     * A banner linking to directions: the icon and the title inside a link.
     */
    public String GetNavBannerHTML(String href, String imageUrl, String title, boolean bShowImage)
    {
        // href, src and title are HTML-escaped, so quotes or angle brackets in them stay text
        // inside the attribute or div.
        String html = "<a class=\"nav_banner\" href=\"" + TextUtils.htmlEncode(NonNull(href)) + "\">";
        html += "<div class=\"nav_banner_container\">";
        // The image is added only when it is asked for and a URL is given; otherwise the banner
        // shows only the title.
        if (bShowImage && imageUrl != null && !imageUrl.isEmpty())
            html += "<img class=\"nav_banner_image\" src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/>";
        html += "<div class=\"nav_banner_title\">" + TextUtils.htmlEncode(NonNull(title)) + "</div>";
        html += "</div></a>";
        return html;
    }

    // ********************************************************************
    // Pins
    // ********************************************************************

    /**
     * The ids the pins are limited to, or null for no limit: the search results while searching,
     * else the where-in list when it is set.
     */
    protected ArrayList<String> GetPinIdRestriction()
    {
        // There are three results: null means no limit, an empty list means no pins, and a
        // non-empty list limits the pins to those ids. A search with no result list yields the
        // empty list, so nothing is pinned rather than everything.
        if (mSearching)
            return (searchIdList != null) ? searchIdList : new ArrayList<String>();
        // An empty where-in list counts as no limit, unlike an empty search result.
        if (whereInList != null && whereInList.size() > 0)
            return whereInList;
        return null;
    }

    /**
     * A "no results" note only makes sense while a search or filter limits the pins.
     */
    public boolean ShouldShowEmptyToast()
    {
        // True whenever a search is running or a where-in list is set, even when pins are found.
        return GetPinIdRestriction() != null;
    }

    /**
     * The pins inside region on the given maps, one per room.
     */
    public void GetViewablePins(LocationRegion region, ArrayList<String> mapNames, ArrayList<LocationInfo> locationInfoList)
    {
        if (IncludeAgenda())
            AddPins("agenda", region, mapNames, locationInfoList);
        if (IncludeExhibitors())
            AddPins("exhibitors", region, mapNames, locationInfoList);
    }

    /**
     * The pins of one table ("agenda" or "exhibitors") inside region, limited as this source's own
     * table is limited.
     */
    private void AddPins(String tableName, LocationRegion region, ArrayList<String> mapNames, ArrayList<LocationInfo> locationInfoList)
    {
        EPTable table = App.data().getTable(tableName);
        if (table == null)
            return;
        // The restriction applies only to this source's own table. Any other table a subclass
        // includes is pinned without a restriction.
        ArrayList<String> restriction = mTableName.equals(tableName) ? GetPinIdRestriction() : null;
        // An empty restriction means no ids can match, so the query is skipped.
        if (restriction != null && restriction.isEmpty())
            return;

        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<String> xs = new ArrayList<String>();
        ArrayList<String> ys = new ArrayList<String>();
        ArrayList<String> rooms = new ArrayList<String>();
        // A null restriction and null map names become empty lists before the query.
        ArrayList<String> whereIn = restriction != null ? restriction : new ArrayList<String>();
        ArrayList<String> maps = mapNames != null ? mapNames : new ArrayList<String>();
        // When the selector set is applied, it stays on the table only for the query below and is
        // taken off right after it.
        boolean override = ApplySelectorSet(table);
        // Any table that is not an AgendaTable is treated as an ExhibitorTable. The query fills
        // parallel lists with one entry per room, and each ids entry holds the room's comma-joined
        // item ids.
        if (table instanceof AgendaTable)
            ((AgendaTable) table).GetLocationInfoFromRegionWhereIn(region, whereIn, null, ids, titles, xs, ys, maps, rooms);
        else
            ((ExhibitorTable) table).GetLocationInfoFromRegionWhereIn(region, whereIn, null, ids, titles, xs, ys, maps, rooms);
        RemoveSelectorSet(table, override);

        // The other lists may be shorter than ids; Get turns a missing or null entry into "".
        for (int i = 0; i < ids.size(); i++)
        {
            locationInfoList.add(CreateLocationInfo(tableName, ids.get(i), Get(titles, i), Get(xs, i), Get(ys, i), Get(rooms, i)));
        }
    }

    /**
     * Puts this source's selector set on the table for a query; true when it did.
     */
    private boolean ApplySelectorSet(EPTable table)
    {
        // Nothing is applied when selector sets are off, none is current, or the table already has
        // an override. In that last case the existing override is left in place and is not cleared
        // afterwards.
        if (!bUseSelectorSet || curSelectorSet == null || curSelectorSet[0] == null || table.isOverrideSelectorSetSet())
            return false;
        SelectorSet[] set = new SelectorSet[1];
        // The table gets a Copy() of the current set in its own one-element array.
        set[0] = curSelectorSet[0].Copy();
        table.SetOverrideSelectorSet(set);
        return true;
    }

    private void RemoveSelectorSet(EPTable table, boolean applied)
    {
        // Clears only an override this source put on the table.
        if (applied)
            table.clearOverrideSelectorSet();
    }

    /**
     * One pin for the items (comma-joined ids) in a room. A single item shows its own title and
     * flags; several show the room with their count.
     */
    private LocationInfo CreateLocationInfo(String table, String idList, String title, String x, String y, String room)
    {
        ArrayList<String> ids = new ArrayList<String>();
        // Splits on commas, trims each part and drops blanks: " 12, 15,," gives ids 12 and 15, tid
        // "12,15", and for agenda the subtitle "2 Sessions".
        for (String id : NonNull(idList).split(","))
        {
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        }

        LocationInfo info = new LocationInfo();
        info.x = NonNull(x);
        info.y = NonNull(y);
        info.location = NonNull(room);
        info.tid = TextUtils.join(",", ids);
        // link is one URN covering every id of the pin.
        info.link = EPUtility.CreateURN(table, "id", ids);

        // Marks come from the user profile only for a single item, and the schedule and credit
        // marks are checked only for agenda items. An empty id list falls to the group branch and
        // reads "0 Sessions" or "0 Exhibitors".
        if (ids.size() == 1)
        {
            String id = ids.get(0);
            UserProfile up = App.data().getUserProfile();
            info.title = NonNull(title);
            info.subtitle = NonNull(room);
            info.starred = up.ItemExists(table, "like", id);
            info.note = up.ItemExists(table, "note", id);
            info.scheduled = table.equals("agenda") && up.ItemExists(table, "schedule", id);
            info.cme = table.equals("agenda") && up.ItemExists(table, "credit", id);
        }
        else
        {
            info.title = NonNull(room);
            info.subtitle = ids.size() + (table.equals("agenda") ? " Sessions" : " Exhibitors");
            info.starred = false;
            info.note = false;
            info.scheduled = false;
            info.cme = false;
        }
        return info;
    }

    /**
     * The first pin inside region on the map (a tap on the map).
     */
    public boolean GetLocationInfo(LocationRegion region, String mapName, LocationInfo info)
    {
        ArrayList<String> mapNames = new ArrayList<String>();
        // A null map name leaves the map list empty rather than null.
        if (mapName != null)
            mapNames.add(mapName);
        ArrayList<LocationInfo> pins = new ArrayList<LocationInfo>();
        GetViewablePins(region, mapNames, pins);
        // Returns the first pin: agenda pins are added before exhibitor pins. info is left
        // unchanged when there is no pin.
        if (pins.isEmpty())
            return false;
        CopyLocationInfo(pins.get(0), info);
        return true;
    }

    /**
     * A pin for the named room, placed at the room's position on its map.
     */
    public boolean GetLocationInfoForRoomName(String roomName, LocationInfo info)
    {
        MapsTable mapsTable = (MapsTable) App.data().getTable("maps");
        if (mapsTable == null || roomName == null || roomName.isEmpty())
            return false;
        MapsData mapsData = new MapsData();
        if (!mapsTable.GetItemFromRoomname(roomName, mapsData))
            return false;

        info.title = NonNull(mapsData.GetRoomName());
        info.subtitle = NonNull(mapsData.GetMapName());
        info.location = NonNull(mapsData.GetRoomName());
        // A negative coordinate gives "", meaning the room has no position.
        info.x = mapsData.GetMapX() >= 0 ? String.valueOf(mapsData.GetMapX()) : "";
        info.y = mapsData.GetMapY() >= 0 ? String.valueOf(mapsData.GetMapY()) : "";
        // A room pin carries no items, so it has no link, no ids and no marks.
        info.tid = "";
        info.link = "";
        info.starred = false;
        info.note = false;
        info.scheduled = false;
        info.cme = false;
        return true;
    }

    /**
     * The number of rooms on the map that hold items of this source.
     */
    public int GetNumLocationsFromMapName(String mapName)
    {
        if (mapName == null || mapName.isEmpty())
            return 0;
        // Counting ignores the search and where-in limits and the selector set.
        LocationRegion region = new LocationRegion(0, 0, WHOLE_MAP, WHOLE_MAP);
        ArrayList<String> rooms = new ArrayList<String>();
        if (IncludeAgenda())
            AddRegionRooms("agenda", region, mapName, rooms);
        if (IncludeExhibitors())
            AddRegionRooms("exhibitors", region, mapName, rooms);
        // A room that holds both agenda and exhibitor items counts once.
        return rooms.size();
    }

    /**
     * Adds the rooms of region on the map that hold items of one table ("agenda" or "exhibitors").
     */
    private static void AddRegionRooms(String tableName, LocationRegion region, String mapName, ArrayList<String> rooms)
    {
        EPTable table = App.data().getTable(tableName);
        if (table == null)
            return;
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> tableRooms = new ArrayList<String>();
        // Exhibitors are fetched by category position. Only the rooms are used here; the ids are
        // discarded.
        if (table instanceof AgendaTable)
            ((AgendaTable) table).GetRegionItems(region, mapName, ids, tableRooms);
        else
            ((ExhibitorTable) table).GetRegionItemsByCatPosition(region, mapName, ids, tableRooms);
        AddDistinct(rooms, tableRooms);
    }

    private static void AddDistinct(ArrayList<String> into, ArrayList<String> from)
    {
        for (String s : from)
        {
            // Null and empty room names are skipped, and the contains check keeps each room once
            // at quadratic cost.
            if (s != null && !s.isEmpty() && !into.contains(s))
                into.add(s);
        }
    }

    /**
     * Fields are copied one by one into the caller's object, since the caller holds that reference
     * and not the pin's.
     */
    private static void CopyLocationInfo(LocationInfo from, LocationInfo to)
    {
        to.title = from.title;
        to.subtitle = from.subtitle;
        to.link = from.link;
        to.location = from.location;
        to.x = from.x;
        to.y = from.y;
        to.tid = from.tid;
        to.starred = from.starred;
        to.note = from.note;
        to.scheduled = from.scheduled;
        to.cme = from.cme;
    }

    private static String Get(ArrayList<String> list, int i)
    {
        // An out-of-range index or a null entry gives "".
        return (i < list.size() && list.get(i) != null) ? list.get(i) : "";
    }

    protected static String NonNull(String s)
    {
        return s == null ? "" : s;
    }

    // ********************************************************************
    // DataSource
    // ********************************************************************

    /**
     * Pins and maps are read per request (each viewport of the map page), so an update keeps no
     * rows; it only drops the map queries cached by the table.
     */
    public void Update()
    {
        // The cached maps are cleared first, then the search or query hook runs, then the init
        // hook. In this class those last three steps do nothing.
        ClearTableData();
        if (mSearching)
            UpdateFromSearch();
        else
            UpdateFromQuery();
        InitTableData();
    }

    protected void UpdateFromQuery()
    {
        // The where-in list limits the pins when they are read.
    }

    protected void UpdateFromSearch()
    {
        // The search results limit the pins when they are read.
    }

    protected void ClearTableData()
    {
        ClearCachedMaps();
    }

    protected void InitTableData()
    {
        // No rows are kept.
    }

    private void ClearCachedMaps()
    {
        MapFilesTable mapFilesTable = GetMapFilesTable();
        if (mapFilesTable != null)
            mapFilesTable.ClearCachedResults();
    }
}
