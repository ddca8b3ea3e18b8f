/*
 * Base adapter for list rows that show a download icon plus small indicator icons. Each icon made
 * by CreateIconImage is recorded in urlMap under its image URL. AddMiniIcon appends a small bitmap
 * indicator to a row layout, and SetMiniIcon shows or hides it.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.View.EPImageView;

import java.util.HashMap;

public class DownloadViewAdapter extends ViewAdapter {

    private static final String TAG = "DownloadViewAdapter";

    protected DownloadLibrary imageLibrary;

    /**
     * Maps each URL to the last icon CreateIconImage made for it. A repeated URL replaces the
     * earlier view.
     */
    protected HashMap<String, ImageView> urlMap = new HashMap<String, ImageView>();

    /**
     * Fixed view ids for the child views of a row. CreateIconImage gives its icon ICON_IMG_VIEW.
     */
    protected final static int ICON_IMG_VIEW = 100,

    TITLE_VIEW = 101,
            SUB_VIEW = 102,
            ACCESSORY_VIEW = 103,
            MINI_LIKE_VIEW = 104,
            MINI_NOTE_VIEW = 105;

    /**
     * Builds a 100 x 70 dp icon that fits its image inside without cropping and registers it in
     * urlMap under url.
     */
    protected EPImageView CreateIconImage(Context ctx, String url) {
        int width = EPUtility.DP(100);
        int height = EPUtility.DP(70);

        EPImageView iconImage = new EPImageView(ctx, "default_expo", null);
        LayoutParams lp = new LayoutParams(width, height);
        iconImage.setLayoutParams(lp);
        iconImage.setScaleType(ScaleType.FIT_CENTER);
        iconImage.setBackgroundColor(Color.TRANSPARENT);
        iconImage.setId(ICON_IMG_VIEW);

        urlMap.put(url, iconImage);

        return iconImage;
    }

    /**
     * Appends an 18 dp square icon loaded from image to ll and tags it with tag. The 3 dp end
     * padding spaces it from the next icon.
     */
    public ImageView AddMiniIcon(Context ctx, LinearLayout ll, String image, String tag) {
        ImageView iv = new ImageView(ctx);
        iv.setTag(tag);
        int margin = EPUtility.DP(3);
        int size = EPUtility.DP(18);
        LayoutParams layoutParams = new LayoutParams(size, size);
        iv.setLayoutParams(layoutParams);
        iv.setScaleType(ScaleType.CENTER_INSIDE);
        iv.setBackgroundColor(Color.TRANSPARENT);
        iv.setPaddingRelative(0, 0, margin, 0);
        Bitmap bitmap = FilesUtil.getBitmap(image);
        iv.setImageBitmap(bitmap);

        ll.addView(iv);

        return iv;
    }

    /**
     * Uses INVISIBLE rather than GONE so the icon keeps its space and the other icons in the row
     * do not shift when it is hidden.
     */
    public void SetMiniIcon(ImageView iv, boolean show) {
        if (show)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
    }
}
