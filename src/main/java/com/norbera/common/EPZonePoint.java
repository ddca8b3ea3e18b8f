/*
 * Map point with a zone tag, using -1 in both coordinates to mean the point has not been located
 * yet.
 */
package com.norbera.common;

/**
 * A map point tagged with the zone it belongs to (or a marker such as "start", "goal",
 * "entrypoint", "exitpoint"). A new or cleared point is unset: its coordinates hold UNSET until a
 * lookup (for example the nearest walkable access point) fills them in.
 */
public class EPZonePoint extends EPPoint {
    public static final int UNSET = -1;

    public String zoneid = "";

    public EPZonePoint() {
        super(UNSET, UNSET);
    }

    public EPZonePoint(String zoneid, int x, int y) {
        super(x, y);
        this.zoneid = zoneid;
    }

    /**
     * A point counts as set when either coordinate differs from UNSET, so (-1, 5) counts as set.
     */
    public boolean IsSet() {
        return (x != UNSET) || (y != UNSET);
    }

    public void clear() {
        x = UNSET;
        y = UNSET;
        zoneid = "";
    }
}
