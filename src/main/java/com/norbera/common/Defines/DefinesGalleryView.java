/*
 * Wraps an EPGalleryView and reports selection changes to an optional DefinesGalleryViewHandler.
 * BuildView picks the adapter in this order: the adapter field, then an ImageAdapter over imgList,
 * then the handler's GetGalleryViewAdapter. MoveTo and GetPos act on the gallery created by the
 * last BuildView.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.norbera.common.EPGalleryView;
import com.norbera.common.ImageAdapter;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class DefinesGalleryView extends DefinesView implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "DefinesGalleryView";
	
	private EPGalleryView gallery = null;
	private ArrayList<String> imgList = null;
	private ImageAdapter adapter = null;
	private int width =0;
	private int height =0;
	private DefinesGalleryViewHandler handler = null;
		
	/**
	 * A fixed size is used only when both values are non-zero; SetWidthHeight(600, 0) falls back
	 * to MATCH_PARENT by WRAP_CONTENT.
	 */
	public void SetWidthHeight(int w, int h) {
		width = w;
		height = h;
	}
	public void SetHandler(DefinesGalleryViewHandler h) {
		handler = h;
	}
	
	public interface DefinesGalleryViewHandler {
		public void OnItemSelected(int index);
		public BaseAdapter GetGalleryViewAdapter();
	}
	
	/**
	 * Needs BuildView first, because gallery is null until then. An index at or past the item
	 * count is logged and ignored.
	 */
	public void MoveTo(int i) {
		if (i<gallery.getCount()) {
			LogUtil.e(TAG, "MoveTo: " + i);
			this.gallery.setSelection(i, true);
		} else {
			LogUtil.e(TAG, "Unable to MoveTo: " + i);			
		}
	}
	
	/**
	 * Returns the id of the selected child view rather than its adapter position, so it depends on
	 * the adapter giving its item views meaningful ids. It returns 0 before BuildView or when
	 * nothing is selected.
	 */
	public int GetPos() {
		if (gallery!=null && gallery.getSelectedView()!=null) {
			return gallery.getSelectedView().getId();
		} else {
			return 0;
		}
	}

	@Override
	public View BuildView(Context context) {

		gallery = new EPGalleryView(context);
		if (width!=0 && height!=0)
			gallery.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		else 
			gallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		gallery.setSpacing(20);
		gallery.setOnItemSelectedListener(this);

		gallery.setBackgroundColor(bgColor);		
		if (adapter != null) {
			gallery.setAdapter(adapter);
	    } else if (imgList!=null) {
	    	gallery.setAdapter(new ImageAdapter(context,imgList));
	    } else if (handler!=null) {
	    	gallery.setAdapter(handler.GetGalleryViewAdapter());
	    }
	    		
		// Stores the gallery in the inherited view field so that base-class code works on the same
		// widget.
		view = gallery;	
		return(gallery);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (handler!=null)
			handler.OnItemSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}


}
