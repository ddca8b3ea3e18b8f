/*
 * Builds the centred header of an expo detail screen: a 160×140 dp icon, a two-line ellipsized
 * title and, when there is a subtitle, a one-line subtitle row that can begin with a small map
 * icon. BuildView calls the overridden CreateIconImage, which creates iconIv as an EPImageView,
 * starts its load and records url. The outer height is 305 dp, or 270 dp when the subtitle is
 * empty. Title, subtitle, colours and the default icon name come from inherited fields.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.View.EPImageView;

public class DefinesExpoDetailView extends DefinesStandardMediaView {
	private static final String TAG = "DefinesExpoDetailView";

	/**
	 * Read only in BuildView, so it must be set before the view is built.
	 */
	private boolean locationMapAvailable = false;
		
	public void SetLocationMapAvailable(boolean v) {
		locationMapAvailable = v;
	}
	
	@Override
	public View BuildView(Context context) {
		
		int ICON_WIDTH = EPUtility.DP(160);
			
		int LAYOUT_HEIGHT = EPUtility.DP(305);
		if (subTitle.length()==0) LAYOUT_HEIGHT = EPUtility.DP(270);
			
		int Y_PAD = EPUtility.DP(20);
		int TEXT_X_PAD = EPUtility.DP(30);
		
		int TEXT_COLOR = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);

	
		//master outlying main frame -----------------
		RelativeLayout rl = new RelativeLayout(context);
		rl.setBackgroundColor(Color.TRANSPARENT);
		rl.setMinimumWidth(EPUtility.DP(100));
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LAYOUT_HEIGHT));
		
		
		//lower background frame -----------------
		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundColor(Color.TRANSPARENT);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ICON_WIDTH,  EPUtility.DP(140)));
		ll.setGravity(Gravity.CENTER);
		
				
		// CreateIconImage returns iconIv itself, so id 100 lands on the same view that ll adds on
		// the next line.
		ImageView staticIv = CreateIconImage(context, iconImg);
		staticIv.setId(100);
		ll.addView(iconIv);
		
		// With either value of putBackgroundBack, a non-empty GetCellBackground adds a bitmap view
		// to rl before the text container, so the background is drawn behind the text.
		if (putBackgroundBack) {
			if (!GetCellBackground().equals("")) {
				bgIv = new ImageView(context);
				bgIv.setImageBitmap(FilesUtil.getBitmap(GetCellBackground()));
				rl.addView(bgIv);
			}
		} else {
			if (!GetCellBackground().equals("")) {
				bgIv = new ImageView(context);
				bgIv.setImageBitmap(FilesUtil.getBitmap(GetCellBackground()));
				rl.addView(bgIv);
			}
		}		
		//container for text -----------------
		LinearLayout l = new LinearLayout(context);
		l.setPaddingRelative(0, 0,0, 0);
		l.setBackgroundColor(Color.TRANSPARENT);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LAYOUT_HEIGHT));
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER);
		
		l.addView(ll);
		
		titleTv=new TextView(context);
		titleTv.setId(101);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		titleTv.setPaddingRelative(TEXT_X_PAD,Y_PAD, TEXT_X_PAD, 0);
		titleTv.setLines(2);
		titleTv.setTextColor(TEXT_COLOR);
		
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		titleTv.setEllipsize(TextUtils.TruncateAt.END);
		titleTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		titleTv.setText(title);
		l.addView(titleTv);
		
		if (subTitle.length()>0) {
			LinearLayout subInfo = new LinearLayout(context);
			subInfo.setPaddingRelative(TEXT_X_PAD,TEXT_X_PAD, TEXT_X_PAD, 0);
			subInfo.setBackgroundColor(Color.TRANSPARENT);		
			subInfo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(50)));
			subInfo.setOrientation(LinearLayout.HORIZONTAL);
			subInfo.setGravity(Gravity.CENTER);
		
			if (locationMapAvailable) {
				ImageView mapIcon = new ImageView(context);
				mapIcon.setLayoutParams(new LinearLayout.LayoutParams(EPUtility.DP(14),EPUtility.DP(14)));
				mapIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mapIcon.setBackgroundColor(Color.TRANSPARENT);
	
				Bitmap bm = FilesUtil.getBitmap("mini_map");
				if (bm!=null) {
					mapIcon.setImageBitmap(bm);
					// The banner colour is used as a background only when the map bitmap was
					// found; otherwise the 14 dp view stays transparent.
					mapIcon.setBackgroundColor(App.data().defines().BANNER_COLOR);
				}			
				subInfo.addView(mapIcon);
			}
			subtitleTv = new TextView(context);
			subtitleTv.setId(102);
			subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			subtitleTv.setGravity(Gravity.CENTER_VERTICAL);
			subtitleTv.setPaddingRelative(EPUtility.DP(4),0,0,0);
			subtitleTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			subtitleTv.setLines(1);
			subtitleTv.setTextColor(subtitleColor);
			subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
			// Adds a space after each comma, so "Hall A,Booth 12" shows as "Hall A, Booth 12". The
			// field itself is changed, so every later BuildView adds another space after each
			// comma.
			subTitle = subTitle.replace(",", ", ");
			subtitleTv.setText(subTitle);
			subInfo.addView(subtitleTv);
			
			l.addView(subInfo);
		}
	
		rl.addView(l);
	
		// The outer centred LinearLayout lets the fixed-height frame sit centred within whatever
		// parent it is placed in.
		LinearLayout mainLyt = new LinearLayout(context);
		mainLyt.setGravity(Gravity.CENTER);
		mainLyt.addView(rl);
		return(mainLyt);
	}
	/**
	 * Falls back to the "default_expo" placeholder when the inherited defaultIconImg is null or
	 * empty. It fixes the icon at 160×140 dp, starts the load through EPImageView and stores the
	 * URL in url for the inherited download callbacks.
	 */
	@Override
	protected ImageView CreateIconImage(Context context, String iconImgUrl) {
		int ICON_WIDTH = EPUtility.DP(160);	
		int ICON_HEIGHT = EPUtility.DP(140);

		if(defaultIconImg==null || defaultIconImg.equals(""))
			defaultIconImg = "default_expo";
		iconIv = new EPImageView(context,defaultIconImg,null);
		iconIv.setMinimumWidth(ICON_WIDTH);
		iconIv.setMinimumHeight(ICON_HEIGHT);		
		iconIv.setLayoutParams(new LinearLayout.LayoutParams(ICON_WIDTH,ICON_HEIGHT));
		iconIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
		iconIv.setBackgroundColor(Color.TRANSPARENT);
		iconIv.setAdjustViewBounds(true);
		iconIv.loadImage(iconImgUrl);		
		iconIv.setBackgroundColor(Color.TRANSPARENT);

		this.url = iconImgUrl;
		return iconIv;
	}

	
}
