/*
 * A media list row that shows the "icon_pdf_2x" drawable and a subtitle and never a lock, all set
 * through overrides of the base media row. Its ViewHolder either reuses a recycled row or builds a
 * new one.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

public class MediaStandardItemView extends BaseMediaItemView {
	
	@Override
	protected String GetDrawableName() {
		return "icon_pdf_2x";
	}

	@Override
	protected boolean ShowLock() {
		return false;
	}
	
	@Override
	protected boolean ShowSubtitle() {
		return true;
	}
	
	//
	// Standard view holder
	//
	public static class ViewHolder extends BaseMediaItemView.ViewHolder {
		@Override
		public String GetDrawableName() {
			return "icon_pdf_2x";
		}

		public static MediaStandardItemView CreateView(Context context, View convertView) {
			// A recycled view is kept only when its tag is this class's ViewHolder, and that tag
			// is set only on rows built below, so the cast on return holds for them. Any other
			// view is replaced by a new row.
			if (convertView == null 
					|| convertView.getTag() == null
					|| !(convertView.getTag() instanceof MediaStandardItemView.ViewHolder)
			) {
				// Rows made here have no item handler (null) and have favorites enabled.
				MediaStandardItemView currentView = new MediaStandardItemView(context, null, true);
		        ViewHolder holder = new ViewHolder(currentView);
		        currentView.setTag(holder);
		        convertView = currentView;	
			} 
			
			return (MediaStandardItemView)convertView;
		}

		public ViewHolder(View view) {
			super(view, EPItemViews.TYPE.MEDIA_STANDARD);
		}
	}
	
	public MediaStandardItemView(Context context,
			EPListItemHandler epListItemHandler, boolean enableFavorites) {
		super(context, epListItemHandler, enableFavorites);
	}

}
