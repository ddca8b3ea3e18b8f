/*
 * Reads the user id, table name and item id from the intent before the views exist, falling back
 * to the profile's own id when no user id is given. BuildView stacks a header, a status line, the
 * list and an input bar. Every resume reloads the comments from the user profile into mComments,
 * which supplies both the row count and the row views. Sending and long-press removal both go
 * through the user profile and, when they succeed, call Load again so the list and the status line
 * match the stored data.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Data.TableData;
import com.norbera.common.Data.UserData;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * The discussion of an item (the "table" and "tid" extras, e.g. a session): its comments, oldest
 * first, with the writer's photo, name and time, above a box to add one. The user's own comments
 * can be removed with a long press. Commenting needs the user to be logged in ("userid" is the
 * user's own id).
 */
public class EPCommentingActivity extends NorbeRaDefinesActivity
		implements DefinesListView.DefinesListViewHandler, DefinesMessageItemView.DefinesMessageItemViewHandler
{
	private static final String TAG = "EPCommentingActivity";

	private String mUserId = "";
	private String mTable = "";
	private String mTid = "";

	/**
	 * Each map holds the keys "userid", "name", "val" and "ts", as read below. Load refills this
	 * same list in place, so the adapter always works on one list object.
	 */
	private final ArrayList<Map<String, String>> mComments = new ArrayList<Map<String, String>>();

	private DefinesListView mListView = null;
	private BaseAdapter mAdapter = null;
	private EditText mInput = null;
	private TextView mEmptyView = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		// Missing extras keep the empty defaults, which the later length checks treat as "no item
		// to discuss".
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.getString("userid") != null)
				mUserId = extras.getString("userid");
			if (extras.getString("table") != null)
				mTable = extras.getString("table");
			if (extras.getString("tid") != null)
				mTid = extras.getString("tid");
		}
		// Without a "userid" extra, the logged-in user's own id from the profile is used.
		if (mUserId.length() == 0)
			mUserId = App.data().getUserProfile().GetMyId();
		return true;
	}

	/**
	 * The commented item's title, or the screen's title.
	 */
	private String GetScreenTitle()
	{
		// An explicit title wins. Without a table or an item id, the title is returned as it is,
		// even when empty.
		if (mTitle.length() > 0 || mTable.length() == 0 || mTid.length() == 0)
			return mTitle;
		// Any failure in the lookup is logged and gives an empty title instead of stopping the
		// screen from being built.
		try
		{
			EPTable table = App.data().getTable(mTable);
			if (table != null)
			{
				TableData data = table.createDataObject();
				if (table.GetTableData(mTid, data))
					return table.GetTitleFromData(data);
			}
		} catch (Exception e)
		{
			LogUtil.e(TAG, "GetScreenTitle: " + e.getLocalizedMessage());
		}
		return "";
	}

	@Override
	protected View BuildView()
	{
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(GetScreenTitle());
		LinearLayout layout = NorbeRaViewFactory.CreateHeaderColumn(this, mDefinesTitleButtonHeaderView);

		// This status line shows only while there are no comments; Load switches it on and off.
		mEmptyView = NorbeRaViewFactory.AddStatusView(this, layout, 0);
		mEmptyView.setText("Join the discussion");

		mListView = NorbeRaViewFactory.SetupListView(null, this);
		layout.addView(mListView.BuildView(this));

		// The "comment:send" tag is what onClick matches to send the typed text.
		mInput = NorbeRaViewFactory.AddInputBar(this, layout, "comment:send", this);
		return layout;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Load();
	}

	private void Load()
	{
		// Cleared first, so a skipped or empty lookup leaves no stale comments behind.
		mComments.clear();
		if (mTable.length() > 0 && mTid.length() > 0)
			App.data().getUserProfile().GetComments(mTable, mTid, mComments);
		mEmptyView.setVisibility(mComments.size() == 0 ? View.VISIBLE : View.GONE);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// Scrolls to the last row, which holds the newest comment.
		NorbeRaViewFactory.ShowLastRow(mListView, mComments.size());
	}

	private void Send()
	{
		// The login check comes first; if it fails, nothing is read or sent.
		if (!EPMessagingActivity.CheckLogin(this, mUserId))
			return;
		// The text is trimmed. Blank input, or a screen without a table and item, sends nothing
		// and leaves the box as it is.
		String text = mInput.getText().toString().trim();
		if (text.length() == 0 || mTable.length() == 0 || mTid.length() == 0)
			return;
		// The current time in UTC seconds is passed as the comment's time.
		String time = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
		// On success the box is cleared and the list reloaded. On failure the typed text stays and
		// a localized message appears.
		if (App.data().getUserProfile().AddComment(mUserId, mTable, mTid, time, text))
		{
			mInput.setText("");
			Load();
		}
		else
		{
			Toast.makeText(this, EPLocal.getString(275), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only a view tagged "comment:send" sends; every other click goes to the base class.
		if (v != null && "comment:send".equals(v.getTag()))
			Send();
		else
			super.onClick(v);
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		// A fresh row view is built each time; convertView is not reused.
		Map<String, String> item = mComments.get(position);
		UserData user = new UserData();
		String first = "", last = "", photo = "";
		// The name comes from the comment itself. First name, last name and photo come from the
		// user record, and stay empty when the id does not resolve.
		String name = item.get("name");
		if (App.data().getUserProfile().GetUserDataFromId(item.get("userid"), user))
		{
			first = user.GetFirst();
			last = user.GetLast();
			photo = user.GetImage();
		}
		MessageInfo info = new MessageInfo();
		// A missing "ts" is passed to ParseInt as an empty string. The user's own comments are
		// flagged through IsMyId.
		info.Init(item.get("val"), name, first, last, photo, EPMessagingActivity.ParseInt(item.get("ts") == null ? "" : item.get("ts")), position,
				App.data().getUserProfile().IsMyId(item.get("userid")), false, true, true);

		View row = new DefinesMessageItemView().BuildView(this);
		NorbeRaViewFactory.FillMessageItemView(this, row, info, this);
		return row;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
		// A long press opens the same removal prompt as showContextMenu, and returns true to
		// consume the press.
		showContextMenu(position);
		return true;
	}

	@Override
	public void DefinesListViewOnItemClick(View view, int position)
	{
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
		return mComments.size();
	}

	// DefinesMessageItemViewHandler

	/**
	 * A long press on one of the user's own comments offers to remove it.
	 */
	@Override
	public void showContextMenu(int idx)
	{
		// Out-of-range positions get no dialog. Neither do comments without a writer or comments
		// written by other users.
		if (idx < 0 || idx >= mComments.size())
			return;
		final Map<String, String> item = mComments.get(idx);
		final String user = item.get("userid");
		if (user == null || !App.data().getUserProfile().IsMyId(user))
			return;
		new AlertDialog.Builder(this, App.data().GetDialogTheme())
				.setMessage(item.get("val"))
				.setPositiveButton(EPLocal.getString(171), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Removal is keyed by writer, table, item and "ts". The list reloads only
						// if the profile reports success.
						if (App.data().getUserProfile().RemoveComment(user, mTable, mTid, item.get("ts")))
							Load();
					}
				})
				.setNegativeButton(EPLocal.getString(13), null)
				.create()
				.show();
	}

	@Override
	public void onMessageItemClick(int position)
	{
	}

	@Override
	public void onProfileImageClick(int position)
	{
	}
}
