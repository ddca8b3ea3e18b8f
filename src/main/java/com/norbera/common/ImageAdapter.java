/*
 * Supplies one fixed-size EPImageView per image name or URL for a Gallery, reusing recycled views
 * and reloading the image on every bind.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPImageView;

import java.util.ArrayList;

/**
 * Gallery adapter over a list of image names or URLs; each item view's id is its position.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> images;

    public ImageAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        // A null list becomes an empty one, so getCount is 0 instead of throwing.
        this.images = (images != null) ? images : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EPImageView iv;
        // Only a recycled EPImageView is reused; a new view gets fit-centre scaling, a transparent
        // background and a 200 by 150 dp cell.
        if (convertView instanceof EPImageView)
            iv = (EPImageView) convertView;
        else {
            iv = new EPImageView(context, null);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(Color.TRANSPARENT);
            iv.setLayoutParams(new Gallery.LayoutParams(EPUtility.DP(200), EPUtility.DP(150)));
        }
        // The id is set on every bind, so a recycled view takes its new position instead of
        // keeping the old one.
        iv.setId(position);
        iv.loadImage(images.get(position));
        return iv;
    }
}
