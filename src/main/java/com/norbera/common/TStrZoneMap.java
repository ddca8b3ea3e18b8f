package com.norbera.common;

import java.util.HashMap;

/**
 * Zones keyed by zone id, e.g. the zones already examined by the route search.
 */
public class TStrZoneMap extends HashMap<String, EPZone> {
}
