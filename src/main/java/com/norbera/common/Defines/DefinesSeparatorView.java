/*
 * Builds a plain full-width View filled with a fixed colour; its height comes from SetHeight,
 * which BuildView reads once.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A one-pixel horizontal line across the full width.
 */
public class DefinesSeparatorView extends DefinesView {
    private int height = 1;

    public DefinesSeparatorView() {
        super();
        bgColor = Color.parseColor("#CCCCCC");
    }

    /**
     * The value is in pixels and is read only by BuildView, so a later call does not change a
     * built view.
     */
    public void SetHeight(int pixels) {
        height = pixels;
    }

    @Override
    public View BuildView(Context context) {
        view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        ApplyCommon();
        return view;
    }
}
