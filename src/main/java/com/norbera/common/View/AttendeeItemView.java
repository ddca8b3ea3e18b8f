/*
 * Attendee list row that adds a round photo and an overlaid monogram to the speaker monogram row.
 * getImageLayout stacks two square frames in one RelativeLayout: the first holds the round image
 * view, the second a hidden monogram view with id 110001. ViewHolder.CreateView reuses or creates
 * the row. ViewHolder.fill runs the base speaker fill, then shows the photo when the attendee's
 * image is local in the download library. Otherwise it builds a monogram from the first and last
 * name and hides the photo.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Defines.DefinesMonogramView;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

public class AttendeeItemView extends MonogramSpeakerItemView {
	
    public static class ViewHolder extends MonogramSpeakerItemView.ViewHolder {
    	/**
    	 * Monogram view found through the id given in getImageLayout; null when the row has no
    	 * such view, which fill guards against.
    	 */
    	RelativeLayout monoRl;

		/**
		 * Reuses convertView only when its tag is an attendee holder, since rows of other types
		 * carry a different holder and layout. New rows enable all five parts and have no item
		 * handler.
		 */
		public static AttendeeItemView CreateView(Context context,
				View convertView) {

			if (convertView == null
					|| convertView.getTag() == null
					|| !(convertView.getTag() instanceof AttendeeItemView.ViewHolder)) {
				convertView = new AttendeeItemView(context, null, true, true, true, true, true);
				convertView.setTag(new AttendeeItemView.ViewHolder(convertView));
			}
			AttendeeItemView view = (AttendeeItemView) convertView;
			return view;
		}

    	public ViewHolder(View v) {
            super(v, EPItemViews.TYPE.ATTENDEE);
    		// The id must match the monogram view's id in getImageLayout, and the cast requires
    		// that view to be a RelativeLayout.
    		monoRl = (RelativeLayout) v.findViewById(110001);
    	}
    	
        @Override
        public void fill(Context context, String search, SpeakerData item) {

        	super.fill(context, search, item);
        	
        	// GetImage serves both as the key into the image download library and as the name
        	// handed to loadImage.
        	String imgLocalRef = item.GetImage();
        	DownloadLibraryItem dlItem = App.data().getDownloadLibraryManager().getImageLibrary().GetItem(imgLocalRef);
        	// GetLocal decides the branch, so an item that exists in the library but reports
        	// GetLocal false still takes the monogram path.
        	if (dlItem != null && dlItem.GetLocal()) {
        		// use local image file
            	if (iconIv != null)
            		iconIv.setVisibility(View.VISIBLE);

         		iconIv.loadImage(item.GetImage());
         		
    			if (monoRl != null)
    				monoRl.setVisibility(View.GONE);
        	}
        	else {
            	// if no local image use monogram view instead of iconIv
    			if (monoRl != null) {
        			// A fresh DefinesMonogramView is created on each fill only to carry the name
        			// into BuildViewFromTags on the existing monoRl.
        			DefinesMonogramView mon = new DefinesMonogramView();
        			mon.SetName(item.GetFirstName(), item.GetLastName());
        			mon.BuildViewFromTags(monoRl);
    			}
            	if (iconIv != null)
                	iconIv.setVisibility(View.GONE);
        	}
        }
    }
    
    public AttendeeItemView(Context context, EPListItemHandler handler, boolean bShowIcon, boolean bShowTitle, boolean bShowSubtitle, boolean bShowDetail, boolean bShowExtra) {
    	super(context, handler, bShowIcon, bShowTitle, bShowSubtitle, bShowDetail, bShowExtra);
	}
    
	@Override
	protected RelativeLayout getImageLayout(Context context) {
		// The same width sizes the outer layout, both frames and the image, keeping photo and
		// monogram square and on top of each other.
		int iconWidth = EPUtility.DP(getImageWidth());
		RelativeLayout imageLayout;
		LinearLayout frameLayout;

		imageLayout = new RelativeLayout(context);
		imageLayout.setGravity(Gravity.CENTER);
		imageLayout.setLayoutParams(new LinearLayout.LayoutParams(iconWidth,
				iconWidth));

		frameLayout = new LinearLayout(context);
		frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth,
				iconWidth));
		frameLayout.setGravity(Gravity.CENTER);
		imageLayout.addView(frameLayout);

		EPImageViewRound iconIv = new EPImageViewRound(context, iconWidth, this);
		iconIv.setId(ICON_IV_ID);
		iconIv.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconWidth));
		iconIv.setImageResource(FilesUtil.getDrawableResource(getDefaultImage()));
		iconIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iconIv.setAdjustViewBounds(false);
		iconIv.setMinimumHeight(iconWidth);
		iconIv.setMinimumWidth(iconWidth);

		frameLayout.addView(iconIv);

		// The second frame has no RelativeLayout rules, so it sits at the same top-left spot as
		// the first and, added later, draws above it.
		frameLayout = new LinearLayout(context);
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(iconWidth,
				iconWidth));
		imageLayout.addView(frameLayout);

		// monogram view laid over the image, used when no local image is found
		DefinesMonogramView monoView = new DefinesMonogramView();
		View view = monoView.BuildView(context);
		view.setId(110001);
		view.setVisibility(View.GONE);		// only made visible if no local image is found
		
		frameLayout.addView(view);
		return imageLayout;
	}
}
