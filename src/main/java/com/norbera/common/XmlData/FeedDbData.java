/*
 * Gives one shared instance that exposes the "feed" table of the current course database and,
 * while any page needs it, checks that table every minute. A check reduces the table to a
 * signature of row count and newest ts. Observers are notified on the main thread when it differs
 * from the last one, but not on the first check after the table is built. StartTimer and StopTimer
 * count their users so one timer serves them all; Stop drops the instance altogether.
 */
package com.norbera.common.XmlData;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.App;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.Table.FeedTable;
import com.norbera.common.Utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The event's feed: the "feed" table of the current event's course database, shared by every
 * page that shows it. While a page listens (StartTimer) the table is checked every minute and the
 * observers are told when its content changed.
 */
public class FeedDbData extends XmlData {
    private static final String TAG = "FeedDbData";

    /**
     * One minute, used for both the first delay and the interval.
     */
    private static final long CHECK_INTERVAL_MS = 60 * 1000;

    private static FeedDbData sFeedDbData = null;

    private FeedTable mFeedTable = null;
    private NorbeRaDatabase mDatabase = null;
    private Timer mTimer = null;
    private int mTimerUsers = 0;
    private String mSignature = null;

    private FeedDbData() {
    }

    public static synchronized FeedDbData Get() {
        if (sFeedDbData == null) {
            sFeedDbData = new FeedDbData();
        }
        return sFeedDbData;
    }

    public static synchronized boolean isNull() {
        return sFeedDbData == null;
    }

    /**
     * Stops checking and drops the feed (the next Get() starts afresh).
     */
    public static synchronized void Stop() {
        if (sFeedDbData != null) {
            sFeedDbData.cancelTimer();
            sFeedDbData.deleteObservers();
            // Dropping the instance means the next Get() starts with no table, timer, observers or
            // signature.
            sFeedDbData = null;
        }
    }

    /**
     * The feed table of the current course database; null when that database cannot be opened.
     */
    public synchronized FeedTable GetFeedTable() {
        NorbeRaDatabase db = App.getManifest().getDatabase();
        if (db == null) {
            return null;
        }
        // A different database object rebuilds the table and resets the signature, so the first
        // check against it only records a baseline.
        if (mFeedTable == null || db != mDatabase) {
            mDatabase = db;
            mFeedTable = new FeedTable(db, "feed");
            mSignature = null;
        }
        return mFeedTable;
    }

    /**
     * Starts the periodic check (shared: one timer for all pages that started it).
     */
    public synchronized void StartTimer() {
        // Counts every StartTimer call; only the first one creates the timer.
        mTimerUsers++;
        if (mTimer != null) {
            return;
        }
        // A daemon timer thread named after TAG; the first check runs one minute after this call.
        mTimer = new Timer(TAG, true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Check();
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
    }

    /**
     * Ends one StartTimer; the check stops when no page needs it any more.
     */
    public synchronized void StopTimer() {
        // The count never goes below zero, so an extra StopTimer only leaves the timer off.
        if (mTimerUsers > 0) {
            mTimerUsers--;
        }
        if (mTimerUsers == 0) {
            cancelTimer();
        }
    }

    private synchronized void cancelTimer() {
        // Zeroes the count too, so after Stop every earlier StartTimer is forgotten.
        mTimerUsers = 0;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Notifies the observers (on the main thread) when the feed's row count or newest entry
     * changed since the last check.
     */
    void Check() {
        String signature;
        synchronized (this) {
            if (GetFeedTable() == null) {
                return;
            }
            // Example: 12 rows with a highest ts of 5000 give "12-5000", and an empty table gives
            // "0-0"; adding or removing a row or a newer entry changes it.
            signature = mDatabase.GetValue("SELECT COUNT(*) || '-' || IFNULL(MAX(CAST(ts AS INTEGER)), 0) FROM feed");
            // An empty or unchanged value is only recorded; an empty one means the next non-empty
            // check counts as a change.
            if (signature.length() == 0 || signature.equals(mSignature)) {
                mSignature = signature;
                return;
            }
            boolean first = mSignature == null;
            mSignature = signature;
            // The first signature after a (re)build is only a baseline.
            if (first) {
                return;
            }
        }
        LogUtil.i(TAG, "Feed changed: " + signature);
        // Posted outside the lock, so observers run on the main thread without holding this
        // object's monitor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers();
            }
        });
    }
}
