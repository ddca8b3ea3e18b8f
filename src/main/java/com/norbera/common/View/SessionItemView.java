/*
 * Builds and recycles agenda session rows from the item_session layout. getView inflates a row
 * only when convertView lacks this ViewHolder, fills it from an AgendaData, and sets a light grey
 * or white background for the highlight flag. The ViewHolder caches the child views once. Its fill
 * sets the banner, track, title color, time, date, location and four status icons. Those icons
 * reflect "agenda" entries in the user profile for the row's id. The private constructor means the
 * class is used only through its static method.
 */
package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.R;
import com.norbera.common.Table.SpeakerTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

public class SessionItemView {

	private static final String TAG = "SessionItemView";

	private SessionItemView() {
	}

	public static View getView(Context context, View convertView,
			ViewGroup parent, AgendaData row, boolean highlight, String timeAgo) {
		ViewHolder row_view_holder;
		if (convertView == null || convertView.getTag() == null
				|| !(convertView.getTag() instanceof ViewHolder)) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false: the parent supplies layout params, and the list attaches the
			// row itself.
			convertView = inflater.inflate(R.layout.item_session, parent,
					false);
			row_view_holder = new ViewHolder(convertView);
			convertView.setTag(row_view_holder);
		} else {
			row_view_holder = (ViewHolder) convertView.getTag();
		}

		// With a null row, a recycled view keeps the previous row's text; only the background is
		// updated.
		if (row != null) {
			row_view_holder.fill(row, timeAgo);
		}

		if (highlight) {
			// An opaque very light grey. Both branches set a color, so a recycled row never keeps
			// an old highlight.
			convertView.setBackgroundColor(Color.argb(255, 248, 248, 248));
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

	public static class ViewHolder {
			private TextView mBannerTv;
			private TextView mTitleTv;
			private TextView mTimeAgoTv;
			private TextView mTimeTv;
			/**
			 * Spoken form of the time range, written by getTime; fill reads it right after calling
			 * getTime, so that call order matters.
			 */
			private String mTimeDesc;
			private TextView mDateTv;
			private TextView mLocationTv;
			private TextView mTrackTv;
			private ImageView mCreditIv;
			private ImageView mScheduleIv;
			private ImageView mNoteIv;
			private ImageView mStarIv;
			private ImageView mCaretView;
			
			private ViewHolder(View convertView) {
				//
				mBannerTv = (TextView) convertView.findViewById(R.id.banner);
				mTrackTv = (TextView) convertView.findViewById(R.id.track);
				mTitleTv = (TextView) convertView.findViewById(R.id.title);
				mTimeAgoTv = (TextView) convertView.findViewById(R.id.time_ago);
				mTimeTv = (TextView) convertView.findViewById(R.id.time);
				mDateTv = (TextView) convertView.findViewById(R.id.date);
				mLocationTv = (TextView) convertView.findViewById(R.id.location);
				mCreditIv = (ImageView) convertView.findViewById(R.id.icon_credit);
				mScheduleIv = (ImageView) convertView.findViewById(R.id.icon_schedule);
				mNoteIv = (ImageView) convertView.findViewById(R.id.icon_note);
				mStarIv = (ImageView) convertView.findViewById(R.id.icon_star);
				mCaretView = (ImageView) convertView.findViewById(R.id.carrot);
			}

			/**
			 * Uses GONE, which removes the icons' space; a later fill sets them back to VISIBLE or
			 * INVISIBLE.
			 */
			public void hideIcons() {
				if (mCreditIv != null) {
					mCreditIv.setVisibility(View.GONE);
				}
				if (mScheduleIv != null) {
					mScheduleIv.setVisibility(View.GONE);
				}
				if (mNoteIv != null) {
					mNoteIv.setVisibility(View.GONE);
				}
				if (mStarIv != null) {
					mStarIv.setVisibility(View.GONE);
				}
			}
			
			public void hideCaret() {
				if (mCaretView != null) {
					mCaretView.setVisibility(View.GONE);
				}
			}

			/**
			 * Needs every cached view except the caret to exist in the layout, because these are
			 * used here without null checks.
			 */
			private void fill(AgendaData row, String time_ago) {
				// Banner.
				if (hasParent(row)) {
					mBannerTv.setVisibility(View.VISIBLE);
					mBannerTv.setText(App.data().getDefine("EP_SUBSESSION_TITLE"));
				} else {
					mBannerTv.setVisibility(View.GONE);
				}
				// Track.
				setupTrack(row, mTrackTv);
				// Title.
				mTitleTv.setText(row.GetTitle());
				// Past sessions get black at alpha 0x40 (about 25% opacity) for the title; current
				// and future ones get opaque black.
				if (isInPast(row)) {
					mTitleTv.setTextColor(Color.parseColor("#40000000"));
				} else {
					mTitleTv.setTextColor(Color.parseColor("#000000"));
				}
				// Time ago.
				if (time_ago == null) {
					time_ago = "";
				}
				// Time, Date, Location, Time Ago.
				if (row.GetDate().length() > 0) {
					mTimeTv.setText(getTime(row));
					mTimeTv.setContentDescription(mTimeDesc);
					mDateTv.setText(getDate(row));
					mLocationTv.setText(getLocation(row));
					mTimeAgoTv.setText(time_ago);
				} else {
					// Sessions without date/time.
					mLocationTv.setText(getLocation(row));
					mTimeTv.setText("");
					mTimeTv.setContentDescription(EPLocal.getString(592));
					mDateTv.setText(EPLocal.getString(592));
					mTimeAgoTv.setText("");
				}
				// Credit.
				if (hasCredit(row)) {
					mCreditIv.setVisibility(View.VISIBLE);
				} else {
					mCreditIv.setVisibility(View.INVISIBLE);
				}
				//Schedule.
				if (hasSchedule(row)) {
					mScheduleIv.setVisibility(View.VISIBLE);
				} else {
					mScheduleIv.setVisibility(View.INVISIBLE);
				}
				// Note.
				if (hasNote(row)) {
					mNoteIv.setVisibility(View.VISIBLE);
				} else {
					mNoteIv.setVisibility(View.INVISIBLE);
				}
				// Like.
				if (hasLike(row)) {
					mStarIv.setVisibility(View.VISIBLE);
				} else {
					mStarIv.setVisibility(View.INVISIBLE);
				}
			}

			private boolean isInPast(AgendaData row) {
				// Return true if session is in past.
				boolean isInPast = false;
				// An undated session is never past. Otherwise the current time from EPTime in
				// yyyy-MM-dd HH:mm:ss form is parsed to ms and compared with the row's date and
				// stop time joined by a space. Only a strictly later now counts as past.
				if (row.GetDate().length() > 0) {
					String t_str = EPTime.GetDateTime(EPTime.LOC_CONF, EPTime.FORMAT_YYYY_MM_DD_HH_MM_SS);
					long current_time = EPUtility.GetTimeMs(t_str);
					String end_date = "" + row.GetDate();
					String end_time = "" + row.GetStop();
	
					long session_end = EPUtility.GetTimeMs(end_date + " " + end_time);
	
					if (current_time > session_end) {
						isInPast = true;
					}
				}
	
				return isInPast;
			}

			private String getTime(AgendaData row) {
				String start = EPUtility.GetLocalizedTime2(row.GetStart());
				String stop = EPUtility.GetLocalizedTime2(row.GetStop());
				// Side effect: sets mTimeDesc. For start S and stop E, it returns "S-E" and stores
				// "From S to E".
				mTimeDesc = "From " + start + " to " + stop;
				return start + "-" + stop;
			}

			private String getDate(AgendaData row) {
				return EPUtility.GetLocalizedShortDate2(row.GetDate());
			}

			private String getLocation(AgendaData row) {
				String ret = "";
				
				// Special case: show subsession speakers.
				boolean ssSpeakers = false;
				// Sub-sessions (non-empty parent id) read SESSION_CELL_SPEAKER_SUB, and others
				// read SESSION_CELL_SPEAKER. Only the exact string "true" swaps the location for
				// the speaker list.
				if (row.GetParentId() != null && row.GetParentId().length() > 0) {
					String define = "SESSION_CELL_SPEAKER_SUB";
					ssSpeakers = App.data().getDefine(define).equals("true");
				} else {
					String define = "SESSION_CELL_SPEAKER";
					ssSpeakers = App.data().getDefine(define).equals("true");
				}
				
				if (ssSpeakers) {
					SpeakerTable item = (SpeakerTable) App.data().getTable(
							"speakers");
					// If the speakers table is missing, the line stays empty instead of falling
					// back to the location.
					if(item != null) {
						ret = item.GetSpeakersStringForSession(row);
					}
				} else {
					ret = row.GetLocation();
				}
				
				//
				return ret;
			}

			private boolean hasCredit(AgendaData row) {
				boolean ret = false;
				if (App.data().getUserProfile().ItemExists("agenda", "credit",
						row.GetId())) {
					ret = true;
				}
				return ret;
			}

			private boolean hasSchedule(AgendaData row) {
				boolean ret = false;
				if (App.data().getUserProfile().ItemExists("agenda", "schedule",
						row.GetId())) {
					ret = true;
				}
				return ret;
			}

			private boolean hasLike(AgendaData row) {
				boolean ret = false;
				if (App.data().getUserProfile().ItemExists("agenda", "like",
						row.GetId())) {
					ret = true;
				}
				return ret;
			}

			private boolean hasNote(AgendaData row) {
				boolean ret = false;
				UserProfileItem item = App.data().getUserProfile().GetItem("agenda",
						"note", row.GetId());
				// A note counts only when its stored value is non-empty; an item whose value is ""
				// shows no icon.
				if (item != null) {
					String text = item.GetVal();
					if (!text.equals("")) {
						ret = true;
					}
				}
				return ret;
			}

			private boolean hasParent(AgendaData row) {
				// A null and an empty parent id are both treated as "no parent".
				return row.GetParentId() != null && !row.GetParentId().equals("");
			}

			private void setupTrack(AgendaData row, TextView v) {
				String track = row.GetCategory();
				String color = EPUtility.getTrackColor(track);
				int c = Color.WHITE;

				// The color falls back to white. The two catches cover a color string that cannot
				// be parsed and a null one, and each is only logged.
				try {
					c = Color.parseColor(color);
				} catch (IllegalArgumentException e) {
					LogUtil.e(TAG, "IllegalArgumentException(parseColor): " + e.getLocalizedMessage());
				} catch (NullPointerException e) {
					LogUtil.e(TAG, "NullPointerException(parseColor): " + e.getLocalizedMessage());					
				}

				// The track name and its color are set together, so a recycled row never shows one
				// row's name with another row's color.
				v.setText(track);
				v.setBackgroundColor(c);
			}
		}

}
