/*
 * Lets the base TextView measure and lay out its text as if unrotated, then draws that layout
 * rotated on the canvas.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A TextView drawn turned a quarter turn counter-clockwise, so it reads bottom to top; used for
 * side banners. Width and height are swapped when measuring.
 */
public class EPRotatedTextView extends TextView {

    public EPRotatedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result: text that needs 200×40 unrotated
        // reports 40×200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        canvas.save();
        // Moves the origin to the bottom-left and rotates by -90 degrees, so the text's x axis
        // runs up the view; padding is then applied in the rotated frame.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        // getLayout is null before the first measure, so nothing is drawn then.
        if (getLayout() != null)
            getLayout().draw(canvas);
        canvas.restore();
    }
}
