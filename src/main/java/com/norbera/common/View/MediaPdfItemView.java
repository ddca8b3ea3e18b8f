/*
 * Shows a MEDIA_PDF media row with a subtitle, no lock and the PDF drawable as fallback. All
 * layout and filling come from the base media row, and the ViewHolder reuses a row only when it
 * carries this class's holder tag.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

public class MediaPdfItemView extends BaseMediaItemView {

    public MediaPdfItemView(Context context, EPListItemHandler handler, boolean showArrow) {
        super(context, handler, showArrow);
    }

    /**
     * The holder returns the same name; change both together.
     */
    @Override
    protected String GetDrawableName() { return "icon_pdf_2x"; }

    @Override
    protected boolean ShowSubtitle() {return true;}

    @Override
    protected boolean ShowLock() {return false;}



    public static class ViewHolder extends BaseMediaItemView.ViewHolder {

        @Override
        public String GetDrawableName() { return "icon_pdf_2x"; }

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIA_PDF);
        }

        /**
         * New rows show the arrow and have no item handler.
         */
        public static MediaPdfItemView CreateView(Context context, View v) {
            MediaPdfItemView view = null;

            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaPdfItemView(context, null, true);
                view.setTag(new ViewHolder(view));
            } else {
                view = (MediaPdfItemView) v;
            }

            return view;
        }

    }
}
