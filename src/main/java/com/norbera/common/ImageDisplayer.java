/*
 * Runnable that sets one bitmap on one ImageView; it must run on the main thread because it
 * touches the view.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a received bitmap into its ImageView; run it on the main thread.
 */
public class ImageDisplayer implements Runnable {
    private final Bitmap bitmap;
    private final ImageView imageView;

    public ImageDisplayer(Bitmap bitmap, ImageView imageView) {
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    public Bitmap GetBitmap() {
        return bitmap;
    }

    public ImageView GetImageView() {
        return imageView;
    }

    @Override
    public void run() {
        // A missing bitmap or view leaves the view as it was instead of clearing it.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
