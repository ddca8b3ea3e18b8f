/*
 * Plain data holder with public mutable fields; every field starts as "", so a MapInfo that was
 * never filled in holds no nulls.
 */
package com.norbera.common;

/**
 * One map file: its id and name, the file name (mapfile), the path it is shown from (a local
 * file, an asset path under event_images or an http URL), the base64 thumbnail and the venue it
 * belongs to ("" when none).
 */
public class MapInfo
{
    public String mapid = "";
    public String mapname = "";
    public String mapfile = "";
    public String path = "";
    public String thumbnail = "";
    public String venueid = "";
}
