package com.norbera.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesEventView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The event picker of a multi-event app (event:: and event:nosearch: URNs): the events of the
 * parent event (ProjectsAPI get_events_by_parent_confid, the EP_PARENT_CONFID define or else the
 * app's own event) with icon, name and dates. A tap opens the event's detail (download, open,
 * delete). Unless the URN is event:nosearch the title bar offers the search by event code
 * (EventFindActivity).
 */
public class EventSelectionActivity extends NorbeRaDefinesActivity
		implements DefinesListView.DefinesListViewHandler, ProjectsAPI.ProjectsAPIResponseHandler, DefinesEventView.DefinesEventViewHandler
{
	private static final String TAG = "EventSelectionActivity";

	/** The events listed: ProjectsAPI objects (confid, icon, title, dates, dateRange, downloaded). */
	protected final ArrayList<JSONObject> mEvents = new ArrayList<JSONObject>();
	protected DefinesListView mListView = null;
	protected BaseAdapter mAdapter = null;
	protected TextView mStatusView = null;
	protected boolean bSearch = true;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		ArrayList<String> values = new ArrayList<String>();
		if (mUrn != null && EPUtility.ParseURN(mUrn, "event", "nosearch", values))
			bSearch = false;
		return true;
	}

	protected String GetScreenTitle()
	{
		return mTitle;
	}

	@Override
	protected View BuildView()
	{
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(GetScreenTitle());
		if (bSearch)
			mDefinesTitleButtonHeaderView.SetButtonTxt("event:find", EPLocal.getString(102), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
		LinearLayout layout = NorbeRaViewFactory.CreateHeaderColumn(this, mDefinesTitleButtonHeaderView);

		AddTopViews(layout);

		mStatusView = NorbeRaViewFactory.AddStatusView(this, layout, EPUtility.DP(10));
		mStatusView.setVisibility(View.GONE);

		mListView = NorbeRaViewFactory.SetupListView(null, this);
		layout.addView(mListView.BuildView(this));
		return layout;
	}

	/**
	 * Views placed between the title bar and the list (the code search box of EventFindActivity).
	 */
	protected void AddTopViews(LinearLayout layout)
	{
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		String parent = App.data().getDefine("EP_PARENT_CONFID");
		if (parent == null || parent.length() == 0)
			parent = App.data().getPrimaryConfid();
		ShowStatus(EPLocal.getString(103));
		new ProjectsAPI(this).getEventsByParentConfid(parent);
		return true;
	}

	protected void ShowStatus(String msg)
	{
		mStatusView.setText(msg);
		mStatusView.setVisibility((msg == null || msg.length() == 0) ? View.GONE : View.VISIBLE);
	}

	// ProjectsAPIResponseHandler (called as the events come in, each time with the list so far)

	@Override
	public void projectsApiResponse(final boolean success, final String data, final String err)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEvents.clear();
				if (success)
				{
					try
					{
						JSONArray array = new JSONArray(data);
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject obj = array.getJSONObject(i);
							if (obj.has("confid"))
								mEvents.add(obj);
						}
					} catch (Exception e)
					{
						LogUtil.e(TAG, "projectsApiResponse: " + e.getLocalizedMessage());
					}
					ShowStatus(mEvents.size() == 0 ? EPLocal.getString(78) : "");
				}
				else if (!"updateapp".equals(err))
				{
					ShowStatus(err);
				}
				else
				{
					// the events need a newer app: the user is told, as the event page does
					ShowStatus("");
					if (!App.getManifestManager().bAppRequiresUpdateShown)
						EventBus.getDefault().post(new ManifestUpdateHandler.ManifestDownloadMsgEvent("Your app appears to be out of date. Please go to the app store to update your app."));
				}
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * A row of the event list: icon, name and dates, noting an event already on the device.
	 */
	public static View CreateEventRow(android.app.Activity activity, JSONObject event, DefinesEventView.DefinesEventViewHandler handler, boolean showAccessory)
	{
		String subtitle = event.optString("dates", "");
		if ("true".equals(event.optString("downloaded", "")))
			subtitle = subtitle + " - " + EPLocal.getString(580);
		DefinesEventView ev = new DefinesEventView(handler);
		ev.SetActivity(activity);
		ev.SetParameters(event.optString("title", ""), subtitle, "", "", "", showAccessory);
		ev.SetIconImage(event.optString("icon", ""));
		return ev.BuildView(activity);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null && "event:find".equals(v.getTag()))
			NorbeRaLaunchFactory.LaunchEventFindActivity(this, EPUtility.CreateURN("event", "find", ""));
		else
			super.onClick(v);
	}

	// DefinesListViewHandler

	@Override
	public View DefinesListViewItemView(View convertView, ViewGroup parent, int position)
	{
		return CreateEventRow(this, mEvents.get(position), this, true);
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View view, int position)
	{
		return true;
	}

	@Override
	public void DefinesListViewOnItemClick(View view, int position)
	{
		String confid = mEvents.get(position).optString("confid", "");
		if (confid.length() > 0)
			NorbeRaLaunchFactory.LaunchEventDetailActivity(this, EPUtility.CreateURN("event", "id", confid));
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
		return mEvents.size();
	}

	// DefinesEventViewHandler: the row's icon view shows its icon itself once downloaded

	@Override
	public void OnDefinesEventViewUpdate(String url)
	{
	}

	@Override
	public void OnDefinesEventViewUpdateFailed(String url)
	{
	}
}
