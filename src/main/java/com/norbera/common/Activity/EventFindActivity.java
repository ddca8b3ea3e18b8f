/*
 * Adds a code-entry bar above the event list inherited from EventSelectionActivity. The keyboard's
 * editor action and the find button both call Find. Find ignores a blank code; otherwise it hides
 * the keyboard, clears the events shown, shows a status line and asks ProjectsAPI for the events
 * with that code. Nothing is listed until a code has been looked up, and this class itself never
 * adds to mEvents.
 */
package com.norbera.common.Activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.EventSelectionActivity;
import com.norbera.common.ProjectsAPI;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

/**
 * Finds an event by its code (event:find URN): the code typed in is looked up with ProjectsAPI
 * get_event_by_code and the matching events are listed as in the event picker, a tap opening the
 * event's detail.
 */
public class EventFindActivity extends EventSelectionActivity
{
	private EditText mCodeEdit = null;

	@Override
	protected String GetScreenTitle()
	{
		// With no launch title, the screen uses localized string 102, the same label the find
		// button shows.
		return (mTitle.length() > 0) ? mTitle : EPLocal.getString(102);
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		// this is the search; its title bar offers none
		bSearch = false;
		return true;
	}

	@Override
	protected void AddTopViews(LinearLayout layout)
	{
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.parseColor("#F7F7F7"));
		int pad = EPUtility.DP(6);
		bar.setPadding(pad, pad, pad, pad);

		mCodeEdit = new EditText(this);
		mCodeEdit.setSingleLine(true);
		mCodeEdit.setHint("Event code");
		mCodeEdit.setTextColor(Color.BLACK);
		mCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mCodeEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action, not only IME_ACTION_SEARCH, starts the lookup and is reported as
		// handled.
		mCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				Find();
				return true;
			}
		});
		// Width 0 with weight 1 lets the field take all the width the button leaves.
		bar.addView(mCodeEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		Button find = new Button(this);
		find.setText(EPLocal.getString(102));
		// The tag is how onClick recognises this button and sends it to Find instead of the base
		// handler.
		find.setTag("event:findcode");
		find.setOnClickListener(this);
		bar.addView(find);
		layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		// nothing is listed until a code is entered
		return true;
	}

	private void Find()
	{
		// The code is trimmed, so a code made only of spaces is ignored like an empty one.
		String code = mCodeEdit.getText().toString().trim();
		if (code.length() == 0)
			return;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(mCodeEdit.getWindowToken(), 0);
		// Old results are cleared before the request, so a previous search's events do not stay on
		// screen while the new lookup runs. mAdapter may still be null if the list was never
		// built.
		mEvents.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		ShowStatus(EPLocal.getString(103));
		new ProjectsAPI(this).getEventByCode(code);
	}

	@Override
	public void onClick(View v)
	{
		// Any other click, such as a tap on an event row, goes to the base handler.
		if (v != null && "event:findcode".equals(v.getTag()))
			Find();
		else
			super.onClick(v);
	}
}
