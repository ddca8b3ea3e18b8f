/*
 * Stores text, size, weight, line mode, gravity and colour and applies them all in BuildView.
 * After building, most setters change the live TextView directly. The default gravity is start,
 * centred vertically.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;

/**
 * A single text label in the foreground colour.
 */
public class DefinesTextView extends DefinesView {
    private String text = "";
    private int textSize = 16;
    private boolean bold = false;
    private boolean singleLine = false;

    public DefinesTextView() {
        super();
        gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    public void SetText(String text) {
        // Null becomes "", so the TextView never receives null text.
        this.text = (text == null) ? "" : text;
        if (view != null)
            ((TextView) view).setText(this.text);
    }

    public void SetTextSize(int size) {
        textSize = size;
        if (view != null)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void SetBold(boolean bold) {
        this.bold = bold;
        if (view != null)
            ((TextView) view).setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void SetSingleLine(boolean singleLine) {
        // Read only by BuildView; calling this after building does not change the shown view.
        this.singleLine = singleLine;
    }

    @Override
    public void SetGravity(int gravity) {
        // The superclass keeps the value as well, so a later BuildView also uses it.
        super.SetGravity(gravity);
        if (view != null)
            ((TextView) view).setGravity(gravity);
    }

    @Override
    public void SetForegroundColor(int color) {
        super.SetForegroundColor(color);
        if (view != null)
            ((TextView) view).setTextColor(color);
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTextColor(fgColor);
        tv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv.setGravity(gravity);
        // Single-line mode ends long text with an ellipsis.
        if (singleLine) {
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
        }
        // The default padding of 10 on every side applies only when no padding was set before.
        // Setting paddingSet keeps a later BuildView from resetting it.
        if (!paddingSet) {
            int pad = EPUtility.DP(10);
            padStart = pad;
            padTop = pad;
            padEnd = pad;
            padBottom = pad;
            paddingSet = true;
        }
        view = tv;
        ApplyCommon();
        return view;
    }
}
