/*
 * Holds a map zone's id and its bounding rectangle, and turns the rectangle into its four edge
 * lines for geometry code. GetLines appends new EPLine objects to the caller's list in north,
 * east, south, west order. The single-edge getters instead fill a line the caller already owns.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * A walkable zone of a map: its id and its bounding rectangle in map coordinates.
 */
public class EPZone {
    public String zoneid = "";
    /**
     * All corners start at zero, so a fresh zone has a degenerate rectangle at the origin.
     */
    public EPRect rect = new EPRect();

    public EPZone() {
    }

    /**
     * Axis-aligned rectangle from (x1,y1) top-left to (x2,y2) bottom-right. The edges are given
     * with ordered end points (left to right, top to bottom).
     */
    public static class EPRect {
        public int x1;
        public int y1;
        public int x2;
        public int y2;

        public EPRect() {
        }

        /**
         * North and south run from x1 to x2; east and west run from y1 to y2. Example: for
         * (0,0)-(10,5) the east edge is (10,0)-(10,5).
         */
        public void GetNorthLine(EPLine line) {
            line.set(x1, y1, x2, y1);
        }

        public void GetEastLine(EPLine line) {
            line.set(x2, y1, x2, y2);
        }

        public void GetSouthLine(EPLine line) {
            line.set(x1, y2, x2, y2);
        }

        public void GetWestLine(EPLine line) {
            line.set(x1, y1, x1, y2);
        }

        /**
         * Adds the four edges in the order north, east, south, west.
         */
        public void GetLines(ArrayList<EPLine> lines) {
            EPLine north = new EPLine();
            GetNorthLine(north);
            lines.add(north);
            EPLine east = new EPLine();
            GetEastLine(east);
            lines.add(east);
            EPLine south = new EPLine();
            GetSouthLine(south);
            lines.add(south);
            EPLine west = new EPLine();
            GetWestLine(west);
            lines.add(west);
        }
    }
}
