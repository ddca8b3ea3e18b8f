/*
 * Holds a title's text and style and shows them in a single TextView. Each setter stores its value
 * and, once BuildView has made the TextView, also applies it there at once. BuildView creates a
 * full-width, wrap-height TextView from the stored values, keeps it in view, and lets ApplyCommon
 * add the background, padding and visibility.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title row: bold, wrapping text with its own gravity, colour, size and typeface.
 */
public class DefinesTitleView extends DefinesView {
    private String title = "";
    private int textColor = Color.BLACK;
    private int textSize = 20;
    private Typeface typeface = Typeface.DEFAULT_BOLD;

    public DefinesTitleView() {
        super();
        // Overrides the base gravity of 0 so a title is start-aligned unless SetGravity is called
        // before BuildView.
        gravity = Gravity.START;
    }

    public void SetTitle(String title) {
        // Null is stored as "", so BuildView never passes null to setText.
        this.title = (title == null) ? "" : title;
        if (view != null)
            ((TextView) view).setText(this.title);
    }

    public void SetTextColor(int color) {
        textColor = color;
        if (view != null)
            ((TextView) view).setTextColor(color);
    }

    public void SetTextSize(int size) {
        textSize = size;
        // The size is in scale-independent pixels here and in BuildView, so it follows the user's
        // font scale; the default is 20sp.
        if (view != null)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void SetTypeface(Typeface tf) {
        typeface = tf;
        if (view != null)
            ((TextView) view).setTypeface(tf);
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(title);
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTypeface(typeface);
        tv.setGravity(gravity);
        // Stored before ApplyCommon, which returns early while view is null.
        view = tv;
        ApplyCommon();
        return view;
    }
}
