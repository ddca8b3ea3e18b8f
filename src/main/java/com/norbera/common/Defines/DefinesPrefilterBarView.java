/*
 * Shows one centred single-line white label whose state is read from the handler each time
 * UpdatePrefilterBar runs. BuildView creates the TextView and calls it once; callers call it again
 * whenever the handler's answers change. If the bar is hidden, text and colour are not read at
 * all.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

/**
 * A coloured strip naming the prefilter a list was opened with (e.g. "Day 1 | Morning"). Text,
 * colour and visibility come from the handler; UpdatePrefilterBar re-reads them.
 */
public class DefinesPrefilterBarView extends DefinesView {

    public interface DefinesPrefilterBarViewHandler {
        boolean isPrefilterBarHidden();

        String getPrefilterBarText();

        String getPrefilterBarColor();
    }

    private final DefinesPrefilterBarViewHandler handler;

    public DefinesPrefilterBarView(DefinesPrefilterBarViewHandler handler) {
        super();
        this.handler = handler;
        fgColor = Color.WHITE;
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(fgColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPaddingRelative(EPUtility.DP(10), EPUtility.DP(6), EPUtility.DP(10), EPUtility.DP(6));
        view = tv;
        UpdatePrefilterBar();
        return view;
    }

    public void UpdatePrefilterBar() {
        // Before BuildView there is no view, so calls are ignored.
        if (view == null)
            return;
        // A null handler hides the bar the same way a hidden answer does.
        if (handler == null || handler.isPrefilterBarHidden()) {
            view.setVisibility(View.GONE);
            return;
        }
        String text = handler.getPrefilterBarText();
        ((TextView) view).setText(text == null ? "" : text);
        String color = handler.getPrefilterBarColor();
        // The colour may come with or without a leading '#'; for example, "1E88E5" becomes
        // "#1E88E5". A null or empty colour keeps the current background. A string that parseColor
        // rejects is logged and skipped, and the bar is still shown with its old background.
        if (color != null && !color.equals("")) {
            if (!color.startsWith("#"))
                color = "#" + color;
            try {
                view.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                LogUtil.e("DefinesPrefilterBarView", "invalid color " + color);
            }
        }
        view.setVisibility(View.VISIBLE);
    }
}
