/*
 * Filter entry for a track that also carries an ARGB color looked up from the track code; with a
 * null code the color stays 0.
 */
package com.norbera.common.DataSources;

import android.graphics.Color;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

public class TrackFilterItem extends FilterItem
{
    private static final String TAG = "TrackFilterItem";

    // Element variables
    public int mColor = 0;

    public TrackFilterItem(String track, String code, FilterItem.Type type)
    {
        super(track, code, -1, type);

        // Set the track color
        if (code != null)
        {
            String colorHex = EPUtility.getTrackColor(code);
            try
            {
                mColor = Color.parseColor(colorHex);
            }
            catch (IllegalArgumentException e)
            {
                LogUtil.e(TAG, "IllegalArgumentException(parseColor): " + e.getLocalizedMessage());
                // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
                // the message is logged and opaque white is used instead of failing construction.
                mColor = 0xffffffff;
            }
        }
    }
}
