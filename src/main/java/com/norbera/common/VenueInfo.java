/*
 * Plain data holder for a venue: its fields start empty rather than null, and maps starts as an
 * empty list ready to add to.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * One venue with its address and the maps in it.
 */
public class VenueInfo
{
    public String venueid = "";
    public String name = "";
    public String address = "";
    public ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
}
