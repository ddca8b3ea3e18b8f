/*
 * Plain data holder for one map pin; every field is public, the strings start as "" and the flags
 * as false, so a fresh instance holds no nulls.
 */
package com.norbera.common;

/**
 * One pin on a map: the item (tid) at a location with its text, its map position (x, y as
 * given by the maps table) and the user's marks on it.
 */
public class LocationInfo
{
    public String tid = "";
    public String title = "";
    public String subtitle = "";
    public String link = "";
    public String location = "";
    public String x = "";
    public String y = "";
    public boolean starred = false;
    public boolean note = false;
    public boolean scheduled = false;
    public boolean cme = false;
}
