/*
 * Shows a MEDIAEXT media row whose icon fades when the item has no local download and which shows
 * a lock badge once the item's stop date has passed. getImageLayout adds the lock image to the
 * base image layout under LOCK_IV_ID, and the ViewHolder finds it by that ID, so the two must stay
 * in step. The holder's fill runs the base fill first, then applies the download and expiry
 * checks.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;

public class MediaExtItemView extends BaseMediaItemView {
    /**
     * ID of the lock badge; it must differ from the base row's view IDs.
     */
    public static int LOCK_IV_ID = 11010;

    public MediaExtItemView(Context context, EPListItemHandler handler, boolean showArrow) {
        super(context, handler, showArrow);
    }

    @Override
    protected boolean ShowLock() {return true;}
    @Override
    protected boolean ShowSubtitle() {return true;}

    @Override
    public int getLeftIconPad() {return 0;}
    @Override
    protected String GetDrawableName() { return "icon_paper_2x"; }

    @Override
    protected RelativeLayout getImageLayout(Context context) {
        // The lock bitmap is placed on top of the base image layout with sizes and offsets in dp
        // and the ID LOCK_IV_ID; fill decides whether it shows.
        RelativeLayout imageLayout = super.getImageLayout(context);
        int lock_pad = EPUtility.DP(14f);
        NorbeRaViewFactory.AddAbsoluteBitmap(context, imageLayout, "mini_lock", "lock", EPUtility.DP(24), EPUtility.DP(ROW_HEIGHT-20), false, lock_pad, lock_pad, 255, false, LOCK_IV_ID);

        return imageLayout;

    }

    public static class ViewHolder extends BaseMediaItemView.ViewHolder {

        public ViewHolder(View rowView) {
            super(rowView, EPItemViews.TYPE.MEDIAEXT);
            // Finds the lock only in a row built by this class's getImageLayout; other row types
            // have no view with this ID.
            mLockIv = (ImageView) rowView.findViewById(LOCK_IV_ID);
        }
        @Override
        public String GetDrawableName() { return "icon_paper_2x"; }

        public static MediaExtItemView CreateView(Context context, View v) {
            MediaExtItemView view = null;

            if (v == null || v.getTag() == null ||
                !(v.getTag() instanceof ViewHolder))
            {
                view = new MediaExtItemView(context, null, true);
                view.setTag(new ViewHolder((View)view));
            }
            else {
                view = (MediaExtItemView)v;
            }

            return view;
        }
        @Override
        public void fill(Context context, String cacheId, MediaData item){
            super.fill(context, cacheId, item);

            // Looked up by the item's URL; an item missing from the download library counts as not
            // local.
            DownloadLibraryItem download_item = App.data().getDownloadLibraryManager().getDownloadLibrary().GetItem(item.GetURL());

            boolean local;
            if (download_item == null){
                local = false;
            }
            else {
                local = download_item.GetLocal();
            }

            String stop_date = item.GetStop();
            String today_date = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD);

            // An empty stop date never expires. Otherwise the lock shows when CompareDate2 on
            // today's date and the stop date returns a positive value. Today's date comes from
            // EPTime in year-month-day format.
            boolean expired = false;
            if (stop_date.length() > 0){
                if (EPUtility.CompareDate2(today_date, stop_date) > 0){
                    expired = true;
                }
            }

            // Items not stored locally are drawn at alpha 100 of 255, about 39 percent opacity;
            // local items are fully opaque.
            int pdfTransAlpha=255;
            if(!local) {
                pdfTransAlpha=100;
            }

            super.mIconIv.setAlpha(pdfTransAlpha);

            if(expired){
                mLockIv.setVisibility(View.VISIBLE);
            }
            else {
                mLockIv.setVisibility(View.INVISIBLE);
            }
        }
    }
}
