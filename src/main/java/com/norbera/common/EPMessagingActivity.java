/*
 * Shows one screen in one of two modes, chosen once in BeforeActivityCreated from the "userid"
 * extra: a conversation with that user, or an inbox. Every onResume calls Load, which rebuilds
 * mMessages (and, in the inbox, the parallel mSenders) from the user profile and then refreshes
 * the shared adapter. The list view reads rows through the DefinesListViewHandler callbacks, so
 * mMessages must be rebuilt before notifyDataSetChanged. Send writes to the profile and then calls
 * Load again, so a new message appears the same way stored ones do.
 */
package com.norbera.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Data.UserData;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Private messages. With a "userid" extra it is the conversation with that attendee: the
 * messages to and from them (the user profile's "message" items, oldest first, marked read when
 * shown) above a box to write a new one, which is stored as a new outgoing message for the next
 * sync. Without one (the Messaging tab) it lists the attendees there are messages with, a tap
 * opening the conversation. Writing needs the user to be logged in; blocked attendees cannot be
 * written to.
 */
public class EPMessagingActivity extends NorbeRaDefinesActivity
		implements DefinesListView.DefinesListViewHandler, DefinesMessageItemView.DefinesMessageItemViewHandler
{
	private static final String TAG = "EPMessagingActivity";

	/**
	 * An empty value means the inbox mode. IsConversation tests exactly this, and the value is set
	 * only once, before the view is built.
	 */
	private String mUserId = "";
	private final UserData mUser = new UserData();
	/**
	 * The logged-in user's data, used as the sender of outgoing messages in a conversation.
	 */
	private final UserData mMe = new UserData();

	/** The conversation's messages, or in the inbox the last message of each attendee. */
	private final ArrayList<MessageInfo> mMessages = new ArrayList<MessageInfo>();
	/** Inbox only: the attendee of each row. */
	private final ArrayList<String> mSenders = new ArrayList<String>();

	private DefinesListView mListView = null;
	private BaseAdapter mAdapter = null;
	private EditText mInput = null;
	private TextView mEmptyView = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();
		// The id is trimmed, so an extra made only of spaces also opens the inbox.
		if (extras != null && extras.getString("userid") != null)
			mUserId = extras.getString("userid").trim();
		UserProfile up = App.data().getUserProfile();
		if (mUserId.length() > 0)
			up.GetUserDataFromId(mUserId, mUser);
		up.GetUserDataFromId(up.GetMyId(), mMe);
		return true;
	}

	private boolean IsConversation()
	{
		return mUserId.length() > 0;
	}

	private String GetScreenTitle()
	{
		if (IsConversation())
		{
			// A conversation is titled with the other user's name. When that name is missing or
			// blank, the screen's normal title is used instead.
			String name = (mUser.GetName() == null) ? "" : mUser.GetName().trim();
			if (name.length() > 0)
				return name;
		}
		return mTitle;
	}

	@Override
	protected View BuildView()
	{
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(GetScreenTitle());
		LinearLayout layout = NorbeRaViewFactory.CreateHeaderColumn(this, mDefinesTitleButtonHeaderView);

		mEmptyView = NorbeRaViewFactory.AddStatusView(this, layout, 0);
		mEmptyView.setText(EPLocal.getString(78));

		mListView = NorbeRaViewFactory.SetupListView(null, this);
		layout.addView(mListView.BuildView(this));

		if (IsConversation())
			mInput = NorbeRaViewFactory.AddInputBar(this, layout, "messaging:send", this);
		return layout;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume means that coming back from a conversation shows its messages
		// as read and any new ones.
		Load();
	}

	/**
	 * A message's text: incoming messages may come as JSON with the text under "reply".
	 */
	private static String MessageText(String val)
	{
		if (val == null)
			return "";
		String s = val.trim();
		// Only text that starts with "{" is tried as JSON. When parsing fails or there is no
		// "reply" key, the original untrimmed value is returned.
		if (s.startsWith("{"))
		{
			try
			{
				return new JSONObject(s).getString("reply");
			} catch (Exception e)
			{
				// not a JSON message
			}
		}
		return val;
	}

	/**
	 * The number in s; 0 when it is none (also used for the comments' times).
	 */
	static int ParseInt(String s)
	{
		try
		{
			// Example: " 42 " gives 42, while "abc" gives 0. A null input throws inside the try
			// and also gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e)
		{
			return 0;
		}
	}

	private MessageInfo CreateInfo(Map<String, String> item, UserData user, int index, boolean bShowSender)
	{
		String type = item.get("type");
		// "to" marks a message this user sent, so its row shows mMe as the sender; any other type
		// shows the given user.
		boolean outgoing = "to".equals(type);
		UserData sender = outgoing ? mMe : user;
		MessageInfo info = new MessageInfo();
		// A message counts as unread when its perm equals PERM_FROM_NEW. The boolean true before
		// bShowSender is passed on every row.
		info.Init(MessageText(item.get("val")), sender.GetName(), sender.GetFirst(), sender.GetLast(), sender.GetImage(),
				ParseInt(item.get("ts") == null ? "" : item.get("ts")), index, outgoing,
				UserProfile.PERM_FROM_NEW.equals(item.get("perm")), true, bShowSender);
		return info;
	}

	private void Load()
	{
		UserProfile up = App.data().getUserProfile();
		mMessages.clear();
		mSenders.clear();
		if (IsConversation())
		{
			ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
			up.GetMessages(mUserId, items);
			for (int i = 0; i < items.size(); i++)
			{
				String type = items.get(i).get("type");
				// Entries of other types are skipped. Their row index comes from mMessages.size(),
				// so indexes stay contiguous and match list positions.
				if ("to".equals(type) || "from".equals(type))
					mMessages.add(CreateInfo(items.get(i), mUser, mMessages.size(), true));
			}
			// Messages are marked read only after the rows were built, so this load still shows
			// their unread state.
			up.MarkMessagesAsRead(mUserId);
		}
		else
		{
			ArrayList<String> ids = new ArrayList<String>();
			// Attendees who wrote to the user come first. Attendees only written to are then added
			// without duplicates, so each person gets exactly one row.
			up.GetDistinctFieldArrayFromType("message", "from", ids);
			ArrayList<String> sent = new ArrayList<String>();
			up.GetDistinctFieldArrayFromType("message", "to", sent);
			for (String id : sent)
			{
				if (!ids.contains(id))
					ids.add(id);
			}
			for (String id : ids)
			{
				// Rows are never made for empty ids, for the user's own id, or for blocked
				// attendees. A listed id with no messages left is dropped as well.
				if (id == null || id.length() == 0 || up.IsMyId(id) || UserProfileHelper.isUserBlocked(up, id))
					continue;
				ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
				up.GetMessages(id, items);
				if (items.size() == 0)
					continue;
				UserData user = new UserData();
				up.GetUserDataFromId(id, user);
				// the row shows the attendee with the last message
				MessageInfo info = CreateInfo(items.get(items.size() - 1), user, mSenders.size(), true);
				// The row is built again with the attendee as sender and outgoing false, so a
				// conversation whose last message was the user's own still shows the other person.
				// The text, time and unread state are carried over.
				info.Init(info.GetMessage(), user.GetName(), user.GetFirst(), user.GetLast(), user.GetImage(),
						info.GetDateTime(), mSenders.size(), false, info.IsUnread(), true, true);
				mSenders.add(id);
				mMessages.add(info);
			}
		}
		mEmptyView.setVisibility(mMessages.size() == 0 ? View.VISIBLE : View.GONE);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		if (IsConversation())
			NorbeRaViewFactory.ShowLastRow(mListView, mMessages.size());
	}

	/**
	 * Writing needs a logged-in user with an id (myId); else the user is told and sent to the
	 * login. Also used by the comments.
	 */
	static boolean CheckLogin(Activity activity, String myId)
	{
		UserProfile up = App.data().getUserProfile();
		// Both checks are needed: the profile can report a login while the id is still empty.
		if (!up.IsLoggedIn() || myId.length() == 0)
		{
			Toast.makeText(activity, EPLocal.getString(513), Toast.LENGTH_LONG).show();
			NorbeRaLaunchFactory.LaunchUserProfileLogin(activity, new boolean[1]);
			return false;
		}
		return true;
	}

	private void Send()
	{
		UserProfile up = App.data().getUserProfile();
		if (!CheckLogin(this, up.GetMyId()))
			return;
		// Writing is refused when the attendee is blocked or their state is "hide", and the text
		// is kept in the box.
		if (UserProfileHelper.isUserBlocked(up, mUserId) || "hide".equals(mUser.GetState()))
		{
			Toast.makeText(this, EPLocal.getString(283), Toast.LENGTH_LONG).show();
			return;
		}
		String text = mInput.getText().toString().trim();
		if (text.length() == 0)
			return;
		// a new outgoing message, indexed by its time
		String idx = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
		// The message is stored as a new outgoing item with the PERM_TO_NEW permission. The box is
		// cleared only when storing succeeds, so a failed send keeps the text for another try.
		if (up.AddWithPerm(UserProfile.PERM_TO_NEW, "message", "to", mUserId, idx, "store", text))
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
		if (v != null && "messaging:send".equals(v.getTag()))
			Send();
		else
			super.onClick(v);
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		View row = new DefinesMessageItemView().BuildView(this);
		MessageInfo info = mMessages.get(position);
		// Only inbox rows get this activity as their item handler, so taps on a row or a profile
		// image open a conversation only from the inbox.
		NorbeRaViewFactory.FillMessageItemView(this, row, info, IsConversation() ? null : this);
		if (IsConversation() && info.IsOutgoing())
			row.setBackgroundColor(Color.parseColor("#EEF3FA"));
		return row;
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
		// Returning true consumes the long press, so it does nothing here.
		return true;
	}

	@Override
	public void DefinesListViewOnItemClick(View view, int position)
	{
		if (!IsConversation())
			onMessageItemClick(position);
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
		return mMessages.size();
	}

	// DefinesMessageItemViewHandler (inbox rows)

	@Override
	public void showContextMenu(int idx)
	{
	}

	@Override
	public void onMessageItemClick(int position)
	{
		// The bounds check also makes clicks harmless in a conversation, where mSenders is always
		// empty.
		if (position >= 0 && position < mSenders.size())
			NorbeRaLaunchFactory.LaunchEPMessagingActivity(this, mSenders.get(position));
	}

	@Override
	public void onProfileImageClick(int position)
	{
		onMessageItemClick(position);
	}
}
