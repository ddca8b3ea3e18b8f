/*
 * A fixed "search more" list row: a faded asset image on the left and one line of localized text
 * in the banner color, with no per-row data. It overrides the base row's hooks for image size,
 * image layout, text layout and icon padding. It implements the download-library callbacks with
 * empty bodies. Its ViewHolder reuses or builds the row, and the constructor turns every base
 * feature flag off.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

public class SearchMoreItemView extends EPBaseItemView implements DownloadLibraryItem.DownloadLibraryHandler {
	
	// Image size.
	protected static int IMG_WIDTH = 55;
	/**
	 * Row height in dp, equal to the image width. Both fields are static and non-final, so a
	 * change applies to every instance.
	 */
	protected static int ROW_HEIGHT = 55;
	
	//
	// Override.
	//
	@Override
	protected int getImageWidth() {
		return IMG_WIDTH;
	}
	
	@Override
	protected int getRowHeight() {
		return ROW_HEIGHT;
	}
	
	@Override
	protected RelativeLayout getImageLayout(Context context) {
		// Pixel sizes.
		int pxImgWidth = EPUtility.DP(IMG_WIDTH + 5);
		int pxRowHeight = EPUtility.DP(ROW_HEIGHT);
		// Background.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pxImgWidth, pxRowHeight);
		relativeLayout.setLayoutParams(layoutParams);
		// Image.
		ImageView image = new ImageView(context);
		RelativeLayout.LayoutParams imageParams1 = new RelativeLayout.LayoutParams(pxImgWidth, pxRowHeight);
		image.setLayoutParams(imageParams1);
		Bitmap img = FilesUtil.getBitmapFromAssetImages("images/tab_findprogram_sta_b@2x");
		image.setImageBitmap(img);
		// ImageView.setAlpha(int) takes 0 to 255, so 80 draws the image at about 31% opacity.
		image.setAlpha(80);
		relativeLayout.addView(image);
		// Done.
		return relativeLayout;
	}
	
	// Use banner color.
	@Override
	protected LinearLayout getTextLayout(Context context) {
		// Layout.
		LinearLayout linearLayout = new LinearLayout(context);
		// Relative padding of 30 dp at the start and 10 dp at the end, which swaps sides in
		// right-to-left layouts.
		linearLayout.setPaddingRelative(EPUtility.DP(30f), 0, EPUtility.DP(10f), 0);
		linearLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// Text.
		TextView textView = new TextView(context);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
		String text = EPLocal.getString(319);
		textView.setText(text);
		// The color comes from the app's defines, so the text follows the banner color.
		int color = (App.data().defines()).BANNER_COLOR;
		textView.setTextColor(color);
		textView.setPaddingRelative(EPUtility.DP(5f), 0, 0, 0);
		linearLayout.addView(textView);
		//
		return linearLayout;
	}
	
	// Position properly.
	@Override
	public int getLeftIconPad() {
		return (EPUtility.DP(-3f));
	}
	
	@Override
	protected int getTopBottomIconPad() {
		// The same 10 dp is returned for both top and bottom icon padding.
		return EPUtility.DP(10f);
	}
	
	/**
	 * All six download-library callbacks are empty, so any event sent to this row has no effect.
	 */
	@Override
	public void DownloadLibraryAuthenticationError(String string) {
		// Nothing to do.
	}

	@Override
	public void DownloadLibraryFileNotFoundError(String string) {
		// Nothing to do.
	}

	@Override
	public void DownloadLibraryPermissionError(String string) {
		// Nothing to do.
	}

	@Override
	public void DownloadLibraryUpdate(String string) {
		// Nothing to do.
	}

	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean failed) {
		// Nothing to do.
	}

	@Override
	public void DownloadLibraryUpdatePercent(String url, int percent) {
		// Nothing to do.
	}
	
	//
	// Search more view holder.
	//
	public static class ViewHolder extends EPBaseItemView.ViewHolder {
		public static SearchMoreItemView CreateView(Context context,
				View convertView) {
			// Rows are reused only when tagged with this class's ViewHolder; new ones get a null
			// handler.
			if (convertView == null || convertView.getTag() == null
					|| !(convertView.getTag() instanceof SearchMoreItemView.ViewHolder)) {
				SearchMoreItemView currentView = new SearchMoreItemView(
						context, null);
				ViewHolder holder = new ViewHolder(currentView);
				currentView.setTag(holder);
				convertView = currentView;
			} 
			
			SearchMoreItemView view = (SearchMoreItemView)convertView;
			return view;
		}

		public ViewHolder(View view) {
			super(view, EPItemViews.TYPE.SEARCH_MORE);
		}
	}
	
	public SearchMoreItemView(Context context,
			EPListItemHandler epListItemHandler) {
		// All seven flags are false, so the base row builds none of the optional parts.
		super(context, 
			  epListItemHandler,
			  false,  //  enableLeftIcons,
			  false, //  enableRightIcons,
			  false, //  enablePlus,
			  false, //  loadFullImage,
			  false, //  isPresenter,
			  false, //  isUnread,
			  false //  showUserStatus
		);
	}
	
}
