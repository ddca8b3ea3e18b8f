// Stand-in for com.wang.avi.AVLoadingIndicatorView of the third-party AVLoadingIndicatorView library, which no registry serves here.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash screen's loading indicator, reduced to a plain view that draws three dots in a
 * row. SplashActivity only shows and hides it (setVisibility), which View provides.
 */
public class AVLoadingIndicatorView extends View {
    private static final int DOT_COUNT = 3;
    private static final int DOT_COLOR = 0xFF9E9E9E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        // The dot colour is fixed here, and attrs only reach View, whereas the library reads its
        // own indicator attributes, such as the colour, from attrs.
        mPaint.setColor(DOT_COLOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = resolveSize((int) (60 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize((int) (20 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Each dot gets an equal slot across the width; the radius fits both the slot and the height.
        float slot = w / (float) DOT_COUNT;
        float radius = Math.min(slot, h) * 0.3f;
        float cy = getPaddingTop() + h / 2f;
        // The dots stay still, unlike the library's animated indicator.
        for (int i = 0; i < DOT_COUNT; i++) {
            float cx = getPaddingLeft() + slot * i + slot / 2f;
            canvas.drawCircle(cx, cy, radius, mPaint);
        }
    }
}
