/*
 * Builds and recycles list rows for agenda categories. getView reuses a convert view whose tag is
 * this file's ViewHolder, or else inflates item_agenda_category and attaches a new holder. The
 * holder then writes the category as the title and paints the track strip with the color
 * configured for that category.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.common.R;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

public class AgendaCategoryItemView {
	private static final String TAG = "AgendaCategoryItemView";

	private AgendaCategoryItemView() {

	}

	public static View getView(Context context, View convertView,
			ViewGroup parent, String category) {
		// A convert view tagged with any other holder type belongs to a different row layout, so
		// it is replaced rather than cast.
		if (convertView == null || convertView.getTag() == null
				|| !(convertView.getTag() instanceof ViewHolder)) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_agenda_category,
					parent, false);
			convertView.setTag(new ViewHolder(convertView));
		}

		// With a null category the row is returned unfilled, so a recycled view keeps its previous
		// title and color.
		if (category != null) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.fill(category);
		}

		return convertView;
	}

	private static class ViewHolder {
		private TextView mTitleTv;
		private View mTrackView;

		private ViewHolder(View view) {
			mTrackView = view.findViewById(R.id.track);
			mTitleTv = (TextView) view.findViewById(R.id.title);
		}

		private void fill(String category) {
			setTrackColor(category, mTrackView);
			mTitleTv.setText(category);
		}

		/**
		 * When no color is configured, the fill is transparent with a light gray outline of width
		 * EPUtility.DP(2). A parsed color gets stroke width 0. An unparseable color gives a white
		 * fill and a log entry. The track view's background must be a GradientDrawable or the cast
		 * throws.
		 */
		private void setTrackColor(String category, View v) {
			int trackColor = Color.TRANSPARENT;
			int strokeColor = Color.LTGRAY;
			int strokeWidth = 0;

			String colorStr = null;
			colorStr = EPUtility.getTrackColor(category);
			if (colorStr != null) {
				try {
					trackColor = Color.parseColor(colorStr);
				} catch (IllegalArgumentException iae) {
					trackColor = Color.WHITE;
					LogUtil.e(TAG, "IllegalArgumentException(parseColor): "
							+ iae.getLocalizedMessage());
				}
			} else {
				strokeWidth = EPUtility.DP(2);
			}

			GradientDrawable drawable = (GradientDrawable) v.getBackground();
			drawable.setStroke(strokeWidth, strokeColor);
			drawable.setColor(trackColor);
		}
	};
}
