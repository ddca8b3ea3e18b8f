/*
 * Tracks foreground and background moves: on pause it flags NorbeRaActivity as in the background
 * and records the time, and on resume it clears the flag. If the app was away at least five
 * minutes and the manifest manager reports an update, resume starts a soft-restart activity.
 */
package com.norbera.common.Utils;

import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;

public class EPLifecycleListener implements LifecycleObserver {
    private static final String TAG = "EPLifecycleListener";
    /**
     * elapsedRealtime at the last pause; 0 means there is no pending pause to measure from.
     */
    private long pauseTime;

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void lifecycleResume() {
        NorbeRaActivity.SetIsInBackground(false);
        if (pauseTime > 0) {
            // elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock do
            // not skew this; for example, 400000 ms gives 400 s, which is at least 300.
            long secondsInBackground = (SystemClock.elapsedRealtime() - pauseTime) / 1000;

            LogUtil.d(TAG, "SECONDS IN BACKGROUND: " + secondsInBackground);
            // in the background for at least 5 minutes
            if (secondsInBackground >= 5 * 60) {

                if (App.getManifestManager().updateAvailable()) {
                    App.getAppContext().startActivity(NorbeRaLaunchFactory.createSoftRestartIntent(App.getAppContext(), null, true));
                }
            }
            // Cleared so a later resume without a new pause does not reuse this old timestamp.
            pauseTime = 0;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void lifecyclePause() {
        // app moved to background
        NorbeRaActivity.SetIsInBackground(true);
        pauseTime = SystemClock.elapsedRealtime();

        LogUtil.d(TAG, "ProcessLifecycle ON_PAUSE: " + pauseTime);
    }
}
