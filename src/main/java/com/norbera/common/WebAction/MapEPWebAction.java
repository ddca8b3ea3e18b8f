/*
 * Builds and drives an HTML map view inside an EPWebView and answers the page's map requests.
 * ReplaceInPage works out which map to show and how the page should start from this action's URN,
 * then fills the page template. The page's submissions come in through ActionSubmitDict, which
 * stores the URN and JSON in fields and posts mRunInUI to the UI thread. mRunInUI either reloads
 * the page or calls EPViewRedraw. EPViewRedraw queries LocationDataSource for pins and sends them
 * back as a JSON string through a JavaScript call.
 */
package com.norbera.common.WebAction;

import com.norbera.common.App;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.EPWebView;
import com.norbera.common.LocationDataSource;
import com.norbera.common.LocationInfo;
import com.norbera.common.LocationRegion;
import com.norbera.common.MapEPWebActivity;
import com.norbera.common.MapInfo;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MapEPWebAction extends MapIndexWebAction implements DownloadLibraryItem.DownloadLibraryHandler
{
    private final static String TAG = "MapEPWebAction";

	/**
	 * Taken from the view's user data in ReplaceInPage, or a fresh "agenda" source when the view
	 * carries none.
	 */
	protected LocationDataSource locationDataSource = null;
	protected String urn = null;
	protected String map_id = "";
	/**
	 * One-element array so that callees such as GetMapNameFromLocations can write the resolved map
	 * name back into it.
	 */
	protected String[] map_name = new String[1];
	private ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
    private String url;
    /**
     * Toast flags make each warning show once per run of the same condition; EPViewRedraw clears
     * them once the condition stops holding.
     */
    protected boolean bDidToastNoItems;
    protected boolean bDidToastZoomIn;
    /**
     * Last JSON from a resize redraw; EPViewReload replays it, and ReplaceInPage clears it when a
     * new page is built.
     */
    protected JSONObject jsonObj = null;
    /**
     * JSON from the most recent submit; mRunInUI reads it when it runs on the UI thread.
     */
    protected JSONObject threadJsonObj = null;

	MapEPWebAction(String error,  String url)
	{
		super(error, url);
        this.url = url;
	}

	@Override
	public String ReplaceInPage(EPWebView view, String url)
	{
		String results;

        this.jsonObj = null;

        String html = ReadHtml(view.activity, "ep_map_view.html");

		// pull up locationdatasource from webview
		if (  view.GetUserData() instanceof LocationDataSource )
		{
			locationDataSource = (LocationDataSource) view.GetUserData();
		}
		else
		{
            locationDataSource = new LocationDataSource("agenda", false);
        }

		epWebView = view;
		map_name[0] = view.opt;

        String showIndex = "";
        // The index icon is offered only in the showIndex case, and only when more than one map
        // file exists.
        if (    error == "showIndex" )
        {
            // get a list of what maps we have available -- if more than one, then render the index icon
            ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
            locationDataSource.GetMapFiles(mapInfoList, null);

            if (    mapInfoList.size() > 1 )
            {
                showIndex = "<div id='mapIndex' onClick='BackToIndex()'></div>";
            }
        }

        String init_action = "";
        String init_urn = "";
		String pin_location = "";

		String[] type = new String[1];
        String[] activity = new String[1];
        ArrayList<String> search_rows = new ArrayList<String>();
        // the URN is taken from the action's own url, not from the page argument
        if (    EPUtility.ParseURNForTypeAndActivity(this.url, activity, type, search_rows) )
        {
            // For "map" and "mapid", the first search row is resolved as a map id or name; only
            // "mapid" also sets the activity title, which requires the activity to be a
            // MapEPWebActivity.
            if (    type[0].equals("map") || type[0].equals("mapid") )
			{
                FetchMapNameFromId(search_rows.get(0));
                
                if (    type[0].equals("mapid") )
                {
                    MapEPWebActivity mapActivity = (MapEPWebActivity) epWebView.activity;
                    mapActivity.SetTitle(map_name[0]);
                }

                init_action = "resize";
                init_urn = "urn:norbera:all:webview:action:map_resize";
            }
			else if ( type[0].equals( "location" ) || type[0].contains( "location" ))
			{
				// build list of pin locations as an argument INITACTION:pin:location name 1|location name 2|...

				if ( locationDataSource.GetMapNameFromLocations( search_rows, map_name ))
				{
					// GetMapNameFromLocations succeeded and filled map_name[0], so the page opens
					// with the named locations pinned and no index icon.
					init_action = "pindrop";
					init_urn = "urn:norbera:all:webview:action:map_pindrop";
                    showIndex = "";

                    // catenate search_rows
                    for ( int i = 0; i < search_rows.size(); i++ )
                    {
                        if ( i > 0 )
                        {
                            pin_location += "|";
                        }
                        pin_location += search_rows.get(i);
                    }
				}
				else
				{
					// We will do nothing here ( except tell the user no can do ) ...
                    epWebView.DisplayToast(EPLocal.getString(246));
				}
			}
            else if (type[0].length() > 0)
			{
                // Any other non-empty type resolves the map from view.opt, which was stored in
                // map_name[0] above.
                FetchMapNameFromId(map_name[0]);

                init_action = "resize";
                init_urn = "urn:norbera:all:webview:action:map_resize";
            }
        }

        if (map_name[0].length() > 0)
		{
			// Refills the inherited mapInfoList with the files for this map name; the page is
			// built only when exactly one file matches, and every other case returns "".
			mapInfoList.clear();
			if (locationDataSource.GetMapFiles(mapInfoList, map_name[0]))
			{
				if (mapInfoList.size() == 1)
				{
                    // Runs before mapInfoList.get(0).path is read into ##MAP_SOURCE##.
                    DownloadAndUpdatePath(mapInfoList);

                    List<String> keys = new ArrayList<String>();
                    List<String> vals = new ArrayList<String>();

                    String root_path = App.data().getDefine("ROOT_DOMAIN");
                    keys.add("##TITLE##"); vals.add(map_name[0]);
                    keys.add("##EP_USERPROFILE_POWERED_BY##"); vals.add(App.data().getDefine("EP_USERPROFILE_POWERED_BY"));
                    keys.add("##JQUERY_PATH##"); vals.add("file:///android_asset/jquery/");
                    keys.add("##JQUERY_SCRIPTBLOCK##"); vals.add("<script src=\"file:///android_asset/jquery/jquery-3.6.1.min.js\"></script>");
                    keys.add("##IMAGES_PATH##"); vals.add("file:///android_asset/images/");
                    keys.add("##WWW_PATH##"); vals.add("file:///android_asset/html/");
                    keys.add("##ROOT_DOMAIN##"); vals.add(root_path);
                    keys.add("##MAP_SOURCE##"); vals.add(mapInfoList.get(0).path);
                    keys.add("##INIT_ACTION##"); vals.add(init_action);
                    keys.add("##INIT_URN##"); vals.add(init_urn);
                    keys.add("##INDEX_ICON##"); vals.add(showIndex);
                    keys.add("##SHOULDSTARTLOAD##"); vals.add("false");
                    keys.add("##PIN_LOC##"); vals.add(pin_location);
                    keys.add("##TRANSFORM_CSS##"); vals.add("-webkit-transform: translate(0,0,0);transform: translate(0,0,0);" + "- android:hardwareAccelerated='true';");
                    keys.add("##IS_NATIVE##"); vals.add("true");
                    keys.add("##933_JQUERY_PATH##"); vals.add("file:///android_asset/common/jquery/");
                    keys.add("##933_JQUERY_FILEPATH##"); vals.add("file:///android_asset/common/jquery/jquery-3.6.1.min.js");
                    keys.add("##933_COMMON_PATH##"); vals.add("file:///android_asset/common/");

                    // replaceEach substitutes all placeholders in a single pass, so text inserted
                    // for one key is not scanned again for other keys.
                    results = StringUtils.replaceEach(html, keys.toArray(new String[0]), vals.toArray(new String[0]));

                    return results;
                }
            }
        }

        return "";
	}
	
	/**
	 * Tries the argument as an id first. If the lookup returns an empty name, the argument is kept
	 * as the map name and map_id is cleared. For example, an id that resolves to "Hall A" keeps
	 * map_id; the string "Hall A" itself resolves to nothing, so it becomes the name with map_id
	 * "".
	 */
	protected void FetchMapNameFromId( String setting )
	{
		// map locations is stored as map_location_id - either a raw id or a map_location_id or map id
        // it could also be given as a name, so lets sort this out
		map_id = setting;
		map_name[0] = locationDataSource.GetMapNameFromId(map_id);

		if (    map_name[0].length() == 0 )
		{
			map_name[0] = setting;
			map_id = "";
		}
	}
	
	/**
	 * Runs off the UI thread, so the request is only recorded here and handled in mRunInUI; it
	 * always returns false. A missing "urn" leaves urn null, and mRunInUI then does nothing.
	 */
	@Override
	public boolean ActionSubmitDict(JSONObject json, EPWebView view)
	{
		epWebView = view;
        threadJsonObj = json;
        urn = null;

		try {
        	urn = json.getString("urn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        view.activity.runOnUiThread(mRunInUI);

		return false;
	}


    @Override
    public void EPViewReload()
    {
        // Does nothing until at least one resize redraw has stored its JSON.
        if (    jsonObj != null )
        {
            EPViewRedraw("resize", jsonObj, epWebView);
        }
    }

    /**
     * Answers one page request. "resize" lists the pins inside the visible region, "click" looks
     * up at most one location at the clicked region, and "pindrop" looks up named rooms. Each
     * branch fills locationInfoList, which is cleared first, and the result is always sent back
     * through SendData, even when empty.
     */
    public void EPViewRedraw(String action, JSONObject threadJsonObj, EPWebView view)
    {
        // Reads the view's userData directly and casts it; it does not fall back as ReplaceInPage
        // does.
        LocationDataSource locationDataSource = (LocationDataSource) view.userData;
        String mapName = null;

		try {
            mapName = threadJsonObj.getString("mapName");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // initial setup on the map view -- check how many locations we've got assigned to it and ...
        if ( locationDataSource.GetNumLocationsFromMapName(mapName) > 0  )
        {
            // The informational overlay is launched only the first time a map with assigned
            // locations is shown.
            SettingsHelper.launchUrnFirstTimeOnly( view.activity, "MapEPWebActionInformationalOverlay", "urn:norbera:all:overlay:transparent:image=ol_map" );
        }

        String[] jsonStr = new String[1];
        ArrayList<String> mapNames = new ArrayList<String>();

        locationInfoList.clear();

		// we need to get a list of pinsInBounds

		if (action.equals("resize"))
        {
            int x = 0;
            int y = 0;
            int cx = 0;
            int cy = 0;

			// parse out this pinsInBounds dictionary -- on a parse error the remaining values stay 0
			try {
				x = threadJsonObj.getJSONObject("region").getInt("minX");
                y = threadJsonObj.getJSONObject("region").getInt("minY");
                cx = threadJsonObj.getJSONObject("region").getInt("xLen");
                cy = threadJsonObj.getJSONObject("region").getInt("yLen");

                // we get crazy minx miny values at startup - set these to 0 so we don't get empty regions
                if (    x < -100000 )
                {
                    x = 0;
                }
                if (    y < -100000 )
                {
                    y = 0;
                }

                // we get crazy x,y len values during startup -- reset these to be large
                if ( cx == 0 || cy == 0 )
                {
                    cx = 5000;
                    cy = 5000;
                }

                // Reached only if all four region values parsed; otherwise mapNames stays empty
                // for GetViewablePins.
                mapNames.add(mapName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

            locationDataSource.GetViewablePins(new LocationRegion(x, y, cx, cy), mapNames, locationInfoList);

            // Stored so that EPViewReload can repeat this same resize.
            jsonObj = threadJsonObj;
            
            // Alert if there are no results
            if (    locationInfoList.size() == 0 )
            {
                if (    !bDidToastNoItems && locationDataSource.ShouldShowEmptyToast() )
                {
                    epWebView.DisplayToast( EPLocal.getString(235) );
                    bDidToastNoItems = true;
                }
            }
            else
            {
                bDidToastNoItems = false;
            }
            
            // Alert if there are more than 30 results
            if (    locationInfoList.size() > 30 )
            {
                if (    !bDidToastZoomIn )
                {
                    epWebView.DisplayToast( "Zoom in to see more results" );
                    bDidToastZoomIn = true;
                }
            }
            else
            {
                bDidToastZoomIn = false;
            }
        }
        else if (action.equals("click"))
        {
            int x = 0;
            int y = 0;
            int cx = 0;
            int cy = 0;

            // parse out this pinsInBounds dictionary -- on a parse error the remaining values stay 0
            try {
                x = threadJsonObj.getJSONObject("region").getInt("minX");
                y = threadJsonObj.getJSONObject("region").getInt("minY");
                cx = threadJsonObj.getJSONObject("region").getInt("xLen");
                cy = threadJsonObj.getJSONObject("region").getInt("yLen");
                mapName = threadJsonObj.getString("mapName");
                mapNames.add(threadJsonObj.getString("mapName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LocationRegion region = new LocationRegion(x, y, cx, cy);
            LocationInfo info = new LocationInfo();
            if ( locationDataSource.GetLocationInfo(region, mapName, info) )
            {
                locationInfoList.add(info);
            }
        }
        else if (action.equals("pindrop"))
        {
            try {
                String pinLoc = threadJsonObj.getString("pinLoc");
                // The pipe is escaped because split takes a regex; "Room A|Room B" gives two
                // lookups.
                String[] strArray = pinLoc.split("\\|");
                for ( int i = 0; i < strArray.length; i++ )
                {
                    LocationInfo info = new LocationInfo();
                    if ( locationDataSource.GetLocationInfoForRoomName( strArray[i], info ) )
                    {
                        // Rooms without both coordinates cannot be placed on the map, so they are
                        // dropped.
                        if (    info.x != null && info.x.length() > 0 && info.y != null && info.y.length() > 0 )
                        {
                            locationInfoList.add(info);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		ParseListIntoJSON( action, locationInfoList, jsonStr );
        // The JSON is embedded in a single-quoted JavaScript string, which is why
        // ParseListIntoJSON escapes quotes and newlines.
        view.loadUrl( "javascript: SendData('" + jsonStr[0] + "')" );
    }
	
	final Runnable mRunInUI = new Runnable()
    {
		@Override
		public void run()
		{
			if (urn != null) {
				// The page link reloads this action's URL with the showIndex marker and the page's
				// map_image. The other URNs redraw the view with the matching action.
				if (urn.equals("urn:norbera:all:webview:link:ep_map_view.html")) {
					String str = null;
					try {
						str = threadJsonObj.getString("map_image");
					} catch (JSONException e) {
						LogUtil.e("EPWebActionHandler", "JSONException: " + e.getLocalizedMessage());
					}

					epWebView.LoadURN(url, "showIndex", str);
				} else if (urn.equals("urn:norbera:all:webview:action:map_click")) {
					if (    threadJsonObj != null )
					{
						MapEPWebAction.this.EPViewRedraw("click", threadJsonObj, epWebView);
					}
				} else if (urn.equals("urn:norbera:all:webview:action:map_resize")) {
					if (    threadJsonObj != null )
					{
						MapEPWebAction.this.EPViewRedraw("resize", threadJsonObj, epWebView);
					}
				} else if (urn.equals("urn:norbera:all:webview:action:map_pindrop")) {
					if (    threadJsonObj != null )
					{
						MapEPWebAction.this.EPViewRedraw("pindrop", threadJsonObj, epWebView);
					}
				}
			}
		}
	};

	/**
	 * Writes the JSON text into jsonStr[0] and always returns false. Items are keyed by list
	 * index, and the flags are sent as strings. For example, a click with one starred item gives
	 * {"click": {"0":{"title":"...",...,"starred":"true",...}}}, and an empty list gives {"click":
	 * {}}.
	 */
	private boolean ParseListIntoJSON( final String action, final ArrayList<LocationInfo> aList, String[] jsonStr )
	{
		jsonStr[0] = "{\"" + action + "\": {";
		for ( int i = 0; i < aList.size(); i++ )
		{
            String starred = "false";
			if (    aList.get(i).starred )
			{
				starred = "true";
			}
			String noted = "false";
			if (    aList.get(i).note )
			{
				noted = "true";
			}
			String scheduled = "false";
			if (    aList.get(i).scheduled )
			{
				scheduled = "true";
			}
			String cme = "false";
			if (    aList.get(i).cme )
			{
				cme = "true";
			}

			if ( i != 0 )
			{
				jsonStr[0] += ",";
			}
			jsonStr[0] += "\"" + i + "\":{";

			jsonStr[0] += "\"title\":\"" + aList.get(i).title + "\",";
			jsonStr[0] += "\"subtitle\":\"" + aList.get(i).subtitle + "\",";
			jsonStr[0] += "\"link\":\"" + aList.get(i).link + "\",";
			jsonStr[0] += "\"location\":\"" + aList.get(i).location + "\",";
			jsonStr[0] += "\"x\":\"" + aList.get(i).x + "\",";
			jsonStr[0] += "\"y\":\"" + aList.get(i).y + "\",";
			jsonStr[0] += "\"id\":\"" + aList.get(i).tid + "\",";
			jsonStr[0] += "\"starred\":\"" + starred + "\",";
			jsonStr[0] += "\"noted\":\"" + noted + "\",";
			jsonStr[0] += "\"scheduled\":\"" + scheduled + "\",";
			jsonStr[0] += "\"cme\":\"" + cme + "\"}";
		}
		jsonStr[0] += "}}";

		// A single quote would end the JavaScript string literal, and a raw newline is not allowed
		// inside one.
		jsonStr[0] = jsonStr[0].replace("'", "\\'");
        jsonStr[0] = jsonStr[0].replace("\n", " ");

		return false;
	}

    /**
     * Reloads the map page only when mapName is among the known map files, after their paths have
     * been refreshed.
     */
    @Override
    protected void ReloadImage( String mapName )
    {
        LocationDataSource locationDataSource = (LocationDataSource) epWebView.GetUserData();

        ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
        locationDataSource.GetMapFiles(mapInfoList, null);

        DownloadAndUpdatePath(mapInfoList);

        for (int i = 0; i < mapInfoList.size(); i++) {
            if (mapInfoList.get(i).mapname.equals(mapName)) {
                epWebView.LoadPage("", "urn:norbera:all:webview:link:ep_map_view.html", "", mapName);
                break;
            }
        }
    }

    /**
     * Stops at the first entry whose path matches the downloaded path, and reloads only if that
     * entry is the map currently shown.
     */
    @Override
    public void DownloadLibraryUpdate(String path)
    {
        for ( int i = 0; i < mapInfoList.size(); i++ )
        {
            if ( mapInfoList.get(i).path.equals(path) )
            {
                if ( mapInfoList.get(i).mapname.equals( map_name[0] ) )
                {
                    ReloadImage(mapInfoList.get(i).mapname);
                }
                break;
            }
        }
    }
}
