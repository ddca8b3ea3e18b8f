/*
 * Builds its white, rounded, grey-bordered background and padding in the constructor, and
 * onMeasure caps its height at maxHeight.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.norbera.common.Utils.EPUtility;

/**
 * A floating panel (rounded, bordered, vertical) that holds a popover's buttons. Presses go to
 * the PopoverViewHandler.
 */
public class PopoverView extends LinearLayout {

    public interface PopoverViewHandler {
        /**
         * A button with the given mode was pressed; allDisabled is true when no button is on
         * afterwards. Returns true when the press was handled.
         */
        boolean PopoverButtonPress(String mode, boolean allDisabled);
    }

    protected PopoverViewHandler handler;
    /**
     * A cap in pixels, applied in onMeasure; 0 or less means no cap.
     */
    protected int maxHeight;

    public PopoverView(Context context, int width, int maxHeight, PopoverViewHandler handler) {
        super(context);
        this.handler = handler;
        this.maxHeight = maxHeight;
        setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(EPUtility.DP(8));
        bg.setStroke(EPUtility.DP(1), Color.LTGRAY);
        setBackground(bg);
        int pad = EPUtility.DP(4);
        setPaddingRelative(pad, pad, pad, pad);
        // A width of 0 or less makes the panel wrap its content.
        setLayoutParams(new LinearLayout.LayoutParams(width > 0 ? width : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
