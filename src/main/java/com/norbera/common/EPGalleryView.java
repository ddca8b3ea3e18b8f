/*
 * Shows images not currently selected at 60 percent opacity, so the selected one stands out in the
 * Gallery strip.
 */
package com.norbera.common;

import android.content.Context;
import android.widget.Gallery;

/**
 * The horizontally scrolling image strip of DefinesGalleryView.
 */
@SuppressWarnings("deprecation")
public class EPGalleryView extends Gallery {

    public EPGalleryView(Context context) {
        super(context);
        setUnselectedAlpha(0.6f);
    }
}
