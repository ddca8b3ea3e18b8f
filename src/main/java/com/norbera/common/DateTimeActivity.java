/*
 * Collects one meeting's fields through a form and returns them. BeforeActivityCreated reads the
 * launch extras, or the saved state, into plain fields, with times held as minutes since midnight.
 * BuildView builds the form from those fields. The date and time pickers change mDate, mStart and
 * mStop and redraw them through ShowValues. Done checks the times and packs the result.
 * onSaveInstanceState writes the same keys the extras use, so a restore goes through the same
 * parsing as a fresh launch.
 */
package com.norbera.common;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A meeting's date and time (add_meeting): its title, location and notes, the day (picked between
 * the "startDate" and "stopDate" extras, the event's days) and its start and end times. The extras
 * of NorbeRaLaunchFactory.CreateDateTimeIntent fill the form; "editing" marks a meeting being
 * changed rather than a new one. Done hands the meeting back to the caller as the result intent
 * (the same extras: date, start, stop, meetingtitle, location, notes), times as "HH:mm:ss" and the
 * date as "yyyy-MM-dd"; back cancels.
 */
public class DateTimeActivity extends NorbeRaDefinesActivity
{
	/**
	 * Locale.US keeps the yyyy-MM-dd text in ASCII digits whatever the device locale; the one
	 * instance serves both parsing and formatting here.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * 9 * 60 = 540 minutes, 09:00; with the 60-minute default length a new meeting runs from 540
	 * to 600.
	 */
	private static final int DEFAULT_START = 9 * 60;
	private static final int DEFAULT_LENGTH = 60;

	private String mDate = "";
	private String mStartDate = "";
	private String mStopDate = "";
	private int mStart = DEFAULT_START;	// minutes since midnight
	private int mStop = DEFAULT_START + DEFAULT_LENGTH;
	private String mMeetingTitle = "";
	private String mLocation = "";
	private String mNotes = "";
	/**
	 * Changes only the default header title and is passed back unchanged in the result.
	 */
	private boolean bEditing = false;

	private EditText mTitleEdit = null;
	private EditText mLocationEdit = null;
	private EditText mNotesEdit = null;
	private TextView mDateView = null;
	private TextView mStartView = null;
	private TextView mStopView = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		// Saved state wins over the intent extras; it carries the same keys, so one parsing path
		// serves both.
		Bundle extras = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
		if (extras != null)
		{
			mDate = NotNull(extras.getString("date"));
			mStartDate = NotNull(extras.getString("startDate"));
			mStopDate = NotNull(extras.getString("stopDate"));
			mMeetingTitle = NotNull(extras.getString("meetingtitle"));
			mLocation = NotNull(extras.getString("location"));
			mNotes = NotNull(extras.getString("notes"));
			bEditing = extras.getBoolean("editing", false);
			String start = NotNull(extras.getString("start"));
			String stop = NotNull(extras.getString("stop"));
			// An empty start keeps the 540 default. An empty stop is derived from whatever start
			// was just set, for example a start of 600 gives a stop of 660.
			if (start.length() > 0)
				mStart = EPUtility.GetTimeInMinutesFromDateTime(start);
			mStop = (stop.length() > 0) ? EPUtility.GetTimeInMinutesFromDateTime(stop) : mStart + DEFAULT_LENGTH;
		}
		// dates may come with a time part
		mDate = DatePart(mDate);
		mStartDate = DatePart(mStartDate);
		mStopDate = DatePart(mStopDate);
		// The shown day falls back in order: the given date, then the event's first day, then
		// today.
		if (mDate.length() == 0)
			mDate = mStartDate;
		if (mDate.length() == 0)
			mDate = DATE_FORMAT.format(new Date());
		return true;
	}

	private static String NotNull(String s)
	{
		// Null becomes "" and other text is trimmed, so the length and indexOf checks that follow
		// never meet null.
		return (s == null) ? "" : s.trim();
	}

	private static String DatePart(String s)
	{
		// Keeps the text before the first space. A string with no space, or one starting with a
		// space (sp is 0), is returned whole.
		int sp = s.indexOf(' ');
		return (sp > 0) ? s.substring(0, sp) : s;
	}

	@Override
	protected View BuildView()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		String title = mTitle;
		// The base class's mTitle wins when set; otherwise the localized edit title or "Meeting"
		// is used, depending on bEditing.
		if (title.length() == 0)
			title = bEditing ? EPLocal.getString(548) : "Meeting";
		mDefinesTitleButtonHeaderView.SetTitle(title);
		// The button's tag "datetime:done" is what onClick matches to call Done.
		mDefinesTitleButtonHeaderView.SetButtonTxt("datetime:done", EPLocal.getString(26), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
		layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = EPUtility.DP(16);
		form.setPadding(pad, pad / 2, pad, pad);

		mTitleEdit = AddEdit(form, EPLocal.getString(140), mMeetingTitle, false);
		mLocationEdit = AddEdit(form, EPLocal.getString(554), mLocation, false);
		// The pickers are plain TextViews whose tags route their clicks through this activity's
		// onClick.
		mDateView = AddPicker(form, EPLocal.getString(498), "datetime:date");
		mStartView = AddPicker(form, "Start", "datetime:start");
		mStopView = AddPicker(form, "End", "datetime:stop");
		mNotesEdit = AddEdit(form, EPLocal.getString(145), mNotes, true);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		// Height 0 with weight 1 lets the scroll view take all the space left under the header.
		layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		// ShowValues writes into the three picker views, so it can only run after they are built.
		ShowValues();
		return layout;
	}

	private TextView AddLabel(LinearLayout form, String label)
	{
		TextView tv = new TextView(this);
		tv.setText(label);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		tv.setPadding(0, EPUtility.DP(12), 0, EPUtility.DP(2));
		form.addView(tv);
		return tv;
	}

	private EditText AddEdit(LinearLayout form, String label, String value, boolean multiLine)
	{
		AddLabel(form, label);
		EditText edit = new EditText(this);
		edit.setText(value);
		edit.setTextColor(Color.BLACK);
		if (multiLine)
		{
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			edit.setMinLines(3);
		}
		else
		{
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			edit.setSingleLine(true);
		}
		form.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return edit;
	}

	private TextView AddPicker(LinearLayout form, String label, String tag)
	{
		AddLabel(form, label);
		TextView tv = new TextView(this);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tv.setPadding(0, EPUtility.DP(6), 0, EPUtility.DP(6));
		tv.setTag(tag);
		tv.setOnClickListener(this);
		form.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	private void ShowValues()
	{
		mDateView.setText(EPUtility.ConvertDateToDayOfWeekPlusShortDate(mDate));
		// TsiTo24HourTime turns the minute count into the "HH:mm:ss" text that Done also returns;
		// GetLocalizedTime2 formats that text for display.
		mStartView.setText(EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(mStart)));
		mStopView.setText(EPUtility.GetLocalizedTime2(EPUtility.TsiTo24HourTime(mStop)));
	}

	private static long ParseDate(String date, long fallback)
	{
		try
		{
			// Returns the epoch millis of the date's local midnight. An empty or malformed string
			// throws ParseException and gives the fallback.
			return DATE_FORMAT.parse(date).getTime();
		} catch (ParseException e)
		{
			return fallback;
		}
	}

	private void PickDate()
	{
		Calendar cal = Calendar.getInstance();
		// If mDate does not parse, the picker opens on today.
		cal.setTimeInMillis(ParseDate(mDate, System.currentTimeMillis()));
		DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				// The picker's month is 0-based, so month 0 is written as "01"; the result stays
				// in the yyyy-MM-dd form the rest of the class parses.
				mDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
				ShowValues();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// only the event's days
		long min = ParseDate(mStartDate, -1);
		long max = ParseDate(mStopDate, -1);
		if (min >= 0)
			dlg.getDatePicker().setMinDate(min);
		if (max >= 0 && max >= min)
			dlg.getDatePicker().setMaxDate(max);
		dlg.show();
	}

	private void PickTime(final boolean bStart)
	{
		// The dialog opens at the current value; 570 minutes splits into hour 9, minute 30.
		int minutes = bStart ? mStart : mStop;
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				int m = hour * 60 + minute;
				if (bStart)
				{
					// the end moves with the start, keeping the meeting's length
					int length = mStop - mStart;
					mStart = m;
					// A negative length (end before start) is clamped to 0. Example: start 540 and
					// stop 600 give length 60; a new start of 1410 gives 1470, which is capped at
					// 1439 (23:59).
					mStop = m + Math.max(length, 0);
					if (mStop >= 24 * 60)
						mStop = 24 * 60 - 1;
				}
				else
				{
					// An end picked before the start is accepted here and is only rejected by
					// Done.
					mStop = m;
				}
				ShowValues();
			}
		}, minutes / 60, minutes % 60, android.text.format.DateFormat.is24HourFormat(this)).show();
	}

	private void Done()
	{
		// An equal or earlier end shows a toast and keeps the activity open, with no result set.
		if (mStop <= mStart)
		{
			Toast.makeText(this, "The end time must be after the start time.", Toast.LENGTH_LONG).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("date", mDate);
		result.putExtra("start", EPUtility.TsiTo24HourTime(mStart));
		result.putExtra("stop", EPUtility.TsiTo24HourTime(mStop));
		// The texts are read from the edits at this point; mMeetingTitle, mLocation and mNotes
		// only seeded them.
		result.putExtra("meetingtitle", mTitleEdit.getText().toString().trim());
		result.putExtra("location", mLocationEdit.getText().toString().trim());
		result.putExtra("notes", mNotesEdit.getText().toString().trim());
		result.putExtra("editing", bEditing);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		// Unrecognised tags, and a null view, go to the base class.
		Object tag = (v == null) ? null : v.getTag();
		if ("datetime:done".equals(tag))
			Done();
		else if ("datetime:date".equals(tag))
			PickDate();
		else if ("datetime:start".equals(tag))
			PickTime(true);
		else if ("datetime:stop".equals(tag))
			PickTime(false);
		else
			super.onClick(v);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("date", mDate);
		outState.putString("startDate", mStartDate);
		outState.putString("stopDate", mStopDate);
		// Times are saved as time text so that BeforeActivityCreated parses them the same way it
		// parses extras.
		outState.putString("start", EPUtility.TsiTo24HourTime(mStart));
		outState.putString("stop", EPUtility.TsiTo24HourTime(mStop));
		// Before BuildView the edits do not exist, so the text keys are left out of the saved
		// state.
		if (mTitleEdit != null)
		{
			outState.putString("meetingtitle", mTitleEdit.getText().toString());
			outState.putString("location", mLocationEdit.getText().toString());
			outState.putString("notes", mNotesEdit.getText().toString());
		}
		outState.putBoolean("editing", bEditing);
	}
}
