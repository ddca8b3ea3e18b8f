/*
 * Tracks the download of one event's data through a small state machine. start() moves IDLE,
 * FAILED or CANCELED to DOWNLOADING and runs ManifestDownload.download() on a new thread, whose
 * result sets DOWNLOADED or FAILED; cancelTask() moves DOWNLOADING to CANCELED. State changes
 * happen under the object's lock, and mState is volatile so GetState can read it without locking.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.LogUtil;

/**
 * The download of another event's data (picked in the event list), run on its own thread with
 * progress posted as ManifestDownload.ManifestDownloadEvent.
 */
public class RemoteManifest {
    private static final String TAG = "RemoteManifest";

    public enum State {
        IDLE,
        DOWNLOADING,
        DOWNLOADED,
        FAILED,
        CANCELED
    }

    private final String mConfid;
    private final String mUrl;
    private volatile State mState = State.IDLE;
    private ManifestDownload mDownload = null;
    private Thread mThread = null;

    RemoteManifest(String confid, String url) {
        mConfid = confid;
        mUrl = url;
        // an event already on the device needs no download
        if (ManifestParser.parseManifestLocalForVersion(confid) >= 0) {
            mState = State.DOWNLOADED;
        }
    }

    public State GetState() {
        return mState;
    }

    synchronized void start() {
        if (mState == State.DOWNLOADED || mState == State.DOWNLOADING) {
            return;
        }
        mState = State.DOWNLOADING;
        mDownload = new ManifestDownload(mConfid, 0, mUrl, true);
        final ManifestDownload download = mDownload;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download.download();
                synchronized (RemoteManifest.this) {
                    // The result is dropped when the task was canceled or replaced by a later
                    // start(), so an old thread that finishes late cannot overwrite CANCELED or a
                    // newer download's state.
                    if (mDownload == download && mState == State.DOWNLOADING) {
                        mState = ok ? State.DOWNLOADED : State.FAILED;
                    }
                }
                LogUtil.i(TAG, "Event download " + mConfid + ": " + mState);
            }
        }, TAG + "-" + mConfid);
        mThread.start();
    }

    /**
     * Stops a running download; its partial files stay until the event is deleted.
     */
    public synchronized void cancelTask() {
        if (mDownload != null) {
            mDownload.cancel();
        }
        if (mState == State.DOWNLOADING) {
            mState = State.CANCELED;
        }
    }
}
