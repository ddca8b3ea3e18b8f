/*
 * Polls a server for the newest manifest version of one configuration and downloads that manifest
 * on a background thread when it is newer than the local copy. Three message types drive the work
 * on the handler's looper. An update attempt asks ProjectsAPI for version data,
 * projectsApiResponse decides through manifestUpdateAvailable whether to queue a download, and the
 * download step reports through EventBus and schedules the next attempt. Download failures raise
 * an error counter that stretches the polling delay quadratically. Callers obtain an instance from
 * create and then call start to begin polling.
 */
package com.norbera.common.Manifest;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norbera.common.App;
import com.norbera.common.ProjectsAPI;
import com.norbera.common.SystemStatusMessage;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestUpdateHandler extends Handler implements ProjectsAPI.ProjectsAPIResponseHandler {
    private static final String TAG = "ManifestUpdateHandler";

    private static final int MSG_ATTEMPT_UPDATE = 1;
    private static final int MSG_DOWNLOAD_MANIFEST = 2;
    private static final int MSG_DOWNLOADED_MANIFEST = 3;
    /**
     * Base polling delay in milliseconds (5 minutes); the first check uses the 15-second initial
     * delay instead.
     */
    private static final int UPDATE_CHECK_INTERVAL = 5 * 60 * 1000;
    private static final int UPDATE_CHECK_INITIAL_INTERVAL = 15 * 1000;

    /**
     * Static, so it holds only the thread made by the most recent create call.
     */
    private static HandlerThread mHandlerThread;

    /**
     * Delay in milliseconds between checks; projectsApiResponse replaces it with the server's
     * query_rate times 1000.
     */
    private int manifestRequestRate = UPDATE_CHECK_INTERVAL;
    private int numManifestDownloadErrors = 0;
    /**
     * Set by manifestUpdateAvailable just before it queues MSG_DOWNLOAD_MANIFEST; the download
     * step reads it.
     */
    private int mRemoteVersionDownloading = 0;
    private boolean bManifestUpdateError = false;
    private String mConfid;
    /**
     * Static, so every instance sees the same flag, and a download in progress in one handler
     * makes the others skip theirs.
     */
    private static boolean bDownloading;
    private String mUrl;
    /**
     * Stays -1 until a download succeeds in this handler.
     */
    private int currentUpdateVersion = -1;

    public boolean downloading()
    {
        return bDownloading;
    }

    private ManifestUpdateHandler(String confid, String url, Looper looper) {
        super(looper);

        mConfid = confid;

        // Verify that the filesystem is ready for us to download the manifest.
        FilesUtil.createEventDirectory(mConfid);
        mUrl = url;

    }

    public static ManifestUpdateHandler create(String confid, String url) {
        // Each call starts a fresh thread, and the handler binds to its looper, so all messages
        // for this handler run one at a time on that thread.
        mHandlerThread = new HandlerThread(TAG);

        Log.d(TAG, "$$$$$$ starting HandlerThread for " + confid);

        mHandlerThread.start();

        LogUtil.d(TAG, "Background process (start): ManifestUpdateHandler");

        return new ManifestUpdateHandler(confid, url, mHandlerThread.getLooper());
    }

    public void start() {


        // The first check waits 15 seconds; every later delay is set from handleMessage or
        // projectsApiResponse.
        sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, UPDATE_CHECK_INITIAL_INTERVAL);
    }

    public void stop() {
        LogUtil.d(TAG, "Background process (stop): ManifestUpdateHandler - " + mConfid);
        Log.d(TAG, "$$$$$$ Stopping Manifest UpdateHandler for " + mConfid);
        // Removes only queued messages; a message already being handled runs to its end and may
        // queue the next step.
        removeCallbacksAndMessages(null);
    }

    public void startDownload() {
        sendEmptyMessage(MSG_DOWNLOAD_MANIFEST);
    }

    public void forceCrash() {
        // Throws on whatever thread calls it.
        throw new RuntimeException("This is a crash");
    }

    public void ManifestDownloadFailed() {
        // The count feeds the delay multiplier errors squared, so 1, 2, 3 errors give 1x, 4x, 9x
        // the request rate.
        numManifestDownloadErrors++;
    }
    public void ResetManifestDownloadFailed() {
        numManifestDownloadErrors = 0;
    }

    @Override
    public void handleMessage(Message msg) {
        // Clearing every pending message first keeps timers from piling up: whatever is queued
        // during this call becomes the only scheduled step.
        removeCallbacksAndMessages(null);
        switch (msg.what) {
            case MSG_ATTEMPT_UPDATE:
                // Check the last manifest version available on the server.
                checkForManifestUpdate();
                break;
            case MSG_DOWNLOAD_MANIFEST:
                if (ConnectivityUtil.isOnline()) {
                    // On cellular data, updateOnCell either allows the download or schedules a
                    // retry itself and returns false.
                    if (ConnectivityUtil.onCellData() && !updateOnCell()) {
                        // updateOnCell has already queued the next check.
                        return;
                    }
                    if (!bDownloading) {
                        bDownloading = true;

                        ManifestDownload download = new ManifestDownload(mConfid,
                                                                         mRemoteVersionDownloading, mUrl, false);
                        boolean bSuccess = download.download();
                        if (bSuccess) {
                            // Records the version as current, and resetting the error count makes
                            // the delayed attempt below use the plain rate.
                            currentUpdateVersion = mRemoteVersionDownloading;
                            ResetManifestDownloadFailed();
                            // The delayed attempt queued below is cleared when this message is
                            // handled. After that, the next check is rescheduled only if the
                            // manifest manager reports it was notified.
                            sendEmptyMessage(MSG_DOWNLOADED_MANIFEST);
                        } else {
                            // Notify user if the download was successful but
                            // was not unpacked.
                            if (download.downloadSuccess() && !download.unpackSuccess()) {
                                bManifestUpdateError = true;
                                String sError = download.getError();
                                // For "File not found", the minimum is set to the failed version
                                // plus one, for example 13 becomes 14. manifestUpdateAvailable
                                // then rejects remote version 13, so that manifest is not fetched
                                // again.
                                if (sError.contains("File not found")) {
                                    // don't download this manifest again
                                    SettingsHelper.setMinimumManifestForUpdate(download.getVersion() + 1);
                                    ManifestDownloadFailed();
                                    EventBus.getDefault().post(new ManifestCorruptDownloadEvent(sError));
                                } else {
                                    // Any other unpack error is reported as insufficient memory
                                    // and does not count toward the backoff.
                                    EventBus.getDefault().post(new ManifestInsufficientMemoryEvent());
                                }
                            } else {
                                ManifestDownloadFailed();
                            }
                        }
                        // back off further after repeated download failures
                        sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate * (numManifestDownloadErrors > 0 ? numManifestDownloadErrors*numManifestDownloadErrors : 1));
                        bDownloading = false;
                    }
                } else {
                    if (ConnectivityUtil.airplaneMode()) {
                        App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest", "Airplane mode - cannot update", 5, "#de1623", "airplane", "urn:norbera:all:system:appsettings:"));
                    } else {
                        App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest", "Network unavailable - cannot update", 5, "#de1623", "alert", "urn:norbera:all:custom:id:statushelp#internetoffline"));
                    }
                    // Offline retries use the plain rate without the error multiplier, after
                    // posting a status message keyed to the "manifest" source.
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate);
                }
                break;
            case MSG_DOWNLOADED_MANIFEST:
                if (App.getManifestManager().getNotified()) {
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate);
                }
                else
                {
                    // Nothing is rescheduled on this branch, so polling continues only when
                    // another message is sent to this handler.
                    App.getManifestManager().setRequiresNotification();
                }
                EventBus.getDefault().post(new ManifestUpdateEvent());
                break;
        }
    }

    private void checkForManifestUpdate() {
        // The result arrives through projectsApiResponse, which always ends by queuing another
        // attempt or a download.
        new ProjectsAPI(this).getManifestVersion(mConfid);
    }

    @Override
    public void projectsApiResponse(boolean success, String response, String error) {

        JSONArray data = null;

        if (success) {
            try {
                // The response is expected to be a JSON array of version entries, each handled in
                // order.
                data = new JSONArray(response);
            } catch (JSONException er) {
                er.printStackTrace();
                LogUtil.e(TAG, "Parse failed for manifest update data");
                // A parse failure schedules the next check and returns.
                sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate);
                return;
            }

            // Get the remote manifest version.
            String sApp = "";
            int remoteVersion = 0;

            boolean bActive = true;
            for (int i = 0; i < data.length(); i++) {
                JSONObject json;
                try {
                    json = (JSONObject) data.get(i);
                    // Reset for each entry so that one inactive entry does not suppress the next.
                    bActive = true;
                    if(json.has("edition") && json.has("active")){
                        Object edition = json.get("edition");
                        Object active = json.get("active");
                        // get throws JSONException when parent or app_version is missing, and that
                        // is handled by the catch below.
                        Object parent = json.get("parent");
                        Object app_version = json.get("app_version");
                        edition.toString();
                        parent.toString();
                        String strApp_version = app_version.toString();

                        if(active.toString().equals("0"))
                        {
                            int[] iCompare = new int[1];
                            // The event is marked inactive only when the comparison succeeds and
                            // leaves zero or more in iCompare; if it fails, the entry stays
                            // active.
                            if (EPUtility.CompareAppVersions(strApp_version, "9.3.2", iCompare, true)) {
                                if (iCompare[0] >= 0) {
                                    App.data().setEventInactive(true);
                                    bActive = false;
                                }
                            }
                        }
                        else
                        {
                            App.data().setEventInactive(false);
                        }


                    }
                    // A missing data_version or a non-numeric value stops the loop here, before
                    // the rate is changed.
                    remoteVersion = Integer.parseInt(json.get("data_version").toString().trim());

                    String sRate = json.get("query_rate").toString();
                    if(sRate != null && !sRate.isEmpty()) {
                        // The server gives the rate in seconds: "60" becomes 60000 ms. An empty
                        // value keeps the previous rate.
                        manifestRequestRate = Integer.parseInt(sRate) * 1000;
                    }
                    sApp = json.get("app_version").toString();
                    // if the event is inactive, or no update was started, schedule the next check
                    if (!bActive || !manifestUpdateAvailable(remoteVersion, sApp)) {
                        // back off further after repeated download failures
                        sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate * (numManifestDownloadErrors > 0 ? numManifestDownloadErrors*numManifestDownloadErrors : 1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // One malformed entry stops processing of the rest; the next check is
                    // scheduled for it.
                    sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate);
                    break;
                }
            }
        } else {
            LogUtil.e(TAG, "Could not fetch manifest update version");
            // A failed request uses the same quadratic backoff as failed downloads.
            sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, manifestRequestRate * (numManifestDownloadErrors > 0 ? numManifestDownloadErrors*numManifestDownloadErrors : 1));
        }
    }

    private boolean manifestUpdateAvailable(int remoteVersion, String sApp) {
        String[] serverURL = new String[1];

        Log.d(TAG, "$$$$$$ Checked manifest for: " + mConfid);

        // The remote app version is stored even when no update follows.
        App.data().lastRemoteAppVersion = sApp;

        if (remoteVersion == -1) {
            LogUtil.w(TAG, "Unable to parse remote app version: " + "url=" + mUrl + ", version=" + serverURL[0]);
            return false;
        }

        // The minimum is raised after an unpackable "File not found" download, so versions below
        // it are skipped.
        if (remoteVersion < SettingsHelper.getMinimumManifestForUpdate()) {
            LogUtil.w(TAG, "Remote version is not " + "higher than the minimum required to prevent unnecessary" + " re-downloads.");
            return false;
        }

         // check for app that needs update
        {
            int[] iCompare = new int[1];
            // If the comparison itself fails, the check is abandoned and the caller schedules the
            // next attempt.
            if (!EPUtility.CompareAppVersions("9.3.8", sApp, iCompare, false)) {
                LogUtil.e(TAG, "Unable to compare app versions: " + "local=" + "9.3.8" + ", remote=" + serverURL[0]);
                return false;
            } else {
                // A negative result asks the user to update the app and skips the manifest
                // download.
                if (iCompare[0] < 0) {
                    appRequiresUpdate();
                    return false;
                }
            }
        }

        // Get the local manifest version that's already been downloaded.
        // If no local manifest exists, fall back to the bundled asset version.
        int localVersion;

        localVersion = ManifestParser.parseManifestLocalForVersion(mConfid);
        if(localVersion == -1) {
            // When the local parse reports -1, the bundled asset's version is used for the
            // comparison.
            localVersion = ManifestParser.parseManifestAssetForVersion();
        }

        // Local version has to always be lower than the new, shiny remote version.
        if (remoteVersion <= localVersion) {
            LogUtil.v(TAG, "**********************************************************");
            LogUtil.v(TAG, "remoteVersion(" + remoteVersion + ") <= localVersion(" + localVersion + ")");
            LogUtil.v(TAG, "**********************************************************");
            return false;
        }

        LogUtil.v(TAG, "**********************************************************");
        LogUtil.v(TAG, "remoteVersion(" + remoteVersion + ") > localVersion(" + localVersion + ")");
        LogUtil.v(TAG, "**********************************************************");

        mRemoteVersionDownloading = remoteVersion;

        // Clear any pending manifest status message.
        App.getSystemStatusManager().clearMessageFromSource("manifest");

        // This is queued on this handler, so the download runs after projectsApiResponse returns;
        // the next handleMessage clears any attempt it scheduled meanwhile.
        sendEmptyMessage(MSG_DOWNLOAD_MANIFEST);
        return true;

    }

    private void appRequiresUpdate() {
        // The flag on the manifest manager limits the message to one post while the flag stays
        // set.
        if (!App.getManifestManager().bAppRequiresUpdateShown) {
            App.getManifestManager().bAppRequiresUpdateShown = true;
            EventBus.getDefault().post(new ManifestDownloadMsgEvent("Your app appears to be out of date. Please go to the app store to update your app."));
        }
    }

    public int getVersion() {
        return currentUpdateVersion;
    }

    public boolean manifestUpdateError() {
        // Set only when a manifest downloaded but failed to unpack; nothing in this class clears
        // it.
        return bManifestUpdateError;
    }

    /**
     * With the prompt define, the first time posts a prompt event and allows this download.
     * Otherwise the stored cell-data setting decides, and a declined setting postpones the check
     * by the fixed 5 min interval.
     */
    public boolean updateOnCell() {
        // When the prompt is posted, this download proceeds over cellular data without waiting for
        // the user's answer.
        if (App.data().getDefine("CELL_DATA_UPDATE_PROMPT").equals("true") && !SettingsHelper.getPromptedForCellData()) {
            EventBus.getDefault().post(new CellDataPromptEvent());
            return true;
        }
        if (SettingsHelper.getUpdateOverCellData()) {
            return true;
        } else {
            sendEmptyMessageDelayed(MSG_ATTEMPT_UPDATE, UPDATE_CHECK_INTERVAL);
            return false;
        }
    }

    /**
     * Posted after every successful download, whether or not the next check was rescheduled.
     */
    public static class ManifestUpdateEvent {
        ManifestUpdateEvent() {}
    }

    public static class CellDataPromptEvent {

    }

    /**
     * Carries the unpack error text that contained "File not found".
     */
    public static class ManifestCorruptDownloadEvent {
        public String error;

        public ManifestCorruptDownloadEvent(String error) {
            this.error = error;
        }
    }

    public static class ManifestInsufficientMemoryEvent {
        ManifestInsufficientMemoryEvent() {}
    }

    /**
     * Carries text for the user, such as the out-of-date app notice from appRequiresUpdate.
     */
    public static class ManifestDownloadMsgEvent {
        public final String message;
        public ManifestDownloadMsgEvent(String message) {
            this.message = message;
        }
    }
    /**
     * Carries download progress for one configuration as progress out of max.
     */
    public static class ManifestContentDownloadEvent {
        public final int progress;
        public final int max;
        public final String confid;

        ManifestContentDownloadEvent(String confid, int progress, int max) {
            this.confid = confid;
            this.progress = progress;
            this.max = max;
        }
    }

}
