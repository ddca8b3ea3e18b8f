/*
 * Downloads a URL into a fixed directory and file name, either on a background thread through
 * Request or on the caller's thread through Fetch. Fetch streams the body into a ".download"
 * sibling file and moves it into place only after the whole body has arrived, so a broken transfer
 * never overwrites the current copy. The copy's file time is then set from the server's
 * Last-Modified, and the next fetch sends that time as If-Modified-Since. bRunning is set under
 * the object's lock and cleared by the worker, so at most one Request-started fetch runs at a
 * time.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps a local copy of a file published at a URL. Request() fetches the URL on a background
 * thread (conditionally, with the Last-Modified of the copy it already has) into dir/fileName and
 * tells the handler: UrlFileUpdate(url, dir + "/", lastModified) when a new copy was stored,
 * UrlFileUpdateFailed(url, code) otherwise (the HTTP status, 304 when unchanged, -1 when the
 * server could not be reached or the copy could not be written).
 */
public class UrlFileStore {
    private static final String TAG = "UrlFileStore";

    public static final int ERROR_NETWORK = -1;

    private static final int TIMEOUT_MS = 15000;

    public interface UrlFileStoreHandler {
        void UrlFileUpdate(String url, String path, String info);

        void UrlFileUpdateFailed(String url, int error);
    }

    private final String mUrl;
    private final String mDir;
    private final String mFileName;
    private final UrlFileStoreHandler mHandler;
    /**
     * volatile because the worker thread clears it while Request reads it on another thread.
     */
    private volatile boolean bRunning = false;

    public UrlFileStore(String url, String dir, String fileName, UrlFileStoreHandler handler) {
        mUrl = url;
        mDir = dir;
        mFileName = fileName;
        mHandler = handler;
    }

    public String GetUrl() {
        return mUrl;
    }

    /**
     * Path of the local copy.
     */
    public String GetFilePath() {
        return new File(mDir, mFileName).getAbsolutePath();
    }

    /**
     * Starts a fetch unless one is running; false when one is.
     */
    public synchronized boolean Request() {
        // Only Request checks and sets this flag; a direct Fetch call is not counted.
        if (bRunning) {
            return false;
        }
        bRunning = true;
        // The handler callbacks run on this worker thread, not on the thread that called Request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fetch();
                } finally {
                    // Cleared in finally, so an unchecked exception from Fetch or the handler
                    // still lets the next Request start.
                    bRunning = false;
                }
            }
        }, TAG).start();
        return true;
    }

    /**
     * Fetches now on the calling thread; true when a new copy was stored.
     */
    public boolean Fetch() {
        File target = new File(mDir, mFileName);
        File tmp = new File(mDir, mFileName + ".download");
        HttpURLConnection conn = null;
        int code;
        String lastModified;
        try {
            File dir = new File(mDir);
            // The directory is created when missing. A failure here surfaces later as an
            // IOException when the temporary file is opened.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            // The copy's modification time was set from the server's Last-Modified on the last
            // success. When the server file is unchanged it answers 304, which is reported through
            // UrlFileUpdateFailed with that code.
            if (target.exists()) {
                conn.setIfModifiedSince(target.lastModified());
            }
            code = conn.getResponseCode();
            // Any status other than 200 ends the fetch before anything is written, so the existing
            // copy stays as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.d(TAG, "GET " + mUrl + ": HTTP " + code);
                mHandler.UrlFileUpdateFailed(mUrl, code);
                return false;
            }
            lastModified = conn.getHeaderField("Last-Modified");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old copy is removed first, so the rename does not rely on replacing an existing
            // file.
            target.delete();
            if (!tmp.renameTo(target)) {
                LogUtil.e(TAG, "Unable to store " + target);
                mHandler.UrlFileUpdateFailed(mUrl, ERROR_NETWORK);
                return false;
            }
            // getLastModified gives 0 when the header is absent; the file then keeps the time it
            // was written.
            if (conn.getLastModified() > 0) {
                target.setLastModified(conn.getLastModified());
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "GET " + mUrl + ": " + e.getLocalizedMessage());
            // Only the partial temporary file is removed; the target is not touched on this path.
            tmp.delete();
            mHandler.UrlFileUpdateFailed(mUrl, ERROR_NETWORK);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The handler always receives the directory with a trailing slash: "files/maps" becomes
        // "files/maps/".
        String dirPath = mDir.endsWith("/") ? mDir : mDir + "/";
        mHandler.UrlFileUpdate(mUrl, dirPath, lastModified != null ? lastModified : "");
        return true;
    }
}
