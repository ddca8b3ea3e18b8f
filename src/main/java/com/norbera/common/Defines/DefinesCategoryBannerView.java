package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

/**
 * A banner naming an item's category, drawn in the category colour.
 */
public class DefinesCategoryBannerView extends DefinesView {
    private String name;

    public DefinesCategoryBannerView(String name, int color, String textColor) {
        super();
        this.name = (name == null) ? "" : name;
        bgColor = color;
        fgColor = Color.WHITE;
        if (textColor != null && !textColor.equals("")) {
            if (!textColor.startsWith("#"))
                textColor = "#" + textColor;
            try {
                fgColor = Color.parseColor(textColor);
            } catch (IllegalArgumentException e) {
                LogUtil.e("DefinesCategoryBannerView", "invalid color " + textColor);
            }
        }
    }

    public void SetName(String name) {
        this.name = (name == null) ? "" : name;
        if (view != null)
            ((TextView) view).setText(this.name);
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(name);
        tv.setTextColor(fgColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPaddingRelative(EPUtility.DP(16), EPUtility.DP(6), EPUtility.DP(16), EPUtility.DP(6));
        view = tv;
        ApplyCommon();
        if (name.equals(""))
            view.setVisibility(View.GONE);
        return view;
    }
}
