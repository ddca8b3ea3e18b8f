/*
 * Builds a full-width RelativeLayout with two transparent image buttons, tagged "left" and "right"
 * and pinned to the left and right edges, and sends their clicks to the handler by tag.
 * SetButtonTopPadding must be called before BuildView, because each button reads the padding when
 * it is created.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

/**
 * Previous/next arrow buttons at the left and right edges of the area they are laid over.
 */
public class DefinesRightLeftButtonView extends DefinesView implements View.OnClickListener {

    public interface DefinesRightLeftButtonHandler {
        void OnLeftButtonClick();

        void OnRightButtonClick();
    }

    private final DefinesRightLeftButtonHandler handler;
    private int buttonTopPadding = 0;

    public DefinesRightLeftButtonView(DefinesRightLeftButtonHandler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Distance of the buttons from the top, in dp.
     */
    public void SetButtonTopPadding(int dp) {
        buttonTopPadding = dp;
    }

    /**
     * Creates one square button with the given alignment rule. If the drawable name resolves to 0,
     * the button has no image but stays clickable over a transparent background.
     */
    private ImageButton Button(Context context, String tag, String drawable, int rule) {
        ImageButton b = new ImageButton(context);
        b.setTag(tag);
        b.setContentDescription(tag.equals("left") ? "Previous" : "Next");
        int res = FilesUtil.getDrawableResource(drawable);
        if (res != 0)
            b.setImageResource(res);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnClickListener(this);
        int size = EPUtility.DP(44);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(rule);
        lp.topMargin = EPUtility.DP(buttonTopPadding);
        b.setLayoutParams(lp);
        return b;
    }

    @Override
    public View BuildView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT are absolute, so the buttons do not swap sides
        // in right-to-left layouts.
        layout.addView(Button(context, "left", "btn_left", RelativeLayout.ALIGN_PARENT_LEFT));
        layout.addView(Button(context, "right", "btn_right", RelativeLayout.ALIGN_PARENT_RIGHT));
        view = layout;
        ApplyCommon();
        return view;
    }

    @Override
    public void onClick(View v) {
        // With no handler, clicks are dropped.
        if (handler == null)
            return;
        // Any tag other than "left" counts as right, so this listener must be attached to these
        // two buttons only.
        if ("left".equals(v.getTag()))
            handler.OnLeftButtonClick();
        else
            handler.OnRightButtonClick();
    }
}
