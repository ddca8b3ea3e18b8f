/*
 * Shows a MEDIA_INT_HTML media row with a subtitle, no lock and the paper drawable as fallback.
 * Layout and filling come from the base media row. The ViewHolder reuses a row only when it
 * carries this class's holder tag.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.MediaData;

public class MediaIntHtmlItemView extends BaseMediaItemView {

    public MediaIntHtmlItemView(Context context, EPListItemHandler handler, boolean showArrow) {
        super(context, handler, showArrow);
    }

    /**
     * The holder returns the same name; change both together.
     */
    @Override
    protected String GetDrawableName() { return "icon_paper_2x"; }

    @Override
    protected boolean ShowSubtitle() {return true;}

    @Override
    protected boolean ShowLock() {return false;}



    public static class ViewHolder extends BaseMediaItemView.ViewHolder {

        @Override
        public String GetDrawableName() { return "icon_paper_2x"; }

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIA_INT_HTML);
        }

        /**
         * New rows show the arrow and have no item handler.
         */
        public static MediaIntHtmlItemView CreateView(Context context, View v) {
            MediaIntHtmlItemView view = null;

            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaIntHtmlItemView(context, null, true);
                view.setTag(new ViewHolder(view));

            } else {
                view = (MediaIntHtmlItemView) v;
            }

            return view;
        }

        @Override
        public void fill(Context context, String cacheId, MediaData item) {
            super.fill(context, cacheId, item);
        }
    }
}
