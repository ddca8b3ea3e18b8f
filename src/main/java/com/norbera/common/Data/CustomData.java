/*
 * Reads a custom-table row as media data, and GetDesc returns the page HTML.
 */
package com.norbera.common.Data;

/**
 * Row of the custom table (custom HTML pages such as "customhome"). It has the media columns; the
 * page HTML is the description. CustomTable may fill the description afterwards through
 * Set("description") when it reads a very long one in chunks.
 */
public class CustomData extends MediaData
{
    /**
     * The page HTML; never null, "" when the row has no description.
     */
    @Override
    public String GetDesc()
    {
        // The inherited desc field wins when it holds text; otherwise the description value in
        // tableMap is used, so a description Set afterwards is still returned.
        String d = desc;
        if (d == null || d.length() == 0)
            d = tableMap.get("description");
        return (d == null) ? "" : d;
    }
}
