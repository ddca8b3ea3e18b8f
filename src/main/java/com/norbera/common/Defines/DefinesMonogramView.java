/*
 * Draws initials on a filled oval in the app's BANNER_COLOR, with white letters, at a size chosen
 * by SetLarge. SetName and SetLarge must be called before BuildView, which reads them once and
 * finishes by writing the initials through Fill. To refill a monogram that is already in a layout,
 * a fresh instance given SetName calls BuildViewFromTags on it. That finds the two letter views by
 * id, or by tag if the id search fails, and rewrites them.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.R;
import com.norbera.common.Utils.EPUtility;

/**
 * A coloured circle with a person's initials, shown in place of a missing photo. BuildView makes
 * the empty circle (a RelativeLayout holding the "firstletter" and "lastletter" text views);
 * BuildViewFromTags writes the initials into a circle built earlier and shows it.
 */
public class DefinesMonogramView extends DefinesView {
    /**
     * Always trimmed and never null, so Initial only needs to check for an empty string.
     */
    private String firstName = "";
    private String lastName = "";
    private boolean large = false;

    public DefinesMonogramView() {
        super();
        bgColor = App.data().defines().BANNER_COLOR;
        fgColor = Color.WHITE;
    }

    public void SetName(String first, String last) {
        firstName = (first == null) ? "" : first.trim();
        lastName = (last == null) ? "" : last.trim();
    }

    public void SetLarge(boolean large) {
        this.large = large;
    }

    /**
     * Returns the first code point in upper case, so a character stored as two chars (a surrogate
     * pair) is kept whole. For example, "anna" gives "A", and "" gives "", which leaves that
     * letter blank.
     */
    private static String Initial(String name) {
        if (name == null || name.length() == 0)
            return "";
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
    }

    @Override
    public View BuildView(Context context) {
        // Large means size 140 with 48sp text; otherwise size 50 with 18sp. The size is also set
        // as the minimum width and height so the circle is not shrunk below it.
        int size = EPUtility.DP(large ? 140 : 50);
        int fontSp = large ? 48 : 18;

        RelativeLayout circle = new RelativeLayout(context);
        circle.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        circle.setMinimumWidth(size);
        circle.setMinimumHeight(size);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(bgColor);
        circle.setBackground(oval);

        LinearLayout letters = new LinearLayout(context);
        letters.setOrientation(LinearLayout.HORIZONTAL);
        letters.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centring the letter row inside the circle keeps the initials in the middle whatever the
        // letters' widths.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        letters.setLayoutParams(lp);

        TextView first = new TextView(context);
        // Each letter view gets both an id and a tag, so Fill can find it either way.
        first.setId(R.id.firstletter);
        first.setTag("firstletter");
        TextView last = new TextView(context);
        last.setId(R.id.lastletter);
        last.setTag("lastletter");
        TextView[] tvs = {first, last};
        for (TextView tv : tvs) {
            tv.setTextColor(fgColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSp);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            letters.addView(tv);
        }
        circle.addView(letters);

        view = circle;
        Fill(view);
        return view;
    }

    /**
     * Returns true when at least one letter view was found, even one that is not a TextView. A
     * null root returns false.
     */
    private boolean Fill(View root) {
        if (root == null)
            return false;
        View first = root.findViewById(R.id.firstletter);
        if (first == null)
            first = root.findViewWithTag("firstletter");
        View last = root.findViewById(R.id.lastletter);
        if (last == null)
            last = root.findViewWithTag("lastletter");
        if (first instanceof TextView)
            ((TextView) first).setText(Initial(firstName));
        if (last instanceof TextView)
            ((TextView) last).setText(Initial(lastName));
        return first != null || last != null;
    }

    /**
     * Writes the initials into a monogram built before and makes it visible.
     */
    public void BuildViewFromTags(View root) {
        // This instance takes root as its view and shows it only when letter views were found;
        // otherwise root's visibility is left unchanged.
        if (Fill(root)) {
            view = root;
            root.setVisibility(View.VISIBLE);
        }
    }
}
