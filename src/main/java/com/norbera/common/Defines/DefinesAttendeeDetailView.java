/*
 * Speaker-style detail view for attendees that supplies a monogram of the first and last name as
 * its background view and a 140 dp round, center-cropped icon image.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPImageViewRound;

public class DefinesAttendeeDetailView extends DefinesSpeakerDetailView
{
    protected static final int MONO_VIEW = 107;

    @Override
    protected View GetBackgroundView(Context context)
    {
        DefinesMonogramView mono = new DefinesMonogramView();
        mono.SetName(firstName, lastName);
        mono.SetLarge(true);
        View ret = mono.BuildView(context);
        // The fixed MONO_VIEW id allows the monogram to be looked up by id, and GONE keeps it out
        // of layout and invisible until its visibility is changed.
        ret.setId(MONO_VIEW);
        ret.setVisibility(View.GONE);
        mono.BuildViewFromTags(ret);
        return ret;
    }

    @Override
    protected ImageView CreateIconImage(Context context, String url)
    {
        int iconWidth = EPUtility.DP(140);
        int iconHeight = EPUtility.DP(140);
        // The icon is stored in the inherited iconIv field and the URL in this.url, not only
        // returned, so both stay reachable after the view is built.
        iconIv = new EPImageViewRound(context, iconWidth, null);
        iconIv.setMinimumWidth(iconWidth);
        iconIv.setMinimumHeight(iconHeight);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        iconIv.setLayoutParams(params);
        iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconIv.setBackgroundColor(Color.TRANSPARENT);
        iconIv.setAdjustViewBounds(false);

        // Load the icon image
        iconIv.loadImage(url);

        // Set the icon URL
        this.url = url;
        return iconIv;
    }
}
