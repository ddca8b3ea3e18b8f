/*
 * Fixed "Join the discussion" row in the media-list layout, with no subtitle, no visible lock
 * bitmap and a comments drawable as its image. Its ViewHolder ignores the passed data. CreateView
 * reuses a convert view only when it already holds a comment holder.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Utils.EPUtility;

public class CommentItemView extends BaseMediaItemView {

    public CommentItemView(Context context, EPListItemHandler handler, boolean bShowLock) {
    	super(context, handler, bShowLock);
	}
	
	@Override
	protected String GetDrawableName() {
		return "tab_comments_sta_b_2x";
	}

	@Override
	protected boolean ShowSubtitle() {
		return false;
	}

	@Override
	protected boolean ShowLock() {
		return false;
	}
	
    public static class ViewHolder extends BaseMediaItemView.ViewHolder {
 		@Override
		public String GetDrawableName() {
			return "tab_comments_sta_b_2x";
		}
		
		public ViewHolder(View v) {
            super(v, EPItemViews.TYPE.COMMENT_NEW);
		}
		
        @Override
        public void fill(Context context, String searchFor, MediaData data) {
        	// The base fill is skipped, so the passed data and the note and star lookups are not
        	// used.
        	mTitleTv.setText("Join the discussion");
            
            int paddingNormal = EPUtility.DP(10);
            // Padding of 10 above and below replaces the 5 set in getImageLayout, leaving less
            // room for the icon in the same frame.
            mIconIv.setPaddingRelative(0, paddingNormal, 0, paddingNormal);
        	mIconIv.loadImage(GetDrawableName());
        }
        
		public static CommentItemView CreateView(Context context, View convertView) {

            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof CommentItemView.ViewHolder)) {
            	// New rows are created with bShowLock true and no item handler.
            	convertView = new CommentItemView(context, null, true);
            	convertView.setTag(new CommentItemView.ViewHolder(convertView));
            }
            
            CommentItemView view = (CommentItemView)convertView;
            return view;
		}
    }
}
