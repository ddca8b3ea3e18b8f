/*
 * A video media row that uses the "icon_youtube" drawable, shows a subtitle and hides the lock.
 * Its ViewHolder reuses or builds rows. Before the base fill runs, its fill takes the video id
 * from the "v=" part of the item's URL and builds a thumbnail icon URL from it on the ytimg image
 * host.
 */
package com.norbera.common.View;

import android.content.Context;
import android.view.View;

import com.norbera.common.Data.MediaData;

public class MediaYoutubeItemView extends BaseMediaItemView {

	@Override
	protected String GetDrawableName() {
		return "icon_youtube";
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
			return "icon_youtube";
		}

		public static MediaYoutubeItemView CreateView(Context context, EPListItemHandler mediasItemHandler, View convertView) {
			// A recycled view is reused only if it carries this class's ViewHolder tag. Otherwise
			// a new row is built with the given handler and favorites on.
			if (convertView == null 
					|| convertView.getTag() == null
					|| !(convertView.getTag() instanceof MediaYoutubeItemView.ViewHolder)
			) {
				MediaYoutubeItemView currentView = new MediaYoutubeItemView(context, mediasItemHandler, true);
		        ViewHolder holder = new ViewHolder(currentView);
		        currentView.setTag(holder);
		        convertView = currentView;	
			} 
			
			return (MediaYoutubeItemView)convertView;
		}

		public ViewHolder(View view) {
			super(view, EPItemViews.TYPE.MEDIA_YOUTUBE);
		}
		
		@Override
		public void fill(Context context, String table, MediaData media_data) {
			// Get icon url.
			int index = media_data.GetURL().indexOf("v=");
			// indexOf returns -1 when there is no "v=", and the icon is then left unchanged.
			// Otherwise index skips the two characters of "v=", and all text after it becomes the
			// id. For example, "watch?v=abc123" gives the path ".../vi/abc123/default.jpg".
			if (index > -1) {
				index += 2;
				String icon =
					"http://i1.ytimg.com/vi/" +
					media_data.GetURL().substring(index) +
					"/default.jpg";
				media_data.SetIcon(icon);
			}
			// The base fill runs last so it sees the icon set above.
			super.fill(context, table, media_data);
		}
	}
	
	public MediaYoutubeItemView(Context context,
			EPListItemHandler epListItemHandler, boolean enableFavorites) {
		super(context, epListItemHandler, enableFavorites);
	}

}
