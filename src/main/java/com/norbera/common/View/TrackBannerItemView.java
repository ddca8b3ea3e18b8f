/*
 * Builds a horizontal banner row around one bold, single-line TextView. Colours come in as strings
 * and fall back to a grey background and white text when a colour is missing or invalid.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

/**
 * A full-width coloured banner with one line of text, e.g. a session's track. A sub-banner
 * (subsession heading) is slimmer with smaller text.
 */
public class TrackBannerItemView extends LinearLayout {
    private final TextView textView;

    public TrackBannerItemView(Context context, String text, String bgColor, String fgColor, boolean bSubBanner) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The background defaults to mid grey when bgColor is null, empty or invalid.
        setBackgroundColor(Parse(bgColor, Color.parseColor("#888888")));
        // Sub-banners get 4dp top and bottom padding and 13sp text; full banners get 8dp and 15sp.
        int vpad = EPUtility.DP(bSubBanner ? 4 : 8);
        setPaddingRelative(EPUtility.DP(16), vpad, EPUtility.DP(16), vpad);

        textView = new TextView(context);
        textView.setText(text == null ? "" : text);
        textView.setTextColor(Parse(fgColor, Color.WHITE));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bSubBanner ? 13 : 15);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Long text is cut to one line, with an ellipsis at the end.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the text take all the width left inside the padding.
        addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    /**
     * Accepts colours with or without '#', so "FF0000" becomes "#FF0000". Anything
     * Color.parseColor rejects is logged and replaced by the fallback.
     */
    private static int Parse(String color, int fallback) {
        if (color == null || color.equals(""))
            return fallback;
        if (!color.startsWith("#"))
            color = "#" + color;
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            LogUtil.e("TrackBannerItemView", "invalid color " + color);
            return fallback;
        }
    }

    /**
     * Returns the text as shown, which is "" when the banner was built with null text.
     */
    public String GetText() {
        return textView.getText().toString();
    }
}
