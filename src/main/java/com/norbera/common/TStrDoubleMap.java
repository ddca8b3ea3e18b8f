/*
 * Adds a put that takes a primitive double and boxes it to Double, e.g. put("3:4", 2.5).
 */
package com.norbera.common;

import java.util.HashMap;

/**
 * Scores keyed by point key ("x:y"), used for the g and f scores of the route search.
 */
public class TStrDoubleMap extends HashMap<String, Double> {
    public Double put(String key, double value) {
        return super.put(key, Double.valueOf(value));
    }
}
