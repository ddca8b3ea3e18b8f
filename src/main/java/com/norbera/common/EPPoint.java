/*
 * Holds a map pixel position with a public x and y that callers read and write directly.
 */
package com.norbera.common;

/**
 * An integer point in map coordinates (pixels of the map image), as used by PositionMgr.
 */
public class EPPoint {
    public int x;
    public int y;

    public EPPoint() {
        this.x = 0;
        this.y = 0;
    }

    public EPPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
