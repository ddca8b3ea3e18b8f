/*
 * Takes the event id from the screen's URN and shows a row for that event, first with only the id
 * as its title, then with the details the server returns. UpdateState sets which buttons show from
 * three checks: a manifest on disk, a download in progress and whether this is the app's current
 * event. Download asks the manifest manager to fetch the event; progress arrives through
 * onManifestDownload and ends in Downloaded. When the screen was started with event:start,
 * bOpenWhenDownloaded makes the first finished download switch the app to the event.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Defines.DefinesEventView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Manifest.BaseManifest;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Manifest.RemoteManifest;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One event of a multi-event app (event:id:CONFID, or event:start:CONFID which opens it at once,
 * downloading it first when needed): its icon, name and dates (ProjectsAPI get_event_by_confid),
 * whether it is on the device, and the actions the event picker's page offers through epEvent:
 * download (with its progress), cancel, open (switch the app to the event) and delete (not the
 * event in use). An event needing a newer app version is not downloaded.
 */
public class EventDetailActivity extends NorbeRaDefinesActivity
		implements ProjectsAPI.ProjectsAPIResponseHandler, DefinesEventView.DefinesEventViewHandler
{
	private static final String TAG = "EventDetailActivity";
	/**
	 * The version this build compares against the event's required appversion before downloading.
	 */
	private static final String APP_VERSION = "9.3.8";

	private String mConfid = "";
	/**
	 * True only for an event:start URN on a fresh start, so a recreated screen does not open or
	 * download again.
	 */
	private boolean bStart = false;
	/**
	 * Cleared by every path that ends a download without success, so only a completed download can
	 * open the event.
	 */
	private boolean bOpenWhenDownloaded = false;
	/**
	 * The server's record for this event; null until projectsApiResponse finds a matching confid.
	 */
	private JSONObject mEvent = null;
	/**
	 * Handle of this screen's download; its state tells IsDownloading whether the download is
	 * still running.
	 */
	private RemoteManifest mDownload = null;

	private LinearLayout mEventLayout = null;
	private TextView mStatusView = null;
	private Button mOpenButton = null;
	private Button mDownloadButton = null;
	private Button mCancelButton = null;
	private Button mDeleteButton = null;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		ArrayList<String> values = new ArrayList<String>();
		if (mUrn != null)
		{
			// Exactly one value is accepted; with none or several, mConfid stays "" and the check
			// below fails.
			if (EPUtility.ParseURN(mUrn, "event", "id", values) && values.size() == 1)
			{
				mConfid = values.get(0);
			}
			else if (EPUtility.ParseURN(mUrn, "event", "start", values) && values.size() == 1)
			{
				mConfid = values.get(0);
				bStart = (savedInstanceState == null);
			}
		}
		// The id is also used as a file and folder name, so it must be one plain name: for example
		// "a/b" gives getName "b", not "a/b", and is refused, as are "", "." and "..".
		if (!IsSingleName(mConfid))
		{
			LogUtil.e(TAG, "No event in " + mUrn);
			return false;
		}
		return true;
	}

	private static boolean IsSingleName(String name)
	{
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	@Override
	protected View BuildView()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(mTitle);
		layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

		mEventLayout = new LinearLayout(this);
		mEventLayout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mEventLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mStatusView = new TextView(this);
		mStatusView.setTextColor(Color.DKGRAY);
		mStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mStatusView.setGravity(Gravity.CENTER);
		mStatusView.setPadding(EPUtility.DP(10), EPUtility.DP(16), EPUtility.DP(10), EPUtility.DP(16));
		layout.addView(mStatusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		int pad = EPUtility.DP(16);
		buttons.setPadding(pad, 0, pad, pad);
		mOpenButton = AddButton(buttons, "Open", "event:open");
		mDownloadButton = AddButton(buttons, "Download", "event:download");
		mCancelButton = AddButton(buttons, EPLocal.getString(13), "event:cancel");
		mDeleteButton = AddButton(buttons, EPLocal.getString(171), "event:delete");
		layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private Button AddButton(LinearLayout layout, String text, String tag)
	{
		Button b = new Button(this);
		b.setText(text);
		b.setTag(tag);
		b.setOnClickListener(this);
		layout.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return b;
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		ShowEvent();
		// The reply arrives in projectsApiResponse and replaces the placeholder row built just
		// before.
		new ProjectsAPI(this).getEventByConfid(mConfid);
		if (bStart)
		{
			bStart = false;
			// An event already on disk is opened at once; otherwise it is downloaded and opened
			// when done.
			if (IsDownloaded())
			{
				Open();
				return true;
			}
			bOpenWhenDownloaded = true;
			Download();
		}
		UpdateState();
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UpdateState();
	}

	private boolean IsDownloaded()
	{
		return new BaseManifest(mConfid).manifestExists();
	}

	private boolean IsDownloading()
	{
		return mDownload != null && mDownload.GetState() == RemoteManifest.State.DOWNLOADING;
	}

	private boolean IsCurrent()
	{
		return mConfid.equals(App.data().getCurrentConfid());
	}

	private void ShowEvent()
	{
		mEventLayout.removeAllViews();
		JSONObject event = mEvent;
		if (event == null)
		{
			event = new JSONObject();
			try
			{
				event.put("title", mConfid);
			} catch (Exception e)
			{
				// a plain put does not fail
			}
		}
		mEventLayout.addView(EventSelectionActivity.CreateEventRow(this, event, this, false));
		// The header title only follows the event's title when the screen was given no title of
		// its own.
		if (mTitle.length() == 0)
			mDefinesTitleButtonHeaderView.SetTitle(event.optString("title", ""));
	}

	private void UpdateState()
	{
		// Called from onResume too, which can run before BuildView has made the views.
		if (mStatusView == null)
			return;
		boolean downloaded = IsDownloaded();
		boolean downloading = IsDownloading();
		// For example, downloaded and idle shows Open, plus Delete if this is not the current
		// event; during a download only Cancel shows.
		mOpenButton.setVisibility(downloaded && !downloading ? View.VISIBLE : View.GONE);
		mDownloadButton.setVisibility(!downloaded && !downloading ? View.VISIBLE : View.GONE);
		mCancelButton.setVisibility(downloading ? View.VISIBLE : View.GONE);
		mDeleteButton.setVisibility(downloaded && !downloading && !IsCurrent() ? View.VISIBLE : View.GONE);
		// While downloading, the status text is left to the progress messages.
		if (!downloading)
			mStatusView.setText(downloaded ? EPLocal.getString(580) : "");
	}

	/**
	 * Starts the event's download, unless the event needs a newer app than this one.
	 */
	private void Download()
	{
		// Offline, the status says so and any pending open is dropped.
		if (!ConnectivityUtil.isOnline())
		{
			mStatusView.setText(EPLocal.getString(457));
			bOpenWhenDownloaded = false;
			return;
		}
		HashMap<String, String> details = App.data().getEventDataByProjectId(mConfid);
		if (details != null)
		{
			int[] result = new int[1];
			// When the versions cannot be compared, the download still goes ahead.
			if (!EPUtility.CompareAppVersions(APP_VERSION, details.get("appversion"), result, false))
			{
				LogUtil.e(TAG, "Unable to compare app versions: local=" + APP_VERSION + ", remote=" + details.get("appversion"));
			}
			else if (result[0] < 0)
			{
				bOpenWhenDownloaded = false;
				// The out-of-date message is posted only when the manifest manager has not shown
				// it yet.
				if (!App.getManifestManager().bAppRequiresUpdateShown)
					EventBus.getDefault().post(new ManifestUpdateHandler.ManifestDownloadMsgEvent("Your app appears to be out of date. Please go to the app store to update your app."));
				return;
			}
		}
		// Any earlier download of the same event is cancelled before a new one starts.
		App.getManifestManager().cancelEventDownload(mConfid);
		mDownload = App.getManifestManager().startEventDownload(mConfid, mConfid);
		// The manager can report the event already complete, in which case it is treated as
		// finished at once.
		if (mDownload != null && mDownload.GetState() == RemoteManifest.State.DOWNLOADED)
			Downloaded();
		else
			mStatusView.setText("Downloading...");
		UpdateState();
	}

	private void Downloaded()
	{
		UpdateState();
		// Opening also needs the manifest on disk, so a finished download without one does not
		// switch the app.
		if (bOpenWhenDownloaded && IsDownloaded())
		{
			bOpenWhenDownloaded = false;
			Open();
		}
	}

	private void Cancel()
	{
		bOpenWhenDownloaded = false;
		App.getManifestManager().cancelEventDownload(mConfid);
		mDownload = null;
		// Removes whatever part of the event was already written; Delete leaves the current event
		// alone.
		Delete();
		mStatusView.setText("");
		UpdateState();
	}

	/**
	 * Switches the app to the event: it restarts on it.
	 */
	private void Open()
	{
		// Alert data is cleared before the current event changes, then the app restarts on the new
		// confid.
		App.data().getBackgroundMgr().getAlertDataManager().nullifyAlertDbData();
		App.data().setCurrentConfid(mConfid);
		// Inside a NorbeRaActivity parent the parent restarts the app; otherwise a soft restart is
		// launched from here.
		if (getParent() instanceof NorbeRaActivity)
			((NorbeRaActivity) getParent()).restartApp(false);
		else
			NorbeRaLaunchFactory.LaunchSoftRestart(this, null, false);
	}

	/**
	 * Removes the event's files and its manifest from the device.
	 */
	private void Delete()
	{
		// The event in use is never removed; the Delete button is also hidden for it.
		if (IsCurrent())
			return;
		EPUtility.DeleteRecursive(new File(FilesUtil.getDir(mConfid)));
		EPUtility.DeleteRecursive(new File(FilesUtil.getFile(mConfid, "")));
		// Event libraries are closed after the files are removed.
		App.data().getDownloadLibraryManager().closeEventLibraries();
	}

	private void ConfirmDelete()
	{
		new AlertDialog.Builder(this, App.data().GetDialogTheme())
				.setMessage(EPLocal.getString(171) + "?")
				.setPositiveButton(EPLocal.getString(171), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Deletes only on confirmation, then refreshes the buttons.
						Delete();
						UpdateState();
					}
				})
				.setNegativeButton(EPLocal.getString(13), null)
				.create()
				.show();
	}

	@Override
	public void onClick(View v)
	{
		Object tag = (v == null) ? null : v.getTag();
		if ("event:open".equals(tag))
			Open();
		else if ("event:download".equals(tag))
			Download();
		else if ("event:cancel".equals(tag))
			Cancel();
		else if ("event:delete".equals(tag))
			ConfirmDelete();
		else
			super.onClick(v);
	}

	// download progress (posted from the download thread)

	@Subscribe
	@Override
	public void onManifestDownload(final ManifestDownload.ManifestDownloadEvent event)
	{
		// Progress for other events is ignored, as is a null event.
		if (event == null || !mConfid.equals(event.confid))
			return;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A negative percent means the download failed: the pending open is dropped and
				// the buttons are reset.
				if (event.percent < 0)
				{
					bOpenWhenDownloaded = false;
					mStatusView.setText(EPLocal.getString(514));
					UpdateState();
				}
				else if (event.percent < 100)
				{
					mStatusView.setText("Downloading... " + event.percent + "%");
				}
				else
				{
					// 100 or more ends the download and may open the event.
					Downloaded();
				}
			}
		});
	}

	// ProjectsAPIResponseHandler

	@Override
	public void projectsApiResponse(final boolean success, final String data, final String err)
	{
		// On failure the placeholder row stays and nothing else changes.
		if (!success)
		{
			LogUtil.e(TAG, "get_event_by_confid: " + err);
			return;
		}
		// The row is a view, so the parsing and redraw run on the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					JSONArray array = new JSONArray(data);
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject obj = array.getJSONObject(i);
						// If several entries carry this confid, the last one wins.
						if (mConfid.equals(obj.optString("confid", "")))
							mEvent = obj;
					}
				} catch (Exception e)
				{
					LogUtil.e(TAG, "projectsApiResponse: " + e.getLocalizedMessage());
				}
				// Runs even after a parse error, showing the placeholder when no match was found.
				ShowEvent();
			}
		});
	}

	// DefinesEventViewHandler

	@Override
	public void OnDefinesEventViewUpdate(String url)
	{
	}

	@Override
	public void OnDefinesEventViewUpdateFailed(String url)
	{
	}
}
