/*
 * Shows a MEDIA_EXT_HTML media row with a subtitle, no lock and the link drawable as fallback.
 * Layout and filling come from the base media row, and the ViewHolder reuses a row only when it
 * carries this class's holder tag.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

public class MediaExtHtmlItemView extends BaseMediaItemView {

    public MediaExtHtmlItemView(Context context, EPListItemHandler handler, boolean showArrow) {
        super(context, handler, showArrow);
    }

    /**
     * The holder returns the same name; change both together.
     */
    @Override
    protected String GetDrawableName() { return "icon_link"; }

    @Override
    protected boolean ShowSubtitle() {return true;}

    @Override
    protected boolean ShowLock() {return false;}



    public static class ViewHolder extends BaseMediaItemView.ViewHolder {
        @Override
        public String GetDrawableName() { return "icon_link"; }

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIA_EXT_HTML);
        }

        /**
         * New rows show the arrow and have no item handler.
         */
        public static MediaExtHtmlItemView CreateView(Context context, View v) {
            MediaExtHtmlItemView view = null;

            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaExtHtmlItemView(context, null, true);
                view.setTag(new ViewHolder(view));
            } else {
                view = (MediaExtHtmlItemView) v;
            }

            return view;
        }
    }
}
