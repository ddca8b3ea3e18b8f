/*
 * Shows the detail screen for one agenda session and keeps it in step with the user profile. The
 * session urn comes from the launching intent, and the data source and adapter are each built on
 * first request and then reused. Static helpers add or remove session ids in the profile's agenda
 * "schedule" and "credit" lists; the schedule helpers also set or clear alarms. After a credit
 * click the activity registers with the profile in onResume and unregisters in onPause. It
 * refreshes its list when a matching credit update or a successful ICS update arrives.
 */
package com.norbera.common;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.norbera.common.Adapter.SessionDetailAdapter;
import com.norbera.common.Data.UserProfileItem;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;

public class SessionDetailActivity
	extends EPBaseDetailActivity
	implements IcsManager.IcsManagerHandler, UserProfile.UserProfileHandler
{
	private static final String TAG = "SessionDetailActivity";
    /**
     * Session urn from the intent extras, passed into the data source when it is first built.
     */
    protected String urn;
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
	    try {
	        Bundle extrasBundle = getIntent().getExtras();
	        if (extrasBundle != null) {
	            // Only a non-null extras bundle sets urn; a missing "urn" key becomes the empty
	            // string, while absent extras leave urn null.
	            urn = extrasBundle.getString("urn");
	            if(urn == null) urn = "";
	        }
	    } catch (Exception e) {
            // Any failure while reading extras is logged and creation continues, so the base class
            // setup still runs.
            LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
        super.BeforeActivityCreated(savedInstanceState);
		return true;
	}

	/**
	 * True until the first onResume, which uses it to launch the informational overlay once and to
	 * skip resuming the web view on that pass.
	 */
	private boolean initialOnResume = true;
	@Override
	public void onResume()
	{
		super.onResume();

		// The adapter sets a flag when credit is clicked; it is cleared here before registering
		// and syncing, so each click triggers one sync rather than one per resume.
		if(getExpListAdapter().GetCreditClicked())
		{
			getExpListAdapter().ClearCreditClicked();
			UserProfile userProfile = App.data().getUserProfile();
			userProfile.Register(this);
			userProfile.Sync("normal");
		}

		if(initialOnResume) {
            initialOnResume = false;
            SettingsHelper.launchUrnFirstTimeOnly(this, "SessionDetailActivityInformationalOverlay", "urn:norbera:all:overlay:transparent:image=ol_detail");
		}
		else
		if(getExpListAdapter().descriptionView != null)
		{
            getExpListAdapter().descriptionView.getWebView().Resume();
		}
	}

	@Override
	protected void onPause()
	{
		// Unregisters before the base pause, pairing with the Register done in onResume after a
		// credit click.
		App.data().getUserProfile().UnRegister(this);
		super.onPause();
        if(getExpListAdapter().descriptionView != null) {
            EPWebView2 webView = getExpListAdapter().descriptionView.getWebView();
            if(webView != null) {
                webView.Pause();
            }
        }
	}

	@Override
	protected String getActivityTitle()
	{
	    // The caption is looked up only while mTitle is empty; later calls return the cached
	    // value.
	    if(mTitle.equals(""))
	    {
	        mTitle = EPUtility.CaptionOverride("EP_CAPTION_SESSION", EPLocal.getString(105));
	    }

		return mTitle;
	}

	@Override
	protected EPTable getTable()
	{
		return App.data().getTable("agenda");
	}

	@Override
	protected String getTableName()
	{
		return "agenda";
	}

	@Override
	protected SessionDetailAdapter getExpListAdapter()
	{
		// Built once and cast back on every call; the adapter gets the same lazily built data
		// source and the current search term.
		if (mExpListAdapter == null)
		{
			mExpListAdapter = new SessionDetailAdapter(this, getDataSource());
			((SessionDetailAdapter) mExpListAdapter).setSearchTerm(mSearchTerm);
		}

		return (SessionDetailAdapter) mExpListAdapter;
	}

	@Override
	protected boolean storePopoverSetting()
	{
		return false;
	}

	private static boolean ScheduleSessionSync(
		Context context, ArrayList<String> arrayUid, String operation)
	{
		// For ids ["a","b"] and operation "store", this builds ids [a,b], times [t,t] and
		// operations [store,store], all stamped with one UTC second t. An empty list still merges
		// zero-length arrays and returns true; only null takes the error branch.
		if (arrayUid != null)
		{
			// Build the sync structure.

			int i;
			String[] arrayIds = new String[arrayUid.size()];
			String[] arrayTimeSecs = new String[arrayUid.size()];
			String[] arrayOperations = new String[arrayUid.size()];
			String currentTimeSec = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
			for (i = 0; i < arrayUid.size(); i++)
			{
				arrayIds[i] = arrayUid.get(i);
				arrayTimeSecs[i] = currentTimeSec;
				arrayOperations[i] = operation;
			}

			// Perform the sync.

			App.data().getUserProfile().MergeItems("user", "privt", "agenda", "schedule", arrayIds, "0", arrayTimeSecs, arrayOperations);

			return true;
		} else
		{
			Toast t = Toast
					.makeText(context, "Error: Invalid itinerary list.", Toast.LENGTH_SHORT);
			t.show();
		}

		return false;
	}

	public static boolean ScheduleSessionAdd(Context context, ArrayList<String> arrayUid)
	{
		// Show an alert message.

		Toast t = Toast.makeText(context, EPLocal.getString(273), Toast.LENGTH_LONG);
		t.show();

		// Perform the sync.

		return ScheduleSessionSync(context, arrayUid, "store");
	}

	public static boolean ScheduleSessionRemove(Context context,
			ArrayList<String> arrayUid)
	{
		// Show an alert message.

		Toast t = Toast.makeText(context, EPLocal.getString(274), Toast.LENGTH_LONG);
		t.show();

		// Perform the sync.

		return ScheduleSessionSync(context, arrayUid, "remove");
	}

	public static boolean ScheduleSessionAdd(String id)
	{
		// When the define is "true" scheduling is off: no alarm is set, the profile is unchanged
		// and false is returned.
		if(App.data().getDefine("EP_HIDE_SCHEDULE_BUTTON").equals("true"))
		{
			return false;
		}

		EPUtility.AddAgendaAlarm(id);

		return App.data().getUserProfile().Add("agenda", "schedule", id, "0",
				"store", id);
	}

	public static boolean ScheduleSessionRemove(String id)
	{
		if(App.data().getDefine("EP_HIDE_SCHEDULE_BUTTON").equals("true"))
		{
			return false;
		}

		EPUtility.RemoveAgendaAlarm(id);

		return App.data().getUserProfile().Remove("agenda", "schedule", id);
	}

	public static boolean ScheduleSessionExists(String id)
	{
		return App.data().getUserProfile().ItemExists("agenda", "schedule", id);
	}

	public static boolean CreditSessionAdd(String id)
	{
		// Unlike the schedule helpers, credit changes ignore EP_HIDE_SCHEDULE_BUTTON and set no
		// alarm.
		return App.data().getUserProfile().Add("agenda", "credit", id, "0",
				"store", id);
	}

	public static boolean CreditSessionRemove(String id)
	{
		return App.data().getUserProfile().Remove("agenda", "credit", id);
	}

	public static boolean CreditSessionExists(String id)
	{
		return App.data().getUserProfile().ItemExists("agenda", "credit", id);
	}

	@Override
	protected SessionDetailDataSource getDataSource()
	{
		if (mDataSource == null)
		{
			// Built once with the activity as context and handler, the current mTid and urn, and
			// initialised before first use.
			mDataSource = new SessionDetailDataSource(this, mTid, this, urn);
			((SessionDetailDataSource) mDataSource).init();
		}

		return (SessionDetailDataSource) mDataSource;
	}

	@Override
	public void UserProfileUpdate(UserProfileItem item)
	{
		// Only credit changes to the agenda item shown here trigger a redraw; other profile
		// updates are ignored.
		if(item.GetTable().equals("agenda") &&
			item.GetType().equals("credit"))
		{
			String detailId = getDataSource().getDetailId();
			if(item.GetTid().equals(detailId))
			{
				getExpListAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void UserProfileSyncSuccess()
	{
	}

	@Override
	public void UserProfileSyncFailure(int code, String error)
	{
	}

	@Override
	public void IcsManagerUpdated(boolean success)
	{
		if(success)
		{
 			getExpListAdapter().notifyDataSetChanged();
		}
	}
}
