/*
 * A speaker row that shows either a downloaded photo or a monogram of the speaker's names in the
 * same square slot. getImageLayout stacks an image view and a hidden monogram view in one
 * RelativeLayout. Both fill paths, one from a Bundle and one from SpeakerData through the
 * ViewHolder, then ask the app's image download library about the image. A locally stored item
 * shows the photo and hides the monogram; anything else builds the monogram from the first and
 * last name and hides the photo. The Bundle path also adds not-yet-known HTTP images to the
 * library.
 */
package com.norbera.common.View;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Defines.DefinesMonogramView;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

public class MonogramSpeakerItemView extends SpeakerItemView {

	/**
	 * Fixed id given to the monogram view so that fill and the ViewHolder can find it with
	 * findViewById.
	 */
	public static final int MONOGRAM_RL_ID = 110001;
	
	@Override
	protected RelativeLayout getImageLayout(Context context) {
		// The slot is square: getImageWidth() in dp, converted to px, sets both sides of the
		// frame, the image container and the image.
		int px = EPUtility.DP(getImageWidth());
		// Background.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px, px);
		relativeLayout.setLayoutParams(layoutParams);
		// Image.
		LinearLayout linearLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(px, px);
		linearLayout.setLayoutParams(tempParams);
		linearLayout.setGravity(Gravity.CENTER);
		relativeLayout.addView(linearLayout);
		EPImageView image = new EPImageView(context, this);
		image.setId(ICON_IV_ID);
		LinearLayout.LayoutParams imageParams1 = new LinearLayout.LayoutParams(px, px);
		image.setLayoutParams(imageParams1);
		// Placeholder from getDefaultImage, shown until a photo is loaded.
		int drawableId = FilesUtil.getDrawableResource(getDefaultImage());
		image.setImageResource(drawableId);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		linearLayout.addView(image);
		// Monogram.
		View monogramView = (new DefinesMonogramView()).BuildView(context);
		monogramView.setId(MONOGRAM_RL_ID);
		// Starts hidden; each fill decides whether it or the photo is shown.
		monogramView.setVisibility(View.GONE);
		relativeLayout.addView(monogramView);
		//
		return relativeLayout;
	}

	@Override
	public void fill(Context context, Bundle bundle) {
		String text = null;
		// Both names are joined with a single space for the name line, and the raw values are also
		// used for the monogram.
		String firstName = bundle.getString("firstname");
		String lastName = bundle.getString("lastname");
		text = firstName + " " + lastName;
		setTextById(NAME_TV_ID, text);
		String title = bundle.getString("title");
		setTextById(TITLE_TV_ID, title);
		String subtitle = bundle.getString("subtitle");
		setTextById(SUBTITLE_TV_ID, subtitle);
		String image = bundle.getString("image");
		// getBoolean returns false for missing keys, so an absent flag leaves its icon hidden.
		boolean like = bundle.getBoolean("like");
		boolean note = bundle.getBoolean("note");
		boolean newmsg = bundle.getBoolean("newmsg");
		boolean msg = bundle.getBoolean("msg");
		boolean blocked = bundle.getBoolean("blocked");
		setIconInvisibleById(STAR_IV_ID, !like);
		setIconInvisibleById(NOTE_IV_ID, !note);
		setIconGoneById(NEWMSG_IV_ID, !newmsg);
		setIconGoneById(MSG_IV_ID, !msg);
		setIconGoneById(BLOCKED_IV_ID, !blocked);
		EPImageView imageIv = (EPImageView)findViewById(ICON_IV_ID);
		RelativeLayout monoRl = (RelativeLayout)findViewById(MONOGRAM_RL_ID);
		if (imageIv != null) {
			imageIv.setVisibility(View.VISIBLE);
			// Use image if found.
			DownloadLibrary lib = App.data().getDownloadLibraryManager().getImageLibrary();
			DownloadLibraryItem item = lib.GetItem(image);
			// Only an entry whose file is local counts as found. An entry that is known but not
			// yet local falls through to the monogram branch.
			if (item != null && item.GetLocal()) {
				if (imageIv != null) {
					imageIv.setVisibility(View.VISIBLE);
					imageIv.loadImage(image);
				}
				if (monoRl != null) {
					monoRl.setVisibility(View.GONE);
				}
			} else {
				// Add to library.
				if (item == null && !image.isEmpty() && EPUtility.IsHTTP(image)) {
					lib.AddItem(image);
				}
				// Build monogram.
				if (monoRl != null) {
					// A fresh DefinesMonogramView writes the names into the existing monogram
					// layout found by id; no new view is added.
					DefinesMonogramView monogramView = new DefinesMonogramView();
					// name.
					monogramView.SetName(firstName, lastName);
					// build.
					monogramView.BuildViewFromTags(monoRl);
				}
				if (imageIv != null) {
					imageIv.setVisibility(View.GONE);
				}
			}
		}
	}

	public MonogramSpeakerItemView(Context context,
			EPListItemHandler epListItemHandler, boolean enableLeftIcons,
			boolean enableImageBorder, boolean enablePlus,
			boolean loadFullImage, boolean isPresenter) {
		super(context, epListItemHandler, enableLeftIcons, enableImageBorder, enablePlus,
			  loadFullImage, isPresenter, true);
	}
	
	//
	// Speaker view holder.
	//
	public static class ViewHolder extends SpeakerItemView.ViewHolder {

		/**
		 * Monogram layout looked up once by MONOGRAM_RL_ID when the holder is built; it is null if
		 * the row lacks one.
		 */
		RelativeLayout monoRl;

		public static MonogramSpeakerItemView CreateView(Context context,
				View convertView) {
			if (convertView == null || convertView.getTag() == null
					|| !(convertView.getTag() instanceof MonogramSpeakerItemView.ViewHolder)) {
				// Argument order follows the constructor: null handler, enableLeftIcons true,
				// enableImageBorder true, enablePlus false, loadFullImage true, isPresenter true.
				MonogramSpeakerItemView currentView = new MonogramSpeakerItemView(
						context, null, true, true, false, true, true);
				ViewHolder holder = new ViewHolder(currentView);
				currentView.setTag(holder);
				convertView = currentView;
			} 
			
			MonogramSpeakerItemView view = (MonogramSpeakerItemView)convertView;
			return view;
		}

		public ViewHolder(View view) {
			super(view, EPItemViews.TYPE.SPEAKER);
			//
			monoRl = (RelativeLayout)view.findViewById(MONOGRAM_RL_ID);
		}

		/**
		 * Lets callers give another row type while keeping the same monogram lookup.
		 */
		public ViewHolder(View view, EPItemViews.TYPE type) {
			super(view, type);
			//
			monoRl = (RelativeLayout)view.findViewById(MONOGRAM_RL_ID);
		}
		
		@Override
		public void fill(Context context, String table, SpeakerData speaker_data) {
			// The base fill runs first, and this method then only chooses between photo and
			// monogram. Unlike the Bundle fill, it does not add missing images to the library.
			super.fill(context, table, speaker_data);
			// Use image if found.
			DownloadLibrary lib = App.data().getDownloadLibraryManager().getImageLibrary();
			DownloadLibraryItem item = lib.GetItem(speaker_data.GetImage());
			if (item != null && item.GetLocal()) {
				if (iconIv != null) {
					iconIv.setVisibility(View.VISIBLE);
				}
				if (monoRl != null) {
					monoRl.setVisibility(View.GONE);
				}
			} else {
				// Build monogram.
				if (monoRl != null) {
					DefinesMonogramView monogramView = new DefinesMonogramView();
					// Name.
					monogramView.SetName(speaker_data.GetFirstName(), speaker_data.GetLastName());
					// Build.
					monogramView.BuildViewFromTags(monoRl);
				}
				if (iconIv != null) {
					iconIv.setVisibility(View.GONE);
				}
			}
		}
	}
	
}
