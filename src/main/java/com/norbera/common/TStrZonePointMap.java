package com.norbera.common;

import java.util.HashMap;

/**
 * Zone points keyed by point key ("x:y"), used for the open, closed and came-from sets of the
 * route search.
 */
public class TStrZonePointMap extends HashMap<String, EPZonePoint> {
}
