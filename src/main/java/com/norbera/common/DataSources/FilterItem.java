/*
 * Holds one selectable filter entry: an id, a title, icon resource ids and a kind from the Type
 * values, plus active, enabled and count state that callers change through toggle, enable and
 * disable.
 */
package com.norbera.common.DataSources;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class FilterItem {
    public enum Type {MENU, PRIMARY, SECONDARY, META};

    public final String mId;
    public final String mTitle;
    public int mDrawable;
    // -1 means no separate selected icon; only the five-argument constructor sets another value.
    public int mDrawableSel = -1;
    public final Type mType;

    public boolean mActive;
    public int mCount;
    public boolean bEnabled = true;

    public FilterItem(String id, String title, int drawable, Type type) {
        mId = id;
        mTitle = title;
        mDrawable = drawable;
        mType = type;
        // Both constructors start the count at -1 rather than 0.
        mCount = -1;
    }

    public FilterItem(String id, String title, int drawable, int drawableSel, Type type) {
        mId = id;
        mTitle = title;
        mDrawable = drawable;
        mDrawableSel = drawableSel;
        mType = type;
        mCount = -1;
    }

    public void toggle() {
        mActive = !mActive;
    }

    public void disable() {
        bEnabled = false;
    }

    public void enable() {
        bEnabled = true;
    }
}
