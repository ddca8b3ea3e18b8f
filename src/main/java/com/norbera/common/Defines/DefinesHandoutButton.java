/*
 * Builds a 40 dp square image button coloured with the banner colour. Its icon is picked from the
 * current index and the enabled flag. A click asks DefinesHandoutButtonHandler for the new index
 * and redraws the icon when the index changes. The three icon-name getters return empty strings
 * here, and SetImage resolves whatever name they return.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norbera.common.App;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;

public class DefinesHandoutButton extends DefinesView implements View.OnClickListener {
	private String name = "";
	private int index = 0;
	
	/**
	 * Stored from the constructor and only reported back by isLeft.
	 */
	private boolean left = false;

	protected String talkBack = "";
	
	private DefinesHandoutButtonHandler handler = null;
	private boolean enabled = false;
	protected ImageButton button = null;
	
	/**
	 * Passed back to the handler on every click, next to the current index.
	 */
	private int itemIndex = 0;
	
	private boolean visible =true;
	
	public interface DefinesHandoutButtonHandler {
		public int OnHandoutButtonClick(String name, int currentIndex, int itemIndex);
	}
	
	public interface DefinesHandoutButtonInterface {
		public String GetIconDisabledName(int index);
		public String GetIconEnabledName(int index);		
		public String GetIconSelName(int index);
	}
	
	/**
	 * Built from a manifest element with no handler and disabled, so BuildView attaches no click
	 * listener.
	 */
	public DefinesHandoutButton(NorbeRaElement element) {
		super(element);
		handler = null;
		enabled = false;
	}
	
	public DefinesHandoutButton(DefinesHandoutButtonHandler h, boolean enabled, String name, int currentIndex, boolean left) {		
		super();
		this.left = left;
		
		index = currentIndex;
		this.name = name;
		handler = h;
		this.enabled = enabled;
	}
	
	public void SetEnabled(boolean e) {
		enabled = e;
	}
	
	@Override
	public String GetName() {
		return name;
	}
	
	/**
	 * Stored so BuildView can apply it, and applied at once if the button already exists.
	 */
	public void SetTalkBack(String s) {
		talkBack = s;
		if (button!=null)
			button.setContentDescription(s);
	}
	
	
	public String GetIconDisabledName(int index) {
		return("");
	}
	public String GetIconEnabledName(int index) {
		return("");
	}
	public String GetIconSelName(int index) {
		return("");
	}
	public void SetItemIndex(int index) {
		itemIndex = index;
	}
	public void SetVisible(boolean visible) {
		this.visible = visible;
		if (button!=null) {
			if(visible) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Needs BuildView first, because button is used without a null check.
	 */
	@Override
	public void SetBackgroundColor(int color) {
		button.setBackgroundColor(color);
	}
	public int GetItemIndex() {
		return itemIndex;
	}
	
	public boolean isLeft() {
		return left;
	}
	
	protected void SetImage(ImageButton ib) {
		ib.setImageResource(FilesUtil.getDrawableResource(enabled?GetIconEnabledName(index):GetIconDisabledName(index)));
	}
	
	@Override
	public View BuildView(Context context) {
		int the_margin=0;
		int BUTTON_WIDTH = EPUtility.DP(40);

		button = new ImageButton(context);	
		SetImage(button);
		// The BANNER_COLOR define may be stored without its '#', so "336699" becomes "#336699"
		// before parsing.
		String color = App.data().getDefine("BANNER_COLOR");
		if (!color.startsWith("#")) color = "#" + color;
		
		button.setBackgroundColor(Color.parseColor(color));
		button.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_WIDTH));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
		// The margins are 5 raw pixels on each side, not density-scaled like the 40 dp size.
		params.setMargins(the_margin+5, 0, the_margin+5, 0);
		button.setLayoutParams(params);
		button.setScaleType(ImageView.ScaleType.CENTER_CROP);
		button.setPaddingRelative(0, 0, 0, 0);
		// The listener is attached only if the button is enabled at build time; a later SetEnabled
		// changes only which icon SetImage picks.
		if(enabled) button.setOnClickListener(this);
		// Reapplies any visibility that was set before the button existed.
		SetVisible(visible);
		
		if(talkBack.length()>0) button.setContentDescription(talkBack);
		
		return(button);
	}
	public void SetIndex(int index) {
		this.index = index;
		if (button!=null) {
			SetImage(button);
		}
	}

	/**
	 * Requires a handler, which the element constructor leaves null. The icon is reloaded only
	 * when the returned index differs from the current one.
	 */
	@Override
	public void onClick(View v) {
		int newIndex = handler.OnHandoutButtonClick(this.name,this.index,this.itemIndex);
		if(index!=newIndex){
			index = newIndex;
			SetImage(button);
		}
	}

}
