/*
 * Draws a blue viewfinder frame in which only the four corners of a rectangle remain, placed from
 * the view's current size. onSizeChanged stores the width and height that onDraw then uses to
 * position the rectangle.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

public class ImageFindView extends View {
    Paint paint = new Paint();
    private int w;
    private int h;
    public ImageFindView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas c)
    {
        // Worked example at 1080 by 1920 px: left 308, top 1200 - 385 = 815, right 770, bottom 815
        // + 462 = 1277.
        int targetLeft = (int)(w/3.5);
        int targetTop = (int)(h/1.6) - (int)(targetLeft*1.25);
        int targetRight = (int)(targetLeft*2.5);
        int targetBottom = (int)(targetTop+targetLeft*1.5);

        // The stroke is 16 px, and the CLEAR pass reuses it so each erasing line covers the drawn
        // edge. That leaves corner arms 120 px long, but only when each side is longer than 240
        // px.
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(null);
        paint.setColor(0xFF54AADD);
        paint.setStrokeWidth(16);
        c.drawRect(targetLeft, targetTop, targetRight, targetBottom, paint);

        // Clear the middle of each side so only the corners remain
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        //Top
        c.drawLine(targetLeft+120, targetTop, targetRight-120, targetTop, paint);
        //Bottom
        c.drawLine(targetLeft+120, targetBottom, targetRight-120, targetBottom, paint);
        //Left
        c.drawLine(targetLeft, targetTop+120, targetLeft, targetBottom-120, paint);
        //Right
        c.drawLine(targetRight, targetTop+120, targetRight, targetBottom-120, paint);
    }
}
