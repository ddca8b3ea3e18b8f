/*
 * Sends one URL-encoded form POST on a background thread and reports the result to an
 * HttpPostHandler on the main thread. Post returns at once, and the worker thread does all network
 * work. The worker encodes the fields through HttpConnection, writes them with a fixed length and
 * sorts the status code into success, redirect or error. Every outcome, including I/O failure, is
 * posted to the main looper through mainHandler.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Form POST that does not follow redirects: the handler hears HttpPostSuccess with the reply
 * headers (plus "connData" = [body]) for a 2xx reply, HttpPostRedirect with the headers (among
 * them "Location") for a 3xx reply, and HttpPostError otherwise. Callbacks run on the main thread.
 */
public class HttpPost {
    private static final String TAG = "HttpPost";

    public interface HttpPostHandler {
        void HttpPostSuccess(Map<String, List<String>> headers);
        void HttpPostError(String errorMessage);
        void HttpPostRedirect(Map<String, List<String>> headers);
    }

    private final HttpPostHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds, used for both the connect and the read timeout; the worker thread reads it
     * when it opens the connection.
     */
    private int timeout = 15000;

    public HttpPost(HttpPostHandler handler) {
        this.handler = handler;
    }

    public void SetTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns false only for a null or empty URL, and then no callback ever follows. Any other URL
     * returns true at once; a malformed URL throws inside the worker and arrives as HttpPostError.
     */
    public boolean Post(final String url, final ArrayList<String> names, final ArrayList<String> values) {
        if (url == null || url.length() == 0) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    byte[] body = HttpConnection.EncodeForm(names, values).getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Without this the connection would follow the redirect itself, and the
                    // handler would never see the 3xx status or its Location header.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The body is fully built beforehand, so its exact length is sent up front
                    // instead of buffering or chunking; the bytes written must match body.length.
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();

                    final int code = conn.getResponseCode();
                    // For example, 204 goes to success, 302 to redirect, and 404 or 500 to
                    // HttpPostError("HTTP 404").
                    if (code >= 200 && code < 300) {
                        final Map<String, List<String>> reply = HttpConnection.ReplyMap(conn, HttpConnection.ReadAll(conn.getInputStream()));
                        mainHandler.post(new Runnable() {
                            public void run() { handler.HttpPostSuccess(reply); }
                        });
                    } else if (code >= 300 && code < 400) {
                        // The body of a redirect is never read; connData carries an empty string.
                        final Map<String, List<String>> reply = HttpConnection.ReplyMap(conn, "");
                        mainHandler.post(new Runnable() {
                            public void run() { handler.HttpPostRedirect(reply); }
                        });
                    } else {
                        PostError("HTTP " + code);
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, url + ": " + e.getLocalizedMessage());
                    // getLocalizedMessage can be null, and String.valueOf then turns it into the
                    // text "null" rather than passing null to the handler.
                    PostError(String.valueOf(e.getLocalizedMessage()));
                } finally {
                    if (conn != null) {
                        // Both reply maps are built before this runs, so the posted callbacks
                        // never touch the disconnected connection.
                        conn.disconnect();
                    }
                }
            }
        }, "HttpPost").start();
        return true;
    }

    private void PostError(final String msg) {
        mainHandler.post(new Runnable() {
            public void run() { handler.HttpPostError(msg); }
        });
    }
}
