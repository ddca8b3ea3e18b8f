/*
 * Builds a LinearLayout that holds the views of child DefinesView objects. Children are collected
 * with AddDefinesView and the layout options are stored by setters. BuildView reads all of these
 * at once, so they must be set before it is called, and it builds each child's view in the order
 * the children were added.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.Manifest.NorbeRaElement;

public class DefinesLinearView extends DefinesView {
    public DefinesLinearView(NorbeRaElement e) {
        super(e);
    }

    public DefinesLinearView(boolean horiz) {
        this.horiz = horiz;
    }

    /**
     * Null children are rejected and reported with false.
     */
    public boolean AddDefinesView(DefinesView dv) {
        if (dv != null) {
            list.add(dv);
            return true;
        }
        return false;
    }

    public View BuildView(Context context) {
        view = new LinearLayout(context);
        // With an element, an orientation attribute of "vertical" gives VERTICAL, any other
        // non-empty value gives HORIZONTAL, and an empty one leaves the LinearLayout default;
        // gravity is applied only on the path without an element.
        if (elem != null) {
            String viewOrientation = elem.getAttribute("orientation");
            if (viewOrientation.length() > 0) {
                if (viewOrientation.equals("vertical")) {
                    ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
                } else {
                    ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        } else {
            ((LinearLayout) view).setGravity(gravity);
            if (horiz) ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
            else ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        }

        int widthParam = widthWrap ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
        int heightParam = heightWrap ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(new LinearLayout.LayoutParams(widthParam, heightParam, weight));

        // These RelativeLayout params replace the ones set above, dropping the width, height and
        // weight settings: with SetWidthWrap(false) and SetAlignBottom(true) the view still wraps
        // its content.
        if (alignBottom) {
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.setLayoutParams(params);
        }

        view.setBackgroundColor(bgColor);

        int numViews = list.size();

        for (int i = 0; i < numViews; i++) {
            DefinesView dv = (DefinesView) list.get(i);
            View v = dv.BuildView(context);
            ((LinearLayout) view).addView(v);
        }

        // A drawable replaces the background colour set above.
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }


        if (!tag.equals("")) view.setTag(tag);
        if (onClickListener != null) view.setOnClickListener(onClickListener);

        view.setPaddingRelative(left, top, right, bottom);

        return view;
    }

    boolean horiz = false;
    boolean widthWrap = true;
    boolean heightWrap = true;
    boolean alignBottom = false;
    /**
     * A weight of 0 gives this view no share of leftover space in a LinearLayout parent.
     */
    float weight = 0.0f;
    String tag = "";
    Drawable drawable = null;
    View.OnClickListener onClickListener = null;
    int left = 0, top = 0, right = 0, bottom = 0;

    public void SetBgDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Values are stored as given and applied as start, top, end and bottom padding as the last
     * step of BuildView.
     */
    public void setPaddingRelative(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void SetWidthWrap(boolean b) {
        widthWrap = b;
    }

    public void SetHeightWrap(boolean b) {
        heightWrap = b;
    }

    public void SetAlignBottom(boolean b) {
        alignBottom = b;
    }

    public void SetWeight(float f) {
        weight = f;
    }

    public void SetTag(String tag) {
        this.tag = tag;
    }

    public void SetOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

}
