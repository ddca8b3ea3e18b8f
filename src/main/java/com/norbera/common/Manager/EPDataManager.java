/*
 * Routes run() to the main thread: when called there, runOnce executes at once and synchronously;
 * from any other thread it is posted to the main looper, and run() returns before the pass starts.
 */
package com.norbera.common.Manager;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the background data managers (EPConnectDataMgr). run() performs one update pass,
 * runOnce(), on the main thread, which is where the user profile's requests and callbacks live.
 * Alarms for the data (createAlarm/removeAlarm) come from EPManager and are delivered to the
 * subclass's onReceiveBroadcast.
 */
public abstract class EPDataManager extends EPManager
{
    /**
     * One update pass.
     */
    public abstract void runOnce();

    @Override
    public void run()
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runOnce();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runOnce();
                }
            });
        }
    }
}
