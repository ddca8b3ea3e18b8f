/*
 * A horizontal bar of tabs that share its width equally. Initialize clears and styles the bar, so
 * tabs are added after it. Each tab's tag is its index, which onClick passes to setTab, and
 * Highlight recolours every tab after each add or selection.
 */
package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * A row of equal tabs, each an icon over a label. Tapping a tab selects it and tells the handler;
 * the selected tab is drawn in the banner colour.
 */
public class TabBar extends LinearLayout implements View.OnClickListener {

    public interface TabBarHandler {
        void SetActiveTab(int tab);
    }

    private final TabBarHandler handler;
    private final ArrayList<LinearLayout> tabs = new ArrayList<LinearLayout>();
    /**
     * Stays -1 while no tab is selected, so every tab is drawn grey until setTab runs.
     */
    private int current = -1;
    private static final int HEIGHT_DP = 56;

    public TabBar(Context context, TabBarHandler handler) {
        super(context);
        this.handler = handler;
    }

    public void Initialize() {
        removeAllViews();
        tabs.clear();
        current = -1;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.parseColor("#F7F7F7"));
    }

    /**
     * Adds a tab with a label and a drawable icon; iconSize is in dp.
     */
    public void AddTab(String label, String icon, int iconSize) {
        Context context = getContext();
        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        // The tag is the tab's index, the value onClick hands to setTab.
        tab.setTag(tabs.size());
        tab.setOnClickListener(this);
        tab.setContentDescription(label);

        ImageView iv = new ImageView(context);
        // A resource id of 0 leaves the tab without an icon.
        int res = NorbeRaViewFactory.DrawableId(icon);
        if (res != 0)
            iv.setImageResource(res);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is child 0 and the label child 1; Highlight looks them up by these positions.
        tab.addView(iv, new LinearLayout.LayoutParams(EPUtility.DP(iconSize), EPUtility.DP(iconSize)));

        TextView tv = new TextView(context);
        tv.setText(label == null ? "" : label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setGravity(Gravity.CENTER);
        tab.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Width 0 with weight 1 gives every tab an equal share of the bar.
        addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        tabs.add(tab);
        // Colours the new tab like the rest, grey unless its index is the selected one.
        Highlight();
    }

    public int GetHeight() {
        // The bar height, 56 dp converted by EPUtility.DP.
        return EPUtility.DP(HEIGHT_DP);
    }

    public int GetTab() {
        return current;
    }

    /**
     * Selects a tab and tells the handler.
     */
    public void setTab(int tab) {
        // Out-of-range indexes are ignored; reselecting the current tab still calls the handler.
        if (tab < 0 || tab >= tabs.size())
            return;
        current = tab;
        Highlight();
        if (handler != null)
            handler.SetActiveTab(tab);
    }

    private void Highlight() {
        // The banner colour is read from the defines on every call, so the current value is used.
        int selected = App.data().defines().BANNER_COLOR;
        for (int i = 0; i < tabs.size(); i++) {
            LinearLayout tab = tabs.get(i);
            int color = (i == current) ? selected : Color.GRAY;
            ((TextView) tab.getChildAt(1)).setTextColor(color);
            ((ImageView) tab.getChildAt(0)).setColorFilter(color);
            tab.setSelected(i == current);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer)
            setTab((Integer) tag);
    }
}
