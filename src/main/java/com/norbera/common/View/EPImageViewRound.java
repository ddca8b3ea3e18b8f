/*
 * Draws the normal EPImageView picture through a circular clip path, rebuilt on every onDraw, with
 * CENTER_CROP so the picture fills the circle.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

/**
 * An EPImageView clipped to a circle of the given diameter (pixels).
 */
public class EPImageViewRound extends EPImageView {
    /**
     * Diameter in pixels; it is also the minimum width and height, and the drawing size before
     * layout gives the view a size.
     */
    private final int size;
    private final Path clip = new Path();

    public EPImageViewRound(Context context, int size, Interface iface) {
        super(context, iface);
        this.size = size;
        setScaleType(ScaleType.CENTER_CROP);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    public int GetSize() {
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() > 0 ? getWidth() : size;
        float h = getHeight() > 0 ? getHeight() : size;
        // The circle fits the shorter side: a 100×60 view gets radius 30, centred at (50, 30).
        float radius = Math.min(w, h) / 2f;
        clip.reset();
        clip.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
        // save and restore limit the clip to this draw, so later drawing on the canvas is not
        // clipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
