/*
 * Builds a list-row view for one event: an optional coloured side banner, an 80 dp icon loaded
 * through the app's image download library, a bold title and a grey subtitle, plus an optional
 * accessory arrow. The setters only store trimmed strings, and BuildView reads them when it
 * creates the widgets. BuildViewFromTags refills an already built row by finding its children
 * through fixed ids, while ReuseView refreshes the widgets kept in fields by the last BuildView.
 * Icon loading goes through a helper DefinesImageView with this object as its download handler.
 * The download callbacks update iconIv and notify the DefinesEventViewHandler only for the URL
 * most recently requested.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.R;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPRotatedTextView;

public class DefinesEventView extends DefinesImageView implements DownloadLibraryItem.DownloadLibraryHandler {
	private static final String TAG = "DefinesEventView";
	/**
	 * Fixed ids set with setId in BuildView so that BuildViewFromTags can find the same children
	 * again in a row that was built earlier.
	 */
	private static final int BG_IMG_VIEW = 100;
	private static final int ICON_IMG_VIEW = 101;
	private static final int TITLE_TEXT_VIEW = 103;
	private static final int ORG_TEXT_VIEW = 104;
	private static final int SIDE_BANNER_VIEW = 105; 
	/**
	 * Optional listener; both download callbacks check it for null before calling it.
	 */
	DefinesEventViewHandler handler = null;
	
	boolean showAccessory = true;
	String title = "";
	String subTitle = "";
	String sideBannerColor = "";
	String sideBannerStr = "";
	String sideBannerTxtColor = "";
	
	ImageView bgIv = null;
	ImageView iconIv = null;
	
	LinearLayout horLayout = null;
	String iconImg = "";
	
	TextView titleTv = null;
	TextView subtitleTv = null;
	DownloadLibrary imageLibrary = null;
	/**
	 * Last URL passed to BuildIconImageView; the download callbacks compare the finished URL
	 * against it so that results for other images do not reach the handler.
	 */
	String url ="";

	/**
	 * Resource id of the placeholder image; 0 means it has not been resolved yet, which
	 * BuildViewFromTags checks before using it.
	 */
	int defaultEventImgRes = 0;
	String defaultEventImgStr = "";
	Bitmap defaultEventImg;
	boolean bHighDensity = false;

	
	public interface DefinesEventViewHandler {
		public void OnDefinesEventViewUpdate(String url);
		public void OnDefinesEventViewUpdateFailed(String url);
	}

	/**
	 * Chooses the placeholder by background colour: "default_slide_loading" when
	 * EP_BACKGROUND_COLOR parses to white, otherwise the "_w" variant. Comparing parsed ints makes
	 * "#ffffff" match "#FFFFFF", and Color.parseColor throws IllegalArgumentException on a
	 * malformed colour string.
	 */
	public DefinesEventView(DefinesEventViewHandler h) {
		super();
		handler = h;
		imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();

		defaultEventImgStr = "default_slide_loading_w";
		if (Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) == Color.parseColor("#FFFFFF"))
			defaultEventImgStr = "default_slide_loading";
		defaultEventImg = FilesUtil.getBitmap(defaultEventImgStr);
	}
	/**
	 * Same setup as the first constructor, but it first turns off handler registration in the base
	 * class and records bBigIcon in bHighDensity.
	 */
	public DefinesEventView(DefinesEventViewHandler h, boolean bBigIcon) {		
	    super.setRegisterHandler(false);
	    bHighDensity = bBigIcon;
		handler = h;
		imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
			
		defaultEventImgStr = "default_slide_loading_w";
		if (Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) == Color.parseColor("#FFFFFF"))
			defaultEventImgStr = "default_slide_loading";
		defaultEventImg = FilesUtil.getBitmap(defaultEventImgStr);
	}
		
	/**
	 * Every string argument must be non-null, because each setter calls trim on it.
	 */
	public void SetParameters(String title,String subtitle,String sideBannerStr,String sideBannerColor,String sideBannerTextColor,boolean showAccessory) {

		this.showAccessory = showAccessory;

		SetTitle(title);
		SetSubTitle(subtitle);
		SetSideBanner(sideBannerColor, sideBannerStr, sideBannerTextColor);
	}
	/**
	 * An empty name means no background image view is created; subclasses can return a drawable
	 * name to add one.
	 */
	protected String GetCellBackground() {
		return "";
	}
	public void SetTitle(String title) {
		this.title = title.trim();
	}
	public void SetSubTitle(String st) {
		this.subTitle = st.trim();
	}
	public void SetSideBanner(String color, String str, String txtColor) {
		this.sideBannerStr = str.trim();
		this.sideBannerColor = color.trim();
		this.sideBannerTxtColor = txtColor.trim();
	}

	public void SetIconImage(String url) {
		iconImg = url;
	}
	
	/**
	 * Records URL for the download callbacks and resolves the placeholder resource. It then hands
	 * the load to a new DefinesImageView that has registration turned off, uses this object as its
	 * handler and reuses the inherited storeImages flag. A failed start is only logged, and the
	 * same ImageView is returned either way.
	 */
	protected ImageView BuildIconImageView(ImageView iconImage, String URL) {
		this.url = URL;
		iconImage.setBackgroundColor(Color.TRANSPARENT);

		defaultEventImgRes = FilesUtil.getDrawableResource(defaultEventImgStr);

		DefinesImageView im = new DefinesImageView();
		im.setRegisterHandler(false);
		if (!im.BuildImageView(URL, 
				iconImage, 
				this.storeImages, 
				defaultEventImgRes, 
				null, 
				this,
				false)) {
			LogUtil.e(TAG,"BuildIconImageView:BuildImageView Failed " + URL);
		}
		return iconImage;
	}	


	protected ImageView CreateIconImage(Context context, String iconImgUrl) {
		ImageView ivIcon = new ImageView(context);
		ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ivIcon = BuildIconImageView(ivIcon,iconImgUrl);
		return(ivIcon);
	}


	/**
	 * Each child is optional, and any id that is missing from v is skipped. The side banner is
	 * visible whenever its text is non-empty and falls back to a white background and black text
	 * when no colours are set. A malformed colour string makes Color.parseColor throw out of this
	 * method.
	 */
	public View BuildViewFromTags(Context context, View v) {
		
		ImageView bg = (ImageView) v.findViewById(BG_IMG_VIEW);
		if(bg!=null) {
			bg.setImageResource(FilesUtil.getDrawableResource(GetCellBackground()));
		}
		EPRotatedTextView side = (EPRotatedTextView) v.findViewById(SIDE_BANNER_VIEW);
		if (side!=null) {
			if (!sideBannerStr.equals("")) {
				side.setVisibility(View.VISIBLE);
			} else {
				side.setVisibility(View.INVISIBLE);
			}
			if (!sideBannerColor.equals(""))
				side.setBackgroundColor(Color.parseColor(sideBannerColor));
			else 
				side.setBackgroundColor(Color.WHITE);
			if (!sideBannerTxtColor.equals(""))
				side.setTextColor(Color.parseColor(sideBannerTxtColor));
			else 
				side.setTextColor(Color.BLACK);		
			side.setText(sideBannerStr);
		}
		ImageView iconImage = (ImageView) v.findViewById(ICON_IMG_VIEW);
		if (iconImage!=null) {
			// The placeholder is shown first so the row is not blank while the download runs.
			// Errors are caught so a failed image load does not stop the title and subtitle from
			// being filled.
			try {
				if (defaultEventImgRes==0)
					defaultEventImgRes = FilesUtil.getDrawableResource(defaultEventImgStr);
				iconImage.setImageResource(defaultEventImgRes);	
				BuildIconImageView(iconImage,iconImg);
			} catch(OutOfMemoryError E) {
				LogUtil.e(TAG, "OutOfMemoryError: " + E.getLocalizedMessage());
			} catch(Exception E) {
				LogUtil.e(TAG, "Exception: " + E.getLocalizedMessage());				
			}
		}

		TextView tv = (TextView)v.findViewById(TITLE_TEXT_VIEW);
		if(tv!=null) {
			tv.setText(title);
		}

		tv = (TextView)v.findViewById(ORG_TEXT_VIEW);
		if(tv!=null) { 
			tv.setText(subTitle);
		}

		return(v);
	}

	/**
	 * Nests horLayout inside mainRLyt. horLayout holds the icon banner (side banner, 80 dp icon
	 * box, optional background) and then a text column with weight 1. The icon view is created
	 * empty here, and the image is loaded later by ReuseView or BuildViewFromTags. Unlike
	 * BuildViewFromTags, the side banner is shown here only when both its text and its colour are
	 * non-empty.
	 */
	@Override
	public View BuildView(Context context) {
		
	    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
	    int iconSize=EPUtility.DP(80);

		RelativeLayout mainRLyt = new RelativeLayout(context);		
		mainRLyt.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout iconBanner = new LinearLayout(context);		
		iconBanner.setGravity(Gravity.CENTER_VERTICAL);
		iconBanner.setBackgroundColor(Color.TRANSPARENT);
		iconBanner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		// bgIv exists only when GetCellBackground is non-empty, and it is added after the icon box
		// further down under the same check.
		if (!GetCellBackground().equals("")) {
			bgIv = new ImageView(context);
			bgIv.setId(BG_IMG_VIEW);
		}	
			
		EPRotatedTextView side = new EPRotatedTextView(context);
		side.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
		side.setVisibility(View.INVISIBLE);
		side.setId(SIDE_BANNER_VIEW);
		side.setTextColor(Color.WHITE);
		if (!sideBannerStr.equals("") && !sideBannerColor.equals("")) {			
			side.setBackgroundColor(Color.parseColor(sideBannerColor));
			side.setText(sideBannerStr);
			side.setVisibility(View.VISIBLE);
		}
		iconBanner.addView(side);
			
		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(new LayoutParams(iconSize, iconSize));
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setGravity(Gravity.CENTER);
			
		iconIv=new ImageView(context);
		iconIv.setId(ICON_IMG_VIEW);		
		iconIv.setMinimumHeight(iconSize);
		iconIv.setMinimumWidth(iconSize);		
		iconIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Title padding is 5 dp at start and top with 10 dp at end; subtitle padding is 10 dp on
		// all sides except the bottom.
		int pad=EPUtility.DP(5);
		int pad2=EPUtility.DP(10);
		iconIv.setPaddingRelative(pad, pad, pad, pad);
		container.addView(iconIv);
		iconBanner.addView(container);	
					
		if (!GetCellBackground().equals("")) {
			iconBanner.addView(this.bgIv);
		}

		horLayout = new LinearLayout(context);	
		horLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		horLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The tag lets code that holds only the row view get this object back.
		horLayout.setTag(this);	
		horLayout.setOrientation(LinearLayout.HORIZONTAL);
		horLayout.setKeepScreenOn(true);
		
		LinearLayout textLayout = new LinearLayout(context);
		// Weight 1 gives the text column all the width left in horLayout after the icon banner.
		textLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1));
		textLayout.setOrientation(LinearLayout.VERTICAL);
				
		titleTv = new TextView(context);		
		titleTv.setPaddingRelative(pad, pad,pad2, 0);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
		titleTv.setTypeface(null,Typeface.BOLD);
		titleTv.setTextColor(Color.BLACK);
		titleTv.setText(title);
		titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		titleTv.setId(TITLE_TEXT_VIEW);
		titleTv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		
		subtitleTv = new TextView(context);
		subtitleTv.setPaddingRelative(pad2, pad2,pad2, 0);
		subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		subtitleTv.setTextColor(Color.GRAY);
		subtitleTv.setText(subTitle);
		subtitleTv.setId(ORG_TEXT_VIEW);
		subtitleTv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		
		textLayout.addView(titleTv);
		textLayout.addView(subtitleTv);

		horLayout.addView(iconBanner);
		horLayout.addView(textLayout);
		
		if(showAccessory) {
			ImageView detailIcon = new ImageView(context);
			detailIcon.setBackgroundColor(Color.TRANSPARENT);
			// Places the arrow with raw pixel padding (screenWidth minus 20 from the start, 29
			// from the top). The rtl_mirror_flip integer sets its Y rotation for mirroring, and
			// because it is added before horLayout it is drawn underneath the row.
			detailIcon.setPaddingRelative(screenWidth-20, 29, 0, 0);
			detailIcon.setImageBitmap(FilesUtil.getBitmap("detaildisclosurebutton@2x"));			
			detailIcon.setRotationY(context.getResources().getInteger(R.integer.rtl_mirror_flip));
			mainRLyt.addView(detailIcon);
		}		
		mainRLyt.addView(horLayout);
				
		return mainRLyt;
	}


	/**
	 * Needs BuildView to have run, because iconIv, titleTv and subtitleTv are dereferenced
	 * directly. It returns horLayout, not the outer mainRLyt.
	 */
	public View ReuseView() {

		BuildIconImageView(this.iconIv,iconImg);
		titleTv.setText(title);
		subtitleTv.setText(subTitle);

		return horLayout;
	}

	/**
	 * Passes the stored url to the shared static helper, which decides whether iconUrl belongs to
	 * this icon. The handler is told only when the two match exactly.
	 */
	@Override
	public void DownloadLibraryUpdate(String iconUrl) {
		DefinesImageView.DownloadLibraryUpdate(url, iconUrl, iconIv, this.imageLibrary, this);
		if (url.equals(iconUrl)) {
			if (handler!=null)
				handler.OnDefinesEventViewUpdate(iconUrl);
		}
	}

	@Override
	public void DownloadLibraryUpdatePercent(String file, int percent) {
	}

	@Override
	public void DownloadLibraryFileNotFoundError(String file) {
	}

	@Override
	public void DownloadLibraryUpdateFailed(String iconUrl, boolean big) {
		// On failure, the helper is given defaultEventImgRes so that it can fall back to the
		// placeholder.
		DefinesImageView.DownloadLibraryUpdateFailed(url, iconUrl, iconIv, defaultEventImgRes, this.imageLibrary, this);
		if (url.equals(iconUrl)) {
			if (handler!=null)
				handler.OnDefinesEventViewUpdateFailed(iconUrl);
		}
		
	}
	
	/**
	 * Drops references to the views, the library and the placeholder bitmap; handler, url and the
	 * stored strings are kept.
	 */
	public void Destroy() {
		bgIv = null;
		iconIv = null;
		
		horLayout = null;
		titleTv = null;
		subtitleTv = null;
		imageLibrary = null;
		defaultEventImg = null;
		
	}

}
