/*
 * Parses the "url" extra via SelectorActivity.ParseUrlExtra into a table name and a list of
 * Title|field|icon values, keeping one row per distinct non-empty field. mFields and mTitles are
 * parallel lists indexed by row position. Rows read the table's selector set through
 * SelectorActivity.GetSelected each time they are drawn, so onResume only needs to notify the
 * adapter. A tap builds a selector URN for that row's field and title. Clear writes an empty list
 * for every field through SelectorActivity.SetSelected.
 */
package com.norbera.common;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * The selections of a table (urn:norbera:all:selections:TABLE:Title|field|icon[:...], the form of
 * the EP_*_FILTER_URN defines): one row per field with the values now selected for it in the
 * table's selector set. A tap opens the selector of that field (SelectorActivity); Clear removes
 * all of the table's selections.
 */
public class SelectionsActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler
{
	private static final String TAG = "SelectionsActivity";

	private String mTable = "";
	/**
	 * Parallel to mTitles: index i holds row i's field.
	 */
	private final ArrayList<String> mFields = new ArrayList<String>();
	private final ArrayList<String> mTitles = new ArrayList<String>();
	private BaseAdapter mAdapter = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		// Returns false before any field is read, as it does for an unknown table just below.
		if (!SelectorActivity.ParseUrlExtra(this, command, values))
			return false;
		mTable = command[0];
		if (App.data().getTable(mTable) == null)
			return false;
		for (String value : values)
		{
			// Title|field|icon
			String[] parts = value.split("\\|");
			// Skips values with no field part, a blank field, or a field already listed:
			// "Day|day|x" followed by "Date|day|y" keeps only the first, titled Day.
			if (parts.length < 2 || parts[1].trim().length() == 0 || mFields.contains(parts[1].trim()))
				continue;
			mFields.add(parts[1].trim());
			// A blank title falls back to the field name: "|track|" splits into "" and "track", so
			// the row is titled track.
			mTitles.add(parts[0].trim().length() > 0 ? parts[0].trim() : parts[1].trim());
		}
		return true;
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
		mDefinesTitleButtonHeaderView.SetTitle(mTitle);
		mDefinesTitleButtonHeaderView.SetButtonTxt("selections:clear", "Clear", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
		return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, listView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// the selector just closed may have changed a row
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null && "selections:clear".equals(v.getTag()))
		{
			EPTable table = App.data().getTable(mTable);
			for (String field : mFields)
				SelectorActivity.SetSelected(mTable, table, field, new ArrayList<String>());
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
		// The row is rebuilt from the selector set on every draw, which is why a notify is enough
		// to show changes.
		EPTable table = App.data().getTable(mTable);
		String field = mFields.get(position);
		ArrayList<String> names = new ArrayList<String>();
		for (String value : SelectorActivity.GetSelected(table, field))
			names.add(table.GetFullNameFromFieldItem(field, value));

		int pad = EPUtility.DP(10);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPaddingRelative(EPUtility.DP(16), pad, pad, pad);

		TextView title = new TextView(this);
		title.setText(mTitles.get(position));
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.addView(title);

		TextView picks = new TextView(this);
		// With no selection the row shows "-"; several are joined, so values named A and B show
		// "A, B".
		picks.setText(names.isEmpty() ? "-" : TextUtils.join(", ", names));
		picks.setTextColor(Color.GRAY);
		picks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		row.addView(picks);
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
		// The selector URN carries the field and then the title, which SelectorActivity reads as
		// its first and second values.
		ArrayList<String> values = new ArrayList<String>();
		values.add(mFields.get(position));
		values.add(mTitles.get(position));
		NorbeRaLaunchFactory.LaunchSelector(this, EPUtility.CreateURN("selector", mTable, values), new Bundle());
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
		return mFields.size();
	}
}
