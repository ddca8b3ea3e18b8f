/*
 * Plain mutable rectangle holder; the constructor only stores its four values and checks nothing,
 * so zero or negative lengths pass through unchanged.
 */
package com.norbera.common;

/**
 * A rectangle on a map in map coordinates: from (x, y), xLen wide and yLen high. Bounds are
 * inclusive, so x=10 with xLen=5 covers 10 to 15.
 */
public class LocationRegion
{
    public int x;
    public int y;
    public int xLen;
    public int yLen;

    public LocationRegion(int x, int y, int xLen, int yLen)
    {
        this.x = x;
        this.y = y;
        this.xLen = xLen;
        this.yLen = yLen;
    }
}
