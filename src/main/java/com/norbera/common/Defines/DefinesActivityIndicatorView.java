package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.R;
import com.norbera.common.Utils.EPUtility;

/**
 * A "busy" box centred over its parent: a spinner with a header line (e.g. "Searching") and a
 * label (e.g. the search term). It starts hidden; SetVisible shows and hides it.
 */
public class DefinesActivityIndicatorView extends DefinesView {
    private String header = "";
    private String label = "";
    private TextView headerTv = null;
    private TextView labelTv = null;

    public DefinesActivityIndicatorView() {
        super();
        visible = false;
        bgColor = Color.TRANSPARENT;
    }

    public void SetHeader(String header) {
        this.header = (header == null) ? "" : header;
        if (headerTv != null) {
            headerTv.setText(this.header);
            headerTv.setVisibility(this.header.equals("") ? View.GONE : View.VISIBLE);
        }
    }

    public void SetLabel(String label) {
        this.label = (label == null) ? "" : label;
        if (labelTv != null) {
            labelTv.setText(this.label);
            labelTv.setVisibility(this.label.equals("") ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View BuildView(Context context) {
        RelativeLayout outer = new RelativeLayout(context);
        outer.setId(R.id.activity_indicator);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = EPUtility.DP(16);
        box.setPaddingRelative(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(EPUtility.DP(10));
        box.setBackground(bg);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(lp);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        box.addView(spinner, new LinearLayout.LayoutParams(EPUtility.DP(40), EPUtility.DP(40)));

        headerTv = new TextView(context);
        headerTv.setTextColor(Color.WHITE);
        headerTv.setTypeface(Typeface.DEFAULT_BOLD);
        headerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerTv.setGravity(Gravity.CENTER);
        box.addView(headerTv);

        labelTv = new TextView(context);
        labelTv.setTextColor(Color.WHITE);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelTv.setGravity(Gravity.CENTER);
        box.addView(labelTv);

        outer.addView(box);
        view = outer;
        SetHeader(header);
        SetLabel(label);
        ApplyCommon();
        return view;
    }
}
