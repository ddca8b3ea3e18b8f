/*
 * Shows a MEDIA_ALERT media row that uses the item's first slide image as its icon, with a
 * subtitle, no lock and a loading drawable as the fallback. The nested ViewHolder reuses or
 * creates the row and rewrites the item's icon path before the base fill runs.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.MediaData;

public class MediaAlertItemView extends BaseMediaItemView {

    public MediaAlertItemView(Context context, EPListItemHandler handler, boolean showArrow) {
        super(context, handler, showArrow);
    }

    /**
     * The holder returns the same name; change both together.
     */
    @Override
    protected String GetDrawableName() { return "default_slide_loading_w"; }

    @Override
    protected boolean ShowSubtitle() {return true;}

    @Override
    protected boolean ShowLock() {return false;}



    public static class ViewHolder extends BaseMediaItemView.ViewHolder {

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIA_ALERT);
        }

        @Override
        public String GetDrawableName() { return "default_slide_loading_w"; }

        /**
         * Rows made here show the arrow and have no item handler.
         */
        public static MediaAlertItemView CreateView(Context context, View v) {
            MediaAlertItemView view = null;
            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaAlertItemView(context, null, true);
                view.setTag(new ViewHolder(view));
            } else {
                view = (MediaAlertItemView) v;
            }

            return view;
        }

        @Override
        public void fill(Context context, String cacheId, MediaData item) {
            // If its an alert slide
            item.SetIcon(item.GetURL() + "/OEBPS/images/slide1.jpg");
            super.fill(context, cacheId, item);
        }
    }
}
