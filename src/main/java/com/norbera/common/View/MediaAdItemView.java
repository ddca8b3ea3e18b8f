/*
 * Shows an advertisement row that is nothing but one image filling the row, with no text block,
 * subtitle, lock or fallback drawable. The base media row builds the row from these overrides. The
 * nested ViewHolder reuses or creates the view, then sets the image and its background color from
 * MediaData.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Utils.LogUtil;

public class MediaAdItemView extends BaseMediaItemView {
    private static String TAG = "MediaAdItemView";

    public MediaAdItemView(Context context, EPListItemHandler handler) {
        // The false goes to the base's third argument, the slot the other media rows fill with
        // their arrow flag.
        super(context, handler, false);
    }

    @Override
    protected boolean centerImage() {
        return true;
    }

    @Override
    protected RelativeLayout getImageLayout(Context context) {
        //Image Layout

        // We do not have a multiple column layout like we do with main views
        // So our layout is much easier in this way.
        RelativeLayout image_layout = new RelativeLayout(context);
        image_layout.setGravity(Gravity.CENTER);

        // Uses the ICON_IV_ID constant from the base row, so lookups by that ID find this
        // full-size image.
        EPImageView fill = new EPImageView(context, this);
        fill.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        fill.setId(ICON_IV_ID);

        image_layout.addView(fill);

        return image_layout;
    }

    @Override
    protected String GetDrawableName() { return null; }



    @Override
    protected int getImageWidth() { return -1; }

    @Override
    protected boolean ShowLock() {return false;}

    @Override
    protected boolean ShowSubtitle() {return false;}

    @Override
    public int getLeftIconPad() { return 0; }
    @Override
    public int getTopBottomIconPad() { return 0; }
    @Override
    protected LinearLayout getTextLayout(Context context) { return null; }

    @Override
    protected void fill(Context context, Bundle item) { }

    public static class ViewHolder extends BaseMediaItemView.ViewHolder {

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIA_AD);
        }

        /**
         * A view whose tag is not this class's ViewHolder is replaced with a new ad row using the
         * given handler.
         */
        public static MediaAdItemView CreateView(Context context, EPListItemHandler handler, View v) {
            MediaAdItemView view = null;

            if (v == null || v.getTag() == null ||
                    !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaAdItemView(context, handler);
                view.setTag(new ViewHolder(view));
            } else {
                view = (MediaAdItemView) v;
            }

            return view;
        }

        public void fill(Context context, MediaData item) {
            // Color strings may omit the '#', so "FF8800" becomes "#FF8800" before parsing. An
            // unreadable string is logged and gives opaque white. A null or empty color gives
            // 0x0FFFFFFF, which is white at about 6 percent opacity.
            String color = item.GetColor();
            int c = Color.WHITE;
            if (color != null && !color.equals("")) {
                if (!color.startsWith("#")) { color = "#" + color; }
                try {
                    c = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    LogUtil.i(MediaAdItemView.TAG, "IllegalArgumentException: " + e.getLocalizedMessage());
                    c = Color.WHITE;
                }
            } else {
                c = 0x0FFFFFFF;
            }
            mIconIv.setBackgroundColor(c);
            mIconIv.loadImage(item.GetImg());
        }
    }
}
