/*
 * A media list row for a publication that uses the "icon_xpub" drawable, shows a subtitle and
 * hides the lock. Its ViewHolder reuses or builds rows, and its fill points the item's icon at an
 * image inside the publication before the base fill draws the row.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.MediaData;

public class MediaXpubItemView extends BaseMediaItemView {
	
	@Override
	protected String GetDrawableName() {
		return "icon_xpub";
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
	// View holder
	//
	public static class ViewHolder extends BaseMediaItemView.ViewHolder {
		@Override
		public String GetDrawableName() {
			return "icon_xpub";
		}

		public static MediaXpubItemView CreateView(Context context, EPListItemHandler mediasItemHandler, View convertView) {
			// A recycled view is reused only when its tag is this class's ViewHolder, which only
			// rows built below carry. Otherwise a new row is made with the given handler and
			// favorites enabled.
			if (convertView == null 
					|| convertView.getTag() == null
					|| !(convertView.getTag() instanceof MediaXpubItemView.ViewHolder)
			) {
				MediaXpubItemView currentView = new MediaXpubItemView(context, mediasItemHandler, true);
		        ViewHolder holder = new ViewHolder(currentView);
		        currentView.setTag(holder);
		        convertView = currentView;	
			} 
			
			return (MediaXpubItemView)convertView;
		}

		public ViewHolder(View view) {
			super(view, EPItemViews.TYPE.MEDIA_XPUB);
		}
		
		@Override
		public void fill(Context context, String table, MediaData media_data) {
			// The icon path is fixed inside the publication's folder. For example, a URL ending in
			// "/book" gives ".../book/OEBPS/images/slide1.jpg". This replaces any icon already on
			// media_data, and it runs before super.fill so the base fill uses it.
			String url = media_data.GetURL() + "/OEBPS/images/slide1.jpg";
			media_data.SetIcon(url);
			super.fill(context, table, media_data);
		}
	}
	
	public MediaXpubItemView(Context context,
			EPListItemHandler epListItemHandler, boolean enableFavorites) {
		super(context, epListItemHandler, enableFavorites);
	}

}
