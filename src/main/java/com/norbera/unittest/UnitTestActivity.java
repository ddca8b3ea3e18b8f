/*
 * Shows a list of self-checks of the running app. A row tap runs one check and "Run All" in the
 * title bar runs them all on the UI thread. RunTest stores each result in mResults and mPassed,
 * indexed like TESTS, and the adapter is then told to redraw. Any exception from a check becomes a
 * failure with its class name and message.
 */
package com.norbera.unittest;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.CustomViewAdapter;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.NorbeRaDefinesActivity;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * The "UnitTest" screen (the Test tab of an app in test mode): a list of self-checks of the
 * running app, its strings, defines, event tables, URN parsing and connection. A tap runs one
 * check; the title bar runs them all. Each row shows the check's last result.
 */
public class UnitTestActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler
{
	private static final String TAG = "UnitTestActivity";

	/**
	 * The order matters: RunTest maps indexes 0 to 3 to these checks and any other index to the
	 * network check.
	 */
	private static final String[] TESTS = { "Localized strings", "Defines", "Event tables", "URN parsing", "Network" };
	private static final String[] TABLES = { "agenda", "speakers", "exhibitors", "media", "maps", "layout" };

	/**
	 * Indexed like TESTS; a null result means the check has not run yet.
	 */
	private final String[] mResults = new String[TESTS.length];
	private final boolean[] mPassed = new boolean[TESTS.length];
	private BaseAdapter mAdapter = null;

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
		mDefinesTitleButtonHeaderView.SetTitle(mTitle.length() > 0 ? mTitle : "Test");
		// The tag "unittest:all" is what onClick looks for.
		mDefinesTitleButtonHeaderView.SetButtonTxt("unittest:all", "Run All", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
		return NorbeRaViewFactory.CreateHeaderLayout(mDefinesTitleButtonHeaderView, listView);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null && "unittest:all".equals(v.getTag()))
		{
			// All checks run one after the other, then the list is redrawn once.
			for (int i = 0; i < TESTS.length; i++)
				RunTest(i);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// Any other click goes to the base activity.
			super.onClick(v);
		}
	}

	/**
	 * Runs one check and records its result.
	 */
	private void RunTest(int i)
	{
		StringBuilder msg = new StringBuilder();
		boolean ok;
		try
		{
			switch (i)
			{
			case 0:
				ok = TestStrings(msg);
				break;
			case 1:
				ok = TestDefines(msg);
				break;
			case 2:
				ok = TestTables(msg);
				break;
			case 3:
				ok = TestURN(msg);
				break;
			default:
				// Index 4 and any higher index run the network check.
				ok = ConnectivityUtil.isOnline();
				msg.append(ok ? "online" : "offline");
				break;
			}
		} catch (Exception e)
		{
			// Any exception, such as a null value, makes the check fail with the exception's class
			// name and message instead of stopping the run.
			ok = false;
			msg.append(e.getClass().getSimpleName()).append(": ").append(e.getLocalizedMessage());
		}
		mPassed[i] = ok;
		// Example: "PASS - online", or "FAIL - offline"; a check with no message gives just "PASS"
		// or "FAIL".
		mResults[i] = (ok ? "PASS" : "FAIL") + (msg.length() > 0 ? " - " + msg : "");
		LogUtil.i(TAG, TESTS[i] + ": " + mResults[i]);
	}

	private boolean TestStrings(StringBuilder msg)
	{
		String s = EPLocal.getString(82);
		msg.append("#82 = \"").append(s).append("\"");
		// Passes when localized string 82 is not empty.
		return s.length() > 0;
	}

	private boolean TestDefines(StringBuilder msg)
	{
		String name = App.data().getDefine("EP_APP_NAME");
		String start = App.data().getDefine("EP_START_DATE");
		msg.append("EP_APP_NAME = \"").append(name).append("\", EP_START_DATE = \"").append(start).append("\"");
		// Only EP_APP_NAME must be non-empty; EP_START_DATE is shown but not checked.
		return name.length() > 0;
	}

	private boolean TestTables(StringBuilder msg)
	{
		// Every table is checked even after one is missing, so the message names all of them, e.g.
		// "agenda 10, speakers missing, …".
		boolean ok = true;
		for (String name : TABLES)
		{
			EPTable table = App.data().getTable(name);
			if (msg.length() > 0)
				msg.append(", ");
			if (table == null)
			{
				msg.append(name).append(" missing");
				ok = false;
			}
			else
			{
				msg.append(name).append(" ").append(table.GetNumItems());
			}
		}
		return ok;
	}

	private boolean TestURN(StringBuilder msg)
	{
		String urn = "urn:norbera:all:agenda:id:1234";
		String[] type = new String[1];
		String[] command = new String[1];
		ArrayList<String> values = new ArrayList<String>();
		// Parses a known URN and expects type "agenda", command "id" and the single value "1234",
		// and an http url must not count as a URN.
		boolean ok = EPUtility.IsURN(urn)
				&& EPUtility.ParseURNForTypeAndActivity(urn, type, command, values)
				&& "agenda".equals(type[0]) && "id".equals(command[0])
				&& values.size() == 1 && "1234".equals(values.get(0))
				&& !EPUtility.IsURN("http://localhost/");
		// The message is built even on failure; a part not parsed shows as "null".
		msg.append(urn).append(" -> ").append(type[0]).append("/").append(command[0]).append("/").append(values);
		return ok;
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		// Each row is built afresh, ignoring convertView.
		int pad = EPUtility.DP(10);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPaddingRelative(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.WHITE);

		TextView title = new TextView(this);
		title.setText(TESTS[position]);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		layout.addView(title);

		TextView result = new TextView(this);
		// Gray "Tap to run" until the check runs, then green for a pass and red for a failure.
		if (mResults[position] == null)
		{
			result.setText("Tap to run");
			result.setTextColor(Color.GRAY);
		}
		else
		{
			result.setText(mResults[position]);
			result.setTextColor(mPassed[position] ? Color.rgb(0, 128, 0) : Color.RED);
		}
		result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		layout.addView(result);
		return layout;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
		// Long clicks are consumed and do nothing.
		return true;
	}

	@Override
	public void DefinesListViewOnItemClick(View view, int position)
	{
		RunTest(position);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public BaseAdapter GetListViewAdapter()
	{
		// One adapter is created on first request and reused, so the redraws after a check reach
		// the list.
		if (mAdapter == null)
			mAdapter = new CustomViewAdapter(this);
		return mAdapter;
	}

	@Override
	public int NumDefinesListViewItems()
	{
		return TESTS.length;
	}
}
