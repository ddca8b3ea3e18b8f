/*
 * Serves the page's epEvent object: event queries through ProjectsAPI, and downloading,
 * cancelling, opening and deleting project content. Download progress arrives on the EventBus from
 * two sources, system status broadcasts and manifest download events, and is turned into
 * epEvent.StatusUpdate calls whose second argument is a JSON string the page parses. The bus
 * subscription is reference-counted by the page's Register and Unregister calls. Query methods
 * store the callback name in returnFunctionCall and share the single projectsApiResponse handler,
 * so the latest query decides where any reply goes. Download sets downloadingProjectId, which then
 * replaces the confid in later progress messages.
 */
package com.norbera.common;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.ManifestUpdateHandler;
import com.norbera.common.Manifest.RemoteManifest;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should be used to contain the JavascriptInterface functions for
 * the epEvent object.
 */
public class EPEventListener implements ProjectsAPI.ProjectsAPIResponseHandler
{
	private static final String TAG = "mEPEventListener";

	protected EPWebView2 epWebView2;
	protected LaunchInterface	launchInterface;
	/**
	 * Name of the page function projectsApiResponse calls; overwritten by every query, so
	 * overlapping queries all reply to the last one's function.
	 */
	private String returnFunctionCall;
	/**
	 * Replaced by a new instance on every query, with this object as its response handler.
	 */
	private ProjectsAPI projectsAPI;
	/**
	 * Empty means no override; reset at the start of each Download and set only when the project
	 * id maps to known event data.
	 */
	private String downloadingProjectId = "";
	/**
	 * Handle returned by the last startEventDownload; Cancel cancels it and clears it.
	 */
	private RemoteManifest manifestDownload;


	// Tracks how many webview listeners are registered, so the EventBus
	// is unregistered only when there are no more listeners.
	private int registeredListeners = 0;  

	public EPEventListener(EPWebView2 _epWebView2, LaunchInterface _launchInterface)
	{
		epWebView2 = _epWebView2;
		launchInterface = _launchInterface;
	}


	/**
	 * Only the step from 0 to 1 subscribes the bus; the isRegistered check avoids registering the
	 * same subscriber twice, which EventBus rejects. Three Register calls leave the counter at 3
	 * with one subscription.
	 */
	@JavascriptInterface
	public void Register() {
		LogUtil.d(TAG, "EvL SSM: Register");
		registeredListeners++;
		if (registeredListeners == 1) {
			// First listener registers the EventBus
			if (!EventBus.getDefault().isRegistered(this)) {
				LogUtil.d(TAG, "EvL SSM: REGistering EventBus");
				EventBus.getDefault().register(this);
			}
		}
		LogUtil.d(TAG, "    SSM: " + registeredListeners + " registered listeners");
	}

	/**
	 * The bus is dropped only when the count lands exactly on 0; from 0 an extra call goes to -1,
	 * skips the unregister and is clamped back to 0, so the next Register is again treated as the
	 * first.
	 */
	@JavascriptInterface
	public void Unregister() {
		LogUtil.d(TAG, "EvL SSM: Unregister");
		registeredListeners--;
		if (registeredListeners == 0) {
			// We have unregistered all of the listeners
			if (EventBus.getDefault().isRegistered(this)) {
				LogUtil.d(TAG, "EvL SSM: UNregistering EventBus");
				EventBus.getDefault().unregister(this);
			}
		}
		if (registeredListeners < 0) {
			// More unregisters than registers
			registeredListeners = 0;
		}
		LogUtil.d(TAG, "    SSM: " + registeredListeners + " registered listeners");
	}

	// Forwards SystemStatusManager download broadcasts to epEvent.StatusUpdate on the page.
	@Subscribe
	public void handleSystemStatusBroadcast(final SystemStatusManager.SystemStatusBroadcastEvent event) {
		// Broadcasts are ignored while no page listener is counted.
		if (registeredListeners <= 0) return;
		LogUtil.d(TAG, "EvL: handleSystemStatusBroadcast: " + event.message);

		String state = "";
		String confid = "";
		String js = "";
		try {
			// Expects a JSON array whose first object holds event_code and an event_data string
			// that is itself JSON, so it is parsed a second time.
			JSONArray jsonArray = new JSONArray(event.message);
			JSONObject firstObject = jsonArray.getJSONObject(0);
			int eventCode = firstObject.getInt("event_code");
			if (firstObject.has("event_data")) {
				JSONObject eventDataJson = new JSONObject(firstObject.getString("event_data"));
				confid = eventDataJson.getString("confid");
				state = eventDataJson.getString("state");
				// Messages may carry a confid while the page knows the download by its project id;
				// the remembered id wins.
				if (!downloadingProjectId.isEmpty()) {
					LogUtil.d(TAG, "ProjectId: " + downloadingProjectId);
					confid = downloadingProjectId;
				}

				switch (eventCode) {
					case SystemStatusMessage.DOWNLOADING:
						int percent = eventDataJson.getInt("perc");
						// For perc 42 this yields {"perc":42,"msg":"Downloading...42%"}.
						js = "{\"perc\":"+percent+",\"msg\":\"Downloading..."+percent+"%\"}";
						break;
					case SystemStatusMessage.DOWNLOAD_COMPLETE:
						js = "{\"perc\":100,\"msg\":\"DOWNLOAD COMPLETE\"}";
						break;
					case SystemStatusMessage.ERROR_CODE_INSUFFICIENT_MEMORY:
						js = "{\"perc\":-1,\"msg\":\"Insufficient memory error\",\"err\":\"insufficientmemory\"}";
						break;
					case SystemStatusMessage.ERROR_CODE_LOW_STORAGE:
						js = "{\"perc\":-1,\"msg\":\"Insufficient storage error\",\"err\":\"insufficientstorage\"}";
						break;
					case SystemStatusMessage.ERROR_CODE_CORRUPT_DOWNLOAD:
						js = "{\"perc\":-1,\"msg\":\"Corrupt file - try again\",\"err\":\"downloadfailed\"}";
						break;
					// Any code not listed above, including non-error ones, is reported as an
					// unhandled error with perc -1.
					default:
						js = "{\"perc\":-1,\"msg\":\"Unhandled error\",\"err\":\"unhandlederror\"}";
				}
			} else {
				LogUtil.d(TAG, "Non EventListener message. Ignore.");
				// Broadcasts without event_data are not download status and produce no page call.
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure still sends an update, with state "JSON Error", a plain sentence as
			// data and possibly an empty confid.
			state = "JSON Error";
			js = "Error parsing the JSON string";
		}

		// With confid "abc", state "downloading" and perc 42 this produces
		// epEvent.StatusUpdate('abc','{"data":{"state":"downloading","data":{"perc":42,"msg":"Downloading...42%"}}}').
		final String codeToEvaluate = "epEvent.StatusUpdate('" + confid + "','{\"data\":{\"state\":\"" + state + "\",\"data\":" + js + "}}');";
		Log.d(TAG, "EvL: Download>StatusUpdate code: " + codeToEvaluate);
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, codeToEvaluate));
	}

	/**
	 * Unlike the status broadcast handler there is no listener-count guard; percent 0 to 99
	 * reports downloading, -1 reports failed, and 100 or any other value sends nothing.
	 */
	@Subscribe
	public void onManifestDownload(ManifestDownload.ManifestDownloadEvent event) {
		int percent = event.percent;
		String confid = event.confid;
		if (!downloadingProjectId.isEmpty()) {
			confid = downloadingProjectId;
		}

		if (percent >= 0 && percent < 100) {
			// if still downloading
			String js = "{\"perc\":" + percent + ",\"msg\":\"Downloading..." + percent + "%\"}";
			String codeToEvaluate = "epEvent.StatusUpdate('" + confid + "','{\"data\":{\"state\":\"downloading\",\"data\":" + js + "}}');";
			Log.d(TAG, "EvL: Download>StatusUpdate code: " + codeToEvaluate);
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, codeToEvaluate));
		} else if (percent == -1) {
			// Got an error, report the failure
			String codeToEvaluate = "epEvent.StatusUpdate('" + confid + "','{\"data\":{\"state\":\"failed\",\"data\":{\"perc\":-1, \"msg\":\"Failed to download\"}}}');";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, codeToEvaluate));
		}

	}

	@JavascriptInterface
	public void GetEventsByOrgid(String orgID, String callId) {
		returnFunctionCall = "epEvent.ReturnEvents";
		projectsAPI = new ProjectsAPI(this);
		// The callId parameter is not forwarded; the reply goes to returnFunctionCall through
		// projectsApiResponse.
		projectsAPI.getEventsByOrgid(orgID);
	}

	@JavascriptInterface
	public void GetEventsByParentConfid(String ParentConfid, String callId) {
		returnFunctionCall = "epEvent.ReturnEvents";
		projectsAPI = new ProjectsAPI(this);
		projectsAPI.getEventsByParentConfid(ParentConfid);
	}

	@JavascriptInterface
	public void GetEventByConfid(String confid, String callId) {
		returnFunctionCall = "epEvent.ReturnConfid";
		projectsAPI = new ProjectsAPI(this);
		projectsAPI.getEventByConfid(confid);
	}

	@JavascriptInterface
	public void GetEventByCode(String code, String callId) {
		returnFunctionCall = "epEvent.ReturnCode";
		projectsAPI = new ProjectsAPI(this);
		projectsAPI.getEventByCode(code);
	}

	/**
	 * Cancels any running download for confid first so a fresh one can start.
	 */
	@JavascriptInterface
	public void Download(String confid, String projectId) {
		LogUtil.d(TAG, "EvL: Download: " + confid);
		App.getManifestManager().cancelEventDownload(confid);
		downloadingProjectId = "";
		HashMap<String, String> projectDetails = App.data().getEventDataByProjectId(projectId);
		if (projectDetails != null) {
			// We are downloading with a literal project id. Store it so we can use it if we
			// receive messages with a confid
			downloadingProjectId = projectId;
			// From here projectId holds the looked-up confid, so replies and startEventDownload
			// use it while downloadingProjectId keeps the caller's id.
			projectId = projectDetails.get("confid");
			// If user downloaded, we want to check min version requirements
			String appversion = projectDetails.get("appversion");
			int[] verRslt = new int[1];
			// If the comparison itself fails the error is only logged and the download proceeds; a
			// negative result means the remote required version is newer than "9.3.8", so the page
			// gets a failed update, the update prompt is posted and nothing downloads.
			if (!EPUtility.CompareAppVersions("9.3.8", appversion, verRslt, false))
				LogUtil.e(TAG, "Unable to compare app versions: local=" + "9.3.8" + ", remote=" + appversion);
			else if (verRslt[0] < 0) {
				// remote version is later(higher number) than current version
				String js = "epEvent.StatusUpdate('" + projectId + "','{\"data\":{\"state\":\"failed\",\"data\":{\"perc\":-1, \"msg\":\"\"}}}');";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
				appRequiresUpdate();
				return;
			}
		}

		// Offline requests fail immediately with "No internet".
		if (ConnectivityUtil.isOnline()) {
			// start download
			manifestDownload = App.getManifestManager().startEventDownload(confid, projectId);
			// check if files were already downloaded
			if (manifestDownload != null && manifestDownload.GetState() == RemoteManifest.State.DOWNLOADED) {
				String js = "epEvent.StatusUpdate('" + projectId + "','{\"data\":{\"state\":\"finished\",\"data\":{\"perc\":100, \"msg\":\"\"}}}');";
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			}
		} else {
			String js = "epEvent.StatusUpdate('" + projectId + "','{\"data\":{\"state\":\"failed\",\"data\":{\"perc\":-1, \"msg\":\"No internet\"}}}');";
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		}
	}

	@JavascriptInterface
	public void Cancel(String confid) {
		LogUtil.d(TAG, "EvL: Cancel - " + confid);
		// Stops the tracked download, then removes its files through Delete, which applies the
		// same confid check, and always reports canceled to the page.
		if (manifestDownload != null) {
			manifestDownload.cancelTask();
			manifestDownload = null;
		}
		Delete(confid);
		String codeToEvaluate = "epEvent.StatusUpdate('" + confid + "','{\"data\":{\"state\":\"canceled\",\"data\":{\"perc\":-1, \"msg\":\"Download of " + confid + " canceled\"}}}');";
		Log.d(TAG, "EvL: Download>StatusUpdate code: " + codeToEvaluate);
		launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, codeToEvaluate));
	}

	/**
	 * Clears alert data, resolves the confid from the project id (falling back to the id itself
	 * when unknown), makes it current and restarts the app so it loads that content.
	 */
	@JavascriptInterface
	public void Open(String projectId) {
		LogUtil.d(TAG, "EvL: Open: " + projectId);

		// Deallocate alert data
		App.data().getBackgroundMgr().getAlertDataManager().nullifyAlertDbData();

		// Return confid using project id
		HashMap<String, String> projectDetails = App.data().getEventDataByProjectId(projectId);
		String confid = projectId;
		if (projectDetails != null)
			confid = projectDetails.get("confid");

		App.data().setCurrentConfid(confid);

		Activity activity = epWebView2.getActivity();
		// Hosted inside the parent activity type it restarts through that parent; otherwise a soft
		// restart is launched from this activity.
		if (activity.getParent() instanceof  NorbeRaActivity) {
			NorbeRaActivity norbeRaActivity = (NorbeRaActivity) activity.getParent();
			norbeRaActivity.restartApp(false);
		} else
			NorbeRaLaunchFactory.LaunchSoftRestart(activity, null, false);
	}

	/**
	 * Rejects any confid that is not a single plain name before deleting, then removes the content
	 * folder and the local manifest file and closes the event library databases.
	 */
	@JavascriptInterface
	public void Delete(String confid) {
		LogUtil.d(TAG, "EvL: Delete " + confid);
		if (!isSingleName(confid)) {
			LogUtil.e(TAG, "EvL: Delete ignored, invalid confid: " + confid);
			return;
		}
		// Delete the folders from the devices
		EPUtility.DeleteRecursive(new File(FilesUtil.getDir(confid)));
		// Delete the local manifest
		EPUtility.DeleteRecursive(new File(FilesUtil.getFile(confid, "")));
		// Close db connections to avoid "Unable to open database" error
		App.data().getDownloadLibraryManager().closeEventLibraries();
	}

	/**
	 * The API data and error are escaped with JSONObject.quote, unlike the other replies, and the
	 * status is sent as the quoted string 'true' or 'false'.
	 */
	@Override
	public void projectsApiResponse(boolean rStatus, String rData, String rError) {

		if (rStatus) {
			String js = returnFunctionCall + "('" + rStatus + "', " + JSONObject.quote(rData) + ", " + JSONObject.quote(rError) + ");";
			LogUtil.d(TAG, "EvL: Returning javascript call: " + js);
			launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
		} else {
			// An "updateapp" error posts the update prompt instead and the page receives no reply.
			if (rError.equals("updateapp")) {
				appRequiresUpdate();

			} else {
				String js = returnFunctionCall + "('" + rStatus + "', " + JSONObject.quote(rData) + ", " + JSONObject.quote(rError) + ");";
				LogUtil.d(TAG, "EvL: Returning javascript call: " + js);
				launchInterface.executeOnUIThread(new EvaluateJavascriptRunnable(epWebView2, js));
			}
		}

	}
	
	/**
	 * A single name has no path separators and is neither "." nor "..": "abc" passes, while "a/b"
	 * fails because getName returns "b".
	 */
	private static boolean isSingleName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	private void appRequiresUpdate(){
		// Posts the prompt only while the manager's shown flag is false; nothing here sets that
		// flag.
		if (!App.getManifestManager().bAppRequiresUpdateShown) {
			// Show msg dialog
			EventBus.getDefault().post(new ManifestUpdateHandler.ManifestDownloadMsgEvent("Your app appears to be out of date. Please go to the app store to update your app."));
		}
	}

}
