/*
 * Keeps child DefinesViews in the inherited list and adds their views to one RelativeLayout in
 * list order. Children get no layout rules here, so each one's own params decide where it sits.
 * Children may be added before or after BuildView.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that stacks its child DefinesViews on top of each other (later ones in
 * front), e.g. an activity indicator over other content.
 */
public class DefinesRelativeView extends DefinesView {
    /**
     * Read only in BuildView, so set them before building; false means match the parent.
     */
    private boolean widthWrap = true;
    private boolean heightWrap = true;

    public DefinesRelativeView() {
        super();
    }

    /**
     * Adds a child. A child that was already built keeps its view; after this view is built a new
     * child is built and shown at once.
     */
    public boolean AddDefinesView(DefinesView dv, Context context) {
        if (dv == null)
            return false;
        list.add(dv);
        if (view != null) {
            // Reuses a child's existing view instead of building a second one.
            View v = dv.GetView() != null ? dv.GetView() : dv.BuildView(context);
            Attach((RelativeLayout) view, v);
        }
        return true;
    }

    public void SetWidthWrap(boolean b) {
        widthWrap = b;
    }

    public void SetHeightWrap(boolean b) {
        heightWrap = b;
    }

    /**
     * A view can have only one parent, so it is first removed from any earlier one; addView would
     * throw otherwise.
     */
    private static void Attach(RelativeLayout layout, View v) {
        if (v == null)
            return;
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
        layout.addView(v);
    }

    @Override
    public View BuildView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        int w = widthWrap ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int h = heightWrap ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        for (int i = 0; i < list.size(); i++) {
            DefinesView dv = list.get(i);
            View v = dv.GetView() != null ? dv.GetView() : dv.BuildView(context);
            Attach(layout, v);
        }
        view = layout;
        ApplyCommon();
        return view;
    }
}
