/*
 * Schedules and runs the alert.zip downloads. The timer runs on a main-looper Handler: mUpdateTask
 * fetches and then reschedules itself, and Schedule always removes the pending task first, so only
 * one update is queued. A fetch downloads on a daemon thread and posts the outcome back to the
 * main thread, where bFetching, the timestamps and the status text are updated and the archive is
 * passed to AlertDbData. nullifyAlertDbData stops the timer; run() starts it again.
 */
package com.norbera.common.Manager;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.App;
import com.norbera.common.ApplicationData;
import com.norbera.common.NetworkFile;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.XmlData.AlertDbData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Owns the alert data (AlertDbData, alert.jet) and keeps it current: run() fetches the event's
 * alert.zip now and then again on a timer. The timer is fast (the query rate) while the home
 * screen shows the alerts (setUpdateFast) and slow otherwise (setUpdateSlow). A fetched archive
 * is handed to AlertDbData on the main thread, which unpacks and reopens it and tells its
 * observers when the alert version grows.
 */
public class AlertDataMgr {
    private static final String TAG = "AlertDataMgr";

    private AlertDbData mAlertDbData = null;

    /**
     * Timer ticks and fetch outcomes both arrive on the main thread through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean bFast = false;
    private boolean bRunning = false;
    /**
     * Set while a download is in flight; a tick during it skips the fetch but still reschedules.
     */
    private boolean bFetching = false;

    private long mLastUpdateMs = 0;
    private long mNextUpdateMs = 0;
    /**
     * Status text of the last attempt, shown by printCurrentAlarms; "offline" when the network was
     * down.
     */
    private String mLastResult = "";

    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Fetch runs first and Schedule after, so the next tick counts from this one even when
            // the fetch was skipped.
            Fetch();
            Schedule();
        }
    };

    public AlertDataMgr() {
    }

    /**
     * The alert data of the current event; created on first use and set up from the event's
     * alert.jet (seeded from the bundled asset when missing).
     */
    public synchronized AlertDbData getAlertDbData() {
        // Lazy and synchronized, so concurrent first calls get the same object; a failed Setup is
        // only logged and the object is still returned.
        if (mAlertDbData == null) {
            mAlertDbData = new AlertDbData();
            if (!mAlertDbData.Setup())
                LogUtil.e(TAG, "Unable to set up the alert data");
        }
        return mAlertDbData;
    }

    /**
     * Drops the alert data (the event is being left or reloaded); the next getAlertDbData starts
     * with fresh data. The update timer stops until run() is called again.
     */
    public synchronized void nullifyAlertDbData() {
        mHandler.removeCallbacks(mUpdateTask);
        bRunning = false;
        mNextUpdateMs = 0;
        mAlertDbData = null;
    }

    /**
     * Fetches the alerts now and keeps fetching them on the timer.
     */
    public void run() {
        bRunning = true;
        // Removing first keeps repeated run() calls from queuing a second chain of updates.
        mHandler.removeCallbacks(mUpdateTask);
        mHandler.post(mUpdateTask);
    }

    public void setUpdateFast() {
        bFast = true;
        // A speed change reschedules from now while running: with a 30 s query rate, setUpdateFast
        // puts the next fetch 30 s ahead and drops the pending slower one.
        if (bRunning) Schedule();
    }

    public void setUpdateSlow() {
        bFast = false;
        if (bRunning) Schedule();
    }

    /**
     * Seconds between fetches: the query rate when fast, the longest query rate when slow.
     */
    int getUpdateIntervalSec() {
        if (bFast)
            return App.data().getQueryRate();
        return ApplicationData.APPLICATION_MAX_QUERY_RATE;
    }

    private void Schedule() {
        mHandler.removeCallbacks(mUpdateTask);
        long delayMs = getUpdateIntervalSec() * 1000L;
        mNextUpdateMs = System.currentTimeMillis() + delayMs;
        mHandler.postDelayed(mUpdateTask, delayMs);
    }

    /**
     * ROOT_DOMAIN doc/clients/<org>/<project>/alert.zip, or "" when there is no ROOT_DOMAIN.
     */
    String getAlertUrl() {
        String root = App.data().getDefine("ROOT_DOMAIN");
        if (root == null || root.length() == 0)
            return "";
        String url = root;
        if (!url.endsWith("/"))
            url += "/";
        url += "doc/clients/";
        // Worked: root "host" with org "o" and project "p" gives "host/doc/clients/o/p/alert.zip".
        url += App.data().getDefine("EP_ORG_NAME");
        url += "/";
        url += App.data().getDefine("EP_PROJECT_NAME");
        url += "/alert.zip";
        return url;
    }

    /**
     * Downloads alert.zip into the event directory on a worker thread, then hands it to the alert
     * data on the main thread. Skipped while offline or while a fetch is still running.
     */
    private void Fetch() {
        final String url = getAlertUrl();
        if (url.length() == 0 || bFetching)
            return;
        if (!ConnectivityUtil.isOnline()) {
            mLastResult = "offline";
            return;
        }

        // The directory and the data object are captured now, on the main thread, so the worker
        // and the later check use the event that was current when the fetch began.
        final String dir = FilesUtil.getDir(App.data().getCurrentConfid()) + "/";
        final AlertDbData alertDbData = getAlertDbData();
        bFetching = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkFile networkFile = new NetworkFile();
                final int rc = networkFile.readFileFromNetwork(url, dir + "alert.zip");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on every outcome, success or failure, so the next tick can fetch
                        // again.
                        bFetching = false;
                        mLastUpdateMs = System.currentTimeMillis();
                        mLastResult = NetworkFile.errorAsString(rc);
                        // The data may have been dropped meanwhile; a stale archive is not applied.
                        if (alertDbData != mAlertDbData)
                            return;
                        // Only a successful download is unpacked; any other code goes to
                        // UrlFileUpdateFailed along with the URL.
                        if (rc == NetworkFile.SUCCESS)
                            alertDbData.UrlFileUpdate(url, dir, "");
                        else
                            alertDbData.UrlFileUpdateFailed(url, rc);
                    }
                });
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * HTML lines describing the alert update timer, for the debug section of the About page.
     */
    public String printCurrentAlarms() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String str = "<b>Alert updates</b><br/>";
        str += "url: " + getAlertUrl() + "<br/>";
        str += "mode: " + (bFast ? "fast" : "slow") + " (" + getUpdateIntervalSec() + " s)" + (bRunning ? "" : ", stopped") + "<br/>";
        str += "last: " + (mLastUpdateMs > 0 ? fmt.format(new Date(mLastUpdateMs)) + " " + mLastResult : "never") + "<br/>";
        // The next time is shown only while the timer runs and has been scheduled at least once.
        if (bRunning && mNextUpdateMs > 0)
            str += "next: " + fmt.format(new Date(mNextUpdateMs)) + "<br/>";
        return str;
    }
}
