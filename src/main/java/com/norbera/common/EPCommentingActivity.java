package com.norbera.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.norbera.common.Utils.EPUtility;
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

	private final ArrayList<Map<String, String>> mComments = new ArrayList<Map<String, String>>();

	private DefinesListView mListView = null;
	private BaseAdapter mAdapter = null;
	private EditText mInput = null;
	private TextView mEmptyView = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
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
		if (mUserId.length() == 0)
			mUserId = App.data().getUserProfile().GetMyId();
		return true;
	}

	/**
	 * The commented item's title, or the screen's title.
	 */
	private String GetScreenTitle()
	{
		if (mTitle.length() > 0 || mTable.length() == 0 || mTid.length() == 0)
			return mTitle;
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
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(GetScreenTitle());
		layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

		mEmptyView = new TextView(this);
		mEmptyView.setTextColor(Color.GRAY);
		mEmptyView.setGravity(Gravity.CENTER);
		mEmptyView.setPadding(0, EPUtility.DP(30), 0, EPUtility.DP(30));
		mEmptyView.setText("Join the discussion");
		layout.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mListView = new DefinesListView();
		mListView.SetBackgroundColor(Color.WHITE);
		mListView.SetSeparator(true);
		mListView.SetHandler(this);
		layout.addView(mListView.BuildView(this));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.parseColor("#F7F7F7"));
		int pad = EPUtility.DP(6);
		bar.setPadding(pad, pad, pad, pad);

		mInput = new EditText(this);
		mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mInput.setMaxLines(4);
		mInput.setTextColor(Color.BLACK);
		bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		Button send = new Button(this);
		send.setText(EPLocal.getString(116));
		send.setTag("comment:send");
		send.setOnClickListener(this);
		bar.addView(send);
		layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
		mComments.clear();
		if (mTable.length() > 0 && mTid.length() > 0)
			App.data().getUserProfile().GetComments(mTable, mTid, mComments);
		mEmptyView.setVisibility(mComments.size() == 0 ? View.VISIBLE : View.GONE);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		ListView lv = mListView.GetLv();
		if (lv != null && mComments.size() > 0)
			lv.setSelection(mComments.size() - 1);
	}

	private boolean CheckLogin()
	{
		UserProfile up = App.data().getUserProfile();
		if (!up.IsLoggedIn() || mUserId.length() == 0)
		{
			Toast.makeText(this, EPLocal.getString(513), Toast.LENGTH_LONG).show();
			NorbeRaLaunchFactory.LaunchUserProfileLogin(this, new boolean[1]);
			return false;
		}
		return true;
	}

	private void Send()
	{
		if (!CheckLogin())
			return;
		String text = mInput.getText().toString().trim();
		if (text.length() == 0 || mTable.length() == 0 || mTid.length() == 0)
			return;
		String time = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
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
		if (v != null && "comment:send".equals(v.getTag()))
			Send();
		else
			super.onClick(v);
	}

	private static int ParseInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		} catch (Exception e)
		{
			return 0;
		}
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		Map<String, String> item = mComments.get(position);
		UserData user = new UserData();
		String first = "", last = "", photo = "";
		String name = item.get("name");
		if (App.data().getUserProfile().GetUserDataFromId(item.get("userid"), user))
		{
			first = user.GetFirst();
			last = user.GetLast();
			photo = user.GetImage();
		}
		MessageInfo info = new MessageInfo();
		info.Init(item.get("val"), name, first, last, photo, ParseInt(item.get("ts") == null ? "" : item.get("ts")), position,
				App.data().getUserProfile().IsMyId(item.get("userid")), false, true, true);

		View row = new DefinesMessageItemView().BuildView(this);
		NorbeRaViewFactory.FillMessageItemView(this, row, info, this);
		return row;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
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
