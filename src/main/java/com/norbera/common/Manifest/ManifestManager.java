/*
 * Keeps one lazily loaded EPManifest for the current event, a two-flag notification state and a
 * map of RemoteManifest downloads keyed by confid, all guarded by this object's monitor.
 * getManifest builds the manifest on first use, and nullifyManifest forces it to be rebuilt.
 * updateAvailable compares the version installed on disk with the loaded one without forcing a
 * load. The expected order is setRequiresNotification when new data lands, then setNotified once
 * the user is told, which clears the request. Event downloads are started, reused, cancelled or
 * stopped in bulk here.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.SystemStatusMessage;
import com.norbera.common.Utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Owns the manifest of the current event, the state of the "new data downloaded" notification
 * and the downloads of other events started from the event picker.
 */
public class ManifestManager {
    private static final String TAG = "ManifestManager";

    /**
     * Default manifest query rate, in seconds.
     */
    private static final int DEFAULT_MANIFEST_REQUEST_RATE = 5 * 60;

    /**
     * Set once the user was told the app itself is too old for the published data.
     */
    public boolean bAppRequiresUpdateShown = false;

    /**
     * How often the manifest is polled, in seconds.
     */
    public int manifestRequestRate = DEFAULT_MANIFEST_REQUEST_RATE;

    private EPManifest mManifest = null;
    /**
     * Set by setNotified. Nothing in this class ever sets it back to false, so it stays true for
     * the life of the manager.
     */
    private boolean bNotified = false;
    /**
     * Raised by setRequiresNotification and lowered only by setNotified.
     */
    private boolean bRequiresNotification = false;

    /**
     * Keyed by the picker's confid rather than the server id, so a repeated start or a cancel for
     * the same event finds the same RemoteManifest.
     */
    private final Map<String, RemoteManifest> mEventDownloads = new HashMap<String, RemoteManifest>();

    public ManifestManager() {
    }

    /**
     * The current event's manifest, loaded on first use (the bundled event is installed on the
     * first launch).
     */
    public synchronized EPManifest getManifest() {
        // The check runs under the monitor, so concurrent first calls still build only one
        // EPManifest.
        if (mManifest == null) {
            String confid = EPManifest.resolveConfid();
            mManifest = new EPManifest(confid);
        }
        return mManifest;
    }

    /**
     * Drops the loaded manifest so the next getManifest() reads it again. Its database stays open
     * for the tables still holding it.
     */
    public synchronized void nullifyManifest() {
        mManifest = null;
    }

    /**
     * The data version of the loaded manifest.
     */
    public int currentManifestVersion() {
        // Calls getManifest, so this loads the manifest if none is loaded yet.
        return getManifest().getVersion();
    }

    /**
     * Whether a newer manifest has been installed for the current event than the one loaded.
     */
    public boolean updateAvailable() {
        EPManifest manifest;
        // The field is copied under the lock, and the file read below runs outside it so parsing
        // does not hold the monitor.
        synchronized (this) {
            manifest = mManifest;
        }
        // If nothing is loaded the answer is false; this method never triggers a load.
        if (manifest == null) {
            return false;
        }
        int local = ManifestParser.parseManifestLocalForVersion(manifest.mConfid);
        // Example: the loaded version is 12 and the file on disk says 13, so the result is true. A
        // missing or unreadable local manifest yields -1, so the result is false.
        return local > manifest.getVersion();
    }

    public synchronized boolean getNotified() {
        return bNotified;
    }

    /**
     * A newer manifest was installed and the user has not been told yet.
     */
    public synchronized void setRequiresNotification() {
        bRequiresNotification = true;
    }

    public synchronized boolean notificationRequired() {
        return bRequiresNotification;
    }

    /**
     * Tells the user that new data is ready (a status message that restarts the app when tapped).
     */
    public void setNotified() {
        // Both flags change together under the lock, and the status message is posted afterwards,
        // outside it.
        synchronized (this) {
            bNotified = true;
            bRequiresNotification = false;
        }
        App.getSystemStatusManager().addMessage(new SystemStatusMessage("manifest",
                SystemStatusMessage.MESSAGE_UPDATE_AVAILABLE, 5, "#1c9b46",
                SystemStatusMessage.ICON_REBOOT, "urn:norbera:all:system:softboot:"));
    }

    /**
     * Starts downloading the event confid (projectId names it on the server; the confid when
     * empty). A download already running or finished for it is returned as is.
     */
    public synchronized RemoteManifest startEventDownload(String confid, String projectId) {
        // Example: projectId "" or null gives a serverId equal to confid, while projectId "p42"
        // gives "p42".
        String serverId = (projectId != null && projectId.length() > 0) ? projectId : confid;
        RemoteManifest remote = mEventDownloads.get(confid);
        // Only a running or finished download is reused. An entry in any other state is replaced
        // below by a fresh RemoteManifest.
        if (remote != null && (remote.GetState() == RemoteManifest.State.DOWNLOADING
                || remote.GetState() == RemoteManifest.State.DOWNLOADED)) {
            return remote;
        }
        // The org defaults to the EP_ORG_NAME define and is replaced only by a non-empty orgname
        // from the event's details.
        String org = App.data().getDefine("EP_ORG_NAME");
        java.util.HashMap<String, String> details = App.data().getEventDataByProjectId(serverId);
        if (details != null && details.get("orgname") != null && details.get("orgname").length() > 0) {
            org = details.get("orgname");
        }
        // Example: with org "acme" and serverId "ev1", this gives domain +
        // "doc/clients/acme/ev1/data/manifest.xml".
        String url = App.data().defines().getDomain() + "doc/clients/" + org + "/" + serverId + "/data/manifest.xml";
        remote = new RemoteManifest(serverId, url);
        // Stored before start(), so a second call made while this one is downloading returns the
        // same object.
        mEventDownloads.put(confid, remote);
        remote.start();
        return remote;
    }

    public synchronized void cancelEventDownload(String confid) {
        // The entry is removed whatever its state, and cancelTask is called even on a finished
        // download.
        RemoteManifest remote = mEventDownloads.remove(confid);
        if (remote != null) {
            remote.cancelTask();
        }
    }

    /**
     * Stops every event download.
     */
    public synchronized void shutdown() {
        Iterator<RemoteManifest> it = mEventDownloads.values().iterator();
        while (it.hasNext()) {
            RemoteManifest remote = it.next();
            // Only downloads still running are cancelled. Finished ones are simply dropped by the
            // clear below.
            if (remote.GetState() == RemoteManifest.State.DOWNLOADING) {
                remote.cancelTask();
            }
        }
        mEventDownloads.clear();
        LogUtil.d(TAG, "Background process (stop): ManifestManager");
    }
}
