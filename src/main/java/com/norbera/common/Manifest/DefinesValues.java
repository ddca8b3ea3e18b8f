/*
 * Keeps two parallel lists, names and values, so index i in one always matches index i in the
 * other. Add stores a null value as "", and a repeated name is kept as a separate entry.
 */
package com.norbera.common.Manifest;

import java.util.ArrayList;

/**
 * The name/value pairs of a defines file, in file order.
 */
public class DefinesValues {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();

    void Add(String name, String value) {
        names.add(name);
        values.add(value != null ? value : "");
    }

    void Clear() {
        names.clear();
        values.clear();
    }

    public int getNumValuesItems() {
        return names.size();
    }

    public String getValuesName(int i) {
        return names.get(i);
    }

    public String getValuesValue(int i) {
        return values.get(i);
    }
}
