package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A container whose single child view is supplied by its handler when it is built.
 */
public class DefinesBasicView extends DefinesView {

    public interface DefinesBasicViewHandler {
        View DefinesBasicViewItemView();
    }

    private DefinesBasicViewHandler handler = null;

    public DefinesBasicView() {
        super();
    }

    public void SetHandler(DefinesBasicViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public View BuildView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        view = layout;
        ApplyCommon();
        if (handler != null) {
            View child = handler.DefinesBasicViewItemView();
            if (child != null && child.getParent() == null)
                layout.addView(child);
        }
        return view;
    }
}
