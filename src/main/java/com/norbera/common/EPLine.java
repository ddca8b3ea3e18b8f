/*
 * A plain mutable holder of four int coordinates. set assigns all four at once, so one instance
 * can be reused.
 */
package com.norbera.common;

/**
 * A straight segment from (x1,y1) to (x2,y2) in map coordinates. The zone edges PositionMgr
 * works with are axis-aligned, with x1 <= x2 and y1 <= y2.
 */
public class EPLine {
    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public EPLine() {
    }

    public void set(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
