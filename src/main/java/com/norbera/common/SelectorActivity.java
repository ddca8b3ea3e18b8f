/*
 * Reads the table and field from the "url" URN and collects the field's distinct values, splitting
 * comma lists into single values. It sorts them case-insensitively and maps each to a display
 * name; mValues and mNames stay parallel by row. mChecked holds the picks, taken from saved state
 * after recreation or else from the table's selector set, and row taps toggle it. Done passes
 * mChecked to SetSelected and finishes with RESULT_OK. ParseUrlExtra, GetSelected and SetSelected
 * are static and shared with SelectionsActivity.
 */
package com.norbera.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The compact list selector (urn:norbera:all:selector:TABLE:FIELD[:TITLE], from a custom page or
 * SelectionsActivity): the distinct values of one field of a table, each with a check box. Done
 * puts the checked values into the table's selector set for that field and keeps them in the user
 * profile as the table's stored filter, as the filter drawer does (values joined by ';'), so the
 * table's lists show only the matching items; no value checked removes the selector.
 */
public class SelectorActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler
{
	private static final String TAG = "SelectorActivity";

	private String mTable = "";
	private String mField = "";
	private String mFieldTitle = "";
	private final ArrayList<String> mValues = new ArrayList<String>();
	private final ArrayList<String> mNames = new ArrayList<String>();
	private final ArrayList<String> mChecked = new ArrayList<String>();
	private BaseAdapter mAdapter = null;

	/**
	 * Parses the URN of the "url" extra (urn:norbera:all:TYPE:TABLE:values...): the table into
	 * command[0], the rest into values. False when there is no such URN. Also used by
	 * SelectionsActivity.
	 */
	static boolean ParseUrlExtra(Activity activity, String[] command, ArrayList<String> values)
	{
		String urn = null;
		Bundle extras = activity.getIntent().getExtras();
		if (extras != null)
			urn = extras.getString("url");
		String[] type = new String[1];
		// No extras bundle or no url key gives false without parsing.
		return urn != null && EPUtility.ParseURNForTypeAndActivity(urn, type, command, values);
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		// At least one value is required, since it names the field.
		if (!ParseUrlExtra(this, command, values) || values.size() == 0)
			return false;
		mTable = command[0];
		mField = values.get(0);
		// A second URN value is the field's display title; without it the field name itself is
		// shown.
		mFieldTitle = (values.size() > 1) ? values.get(1) : mField;

		EPTable table = App.data().getTable(mTable);
		if (table == null || mField.length() == 0)
			return false;

		for (String value : table.GetDistinctValueListAsc(mField))
		{
			if (value == null)
				continue;
			// A stored value may be a comma list: distinct values "a, b" and "b,c" give a, b and
			// c, each once.
			for (String single : value.split(","))
			{
				String v = single.trim();
				if (v.length() > 0 && !mValues.contains(v))
					mValues.add(v);
			}
		}
		// Sorting after the merge gives one case-insensitive order over all the split values.
		Collections.sort(mValues, String.CASE_INSENSITIVE_ORDER);
		for (String v : mValues)
			mNames.add(table.GetFullNameFromFieldItem(mField, v));

		// Checks survive recreation through onSaveInstanceState; only a fresh start reads the
		// selector set.
		if (savedInstanceState != null && savedInstanceState.getStringArrayList("checked") != null)
			mChecked.addAll(savedInstanceState.getStringArrayList("checked"));
		else
			mChecked.addAll(GetSelected(table, mField));
		return true;
	}

	/**
	 * The values the table's selector for field holds (';' separated).
	 */
	static ArrayList<String> GetSelected(EPTable table, String field)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Stored as one ';'-joined string; empty pieces are dropped, so "x;;y" gives x and y.
		String value = table.getCurrentSelectorSet().GetValue(field);
		if (value != null)
		{
			for (String v : value.split(";"))
			{
				if (v.length() > 0)
					list.add(v);
			}
		}
		return list;
	}

	/**
	 * Puts the values into the table's selector for field and stores them as its filter.
	 */
	static void SetSelected(String tableName, EPTable table, String field, ArrayList<String> values)
	{
		// The field's earlier entry is removed first, so the new value replaces it rather than
		// adding to it.
		SelectorSet ss = table.getCurrentSelectorSet();
		ss.Remove(field);
		UserProfile up = App.data().getUserProfile();
		if (values.isEmpty())
		{
			// An empty list also removes the stored filter, leaving the field unfiltered.
			up.Remove(tableName, "filter", field, "0");
		}
		else
		{
			// Checked values x and y become "x;y", the form GetSelected splits again.
			String joined = TextUtils.join(";", values);
			ss.Add(field, joined);
			up.AddWithPerm("priv", tableName, "filter", field, "0", "store", joined);
		}
	}

	@Override
	protected boolean HasHandler()
	{
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView body)
	{
		DefinesListView listView = NorbeRaViewFactory.SetupListView(body, this);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		// A title passed at launch wins over the field title taken from the URN.
		mDefinesTitleButtonHeaderView.SetTitle(mTitle.length() > 0 ? mTitle : mFieldTitle);
		mDefinesTitleButtonHeaderView.SetButtonTxt("selector:done", EPLocal.getString(26), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
		mDefinesTitleButtonHeaderView.SetButtonTxt("selector:clear", "Clear", DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, false);
		return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, listView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("checked", mChecked);
	}

	@Override
	public void onClick(View v)
	{
		Object tag = (v == null) ? null : v.getTag();
		if ("selector:done".equals(tag))
		{
			// Values are stored in the order they were checked, not in list order.
			SetSelected(mTable, App.data().getTable(mTable), mField, mChecked);
			setResult(RESULT_OK);
			finish();
		}
		else if ("selector:clear".equals(tag))
		{
			// Clear only changes the checks on screen; nothing is stored until Done.
			mChecked.clear();
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			super.onClick(v);
		}
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		int pad = EPUtility.DP(10);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPaddingRelative(pad, pad / 2, pad, pad / 2);
		row.setMinimumHeight(EPUtility.DP(44));

		CheckBox check = new CheckBox(this);
		check.setChecked(mChecked.contains(mValues.get(position)));
		// The box is display-only and takes no clicks or focus, so a tap reaches
		// DefinesListViewOnItemClick, which toggles mChecked and redraws.
		check.setClickable(false);
		check.setFocusable(false);
		row.addView(check);

		TextView title = new TextView(this);
		title.setText(mNames.get(position));
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		return row;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
		return true;
	}

	@Override
	public void DefinesListViewOnItemClick(View view, int position)
	{
		String value = mValues.get(position);
		// remove returns false when the value was not checked, and it is then added, so each tap
		// toggles the value.
		if (!mChecked.remove(value))
			mChecked.add(value);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public BaseAdapter GetListViewAdapter()
	{
		if (mAdapter == null)
			mAdapter = new CustomViewAdapter(this);
		return mAdapter;
	}

	@Override
	public int NumDefinesListViewItems()
	{
		return mValues.size();
	}
}
