/*
 * Abstract base for media list rows built in code. Each row has a fixed-size image area with a
 * lock bitmap on the left and a bold title with an optional subtitle beside it. Subclasses decide
 * the subtitle, the lock and the drawable name through three abstract methods. Each child view
 * gets a fixed id, so ViewHolder can find the views again and fill them from MediaData and the
 * user's note and like entries.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.MediaData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Utils.EPUtility;

public abstract class BaseMediaItemView extends EPBaseItemView {
    private static String TAG = "BaseMediaItemView";
    
    /**
     * Row dimensions run through EPUtility.DP wherever a size is built here, and reach the base
     * class through getImageWidth and getRowHeight.
     */
    protected static int IMG_WIDTH = 110, ROW_HEIGHT = 75;
    
    /**
     * These ids link the views built in getImageLayout and getTextLayout to the lookups in
     * ViewHolder, so they must differ from every other id in the row.
     */
    public static int ICON_IV_ID = 11002, LOCK_IV_ID = 11003, TITLE_TV_ID = 11004, SUBTITLE_TV_ID = 11005;
    
    @Override
    protected int getImageWidth() {
    	return IMG_WIDTH;
    }

    @Override
    protected int getRowHeight() {
    	return ROW_HEIGHT;
    }

    public BaseMediaItemView(Context context, EPListItemHandler handler, boolean bShowLock) {
    	// bShowLock goes to the base class; the lock bitmap added in getImageLayout instead
    	// receives the result of ShowLock().
    	super(context, handler, true, true, true, true, false, false, bShowLock);
	}

	protected abstract boolean ShowSubtitle();
	protected abstract boolean ShowLock();
	protected abstract String GetDrawableName();
	
	@Override
	protected RelativeLayout getImageLayout(Context context) {
		// The image frame is IMG_WIDTH by ROW_HEIGHT, with 5 of padding above and below inside
		// that height.
		int iconWidth = EPUtility.DP(IMG_WIDTH);
		int iconHeight = EPUtility.DP(ROW_HEIGHT);
		int iconPadding = EPUtility.DP(5);

		RelativeLayout imageLayout;
		LinearLayout frameLayout;

		imageLayout = new RelativeLayout(context);
		imageLayout.setGravity(Gravity.CENTER);

		frameLayout = new LinearLayout(context);
		frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
		frameLayout.setGravity(Gravity.CENTER);
		
		imageLayout.addView(frameLayout);

		EPImageView iconIv = new EPImageView(context, null);
		iconIv.setId(ICON_IV_ID);
		iconIv.setPaddingRelative(0, iconPadding, 0, iconPadding);
		iconIv.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
		frameLayout.addView(iconIv);

		float leftP = 14, topP = 14;
		int L = EPUtility.DP(leftP);
		int T = EPUtility.DP(topP);
		
		// The lock bitmap sits at a 14 by 14 offset in the image area and is sized 24 by
		// ROW_HEIGHT - 20, which is 55. ShowLock() and LOCK_IV_ID are passed along, and the id
		// lets the holder find the view.
		NorbeRaViewFactory.AddAbsoluteBitmap(context, imageLayout, "mini_lock", "lock", EPUtility.DP(24), EPUtility.DP(ROW_HEIGHT - 20), false, L, T, 0xFF, ShowLock(), LOCK_IV_ID);
		return imageLayout;
	}
	
	@Override
	protected LinearLayout getTextLayout(Context context) {

		int paddingMiniSmall = EPUtility.DP(2);
		int paddingSmall = EPUtility.DP(5);
		
		// TEXT SECTION
		LinearLayout layout = new LinearLayout(context);
		layout.setPaddingRelative(paddingSmall, 0, paddingSmall, 0); 
		layout.setBackgroundColor(Color.TRANSPARENT);
		// The text column matches the image height and centers its lines vertically.
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(ROW_HEIGHT)));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		TextView titleTv = new TextView(context);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		
		titleTv.setPaddingRelative(paddingSmall, paddingSmall, paddingSmall, paddingMiniSmall); 
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		titleTv.setTypeface(Typeface.DEFAULT_BOLD);
		titleTv.setEllipsize(TextUtils.TruncateAt.END);
		
		titleTv.setLines(2);
		titleTv.setTextColor(Color.BLACK);
		titleTv.setId(TITLE_TV_ID);

		layout.addView(titleTv);
		
		TextView subTitleTv = new TextView(context);
		subTitleTv.setGravity(Gravity.CENTER_VERTICAL);
		subTitleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

		subTitleTv.setPaddingRelative(paddingSmall, paddingMiniSmall, paddingSmall, paddingSmall); 
		subTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); 
		subTitleTv.setEllipsize(TextUtils.TruncateAt.END);
		subTitleTv.setSingleLine();
		
		subTitleTv.setTextColor(Color.BLACK);
		subTitleTv.setId(SUBTITLE_TV_ID);
		layout.addView(subTitleTv);
		
		// GONE rather than INVISIBLE gives the two-line title the whole column when no subtitle is
		// shown.
		if (ShowSubtitle()) {
			subTitleTv.setVisibility(View.VISIBLE);
		} else {
			titleTv.setLines(2);
			subTitleTv.setVisibility(View.GONE);
		}

		return layout;
	}
	
	public static class ViewHolder extends EPBaseItemView.ViewHolder {
		EPImageView mIconIv;
		ImageView mLockIv;
		TextView mTitleTv;
		TextView mSubTv;
		ImageView mNoteIv;
		ImageView mStarIv;
		
		public String GetDrawableName() {
			return "";
		}
		
		public ViewHolder(View v, EPItemViews.TYPE viewType) {
			super(v, viewType);
			// Any lookup returns null when the row lacks that view; fill checks only mTitleTv
			// before using the others.
			mIconIv = (EPImageView) v.findViewById(BaseMediaItemView.ICON_IV_ID);
			mLockIv = (ImageView) v.findViewById(BaseMediaItemView.LOCK_IV_ID);
			mTitleTv = (TextView) v.findViewById(BaseMediaItemView.TITLE_TV_ID);
			mSubTv = (TextView) v.findViewById(BaseMediaItemView.SUBTITLE_TV_ID);
			mNoteIv = (ImageView) v.findViewById(EPBaseItemView.NOTE_IV_ID);
			mStarIv = (ImageView) v.findViewById(EPBaseItemView.STAR_IV_ID);
		}
		
		public void fill(Context context, String searchFor, MediaData data) {
			// A null item, or a row without a title view, is left as it was, including any
			// recycled content.
			if (data == null || mTitleTv == null)
				return;
			mTitleTv.setText(data.GetTitle());
			mSubTv.setText(data.GetSubtitle());
			
			// searchFor is passed as the first key of both user-profile lookups, together with the
			// entry type and the media id.
			UserProfileItem profile = App.data().getUserProfile().GetItem(searchFor, "note", data.GetId(), null);
			
			// A note counts only when its value is non-empty. INVISIBLE keeps the icon's space, so
			// rows stay aligned whether or not the note or star shows.
			boolean bHasNote = profile != null ? !profile.GetVal().equals("") : false;
			if (bHasNote)
				mNoteIv.setVisibility(View.VISIBLE);
			else
				mNoteIv.setVisibility(View.INVISIBLE);
			
			if (App.data().getUserProfile().ItemExists(searchFor, "like", data.GetId(), null))
				mStarIv.setVisibility(View.VISIBLE);
			else
				mStarIv.setVisibility(View.INVISIBLE);

			// The placeholder named by GetDrawableName is loaded first, then the item's own icon
			// is loaded over it when the item has one.
			mIconIv.loadImage(GetDrawableName());
			
			String iconName = data.GetIcon();
			// local development server is reached through the emulator host address
			if (iconName != null && iconName.startsWith("http://localhost:8888/")) {
				// Only the leading prefix is replaced, so the path after it is kept.
				iconName = iconName.replace("http://localhost:8888/", "http://" + com.norbera.common.HttpConnection.EmulatorHost() + "/");
			}

			if (iconName != null && !iconName.isEmpty())
				mIconIv.loadImage(iconName);
		}
	}

}
