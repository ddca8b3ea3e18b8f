/*
 * Runs a credentialed POST to the event server on a background thread and reports to an
 * HttpPostFileHandler on the main thread. The subclasses build the form fields, usually with
 * AddCredentials, and call Post. A non-null fileField makes the request an upload. Post encodes
 * the body as multipart through Multipart, or as URL-encoded when multipart is switched off and
 * nothing is being uploaded. Only status 200 counts as success. Every other outcome is sent to one
 * error callback, picked from the request kind, the status and whether a username is stored for
 * the realm.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Looper;

import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the authenticated file transfers to the event server (user-profile sync, iCal upload
 * and download). A request is a POST of form fields, multipart/form-data by default, optionally
 * carrying one file part; it runs on a background thread and the handler is called on the main
 * thread. The reply reaches HttpPostFileReceived as a Map of the reply headers plus "connData",
 * whose first entry is the body.
 */
public class HttpPostFile {
    private static final String TAG = "HttpPostFile";

    public interface HttpPostFileHandler {
        void HttpPostFileReceived(Map<String, List<String>> result);
        void HttpPostFileReceivedError(int errCode);
        void HttpPostFileSent();
        void HttpPostFileSentError(int errCode);
        void HttpPostFileDisplayLogin(String realm);
        void HttpPostFileUsernameCancel();
    }

    /** Error code handed on when no HTTP status was received (connection or I/O failure). */
    public static final int ERR_CONNECTION = -1;

    protected String url;
    /**
     * Post uses this to look up the stored username, and it is passed to HttpPostFileDisplayLogin
     * when a login is needed; the Request methods replace it.
     */
    protected String realm;
    protected HttpPostFileHandler handler;
    protected int timeout = 15000;
    /**
     * Applies only to downloads; uploads are always sent as multipart because the file needs its
     * own part.
     */
    protected boolean bUseMultipart = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpPostFile(String url, String realm, HttpPostFileHandler handler) {
        this.url = url;
        this.realm = realm;
        this.handler = handler;
    }

    public void SetTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void SetUseMultipart(boolean bUseMultipart) {
        this.bUseMultipart = bUseMultipart;
    }

    /** Appends the username and password stored for the realm. */
    protected static void AddCredentials(String realm, ArrayList<String> names, ArrayList<String> values) {
        names.add("username");
        values.add(App.data().getUsername(realm));
        names.add("password");
        values.add(App.data().getPassword(realm));
    }

    /**
     * Starts the POST. With fileField set, fileData goes along as a file part of that name and the
     * request counts as an upload (HttpPostFileSent / HttpPostFileSentError); otherwise it is a
     * download (HttpPostFileReceivedError on failure). Returns false if the URL is unusable.
     */
    protected boolean Post(final String postUrl, final ArrayList<String> names, final ArrayList<String> values,
                           final String fileField, final String fileData) {
        // False is returned only here or for a malformed URL, before any thread starts; after that
        // the result always comes through exactly one handler path.
        if (postUrl == null || postUrl.length() == 0) {
            LogUtil.e(TAG, "Invalid URL");
            return false;
        }
        final URL target;
        try {
            target = new URL(postUrl);
        } catch (IOException e) {
            LogUtil.e(TAG, "Invalid URL " + postUrl + ": " + e.getLocalizedMessage());
            return false;
        }
        // Any non-null field name makes this an upload, even when fileData is null; an empty file
        // part is then sent.
        final boolean bUpload = (fileField != null);
        // Read on the calling thread before the worker starts. An empty value, meaning no realm or
        // nothing stored, later lets a 401 open the login instead of reporting an error.
        String stored = (realm == null) ? null : App.data().getUsername(realm);
        final String user = (stored == null) ? "" : stored;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // Stays ERR_CONNECTION when an exception is thrown before a status is read, so the
                // error callback gets -1.
                int code = ERR_CONNECTION;
                try {
                    byte[] body;
                    String contentType;
                    if (bUseMultipart || bUpload) {
                        // Built from the current nanoTime in hex, so each request gets its own
                        // boundary.
                        String boundary = "----NorbeRa" + Long.toHexString(System.nanoTime());
                        body = Multipart(boundary, names, values, fileField, fileData);
                        contentType = "multipart/form-data; boundary=" + boundary;
                    } else {
                        body = HttpConnection.EncodeForm(names, values).getBytes("UTF-8");
                        contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                    }
                    conn = (HttpURLConnection) target.openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();

                    code = conn.getResponseCode();
                    // Only exactly 200 is success; for example 204 or 302 goes down the error path
                    // with that code.
                    if (code == HttpURLConnection.HTTP_OK) {
                        final Map<String, List<String>> reply = HttpConnection.ReplyMap(conn, HttpConnection.ReadAll(conn.getInputStream()));
                        mainHandler.post(new Runnable() {
                            public void run() {
                                // A successful upload gets both callbacks, Sent first and then
                                // Received with the reply.
                                if (bUpload) {
                                    handler.HttpPostFileSent();
                                }
                                handler.HttpPostFileReceived(reply);
                            }
                        });
                        // Returning from inside try still runs the finally block, so the
                        // connection is closed and the error post below is skipped.
                        return;
                    }
                    LogUtil.e(TAG, postUrl + ": HTTP " + code);
                } catch (IOException e) {
                    LogUtil.e(TAG, postUrl + ": " + e.getLocalizedMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                final int errCode = code;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Uploads report any failure to SentError. A download answered 401 with no
                        // stored username opens the login for the realm. Every other download
                        // failure goes to ReceivedError, for example 401 with a stored username,
                        // 500, or -1 for an I/O failure.
                        if (bUpload) {
                            handler.HttpPostFileSentError(errCode);
                        } else if (errCode == HttpURLConnection.HTTP_UNAUTHORIZED && user.length() == 0) {
                            // nothing stored for the realm yet: ask for credentials
                            handler.HttpPostFileDisplayLogin(realm);
                        } else {
                            handler.HttpPostFileReceivedError(errCode);
                        }
                    }
                });
            }
        }, "HttpPostFile").start();
        return true;
    }

    /**
     * Builds the multipart/form-data body in memory: one text part per field, then the optional
     * file part, then the closing delimiter. Each part is the dashed boundary line, its headers, a
     * blank line, the value and a CRLF. For the field username and boundary B, the part starts
     * "--B", then "Content-Disposition: form-data; name="username"".
     */
    private static byte[] Multipart(String boundary, List<String> names, List<String> values,
                                    String fileField, String fileData) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String crlf = "\r\n";
        if (names != null && values != null) {
            // Pairs names and values by index and stops at the shorter list; a null value is sent
            // as an empty string.
            for (int i = 0; i < names.size() && i < values.size(); i++) {
                String v = values.get(i) == null ? "" : values.get(i);
                bos.write(("--" + boundary + crlf
                        + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"" + crlf
                        + "Content-Type: text/plain; charset=UTF-8" + crlf + crlf).getBytes("UTF-8"));
                bos.write(v.getBytes("UTF-8"));
                bos.write(crlf.getBytes("UTF-8"));
            }
        }
        if (fileField != null) {
            bos.write(("--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileField + "\"" + crlf
                    + "Content-Type: application/octet-stream" + crlf + crlf).getBytes("UTF-8"));
            bos.write((fileData == null ? "" : fileData).getBytes("UTF-8"));
            bos.write(crlf.getBytes("UTF-8"));
        }
        // The final boundary carries a trailing "--", which marks the end of the body.
        bos.write(("--" + boundary + "--" + crlf).getBytes("UTF-8"));
        return bos.toByteArray();
    }
}
