/*
 * Produces the placeholder keys and values that fill a map template page. The result is either a
 * single map view, with its source, pins and optional directions banner, or an index of map tiles
 * and venue tiles with inline thumbnail CSS. HashCodeReplace chooses between the two from the
 * venue id and the number of map files, filling mapInfoList and venueInfoList from the location
 * data source. Keys and values are appended in matching pairs, so entry i of keys is replaced by
 * entry i of values.
 */
package com.norbera.common;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class MapIndexEPWebView2Handler extends MapsEPWebView2Handler
{
    String map_id = "";
	String table;
	BaseEPWebView2Interface listener;
	/**
	 * Empty means the full index; a non-empty id limits the index to that venue's entries.
	 */
	private String venueId = "";

	protected LocationDataSource locationDataSource = null;
	
	/**
	 * mapInfoList is cleared before each refill, and DoMapIndexReplacements may replace it with a
	 * venue's own maps list.
	 */
	protected ArrayList<MapInfo> mapInfoList = new ArrayList<MapInfo>();
	protected ArrayList<VenueInfo> venueInfoList = new ArrayList<VenueInfo>();
	HashMap<String, String> hashcodes = new HashMap<String, String>();
    String urn;

	public MapIndexEPWebView2Handler()
	{}
	
    public MapIndexEPWebView2Handler(String templateName, BaseEPWebView2Interface listener, InterfaceMgr interfaceMgr, String urn, LocationDataSource locationDataSource, String venueId) 
    {
    	super(templateName, listener, interfaceMgr, urn, locationDataSource);
    	
    	this.urn = urn;
    	this.locationDataSource = locationDataSource;
    	this.venueId = venueId;
    }
    
    public boolean HashCodeReplace(HashMap<String, String> hashcodes, ArrayList<String>keys, ArrayList<String> values)
    {
		// Without a venue id, a single map file produces a map view instead of an index. With
		// several map files, the list is replaced by the maps that belong to no venue, and venues
		// are then listed separately. With a venue id, mapInfoList is used as it already stands.
		if(venueId.length() <=0)
		{
			locationDataSource.GetMapFiles(mapInfoList, null);
			
			DownloadAndUpdatePath(mapInfoList);
			
	        if(mapInfoList.size() == 1)
	        {
				DoMapViewReplacements(keys, values);
				return(true);
	        }
	        
	        mapInfoList.clear();
	        locationDataSource.GetNonVenueMapInfoByTable(mapInfoList);
	        DownloadAndUpdatePath(mapInfoList);		        
		}
		
		DoMapIndexReplacements(keys, values);
		return(true);
    }
    
    /**
     * Resolves a map name from the urn. The view placeholders are added only if that name yields
     * exactly one map file; otherwise keys and values are left unchanged.
     */
    private void DoMapViewReplacements(ArrayList<String> keys, ArrayList<String> values)
    {
		String routingBanner = "";
        String pinLocations = "";
    	
		template_name = "map_view";
		
    	String errorCode[] = new String[1];
    	String type[] = new String[1];
    	String map_name_substitute[] = new String[1];
    	ArrayList<String> venueIdArg = new ArrayList<String>();

    	map_name_substitute[0] = "";
		String pinTid = "";		
		String map_init_action = "";

    	// map and mapid types take the first argument as the map and resize to it. Location types
    	// drop pins. Any other non-empty type also resizes, leaving the name to
    	// FetchMapNameFromId.
    	if(EPUtility.ParseURNForTypeAndActivity(urn, errorCode, type, venueIdArg))
    	{
    		if(type[0].equals("map") || type[0].equals("mapid"))
    		{
    			map_name_substitute[0] = venueIdArg.get(0);
    			FetchMapNameFromId(map_name_substitute);
    			map_init_action = "resize";
    		}
    		else if(type[0].contains("location"))
    		{
    			if(locationDataSource.GetMapNameFromLocations(venueIdArg, map_name_substitute))
    			{
    				map_init_action = "pindrop";
	                // Pin locations are joined with a bar; for example arguments A and B give A|B.
	                for(int i=0; i<venueIdArg.size(); i++)
	                {             	 
	                          if(i>0)
	                             pinLocations += "|";
	                          
	                          pinLocations += venueIdArg.get(i);
	                 }
    			}
    		}
    		else
    		{
    			if(type[0].length() > 0)
    			{
    				FetchMapNameFromId(map_name_substitute);
    				map_init_action = "resize";
    			}
    		}
    	}

        if(map_name_substitute[0] != null && map_name_substitute[0].length() > 0)
        {
              mapInfoList.clear();
              if(locationDataSource.GetMapFiles(mapInfoList, map_name_substitute[0]))
              {
	              if(mapInfoList.size() == 1)
	              {
		  				DownloadAndUpdatePath(mapInfoList);

		  			    // A directions banner is built only when the map belongs to a venue whose
		  			    // address is non-empty. The address is URL encoded into the directions
		  			    // link.
		  			    if(!mapInfoList.get(0).venueid.isEmpty())
		  		    	{
		  		    		String tab = mapInfoList.get(0).venueid;
		  		    		locationDataSource.GetVenueInfoByTable(venueInfoList, tab);

		  		    		if(venueInfoList.size() > 0)
		  		    		{
		  		    		    String address = venueInfoList.get(0).address;

		  		    		    if(!address.isEmpty())
		  		    		    {
		  		    		    	final String directions = "https://www.google.com/maps/dir/?api=1&destination=";
			  		    		    String d = directions + EPUtility.URLEncodeStr(address);
			  		    		    String n = venueInfoList.get(0).name;
			  		    		    String imageUrl = "file:///android_asset/images/ep_directions_w.png";
			  		    		    routingBanner = locationDataSource.GetNavBannerHTML(d, imageUrl, n, true);
		  		    		    }
		  		    		}
		  				   	}

		              
	              		App.data().getDefine("ROOT_DOMAIN");
	                   
	                    String map_source;
	                    if(mapInfoList.get(0).path.indexOf("event_images") == 0)
	                    	map_source = "file:///android_asset/" + mapInfoList.get(0).path;
	                    else if(mapInfoList.get(0).path.startsWith("http"))
	                    	map_source = mapInfoList.get(0).path;
	                    else
	                    	map_source = "file://" + mapInfoList.get(0).path;
		              	                    
		                String mapValidForRouting = GetMapValidForRouting(mapInfoList.get(0).mapfile);
		                
						keys.add("##TITLE##");
						values.add(map_name_substitute[0]);
					          
	                    keys.add("##MAP_SOURCE##");
	                    values.add(map_source);
	                    
	                    keys.add("##MAPPATH##");
	                    values.add(mapInfoList.get(0).mapfile);
	                    
	                    keys.add("##MAP_FILE##");
	                    values.add(mapInfoList.get(0).mapname);

	                    keys.add("##INIT_ACTION##");
	                    values.add(map_init_action);
	                    
	                    keys.add("##INDEX_ICON##");
	                    values.add("");
	                    
	                    keys.add("##PLATFORM##");
	                    values.add("Android");

	                    keys.add("##TRANSFORM_CSS##");
	                    values.add("-webkit-transform: translate(0,0,0);transform: translate(0,0,0);- android:hardwareAccelerated='true';");
	                    
	                    keys.add("##IS_NATIVE##");
	                    values.add("true");

	                    keys.add("##TABLE##");
	                    values.add("");
	                    
	                    keys.add("##PIN_TID##");
	                    values.add(pinTid);
	                    
	                    keys.add("##PIN_LOCATIONS##");
	                    values.add(pinLocations);
	                    
	                    keys.add("##ROUTING_BANNER##");
	                    values.add(routingBanner);
		        		
	                    keys.add("##MAP_VALID_FOR_ROUTING##");
	                    values.add(mapValidForRouting);

	                    // The interface manager appends its own pairs after these.
	                    interfaceMgr.GetReplacementStrings(keys, values);
	              }
              }
        }	
    }
    
    private void DoMapIndexReplacements(ArrayList<String> keys, ArrayList<String> values)
    {
    	int venueCount;
    	int count = 0;
    	String css_str = "";
    	String map_index_body = "";
    	final String directions = "https://www.google.com/maps/dir/?api=1&destination=";
    	String directionsUrl = directions;
    	String address;
    	String name;
    
	    // The venues for venueId are loaded fresh on each call.
	    venueInfoList.clear();
	    locationDataSource.GetVenueInfoByTable(venueInfoList, venueId);
    
	    // When no maps were gathered and exactly one venue matched, that venue's maps become the
	    // tiles and its address and name feed the banner. The venue list is then cleared so the
	    // same venue is not shown again as a venue tile.
	    if(mapInfoList.size() == 0 && venueInfoList.size() == 1)
	    {
        
	      mapInfoList.clear();
	      // After this assignment mapInfoList refers to the venue's own maps list, not a copy.
	      DownloadAndUpdatePath(mapInfoList = venueInfoList.get(0).maps);
			address = venueInfoList.get(0).address;
			directionsUrl = directions + EPUtility.URLEncodeStr(address);
          	name = venueInfoList.get(0).name;
     	    venueInfoList.clear();
	    }
	    else
	    {
			address = "";
			name = "";
	    }
      
	    if(mapInfoList.size() > 0)
	    {
        	// The banner needs both an address and a venue id.
        	if(!address.isEmpty() && !venueId.isEmpty())
        	{
        		String imageUrl = "file:///android_asset/images/ep_directions_w.png";
        		map_index_body += locationDataSource.GetNavBannerHTML(directionsUrl, imageUrl, name, true);
        	}

	        // count numbers each tile so that the CSS selector #mapN_image matches the div with
	        // that id. It keeps running through the venue loop so ids stay unique: two maps use
	        // map0 and map1, and the next venue tile starts at map2.
	        for (count = 0; count < mapInfoList.size(); count++)
	        {
        		css_str += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s'),url('circle-loading-animation.gif');}\n", count, mapInfoList.get(count).thumbnail);
        		map_index_body += String.format("<div id=\"map%d\" class=\"map_container\" onClick=\"javascript: epMap.IndexMapClick('', '%s');\"> <div id=\"map%d_image\" class=\"map\"></div> <div class=\"desc\">%s</div> </div>\n", count, mapInfoList.get(count).mapid, count, mapInfoList.get(count).mapname);

	        }
	    }
	    else
	    	count = 0;

	    //	   venues

    	for(int venue_count=0; venue_count<venueInfoList.size(); venue_count++)
    	{
    		String badge;
    		// Venues with an address get a routing badge.
    		if(venueInfoList.get(venue_count).address.isEmpty())
    			badge = "";
    		else
    			badge = "<img class=\"route_badge\" src=\"file:///android_asset/images/ep_directions_sel.png\" alt=\"Google Routing Available\">";

    		// A venue with one map becomes a single map tile that opens that map. A venue with
    		// several maps becomes a grouped tile that opens the venue. A venue with no maps is
    		// left out.
    		if(venueInfoList.get(venue_count).maps.size() == 1)
    		{
    			MapInfo mapInfo = venueInfoList.get(venue_count).maps.get(0);
          	    css_str += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s'),url('circle-loading-animation.gif');}\n", count, mapInfo.thumbnail);
          	    map_index_body += String.format("<div id=\"map%d\" class=\"map_container\" onClick=\"javascript: epMap.IndexMapClick('', '%s');\"> %s<div id=\"map%d_image\" class=\"map\"></div> <div class=\"desc\">%s</div> </div>\n", count, mapInfo.mapid, badge, count, venueInfoList.get(venue_count).name);
          	    count++;
    		}
    		else
    		{
    			if(venueInfoList.get(venue_count).maps.size() > 1)
    			{
    				map_index_body += "<div class=\"map_container\" ";
    				map_index_body += String.format("onClick=\"javascript: epMap.IndexVenueClick('', '%s');\">", venueInfoList.get(venue_count).venueid);
    				map_index_body += "<div class=\"map\">" + badge + "\n";

    				ArrayList<MapInfo> maps = venueInfoList.get(venue_count).maps;
    				venueCount = maps.size();
    				DownloadAndUpdatePath(maps);
    				for(int i=0; i<venueCount; i++)
    				{
    					// When a venue has more than four maps, three thumbnails are drawn
    					// followed by a +N count: six maps give three thumbnails and +3, while
    					// four maps show all four thumbnails.
    					if((i == 3) && venueCount > 4)
    					{
    						venueCount -= 3;
    						map_index_body += "<div class=\"venue_map_container\"><div class=\"map venue_map\" style=\"border:none; box-shadow:none; align-items:center; justify-content:space-around; display:flex; font-size:18px;\">";
    						map_index_body += "+" + venueCount + "</div></div>";
    						break;
    					}

    					css_str += String.format("#map%d_image{background-image:url('data:image/jpg;base64,%s');}\n", count, maps.get(i).thumbnail);
    					map_index_body += String.format("<div id=\"map%d\" class=\"venue_map_container\" > <div id=\"map%d_image\" class=\"venue_map map\"></div></div>\n", count, count);
    					count++;
    				}
    				map_index_body += "</div>\n";
    				map_index_body += "<div class=\"desc\">" + venueInfoList.get(venue_count).name + "</div>\n";
    				map_index_body += "</div>\n";	    				
    			}
    		}
    	}

	    // The venue name becomes the title only while venues remain in the list. After the
	    // single-venue case above clears the list, no title key is added.
	    if(venueId.length() > 0 && venueInfoList.size() > 0)
	    {
			keys.add("##TITLE##");
			values.add(venueInfoList.get(0).name);
	    }
    	    	
    	keys.add("##MAP_INDEX_CSS##");
    	values.add(css_str);
    
    	keys.add("##MAP_INDEX_BODY##");
    	values.add(map_index_body);
    	
    	keys.add("##TRANSFORM_CSS##");
    	values.add("transform: translate3d(0,0,0);-webkit-transform: translate3d(0,0,0);");
    }
}
