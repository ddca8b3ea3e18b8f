/*
 * Abstract base for schedule sync managers. Subclasses implement Run and may override onCreate to
 * set up their state. They inherit Reset, which just calls onCreate again, and Warning, which logs
 * a message and posts a toast to the main looper.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norbera.common.Utils.LogUtil;

/**
 * Base of the managers that keep the user's schedule in step with a remote calendar (IcsManager).
 * Run() performs one exchange with the server; onCreate() prepares a new exchange cycle.
 */
public abstract class RemoteScheduleManager
{
    private static final String TAG = "RemoteScheduleManager";

    public abstract void Run();

    /**
     * Called when the manager is handed out (EPUtility.getRemoteScheduleManager) and by Reset.
     */
    public void onCreate()
    {
    }

    /**
     * Starts over, so that the next Run exchanges the whole schedule again (after the user's data
     * was reset).
     */
    public void Reset()
    {
        // Reset has no state of its own; all clearing happens in the subclass's onCreate.
        onCreate();
    }

    /**
     * Shows a message to the user on the main thread.
     */
    protected void Warning(final String msg)
    {
        LogUtil.w(TAG, msg);
        // Posting to the main looper lets Run call this from a worker thread, since a toast has to
        // be shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
